package com.example.kova_erp

import android.webkit.JavascriptInterface

/**
 * 페이지 스크립트에 "AndroidBridge" 로 노출되어 호출을 AppBridgeHandler 로 넘긴다.
 */
class AppBridge(private val handler: AppBridgeHandler) {
    // Scripts may pass null or undefined for any argument, so each string is made non-null here.
    @JavascriptInterface
    fun openExternalUrl(url: String?) = handler.openExternalUrl(url.orEmpty())

    @JavascriptInterface
    fun shareToKakao(title: String?, text: String?, url: String?) =
        handler.shareToKakao(title.orEmpty(), text.orEmpty(), url.orEmpty())

    @JavascriptInterface
    fun shareText(title: String?, text: String?) = handler.shareText(title.orEmpty(), text.orEmpty())

    @JavascriptInterface
    fun copyToClipboard(text: String?) = handler.copyToClipboard(text.orEmpty())

    @JavascriptInterface
    fun downloadFile(url: String?, filename: String?) = handler.downloadFile(url.orEmpty(), filename)

    @JavascriptInterface
    fun showToast(message: String?) = handler.showToast(message.orEmpty())
}
