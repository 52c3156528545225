/*
 * Connects a WebView to the device's file picker, camera and download service. openFileChooser
 * stores the page's callback and opens a system chooser. The chooser wraps a GET_CONTENT picker
 * filtered by the page's accept types and, when a camera app and a temp file are available, an
 * image-capture option that writes to a FileProvider URI. The result launcher then answers the
 * callback once and clears both stored fields. Downloads from the WebView listener and from
 * downloadFile both go through enqueueDownload, which hands some schemes and all failures to
 * ExternalNavigator.
 */
package com.example.kova_erp

import android.app.DownloadManager
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Environment
import android.provider.MediaStore
import android.webkit.CookieManager
import android.webkit.MimeTypeMap
import android.webkit.URLUtil
import android.webkit.ValueCallback
import android.webkit.WebChromeClient
import android.webkit.WebView
import android.widget.Toast
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.FileProvider
import java.io.File
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/**
 * WebView 의 파일 선택, 카메라 촬영, 다운로드 요청을 처리한다.
 */
class WebFileHandler(
    private val activity: AppCompatActivity,
    private val externalNavigator: ExternalNavigator
) {
    /**
     * At most one pending callback is held, and each must be answered exactly once, with null
     * meaning cancelled.
     */
    private var filePathCallback: ValueCallback<Array<Uri>>? = null
    /**
     * Set as a side effect of buildCameraIntent, and cleared after each chooser result.
     */
    private var cameraImageUri: Uri? = null

    private val chooserLauncher = activity.registerForActivityResult(
        ActivityResultContracts.StartActivityForResult()
    ) { result ->
        val callback = filePathCallback ?: return@registerForActivityResult
        // Cleared before answering, so a repeated result cannot reach the same callback twice.
        filePathCallback = null

        val parsedUris = WebChromeClient.FileChooserParams.parseResult(result.resultCode, result.data)
        // Picked content wins. A camera shot usually returns no data, so with RESULT_OK and a null
        // parse the prepared camera URI is sent instead.
        val finalUris = when {
            !parsedUris.isNullOrEmpty() -> parsedUris
            result.resultCode == AppCompatActivity.RESULT_OK && cameraImageUri != null ->
                arrayOf(cameraImageUri!!)
            else -> emptyArray()
        }

        // An empty array becomes null, which the WebView treats as a cancelled choice.
        callback.onReceiveValue(finalUris.takeIf { it.isNotEmpty() })
        cameraImageUri = null
    }

    fun openFileChooser(
        callback: ValueCallback<Array<Uri>>,
        fileChooserParams: WebChromeClient.FileChooserParams?
    ): Boolean {
        // A still-pending callback from an earlier request is cancelled first, so the WebView is
        // not left waiting on it.
        filePathCallback?.onReceiveValue(null)
        filePathCallback = callback

        val contentIntent = Intent(Intent.ACTION_GET_CONTENT).apply {
            addCategory(Intent.CATEGORY_OPENABLE)
            putExtra(
                Intent.EXTRA_ALLOW_MULTIPLE,
                fileChooserParams?.mode == WebChromeClient.FileChooserParams.MODE_OPEN_MULTIPLE
            )
            // The main type is specific only when exactly one type is accepted. Several types are
            // passed through EXTRA_MIME_TYPES below.
            type = resolveMimeType(fileChooserParams?.acceptTypes)
            val acceptTypes = fileChooserParams?.acceptTypes
                ?.mapNotNull { item -> item?.trim()?.takeIf { it.isNotBlank() }?.let(::toMimeType) }
                ?.toTypedArray()
                .orEmpty()
            if (acceptTypes.isNotEmpty()) {
                putExtra(Intent.EXTRA_MIME_TYPES, acceptTypes)
            }
        }

        // Creates a new temp image file each time the chooser opens, and stores its URI in
        // cameraImageUri.
        val cameraIntent = buildCameraIntent()

        val chooserIntent = Intent(Intent.ACTION_CHOOSER).apply {
            putExtra(Intent.EXTRA_INTENT, contentIntent)
            if (cameraIntent != null) {
                putExtra(Intent.EXTRA_INITIAL_INTENTS, arrayOf(cameraIntent))
            }
        }

        // If launching throws, the callback is answered with null and false is returned to the
        // caller.
        return try {
            chooserLauncher.launch(chooserIntent)
            true
        } catch (error: Exception) {
            filePathCallback?.onReceiveValue(null)
            filePathCallback = null
            false
        }
    }

    fun attachToWebView(webView: WebView) {
        webView.setDownloadListener { url, userAgent, contentDisposition, mimeType, _ ->
            enqueueDownload(
                rawUrl = url,
                userAgent = userAgent,
                contentDisposition = contentDisposition,
                mimeType = mimeType,
                preferredFilename = null
            )
        }
    }

    fun downloadFile(url: String, filename: String?) {
        enqueueDownload(
            rawUrl = url,
            userAgent = null,
            contentDisposition = null,
            mimeType = null,
            preferredFilename = filename
        )
    }

    private fun enqueueDownload(
        rawUrl: String,
        userAgent: String?,
        contentDisposition: String?,
        mimeType: String?,
        preferredFilename: String?
    ) {
        val trimmedUrl = rawUrl.trim()
        if (trimmedUrl.isBlank()) return

        val normalizedUrl = externalNavigator.normalizeIncomingUrl(trimmedUrl)
        // These schemes are not downloadable resources, so they are opened externally instead.
        if (
            normalizedUrl.startsWith("mailto:") ||
            normalizedUrl.startsWith("tel:") ||
            normalizedUrl.startsWith("intent:")
        ) {
            externalNavigator.openExternalBrowser(normalizedUrl)
            return
        }

        // Any failure here, including a URI that DownloadManager.Request rejects, falls back to
        // opening the URL in the external browser.
        try {
            // A non-blank name from the caller wins. Otherwise the name is guessed from the URL,
            // Content-Disposition and MIME type.
            val fileName = preferredFilename
                ?.trim()
                ?.takeIf { it.isNotBlank() }
                ?: URLUtil.guessFileName(normalizedUrl, contentDisposition, mimeType)

            val request = DownloadManager.Request(Uri.parse(normalizedUrl)).apply {
                setTitle(fileName)
                setDescription("파일을 다운로드하고 있습니다.")
                setNotificationVisibility(
                    DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED
                )
                setMimeType(mimeType)
                setAllowedOverMetered(true)
                setAllowedOverRoaming(true)
                userAgent?.takeIf { it.isNotBlank() }?.let {
                    addRequestHeader("User-Agent", it)
                }
                // DownloadManager makes its own connection, so the WebView session cookies for
                // this URL are copied into the request.
                CookieManager.getInstance()
                    .getCookie(normalizedUrl)
                    ?.takeIf { it.isNotBlank() }
                    ?.let { addRequestHeader("Cookie", it) }
                setDestinationInExternalFilesDir(
                    activity,
                    Environment.DIRECTORY_DOWNLOADS,
                    fileName
                )
            }

            val manager = activity.getSystemService(Context.DOWNLOAD_SERVICE) as DownloadManager
            manager.enqueue(request)
            Toast.makeText(activity, "다운로드를 시작했습니다.", Toast.LENGTH_SHORT).show()
        } catch (error: Exception) {
            externalNavigator.openExternalBrowser(normalizedUrl)
        }
    }

    private fun buildCameraIntent(): Intent? {
        val cameraIntent = Intent(MediaStore.ACTION_IMAGE_CAPTURE)
        // Returns null when no app handles image capture or no temp file can be made. The chooser
        // then offers only the content picker.
        val resolvedActivity = cameraIntent.resolveActivity(activity.packageManager) ?: return null
        val imageFile = createTempImageFile() ?: return null
        // The authority must match a FileProvider declared for this package, or getUriForFile
        // throws.
        val imageUri = FileProvider.getUriForFile(
            activity,
            "${activity.packageName}.fileprovider",
            imageFile
        )
        cameraImageUri = imageUri

        cameraIntent.putExtra(MediaStore.EXTRA_OUTPUT, imageUri)
        // These grants let the camera app write its image into the FileProvider URI.
        cameraIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
        cameraIntent.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION)
        cameraIntent.setPackage(resolvedActivity.packageName)
        return cameraIntent
    }

    private fun createTempImageFile(): File? {
        return try {
            val timeStamp = SimpleDateFormat("yyyyMMdd_HHmmss", Locale.getDefault()).format(Date())
            val storageDir = activity.getExternalFilesDir(Environment.DIRECTORY_PICTURES)
                ?: activity.cacheDir
            // createTempFile adds random characters between prefix and suffix, so two shots within
            // one second get different names.
            File.createTempFile("KOVA_${timeStamp}_", ".jpg", storageDir)
        } catch (error: Exception) {
            null
        }
    }

    private fun resolveMimeType(acceptTypes: Array<String?>?): String {
        val types = acceptTypes
            ?.mapNotNull { rawType -> rawType?.trim()?.takeIf { it.isNotBlank() }?.let(::toMimeType) }
            .orEmpty()
        if (types.isEmpty()) return "*/*"
        return if (types.size == 1) types.first() else "*/*"
    }

    // A page may accept extensions such as ".pdf", but the picker matches MIME types only. An
    // unknown extension allows any file rather than none.
    private fun toMimeType(acceptType: String): String {
        // ".pdf" is looked up as "pdf" and gives "application/pdf". A value without a leading dot
        // is passed through as it is.
        if (!acceptType.startsWith(".")) return acceptType
        return MimeTypeMap.getSingleton().getMimeTypeFromExtension(acceptType.drop(1)) ?: "*/*"
    }
}
