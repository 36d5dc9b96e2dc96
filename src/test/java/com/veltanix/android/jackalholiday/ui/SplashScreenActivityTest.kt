/*
 * Follows the splash screen from launch to the screen it routes to. routeFromSplash builds the
 * activity, waits for the hidden logo to appear, checks that nothing has started yet, then waits
 * for the splash to finish and returns the class name of the activity it started. The route
 * depends only on whether value_token is stored in sp.
 */
package com.veltanix.android.jackalholiday.ui

import android.view.View
import com.veltanix.android.jackalholiday.R
import com.veltanix.android.jackalholiday.idleMainUntil
import com.veltanix.android.jackalholiday.resetAppSingletons
import com.veltanix.android.jackalholiday.sp
import com.veltanix.android.jackalholiday.ui.home.LandingActivity
import com.veltanix.android.jackalholiday.ui.login.LoginActivity
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class SplashScreenActivityTest {

    @After fun tearDown() = resetAppSingletons()

    private fun routeFromSplash(): String? {
        val splash = Robolectric.buildActivity(SplashScreenActivity::class.java).setup().get()
        val logo = splash.findViewById<View>(R.id.iv_splash)
        // The logo starts GONE and is revealed later, so the first wait shows that a delayed step
        // ran.
        assertEquals(View.GONE, logo.visibility)
        idleMainUntil { logo.visibility == View.VISIBLE }
        // Checked as soon as the logo shows, which the test expects to happen before the 3 s
        // route.
        assertNull("nothing opens before 3 s", shadowOf(splash).peekNextStartedActivity())
        idleMainUntil { splash.isFinishing }
        return shadowOf(splash).nextStartedActivity.component?.className
    }

    @Test fun `the launcher shows the logo, then opens login when no token is stored`() {
        val launcher = app().packageManager.getLaunchIntentForPackage(app().packageName)
        assertEquals(SplashScreenActivity::class.java.name, launcher?.component?.className)
        assertEquals(LoginActivity::class.java.name, routeFromSplash())
    }

    @Test fun `a stored token opens the landing screen`() {
        sp.setSharedPreference("value_token", "token-1")
        assertEquals(LandingActivity::class.java.name, routeFromSplash())
    }

    @Test fun `a splash closed before 3 s opens nothing`() {
        val controller = Robolectric.buildActivity(SplashScreenActivity::class.java).setup()
        controller.pause().stop().destroy()
        // This is 3.5 s of wall-clock time, half a second past the splash delay, which gives a
        // posted route the chance to fire after destroy.
        val end = System.currentTimeMillis() + 3_500
        idleMainUntil { System.currentTimeMillis() > end }
        assertNull(shadowOf(controller.get()).nextStartedActivity)
    }

    /**
     * Function form of the package-level app, used to find the launcher intent.
     */
    private fun app() = com.veltanix.android.jackalholiday.app
}
