/*
 * Shows the account screen as a web view, and the page talks to the app through a JavaScript
 * bridge. onViewCreated sets up the web view and shows the dim progress overlay, installs the
 * clients through setWebView, then starts setupFirebaseConfig. setupFirebaseConfig copies the
 * remote-config URLs into shared preferences, and once fetchAndActivate completes it loads the
 * settings URL with the stored token name and value appended. The WebViewClient hides the view
 * while a page loads, writes the login token into localStorage only for own-host pages, hands
 * known external links to other apps and shows the error panel on failure. JavaScriptReceiver
 * gives the page toasts, permission checks, the GPS settings prompt, phone-OTP sign-in and
 * preference access; picked files and camera shots come back through onActivityResult.
 */
package com.veltanix.android.jackalholiday.ui.home

import android.Manifest
import android.annotation.SuppressLint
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

import androidx.fragment.app.Fragment
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout

import com.google.android.gms.common.ConnectionResult
import com.google.android.gms.common.api.GoogleApiClient
import com.google.android.gms.location.LocationRequest
import com.google.android.gms.location.LocationServices
import com.google.android.gms.location.LocationSettingsRequest
import com.google.android.gms.location.LocationSettingsStatusCodes
import com.google.android.gms.tasks.OnCompleteListener
import com.google.firebase.FirebaseException
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.auth.FirebaseAuthInvalidCredentialsException
import com.google.firebase.auth.PhoneAuthCredential
import com.google.firebase.auth.PhoneAuthOptions
import com.google.firebase.auth.PhoneAuthProvider
import com.google.firebase.auth.PhoneAuthProvider.ForceResendingToken
import com.google.firebase.auth.PhoneAuthProvider.OnVerificationStateChangedCallbacks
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
 * Implements the swipe-refresh listener so that a pull calls onRefresh. It also implements the
 * GoogleApiClient callbacks so that setGPS can pass this fragment as the listener; those callbacks
 * do nothing.
 */
class AkunFragment : Fragment(), SwipeRefreshLayout.OnRefreshListener, GoogleApiClient.OnConnectionFailedListener,
    GoogleApiClient.ConnectionCallbacks {

    /**
     * Holds the three-second retry timers that getLastKnownLocation schedules. onDestroy disposes
     * them so that a pending retry cannot call getLatLng after the fragment is gone.
     */
    private val compositeDisposable = CompositeDisposable()
    /**
     * Koin's inject() is lazy, so each dependency is resolved on its first access rather than at
     * construction.
     */
    val utils: Utils by inject()
    val sp: SharedPreferenceUtils by inject()
    val permissionUtils: PermissionUtils by inject()

    /**
     * Upload callback for the older openFileChooser overloads. It is set before the chooser
     * starts, then answered and cleared in onActivityResult under FILECHOOSER_RESULTCODE.
     */
    var mUploadMessage: ValueCallback<Uri>? = null
    /**
     * Upload callback for onShowFileChooser. A previous one still pending is answered with null
     * before it is replaced, and onActivityResult clears it after REQUEST_SELECT_FILE.
     */
    var uploadMessage: ValueCallback<Array<Uri>>? = null
    /**
     * onReceivedError sets this to false, and onPageFinished only makes the web view visible while
     * it is true, so a failed load stays hidden behind the error panel. Every load or reload entry
     * point sets it back to true.
     */
    var isWebViewSucceed = true
    var baseUrlWebview = ""
    var baseUrlApi = ""
    /**
     * Set by onPageStarted and shouldOverrideUrlLoading. reloadWebView uses it to choose between
     * reload() of the current page and a fresh setWebView() when nothing has loaded yet.
     */
    var isEverLoaded = false
    // Whether the page in the web view is on the site's own host; only such a page gets the token
    // and the stored preferences.
    @Volatile var isOwnPage = false
    /**
     * Verification id delivered by onCodeSent. setOtpCredential pairs it with the code typed on
     * the page, and it stays empty until a code has been sent.
     */
    var mVerificationId: String = ""
    /**
     * Request code for the one-Uri file choosers opened by the openFileChooser overloads.
     */
    val FILECHOOSER_RESULTCODE = 5
    /**
     * Request code for the chooser opened by onShowFileChooser, whose answer is an array of Uris.
     */
    val REQUEST_SELECT_FILE = 100
    val REQUEST_ID_MULTIPLE_PERMISSIONS = 51

    /**
     * When true, onPageStarted and shouldOverrideUrlLoading skip the dim overlay so that only the
     * refresh spinner shows. onPageFinished resets it to false.
     */
    var isRefreshing = false
    var appVersion = 0
    var isForceupdate = 0

    /**
     * onActivityResult routes request code 51 to the scanner branch, which hands the "result"
     * extra to the page's receiverScan function.
     */
    val RESULT_SCANNER = 51

    /**
     * getLatLng fills these from GPSTracker, or getLastKnownLocation fills them from stored
     * preferences. A reading of 0.0 for both is treated as no fix.
     */
    var latitude = 0.0
    var longitude = 0.0

    /**
     * Created in onViewCreated before setWebView registers it with the web view. It is lateinit,
     * so setWebView must not run before that assignment.
     */
    lateinit var javaScriptReceiver: JavaScriptReceiver

    var baseUrl = ""

    // Firebase
    lateinit var mAuth: FirebaseAuth
    /**
     * Stored by onCodeSent. setUpResend checks isInitialized to choose between a forced resend and
     * a first send.
     */
    lateinit var mResendToken: PhoneAuthProvider.ForceResendingToken
    /**
     * Only set when verification completes automatically. signInFirebase checks isInitialized
     * before using it.
     */
    lateinit var credentialAuth: PhoneAuthCredential
    /**
     * Replaced on every verify and every resend. sendPhoneAuth and resendVerification build their
     * options with whichever set of callbacks was assigned last.
     */
    lateinit var mCallbacks: OnVerificationStateChangedCallbacks

    // Location settings
    lateinit var googleApiClient: GoogleApiClient

    // GPS
    var mGpsTracker: GPSTracker? = null

    /**
     * Full-screen video state. onShowCustomView saves the view, callback, UI flags and orientation
     * here, and onHideCustomView restores them and clears the fields.
     */
    var mCustomView: View? = null
    var mCustomViewCallback: WebChromeClient.CustomViewCallback? = null
    var mOriginalSystemUiVisibility: Int = 0
    var mOriginalOrientation: Int = 0
    /**
     * Holds "file:" plus the absolute path of the last camera temp file. onActivityResult parses
     * it into a Uri when the result carries no data string.
     */
    var mCameraPhotoPath = ""
    var photoFile: File? = null
    /**
     * These are filled from remote config and mirrored into preferences under url_* keys. loadUrl
     * reads url_setting from preferences, not from these fields.
     */
    var urlLogout = ""
    var urlSetting = ""
    var urlInbox = ""
    var urlHistory = ""
    var urlReservation = ""
    var urlHome = ""
    var urlLogin = ""
    lateinit var mFirebaseRemoteConfig: FirebaseRemoteConfig

    /**
     * Inflates fragment_home. Every findViewById lookup in this class uses ids from that layout.
     */
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        // Inflate the layout for this fragment
        return inflater.inflate(R.layout.fragment_home,container,false)
    }

    /**
     * Order matters here: javaScriptReceiver must exist before setWebView registers it. The web
     * view stays hidden behind the dim overlay until onPageFinished shows it.
     */
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

            // webview initiation
            val settings = requireView().findViewById<WebView>(R.id.webview).settings
            // JavaScript must be on for the JSReceiver bridge and for the javascript: URLs that
            // onPageStarted and onPageFinished inject.
            settings.javaScriptEnabled = true
            // DOM storage gives the page the localStorage that onPageStarted writes customer_token
            // into.
            settings.domStorageEnabled = true
            settings.setAppCacheEnabled(true)
            // The page is laid out at the width its viewport asks for, then zoomed out so it fits
            // the screen.
            settings.useWideViewPort = true
            settings.loadWithOverviewMode = true
            settings.allowFileAccess = true
            // Limits the application cache to 8 × 1024 × 1024 = 8,388,608 bytes.
            settings.setAppCacheMaxSize(8L * 1024 * 1024)
            val path = activity?.cacheDir?.absolutePath
            settings.setAppCachePath(path)
            // Pull-to-refresh goes to onRefresh, which reloads the settings URL rather than the
            // current page.
            requireView().findViewById<SwipeRefreshLayout>(R.id.swipeRefreshLayout).setOnRefreshListener(this)
            requireView().findViewById<SwipeRefreshLayout>(R.id.swipeRefreshLayout).setColorSchemeResources(R.color.colorPrimary)

            javaScriptReceiver = JavaScriptReceiver(requireContext())
            // The overlay shows and the web view stays hidden until the first onPageFinished makes
            // it visible.
            requireView().findViewById<RelativeLayout>(R.id.rl_dim_progress).visibility = View.VISIBLE
            requireView().findViewById<WebView>(R.id.webview).visibility = View.GONE

            // setWebView runs here and again in the firebaseFetch listener. Each call replaces the
            // clients, so the later one wins.
            setWebView()

            // The first page load does not happen here; it waits for the fetch listener inside
            // setupFirebaseConfig.
            setupFirebaseConfig()

    }


    /**
     * getString reads the currently active config values, falling back to the registered defaults,
     * so the url_* preferences hold something before the network fetch finishes. A minimum fetch
     * interval of 100 seconds means a fetch within 100 s of the last one is served from the cached
     * values.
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

        sp.setSharedPreference("url_logout", urlLogout)
        sp.setSharedPreference("url_setting", urlSetting)
        sp.setSharedPreference("url_inbox", urlInbox)
        sp.setSharedPreference("url_history", urlHistory)
        sp.setSharedPreference("url_reservation", urlReservation)
        sp.setSharedPreference("url_home", urlHome)
        sp.setSharedPreference("url_login", urlLogin)

        Debug.e("baseurlWebview1", baseUrlWebview)

        // The listener registered here performs the first loadUrl, whether or not the fetch
        // succeeds.
        firebaseFetch()

        // The reload button on the error panel reruns loadUrl and starts the refresh spinner.
        // onPageFinished, onReceivedError or hideWebView stops that spinner again.
        requireView().findViewById<TextView>(R.id.btn_reload).setOnClickListener {
            loadUrl()
            requireView().findViewById<SwipeRefreshLayout>(R.id.swipeRefreshLayout).setRefreshing(true)
        }
    }

    /**
     * Unlike reloadWebView, this always reinstalls the clients and loads the settings URL from
     * scratch. When offline it shows a snackbar and the error panel instead.
     */
    fun reloadWebViewCustomize(showProgress: Boolean) {
        isWebViewSucceed = true
        if (utils.isNetworkOn()) {
            if (showProgress) {
                requireView().findViewById<ProgressBar>(R.id.progress_circular_dim).visibility = View.VISIBLE
            }
            setWebView()
            loadUrl()
            Debug.e("WEBVIEW", "loaded2")
            Debug.e("WEBVIEW", "RELOAD")
        } else {
            utils.longSnackbar(requireView().findViewById(R.id.root_layout), getString(R.string.no_connection))
            hideWebView(true)
            Debug.e("WEBVIEW", "No Connection")
        }
    }

    /**
     * Both branches do the same thing: reinstall the clients, load the settings URL and, when
     * logged in, request the FCM token. A failed fetch only means the cached or default URLs are
     * used. Because the listener is bound to the activity, it is removed if the activity stops
     * first.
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
                    // A non-empty token_login is what this class treats as a logged-in user.
                    if (sp.getSharedPreference("token_login").isNotEmpty()) {
                        retreiveFcmId()
                    }
                } else {
                    Debug.e("Tag", "Config params failed")

                    setWebView()
                    loadUrl()
                    if (sp.getSharedPreference("token_login").isNotEmpty()) {
                        retreiveFcmId()
                    }
                }
            }
    }

    /**
     * Requests the FCM registration token asynchronously. On failure it logs the exception and
     * returns; on success the token is only logged.
     */
    private fun retreiveFcmId() {

        FirebaseMessaging.getInstance().token.addOnCompleteListener(OnCompleteListener { task ->
            if (!task.isSuccessful) {
                Debug.e("TAG", "Fetching FCM registration token failed " + task.exception)
                return@OnCompleteListener
            }

            // Get new FCM registration token
            val token = task.result

            Debug.e("TAG", token)
        })
    }

    /**
     * Builds the URL as url_setting + "&" + name_token + "=" + value_token, all read from
     * preferences when the delayed task runs. For example, "S?a=1", "t" and "abc" give
     * "S?a=1&t=abc"; after logout, which empties both token values, the same base gives "S?a=1&=".
     */
    private fun loadUrl() {
        this@AkunFragment.run {
            if (utils.isNetworkOn()) {
                isWebViewSucceed = true
                // Posts a 2000 ms delayed load to the current thread's looper. Because it uses
                // view?., nothing happens if the view has been destroyed by the time it fires.
                Handler().postDelayed({
                    view?.findViewById<WebView>(R.id.webview)?.loadUrl("${sp.getSharedPreference("url_setting")}&${sp.getSharedPreference("name_token")}=${sp.getSharedPreference("value_token")}")
                }, 2000)
                Debug.e("connection", "true")
            } else {
                // When offline, the error panel replaces the web view and no load is scheduled.
                hideWebView(true)
                Debug.e("connection", "false")
            }
        }
    }

    /**
     * Hides the error panel and the small spinner and stops the refresh animation. It does not
     * change the web view's own visibility.
     */
    fun showWebView() {
        requireView().findViewById<RelativeLayout>(R.id.rlError).visibility = View.GONE
        requireView().findViewById<ProgressBar>(R.id.progress_circular).visibility = View.GONE
        if (requireView().findViewById<SwipeRefreshLayout>(R.id.swipeRefreshLayout) != null) {
            requireView().findViewById<SwipeRefreshLayout>(R.id.swipeRefreshLayout).setRefreshing(false)
        }
    }

    /**
     * If a page has loaded before, this reloads the current page; otherwise it only installs the
     * clients, which does not start a load by itself.
     */
    @SuppressLint("SetJavaScriptEnabled")
    fun reloadWebView(showProgress: Boolean) {
        isWebViewSucceed = true
        requireView().findViewById<RelativeLayout>(R.id.rlError).visibility = View.GONE
        if (utils.isNetworkOn()) {
            if (showProgress) {
                requireView().findViewById<ProgressBar>(R.id.progress_circular_dim).visibility = View.VISIBLE
            }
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

    @SuppressLint("SetJavaScriptEnabled")
    private fun setWebView() {
        requireView().findViewById<WebView>(R.id.webview).addJavascriptInterface(javaScriptReceiver, "JSReceiver")
        requireView().findViewById<WebView>(R.id.webview).webChromeClient = object : WebChromeClient() {
            override fun onProgressChanged(view: WebView, newProgress: Int) {
                super.onProgressChanged(view, newProgress)
            }

            // Only one custom view is allowed at a time, so a second request is dismissed at once
            // through its own callback. Otherwise this saves the current UI flags and orientation
            // and attaches the view full screen to the decor view. It then sets immersive flags
            // and locks the screen to portrait.
            override fun onShowCustomView(view: View, callback: CustomViewCallback) {

                if (mCustomView != null) {
                    callback.onCustomViewHidden()
                    return
                }
                mCustomView = view
                mOriginalSystemUiVisibility = requireActivity().window!!.decorView.systemUiVisibility
                mOriginalOrientation = requireActivity().requestedOrientation
                mCustomViewCallback = callback
                (requireActivity().window.decorView as FrameLayout).addView(
                        mCustomView,
                        FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)
                )
                requireActivity().window.decorView.systemUiVisibility = (View.SYSTEM_UI_FLAG_IMMERSIVE
                        or View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                        or View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                        or View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                        or View.SYSTEM_UI_FLAG_FULLSCREEN
                        or View.SYSTEM_UI_FLAG_HIDE_NAVIGATION)
                requireActivity().requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT
            }

            // Undoes onShowCustomView in order: remove the view, restore the flags and
            // orientation, then tell WebView the view is hidden and clear the callback.
            override fun onHideCustomView() {
                (requireActivity().window.decorView as FrameLayout).removeView(mCustomView)
                mCustomView = null
                requireActivity().window.decorView.systemUiVisibility = mOriginalSystemUiVisibility
                requireActivity().requestedOrientation = mOriginalOrientation
                mCustomViewCallback!!.onCustomViewHidden()
                mCustomViewCallback = null
            }

            fun openFileChooser(uploadMsg: ValueCallback<Uri>) {
                mUploadMessage = uploadMsg
                val i = Intent(Intent.ACTION_GET_CONTENT)
                i.addCategory(Intent.CATEGORY_OPENABLE)
                i.type = "image/*"
                startActivityForResult(
                        Intent.createChooser(i, "File Chooser"),
                        FILECHOOSER_RESULTCODE
                )
            }

            @Suppress("UNCHECKED_CAST")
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

            override fun openFileChooser(uploadMsg: ValueCallback<Uri>, acceptType: String, capture: String) {
                mUploadMessage = uploadMsg
                val i = Intent(Intent.ACTION_GET_CONTENT)
                i.addCategory(Intent.CATEGORY_OPENABLE)
                i.type = "image/*"
                startActivityForResult(
                        Intent.createChooser(i, "File Chooser"),
                        FILECHOOSER_RESULTCODE
                )
            }

            // Opens a chooser whose main intent picks an image from content. When a camera app
            // exists and the temp file can be created, it also offers camera capture as an initial
            // intent. Returning true tells WebView that filePathCallback will be answered later,
            // in onActivityResult.
            override fun onShowFileChooser(
                    webView: WebView?,
                    filePathCallback: ValueCallback<Array<Uri>>,
                    fileChooserParams: WebChromeClient.FileChooserParams
            ): Boolean {
                // Double check that we don't have any existing callbacks
                Debug.e("on Show file chooser", "hello")
                // Answering a pending callback with null cancels that earlier pick, so the page is
                // not left waiting before the new callback replaces it.
                if (uploadMessage != null) {
                    uploadMessage?.onReceiveValue(null)
                }
                uploadMessage = filePathCallback
                var takePictureIntent: Intent? = Intent(MediaStore.ACTION_IMAGE_CAPTURE)
                if (takePictureIntent!!.resolveActivity(requireActivity().packageManager) != null) {

                    // Create the File where the photo should go
                    photoFile = null
                    // createImageFile can throw IOException. In that case photoFile stays null,
                    // the camera intent is dropped, and only the content picker is offered.
                    try {
                        photoFile = createImageFile()
                        takePictureIntent.putExtra("PhotoPath", mCameraPhotoPath)
                    } catch (ex: IOException) {
                        // Error occurred while creating the File
                        Debug.e("TAG", "Unable to create Image File", ex)
                    }

                    // Continue only if the File was successfully created
                    if (photoFile != null) {
                        // The "file:" prefix makes Uri.parse in onActivityResult yield a file Uri
                        // for the captured photo.
                        mCameraPhotoPath = "file:" + photoFile?.absolutePath
                        // EXTRA_OUTPUT makes the camera app write the full-size photo into the
                        // temp file instead of returning a thumbnail.
                        takePictureIntent.putExtra(
                                MediaStore.EXTRA_OUTPUT, Uri.fromFile(photoFile)
                        )
                    } else {
                        takePictureIntent = null
                    }
                }
                val contentSelectionIntent = Intent(Intent.ACTION_GET_CONTENT)
                contentSelectionIntent.addCategory(Intent.CATEGORY_OPENABLE)
                contentSelectionIntent.type = "image/*"
                // An empty array when there is no camera intent, so EXTRA_INITIAL_INTENTS adds no
                // extra choice.
                val intentArray: Array<Intent?> = takePictureIntent?.let { arrayOf<Intent?>(it) } ?: arrayOfNulls(0)
                val chooserIntent = Intent(Intent.ACTION_CHOOSER)
                chooserIntent.putExtra(Intent.EXTRA_INTENT, contentSelectionIntent)
                chooserIntent.putExtra(Intent.EXTRA_TITLE, "Image Chooser")
                chooserIntent.putExtra(Intent.EXTRA_INITIAL_INTENTS, intentArray)
                startActivityForResult(chooserIntent, REQUEST_SELECT_FILE)
                return true
            }

        }
        requireView().findViewById<WebView>(R.id.webview).webViewClient = object : WebViewClient() {
            // Runs for every page load. It marks a load as seen and decides isOwnPage from the new
            // URL before the page can call the bridge. It then hides the web view and error panel
            // and shows the overlay unless a refresh spinner is already running.
            override fun onPageStarted(
                    view: WebView,
                    url: String,
                    favicon: Bitmap?
            ) {
                super.onPageStarted(view, url, favicon)
                isEverLoaded = true
                isOwnPage = sp.isOwnUrl(url)
                requireView().findViewById<RelativeLayout>(R.id.rlError)?.visibility = View.GONE
                requireView().findViewById<WebView>(R.id.webview)?.visibility = View.GONE
                // Tells the page it runs on Android through its appCallback function. The same
                // call is sent again in onPageFinished, so the page gets it at both ends of each
                // load.
                requireView().findViewById<WebView>(R.id.webview)?.loadUrl("javascript:appCallback(\"systemName\", {\n" +
                        "    status: true,\n" +
                        "    systemName: \"Android\"\n" +
                        "});")
                if (!isRefreshing) {
                    requireView().findViewById<RelativeLayout>(R.id.rl_dim_progress)?.visibility = View.VISIBLE
                }
                // The login token goes into localStorage only for own-host pages and only when
                // logged in. Pull-to-refresh is disabled at the same time.
                if (isOwnPage && sp.getSharedPreference("token_login").isNotEmpty()) {
                    // Token is passed as a quoted JS string literal
                    val javascript =
                            "localStorage.setItem('customer_token', ${JSONObject.quote(sp.getSharedPreference("token_login"))});"
                    requireView().findViewById<WebView>(R.id.webview)?.loadUrl(
                            "javascript:$javascript"
                    )
                    requireView().findViewById<SwipeRefreshLayout>(R.id.swipeRefreshLayout)?.isEnabled = false
                }
            }

            // Runs after every load, even a failed one. It shows the web view only if no error was
            // recorded and clears both spinners and isRefreshing. It resends the platform callback
            // and keeps pull-to-refresh off while a login token exists.
            override fun onPageFinished(view: WebView, url: String) {
                super.onPageFinished(view, url)
                if (isWebViewSucceed) {
                    requireView().findViewById<WebView>(R.id.webview)?.visibility = View.VISIBLE
                }

                requireView().findViewById<SwipeRefreshLayout>(R.id.swipeRefreshLayout)?.setRefreshing(false)
                requireView().findViewById<RelativeLayout>(R.id.rl_dim_progress)?.visibility = View.GONE
                isRefreshing = false

                Debug.e("shared", if (sp.getSharedPreference("token_login").isNotEmpty()) "token_login set" else "token_login empty")
                requireView().findViewById<WebView>(R.id.webview)?.loadUrl("javascript:appCallback(\"systemName\", {\n" +
                        "    status: true,\n" +
                        "    systemName: \"Android\"\n" +
                        "});")
                if (sp.getSharedPreference("token_login").isNotEmpty()) {
                    requireView().findViewById<SwipeRefreshLayout>(R.id.swipeRefreshLayout)?.isEnabled = false
                }
            }

            // onPageFinished still fires after this, so clearing isWebViewSucceed is what keeps
            // the page hidden. The error panel then replaces it.
            override fun onReceivedError(view: WebView, errorCode: Int, description: String, failingUrl: String) {
                requireView().findViewById<SwipeRefreshLayout>(R.id.swipeRefreshLayout)?.setRefreshing(false)
                isWebViewSucceed = false
                Debug.e("error", "$errorCode - $description - $failingUrl")
                hideWebView(true)
            }

            // Always returns true, so the app handles every navigation itself. Matching uses
            // contains, so a pattern anywhere in the URL counts, and the branches are tested in
            // order. Each matched link opens through ACTION_VIEW; if startActivity throws,
            // launchPlayStore opens the listing for the package named in that branch.
            override fun shouldOverrideUrlLoading(view: WebView, url: String): Boolean {
                isEverLoaded = true
                Debug.e("url override", url)
                if (!isRefreshing) {
                    requireView().findViewById<RelativeLayout>(R.id.rl_dim_progress)?.visibility = View.VISIBLE
                }
                if (url.contains("gojek://")) {
                    try {
                        val browserIntent = Intent(Intent.ACTION_VIEW)
                        browserIntent.data = Uri.parse(url)
                        startActivity(browserIntent)
                    } catch (e: Exception) {
                        launchPlayStore("com.gojek.app")
                    }
                    // The current page stays loaded after a handoff, so the web view is shown
                    // again and the overlay that was raised above is hidden.
                    requireView().findViewById<WebView>(R.id.webview)?.visibility = View.VISIBLE
                    requireView().findViewById<RelativeLayout>(R.id.rl_dim_progress)?.visibility = View.GONE
                    return true
                } else if (url.contains("https://www.google.com/maps/place/")) {
                    try {
                        val browserIntent = Intent(Intent.ACTION_VIEW, Uri.parse(url))
                        startActivity(browserIntent)
                    } catch (e: Exception) {
                        launchPlayStore("com.google.android.apps.maps")
                    }
                    requireView().findViewById<WebView>(R.id.webview)?.visibility = View.VISIBLE
                    requireView().findViewById<RelativeLayout>(R.id.rl_dim_progress)?.visibility = View.GONE
                    return true
                } else if (url.contains("https://api.whatsapp.com/send")) {
                    try {
                        val browserIntent = Intent(Intent.ACTION_VIEW, Uri.parse(url))
                        startActivity(browserIntent)
                    } catch (e: Exception) {
                        launchPlayStore("com.whatsapp")
                    }
                    requireView().findViewById<WebView>(R.id.webview)?.visibility = View.VISIBLE
                    requireView().findViewById<RelativeLayout>(R.id.rl_dim_progress)?.visibility = View.GONE
                    return true
                } else if (url.contains("shopeeid://")) {
                    try {
                        val browserIntent = Intent(Intent.ACTION_VIEW, Uri.parse(url))
                        startActivity(browserIntent)
                    } catch (e: Exception) {
                        launchPlayStore("com.shopee.id")
                    }
                    requireView().findViewById<WebView>(R.id.webview)?.visibility = View.VISIBLE
                    requireView().findViewById<RelativeLayout>(R.id.rl_dim_progress)?.visibility = View.GONE
                    return true
                } else if (url.contains("https://wsa.wallet.airpay.co.id/")) {
                    try {
                        val browserIntent = Intent(Intent.ACTION_VIEW, Uri.parse(url))
                        startActivity(browserIntent)
                    } catch (e: Exception) {
                        utils.longToast("Apps tidak terinstall")
                    }
                    requireView().findViewById<WebView>(R.id.webview)?.visibility = View.VISIBLE
                    requireView().findViewById<RelativeLayout>(R.id.rl_dim_progress)?.visibility = View.GONE
                    return true
                } else if (url.contains("market://")) {
                    try {
                        val browserIntent = Intent(Intent.ACTION_VIEW)
                        browserIntent.data = Uri.parse(url)
                        startActivity(browserIntent)
                    } catch (e: Exception) {
                    }
                    requireView().findViewById<WebView>(R.id.webview)?.visibility = View.VISIBLE
                    requireView().findViewById<RelativeLayout>(R.id.rl_dim_progress)?.visibility = View.GONE
                    return true
                }
                // Any other URL loads in the same web view, which starts onPageStarted again for
                // it.
                requireView().findViewById<WebView>(R.id.webview)?.loadUrl(url)
                return true
            }
        }
    }

    /**
     * Hides the web view and both spinners. The error panel appears only when isError is true, and
     * every caller in this class passes true.
     */
    fun hideWebView(isError: Boolean) {
        Debug.e("WEBVIEW", "HIDE")
        requireView().findViewById<WebView>(R.id.webview).visibility = View.GONE
        requireView().findViewById<ProgressBar>(R.id.progress_circular).visibility = View.GONE
        requireView().findViewById<RelativeLayout>(R.id.rl_dim_progress).visibility = View.GONE
        if (isError) {
            requireView().findViewById<RelativeLayout>(R.id.rlError).visibility = View.VISIBLE
        }
        if (requireView().findViewById<SwipeRefreshLayout>(R.id.swipeRefreshLayout) != null) {
            requireView().findViewById<SwipeRefreshLayout>(R.id.swipeRefreshLayout)?.setRefreshing(false)
        }
    }

    /**
     * FLAG_ACTIVITY_CLEAR_TOP followed by finish() removes the current screen, so Back does not
     * return to this account page.
     */
    private fun intentToLogin() {
        val intent = Intent(activity, LoginActivity::class.java)
        intent.flags = Intent.FLAG_ACTIVITY_CLEAR_TOP
        startActivity(intent)
        activity?.finish()
    }

    /**
     * The detail screen receives the URL in the "url_detail" extra.
     */
    private fun intentToDetail(url: String) {
        val intent = Intent(activity, DetailActivity::class.java)
        intent.putExtra("url_detail", url)
        startActivity(intent)
    }

    /**
     * The listener is bound to the activity. Success and every failure are reported with a
     * snackbar; a failure shows the exception's text.
     */
    fun signInWithPhoneAuthCredential(credential: PhoneAuthCredential) {
        mAuth.signInWithCredential(credential)
            .addOnCompleteListener(requireActivity()) { task ->
                if (task.isSuccessful) {
                    // Sign in success, show the signed-in user
                    Debug.e("TAG", "signInWithCredential:success")
                    val user = task.result.user
                    utils.longSnackbar(
                            requireView().findViewById(R.id.root_layout),
                            "signInWithCredential:success : $user"
                    )
                } else {
                    // Sign in failed, display a message
                    Debug.e("TAG", "signInWithCredential:failure " + task.exception)
                    if (task.exception is FirebaseAuthInvalidCredentialsException) {
                        // The verification code entered was invalid
                        utils.longSnackbar(
                                requireView().findViewById(R.id.root_layout),
                                task.exception.toString()
                        )
                    } else {
                        utils.longSnackbar(
                                requireView().findViewById(R.id.root_layout),
                                task.exception.toString()
                        )
                    }
                }
            }
    }

    /**
     * Makes a new GPSTracker on each call. If it cannot get a location, or both coordinates are
     * 0.0, control passes to getLastKnownLocation; otherwise the fix is stored as strings in
     * preferences.
     */
    fun getLatLng() {
        mGpsTracker = GPSTracker(requireActivity())
        if (mGpsTracker!!.canGetLocation()) {
            latitude = mGpsTracker!!.latitudes
            longitude = mGpsTracker!!.longitudes
            if (latitude != 0.0 && longitude != 0.0) {
                sp.setSharedPreference("latitude", latitude.toString())
                sp.setSharedPreference("longitude", longitude.toString())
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
            longitude = sp.getSharedPreference("longitude").toDouble()
        } else {
            compositeDisposable.add(Completable.timer(3, TimeUnit.SECONDS, AndroidSchedulers.mainThread())
                    .subscribe({ getLatLng() })
            )
        }
    }

    /**
     * Replaces any earlier client, then asks the location settings service whether high-accuracy
     * updates are possible, with a 30 s interval and a 5 s fastest interval. setAlwaysShow(true)
     * makes the resolution dialog show without a "never" choice. When a resolution is needed, the
     * system dialog is started with request code 1000, and a SendIntentException is ignored.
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
        locationRequest.interval = 30000
        locationRequest.fastestInterval = 5000
        val builder = LocationSettingsRequest.Builder().addLocationRequest(locationRequest)

        builder.setAlwaysShow(true)

        val result =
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
                LocationSettingsStatusCodes.SETTINGS_CHANGE_UNAVAILABLE -> {
                    Debug.e("unavailable", "unavailable")
                }
            }
        }
    }


    override fun onConnected(connectionHint: Bundle?) {
        // nothing to do
    }

    override fun onConnectionSuspended(cause: Int) {
        // nothing to do
    }

    override fun onConnectionFailed(result: ConnectionResult) {
        // nothing to do
    }

    inner class JavaScriptReceiver(c: Context) {
        private val mContext: Context = c
        /**
         * The cast throws ClassCastException if the context passed in is not an Activity.
         */
        private val act: Activity = c as Activity

        @JavascriptInterface
        fun back() {
            requireView().findViewById<WebView>(R.id.webview).post {
            }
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
            utils.longSnackbar(requireView().findViewById(R.id.root_layout), text)
        }

        @JavascriptInterface
        fun showShortSnackbar(text: String) {
            utils.shortSnackbar(requireView().findViewById(R.id.root_layout), text)
        }

        @JavascriptInterface
        fun showSimpleDialog(title: String, message: String) {
            utils.showSimpleDialog(title, message, requireActivity())
        }

        /**
         * Lets the page trigger the location-settings prompt in setGPS.
         */
        @JavascriptInterface
        fun activeGPS() {
            setGPS()
        }

        /**
         * These three methods only start the permission request; the page has to poll the
         * is…Active methods below to learn the outcome.
         */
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

        /**
         * Returns the check result to the page synchronously, as a JavaScript boolean.
         */
        @JavascriptInterface
        fun isLocationPermissionActive(): Boolean {
            return permissionUtils.hasPermissions(
                    requireActivity(),
                    Manifest.permission.ACCESS_FINE_LOCATION
            )
        }

        @JavascriptInterface
        fun isCameraPermissionActive(): Boolean {
            return permissionUtils.hasPermissions(requireActivity(), Manifest.permission.CAMERA)
        }

        @JavascriptInterface
        fun isStoragePermissionActive(): Boolean {
            return permissionUtils.hasPermissions(
                    requireActivity(),
                    Manifest.permission.WRITE_EXTERNAL_STORAGE
            )
        }

        /**
         * Starts sending an OTP to the number. The page later finishes sign-in with
         * setOtpCredential, or with signInFirebase after automatic verification.
         */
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

        /**
         * Does nothing unless automatic verification has already stored credentialAuth.
         */
        @JavascriptInterface
        fun signInFirebase() {
            if (this@AkunFragment::credentialAuth.isInitialized) signInWithPhoneAuthCredential(credentialAuth)
        }

        /**
         * Pairs the code typed on the page with the verification id from the last onCodeSent and
         * signs in with the result.
         */
        @JavascriptInterface
        fun setOtpCredential(otp: String) {
            val credential = PhoneAuthProvider.getCredential(mVerificationId, otp)
            signInWithPhoneAuthCredential(credential)
        }

        /**
         * Only the token name and value are cleared, so token_login is kept. After this, the next
         * loadUrl appends an empty "&=" pair.
         */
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

        /**
         * The page can write any preference key, token keys included, but only while an own-host
         * page is loaded. Other pages are ignored without a message.
         */
        @JavascriptInterface
        fun setVariable(name: String, value: String) {
            if (isOwnPage) sp.setSharedPreference(name, value)
        }

        /**
         * Pages off the own host always get "".
         */
        @JavascriptInterface
        fun getVariable(name: String): String {
            return if (isOwnPage) sp.getSharedPreference(name) else ""
        }

        /**
         * The nullable cast gives null when the fragment is detached, so nothing happens then. It
         * still throws ClassCastException if the host is another activity type.
         */
        @JavascriptInterface
        fun swipeTab(position: Int) {
            val activity = activity as LandingActivity?
            activity?.changeTab(position)

        }

        @JavascriptInterface
        fun toggleSendLocation(isOn: Boolean, accessToken: String) {
        }
    }

    /**
     * Order matters: the overlay shows first, then fresh callbacks are installed, because
     * sendPhoneAuth reads mCallbacks when it builds its options.
     */
    fun setUpPhoneAuth(phoneNumber: String) {
        requireActivity().runOnUiThread { requireView().findViewById<RelativeLayout>(R.id.rl_dim_progress)?.visibility = View.VISIBLE }
        setCallback(phoneNumber)
        sendPhoneAuth(mAuth, phoneNumber)
    }

    /**
     * The 60-second timeout bounds how long automatic code retrieval may try. setActivity ties the
     * callbacks to the activity's lifecycle.
     */
    fun sendPhoneAuth(mAuth: FirebaseAuth, phoneNumber: String) {
        val options = PhoneAuthOptions.newBuilder(mAuth)
            .setPhoneNumber(phoneNumber)       // Phone number to verify
            .setTimeout(60L, TimeUnit.SECONDS) // Timeout and unit
            .setActivity(requireActivity())                              // Activity (for callback binding)
            .setCallbacks(mCallbacks)          // OnVerificationStateChangedCallbacks
            .build()
        PhoneAuthProvider.verifyPhoneNumber(options)
    }

    /**
     * onVerificationCompleted only stores the credential; the page must call signInFirebase to use
     * it. onCodeSent keeps the id and resend token that setOtpCredential and setUpResend need
     * later. Each callback hides the overlay.
     */
    fun setCallback(phoneNumber: String) {
        mAuth = FirebaseAuth.getInstance()
        mCallbacks = object : OnVerificationStateChangedCallbacks() {
            override fun onVerificationCompleted(credential: PhoneAuthCredential) {
                requireActivity().runOnUiThread { requireView().findViewById<RelativeLayout>(R.id.rl_dim_progress).visibility = View.GONE }
                credentialAuth = credential
                Debug.e("auth", "onVerificationCompleted")
            }

            // Shows the snackbar first, then hides the overlay on the UI thread.
            override fun onVerificationFailed(e: FirebaseException) {
                utils.longSnackbar(requireView().findViewById(R.id.root_layout), "Verification failed")
                requireActivity().runOnUiThread { requireView().findViewById<RelativeLayout>(R.id.rl_dim_progress)?.visibility = View.GONE }
            }

            override fun onCodeSent(verificationId: String, token: ForceResendingToken) {
                requireActivity().runOnUiThread { requireView().findViewById<RelativeLayout>(R.id.rl_dim_progress)?.visibility = View.GONE }
                mVerificationId = verificationId
                mResendToken = token
            }
        }
    }

    /**
     * Uses a forced resend when a resend token is stored; otherwise it falls back to a first send
     * with the new callbacks.
     */
    fun setUpResend(phoneNumber: String) {
        requireActivity().runOnUiThread { requireView().findViewById<RelativeLayout>(R.id.rl_dim_progress)?.visibility = View.VISIBLE }
        setCallbackResend()
        if (::mResendToken.isInitialized) resendVerification(phoneNumber, mResendToken) else sendPhoneAuth(mAuth, phoneNumber)
    }

    /**
     * Builds the same request as sendPhoneAuth plus the resend token, so the service sends a new
     * code to the same number.
     */
    fun resendVerification(phoneNumber: String, resendingToken: ForceResendingToken) {
        val options =
            PhoneAuthOptions.newBuilder(FirebaseAuth.getInstance())
                .setActivity(requireActivity())   // Activity (for callback binding)
                .setPhoneNumber(phoneNumber)       // Phone number to verify
                .setTimeout(60L, TimeUnit.SECONDS) // Timeout and unit
                .setCallbacks(mCallbacks)          // OnVerificationStateChangedCallbacks
                .setForceResendingToken(resendingToken)     // ForceResendingToken from callbacks
                .build()
        PhoneAuthProvider.verifyPhoneNumber(options)
    }

    /**
     * Same callbacks as setCallback, minus the completion log, so a resend updates mVerificationId
     * and mResendToken the same way.
     */
    fun setCallbackResend() {
        mAuth = FirebaseAuth.getInstance()

        mCallbacks = object : OnVerificationStateChangedCallbacks() {
            override fun onVerificationCompleted(credential: PhoneAuthCredential) {
                requireActivity().runOnUiThread { requireView().findViewById<RelativeLayout>(R.id.rl_dim_progress).visibility = View.GONE }
                credentialAuth = credential
            }

            override fun onVerificationFailed(e: FirebaseException) {
                requireActivity().runOnUiThread { requireView().findViewById<RelativeLayout>(R.id.rl_dim_progress).visibility = View.GONE }
                utils.longSnackbar(requireView().findViewById(R.id.root_layout), "Verification failed")
            }

            override fun onCodeSent(verificationId: String, token: ForceResendingToken) {
                requireActivity().runOnUiThread { requireView().findViewById<RelativeLayout>(R.id.rl_dim_progress)?.visibility = View.GONE }
                mVerificationId = verificationId
                mResendToken = token
            }
        }
    }

    /**
     * A pull reloads the settings URL through loadUrl, with its 2 s delay, rather than reloading
     * the current page.
     */
    override fun onRefresh() {
        loadUrl()
    }

    /**
     * Creates a uniquely named "JPEG_<yyyyMMdd_HHmmss>_…jpg" file in the public Pictures
     * directory. createTempFile inserts random digits, so two shots in the same second still get
     * different files.
     */
    @Throws(IOException::class)
    fun createImageFile(): File {
        val timeStamp = SimpleDateFormat("yyyyMMdd_HHmmss").format(Date())
        val imageFileName = "JPEG_" + timeStamp + "_"
        val storageDir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES)
        return File.createTempFile(imageFileName, ".jpg", storageDir)
    }

    /**
     * Writes a JPEG copy at quality 90 to the "kurir-foto-drop" folder under external storage,
     * named "Image-<name>.jpg". An older file with the same name is replaced, and the media
     * scanner is then told to index the file. Write errors are printed and the scan still runs;
     * without storage permission only a toast is shown.
     */
    fun saveImageBitmap(image_bitmap: Bitmap, image_name: String) {
        val extr = Environment.getExternalStorageDirectory().toString()
        val hasPermission = permissionUtils.hasPermissions(requireActivity(), Manifest.permission.WRITE_EXTERNAL_STORAGE)
        if (hasPermission) {
            var mFolder = File(extr, "/kurir-foto-drop")
            if (!mFolder.exists()) {
                mFolder.mkdirs()
            }
            val s = "Image-$image_name.jpg"
            val f = File(mFolder, s)
            if (f.exists()) {
                f.delete()
            }
            try {
                f.createNewFile()
                FileOutputStream(f).use { fos ->
                    image_bitmap.compress(Bitmap.CompressFormat.JPEG, 90, fos)
                    fos.flush()
                }
            } catch (e: Exception) {
                e.printStackTrace()
            }
            MediaScannerConnection.scanFile(
                    requireActivity(), arrayOf(f.toString()),
                    arrayOf(f.name), null
            )
        } else {
            utils.shortToast("Storage permission disabled, Photo not saved to local storage")
        }
    }

    /**
     * Routes each result by request code: the array chooser, the single-Uri chooser, the
     * location-settings dialog or the scanner.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)

        if (requestCode == REQUEST_SELECT_FILE) {
            if (resultCode == Activity.RESULT_OK) {
                // With no pending callback, the result is dropped and no copy is saved.
                if (null == uploadMessage) return
                var results: Array<Uri>? = null
                // Check that the response is a good one
                if (resultCode == Activity.RESULT_OK) {
                    // A content pick returns a data string. When the camera was chosen, the data
                    // is usually empty, so the temp file path is used instead.
                    val uriString = data?.dataString
                    results = if (uriString != null) {
                        arrayOf(Uri.parse(uriString))
                    } else if (mCameraPhotoPath != null) {
                        arrayOf(Uri.parse(mCameraPhotoPath))
                    } else {
                        null
                    }
                }
                if (results != null) {
                    uploadMessage?.onReceiveValue(results)
                }

                // Saves a copy of the chosen image, named by the current time in milliseconds. For
                // a camera shot the temp file is decoded instead, but only if it exists.
                val selectedImageURI = data?.data
                if (selectedImageURI != null) {
                    val image = MediaStore.Images.Media.getBitmap(requireActivity().contentResolver, selectedImageURI)
                    val now = System.currentTimeMillis().toString()
                    saveImageBitmap(image, now)
                } else if (mCameraPhotoPath.isNotEmpty()) {
                    if (photoFile?.exists() == true) {
                        try {
                            val options = BitmapFactory.Options()
                            val image = BitmapFactory.decodeFile(photoFile?.absolutePath, options)
                            val now = System.currentTimeMillis().toString()
                            saveImageBitmap(image, now)
                        } catch (e: Exception) {
                            e.printStackTrace()
                        }
                    } else {
                        Debug.e("not", "exist")
                    }
                }


                // Cleared so that the next onShowFileChooser starts without a stale callback.
                uploadMessage = null
            } else {
                // A cancelled or failed pick answers the page with null.
                uploadMessage!!.onReceiveValue(null)
                uploadMessage = null
            }
        } else if (requestCode == FILECHOOSER_RESULTCODE) {
            // The single-Uri chooser gets the picked Uri on success and null otherwise, and is
            // then cleared.
            mUploadMessage?.onReceiveValue(if (resultCode == Activity.RESULT_OK) data?.data else null)
            mUploadMessage = null
        } else if (requestCode == 1000) {
            if (resultCode == Activity.RESULT_OK) {
                if (data != null) {
                    data.getStringExtra("result")
                }
            }
        } else if (requestCode == RESULT_SCANNER) {
            if (resultCode == Activity.RESULT_OK) {
                // A missing extra becomes the text "null" through toString(). quote then sends
                // "\"null\"" to receiverScan.
                val scannedData = data?.getStringExtra("result")
                // Scan result is passed as a quoted JS string literal
                requireView().findViewById<WebView>(R.id.webview).evaluateJavascript(
                    "javascript: receiverScan(" + JSONObject.quote(scannedData.toString()) + ")", null
                )
            }
        }
    }

    /**
     * getLaunchIntentForPackage returns null when the package is not installed. In that case the
     * web store page for it opens instead.
     */
    fun openTiketux(){
        var tiketux = try {
            requireActivity().packageManager.getLaunchIntentForPackage("com.veltanix.android.tiketux")
        } catch (e: Exception) {
            e.printStackTrace()
            null
        }
        if (tiketux == null) {
            startActivity(Intent(Intent.ACTION_VIEW).setData(Uri.parse("https://play.google.com/store/apps/details?id=com.veltanix.android.tiketux")))
        } else {
            startActivity(tiketux)
        }
    }

    /**
     * Tries the market: scheme first. If no app can handle it, it opens the web listing; that
     * fallback's startActivity is not wrapped in a try.
     */
    fun launchPlayStore(packageName: String) {
        try {
            val appStoreIntent = Intent(Intent.ACTION_VIEW)
            appStoreIntent.data = Uri.parse("market://details?id=$packageName")
            startActivity(appStoreIntent)
        } catch (e: ActivityNotFoundException) {
            startActivity(
                    Intent(
                            Intent.ACTION_VIEW,
                            Uri.parse("https://play.google.com/store/apps/details?id=$packageName")
                    )
            )
        }
    }

    /**
     * The retry timers are disposed and the location client disconnected before super.onDestroy.
     */
    override fun onDestroy() {
        if (!compositeDisposable.isDisposed) {
            compositeDisposable.dispose()
        }
        if (::googleApiClient.isInitialized) googleApiClient.disconnect()
        super.onDestroy()
    }

}
