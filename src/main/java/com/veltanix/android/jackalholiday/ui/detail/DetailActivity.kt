/*
 * Shows a detail page in a WebView whose address comes from the launching intent, after refreshing
 * a set of navigation URLs from Firebase Remote Config. onCreate configures the WebView, wires
 * pull-to-refresh and the reload button, and reads the intent URL. It then calls
 * setupFirebaseConfig, which stores the currently active config values in preferences and starts
 * firebaseFetch. That fetch's callback sets up the WebView and calls loadUrl whether it succeeds
 * or fails, so the page loads only after the fetch completes. When token_login is non-empty, the
 * app subscribes to two messaging topics and fetches the FCM token, and the back button asks for
 * confirmation before finishing.
 */
package com.veltanix.android.jackalholiday.ui.detail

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
import com.google.firebase.messaging.FirebaseMessaging
import com.google.firebase.remoteconfig.FirebaseRemoteConfig
import com.google.firebase.remoteconfig.FirebaseRemoteConfigSettings
import com.veltanix.android.jackalholiday.R
import com.veltanix.android.jackalholiday.ui.BaseWebViewActivity
import com.veltanix.android.jackalholiday.utils.Debug

class DetailActivity : BaseWebViewActivity(),SwipeRefreshLayout.OnRefreshListener {

    /**
     * Stays empty unless getBundle accepts an http or https URL, in which case loadUrl is handed
     * that URL instead of the empty string.
     */
    private var urlDetail:String = ""

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_webview)

        val webSettings = findViewById<WebView>(R.id.webview).settings

        with(webSettings){
            javaScriptEnabled = true
            domStorageEnabled = true
            setAppCacheEnabled(true)
            useWideViewPort = true
            loadWithOverviewMode = true
            allowFileAccess = true
            // 1024 * 1024 * 8 = 8,388,608 bytes.
            setAppCacheMaxSize(1024 * 1024 * 8) // 8 MB
        }

        val appCachePath = applicationContext.cacheDir.absolutePath
        webSettings.setAppCachePath(appCachePath)

        findViewById<SwipeRefreshLayout>(R.id.swipeRefreshLayout).setOnRefreshListener(this)
        findViewById<SwipeRefreshLayout>(R.id.swipeRefreshLayout).setColorSchemeResources(R.color.colorPrimary)

        javaScriptReceiver = JavaScriptReceiver(this)

        findViewById<RelativeLayout>(R.id.rl_dim_progress).visibility = View.VISIBLE

        // Must run before the fetch callback calls loadUrl, because loadUrl reads urlDetail.
        getBundle()

        setupFirebaseConfig()


        // Topic subscription runs on every launch with a stored login token, whatever the outcome
        // of the config fetch.
        if (sp.getSharedPreference("token_login").isNotEmpty()) {
            subscribeToPromo()
        }

        findViewById<TextView>(R.id.btn_reload).setOnClickListener { reloadWebViewCustomize(true) }

    }

    private fun getBundle() {
        intent.extras?.let {
            // The string template turns a missing extra into the text "null". Its parsed scheme is
            // null, so neither comparison below matches and urlDetail stays empty.
            val url = "${it.getString("url_detail")}"
            val scheme = Uri.parse(url).scheme
            if (scheme.equals("https", true) || scheme.equals("http", true)) {
                urlDetail = url
            }
        }
    }


    private fun setupFirebaseConfig() {

        mFirebaseRemoteConfig = FirebaseRemoteConfig.getInstance()

        val configSettings = FirebaseRemoteConfigSettings.Builder()
                .setMinimumFetchIntervalInSeconds(100)
                .build()
        // With a 100-second minimum interval, a fetch within 100 seconds of the previous one is
        // served from cached values instead of the network.
        mFirebaseRemoteConfig.setConfigSettingsAsync(configSettings)

        // set in-app defaults
        mFirebaseRemoteConfig.setDefaultsAsync(R.xml.default_config)

        //--------------------------------------------------Store urls to local storage----------------------------------------------
        urlLogout = mFirebaseRemoteConfig.getString("jackalholiday_url_logout")
        // These reads, like the urlLogout read above, run before fetchAndActivate. They therefore
        // return whatever config is active at this moment, not freshly fetched values, and
        // firebaseFetch repeats them after activation.
        urlSetting = mFirebaseRemoteConfig.getString("jackalholiday_url_settings")
        urlInbox = mFirebaseRemoteConfig.getString("jackalholiday_url_inbox")
        urlHistory = mFirebaseRemoteConfig.getString("jackalholiday_url_history")
        urlReservation = mFirebaseRemoteConfig.getString("jackalholiday_url_reservation")
        urlHome = mFirebaseRemoteConfig.getString("jackalholiday_url_home")
        urlLogin = mFirebaseRemoteConfig.getString("jackalholiday_url_login")

        // The preference keys differ from the config keys; for example, jackalholiday_url_settings
        // is stored as url_setting.
        sp.setSharedPreference("url_logout", urlLogout)
        sp.setSharedPreference("url_setting", urlSetting)
        sp.setSharedPreference("url_inbox", urlInbox)
        sp.setSharedPreference("url_history", urlHistory)
        sp.setSharedPreference("url_reservation", urlReservation)
        sp.setSharedPreference("url_home", urlHome)
        sp.setSharedPreference("url_login", urlLogin)

        Debug.e("baseurlWebview1", baseUrlWebview)

        // This is the only startup path to loadUrl, so the first page load waits for the fetch to
        // complete.
        firebaseFetch()

    }

    /**
     * The token is only logged here and is not stored or sent anywhere by this code.
     */
    private fun retreiveFcmId() {
        FirebaseMessaging.getInstance().token
            .addOnCompleteListener { task ->
                if (!task.isSuccessful) {
                    Debug.e("TAG", "Fetching FCM registration token failed ${task.exception}")
                    return@addOnCompleteListener
                }

                val fcmId = task.result!!
                Debug.e("TAG", fcmId)
            }
    }

    private fun firebaseFetch() {
        mFirebaseRemoteConfig.fetchAndActivate()
                .addOnCompleteListener(this) { task ->
                    if (task.isSuccessful) {
                        // The result is true when newly fetched values were activated and false
                        // when the active config was already current.
                        val updated = task.result
                        Debug.e("Tag", "Config params updated: $updated")
                        urlLogout = mFirebaseRemoteConfig.getString("jackalholiday_url_logout")
                        urlSetting = mFirebaseRemoteConfig.getString("jackalholiday_url_settings")
                        urlInbox = mFirebaseRemoteConfig.getString("jackalholiday_url_inbox")
                        urlHistory = mFirebaseRemoteConfig.getString("jackalholiday_url_history")
                        urlReservation = mFirebaseRemoteConfig.getString("jackalholiday_url_reservation")
                        urlHome = mFirebaseRemoteConfig.getString("jackalholiday_url_home")
                        urlLogin = mFirebaseRemoteConfig.getString("jackalholiday_url_login")

                        sp.setSharedPreference("url_logout", urlLogout)
                        sp.setSharedPreference("url_setting", urlSetting)
                        sp.setSharedPreference("url_inbox", urlInbox)
                        sp.setSharedPreference("url_history", urlHistory)
                        sp.setSharedPreference("url_reservation", urlReservation)
                        sp.setSharedPreference("url_home", urlHome)
                        sp.setSharedPreference("url_login", urlLogin)

                        // Both branches call setWebView and then loadUrl, so the page still loads
                        // on a failed fetch, using the values stored earlier.
                        setWebView()
                        loadUrl()
                        if (sp.getSharedPreference("token_login").isNotEmpty()) {
                            retreiveFcmId()
                        }

                    } else {
                        Debug.e("Tag", "Config params failed")
                        // Same load sequence as the success branch, but the URL fields keep the
                        // values read in setupFirebaseConfig.
                        setWebView()
                        loadUrl()
                        if (sp.getSharedPreference("token_login").isNotEmpty()) {
                            retreiveFcmId()
                        }
                    }

                }
    }

    private fun subscribeToPromo(){
        // Each topic is subscribed independently; only successes are logged, and failures pass
        // silently.
        FirebaseMessaging.getInstance().subscribeToTopic("android")
            .addOnSuccessListener { Log.e("Firebase", "subscribe to promo") }
        FirebaseMessaging.getInstance().subscribeToTopic("promo-android")
            .addOnSuccessListener { Log.e("Firebase", "subscribe to promo") }
    }


    private fun loadUrl() {
        // With no network, nothing is loaded and hideWebView(true) is called. The reload button's
        // reloadWebViewCustomize is the way to retry.
        if(utils.isNetworkOn()) {
            showWebView()
            findViewById<WebView>(R.id.webview).loadUrl(urlDetail)
            Debug.e("connection", "true")
        } else {
            hideWebView(true)
            Debug.e("connection", "false")
        }
    }

    /**
     * Back never steps through WebView history; only "Ya" finishes the activity, and "Tidak" just
     * closes the dialog.
     */
    override fun onBackPressed() {

        val dialog = AlertDialog.Builder(this)
        dialog.setTitle("Konfirmasi")
        dialog.setMessage("Kembali ke menu awal")
        dialog.setPositiveButton("Ya") { _, _ ->
            finish()
        }
        dialog.setNegativeButton("Tidak") { _, _ ->

        }
        val alert = dialog.create()
        // With cancelable set to false, the back key and outside taps cannot dismiss the dialog,
        // so one of the two buttons must be chosen.
        alert.setCancelable(false)
        alert.show()
    }

    /**
     * Pull-to-refresh reloads the current page directly, without the connectivity check that
     * reloadWebViewCustomize performs.
     */
    override fun onRefresh() {
        reloadWebView()
    }

    private fun reloadWebView() {
        findViewById<WebView>(R.id.webview).reload()
    }

    /**
     * isEverLoaded picks the path. If the page has loaded before, it is simply reloaded; otherwise
     * the full setWebView plus loadUrl sequence runs, as after the config fetch.
     */
    fun reloadWebViewCustomize(isNeedProgress: Boolean) {
        // This is reset to true before every attempt, even when the network check below then
        // fails.
        isWebViewSucceed = true
        if(utils.isNetworkOn()){
            if(isNeedProgress) {
                findViewById<ProgressBar>(R.id.progress_circular_dim).visibility = View.VISIBLE
            }
            findViewById<WebView>(R.id.webview).visibility = View.VISIBLE
            if(isEverLoaded){
                findViewById<WebView>(R.id.webview).reload()
                Debug.e("WEBVIEW", "loaded1")
            } else {
                setWebView()
                loadUrl()
                Debug.e("WEBVIEW", "loaded2")
            }
            Debug.e("WEBVIEW", "RELOAD")
        } else {
            // When offline, the user gets a snackbar on the root layout in addition to the hidden
            // WebView.
            utils.longSnackbar(findViewById<RelativeLayout>(R.id.root_layout), getString(R.string.no_connection))
            hideWebView(true)
            Debug.e("WEBVIEW", "No Connection")
        }
    }

    private fun showAlertDialog(){
        val builder = AlertDialog.Builder(this)
        builder.setTitle("Update baru tersedia")
        builder.setMessage("Apakah anda ingin mengupdate Aplikasi ke versi yang baru?")
        builder.setCancelable(true)
        builder.setPositiveButton(
            "Ok") { dialog, id ->
            dialog.cancel()
            val appPackageName = packageName
            // The market: URI is tried first. If no installed activity handles it,
            // ActivityNotFoundException triggers the fallback to the https store page for the same
            // package name.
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
        // Cancel only closes the dialog, and because the dialog is cancelable, tapping outside it
        // does the same.
        builder.setNegativeButton(
            "Batal") { dialog, _ -> dialog.cancel() }
        val alert = builder.create()
        alert.show()
    }

}
