/*
 * Runs PushTokenRegistrar against a local HttpServer that queues each POST as path, body and
 * Cookie header and replies with the current status, so tests read the queue to see what was sent
 * and in what order. The registrar posts from its own thread, so tests wait on the queue or on
 * logs rather than on return values.
 */
package com.example.kova_erp

import android.os.Looper
import android.webkit.CookieManager
import com.google.firebase.messaging.FirebaseMessaging
import com.sun.net.httpserver.HttpServer
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLog
import java.net.InetAddress
import java.net.InetSocketAddress
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit

@RunWith(RobolectricTestRunner::class)
class PushTokenRegistrarTest {
    /** Path, body and Cookie header of each POST the push API got. */
    private val posts = LinkedBlockingQueue<List<String?>>()
    private var status = 200
    /**
     * Port 0 lets the system pick a free loopback port, which is read back below for the base URL.
     */
    private val server = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0).apply {
        createContext("/") { exchange ->
            val body = exchange.requestBody.readBytes().decodeToString()
            posts.add(listOf(exchange.requestURI.path, body, exchange.requestHeaders.getFirst("Cookie")))
            // A length of -1 sends the status with no body.
            exchange.sendResponseHeaders(status, -1)
            exchange.close()
        }
        start()
    }
    private val base = "http://127.0.0.1:${server.address.port}"
    private val registrar = PushTokenRegistrar(base, "$base/register", "$base/unregister")
    /**
     * Lazy, so the token is read when a test first compares a body; getInstance returns the same
     * instance each time, so the token matches what the registrar sent.
     */
    private val tokenBody by lazy { """{"token":"${FirebaseMessaging.getInstance().token.result}"}""" }

    @After
    fun stopServer() = server.stop(0)

    /**
     * poll gives null after five seconds without a POST.
     */
    private fun nextPost() = posts.poll(5, TimeUnit.SECONDS)

    /**
     * No POST within 300 ms counts as none sent.
     */
    private fun noPost() = assertNull(posts.poll(300, TimeUnit.MILLISECONDS))

    /** Waits until the registrar's thread has logged [count] lines of [tag] starting with [prefix]. */
    private fun awaitLog(tag: String, prefix: String, count: Int = 1) {
        val deadline = System.currentTimeMillis() + 5000
        while (ShadowLog.getLogsForTag(tag).count { it.msg.startsWith(prefix) } < count) {
            assertTrue("no $tag log '$prefix'", System.currentTimeMillis() < deadline)
            Thread.sleep(20)
        }
    }

    /**
     * Idling the main looper runs any work the fetch posted to the main thread before the test
     * reads the queue.
     */
    private fun fetchToken() {
        registrar.fetchAndRegisterFcmToken()
        shadowOf(Looper.getMainLooper()).idle()
    }

    @Test
    fun registersTokenWithCookieAndRetriesUntil2xx() {
        CookieManager.getInstance().setCookie(base, "sid=abc")
        // A 500 reply is only logged; tryRegisterCurrentToken posts again, and after a 200 a
        // further try posts nothing.
        status = 500
        fetchToken()
        assertEquals(listOf("/register", tokenBody, "sid=abc"), nextPost())
        awaitLog("PUSH_REGISTER", "registerTokenToServer HTTP 500")
        status = 200
        registrar.tryRegisterCurrentToken()
        assertEquals("/register", nextPost()[0])
        awaitLog("PUSH_REGISTER", "registerTokenToServer HTTP 200")
        registrar.tryRegisterCurrentToken()
        noPost()
    }

    @Test
    fun loginAndLogoutPagesReachTheRegistrar() {
        val activity = launch().get()
        // The activity's own registrar posts to erp.example, which can't be reached here.
        MainActivity::class.java.getDeclaredField("pushTokenRegistrar").apply { isAccessible = true }.set(activity, registrar)
        activity.client.onPageStarted(activity.webView, "https://erp.example/app/auth/logout.php", null)
        // A logout before any token is known sends nothing.
        noPost()

        CookieManager.getInstance().setCookie(base, "sid=abc")
        fetchToken()
        assertEquals("/register", nextPost()[0])
        awaitLog("PUSH_REGISTER", "registerTokenToServer HTTP 200")
        // An ordinary page finishing does not register again.
        activity.client.onPageFinished(activity.webView, HOME)
        noPost()

        activity.client.onPageStarted(activity.webView, "https://erp.example/app/auth/login.php", null)
        activity.client.onPageFinished(activity.webView, "https://erp.example/app/auth/login.php")
        // Loading the login page posts register again, and the logout page's start posts
        // unregister with the same token body and no Cookie header.
        assertEquals("/register", nextPost()[0])
        activity.client.onPageStarted(activity.webView, "https://erp.example/app/auth/logout.php", null)
        assertEquals(listOf("/unregister", tokenBody, null), nextPost())
    }

    @Test
    fun appStartTriesToRegisterTheStandInToken() {
        // The activity's own registrar targets erp.example, so the token is received and the
        // register attempt is logged as failed.
        launch()
        shadowOf(Looper.getMainLooper()).idle()
        awaitLog("FCM_TOKEN", "FCM token received")
        awaitLog("PUSH_REGISTER", "registerTokenToServer failed")
    }
}
