/*
 * Lists the audio files found on the device once storage access is granted, lets the user tick
 * some or all of them, and backs the ticked ones up to cloud storage under the user's phone
 * number. Loading runs on a worker thread, which hands a list of DocumentModel to
 * DocumentActivityAdapter on the UI thread; the Upload button then copies the adapter's selection
 * into items and starts UploadBackgroundService. The service and this activity talk through
 * broadcasts: a status broadcast makes the activity hand over items and name the type "audio", and
 * progress broadcasts become ProgressEvents that drive the progress dialog until the completion
 * dialog appears. A chained Amplify upload path through uploadDataRecursively shares the same
 * counters and dialog views. Both paths end by recording the space used through DynamoDBService.
 */
package com.app.backup.backup.Activities

import android.Manifest
import android.app.Dialog
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.PackageManager
import android.graphics.Color
import android.graphics.PorterDuff
import android.graphics.drawable.ColorDrawable
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.Environment
import android.provider.Settings
import android.util.Log
import android.view.View
import android.view.Window
import android.widget.Button
import android.widget.ProgressBar
import android.widget.RelativeLayout
import android.widget.TextView

import androidx.appcompat.app.AppCompatActivity
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.DividerItemDecoration
import androidx.recyclerview.widget.LinearLayoutManager

import com.amazonaws.auth.CognitoCachingCredentialsProvider
import com.amplifyframework.core.Amplify
import com.amplifyframework.storage.options.StorageUploadFileOptions
import com.app.backup.backup.Adapters.DocumentActivityAdapter
import com.app.backup.backup.Interfaces.AmazonCredentialProviderListener
import com.app.backup.backup.Interfaces.DocumentActivityAdapterListener
import com.app.backup.backup.Interfaces.S3TotalSizeListener
import com.app.backup.backup.Models.DocumentModel
import com.app.backup.backup.R
import com.app.backup.backup.Services.AudioBackupService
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

import java.io.File
import java.text.DecimalFormat

import kotlinx.android.synthetic.main.activity_audio.*

import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode

class AudioActivity : AppCompatActivity() {
    /**
     * Progress dialog rebuilt by showUploadDialog for each upload run. Its child views are kept in
     * the lateinit fields below, which stay unset until the first run, so code that touches them
     * earlier throws unless it catches the error.
     */
    private lateinit var progressDialogUpload: Dialog
    lateinit var textViewUploadingItems: TextView
    lateinit var textViewTotalItems: TextView
    lateinit var textViewFailedItems: TextView
    lateinit var textViewUploadSize: TextView
    lateinit var textViewTotalSize: TextView
    lateinit var textViewProgressPercentage: TextView
    lateinit var circleProgressBar: CircleProgressBar

    /**
     * Built once in onCreate and reused, so getProgressService can check whether it is already on
     * screen; its two text fields are looked up only in showUploadCompleteDialog.
     */
    private lateinit var progressDialogUploadComplete: Dialog
    lateinit var textViewUploadCompleteTotalItems: TextView
    lateinit var textViewUploadCompleteFailedItems: TextView


    /**
     * Counters for the chained upload: totalItems is the size of the list being uploaded,
     * itemsUpload counts successes and itemsFailed counts failures; the Upload button resets all
     * three before each run.
     */
    var totalItems = 0
    var itemsUpload = 0
    var itemsFailed = 0
    var TAG = "AudioActivity"
    var phoneNumber = ""
    internal var allAudioPaths = ArrayList<File>()
    internal var audioModels = ArrayList<DocumentModel>()
    /**
     * True after the select-all toggle ticked every row, so the next tap unticks them all; ticking
     * rows one by one leaves it unchanged.
     */
    var isSelectAll = false
    var totalSelectedItems = 0
    /**
     * Index of the item the chained upload is working on. The value -1 means none yet, because
     * uploadDataRecursively increments before reading, so its first call lands on index 0.
     */
    var currentItem = -1
    lateinit var tokenService: TokenService

    internal lateinit var onlyS3StorageService: OnlyS3StorageService
    /**
     * Selection taken from the adapter when Upload is tapped. The status receiver and
     * getServiceStatus hand it to the service, so it must be set before the service reports that
     * it has started.
     */
    lateinit var items: ArrayList<DocumentModel>
    /**
     * Both receivers are created in onStart and released in onStop, so service broadcasts reach
     * this activity only while it is started.
     */
    private var broadcastReceiverProgress: BroadcastReceiver? = null
    private var broadcastReceiverStatus: BroadcastReceiver? = null
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_audio)
        supportActionBar?.hide()
        // Read once here; it prefixes every upload key and identifies the user in the space
        // lookup.
        phoneNumber = SharedPreferenceManager(this).getPhoneNumber()
        recyclerViewAudioActivity.layoutManager = LinearLayoutManager(this)
        recyclerViewAudioActivity.addItemDecoration(
            DividerItemDecoration(
                recyclerViewAudioActivity.context,
                DividerItemDecoration.VERTICAL
            )
        )
        // Ticks or unticks every row at once, and shows the Upload button only when all rows are
        // ticked.
        imageViewSelectAllItems.setOnClickListener {
            // Before loading finishes there is no adapter, and the tap does nothing.
            recyclerViewAudioActivity.adapter ?: return@setOnClickListener
            if (isSelectAll) {
                for (audioModel in audioModels) {
                    audioModel.isChecked = false
                }
                // The models edited here are the list the adapter was given in addDatatoAdapter;
                // this refresh makes it redraw every row's checkbox.
                recyclerViewAudioActivity.adapter!!.notifyDataSetChanged()
                isSelectAll = false
                imageViewSelectAllItems.setBackgroundResource(R.drawable.tikunselected)
                buttonUpload.visibility = View.GONE
            } else {
                for (audioModel in audioModels) {
                    audioModel.isChecked = true
                }
                recyclerViewAudioActivity.adapter!!.notifyDataSetChanged()
                isSelectAll = true
                imageViewSelectAllItems.setBackgroundResource(R.drawable.tikselected)
                buttonUpload.visibility = View.VISIBLE
            }
        }

        buttonUpload.setOnClickListener {
            // The adapter's getSelected list decides; with nothing ticked, the tap only logs.
            if ((recyclerViewAudioActivity.adapter as DocumentActivityAdapter).getSelected().size > 0) {

                // For example, 4 ticked rows give totalSelectedItems 4, which later shows as the
                // total in the progress dialog.
                totalSelectedItems =
                    (recyclerViewAudioActivity.adapter as DocumentActivityAdapter).getSelected().size
                items =
                    (recyclerViewAudioActivity.adapter as DocumentActivityAdapter).getSelected()

                Log.d(TAG, "Total Items $totalSelectedItems")

                // The dialog is shown before the service starts so that progress broadcasts have
                // views to write into; if showing it fails, the error is logged and the service
                // still starts.
                try {
                    showUploadDialog()
                } catch (e: Exception) {
                    e.printStackTrace()
                }
                // Reset so that a second upload on the same screen starts from index 0 with zero
                // counts.
                currentItem=-1
                totalItems=0
                itemsUpload=0
                itemsFailed=0
                // From Android O on, a service started from the app goes through
                // startForegroundService; older versions use a plain startService.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    ContextCompat.startForegroundService(
                        this,
                        Intent(this, UploadBackgroundService::class.java)
                    )
                } else {
                    startService(
                        Intent(
                            this,
                            UploadBackgroundService::class.java
                        )
                    )
                }


            } else {
                Log.d(TAG, "No Item Selected")
            }
        }
        // The credentials arrive asynchronously. onlyS3StorageService stays unset until the
        // callback runs, and updateDynamoDB needs it, so the callback must have run before any
        // upload finishes.
        tokenService = TokenService(this)
        tokenService.getFireBaseToken(object : AmazonCredentialProviderListener {
            override fun onAmazonCredentialProviderReceived(credentialsProvider: CognitoCachingCredentialsProvider) {
                Log.d(TAG, "Credential Provider Received $credentialsProvider")
                onlyS3StorageService = OnlyS3StorageService(this@AudioActivity, credentialsProvider)
            }
        })
        requestPermission()
        // Both stay hidden until loading shows whether there are files and the user ticks
        // something.
        textViewNoDataFound.visibility = View.GONE
        buttonUpload.visibility = View.GONE

      // Built with no title, a transparent background and no cancel, so only its OK button closes
      // it.
      progressDialogUploadComplete = Dialog(this);
        progressDialogUploadComplete.requestWindowFeature(Window.FEATURE_NO_TITLE);
        progressDialogUploadComplete.window!!.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
        progressDialogUploadComplete.setCancelable(false)
        progressDialogUploadComplete.setContentView(R.layout.progressdialoguploadcompletelayout)


    }
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Back from the all-files access screen: with access granted the files load now.
        if (requestCode == 2296 && Environment.isExternalStorageManager()) {
            requestPermission()
        }
    }

    private fun requestPermission() {
        // On R and later, all-files access is granted from a settings screen, not a runtime
        // dialog. Audios load here if access is already granted, else on the way back.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            if (!Environment.isExternalStorageManager()) {
                val intent = Intent(Settings.ACTION_MANAGE_APP_ALL_FILES_ACCESS_PERMISSION)
                intent.data = Uri.fromParts("package", this.packageName, null)
                this.startActivityForResult(intent, 2296)
            } else {
                textViewPermissionDenied.visibility = View.GONE
                Thread { loadAudios() }.start()
            }
        } else {
            // Below R the runtime dialog is used, and the answer comes back in
            // onRequestPermissionsResult under request code 111.
            ActivityCompat.requestPermissions(
                this,
                arrayOf(
                    Manifest.permission.WRITE_EXTERNAL_STORAGE,
                    Manifest.permission.READ_EXTERNAL_STORAGE
                ), 111
            )
        }
    }
    override fun onRequestPermissionsResult(
        requestCode: Int,
        permissions: Array<String>,
        grantResults: IntArray
    ) {
        if (requestCode == 111) {
            // Only the first result, for WRITE_EXTERNAL_STORAGE, decides. An empty array means the
            // request was interrupted, and it counts as a denial.
            if (grantResults.isNotEmpty() && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                textViewPermissionDenied.visibility = View.GONE
                Thread { loadAudios() }.start()
            } else {
                // On denial the spinner stops, a message shows and nothing loads.
                avLoadingIndicatorViewAudioActivity.visibility = View.GONE
                textViewPermissionDenied.visibility = View.VISIBLE
            }
        }
    }

    /**
     * Builds a fresh progress dialog for each run and stores its views in fields, so that the
     * chained upload callbacks and getProgressService can both update them.
     */
    private fun showUploadDialog() {
        progressDialogUpload = Dialog(this);
        progressDialogUpload.requestWindowFeature(Window.FEATURE_NO_TITLE);
        progressDialogUpload.window!!.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
        progressDialogUpload.setCancelable(false)
        progressDialogUpload.setContentView(R.layout.progressdialoguploadlayout)

        val textView: TextView = progressDialogUpload.findViewById(R.id.textViewUploadingPictures)
        val progressBar: ProgressBar = progressDialogUpload.findViewById(R.id.progressBarUploading)

        circleProgressBar = progressDialogUpload.findViewById(R.id.circleProgressBar)
        textViewUploadingItems = progressDialogUpload.findViewById(R.id.textViewUploadingItems)
        textViewTotalItems = progressDialogUpload.findViewById(R.id.textViewTotalItems)
        textViewFailedItems = progressDialogUpload.findViewById(R.id.textViewFailedItems)

        val relativeLayoutSize: RelativeLayout = progressDialogUpload.findViewById(R.id.relativeLayoutSize)

        textViewUploadSize = progressDialogUpload.findViewById(R.id.textViewUploadSize)
        textViewTotalSize = progressDialogUpload.findViewById(R.id.textViewTotalSize)
        textViewProgressPercentage =
            progressDialogUpload.findViewById(R.id.textViewProgressPercentage)
        // The byte counters and percentage row are hidden by default in this layout and are turned
        // on for audio uploads.
        relativeLayoutSize.visibility=View.VISIBLE

        // Tints the indeterminate spinner with the app's dialog colour.
        progressBar.indeterminateDrawable.setColorFilter(
            ContextCompat.getColor(
                this,
                R.color.progessDialogColor
            ), PorterDuff.Mode.SRC_IN
        );
        textView.text = "Uploading Audios"
        progressDialogUpload.show()
    }

    // Uploads the next item; each upload callback calls back in until the list is done.
    fun uploadDataRecursively(documentModels: ArrayList<DocumentModel>) {
        textViewTotalItems.text = "$totalSelectedItems"
        totalItems = documentModels.size
        // Each call moves one step forward. With 3 items, the calls see currentItem 0, 1 and 2 and
        // upload those items; the fourth call sees 3, which is not below 3, so it closes the
        // dialog and records the space used.
        currentItem++

        if (totalItems > currentItem) {
            Log.d(TAG, "Uploading Item $currentItem")

            // The whole list is passed along so that the upload callbacks can call back into
            // uploadDataRecursively.
            uploadFileToS3Recursively(documentModels, documentModels[currentItem])
        } else {
            Log.d(TAG, "All Items Uploaded")
            // Upload callbacks may arrive off the main thread, so the dialog and DynamoDB work go
            // through runOnUiThread.
            runOnUiThread {
                progressDialogUpload.dismiss()
                updateDynamoDB()
            }
        }
    }

    /**
     * Uploads one file with Amplify Storage. The progress callback refreshes the byte counts,
     * percentage and ring. The success and error callbacks both call uploadDataRecursively again,
     * so one failed file does not stop the rest.
     */
    private fun uploadFileToS3Recursively(
        documentModels: ArrayList<DocumentModel>,
        documentModel: DocumentModel
    ) {
        // inc() returns a new value without changing itemsUpload, so this shows the 1-based number
        // of the item being sent: the first item shows 1.
        textViewUploadingItems.text = "${itemsUpload.inc()}"

        Log.d(TAG, "Document is ${documentModel.documnetPath}")
        val file = File(documentModel.documnetPath)
        // The key is the phone number, then "/Audio/", then the bare file name. Files with the
        // same name from different folders therefore share one key.
        Amplify.Storage.uploadFile(
            phoneNumber + "/Audio/" + file.name,
            file,
            StorageUploadFileOptions.defaultInstance(),
            { progress ->
                Log.d(
                    TAG,
                    "Fraction completed: " +
                            progress.fractionCompleted
                )
                Log.d(
                    TAG,
                    "Total Size: " + progress.totalBytes
                )
                Log.d(
                    TAG,
                    "Current Size: " + progress.currentBytes
                )

                runOnUiThread {
                    textViewTotalSize.text = FileService().formatSize(progress.totalBytes)
                    textViewUploadSize.text =
                        FileService().formatSize(progress.currentBytes)
                    // fractionCompleted runs from 0 to 1, so multiplying by 100 gives a percent.
                    // "#.##" prints at most two decimals and drops trailing zeros: 0.4567 gives
                    // "45.67" and 0.5 gives "50". toInt truncates for the ring, so 45.67 becomes
                    // 45.
                    val percentage = (progress.fractionCompleted) * 100
                    val df = DecimalFormat("#.##")
                    println(df.format(percentage))
                    textViewProgressPercentage.text = "${df.format(percentage)} %"
                    circleProgressBar.progress = percentage.toInt()
                }

            },
            { result ->
                Log.d(TAG, "Successfully uploaded: ${result.key}")

                itemsUpload += 1
                // After a success the field shows the number of the next item: with itemsUpload
                // now 1, it shows 2.
                var tempUpload = itemsUpload + 1

                runOnUiThread {
                    textViewUploadingItems.text = "$tempUpload"
                }
                uploadDataRecursively(documentModels)
            },
            { error ->
                Log.d(TAG, "Upload failed", error)
                uploadDataRecursively(documentModels)
                itemsFailed += 1
                runOnUiThread {
                    textViewFailedItems.text = "$itemsFailed"
                }
            }
        )
    }

    private fun uploadFileToS3(documentModels: ArrayList<DocumentModel>) {
        var count = 0
        var failed = 0
        textViewTotalItems.text = "$totalSelectedItems"
        for (documentModel in documentModels) {
            Log.d(TAG, "Document is ${documentModel.documnetPath}")
            val file = File(documentModel.documnetPath)
            Amplify.Storage.uploadFile(
                phoneNumber + "/Audio/" + file.name,
                file,
                { result ->
                    count += 1
                    Log.d(TAG, "Successfully uploaded: ${result.key}")
                    textViewUploadingItems.text = "$count"

                    if (totalSelectedItems == count) {
                        Log.d(TAG, "All Items Uploaded ")
                        runOnUiThread {
                            progressDialogUpload.dismiss()
                            updateDynamoDB()
                        }
                    } else {
                        Log.d(TAG, "Items Uploading")
                    }
                },
                { error ->
                    Log.d(TAG, "Upload failed", error)
                    failed += 1
                }
            )
        }
    }


    /**
     * Asks onlyS3StorageService for the total size stored under the phone number. When the size
     * arrives, it writes a record through DynamoDBService with the user name, that size, the phone
     * number, and the same fixed strings on every call. It is reached on the UI thread after an
     * upload run ends.
     */
    private fun updateDynamoDB() {
        val userName = SharedPreferenceManager(this).getUserName()

        onlyS3StorageService.getTotalSpaceByPhoneNumber(phoneNumber, object : S3TotalSizeListener {
            override fun onSizeReceived(totalSpaceUsed: String) {
                Log.d(TAG, "Total Space is $totalSpaceUsed")
                DynamoDBService().addData(
                    userName,
                    "",
                    totalSpaceUsed,
                    "2000 MB",
                    "1",
                    phoneNumber
                )

            }

        })
    }

    /**
     * Runs on a worker thread started by requestPermission or onRequestPermissionsResult. It
     * builds one unticked DocumentModel per found path, appends it to audioModels, and then passes
     * the list to addDatatoAdapter for the UI thread. Exceptions are logged and not rethrown.
     */
    private fun loadAudios() {
        try {
            allAudioPaths = AudioBackupService().getAllAudioPaths()
            Log.d(TAG, "All Audio Paths " + allAudioPaths.size)

            for (i in allAudioPaths.indices) {
                Log.d(TAG, "Document is ${allAudioPaths[i]}")
                Log.d(TAG, "Document is ${allAudioPaths[i].absolutePath}")

                val documentModel = DocumentModel()
                // Both the path string and the File are kept; the upload code reads documnetPath.
                documentModel.documnetPath = allAudioPaths[i].absolutePath
                documentModel.isChecked = false
                documentModel.file = allAudioPaths[i]
                documentModel.fileType = "Audio"


                audioModels.add(documentModel)
            }
            addDatatoAdapter(audioModels)
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    /**
     * Views may only be touched on the UI thread, so the adapter is attached there. The listener
     * shows Upload while the adapter reports a value above zero and hides it at zero. An empty
     * list shows the no-data text, and the spinner is hidden in both cases.
     */
    private fun addDatatoAdapter(audioModels: ArrayList<DocumentModel>) {
        runOnUiThread {
            recyclerViewAudioActivity.adapter = DocumentActivityAdapter(
                this,
                audioModels,
                object : DocumentActivityAdapterListener {
                    override fun onSelectionStarted(item: Int) {
                        if (item > 0) {
                            buttonUpload.visibility = View.VISIBLE
                        } else {
                            buttonUpload.visibility = View.GONE
                        }
                    }

                    override fun onItemClick() {
                        Log.d(TAG, "onItemClick Called")
                    }
                }
            )
            if (audioModels.isEmpty()) {
                textViewNoDataFound.visibility = View.VISIBLE
            } else {
                Log.d(TAG, "Data Found")
            }
            avLoadingIndicatorViewAudioActivity.visibility = View.GONE
        }

    }


    /**
     * Runs on every start and pairs with the unregister in onStop, so each receiver is registered
     * once per visible period.
     */
    override fun onStart() {
        super.onStart()
        registerStatusReceiver()
        registerProgressReceiver()

    }

    /**
     * When the service reports it is up, this puts the selection into the service's static list
     * and then broadcasts a "data" intent, limited to this package, with the type "audio". The
     * list is set before that broadcast goes out.
     */
    private fun registerStatusReceiver() {
        broadcastReceiverStatus = object : BroadcastReceiver() {
            override fun onReceive(context: Context, intent: Intent) {
                val serviceStatus: Boolean =
                    intent.getBooleanExtra("com.app.test.backupp.serviceStatus.status", false)
                Log.d(TAG, "Status is " + serviceStatus)

                if (serviceStatus) {
                    UploadBackgroundService.documentModelArrayList = items
                    val intent = Intent("com.app.test.backupp.data")
                    intent.setPackage(packageName)
                    val bundle = Bundle()
                    bundle.putString(
                        "com.app.test.backupp.data.type",
                        "audio"
                    )
                    intent.putExtras(bundle)
                    sendBroadcast(intent)

                }
            }
        }

        // RECEIVER_NOT_EXPORTED means only broadcasts from within this app are delivered to this
        // receiver.
        ContextCompat.registerReceiver(
            this,
            broadcastReceiverStatus,
            IntentFilter("com.app.test.backupp.serviceStatus"),
            ContextCompat.RECEIVER_NOT_EXPORTED
        )
    }

    /**
     * Copies each progress extra into a ProgressEvents and calls getProgressService directly, the
     * same handler EventBus would call; missing extras read as 0. onReceive runs on the main
     * thread here, so the handler can update views.
     */
    private fun registerProgressReceiver() {
        broadcastReceiverProgress = object : BroadcastReceiver() {
            override fun onReceive(context: Context, intent: Intent) {
                val TotalItems =
                    intent.getIntExtra("com.app.test.backupp.progress.totalItems", 0)
                val UploadingItem =
                    intent.getIntExtra("com.app.test.backupp.progress.uploadingItem", 0)
                val TotalBytes =
                    intent.getLongExtra("com.app.test.backupp.progress.totalBytes", 0)
                val CurrentBytes =
                    intent.getLongExtra("com.app.test.backupp.progress.currentBytes", 0)
                val FractionCompleted =
                    intent.getDoubleExtra("com.app.test.backupp.progress.fractionCompleted", 0.0)
                val TotalCompleted =
                    intent.getIntExtra("com.app.test.backupp.progress.totalCompleted", 0)
                val FailedItems =
                    intent.getIntExtra("com.app.test.backupp.progress.failedItems", 0)

                Log.d(TAG, "TotalItems is " + TotalItems)
                Log.d(TAG, "UploadingItem is " + UploadingItem)
                Log.d(TAG, "TotalBytes is " + TotalBytes)
                Log.d(TAG, "CurrentBytes is " + CurrentBytes)
                Log.d(TAG, "FractionCompleted is " + FractionCompleted)
                Log.d(TAG, "TotalCompleted is " + TotalCompleted)
                Log.d(TAG, "FailedItems is " + FailedItems)

                val progressEvents = ProgressEvents()
                progressEvents.totalItems = TotalItems
                progressEvents.uploadingItem = UploadingItem
                progressEvents.totalBytes = TotalBytes
                progressEvents.currentBytes = CurrentBytes
                progressEvents.fractionCompleted = FractionCompleted
                progressEvents.totalCompleted = TotalCompleted
                progressEvents.totalFailed = FailedItems
                getProgressService(progressEvents)
            }
        }
        ContextCompat.registerReceiver(
            this,
            broadcastReceiverProgress,
            IntentFilter("com.app.test.backupp.progress"),
            ContextCompat.RECEIVER_NOT_EXPORTED
        )
    }


    /**
     * Both receivers are unregistered here, and onStart registers them again.
     */
    override fun onStop() {
        super.onStop()
        Log.d(TAG, "onStop Called")
        // unregisterReceiver throws IllegalArgumentException for a receiver that is not
        // registered; the try/catch logs it instead of crashing.
        try {
            if (broadcastReceiverStatus != null) {
                unregisterReceiver(broadcastReceiverStatus)

            }
            if (broadcastReceiverProgress != null) {
                unregisterReceiver(broadcastReceiverProgress)
            }


        } catch (s: Exception) {
            s.printStackTrace()
        }
    }


    /**
     * When this object is registered with EventBus and a start status arrives, this posts the
     * selection as a ServiceEvents of type audio on the main thread; other statuses are ignored.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    fun getServiceStatus(eventStatus: EventStatus) {
        Log.d(TAG, "Event Status is " + eventStatus.serviceStatus)
        if (eventStatus.serviceStatus == EventStatus.ServiceStatus.start) {
            val serviceEvents = ServiceEvents()
            serviceEvents.documentModelArrayList = items
            serviceEvents.type = ServiceEvents.uploadType.audio
            EventBus.getDefault().post(serviceEvents)

        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun getProgressService(progressEvents: ProgressEvents) {
        Log.d(TAG, "Total Items are " + progressEvents.totalItems)
        Log.d(TAG, "Uploading Items are " + progressEvents.uploadingItem)
        Log.d(TAG, "Total Size " + progressEvents.totalBytes)
        Log.d(TAG, "Current Size " + progressEvents.currentBytes)
        // The value is shown as received, without multiplying by 100, using "#.##": 37.5 shows
        // "37.5 %" and sets the ring to 37.
        val percentage = progressEvents.fractionCompleted

        Log.d(TAG, "Completed " + percentage)

        try {
            textViewTotalItems.text = progressEvents.totalItems.toString()
            textViewUploadingItems.text = progressEvents.uploadingItem.toString()
            textViewTotalSize.text =
                FileService().formatSize(progressEvents.totalBytes)
            textViewUploadSize.text =
                FileService().formatSize(progressEvents.currentBytes)

            val df = DecimalFormat("#.##")
            println(df.format(percentage))
            textViewProgressPercentage.text = "${df.format(percentage)} %"
            circleProgressBar.progress = (percentage).toInt()

            // A run is complete when uploadingItem is one past totalItems: with 3 items,
            // uploadingItem 4 ends the run.
            if ((progressEvents.totalItems) == (progressEvents.uploadingItem - 1)) {
                Log.d(TAG, "All Items Uploaded")
                try {
                    runOnUiThread {
                        // A repeated end event only refreshes the counts in the completion dialog
                        // that is already open, rather than showing it again.
                        if (progressDialogUploadComplete.isShowing)
                        {
                            Log.d(TAG, "Already Showing")
                            textViewUploadCompleteTotalItems.text="Total Items ${progressEvents.totalCompleted.toString()}"
                            // Failed count is totalItems minus totalCompleted: 5 items with 3
                            // completed show 2 failed.
                            textViewUploadCompleteFailedItems.text="Failed Items ${(progressEvents.totalItems.minus(progressEvents.totalCompleted)).toString()}"


                        } else {
                            // The progress dialog is closed before the completion dialog is shown
                            // over the activity.
                            progressDialogUpload.dismiss()
                            showUploadCompleteDialog(
                                progressEvents.totalCompleted,
                                progressEvents.totalItems.minus(progressEvents.totalCompleted)
                            )

                        }
                    }
                } catch (s: Exception) {
                    s.printStackTrace()
                }
                try {
                    // Runs on every end event, so each such event dismisses the progress dialog
                    // and writes the space record again.
                    runOnUiThread {
                        progressDialogUpload.dismiss()
                        updateDynamoDB()
                    }

                } catch (e: Exception) {
                    e.printStackTrace()
                }
            }

        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    /**
     * Looks up the completion dialog's views, fills in the counts and sets the ring to 100. The
     * two text views are kept in fields so that later end events can update them in place. OK
     * closes the dialog and finishes the activity.
     */
    private fun showUploadCompleteDialog(totalCompleted: Int, totalFailed: Int) {
        textViewUploadCompleteTotalItems =
            progressDialogUploadComplete.findViewById(R.id.textViewTotalItems)
        textViewUploadCompleteFailedItems =
            progressDialogUploadComplete.findViewById(R.id.textViewFailedItems)
        val okButton: Button = progressDialogUploadComplete.findViewById(R.id.buttonOkay)

        textViewUploadCompleteTotalItems.text = "Total Items $totalCompleted"
        textViewUploadCompleteFailedItems.text = "Failed Items $totalFailed"

        Log.d(TAG, "Total Completed $totalCompleted")
        Log.d(TAG, "Total Failed $totalFailed")

        val circleProgressBar: CircleProgressBar =
            progressDialogUploadComplete.findViewById(R.id.circleProgressBarProgressDialogUploadCompleteLayout)
        circleProgressBar.progress = 100

        okButton.setOnClickListener {
            progressDialogUploadComplete.dismiss()
            finish()

        }
        // If showing the dialog fails, the error is logged instead of being thrown.
        try {
            progressDialogUploadComplete.show()
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }
}
