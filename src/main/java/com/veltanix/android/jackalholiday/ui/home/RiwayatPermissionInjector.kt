/*
 * Looks up PermissionUtils from the root scope of the Koin instance reached through the given
 * ComponentCallbacks.
 */
package com.veltanix.android.jackalholiday.ui.home

import android.content.ComponentCallbacks
import com.veltanix.android.jackalholiday.utils.PermissionUtils
import org.koin.android.ext.android.getKoin
import org.koin.core.parameter.DefinitionParameters
import org.koin.core.qualifier.Qualifier

/**
 * Its body matches ReservasiPermissionInjector, so both resolve the same definition.
 */
class RiwayatPermissionInjector(
    private val callbacks: ComponentCallbacks,
    private val qualifier: Qualifier?,
    private val parameters: (() -> DefinitionParameters)?
) : Function0<PermissionUtils> {
    /**
     * Each call asks Koin again; a null qualifier selects the unqualified definition.
     */
    override fun invoke(): PermissionUtils {
        return callbacks.getKoin()._scopeRegistry.rootScope.get(
            PermissionUtils::class,
            qualifier,
            parameters
        )
    }
}
