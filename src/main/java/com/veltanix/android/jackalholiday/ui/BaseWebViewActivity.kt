/*
 * Serves as the base for activities that show a site in a WebView and give its scripts access to
 * native features. setWebView installs three things on the same view: a chrome client for
 * full-screen video and file or camera picking, a page client that switches the web, spinner and
 * error layers and sends some links to outside apps, and the JavaScriptReceiver bridge. Page
 * scripts call the bridge for toasts, permissions, location settings, phone-number sign-in and
 * preference storage. Picker and settings flows leave a pending callback in fields that
 * onActivityResult completes later, so those fields must stay set between the two steps.
 */
package com.veltanix.android.jackalholiday.ui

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
import android.provider.MediaStore
import android.view.View
import android.webkit.JavascriptInterface
import android.webkit.ValueCallback
import android.webkit.WebChromeClient
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.FrameLayout
import android.widget.ProgressBar
import android.widget.RelativeLayout

import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout

import com.google.android.gms.common.ConnectionResult
import com.google.android.gms.common.api.GoogleApiClient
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
import com.google.firebase.remoteconfig.FirebaseRemoteConfig
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import com.veltanix.android.jackalholiday.R
import com.veltanix.android.jackalholiday.ui.home.LandingActivity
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
 * Declared open so screens can extend it. The Play services connection callbacks exist because
 * setGPS registers this activity with its client builder.
 */
open class BaseWebViewActivity : AppCompatActivity(),
    GoogleApiClient.ConnectionCallbacks,
    GoogleApiClient.OnConnectionFailedListener,
    SwipeRefreshLayout.OnRefreshListener {

    /**
     * Holds the retry timers started by getLastKnownLocation. onDestroy disposes them so a delayed
     * getLatLng cannot run after the activity is gone.
     */
    val compositeDisposable = CompositeDisposable()

    /**
     * Host fragments whose https links shouldOverrideUrlLoading hands to outside apps. It stays
     * empty when the stored whitelist cannot be parsed.
     */
    private var list = ArrayList<String>()
    /**
     * Parses the JSON array stored under whitelist_url, such as ["a.com","b.com"], into a list. A
     * stored value that is not such an array makes Gson throw, which onCreate catches.
     */
    private fun getWhitelist(): ArrayList<String> {
        val data = sp.getSharedPreference("whitelist_url")
        val gson = Gson()
        val listType = object : TypeToken<ArrayList<String?>?>() {}.type

        return gson.fromJson(data, listType)
    }


    /**
     * Created in onCreate and registered as JSReceiver by setWebView, so setWebView must not run
     * before onCreate.
     */
    lateinit var javaScriptReceiver: JavaScriptReceiver
    /**
     * A whitelist that fails to parse is only logged. The list then stays empty, so no https link
     * goes to another app through that rule.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        javaScriptReceiver = JavaScriptReceiver(this)

        try {
            list = getWhitelist()
        } catch (e: Exception) {
            e.printStackTrace()
        }

    }

    /**
     * Clears the error and spinner layers and stops the pull-to-refresh indicator. The swipe
     * layout is null-checked so layouts without it still work.
     */
    fun showWebView() {
        findViewById<RelativeLayout>(R.id.rlError).visibility = View.GONE
        findViewById<ProgressBar>(R.id.progress_circular).visibility = View.GONE
        if (findViewById<SwipeRefreshLayout>(R.id.swipeRefreshLayout) != null) findViewById<SwipeRefreshLayout>(
            R.id.swipeRefreshLayout
        ).isRefreshing = false
    }


    var isWebViewSucceed: Boolean = true

    /**
     * Retries the page. With a connection it reloads the current page if one has ever started;
     * otherwise it runs setWebView, which installs the clients and bridge but loads no URL.
     * Without a connection it shows the error layer. The dimmed spinner appears only when
     * showProgress is true.
     */
    fun reloadWebView(showProgress: Boolean) {
        isWebViewSucceed = true
        findViewById<RelativeLayout>(R.id.rlError).visibility = View.GONE
        if (utils.isNetworkOn()) {
            if (showProgress) {
                findViewById<ProgressBar>(R.id.progress_circular_dim).visibility = View.VISIBLE
            }
            findViewById<WebView>(R.id.webview).visibility = View.VISIBLE
            // isEverLoaded is set by onPageStarted and shouldOverrideUrlLoading, so reload() is
            // used only once the view has had a page.
            if (isEverLoaded) {
                findViewById<WebView>(R.id.webview).reload()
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
     * Both helpers are injected lazily through Koin and resolved on first access.
     */
    val utils : Utils by inject()
    val sp : SharedPreferenceUtils by inject()
    /**
     * Installs the bridge and both clients on the one WebView. Calling it again replaces the
     * clients and registers the bridge again under the same name. Bridge methods reach page
     * scripts only from the next page load onward.
     */
    fun setWebView() {
        findViewById<WebView>(R.id.webview).addJavascriptInterface(
            javaScriptReceiver,
            "JSReceiver"
        )

        findViewById<WebView>(R.id.webview).webChromeClient = object : WebChromeClient() {
            override fun onProgressChanged(view: WebView, newProgress: Int) {
                super.onProgressChanged(view, newProgress)

            }

            // Lays the page's full-screen view, such as a video, over the whole window. A second
            // request while one is showing is refused at once through its callback. The current UI
            // flags and orientation are saved so onHideCustomView can restore them.
            override fun onShowCustomView(view: View?, callback: CustomViewCallback?) {
                if (mCustomView != null) {
                    callback?.onCustomViewHidden()
                    return
                }
                mCustomView = view
                mOriginalSystemUiVisibility = window.decorView.systemUiVisibility
                mOriginalOrientation = requestedOrientation
                mCustomViewCallback = callback
                (window.decorView as FrameLayout).addView(
                    mCustomView,
                    FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT)
                )
                // Immersive flags hide the status and navigation bars. Orientation is locked to
                // portrait while the custom view is shown.
                window.decorView.systemUiVisibility = (View.SYSTEM_UI_FLAG_IMMERSIVE
                        or View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                        or View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                        or View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                        or View.SYSTEM_UI_FLAG_FULLSCREEN
                        or View.SYSTEM_UI_FLAG_HIDE_NAVIGATION)
                requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT
            }

            // Undoes onShowCustomView: it removes the view, restores the flags and orientation,
            // then tells WebView the view is gone. It depends on the callback that
            // onShowCustomView saved.
            override fun onHideCustomView() {
                (window.decorView as FrameLayout).removeView(mCustomView)
                mCustomView = null
                window.decorView.systemUiVisibility = mOriginalSystemUiVisibility
                requestedOrientation = mOriginalOrientation
                mCustomViewCallback!!.onCustomViewHidden()
                mCustomViewCallback = null
            }

            // Each openFileChooser variant stores a single-Uri callback in mUploadMessage and
            // starts a picker under FILECHOOSER_RESULTCODE. onActivityResult answers that callback
            // with the picked Uri, or with null.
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

            // Casts the callback to ValueCallback<Uri> and opens the picker for every MIME type;
            // acceptType is ignored.
            fun openFileChooser(
                uploadMsg: ValueCallback<*>,
                acceptType: String?
            ) {
                mUploadMessage = uploadMsg as ValueCallback<Uri>
                val i = Intent(Intent.ACTION_GET_CONTENT)
                i.addCategory(Intent.CATEGORY_OPENABLE)
                i.type = "*/*"
                startActivityForResult(
                    Intent.createChooser(i, "File Browser"),
                    FILECHOOSER_RESULTCODE
                )
            }

            // Behaves like the one-argument form: images only, with acceptType and capture
            // ignored.
            override fun openFileChooser(
                uploadMsg: ValueCallback<Uri>,
                acceptType: String?,
                capture: String?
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

            // Offers one chooser that combines a gallery picker with a camera capture into a new
            // file. The callback is kept in uploadMessage and answered by onActivityResult under
            // REQUEST_SELECT_FILE. Returning true tells WebView that this activity will deliver
            // the result.
            override fun onShowFileChooser(
                webView: WebView,
                filePathCallback: ValueCallback<Array<Uri>>,
                fileChooserParams: FileChooserParams
            ): Boolean {
                Debug.e("on Show file chooser", "hello")
                // A callback still pending is answered with null first, because WebView needs each
                // chooser callback resolved before it can show another.
                if (uploadMessage != null) {
                    uploadMessage!!.onReceiveValue(null)
                }

                uploadMessage = filePathCallback
                var takePictureIntent: Intent? = Intent(MediaStore.ACTION_IMAGE_CAPTURE)
                // The camera option is offered only when some app handles image capture and a
                // target file could be created.
                if (takePictureIntent!!.resolveActivity(packageManager) != null) {

                    // create the file where the photo should go
                    photoFile = null
                    try {
                        photoFile = createImageFile()
                        takePictureIntent.putExtra("PhotoPath", mCameraPhotoPath)
                    } catch (ex: IOException) {
                        Debug.e("TAG", "Unable to create Image File", ex)
                    }

                    // continue only if the file has been created
                    if (photoFile != null) {
                        // The file: prefix turns the path into a Uri string; for example, /p/x.jpg
                        // becomes file:/p/x.jpg. onActivityResult sends this back when the camera
                        // returns no data.
                        mCameraPhotoPath = "file:" + photoFile?.absolutePath
                        takePictureIntent.putExtra(
                            MediaStore.EXTRA_OUTPUT,
                            Uri.fromFile(photoFile)
                        )
                    } else {
                        // A null intent drops the camera from the chooser built below.
                        takePictureIntent = null
                    }
                }

                val contentSelectionIntent = Intent(Intent.ACTION_GET_CONTENT)
                contentSelectionIntent.addCategory(Intent.CATEGORY_OPENABLE)
                contentSelectionIntent.type = "image/*"
                // The empty array keeps EXTRA_INITIAL_INTENTS valid when only the gallery is
                // offered.
                val intentArray: Array<Intent?> = if (takePictureIntent != null) {
                    arrayOf(takePictureIntent)
                } else {
                    arrayOfNulls(0)
                }
                val chooserIntent = Intent(Intent.ACTION_CHOOSER)
                chooserIntent.putExtra(Intent.EXTRA_INTENT, contentSelectionIntent)
                chooserIntent.putExtra(Intent.EXTRA_TITLE, "Image Chooser")
                chooserIntent.putExtra(Intent.EXTRA_INITIAL_INTENTS, intentArray)
                startActivityForResult(chooserIntent, REQUEST_SELECT_FILE)
                return true
            }
        }
        findViewById<WebView>(R.id.webview).webViewClient = object : WebViewClient() {
            // Marks the view as loaded, so reloadWebView will reload instead of setting up again.
            // It records whether the new URL is on the own site and hides the web view behind the
            // dimmed spinner until onPageFinished.
            override fun onPageStarted(view: WebView?, url: String?, favicon: Bitmap?) {

                super.onPageStarted(view, url, favicon)
                isEverLoaded = true
                isOwnPage = sp.isOwnUrl(url)
                findViewById<RelativeLayout>(R.id.rlError).visibility = View.GONE
                findViewById<WebView>(R.id.webview).visibility = View.GONE
                // Calls the page's appCallback with systemName set to Android. onPageFinished
                // repeats the same call after the page's scripts have loaded.
                findViewById<WebView>(R.id.webview).loadUrl(
                    "javascript:"
                            +"appCallback(\"systemName\", {\n" +
                            "    status: true,\n" +
                            "    systemName: \"Android\"\n" +
                            "});"
                )
                // The dimmed spinner is skipped while a pull-to-refresh is running, because that
                // gesture has its own indicator.
                if (!isRefreshing) findViewById<RelativeLayout>(R.id.rl_dim_progress).visibility =
                    View.VISIBLE

                // Only own-site pages receive the stored login token, written into localStorage as
                // customer_token. Pull-to-refresh is then disabled.
                if (isOwnPage && sp.getSharedPreference("token_login").isNotEmpty()) {
                    val data = "localStorage.setItem('customer_token', '${sp.getSharedPreference(
                        "token_login")}');"
                    findViewById<WebView>(R.id.webview).loadUrl("javascript:$data")

                    findViewById<SwipeRefreshLayout>(R.id.swipeRefreshLayout).isEnabled = false
                }

            }

            // Shows the web view, clears every loading layer and ends any refresh. While any login
            // token is stored, pull-to-refresh stays off on every page, not just own-site ones.
            override fun onPageFinished(view: WebView?, url: String?) {
                super.onPageFinished(view, url)

                this@BaseWebViewActivity.showWebView()
                findViewById<WebView>(R.id.webview).visibility = View.VISIBLE
                findViewById<RelativeLayout>(R.id.rl_dim_progress).visibility = View.GONE
                isRefreshing = false
                Debug.e("shared", sp.getSharedPreference("token_login").isNotEmpty().toString())
                findViewById<WebView>(R.id.webview).loadUrl(
                    "javascript:" +
                            "appCallback(\"systemName\", {\n" +
                            "    status: true,\n" +
                            "    systemName: \"Android\"\n" +
                            "});")
                if(sp.getSharedPreference("token_login").isNotEmpty()){
                    findViewById<SwipeRefreshLayout>(R.id.swipeRefreshLayout).isEnabled = false
                }


            }

            // Only main-page failures reach this int-code overload. The view is replaced by the
            // error layer, from which reloadWebView can retry.
            override fun onReceivedError(
                view: WebView?,
                errorCode: Int,
                description: String?,
                failingUrl: String?
            ) {
                if (findViewById<SwipeRefreshLayout>(R.id.swipeRefreshLayout) != null)
                    findViewById<SwipeRefreshLayout>(R.id.swipeRefreshLayout).isRefreshing = false

                Debug.e("error", "$errorCode - $description - $failingUrl")
                this@BaseWebViewActivity.hideWebView(true)
            }

            override fun shouldOverrideUrlLoading(view: WebView?, url: String?): Boolean {
                this@BaseWebViewActivity.isEverLoaded = true
                Debug.e("url override", url!!)
                if (!isRefreshing) findViewById<RelativeLayout>(R.id.rl_dim_progress).visibility =
                    View.VISIBLE
                // If no app can open the link, launchPlayStore shows the store page for the
                // package named here.
                if (url.contains("https://api.whatsapp.com/send")){
                    try {
                        val intent = Intent(Intent.ACTION_VIEW, Uri.parse(url))
                        startActivity(intent)
                    }catch (e:Exception){
                        launchPlayStore("com.whatsapp")
                    }

                    // The spinner shown above is cleared because no page load follows a true
                    // return.
                    findViewById<WebView>(R.id.webview)?.visibility = View.VISIBLE
                    findViewById<RelativeLayout>(R.id.rl_dim_progress)?.visibility = View.GONE
                    return true
                }
                else if (!url.contains("https://")) {
                    try {

                        // intent here is the activity's own property, so this also replaces what
                        // getIntent returns from then on.
                        intent = Intent(Intent.ACTION_VIEW)
                        intent.data = Uri.parse(url)
                        startActivity(intent)
                        findViewById<RelativeLayout>(R.id.rl_dim_progress).visibility = View.GONE
                    } catch (e: Exception) {
                        e.printStackTrace()
                        findViewById<RelativeLayout>(R.id.rl_dim_progress).visibility = View.GONE
                        // The toast appears when no app accepts the scheme, for example tel: on a
                        // device with no dialer.
                        utils.longToast("Apps belum terinstall")

                    }

                    return true
                }  else {
                    // Entries match as substrings anywhere in the URL, including inside paths and
                    // query strings.
                    for (data in list) {
                        if (url.contains(data)){
                            try {

                                intent = Intent(Intent.ACTION_VIEW)
                                intent.data = Uri.parse(url)
                                startActivity(intent)
                                findViewById<RelativeLayout>(R.id.rl_dim_progress).visibility = View.GONE
                            } catch (e: Exception) {
                                e.printStackTrace()
                                findViewById<RelativeLayout>(R.id.rl_dim_progress).visibility = View.GONE
                                utils.longToast("Apps belum terinstall")
                            }
                            return true

                        }
                    }
                }
                return false
            }
        }
    }

    /**
     * Hides the web view and both spinners and always stops refreshing. isError decides whether
     * the retry layer is shown.
     */
    fun hideWebView(isError: Boolean) {
        Debug.e("WEBVIEW", "HIDE")
        findViewById<WebView>(R.id.webview).visibility = View.GONE
        findViewById<ProgressBar>(R.id.progress_circular).visibility = View.GONE
        findViewById<RelativeLayout>(R.id.rl_dim_progress).visibility = View.GONE

        if (isError) {
            findViewById<RelativeLayout>(R.id.rlError).visibility = View.VISIBLE
        }
        if (findViewById<SwipeRefreshLayout>(R.id.swipeRefreshLayout) != null) findViewById<SwipeRefreshLayout>(
            R.id.swipeRefreshLayout
        ).isRefreshing = false
    }


    /**
     * Asks whether to go back to the start menu. Yes finishes this activity and No only closes the
     * dialog; back and outside taps cannot dismiss it.
     */
    private fun showAlertDialog() {
        val builder = AlertDialog.Builder(this)
        builder.setTitle("Konfirmasi")
        builder.setMessage("Kembali ke menu awal")
        builder.setPositiveButton("Ya") { _, _ ->
            finish()
        }
        builder.setNegativeButton("Tidak") { dialog, _ ->
        }
        val alertDialog = builder.create()
        alertDialog.setCancelable(false)
        alertDialog.show()
    }

    inner class JavaScriptReceiver(private val mContext: Context) {
        private val act: Activity = mContext as Activity

        @JavascriptInterface
        fun goBack() {
            // Posted to the view's thread because the dialog must be built on the UI thread.
            findViewById<WebView>(R.id.webview).post {
                this@BaseWebViewActivity.showAlertDialog()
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
            utils.longSnackbar(findViewById<RelativeLayout>(R.id.root_layout), text)
        }

        @JavascriptInterface
        fun showShortSnackbar(text: String) {
            utils.shortSnackbar(findViewById<RelativeLayout>(R.id.root_layout), text)
        }

        @JavascriptInterface
        fun showSimpleDialog(title: String, message: String) {
            utils.showSimpleDialog(title, message, this@BaseWebViewActivity)
        }


        @JavascriptInterface
        fun activeGPS() {
            // Through setGPS, builds and connects a Play services client. Its result callback may
            // start the location settings dialog under request code 1000.
            this@BaseWebViewActivity.setGPS()
        }

        @JavascriptInterface
        fun reqPermissionLocation() {
            permissionUtils.requestLocationPermission(this@BaseWebViewActivity)
        }

        @JavascriptInterface
        fun reqPermissionStorage() {
            permissionUtils.requestWriteExternalPermission(this@BaseWebViewActivity)
        }

        @JavascriptInterface
        fun reqPermissionCamera() {
            permissionUtils.requestCameraPermission(this@BaseWebViewActivity)
        }

        /**
         * These three checks let the page test a permission before asking for it. Each returns
         * true only when hasPermissions reports the permission granted.
         */
        @JavascriptInterface
        fun isLocationPermissionActive(): Boolean {
            return permissionUtils.hasPermissions(
                this@BaseWebViewActivity,
                Manifest.permission.ACCESS_FINE_LOCATION
            )
        }

        @JavascriptInterface
        fun isCameraPermissionActive(): Boolean {
            return permissionUtils.hasPermissions(
                this@BaseWebViewActivity,
                Manifest.permission.CAMERA
            )
        }

        @JavascriptInterface
        fun isStoragePermissionActive(): Boolean {
            return permissionUtils.hasPermissions(
                this@BaseWebViewActivity,
                Manifest.permission.WRITE_EXTERNAL_STORAGE
            )
        }

        /**
         * Starts sending a code to phoneNumber. The outcome arrives in the callbacks set by
         * setCallback, which store the verification id that setOtpCredential later needs.
         */
        @JavascriptInterface
        fun verifyAuth(phoneNumber: String) {
            this@BaseWebViewActivity.setUpPhoneAuth(phoneNumber)
        }

        @JavascriptInterface
        fun isNetworkOn(): Boolean {
            return utils.isNetworkOn()
        }

        /**
         * Sends the code again through setUpResend, which uses the saved resend token when one
         * exists.
         */
        @JavascriptInterface
        fun resendOtp(phoneNumber: String) {
            this@BaseWebViewActivity.setUpResend(phoneNumber)
        }

        /**
         * Signs in only when automatic verification has already produced credentialAuth; otherwise
         * it does nothing.
         */
        @JavascriptInterface
        fun signInFirebase() {
            if (this@BaseWebViewActivity::credentialAuth.isInitialized)
                this@BaseWebViewActivity.signInWithPhoneAuthCredential(this@BaseWebViewActivity.credentialAuth)
        }

        /**
         * Builds a credential from the stored verification id and the typed code. The id stays
         * empty until onCodeSent runs, and mAuth exists only after verifyAuth or resendOtp.
         */
        @JavascriptInterface
        fun setOtpCredential(otp: String) {
            val credential = PhoneAuthProvider.getCredential(mVerificationId, otp)
            signInWithPhoneAuthCredential(credential)
        }

        /**
         * Clears name_token and value_token, then opens LoginActivity with CLEAR_TOP.
         */
        @JavascriptInterface
        fun logout() {

            this@BaseWebViewActivity.sp.setSharedPreference("name_token", "")
            this@BaseWebViewActivity.sp.setSharedPreference(
                "value_token",
                ""
            )
            this@BaseWebViewActivity.intentToLogin()
        }

        @JavascriptInterface
        fun toggleSendLocation(isOn: Boolean, accessToken: String) {
        }

        /**
         * Delegates to openTiketux, which opens the app or its store page.
         */
        @JavascriptInterface
        fun intentToTiketux() {

            this@BaseWebViewActivity.openTiketux()
        }

        /**
         * Stores the token pair, then moves to LandingActivity through intentToMain, which also
         * closes this task's activities.
         */
        @JavascriptInterface
        fun setToken(name: String, value: String) {
            Debug.e("", name)
            this@BaseWebViewActivity.sp.setSharedPreference("name_token", name)
            this@BaseWebViewActivity.sp.setSharedPreference("value_token", value)
            this@BaseWebViewActivity.intentToMain()
        }

        /**
         * Lets the page write any preference key, but only while an own-site page is shown. Calls
         * from other pages are dropped.
         */
        @JavascriptInterface
        fun setVariable(name: String, value: String) {
            if (isOwnPage) this@BaseWebViewActivity.sp.setSharedPreference(name, value)
        }

        /**
         * Returns an empty string to pages that are not on the own site.
         */
        @JavascriptInterface
        fun getVariable(name: String): String {
            return if (isOwnPage) this@BaseWebViewActivity.sp.getSharedPreference(name) else ""
        }


        /**
         * Both methods report fixed strings rather than reading the package info.
         */
        @JavascriptInterface
        fun getVersionCode(): String {
            return "27"
        }

        @JavascriptInterface
        fun getVersionName(): String {
            return "2.0.6"
        }

    }

    /**
     * Set by onCodeSent in either callback set and read by setOtpCredential. Empty until a code
     * has been sent.
     */
    var mVerificationId: String = ""
    /**
     * Decides whether reloadWebView reloads the view or runs setWebView.
     */
    var isEverLoaded = false
    // Whether the page in the web view is on the site's own host; only such a page gets the token
    // and the stored preferences.
    @Volatile var isOwnPage = false

    /**
     * The file: Uri string of the last camera target. onActivityResult returns it to the page when
     * the result carries no data.
     */
    var mCameraPhotoPath: String = ""
    var baseUrl: String = ""
    /**
     * mUploadMessage holds the single-Uri callback of the openFileChooser variants. uploadMessage
     * holds the array callback of onShowFileChooser. Each is cleared once it has been answered.
     */
    var mUploadMessage: ValueCallback<Uri>? = null
    var uploadMessage: ValueCallback<Array<Uri>>? = null
    var urlLogout: String = ""
    var urlSetting: String = ""
    var urlInbox: String = ""
    var urlHistory: String = ""
    var urlReservation: String = ""
    var urlHome: String = ""
    var urlLogin: String = ""
    /**
     * While true, page starts and link overrides skip the dimmed spinner. onPageFinished clears
     * it.
     */
    var isRefreshing: Boolean = false
    var baseUrlWebview: String = ""
    var baseUrlApi: String = ""
    /**
     * Request codes that let onActivityResult tell results apart: 5 for the single-file pickers
     * and 100 for onShowFileChooser's chooser.
     */
    val FILECHOOSER_RESULTCODE = 5
    val REQUEST_SELECT_FILE = 100
    val REQUEST_ID_MULTIPLE_PERMISSIONS = 51
    /**
     * Rebuilt on each setGPS call and disconnected in onDestroy. Being lateinit, it is checked
     * with isInitialized before use.
     */
    lateinit var googleApiClient: GoogleApiClient
    lateinit var mAuth: FirebaseAuth
    lateinit var mCallbacks: PhoneAuthProvider.OnVerificationStateChangedCallbacks
    /**
     * Saved by onCodeSent. setUpResend uses it to force a resend, or sends a fresh request when no
     * code has been sent yet.
     */
    lateinit var mResendToken: PhoneAuthProvider.ForceResendingToken
    /**
     * Set only by automatic verification in onVerificationCompleted and consumed by the bridge's
     * signInFirebase.
     */
    lateinit var credentialAuth: PhoneAuthCredential
    lateinit var mFirebaseRemoteConfig: FirebaseRemoteConfig
    var appVersion: Int = 0
    var isForceupdate: Int = 0
    /**
     * These four fields save the full-screen view and the window state it replaced, so
     * onHideCustomView can restore that state.
     */
    var mCustomViewCallback: WebChromeClient.CustomViewCallback? = null
    var mOriginalOrientation = 0
    var mOriginalSystemUiVisibility = 0
    var mCustomView: View? = null
    /**
     * Camera target of the latest chooser. onActivityResult decodes it to save a local copy.
     */
    var photoFile: File? = null
    var latitude = 0.0
    var longitude = 0.0
    var mGpsTracker: GPSTracker? = null
    val permissionUtils : PermissionUtils by inject()


    /**
     * Reads a fix from GPSTracker and stores it as strings under latitude and longitude; for
     * example, -6.2 and 106.8 are stored as "-6.2" and "106.8". A 0.0 coordinate counts as no fix
     * and falls back to getLastKnownLocation.
     */
    fun getLatLng() {
        mGpsTracker = GPSTracker(this)
        if (mGpsTracker!!.canGetLocation()) {
            latitude = mGpsTracker!!.getLatitudes()
            longitude = mGpsTracker!!.getLongitudes()

            if (latitude != 0.0 && longitude != 0.0) {
                this.sp.setSharedPreference("latitude", latitude.toString())
                this.sp.setSharedPreference("longitude", longitude.toString())
            } else {
                getLastKnownLocation()
            }
        } else {
            getLastKnownLocation()
        }

    }

    /**
     * Uses stored coordinates when any exist. Otherwise it schedules getLatLng after 3 seconds on
     * the main thread, and that pair can repeat every 3 seconds until a fix arrives or onDestroy
     * disposes the timers.
     */
    fun getLastKnownLocation() {
        if (this.sp.getSharedPreference("latitude") != "") {
            latitude =
                sp.getSharedPreference("latitude").toDouble()
            longitude =
                sp.getSharedPreference("longitude").toDouble()

        } else {
            compositeDisposable.add(
                Completable.timer(
                    3,
                    TimeUnit.SECONDS,
                    AndroidSchedulers.mainThread()
                ).subscribe {
                    this@BaseWebViewActivity.getLatLng()
                })
        }
    }

    /**
     * Disconnects any earlier client so only one stays connected, then asks the system whether
     * location settings satisfy a high-accuracy request.
     */
    fun setGPS() {
        if (::googleApiClient.isInitialized) googleApiClient.disconnect()
        googleApiClient = GoogleApiClient.Builder(this)
            .addApi(LocationServices.API)
            .addConnectionCallbacks(this)
            .addOnConnectionFailedListener(this)
            .build()

        googleApiClient.connect()
        val locationRequest = LocationRequest.create()
        locationRequest.priority = LocationRequest.PRIORITY_HIGH_ACCURACY
        // The interval is 30 * 1000 = 30000 ms, and the fastest interval is 5000 ms.
        locationRequest.interval = (30 * 1000).toLong()
        locationRequest.fastestInterval = (5 * 1000).toLong()
        val builder = LocationSettingsRequest.Builder().addLocationRequest(locationRequest)
        //alway on
        builder.setAlwaysShow(true)
        val result =
            LocationServices.SettingsApi.checkLocationSettings(googleApiClient, builder.build())
        result.setResultCallback { settingsResult ->
            val status = settingsResult.status
            // RESOLUTION_REQUIRED opens the system dialog to turn location on, and its outcome
            // returns to onActivityResult under request code 1000. The other codes are only
            // logged.
            when (status.statusCode) {
                LocationSettingsStatusCodes.SUCCESS -> Debug.e("success", "success")
                LocationSettingsStatusCodes.RESOLUTION_REQUIRED -> {
                    Debug.e("resolution required", "resolution required")
                    try {
                        status.startResolutionForResult(
                            this@BaseWebViewActivity,
                            1000
                        )
                    } catch (ignored: IntentSender.SendIntentException) {
                    }
                }
                LocationSettingsStatusCodes.SETTINGS_CHANGE_UNAVAILABLE -> Debug.e(
                    "unavailable",
                    "unavailable"
                )
            }
        }
    }

    /**
     * Called from the bridge thread, so the spinner is shown through runOnUiThread. setCallback
     * must run first because sendPhoneAuth passes mCallbacks and mAuth.
     */
    fun setUpPhoneAuth(phoneNumber: String) {
        runOnUiThread {
            findViewById<RelativeLayout>(R.id.rl_dim_progress).visibility = View.VISIBLE
        }
        setCallback(phoneNumber)
        sendPhoneAuth(mAuth, phoneNumber)
    }

    /**
     * Requests a code for phoneNumber with a 60-second timeout. setActivity binds the callbacks to
     * this activity.
     */
    fun sendPhoneAuth(mAuth: FirebaseAuth, phoneNumber: String) {
        val options = PhoneAuthOptions.newBuilder(mAuth)
            .setPhoneNumber(phoneNumber)       // Phone number to verify
            .setTimeout(60L, TimeUnit.SECONDS) // Timeout and unit
            .setActivity(this)                 // Activity (for callback binding)
            .setCallbacks(mCallbacks)          // OnVerificationStateChangedCallbacks
            .build()
        PhoneAuthProvider.verifyPhoneNumber(options)
    }

    /**
     * Also creates mAuth, so any sign-in needs setUpPhoneAuth or setUpResend to have run first.
     * onVerificationCompleted only stores the credential; signing in waits for the page to call
     * signInFirebase.
     */
    fun setCallback(phoneNumber: String) {
        mAuth = FirebaseAuth.getInstance()
        mCallbacks = object : OnVerificationStateChangedCallbacks() {
            override fun onVerificationCompleted(credential: PhoneAuthCredential) {
                runOnUiThread {
                    findViewById<RelativeLayout>(R.id.rl_dim_progress).visibility = View.GONE
                }
                credentialAuth = credential
                Debug.e("auth", "onVerificationCompleted")
            }

            // Shows the failure as a snackbar and hides the spinner; the exception is not logged.
            override fun onVerificationFailed(e: FirebaseException) {
                utils.longSnackbar(
                    findViewById<RelativeLayout>(R.id.root_layout),
                    "Verification failed"
                )

                this@BaseWebViewActivity.runOnUiThread {
                    findViewById<RelativeLayout>(R.id.rl_dim_progress).visibility = View.GONE
                }

            }

            // Keeps the id for setOtpCredential and the token for a later forced resend.
            override fun onCodeSent(
                verificationId: String,
                token: ForceResendingToken
            ) {
                this@BaseWebViewActivity.runOnUiThread {
                    findViewById<RelativeLayout>(R.id.rl_dim_progress).visibility = View.GONE
                }
                mVerificationId = verificationId
                mResendToken = token
            }
        }
    }

    /**
     * Installs the resend callbacks, then forces a resend with the saved token, or sends a first
     * request when none exists. setCallbackResend sets mAuth, so this works without an earlier
     * verifyAuth.
     */
    fun setUpResend(phoneNumber: String) {
        runOnUiThread {
            findViewById<RelativeLayout>(R.id.rl_dim_progress).visibility = View.VISIBLE
        }
        setCallbackResend()
        if (::mResendToken.isInitialized) resendVerification(phoneNumber, mResendToken) else sendPhoneAuth(mAuth, phoneNumber)

    }

    /**
     * Handles results the same way as setCallback, except that automatic completion is not logged.
     */
    fun setCallbackResend() {
        mAuth = FirebaseAuth.getInstance()
        mCallbacks = object : OnVerificationStateChangedCallbacks() {
            override fun onVerificationCompleted(credential: PhoneAuthCredential) {
                runOnUiThread {
                    findViewById<RelativeLayout>(R.id.rl_dim_progress).visibility = View.GONE
                }

                credentialAuth = credential
            }

            override fun onVerificationFailed(e: FirebaseException) {
                runOnUiThread {
                    findViewById<RelativeLayout>(R.id.rl_dim_progress).visibility = View.GONE
                }

                utils.longSnackbar(
                    findViewById<RelativeLayout>(R.id.root_layout),
                    "Verification failed"
                )

            }

            override fun onCodeSent(
                verificationId: String,
                token: ForceResendingToken
            ) {
                runOnUiThread {
                    findViewById<RelativeLayout>(R.id.rl_dim_progress).visibility = View.GONE
                }
                mVerificationId = verificationId
                mResendToken = token
            }
        }
    }

    /**
     * setForceResendingToken makes the service send a new code to the same number even though one
     * was sent recently.
     */
    fun resendVerification(
        phoneNumber: String,
        resendingToken: ForceResendingToken
    ) {
        val options = PhoneAuthOptions.newBuilder(FirebaseAuth.getInstance())
            .setActivity(this)
            .setPhoneNumber(phoneNumber)       // Phone number to verify
            .setTimeout(60L, TimeUnit.SECONDS) // Timeout and unit
            .setCallbacks(mCallbacks)          // OnVerificationStateChangedCallbacks
            .setForceResendingToken(resendingToken)
            .build()
        PhoneAuthProvider.verifyPhoneNumber(options)
    }

    /**
     * Shows the result as a snackbar. The listener is bound to this activity, so it is dropped
     * once the activity stops. Both failure branches show the exception text.
     */
    fun signInWithPhoneAuthCredential(credential: PhoneAuthCredential) {
        mAuth.signInWithCredential(credential)
            .addOnCompleteListener(this) { task ->
                if (task.isSuccessful) {
                    Debug.e("TAG", "signInWithCredential:success")
                    val user = task.result?.user
                    utils.longSnackbar(
                        findViewById<RelativeLayout>(R.id.root_layout),
                        "signInWithCredential:success : $user"
                    )
                } else {
                    Debug.e("TAG", "signInWithCredential:failure " + task.exception)
                    if (task.exception is FirebaseAuthInvalidCredentialsException) {
                        utils.longSnackbar(
                            findViewById<RelativeLayout>(R.id.root_layout),
                            "${task.exception}"
                        )
                    } else {
                        utils.longSnackbar(
                            findViewById<RelativeLayout>(R.id.root_layout),
                            "${task.exception}"
                        )
                    }
                }
            }
    }

    /**
     * Does nothing here; as an override in an open class, subclasses can still override it.
     */
    override fun onRefresh() {
    }

    /**
     * Creates an empty JPEG in the shared Pictures directory. createTempFile adds random digits
     * after the timestamp prefix, so two calls in the same second still get different names. An
     * IOException makes onShowFileChooser leave out the camera option.
     */
    @Throws(IOException::class)
    fun createImageFile(): File {
        @SuppressLint("SimpleDateFormat") val timeStamp =
            SimpleDateFormat("yyyyMMdd_HHmmss").format(Date())
        val imageFileName = "JPEG_" + timeStamp + "_"
        val storageDir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES)
        return File.createTempFile(imageFileName, ".jpg", storageDir)
    }

    /**
     * Writes the bitmap as a JPEG at quality 90 to kurir-foto-drop/Image-<name>.jpg on external
     * storage, replacing any file with that name, then asks the media scanner to index it. Without
     * write permission it only shows a toast.
     */
    open fun saveImageBitmap(image_bitmap: Bitmap, image_name: String) {
        val context = this
        val fullPath: String = Environment.getExternalStorageDirectory().toString()
        if (permissionUtils.hasPermissions(context, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
            val dir = File(fullPath, "/kurir-foto-drop")
            if (!dir.exists()) {
                dir.mkdirs() // Create the Folder
            }
            var fOut: FileOutputStream?
            val file = File(dir, "Image-" + image_name + ".jpg")
            if (file.exists()) file.delete()
            try {
                file.createNewFile()
                fOut = FileOutputStream(file)
                fOut.use {
                    // 100 means no compression, the lower you go, the stronger the compression
                    image_bitmap.compress(Bitmap.CompressFormat.JPEG, 90, fOut)
                    fOut.flush()
                }
            } catch (e: Exception) {
                e.printStackTrace()
            }
            MediaScannerConnection.scanFile(context, arrayOf(file.toString()), arrayOf(file.name), null)
        } else {
            utils.shortToast("Storage permission disabled, Photo not saved to local storage")
        }
    }


    /**
     * Request code for a scanning screen. Its "result" extra is passed to the page's receiverScan.
     */
    val RESULT_SCANNER = 51
    /**
     * Dispatches by request code to one of four flows: the multi-file chooser, the single-file
     * pickers, the location settings dialog and the scanner.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, intent: Intent?) {
        super.onActivityResult(requestCode, resultCode, intent)
        if (requestCode == REQUEST_SELECT_FILE) {
            var results: Array<Uri>? = null
            // Check that the response is a good one
            if (resultCode == RESULT_OK) {
                // With RESULT_OK but no pending callback, it returns before any image is saved.
                if (null == uploadMessage) return
                // A gallery pick returns its Uri as data. A camera capture written to EXTRA_OUTPUT
                // can return no data, so the saved camera path is sent instead.
                val dataString = intent?.dataString
                if (dataString != null) {
                    results = arrayOf(Uri.parse(dataString))
                } else {
                    // If there is not data, then we may have taken a photo
                    if (mCameraPhotoPath != null)
                        results = arrayOf(Uri.parse(mCameraPhotoPath))
                }
                if (results != null)
                    uploadMessage!!.onReceiveValue(results!!)
                // After answering the page, it saves a copy of the picked or captured image
                // through saveImageBitmap, named with the current time in milliseconds.
                val data = intent?.data
                if (data != null) {
                    val bitmap = MediaStore.Images.Media.getBitmap(contentResolver, data)
                    saveImageBitmap(bitmap, System.currentTimeMillis().toString())
                } else if (mCameraPhotoPath.isNotEmpty()) {
                    if (photoFile?.exists() == true) {
                        try {

                            val op = BitmapFactory.Options()

                            val bitmap = BitmapFactory.decodeFile(photoFile?.getAbsolutePath(), op)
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
                // On cancel the page receives null, which lets WebView open a chooser again.
                uploadMessage!!.onReceiveValue(null)
                uploadMessage = null
            }
        } else if (requestCode == FILECHOOSER_RESULTCODE) {
            // The page gets the picked Uri on RESULT_OK and null otherwise, and the callback is
            // cleared either way.
            mUploadMessage?.onReceiveValue(if (resultCode == RESULT_OK) intent?.data else null)
            mUploadMessage = null
        } else if (requestCode == 1000) {
            if (resultCode == RESULT_OK) {
                if (intent != null) {
                    val result = intent.getStringExtra("result")
                }
            }
        } else if (requestCode == RESULT_SCANNER) {
            if (resultCode == RESULT_OK) {
                // When the extra is missing, data.toString() yields the text null, which is passed
                // to the page as the string "null".
                val data = intent?.getStringExtra("result")
                // the scanned text is passed as an escaped JS string literal
                findViewById<WebView>(R.id.webview)
                    .evaluateJavascript("javascript: receiverScan(${JSONObject.quote(data.toString())})", null)
            }
        }
    }

    /**
     * Launches the installed app for that package, or opens its store web page when
     * getLaunchIntentForPackage returns null.
     */
    fun openTiketux(){
        var intent = try {
            packageManager.getLaunchIntentForPackage("com.veltanix.android.tiketux")

        } catch (e: Exception) {
            e.printStackTrace()
            null
        }
        if (intent == null) {
            intent = Intent(Intent.ACTION_VIEW).setData(Uri.parse("https://play.google.com/store/apps/details?id=com.veltanix.android.tiketux"))
            startActivity(intent)
        } else {
            startActivity(intent)

        }
    }

    /**
     * Tries the market: scheme first, which a store app handles. If none exists,
     * ActivityNotFoundException switches to the web page for the same id.
     */
    fun launchPlayStore(packageName: String) {
        try {
            val intent = Intent(Intent.ACTION_VIEW)
            intent.data = Uri.parse("market://details?id=$packageName")
            startActivity(intent)
        } catch (exception: ActivityNotFoundException) {
            startActivity(
                Intent(Intent.ACTION_VIEW,
                Uri.parse("https://play.google.com/store/apps/details?id=$packageName"))
            )
        }
    }

    /**
     * Empty because setGPS needs these listeners only to build the client and uses the settings
     * result callback instead.
     */
    override fun onConnected(bundle: Bundle?) {}
    override fun onConnectionSuspended(cause: Int) {}
    override fun onConnectionFailed(result: ConnectionResult) {}

    /**
     * Disposes the timers before super so no pending getLatLng runs after destruction, and
     * disconnects the location client if one was built.
     */
    override fun onDestroy() {
        if (!compositeDisposable.isDisposed) compositeDisposable.dispose()
        if (::googleApiClient.isInitialized) googleApiClient.disconnect()
        super.onDestroy()
    }

    /**
     * CLEAR_TOP finishes any activities above an existing LoginActivity in the task. This activity
     * itself is not finished here.
     */
    private fun intentToLogin(){
        val intent = Intent(applicationContext, LoginActivity::class.java).setFlags(
            Intent.FLAG_ACTIVITY_CLEAR_TOP
        )
        startActivity(intent)
    }

    /**
     * finishAffinity closes this activity and the ones below it that share its affinity, leaving
     * LandingActivity in front.
     */
    private fun intentToMain(){
        val intent = Intent(applicationContext, LandingActivity::class.java).setFlags(
            Intent.FLAG_ACTIVITY_CLEAR_TOP
        )
        startActivity(intent)
        finishAffinity()
    }
}
