/*
 * Checks downloads and file inputs through MainActivity's WebView: the download listener and the
 * bridge's downloadFile queue DownloadManager requests, and the chrome client opens a chooser
 * whose result is read back into the page's callback. Robolectric lacks the WebView provider, so
 * ShadowFileChooserParams supplies the parsing of that result.
 */
package com.example.kova_erp

import android.Manifest
import android.app.Activity
import android.app.DownloadManager
import android.content.Intent
import android.net.Uri
import android.provider.MediaStore
import android.webkit.CookieManager
import android.webkit.WebChromeClient
import android.webkit.WebChromeClient.FileChooserParams
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowToast

/** Stands in for the WebView provider, which Robolectric lacks, in reading a chooser's result. */
@Implements(WebChromeClient.FileChooserParams::class)
class ShadowFileChooserParams {
    companion object {
        /**
         * One URI only for RESULT_OK with a data URI; a cancel or missing data gives null.
         */
        @JvmStatic
        @Implementation
        fun parseResult(resultCode: Int, data: Intent?): Array<Uri>? =
            data?.data?.takeIf { resultCode == Activity.RESULT_OK }?.let { arrayOf(it) }
    }
}

/**
 * Config swaps in the shadow for every test in this class.
 */
@RunWith(RobolectricTestRunner::class)
@Config(shadows = [ShadowFileChooserParams::class])
class WebFileHandlerTest {
    @Before
    fun grantNotifications() = shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)

    @Test
    fun downloadsAreQueuedWithSessionAndName() {
        val activity = launch().get()
        CookieManager.getInstance().setCookie("https://erp.example", "sid=abc")
        // The Content-Disposition filename becomes the title, and the CookieManager cookie for the
        // URL and the given user agent go out as headers.
        shadowOf(activity.webView).downloadListener.onDownloadStart(
            "https://erp.example/app/files/get.php?id=7", "KovaAgent",
            "attachment; filename=\"report.pdf\"", "application/pdf", 10
        )
        val manager = shadowOf(activity.getSystemService(DownloadManager::class.java))
        val request = shadowOf(manager.getRequest(0))
        assertEquals("report.pdf", request.title)
        assertTrue(request.requestHeaders.any { it.first == "Cookie" && it.second == "sid=abc" })
        assertTrue(request.requestHeaders.any { it.first == "User-Agent" && it.second == "KovaAgent" })
        // The file lands in the app's external Download directory under the same name.
        assertEquals(
            Uri.fromFile(activity.getExternalFilesDir("Download")!!.resolve("report.pdf")),
            request.destination
        )
        assertEquals("다운로드를 시작했습니다.", ShadowToast.getTextOfLatestToast())

        // A site-relative URL gets the ERP origin and the filename is trimmed.
        activity.bridge.downloadFile("/app/files/get.php?id=8", " 견적서.xlsx ")
        val asked = shadowOf(manager.getRequest(1))
        assertEquals("견적서.xlsx", asked.title)
        assertEquals("https://erp.example/app/files/get.php?id=8", asked.uri.toString())

        // A mailto: link is not queued, so the count stays at 2, and it opens as a started
        // activity instead.
        activity.bridge.downloadFile("mailto:help@erp.example", null)
        assertEquals(2, manager.requestCount)
        assertEquals("mailto:help@erp.example", shadowOf(activity).nextStartedActivity.dataString)
    }

    @Test
    fun fileInputOpensChooserAndAnswersThePage() {
        // Registered before launch so the camera intent resolves and is offered as the chooser's
        // one extra intent.
        registerApp(Intent(MediaStore.ACTION_IMAGE_CAPTURE), "com.example.camera")
        val activity = launch().get()
        val chromeClient = shadowOf(activity.webView).webChromeClient
        val params = object : FileChooserParams() {
            override fun getMode() = MODE_OPEN_MULTIPLE
            // The leading space in .pdf is dropped and the extension becomes application/pdf;
            // multiple mode sets EXTRA_ALLOW_MULTIPLE.
            override fun getAcceptTypes() = arrayOf("image/*", " .pdf")
            override fun isCaptureEnabled() = false
            override fun getTitle() = null
            override fun getFilenameHint() = null
            override fun createIntent() = Intent()
        }
        var answer: Array<Uri>? = null
        // Each call opens a new chooser and returns it with the camera's output URI, which comes
        // from the app's FileProvider.
        fun choose(): Pair<Intent, Uri> {
            assertTrue(chromeClient.onShowFileChooser(activity.webView, { answer = it }, params))
            val chooser = shadowOf(activity).nextStartedActivityForResult.intent
            val camera = chooser.getParcelableArrayExtra(Intent.EXTRA_INITIAL_INTENTS, Intent::class.java)!!.single()
            assertEquals("com.example.camera", camera.`package`)
            return chooser to camera.getParcelableExtra(MediaStore.EXTRA_OUTPUT, Uri::class.java)!!
        }

        val (chooser, photo) = choose()
        val content = chooser.getParcelableExtra(Intent.EXTRA_INTENT, Intent::class.java)!!
        assertEquals(Intent.ACTION_GET_CONTENT, content.action)
        assertArrayEquals(arrayOf("image/*", "application/pdf"), content.getStringArrayExtra(Intent.EXTRA_MIME_TYPES))
        assertTrue(content.getBooleanExtra(Intent.EXTRA_ALLOW_MULTIPLE, false))
        assertEquals("com.example.kova_erp.fileprovider", photo.authority)
        val picked = Uri.parse("content://docs/report.pdf")
        // A picked document comes back as the page's single answer.
        shadowOf(activity).receiveResult(chooser, Activity.RESULT_OK, Intent().setData(picked))
        assertArrayEquals(arrayOf(picked), answer)

        val (second, secondPhoto) = choose()
        // OK without data means the camera was used, so the answer is the photo URI made for that
        // chooser.
        shadowOf(activity).receiveResult(second, Activity.RESULT_OK, null)
        assertArrayEquals(arrayOf(secondPhoto), answer)

        val (third, _) = choose()
        // A cancel answers null, so the page gets no files.
        shadowOf(activity).receiveResult(third, Activity.RESULT_CANCELED, null)
        assertNull(answer)
    }
}
