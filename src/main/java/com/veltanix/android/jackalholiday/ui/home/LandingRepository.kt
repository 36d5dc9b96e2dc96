package com.veltanix.android.jackalholiday.ui.home

import androidx.lifecycle.MutableLiveData
import com.veltanix.android.jackalholiday.data.domain.response.VerifyOtpWLResponse
import com.veltanix.android.jackalholiday.data.remote.AppRemoteSource
import com.veltanix.android.jackalholiday.data.remote.AppRemoteSourceWl
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.functions.Action
import io.reactivex.schedulers.Schedulers
import okhttp3.ResponseBody
import org.koin.core.KoinComponent
import java.util.concurrent.TimeUnit

/**
 * Shares the caller's CompositeDisposable, so disposing it there also ends every request started
 * here.
 */
class LandingRepository(
    var appRemoteSource: AppRemoteSource,
    var compositeDisposable: CompositeDisposable,
    var remoteSourceWl: AppRemoteSourceWl
) : KoinComponent {

    private val fcmId = MutableLiveData<ResponseBody>()
    fun sendFcmId(token: String, noTelp: String): MutableLiveData<ResponseBody> {

        compositeDisposable.add(
            appRemoteSource.setFcmToken(token, noTelp)
                .delay(2, TimeUnit.SECONDS)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(
                    {
                        Action { }
                    },
                    {

                        it.printStackTrace()
                    }
                )
        )

        return fcmId
    }

    private val verifyDeeplink = MutableLiveData<VerifyOtpWLResponse>()

    /**
     * Each call starts a new request but returns the same LiveData, so repeated calls feed one
     * stream; failures are only printed and post nothing.
     */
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

}
