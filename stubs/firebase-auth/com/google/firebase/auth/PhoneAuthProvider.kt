// Stand-in for Firebase Auth's phone verification (see FirebaseAuth.kt and README): no SMS goes out; the
// callbacks hear onCodeSent with a new verification id and resend token, on the main thread as Firebase does.
package com.google.firebase.auth

import android.os.Handler
import android.os.Looper
import com.google.firebase.FirebaseException
import java.util.UUID

class PhoneAuthProvider private constructor() {

    class ForceResendingToken internal constructor()

    abstract class OnVerificationStateChangedCallbacks {
        abstract fun onVerificationCompleted(credential: PhoneAuthCredential)
        abstract fun onVerificationFailed(e: FirebaseException)
        open fun onCodeSent(verificationId: String, token: ForceResendingToken) {}
    }

    companion object {
        @JvmStatic
        fun verifyPhoneNumber(options: PhoneAuthOptions) {
            val callbacks = options.callbacks
            Handler(Looper.getMainLooper()).post {
                callbacks.onCodeSent(UUID.randomUUID().toString(), ForceResendingToken())
            }
        }

        // As Firebase does, a credential needs both the verification id and the code.
        @JvmStatic
        fun getCredential(verificationId: String, smsCode: String): PhoneAuthCredential {
            require(verificationId.isNotEmpty() && smsCode.isNotEmpty()) { "Cannot create PhoneAuthCredential without a verification id and code" }
            return PhoneAuthCredential(verificationId, smsCode)
        }
    }
}
