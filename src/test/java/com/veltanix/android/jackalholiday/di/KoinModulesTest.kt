/*
 * Checks the Koin graph that the Application starts. appModule's helpers are made per lookup, and
 * RemoteBuilder and RemoteBuilderWL hand out Koin's own API singles. networkModule takes up a
 * newly stored base URL only once reloaded, and each tab's lookup, provider or injector returns
 * the helper type it names.
 */
package com.veltanix.android.jackalholiday.di

import com.veltanix.android.jackalholiday.app
import com.veltanix.android.jackalholiday.data.remote.AppRemoteSource
import com.veltanix.android.jackalholiday.data.remote.AppRemoteSourceWl
import com.veltanix.android.jackalholiday.di.builder.RemoteBuilder
import com.veltanix.android.jackalholiday.di.builder.RemoteBuilderWL
import com.veltanix.android.jackalholiday.di.module.networkModule
import com.veltanix.android.jackalholiday.resetAppSingletons
import com.veltanix.android.jackalholiday.sp
import com.veltanix.android.jackalholiday.ui.home.AkunFragmentPermissionProvider
import com.veltanix.android.jackalholiday.ui.home.AkunFragmentSharedPreferenceProvider
import com.veltanix.android.jackalholiday.ui.home.AkunFragmentUtilsProvider
import com.veltanix.android.jackalholiday.ui.home.HomeFragmentPermissionLookup
import com.veltanix.android.jackalholiday.ui.home.HomeFragmentSharedPreferencesLookup
import com.veltanix.android.jackalholiday.ui.home.HomeFragmentUtilsLookup
import com.veltanix.android.jackalholiday.ui.home.InboxFragmentPermissionLookup
import com.veltanix.android.jackalholiday.ui.home.InboxFragmentSharedPreferencesLookup
import com.veltanix.android.jackalholiday.ui.home.InboxFragmentUtilsLookup
import com.veltanix.android.jackalholiday.ui.home.ReservasiPermissionInjector
import com.veltanix.android.jackalholiday.ui.home.ReservasiSharedPrefInjector
import com.veltanix.android.jackalholiday.ui.home.ReservasiUtilsInjector
import com.veltanix.android.jackalholiday.ui.home.RiwayatPermissionInjector
import com.veltanix.android.jackalholiday.ui.home.RiwayatSharedPrefInjector
import com.veltanix.android.jackalholiday.ui.home.RiwayatUtilsInjector
import com.veltanix.android.jackalholiday.utils.PermissionUtils
import com.veltanix.android.jackalholiday.utils.Utils
import com.veltanix.android.jackalholiday.utils.locale.SharedPreferenceUtils
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotSame
import org.junit.Assert.assertSame
import org.junit.Test
import org.junit.runner.RunWith
import org.koin.android.ext.android.getKoin
import org.koin.core.context.loadKoinModules
import org.koin.core.context.unloadKoinModules
import org.robolectric.RobolectricTestRunner
import retrofit2.Retrofit

/** The Koin that the Application starts. */
@RunWith(RobolectricTestRunner::class)
class KoinModulesTest {

    /**
     * resetAppSingletons stops Koin, so the next test's Application starts it with no singles left
     * over.
     */
    @After fun tearDown() = resetAppSingletons()

    @Test fun `appModule builds a new helper on every lookup`() {
        // Robolectric creates the Application before the test, so getKoin reaches the Koin that
        // its onCreate started.
        val koin = app.getKoin()
        // Two lookups giving two objects show that Utils is a factory rather than a single.
        assertNotSame(koin.get<Utils>(), koin.get<Utils>())
        // The base URL is stored before the first API lookup, because resolving an interface
        // builds Retrofit and reads the value at that moment.
        sp.setSharedPreference("base_url_api", "http://localhost:8089/")
        val builder = koin.get<RemoteBuilder>()
        // Sameness shows that RemoteBuilder returns Koin's AppRemoteSource single instead of
        // another instance.
        assertSame(koin.get<AppRemoteSource>(), builder.remoteSource())
        assertSame(koin.get<AppRemoteSourceWl>(), koin.get<RemoteBuilderWL>().remoteSource())
    }

    @Test fun `networkModule takes the stored base URL each time it is loaded again`() {
        sp.setSharedPreference("base_url_api", "http://localhost:8089/")
        assertEquals("http://localhost:8089/", app.getKoin().get<Retrofit>().baseUrl().toString())
        // Koin keeps the Retrofit built by the lookup above, so storing a new value alone would
        // not reach it; hence the unload and load.
        sp.setSharedPreference("base_url_api", "http://127.0.0.1:8089/v2/")
        unloadKoinModules(networkModule)
        // Loading the module again gives fresh definitions, so the next get builds Retrofit anew
        // and reads the new value, path included.
        loadKoinModules(networkModule)
        assertEquals("http://127.0.0.1:8089/v2/", app.getKoin().get<Retrofit>().baseUrl().toString())
    }

    @Test fun `the tabs' lookups, providers and injectors resolve through it`() {
        // Each pair holds a lookup, built with the Application and two nulls, and the exact class
        // it must return when invoked.
        val lookups: List<Pair<() -> Any, Class<*>>> = listOf(
            HomeFragmentUtilsLookup(app, null, null) to Utils::class.java,
            HomeFragmentSharedPreferencesLookup(app, null, null) to SharedPreferenceUtils::class.java,
            HomeFragmentPermissionLookup(app, null, null) to PermissionUtils::class.java,
            InboxFragmentUtilsLookup(app, null, null) to Utils::class.java,
            InboxFragmentSharedPreferencesLookup(app, null, null) to SharedPreferenceUtils::class.java,
            InboxFragmentPermissionLookup(app, null, null) to PermissionUtils::class.java,
            AkunFragmentUtilsProvider(app, null, null) to Utils::class.java,
            AkunFragmentSharedPreferenceProvider(app, null, null) to SharedPreferenceUtils::class.java,
            AkunFragmentPermissionProvider(app, null, null) to PermissionUtils::class.java,
            ReservasiUtilsInjector(app, null, null) to Utils::class.java,
            ReservasiSharedPrefInjector(app, null, null) to SharedPreferenceUtils::class.java,
            ReservasiPermissionInjector(app, null, null) to PermissionUtils::class.java,
            RiwayatUtilsInjector(app, null, null) to Utils::class.java,
            RiwayatSharedPrefInjector(app, null, null) to SharedPreferenceUtils::class.java,
            RiwayatPermissionInjector(app, null, null) to PermissionUtils::class.java)
        // Comparing javaClass is exact, so a subclass of the expected helper would fail too.
        for ((lookup, type) in lookups) assertEquals(type, lookup().javaClass)
    }
}
