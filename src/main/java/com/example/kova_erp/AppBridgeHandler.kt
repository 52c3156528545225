package com.example.kova_erp

/**
 * 웹 페이지의 AndroidBridge 호출을 받아 앱 기능으로 처리한다.
 */
interface AppBridgeHandler {
    fun openExternalUrl(url: String)
    fun shareToKakao(title: String, text: String, url: String)
    fun shareText(title: String, text: String)
    fun copyToClipboard(text: String)
    fun downloadFile(url: String, filename: String?)
    fun showToast(message: String)
}
