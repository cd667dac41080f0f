/*
 * Drives the settings screen for a signed-in user. settings() seeds the user's record, a profile
 * picture and objects under both storage prefixes, then waits until the name is shown before
 * returning the phone and the activity. The tests check the header fields and the picture
 * download, and each menu row's target: profile screen, store page, share chooser and privacy
 * dialog. They also check sign-out with its No and Yes answers, and that account deletion removes
 * the phone's objects and record before returning to the splash screen.
 */
package com.app.backup.backup

import android.content.Intent
import android.widget.Button
import android.widget.RelativeLayout
import android.widget.TextView
import com.app.backup.backup.Activities.SplashActivity
import com.app.backup.backup.Activities.UserDetailActivity
import com.app.backup.backup.Services.DynamoDBService
import com.app.backup.backup.Services.SharedPreferenceManager
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import java.io.File

@RunWith(RobolectricTestRunner::class)
class SettingsTest {
    private val context = RuntimeEnvironment.getApplication()

    private fun settings(): Pair<String, SettingsActivity> {
        val phone = Cloud.signedInUser(context)
        // Both Cloud's sign-in and the stored flag are set, because the sign-out test expects each
        // of them to be cleared.
        SharedPreferenceManager(context).setSignIn(true)
        // The record's name, Ann Lee, is what the header must show.
        DynamoDBService().addData("Ann Lee", "", "1 MB", "2000 MB", "1", phone)
        Cloud.waitUntil("the record") { Cloud.record(phone).exists() }
        // Seeds objects the deletion test expects gone: the picture and a song under
        // public/<phone>, and a thumbnail under resized-public/<phone>.
        Cloud.s3("public/$phone/UserProfilePic/UserName").apply { parentFile!!.mkdirs() }.writeText("picture")
        Cloud.s3("public/$phone/Audio/song.mp3").apply { parentFile!!.mkdirs() }.writeText("song")
        Cloud.s3("resized-public/$phone/Photos/a.jpg").apply { parentFile!!.mkdirs() }.writeText("thumbnail")
        val activity = Robolectric.buildActivity(SettingsActivity::class.java).setup().get()
        // Waits for a non-empty name so every test starts from a loaded screen.
        Cloud.waitUntil("the name") { activity.findViewById<TextView>(R.id.textViewName).text.isNotEmpty() }
        return phone to activity
    }

    private fun tap(activity: SettingsActivity, id: Int) = activity.findViewById<RelativeLayout>(id).performClick()

    @Test
    fun showsTheUserAndOpensProfileStoreShareAndPolicy() {
        val (phone, activity) = settings()
        assertEquals(phone, activity.findViewById<TextView>(R.id.textViewPhoneNumber).text.toString())
        assertEquals("Ann Lee", activity.findViewById<TextView>(R.id.textViewName).text.toString())
        val picture = File(context.filesDir, "userProfile1.jpg")
        // The picture is downloaded to userProfile1.jpg in the app's files folder, and its text
        // must match the seeded object's text.
        Cloud.waitUntil("the picture") { picture.exists() && picture.readText() == "picture" }

        tap(activity, R.id.relativeLayoutMyProfile)
        assertEquals(UserDetailActivity::class.java.name, Cloud.opened(activity))
        tap(activity, R.id.relativeLayoutRateUs)
        // Rate Us opens this package's store page through a market: URI.
        assertEquals("market://details?id=com.app.backup.backup", shadowOf(activity).nextStartedActivity.dataString)
        tap(activity, R.id.relativeLayoutShare)
        val chooser = shadowOf(activity).nextStartedActivity
        assertEquals(Intent.ACTION_CHOOSER, chooser.action)
        // The share text sits inside the chooser's EXTRA_INTENT and must end with the store link.
        val share = chooser.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!
        assertTrue(share.getStringExtra(Intent.EXTRA_TEXT)!!.endsWith("https://play.google.com/store/apps/details?id=com.app.backup.backup"))
        tap(activity, R.id.relativeLayoutPrivacyPolicy)
        assertTrue(ShadowDialog.getLatestDialog().isShowing)
    }

    @Test
    fun signOutAsksAndThenSignsOutToTheSplashScreen() {
        val (_, activity) = settings()
        tap(activity, R.id.relativeLayoutLogout)
        val no = ShadowDialog.getLatestDialog()
        // No only closes the dialog and leaves the user signed in.
        no.findViewById<Button>(R.id.buttonNo).performClick()
        assertFalse(no.isShowing)
        assertTrue(Cloud.signedIn())

        tap(activity, R.id.relativeLayoutLogout)
        ShadowDialog.getLatestDialog().findViewById<Button>(R.id.buttonYes).performClick()
        // Waits until some activity has been started, then checks that it is the splash screen and
        // that both sign-in states are cleared.
        Cloud.waitUntil("the splash screen") { shadowOf(activity).peekNextStartedActivity() != null }
        assertEquals(SplashActivity::class.java.name, Cloud.opened(activity))
        assertFalse(SharedPreferenceManager(context).getSignIn())
        assertFalse(Cloud.signedIn())
    }

    @Test
    fun deletingTheAccountRemovesTheUsersDataAndSignsOut() {
        val (phone, activity) = settings()
        tap(activity, R.id.relativeLayoutDeleteAccount)
        ShadowDialog.getLatestDialog().findViewById<Button>(R.id.buttonYes).performClick()
        Cloud.waitUntil("the splash screen") { shadowOf(activity).peekNextStartedActivity() != null }
        assertEquals(SplashActivity::class.java.name, Cloud.opened(activity))
        // The whole public/<phone> folder must be gone, not just the seeded objects.
        assertFalse(Cloud.s3("public/$phone").exists())
        assertFalse(Cloud.s3("resized-public/$phone/Photos/a.jpg").exists())
        assertFalse(Cloud.record(phone).exists())
        assertFalse(Cloud.signedIn())
    }
}
