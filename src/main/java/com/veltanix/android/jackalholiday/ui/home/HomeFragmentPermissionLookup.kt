/*
 * Defers a Koin lookup of PermissionUtils behind a no-argument function, so resolution happens
 * only when invoked, not at construction.
 */
package com.veltanix.android.jackalholiday.ui.home

import android.content.ComponentCallbacks
import com.veltanix.android.jackalholiday.utils.PermissionUtils
import org.koin.android.ext.android.getKoin
import org.koin.core.parameter.DefinitionParameters
import org.koin.core.qualifier.Qualifier

/** lookup for component 'PermissionUtils' */
public class HomeFragmentPermissionLookup(
  private val callbacks: ComponentCallbacks,
  private val qualifier: Qualifier?,
  private val parameters: Function0<DefinitionParameters>?
) : Function0<Any> {
  /**
   * Each call resolves again, and a null qualifier or parameters selects the unqualified
   * definition with no arguments; callers cast the Any result.
   */
  override fun invoke(): Any =
      callbacks.getKoin().get<PermissionUtils>(qualifier, parameters)
}
