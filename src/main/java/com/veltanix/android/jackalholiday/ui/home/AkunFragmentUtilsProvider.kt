/*
 * Defers resolving Utils until invoke is called, using the Koin instance reachable from the given
 * ComponentCallbacks together with the stored qualifier and parameters.
 */
package com.veltanix.android.jackalholiday.ui.home

import android.content.ComponentCallbacks
import com.veltanix.android.jackalholiday.utils.Utils
import org.koin.android.ext.android.getKoin
import org.koin.core.parameter.DefinitionParameters
import org.koin.core.qualifier.Qualifier

// Resolves Utils from the root Koin scope.
class AkunFragmentUtilsProvider(private val callbacks: ComponentCallbacks, private val qualifier: Qualifier?, private val parameters: (() -> DefinitionParameters)?): Function0<Utils> {
    override fun invoke(): Utils =
        callbacks.getKoin().get<Utils>(qualifier, parameters)
}
