/*
 * Wraps a Koin lookup of SharedPreferenceUtils in a Function0, so the dependency is fetched only
 * when invoke runs. The qualifier and parameter factory captured at construction are passed to
 * Koin unchanged on every call.
 */
package com.veltanix.android.jackalholiday.ui.home

import android.content.ComponentCallbacks
import com.veltanix.android.jackalholiday.utils.locale.SharedPreferenceUtils
import org.koin.android.ext.android.getKoin
import org.koin.core.parameter.DefinitionParameters
import org.koin.core.qualifier.Qualifier

// Resolves SharedPreferenceUtils from the root Koin scope.
class AkunFragmentSharedPreferenceProvider(private val callbacks: ComponentCallbacks, private val qualifier: Qualifier?, private val parameters: (() -> DefinitionParameters)?): Function0<SharedPreferenceUtils> {
    override fun invoke(): SharedPreferenceUtils =
        callbacks.getKoin().get<SharedPreferenceUtils>(qualifier, parameters)
}
