/*
 * Checks how the screens apply remote config: the defaults when the fetch fails, and values that
 * seedFetchedConfig puts in place before a screen is built. A fetched app_version above 27 with
 * is_force_update "1" finishes the screen and starts UpdateActivity. With "0" it shows a dialog
 * whose positive button opens the store. A version of 27, or one that is not a number, changes
 * nothing. Fetched values are also written to sp, and a new base_url_api rebuilds the Retrofit
 * instance that Koin holds.
 */
package com.veltanix.android.jackalholiday.ui

import android.content.DialogInterface
import android.webkit.WebView
import com.veltanix.android.jackalholiday.R
import com.veltanix.android.jackalholiday.awaitDefaults
import com.veltanix.android.jackalholiday.clickDialogButton
import com.veltanix.android.jackalholiday.defaultConfig
import com.veltanix.android.jackalholiday.idleMainUntil
import com.veltanix.android.jackalholiday.installAppFor
import com.veltanix.android.jackalholiday.resetAppSingletons
import com.veltanix.android.jackalholiday.seedFetchedConfig
import com.veltanix.android.jackalholiday.sp
import com.veltanix.android.jackalholiday.startedUrl
import com.veltanix.android.jackalholiday.ui.home.DeeplinkActivity
import com.veltanix.android.jackalholiday.ui.home.LandingActivity
import com.veltanix.android.jackalholiday.ui.login.LoginActivity
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.koin.android.ext.android.getKoin
import com.veltanix.android.jackalholiday.app
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import retrofit2.Retrofit

@RunWith(RobolectricTestRunner::class)
class RemoteConfigTest {

    @After fun tearDown() = resetAppSingletons()

    @Test fun `with the fetch failing, the screen stores the defaults and loads its URL from them`() {
        awaitDefaults()
        val login = Robolectric.buildActivity(LoginActivity::class.java).setup().get()
        // defaultConfig returns the fallback map keyed by remote config names. The asserts below
        // pair those keys with the preference names the screen stores them under, for example
        // jackalholiday_url_settings with url_setting.
        val defaults = defaultConfig()
        idleMainUntil { shadowOf(login.findViewById<WebView>(R.id.webview)).lastLoadedUrl != null }
        assertEquals(defaults["jackalholiday_url_login"], shadowOf(login.findViewById<WebView>(R.id.webview)).lastLoadedUrl)
        assertEquals(defaults["jackalholiday_url_home"], sp.getSharedPreference("url_home"))
        assertEquals(defaults["jackalholiday_url_settings"], sp.getSharedPreference("url_setting"))
        assertEquals(defaults["base_url_api"], sp.getSharedPreference("base_url_api"))
    }

    @Test fun `a fetched forced update above version 27 replaces the screen with UpdateActivity`() {
        awaitDefaults()
        // Seeded before the activity is built, so the screen sees the fetched values on its first
        // read.
        seedFetchedConfig(mapOf("app_version" to "28", "is_force_update" to "1"))
        val login = Robolectric.buildActivity(LoginActivity::class.java).setup().get()
        // The test waits for isFinishing because the switch to UpdateActivity happens after the
        // config is read, not during setup.
        idleMainUntil { login.isFinishing }
        assertEquals(UpdateActivity::class.java.name, shadowOf(login).nextStartedActivity.component?.className)
    }

    @Test fun `an optional update is a dialog that opens the store page`() {
        awaitDefaults()
        seedFetchedConfig(mapOf("app_version" to "28", "is_force_update" to "0"))
        // Lets an app resolve the market: intent, so the dialog's button starts that URI.
        installAppFor("market")
        val landing = Robolectric.buildActivity(LandingActivity::class.java).setup().get()
        idleMainUntil { ShadowDialog.getLatestDialog()?.isShowing == true }
        clickDialogButton(DialogInterface.BUTTON_POSITIVE)
        assertEquals("market://details?id=com.veltanix.android.jackalholiday", landing.startedUrl())
    }

    @Test fun `the fetched version 27 offers no update`() {
        awaitDefaults()
        // 27 is the boundary: an equal version is not above it, so even the forced flag is ignored
        // and the fetched login URL is loaded.
        seedFetchedConfig(mapOf("app_version" to "27", "is_force_update" to "1", "jackalholiday_url_login" to "https://shuttle.travel.example/masuk"))
        val login = Robolectric.buildActivity(LoginActivity::class.java).setup().get()
        idleMainUntil { shadowOf(login.findViewById<WebView>(R.id.webview)).lastLoadedUrl != null }
        assertEquals("https://shuttle.travel.example/masuk", shadowOf(login.findViewById<WebView>(R.id.webview)).lastLoadedUrl)
        assertEquals(false, login.isFinishing)
    }

    @Test fun `a fetched version that is no number offers no update and stops no screen`() {
        awaitDefaults()
        // An empty version and a non-numeric flag must be tolerated by all three screens below,
        // without crashing or finishing any of them.
        seedFetchedConfig(mapOf("app_version" to "", "is_force_update" to "ya"))
        val login = Robolectric.buildActivity(LoginActivity::class.java).setup().get()
        idleMainUntil { shadowOf(login.findViewById<WebView>(R.id.webview)).lastLoadedUrl != null }
        // activated now, so the landing screen reads it before its own fetch too
        val landing = Robolectric.buildActivity(LandingActivity::class.java).setup().get()
        idleMainUntil { shadowOf(landing.homeFragment.requireView().findViewById<WebView>(R.id.webview)).lastLoadedUrl != null }
        val deeplink = Robolectric.buildActivity(DeeplinkActivity::class.java).setup().get()
        // With no URI, the deeplink screen goes on to login, which shows that its own config read
        // also got past the bad values.
        idleMainUntil { shadowOf(deeplink).peekNextStartedActivity() != null }
        assertEquals(LoginActivity::class.java.name, shadowOf(deeplink).nextStartedActivity.component?.className)
        assertEquals(false, login.isFinishing || landing.isFinishing)
    }

    @Test fun `a changed base_url_api rebuilds the network module with it`() {
        awaitDefaults()
        // The /v2/ path suffix marks the new value, so the wait below can tell it apart from the
        // default.
        seedFetchedConfig(mapOf("base_url_api" to "http://localhost:8089/v2/"))
        Robolectric.buildActivity(LandingActivity::class.java).setup()
        idleMainUntil { sp.getSharedPreference("base_url_api").endsWith("/v2/") }
        // Read once the preference has changed; by then the Retrofit from Koin must already carry
        // the new base URL.
        assertEquals("http://localhost:8089/v2/", app.getKoin().get<Retrofit>().baseUrl().toString())
    }
}
