/*
 * Drives the profile screen under Robolectric. An empty first name gets a toast. A full save with
 * a picked image uploads the picture, writes the user's record and opens the dashboard once the OK
 * dialog is tapped. profile() waits until the activity's storage service can be read before
 * returning. pickPicture() plays the ImagePicker round trip by hand: a gallery answer goes into
 * the picker, and the picker's result goes back to the profile screen. Reopening the screen after
 * deleting the cached picture shows that the name and picture are loaded from stored data.
 */
package com.app.backup.backup

import android.app.Activity
import android.content.Intent
import android.graphics.Bitmap
import android.net.Uri
import android.widget.Button
import android.widget.EditText
import android.widget.TextView
import com.app.backup.backup.Activities.MainDashboardActivity
import com.app.backup.backup.Activities.UserDetailActivity
import com.github.dhaval2404.imagepicker.ImagePickerActivity
import de.hdodenhof.circleimageview.CircleImageView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast
import java.io.File

@RunWith(RobolectricTestRunner::class)
class ProfileTest {
    private val context = RuntimeEnvironment.getApplication()

    /** Opens the profile screen and waits until its record and picture lookups have answered. */
    private fun profile(): UserDetailActivity {
        val activity = Robolectric.buildActivity(UserDetailActivity::class.java).setup().get()
        // runCatching absorbs the read of onlyS3StorageService failing while it is not yet set, so
        // the wait polls until the property can be read.
        Cloud.waitUntil("the storage service") { runCatching { activity.onlyS3StorageService }.isSuccess }
        Cloud.idle(1000)
        return activity
    }

    /** Picks an image through ImagePicker: its screen gets a gallery answer and hands back a file. */
    private fun pickPicture(activity: UserDetailActivity) {
        activity.findViewById<CircleImageView>(R.id.profile_image).performClick()
        val pickerIntent = shadowOf(activity).nextStartedActivityForResult
        val picker = Robolectric.buildActivity(ImagePickerActivity::class.java, pickerIntent.intent).setup().get()
        val image = File(context.cacheDir, "gallery.png")
        // A 900x600 bitmap written as PNG is the file the gallery answer points to.
        image.outputStream().use { Bitmap.createBitmap(900, 600, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, it) }
        val gallery = shadowOf(picker).nextStartedActivityForResult
        shadowOf(picker).receiveResult(gallery.intent, Activity.RESULT_OK, Intent().setData(Uri.fromFile(image)))
        // The picker finishes once it gets the gallery answer, and only then are its result code
        // and intent the ones to pass on.
        assertTrue(picker.isFinishing)
        // Delivers the picker's own result to the profile screen under the request it started, as
        // the system would.
        shadowOf(activity).receiveResult(pickerIntent.intent, shadowOf(picker).resultCode, shadowOf(picker).resultIntent)
    }

    @Test
    fun emptyFirstNameIsRefused() {
        Cloud.signedInUser(context)
        val activity = profile()
        activity.findViewById<Button>(R.id.buttonSave).performClick()
        assertEquals("Please Enter UserName", ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun savedProfileIsStoredAndFilledInAgain() {
        val phone = Cloud.signedInUser(context)
        val activity = profile()
        pickPicture(activity)
        activity.findViewById<EditText>(R.id.editTextUserName).setText("Ann")
        activity.findViewById<EditText>(R.id.editTextSecondName).setText("Lee")
        activity.findViewById<Button>(R.id.buttonSave).performClick()

        // The dialog is polled for rather than read at once. Tapping its OK button must then start
        // the dashboard.
        Cloud.waitUntil("the OK dialog") { ShadowDialog.getLatestDialog()?.findViewById<Button>(R.id.buttonOkay) != null }
        ShadowDialog.getLatestDialog().findViewById<Button>(R.id.buttonOkay).performClick()
        assertEquals(MainDashboardActivity::class.java.name, shadowOf(activity).nextStartedActivity.component!!.className)
        // The picture is stored under the fixed key UserName in the phone's UserProfilePic folder,
        // whatever name was typed.
        assertTrue(Cloud.s3("public/$phone/UserProfilePic/UserName").length() > 0)
        Cloud.waitUntil("the record") { Cloud.record(phone).exists() }
        val record = Cloud.record(phone).readText()
        // The record must hold the joined name, a total space of 2000 MB and a used-space value
        // ending in KB. The record is passed as the failure message so its content shows when this
        // fails.
        assertTrue(record, record.contains("\"name\":\"Ann Lee\"") && record.contains("\"totalSpace\":\"2000 MB\"") && record.contains("KB\""))

        // Removing the cached picture makes the reopened screen fetch it again. The last wait
        // checks this by comparing its size with the stored object's size.
        File(context.filesDir, "userProfile1.jpg").delete()
        val again = profile()
        Cloud.waitUntil("the stored name") { again.findViewById<EditText>(R.id.editTextSecondName).text.toString() == "Lee" }
        assertEquals("Ann", again.findViewById<EditText>(R.id.editTextUserName).text.toString())
        assertEquals("Ann Lee", again.findViewById<TextView>(R.id.textViewName).text.toString())
        Cloud.waitUntil("the stored picture") { File(context.filesDir, "userProfile1.jpg").length() == Cloud.s3("public/$phone/UserProfilePic/UserName").length() }
    }
}
