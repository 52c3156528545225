/*
 * Drives MainActivity under Robolectric through launch intents, the KovaWebViewClient callbacks,
 * the back dispatcher and the AndroidBridge object, then checks what the shadows recorded: the
 * WebView's last loaded URL, started activities, toasts, the clipboard and the overlay's
 * visibility. The top-level helpers are also used by the other test classes in this package.
 * Robolectric's WebView fetches nothing, so tests call the client's callbacks themselves, and the
 * order of callbacks is the one each test writes.
 */
package com.example.kova_erp

import android.Manifest
import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import android.content.pm.ActivityInfo
import android.content.pm.ApplicationInfo
import android.content.pm.ResolveInfo
import android.net.Uri
import android.os.Looper
import android.view.View
import android.webkit.CookieManager
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.webkit.WebView
import android.webkit.WebViewClient
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast
import java.time.Duration

/**
 * The expected start page; comparing lastLoadedUrl with it shows that nothing else was loaded.
 */
const val HOME = "https://erp.example/app/index.php"
const val BOARD = "https://erp.example/app/board.php"

/**
 * setup() takes the activity through create, start and resume, so the first load has already
 * happened when a test looks; the controller is returned so tests can send newIntent.
 */
fun launch(intent: Intent? = null) = Robolectric.buildActivity(MainActivity::class.java, intent).setup()

/**
 * Read from the layout, so the property finds the activity's own WebView without touching its
 * fields.
 */
val MainActivity.webView: WebView get() = findViewById(R.id.webView)
/**
 * Whatever client the activity installed, typed as WebViewClient, so tests can call its callbacks
 * directly.
 */
val MainActivity.client get() = shadowOf(webView).webViewClient
/**
 * The cast fails the test with a ClassCastException if another object is registered under that
 * name.
 */
val MainActivity.bridge get() = shadowOf(webView).getJavascriptInterface("AndroidBridge") as AppBridge

/** The request the WebView host passes for a main-frame load of [url]. */
fun request(url: String) = object : WebResourceRequest {
    // Main frame is true, so onReceivedError treats the failure as the page's own and ends the
    // load.
    override fun getUrl() = Uri.parse(url)
    override fun isForMainFrame() = true
    override fun isRedirect() = false
    override fun hasGesture() = true
    override fun getMethod() = "GET"
    override fun getRequestHeaders() = emptyMap<String, String>()
}

/** Lets [intent] resolve to an app, for tests that turn on checkActivities. */
fun registerApp(intent: Intent, app: String = "com.example.app") {
    // The shadow package manager answers resolve queries for an intent equal to this one with this
    // entry; with checkActivities on, startActivity throws ActivityNotFoundException for any
    // intent that has no entry.
    val info = ResolveInfo().apply {
        activityInfo = ActivityInfo().apply {
            packageName = app
            name = "$app.Main"
            applicationInfo = ApplicationInfo().apply { packageName = app }
        }
    }
    shadowOf(RuntimeEnvironment.getApplication().packageManager).addResolveInfoForIntent(intent, info)
}

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    // Granted up front so the permission request is not among the started intents.
    @Before
    fun grantNotifications() = shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)

    /**
     * The first launch loads HOME with no URL in the intent and installs both clients, the
     * download listener and the bridge.
     */
    @Test
    fun startLoadsHomeInConfiguredWebView() {
        val webView = launch().get().webView
        assertEquals(HOME, shadowOf(webView).lastLoadedUrl)
        // Text zoom is expected at 90 percent, below the default of 100.
        with(webView.settings) {
            assertTrue(javaScriptEnabled && domStorageEnabled && javaScriptCanOpenWindowsAutomatically)
            assertEquals(90, textZoom)
        }
        assertTrue(CookieManager.getInstance().acceptCookie())
        assertTrue(shadowOf(webView).webViewClient is KovaWebViewClient)
        assertTrue(shadowOf(webView).webChromeClient is KovaWebChromeClient)
        assertTrue(shadowOf(webView).downloadListener != null)
        assertTrue(shadowOf(webView).getJavascriptInterface("AndroidBridge") is AppBridge)
    }

    @Test
    fun asksNotificationPermissionOnlyWhenNotGranted() {
        // Because of the @Before grant the first launch asks for nothing; after denying, a second
        // launch asks for exactly POST_NOTIFICATIONS.
        assertNull(shadowOf(launch().get()).lastRequestedPermission)
        shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(Manifest.permission.POST_NOTIFICATIONS)
        val asked = shadowOf(launch().get()).lastRequestedPermission
        assertEquals(listOf(Manifest.permission.POST_NOTIFICATIONS), asked.requestedPermissions.toList())
    }

    @Test
    fun launchOpensOpenUrlThenUrlThenData() {
        fun loaded(intent: Intent) = shadowOf(launch(intent).get().webView).lastLoadedUrl
        val data = Intent(Intent.ACTION_VIEW, Uri.parse("https://erp.example/app/c.php"))
        // openUrl wins over url and over the data URI; its leading space is trimmed and the
        // site-relative path gets the ERP origin, giving BOARD.
        assertEquals(BOARD, loaded(Intent(data).putExtra("openUrl", " /app/board.php").putExtra("url", HOME)))
        // Without openUrl, url wins over the data URI.
        assertEquals("https://erp.example/app/b.php", loaded(Intent(data).putExtra("url", "https://erp.example/app/b.php")))
        assertEquals("https://erp.example/app/c.php", loaded(data))
        // A blank openUrl and one without a scheme both end on HOME; the schemeless one is neither
        // loaded nor sent out, since loadIntentUrl skips URLs with no scheme.
        assertEquals(HOME, loaded(Intent().putExtra("openUrl", " ")))
        assertEquals(HOME, loaded(Intent().putExtra("openUrl", "no-scheme")))
    }

    @Test
    fun newIntentOpensItsUrlAndExternalOnesLeaveTheApp() {
        val controller = launch()
        val activity = controller.get()
        // newIntent on the running activity loads an ERP url in the same WebView.
        controller.newIntent(Intent().putExtra("url", BOARD))
        assertEquals(BOARD, shadowOf(activity.webView).lastLoadedUrl)
        // An openUrl on another host becomes an ACTION_VIEW start, and afterwards the WebView is
        // on HOME again, not on BOARD.
        controller.newIntent(Intent().putExtra("openUrl", "https://other.example/x"))
        assertEquals("https://other.example/x", shadowOf(activity).nextStartedActivity.dataString)
        assertEquals(HOME, shadowOf(activity.webView).lastLoadedUrl)
    }

    @Test
    fun linksStayInsideOnlyForErpPages() {
        val activity = launch().get()
        // false tells the WebView to load the ERP page itself, so no activity starts.
        assertTrue(!activity.client.shouldOverrideUrlLoading(activity.webView, request(BOARD)))
        assertNull(shadowOf(activity).nextStartedActivity)
        // Any other URL, here a tel: link, is consumed and handed out through ACTION_VIEW while
        // the WebView keeps HOME.
        assertTrue(activity.client.shouldOverrideUrlLoading(activity.webView, request("tel:010-1234-5678")))
        val started = shadowOf(activity).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, started.action)
        assertEquals("tel:010-1234-5678", started.dataString)
        assertEquals(HOME, shadowOf(activity.webView).lastLoadedUrl)
    }

    @Test
    fun bridgeOpensUrlsInTheirAppsOrTheFallback() {
        val activity = launch().get()
        activity.bridge.openExternalUrl("https://other.example/")
        val view = shadowOf(activity).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW to "https://other.example/", view.action to view.dataString)
        // The intent: URL is parsed into an intent aimed at its package; Robolectric starts it
        // because activity checks are still off.
        val url = "intent://scan/#Intent;scheme=zxing;package=com.example.scanner;" +
            "S.browser_fallback_url=https%3A%2F%2Fscanner.example%2F;end"
        activity.bridge.openExternalUrl(url)
        assertEquals("com.example.scanner", shadowOf(activity).nextStartedActivity.`package`)

        // With checks on, only the fallback address resolves, so starting the package's intent
        // throws and the browser_fallback_url extra is opened instead, arriving as the plain https
        // address checked below.
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true)
        registerApp(Intent(Intent.ACTION_VIEW, Uri.parse("https://scanner.example/")), "com.example.browser")
        activity.bridge.openExternalUrl(url)
        assertEquals("https://scanner.example/", shadowOf(activity).nextStartedActivity.dataString)
        // With no app at all nothing starts, and the app goes on.
        activity.bridge.openExternalUrl("https://nowhere.example/")
        assertNull(shadowOf(activity).nextStartedActivity)
    }

    @Test
    fun overlayShowsAtOnceFirstThenOnlyAfterASecond() {
        val activity = launch().get()
        val overlay = activity.findViewById<View>(R.id.loadingOverlay)
        val looper = shadowOf(Looper.getMainLooper())
        // The overlay starts hidden; the first internal load shows it at once and finishing hides
        // it.
        assertEquals(View.GONE, overlay.visibility)
        activity.client.onPageStarted(activity.webView, HOME, null)
        assertEquals(View.VISIBLE, overlay.visibility)
        activity.client.onPageFinished(activity.webView, HOME)
        assertEquals(View.GONE, overlay.visibility)

        // A later load that finishes within 900 ms never shows the overlay, even two seconds on,
        // so finishing cancels the delayed show.
        activity.client.onPageStarted(activity.webView, BOARD, null)
        looper.idleFor(Duration.ofMillis(900))
        activity.client.onPageFinished(activity.webView, BOARD)
        looper.idleFor(Duration.ofSeconds(2))
        assertEquals(View.GONE, overlay.visibility)

        activity.client.onPageStarted(activity.webView, BOARD, null)
        assertEquals(View.GONE, overlay.visibility)
        // After one second of a still-running load the overlay appears; a main-frame error then
        // hides it as finishing would.
        looper.idleFor(Duration.ofSeconds(1))
        assertEquals(View.VISIBLE, overlay.visibility)
        activity.client.onReceivedError(activity.webView, request(BOARD), object : WebResourceError() {
            override fun getErrorCode() = WebViewClient.ERROR_HOST_LOOKUP
            override fun getDescription() = "host lookup"
        })
        assertEquals(View.GONE, overlay.visibility)
    }

    @Test
    fun backUsesHistoryThenHomeThenCloses() {
        // Starting on BOARD lets the back presses pass through all three branches.
        val activity = launch(Intent().putExtra("openUrl", BOARD)).get()
        val shadowWebView = shadowOf(activity.webView)
        // With history, back calls goBack once and loads nothing.
        shadowWebView.setCanGoBack(true)
        activity.onBackPressedDispatcher.onBackPressed()
        assertEquals(1, shadowWebView.goBackInvocations)

        // Without history and away from home, back loads HOME and keeps the activity open; a
        // further press at HOME finishes it.
        shadowWebView.setCanGoBack(false)
        activity.onBackPressedDispatcher.onBackPressed()
        assertEquals(HOME, shadowWebView.lastLoadedUrl)
        assertTrue(!activity.isFinishing)
        activity.onBackPressedDispatcher.onBackPressed()
        assertTrue(activity.isFinishing)
    }

    @Test
    fun bridgeSharesToKakaoOrElseTheChooser() {
        val activity = launch().get()
        // Title, text and URL are joined with blank lines and sent straight to package
        // com.kakao.talk, with no chooser.
        activity.bridge.shareToKakao("공지", "내용", "https://erp.example/app/n.php")
        val kakao = shadowOf(activity).nextStartedActivity
        assertEquals("com.kakao.talk", kakao.`package`)
        assertEquals("공지\n\n내용\n\nhttps://erp.example/app/n.php", kakao.getStringExtra(Intent.EXTRA_TEXT))

        // With checks on, that package no longer resolves, so sharing falls back to a chooser;
        // registering the chooser lets it start, and the null title and URL leave only the text,
        // with no separators.
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true)
        registerApp(Intent.createChooser(Intent(Intent.ACTION_SEND), null))
        activity.bridge.shareToKakao(null, "내용", null)
        val chooser = shadowOf(activity).nextStartedActivity
        assertEquals(Intent.ACTION_CHOOSER, chooser.action)
        assertEquals("내용", chooser.getParcelableExtra(Intent.EXTRA_INTENT, Intent::class.java)!!.getStringExtra(Intent.EXTRA_TEXT))

        // A blank title, empty text and no URL start nothing.
        activity.bridge.shareToKakao(" ", "", null)
        assertNull(shadowOf(activity).nextStartedActivity)
    }

    @Test
    fun bridgeSharesTextThroughTheChooser() {
        val activity = launch().get()
        // An empty title is replaced by the subject KOVA ERP.
        activity.bridge.shareText("", "본문")
        val chooser = shadowOf(activity).nextStartedActivity
        assertEquals(Intent.ACTION_CHOOSER, chooser.action)
        val send = chooser.getParcelableExtra(Intent.EXTRA_INTENT, Intent::class.java)!!
        assertEquals("본문", send.getStringExtra(Intent.EXTRA_TEXT))
        assertEquals("KOVA ERP", send.getStringExtra(Intent.EXTRA_SUBJECT))
    }

    @Test
    fun bridgeCopiesAndToasts() {
        val activity = launch().get()
        // Copying puts the text in the first clip item and shows a fixed toast; showToast shows
        // the page's own message.
        activity.bridge.copyToClipboard("복사할 글")
        val clipboard = activity.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
        assertEquals("복사할 글", clipboard.primaryClip!!.getItemAt(0).text)
        assertEquals("복사되었습니다.", ShadowToast.getTextOfLatestToast())
        activity.bridge.showToast("저장했습니다.")
        assertEquals("저장했습니다.", ShadowToast.getTextOfLatestToast())
    }
}
