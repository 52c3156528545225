package com.example.kova_erp

import android.app.Activity
import android.content.ActivityNotFoundException
import android.content.Intent
import android.net.Uri
import android.util.Log

/**
 * 앱 밖에서 열어야 하는 URL 을 해당 앱이나 브라우저로 넘긴다.
 */
class ExternalNavigator(private val activity: Activity) {

    fun openExternalBrowser(url: String) {
        try {
            if (url.startsWith("intent:")) {
                val intent = Intent.parseUri(url, Intent.URI_INTENT_SCHEME)
                try {
                    activity.startActivity(intent)
                } catch (_: ActivityNotFoundException) {
                    // With no app for the intent, the page's fallback URL opens instead.
                    intent.getStringExtra("browser_fallback_url")?.let { view(it) }
                }
            } else {
                view(url)
            }
        } catch (error: Exception) {
            // No app for the URL, or an unparsable intent:, must not crash the app.
            Log.w("EXTERNAL_NAV", "openExternalBrowser failed: $url", error)
        }
    }

    fun normalizeIncomingUrl(url: String): String {
        val trimmed = url.trim()
        // Pages and pushes may give site-relative paths, which belong to the ERP host.
        return if (trimmed.startsWith("/")) "$ERP_ORIGIN$trimmed" else trimmed
    }

    private fun view(url: String) {
        activity.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(url)))
    }

    companion object {
        private const val ERP_ORIGIN = "https://erp.example"
    }
}
