/*
 * Builds one HTTP stack that both API interfaces share: a single OkHttpClient with 30-second
 * connect and read timeouts, one Gson for bodies, and one Retrofit that returns RxJava 2 types.
 */
package com.veltanix.android.jackalholiday.di.module

import com.google.gson.Gson
import com.jakewharton.retrofit2.adapter.rxjava2.RxJava2CallAdapterFactory
import com.veltanix.android.jackalholiday.data.remote.AppRemoteSource
import com.veltanix.android.jackalholiday.data.remote.AppRemoteSourceWl
import com.veltanix.android.jackalholiday.utils.locale.SharedPreferenceUtils
import okhttp3.OkHttpClient
import org.koin.dsl.module
import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory
import java.util.concurrent.TimeUnit

/**
 * The base URL is the stored base_url_api, read when Retrofit is created: the screens unload and
 * load this module again after storing a new one.
 */
val networkModule = module {

    single { Gson() }

    single {
        OkHttpClient.Builder()
            .connectTimeout(30, TimeUnit.SECONDS)
            .readTimeout(30, TimeUnit.SECONDS)
            .build()
    }

    single {
        // Retrofit's baseUrl throws IllegalArgumentException for a value that is not an http or
        // https URL, or whose path lacks a trailing slash. This happens at the first lookup of
        // Retrofit or an API interface, not at start.
        Retrofit.Builder()
            .baseUrl(get<SharedPreferenceUtils>().getSharedPreference("base_url_api"))
            .client(get())
            .addConverterFactory(GsonConverterFactory.create(get()))
            .addCallAdapterFactory(RxJava2CallAdapterFactory.create())
            .build()
    }

    single { get<Retrofit>().create(AppRemoteSource::class.java) }
    single { get<Retrofit>().create(AppRemoteSourceWl::class.java) }
}
