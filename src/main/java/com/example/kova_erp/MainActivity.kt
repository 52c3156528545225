/*
 * Hosts the ERP web app in one WebView and lets page scripts use native services (external
 * browser, sharing, clipboard, downloads, toasts) through the bridge handler methods, each of
 * which runs its work on the UI thread. onCreate builds the navigator, push registrar and file
 * handler first, then the web client, whose callbacks flush cookies, attempt push token
 * registration and drive the loading overlay. After that it configures the WebView, loads the
 * launch URL and installs back handling. Both first launch and later intents go through
 * handleLaunchIntent. The overlay timing depends on isInitialLoad and one delayed runnable shared
 * through loadingHandler.
 */
package com.example.kova_erp

import android.Manifest
import android.annotation.SuppressLint
import android.content.ActivityNotFoundException
import android.content.ClipData
import android.content.ClipboardManager
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.view.View
import android.webkit.CookieManager
import android.webkit.WebSettings
import android.webkit.WebView
import android.widget.Toast
import androidx.activity.OnBackPressedCallback
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat

class MainActivity : AppCompatActivity(), AppBridgeHandler {
    private lateinit var webView: WebView
    private lateinit var loadingOverlay: View
    private lateinit var externalNavigator: ExternalNavigator
    private lateinit var pushTokenRegistrar: PushTokenRegistrar
    private lateinit var fileHandler: WebFileHandler
    private lateinit var webViewClient: KovaWebViewClient
    /**
     * Stays true until the first internal load finishes or fails, so only the first page shows the
     * overlay at once.
     */
    private var isInitialLoad = true
    private val loadingHandler = Handler(Looper.getMainLooper())
    /**
     * Posted with a one-second delay by showLoading and removed on every later showLoading call,
     * so a load that ends within a second never shows the overlay.
     */
    private val showLoadingRunnable = Runnable {
        loadingOverlay.visibility = View.VISIBLE
    }

    /**
     * The result callback is empty, so the app carries on the same way whether the user grants or
     * denies the permission.
     */
    private val requestNotiPermission: ActivityResultLauncher<String> = registerForActivityResult(
        ActivityResultContracts.RequestPermission()
    ) { }

    private fun ensureNotificationPermission() {
        // POST_NOTIFICATIONS is a runtime permission only from Android 13 (TIRAMISU), so older
        // versions need no request.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU) return

        val granted = ContextCompat.checkSelfPermission(
            this,
            Manifest.permission.POST_NOTIFICATIONS
        ) == PackageManager.PERMISSION_GRANTED

        if (!granted) {
            requestNotiPermission.launch(Manifest.permission.POST_NOTIFICATIONS)
        }
    }

    @SuppressLint("SetJavaScriptEnabled")
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        ensureNotificationPermission()
        setContentView(R.layout.activity_main)
        webView = findViewById(R.id.webView)
        loadingOverlay = findViewById(R.id.loadingOverlay)
        externalNavigator = ExternalNavigator(this)
        pushTokenRegistrar = PushTokenRegistrar()
        fileHandler = WebFileHandler(this, externalNavigator)
        // The overlay changes are wrapped in runOnUiThread, so these callbacks may be invoked from
        // any thread.
        webViewClient = KovaWebViewClient(
            externalNavigator = externalNavigator,
            onSessionSensitiveUrl = { url -> handleSessionSensitiveUrl(url) },
            onInternalLoadStarted = {
                runOnUiThread { showLoading(true) }
            },
            onInternalLoadFinished = {
                CookieManager.getInstance().flush()
                pushTokenRegistrar.tryRegisterCurrentToken()
                runOnUiThread { showLoading(false) }
            },
            onInternalLoadFailed = {
                runOnUiThread { showLoading(false) }
            }
        )

        // This must come before handleLaunchIntent so the client, bridge and chrome client are
        // attached before the first URL loads.
        configureWebView()
        handleLaunchIntent(intent)
        pushTokenRegistrar.fetchAndRegisterFcmToken()
        setupBackHandler()
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        // Replacing the stored intent makes later getIntent calls return this one, not the launch
        // intent.
        setIntent(intent)
        handleLaunchIntent(intent)
    }

    override fun onPause() {
        // Flushing here persists cookies, including the session, when the app leaves the
        // foreground.
        CookieManager.getInstance().flush()
        super.onPause()
    }

    override fun openExternalUrl(url: String) {
        runOnUiThread {
            externalNavigator.openExternalBrowser(url)
        }
    }

    override fun shareToKakao(title: String, text: String, url: String) {
        runOnUiThread {
            // A blank title still gives "KOVA ERP" as the subject, but the body below includes the
            // title only when it is non-blank.
            val shareTitle = title.ifBlank { "KOVA ERP" }
            val body = buildString {
                if (title.isNotBlank()) {
                    append(title.trim())
                }
                if (text.isNotBlank()) {
                    if (isNotEmpty()) {
                        append("\n\n")
                    }
                    append(text.trim())
                }
                if (url.isNotBlank() && !text.contains(url)) {
                    if (isNotEmpty()) {
                        append("\n\n")
                    }
                    append(url.trim())
                }
            }.trim()

            shareTextInternal(
                title = shareTitle,
                text = body,
                kakaoOnly = true
            )
        }
    }

    override fun shareText(title: String, text: String) {
        runOnUiThread {
            shareTextInternal(
                title = title.ifBlank { "KOVA ERP" },
                text = text,
                kakaoOnly = false
            )
        }
    }

    override fun copyToClipboard(text: String) {
        runOnUiThread {
            val manager = getSystemService(CLIPBOARD_SERVICE) as ClipboardManager
            manager.setPrimaryClip(ClipData.newPlainText("KOVA ERP", text))
            Toast.makeText(this, "복사되었습니다.", Toast.LENGTH_SHORT).show()
        }
    }

    override fun downloadFile(url: String, filename: String?) {
        runOnUiThread {
            fileHandler.downloadFile(url, filename)
        }
    }

    override fun showToast(message: String) {
        runOnUiThread {
            Toast.makeText(this, message, Toast.LENGTH_SHORT).show()
        }
    }

    @SuppressLint("SetJavaScriptEnabled")
    private fun configureWebView() {
        val cookieManager = CookieManager.getInstance()
        cookieManager.setAcceptCookie(true)
        cookieManager.setAcceptThirdPartyCookies(webView, true)

        with(webView.settings) {
            javaScriptEnabled = true
            domStorageEnabled = true
            javaScriptCanOpenWindowsAutomatically = true
            // Renders page text at 90 percent of its normal size.
            textZoom = 90
            useWideViewPort = true
            loadWithOverviewMode = true
            builtInZoomControls = false
            displayZoomControls = false
            cacheMode = WebSettings.LOAD_DEFAULT
            mediaPlaybackRequiresUserGesture = false
        }

        // Page scripts reach the handler methods of this activity under the name "AndroidBridge".
        webView.addJavascriptInterface(AppBridge(this), "AndroidBridge")
        webView.webViewClient = webViewClient
        webView.webChromeClient = KovaWebChromeClient(fileHandler)
        fileHandler.attachToWebView(webView)
    }

    private fun handleLaunchIntent(intent: Intent?) {
        // An "openUrl" extra takes precedence over a "url" extra, which takes precedence over the
        // intent's data URI.
        val directUrl = intent?.getStringExtra("openUrl")
            ?: intent?.getStringExtra("url")
            ?: intent?.dataString

        if (!directUrl.isNullOrBlank()) {
            // Only a true result means the client handled the URL; otherwise, or when no URL is
            // given, the start page loads.
            if (webViewClient.loadIntentUrl(webView, directUrl)) {
                return
            }
        }

        webView.loadUrl("https://erp.example/app/index.php")
    }

    private fun setupBackHandler() {
        onBackPressedDispatcher.addCallback(this, object : OnBackPressedCallback(true) {
            override fun handleOnBackPressed() {
                val currentUrl = webView.url.orEmpty()
                // Back first walks WebView history; with no history it exits only from the start
                // page, and from any other page it returns to the start page.
                when {
                    webView.canGoBack() -> webView.goBack()
                    currentUrl.startsWith("https://erp.example/app/index.php") -> finish()
                    else -> webView.loadUrl("https://erp.example/app/index.php")
                }
            }
        })
    }

    private fun handleSessionSensitiveUrl(url: String) {
        when {
            // Matching is by substring and logout is tested first, so a URL containing both paths
            // only unregisters the token.
            url.contains("/auth/logout.php") -> pushTokenRegistrar.unregisterCurrentToken()
            url.contains("/auth/login.php") || url.contains("/m/auth/login.php") -> pushTokenRegistrar.markTokenRegistrationDirty()
        }
    }

    private fun showLoading(visible: Boolean) {
        // Any pending delayed show is cancelled first, so a finished load cannot be followed by a
        // late overlay.
        loadingHandler.removeCallbacks(showLoadingRunnable)
        if (visible) {
            // After the first page, the overlay only appears if loading takes longer than a second.
            if (isInitialLoad) {
                loadingOverlay.visibility = View.VISIBLE
            } else {
                loadingHandler.postDelayed(showLoadingRunnable, 1000)
            }
        } else {
            loadingOverlay.visibility = View.GONE
            // Cleared only on hide, so every later load uses the delayed overlay path.
            isInitialLoad = false
        }
    }

    private fun shareTextInternal(title: String, text: String, kakaoOnly: Boolean) {
        val body = text.trim()
        // A blank body launches nothing at all.
        if (body.isBlank()) return

        val sendIntent = Intent(Intent.ACTION_SEND).apply {
            type = "text/plain"
            putExtra(Intent.EXTRA_SUBJECT, title)
            putExtra(Intent.EXTRA_TEXT, body)
        }

        try {
            if (kakaoOnly) {
                // The copy is limited to the KakaoTalk package; if that app is missing,
                // ActivityNotFoundException falls back to the general chooser below.
                startActivity(Intent(sendIntent).apply { setPackage("com.kakao.talk") })
            } else {
                startActivity(Intent.createChooser(sendIntent, "공유할 앱 선택"))
            }
        } catch (_: ActivityNotFoundException) {
            startActivity(Intent.createChooser(sendIntent, "공유할 앱 선택"))
        }
    }

}
