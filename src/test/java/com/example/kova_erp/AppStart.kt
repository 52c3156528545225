package com.example.kova_erp

import android.os.Looper
import android.view.View
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/**
 * The app's start, kept out of the test run by its name: `mvn -B -q test -Dtest=AppStart
 * [-Durl=...]` launches MainActivity from the manifest's launcher intent and prints what it shows.
 */
@RunWith(RobolectricTestRunner::class)
class AppStart {
    @Test
    fun start() {
        val launcher = RuntimeEnvironment.getApplication().packageManager
            .getLaunchIntentForPackage("com.example.kova_erp")!!
        System.getProperty("url")?.let { launcher.putExtra("openUrl", it) }
        val activity = Robolectric.buildActivity(MainActivity::class.java, launcher).setup().get()
        shadowOf(Looper.getMainLooper()).idle()
        val overlay = activity.findViewById<View>(R.id.loadingOverlay).visibility == View.VISIBLE
        println("WebView loaded: ${shadowOf(activity.webView).lastLoadedUrl}")
        println("Loading overlay: ${if (overlay) "shown" else "hidden"}")
    }
}
