/*
 * Plays the page's part in a file upload. onShowFileChooser is called directly, the chooser intent
 * DetailActivity starts for REQUEST_SELECT_FILE is captured, and Robolectric answers it with a
 * picked picture or a cancel. The tests then check what the page's callback got and whether a copy
 * landed on external storage. A last test sends a scanner result straight to onActivityResult.
 */
package com.veltanix.android.jackalholiday.ui

import android.Manifest
import android.app.Activity
import android.content.Intent
import android.content.pm.ActivityInfo
import android.content.pm.ResolveInfo
import android.graphics.Bitmap
import android.net.Uri
import android.os.Environment
import android.provider.MediaStore
import android.webkit.WebChromeClient
import android.webkit.WebView
import com.veltanix.android.jackalholiday.R
import com.veltanix.android.jackalholiday.app
import com.veltanix.android.jackalholiday.awaitDefaults
import com.veltanix.android.jackalholiday.resetAppSingletons
import com.veltanix.android.jackalholiday.ui.detail.DetailActivity
import java.io.File
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

/** File upload and camera for web pages, and the scanner's result. */
@RunWith(RobolectricTestRunner::class)
class FileChooserTest {

    private lateinit var activity: DetailActivity
    private val web get() = activity.findViewById<WebView>(R.id.webview)
    private val saved = File(Environment.getExternalStorageDirectory(), "kurir-foto-drop")
    /**
     * Starts as an empty array rather than null, so null after a cancel proves the callback was
     * called with null.
     */
    private var received: Array<Uri>? = arrayOf()

    /**
     * Asks for one image in open mode; createIntent gives the plain GET_CONTENT intent that the
     * chooser wraps.
     */
    private val params = object : WebChromeClient.FileChooserParams() {
        override fun getMode() = MODE_OPEN
        override fun getAcceptTypes() = arrayOf("image/*")
        override fun isCaptureEnabled() = false
        override fun getTitle(): CharSequence? = null
        override fun getFilenameHint(): String? = null
        override fun createIntent() = Intent(Intent.ACTION_GET_CONTENT)
    }

    @Before fun setUp() {
        awaitDefaults()
        activity = Robolectric.buildActivity(DetailActivity::class.java).setup().get()
        activity.setWebView()
        // a device with a camera app and a Pictures folder
        shadowOf(app.packageManager).addResolveInfoForIntent(Intent(MediaStore.ACTION_IMAGE_CAPTURE),
            ResolveInfo().apply { activityInfo = ActivityInfo().apply { packageName = "camera"; name = "Camera" } })
        Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES).mkdirs()
    }

    @After fun tearDown() = resetAppSingletons()

    /** Opens the chooser as the page does and returns what it started. */
    private fun choose(): Intent {
        // The lambda plays the page's ValueCallback, keeping whatever array, or null, the activity
        // hands back.
        shadowOf(web).webChromeClient.onShowFileChooser(web, { received = it }, params)
        val started = shadowOf(activity).nextStartedActivityForResult
        assertEquals(activity.REQUEST_SELECT_FILE, started.requestCode)
        return started.intent
    }

    private fun picture(): Uri {
        val file = File(app.cacheDir, "foto.png")
        // A 4×4 PNG written to the cache dir is a real, decodable image at the smallest cost.
        file.outputStream().use { Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, it) }
        return Uri.fromFile(file)
    }

    @Test fun `the chooser offers camera and gallery, a picked picture goes to the page and is saved`() {
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE)
        val chooser = choose()
        // The chooser wraps the page's GET_CONTENT intent and offers exactly one extra initial
        // intent, the camera capture, which single() enforces.
        assertEquals(Intent.ACTION_GET_CONTENT, chooser.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)?.action)
        val camera = chooser.getParcelableArrayExtra(Intent.EXTRA_INITIAL_INTENTS)!!.single() as Intent
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.action)

        val picture = picture()
        // receiveResult returns the picked URI through onActivityResult under the chooser's own
        // request code.
        shadowOf(activity).receiveResult(chooser, Activity.RESULT_OK, Intent().setData(picture))
        assertEquals(listOf(picture), received?.toList())
        assertEquals(1, saved.list()?.size)
    }

    @Test fun `without storage permission the picture is not saved, a cancelled chooser answers the page with nothing`() {
        // No storage permission is granted in this test, so the folder is never created and a
        // toast says why.
        shadowOf(activity).receiveResult(choose(), Activity.RESULT_OK, Intent().setData(picture()))
        assertFalse(saved.exists())
        assertEquals("Storage permission disabled, Photo not saved to local storage", ShadowToast.getTextOfLatestToast())

        shadowOf(activity).receiveResult(choose(), Activity.RESULT_CANCELED, null)
        assertNull(received)
    }

    @Test fun `a scanner result reaches the page as a quoted string`() {
        // Worked example: the result KODE"1 reaches the page as receiverScan("KODE\"1"), its inner
        // quote escaped with a backslash so the string literal stays whole.
        shadowOf(activity).callOnActivityResult(activity.RESULT_SCANNER, Activity.RESULT_OK, Intent().putExtra("result", "KODE\"1"))
        assertEquals("javascript: receiverScan(\"KODE\\\"1\")", shadowOf(web).lastEvaluatedJavascript)
    }
}
