/*
 * Holds the AppRemoteSource passed in and returns that same instance on every call.
 */
package com.veltanix.android.jackalholiday.di.builder

import com.veltanix.android.jackalholiday.data.remote.AppRemoteSource

class RemoteBuilder(private val remoteSource: AppRemoteSource) {
    fun remoteSource(): AppRemoteSource = remoteSource
}
