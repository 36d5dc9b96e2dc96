// Stand-in for Firebase Auth's sign-in result (see FirebaseAuth.kt and README).
package com.google.firebase.auth

/**
 * Firebase's AuthResult types user as FirebaseUser and also offers getAdditionalUserInfo and
 * getCredential.
 */
interface AuthResult {
    val user: Any?
}
