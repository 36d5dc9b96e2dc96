/*
 * Handles an incoming app link that carries an auth token. It first copies URL settings from
 * Firebase Remote Config into shared preferences, then verifies the token and opens the matching
 * web page. Control runs from onCreate to setupFirebaseConfig, then firebaseFetch, then getBundle,
 * and getBundle waits for the fetch to finish, successful or not. The verify response chooses
 * between a cookie-setting page for a known user and a registration page. A missing link, a
 * missing token or a null response clears the stored user and opens LoginActivity.
 */
package com.veltanix.android.jackalholiday.ui.home

import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.view.View
import android.webkit.WebView
import android.widget.RelativeLayout
import com.google.firebase.remoteconfig.FirebaseRemoteConfig
import com.google.firebase.remoteconfig.FirebaseRemoteConfigSettings
import com.google.gson.Gson
import com.veltanix.android.jackalholiday.R
import com.veltanix.android.jackalholiday.data.domain.model.User
import com.veltanix.android.jackalholiday.data.domain.response.VerifyOtpWLResponse
import com.veltanix.android.jackalholiday.di.module.networkModule
import com.veltanix.android.jackalholiday.ui.BaseWebViewActivity
import com.veltanix.android.jackalholiday.ui.login.LoginActivity
import com.veltanix.android.jackalholiday.utils.Debug
import org.koin.androidx.viewmodel.ext.android.viewModel
import org.koin.core.context.loadKoinModules
import org.koin.core.context.unloadKoinModules

class DeeplinkActivity : BaseWebViewActivity() {
    /**
     * Becomes true once the auth token has been read from the link and stored, and false when link
     * handling throws.
     */
    private var isFromDeepLink: Boolean = false
    /**
     * Holds the auth query parameter of the app link and stays empty if the link could not be
     * read.
     */
    private var token = ""
    /**
     * Resolved lazily through Koin when getBundle first uses it, and tied to this activity's
     * lifecycle.
     */
    private val viewModel by viewModel<LandingViewModel>()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_webview)

        val webViewSettings = findViewById<WebView>(R.id.webview).settings
        webViewSettings.javaScriptEnabled = true
        webViewSettings.domStorageEnabled = true
        webViewSettings.setAppCacheEnabled(true)
        webViewSettings.useWideViewPort = true
        webViewSettings.loadWithOverviewMode = true
        webViewSettings.allowFileAccess = true
        // The product is computed as a Long: 1024 * 1024 * 8 = 8388608 bytes, an 8 MB limit.
        webViewSettings.setAppCacheMaxSize(1024 * 1024 * 8.toLong())
        val appCachePath = applicationContext.cacheDir.absolutePath
        webViewSettings.setAppCachePath(appCachePath)
        // The dimmed progress overlay is shown before the asynchronous config fetch and token
        // check begin.
        findViewById<RelativeLayout>(R.id.rl_dim_progress).visibility = View.VISIBLE
        setupFirebaseConfig()
    }

    private fun setupFirebaseConfig() {
        mFirebaseRemoteConfig = FirebaseRemoteConfig.getInstance()
        // With a 100 second minimum interval, a fetch requested within 100 seconds of the last one
        // is answered from cached values.
        val configSettings = FirebaseRemoteConfigSettings.Builder()
            .setMinimumFetchIntervalInSeconds(100)
            .build()
        mFirebaseRemoteConfig.setConfigSettingsAsync(configSettings)
        mFirebaseRemoteConfig.setDefaultsAsync(R.xml.default_config)
        // These reads happen before the fetch started below, so they cannot reflect its result
        // yet.
        urlLogout = mFirebaseRemoteConfig.getString("jackalholiday_url_logout")
        urlSetting = mFirebaseRemoteConfig.getString("jackalholiday_url_settings")
        urlInbox = mFirebaseRemoteConfig.getString("jackalholiday_url_inbox")
        urlHistory = mFirebaseRemoteConfig.getString("jackalholiday_url_history")
        urlReservation = mFirebaseRemoteConfig.getString("jackalholiday_url_reservation")
        urlHome = mFirebaseRemoteConfig.getString("jackalholiday_url_home")
        urlLogin = mFirebaseRemoteConfig.getString("jackalholiday_url_login")
        try {
            // Both values sit in one try, so a non-numeric app_version also leaves is_force_update
            // unread, and both fields keep their previous values.
            appVersion = mFirebaseRemoteConfig.getString("app_version").toInt()
            isForceupdate = mFirebaseRemoteConfig.getString("is_force_update").toInt()
        } catch (e: Exception) {
            e.printStackTrace()
        }
        baseUrlApi = mFirebaseRemoteConfig.getString("base_url_api")
        // Storing base_url_api here lets firebaseFetch tell whether the fetch brought a different
        // base URL.
        sp.setSharedPreference("url_logout", urlLogout)
        sp.setSharedPreference("url_setting", urlSetting)
        sp.setSharedPreference("url_inbox", urlInbox)
        sp.setSharedPreference("url_history", urlHistory)
        sp.setSharedPreference("url_reservation", urlReservation)
        sp.setSharedPreference("url_home", urlHome)
        sp.setSharedPreference("url_login", urlLogin)
        sp.setSharedPreference("base_url_api", baseUrlApi)
        Debug.e("baseurlWebview1", baseUrlWebview)
        firebaseFetch()
    }

    private fun firebaseFetch() {
        // The listener is bound to this activity, so it is dropped if the activity stops before
        // the task completes.
        mFirebaseRemoteConfig.fetchAndActivate().addOnCompleteListener(this) { task ->
            if (task.isSuccessful) {
                val updated = task.result
                Debug.e("Tag", "Config params updated: $updated")
                urlLogout = mFirebaseRemoteConfig.getString("jackalholiday_url_logout")
                urlSetting = mFirebaseRemoteConfig.getString("jackalholiday_url_settings")
                urlInbox = mFirebaseRemoteConfig.getString("jackalholiday_url_inbox")
                urlHistory = mFirebaseRemoteConfig.getString("jackalholiday_url_history")
                urlReservation = mFirebaseRemoteConfig.getString("jackalholiday_url_reservation")
                urlHome = mFirebaseRemoteConfig.getString("jackalholiday_url_home")
                urlLogin = mFirebaseRemoteConfig.getString("jackalholiday_url_login")
                // toIntOrNull keeps the current value when the fetched text is not a number, where
                // setupFirebaseConfig would throw instead.
                appVersion = mFirebaseRemoteConfig.getString("app_version").toIntOrNull() ?: appVersion
                isForceupdate = mFirebaseRemoteConfig.getString("is_force_update").toIntOrNull() ?: isForceupdate
                baseUrlApi = mFirebaseRemoteConfig.getString("base_url_api")
                sp.setSharedPreference("url_logout", urlLogout)
                sp.setSharedPreference("url_setting", urlSetting)
                sp.setSharedPreference("url_inbox", urlInbox)
                sp.setSharedPreference("url_history", urlHistory)
                sp.setSharedPreference("url_reservation", urlReservation)
                sp.setSharedPreference("url_home", urlHome)
                sp.setSharedPreference("url_login", urlLogin)
                // Reload the network module when the API base URL has changed
                if (sp.getSharedPreference("base_url_api") != baseUrlApi) {
                    sp.setSharedPreference("base_url_api", baseUrlApi)
                    // Unloading first drops the module's existing definitions and instances, so
                    // loading it again registers them fresh.
                    unloadKoinModules(networkModule)
                    loadKoinModules(networkModule)
                }
                // Both branches continue to getBundle, so the deep link is handled even when the
                // fetch fails, using the values read earlier.
                getBundle()
            } else {
                Debug.e("Tag", "Config params failed")
                getBundle()
            }
        }
    }

    private fun getBundle() {
        try {
            // An activity started without a data URI throws here and ends in the catch below,
            // which sends the user to login.
            val appLinkData: Uri = intent.data!!
            // The query is cleared before logging, so the auth token is not written to the log.
            Debug.e("Applinkdata", appLinkData.buildUpon().clearQuery().build().toString())
            // A missing auth parameter throws here too, so nothing is stored or sent.
            token = appLinkData.getQueryParameter("auth")!!
            sp.setSharedPreference("token_login", token)
            isFromDeepLink = true
            val result = sp.getSharedPreference("app_user")
            val user = Gson().fromJson(result, User::class.java)
            // The observer runs later, outside this try, so exceptions thrown inside it are not
            // caught below. A null emission takes the same clean-up path as a failed link.
            viewModel.verifyDeeplink(token).observe(this) {
                if (it != null) {
                    setDeepLinkResult(it)
                } else {
                    utils.longToast("Gagal login menggunakan WA")
                    sp.setSharedPreference("app_user", "")
                    intentToLogin()
                }
            }
        } catch (e: Exception) {
            e.printStackTrace()
            isFromDeepLink = false
            utils.longToast("Gagal login menggunakan WA")
            sp.setSharedPreference("app_user", "")
            intentToLogin()
        }
    }

    private fun setDeepLinkResult(it: VerifyOtpWLResponse) {
        // Only the exact status OK counts as a known user. Any other status goes to registration
        // with the telp field.
        if (it.status == "OK") {
            // A null result or field becomes the text null through toString. For example, a
            // missing no_telp makes loadUrl receive that text.
            val user = User(it.result?.nama.toString(), it.result?.no_telp.toString(), it.result?.email.toString())
            val result = Gson().toJson(user)
            Debug.e("resutl", result)
            sp.setSharedPreference("app_user", result)
            loadUrl(it.result?.no_telp.toString())
        } else {
            Debug.e("result", it.telp.toString())
            loadUrlRegister(it.telp.toString())
        }
    }

    private fun loadUrl(noTelp: String) {
        if (utils.isNetworkOn()) {
            setWebView()
            // Uri.encode escapes the phone number so it stays one query value, for example +62812
            // becomes %2B62812.
            findViewById<WebView>(R.id.webview).loadUrl("https://shuttle.travel.example/api/setTokenCookies?phonenumber=" + Uri.encode(noTelp))
            Debug.e("connection", "true")
        } else {
            // Without a network connection no page is loaded.
            hideWebView(true)
            Debug.e("connection", "false")
        }
    }

    private fun loadUrlRegister(noTelp: String) {
        if (utils.isNetworkOn()) {
            setWebView()
            // Same shape as loadUrl, but the number is sent as the telepon parameter of the
            // registration endpoint.
            findViewById<WebView>(R.id.webview).loadUrl("https://shuttle.travel.example/api/whatsapp-register?telepon=" + Uri.encode(noTelp))
            Debug.e("connection", "true")
        } else {
            hideWebView(true)
            Debug.e("connection", "false")
        }
    }

    private fun intentToLogin() {
        val intent = Intent(applicationContext, LoginActivity::class.java)
        // If a LoginActivity is already in the task, FLAG_ACTIVITY_CLEAR_TOP finishes every
        // activity above it, including this one when it is in that task, before it is shown.
        intent.flags = Intent.FLAG_ACTIVITY_CLEAR_TOP
        startActivity(intent)
    }
}
