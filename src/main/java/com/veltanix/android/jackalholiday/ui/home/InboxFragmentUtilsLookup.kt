/*
 * Defers a Koin lookup of Utils behind a no-argument function, resolving only when invoked.
 */
package com.veltanix.android.jackalholiday.ui.home

import android.content.ComponentCallbacks
import com.veltanix.android.jackalholiday.utils.Utils
import org.koin.android.ext.android.getKoin
import org.koin.core.parameter.DefinitionParameters
import org.koin.core.qualifier.Qualifier

/** lookup for component 'Utils' */
public class InboxFragmentUtilsLookup(
  private val callbacks: ComponentCallbacks,
  private val qualifier: Qualifier?,
  private val parameters: Function0<DefinitionParameters>?
) : Function0<Any> {
  /**
   * Each call forwards the stored qualifier and parameter supplier unchanged; because the return
   * type is Any, callers must cast the result back to Utils.
   */
  override fun invoke(): Any =
      callbacks.getKoin().get<Utils>(qualifier, parameters)
}
