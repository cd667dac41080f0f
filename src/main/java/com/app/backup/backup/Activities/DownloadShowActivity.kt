/*
 * Lists the files of one backup category so the user can restore them. The "selectedType" extra
 * picks a category, and the files come from a fixed folder under external storage. Photos and
 * videos are found by scanning for file extensions. Documents, apps, audio and WhatsApp backups
 * come from AllDocumentService. Each file becomes a DownloadShowModel row in a single
 * RecyclerView. Contacts are parsed instead from one vCard file into ContactModel rows, with an
 * Import button that hands that file to another app. Both the back arrow and the back key open
 * MainDashboardActivity and finish this screen.
 */
package com.app.backup.backup.Activities

import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.os.Environment
import android.util.Log
import android.view.View
import android.webkit.MimeTypeMap
import android.widget.Button
import android.widget.ImageView
import android.widget.TextView

import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.FileProvider
import androidx.recyclerview.widget.DividerItemDecoration
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.app.backup.backup.Adapters.ContactActivityAdapter
import com.app.backup.backup.Adapters.DocumentAdapter
import com.app.backup.backup.Adapters.DownloadShowAdapter
import com.app.backup.backup.Adapters.ImageAdapter
import com.app.backup.backup.Interfaces.ContactActivityAdapterListener
import com.app.backup.backup.Models.ContactModel.ContactModel
import com.app.backup.backup.Models.DocumentModel
import com.app.backup.backup.Models.DownloadShowModel
import com.app.backup.backup.Models.PhotoModel
import com.app.backup.backup.R
import com.app.backup.backup.Services.AllDocumentService
import com.wang.avi.AVLoadingIndicatorView

import ezvcard.Ezvcard

import java.io.File
import java.io.IOException

import org.apache.commons.io.FileUtils

class DownloadShowActivity : AppCompatActivity() {

    /**
     * Log tag shared by every Log.d call in this activity.
     */
    var TAG = "DownloadShowActivity"
    /**
     * Filled by both the Photos branch and the Videos branch, because videos are also wrapped in
     * PhotoModel.
     */
    internal var photoModels = ArrayList<PhotoModel>()
    /**
     * Read once in onCreate from the intent extra; its text also builds the header, e.g. "Audio"
     * gives "Audio Restore".
     */
    var selectedType = ""
    var filePath = ""
    /**
     * Shared by the Documents, BackupApps, Audio and WhatsappBackup branches; only one branch runs
     * per launch, so they never mix.
     */
    internal var allDocumentPaths = ArrayList<File>()
    internal var documentModels = ArrayList<DocumentModel>()
    internal var contactModelArrayList = ArrayList<ContactModel>()
    /**
     * The same list instance is handed to DownloadShowAdapter, so the adapter reads these rows
     * directly.
     */
    internal var downloadShowModels = ArrayList<DownloadShowModel>()
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_downloadshow)
        if (supportActionBar != null) {
            supportActionBar!!.hide()
        }
        // Both the extras bundle and the key are force-unwrapped, so launching without
        // "selectedType" throws a NullPointerException before any view is filled.
        selectedType = intent.extras!!.getString("selectedType")!!
        findViewById<TextView>(R.id.textViewRestore).setText(selectedType + " Restore")
        findViewById<RecyclerView>(R.id.recyclerViewDownloadShowActivity).addItemDecoration(DividerItemDecoration(findViewById<RecyclerView>(R.id.recyclerViewDownloadShowActivity).context, DividerItemDecoration.VERTICAL))
        // The indicator and the button start hidden. Only the Contacts branch shows the button
        // again, relabelled as Import.
        findViewById<AVLoadingIndicatorView>(R.id.avLoadingIndicatorViewDownloadShowActivity).visibility = View.GONE
        findViewById<Button>(R.id.buttonOkay).visibility = View.GONE

        // Matching uses contains rather than equality, and the branches are tested in this order,
        // so the first category name found in the string wins.
        if (selectedType.contains("Photos")){
            findViewById<RecyclerView>(R.id.recyclerViewDownloadShowActivity).layoutManager = LinearLayoutManager(this)
            try {
                // The path is relative to the external storage root, not to the app's own files
                // directory.
                photoModels = getAllImagesRecursively("BackupAppData/Photos")
                Log.d(TAG, "Total Image size is " + photoModels.size)
                for (i in photoModels.indices) {
                    Log.d(TAG, "Document is " + photoModels.get(i))
                    Log.d(TAG, "Document is " + photoModels.get(i).isFile.getAbsolutePath())
                    // The last argument tags each row with its category, here "Photos", for
                    // DownloadShowAdapter to read.
                    downloadShowModels.add(DownloadShowModel(photoModels.get(i).isFile,photoModels.get(i).isFile.getAbsolutePath(),false,false,"Photos"))
                }
                addDataToDownloadShowAdapter(downloadShowModels)
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }else if (selectedType.contains("Videos")){
            findViewById<RecyclerView>(R.id.recyclerViewDownloadShowActivity).layoutManager = LinearLayoutManager(this)
            try {
                photoModels = getAllVideosRecursively("BackupAppData/Videos")
                Log.d(TAG, "Total Videos size is " + photoModels.size)
                for (i in photoModels.indices) {
                    Log.d(TAG, "Document is " + photoModels.get(i))
                    Log.d(TAG, "Document is " + photoModels.get(i).isFile.getAbsolutePath())
                    downloadShowModels.add(DownloadShowModel(photoModels.get(i).isFile,photoModels.get(i).isFile.getAbsolutePath(),false,false,"Videos"))
                }
                addDataToDownloadShowAdapter(downloadShowModels)
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }else if (selectedType.contains("Documents")){
            findViewById<RecyclerView>(R.id.recyclerViewDownloadShowActivity).layoutManager = LinearLayoutManager(this)
            try {
                allDocumentPaths = AllDocumentService().getAllDocumentPaths("BackupAppData/Documents")
                Log.d(TAG, "All Document Paths " + allDocumentPaths.size)
                for (i in allDocumentPaths.indices) {
                    Log.d(TAG, "Document is " + allDocumentPaths.get(i))
                    Log.d(TAG, "Document is " + allDocumentPaths.get(i).absolutePath)
                    // The tag passed here is "Document", singular, not the "Documents" used to
                    // select this branch.
                    downloadShowModels.add(DownloadShowModel(allDocumentPaths.get(i),allDocumentPaths.get(i).absolutePath,false,false,"Document"))
                }
                addDataToDownloadShowAdapter(downloadShowModels)
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }else if (selectedType.contains("Contacts")){
            // The list is cleared before parsing so rows are not added to any left in the field.
            contactModelArrayList.clear()
            findViewById<RecyclerView>(R.id.recyclerViewDownloadShowActivity).layoutManager = LinearLayoutManager(this)

            val path = Environment.getExternalStorageDirectory().path + "/BackupAppData/Contacts/contact.vcf"
            val file = File(path)

            try {
                // Ezvcard reads every vCard in the file, and each card becomes one ContactModel
                // row. Only the formatted name and the first telephone number are kept.
                val vcards = Ezvcard.parse(file).all()
                for (vcard in vcards) {
                    println("Name: " + vcard.formattedName?.value)
                    println("Phone No: " + vcard.telephoneNumbers.firstOrNull())

                    // A contact without a name or a number shows an empty field instead.
                    contactModelArrayList.add(ContactModel(vcard.formattedName?.value ?: "", vcard.telephoneNumbers.firstOrNull()?.text ?: ""))

                }
            } catch (e: IOException) {
                // Only IOException is caught here. The adapter below is still attached, showing
                // whatever cards were parsed before the error, possibly none.
                e.printStackTrace()
            }
            addDatatoContactsAdapter(contactModelArrayList)
            // Import sends an ACTION_VIEW intent for the same contact.vcf file.
            findViewById<Button>(R.id.buttonOkay).setOnClickListener {
                val intent = Intent()
                intent.action = Intent.ACTION_VIEW
                // MimeTypeMap returns null for an extension it does not know, and the intent would
                // then carry no type.
                val mimeType = MimeTypeMap.getSingleton().getMimeTypeFromExtension("vcf")
                // File(parent, child) appends the child to the parent even with its leading slash,
                // so this resolves to the same path read above.
                val file = File( Environment.getExternalStorageDirectory(), "/BackupAppData/Contacts/contact.vcf")
                // getUriForFile needs a FileProvider declared with authority
                // "<packageName>.provider" whose paths cover this file; otherwise it throws
                // IllegalArgumentException.
                val uri: Uri =
                    FileProvider.getUriForFile(
                        this,
                        applicationContext.packageName + ".provider", file)
                intent.setDataAndType(uri, mimeType)
                // Grants the receiving app temporary read access to the content URI; without it,
                // the app could not open the file.
                intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
                startActivity(intent)
            }
            findViewById<Button>(R.id.buttonOkay).visibility = View.VISIBLE
            findViewById<Button>(R.id.buttonOkay).setText("Import")

        }else if (selectedType.contains("BackupApps")){
            findViewById<RecyclerView>(R.id.recyclerViewDownloadShowActivity).layoutManager = LinearLayoutManager(this)
            // From here on, the lists are built outside a try block, so an exception from the
            // service call leaves onCreate.
            allDocumentPaths= AllDocumentService().getBackupAppsFromFolder("BackupAppData/BackupApps")
            Log.d(TAG, "All Document Paths "+allDocumentPaths.size)
            // Clearing keeps the list limited to rows from this branch alone.
            downloadShowModels.clear()
            for (i in allDocumentPaths.indices) {
                Log.d(TAG, "Document is " + allDocumentPaths.get(i))
                Log.d(TAG, "Document is " + allDocumentPaths.get(i).getAbsolutePath())
                downloadShowModels.add(DownloadShowModel(allDocumentPaths.get(i),allDocumentPaths.get(i).absolutePath,false,false,"Apps"))
            }
            addDataToDownloadShowAdapter(downloadShowModels)
        }else if (selectedType.contains("Audio")){
            findViewById<RecyclerView>(R.id.recyclerViewDownloadShowActivity).layoutManager = LinearLayoutManager(this)
            allDocumentPaths= AllDocumentService().getAudioFromFolder("BackupAppData/Audio")
            Log.d(TAG, "All Document Paths "+allDocumentPaths.size)
            downloadShowModels.clear()
            for (i in allDocumentPaths.indices) {
                Log.d(TAG, "Document is " + allDocumentPaths.get(i))
                Log.d(TAG, "Document is " + allDocumentPaths.get(i).getAbsolutePath())
                downloadShowModels.add(DownloadShowModel(allDocumentPaths.get(i),allDocumentPaths.get(i).absolutePath,false,false,"Audio"))
            }
            addDataToDownloadShowAdapter(downloadShowModels)
        }else if (selectedType.contains("WhatsappBackup")){
            findViewById<RecyclerView>(R.id.recyclerViewDownloadShowActivity).layoutManager = LinearLayoutManager(this)
            allDocumentPaths= AllDocumentService().getWhatsAppBackupFromFolder("BackupAppData/WhatsappBackup")
            Log.d(TAG, "All Document Paths "+allDocumentPaths.size)
            downloadShowModels.clear()
            for (i in allDocumentPaths.indices) {
                Log.d(TAG, "Document is " + allDocumentPaths.get(i))
                Log.d(TAG, "Document is " + allDocumentPaths.get(i).getAbsolutePath())
                // Rows in this branch are tagged "WhatsBackup".
                downloadShowModels.add(DownloadShowModel(allDocumentPaths.get(i),allDocumentPaths.get(i).absolutePath,false,false,"WhatsBackup"))
            }
            addDataToDownloadShowAdapter(downloadShowModels)
        }

        // The back arrow does the same as onBackPressed: it starts a new dashboard and finishes
        // this screen, instead of returning to whatever screen launched this one.
        findViewById<ImageView>(R.id.imageViewBackArrow).setOnClickListener {
            startActivity(Intent(this, MainDashboardActivity::class.java))
            finish()
        }

    }

    /**
     * This overrides the default back behaviour, so the back key always leads to
     * MainDashboardActivity, whatever screen came before.
     */
    override fun onBackPressed() {
        startActivity(Intent(this, MainDashboardActivity::class.java))
        finish()
    }

    /**
     * Called from onCreate on the main thread, where runOnUiThread runs the block at once. Any
     * call from a worker thread is posted to the main thread instead.
     */
    private fun addDataToDownloadShowAdapter(downloadShowModels: ArrayList<DownloadShowModel>) {
        runOnUiThread {
            findViewById<RecyclerView>(R.id.recyclerViewDownloadShowActivity).adapter = DownloadShowAdapter(this,downloadShowModels)
            findViewById<AVLoadingIndicatorView>(R.id.avLoadingIndicatorViewDownloadShowActivity).visibility = View.GONE
        }
    }


    /**
     * Attaches ContactActivityAdapter with the parsed contacts and hides the loading indicator,
     * also through runOnUiThread.
     */
    private fun addDatatoContactsAdapter(contactModels: ArrayList<ContactModel>) {
        runOnUiThread {
            findViewById<RecyclerView>(R.id.recyclerViewDownloadShowActivity).adapter = ContactActivityAdapter(this,contactModels,object : ContactActivityAdapterListener {
                override fun onItemClick() {
                    TODO("not implemented")
                }
            })
            findViewById<AVLoadingIndicatorView>(R.id.avLoadingIndicatorViewDownloadShowActivity).visibility = View.GONE
        }
    }

    /**
     * Same pattern as the other adapter helpers, but for DocumentModel rows shown through
     * DocumentAdapter.
     */
    private fun addDatatoDocumentAdapter(allDocumentPaths: ArrayList<DocumentModel>) {
        runOnUiThread {
            findViewById<RecyclerView>(R.id.recyclerViewDownloadShowActivity).adapter = DocumentAdapter(this,allDocumentPaths)
            findViewById<AVLoadingIndicatorView>(R.id.avLoadingIndicatorViewDownloadShowActivity).visibility = View.GONE
        }
    }

    /**
     * Returns an empty list when the folder does not exist. Otherwise it collects every matching
     * file in the folder and all its subfolders, one PhotoModel per file, with the absolute path
     * stored as imageURI.
     */
    private fun getAllVideosRecursively(filePath: String): ArrayList<PhotoModel> {
        val files = ArrayList<String>()
        val photoModels = ArrayList<PhotoModel>()

        val dir =
            File(Environment.getExternalStorageDirectory().path, filePath)

        if (dir.exists()) {
            // Commons IO matches these as case-sensitive suffixes, so "clip.mp4" is listed but
            // "clip.MP4" is not.
            val extensions = arrayOf("3gp", "mp4", "avi", "rmvb", "wmv", "mkv", "webm")
            val collection = FileUtils.listFiles(dir, extensions, true)

            for (file in collection) {
                files.add(file.absolutePath)
                val absolutePath = file.absolutePath
                val model = PhotoModel()
                model.imageURI=absolutePath
                model.isChecked=false
                model.isFile=file
                model.isVideo=false
                photoModels.add(model)
            }
        }

        return photoModels
    }

    /**
     * Unlike the other helpers, this sets the adapter directly, so it must be called on the main
     * thread.
     */
    private fun addDatatoAdapter(photoModels: ArrayList<PhotoModel>) {
        findViewById<RecyclerView>(R.id.recyclerViewDownloadShowActivity).adapter = ImageAdapter(this,photoModels)
        findViewById<AVLoadingIndicatorView>(R.id.avLoadingIndicatorViewDownloadShowActivity).visibility = View.GONE
    }

    /**
     * Works like getAllVideosRecursively, but with image extensions. It is public, while the video
     * scan is private.
     */
    fun getAllImagesRecursively(filePath: String): ArrayList<PhotoModel> {
        val files = ArrayList<String>()
        val photoModels = ArrayList<PhotoModel>()

        val dir =
            File(Environment.getExternalStorageDirectory().path,filePath)

        if (dir.exists()) {
            // Each extension is listed in lower and upper case because suffix matching is
            // case-sensitive. A mixed form such as "photo.Jpg" matches neither and is skipped; of
            // the mixed forms, only "WebP" is listed.
            val extensions = arrayOf(
                "jpg", "JPG",
                "png", "PNG",
                "gif", "GIF",
                "bmp", "BMP",
                "webp", "WebP",
                "heic", "HEIC",
                "heif", "HEIF"
            )
            // The third argument, true, makes listFiles descend into every subfolder of
            // BackupAppData/Photos.
            val collection = FileUtils.listFiles(dir, extensions, true)

            for (file in collection) {
                files.add(file.absolutePath)
                val absolutePath = file.absolutePath
                val model = PhotoModel()
                model.imageURI=absolutePath
                model.isChecked=false
                model.isFile=file
                model.isVideo=false
                photoModels.add(model)
            }
        }

        return photoModels
    }

}
