package com.example.kova_erp

import android.graphics.Bitmap
import android.net.Uri
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.webkit.WebView
import android.webkit.WebViewClient

/**
 * ERP 페이지는 WebView 안에서 열고, 그 밖의 URL 은 ExternalNavigator 로 넘긴다.
 */
class KovaWebViewClient(
    private val externalNavigator: ExternalNavigator,
    private val onSessionSensitiveUrl: (String) -> Unit,
    private val onInternalLoadStarted: () -> Unit,
    private val onInternalLoadFinished: () -> Unit,
    private val onInternalLoadFailed: () -> Unit
) : WebViewClient() {

    override fun shouldOverrideUrlLoading(view: WebView, request: WebResourceRequest): Boolean {
        val url = request.url.toString()
        if (isInternalUrl(url)) return false
        externalNavigator.openExternalBrowser(url)
        return true
    }

    override fun onPageStarted(view: WebView, url: String, favicon: Bitmap?) {
        super.onPageStarted(view, url, favicon)
        if (!isInternalUrl(url)) return
        // Login and logout pages are seen here, before the page can change the session.
        onSessionSensitiveUrl(url)
        onInternalLoadStarted()
    }

    override fun onPageFinished(view: WebView, url: String) {
        super.onPageFinished(view, url)
        if (isInternalUrl(url)) onInternalLoadFinished()
    }

    override fun onReceivedError(view: WebView, request: WebResourceRequest, error: WebResourceError) {
        super.onReceivedError(view, request, error)
        // Failed images or scripts leave the page usable; only the page itself ends the load.
        if (request.isForMainFrame) onInternalLoadFailed()
    }

    fun loadIntentUrl(webView: WebView, url: String): Boolean {
        val normalizedUrl = externalNavigator.normalizeIncomingUrl(url)
        if (isInternalUrl(normalizedUrl)) {
            webView.loadUrl(normalizedUrl)
            return true
        }
        // A URL with a scheme belongs to another app; one without is unusable.
        if (Uri.parse(normalizedUrl).scheme != null) {
            externalNavigator.openExternalBrowser(normalizedUrl)
        }
        return false
    }

    private fun isInternalUrl(url: String): Boolean {
        val uri = Uri.parse(url)
        return (uri.scheme == "https" || uri.scheme == "http") && uri.host == ERP_HOST
    }

    companion object {
        private const val ERP_HOST = "erp.example"
    }
}
