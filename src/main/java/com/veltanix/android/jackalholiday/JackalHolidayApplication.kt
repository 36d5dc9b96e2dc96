/*
 * Sets the process up once at start: Firebase first, then the shipped Remote Config defaults, then
 * Koin with the app, network and view-model modules. Koin builds its singles on first lookup, so
 * nothing here reads the stored base URL yet.
 */
package com.veltanix.android.jackalholiday

import android.app.Application
import com.google.firebase.FirebaseApp
import com.google.firebase.remoteconfig.FirebaseRemoteConfig
import com.veltanix.android.jackalholiday.di.module.appModule
import com.veltanix.android.jackalholiday.di.module.networkModule
import com.veltanix.android.jackalholiday.di.module.viewModelModule
import org.koin.android.ext.koin.androidContext
import org.koin.core.context.startKoin

class JackalHolidayApplication : Application() {
    override fun onCreate() {
        super.onCreate()
        // A no-op where FirebaseInitProvider has already run; otherwise reads res/values/firebase.xml.
        FirebaseApp.initializeApp(this)
        // Written in the background: the screens read their URLs right after setting these again.
        FirebaseRemoteConfig.getInstance().setDefaultsAsync(R.xml.default_config)
        // Koin starts once per process; the tests stop it between runs so that each new
        // Application can start it again.
        startKoin {
            androidContext(this@JackalHolidayApplication)
            modules(appModule, networkModule, viewModelModule)
        }
    }
}
