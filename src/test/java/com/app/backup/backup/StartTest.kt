/*
 * Covers the first screens. On first launch the splash screen shows a terms dialog, stores the
 * acceptance, can open a privacy dialog, and routes Get Started to login or to the dashboard by
 * sign-in state. The terms screen routes Accept by the stored sign-in flag. getStarted() waits for
 * the Get Started area to become visible, taps it and returns the class name of the started
 * activity.
 */
package com.app.backup.backup

import android.app.Activity
import android.view.View
import android.widget.Button
import android.widget.RelativeLayout
import android.widget.TextView
import com.app.backup.backup.Activities.LoginActivity
import com.app.backup.backup.Activities.MainDashboardActivity
import com.app.backup.backup.Activities.SplashActivity
import com.app.backup.backup.Activities.TermsActivity
import com.app.backup.backup.Services.SharedPreferenceManager
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

@RunWith(RobolectricTestRunner::class)
class StartTest {
    private val context = RuntimeEnvironment.getApplication()

    /** Opens the splash screen, waits for Get Started and taps it; returns the screen it opens. */
    private fun getStarted(): String {
        val splash = Robolectric.buildActivity(SplashActivity::class.java).setup().get()
        Cloud.waitUntil("Get Started") { splash.findViewById<RelativeLayout>(R.id.relativeLayoutGetStarted).visibility == View.VISIBLE }
        splash.findViewById<Button>(R.id.buttonGetStarted).performClick()
        return shadowOf(splash).nextStartedActivity.component!!.className
    }

    @Test
    fun firstLaunchAsksForTermsOnceAndGetStartedOpensLogin() {
        // Signed out, so Get Started has to lead to login.
        Cloud.signOut()
        val splash = Robolectric.buildActivity(SplashActivity::class.java).setup().get()
        val terms = ShadowDialog.getLatestDialog()
        assertTrue(terms.isShowing)
        terms.findViewById<Button>(R.id.buttonAccept).performClick()
        assertFalse(terms.isShowing)
        assertTrue(SharedPreferenceManager(context).getTermsAccepted())

        splash.findViewById<TextView>(R.id.textViewPrivacyPolicy).performClick()
        val policy = ShadowDialog.getLatestDialog()
        // The privacy policy opens as a dialog separate from the terms dialog.
        assertNotSame(terms, policy)
        assertTrue(policy.isShowing)

        assertEquals(LoginActivity::class.java.name, getStarted())
        // Get Started shows no new dialog: the policy stays the latest one, so the terms dialog
        // did not reappear.
        assertEquals(policy, ShadowDialog.getLatestDialog())
    }

    @Test
    fun getStartedOpensTheDashboardForASignedInUser() {
        Cloud.signedInUser(context)
        assertEquals(MainDashboardActivity::class.java.name, getStarted())
    }

    @Test
    fun storedSignInFlagCountsAsSignedIn() {
        Cloud.signOut()
        // Only the stored flag is set while Cloud is signed out, yet the splash screen still
        // routes to the dashboard.
        SharedPreferenceManager(context).setSignIn(true)
        assertEquals(MainDashboardActivity::class.java.name, getStarted())
    }

    @Test
    fun termsScreenRoutesByTheStoredSignInFlag() {
        // No sign-in flag is stored yet, so Accept must lead to login.
        val signedOut = Robolectric.buildActivity(TermsActivity::class.java).setup().get()
        signedOut.findViewById<Button>(R.id.buttonAccept).performClick()
        assertTrue(SharedPreferenceManager(context).getTermsAccepted())
        assertEquals(LoginActivity::class.java.name, Cloud.opened(signedOut))

        SharedPreferenceManager(context).setSignIn(true)
        val signedIn = Robolectric.buildActivity(TermsActivity::class.java).setup().get()
        signedIn.findViewById<Button>(R.id.buttonAccept).performClick()
        assertEquals(MainDashboardActivity::class.java.name, Cloud.opened(signedIn))

        // Only finishing is checked for Cancel.
        signedIn.findViewById<Button>(R.id.buttonCancel).performClick()
        assertTrue(signedIn.isFinishing)
    }
}
