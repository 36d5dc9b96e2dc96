/*
 * Builds its own LandingRepository from the injected remote sources and CompositeDisposable, and
 * forwards sendFcm and verifyDeeplink to it, keeping the last LiveData each returned. Because the
 * disposable is shared with the repository, onCleared cancels any request still in flight.
 */
package com.veltanix.android.jackalholiday.ui.home

import androidx.lifecycle.LifecycleObserver
import androidx.lifecycle.LiveData
import androidx.lifecycle.ViewModel
import com.veltanix.android.jackalholiday.data.domain.response.VerifyOtpWLResponse
import com.veltanix.android.jackalholiday.data.remote.AppRemoteSource
import com.veltanix.android.jackalholiday.data.remote.AppRemoteSourceWl
import io.reactivex.disposables.CompositeDisposable
import okhttp3.ResponseBody

class LandingViewModel(
    remoteSource: AppRemoteSource,
    var compositeDisposable: CompositeDisposable,
    wlRemoteSource: AppRemoteSourceWl
) : ViewModel(), LifecycleObserver {

    /**
     * Shares this view model's CompositeDisposable, which is what lets onCleared stop the
     * repository's subscriptions.
     */
    private val repository: LandingRepository = LandingRepository(
        remoteSource,
        compositeDisposable,
        wlRemoteSource
    )
    private lateinit var fcm: LiveData<ResponseBody>
    fun sendFcm(token: String, noTelp: String): LiveData<ResponseBody> {
        fcm = repository.sendFcmId(token, noTelp)
        return fcm
    }

    private lateinit var verifyDeeplink: LiveData<VerifyOtpWLResponse>

    fun verifyDeeplink(token : String): LiveData<VerifyOtpWLResponse> {
        verifyDeeplink = repository.verifyDeeplink(token)
        return verifyDeeplink
    }

    override fun onCleared() {
        // After dispose, the composite disposes anything added later at once, so requests made
        // after clearing never run.
        if (!compositeDisposable.isDisposed)
            compositeDisposable.dispose()
        super.onCleared()
    }
}
