/*
 * Retrofit turns these declarations into calls against networkModule's base URL; each Single sends
 * its request only when subscribed and then emits one parsed body or one error.
 */
package com.veltanix.android.jackalholiday.data.remote

import com.veltanix.android.jackalholiday.data.domain.response.WhitelistResponse
import io.reactivex.Single
import okhttp3.ResponseBody
import retrofit2.http.Field
import retrofit2.http.FormUrlEncoded
import retrofit2.http.GET
import retrofit2.http.POST

interface AppRemoteSource {

    @FormUrlEncoded
    @POST("api/fcm-token")
    fun setFcmToken(@Field("token") token: String, @Field("no_telp") noTelp: String): Single<ResponseBody>

    @GET("api/whitelist-url")
    fun whitelistUrl(): Single<WhitelistResponse>
}
