/*
 * Shows a remotely configured inbox page in a WebView and connects it to native features.
 * setupFirebaseConfig copies the configured URLs into shared preferences, and loadUrl builds the
 * inbox address from them plus a stored token pair. The clients from setWebView then drive the
 * overlay and error panel, pass a stored login token to own-host pages, hand external links to
 * other apps, and serve full-screen video and file uploads. The page calls back through
 * JavaScriptReceiver for messages, permissions, location settings, phone verification, logout and
 * a preference store. onActivityResult completes the requests started here, and onDestroy releases
 * location resources.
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
import com.google.android.gms.common.api.Status
import com.google.android.gms.location.LocationRequest
import com.google.android.gms.location.LocationServices
import com.google.android.gms.location.LocationSettingsRequest
import com.google.android.gms.location.LocationSettingsStatusCodes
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
 * Implements the swipe listener so pull-to-refresh reloads the inbox. It also implements the
 * GoogleApiClient callbacks because setGPS registers this fragment on the client it builds.
 */
class InboxFragment : Fragment(), SwipeRefreshLayout.OnRefreshListener,
        GoogleApiClient.OnConnectionFailedListener, GoogleApiClient.ConnectionCallbacks {


    /**
     * Holds the retry timers scheduled by getLastKnownLocation. It is disposed in onDestroy so a
     * pending retry cannot call getLatLng after the fragment is gone.
     */
    private val compositeDisposable = CompositeDisposable()
    val utils: Utils by inject()
    val sp: SharedPreferenceUtils by inject()
    val permissionUtils: PermissionUtils by inject()
    var isForceupdate: Int = 0
    /**
     * Becomes true once any page starts or a navigation is intercepted. From then on,
     * reloadWebView reloads the current page instead of rebinding the clients.
     */
    var isEverLoaded: Boolean = false
    // Whether the page in the web view is on the site's own host; only such a page gets the token
    // and the stored preferences.
    @Volatile var isOwnPage = false
    /**
     * Cleared by onReceivedError and set again by loadUrl and the reload methods. onPageFinished
     * reveals the web view only while this is true, so an error during a load keeps the error
     * panel in front.
     */
    var isWebViewSucceed: Boolean = true
    /**
     * While true, page starts and intercepted navigations leave the dim progress overlay hidden;
     * onPageFinished resets it to false.
     */
    var isRefreshing: Boolean = false
    /**
     * Full-screen view supplied by the WebView, together with its callback. Both are non-null only
     * between onShowCustomView and onHideCustomView.
     */
    var mCustomView: View? = null
    var mCustomViewCallback: WebChromeClient.CustomViewCallback? = null
    /**
     * Pending upload callbacks. The single-Uri one serves the older openFileChooser hooks and the
     * array one serves onShowFileChooser. Each must receive a value, possibly null, before the
     * page can request another file.
     */
    var mUploadMessage: ValueCallback<Uri>? = null
    var uploadMessage: ValueCallback<Array<Uri>>? = null
    var baseUrl: String = ""
    var baseUrlWebview = ""
    var baseUrlApi = ""
    /**
     * Created in setCallback or setCallbackResend. One of them must run before sendPhoneAuth or
     * signInWithPhoneAuthCredential touches it.
     */
    lateinit var mAuth: FirebaseAuth
    var mGpsTracker: GPSTracker? = null
    lateinit var mFirebaseRemoteConfig: FirebaseRemoteConfig
    lateinit var javaScriptReceiver: JavaScriptReceiver
    /**
     * Set only by onVerificationCompleted; signInFirebase checks isInitialized before using it.
     */
    lateinit var credentialAuth: PhoneAuthCredential
    lateinit var mCallbacks: OnVerificationStateChangedCallbacks
    /**
     * Set by onCodeSent. When it is present, setUpResend forces a resend with it; otherwise it
     * starts a fresh verification.
     */
    lateinit var mResendToken: ForceResendingToken
    /**
     * Verification id from the latest onCodeSent, which setOtpCredential combines with the typed
     * code.
     */
    var mVerificationId: String = ""
    /**
     * A file: URI string for the temporary file the camera app was asked to write into.
     * onActivityResult uses it when the chooser returns no data.
     */
    var mCameraPhotoPath: String = ""
    var photoFile: File? = null
    lateinit var googleApiClient: GoogleApiClient
    /**
     * getLatLng treats a reading of 0.0 for either coordinate as no fix.
     */
    var latitude = 0.0
    var longitude = 0.0
    /**
     * Request codes that onActivityResult matches to route each returned result.
     */
    val FILECHOOSER_RESULTCODE = 5
    val REQUEST_SELECT_FILE = 100
    val REQUEST_ID_MULTIPLE_PERMISSIONS = 51
    val RESULT_SCANNER = 51
    var appVersion: Int = 0
    /**
     * Saved in onShowCustomView and restored in onHideCustomView.
     */
    var mOriginalOrientation: Int = 0
    var mOriginalSystemUiVisibility: Int = 0

    /**
     * Latest remote config URLs. Each is also mirrored into shared preferences under a url_ key,
     * and loadUrl reads the preference copy, not these fields.
     */
    var urlLogout: String = ""
    var urlSetting: String = ""
    var urlInbox: String = ""
    var urlHistory: String = ""
    var urlReservation: String = ""
    var urlHome: String = ""
    var urlLogin : String = ""



    /**
     * Inflates the shared home layout. The web view, swipe layout, overlays and error panel are
     * all looked up by id from it.
     */
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.fragment_home, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
            requireView().findViewById<WebView>(R.id.webview).settings.javaScriptEnabled = true
            requireView().findViewById<WebView>(R.id.webview).settings.domStorageEnabled = true
            requireView().findViewById<WebView>(R.id.webview).settings.setAppCacheEnabled(true)
            requireView().findViewById<WebView>(R.id.webview).settings.useWideViewPort = true
            requireView().findViewById<WebView>(R.id.webview).settings.loadWithOverviewMode = true
            requireView().findViewById<WebView>(R.id.webview).settings.allowFileAccess = true
            // The app cache limit is 8 * 1024 * 1024 = 8,388,608 bytes, passed as a Long.
            requireView().findViewById<WebView>(R.id.webview).settings.setAppCacheMaxSize((8 * 1024 * 1024).toLong())
            requireView().findViewById<WebView>(R.id.webview).settings.setAppCachePath(activity?.cacheDir?.absolutePath)

            requireView().findViewById<SwipeRefreshLayout>(R.id.swipeRefreshLayout).setOnRefreshListener(this)
            requireView().findViewById<SwipeRefreshLayout>(R.id.swipeRefreshLayout).setColorSchemeResources(
                    R.color.colorPrimary)

            // Created before setWebView runs, because setWebView registers this lateinit object on
            // the web view.
            javaScriptReceiver = JavaScriptReceiver(requireContext())
            // The dim overlay covers the screen and the web view stays GONE until the first
            // onPageFinished shows it, so a half-loaded page is not shown.
            requireView().findViewById<RelativeLayout>(R.id.rl_dim_progress).visibility = View.VISIBLE
            requireView().findViewById<WebView>(R.id.webview).visibility = View.GONE

            // The clients are bound before setupFirebaseConfig starts the fetch whose listener
            // triggers the first load.
            setWebView()
            setupFirebaseConfig()
    }


    /**
     * Reads the URLs twice. The first read happens synchronously here, so the preferences hold
     * whatever values are active now. The second happens in firebaseFetch after a network fetch
     * activates newer ones. The settings limit fetches to at most one per 100 seconds.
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
        firebaseFetch()
        // The error panel's reload button starts the delayed inbox load. It also shows the refresh
        // spinner until onPageFinished or onReceivedError clears it.
        requireView().findViewById<TextView>(R.id.btn_reload).setOnClickListener {
            loadUrl()
            requireView().findViewById<SwipeRefreshLayout>(R.id.swipeRefreshLayout).isRefreshing = true
        }

    }

    /**
     * Unlike reloadWebView, this always rebinds the clients and loads the inbox URL again, so the
     * page returns to its starting point. Without network it shows the snackbar and the error
     * panel instead.
     */
    fun reloadWebViewCustomize(showProgress : Boolean) {
        isWebViewSucceed = true
        if (utils.isNetworkOn()) {
            if(showProgress)
                requireView().findViewById<ProgressBar>(R.id.progress_circular_dim).visibility = View.VISIBLE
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
     * The listener is tied to the activity, so it is dropped if the activity stops before the
     * fetch completes. Both branches rebind and load. On failure, the load uses the URLs that
     * setupFirebaseConfig already stored synchronously.
     */
    private fun firebaseFetch() {
        mFirebaseRemoteConfig.fetchAndActivate().addOnCompleteListener(requireActivity()) { task ->
            if (task.isSuccessful) {
                Debug.e("Tag", "Config params updated: " + task.result)

                // The fetched values replace the fields and the preference copies before loadUrl
                // reads them.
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

               // The FCM token is requested only when a login token is stored.
               if (sp.getSharedPreference("token_login").length > 0) {
                    retreiveFcmId()
               }

            } else {

                Debug.e("Tag", "Config params failed")
                setWebView()
                loadUrl()
               if (sp.getSharedPreference("token_login").length > 0) {
                   retreiveFcmId()
               }
            }
        }
    }

    /**
     * Asks Firebase Messaging for the device registration token. On success the token is written
     * to the debug log; on failure the exception is logged and nothing else happens.
     */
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

    private fun loadUrl() {
        if (utils.isNetworkOn()) {
            isWebViewSucceed = true
            // The load runs 1500 ms later on this thread's looper. The view?. call makes it a
            // no-op if the fragment's view was destroyed in the meantime.
            Handler().postDelayed({
                view?.findViewById<WebView>(R.id.webview)?.loadUrl("${sp.getSharedPreference("url_inbox")}&${sp.getSharedPreference("name_token")}=${sp.getSharedPreference("value_token")}")
            }, 1500)
            Debug.e("connection", "true")

        } else {
            hideWebView(true)
            Debug.e("connection", "false")
        }
    }




    /**
     * Hides the error panel and spinner and stops the refresh indicator. The visibility of the web
     * view itself is left to onPageFinished.
     */
    fun showWebView() {
        requireView().findViewById<RelativeLayout>(R.id.rlError).visibility = View.GONE
        requireView().findViewById<ProgressBar>(R.id.progress_circular).visibility = View.GONE
        if (requireView().findViewById<SwipeRefreshLayout>(R.id.swipeRefreshLayout) != null)
            requireView().findViewById<SwipeRefreshLayout>(R.id.swipeRefreshLayout).isRefreshing = false
    }

    /**
     * If a page has loaded before, this reloads the current page in place; otherwise it rebinds
     * the clients through setWebView. In both cases the error panel is hidden first and
     * isWebViewSucceed is reset, so onPageFinished may show the view.
     */
    fun reloadWebView(showProgress : Boolean) {
        isWebViewSucceed = true
        requireView().findViewById<RelativeLayout>(R.id.rlError).visibility = View.GONE
        if (utils.isNetworkOn()) {
            if(showProgress)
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

    /**
     * Registers the JavaScript bridge as JSReceiver and installs fresh chrome and view clients.
     * Calling it again replaces the clients on the same web view, which is how the reload paths
     * rebind them.
     */
    private fun setWebView() {
        requireView().findViewById<WebView>(R.id.webview).addJavascriptInterface(javaScriptReceiver, "JSReceiver")
        requireView().findViewById<WebView>(R.id.webview).webChromeClient = object : WebChromeClient() {
            override fun onProgressChanged(view: WebView, newProgress: Int) {
                super.onProgressChanged(view, newProgress)
            }

            override fun onShowCustomView(view: View, callback: CustomViewCallback) {
                // if a view already exists then immediately terminate the new one
                if (mCustomView != null) {
                    callback.onCustomViewHidden()
                    return
                }
                // The original system UI flags and orientation are saved before anything changes,
                // so onHideCustomView can restore them exactly. The custom view is then placed
                // over the whole decor view in immersive full screen and held to portrait.
                mCustomView = view
                mOriginalSystemUiVisibility = requireActivity().window.decorView.systemUiVisibility
                mOriginalOrientation = requireActivity().requestedOrientation
                mCustomViewCallback = callback
                (requireActivity().window.decorView as FrameLayout).addView(mCustomView, FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT))
                requireActivity().window.decorView.systemUiVisibility = (View.SYSTEM_UI_FLAG_IMMERSIVE
                        or View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                        or View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                        or View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                        or View.SYSTEM_UI_FLAG_FULLSCREEN
                        or View.SYSTEM_UI_FLAG_HIDE_NAVIGATION)
                requireActivity().requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT
            }


            // Reverses onShowCustomView and tells the WebView the custom view is gone. It relies
            // on mCustomViewCallback having been set by onShowCustomView.
            override fun onHideCustomView() {
                (requireActivity().window.decorView as FrameLayout).removeView(mCustomView)
                mCustomView = null
                requireActivity().window.decorView.systemUiVisibility = mOriginalSystemUiVisibility
                requireActivity().requestedOrientation = mOriginalOrientation
                mCustomViewCallback!!.onCustomViewHidden()
                mCustomViewCallback = null
            }


            // Older WebView file-input hooks. Each one stores the single-Uri callback and starts a
            // system chooser whose result comes back under FILECHOOSER_RESULTCODE.
            @SuppressWarnings("unused")
            fun openFileChooser(uploadMsg: ValueCallback<Uri>?) {
                mUploadMessage = uploadMsg
                val i = Intent(Intent.ACTION_GET_CONTENT)
                i.addCategory(Intent.CATEGORY_OPENABLE)
                i.type = "image/*"
                startActivityForResult(Intent.createChooser(i, "File Chooser"), FILECHOOSER_RESULTCODE)
            }

            // This variant accepts any MIME type, while the other two restrict the chooser to
            // images.
            fun openFileChooser(uploadMsg: ValueCallback<*>?, acceptType: String?) {
                mUploadMessage = uploadMsg as ValueCallback<Uri>?
                val i = Intent(Intent.ACTION_GET_CONTENT)
                i.addCategory(Intent.CATEGORY_OPENABLE)
                i.type = "*/*"
                startActivityForResult(Intent.createChooser(i, "File Browser"), FILECHOOSER_RESULTCODE)
            }

            override fun openFileChooser(uploadMsg: ValueCallback<Uri>?, acceptType: String?, capture: String?) {
                mUploadMessage = uploadMsg
                val i = Intent(Intent.ACTION_GET_CONTENT)
                i.addCategory(Intent.CATEGORY_OPENABLE)
                i.type = "image/*"
                startActivityForResult(Intent.createChooser(i, "File Chooser"), FILECHOOSER_RESULTCODE)
            }

            // A callback that is still pending is answered with null first, because the WebView
            // waits for every callback to be answered before the page can choose again.
            override fun onShowFileChooser(webView: WebView?, filePathCallback: ValueCallback<Array<Uri>>, fileChooserParams: FileChooserParams): Boolean {
                Debug.e("on Show file chooser", "hello")
                if (uploadMessage != null) {
                    uploadMessage?.onReceiveValue(null)
                }
                uploadMessage = filePathCallback

                // The camera intent is offered only if some activity can handle it and a temporary
                // file could be created. Otherwise it becomes null and the chooser lists just the
                // gallery picker.
                var takePictureIntent: Intent? = Intent(MediaStore.ACTION_IMAGE_CAPTURE)
                if (takePictureIntent!!.resolveActivity(requireActivity().packageManager) != null) {
                    photoFile = null
                    try {
                        photoFile = createImageFile()
                        takePictureIntent.putExtra("PhotoPath", mCameraPhotoPath)
                    } catch (ex: IOException) {
                        Debug.e("TAG", "Unable to create Image File", ex)
                    }

                    if (photoFile != null) {
                        // For example, a file at /pictures/JPEG_x_123.jpg gives the path string
                        // file:/pictures/JPEG_x_123.jpg, which Uri.parse later turns back into a
                        // file URI.
                        mCameraPhotoPath = "file:${photoFile!!.absolutePath}"
                        takePictureIntent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(photoFile))
                    } else {
                        takePictureIntent = null
                    }
                }
                val contentSelectionIntent = Intent(Intent.ACTION_GET_CONTENT)
                contentSelectionIntent.addCategory(Intent.CATEGORY_OPENABLE)
                contentSelectionIntent.type = "image/*"
                val intentArray: Array<Intent?> = if (takePictureIntent != null) {
                    arrayOf(takePictureIntent)
                } else {
                    arrayOf()
                }
                // The gallery picker is the chooser's main intent, and the camera intent, if any,
                // is added as an initial option; both results return under REQUEST_SELECT_FILE.
                // Returning true tells the WebView that this method now owns the callback.
                val chooserIntent = Intent(Intent.ACTION_CHOOSER)
                chooserIntent.putExtra(Intent.EXTRA_INTENT, contentSelectionIntent)
                chooserIntent.putExtra(Intent.EXTRA_TITLE, "Image Chooser")
                chooserIntent.putExtra(Intent.EXTRA_INITIAL_INTENTS, intentArray)
                startActivityForResult(chooserIntent, REQUEST_SELECT_FILE)
                return true
            }
        }

        requireView().findViewById<WebView>(R.id.webview).webViewClient = object : WebViewClient() {

            // Runs at each page start. It marks that something has loaded, recomputes isOwnPage
            // for the new URL, hides the error panel, and shows the dim overlay unless a
            // pull-to-refresh is running.
            override fun onPageStarted(view: WebView, url: String, favicon: Bitmap?) {
                super.onPageStarted(view, url, favicon)
                isEverLoaded = true
                isOwnPage = sp.isOwnUrl(url)
                requireView().findViewById<RelativeLayout>(R.id.rlError)?.visibility = View.GONE

                if (!isRefreshing) {
                    requireView().findViewById<RelativeLayout>(R.id.rl_dim_progress)?.visibility = View.VISIBLE
                }
                // Calls the page's appCallback function with a systemName of Android;
                // onPageFinished sends the same call again.
                requireView().findViewById<WebView>(R.id.webview)?.loadUrl("javascript:appCallback(\"systemName\", {\n" +
                        "    status: true,\n" +
                        "    systemName: \"Android\"\n" +
                        "});")
                // Only own-host pages get the token, and only when one is stored. JSONObject.quote
                // wraps the token in double quotes and escapes quotes inside it, so a token ab"c
                // is written as "ab\"c". Swipe-to-refresh is switched off afterwards.
                if (isOwnPage && sp.getSharedPreference("token_login").length > 0) {
                    // hand the stored login token to the page's local storage
                    val input = "localStorage.setItem('customer_token', " +
                            JSONObject.quote(sp.getSharedPreference("token_login")) + ");"
                    requireView().findViewById<WebView>(R.id.webview)?.loadUrl("javascript:" + input);

                    requireView().findViewById<SwipeRefreshLayout>(R.id.swipeRefreshLayout)?.isEnabled = false
                }

            }

            // Hides the dim overlay, shows the web view only if no error arrived since the last
            // load request, and ends any refresh. Swipe-to-refresh is disabled again whenever a
            // login token is stored, on every page and not only own-host ones.
            override fun onPageFinished(view: WebView, url: String) {
                super.onPageFinished(view, url)
                requireView().findViewById<RelativeLayout>(R.id.rl_dim_progress)?.visibility = View.GONE
                if(isWebViewSucceed) {
                    requireView().findViewById<WebView>(R.id.webview)?.visibility = View.VISIBLE
                }
                requireView().findViewById<SwipeRefreshLayout>(R.id.swipeRefreshLayout)?.isRefreshing = false
                isRefreshing = false
                Debug.e("shared", if (sp.getSharedPreference("token_login").isNotEmpty()) "token_login set" else "token_login empty")
                requireView().findViewById<WebView>(R.id.webview)?.loadUrl("javascript:appCallback(\"systemName\", {\n" +
                        "    status: true,\n" +
                        "    systemName: \"Android\"\n" +
                        "});")
                if (sp.getSharedPreference("token_login").length > 0) {
                    requireView().findViewById<SwipeRefreshLayout>(R.id.swipeRefreshLayout)?.isEnabled = false
                }

            }

            // This four-argument callback reports main-frame load failures. Clearing
            // isWebViewSucceed keeps onPageFinished from revealing the failed page behind the
            // error panel.
            override fun onReceivedError(view: WebView, errorCode: Int, description: String, failingUrl: String) {
                if (requireView().findViewById<SwipeRefreshLayout>(R.id.swipeRefreshLayout) != null)
                    requireView().findViewById<SwipeRefreshLayout>(R.id.swipeRefreshLayout).isRefreshing = false
                isWebViewSucceed = false
                Debug.e("error", "$errorCode - $description - $failingUrl")
                hideWebView(true)
            }

            // Every navigation is handled here, and the method always returns true. Matching uses
            // contains, so a pattern anywhere in the URL triggers its branch, and the first
            // matching branch wins. Handed-off links start another app through ACTION_VIEW. The
            // web view loads nothing in that case and no onPageFinished follows, so each branch
            // hides the overlay itself.
            override fun shouldOverrideUrlLoading(view: WebView, url: String): Boolean {
                isEverLoaded = true
                Debug.e("url override", url)
                if (!isRefreshing) {
                    requireView().findViewById<RelativeLayout>(R.id.rl_dim_progress)?.visibility = View.VISIBLE

                }
                // For these app-scheme, map and chat links, a failed startActivity falls back to
                // launchPlayStore with the package expected to handle the link.
                if (url.contains("gojek://")) {
                    try {
                        val intent = Intent(Intent.ACTION_VIEW)
                        intent.data = Uri.parse(url)
                        startActivity(intent)
                    } catch (e: Exception) {
                        launchPlayStore("com.gojek.app")
                    }
                    requireView().findViewById<WebView>(R.id.webview)?.visibility = View.VISIBLE
                    requireView().findViewById<RelativeLayout>(R.id.rl_dim_progress)?.visibility = View.GONE

                    return true
                }
                if (url.contains("https://www.google.com/maps/place/")) {
                    try {
                        val intent = Intent(Intent.ACTION_VIEW, Uri.parse(url))
                        startActivity(intent)
                    } catch (e: Exception) {
                        launchPlayStore("com.google.android.apps.maps")
                    }
                    requireView().findViewById<WebView>(R.id.webview)?.visibility = View.VISIBLE
                    requireView().findViewById<RelativeLayout>(R.id.rl_dim_progress)?.visibility = View.GONE

                    return true
                }
                if (url.contains("https://api.whatsapp.com/send")) {
                    try {
                        val intent = Intent(Intent.ACTION_VIEW, Uri.parse(url))
                        startActivity(intent)
                    } catch (e: Exception) {
                        launchPlayStore("com.whatsapp")
                    }
                    requireView().findViewById<WebView>(R.id.webview)?.visibility = View.VISIBLE
                    requireView().findViewById<RelativeLayout>(R.id.rl_dim_progress)?.visibility = View.GONE
                    return true
                }
                if (url.contains("shopeeid://")) {
                    try {
                        val intent = Intent(Intent.ACTION_VIEW, Uri.parse(url))
                        startActivity(intent)
                    } catch (e: Exception) {
                        launchPlayStore("com.shopee.id")
                    }
                    requireView().findViewById<WebView>(R.id.webview)?.visibility = View.VISIBLE
                    requireView().findViewById<RelativeLayout>(R.id.rl_dim_progress)?.visibility = View.GONE
                    return true
                }
                // This branch has no store fallback; it only shows a toast when nothing handles
                // the link.
                if (url.contains("https://wsa.wallet.airpay.co.id/")) {
                    try {
                        val intent = Intent(Intent.ACTION_VIEW, Uri.parse(url))
                        startActivity(intent)
                    } catch (e: Exception) {
                        utils.longToast("Apps tidak terinstall")
                    }
                    requireView().findViewById<WebView>(R.id.webview)?.visibility = View.VISIBLE
                    requireView().findViewById<RelativeLayout>(R.id.rl_dim_progress)?.visibility = View.GONE
                    return true
                }
                // Store links are opened directly. A failure is ignored and the page stays as it
                // was.
                if (url.contains("market://")) {
                    try {
                        val intent = Intent(Intent.ACTION_VIEW)
                        intent.data = Uri.parse(url)
                        startActivity(intent)
                    } catch (e: Exception) {
                    }
                    requireView().findViewById<WebView>(R.id.webview)?.visibility = View.VISIBLE
                    requireView().findViewById<RelativeLayout>(R.id.rl_dim_progress)?.visibility = View.GONE
                    return true
                }
                // Any other URL is loaded in the same web view, so ordinary navigation stays
                // inside the app.
                requireView().findViewById<WebView>(R.id.webview)?.loadUrl(url)
                return true
            }
        }
    }


    /**
     * isError chooses between a plain hide and a hide that also shows the error panel with its
     * reload button. The overlays and the refresh indicator are cleared either way.
     */
    fun hideWebView(isError: Boolean) {
        Debug.e("WEBVIEW", "HIDE")
        requireView().findViewById<WebView>(R.id.webview).visibility = View.GONE
        requireView().findViewById<ProgressBar>(R.id.progress_circular).visibility = View.GONE
        requireView().findViewById<RelativeLayout>(R.id.rl_dim_progress).visibility = View.GONE
        if (isError) {
            requireView().findViewById<RelativeLayout>(R.id.rlError).visibility = View.VISIBLE
        }
        if (requireView().findViewById<SwipeRefreshLayout>(R.id.swipeRefreshLayout) != null)
            requireView().findViewById<SwipeRefreshLayout>(R.id.swipeRefreshLayout)?.isRefreshing = false

    }


    /**
     * CLEAR_TOP removes activities above an existing LoginActivity. The host activity is then
     * finished so Back does not return to the inbox.
     */
    private fun intentToLogin() {
        val intent = Intent(activity, LoginActivity::class.java)
        intent.flags = Intent.FLAG_ACTIVITY_CLEAR_TOP
        startActivity(intent)
        activity?.finish()
    }

    /**
     * Opens the given URL in DetailActivity through the url_detail extra; the page's openLink call
     * uses it.
     */
    private fun intentToDetail(url: String) {
        val intent = Intent(activity, DetailActivity::class.java)
        intent.putExtra("url_detail", url)
        startActivity(intent)
    }

    /**
     * Signs in with a phone credential that came either from automatic verification or from a
     * typed code, and reports the outcome in a snackbar. mAuth must already have been set by
     * setCallback or setCallbackResend.
     */
    fun signInWithPhoneAuthCredential(credential: PhoneAuthCredential) {
        mAuth.signInWithCredential(credential)
            .addOnCompleteListener(requireActivity()) { task ->
                if (task.isSuccessful) {
                    Debug.e("TAG", "signInWithCredential:success")
                    val user = task.result.user
                    utils.longSnackbar(requireView().findViewById(R.id.root_layout), "signInWithCredential:success : $user")
                } else {
                    Debug.e("TAG", "signInWithCredential:failure ${task.exception}")
                    if (task.exception is FirebaseAuthInvalidCredentialsException) {
                        utils.longSnackbar(requireView().findViewById(R.id.root_layout), "${task.exception}")
                    } else {
                        utils.longSnackbar(requireView().findViewById(R.id.root_layout), "${task.exception}")
                    }
                }
            }
    }

    /**
     * Creates a fresh tracker on each call. A usable fix is stored in preferences as strings; a
     * zero coordinate or an unavailable provider falls back to getLastKnownLocation.
     */
    fun getLatLng() {
        mGpsTracker = GPSTracker(requireActivity())
        if (mGpsTracker!!.canGetLocation()) {
            latitude = mGpsTracker!!.getLatitudes()
            longitude = mGpsTracker!!.getLongitudes()

            if (latitude == 0.0 || longitude == 0.0) {
                getLastKnownLocation()
            } else {
                sp.setSharedPreference("latitude", latitude.toString())
                sp.setSharedPreference("longitude", longitude.toString())
            }

        } else {
            getLastKnownLocation()
        }
    }

    /**
     * Uses the stored coordinates when present, parsing them back from strings, so "12.5" becomes
     * 12.5; getLatLng writes both values together. Otherwise it schedules getLatLng again after 3
     * seconds on the main thread. The two methods therefore retry every 3 seconds until a fix
     * arrives or onDestroy disposes the timer.
     */
    fun getLastKnownLocation() {
        if (sp.getSharedPreference("latitude") != "") {
            latitude = sp.getSharedPreference("latitude").toDouble()
            longitude = sp.getSharedPreference("longitude").toDouble()
        } else {
            compositeDisposable.add(
                Completable.timer(3, TimeUnit.SECONDS, AndroidSchedulers.mainThread())
                    .subscribe { ->
                        getLatLng()
                    })
        }
    }

    /**
     * Replaces any earlier client so only one stays connected. It then asks Location Services
     * whether the device settings satisfy a high-accuracy request with a 30,000 ms interval and a
     * 5,000 ms fastest interval.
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
        locationRequest.interval = 30 * 1000.toLong()
        locationRequest.fastestInterval = 5 * 1000.toLong()
        val builder = LocationSettingsRequest.Builder().addLocationRequest(locationRequest)
        builder.setAlwaysShow(true)
        // SUCCESS and SETTINGS_CHANGE_UNAVAILABLE are only logged. RESOLUTION_REQUIRED starts the
        // system dialog under request code 1000, the same code that onActivityResult checks.
        val result = LocationServices.SettingsApi.checkLocationSettings(googleApiClient, builder.build())
        result.setResultCallback { result ->
            val status: Status = result.status
            when (status.statusCode) {
                LocationSettingsStatusCodes.SUCCESS -> {
                    Debug.e("success", "success")
                }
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


    /**
     * Connection callbacks required by the interfaces. The settings check in setGPS is issued
     * without waiting for them.
     */
    override fun onConnected(connectionHint: Bundle?) {
    }

    override fun onConnectionFailed(result: ConnectionResult) {
    }


    override fun onConnectionSuspended(cause: Int) {
    }

    /**
     * Pull-to-refresh reloads the inbox URL through loadUrl, including its 1.5 second delay.
     */
    override fun onRefresh() {
        loadUrl()
    }

    inner class JavaScriptReceiver(private val mContext: Context) {

        private val act: Activity = mContext as Activity

        @JavascriptInterface
        fun back() {
            requireView().findViewById<WebView>(R.id.webview).post(Runnable {
            })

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
         * Runs setGPS, which builds a new location client and may show the location settings
         * dialog.
         */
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

        /**
         * The permission checks return the current grant state to the page synchronously. The req
         * methods above only start a request and return nothing.
         */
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

        /**
         * Starts phone verification, and progress comes back through mCallbacks. The page then
         * completes sign-in with setOtpCredential or, after automatic verification, with
         * signInFirebase.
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

        @JavascriptInterface
        fun signInFirebase() {
            if (this@InboxFragment::credentialAuth.isInitialized) signInWithPhoneAuthCredential(credentialAuth)
        }

        /**
         * Builds a credential from the verification id stored by onCodeSent and the code the user
         * typed, then signs in.
         */
        @JavascriptInterface
        fun setOtpCredential(otp: String) {
            val credential: PhoneAuthCredential = PhoneAuthProvider.getCredential(mVerificationId, otp)
            signInWithPhoneAuthCredential(credential)

        }

        /**
         * Clears the stored token pair that loadUrl appends to the inbox URL, then returns to the
         * login screen.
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
         * Reads and writes of the preference store are honoured only while the current page is on
         * the site's own host. Elsewhere, writes are dropped and reads return an empty string. The
         * keys are shared with this fragment, so writing url_inbox or token_login changes what
         * loadUrl and the page hooks use.
         */
        @JavascriptInterface
        fun setVariable(name: String, value: String) {
            if (isOwnPage) sp.setSharedPreference(name, value)
        }

        @JavascriptInterface
        fun getVariable(name: String): String {
            return if (isOwnPage) sp.getSharedPreference(name) else ""
        }

        @JavascriptInterface
        fun toggleSendLocation(isOn: Boolean, accessToken: String) {

        }

    }

    /**
     * The overlay change is posted to the UI thread because this runs from the JavaScript bridge.
     * setCallback must run before sendPhoneAuth, which reads mAuth and mCallbacks.
     */
    fun setUpPhoneAuth(phoneNumber: String) {
        requireActivity().runOnUiThread {
            requireView().findViewById<RelativeLayout>(R.id.rl_dim_progress)?.visibility = View.VISIBLE
        }
            setCallback(phoneNumber)
        sendPhoneAuth(mAuth, phoneNumber)
    }

    /**
     * Starts verification of the number with a 60 second timeout. Results arrive through
     * mCallbacks, which are bound to the current activity.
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
     * Installs callbacks that hide the overlay and record state. Automatic verification stores the
     * credential for signInFirebase, a sent code stores the verification id and resend token, and
     * a failure shows a snackbar.
     */
    fun setCallback(phoneNumber: String) {
        mAuth = FirebaseAuth.getInstance()

        mCallbacks = object : OnVerificationStateChangedCallbacks() {
            override fun onVerificationCompleted(credential: PhoneAuthCredential) {
                requireActivity().runOnUiThread {
                    requireView().findViewById<RelativeLayout>(R.id.rl_dim_progress).visibility = View.GONE
                }

                credentialAuth = credential
                Debug.e("auth", "onVerificationCompleted")

            }

            override fun onVerificationFailed(e: FirebaseException) {
                utils.longSnackbar(requireView().findViewById(R.id.root_layout), "Verification failed")
                requireActivity().runOnUiThread {
                    requireView().findViewById<RelativeLayout>(R.id.rl_dim_progress)?.visibility = View.GONE
                }


            }

            override fun onCodeSent(verificationId: String, token: ForceResendingToken) {

                requireActivity().runOnUiThread {
                    requireView().findViewById<RelativeLayout>(R.id.rl_dim_progress)?.visibility = View.GONE
                }
                mVerificationId = verificationId
                mResendToken = token
            }
        }
    }


    /**
     * Uses the force-resend token from an earlier code when one exists. Otherwise it starts a
     * fresh verification, which works because setCallbackResend has just set mAuth.
     */
    fun setUpResend(phoneNumber: String) {
                    requireActivity().runOnUiThread {
                        requireView().findViewById<RelativeLayout>(R.id.rl_dim_progress)?.visibility = View.VISIBLE
                    }
                    setCallbackResend()
                    if (::mResendToken.isInitialized) resendVerification(phoneNumber, mResendToken) else sendPhoneAuth(mAuth, phoneNumber)
    }

    /**
     * Sends the same request as sendPhoneAuth with the resend token added, so the code is sent
     * again for the same number.
     */
    fun resendVerification(
        phoneNumber: String,
        resendingToken: ForceResendingToken
    ) {
        PhoneAuthProvider.verifyPhoneNumber(
            PhoneAuthOptions.newBuilder(FirebaseAuth.getInstance())
                .setActivity(requireActivity())
                .setPhoneNumber(phoneNumber)       // Phone number to verify
                .setTimeout(60L, TimeUnit.SECONDS) // Timeout and unit
                .setCallbacks(mCallbacks)          // OnVerificationStateChangedCallbacks
                .setForceResendingToken(resendingToken)
                .build())
    }

    /**
     * Replaces mCallbacks with callbacks that play the same roles as those in setCallback. Here, a
     * failure hides the overlay before showing the snackbar.
     */
    fun setCallbackResend() {
        mAuth = FirebaseAuth.getInstance()

        mCallbacks = object : OnVerificationStateChangedCallbacks() {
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
                utils.longSnackbar(requireView().findViewById(R.id.root_layout), "Verification failed")


            }

            override fun onCodeSent(verificationId: String, token: ForceResendingToken) {

                requireActivity().runOnUiThread {
                    requireView().findViewById<RelativeLayout>(R.id.rl_dim_progress)?.visibility = View.GONE
                }
                mVerificationId = verificationId
                mResendToken = token
            }
        }
    }

    /**
     * The name is JPEG_, a 15-character yyyyMMdd_HHmmss stamp and an underscore; createTempFile
     * adds digits of its own and the .jpg suffix. The file lives in the public Pictures directory.
     * An IOException propagates to onShowFileChooser, which then drops the camera option.
     */
    @Throws(IOException::class)
    fun createImageFile(): File {
        // Create an image file name
        val timeStamp: String = SimpleDateFormat("yyyyMMdd_HHmmss").format(Date())
        val imageFileName = "JPEG_${timeStamp}_"
        val storageDir: File = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES)
        return File.createTempFile(
            imageFileName, /* prefix */
            ".jpg", /* suffix */
            storageDir /* directory */
        )
    }

    /**
     * Writes the bitmap as a JPEG at quality 90 to Image-<name>.jpg under the kurir-foto-drop
     * folder at the external storage root, replacing any file of the same name; for the name 123
     * the file is Image-123.jpg. scanFile then registers it with the media store so galleries see
     * it. Without write permission, only a toast is shown.
     */
    open fun saveImageBitmap(image_bitmap: Bitmap, image_name: String) {

        val root: String = Environment.getExternalStorageDirectory().toString()
        if (permissionUtils.hasPermissions(requireActivity(), Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
            val myDir = File("$root/kurir-foto-drop")
            if (!myDir.exists()) {
                myDir.mkdirs()
            }
            val fname = "Image-$image_name.jpg"
            val file = File(myDir, fname)
            if (file.exists()) file.delete()
            try {
                file.createNewFile()
                // use closes the stream even if compress throws.
                FileOutputStream(file).use { out ->
                    image_bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out)
                    out.flush()
                }
            } catch (e: Exception) {
                e.printStackTrace()
            }
            MediaScannerConnection.scanFile(
                requireActivity(), arrayOf(file.toString()),
                arrayOf(file.name), null
            )
        } else {
            utils.shortToast("Storage permission disabled, Photo not saved to local storage")
        }

    }

    /**
     * Routes each returned result by request code to the upload callbacks, the location-settings
     * request or the scanner.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, intent: Intent?) {
        super.onActivityResult(requestCode, resultCode, intent)
        if (requestCode == REQUEST_SELECT_FILE) {
            if (resultCode == Activity.RESULT_OK) {
                // Without a pending page callback the result is ignored, including the local copy
                // below.
                if (uploadMessage == null) return
                // If there is no data, then we may have taken a photo
                val results =
                    if (intent?.dataString != null) {
                        arrayOf(Uri.parse(intent.dataString))
                    } else {
                        if (mCameraPhotoPath != null) {
                            arrayOf(Uri.parse(mCameraPhotoPath))
                        } else {
                            null
                        }
                    }

                // Chosen data takes precedence over the camera file: the data URI is sent to the
                // page when one is present.
                if (results != null) {
                    uploadMessage!!.onReceiveValue(results)
                }
                // After the page is answered, a copy of the picked or captured image is saved to
                // local storage. A picked image is decoded through the content resolver; a
                // captured one is decoded from photoFile if the camera wrote it.
                var selectedImageUri = intent?.data
                if (selectedImageUri != null) {
                    val bitmap =
                        MediaStore.Images.Media.getBitmap(requireActivity().contentResolver, selectedImageUri)
                    saveImageBitmap(bitmap, System.currentTimeMillis().toString())
                } else if (mCameraPhotoPath.length > 0) {
                    if (photoFile?.exists() == true) {
                        try {
                            var options = BitmapFactory.Options()
                            var bitmap = BitmapFactory.decodeFile(photoFile?.absolutePath, options)
                            saveImageBitmap(bitmap, System.currentTimeMillis().toString())
                        } catch (e: Exception) {
                            e.printStackTrace()
                        }
                    } else {
                        Debug.e("not", "exist")
                    }

                }
                uploadMessage = null
            } else {
                uploadMessage!!.onReceiveValue(null)
                uploadMessage = null
            }
        } else if (requestCode == FILECHOOSER_RESULTCODE) {
            // The older hooks receive the picked Uri only on RESULT_OK and null otherwise, so a
            // cancelled chooser is answered too.
            mUploadMessage?.onReceiveValue(if (resultCode == Activity.RESULT_OK) intent?.data else null)
            mUploadMessage = null
        } else if (requestCode == 1000) {
            if (resultCode == Activity.RESULT_OK) {
                // All required changes were successfully made
                val result = intent?.getStringExtra("result")
            }
        } else if (requestCode == RESULT_SCANNER) {
            // The scanner result is quoted into a JavaScript string literal and passed to the
            // page's receiverScan function.
            if (resultCode == Activity.RESULT_OK) {
                val result = intent?.getStringExtra("result")
                requireView().findViewById<WebView>(R.id.webview).evaluateJavascript(
                    "javascript: receiverScan(${JSONObject.quote(result.toString())})",
                    null
                );
            }
        }
    }

    /**
     * Launches the installed app for that package if the package manager returns a launch intent.
     * Otherwise it opens the package's store page over https.
     */
    fun openTiketux() {
        var launchIntent: Intent? = null
        try {
            launchIntent = requireActivity().packageManager.getLaunchIntentForPackage("com.veltanix.android.tiketux")
        } catch (ex: Exception) {
            ex.printStackTrace()
        }
        if (launchIntent == null) {
            startActivity(
                Intent(
                    Intent.ACTION_VIEW,
                    Uri.parse("https://play.google.com/store/apps/details?id=com.veltanix.android.tiketux")
                )
            )
        } else {
            startActivity(launchIntent)
        }
    }

    /**
     * Tries the market: URI first. If no activity handles it, the https store page is opened
     * instead, which a browser can show.
     */
    open fun launchPlayStore(packageName: String) {
        try {
            val intent = Intent(Intent.ACTION_VIEW)
            intent.data = Uri.parse("market://details?id=$packageName")
            startActivity(intent)
        } catch (e: ActivityNotFoundException) {
            startActivity(
                Intent(
                    Intent.ACTION_VIEW,
                    Uri.parse("https://play.google.com/store/apps/details?id=" + packageName)
                )
            )
        }
    }

    /**
     * Disposes pending location retries and disconnects the location client before the fragment is
     * destroyed. Both checks allow for the timer and setGPS never having run.
     */
    override fun onDestroy() {
        if (!compositeDisposable.isDisposed) {
            compositeDisposable.dispose()
        }
        if (::googleApiClient.isInitialized) googleApiClient.disconnect()
        super.onDestroy()
    }
}
