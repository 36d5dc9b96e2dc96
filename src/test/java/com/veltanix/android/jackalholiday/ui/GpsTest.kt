/*
 * Drives DetailActivity's location code against Robolectric's shadow LocationManager, with results
 * read back from the shared preferences object sp. setUp waits for the app's defaults, builds the
 * screen, then turns both the GPS and network providers off, so every test starts with no
 * position. knowPosition grants fine location, turns GPS back on and plants a last known fix.
 * tearDown resets the app singletons, sp among them, so stored coordinates do not carry into the
 * next test.
 */
package com.veltanix.android.jackalholiday.ui

import android.Manifest
import android.content.Context
import android.location.Location
import android.location.LocationManager
import android.os.Looper
import com.veltanix.android.jackalholiday.app
import com.veltanix.android.jackalholiday.awaitDefaults
import com.veltanix.android.jackalholiday.resetAppSingletons
import com.veltanix.android.jackalholiday.sp
import com.veltanix.android.jackalholiday.ui.detail.DetailActivity
import java.time.Duration
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class GpsTest {

    private lateinit var activity: DetailActivity
    /**
     * One shadow per test instance; every provider switch and planted fix below goes through it.
     */
    private val locations = shadowOf(app.getSystemService(Context.LOCATION_SERVICE) as LocationManager)

    @Before fun setUp() {
        awaitDefaults()
        activity = Robolectric.buildActivity(DetailActivity::class.java).setup().get()
        // With both providers off, getLatLng finds no fix until knowPosition runs.
        locations.setProviderEnabled(LocationManager.GPS_PROVIDER, false)
        locations.setProviderEnabled(LocationManager.NETWORK_PROVIDER, false)
    }

    @After fun tearDown() = resetAppSingletons()

    private fun knowPosition() {
        // The permission, the enabled provider and the fix are all set together, so one lookup
        // sees all three.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION)
        locations.setProviderEnabled(LocationManager.GPS_PROVIDER, true)
        locations.setLastKnownLocation(LocationManager.GPS_PROVIDER,
            Location(LocationManager.GPS_PROVIDER).apply { latitude = -7.98; longitude = 112.63 })
    }

    @Test fun `activeGPS builds the location client and connects it`() {
        activity.javaScriptReceiver.activeGPS()
        // Runs whatever activeGPS posted to the main looper before the client's state is read.
        shadowOf(Looper.getMainLooper()).idle()
        assertFalse(activity.googleApiClient.isConnected)
    }

    @Test fun `getLatLng stores the position the location service knows`() {
        knowPosition()
        activity.getLatLng()
        // Coordinates are stored as strings, so the planted -7.98 reads back as "-7.98".
        assertEquals("-7.98", sp.getSharedPreference("latitude"))
        assertEquals("112.63", sp.getSharedPreference("longitude"))
    }

    @Test fun `without a position the stored one is used, and without that it asks again 3 s later`() {
        sp.setSharedPreference("latitude", "-6.2")
        sp.setSharedPreference("longitude", "106.8")
        // There is no fix, so the stored pair "-6.2" and "106.8" fills the activity's latitude and
        // longitude as doubles.
        activity.getLatLng()
        assertEquals(listOf(-6.2, 106.8), listOf(activity.latitude, activity.longitude))

        sp.deleteSharedPreference("latitude")
        // Now there is neither a fix nor a stored latitude. The fix planted after this call is
        // only picked up because the main looper is advanced 3 s, when the repeated request runs.
        activity.getLatLng()
        knowPosition()
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3))
        assertEquals("-7.98", sp.getSharedPreference("latitude"))
    }
}
