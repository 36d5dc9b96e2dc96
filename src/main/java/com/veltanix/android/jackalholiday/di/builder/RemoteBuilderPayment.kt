/*
 * Holds the AppRemoteSourcePayment passed in and returns that same instance on every call.
 */
package com.veltanix.android.jackalholiday.di.builder

import com.veltanix.android.jackalholiday.data.remote.AppRemoteSourcePayment

class RemoteBuilderPayment(private val remoteSource: AppRemoteSourcePayment) {
    fun remoteSource(): AppRemoteSourcePayment = remoteSource
}
