/*
 * Checks UpdateActivity's update button, whose target depends on which intents an installed app
 * can handle. With only an https handler the store's web page opens. Once a market handler is
 * installed, the same button opens the market: page instead.
 */
package com.veltanix.android.jackalholiday.ui

import android.widget.Button
import com.veltanix.android.jackalholiday.R
import com.veltanix.android.jackalholiday.installAppFor
import com.veltanix.android.jackalholiday.resetAppSingletons
import com.veltanix.android.jackalholiday.startedUrl
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class UpdateActivityTest {

    @After fun tearDown() = resetAppSingletons()

    @Test fun `the update button leads to the store app, else to the store's web page`() {
        val update = Robolectric.buildActivity(UpdateActivity::class.java).setup().get()
        // Installed after the activity is built, so the button must choose its target at click
        // time, not at creation.
        installAppFor("https")
        update.findViewById<Button>(R.id.btn_update).performClick()
        assertEquals("https://play.google.com/store/apps/details?id=com.veltanix.android.jackalholiday", update.startedUrl())
        // With a market handler now present, the second click on the same button starts the
        // market: URI.
        installAppFor("market")
        update.findViewById<Button>(R.id.btn_update).performClick()
        assertEquals("market://details?id=com.veltanix.android.jackalholiday", update.startedUrl())
    }
}
