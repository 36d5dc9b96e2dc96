/*
 * Lets PermissionUtils be obtained lazily as a Function0. Each invoke asks the Koin container
 * reached through the ComponentCallbacks, and whether it returns a shared instance depends on how
 * the module declares it.
 */
package com.veltanix.android.jackalholiday.ui.home

import android.content.ComponentCallbacks
import com.veltanix.android.jackalholiday.utils.PermissionUtils
import org.koin.android.ext.android.getKoin
import org.koin.core.parameter.DefinitionParameters
import org.koin.core.qualifier.Qualifier

// Resolves PermissionUtils from the root Koin scope.
class AkunFragmentPermissionProvider(private val callbacks: ComponentCallbacks, private val qualifier: Qualifier?, private val parameters: (() -> DefinitionParameters)?): Function0<PermissionUtils> {
    override fun invoke(): PermissionUtils =
        callbacks.getKoin().get<PermissionUtils>(qualifier, parameters)
}
