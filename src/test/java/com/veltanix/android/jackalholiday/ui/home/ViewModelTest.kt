/*
 * Runs the view models that Koin builds against the local back end whose URL setUp stores as
 * base_url_api. own registers a model in a ViewModelStore through a factory that returns the given
 * instance, so clearing the store clears the model as a finished screen would. The tests cover
 * sending an FCM token, verifying a deep-link token, disposal on clear, and the login model's
 * whitelist with its state and error message.
 */
package com.veltanix.android.jackalholiday.ui.home

import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.ViewModelStore
import com.veltanix.android.jackalholiday.app
import com.veltanix.android.jackalholiday.data.domain.model.State
import com.veltanix.android.jackalholiday.idleMainUntil
import com.veltanix.android.jackalholiday.resetAppSingletons
import com.veltanix.android.jackalholiday.sp
import com.veltanix.android.jackalholiday.startBackend
import com.veltanix.android.jackalholiday.ui.login.LoginViewModel
import java.time.Duration
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.koin.android.ext.android.getKoin
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** The view models as Koin builds them, against the back-end stand-in. */
@RunWith(RobolectricTestRunner::class)
class ViewModelTest {

    /**
     * Set before any model is taken from Koin, so that its requests go to the local back end.
     */
    @Before fun setUp() = sp.setSharedPreference("base_url_api", "http://localhost:8089/")

    @After fun tearDown() = resetAppSingletons()

    /** Owns [viewModel] as a screen does; clearing the store clears it. */
    private fun <T : ViewModel> ViewModelStore.own(viewModel: T): T =
        ViewModelProvider(this, object : ViewModelProvider.Factory {
            @Suppress("UNCHECKED_CAST")
            override fun <V : ViewModel> create(modelClass: Class<V>) = viewModel as V
        }).get(viewModel.javaClass)

    @Test fun `LandingViewModel sends the FCM token and verifies a deep-link token`() {
        val backend = startBackend()
        try {
            val viewModel = app.getKoin().get<LandingViewModel>()
            viewModel.sendFcm("fcm-1", "6281234567890")
            val verified = viewModel.verifyDeeplink("wa-7f3c2a91")
            // Both requests complete asynchronously, so the wait ends only when the verify result
            // has arrived and the back end has recorded an FCM token.
            idleMainUntil { verified.value != null && backend.fcmTokens.isNotEmpty() }
            // fcmTokens maps a phone number to the set of tokens received for it.
            assertEquals(setOf("fcm-1"), backend.fcmTokens["6281234567890"])
            assertEquals("OK", verified.value?.status)
            assertEquals("Rina Wulandari", verified.value?.result?.nama)
        } finally {
            backend.stop()
        }
    }

    @Test fun `clearing LandingViewModel disposes the requests still running`() {
        val backend = startBackend()
        try {
            val store = ViewModelStore()
            val viewModel = store.own(app.getKoin().get<LandingViewModel>())
            val verified = viewModel.verifyDeeplink("wa-7f3c2a91")
            // Cleared right after the request starts, before any response can arrive.
            store.clear()
            assertTrue(viewModel.compositeDisposable.isDisposed)
            // Advances the main looper 3 s, sleeps 2.5 s of real time for background work, then
            // drains the looper again. A disposed request must still post nothing, so verified
            // stays null.
            shadowOf(android.os.Looper.getMainLooper()).idleFor(Duration.ofSeconds(3))
            Thread.sleep(2500)
            shadowOf(android.os.Looper.getMainLooper()).idle()
            assertNull(verified.value)
        } finally {
            backend.stop()
        }
    }

    @Test fun `LoginViewModel loads the whitelist, and a failure is an error with a message`() {
        val backend = startBackend()
        val viewModel = app.getKoin().get<LoginViewModel>()
        try {
            val whitelist = viewModel.whitelistUrl()
            // The state is LOADING as soon as the call returns, before any response.
            assertEquals(State.LOADING, viewModel.state.value)
            idleMainUntil { whitelist.value != null }
            assertEquals(State.SUCCESS, viewModel.state.value)
            assertTrue(whitelist.value!!.data!!.contains("https://shuttle.travel.example/pdf/"))
        } finally {
            backend.stop()
        }
        // Called after backend.stop, so the request cannot connect, and it ends in ERROR with the
        // connection message.
        viewModel.whitelistUrl()
        idleMainUntil { viewModel.state.value == State.ERROR }
        assertEquals("Tidak dapat terhubung dengan Server", viewModel.message.value)
    }
}
