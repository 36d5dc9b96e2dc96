/*
 * Looks up Utils from the root scope of the Koin instance reached through the given
 * ComponentCallbacks.
 */
package com.veltanix.android.jackalholiday.ui.home

import android.content.ComponentCallbacks
import com.veltanix.android.jackalholiday.utils.Utils
import org.koin.android.ext.android.getKoin
import org.koin.core.parameter.DefinitionParameters
import org.koin.core.qualifier.Qualifier

/**
 * Being a Function0, it fits any () -> Utils parameter.
 */
class ReservasiUtilsInjector(
    private val callbacks: ComponentCallbacks,
    private val qualifier: Qualifier?,
    private val parameters: (() -> DefinitionParameters)?
) : Function0<Utils> {
    /**
     * Each call resolves again; a null qualifier selects the unqualified definition.
     */
    override fun invoke(): Utils {
        return callbacks.getKoin()._scopeRegistry.rootScope.get(
            Utils::class,
            qualifier,
            parameters
        )
    }
}
