// Stand-in for Firebase Auth's wrong-code failure (see FirebaseAuth.kt and README).
package com.google.firebase.auth

import com.google.firebase.FirebaseException

/**
 * Extends FirebaseException directly, whereas Firebase's class extends FirebaseAuthException.
 */
class FirebaseAuthInvalidCredentialsException(val errorCode: String, message: String) : FirebaseException(message)
