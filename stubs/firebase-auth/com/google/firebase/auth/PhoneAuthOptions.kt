// Stand-in for Firebase Auth's phone verification request (see FirebaseAuth.kt and README).
package com.google.firebase.auth

import android.app.Activity
import java.util.concurrent.TimeUnit

class PhoneAuthOptions private constructor(val callbacks: PhoneAuthProvider.OnVerificationStateChangedCallbacks) {

    class Builder internal constructor() {
        private var phoneNumber: String? = null
        private var callbacks: PhoneAuthProvider.OnVerificationStateChangedCallbacks? = null

        fun setPhoneNumber(phoneNumber: String) = apply { this.phoneNumber = phoneNumber }
        /**
         * Timeout, activity and resend token are dropped here, while Firebase uses them for
         * auto-retrieval, reCAPTCHA and resending.
         */
        fun setTimeout(timeout: Long, unit: TimeUnit) = this
        fun setActivity(activity: Activity) = this
        fun setCallbacks(callbacks: PhoneAuthProvider.OnVerificationStateChangedCallbacks) = apply { this.callbacks = callbacks }
        fun setForceResendingToken(token: PhoneAuthProvider.ForceResendingToken) = this

        fun build(): PhoneAuthOptions {
            checkNotNull(phoneNumber) { "phone number is required" }
            return PhoneAuthOptions(checkNotNull(callbacks) { "callbacks are required" })
        }
    }

    companion object {
        @JvmStatic
        fun newBuilder(auth: FirebaseAuth) = Builder()
    }
}
