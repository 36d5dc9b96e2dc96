/*
 * Shows a reservation web page in a WebView and connects that page to native features: toasts,
 * permissions, location settings, phone OTP sign-in, file upload and external app links.
 * onViewCreated configures the WebView, hides it behind a dim progress overlay and calls
 * setWebView to install the JavaScript bridge and both clients. setupFirebaseConfig then copies
 * Remote Config URLs into shared preferences, and firebaseFetch finishes by calling loadUrl, which
 * builds the address from those stored preferences. The flags isWebViewSucceed, isRefreshing and
 * isEverLoaded are shared between the loaders and the client callbacks to decide which of the
 * WebView, the progress overlay and the error panel is visible. onActivityResult hands chooser,
 * camera and scan results back to the callbacks or to the page.
 */
package com.veltanix.android.jackalholiday.ui.home

import android.Manifest
import android.app.Activity
import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.content.IntentSender
import android.content.pm.ActivityInfo
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.media.MediaScannerConnection
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.Environment
import android.os.Handler
import android.provider.MediaStore
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.webkit.JavascriptInterface
import android.webkit.ValueCallback
import android.webkit.WebChromeClient
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.FrameLayout
import android.widget.ProgressBar
import android.widget.RelativeLayout
import android.widget.TextView

import androidx.annotation.RequiresApi
import androidx.fragment.app.Fragment
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout

import com.google.android.gms.common.ConnectionResult
import com.google.android.gms.common.api.GoogleApiClient
import com.google.android.gms.common.api.PendingResult
import com.google.android.gms.location.LocationRequest
import com.google.android.gms.location.LocationServices
import com.google.android.gms.location.LocationSettingsRequest
import com.google.android.gms.location.LocationSettingsResult
import com.google.android.gms.location.LocationSettingsStatusCodes
import com.google.firebase.FirebaseException
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.auth.FirebaseAuthInvalidCredentialsException
import com.google.firebase.auth.PhoneAuthCredential
import com.google.firebase.auth.PhoneAuthOptions
import com.google.firebase.auth.PhoneAuthProvider
import com.google.firebase.messaging.FirebaseMessaging
import com.google.firebase.remoteconfig.FirebaseRemoteConfig
import com.google.firebase.remoteconfig.FirebaseRemoteConfigSettings
import com.veltanix.android.jackalholiday.R
import com.veltanix.android.jackalholiday.ui.detail.DetailActivity
import com.veltanix.android.jackalholiday.ui.login.LoginActivity
import com.veltanix.android.jackalholiday.utils.Debug
import com.veltanix.android.jackalholiday.utils.GPSTracker
import com.veltanix.android.jackalholiday.utils.PermissionUtils
import com.veltanix.android.jackalholiday.utils.Utils
import com.veltanix.android.jackalholiday.utils.locale.SharedPreferenceUtils

import io.reactivex.Completable
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.CompositeDisposable

import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import java.text.SimpleDateFormat
import java.util.Date
import java.util.concurrent.TimeUnit

import org.json.JSONObject
import org.koin.android.ext.android.inject

/**
 * Acts as the connection listener for the GoogleApiClient that setGPS builds, and as the
 * pull-to-refresh listener; a swipe goes to onRefresh, which reloads the reservation URL.
 */
class ReservasiFragment : Fragment(), GoogleApiClient.OnConnectionFailedListener,
                          GoogleApiClient.ConnectionCallbacks,
                          SwipeRefreshLayout.OnRefreshListener {

    /**
     * Holds the retry timers started by getLastKnownLocation; onDestroy disposes them so the retry
     * loop stops with the fragment.
     */
    private val compositeDisposable = CompositeDisposable()
    /**
     * Koin resolves these lazily, on first access, so none of them is resolved before the fragment
     * first uses it.
     */
    val utils: Utils by inject()
    val sp: SharedPreferenceUtils by inject()
    val permissionUtils: PermissionUtils by inject()
    
    /**
     * Cleared only by onReceivedError and set back to true by every loader; onPageFinished makes
     * the WebView visible only while this is still true, so a failed load keeps the error panel in
     * front.
     */
    var isWebViewSucceed: Boolean = true
    /**
     * Set by the first page start or link override; after that, reloadWebView calls reload() on
     * the current page instead of reinstalling the clients.
     */
    var isEverLoaded: Boolean = false
    // Whether the page in the web view is on the site's own host; only such a page gets the token
    // and the stored preferences.
    @Volatile var isOwnPage = false
    /**
     * While true, onPageStarted and shouldOverrideUrlLoading leave the dim overlay hidden;
     * onPageFinished always resets it to false.
     */
    var isRefreshing: Boolean = false

    /**
     * Must be created before setWebView runs, because setWebView registers this object as
     * "JSReceiver".
     */
    lateinit var javaScriptReceiver: JavaScriptReceiver
    var baseUrlWebview = ""
    var baseUrlApi = ""
    /**
     * A value of 0.0 in either coordinate is treated by getLatLng as "no fix", which sends it to
     * the stored or retried location.
     */
    var latitude = 0.0
    var longitude = 0.0
    var mGpsTracker: GPSTracker? = null
    /**
     * setGPS rebuilds this for each call and disconnects the previous client first; onDestroy
     * disconnects the last one.
     */
    lateinit var googleApiClient: GoogleApiClient
    /**
     * Filled by onCodeSent; setOtpCredential pairs it with the code the user typed, so it stays
     * empty until a code has been sent.
     */
    var mVerificationId = ""
    lateinit var mFirebaseRemoteConfig: FirebaseRemoteConfig

    /**
     * Request code for the single-Uri openFileChooser overloads; onActivityResult answers
     * mUploadMessage under this code.
     */
    val FILECHOOSER_RESULTCODE: Int = 5
    /**
     * Request code for the multi-Uri onShowFileChooser path; onActivityResult answers
     * uploadMessage under this code.
     */
    val REQUEST_SELECT_FILE: Int = 100
    val REQUEST_ID_MULTIPLE_PERMISSIONS: Int = 51
    /**
     * Any OK result with this code goes to the scan branch of onActivityResult, which passes the
     * "result" extra to the page.
     */
    val RESULT_SCANNER: Int = 51

    var baseUrl = ""
    /**
     * Holds "file:" plus the absolute path of the last camera temp file; it is used as the upload
     * result when the chooser returns no data string.
     */
    var mCameraPhotoPath: String = ""
    /**
     * Each pending callback is answered once in onActivityResult and then set to null;
     * mUploadMessage serves the legacy single-file overloads and uploadMessage serves
     * onShowFileChooser.
     */
    var mUploadMessage: ValueCallback<Uri>? = null
    var uploadMessage: ValueCallback<Array<Uri>>? = null

    /**
     * These four fields save the state that onShowCustomView changes, so onHideCustomView can
     * restore the system UI flags and orientation and tell the page that full-screen view has
     * ended.
     */
    var mCustomView: View? = null
    var mCustomViewCallback: WebChromeClient.CustomViewCallback? = null
    var mOriginalOrientation: Int = 0
    var mOriginalSystemUiVisibility: Int = 0
    /**
     * Assigned only by setCallback or setCallbackResend, so signing in before verifyAuth or
     * resendOtp has run throws an uninitialized-property error.
     */
    lateinit var mAuth: FirebaseAuth
    lateinit var mCallbacks: PhoneAuthProvider.OnVerificationStateChangedCallbacks
    lateinit var mResendToken: PhoneAuthProvider.ForceResendingToken
    /**
     * Set only when verification completes automatically; signInFirebase checks isInitialized
     * before using it.
     */
    lateinit var credentialAuth: PhoneAuthCredential
    var photoFile: File? = null

    var isForceupdate = 0
    var appVersion = 0

    /**
     * Copies of the Remote Config URLs, also written to shared preferences; this class reads back
     * only "url_reservation", through loadUrl.
     */
    var urlLogout = ""
    var urlSetting = ""
    var urlInbox = ""
    var urlHistory = ""
    var urlReservation = ""
    var urlHome = ""
    var urlLogin = ""

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.fragment_home, container, false)
    }

    /**
     * The settings must be applied and javaScriptReceiver created before setWebView, which
     * registers the receiver; the WebView stays hidden behind the dim overlay until onPageFinished
     * reveals it.
     */
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        val webSettings = requireView().findViewById<WebView>(R.id.webview).settings
        webSettings.javaScriptEnabled = true
        webSettings.domStorageEnabled = true
        webSettings.setAppCacheEnabled(true)
        webSettings.useWideViewPort = true
        webSettings.loadWithOverviewMode = true
        webSettings.allowFileAccess = true
        // Sets the application cache limit to 8 * 1024 * 1024 = 8,388,608 bytes.
        webSettings.setAppCacheMaxSize(8 * 1024 * 1024.toLong())
        webSettings.setAppCachePath(activity?.cacheDir?.absolutePath)
        requireView().findViewById<SwipeRefreshLayout>(R.id.swipeRefreshLayout).setOnRefreshListener(this)
        requireView().findViewById<SwipeRefreshLayout>(R.id.swipeRefreshLayout).setColorSchemeResources(R.color.colorPrimary)
        javaScriptReceiver = JavaScriptReceiver(requireContext())
        requireView().findViewById<RelativeLayout>(R.id.rl_dim_progress).visibility = View.VISIBLE
        requireView().findViewById<WebView>(R.id.webview).visibility = View.GONE
        setWebView()
        // Runs last because it wires the retry button on the inflated view and starts the fetch
        // that ends in loadUrl.
        setupFirebaseConfig()
    }

    /**
     * Reads the values available right now, either defaults or the last activated ones, saves them
     * so there is a URL to load, and then starts a fetch that overwrites them.
     */
    private fun setupFirebaseConfig() {
        mFirebaseRemoteConfig = FirebaseRemoteConfig.getInstance()
        // A fetch made within 100 seconds of the last successful fetch is served from the cached
        // values instead of the server.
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
        sp.setSharedPreference("url_logout", urlLogout)
        sp.setSharedPreference("url_setting", urlSetting)
        sp.setSharedPreference("url_inbox", urlInbox)
        sp.setSharedPreference("url_history", urlHistory)
        sp.setSharedPreference("url_reservation", urlReservation)
        sp.setSharedPreference("url_home", urlHome)
        sp.setSharedPreference("url_login", urlLogin)
        Debug.e("baseurlWebview1", baseUrlWebview)
        firebaseFetch()

        // The retry button reloads the page and shows the refresh spinner; onPageFinished or
        // hideWebView clears the spinner again.
        requireView().findViewById<TextView>(R.id.btn_reload).setOnClickListener {
            loadUrl()
            requireView().findViewById<SwipeRefreshLayout>(R.id.swipeRefreshLayout).isRefreshing = true
        }
    }

    /**
     * Resets the failure flag, reinstalls the clients and loads the reservation URL; when offline
     * it shows a snackbar and the error panel instead.
     */
    fun reloadWebViewCustomize(showProgress: Boolean) {
        isWebViewSucceed = true
        if (utils.isNetworkOn()) {
            if (showProgress)
                requireView().findViewById<ProgressBar>(R.id.progress_circular_dim).visibility = View.VISIBLE
            setWebView()
            loadUrl()
            Debug.e("WEBVIEW", "loaded2")
            Debug.e("WEBVIEW", "RELOAD")
        } else {
            utils.longSnackbar(requireView().findViewById<RelativeLayout>(R.id.root_layout), getString(R.string.no_connection))
            hideWebView(true)
            Debug.e("WEBVIEW", "No Connection")
        }
    }

    /**
     * Both outcomes reinstall the clients and load the page. Success first refreshes the stored
     * URLs; failure loads with the values setupFirebaseConfig saved. The listener is bound to the
     * activity, so Play services drops it when that activity stops.
     */
    private fun firebaseFetch() {
        mFirebaseRemoteConfig.fetchAndActivate()
            .addOnCompleteListener(requireActivity()) { task ->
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
                    sp.setSharedPreference("url_logout", urlLogout)
                    sp.setSharedPreference("url_setting", urlSetting)
                    sp.setSharedPreference("url_inbox", urlInbox)
                    sp.setSharedPreference("url_history", urlHistory)
                    sp.setSharedPreference("url_reservation", urlReservation)
                    sp.setSharedPreference("url_home", urlHome)
                    sp.setSharedPreference("url_login", urlLogin)
                    setWebView()
                    loadUrl()
                    // The messaging token is requested only when a login token is stored, and it
                    // is only logged.
                    if (sp.getSharedPreference("token_login").isNotEmpty())
                        retreiveFcmId()
                } else {
                    Debug.e("Tag", "Config params failed")
                    setWebView()
                    loadUrl()
                    if (sp.getSharedPreference("token_login").isNotEmpty())
                        retreiveFcmId()
                }
            }
    }

    private fun retreiveFcmId() {
        FirebaseMessaging.getInstance().token.addOnCompleteListener { task ->
            if (!task.isSuccessful) {
                Debug.e("TAG", "Fetching FCM registration token failed " + task.exception)
                return@addOnCompleteListener
            }

            val token = task.result
            Debug.e("TAG", token!!)
        }
    }

    /**
     * Builds the address as url_reservation + "&" + name_token + "=" + value_token. For example,
     * "R?a=1" with name "n" and value "v" gives "R?a=1&n=v". The stored URL must already contain a
     * query, and after logout it ends in "&=".
     */
    private fun loadUrl() {
        if (utils.isNetworkOn()) {
            isWebViewSucceed = true
            // The 500 ms delay runs on the calling thread's looper; because it uses view?, nothing
            // loads if the view is destroyed before the delay ends.
            Handler().postDelayed({
                view?.findViewById<WebView>(R.id.webview)?.loadUrl(sp.getSharedPreference("url_reservation") + "&" + sp.getSharedPreference("name_token") + "=" + sp.getSharedPreference("value_token"))
            }, 500)
            Debug.e("connection", "true")
        } else {
            hideWebView(true)
            Debug.e("connection", "false")
        }
    }

    /**
     * Clears the error panel and all spinners but leaves the WebView's own visibility alone;
     * onPageFinished decides that.
     */
    fun showWebView() {
        requireView().findViewById<RelativeLayout>(R.id.rlError).visibility = View.GONE
        requireView().findViewById<ProgressBar>(R.id.progress_circular).visibility = View.GONE
        requireView().findViewById<SwipeRefreshLayout>(R.id.swipeRefreshLayout)?.isRefreshing = false
    }

    /**
     * If a page has ever loaded, this reloads it in place; otherwise it only reinstalls the bridge
     * and clients and leaves loading to loadUrl.
     */
    fun reloadWebView(showProgress: Boolean) {
        isWebViewSucceed = true
        requireView().findViewById<RelativeLayout>(R.id.rlError).visibility = View.GONE
        if (utils.isNetworkOn()) {
            if (showProgress)
                requireView().findViewById<ProgressBar>(R.id.progress_circular_dim).visibility = View.VISIBLE
            requireView().findViewById<WebView>(R.id.webview).visibility = View.VISIBLE
            if (isEverLoaded) {
                requireView().findViewById<WebView>(R.id.webview).reload()
                Debug.e("WEBVIEW", "loaded1")
            } else {
                setWebView()
                Debug.e("WEBVIEW", "loaded2")
            }
            Debug.e("WEBVIEW", "RELOAD")
        } else {
            hideWebView(true)
            Debug.e("WEBVIEW", "No Connection")
        }
    }

    inner class JavaScriptReceiver(private val mContext: Context) {
        /**
         * The cast requires the constructor context to be an Activity; any other context throws
         * ClassCastException.
         */
        private val act: Activity = mContext as Activity

        @JavascriptInterface
        fun back() {
            requireView().findViewById<WebView>(R.id.webview).post { }
        }

        @JavascriptInterface
        fun showLongToast(text: String) {
            utils.longToast(text)
        }

        @JavascriptInterface
        fun showShortToast(text: String) {
            utils.shortToast(text)
        }

        @JavascriptInterface
        fun showLongSnackbar(text: String) {
            utils.longSnackbar(requireView().findViewById<RelativeLayout>(R.id.root_layout), text)
        }

        @JavascriptInterface
        fun showShortSnackbar(text: String) {
            utils.shortSnackbar(requireView().findViewById<RelativeLayout>(R.id.root_layout), text)
        }

        @JavascriptInterface
        fun showSimpleDialog(title: String, message: String) {
            utils.showSimpleDialog(title, message, requireActivity())
        }

        @JavascriptInterface
        fun activeGPS() {
            setGPS()
        }

        @JavascriptInterface
        fun reqPermissionLocation() {
            permissionUtils.requestLocationPermission(requireActivity())
        }

        @JavascriptInterface
        fun reqPermissionStorage() {
            permissionUtils.requestWriteExternalPermission(requireActivity())
        }

        @JavascriptInterface
        fun reqPermissionCamera() {
            permissionUtils.requestCameraPermission(requireActivity())
        }

        @JavascriptInterface
        fun isLocationPermissionActive(): Boolean {
            return permissionUtils.hasPermissions(requireActivity(), Manifest.permission.ACCESS_FINE_LOCATION)
        }

        @JavascriptInterface
        fun isCameraPermissionActive(): Boolean {
            return permissionUtils.hasPermissions(requireActivity(), Manifest.permission.CAMERA)
        }

        @JavascriptInterface
        fun isStoragePermissionActive(): Boolean {
            return permissionUtils.hasPermissions(requireActivity(), Manifest.permission.WRITE_EXTERNAL_STORAGE)
        }

        @JavascriptInterface
        fun verifyAuth(phoneNumber: String) {
            setUpPhoneAuth(phoneNumber)
        }

        @JavascriptInterface
        fun isNetworkOn(): Boolean {
            return utils.isNetworkOn()
        }

        @JavascriptInterface
        fun resendOtp(phoneNumber: String) {
            setUpResend(phoneNumber)
        }

        @JavascriptInterface
        fun signInFirebase() {
            if (this@ReservasiFragment::credentialAuth.isInitialized) signInWithPhoneAuthCredential(credentialAuth)
        }

        @JavascriptInterface
        fun setOtpCredential(otp: String) {
            val credential = PhoneAuthProvider.getCredential(mVerificationId, otp)
            signInWithPhoneAuthCredential(credential)
        }

        @JavascriptInterface
        fun setVariable(name: String, value: String) {
            if (isOwnPage) sp.setSharedPreference(name, value)
        }

        @JavascriptInterface
        fun getVariable(name: String): String {
            // Pages the site does not own always receive "", whatever is stored under the name.
            return if (isOwnPage) sp.getSharedPreference(name) else ""
        }

        @JavascriptInterface
        fun logout() {
            sp.setSharedPreference("name_token", "")
            sp.setSharedPreference("value_token", "")
            intentToLogin()
        }

        @JavascriptInterface
        fun intentToTiketux() {
            openTiketux()
        }

        @JavascriptInterface
        fun openLink(url: String) {
            intentToDetail(url)
        }

        @JavascriptInterface
        fun swipeTab(position: Int) {
            (activity as LandingActivity?)?.changeTab(position)
        }

        @JavascriptInterface
        fun toggleSendLocation(isOn: Boolean, accessToken: String) {
        }
    }

    /**
     * Runs on every load path, so each call replaces both clients and registers the receiver again
     * under the same "JSReceiver" name.
     */
    private fun setWebView() {
        requireView().findViewById<WebView>(R.id.webview).addJavascriptInterface(javaScriptReceiver, "JSReceiver")
        requireView().findViewById<WebView>(R.id.webview).webChromeClient = object: WebChromeClient() {
            override fun onProgressChanged(view: WebView, newProgress: Int) {
                super.onProgressChanged(view, newProgress)
            }

            // Only one full-screen view is allowed at a time; a second request is ended at once.
            // Otherwise the view is laid over the whole decor view, the system bars are hidden and
            // the screen is locked to portrait.
            override fun onShowCustomView(view: View, callback: CustomViewCallback) {
                if (mCustomView != null) {
                    callback.onCustomViewHidden()
                    return
                }
                mCustomView = view
                mOriginalSystemUiVisibility = requireActivity().window.decorView.systemUiVisibility
                mOriginalOrientation = requireActivity().requestedOrientation
                mCustomViewCallback = callback
                val decor = requireActivity().window.decorView as FrameLayout
                decor.addView(mCustomView, FrameLayout.LayoutParams(
                        FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT))
                requireActivity().window.decorView.systemUiVisibility = (View.SYSTEM_UI_FLAG_IMMERSIVE
                        or View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                        or View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                        or View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                        or View.SYSTEM_UI_FLAG_FULLSCREEN
                        or View.SYSTEM_UI_FLAG_HIDE_NAVIGATION)
                requireActivity().requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT
            }

            // Undoes onShowCustomView with the saved UI flags and orientation; the !! on the
            // callback throws if this runs without a matching show.
            override fun onHideCustomView() {
                val decor = requireActivity().window.decorView as FrameLayout
                decor.removeView(mCustomView)
                mCustomView = null
                requireActivity().window.decorView.systemUiVisibility = mOriginalSystemUiVisibility
                requireActivity().requestedOrientation = mOriginalOrientation
                mCustomViewCallback!!.onCustomViewHidden()
                mCustomViewCallback = null
            }

            // The legacy overloads store the single-Uri callback and open a content picker whose
            // result comes back under FILECHOOSER_RESULTCODE. The first and third accept images
            // only; the second accepts any type.
            fun openFileChooser(uploadMsg: ValueCallback<Uri>) {
                mUploadMessage = uploadMsg
                val i = Intent(Intent.ACTION_GET_CONTENT)
                i.addCategory(Intent.CATEGORY_OPENABLE)
                i.type = "image/*"
                startActivityForResult(Intent.createChooser(i, "File Chooser"), FILECHOOSER_RESULTCODE)
            }

            fun openFileChooser(uploadMsg: ValueCallback<*>, acceptType: String) {
                mUploadMessage = uploadMsg as ValueCallback<Uri>
                val i = Intent(Intent.ACTION_GET_CONTENT)
                i.addCategory(Intent.CATEGORY_OPENABLE)
                i.type = "*/*"
                startActivityForResult(
                    Intent.createChooser(i, "File Browser"),
                    FILECHOOSER_RESULTCODE
                )
            }

            @RequiresApi(Build.VERSION_CODES.LOLLIPOP)
            override fun openFileChooser(
                uploadMsg: ValueCallback<Uri>,
                acceptType: String,
                capture: String
            ) {
                mUploadMessage = uploadMsg
                val i = Intent(Intent.ACTION_GET_CONTENT)
                i.addCategory(Intent.CATEGORY_OPENABLE)
                i.type = "image/*"
                startActivityForResult(
                    Intent.createChooser(i, "File Chooser"),
                    FILECHOOSER_RESULTCODE
                )
            }

            // Any callback still pending is answered with null before the new one is stored. The
            // chooser offers the gallery as its main intent and adds camera capture only when a
            // camera app exists and a temp file could be created. Returning true means
            // onActivityResult will answer the callback.
            override fun onShowFileChooser(
                webView: WebView?,
                filePathCallback: ValueCallback<Array<Uri>>,
                fileChooserParams: FileChooserParams
            ): Boolean {
                Debug.e("on Show file chooser", "hello")
                // Double check that we don't have any existing callbacks
                uploadMessage?.onReceiveValue(null)
                uploadMessage = filePathCallback

                // Set up the intent to get an existing image
                val galleryIntent = Intent(Intent.ACTION_GET_CONTENT)
                galleryIntent.addCategory(Intent.CATEGORY_OPENABLE)
                galleryIntent.type = "image/*"

                // Set up the intent to take a photo with the camera
                var callCameraIntent: Intent? = Intent(MediaStore.ACTION_IMAGE_CAPTURE)
                if (callCameraIntent!!.resolveActivity(requireActivity().packageManager) != null) {
                    photoFile = null
                    try {
                        photoFile = createImageFile()
                        callCameraIntent.putExtra("PhotoPath", mCameraPhotoPath)
                    } catch (ex: IOException) {
                        Debug.e("TAG", "Unable to create Image File", ex)
                    }
                    if (photoFile != null) {
                        // The "file:" prefix makes Uri.parse in onActivityResult produce a file
                        // Uri for the captured photo.
                        mCameraPhotoPath = "file:${photoFile!!.absolutePath}"
                        callCameraIntent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(photoFile))
                    } else {
                        // Without a target file the camera option is dropped, so the chooser
                        // offers only the gallery.
                        callCameraIntent = null
                    }
                }

                // Set up the intents for the Intent chooser
                val chooserIntent = Intent(Intent.ACTION_CHOOSER)
                chooserIntent.putExtra(
                    Intent.EXTRA_INTENT,
                    galleryIntent
                )
                chooserIntent.putExtra(
                    Intent.EXTRA_TITLE,
                    "Image Chooser"
                )
                chooserIntent.putExtra(
                    Intent.EXTRA_INITIAL_INTENTS,
                    if (callCameraIntent != null) arrayOf(callCameraIntent) else arrayOf()
                )
                startActivityForResult(chooserIntent, REQUEST_SELECT_FILE)
                return true
            }
        }
        requireView().findViewById<WebView>(R.id.webview).webViewClient = object : WebViewClient() {
            // Decides isOwnPage for the URL now loading, before any script runs. It tells the page
            // the platform name, and only on an own page with a stored login token does it put
            // that token into localStorage and turn off pull-to-refresh.
            override fun onPageStarted(view: WebView, url: String, favicon: Bitmap?) {
                super.onPageStarted(view, url, favicon)
                isEverLoaded = true
                isOwnPage = sp.isOwnUrl(url)
                requireView().findViewById<RelativeLayout>(R.id.rlError)?.visibility = View.GONE
                if (!isRefreshing)
                    requireView().findViewById<RelativeLayout>(R.id.rl_dim_progress)?.visibility = View.VISIBLE
                // Calls the page's global appCallback; the same call is repeated in
                // onPageFinished, after the page's scripts have loaded.
                requireView().findViewById<WebView>(R.id.webview).loadUrl("javascript:" +
                        "appCallback(\"systemName\", {\n" +
                        "    status: true,\n" +
                        "    systemName: \"Android\"\n" +
                        "});")
                if (isOwnPage && sp.getSharedPreference("token_login").isNotEmpty()) {
                    val js = "localStorage.setItem('customer_token', '" + sp.getSharedPreference("token_login") + "');"
                        requireView().findViewById<WebView>(R.id.webview)?.loadUrl("javascript:$js")
                    requireView().findViewById<SwipeRefreshLayout>(R.id.swipeRefreshLayout)?.isEnabled = false
                }
            }

            // The WebView is revealed only if no error was recorded since the last load started;
            // the overlay and refresh state are always reset.
            override fun onPageFinished(view: WebView, url: String) {
                super.onPageFinished(view, url)
                if (isWebViewSucceed)
                    requireView().findViewById<WebView>(R.id.webview)?.visibility = View.VISIBLE
                requireView().findViewById<RelativeLayout>(R.id.rl_dim_progress)?.visibility = View.GONE
                isRefreshing = false
                requireView().findViewById<SwipeRefreshLayout>(R.id.swipeRefreshLayout)?.isRefreshing = false
                Debug.e("shared", sp.getSharedPreference("token_login"))
                requireView().findViewById<WebView>(R.id.webview).loadUrl("javascript:" +
                        "appCallback(\"systemName\", {\n" +
                        "    status: true,\n" +
                        "    systemName: \"Android\"\n" +
                        "});"
                )
                // While a login token is stored, pull-to-refresh stays off, so a swipe cannot
                // reload the page.
                if (sp.getSharedPreference("token_login").isNotEmpty()) {
                    requireView().findViewById<SwipeRefreshLayout>(R.id.swipeRefreshLayout)?.isEnabled = false
                }
            }

            // Records the failure so that a later onPageFinished keeps the WebView hidden, and
            // shows the error panel right away.
            override fun onReceivedError(view: WebView, errorCode: Int, description: String,
                                         failingUrl: String) {
                requireView().findViewById<SwipeRefreshLayout>(R.id.swipeRefreshLayout)?.isRefreshing = false
                isWebViewSucceed = false
                Debug.e("error", "$errorCode - $description - $failingUrl")
                hideWebView(true)
            }

            // Matches by substring anywhere in the URL, in the order written. Matching URLs go to
            // an external app, with a store-page fallback if the launch fails; all other URLs load
            // in this same WebView. Every branch returns true, so the WebView never loads a URL by
            // itself.
            override fun shouldOverrideUrlLoading(view: WebView, url: String): Boolean {
                isEverLoaded = true
                Debug.e("url override", url)
                if (!isRefreshing)
                    requireView().findViewById<RelativeLayout>(R.id.rl_dim_progress)?.visibility = View.VISIBLE
                if (url.contains("gojek://")) {
                    try {
                        val browserIntent = Intent(Intent.ACTION_VIEW)
                        browserIntent.data = Uri.parse(url)
                        startActivity(browserIntent)
                    } catch (e: Exception) {
                        launchPlayStore("com.gojek.app")
                    }
                    // No page load follows an external launch, so the WebView and overlay are
                    // restored here rather than in onPageFinished.
                    requireView().findViewById<WebView>(R.id.webview)?.visibility = View.VISIBLE
                    requireView().findViewById<RelativeLayout>(R.id.rl_dim_progress)?.visibility = View.GONE
                    return true
                } else if(url.contains("https://www.google.com/maps/place/")) {
                    try {
                        val intent = Intent(Intent.ACTION_VIEW, Uri.parse(url))
                        startActivity(intent)
                    } catch (e: Exception) {
                        launchPlayStore("com.google.android.apps.maps")
                    }
                    requireView().findViewById<WebView>(R.id.webview)?.visibility = View.VISIBLE
                    requireView().findViewById<RelativeLayout>(R.id.rl_dim_progress)?.visibility = View.GONE
                    return true
                } else if (url.contains("https://api.whatsapp.com/send")) {
                    try {
                        val intent = Intent(Intent.ACTION_VIEW, Uri.parse(url))
                        startActivity(intent)
                    } catch (e: Exception) {
                        launchPlayStore("com.whatsapp")
                    }
                    requireView().findViewById<WebView>(R.id.webview)?.visibility = View.VISIBLE
                    requireView().findViewById<RelativeLayout>(R.id.rl_dim_progress)?.visibility = View.GONE
                    return true
                } else if(url.contains("shopeeid://")) {
                    try {
                        val intent = Intent(Intent.ACTION_VIEW, Uri.parse(url))
                        startActivity(intent)
                    } catch (e: Exception) {
                        launchPlayStore("com.shopee.id")
                    }
                    requireView().findViewById<WebView>(R.id.webview)?.visibility = View.VISIBLE
                    requireView().findViewById<RelativeLayout>(R.id.rl_dim_progress)?.visibility = View.GONE
                    return true
                } else if(url.contains("https://wsa.wallet.airpay.co.id/")) {
                    try {
                        val intent = Intent(Intent.ACTION_VIEW, Uri.parse(url))
                        startActivity(intent)
                    } catch (e: Exception) {
                        // This branch has no store fallback; it only shows a fixed toast.
                        utils.longToast("Apps tidak terinstall")
                    }
                    requireView().findViewById<WebView>(R.id.webview)?.visibility = View.VISIBLE
                    requireView().findViewById<RelativeLayout>(R.id.rl_dim_progress)?.visibility = View.GONE
                    return true
                } else if(url.contains("market://")) {
                    try {
                        val browserIntent = Intent(Intent.ACTION_VIEW)
                        browserIntent.data = Uri.parse(url)
                        startActivity(browserIntent)
                    } catch (e: Exception) {}
                    requireView().findViewById<WebView>(R.id.webview)?.visibility = View.VISIBLE
                    requireView().findViewById<RelativeLayout>(R.id.rl_dim_progress)?.visibility = View.GONE
                    return true
                } else {
                    // Loading here makes onPageStarted recompute isOwnPage for the new URL.
                    requireView().findViewById<WebView>(R.id.webview)?.loadUrl(url)
                    return true
                }
            }
        }
    }

    /**
     * Hides the WebView and every spinner; the error panel appears only when isError is true, and
     * every caller here passes true.
     */
    fun hideWebView(isError: Boolean) {
        Debug.e("WEBVIEW", "HIDE")
        requireView().findViewById<WebView>(R.id.webview)?.visibility = View.GONE
        requireView().findViewById<ProgressBar>(R.id.progress_circular)?.visibility = View.GONE
        requireView().findViewById<RelativeLayout>(R.id.rl_dim_progress)?.visibility = View.GONE
        if (isError)
            requireView().findViewById<RelativeLayout>(R.id.rlError)?.visibility = View.VISIBLE
        requireView().findViewById<SwipeRefreshLayout>(R.id.swipeRefreshLayout)?.isRefreshing = false
    }

    /**
     * CLEAR_TOP plus finishing the host activity means Back does not return to this screen after
     * logout.
     */
    private fun intentToLogin() {
        val intent = Intent(activity, LoginActivity::class.java).apply {
            flags = Intent.FLAG_ACTIVITY_CLEAR_TOP
        }
        startActivity(intent)
        activity?.finish()
    }

    private fun intentToDetail(url: String) {
        val intent = Intent(activity, DetailActivity::class.java)
        intent.putExtra("url_detail", url)
        startActivity(intent)
    }

    /**
     * Both failure branches show the same exception text; success shows the user object returned
     * by the sign-in task. mAuth must already have been set by setCallback or setCallbackResend.
     */
    fun signInWithPhoneAuthCredential(credential: PhoneAuthCredential) {
        mAuth.signInWithCredential(credential)
            .addOnCompleteListener(requireActivity()) { task ->
                if (task.isSuccessful) {
                    Debug.e("TAG", "signInWithCredential:success")
                    val user = task.result!!.user
                    utils.longSnackbar(requireView().findViewById<RelativeLayout>(R.id.root_layout), "signInWithCredential:success : $user")
                } else {
                    Debug.e("TAG", "signInWithCredential:failure ${task.exception}")
                    if (task.exception is FirebaseAuthInvalidCredentialsException) {
                        utils.longSnackbar(requireView().findViewById<RelativeLayout>(R.id.root_layout), "${task.exception}")
                    } else {
                        utils.longSnackbar(requireView().findViewById<RelativeLayout>(R.id.root_layout), "${task.exception}")
                    }
                }
            }
    }

    /**
     * A fix counts only when both coordinates are nonzero; then it is stored as text under
     * "latitude" and "longitude". Otherwise the stored or retried location is used.
     */
    fun getLatLng() {
        mGpsTracker = GPSTracker(requireActivity())
        if (mGpsTracker!!.canGetLocation()) {
            latitude = mGpsTracker!!.latitudes
            longitude = mGpsTracker!!.longitudes
            if (latitude != 0.0 && longitude != 0.0) {
                sp.setSharedPreference("latitude", "$latitude")
                sp.setSharedPreference("longitude", "$longitude")
            } else {
                getLastKnownLocation()
            }
        } else {
            getLastKnownLocation()
        }
    }

    fun getLastKnownLocation() {
        if (sp.getSharedPreference("latitude") != "") {
            latitude = sp.getSharedPreference("latitude").toDouble()
            longitude = sp.getSharedPreference("longitude").toDoubleOrNull() ?: longitude
        } else {
            compositeDisposable.add(Completable.timer(3, TimeUnit.SECONDS, AndroidSchedulers.mainThread())
                .subscribe {
                    getLatLng()
                })
        }
    }

    /**
     * The previous client is disconnected before a new one is built. A high-accuracy request is
     * checked against the device settings; when a resolution is required, the system dialog starts
     * on the activity with code 1000, so its result reaches the activity's onActivityResult.
     */
    fun setGPS() {
        if (::googleApiClient.isInitialized) googleApiClient.disconnect()
        googleApiClient = GoogleApiClient.Builder(requireActivity())
            .addApi(LocationServices.API)
            .addConnectionCallbacks(this)
            .addOnConnectionFailedListener(this).build()
        googleApiClient.connect()
        val locationRequest = LocationRequest.create()
        locationRequest.priority = LocationRequest.PRIORITY_HIGH_ACCURACY
        // The interval is 30 * 1000 = 30,000 ms, and the fastest interval below it is 5,000 ms.
        locationRequest.interval = (30 * 1000).toLong()
        locationRequest.fastestInterval = (5 * 1000).toLong()
        val builder = LocationSettingsRequest.Builder().addLocationRequest(locationRequest)
        builder.setAlwaysShow(true)
        val result: PendingResult<LocationSettingsResult> =
            LocationServices.SettingsApi.checkLocationSettings(googleApiClient, builder.build())
        result.setResultCallback { result ->
            val status = result.status
            when (status.statusCode) {
                LocationSettingsStatusCodes.SUCCESS -> Debug.e("success", "success")
                LocationSettingsStatusCodes.RESOLUTION_REQUIRED -> {
                    Debug.e("resolution required", "resolution required")
                    try {
                        status.startResolutionForResult(requireActivity(), 1000)
                    } catch (e: IntentSender.SendIntentException) {
                    }
                }
                LocationSettingsStatusCodes.SETTINGS_CHANGE_UNAVAILABLE -> Debug.e("unavailable",
                    "unavailable")
            }
        }
    }

    /**
     * A swipe reloads the reservation URL; onPageFinished, or hideWebView on error, stops the
     * spinner.
     */
    override fun onRefresh() {
        loadUrl()
    }

    /**
     * Called from the JavaScript thread, so the overlay change is posted to the UI thread.
     * setCallback must run before sendPhoneAuth, because it assigns the mAuth and mCallbacks that
     * the request uses.
     */
    fun setUpPhoneAuth(phoneNumber: String) {
        requireActivity().runOnUiThread {
            requireView().findViewById<RelativeLayout>(R.id.rl_dim_progress)?.visibility = View.VISIBLE
        }
        setCallback(phoneNumber)
        sendPhoneAuth(mAuth, phoneNumber)
    }

    /**
     * Each call builds a new verification request with a 60-second timeout for automatic code
     * detection; its result goes to the current mCallbacks.
     */
    fun sendPhoneAuth(mAuth: FirebaseAuth, phoneNumber: String) {
        val options = PhoneAuthOptions.newBuilder(mAuth)
            .setPhoneNumber(phoneNumber)       // Phone number to verify
            .setTimeout(60L, TimeUnit.SECONDS) // Timeout and unit
            .setActivity(requireActivity())                 // Activity (for callback binding)
            .setCallbacks(mCallbacks)          // OnVerificationStateChangedCallbacks
            .build()
        PhoneAuthProvider.verifyPhoneNumber(options)
    }

    /**
     * Replaces mAuth and the callbacks before each new request. Automatic verification only stores
     * the credential for signInFirebase; sending a code stores the id and resend token for
     * setOtpCredential and setUpResend.
     */
    fun setCallback(phoneNumber: String) {
        mAuth = FirebaseAuth.getInstance()
        mCallbacks = object : PhoneAuthProvider.OnVerificationStateChangedCallbacks() {
            override fun onVerificationCompleted(credential: PhoneAuthCredential) {
                // This callback will be invoked in two situations:
                // 1 - Instant verification. In some cases the phone number can be instantly
                //     verified without needing to send or enter a verification code.
                // 2 - Auto-retrieval. On some devices Google Play services can automatically
                //     detect the incoming verification SMS and perform verification without
                //     user action.
                requireActivity().runOnUiThread {
                    requireView().findViewById<RelativeLayout>(R.id.rl_dim_progress).visibility = View.GONE
                }
                credentialAuth = credential
                Debug.e("auth", "onVerificationCompleted")
            }

            override fun onVerificationFailed(e: FirebaseException) {
                // This callback shows the snackbar before posting the overlay hide; the resend
                // version does the same two steps in the opposite order.
                utils.longSnackbar(requireView().findViewById<RelativeLayout>(R.id.root_layout), "Verification failed")
                requireActivity().runOnUiThread {
                    requireView().findViewById<RelativeLayout>(R.id.rl_dim_progress)?.visibility = View.GONE
                }
            }

            override fun onCodeSent(
                verificationId: String,
                token: PhoneAuthProvider.ForceResendingToken
            ) {
                requireActivity().runOnUiThread {
                    requireView().findViewById<RelativeLayout>(R.id.rl_dim_progress)?.visibility = View.GONE
                }
                mVerificationId = verificationId
                mResendToken = token
            }
        }
    }

    /**
     * Reuses the stored resend token when an earlier code was sent; otherwise it starts a fresh
     * verification with the mAuth that setCallbackResend has just assigned.
     */
    fun setUpResend(phoneNumber: String) {
        requireActivity().runOnUiThread {
            requireView().findViewById<RelativeLayout>(R.id.rl_dim_progress)?.visibility = View.VISIBLE
        }
        setCallbackResend()
        if (::mResendToken.isInitialized) resendVerification(phoneNumber, mResendToken) else sendPhoneAuth(mAuth, phoneNumber)
    }

    /**
     * Same request as sendPhoneAuth, plus the force-resending token, which sends the code again
     * for the same number.
     */
    fun resendVerification(
        phoneNumber: String,
        resendingToken: PhoneAuthProvider.ForceResendingToken
    ) {
        val options = PhoneAuthOptions.newBuilder(FirebaseAuth.getInstance())
            .setActivity(requireActivity())
            .setPhoneNumber(phoneNumber)
            .setTimeout(60L, TimeUnit.SECONDS)
            .setCallbacks(mCallbacks)
            .setForceResendingToken(resendingToken)
            .build()
        PhoneAuthProvider.verifyPhoneNumber(options)
    }

    /**
     * Mirrors setCallback, but logs nothing when verification completes.
     */
    fun setCallbackResend() {
        mAuth = FirebaseAuth.getInstance()
        mCallbacks = object: PhoneAuthProvider.OnVerificationStateChangedCallbacks() {
            override fun onVerificationCompleted(credential: PhoneAuthCredential) {
                requireActivity().runOnUiThread {
                    requireView().findViewById<RelativeLayout>(R.id.rl_dim_progress).visibility = View.GONE
                }
                credentialAuth = credential
            }

            override fun onVerificationFailed(e: FirebaseException) {
                requireActivity().runOnUiThread {
                    requireView().findViewById<RelativeLayout>(R.id.rl_dim_progress).visibility = View.GONE
                }
                utils.longSnackbar(requireView().findViewById<RelativeLayout>(R.id.root_layout), "Verification failed")
            }

            override fun onCodeSent(
                verificationId: String,
                token: PhoneAuthProvider.ForceResendingToken
            ) {
                requireActivity().runOnUiThread {
                    requireView().findViewById<RelativeLayout>(R.id.rl_dim_progress)?.visibility = View.GONE
                }
                mVerificationId = verificationId
                mResendToken = token
            }
        }
    }

    /**
     * These are empty; the client is used only for the location-settings check in setGPS.
     */
    override fun onConnected(connectionHint: Bundle?) {}
    override fun onConnectionSuspended(cause: Int) {}
    override fun onConnectionFailed(result: ConnectionResult) {}

    /**
     * The prefix combines "JPEG_" with the current time in yyyyMMdd_HHmmss form. createTempFile
     * adds a unique part before ".jpg" in the public Pictures folder, and throws IOException when
     * the file cannot be created there.
     */
    @Throws(IOException::class)
    fun createImageFile(): File {
        val timeStamp: String = SimpleDateFormat("yyyyMMdd_HHmmss").format(Date())
        val imageFileName = "JPEG_" + timeStamp + "_"
        return File.createTempFile(
            imageFileName,  /* prefix */
            ".jpg",  /* suffix */
            Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES)  /* directory */
        )
    }

    /**
     * Requires write permission, otherwise it only shows a toast. It writes a quality-90 JPEG
     * named "Image-<name>.jpg" into "kurir-foto-drop" under the external storage root, replacing
     * any file with the same name; callers pass the current time in milliseconds, so a name of
     * "1700" gives "Image-1700.jpg". A write failure is only printed, and the scan is still
     * requested.
     */
    fun saveImageBitmap(image_bitmap: Bitmap, image_name: String) {
        var fullPath = Environment.getExternalStorageDirectory().toString()
        if (permissionUtils.hasPermissions(requireActivity(), Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
            val dir =  File(fullPath, "/kurir-foto-drop")
            dir.mkdirs()
            val fileName: String =  "Image-" + image_name  + ".jpg"
            val imageFile = File(dir, fileName)
            if (imageFile.exists()) {
                imageFile.delete()
            }
            try {
                imageFile.createNewFile()
                FileOutputStream(imageFile).use { fout ->
                    image_bitmap.compress(Bitmap.CompressFormat.JPEG, 90, fout)
                    fout.flush()
                }
            } catch (e: Exception) {
                e.printStackTrace()
            }
            // Asks the media scanner to index the saved file so gallery apps can list it.
            MediaScannerConnection.scanFile(requireActivity(),  arrayOf(imageFile.toString()),
                arrayOf(imageFile.name), null)
        } else {
            utils.shortToast("Storage permission disabled, Photo not saved to local storage")
        }
    }

    /**
     * Dispatches on request code. The file-chooser paths must answer their pending callback, with
     * a result or null, and then clear it; the scan path forwards text to the page.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        if (requestCode == REQUEST_SELECT_FILE) {
            if (resultCode == Activity.RESULT_OK) {
                if (uploadMessage == null) {
                    return
                }
                var results: Array<Uri>
                // A gallery pick returns a data string; a camera capture written to EXTRA_OUTPUT
                // usually returns none, so the stored "file:" camera path is used instead.
                if (data?.dataString!=null)
                    results = arrayOf(Uri.parse(data.dataString))
                else results = arrayOf(Uri.parse(mCameraPhotoPath))

                // The page receives its result before the local copy is saved, so a failure while
                // saving does not block the upload.
                uploadMessage!!.onReceiveValue(results)

                val imageBitmap: Bitmap
                if (data?.data != null) {
                    // For a gallery pick, the bitmap is loaded through the content resolver and
                    // saved under the current time in milliseconds.
                    imageBitmap = MediaStore.Images.Media.getBitmap(requireActivity().contentResolver, data.data)
                    saveImageBitmap(imageBitmap, System.currentTimeMillis().toString())
                } else if (mCameraPhotoPath.isNotEmpty()) {
                    // For a capture, the photo is decoded from the temp file only if that file
                    // still exists.
                    if (photoFile?.exists() == true) {
                        try {
                            val options = BitmapFactory.Options()
                            imageBitmap = BitmapFactory.decodeFile(photoFile!!.absolutePath, options)
                            saveImageBitmap(imageBitmap, System.currentTimeMillis().toString())
                        } catch (ex: Exception) {
                            ex.printStackTrace()
                        }
                    } else {
                        Debug.e("not", "exist")
                    }
                }
                uploadMessage = null
            } else {
                // When the user cancels, the page's input gets null so it can open the chooser
                // again.
                uploadMessage!!.onReceiveValue(null)
                uploadMessage = null
            }
        } else if (requestCode == FILECHOOSER_RESULTCODE) {
            // The legacy callback gets the picked Uri on success, otherwise null.
            mUploadMessage?.onReceiveValue(if (resultCode == Activity.RESULT_OK) data?.data else null)
            mUploadMessage = null
        } else if (requestCode == 1000 && resultCode == Activity.RESULT_OK && data != null) {
            val result = data.getStringExtra("result")

        } else if (requestCode == RESULT_SCANNER && resultCode == Activity.RESULT_OK) {
            // A missing extra turns into the text "null" through toString, so the page receives
            // the string "null".
            val scannedData = data?.getStringExtra("result")
            // Quote the scanned text as a JS string literal so it cannot break out of the call
            requireView().findViewById<WebView>(R.id.webview).evaluateJavascript(
                "javascript: receiverScan(${JSONObject.quote(scannedData.toString())})", null)
        }
    }

    /**
     * Disposing the timers stops the location retry loop; the client from setGPS is disconnected
     * if one was built.
     */
    override fun onDestroy() {
        if (!compositeDisposable.isDisposed) compositeDisposable.dispose()
        if (::googleApiClient.isInitialized) googleApiClient.disconnect()
        super.onDestroy()
    }

    /**
     * Opens the app with this package if a launch intent exists; otherwise it opens the package's
     * store page over https.
     */
    fun openTiketux() {
        var launchIntent: Intent? = null
        try {
            launchIntent = this.requireActivity().packageManager
                .getLaunchIntentForPackage("com.veltanix.android.tiketux")
        } catch (e: Exception) {
            e.printStackTrace()
        }

        if (launchIntent == null) {
            startActivity(Intent(Intent.ACTION_VIEW).setData(Uri.parse("https://play.google" +
                    ".com/store/apps/details?id=com.veltanix.android.tiketux")))
        } else {
            startActivity(launchIntent)
        }
    }

    /**
     * The market: scheme is tried first; if no app handles it, the same listing opens over https.
     */
    fun launchPlayStore(packageName: String) {
        try {
            val intent = Intent(Intent.ACTION_VIEW)
            intent.data = Uri.parse("market://details?id=$packageName")
            startActivity(intent)
        } catch (e: ActivityNotFoundException) {
            startActivity(
                Intent(
                    Intent.ACTION_VIEW,
                    Uri.parse("https://play.google.com/store/apps/details?id=$packageName")
                ))
        }
    }
}
