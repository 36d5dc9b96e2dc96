/*
 * Defers a Koin lookup of PermissionUtils behind a no-argument function, so resolution waits until
 * invoke runs.
 */
package com.veltanix.android.jackalholiday.ui.home

import android.content.ComponentCallbacks
import com.veltanix.android.jackalholiday.utils.PermissionUtils
import org.koin.android.ext.android.getKoin
import org.koin.core.parameter.DefinitionParameters
import org.koin.core.qualifier.Qualifier

/** lookup for component 'PermissionUtils' */
public class InboxFragmentPermissionLookup(
  private val callbacks: ComponentCallbacks,
  private val qualifier: Qualifier?,
  private val parameters: Function0<DefinitionParameters>?
) : Function0<Any> {
  /**
   * Every call performs a fresh lookup with the stored qualifier and parameter supplier; the
   * result is typed Any, so callers cast it to PermissionUtils.
   */
  override fun invoke(): Any =
      callbacks.getKoin().get<PermissionUtils>(qualifier, parameters)
}
