/*
 * Defines a Koin module made only of factory definitions, so each request builds a new instance
 * whose single constructor argument is resolved from the container.
 */
package com.veltanix.android.jackalholiday.di.module

import androidx.recyclerview.widget.LinearLayoutManager
import com.veltanix.android.jackalholiday.di.builder.RemoteBuilder
import com.veltanix.android.jackalholiday.di.builder.RemoteBuilderWL
import com.veltanix.android.jackalholiday.utils.ImageUtils
import com.veltanix.android.jackalholiday.utils.PermissionUtils
import com.veltanix.android.jackalholiday.utils.StringUtils
import com.veltanix.android.jackalholiday.utils.Utils
import com.veltanix.android.jackalholiday.utils.locale.SharedPreferenceUtils
import io.reactivex.disposables.CompositeDisposable
import org.koin.dsl.module

val appModule = module {


    // The one get() argument must resolve to a Context, the type LinearLayoutManager's
    // single-argument constructor takes.
    factory { LinearLayoutManager(get()) }

    // Each caller gets its own CompositeDisposable, so clearing one never disposes another
    // caller's subscriptions.
    factory { CompositeDisposable() }

    /***Data Module***/

    factory { RemoteBuilder(get()) }
    factory { RemoteBuilderWL(get()) }

    /***Utils***/
    factory {Utils(get())}
    factory {ImageUtils(get())}
    factory {StringUtils(get())}
    factory {SharedPreferenceUtils(get())}
    factory {PermissionUtils(get())}

}
