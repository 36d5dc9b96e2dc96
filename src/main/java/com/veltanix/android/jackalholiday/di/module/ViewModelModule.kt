/*
 * Each viewModel entry is built anew for its owner, and each get() takes its type from the
 * constructor parameter in that position.
 */
package com.veltanix.android.jackalholiday.di.module

import com.veltanix.android.jackalholiday.ui.home.LandingViewModel
import com.veltanix.android.jackalholiday.ui.login.LoginViewModel
import org.koin.androidx.viewmodel.dsl.viewModel
import org.koin.dsl.module

val viewModelModule = module {
    viewModel { LandingViewModel(get(), get(), get()) }
    viewModel { LoginViewModel(get(), get(), get()) }
}
