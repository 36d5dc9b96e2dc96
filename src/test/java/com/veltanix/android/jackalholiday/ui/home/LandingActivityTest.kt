package com.veltanix.android.jackalholiday.ui.home

import android.webkit.WebView
import androidx.fragment.app.Fragment
import com.google.android.material.bottomnavigation.BottomNavigationView
import com.veltanix.android.jackalholiday.R
import com.veltanix.android.jackalholiday.awaitDefaults
import com.veltanix.android.jackalholiday.defaultConfig
import com.veltanix.android.jackalholiday.idleMainUntil
import com.veltanix.android.jackalholiday.installAppFor
import com.veltanix.android.jackalholiday.resetAppSingletons
import com.veltanix.android.jackalholiday.sp
import com.veltanix.android.jackalholiday.startedUrl
import com.veltanix.android.jackalholiday.ui.detail.DetailActivity
import com.veltanix.android.jackalholiday.ui.login.LoginActivity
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
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class LandingActivityTest {

    private lateinit var landing: LandingActivity

    @Before fun setUp() {
        awaitDefaults()
        sp.setSharedPreference("name_token", "customer")
        sp.setSharedPreference("value_token", "t-1")
        landing = Robolectric.buildActivity(LandingActivity::class.java).setup().get()
    }

    @After fun tearDown() = resetAppSingletons()

    private val tabs get() = listOf(landing.fragment1, landing.fragment2, landing.fragment3, landing.fragment4, landing.fragment5)
    private fun Fragment.web() = shadowOf(requireView().findViewById<WebView>(R.id.webview))
    private fun shown() = tabs.indexOfFirst { !it.isHidden }

    @Test fun `five tabs each load their URL with the customer token`() {
        assertEquals(listOf("1", "2", "3", "4", "5").map { landing.fm.findFragmentByTag(it) }, tabs)
        idleMainUntil { tabs.all { it.web().lastLoadedUrl != null } }
        val defaults = defaultConfig()
        val keys = listOf("home", "reservation", "history", "inbox", "settings")
        assertEquals(keys.map { defaults["jackalholiday_url_$it"] + "&customer=t-1" }, tabs.map { it.web().lastLoadedUrl })
        assertEquals(0, shown())
    }

    @Test fun `the bottom navigation and the bridge's swipeTab switch tabs, keeping each one`() {
        val navigation = landing.findViewById<BottomNavigationView>(R.id.bn_main)
        val inboxView = landing.fragment4.requireView()
        navigation.selectedItemId = R.id.nav_inbox
        landing.fm.executePendingTransactions()
        assertEquals(3, shown())
        (landing.fragment1 as HomeFragment).javaScriptReceiver.swipeTab(2)
        landing.fm.executePendingTransactions()
        assertEquals(2, shown())
        assertEquals(R.id.nav_history, navigation.selectedItemId)
        navigation.selectedItemId = R.id.nav_inbox
        landing.fm.executePendingTransactions()
        assertTrue(inboxView === landing.fragment4.requireView())
    }

    @Test fun `a tab's openLink opens the detail screen, its logout opens login`() {
        (landing.fragment2 as ReservasiFragment).javaScriptReceiver.openLink("https://shuttle.travel.example/promo/1")
        val detail = shadowOf(landing).nextStartedActivity
        assertEquals(DetailActivity::class.java.name, detail.component?.className)
        assertEquals("https://shuttle.travel.example/promo/1", detail.getStringExtra("url_detail"))

        (landing.fragment5 as AkunFragment).javaScriptReceiver.logout()
        assertEquals("", sp.getSharedPreference("value_token"))
        assertEquals(LoginActivity::class.java.name, shadowOf(landing).nextStartedActivity.component?.className)
        assertTrue(landing.isFinishing)
    }

    @Test fun `a tab sends app links outside, or to their store page, and loads the rest inside`() {
        val client = landing.fragment1.web().webViewClient
        val web = landing.fragment1.requireView().findViewById<WebView>(R.id.webview)
        installAppFor("market")
        assertTrue(client.shouldOverrideUrlLoading(web, "gojek://gopay/pay"))
        assertEquals("market://details?id=com.gojek.app", landing.startedUrl())
        assertTrue(client.shouldOverrideUrlLoading(web, "shopeeid://pay"))
        assertEquals("market://details?id=com.shopee.id", landing.startedUrl())
        assertTrue(client.shouldOverrideUrlLoading(web, "market://details?id=com.whatsapp"))
        assertEquals("market://details?id=com.whatsapp", landing.startedUrl())
        assertTrue(client.shouldOverrideUrlLoading(web, "https://wsa.wallet.airpay.co.id/pay"))
        assertEquals("Apps tidak terinstall", ShadowToast.getTextOfLatestToast())
        installAppFor("https")
        assertTrue(client.shouldOverrideUrlLoading(web, "https://www.google.com/maps/place/Malang"))
        assertEquals("https://www.google.com/maps/place/Malang", landing.startedUrl())

        assertFalse(client.shouldOverrideUrlLoading(web, "https://shuttle.travel.example/jadwal"))
        assertEquals("https://shuttle.travel.example/jadwal", landing.fragment1.web().lastLoadedUrl)
    }
}
