/*
 * Runs three network requests as RxJava chains that subscribe on the IO scheduler and deliver on
 * the main thread, and hands each result back through a LiveData held by this repository. Every
 * subscription goes into the CompositeDisposable passed in, so whoever disposes it cancels pending
 * requests. The FCM and deeplink calls hold their results back by two seconds and only print
 * failures. whitelistUrl also drives the shared state and message LiveData, so callers can watch
 * loading, success and error.
 */
package com.veltanix.android.jackalholiday.ui.home

import androidx.lifecycle.MutableLiveData
import com.veltanix.android.jackalholiday.data.domain.model.State
import com.veltanix.android.jackalholiday.data.domain.response.VerifyOtpWLResponse
import com.veltanix.android.jackalholiday.data.domain.response.WhitelistResponse
import com.veltanix.android.jackalholiday.data.remote.AppRemoteSource
import com.veltanix.android.jackalholiday.data.remote.AppRemoteSourceWl
import com.veltanix.android.jackalholiday.utils.Utils
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.schedulers.Schedulers
import okhttp3.ResponseBody
import org.koin.core.KoinComponent
import org.koin.core.inject
import java.util.concurrent.TimeUnit

class LandingRepository(
    var appRemoteSource: AppRemoteSource,
    var compositeDisposable: CompositeDisposable,
    var remoteSourceWl: AppRemoteSourceWl
) : KoinComponent {

    /**
     * The same instance is returned by every sendFcmId call, so repeated calls feed one stream and
     * observers see only the latest posted body.
     */
    private val fcmId = MutableLiveData<ResponseBody>()
    fun sendFcmId(token: String, noTelp: String): MutableLiveData<ResponseBody> {

        // The two-second delay runs on Rx's default computation scheduler before observeOn moves
        // delivery to the main thread.
        compositeDisposable.add(
            appRemoteSource.setFcmToken(token, noTelp)
                .delay(2, TimeUnit.SECONDS)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(
                    {
                        // postValue is asynchronous; if two results arrive before the main thread
                        // dispatches, only the last reaches observers.
                        fcmId.postValue(it)
                    },
                    {

                        // A failure leaves the LiveData unchanged, so observers get no signal at
                        // all.
                        it.printStackTrace()
                    }
                )
        )

        return fcmId
    }

    /**
     * A separate holder from fcmId, sharing its name with the method below; each verifyDeeplink
     * call returns this same instance.
     */
    private val verifyDeeplink = MutableLiveData<VerifyOtpWLResponse>()

    fun verifyDeeplink(token: String): MutableLiveData<VerifyOtpWLResponse> {
        compositeDisposable.add(
            remoteSourceWl.verifyOtpWL(token)
                .delay(2, TimeUnit.SECONDS)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(
                    {
                        verifyDeeplink.postValue(it)
                    },
                    {

                        it.printStackTrace()
                    }
                )
        )
        return verifyDeeplink
    }

    /**
     * Resolved from Koin lazily, so the lookup first happens on the first whitelist failure.
     */
    private val utils: Utils by inject()
    /**
     * Only whitelistUrl writes state and message, using setValue, so both change on the main
     * thread.
     */
    val state = MutableLiveData<State>()
    val message = MutableLiveData<String>()
    private val whitelist = MutableLiveData<WhitelistResponse>()

    /** A failure posts ERROR and the text Utils gives for it. */
    fun whitelistUrl(): MutableLiveData<WhitelistResponse> {
        // setValue asserts the main thread, so whitelistUrl must be called from it.
        state.value = State.LOADING
        compositeDisposable.add(
            appRemoteSource.whitelistUrl()
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(
                    {
                        // The response is stored before SUCCESS so an observer reacting to SUCCESS
                        // can already read it.
                        whitelist.value = it
                        state.value = State.SUCCESS
                    },
                    {
                        it.printStackTrace()
                        // The message is set before ERROR for the same reason: a state observer
                        // can read it at once.
                        message.value = utils.getThrowableMessage(it)
                        state.value = State.ERROR
                    }
                )
        )
        return whitelist
    }
}
