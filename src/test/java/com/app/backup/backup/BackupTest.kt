/*
 * Robolectric tests that drive each backup screen through a whole upload. `screen` signs up a
 * fresh user through `Cloud`, writes that user's record with `DynamoDBService`, writes files onto
 * external storage and opens the screen. Each test then selects rows and taps Upload.
 * `uploadAndFinish` starts the queued upload service by hand and reads the completion dialog.
 * Results are checked against the file names `Cloud` finds under `public/<phone>/<folder>` in the
 * bucket, and against the user's record JSON. Every wait goes through `Cloud.waitUntil`, which
 * idles the main looper and destroys self-stopped services between polls.
 */
package com.app.backup.backup

import android.Manifest
import android.app.Activity
import android.content.pm.PackageManager
import android.os.Environment
import android.provider.Settings
import android.view.View
import android.widget.Button
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.app.backup.backup.Activities.AllAppsActivity
import com.app.backup.backup.Activities.AudioActivity
import com.app.backup.backup.Activities.ContactActivity
import com.app.backup.backup.Activities.DocumentActivity
import com.app.backup.backup.Activities.PhotoActivity
import com.app.backup.backup.Activities.VideoActivity
import com.app.backup.backup.Activities.WhatsAppActivity
import com.app.backup.backup.Models.DocumentModel
import com.app.backup.backup.Services.DynamoDBService
import com.app.backup.backup.Services.UploadBackgroundService
import com.app.backup.backup.event.ServiceEvents
import ezvcard.Ezvcard
import org.greenrobot.eventbus.EventBus
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowDialog
import java.io.File

@RunWith(RobolectricTestRunner::class)
class BackupTest {
    private val context = RuntimeEnvironment.getApplication()
    /**
     * Set by `screen` or directly by a test. `stored` and `spaceUsed` read it, so calling them
     * before it is set throws.
     */
    private lateinit var phone: String
    /**
     * Holds controllers in the order the screens were opened. Tests take `opened.last()` as the
     * current screen, and `closeScreens` empties the list.
     */
    private val opened = ArrayList<ActivityController<out Activity>>()

    /** A signed-in user with a record, a device with these files, and the screen opened on it. */
    private fun <A : Activity> screen(type: Class<A>, vararg files: String): A {
        // Each call creates a new user with a new phone number, so every case reads only its own
        // bucket keys.
        phone = Cloud.signedInUser(context)
        // The record starts with "0 KB", which the photos test later waits to see change.
        DynamoDBService().addData("Ann Lee", "", "0 KB", "2000 MB", "1", phone)
        // The record appears asynchronously, so this waits for its JSON file in `Cloud`'s data
        // folder.
        Cloud.waitUntil("the record") { Cloud.record(phone).exists() }
        // Grants all-files access before the screen opens, so the screen lists files instead of
        // sending the user to Settings.
        Cloud.storage(allFilesAccess = true)
        // Each path is relative to the external storage root, and missing folders are created; for
        // example, "DCIM/a.jpg" holds "content of DCIM/a.jpg".
        files.forEach { File(Environment.getExternalStorageDirectory(), it).apply { parentFile!!.mkdirs() }.writeText("content of $it") }
        return Robolectric.buildActivity(type).setup().also { opened.add(it) }.get()
    }

    /** Closes the screens opened so far, as leaving them would. */
    private fun closeScreens() {
        // Follows the lifecycle order pause, stop, destroy, as leaving a screen would.
        opened.forEach { it.pause().stop().destroy() }
        opened.clear()
    }

    private fun list(activity: Activity, id: Int): RecyclerView {
        val list = activity.findViewById<RecyclerView>(id)
        // The adapter is filled asynchronously. Because this waits for at least one row, calling
        // it on an empty screen times out after 30 s.
        Cloud.waitUntil("the files") { list.adapter != null && list.adapter!!.itemCount > 0 }
        return list
    }

    /**
     * RecyclerView binds only the rows on screen, so each row is scrolled into view before its
     * text is read; names come back in adapter order.
     */
    private fun names(list: RecyclerView, id: Int) = (0 until list.adapter!!.itemCount).map { position ->
        list.scrollToPosition(position)
        Cloud.waitUntil("row $position") { list.findViewHolderForAdapterPosition(position) != null }
        list.findViewHolderForAdapterPosition(position)!!.itemView.findViewById<TextView>(id).text.toString()
    }

    private fun upload(activity: Activity) = activity.findViewById<Button>(R.id.buttonUpload)

    /** Taps Upload, lets the service run, and returns the completion dialog's two lines. */
    private fun uploadAndFinish(activity: Activity): List<String> {
        // Robolectric only records the service start, so `Cloud.startServices` must build and run
        // it.
        upload(activity).performClick()
        Cloud.waitUntil("the upload service") { shadowOf(context).peekNextStartedService() != null }
        Cloud.startServices()
        Cloud.waitUntil("the completion dialog") {
            ShadowDialog.getLatestDialog()?.findViewById<View>(R.id.circleProgressBarProgressDialogUploadCompleteLayout)?.isShown == true
        }
        val done = ShadowDialog.getLatestDialog()
        // For example, it returns ["Total Items 2", "Failed Items 0"].
        return listOf(R.id.textViewTotalItems, R.id.textViewFailedItems).map { done.findViewById<TextView>(it).text.toString() }
    }

    /**
     * A missing folder lists as null, which becomes an empty list; names are sorted so they
     * compare with sorted expectations.
     */
    private fun stored(folder: String) = Cloud.s3("public/$phone/$folder").list()?.sorted() ?: emptyList()

    /**
     * Takes the text between `"spaceUsed":"` and the next quote; for example, `{"spaceUsed":"12
     * KB"}` gives "12 KB".
     */
    private fun spaceUsed() = Cloud.record(phone).readText().substringAfter("\"spaceUsed\":\"").substringBefore("\"")

    @Test
    fun photosUploadsExactlyTheSelectedOnes() {
        // Only the three image files should be listed; the `.mp3` under Music is left out.
        val activity = screen(PhotoActivity::class.java, "DCIM/a.jpg", "DCIM/b.png", "Pictures/c.jpg", "Music/d.mp3")
        val list = list(activity, R.id.recyclerViewPhotoActivity)
        assertEquals(listOf("a.jpg", "b.png", "c.jpg"), names(list, R.id.textViewName).sorted())
        // Upload stays hidden until a row is selected.
        assertEquals(View.GONE, upload(activity).visibility)

        // `performClick` still fires on a hidden button, and with nothing selected no service may
        // start.
        upload(activity).performClick()
        assertNull(shadowOf(context).peekNextStartedService())

        // Select-all toggles: the first tap shows Upload and the second clears the selection.
        activity.findViewById<ImageView>(R.id.imageViewSelectAllItems).performClick()
        assertEquals(View.VISIBLE, upload(activity).visibility)
        activity.findViewById<ImageView>(R.id.imageViewSelectAllItems).performClick()
        assertEquals(View.GONE, upload(activity).visibility)

        // Taps rows 0 and 1 and records their names, so the uploaded keys can be matched to what
        // was picked.
        val picked = (0..1).map { position ->
            Cloud.tapRow(list, position, R.id.relativeLayoutPhotoRecoveryAdapterLayout)
            names(list, R.id.textViewName)[position]
        }
        assertEquals(View.VISIBLE, upload(activity).visibility)
        // `leaveAndReturn` asserts the screen keeps the same number of registered receivers after
        // leaving and returning.
        Cloud.leaveAndReturn(opened.last())
        assertEquals(listOf("Total Items 2", "Failed Items 0"), uploadAndFinish(activity))
        assertEquals(picked.sorted(), stored("Photos"))
        // The record's space used must move off "0 KB" once the upload has finished.
        Cloud.waitUntil("the space used") { spaceUsed() != "0 KB" }
    }

    @Test
    fun videosGoToTheVideosFolder() {
        val activity = screen(VideoActivity::class.java, "DCIM/trip.mp4", "Movies/party.mkv", "DCIM/photo.jpg")
        val list = list(activity, R.id.recyclerViewPhotoActivity)
        assertEquals(listOf("party.mkv", "trip.mp4"), names(list, R.id.textViewName).sorted())
        activity.findViewById<ImageView>(R.id.imageViewSelectAllItems).performClick()
        assertEquals(listOf("Total Items 2", "Failed Items 0"), uploadAndFinish(activity))
        assertEquals(listOf("party.mkv", "trip.mp4"), stored("Videos"))
    }

    @Test
    fun documentsAudioAndWhatsAppFilesGoToTheirFolders() {
        // Each case gives the screen, the files to create, the names expected both in the list and
        // in the bucket, and the bucket folder.
        class Case(val type: Class<out Activity>, val files: List<String>, val expected: List<String>, val folder: String)
        val cases = listOf(
            Case(DocumentActivity::class.java, listOf("Documents/a.pdf", "Download/b.doc", "Download/c.txt"), listOf("a.pdf", "b.doc"), "Documents"),
            Case(AudioActivity::class.java, listOf("Music/a.mp3", "Music/b.ogg", "Ringtones/c.wav", "Music/d.flac"), listOf("a.mp3", "b.ogg", "c.wav"), "Audio"),
            Case(WhatsAppActivity::class.java, listOf("WhatsApp/Databases/msgstore.db.crypt12", "WhatsApp/Backups/chat.crypt12", "Download/x.crypt12"),
                listOf("chat.crypt12", "msgstore.db.crypt12"), "WhatsappBackup"))
        for (case in cases) {
            /**
             * `screen` signs up a new user for each case, so each folder check sees only that
             * case's uploads.
             */
            val activity = screen(case.type, *case.files.toTypedArray())
            /**
             * Audio has its own list id. Documents and WhatsApp share one list, and all three use
             * `textViewDocumentName` for names.
             */
            val listId = if (case.type == AudioActivity::class.java) R.id.recyclerViewAudioActivity else R.id.recyclerViewDocumentActivity
            val list = list(activity, listId)
            /**
             * The folder is the assertion message, so a failure names its case.
             */
            assertEquals(case.folder, case.expected, names(list, R.id.textViewDocumentName).sorted())
            Cloud.leaveAndReturn(opened.last())
            activity.findViewById<ImageView>(R.id.imageViewSelectAllItems).performClick()
            assertEquals(case.folder, listOf("Total Items ${case.expected.size}", "Failed Items 0"), uploadAndFinish(activity))
            assertEquals(case.folder, case.expected, stored(case.folder))
            /**
             * Closes this case's screen so the next case's screen is the only one running.
             */
            closeScreens()
        }
    }

    @Test
    fun withoutAllFilesAccessSelectAllWaitsAndGrantingItLoadsTheFilesOnReturn() {
        // Signs in without `screen`, so no record or storage setup happens here; `Cloud.storage`
        // is set per case below.
        phone = Cloud.signedInUser(context)
        class Case(val type: Class<out Activity>, val file: String, val listId: Int, val nameId: Int)
        for (case in listOf(Case(DocumentActivity::class.java, "Documents/a.pdf", R.id.recyclerViewDocumentActivity, R.id.textViewDocumentName),
                Case(AudioActivity::class.java, "Music/b.mp3", R.id.recyclerViewAudioActivity, R.id.textViewDocumentName),
                Case(PhotoActivity::class.java, "DCIM/c.jpg", R.id.recyclerViewPhotoActivity, R.id.textViewName))) {
            // With the app op ignored, the screen has no all-files access when it opens.
            Cloud.storage(allFilesAccess = false)
            File(Environment.getExternalStorageDirectory(), case.file).apply { parentFile!!.mkdirs() }.writeText(case.file)
            val activity = Robolectric.buildActivity(case.type).setup().also { opened.add(it) }.get()
            // Without access, opening the screen starts the all-files-access Settings screen for a
            // result.
            val settings = shadowOf(activity).nextStartedActivityForResult
            assertEquals(Settings.ACTION_MANAGE_APP_ALL_FILES_ACCESS_PERMISSION, settings.intent.action)
            activity.findViewById<ImageView>(R.id.imageViewSelectAllItems).performClick()
            // With nothing loaded, select-all selects nothing and Upload stays hidden.
            assertEquals(View.GONE, upload(activity).visibility)

            Cloud.storage(allFilesAccess = true)
            // The result is delivered as canceled while access is already granted. The screen must
            // check access itself, not the result code, to load the file.
            shadowOf(activity).receiveResult(settings.intent, Activity.RESULT_CANCELED, null)
            // `File(case.file).name` keeps only the last segment; for example, "Documents/a.pdf"
            // gives "a.pdf".
            assertEquals(listOf(File(case.file).name), names(list(activity, case.listId), case.nameId))
            closeScreens()
        }
    }

    @Test
    fun contactsAreReadIntoOneVCardAndUploaded() {
        // Registers a contacts provider with two people under the contacts authority.
        Cloud.contacts()
        shadowOf(context).grantPermissions(Manifest.permission.READ_CONTACTS)
        val activity = screen(ContactActivity::class.java)
        // Reading `onlyS3StorageService` throws until the screen has set it, so this waits until a
        // read succeeds.
        Cloud.waitUntil("the storage service") { runCatching { activity.onlyS3StorageService }.isSuccess }
        // The privacy dialog must be accepted before the contacts load.
        ShadowDialog.getLatestDialog().findViewById<Button>(R.id.buttonAcceptContactPrivacyPolicyDialog).performClick()
        val list = list(activity, R.id.recyclerViewContactActivity)
        assertEquals(listOf("Bob Stone", "Eve Park"), names(list, R.id.textViewContactName))
        Cloud.waitUntil("the upload button") { upload(activity).visibility == View.VISIBLE }

        upload(activity).performClick()
        Cloud.waitUntil("the completion dialog") { ShadowDialog.getLatestDialog()?.findViewById<View>(R.id.circleProgressBarContactUploadCompleteLayout) != null }
        // All contacts go into one `contact.vcf` file, parsed back here into formatted names.
        val card = Cloud.s3("public/$phone/Contacts/contact.vcf").readText()
        assertEquals(listOf("Bob Stone", "Eve Park"), Ezvcard.parse(card).all().map { it.formattedName.value })

        val done = ShadowDialog.getLatestDialog()
        upload(activity).performClick()
        // The second upload must show a new completion dialog, not the first one still open.
        Cloud.waitUntil("the second completion dialog") { ShadowDialog.getLatestDialog().let { it != done && it.findViewById<View>(R.id.circleProgressBarContactUploadCompleteLayout) != null } }
        val again = Cloud.s3("public/$phone/Contacts/contact.vcf").readText()
        // The file still holds exactly the two cards after a second upload, so it is replaced
        // rather than appended to.
        assertEquals(listOf("Bob Stone", "Eve Park"), Ezvcard.parse(again).all().map { it.formattedName.value })
    }

    @Test
    fun pickedAppsAreBackedUpAsTheirApks() {
        // Installs Notes and Maps as user apps and Phone as a system app, each with an APK file.
        Cloud.installApps()
        val activity = screen(AllAppsActivity::class.java)
        // Feeds the screen a grant of both storage permissions so it loads the app list.
        activity.onRequestPermissionsResult(111, arrayOf(Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE),
            intArrayOf(PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_GRANTED))
        val list = list(activity, R.id.recyclerViewAllAppsActivity)
        val apps = names(list, R.id.textViewAppName)
        // The list can hold other installed apps, so only the three known names are kept; Phone
        // must be absent and Maps must come before Notes.
        assertEquals(listOf("Maps", "Notes"), apps.filter { it in listOf("Maps", "Notes", "Phone") })

        for (name in listOf("Maps", "Notes")) {
            // Apps are selected by long press, not by tap.
            list.findViewHolderForAdapterPosition(apps.indexOf(name))!!.itemView.performLongClick()
        }
        assertEquals("Backup ( 2 Apps )", upload(activity).text.toString())
        Cloud.leaveAndReturn(opened.last())
        assertEquals(listOf("Total Items 2", "Failed Items 0"), uploadAndFinish(activity))
        // Each app is stored under its label with `.apk` appended, and holds the content of its
        // source APK.
        assertEquals(listOf("Maps.apk", "Notes.apk"), stored("BackupApps"))
        assertEquals("apk of Notes", Cloud.s3("public/$phone/BackupApps/Notes.apk").readText())
    }

    /**
     * Builds a batch of `DocumentModel`s whose paths point to files in `filesDir`; each file's
     * content is its own name.
     */
    private fun documents(vararg names: String) = ArrayList(names.map { name ->
        DocumentModel().apply { documnetPath = File(context.filesDir, name).apply { writeText(name) }.path }
    })

    @Test
    fun aServiceStartedTwiceUploadsABatchOnceAndOneThatCantStartStops() {
        phone = Cloud.signedInUser(context)
        // Collects the extras of every progress broadcast sent from here on.
        val progress = Cloud.progress()
        // The service reads its file list from `UploadBackgroundService.documentModelArrayList`;
        // this broadcast only tells it the type.
        fun send(type: String) = context.sendBroadcast(Cloud.data()
            .putExtra("com.app.test.backupp.data.type", type))

        UploadBackgroundService.documentModelArrayList = documents("a.pdf", "b.pdf")
        // Delivers two start commands, with start ids 1 and 2, to one service; the assertions
        // below expect one upload of the batch.
        val twice = Robolectric.buildService(UploadBackgroundService::class.java).create().startCommand(0, 1).startCommand(0, 2)
        send("documents")
        Cloud.waitUntil("the batch to end") { shadowOf(twice.get()).isStoppedBySelf }
        // Gives a duplicate batch time to send late broadcasts before counting.
        Cloud.idle(500)
        assertEquals(2, progress.first().getInt("com.app.test.backupp.progress.totalItems"))
        val ends = progress.filter { it.getInt("com.app.test.backupp.progress.uploadingItem") == 3 }
        // With two items, the filter takes broadcasts whose `uploadingItem` is 3. Exactly one must
        // exist, with 2 completed and 0 failed.
        assertEquals(listOf(listOf(2, 0)), ends.map { listOf(it.getInt("com.app.test.backupp.progress.totalCompleted"), it.getInt("com.app.test.backupp.progress.failedItems")) })
        assertEquals(listOf("a.pdf", "b.pdf"), stored("Documents"))
        // The stopped service is not yet destroyed, and it must still handle an EventBus batch,
        // uploading `c.mp3` to Audio.
        EventBus.getDefault().post(ServiceEvents().apply { type = ServiceEvents.uploadType.audio; documentModelArrayList = documents("c.mp3") })
        Cloud.waitUntil("the event's batch") { stored("Audio") == listOf("c.mp3") }
        // After destroying the service, removes the receivers it left registered.
        Cloud.unregisterReceivers(twice.destroy().get())

        UploadBackgroundService.documentModelArrayList = ArrayList()
        val empty = Robolectric.buildService(UploadBackgroundService::class.java).create().startCommand(0, 1)
        send("audio")
        // With an empty file list, the service must stop itself after the broadcast.
        Cloud.waitUntil("the empty batch to stop the service") { shadowOf(empty.get()).isStoppedBySelf }
        Cloud.unregisterReceivers(empty.destroy().get())
    }
}
