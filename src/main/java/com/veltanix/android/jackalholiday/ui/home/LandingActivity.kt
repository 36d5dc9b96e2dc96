/*
 * Hosts the app's five bottom-navigation tabs as fragments and sets up Firebase messaging and
 * remote config at startup. onCreate binds the navigation bar, subscribes to the promo topic,
 * sends the push token for a stored user, loads the remote-config urls and then builds the tabs.
 * Tab switching uses the shared active field, which setNav's listener and changeTab both update.
 * The config urls are written to shared preferences once at startup and again after a successful
 * fetch, which can also reload the network Koin module or send the user to an update screen.
 */
package com.veltanix.android.jackalholiday.ui.home

import android.content.ActivityNotFoundException
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.util.Log
import androidx.appcompat.app.AlertDialog
import androidx.fragment.app.Fragment
import com.google.android.gms.tasks.OnCompleteListener
import com.google.android.material.bottomnavigation.BottomNavigationView
import com.google.firebase.messaging.FirebaseMessaging
import com.google.firebase.remoteconfig.FirebaseRemoteConfig
import com.google.firebase.remoteconfig.FirebaseRemoteConfigSettings
import com.google.gson.Gson
import com.veltanix.android.jackalholiday.R
import com.veltanix.android.jackalholiday.data.domain.model.User
import com.veltanix.android.jackalholiday.di.module.networkModule
import com.veltanix.android.jackalholiday.ui.BaseWebViewActivity
import com.veltanix.android.jackalholiday.ui.UpdateActivity
import com.veltanix.android.jackalholiday.utils.Debug
import org.koin.androidx.viewmodel.ext.android.viewModel
import org.koin.core.context.loadKoinModules
import org.koin.core.context.unloadKoinModules

class LandingActivity : BaseWebViewActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_home)

        // Must be assigned before setNav, which attaches its listener to this view.
        bottomNavigationView = findViewById(R.id.bn_main)
        subscribeToPromo()
        // Called here for any stored user, and firebaseFetch may call it a second time once the
        // fetch completes.
        retreiveFcmId()
        setupFirebaseConfig()
        setNav()
    }

    /**
     * Property initializers such as the fragment instances below run when the activity is
     * constructed, before onCreate, so setNav always finds them created.
     */
    private var isFromDeepLink = false
    private val viewModel by viewModel<LandingViewModel>()

    lateinit var bottomNavigationView: BottomNavigationView
    private var token: String = ""

    val homeFragment: Fragment = HomeFragment()
    val reservasiFragment: Fragment = ReservasiFragment()
    val riwayatFragment: Fragment = RiwayatFragment()
    val inboxFragment: Fragment = InboxFragment()
    val akunFragment: Fragment = AkunFragment()
    val fm = supportFragmentManager
    /**
     * Holds the fragment currently shown; every tab switch hides this one, shows the target and
     * then reassigns it.
     */
    var active = homeFragment


    private fun setNav() {
        // Every tab fragment is added once, and all but the home one are hidden, so switching tabs
        // only toggles visibility and each fragment keeps its state. Fragment tags "1" to "5"
        // follow the tab order. Tabs the system restored are dropped first, as these replace them.
        fm.beginTransaction().apply { fm.fragments.filter { it.id == R.id.fl_container }.forEach { remove(it) } }.commitNow()
        // These add transactions are queued with commit, not commitNow, and run in this order, so
        // home, added last and never hidden, ends up the only visible tab.
        fm.beginTransaction().add(R.id.fl_container, akunFragment, "5").hide(akunFragment).commit()
        fm.beginTransaction().add(R.id.fl_container, inboxFragment, "4").hide(inboxFragment).commit()
        fm.beginTransaction().add(R.id.fl_container, riwayatFragment, "3").hide(riwayatFragment).commit()
        fm.beginTransaction().add(R.id.fl_container, reservasiFragment, "2").hide(reservasiFragment).commit()
        fm.beginTransaction().add(R.id.fl_container, homeFragment, "1").commit()

        // Each branch hides whatever is active and shows the chosen fragment in a single
        // transaction. The nav_profile item shows reservasiFragment. An item id matching none of
        // the branches changes nothing.
        bottomNavigationView.setOnNavigationItemSelectedListener { item ->
            when (item.itemId) {
                R.id.nav_home -> {
                    fm.beginTransaction().hide(active).show(homeFragment).commit()
                    active = homeFragment
                }
                R.id.nav_profile -> {
                    fm.beginTransaction().hide(active).show(reservasiFragment).commit()
                    active = reservasiFragment
                }
                R.id.nav_history -> {
                    fm.beginTransaction().hide(active).show(riwayatFragment).commit()
                    active = riwayatFragment
                }
                R.id.nav_inbox -> {
                    fm.beginTransaction().hide(active).show(inboxFragment).commit()
                    active = inboxFragment
                }
                R.id.nav_akun -> {
                    fm.beginTransaction().hide(active).show(akunFragment).commit()
                    active = akunFragment
                }
            }
            // Returning true lets the bar mark the tapped item as selected, including for ids the
            // when does not handle.
            true
        }
    }

    private fun subscribeToPromo(){
        // Only success is logged; a failed subscription passes silently.
        FirebaseMessaging.getInstance().subscribeToTopic("promo_jackal")
                .addOnSuccessListener {
                    Log.e("Firebase", "subscribe to promo")
                }
    }

    /**
     * Maps position 0 to 4 onto the tabs in the same order as the fragment tags, so position 2
     * shows riwayatFragment and selects nav_history. Any other position does nothing. The bar
     * highlight is updated through runOnUiThread after the fragment swap.
     */
    fun changeTab(position: Int){
        Log.e("position", "ke $position")
        when(position) {
            0 -> {
                fm.beginTransaction().hide(active).show(homeFragment).commit()
                active = homeFragment
                runOnUiThread {
                    bottomNavigationView.selectedItemId = R.id.nav_home
                }
            }
            1 -> {
                fm.beginTransaction().hide(active).show(reservasiFragment).commit()
                active = reservasiFragment
                runOnUiThread {
                    bottomNavigationView.selectedItemId = R.id.nav_profile
                }
            }
            2 -> {
                fm.beginTransaction().hide(active).show(riwayatFragment).commit()
                active = riwayatFragment
                runOnUiThread {
                    bottomNavigationView.selectedItemId = R.id.nav_history
                }
            }
            3 -> {
                fm.beginTransaction().hide(active).show(inboxFragment).commit()
                active = inboxFragment
                runOnUiThread {
                    bottomNavigationView.selectedItemId = R.id.nav_inbox
                }
            }
            4 -> {
                fm.beginTransaction().hide(active).show(akunFragment).commit()
                active = akunFragment
                runOnUiThread {
                    bottomNavigationView.selectedItemId = R.id.nav_akun
                }
            }


        }
    }

    private fun retreiveFcmId(){
        // On failure the exception is logged and nothing is sent.
        FirebaseMessaging.getInstance().token.addOnCompleteListener { task ->
            if (!task.isSuccessful) {
                Debug.e("TAG", "Fetching FCM registration token failed "+task.exception)
                return@addOnCompleteListener
            }
            // Get new FCM registration token
            val token = task.result
            Debug.e("TAG", token)
            // Reads the user saved as JSON under app_user. Gson returns null when there is no JSON
            // to parse, so sendFcm only runs when a user is stored, with that user's phonenumber.
            val data = sp.getSharedPreference("app_user")
            val user = Gson().fromJson(data, User::class.java)
            user?.let { viewModel.sendFcm(token, it.phonenumber) }
        }
    }

    private fun setupFirebaseConfig(){
        // The minimum fetch interval is 100 seconds, so a fetch started sooner than that after the
        // last one returns cached values instead of contacting the server.
        mFirebaseRemoteConfig = FirebaseRemoteConfig.getInstance()
        val configSettings = FirebaseRemoteConfigSettings.Builder()
                .setMinimumFetchIntervalInSeconds(100)
                .build()
        mFirebaseRemoteConfig.setConfigSettingsAsync(configSettings)
        mFirebaseRemoteConfig.setDefaultsAsync(R.xml.default_config)
        // These getString calls run before any fetch in this method, so they return the currently
        // activated values or the defaults from default_config. The urls stored below are
        // therefore ready before the network answers.
        urlLogout = mFirebaseRemoteConfig.getString("jackalholiday_url_logout")
        urlSetting = mFirebaseRemoteConfig.getString("jackalholiday_url_settings")
        urlInbox = mFirebaseRemoteConfig.getString("jackalholiday_url_inbox")
        urlHistory = mFirebaseRemoteConfig.getString("jackalholiday_url_history")
        urlReservation = mFirebaseRemoteConfig.getString("jackalholiday_url_reservation")
        urlHome = mFirebaseRemoteConfig.getString("jackalholiday_url_home")
        urlLogin = mFirebaseRemoteConfig.getString("jackalholiday_url_login")
        // app_version and is_force_update must hold integers. An empty or non-numeric value keeps
        // the previous one.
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
        // This write becomes the value firebaseFetch compares against when it decides whether to
        // reload the network module.
        sp.setSharedPreference("base_url_api",  baseUrlApi)
        Debug.e("baseurlWebview1",baseUrlWebview)
        firebaseFetch()
    }

    private fun firebaseFetch(){
        // Passing the activity scopes the listener, and the Tasks API removes it when the activity
        // stops.
        mFirebaseRemoteConfig.fetchAndActivate().addOnCompleteListener(this, OnCompleteListener<Boolean?> { task ->
            if (task.isSuccessful) {
                val updated = task.result
                Debug.e("Tag", "Config params updated: $updated" )
                // Same reads and writes as setupFirebaseConfig, now taken from the freshly
                // activated config.
                urlLogout = mFirebaseRemoteConfig.getString("jackalholiday_url_logout")
                urlSetting = mFirebaseRemoteConfig.getString("jackalholiday_url_settings")
                urlInbox = mFirebaseRemoteConfig.getString("jackalholiday_url_inbox")
                urlHistory = mFirebaseRemoteConfig.getString("jackalholiday_url_history")
                urlReservation = mFirebaseRemoteConfig.getString("jackalholiday_url_reservation")
                urlHome = mFirebaseRemoteConfig.getString("jackalholiday_url_home")
                urlLogin = mFirebaseRemoteConfig.getString("jackalholiday_url_login")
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
                // Reload the network module when the API base url has changed
                if(sp.getSharedPreference("base_url_api") != baseUrlApi){
                    sp.setSharedPreference("base_url_api", baseUrlApi)
                    unloadKoinModules(networkModule)
                    loadKoinModules(networkModule)
                }
                // Example: app_version 28 with is_force_update 1 opens UpdateActivity and finishes
                // this one. With is_force_update 0 it shows the optional dialog instead. A version
                // of 27 or lower does neither.
                if(appVersion > 27){
                    if(isForceupdate == 1){
                        startActivity(Intent(applicationContext, UpdateActivity::class.java))
                        finish()
                    }else{
                        showAlertDialog()
                    }
                }
                // This check still runs after finish above, because execution continues to the end
                // of the listener.
                if(sp.getSharedPreference("token_login").isNotEmpty()){
                    retreiveFcmId()
                }
            } else {
                Debug.e("Tag", "Config params failed")
                // A failed fetch leaves the urls from setupFirebaseConfig in place, but the token
                // is still sent for a logged-in user.
                if(sp.getSharedPreference("token_login").isNotEmpty()){
                    retreiveFcmId()
                }
            }
        })
    }

    private fun showAlertDialog() {
        val builder = AlertDialog.Builder(this)
        builder.setTitle("Update baru tersedia")
        builder.setMessage("Apakah anda ingin mengupdate Aplikasi ke versi yang baru?")
        // Cancelable, so the back key dismisses the dialog like the negative button does.
        builder.setCancelable(true)
        builder.setPositiveButton(
            "Ok"
        ) { dialog, _ ->
            dialog.cancel()

            val appPackageName: String = getPackageName()
            // The market scheme opens the store app. If no installed app handles it,
            // ActivityNotFoundException is thrown and the same listing opens through the web url
            // instead.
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
        // Only closes the dialog, and the user stays on the current version.
        builder.setNegativeButton(
            "Batal"
        ) { dialog, _ ->
            dialog.cancel()
        }
        val dialog = builder.create()

        dialog.show()
    }
}
