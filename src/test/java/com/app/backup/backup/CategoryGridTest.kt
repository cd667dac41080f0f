/*
 * Robolectric tests of the backup category grid. Objects and the user record are placed straight
 * into `Cloud`'s data folder, then `BackupActivity` is opened. The first test reads each
 * category's count and restores Photos. `Cloud.startServices` runs the queued download service,
 * and the test checks the files on external storage, the bucket copies being deleted and the
 * screen OK opens. The second test restores an empty category and expects its dialog to close with
 * a toast.
 */
package com.app.backup.backup

import android.os.Environment
import android.widget.Button
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.app.backup.backup.Activities.BackupActivity
import com.app.backup.backup.Activities.DownloadShowActivity
import com.app.backup.backup.Services.DynamoDBService
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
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
class CategoryGridTest {
    private val context = RuntimeEnvironment.getApplication()

    @Test
    fun listsStoredCountsAndRestoresACategory() {
        val phone = Cloud.signedInUser(context)
        // The record's "2048 KB" and "2000 MB" must display as "Used :  0 GB" and "Free :  2.0
        // GB".
        DynamoDBService().addData("Ann Lee", "", "2048 KB", "2000 MB", "1", phone)
        Cloud.waitUntil("the record") { Cloud.record(phone).exists() }
        // Each object's content is its own key, so restored files can be matched to their source.
        listOf("Photos/a.jpg", "Photos/b.jpg", "Audio/c.mp3", "Contacts/contact.vcf").forEach {
            Cloud.s3("public/$phone/$it").apply { parentFile!!.mkdirs() }.writeText(it)
        }
        // Only `a.jpg` gets a thumbnail under `resized-public`, which the restore must also
        // delete.
        Cloud.s3("resized-public/$phone/Photos/a.jpg").apply { parentFile!!.mkdirs() }.writeText("thumbnail")

        val activity = Robolectric.buildActivity(BackupActivity::class.java).setup().get()
        val grid = activity.findViewById<RecyclerView>(R.id.recyclerViewBackupActivity)
        // The grid always shows seven categories, in a fixed order, whatever is stored.
        Cloud.waitUntil("the categories") { grid.adapter!!.itemCount == 7 }
        Cloud.waitUntil("the space") { activity.findViewById<TextView>(R.id.textViewUsedGbs).text.isNotEmpty() }
        assertEquals("Used :  0 GB", activity.findViewById<TextView>(R.id.textViewUsedGbs).text.toString())
        assertEquals("Free :  2.0 GB", activity.findViewById<TextView>(R.id.textViewTotalGbs).text.toString())
        // Each row is scrolled into view, since only rows on screen are bound.
        val counts = (0 until 7).map { position ->
            grid.scrollToPosition(position)
            Cloud.waitUntil("row $position") { grid.findViewHolderForAdapterPosition(position) != null }
            val row = grid.findViewHolderForAdapterPosition(position)!!.itemView
            row.findViewById<TextView>(R.id.textViewBackupActivityAdapter).text.toString() to
                row.findViewById<TextView>(R.id.textViewTotal).text.toString()
        }
        // The contacts file counts as 1 and folders with no objects count as 0.
        assertEquals(listOf("My Photos" to "2", "My Videos" to "0", "My Documents" to "0", "My Apps" to "0",
            "My Audios" to "1", "My Contacts" to "1", "My WhatsappBackup" to "0"), counts)

        // Row 0 is My Photos.
        Cloud.tapRow(grid, 0, R.id.buttonRestore)
        Cloud.waitUntil("the download service") { shadowOf(context).peekNextStartedService() != null }
        Cloud.startServices()
        Cloud.waitUntil("the completion dialog") { ShadowDialog.getLatestDialog()?.findViewById<Button>(R.id.buttonOkay) != null }
        val done = ShadowDialog.getLatestDialog()
        assertEquals("Total Items 2", done.findViewById<TextView>(R.id.textViewTotalItems).text.toString())
        assertEquals("Failed Items 0", done.findViewById<TextView>(R.id.textViewFailedItems).text.toString())
        val restored = File(Environment.getExternalStorageDirectory(), "BackupAppData/Photos")
        // Restored files land under `BackupAppData/<folder>` on external storage.
        assertEquals(listOf("a.jpg", "b.jpg"), restored.list()!!.sorted())
        assertEquals("Photos/b.jpg", File(restored, "b.jpg").readText())
        // After the restore, the bucket copies and thumbnails are deleted.
        Cloud.waitUntil("the cloud copies to go") { !Cloud.s3("public/$phone/Photos/b.jpg").exists() }
        assertFalse(Cloud.s3("resized-public/$phone/Photos/a.jpg").exists())

        done.findViewById<Button>(R.id.buttonOkay).performClick()
        val show = shadowOf(activity).nextStartedActivity
        assertEquals(DownloadShowActivity::class.java.name, show.component!!.className)
        // OK opens `DownloadShowActivity` with the restored category in `selectedType`.
        assertEquals("Photos", show.getStringExtra("selectedType"))
    }

    @Test
    fun restoringAnEmptyCategoryClosesItsDialog() {
        // No record and no objects exist, so every category is empty.
        Cloud.signedInUser(context)
        val activity = Robolectric.buildActivity(BackupActivity::class.java).setup().get()
        val grid = activity.findViewById<RecyclerView>(R.id.recyclerViewBackupActivity)
        Cloud.waitUntil("the categories") { grid.adapter!!.itemCount == 7 }
        // Row 2 is My Documents.
        Cloud.tapRow(grid, 2, R.id.buttonRestore)
        val downloading = ShadowDialog.getLatestDialog()
        assertEquals("Downloading Documents", downloading.findViewById<TextView>(R.id.textViewUploadingPictures).text.toString())
        Cloud.waitUntil("the dialog to close") { !downloading.isShowing }
        // An empty category closes its dialog and shows this toast.
        assertEquals("No Data Found", ShadowToast.getTextOfLatestToast())
    }
}
