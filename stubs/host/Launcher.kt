// Stand-in for the Android device that hosts the app: Robolectric runs the app the way Android does, starting
// the manifest's launcher activity and every screen it opens, and this prints what the user would see on each.
// It is the README's start command, not a test. See README.
package com.veltanix.android.jackalholiday.stubs

import android.app.Activity
import android.content.Intent
import android.os.Looper
import android.view.View
import android.webkit.WebView
import android.widget.TextView
import com.google.firebase.remoteconfig.internal.DefaultsXmlParser
import com.veltanix.android.jackalholiday.R
import com.veltanix.android.jackalholiday.utils.locale.SharedPreferenceUtils
import java.time.Duration
import kotlin.system.exitProcess
import org.junit.Test
import org.junit.runner.JUnitCore
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

fun main() {
    val result = JUnitCore.runClasses(Launcher::class.java)
    result.failures.forEach { println(it.trace) }
    exitProcess(if (result.wasSuccessful()) 0 else 1)
}

@RunWith(RobolectricTestRunner::class)
class Launcher {

    @Test
    fun launch() {
        val app = RuntimeEnvironment.getApplication()
        val backend = BackendServer().start(
            DefaultsXmlParser.getDefaultsFromXml(app, R.xml.default_config).getValue("base_url_api"))
        try {
            var intent = app.packageManager.getLaunchIntentForPackage(app.packageName)
            var screens = 0
            // Follows at most five screens in a row, while a device keeps opening whatever each
            // screen starts.
            while (intent != null && screens++ < 5) {
                @Suppress("UNCHECKED_CAST")
                val type = Class.forName(intent.component!!.className) as Class<Activity>
                val activity = Robolectric.buildActivity(type, intent).setup().get()
                println("== ${type.simpleName}")
                val started = settle(activity)
                report(activity)
                intent = started
            }
            println("whitelist stored: " + SharedPreferenceUtils(app).getSharedPreference("whitelist_url"))
        } finally {
            backend.stop()
        }
    }

    /** Lets the screen run for up to 5 s (the splash needs 3), or until it opens another one. */
    private fun settle(activity: Activity): Intent? {
        val logo = activity.findViewById<View>(R.id.iv_splash)
        var logoShown = false
        if (logo != null) println("logo: hidden")
        // Each screen is watched for only 5 s of real time, while a device leaves it running.
        val end = System.currentTimeMillis() + 5_000
        while (System.currentTimeMillis() < end) {
            // the looper's clock follows real time, so delayed messages come due
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20))
            if (logo?.visibility == View.VISIBLE && !logoShown) {
                logoShown = true
                println("logo: shown")
            }
            // Only the first activity a screen starts is followed.
            shadowOf(activity).nextStartedActivity?.let { return it }
            Thread.sleep(20)
        }
        return null
    }

    private fun report(activity: Activity) {
        activity.findViewById<WebView>(R.id.webview)?.let { println("loaded: " + shadowOf(it).lastLoadedUrl) }
        for ((name, id) in listOf("error view" to R.id.rlError, "progress" to R.id.rl_dim_progress)) {
            activity.findViewById<View>(id)?.let { println("$name: " + if (it.isShown) "shown" else "hidden") }
        }
        activity.window.decorView.findViewById<TextView>(com.google.android.material.R.id.snackbar_text)
            ?.let { println("snackbar: " + it.text) }
    }
}
