/*
 * Lists the installed apps and backs up the ones the user long-presses: the chosen entries go to
 * BackupAppsTasker, then the resulting archive is extracted and its files are handed to
 * UploadBackgroundService for upload. The app list loads only after the storage permission is
 * granted, when the loader callbacks fill the adapter. Upload progress reaches the same handler,
 * getProgressService, by two routes: broadcasts picked up by receivers that exist between onStart
 * and onStop, and EventBus events. That handler drives a progress dialog, then a completion
 * dialog. At the end, the S3 space used under the phone number is read and written to DynamoDB,
 * which needs the credential callback from onCreate to have arrived first.
 */
package com.app.backup.backup.Activities

import android.app.Dialog
import android.app.LoaderManager
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.Loader
import android.content.pm.PackageManager
import android.graphics.drawable.ColorDrawable
import android.os.AsyncTask
import android.os.Build
import android.os.Bundle
import android.os.Environment
import android.util.Log
import android.view.View
import android.view.Window
import android.widget.Button
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.RelativeLayout
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.app.AppCompatActivity
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.DefaultItemAnimator
import androidx.recyclerview.widget.DividerItemDecoration
import androidx.recyclerview.widget.LinearLayoutManager

import com.amazonaws.auth.CognitoCachingCredentialsProvider
import com.amplifyframework.core.Amplify
import com.amplifyframework.storage.options.StorageUploadFileOptions
import com.app.backup.backup.Adapters.AppsAdapter
import com.app.backup.backup.Interfaces.AmazonCredentialProviderListener
import com.app.backup.backup.Interfaces.OnItemClickListener
import com.app.backup.backup.Interfaces.OnTaskLoading
import com.app.backup.backup.Interfaces.S3TotalSizeListener
import com.app.backup.backup.KAM.AppsLoader
import com.app.backup.backup.KAM.BackupAppsTasker
import com.app.backup.backup.KAM.IconCache
import com.app.backup.backup.Models.AppModel.AppsModel
import com.app.backup.backup.Models.DocumentModel
import com.app.backup.backup.Models.ProgressModel
import com.app.backup.backup.R
import com.app.backup.backup.Services.DynamoDBService
import com.app.backup.backup.Services.FileService
import com.app.backup.backup.Services.OnlyS3StorageService
import com.app.backup.backup.Services.SharedPreferenceManager
import com.app.backup.backup.Services.TokenService
import com.app.backup.backup.Services.UploadBackgroundService
import com.app.backup.backup.event.EventStatus
import com.app.backup.backup.event.ProgressEvents
import com.app.backup.backup.event.ServiceEvents
import com.dinuscxj.progressbar.CircleProgressBar
import com.google.gson.GsonBuilder
import com.google.gson.reflect.TypeToken
import com.wang.avi.AVLoadingIndicatorView

import java.io.File
import java.text.DecimalFormat
import java.util.ArrayList
import java.util.LinkedHashMap

import kotlinx.android.synthetic.main.activity_allapps.*

import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode

/**
 * Acts as its own loader callback, so the framework calls onCreateLoader, onLoadFinished and
 * onLoaderReset once onRequestPermissionsResult calls restartLoader.
 */
class AllAppsActivity : AppCompatActivity(), LoaderManager.LoaderCallbacks<List<AppsModel>>{
    /**
     * Set once in onCreate, before the click listener or any loader callback can run, which is
     * what the later non-null assertions depend on.
     */
    private var adapter: AppsAdapter? = null

    /**
     * Created only in showUploadDialog. Reading it or the dialog views below before then throws
     * UninitializedPropertyAccessException, which the outer catch in getProgressService absorbs.
     */
    private lateinit var progressDialogUpload: Dialog

    /**
     * These views belong to the upload progress dialog and are bound each time showUploadDialog
     * builds a new dialog.
     */
    lateinit var textViewUploadingPictures: TextView
    lateinit var textViewTotalItems: TextView
    lateinit var textViewUploadingItems: TextView
    lateinit var circleProgressBar: CircleProgressBar
    lateinit var textViewFailedItems: TextView
    /**
     * Bound in showUploadCompleteDialog, so later progress events can overwrite the completion
     * counts while that dialog is showing.
     */
    lateinit var textViewUploadCompleteTotalItems: TextView
    lateinit var textViewUploadCompleteFailedItems: TextView

    lateinit var textViewUploadSize : TextView
    lateinit var textViewTotalSize : TextView
    lateinit var textViewProgressPercentage : TextView

    /**
     * New receiver objects are created in every onStart and unregistered in onStop, so broadcasts
     * sent while the activity is stopped are not received.
     */
    private var broadcastReceiverStatus: BroadcastReceiver? = null
    private var broadcastReceiverProgress: BroadcastReceiver? = null

    /**
     * Success and failure counts for the one-by-one Amplify upload chain. unZipFiles sets both
     * back to zero before each run.
     */
    var itemsUpload = 0
    var itemsFailed = 0

    /**
     * Built once in onCreate and reused. Its views are looked up again each time
     * showUploadCompleteDialog runs.
     */
    private lateinit var progressDialogUploadComplete: Dialog
    /**
     * totalItems holds the number of files in the current upload list. totalSelectedItems holds
     * the number of apps picked, and that is the figure shown as the total in the dialog.
     */
    var totalItems = 0
    var totalSelectedItems = 0

    internal var TAG = "AllAppsActivity"
    /**
     * Keyed by adapter position. The LinkedHashMap keeps insertion order, so apps are serialized
     * for the tasker in the order the user picked them.
     */
    private val selectedApps = LinkedHashMap<Int, AppsModel>()

    private lateinit var progressDialogCreatingBackup : Dialog

    lateinit var tokenService: TokenService
    /**
     * Read from preferences in onCreate. It becomes the first segment of every S3 key and is also
     * the key for the space lookup and the DynamoDB record.
     */
    var phoneNumber = ""
    /**
     * Assigned only inside the asynchronous credential callback. If updateDynamoDB runs before
     * that callback, it throws.
     */
    internal lateinit var onlyS3StorageService: OnlyS3StorageService
    /**
     * Holds the files extracted from the archive. The same list object is handed to the upload
     * service through a static field or an EventBus event, so clearing it also empties what the
     * service sees.
     */
    internal var appModels = ArrayList<DocumentModel>()
    /**
     * Index of the file being uploaded by uploadDataRecursively. It starts at -1 because each call
     * increments it before use, so the first upload takes index 0.
     */
    var currentItem = -1
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_allapps)
        supportActionBar?.hide()

        phoneNumber = SharedPreferenceManager(this@AllAppsActivity).getPhoneNumber()

        recyclerViewAllAppsActivity!!.itemAnimator = DefaultItemAnimator()
        recyclerViewAllAppsActivity!!.setHasFixedSize(true)
        recyclerViewAllAppsActivity!!.layoutManager = LinearLayoutManager(this@AllAppsActivity)

        recyclerViewAllAppsActivity!!.addItemDecoration(DividerItemDecoration(recyclerViewAllAppsActivity!!.context, LinearLayout.VERTICAL))
        // A plain click only logs. A long press toggles selection, keeping selectedApps and the
        // adapter's check marks in step.
        adapter = AppsAdapter(object : OnItemClickListener{
            override fun onItemClickListener(view: View?, position: Int) {
                Log.d(TAG, "onItemLongClickListener Called" );
            }

            override fun onItemLongClickListener(view: View?, position: Int) {
                Log.d(TAG, "onItemClickListener Called" );
                // A missing key means the app is not selected. Long-pressing position 2 twice
                // first adds the model from the adapter and then removes it again.
                if (selectedApps[position] == null) {
                    selectedApps[position] = adapter!!.modelList[position]
                    adapter!!.setItemChecked(position,true)
                } else {
                    selectedApps.remove(position)
                    adapter!!.setItemChecked(position,false)
                }
                // The label follows the count: one app gives "Backup ( 1 App )" and three give
                // "Backup ( 3 Apps )". When the last app is deselected, totalSelectedItems keeps
                // its previous value.
                if (selectedApps.size != 0) {
                    buttonUpload.visibility = View.VISIBLE
                    if(selectedApps.size > 1){
                        buttonUpload.text = "Backup ( "+selectedApps.size+" Apps )"
                    }else{
                        buttonUpload.text = "Backup ( "+selectedApps.size+" App )"
                    }
                    totalSelectedItems = selectedApps.size
                }else{
                    buttonUpload.visibility = View.GONE
                }

            }
        }, ArrayList())

        recyclerViewAllAppsActivity!!.adapter = adapter

        // The list is not loaded here. The loader starts only from onRequestPermissionsResult once
        // the permission is granted.
        requestPermission()

        buttonUpload.setOnClickListener {

            // The BackupApp folder is wiped first because unZipFiles uploads every file it finds
            // there, so files left from an earlier run would be uploaded again.
            val extStorageDirectory = Environment.getExternalStorageDirectory().toString() + "/BackupApp"
            val backupFile = File(extStorageDirectory)
            val isDeleted = FileService().deleteDir(backupFile)
            Log.d(TAG, "Folder Deleted $isDeleted")
            // If deleteDir left the folder behind, a second delete is tried. The result is only
            // printed.
            if (backupFile.exists()) {
                if (backupFile.delete())
                    println("file Deleted :" + backupFile.path)
                else
                    println("file not Deleted :" + backupFile.path)
            }

            showAppsBackupDialog()

            // Round-tripping through Gson with excludeFieldsWithoutExposeAnnotation builds a fresh
            // list of AppsModel objects that carry only the @Expose fields of the selected
            // entries.
            val builder = GsonBuilder()
            val gson = builder.excludeFieldsWithoutExposeAnnotation().setPrettyPrinting().create()
            Log.d(TAG, gson.toJson(selectedApps.values))
            val appModelArrayList:List<AppsModel>?
            val listType = object : TypeToken<ArrayList<AppsModel>>() {

            }.type
            appModelArrayList = gson.fromJson<List<AppsModel>>(gson.toJson(selectedApps.values), listType)

            if (appModelArrayList != null && !appModelArrayList.isEmpty()) {

                val backupAppsTasker = BackupAppsTasker(this@AllAppsActivity,object : OnTaskLoading{
                    override fun onPreExecute() {
                        Log.d(TAG, "onPreExecute Called" );
                    }
                    // May be called off the main thread, so the UI work is posted. appModels is
                    // cleared before unZipFiles rebuilds it from the extracted files.
                    override fun onPostExecute(isBackup: Boolean) {
                        Log.d(TAG, "onPostExecute Called " + isBackup );
                        runOnUiThread {
                            Toast.makeText(this@AllAppsActivity, "Backup Completed", Toast.LENGTH_SHORT).show()
                            appModels.clear()
                            unZipFiles()
                        }
                    }

                    // Errors and progress from the tasker are only logged. The "Creating Backup"
                    // dialog is dismissed only in unZipFiles.
                    override fun onErrorExecuting(msg: String, isBackup: Boolean) {
                        Log.d(TAG, "onErrorExecuting Called " + msg );
                        Log.d(TAG, "onErrorExecuting Called " + isBackup );
                    }

                    override fun onProgressUpdate(progressModel: ProgressModel, isBackup: Boolean) {
                        Log.d(TAG, "onProgressUpdate Called " + progressModel );
                        Log.d(TAG, "onProgressUpdate Called " + isBackup );
                    }

                },appModelArrayList)
                // A newly built AsyncTask is in PENDING status, so this check passes and execute
                // runs the tasker once per tap.
                if(backupAppsTasker.status != AsyncTask.Status.RUNNING){
                    backupAppsTasker.execute()
                }
            }

        }

        // The credentials arrive asynchronously through the listener, and only then does
        // onlyS3StorageService exist.
        tokenService = TokenService(this@AllAppsActivity)
        tokenService.getFireBaseToken(object : AmazonCredentialProviderListener{
            override fun onAmazonCredentialProviderReceived(credentialsProvider: CognitoCachingCredentialsProvider) {
                Log.d(TAG, "Credential Provider Received " + credentialsProvider );
                onlyS3StorageService = OnlyS3StorageService(this@AllAppsActivity,credentialsProvider)
            }
        })
        // The button stays hidden until the first app is selected.
        buttonUpload.visibility = View.GONE

        // No title, a transparent background and no cancel, so the only way out is the Okay
        // button, which also finishes the activity.
        progressDialogUploadComplete = Dialog(this@AllAppsActivity)
        progressDialogUploadComplete.requestWindowFeature(Window.FEATURE_NO_TITLE)
        progressDialogUploadComplete.window!!.setBackgroundDrawable(ColorDrawable(0))
        progressDialogUploadComplete.setCancelable(false)
        progressDialogUploadComplete.setContentView(R.layout.progressdialoguploadcompletelayout)
    }

    /**
     * The request code 111 is matched in onRequestPermissionsResult. Only the result for the first
     * permission in this array is checked there.
     */
    private fun requestPermission() {
        ActivityCompat.requestPermissions(
                this@AllAppsActivity,
                arrayOf("android.permission.WRITE_EXTERNAL_STORAGE", "android.permission.READ_EXTERNAL_STORAGE"),
                111
        )
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<String>, grantResults: IntArray) {
        if (requestCode == 111) {
            // Granting the first permission hides the denial message and restarts loader 0, which
            // calls onCreateLoader. An empty result array, as when the request is interrupted,
            // counts as denied.
            if (grantResults.size > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {

                textViewPermissionDenied!!.visibility = View.GONE
                this@AllAppsActivity.getLoaderManager().restartLoader(0, null, this)
            } else {
                // On denial the spinner is hidden and the message is shown. The list stays empty
                // until permissions are requested again.
                avLoadingIndicatorViewAllAppsActivity!!.visibility = View.GONE
                textViewPermissionDenied!!.visibility = View.VISIBLE
            }
        }
    }

    /**
     * Builds a new non-cancelable dialog on every Backup tap. unZipFiles dismisses it once the
     * tasker reports completion.
     */
    private fun showAppsBackupDialog() {
        progressDialogCreatingBackup = Dialog(this@AllAppsActivity)
        progressDialogCreatingBackup.requestWindowFeature(Window.FEATURE_NO_TITLE)
        progressDialogCreatingBackup.window!!.setBackgroundDrawable(ColorDrawable(0))
        progressDialogCreatingBackup.setCancelable(false)
        progressDialogCreatingBackup.setContentView(R.layout.progressdialogcontactuploadlayout)

        val textViewUpload = progressDialogCreatingBackup.findViewById(R.id.textViewUploadingContacts) as TextView
        val progressBarUploading = progressDialogCreatingBackup.findViewById(R.id.progressBarUploading) as ProgressBar
        textViewUpload.text = "Creating Backup"

        progressBarUploading.indeterminateDrawable.setColorFilter(ContextCompat.getColor(this@AllAppsActivity, R.color.progessDialogColor), android.graphics.PorterDuff.Mode.SRC_IN)

        progressDialogCreatingBackup.show()
    }

    // Extracts the created backup archive and starts the upload service for its files
    internal fun unZipFiles() {
        // The archive is looked for at BackupApp/backup.zip and extracted into that same folder,
        // so the loop below sees the archive alongside its contents.
        val zipFile = Environment.getExternalStorageDirectory().toString() + "/BackupApp/" + "backup" + ".zip"

        val ze = File(zipFile)

        val fileService = FileService()
        fileService.unZip(ze, File(Environment.getExternalStorageDirectory().toString() + "/BackupApp/"))

        val path = Environment.getExternalStorageDirectory().toString() + "/BackupApp/"
        Log.d("Files", "Path: " + path)
        val f = File(path)
        // The non-null assertion throws if the folder is missing or cannot be listed.
        var file: Array<File> = f.listFiles()!!
        Log.d("Files", "Size: " + file.size)
        for (i in file.indices) {
            Log.d("Files", "FileName:" + file[i].name)
            // The match is on substrings, so the archive itself, any name containing "backup.zip",
            // and any name containing ".nomedia" are all left out of the upload list.
            if(!file[i].name.contains("backup.zip") && !file[i].name.contains(".nomedia")){
                val appModel = DocumentModel()
                appModel.documnetPath = file[i].absolutePath
                appModel.checked = false
                appModel.file = file[i]
                appModels.add(appModel)
            }
        }

        // Resets the counters for the upload chain so a second backup in the same activity starts
        // again from index 0.
        currentItem = -1
        totalItems = 0
        itemsUpload = 0
        itemsFailed = 0

        // The upload dialog is shown before the service starts so its views are bound before the
        // first progress broadcast arrives.
        progressDialogCreatingBackup.dismiss()
        showUploadDialog()
        // From API 26 onward the service is started with startForegroundService, which requires
        // the service to call startForeground soon after starting.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            ContextCompat.startForegroundService(this@AllAppsActivity, Intent(this@AllAppsActivity, UploadBackgroundService::class.java))
        }else{
            startService(Intent(this@AllAppsActivity, UploadBackgroundService::class.java))
        }

    }

    override fun onStart() {
        super.onStart()
        registerStatusReceiver()
        registerProgressReceiver()
    }

    private fun registerStatusReceiver() {
        broadcastReceiverStatus = object : BroadcastReceiver() {
            override fun onReceive(context: Context, intent: Intent) {
                // When the service reports a status of true, the file list goes into its static
                // field and a data broadcast tagged "apps" is sent. A missing extra reads as false
                // and does nothing.
                val serviceStatus = intent.getBooleanExtra("com.app.test.backupp.serviceStatus.status", false)
                Log.d(TAG, "Status is " + serviceStatus);
                if (serviceStatus) {
                    UploadBackgroundService.documentModelArrayList = appModels
                    val i = Intent("com.app.test.backupp.data")
                    val b = Bundle()
                    b.putString("com.app.test.backupp.data.type", "apps")
                    i.putExtras(b)
                    sendBroadcast(i)
                }
            }
        }
        registerReceiver(broadcastReceiverStatus, IntentFilter("com.app.test.backupp.serviceStatus"))
    }

    private fun registerProgressReceiver() {
        broadcastReceiverProgress = object : BroadcastReceiver() {
            override fun onReceive(context: Context, intent: Intent) {
                // Every extra defaults to 0 when absent. The values are repacked into a
                // ProgressEvents object and passed straight to the same handler that EventBus
                // deliveries use.
                val totalItems = intent.getIntExtra("com.app.test.backupp.progress.totalItems", 0)
                val uploadingItems = intent.getIntExtra("com.app.test.backupp.progress.uploadingItem", 0)
                val totalBytes = intent.getLongExtra("com.app.test.backupp.progress.totalBytes", 0)
                val currentBytes = intent.getLongExtra("com.app.test.backupp.progress.currentBytes", 0)
                val fractionCompleted = intent.getDoubleExtra("com.app.test.backupp.progress.fractionCompleted", 0.0)
                val totalCompleted = intent.getIntExtra("com.app.test.backupp.progress.totalCompleted", 0)
                val totalFailed = intent.getIntExtra("com.app.test.backupp.progress.failedItems", 0)
                Log.d(TAG, "TotalItems is " + totalItems);
                Log.d(TAG, "UploadingItem is " + uploadingItems);
                Log.d(TAG, "TotalBytes is " + totalBytes);
                Log.d(TAG, "CurrentBytes is " + currentBytes);
                Log.d(TAG, "FractionCompleted is " + fractionCompleted);
                Log.d(TAG, "TotalCompleted is " + totalCompleted);
                Log.d(TAG, "FailedItems is " + totalFailed);
                val progressEvents = ProgressEvents()
                progressEvents.totalItems = totalItems
                progressEvents.uploadingItem = uploadingItems
                progressEvents.totalBytes = totalBytes
                progressEvents.currentBytes = currentBytes
                progressEvents.fractionCompleted = fractionCompleted
                progressEvents.totalCompleted = totalCompleted
                progressEvents.totalFailed = totalFailed
                getProgressService(progressEvents)
            }

        }
        registerReceiver(broadcastReceiverProgress, IntentFilter("com.app.test.backupp.progress"))
    }

    override fun onStop() {
        super.onStop()
        Log.d(TAG, "onStop Called")
        // unregisterReceiver throws IllegalArgumentException for a receiver that is not
        // registered. The catch only prints that.
        try {
            if (broadcastReceiverStatus != null) {
                this.unregisterReceiver(broadcastReceiverStatus)
            }
            // onStart registers the progress receiver again.
            if (broadcastReceiverProgress != null) {
                this.unregisterReceiver(broadcastReceiverProgress)
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }

    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun getServiceStatus(eventStatus: EventStatus) {
        Log.d(TAG, "Event Status is " + eventStatus.serviceStatus)
        if (eventStatus.serviceStatus == EventStatus.ServiceStatus.start) {
            val serviceEvents = ServiceEvents()
            serviceEvents.documentModelArrayList = appModels
            serviceEvents.type = ServiceEvents.uploadType.apps
            EventBus.getDefault().post(serviceEvents)
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun getProgressService(progressEvents: ProgressEvents) {
        Log.d(TAG, "Total Items are " + progressEvents.totalItems)
        Log.d(TAG, "Uploading Items are " + progressEvents.uploadingItem)
        Log.d(TAG, "Total Size " + progressEvents.totalBytes)
        Log.d(TAG, "Current Size " + progressEvents.currentBytes)
        Log.d(TAG, "Completed " + progressEvents.fractionCompleted)

        try{


        textViewTotalItems.text = progressEvents.totalItems.toString()
        textViewUploadingItems.text = progressEvents.uploadingItem.toString()

        textViewTotalSize.text = FileService().formatSize(progressEvents.totalBytes)
        textViewUploadSize.text = FileService().formatSize(progressEvents.currentBytes)
        // The fraction is used as a percentage without scaling, unlike the Amplify path, which
        // multiplies by 100. A value of 42.567 shows "42.57 %" and sets the ring to 42.
        var comp = progressEvents.fractionCompleted

        val df = DecimalFormat("#.##")
        println(df.format(comp))

        textViewProgressPercentage.text = df.format(comp) + " %"
        circleProgressBar.progress = comp.toInt()

        // Completion is detected when totalItems equals uploadingItem - 1, for example 3 items and
        // an uploadingItem of 4. Failures are then totalItems minus totalCompleted, so 3 - 2 gives
        // 1.
        if (progressEvents.totalItems == progressEvents.uploadingItem - 1) {
            Log.d(TAG, "All Items Uploaded")
            try {
                runOnUiThread {
                    // A repeated final event finds the completion dialog already open and only
                    // refreshes its counts. Otherwise the progress dialog is swapped for the
                    // completion dialog.
                    if (progressDialogUploadComplete.isShowing) {
                        Log.d(TAG, "Already Showing")

                        textViewUploadCompleteTotalItems.text = "Total Items " + progressEvents.totalCompleted
                        textViewUploadCompleteFailedItems.text = "Failed Items " + (progressEvents.totalItems - progressEvents.totalCompleted)
                    } else {
                        progressDialogUpload.dismiss()
                        showUploadCompleteDialog(progressEvents.totalCompleted, progressEvents.totalItems - progressEvents.totalCompleted)
                    }
                }
            } catch (e: Exception) {
                e.printStackTrace()
            }

            try {
                // Runs on every event that meets the completion condition, so repeated final
                // events write the DynamoDB record again.
                runOnUiThread { updateDynamoDB() }
            } catch (e: Exception) {
                e.printStackTrace()
            }

        }
        }catch (exception : Exception){
            exception.printStackTrace()
        }


    }

    /**
     * Binds the completion views to fields so later events can update them, and fills the ring to
     * 100. Okay closes the dialog and finishes the activity.
     */
    private fun showUploadCompleteDialog(totalCompleted: Int, totalFailed: Int) {
        textViewUploadCompleteTotalItems = progressDialogUploadComplete.findViewById(R.id.textViewTotalItems) as TextView
        textViewUploadCompleteFailedItems = progressDialogUploadComplete.findViewById(R.id.textViewFailedItems) as TextView
        val buttonOkay = progressDialogUploadComplete.findViewById(R.id.buttonOkay) as Button

        textViewUploadCompleteTotalItems.text = "Total Items " + totalCompleted
        textViewUploadCompleteFailedItems.text = "Failed Items " + totalFailed
        val circleProgressBarProgressDialogUploadCompleteLayout = progressDialogUploadComplete.findViewById<CircleProgressBar>(R.id.circleProgressBarProgressDialogUploadCompleteLayout)
        circleProgressBarProgressDialogUploadCompleteLayout.progress = 100
        Log.d(TAG, "Total Completed " + totalCompleted)
        Log.d(TAG, "Total Failed " + totalFailed)

        buttonOkay.setOnClickListener {
            progressDialogUploadComplete.dismiss()
            finish()
        }

        // Any exception from showing the dialog is printed rather than thrown.
        try {
            progressDialogUploadComplete.show()
        } catch (e: Exception) {
            e.printStackTrace()
        }

    }

    /**
     * Builds a new upload dialog and rebinds every progress view field to it. This must happen
     * before any progress update writes to those fields.
     */
    private fun showUploadDialog() {
        progressDialogUpload = Dialog(this@AllAppsActivity)
        progressDialogUpload.requestWindowFeature(Window.FEATURE_NO_TITLE)
        progressDialogUpload.window!!.setBackgroundDrawable(ColorDrawable(0))
        progressDialogUpload.setCancelable(false)
        progressDialogUpload.setContentView(R.layout.progressdialoguploadlayout)

        textViewUploadingPictures = progressDialogUpload.findViewById(R.id.textViewUploadingPictures) as TextView
        val progressBarUploading = progressDialogUpload.findViewById(R.id.progressBarUploading) as ProgressBar
        circleProgressBar = progressDialogUpload.findViewById<CircleProgressBar>(R.id.circleProgressBar)
        textViewUploadingItems = progressDialogUpload.findViewById(R.id.textViewUploadingItems) as TextView
        textViewTotalItems = progressDialogUpload.findViewById(R.id.textViewTotalItems) as TextView
        textViewFailedItems = progressDialogUpload.findViewById(R.id.textViewFailedItems) as TextView

        val relativeLayoutSize = progressDialogUpload.findViewById(R.id.relativeLayoutSize) as RelativeLayout

        textViewUploadSize = progressDialogUpload.findViewById<TextView>(R.id.textViewUploadSize)
        textViewTotalSize = progressDialogUpload.findViewById<TextView>(R.id.textViewTotalSize)
        textViewProgressPercentage = progressDialogUpload.findViewById<TextView>(R.id.textViewProgressPercentage)

        relativeLayoutSize.visibility = View.VISIBLE
        progressBarUploading.indeterminateDrawable.setColorFilter(ContextCompat.getColor(this@AllAppsActivity, R.color.progessDialogColor), android.graphics.PorterDuff.Mode.SRC_IN)

        // This label stays until uploadDataRecursively changes it to "Uploading Apps Backup".
        textViewUploadingPictures.text = "Creating Backup"

        progressDialogUpload.show()
    }

    /**
     * Drives a one-at-a-time upload chain: each call advances currentItem and uploads that file,
     * and the Amplify callback calls back in. With two files, currentItem goes -1→0, then 1, then
     * 2, where 2 > 2 fails and the chain ends with dismissal and the DynamoDB update.
     */
    fun uploadDataRecursively(documentModels: ArrayList<DocumentModel>) {
        textViewTotalItems.text = totalSelectedItems.toString()
        totalItems = documentModels.size

        textViewUploadingPictures.text = "Uploading Apps Backup"
        currentItem += 1
        if (totalItems > currentItem) {
            Log.d(TAG, "Uploading Item " + currentItem)

            val documentModel = documentModels[currentItem]
            this@AllAppsActivity.uploadFileToS3Recursively(documentModels, documentModel)
        } else {
            Log.d(TAG, "All Items Uploaded")
            runOnUiThread {
                progressDialogUpload.dismiss()
                updateDynamoDB()
            }
        }
    }

    private fun uploadFileToS3Recursively(documentModels: ArrayList<DocumentModel>, documentModel: DocumentModel) {
        val tempItems = itemsUpload + 1
        textViewUploadingItems.text = tempItems.toString()

        Log.d(TAG, "Document is " + documentModel.documnetPath)
        val file = File(documentModel.documnetPath)
        Amplify.Storage.uploadFile(phoneNumber + "/BackupApps/" + file.name, file,
                StorageUploadFileOptions.defaultInstance(),
                { progress ->
                    Log.d(TAG, "Fraction completed: " + progress.getFractionCompleted());
                    Log.d(TAG, "Total Size: " + progress.getTotalBytes());
                    Log.d(TAG, "Current Size: " + progress.getCurrentBytes());

                    runOnUiThread {
                        textViewTotalSize.text = FileService().formatSize(progress.getTotalBytes())
                        textViewUploadSize.text = FileService().formatSize(progress.getCurrentBytes())
                        var comp = progress.getFractionCompleted()
                        // Amplify reports a fraction between 0 and 1, so 0.4567 becomes 45.67,
                        // shown as "45.67 %" with a ring value of 45.
                        comp *= 100.0
                        val df = DecimalFormat("#.##")
                        println(df.format(comp))

                        textViewProgressPercentage.text = df.format(comp) + " %"
                        circleProgressBar.progress = comp.toInt()
                    }
                },
                { result ->
                    Log.d(TAG, "Successfully uploaded: " + result.getKey());
                    itemsUpload++
                    val tempUpload = itemsUpload + 1
                    runOnUiThread { textViewUploadingItems.setText(tempUpload.toString()) }
                    this@AllAppsActivity .uploadDataRecursively(documentModels)
                },
                { storageException ->
                    Log.d(TAG, "Upload failed", storageException);

                    // The next upload starts before itemsFailed is incremented, and the failed
                    // count is shown on the UI thread.
                    this@AllAppsActivity .uploadDataRecursively(documentModels)

                    itemsFailed++
                    runOnUiThread { textViewFailedItems.setText(itemsFailed.toString()) }
                }
        )
    }


    /**
     * Starts every upload at once instead of chaining them. It counts successes locally and
     * finishes when that count equals totalSelectedItems, the number of apps selected, rather than
     * the number of files.
     */
    private fun uploadFileToS3(appModels : ArrayList<DocumentModel>) {
        Log.d(TAG, "Total Apps are " + appModels.size)
        var uploadedCount = 0
        var failedCount = 0
        textViewTotalItems.text = totalSelectedItems.toString()
        textViewUploadingPictures.text = "Uploading Apps Backup...!"
        for(model in appModels){
            Log.d(TAG, "Document is " + model.documnetPath)
            val file = File(model.documnetPath)
            Amplify.Storage.uploadFile(phoneNumber +"/" +"BackupApps" +"/" + file.name, file,
                    { result ->
                        uploadedCount++
                        Log.d(TAG, "Successfully uploaded: " + result.getKey());
                        textViewUploadingItems.text = uploadedCount.toString()
                        if (totalSelectedItems == uploadedCount) {
                            Log.d(TAG, "All Items Uploaded ");
                            runOnUiThread {
                                updateDynamoDB()
                                progressDialogUpload.dismiss()
                            }

                        } else {
                            Log.d(TAG, "Items Uploading")
                        }
                    },
                    { error ->
                        Log.d(TAG, "Upload failed", error);
                        failedCount++
                    }
            )
        }
    }

    /**
     * Asks onlyS3StorageService for the space used under the phone number, then writes a DynamoDB
     * record with the user name, that figure and the phone number once the size arrives.
     */
    private fun updateDynamoDB() {
        val userName = SharedPreferenceManager(this@AllAppsActivity).getUserName()
        onlyS3StorageService.getTotalSpaceByPhoneNumber(phoneNumber,object : S3TotalSizeListener{
            override fun onSizeReceived(totalSpaceUsed: String) {
                Log.d(TAG, "Total Space is " + totalSpaceUsed );
                val dynamoDBService = DynamoDBService()
                dynamoDBService.addData(userName,"","$totalSpaceUsed","2000 MB","1",phoneNumber)
            }
        })
    }

    /**
     * Called for each restartLoader. A new IconCache is handed to the AppsLoader that lists the
     * apps.
     */
    override fun onCreateLoader(id: Int, args: Bundle?): Loader<List<AppsModel>> {
        val iconCache = IconCache(this@AllAppsActivity)
        return AppsLoader(this@AllAppsActivity, iconCache);
    }

    /**
     * The loaded apps are added to the adapter and the loading spinner is hidden.
     */
    override fun onLoadFinished(loader: Loader<List<AppsModel>>, data: List<AppsModel>) {
        adapter!!.insert(data);
        avLoadingIndicatorViewAllAppsActivity!!.visibility = View.GONE
    }

    /**
     * On reset the adapter is emptied, so no stale app entries remain.
     */
    override fun onLoaderReset(loader: Loader<List<AppsModel>>?) {
        adapter!!.clearAll();
    }
}
