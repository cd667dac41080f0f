/*
 * Drives MainDashboardActivity under Robolectric for a user whose DynamoDB record and profile
 * picture are seeded first. The dashboard helper prepares that state and waits until the user's
 * name is shown, so each test starts after the asynchronous load. The tests then check how the
 * stored space string becomes gigabyte labels and progress-bar values, that each row and button
 * opens the right screen, that the storage policy dialog comes before the all-files-access
 * request, and that Back asks before finishing.
 */
package com.app.backup.backup

import android.content.Intent
import android.provider.Settings
import android.widget.Button
import android.widget.ProgressBar
import android.widget.RelativeLayout
import android.widget.TextView
import androidx.cardview.widget.CardView
import androidx.recyclerview.widget.RecyclerView
import com.app.backup.backup.Activities.AllAppsActivity
import com.app.backup.backup.Activities.AudioActivity
import com.app.backup.backup.Activities.BackupActivity
import com.app.backup.backup.Activities.BackupTabActivity
import com.app.backup.backup.Activities.ContactActivity
import com.app.backup.backup.Activities.DocumentActivity
import com.app.backup.backup.Activities.MainDashboardActivity
import com.app.backup.backup.Activities.PhotoActivity
import com.app.backup.backup.Activities.VideoActivity
import com.app.backup.backup.Activities.WhatsAppActivity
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
class DashboardTest {
    private val context = RuntimeEnvironment.getApplication()

    /** A signed-in user with a stored record and picture, and the dashboard opened for them. */
    private fun dashboard(spaceUsed: String, termsAccepted: Boolean = true): MainDashboardActivity {
        val phone = Cloud.signedInUser(context)
        // Set before the activity starts, because it decides whether the policy dialog appears.
        SharedPreferenceManager(context).setStorageTermsAccepted(termsAccepted)
        DynamoDBService().addData("Ann Lee", "", spaceUsed, "2000 MB", "1", phone)
        Cloud.waitUntil("the record") { Cloud.record(phone).exists() }
        // Seeds the picture object whose download into filesDir is checked later.
        Cloud.s3("public/$phone/UserProfilePic/UserName").apply { parentFile!!.mkdirs() }.writeText("picture")
        val activity = Robolectric.buildActivity(MainDashboardActivity::class.java).setup().get()
        // The name arrives asynchronously; returning earlier would let tests read blank labels.
        Cloud.waitUntil("the user's name") { activity.findViewById<TextView>(R.id.textViewUserName).text.isNotEmpty() }
        return activity
    }

    private fun text(activity: MainDashboardActivity, id: Int) = activity.findViewById<TextView>(id).text.toString()

    @Test
    fun showsTheUserSpaceAndPictureAndOpensEachScreen() {
        val activity = dashboard("1536.5 MB")
        // The name is shown with an exclamation mark appended.
        assertEquals("Ann Lee!", text(activity, R.id.textViewUserName))
        // The expected labels divide megabytes by 1000: 1536.5 / 1000 gives 1.54 GB used, and
        // (2000 - 1536.5) / 1000 = 0.4635 gives 0.46 GB free.
        assertEquals("Used :  1.54 GB", text(activity, R.id.textViewUsedGbs))
        assertEquals("Free :  0.46 GB", text(activity, R.id.textViewTotalGbs))
        val bar = activity.findViewById<ProgressBar>(R.id.progressBarMainDashboardActivity)
        // The bar works in whole megabytes: max is the 2000 MB total and progress is the 1536.5 MB
        // used with its fraction dropped.
        assertEquals(listOf(2000, 1536), listOf(bar.max, bar.progress))
        val picture = File(context.filesDir, "userProfile1.jpg")
        // The picture is downloaded in the background, hence the wait for both the file and its
        // content.
        Cloud.waitUntil("the picture") { picture.exists() && picture.readText() == "picture" }

        val list = activity.findViewById<RecyclerView>(R.id.recyclerViewMainDashboardActivity)
        // Row positions 0 to 6 must open these screens in this order, which differs from the
        // category order of the storage counts.
        val screens = listOf(PhotoActivity::class, ContactActivity::class, DocumentActivity::class, VideoActivity::class,
            AudioActivity::class, AllAppsActivity::class, WhatsAppActivity::class)
        screens.forEachIndexed { position, screen ->
            Cloud.tapRow(list, position, R.id.relativeLayoutMainDashboardActivityAdapterLayout)
            assertEquals(screen.java.name, Cloud.opened(activity))
        }
        activity.findViewById<CardView>(R.id.cardViewMyCloud).performClick()
        assertEquals(BackupTabActivity::class.java.name, Cloud.opened(activity))
        activity.findViewById<RelativeLayout>(R.id.relativeLayoutSetting).performClick()
        assertEquals(SettingsActivity::class.java.name, Cloud.opened(activity))
        activity.findViewById<RelativeLayout>(R.id.relativeLayoutUserDetails).performClick()
        assertEquals(BackupActivity::class.java.name, Cloud.opened(activity))
    }

    @Test
    fun spaceInKilobytesIsShownInMegabytesOfGigabytes() {
        // 2048 KB is 2 MB, so the bar shows 2, while 2 / 1000 = 0.002 GB rounds to the 0 in the
        // label.
        val activity = dashboard("2048 KB")
        assertEquals("Used :  0 GB", text(activity, R.id.textViewUsedGbs))
        assertEquals(2, activity.findViewById<ProgressBar>(R.id.progressBarMainDashboardActivity).progress)
    }

    @Test
    fun storagePolicyIsAskedUntilAcceptedThenStorageAccessIsRequested() {
        // All-files access is reported as not granted before the dashboard opens, so accepting the
        // policy must lead on to requesting it.
        Cloud.storage(allFilesAccess = false)
        val activity = dashboard("1 MB", termsAccepted = false)
        // With the terms not accepted, the dashboard shows the policy dialog at startup, and it is
        // the latest dialog.
        val policy = ShadowDialog.getLatestDialog()
        policy.findViewById<Button>(R.id.buttonAcceptStoragePrivacyPolicyDialog).performClick()
        assertFalse(policy.isShowing)
        assertTrue(SharedPreferenceManager(context).getStorageTermsAccepted())
        // The request may start asynchronously after acceptance, so the test waits for it before
        // taking it.
        Cloud.waitUntil("the storage access request") { shadowOf(activity).peekNextStartedActivityForResult() != null }
        val request = shadowOf(activity).nextStartedActivityForResult
        assertEquals(Settings.ACTION_MANAGE_APP_ALL_FILES_ACCESS_PERMISSION, request.intent.action)
        assertEquals(2296, request.requestCode)
    }

    @Test
    fun backAsksBeforeClosing() {
        val activity = dashboard("1 MB")
        // Each Back press opens a new confirmation dialog: Cancel leaves the activity running and
        // Okay finishes it.
        activity.onBackPressed()
        ShadowDialog.getLatestDialog().findViewById<Button>(R.id.buttonCancel).performClick()
        assertFalse(activity.isFinishing)
        activity.onBackPressed()
        ShadowDialog.getLatestDialog().findViewById<Button>(R.id.buttonOkay).performClick()
        assertTrue(activity.isFinishing)
    }
}
