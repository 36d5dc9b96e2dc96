/*
 * Sends login links carrying an auth token to DeeplinkActivity, while a local back end from
 * startBackend answers the token check. openLink first checks that the manifest routes such a link
 * to this activity. It then waits for the WebView's first load and checks that the token was saved
 * under token_login. The loaded URL shows which branch ran: a known token sets session cookies for
 * its phone number, and an unknown one goes to registration.
 */
package com.veltanix.android.jackalholiday.ui.home

import android.content.Intent
import android.net.Uri
import android.webkit.WebView
import com.google.gson.Gson
import com.veltanix.android.jackalholiday.R
import com.veltanix.android.jackalholiday.app
import com.veltanix.android.jackalholiday.awaitDefaults
import com.veltanix.android.jackalholiday.data.domain.model.User
import com.veltanix.android.jackalholiday.idleMainUntil
import com.veltanix.android.jackalholiday.resetAppSingletons
import com.veltanix.android.jackalholiday.sp
import com.veltanix.android.jackalholiday.startBackend
import com.veltanix.android.jackalholiday.stubs.BackendServer
import com.veltanix.android.jackalholiday.ui.login.LoginActivity
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class DeeplinkActivityTest {

    private lateinit var backend: BackendServer

    @Before fun setUp() {
        awaitDefaults()
        backend = startBackend()
    }

    @After fun tearDown() {
        // Stopped at the end of every test, before the singletons are reset.
        backend.stop()
        resetAppSingletons()
    }

    /** Opens the link as Android does: through the manifest's filter. */
    private fun openLink(auth: String): String {
        val intent = Intent(Intent.ACTION_VIEW, Uri.parse("https://shuttle.travel.example/wa-login?auth=$auth"))
        // resolveActivity applies the manifest's intent filters, so a changed filter fails here
        // before the screen is built.
        assertEquals(DeeplinkActivity::class.java.name, app.packageManager.resolveActivity(intent, 0)?.activityInfo?.name)
        val activity = Robolectric.buildActivity(DeeplinkActivity::class.java, intent).setup().get()
        val web = shadowOf(activity.findViewById<WebView>(R.id.webview))
        idleMainUntil { web.lastLoadedUrl != null }
        // token_login is written whatever the back end answers, so both link tests check it.
        assertEquals(auth, sp.getSharedPreference("token_login"))
        return web.lastLoadedUrl
    }

    @Test fun `a registered user's token stores the user and sets the session cookies`() {
        // The back end maps this token to a registered user, and that user's phone number ends up
        // in the cookie URL's query.
        assertEquals("https://shuttle.travel.example/api/setTokenCookies?phonenumber=6281234567890", openLink("wa-7f3c2a91"))
        // app_user holds the user as JSON, which is parsed back with Gson to compare three fields.
        val user = Gson().fromJson(sp.getSharedPreference("app_user"), User::class.java)
        assertEquals(listOf("Rina Wulandari", "6281234567890", "rina@example.com"), listOf(user.fullname, user.phonenumber, user.email))
    }

    @Test fun `an unregistered phone goes to the WhatsApp registration`() {
        assertEquals("https://shuttle.travel.example/api/whatsapp-register?telepon=6289876543210", openLink("wa-19be44d0"))
        // No user is stored for an unregistered phone, so the preference reads as empty.
        assertEquals("", sp.getSharedPreference("app_user"))
    }

    @Test fun `without a URI the user is told and sent to login`() {
        // Built without an intent of its own, so the screen has no URI to read.
        val activity = Robolectric.buildActivity(DeeplinkActivity::class.java).setup().get()
        idleMainUntil { shadowOf(activity).peekNextStartedActivity() != null }
        assertEquals(LoginActivity::class.java.name, shadowOf(activity).nextStartedActivity.component?.className)
        // The toast text is the screen's own failure message.
        assertEquals("Gagal login menggunakan WA", ShadowToast.getTextOfLatestToast())
    }
}
