// Stand-in for Firebase Auth's phone credential (see FirebaseAuth.kt and README).
package com.google.firebase.auth

/**
 * Unlike Firebase's class, it does not extend AuthCredential.
 */
class PhoneAuthCredential internal constructor(val verificationId: String, val smsCode: String)
