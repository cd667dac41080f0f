package com.app.backup.backup

import android.widget.Button
import com.app.backup.backup.Activities.SplashActivity
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowDialog

@RunWith(RobolectricTestRunner::class)
class StartTest {
    @Test
    fun splashShowsTermsOnFirstLaunch() {
        val activity = Robolectric.buildActivity(SplashActivity::class.java).setup().get()
        val dialog = ShadowDialog.getLatestDialog()
        val accept = dialog.findViewById<Button>(R.id.buttonAccept)
        assertEquals("Accept", accept.text.toString())
        activity.finish()
    }
}
