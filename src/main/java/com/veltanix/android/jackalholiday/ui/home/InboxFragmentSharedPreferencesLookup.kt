/*
 * Defers a Koin lookup of SharedPreferenceUtils behind a no-argument function, resolving nothing
 * at construction.
 */
package com.veltanix.android.jackalholiday.ui.home

import android.content.ComponentCallbacks
import com.veltanix.android.jackalholiday.utils.locale.SharedPreferenceUtils
import org.koin.android.ext.android.getKoin
import org.koin.core.parameter.DefinitionParameters
import org.koin.core.qualifier.Qualifier

/** lookup for component 'SharedPreferenceUtils' */
public class InboxFragmentSharedPreferencesLookup(
  private val callbacks: ComponentCallbacks,
  private val qualifier: Qualifier?,
  private val parameters: Function0<DefinitionParameters>?
) : Function0<Any> {
  /**
   * The container is reached through the callbacks on each call; a null qualifier picks the
   * unqualified definition, and the Any result needs a cast to SharedPreferenceUtils.
   */
  override fun invoke(): Any =
      callbacks.getKoin().get<SharedPreferenceUtils>(qualifier, parameters)
}
