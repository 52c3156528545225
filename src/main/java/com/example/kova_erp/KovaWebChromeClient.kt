/*
 * Passes each file-input request from the page, with its callback and parameters, to
 * WebFileHandler.
 */
package com.example.kova_erp

import android.net.Uri
import android.webkit.ValueCallback
import android.webkit.WebChromeClient
import android.webkit.WebView

/**
 * 페이지의 파일 입력을 WebFileHandler 의 선택 화면으로 연결한다.
 */
class KovaWebChromeClient(private val fileHandler: WebFileHandler) : WebChromeClient() {
    /**
     * A true result tells the WebView that the callback will be invoked later.
     */
    override fun onShowFileChooser(
        webView: WebView,
        filePathCallback: ValueCallback<Array<Uri>>,
        fileChooserParams: FileChooserParams?
    ): Boolean = fileHandler.openFileChooser(filePathCallback, fileChooserParams)
}
