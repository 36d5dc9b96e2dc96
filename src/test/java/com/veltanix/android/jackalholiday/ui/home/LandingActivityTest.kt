/*
 * Drives LandingActivity through its five tabs with a customer token stored. Each tab is a
 * fragment with its own WebView and JavaScript bridge. setUp stores name_token and value_token
 * before building, so every tab URL gains &customer=t-1. tabs lists the fragments in order, web
 * reads a tab's shadow WebView, and shown gives the index of the tab that is not hidden. js calls
 * bridge methods by name through reflection, as a page would, so one loop can test every tab even
 * though each fragment has its own class.
 */
package com.veltanix.android.jackalholiday.ui.home

import android.os.Looper
import android.webkit.WebView
import androidx.fragment.app.Fragment
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import com.google.android.material.bottomnavigation.BottomNavigationView
import com.veltanix.android.jackalholiday.R
import com.veltanix.android.jackalholiday.awaitDefaults
import com.veltanix.android.jackalholiday.defaultConfig
import com.veltanix.android.jackalholiday.idleMainUntil
import com.veltanix.android.jackalholiday.installAppFor
import com.veltanix.android.jackalholiday.resetAppSingletons
import com.veltanix.android.jackalholiday.snackbarText
import com.veltanix.android.jackalholiday.sp
import com.veltanix.android.jackalholiday.startedUrl
import com.veltanix.android.jackalholiday.ui.detail.DetailActivity
import com.veltanix.android.jackalholiday.ui.login.LoginActivity
import java.time.Duration
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class LandingActivityTest {

    private lateinit var controller: ActivityController<LandingActivity>
    private lateinit var landing: LandingActivity

    @Before fun setUp() {
        awaitDefaults()
        // Both keys are needed: the stored name becomes the query parameter and the stored value
        // its argument, giving &customer=t-1.
        sp.setSharedPreference("name_token", "customer")
        sp.setSharedPreference("value_token", "t-1")
        controller = Robolectric.buildActivity(LandingActivity::class.java).setup()
        landing = controller.get()
    }

    @After fun tearDown() = resetAppSingletons()

    /**
     * The order matches tags "1" to "5", so an index into this list is a tab position.
     */
    private val tabs get() = listOf(landing.homeFragment, landing.reservasiFragment, landing.riwayatFragment, landing.inboxFragment, landing.akunFragment)
    private fun Fragment.web() = shadowOf(requireView().findViewById<WebView>(R.id.webview))
    /**
     * Only one tab is expected to be visible, so the first one not hidden is the shown tab; -1
     * means none is shown.
     */
    private fun shown() = tabs.indexOfFirst { !it.isHidden }

    /** Calls a method of the tab's bridge, as its page does through JSReceiver. */
    private fun Fragment.js(method: String, vararg args: Any): Any? {
        // getJavaScriptReceiver is the JVM name of the javaScriptReceiver property's getter,
        // looked up by name so the same code works on every tab class.
        val bridge = javaClass.getMethod("getJavaScriptReceiver").invoke(this)
        // single throws if the bridge has no method of that name or has more than one, so a call
        // can never reach the wrong overload.
        return bridge.javaClass.methods.single { it.name == method }.invoke(bridge, *args)
    }

    @Test fun `five tabs each load their URL with the customer token`() {
        // The fragment manager holds each tab under its position as tag, "1" to "5".
        assertEquals(listOf("1", "2", "3", "4", "5").map { landing.fm.findFragmentByTag(it) }, tabs)
        idleMainUntil { tabs.all { it.web().lastLoadedUrl != null } }
        val defaults = defaultConfig()
        val keys = listOf("home", "reservation", "history", "inbox", "settings")
        // Each expected URL is a default URL with the token appended, for example the home default
        // followed by &customer=t-1. The defaults already carry a query, so the token is joined
        // with &.
        assertEquals(keys.map { defaults["jackalholiday_url_$it"] + "&customer=t-1" }, tabs.map { it.web().lastLoadedUrl })
        assertEquals(0, shown())
    }

    @Test fun `the bottom navigation and the bridge's swipeTab switch tabs, keeping each one`() {
        val navigation = landing.findViewById<BottomNavigationView>(R.id.bn_main)
        val inboxView = landing.inboxFragment.requireView()
        navigation.selectedItemId = R.id.nav_inbox
        // Transactions from the navigation are queued, and running them makes the visibility
        // change readable.
        landing.fm.executePendingTransactions()
        assertEquals(3, shown())
        (landing.homeFragment as HomeFragment).javaScriptReceiver.swipeTab(2)
        landing.fm.executePendingTransactions()
        assertEquals(2, shown())
        assertEquals(R.id.nav_history, navigation.selectedItemId)
        navigation.selectedItemId = R.id.nav_inbox
        landing.fm.executePendingTransactions()
        // The inbox view is the same instance after switching back, which shows that tabs are
        // hidden and shown, not recreated.
        assertTrue(inboxView === landing.inboxFragment.requireView())
    }

    @Test fun `a tab's openLink opens the detail screen, its logout opens login`() {
        (landing.reservasiFragment as ReservasiFragment).javaScriptReceiver.openLink("https://shuttle.travel.example/promo/1")
        // openLink starts DetailActivity with the link in url_detail.
        val detail = shadowOf(landing).nextStartedActivity
        assertEquals(DetailActivity::class.java.name, detail.component?.className)
        assertEquals("https://shuttle.travel.example/promo/1", detail.getStringExtra("url_detail"))

        (landing.akunFragment as AkunFragment).javaScriptReceiver.logout()
        // logout clears value_token in sp, then opens login and finishes the landing screen.
        assertEquals("", sp.getSharedPreference("value_token"))
        assertEquals(LoginActivity::class.java.name, shadowOf(landing).nextStartedActivity.component?.className)
        assertTrue(landing.isFinishing)
    }

    @Test fun `a tab sends app links outside, or to their store page, and loads the rest inside`() {
        val client = landing.homeFragment.web().webViewClient
        val web = landing.homeFragment.requireView().findViewById<WebView>(R.id.webview)
        installAppFor("market")
        // true means the tab handled the URL itself. A custom scheme of an app that is not
        // installed opens that app's store page, using a package name the tab maps the scheme to.
        assertTrue(client.shouldOverrideUrlLoading(web, "gojek://gopay/pay"))
        assertEquals("market://details?id=com.gojek.app", landing.startedUrl())
        assertTrue(client.shouldOverrideUrlLoading(web, "shopeeid://pay"))
        assertEquals("market://details?id=com.shopee.id", landing.startedUrl())
        // A market: URL is started unchanged.
        assertTrue(client.shouldOverrideUrlLoading(web, "market://details?id=com.whatsapp"))
        assertEquals("market://details?id=com.whatsapp", landing.startedUrl())
        // This https host is treated as an app link, and with no app to handle it, a toast is
        // shown instead.
        assertTrue(client.shouldOverrideUrlLoading(web, "https://wsa.wallet.airpay.co.id/pay"))
        assertEquals("Apps tidak terinstall", ShadowToast.getTextOfLatestToast())
        installAppFor("https")
        // Once an https handler is installed, this outside link is started as an intent rather
        // than loaded in the tab.
        assertTrue(client.shouldOverrideUrlLoading(web, "https://www.google.com/maps/place/Malang"))
        assertEquals("https://www.google.com/maps/place/Malang", landing.startedUrl())

        // The site's own pages stay inside the app: the tab loads them itself and still returns
        // true.
        assertTrue(client.shouldOverrideUrlLoading(web, "https://shuttle.travel.example/jadwal"))
        assertEquals("https://shuttle.travel.example/jadwal", landing.homeFragment.web().lastLoadedUrl)
    }

    @Test fun `each tab gives the token and the preferences only to the site's pages, and verifies the phone`() {
        // A login token, used to see which pages getVariable reveals it to.
        sp.setSharedPreference("token_login", "wa-1")
        for (tab in tabs) {
            val web = tab.requireView().findViewById<WebView>(R.id.webview)
            // A page starting on a foreign host must not get the customer token in its URL, and
            // while it is current the bridge neither stores nor returns preferences.
            tab.web().webViewClient.onPageStarted(web, "https://other.example/", null)
            assertFalse(tab.web().lastLoadedUrl.contains("customer_token"))
            // This setVariable arrives while the foreign page is current, so it is dropped; the
            // assertion after the loop checks that kota stays empty.
            tab.js("setVariable", "kota", "Malang")
            assertEquals("", tab.js("getVariable", "token_login"))
            // On the site's host the tab loads a URL carrying customer_token, and getVariable now
            // returns the stored login token.
            tab.web().webViewClient.onPageStarted(web, "https://shuttle.travel.example/jadwal", null)
            assertTrue(tab.web().lastLoadedUrl.contains("customer_token"))
            assertEquals("wa-1", tab.js("getVariable", "token_login"))

            // signInFirebase with no credential set does nothing. resendOtp then requests a code,
            // and idling completes that request before the wrong code is entered.
            tab.js("signInFirebase")
            tab.js("resendOtp", "+6281234567890")
            shadowOf(Looper.getMainLooper()).idle()
            tab.js("setOtpCredential", "123456")
        }
        // Still empty, because every setVariable call came while a foreign page was current.
        assertEquals("", sp.getSharedPreference("kota"))
        idleMainUntil { snackbarText(landing) != null }
        // A wrong code entered in any tab shows its error on the landing screen's snackbar.
        assertTrue(snackbarText(landing)!!.contains("FirebaseAuthInvalidCredentialsException"))
    }

    @Test fun `recreated, the screen holds each tab once, and left before a tab's delayed load, nothing breaks`() {
        // recreate rebuilds the activity. The restored fragment manager must hold each tab once,
        // with no second set added on top.
        landing = controller.recreate().get()
        assertEquals(tabs, landing.fm.fragments.filter { it.id == R.id.fl_container }.sortedBy { it.tag })
        // Each tab's refresh schedules a delayed load. Destroying the screen next and then
        // advancing 3 s checks that those loads run without failing once the views are gone.
        tabs.forEach { (it as SwipeRefreshLayout.OnRefreshListener).onRefresh() }
        controller.pause().stop().destroy()
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3))
    }
}
