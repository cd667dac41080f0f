/*
 * Tests BackupTabActivity, whose seven tab fragments list a user's stored objects per folder and
 * restore selected ones to the device, together with the DownloadBackgroundService that performs
 * restores. Objects are seeded as files at Cloud.s3 paths, using real PNG images and a vCard where
 * the content matters. The activity is then built, and tests wait for each tab's adapter to be
 * set. Restores run once Cloud.startServices lets the requested service execute, after which the
 * tests check the completion dialog, the files under BackupAppData in external storage, and the
 * removal of the cloud copies.
 */
package com.app.backup.backup

import android.os.Environment
import android.view.View
import android.widget.Button
import android.widget.ImageView
import android.widget.TextView
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.RecyclerView
import com.amazonaws.services.s3.model.S3ObjectSummary
import com.app.backup.backup.Activities.BackupTabActivity
import com.app.backup.backup.Activities.DownloadShowActivity
import com.app.backup.backup.Services.DownloadBackgroundService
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
import java.awt.image.BufferedImage
import java.io.File
import javax.imageio.ImageIO

@RunWith(RobolectricTestRunner::class)
class MyCloudTest {
    private val context = RuntimeEnvironment.getApplication()
    /**
     * Set by myCloud or directly by a test, and used by assertions that build keys after seeding.
     */
    private lateinit var phone: String

    /**
     * RecyclerView ids by tab position: 0 photos, 1 videos, 2 contacts, 3 documents, 4 audio, 5
     * apps, 6 WhatsApp.
     */
    private val lists = listOf(R.id.recyclerViewPhotoFragment, R.id.recyclerViewVideoFragment, R.id.recyclerViewContactFragment,
        R.id.recyclerViewDocumentFragment, R.id.recyclerViewAudioFragment, R.id.recyclerViewAppsFragment, R.id.recyclerViewWhatsappFragment)

    /** A signed-in user with these objects stored, and My Cloud opened. */
    private fun myCloud(vararg keys: String): BackupTabActivity {
        phone = Cloud.signedInUser(context)
        for (key in keys) {
            // The PHONE placeholder in each key is replaced with the signed-in number.
            val file = Cloud.s3(key.replace("PHONE", phone)).apply { parentFile!!.mkdirs() }
            when {
                // Photos get a real 640x480 PNG so they can be decoded and resized, the vCard
                // gives the contacts tab a name and number to show, and other files just hold
                // their key.
                key.endsWith(".png") -> ImageIO.write(BufferedImage(640, 480, BufferedImage.TYPE_INT_RGB), "png", file)
                key.endsWith(".vcf") -> file.writeText("BEGIN:VCARD\nVERSION:3.0\nFN:Bob Stone\nTEL:+15550111\nEND:VCARD\n")
                else -> file.writeText(key)
            }
        }
        return Robolectric.buildActivity(BackupTabActivity::class.java).setup().get()
    }

    /**
     * Relies on the fragment manager listing the fragments in tab order, matching the indexes of
     * lists.
     */
    private fun tab(activity: BackupTabActivity, index: Int): Fragment = activity.supportFragmentManager.fragments[index]

    private fun rows(activity: BackupTabActivity, index: Int, nameId: Int): List<String> {
        val list = tab(activity, index).requireView().findViewById<RecyclerView>(lists[index])
        return (0 until list.adapter!!.itemCount).map { position ->
            list.scrollToPosition(position)
            Cloud.waitUntil("row $position") { list.findViewHolderForAdapterPosition(position) != null }
            list.findViewHolderForAdapterPosition(position)!!.itemView.findViewById<TextView>(nameId).text.toString()
        }
    }

    private fun noData(activity: BackupTabActivity, index: Int) =
        tab(activity, index).requireView().findViewById<TextView>(R.id.textViewNoDataFound).visibility == View.VISIBLE

    /**
     * A tab counts as listed once its RecyclerView has an adapter.
     */
    private fun listed(activity: BackupTabActivity, index: Int) =
        tab(activity, index).requireView().findViewById<RecyclerView>(lists[index]).adapter != null

    @Test
    fun eachTabListsItsFolderWithThumbnailsMadeWhereMissing() {
        val activity = myCloud("public/PHONE/Photos/a.png", "public/PHONE/Photos/b.png", "resized-public/PHONE/Photos/a.png",
            "public/PHONE/Videos/trip.mp4", "public/PHONE/Contacts/contact.vcf", "public/PHONE/Documents/d.pdf",
            "public/PHONE/BackupApps/Notes.apk", "public/PHONE/WhatsappBackup/msgstore.db.crypt12")
        // Audio, tab 4, has no objects, so the wait expects its no-data text instead of an
        // adapter.
        Cloud.waitUntil("every tab") { (0..6).all { it == 4 || listed(activity, it) } && noData(activity, 4) }

        assertEquals(listOf("a.png", "b.png"), rows(activity, 0, R.id.textViewName))
        // b.png had no resized-public copy, so listing must create one; a.png already had one.
        assertTrue(Cloud.s3("resized-public/$phone/Photos/b.png").exists())
        assertEquals(listOf("trip.mp4"), rows(activity, 1, R.id.textViewName))
        // A video's thumbnail is stored as a PNG under the video's base name.
        assertTrue(Cloud.s3("resized-public/$phone/Videos/trip.png").exists())
        // The contacts tab shows the vCard's FN and TEL values.
        assertEquals(listOf("Bob Stone"), rows(activity, 2, R.id.textViewContactName))
        assertEquals(listOf("+15550111"), rows(activity, 2, R.id.textViewContactNumber))
        assertEquals(listOf("d.pdf"), rows(activity, 3, R.id.textViewName))
        assertEquals(listOf("Notes.apk"), rows(activity, 5, R.id.textViewName))
        assertEquals(listOf("msgstore.db.crypt12"), rows(activity, 6, R.id.textViewName))
        // No tab that has objects may show the no-data text.
        assertEquals(listOf(0, 1, 2, 3, 5, 6).map { false }, listOf(0, 1, 2, 3, 5, 6).map { noData(activity, it) })

        val thumbnail = File(context.filesDir, "BackupAppData/Photos/b.png")
        Cloud.waitUntil("the thumbnail") { thumbnail.exists() && thumbnail.length() > 0 }
        // The thumbnail saved locally is 200 pixels wide, while the seeded image is 640.
        assertEquals(200, ImageIO.read(thumbnail).width)
    }

    @Test
    fun selectAllBeforeAListArrivesDoesNothingAndPhotosWithoutTheirThumbnailsEndLoading() {
        // Only photos are seeded, and one thumbnail, gone.png, has no original beside it.
        val activity = myCloud("public/PHONE/Photos/a.png", "resized-public/PHONE/Photos/a.png", "resized-public/PHONE/Photos/gone.png")
        // These tabs have no adapter yet; select-all on them must leave Restore hidden.
        for (index in listOf(1, 3, 4, 5, 6)) {
            val view = tab(activity, index).requireView()
            assertFalse(listed(activity, index))
            view.findViewById<ImageView>(R.id.imageViewSelectAllItems).performClick()
            assertEquals(View.GONE, view.findViewById<Button>(R.id.buttonRestore).visibility)
        }
        // The photos tab must end in the no-data state with its loading indicator hidden.
        Cloud.waitUntil("the photos' error state") { noData(activity, 0) }
        assertEquals(View.GONE, tab(activity, 0).requireView().findViewById<View>(R.id.avLoadingIndicatorViewPhotoFragment).visibility)
    }

    @Test
    fun restoringSelectedPhotosMovesThemToTheDevice() {
        phone = Cloud.signedInUser(context)
        listOf("a", "b", "c").forEach { ImageIO.write(BufferedImage(640, 480, BufferedImage.TYPE_INT_RGB), "png", Cloud.s3("public/$phone/Photos/$it.png").apply { parentFile!!.mkdirs() }) }
        val controller = Robolectric.buildActivity(BackupTabActivity::class.java).setup()
        val activity = controller.get()
        // The activity is taken away and brought back before the check, so the photos must still
        // get listed afterwards.
        Cloud.leaveAndReturn(controller)
        Cloud.waitUntil("the photos") { listed(activity, 0) }
        val view = tab(activity, 0).requireView()
        val list = view.findViewById<RecyclerView>(R.id.recyclerViewPhotoFragment)
        assertEquals(View.GONE, view.findViewById<Button>(R.id.buttonRestore).visibility)
        // Select-all shows Restore; the second tap clears that selection, so only the two tapped
        // rows are restored.
        view.findViewById<ImageView>(R.id.imageViewSelectAllItems).performClick()
        assertEquals(View.VISIBLE, view.findViewById<Button>(R.id.buttonRestore).visibility)
        view.findViewById<ImageView>(R.id.imageViewSelectAllItems).performClick()
        // Rows 0 and 2 are a.png and c.png, which leaves b.png unselected.
        Cloud.tapRow(list, 0, R.id.relativeLayoutBackupPhotoFragmentAdapter)
        Cloud.tapRow(list, 2, R.id.relativeLayoutBackupPhotoFragmentAdapter)

        // Restore requests the download service, and Cloud.startServices is then called to run it.
        view.findViewById<Button>(R.id.buttonRestore).performClick()
        Cloud.waitUntil("the download service") { shadowOf(context).peekNextStartedService() != null }
        Cloud.startServices()
        Cloud.waitUntil("the completion dialog") {
            ShadowDialog.getLatestDialog()?.findViewById<View>(R.id.circleProgressBarProgressDialogDownloadCompleteLayout)?.isShown == true
        }
        val done = ShadowDialog.getLatestDialog()
        // Two selected photos give two items in the completion dialog.
        assertEquals("Total Items 2", done.findViewById<TextView>(R.id.textViewTotalItems).text.toString())
        assertEquals(listOf("a.png", "c.png"), File(Environment.getExternalStorageDirectory(), "BackupAppData/Photos").list()!!.sorted())
        // Restored photos are removed from the cloud together with their resized copies, while the
        // unselected b.png stays.
        Cloud.waitUntil("the cloud copies to go") { !Cloud.s3("public/$phone/Photos/c.png").exists() && !Cloud.s3("resized-public/$phone/Photos/c.png").exists() }
        assertFalse(Cloud.s3("public/$phone/Photos/a.png").exists())
        assertTrue(Cloud.s3("public/$phone/Photos/b.png").exists())

        // Okay opens DownloadShowActivity for the restored folder type.
        done.findViewById<Button>(R.id.buttonOkay).performClick()
        val show = shadowOf(activity).nextStartedActivity
        assertEquals(DownloadShowActivity::class.java.name, show.component!!.className)
        assertEquals("Photos", show.getStringExtra("selectedType"))
    }

    @Test
    fun everyOtherTabRestoresItsSelectedFiles() {
        // Pairs each tab index with the folder it restores; contacts, tab 2, is handled separately
        // after the loop.
        val folders = listOf(1 to "Videos", 3 to "Documents", 4 to "Audio", 5 to "BackupApps", 6 to "WhatsappBackup")
        val names = mapOf("Videos" to listOf("v1.mp4", "v2.mp4"), "Documents" to listOf("d1.pdf", "d2.doc"), "Audio" to listOf("a1.mp3", "a2.ogg"),
            "BackupApps" to listOf("x.apk", "y.apk"), "WhatsappBackup" to listOf("w1.crypt12", "w2.crypt12"))
        val activity = myCloud(*(names.flatMap { (folder, files) -> files.map { "public/PHONE/$folder/$it" } } + "public/PHONE/Contacts/contact.vcf").toTypedArray())
        // Every tab, contacts included, must be listed before restoring begins.
        Cloud.waitUntil("every tab") { (1..6).all { listed(activity, it) } }

        for ((index, folder) in folders) {
            val view = tab(activity, index).requireView()
            // Select-all followed by Restore restores both files in the folder.
            view.findViewById<ImageView>(R.id.imageViewSelectAllItems).performClick()
            view.findViewById<Button>(R.id.buttonRestore).performClick()
            Cloud.waitUntil("the download service") { shadowOf(context).peekNextStartedService() != null }
            Cloud.startServices()
            Cloud.waitUntil("the $folder completion") {
                ShadowDialog.getLatestDialog()?.findViewById<View>(R.id.circleProgressBarProgressDialogDownloadCompleteLayout)?.isShown == true
            }
            val done = ShadowDialog.getLatestDialog()
            // The folder name is the assertion message, so a failure names the tab.
            assertEquals(folder, listOf("Total Items 2", "Failed Items 0"),
                listOf(R.id.textViewTotalItems, R.id.textViewFailedItems).map { done.findViewById<TextView>(it).text.toString() })
            assertEquals(folder, names[folder], File(Environment.getExternalStorageDirectory(), "BackupAppData/$folder").list()!!.sorted())
            // The cloud folder must end up empty once its files are restored.
            Cloud.waitUntil("the cloud copies to go") { Cloud.s3("public/$phone/$folder").list().isNullOrEmpty() }
            ShadowDialog.getLatestDialog().findViewById<Button>(R.id.buttonOkay).performClick()
            assertEquals(folder, shadowOf(activity).nextStartedActivity.getStringExtra("selectedType"))
        }
        // Restoring videos also removes their generated thumbnails.
        assertTrue(Cloud.s3("resized-public/$phone/Videos").list().isNullOrEmpty())

        // Contacts need no service start here: right after the tap, the dialog is showing and the
        // vCard is already written.
        tab(activity, 2).requireView().findViewById<Button>(R.id.buttonRestore).performClick()
        assertTrue(ShadowDialog.getLatestDialog().isShowing)
        assertTrue(File(Environment.getExternalStorageDirectory(), "BackupAppData/Contacts/contact.vcf").readText().contains("Bob Stone"))
        ShadowDialog.getLatestDialog().findViewById<Button>(R.id.buttonOkay).performClick()
        assertEquals("Contacts", shadowOf(activity).nextStartedActivity.getStringExtra("selectedType"))
    }

    @Test
    fun aRestoreServiceStartedTwiceRestoresEachBatchOnceWithItsOwnCounts() {
        phone = Cloud.signedInUser(context)
        // Collects the service's progress reports as bundles read by extra key.
        val progress = Cloud.progress()
        // Two start commands on one instance; even so, each batch below must be restored only
        // once.
        val service = Robolectric.buildService(DownloadBackgroundService::class.java).create().startCommand(0, 1).startCommand(0, 2)
        fun restore(vararg names: String): List<List<Int>> {
            // The service reads its batch from a static list, so each call replaces that list
            // before announcing the batch.
            DownloadBackgroundService.s3ObjectSummaryArrayList = names.map { name ->
                Cloud.s3("public/$phone/Documents/$name").apply { parentFile!!.mkdirs() }.writeText(name)
                // Each summary's size matches the content written for it.
                S3ObjectSummary().apply { bucketName = Constants.BUCKET_NAME; key = "public/$phone/Documents/$name"; size = name.length.toLong() }
            }
            // Reports from the previous batch are dropped so that counts are checked per batch.
            progress.clear()
            context.sendBroadcast(Cloud.data().putExtra("com.app.test.backupp.data.type", "Documents"))
            // The end of a batch is the report whose uploadingItem is one past the item count, for
            // example 3 for two files.
            Cloud.waitUntil("the batch to end") { progress.any { it.getInt("com.app.test.backupp.progress.uploadingItem") == names.size + 1 } }
            // A short extra wait lets any duplicate end report arrive, where it would show up as a
            // second entry.
            Cloud.idle(500)
            // Returns totalCompleted and failedItems for each end report.
            return progress.filter { it.getInt("com.app.test.backupp.progress.uploadingItem") == names.size + 1 }
                .map { listOf(it.getInt("com.app.test.backupp.progress.totalCompleted"), it.getInt("com.app.test.backupp.progress.failedItems")) }
        }
        assertEquals(listOf(listOf(2, 0)), restore("a.pdf", "b.pdf"))
        // The second batch reports 1 completed, not 3, so the counts restart for each batch.
        assertEquals(listOf(listOf(1, 0)), restore("c.pdf"))
        assertEquals(listOf("a.pdf", "b.pdf", "c.pdf"), File(Environment.getExternalStorageDirectory(), "BackupAppData/Documents").list()!!.sorted())
        // Destroys the service and unregisters its receivers so they do not outlive the test.
        Cloud.unregisterReceivers(service.destroy().get())
    }
}
