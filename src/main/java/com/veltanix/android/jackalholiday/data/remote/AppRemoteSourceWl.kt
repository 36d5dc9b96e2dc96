/*
 * Built from the same Retrofit as AppRemoteSource; the token travels URL-encoded in the query
 * string rather than in a form body.
 */
package com.veltanix.android.jackalholiday.data.remote

import com.veltanix.android.jackalholiday.data.domain.response.VerifyOtpWLResponse
import io.reactivex.Single
import retrofit2.http.GET
import retrofit2.http.Query

interface AppRemoteSourceWl {

    @GET("api/verify-wa-token")
    fun verifyOtpWL(@Query("token") token: String): Single<VerifyOtpWLResponse>
}
