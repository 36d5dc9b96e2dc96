/*
 * Plays the page's part against DetailActivity. Tests call the JavaScript bridge directly and feed
 * URLs to the WebViewClient's routing and page-start callbacks. They then check stored
 * preferences, started intents, toasts, snackbars, dialogs and the scripts loaded into the
 * WebView. Each test waits for the shipped Remote Config defaults, then builds a fresh activity
 * and sets up its WebView.
 */
package com.veltanix.android.jackalholiday.ui

import android.Manifest
import android.content.DialogInterface
import android.graphics.Bitmap
import android.net.Uri
import android.view.View
import android.webkit.WebView
import android.widget.TextView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import com.veltanix.android.jackalholiday.R
import com.veltanix.android.jackalholiday.app
import com.veltanix.android.jackalholiday.awaitDefaults
import com.veltanix.android.jackalholiday.clickDialogButton
import com.veltanix.android.jackalholiday.installAppFor
import com.veltanix.android.jackalholiday.resetAppSingletons
import com.veltanix.android.jackalholiday.snackbarText
import com.veltanix.android.jackalholiday.sp
import com.veltanix.android.jackalholiday.startedUrl
import com.veltanix.android.jackalholiday.ui.detail.DetailActivity
import com.veltanix.android.jackalholiday.ui.home.LandingActivity
import com.veltanix.android.jackalholiday.ui.login.LoginActivity
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast

/** The activities' JavaScript bridge and link routing, on the detail screen. */
@RunWith(RobolectricTestRunner::class)
class BaseWebViewActivityTest {

    private lateinit var activity: DetailActivity
    /**
     * Getters rather than stored values, so after a test rebuilds activity they point at the new
     * one's bridge and WebView.
     */
    private val bridge get() = activity.javaScriptReceiver
    private val web get() = activity.findViewById<WebView>(R.id.webview)

    @Before fun setUp() {
        // The Application writes the defaults in the background, so the test waits until they are
        // readable before the activity is built.
        awaitDefaults()
        activity = Robolectric.buildActivity(DetailActivity::class.java).setup().get()
        activity.setWebView()
    }

    @After fun tearDown() = resetAppSingletons()

    /**
     * shouldOverrideUrlLoading returns true when the activity takes the link itself, here by
     * starting another app, and false when the WebView should load it.
     */
    private fun route(url: String) = shadowOf(web).webViewClient.shouldOverrideUrlLoading(web, url)
    private fun pageStarted(url: String) = shadowOf(web).webViewClient.onPageStarted(web, url, null as Bitmap?)

    @Test fun `the page reaches the bridge as JSReceiver`() {
        // JSReceiver is the name page scripts use to reach the bridge.
        assertEquals(bridge, shadowOf(web).getJavascriptInterface("JSReceiver"))
    }

    @Test fun `setToken stores the token and opens the landing screen, logout clears it and opens login`() {
        bridge.setToken("customer", "t-1")
        assertEquals("customer", sp.getSharedPreference("name_token"))
        assertEquals("t-1", sp.getSharedPreference("value_token"))
        // nextStartedActivity pops a queue, so each check reads the intent that the call just
        // before it started.
        assertEquals(LandingActivity::class.java.name, shadowOf(activity).nextStartedActivity.component?.className)

        bridge.logout()
        assertEquals("", sp.getSharedPreference("value_token"))
        assertEquals(LoginActivity::class.java.name, shadowOf(activity).nextStartedActivity.component?.className)
    }

    @Test fun `variables, messages, versions and the network state`() {
        // Starting a page on the app's host first lets the variables work; on another host
        // getVariable reads empty and setVariable stores nothing, as the last test shows.
        pageStarted("https://shuttle.travel.example/")
        bridge.setVariable("kota", "Malang")
        assertEquals("Malang", bridge.getVariable("kota"))
        bridge.showShortToast("Halo")
        assertEquals("Halo", ShadowToast.getTextOfLatestToast())
        bridge.showLongSnackbar("Tersimpan")
        assertEquals("Tersimpan", snackbarText(activity))
        bridge.showSimpleDialog("Info", "Pesan")
        assertEquals("Pesan", ShadowDialog.getLatestDialog().findViewById<TextView>(android.R.id.message).text)
        assertEquals("27", bridge.getVersionCode())
        assertEquals("2.0.6", bridge.getVersionName())
        assertTrue(bridge.isNetworkOn())
    }

    @Test fun `permission requests and checks`() {
        bridge.reqPermissionCamera()
        // lastRequestedPermission keeps only the latest request, so each is checked right after it
        // is made; all share the activity's REQUEST_ID_MULTIPLE_PERMISSIONS code.
        val request = shadowOf(activity).lastRequestedPermission
        assertEquals(listOf(Manifest.permission.CAMERA), request.requestedPermissions.toList())
        assertEquals(activity.REQUEST_ID_MULTIPLE_PERMISSIONS, request.requestCode)
        bridge.reqPermissionLocation()
        assertEquals(Manifest.permission.ACCESS_FINE_LOCATION, shadowOf(activity).lastRequestedPermission.requestedPermissions[0])
        bridge.reqPermissionStorage()
        assertEquals(Manifest.permission.WRITE_EXTERNAL_STORAGE, shadowOf(activity).lastRequestedPermission.requestedPermissions[0])

        // Robolectric grants nothing by default, so each check is false until grantPermissions
        // adds that one permission.
        assertFalse(bridge.isCameraPermissionActive())
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA)
        assertTrue(bridge.isCameraPermissionActive())
        assertFalse(bridge.isLocationPermissionActive())
        assertFalse(bridge.isStoragePermissionActive())
    }

    @Test fun `goBack asks to confirm before leaving`() {
        bridge.goBack()
        // The confirmation dialog arrives through the main looper, so it is idled before a button
        // is pressed; only the positive button finishes the activity.
        shadowOf(android.os.Looper.getMainLooper()).idle()
        clickDialogButton(DialogInterface.BUTTON_NEGATIVE)
        assertFalse(activity.isFinishing)
        bridge.goBack()
        shadowOf(android.os.Looper.getMainLooper()).idle()
        clickDialogButton(DialogInterface.BUTTON_POSITIVE)
        assertTrue(activity.isFinishing)
    }

    @Test fun `intentToTiketux opens the store page when the app is missing`() {
        bridge.intentToTiketux()
        // The target package is not installed under Robolectric, so the bridge starts the store's
        // web page for it instead.
        assertEquals("https://play.google.com/store/apps/details?id=com.veltanix.android.tiketux", activity.startedUrl())
    }

    @Test fun `WhatsApp links open outside, or its store page when it is missing`() {
        // At first only a market app is installed, so the https link cannot start and the
        // messaging app's market store page is started instead. After an https handler is
        // installed, the link itself is started.
        installAppFor("market")
        assertTrue(route("https://api.whatsapp.com/send?phone=62811"))
        assertEquals("market://details?id=com.whatsapp", activity.startedUrl())
        installAppFor("https")
        assertTrue(route("https://api.whatsapp.com/send?phone=62811"))
        assertEquals("https://api.whatsapp.com/send?phone=62811", activity.startedUrl())
    }

    @Test fun `links that are not https open outside, with a toast when no app takes them`() {
        // checkActivities is still off here, so the tel link starts even with no app for it.
        assertTrue(route("tel:0341123"))
        assertEquals("tel:0341123", activity.startedUrl())
        installAppFor("https")
        // installAppFor turns checkActivities on, and with only an https handler the intent link
        // finds no app: nothing starts and the toast shows instead.
        assertTrue(route("intent://scan"))
        assertNull(shadowOf(activity).nextStartedActivity)
        assertEquals("Apps belum terinstall", ShadowToast.getTextOfLatestToast())
    }

    @Test fun `whitelisted https links open outside, the rest load inside`() {
        // The whitelist is stored as a JSON array string, and the activity is built again after
        // storing it so its routing uses the new list.
        sp.setSharedPreference("whitelist_url", "[\"https://shuttle.travel.example/pdf/\"]")
        activity = Robolectric.buildActivity(DetailActivity::class.java).setup().get()
        activity.setWebView()
        // A URL beginning with the whitelisted entry leaves the app although it is https, while
        // another page on the same host stays in the WebView.
        assertTrue(route("https://shuttle.travel.example/pdf/e-tiket.pdf"))
        assertEquals("https://shuttle.travel.example/pdf/e-tiket.pdf", activity.startedUrl())
        assertFalse(route("https://shuttle.travel.example/jadwal"))
        assertNull(shadowOf(activity).nextStartedActivity)
    }

    @Test fun `page start tells the page the system and the customer token, a load error shows the error view`() {
        pageStarted("https://shuttle.travel.example/")
        assertTrue(shadowOf(web).lastLoadedUrl.startsWith("javascript:appCallback(\"systemName\""))

        // With token_login stored, the last script loaded on page start puts it into localStorage
        // as customer_token, and pull-to-refresh is turned off.
        sp.setSharedPreference("token_login", "wa-1")
        pageStarted("https://shuttle.travel.example/")
        assertEquals("javascript:localStorage.setItem('customer_token', 'wa-1');", shadowOf(web).lastLoadedUrl)
        assertFalse(activity.findViewById<SwipeRefreshLayout>(R.id.swipeRefreshLayout).isEnabled)

        // a page on another host gets neither the token nor the stored preferences
        pageStarted("https://other.example/")
        assertTrue(shadowOf(web).lastLoadedUrl.startsWith("javascript:appCallback(\"systemName\""))
        assertEquals("", bridge.getVariable("token_login"))
        bridge.setVariable("token_login", "x")
        assertEquals("wa-1", sp.getSharedPreference("token_login"))

        // The deprecated overload is called here; a load error swaps the WebView out for the
        // rlError layout.
        @Suppress("DEPRECATION")
        shadowOf(web).webViewClient.onReceivedError(web, -2, "offline", "https://shuttle.travel.example/")
        assertEquals(View.VISIBLE, activity.findViewById<View>(R.id.rlError).visibility)
        assertEquals(View.GONE, web.visibility)
    }
}
