// Stand-in for Firebase Auth (com.google.firebase:firebase-auth is served in no version). It sends no SMS and
// can check no code: every sign-in fails with FirebaseAuthInvalidCredentialsException. See README.
package com.google.firebase.auth

import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks

class FirebaseAuth private constructor() {

    fun signInWithCredential(credential: PhoneAuthCredential): Task<AuthResult> =
        Tasks.forException(
            FirebaseAuthInvalidCredentialsException(
                "ERROR_INVALID_VERIFICATION_CODE",
                "The verification code ${credential.smsCode} for ${credential.verificationId} cannot be checked here"
            )
        )

    companion object {
        private val instance = FirebaseAuth()

        // Needs no initialized FirebaseApp, unlike Firebase, whose getInstance throws
        // IllegalStateException without one.
        @JvmStatic
        fun getInstance(): FirebaseAuth = instance
    }
}
