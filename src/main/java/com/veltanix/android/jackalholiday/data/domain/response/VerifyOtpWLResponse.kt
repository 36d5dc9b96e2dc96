/*
 * Gson fills these properties by their names, so renaming one, such as no_telp, stops that value
 * being read from the response.
 */
package com.veltanix.android.jackalholiday.data.domain.response

/**
 * The back end's answer to a deep-link token: status "OK" with the registered user in [result],
 * any other status with the token's phone number in [telp].
 */
class VerifyOtpWLResponse(
    val status: String?,
    val result: Result?,
    val telp: String?
) {
    class Result(val nama: String?, val no_telp: String?, val email: String?)
}
