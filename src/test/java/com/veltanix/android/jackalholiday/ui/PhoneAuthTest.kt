/*
 * Exercises the phone verification calls of DetailActivity's JavaScript bridge against Firebase
 * Auth as the test setup provides it. setUp waits for the first page load and then finishes it by
 * hand, so the dim progress overlay starts hidden. codeSent checks that the overlay shows while a
 * code request is pending and hides again once the main looper drains. Sign-in errors are read
 * from the snackbar on the activity.
 */
package com.veltanix.android.jackalholiday.ui

import android.os.Looper
import android.view.View
import android.webkit.WebView
import com.google.firebase.auth.PhoneAuthProvider
import com.veltanix.android.jackalholiday.R
import com.veltanix.android.jackalholiday.awaitDefaults
import com.veltanix.android.jackalholiday.idleMainUntil
import com.veltanix.android.jackalholiday.resetAppSingletons
import com.veltanix.android.jackalholiday.snackbarText
import com.veltanix.android.jackalholiday.ui.detail.DetailActivity
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** Phone number verification through Firebase Auth (its stand-in here: no code can be right). */
@RunWith(RobolectricTestRunner::class)
class PhoneAuthTest {

    private lateinit var activity: DetailActivity
    /**
     * These are getters rather than stored values, so they always read the current activity's
     * bridge and overlay.
     */
    private val bridge get() = activity.javaScriptReceiver
    private val progress get() = activity.findViewById<View>(R.id.rl_dim_progress)

    @Before fun setUp() {
        awaitDefaults()
        activity = Robolectric.buildActivity(DetailActivity::class.java).setup().get()
        val web = activity.findViewById<WebView>(R.id.webview)
        idleMainUntil { shadowOf(web).lastLoadedUrl != null }
        // Calling onPageFinished directly is what hides the overlay before the assertion below.
        shadowOf(web).webViewClient.onPageFinished(web, "")
        assertEquals(View.GONE, progress.visibility)
    }

    @After fun tearDown() = resetAppSingletons()

    private fun codeSent(ask: () -> Unit) {
        ask()
        // This is checked before idling, so the request call itself must raise the overlay.
        assertEquals(View.VISIBLE, progress.visibility)
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(View.GONE, progress.visibility)
    }

    @Test fun `verifyAuth and resendOtp send a code, resendOtp even before one was sent, a wrong code shows the sign-in error`() {
        // resendOtp comes first, before any verifyAuth, to show that it works with no earlier
        // request.
        codeSent { bridge.resendOtp("+6281234567890") }
        codeSent { bridge.verifyAuth("+6281234567890") }
        codeSent { bridge.resendOtp("+6281234567890") }
        // Any code is rejected here, so the snackbar carries the
        // FirebaseAuthInvalidCredentialsException text.
        bridge.setOtpCredential("123456")
        idleMainUntil { snackbarText(activity) != null }
        assertEquals(true, snackbarText(activity)?.startsWith("com.google.firebase.auth.FirebaseAuthInvalidCredentialsException"))
    }

    @Test fun `signInFirebase signs in with the credential Firebase verified by itself, and only with one`() {
        codeSent { bridge.verifyAuth("+6281234567890") }
        // With no credential set, signInFirebase has no visible effect and shows no snackbar.
        bridge.signInFirebase()
        assertEquals(null, snackbarText(activity))
        // Sets the credential an instant verification would leave, so that signInFirebase goes on
        // to a sign-in attempt, which then fails.
        activity.credentialAuth = PhoneAuthProvider.getCredential("verified-instantly", "654321")
        bridge.signInFirebase()
        idleMainUntil { snackbarText(activity) != null }
        assertEquals(true, snackbarText(activity)?.contains("FirebaseAuthInvalidCredentialsException"))
    }
}
