/*
 * Gives the login screen the request state and message of a LandingRepository it owns. It also
 * starts the FCM-token and whitelist requests, each answered through a LiveData.
 */
package com.veltanix.android.jackalholiday.ui.login

import androidx.lifecycle.LiveData
import androidx.lifecycle.ViewModel
import com.veltanix.android.jackalholiday.data.domain.model.State
import com.veltanix.android.jackalholiday.data.domain.response.WhitelistResponse
import com.veltanix.android.jackalholiday.data.remote.AppRemoteSource
import com.veltanix.android.jackalholiday.data.remote.AppRemoteSourceWl
import com.veltanix.android.jackalholiday.ui.home.LandingRepository
import io.reactivex.disposables.CompositeDisposable
import okhttp3.ResponseBody

class LoginViewModel(
    remoteSource: AppRemoteSource,
    var compositeDisposable: CompositeDisposable,
    wlRemoteSource: AppRemoteSourceWl
) : ViewModel() {

    /**
     * The repository is handed this view model's CompositeDisposable, so the dispose in onCleared
     * reaches whatever the repository has added to it.
     */
    private val repository = LandingRepository(remoteSource, compositeDisposable, wlRemoteSource)

    val state: LiveData<State> = repository.state
    val message: LiveData<String> = repository.message

    fun sendFcm(token: String, noTelp: String): LiveData<ResponseBody> = repository.sendFcmId(token, noTelp)

    fun whitelistUrl(): LiveData<WhitelistResponse> = repository.whitelistUrl()

    /**
     * Runs when the owner is gone for good, not on a configuration change, so in-flight requests
     * are ended only then.
     */
    override fun onCleared() {
        if (!compositeDisposable.isDisposed)
            compositeDisposable.dispose()
        super.onCleared()
    }
}
