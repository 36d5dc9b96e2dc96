/*
 * Opens DetailActivity with a url_detail extra and reads back what its WebView loaded. open waits
 * for the defaults before building, so the screen sees its config. loaded waits until the shadow
 * WebView records any load. Back goes through a confirmation dialog: the negative button keeps the
 * screen and the positive one finishes it.
 */
package com.veltanix.android.jackalholiday.ui.detail

import android.content.DialogInterface
import android.content.Intent
import android.webkit.WebView
import com.veltanix.android.jackalholiday.R
import com.veltanix.android.jackalholiday.app
import com.veltanix.android.jackalholiday.awaitDefaults
import com.veltanix.android.jackalholiday.clickDialogButton
import com.veltanix.android.jackalholiday.idleMainUntil
import com.veltanix.android.jackalholiday.resetAppSingletons
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class DetailActivityTest {

    @After fun tearDown() = resetAppSingletons()

    private fun open(url: String): DetailActivity {
        awaitDefaults()
        // url_detail is the extra key the screen reads its address from.
        val intent = Intent(app, DetailActivity::class.java).putExtra("url_detail", url)
        return Robolectric.buildActivity(DetailActivity::class.java, intent).setup().get()
    }

    private fun DetailActivity.loaded(): String {
        val web = shadowOf(findViewById<WebView>(R.id.webview))
        // Waits for a load of any value, because a refused URL is still recorded, as an empty
        // string.
        idleMainUntil { web.lastLoadedUrl != null }
        return web.lastLoadedUrl
    }

    @Test fun `an http or https url_detail is loaded, any other scheme is not`() {
        assertEquals("https://shuttle.travel.example/promo/1", open("https://shuttle.travel.example/promo/1").loaded())
        // A javascript: URL is not loaded; the recorded load is an empty string rather than the
        // given URL.
        assertEquals("", open("javascript:alert(document.cookie)").loaded())
    }

    @Test fun `Back asks to confirm`() {
        val detail = open("http://shuttle.travel.example/promo/2")
        detail.onBackPressed()
        // Each Back press opens a new dialog, so the same screen can be refused once and then
        // confirmed.
        clickDialogButton(DialogInterface.BUTTON_NEGATIVE)
        assertFalse(detail.isFinishing)
        detail.onBackPressed()
        clickDialogButton(DialogInterface.BUTTON_POSITIVE)
        assertTrue(detail.isFinishing)
    }
}
