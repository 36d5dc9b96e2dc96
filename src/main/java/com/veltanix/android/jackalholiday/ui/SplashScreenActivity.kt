/*
 * Shows the splash layout, fades in the logo after one second, then two seconds later opens the
 * login screen or the landing screen depending on whether a stored token exists. The timing runs
 * in one coroutine started in onCreate and cancelled in onDestroy, so leaving the splash early
 * stops both steps.
 */
package com.veltanix.android.jackalholiday.ui

import android.content.Intent
import android.os.Bundle
import android.widget.ImageView
import androidx.appcompat.app.AppCompatActivity
import androidx.constraintlayout.widget.ConstraintLayout
import com.veltanix.android.jackalholiday.R
import com.veltanix.android.jackalholiday.ui.home.LandingActivity
import com.veltanix.android.jackalholiday.ui.login.LoginActivity
import com.veltanix.android.jackalholiday.utils.Utils
import com.veltanix.android.jackalholiday.utils.locale.SharedPreferenceUtils
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.koin.android.ext.android.inject

class SplashScreenActivity : AppCompatActivity() {

    /**
     * Assigned in onCreate before onDestroy can run; cancelling it keeps a closed splash from
     * starting the next screen.
     */
    private lateinit var job: Job
    private val sp: SharedPreferenceUtils by inject()
    private val utils: Utils by inject()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_splash_screen)

        // The delays run on IO, and each UI step switches to Main because views and startActivity
        // belong on the main thread.
        job = CoroutineScope(Dispatchers.IO).launch {
            delay(TimeUnit.SECONDS.toMillis(1))
            withContext(Dispatchers.Main){
                showLogo()
            }
            // Navigation happens about three seconds after onCreate: one second before the logo,
            // then two more.
            delay(TimeUnit.SECONDS.toMillis(2))
            withContext(Dispatchers.Main){
                intentToApps()
            }
        }
    }

    fun showLogo() {
        utils.animateFade(findViewById<ConstraintLayout>(R.id.rootView), findViewById<ImageView>(R.id.iv_splash), true)
    }

    fun intentToApps() {
        // No stored token means the user has to log in first
        if (sp.getSharedPreference("value_token").isEmpty()) {
            startActivity(Intent(applicationContext, LoginActivity::class.java))
            // Finishing removes the splash from the back stack, so Back does not return here.
            finish()
        } else {
            startActivity(Intent(applicationContext, LandingActivity::class.java))
            finish()
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        job.cancel()
    }
}
