/*
 * Holds the AppRemoteSourceWl passed in and returns that same instance on every call.
 */
package com.veltanix.android.jackalholiday.di.builder

import com.veltanix.android.jackalholiday.data.remote.AppRemoteSourceWl

class RemoteBuilderWL(private val remoteSource: AppRemoteSourceWl) {
    fun remoteSource(): AppRemoteSourceWl = remoteSource
}
