package com.veltanix.android.jackalholiday.di.module

import android.content.Context
import androidx.recyclerview.widget.LinearLayoutManager
import com.veltanix.android.jackalholiday.data.remote.AppRemoteSource
import com.veltanix.android.jackalholiday.data.remote.AppRemoteSourceWl
import com.veltanix.android.jackalholiday.di.builder.RemoteBuilder
import com.veltanix.android.jackalholiday.di.builder.RemoteBuilderWL
import com.veltanix.android.jackalholiday.utils.ImageUtils
import com.veltanix.android.jackalholiday.utils.PermissionUtils
import com.veltanix.android.jackalholiday.utils.StringUtils
import com.veltanix.android.jackalholiday.utils.Utils
import com.veltanix.android.jackalholiday.utils.locale.SharedPreferenceUtils
import io.reactivex.disposables.CompositeDisposable
import org.koin.dsl.module

/**
 * Every definition here is a factory, so each get() builds a new instance rather than sharing one.
 */
val appModule = module {


    // A Context binding must be registered in Koin, or resolving this fails when it is requested.
    factory { LinearLayoutManager(get() as Context) }

    // Each consumer gets its own container, so disposing one cannot affect another consumer's
    // subscriptions.
    factory { CompositeDisposable() }

    /***Data Module***/

    factory { RemoteBuilder(get() as AppRemoteSource) }
    factory { RemoteBuilderWL(get() as AppRemoteSourceWl) }

    /***Utils***/
    factory {Utils(get() as Context)}
    factory {ImageUtils(get() as Context)}
    factory {StringUtils(get() as Context)}
    factory {SharedPreferenceUtils(get() as Context)}
    factory {PermissionUtils(get() as Context)}

}
