/*
 * Robolectric tests of LoginActivity: fetching and storing the whitelist that DetailActivity's
 * link routing later uses, the failure snackbar, the offline error view and its reload button, and
 * pull-to-refresh. Each test builds the screen through launch(), starting the local back end first
 * wherever the fetch must succeed. It then waits with idleMainUntil until the result shows in the
 * preferences, in a view or in the snackbar. tearDown calls resetAppSingletons after every test.
 */
package com.veltanix.android.jackalholiday.ui.login

import android.content.Context
import android.net.ConnectivityManager
import android.net.Uri
import android.view.View
import android.webkit.WebView
import android.widget.TextView
import com.veltanix.android.jackalholiday.R
import com.veltanix.android.jackalholiday.app
import com.veltanix.android.jackalholiday.awaitDefaults
import com.veltanix.android.jackalholiday.defaultConfig
import com.veltanix.android.jackalholiday.idleMainUntil
import com.veltanix.android.jackalholiday.resetAppSingletons
import com.veltanix.android.jackalholiday.snackbarText
import com.veltanix.android.jackalholiday.sp
import com.veltanix.android.jackalholiday.startBackend
import com.veltanix.android.jackalholiday.ui.detail.DetailActivity
import java.io.File
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class LoginActivityTest {

    @After fun tearDown() = resetAppSingletons()

    /**
     * awaitDefaults runs before the activity exists; setup() then drives it through create, start,
     * post-create, resume and visible.
     */
    private fun launch(): LoginActivity {
        awaitDefaults()
        return Robolectric.buildActivity(LoginActivity::class.java).setup().get()
    }

    private fun LoginActivity.web() = shadowOf(findViewById<WebView>(R.id.webview))

    @Test fun `the whitelist fetched from the back end is stored and then honoured by the link routing`() {
        val backend = startBackend()
        try {
            launch()
            idleMainUntil { sp.getSharedPreference("whitelist_url").isNotEmpty() }
        } finally {
            backend.stop()
        }
        // The stored value must equal the data file with all whitespace removed, e.g. a file
        // holding [ "a", "b" ] must be stored as ["a","b"].
        assertEquals(File("stubs/backend/data/whitelist.json").readText().replace(Regex("\\s"), ""),
            sp.getSharedPreference("whitelist_url"))

        // Built after the back end has stopped, so the routing can rely only on what is already
        // stored.
        val detail = Robolectric.buildActivity(DetailActivity::class.java).setup().get()
        detail.setWebView()
        val url = "https://shuttle.travel.example/pdf/tiket-1.pdf"
        // The client is called directly with a null view; the URL must leave the app as an intent
        // whose data is that same URI.
        shadowOf(detail.findViewById<WebView>(R.id.webview)).webViewClient.shouldOverrideUrlLoading(null, url)
        assertEquals(Uri.parse(url), shadowOf(detail).nextStartedActivity.data)
    }

    @Test fun `a failed whitelist fetch shows the message Utils gives`() {
        val login = launch()
        idleMainUntil { snackbarText(login) != null }
        // No back end runs here, so the fetch fails and the snackbar carries the
        // connection-failure text; the progress overlay must also end up gone.
        assertEquals("Tidak dapat terhubung dengan Server", snackbarText(login))
        assertEquals(View.GONE, login.findViewById<View>(R.id.rl_dim_progress).visibility)
    }

    @Test fun `without a connection the error view shows, and its reload button loads the page once back`() {
        val connectivity = shadowOf(app.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager)
        // The current network is kept before being cleared so that it can be restored later.
        val network = (app.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager).activeNetworkInfo
        connectivity.setActiveNetworkInfo(null)
        val backend = startBackend() // the whitelist arrives, so the only message is the screen's own
        val login = launch()
        val error = login.findViewById<View>(R.id.rlError)
        try {
            idleMainUntil { error.visibility == View.VISIBLE && sp.getSharedPreference("whitelist_url").isNotEmpty() }
        } finally {
            backend.stop()
        }
        // While offline the page is never loaded.
        assertEquals(null, login.web().lastLoadedUrl)

        login.findViewById<TextView>(R.id.btn_reload).performClick()
        // A reload while still offline only shows no_connection.
        assertEquals(login.getString(R.string.no_connection), snackbarText(login))

        connectivity.setActiveNetworkInfo(network)
        login.findViewById<TextView>(R.id.btn_reload).performClick()
        // With the network back, one click loads the login URL from the default config.
        assertEquals(defaultConfig()["jackalholiday_url_login"], login.web().lastLoadedUrl)
    }

    @Test fun `pulling to refresh reloads the page`() {
        val login = launch()
        login.onRefresh()
        // onRefresh is called directly and must reload the page exactly once.
        assertEquals(1, login.web().reloadInvocations)
    }
}
