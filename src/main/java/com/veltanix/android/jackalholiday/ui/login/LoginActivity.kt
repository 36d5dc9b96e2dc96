/*
 * Sets up the login screen's WebView, loads its page URLs and API base URL from Firebase Remote
 * Config, and ties the screen to LoginViewModel. onCreate configures the WebView and
 * swipe-to-refresh, shows the dimmed progress overlay and calls setupFirebaseConfig. That method
 * copies the active config values into inherited fields and shared preferences, then starts
 * firebaseFetch. Only when that fetch completes, successfully or not, does the activity load the
 * login URL, observe the view model's whitelist, state and message LiveData, and possibly send the
 * FCM token. The success path can also open UpdateActivity or an update dialog.
 */
package com.veltanix.android.jackalholiday.ui.login

import android.annotation.SuppressLint
import android.content.ActivityNotFoundException
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.util.Log
import android.view.View
import android.webkit.WebView
import android.widget.ProgressBar
import android.widget.RelativeLayout
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import com.google.android.gms.tasks.OnCompleteListener
import com.google.firebase.messaging.FirebaseMessaging
import com.google.firebase.remoteconfig.FirebaseRemoteConfig
import com.google.firebase.remoteconfig.FirebaseRemoteConfigSettings
import com.google.gson.Gson
import com.veltanix.android.jackalholiday.R
import com.veltanix.android.jackalholiday.data.domain.model.State
import com.veltanix.android.jackalholiday.data.domain.response.WhitelistResponse
import com.veltanix.android.jackalholiday.di.module.networkModule
import com.veltanix.android.jackalholiday.ui.BaseWebViewActivity
import com.veltanix.android.jackalholiday.ui.UpdateActivity
import com.veltanix.android.jackalholiday.utils.Debug
import org.koin.androidx.viewmodel.ext.android.viewModel
import org.koin.core.context.loadKoinModules
import org.koin.core.context.unloadKoinModules

/**
 * Relies on inherited members (sp, utils, the url fields, appVersion, isForceupdate,
 * isEverLoaded), and the activity itself is the swipe-refresh listener through onRefresh.
 */
class LoginActivity : BaseWebViewActivity(){

    /**
     * Resolved by Koin on first access, which happens inside the Remote Config callback or the FCM
     * token callback, not during onCreate itself.
     */
    private val viewModel: LoginViewModel by viewModel()

    @SuppressLint("SetJavaScriptEnabled")
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_webview)

        findViewById<WebView>(R.id.webview).settings.apply {
            javaScriptEnabled = true
            domStorageEnabled = true
            setAppCacheEnabled(true)
            setUseWideViewPort(true)
            setAllowFileAccess(true)
            // 1024*1024*8 is 8,388,608 bytes, passed as a Long; the cache lives in the
            // application's cache directory.
            setAppCacheMaxSize((1024*1024*8).toLong())
            val appCachePath = getApplicationContext().getCacheDir().absolutePath
            setAppCachePath(appCachePath)
        }

        findViewById<SwipeRefreshLayout>(R.id.swipeRefreshLayout).setOnRefreshListener(this)
        findViewById<SwipeRefreshLayout>(R.id.swipeRefreshLayout).setColorSchemeResources(R.color.colorPrimary)

        javaScriptReceiver = JavaScriptReceiver(this)

        // The overlay stays visible until manageState sees a state other than LOADING, and that
        // observer is only attached once firebaseFetch completes.
        findViewById<RelativeLayout>(R.id.rl_dim_progress).visibility = View.VISIBLE

        setupFirebaseConfig()

        // A stored login token means the user is already logged in, so the device is taken off the
        // promo topic.
        if (sp.getSharedPreference("token_login").isNotEmpty()) {
            unsubscribeFromPromo()
        }

        findViewById<TextView>(R.id.btn_reload).setOnClickListener {
            // The retry button always passes true, so the dimmed spinner is shown while reloading.
            reloadWebViewCustomize(true)
        }
    }


    /**
     * Values read here come from the last activated config or the defaults, because the network
     * fetch only starts at the end of this method.
     */
    private fun setupFirebaseConfig() {
        mFirebaseRemoteConfig = FirebaseRemoteConfig.getInstance()
        val configSettings = FirebaseRemoteConfigSettings.Builder()
            .setMinimumFetchIntervalInSeconds(100)
            .build()
        mFirebaseRemoteConfig.setConfigSettingsAsync(configSettings)
        mFirebaseRemoteConfig.setDefaultsAsync(R.xml.default_config)
        urlLogout = mFirebaseRemoteConfig.getString("jackalholiday_url_logout")
        urlSetting = mFirebaseRemoteConfig.getString("jackalholiday_url_settings")
        urlInbox = mFirebaseRemoteConfig.getString("jackalholiday_url_inbox")
        urlHistory = mFirebaseRemoteConfig.getString("jackalholiday_url_history")
        urlReservation = mFirebaseRemoteConfig.getString("jackalholiday_url_reservation")
        urlHome = mFirebaseRemoteConfig.getString("jackalholiday_url_home")
        urlLogin = mFirebaseRemoteConfig.getString("jackalholiday_url_login")

        try {
            // getString yields an empty string for a missing key, so parseInt throws and the catch
            // keeps the previous values. Because both parses share one try, a bad app_version also
            // skips is_force_update.
            appVersion = Integer.parseInt(mFirebaseRemoteConfig.getString("app_version"))
            isForceupdate = Integer.parseInt(mFirebaseRemoteConfig.getString("is_force_update"))
        } catch (e: Exception) {
            e.printStackTrace()
        }

        baseUrlApi = mFirebaseRemoteConfig.getString("base_url_api")

        sp.setSharedPreference("url_logout", urlLogout)
        sp.setSharedPreference("url_setting", urlSetting)
        sp.setSharedPreference("url_inbox", urlInbox)
        sp.setSharedPreference("url_history", urlHistory)
        sp.setSharedPreference("url_reservation", urlReservation)
        sp.setSharedPreference("url_home", urlHome)
        sp.setSharedPreference("url_login", urlLogin)
        // Storing base_url_api now is what lets firebaseFetch detect a changed value by comparing
        // the preference with the fetched one.
        sp.setSharedPreference("base_url_api", baseUrlApi)
        Debug.e("baseurlWebview1", baseUrlWebview)

        firebaseFetch()


    }

    /**
     * The token request is asynchronous; on failure it only logs, and sendFcm is never called.
     */
    private fun retreiveFcmId(){
        FirebaseMessaging.getInstance().token
            .addOnCompleteListener(OnCompleteListener { task ->
                if (task.isSuccessful == false) {
                    Debug.e("TAG", "Fetching FCM registration token failed " + task.getException())
                    return@OnCompleteListener
                }
                val token = task.result
                Debug.e("TAG", token)

                viewModel.sendFcm(token,"0")

            })
    }

    private fun firebaseFetch() {
        // The listener is registered with this activity, so Play Services drops it if the activity
        // stops before the fetch finishes.
        mFirebaseRemoteConfig.fetchAndActivate()
            .addOnCompleteListener(this) { task ->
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
                    // toIntOrNull keeps the earlier value for empty or non-numeric strings, e.g.
                    // "abc" leaves the value read in setupFirebaseConfig.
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

                    if(sp.getSharedPreference("base_url_api")!= baseUrlApi){
                        sp.setSharedPreference("base_url_api", baseUrlApi)
                        unloadKoinModules(networkModule)
                        loadKoinModules(networkModule)
                    }

                    // Example: app_version 28 with is_force_update 1 opens UpdateActivity and
                    // finishes; 28 with 0 shows the optional dialog; 27 or lower does neither.
                    if (appVersion > 27) {
                        if (isForceupdate == 1) {
                            startActivity(Intent(applicationContext, UpdateActivity::class.java))
                            finish()
                        } else {
                            showAlertDialog()
                        }
                    }
                    setWebView()
                    loadUrl()
                    // On this path the FCM token is sent whether or not a login token is stored.
                    retreiveFcmId()

                    // firebaseFetch runs once per onCreate, so each observer is attached once,
                    // bound to this activity's lifecycle.
                    viewModel.whitelistUrl().observe(this) { response ->
                        setData(response)
                    }

                    viewModel.state.observe(this){ state->
                        manageState(state)
                    }

                    viewModel.message.observe(this){ message->
                        message(message)
                    }

                } else {
                    // On failure the fields keep the values from setupFirebaseConfig, and there is
                    // no update check and no Koin reload.
                    Debug.e("Tag", "Config params failed")
                    setWebView()
                    loadUrl()
                    if (sp.getSharedPreference("token_login").isNotEmpty()) {
                        retreiveFcmId()
                    }

                    viewModel.whitelistUrl().observe(this) { response ->
                        setData(response)
                    }

                    viewModel.state.observe(this){ state->
                        manageState(state)
                    }

                    viewModel.message.observe(this){ message->
                        message(message)
                    }

                }
            }
    }

    private fun unsubscribeFromPromo() {
        // The success listener only logs.
        FirebaseMessaging.getInstance().unsubscribeFromTopic("promo_jackal")
            .addOnSuccessListener { Log.e("Firebase", "unsubscribe to promo") }
    }

    private fun loadUrl() {
        // Offline, the login URL is not loaded at all; hideWebView(true) runs instead.
        if (utils.isNetworkOn()) {
            findViewById<WebView>(R.id.webview).loadUrl(urlLogin)
            Debug.e("connection", "true")
        } else {
            hideWebView(true)
            Debug.e("connection", "false")
        }
    }

    override fun onBackPressed() {
        super.onBackPressed()
    }



    override fun onRefresh() {
        // The swipe gesture reloads whatever page is current, not urlLogin.
        reloadWebView()
    }

    private fun reloadWebView(){
        findViewById<WebView>(R.id.webview).reload()
    }

    fun reloadWebViewCustomize(
        showProgress: Boolean
    ) {
        // Set before the connectivity check, so it is true even when the offline branch runs.
        isWebViewSucceed = true
        if (utils.isNetworkOn()) {
            //Retry Jika Terjadi Error
            if (showProgress) findViewById<ProgressBar>(R.id.progress_circular_dim).visibility = View.VISIBLE
            findViewById<WebView>(R.id.webview).visibility = View.VISIBLE
            // After a first load a plain reload is enough; otherwise the WebView is set up again
            // and urlLogin is loaded from scratch.
            if (isEverLoaded) {
                //Reload WebView
                findViewById<WebView>(R.id.webview).reload()
                Debug.e("WEBVIEW", "loaded1")
            } else {
                //First Load Clean
                setWebView()
                loadUrl()
                Debug.e("WEBVIEW", "loaded2")
            }
            Debug.e("WEBVIEW", "RELOAD")
        } else {
            utils.longSnackbar(
                findViewById<RelativeLayout>(R.id.root_layout),
                getString(R.string.no_connection)
            )
            hideWebView(true)
            Debug.e("WEBVIEW", "No Connection")
        }
    }

    private fun showAlertDialog() {
        // The dialog is cancelable and offers an optional store visit; the forced case never
        // reaches it.
        val builder = AlertDialog.Builder(this)
        builder.setTitle("Update baru tersedia")
            .setMessage("Apakah anda ingin mengupdate Aplikasi ke versi yang baru?")
            .setCancelable(true)
            .setPositiveButton("Ok") { dialog, _ ->
                dialog.cancel()
                val appPackageName = packageName
                // The market scheme needs a store app; if none handles it,
                // ActivityNotFoundException falls back to the https store page.
                try {
                    startActivity(
                        Intent(
                            Intent.ACTION_VIEW,
                            Uri.parse("market://details?id=$appPackageName")
                        )
                    )
                } catch (anfe: ActivityNotFoundException) {
                    startActivity(
                        Intent(
                            Intent.ACTION_VIEW,
                            Uri.parse("https://play.google.com/store/apps/details?id=$appPackageName")
                        )
                    )
                }

            }
            .setNegativeButton("Batal") { dialog, _ ->
                dialog.cancel()
            }
        val alert = builder.create()
        alert.show()
    }

    private fun manageState(state: State) {
        // Any state other than LOADING hides the overlay, so success and error both remove it.
        findViewById<RelativeLayout>(R.id.rl_dim_progress).visibility =
            if (state == State.LOADING) View.VISIBLE else View.GONE
    }

    private fun message(message: String) {
        utils.longSnackbar(findViewById<RelativeLayout>(R.id.root_layout), message)
    }

    // Stored as the JSON array of strings that getWhitelist() reads
    private fun setData(data: WhitelistResponse) {
        // orEmpty turns a null list into an empty one, saved as "[]".
        sp.setSharedPreference("whitelist_url", Gson().toJson(data.data.orEmpty()))
    }


}
