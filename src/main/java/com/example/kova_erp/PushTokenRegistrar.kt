/*
 * Fetches the Firebase messaging token and posts it as JSON to the server's register and
 * unregister endpoints, each call on a new background thread. currentFcmToken holds the latest
 * fetched token, and lastRegisteredToken holds the one the server last accepted with a 2xx reply.
 * tryRegisterCurrentToken compares the two, so repeat calls send nothing until
 * markTokenRegistrationDirty or an unregister clears the second. The other public calls return
 * early until fetchAndRegisterFcmToken has stored a token. Registration sends the WebView's
 * cookies for baseUrl, and unregistration sends none.
 */
package com.example.kova_erp

import android.util.Log
import android.webkit.CookieManager
import com.google.firebase.messaging.FirebaseMessaging
import java.net.HttpURLConnection
import java.net.URL

/**
 * FCM 토큰 발급과 서버 저장 API 호출을 전담한다.
 */
class PushTokenRegistrar(
    private val baseUrl: String = "https://erp.example",
    private val tokenRegisterApi: String = "https://erp.example/app/api/push/register.php",
    private val tokenUnregisterApi: String = "https://erp.example/app/api/push/unregister.php"
) {
    /**
     * Set only by a successful, non-blank fetch, so until then tryRegisterCurrentToken and
     * unregisterCurrentToken do nothing.
     */
    private var currentFcmToken: String? = null
    /**
     * Null means the next tryRegisterCurrentToken call sends the current token again, even if it
     * is unchanged.
     */
    private var lastRegisteredToken: String? = null

    fun fetchAndRegisterFcmToken() {
        FirebaseMessaging.getInstance().token.addOnCompleteListener { task ->
            if (!task.isSuccessful) {
                Log.e("FCM_TOKEN", "Fetching FCM token failed", task.exception)
                return@addOnCompleteListener
            }

            // A successful task with a null or blank result is dropped without being stored or
            // sent.
            val token = task.result.orEmpty()
            if (token.isBlank()) return@addOnCompleteListener

            currentFcmToken = token
            Log.d("FCM_TOKEN", "FCM token received")
            registerTokenToServer(token)
        }
    }

    fun tryRegisterCurrentToken() {
        val token = currentFcmToken ?: return
        // Skips the request when the server already accepted this exact token.
        if (token == lastRegisteredToken) return
        registerTokenToServer(token)
    }

    fun markTokenRegistrationDirty() {
        lastRegisteredToken = null
    }

    fun unregisterCurrentToken() {
        val token = currentFcmToken ?: return
        Thread {
            try {
                postToken(
                    apiUrl = tokenUnregisterApi,
                    token = token,
                    includeCookie = false
                )
                // Runs whenever postToken returns without throwing, whatever HTTP code came back.
                lastRegisteredToken = null
            } catch (error: Exception) {
                Log.e("PUSH_UNREGISTER", "unregisterCurrentToken failed", error)
            }
        }.start()
    }

    private fun registerTokenToServer(token: String) {
        Thread {
            try {
                val code = postToken(
                    apiUrl = tokenRegisterApi,
                    token = token,
                    includeCookie = true
                )
                // Any non-2xx code leaves the old value in place, so a later
                // tryRegisterCurrentToken sends this token again.
                if (code in 200..299) {
                    lastRegisteredToken = token
                }
                Log.d("PUSH_REGISTER", "registerTokenToServer HTTP $code")
            } catch (error: Exception) {
                Log.e("PUSH_REGISTER", "registerTokenToServer failed", error)
            }
        }.start()
    }

    private fun postToken(
        apiUrl: String,
        token: String,
        includeCookie: Boolean
    ): Int {
        // An empty string here means no Cookie header is set below.
        val cookie = if (includeCookie) {
            CookieManager.getInstance().getCookie(baseUrl).orEmpty()
        } else {
            ""
        }

        val connection = (URL(apiUrl).openConnection() as HttpURLConnection).apply {
            requestMethod = "POST"
            doOutput = true
            setRequestProperty("Content-Type", "application/json; charset=utf-8")
            if (cookie.isNotBlank()) {
                setRequestProperty("Cookie", cookie)
            }
        }

        // trimIndent drops the blank first and last lines and the shared indent, leaving only
        // {"token":"..."}.
        val body = """
            {"token":"$token"}
        """.trimIndent()

        connection.outputStream.use { stream ->
            stream.write(body.toByteArray(Charsets.UTF_8))
        }

        // Reading responseCode waits for the server's reply. A 4xx or 5xx has only the error
        // stream, as inputStream throws there, so the open one is closed before disconnecting.
        val code = connection.responseCode
        if (code < 400) connection.inputStream?.close()
        connection.errorStream?.close()
        connection.disconnect()
        return code
    }
}
