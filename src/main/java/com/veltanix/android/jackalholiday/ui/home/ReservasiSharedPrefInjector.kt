/*
 * Looks up SharedPreferenceUtils from the root scope of the Koin instance reached through the
 * given ComponentCallbacks.
 */
package com.veltanix.android.jackalholiday.ui.home

import android.content.ComponentCallbacks
import com.veltanix.android.jackalholiday.utils.locale.SharedPreferenceUtils
import org.koin.android.ext.android.getKoin
import org.koin.core.parameter.DefinitionParameters
import org.koin.core.qualifier.Qualifier

/**
 * Being a Function0, it can be passed wherever a () -> SharedPreferenceUtils is expected.
 */
class ReservasiSharedPrefInjector(
    private val callbacks: ComponentCallbacks,
    private val qualifier: Qualifier?,
    private val parameters: (() -> DefinitionParameters)?
) : Function0<SharedPreferenceUtils> {
    /**
     * Each call resolves again; Koin throws if no definition matches the type and qualifier.
     */
    override fun invoke(): SharedPreferenceUtils {
        return callbacks.getKoin()._scopeRegistry.rootScope.get(
            SharedPreferenceUtils::class,
            qualifier,
            parameters
        )
    }
}
