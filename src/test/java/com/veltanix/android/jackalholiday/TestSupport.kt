/*
 * Helpers the Robolectric tests share, used in one order. Tests wait for or seed Remote Config
 * before building an activity, then pump the paused main looper so answers from background threads
 * arrive. In @After they reset the Koin and Firebase state that outlives each test's Application
 * in static fields. Installed apps, snackbars, started intents and dialogs are faked or read
 * through Robolectric shadows.
 */
package com.veltanix.android.jackalholiday

import android.app.Activity
import android.content.ComponentName
import android.content.Intent
import android.content.IntentFilter
import android.os.Looper
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.test.platform.app.InstrumentationRegistry
import androidx.test.runner.lifecycle.ActivityLifecycleMonitorRegistry
import androidx.test.runner.lifecycle.Stage
import org.robolectric.shadows.ShadowDialog
import com.google.firebase.FirebaseApp
import com.google.firebase.messaging.FirebaseMessaging
import com.google.firebase.remoteconfig.FirebaseRemoteConfig
import com.google.firebase.remoteconfig.internal.ConfigCacheClient
import com.google.firebase.remoteconfig.internal.ConfigContainer
import com.google.firebase.remoteconfig.internal.ConfigStorageClient
import com.google.firebase.remoteconfig.internal.DefaultsXmlParser
import com.veltanix.android.jackalholiday.stubs.BackendServer
import com.veltanix.android.jackalholiday.utils.locale.SharedPreferenceUtils
import java.time.Duration
import java.util.Date
import java.util.concurrent.Executors
import org.koin.core.context.stopKoin
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/**
 * A getter, so every read returns the running test's Application rather than one captured by an
 * earlier test.
 */
val app get() = RuntimeEnvironment.getApplication()

/** The app's encrypted preferences. */
val sp get() = SharedPreferenceUtils(app)

/**
 * Process-wide singletons outlive Robolectric's per-test Application: call from @After. The activities a test
 * left open are destroyed first, as a device ends a screen: their view models, observers and Firebase listeners
 * go with them, so a late answer to a request of this test (a failed whitelist fetch's snackbar, say) cannot
 * reach a later test's screen.
 */
fun resetAppSingletons() {
    val monitor = ActivityLifecycleMonitorRegistry.getInstance()
    val instrumentation = InstrumentationRegistry.getInstrumentation()
    // Each stage's list is copied with toList first, since pausing and destroying move activities
    // between stages. Resumed ones are paused first so each ends from a stage the lifecycle
    // allows.
    monitor.getActivitiesInStage(Stage.RESUMED).toList().forEach(instrumentation::callActivityOnPause)
    listOf(Stage.CREATED, Stage.STARTED, Stage.RESTARTED, Stage.PAUSED, Stage.STOPPED)
        .flatMap { monitor.getActivitiesInStage(it).toList() }.forEach(instrumentation::callActivityOnDestroy)
    stopKoin()
    // Firebase keeps apps, config caches and storage clients in static registries; clearing them
    // makes the next test read config files afresh.
    FirebaseApp.clearInstancesForTest()
    ConfigCacheClient.clearInstancesForTest()
    ConfigStorageClient.clearInstancesForTest()
    // FirebaseMessaging's private static store is set to null by reflection; if the library
    // renames that field, getDeclaredField throws NoSuchFieldException here.
    FirebaseMessaging::class.java.getDeclaredField("store").apply { isAccessible = true }.set(null, null)
}

/**
 * Runs the (paused) main looper until [done], letting background threads post their results; its clock
 * moves on as real time does, so delayed messages come due.
 */
fun idleMainUntil(timeoutMs: Long = 30_000, done: () -> Boolean) {
    // Worked example: with the default 30000 ms and at least 10 ms of real sleep per pass, check
    // throws IllegalStateException about 30 seconds after start.
    val start = System.nanoTime()
    while (true) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10))
        if (done()) return
        check((System.nanoTime() - start) / 1_000_000 < timeoutMs) { "not done after $timeoutMs ms" }
        Thread.sleep(10)
    }
}

/** The Remote Config defaults the app ships (res/xml/default_config). */
fun defaultConfig(): Map<String, String> = DefaultsXmlParser.getDefaultsFromXml(app, R.xml.default_config)

/** Waits until the defaults that the Application set are readable, as they are 3 s after start. */
fun awaitDefaults() = idleMainUntil { FirebaseRemoteConfig.getInstance().getString("base_url_api").isNotEmpty() }

/** As if Remote Config had fetched [values] a moment ago: the next fetchAndActivate succeeds with them. */
fun seedFetchedConfig(values: Map<String, String>) {
    val appId = FirebaseApp.getInstance().options.applicationId
    val storage = ConfigStorageClient.getInstance(app, "frc_${appId}_firebase_fetch.json")
    // The put runs on its own single-thread executor and returns a Task; waiting for isComplete
    // lets the file be written before the test goes on.
    val put = ConfigCacheClient.getInstance(Executors.newSingleThreadExecutor(), storage)
        .put(ConfigContainer.newBuilder().replaceConfigsWith(values).withFetchTime(Date()).build())
    idleMainUntil { put.isComplete }
    // The last fetch time is stamped as now beside the cached values, so the pair looks like one
    // recent fetch; commit writes synchronously, unlike apply.
    app.getSharedPreferences("frc_${appId}_firebase_settings", 0).edit()
        .putLong("last_fetch_time_in_millis", System.currentTimeMillis()).commit()
}

/** The back-end stand-in, on this machine where the app's base_url_api setting points. */
fun startBackend(): BackendServer = BackendServer().start(defaultConfig().getValue("base_url_api"))

/** Makes startActivity fail as on a device unless an app handles [scheme] (one is installed per call). */
fun installAppFor(scheme: String, action: String = Intent.ACTION_VIEW) {
    // Once on, startActivity throws ActivityNotFoundException for an intent that no registered
    // activity handles, as on a device; nothing here turns it off again.
    shadowOf(app).checkActivities(true)
    val pm = shadowOf(app.packageManager)
    // The fake app's package follows the scheme, app.for.market for market, so each scheme gets
    // its own app and a repeat call only adds another filter.
    val component = ComponentName("app.for.$scheme", "Main")
    pm.addActivityIfNotPresent(component)
    pm.addIntentFilterForActivity(component, IntentFilter(action).apply {
        addCategory(Intent.CATEGORY_DEFAULT)
        if (scheme.isNotEmpty()) addDataScheme(scheme)
    })
}

/** The text of the snackbar on screen, once the looper has shown it. */
fun snackbarText(activity: Activity): String? {
    shadowOf(Looper.getMainLooper()).idle()
    return activity.window.decorView.findViewById<TextView>(com.google.android.material.R.id.snackbar_text)?.text?.toString()
}

/**
 * nextStartedActivity takes the intent off the shadow's queue, so each call consumes one start; it
 * is null when none is left.
 */
fun Activity.startedUrl(): String? = shadowOf(this).nextStartedActivity?.dataString

/** Presses a button of the dialog on screen, as a user does (the click is delivered through the looper). */
fun clickDialogButton(which: Int) {
    (ShadowDialog.getLatestDialog() as AlertDialog).getButton(which).performClick()
    shadowOf(Looper.getMainLooper()).idle()
}
