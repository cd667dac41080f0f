/*
 * Lists files on the device, lets the user tick them, and hands the ticked ones to a background
 * upload service while showing progress and a completion dialog. Once storage access is granted,
 * loadDocuments runs on a worker thread, wraps each file from findFiles in a DocumentModel, and
 * attaches the list to the RecyclerView adapter on the UI thread. Tapping upload stores the
 * selection in items, opens the progress dialog and starts UploadBackgroundService. A true status
 * broadcast from the service makes the status receiver pass items over, and each progress
 * broadcast becomes a ProgressEvents that getProgressService draws into the dialog. After the last
 * item is reported, the completion dialog shows and updateDynamoDB records the S3 space used for
 * the phone number, while two direct Amplify upload paths, one sequential and one parallel, write
 * into the same dialog views.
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
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.RelativeLayout
import android.widget.TextView

import androidx.appcompat.app.AppCompatActivity
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.DividerItemDecoration
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.amazonaws.auth.CognitoCachingCredentialsProvider
import com.amplifyframework.core.Amplify
import com.amplifyframework.storage.StorageException
import com.amplifyframework.storage.options.StorageUploadFileOptions
import com.amplifyframework.storage.result.StorageTransferProgress
import com.amplifyframework.storage.result.StorageUploadFileResult
import com.app.backup.backup.Adapters.DocumentActivityAdapter
import com.app.backup.backup.Interfaces.AmazonCredentialProviderListener
import com.app.backup.backup.Interfaces.DocumentActivityAdapterListener
import com.app.backup.backup.Interfaces.S3TotalSizeListener
import com.app.backup.backup.Models.DocumentModel
import com.app.backup.backup.R
import com.app.backup.backup.Services.AllDocumentService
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
import com.wang.avi.AVLoadingIndicatorView

import java.io.File
import java.text.DecimalFormat

import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode

/**
 * Most state lives in fields shared between click handlers, broadcast receivers and Amplify
 * callbacks. The lateinit dialog views exist only after showUploadDialog or
 * showUploadCompleteDialog has run, so code that touches them earlier throws
 * UninitializedPropertyAccessException.
 */
open class DocumentActivity : AppCompatActivity() {
    var TAG = "DocumentActivity"
    /**
     * Holds the selection captured when upload is tapped. Because it is lateinit, the status
     * receiver and getServiceStatus throw if a start is reported before any upload tap.
     */
    lateinit var items: ArrayList<DocumentModel>
    private var broadcastReceiverStatus: BroadcastReceiver? = null
    private var broadcastReceiverProgress: BroadcastReceiver? = null
    /**
     * Rebuilt by showUploadDialog on every upload tap, whereas the completion dialog below is
     * built once in onCreate and reused.
     */
    private lateinit var progressDialogUpload: Dialog
    private lateinit var progressDialogUploadComplete: Dialog
    lateinit var tokenService: TokenService
    /**
     * Read from shared preferences in onCreate. It is the first segment of every S3 key and the
     * value used for the S3 space lookup and the DynamoDB row.
     */
    var phoneNumber = ""
    /**
     * Assigned only when TokenService delivers Cognito credentials. updateDynamoDB needs it, so a
     * batch that completes before that callback reaches an unset lateinit.
     */
    internal lateinit var onlyS3StorageService: OnlyS3StorageService
    lateinit var textViewUploadingItems: TextView
    lateinit var textViewTotalItems: TextView
    lateinit var textViewFailedItems: TextView
    lateinit var circleProgressBar: CircleProgressBar
    lateinit var textViewTotalSize: TextView
    lateinit var textViewUploadSize: TextView
    lateinit var textViewProgressPercentage: TextView
    /**
     * Raw files found by findFiles on the worker thread; documentModels gets one model per entry,
     * in the same order.
     */
    internal var allDocumentPaths: ArrayList<File> = ArrayList()

    /**
     * What this screen backs up: the upload type sent to the service, the type shown on each row,
     * and the files offered.
     */
    open val uploadType = "documents"
    open val fileType = ""
    open fun findFiles(): ArrayList<File> = AllDocumentService().getAllDocumentPaths()
    /**
     * The same list object is handed to DocumentActivityAdapter and walked by select-all, so
     * checks set there show on the rows after notifyDataSetChanged.
     */
    internal var documentModels: ArrayList<DocumentModel> = ArrayList()
    /**
     * Tracks only the select-all button's own toggle; ticking rows one by one through the adapter
     * does not change it.
     */
    var isSelectAll = false
    var totalSelectedItems = 0
    lateinit var textViewUploadCompleteTotalItems: TextView
    lateinit var textViewUploadCompleteFailedItems: TextView
    /**
     * Counters for the direct Amplify upload path, reset on each upload tap.
     */
    var totalItems = 0
    var itemsUpload = 0
    var itemsFailed = 0
    /**
     * Starts at -1 because uploadDataRecursively increments before indexing, so the first call
     * uploads index 0.
     */
    var currentItem = -1

    /**
     * Wires the list, back, select-all and upload controls, asks TokenService for credentials,
     * then checks storage access, which may start loading. The completion dialog is prepared last,
     * before onStart registers the receivers that can show it.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_document)
        supportActionBar?.hide()

        val context: Context = this@DocumentActivity

        phoneNumber = SharedPreferenceManager(context).getPhoneNumber()


        findViewById<RecyclerView>(R.id.recyclerViewDocumentActivity).layoutManager =
            LinearLayoutManager(context)

        findViewById<RecyclerView>(R.id.recyclerViewDocumentActivity).addItemDecoration(
            DividerItemDecoration(
                findViewById<RecyclerView>(R.id.recyclerViewDocumentActivity).context,
                DividerItemDecoration.VERTICAL
            )
        )
        findViewById<ImageView>(R.id.imageViewBackArrow).setOnClickListener() {
            finish()
        }


        // Flips every model's checked flag at once and shows the upload button only while
        // everything is selected.
        findViewById<ImageView>(R.id.imageViewSelectAllItems).setOnClickListener() {
            // Until loadDocuments has attached the adapter, the tap does nothing.
            findViewById<RecyclerView>(R.id.recyclerViewDocumentActivity).adapter ?: return@setOnClickListener

            if (isSelectAll) {
                for (i in documentModels) {
                    i.setChecked(false)

                }
                // Redraws the rows from the flags just changed; the !! holds because of the
                // adapter check above.
                findViewById<RecyclerView>(R.id.recyclerViewDocumentActivity).adapter!!.notifyDataSetChanged()
                isSelectAll = false

                findViewById<ImageView>(R.id.imageViewSelectAllItems).setBackgroundResource(R.drawable.tikunselected)
                findViewById<Button>(R.id.buttonUpload).visibility = View.GONE


            } else {

                for (i in documentModels) {
                    i.setChecked(true)

                }
                findViewById<RecyclerView>(R.id.recyclerViewDocumentActivity).adapter!!.notifyDataSetChanged()
                isSelectAll = true
                findViewById<ImageView>(R.id.imageViewSelectAllItems).setBackgroundResource(R.drawable.tikselected)
                findViewById<Button>(R.id.buttonUpload).visibility = View.VISIBLE

            }


        }

        // The button stays GONE until select-all or the adapter listener shows it, so the adapter
        // is attached by then and the cast to DocumentActivityAdapter succeeds.
        findViewById<Button>(R.id.buttonUpload).setOnClickListener() {



            val documentActivityAdapter =
                findViewById<RecyclerView>(R.id.recyclerViewDocumentActivity).adapter as DocumentActivityAdapter

            // With nothing selected only a log line is written: no dialog opens and no service
            // starts.
            if (documentActivityAdapter.getSelected().size > 0) {
                totalSelectedItems =
                    (findViewById<RecyclerView>(R.id.recyclerViewDocumentActivity).adapter as DocumentActivityAdapter).getSelected().size


                // items is what the status receiver later gives the service, so it is set before
                // the service is started below.
                items =
                    (findViewById<RecyclerView>(R.id.recyclerViewDocumentActivity).adapter as DocumentActivityAdapter).getSelected()


                Log.d(TAG, "Total Items " + totalSelectedItems)

                // A failure while building the dialog is only printed, and the service is still
                // started.
                try {
                    showUploadDialog()
                } catch (e: Exception) {
                    e.printStackTrace()
                }
                // Resets the direct-upload counters so a second batch in the same screen starts at
                // index 0 with no carried totals.
                currentItem = -1
                 totalItems = 0
                 itemsUpload = 0
                 itemsFailed = 0


                // On O and later the service is started as a foreground service, which must then
                // promote itself with startForeground; older versions use a plain startService.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    ContextCompat.startForegroundService(
                        this,
                        Intent(this, UploadBackgroundService::class.java)
                    )
                } else {
                    startService(Intent(this, UploadBackgroundService::class.java))
                }


            } else {
                Log.d(TAG, "No Item Selected")
            }


        }

        // Credentials arrive asynchronously; until this callback runs, onlyS3StorageService is
        // unset.
        tokenService = TokenService(context)
        tokenService.getFireBaseToken(object : AmazonCredentialProviderListener {
            override fun onAmazonCredentialProviderReceived(credentialsProvider: CognitoCachingCredentialsProvider) {
                Log.d(TAG, "Credential Provider Received " + credentialsProvider)

                onlyS3StorageService =
                    OnlyS3StorageService(this@DocumentActivity, credentialsProvider)
            }

        })




        // Files load from here only if access is already held; otherwise loading waits for
        // onActivityResult or onRequestPermissionsResult.
        requestPermission()

        // Both start hidden. The empty-state text appears only when loading finds no files, and
        // the upload button appears only once something is selected.
        findViewById<TextView>(R.id.textViewNoDataFound).visibility = View.GONE
        findViewById<Button>(R.id.buttonUpload).visibility = View.GONE
        // Not cancelable, so only its okay button, which also finishes the activity, closes it.
        progressDialogUploadComplete = Dialog(context)
        progressDialogUploadComplete.requestWindowFeature(Window.FEATURE_NO_TITLE)
        progressDialogUploadComplete.window!!.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
        progressDialogUploadComplete.setCancelable(false)
        progressDialogUploadComplete.setContentView(R.layout.progressdialoguploadcompletelayout)
    }


    /**
     * If all-files access is still missing on return, nothing happens here and no files are
     * loaded.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Back from the all-files access screen: with access granted the files load now.
        if (requestCode == 2296 && Environment.isExternalStorageManager()) {
            // Calling requestPermission again reuses its granted branch, which hides the denied
            // text and loads on a worker thread.
            requestPermission()
        }
    }

    /**
     * On Android 11 and later, all-files access is granted in system settings. When it is missing,
     * this opens settings and returns without loading; documents load when access is already
     * held, or on the way back once it is granted.
     */
    private fun requestPermission() {
        // Check if the Android version is Android 11 or higher
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            // Check if the external storage is not already all files access
            if (!Environment.isExternalStorageManager()) {
                // Create an intent to open the settings to allow all files access
                val intent =
                    Intent(Settings.ACTION_MANAGE_APP_ALL_FILES_ACCESS_PERMISSION)
                // The package URI opens the access page for this app rather than the general list.
                intent.data = Uri.fromParts("package", packageName, null)
                // Request code 2296 is the value onActivityResult matches to reload after the user
                // returns.
                startActivityForResult(intent, 2296)
            } else {
                findViewById<TextView>(R.id.textViewPermissionDenied).visibility = View.GONE
                // File scanning runs off the main thread; loadDocuments posts its view work back
                // through runOnUiThread.
                Thread(Runnable {
                    loadDocuments()

                }).start()
            }
        } else {
            // Request code 111 routes the answer to onRequestPermissionsResult.
            ActivityCompat.requestPermissions(
                this,
                arrayOf(Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE),
                111
            )
        }
    }

    override fun onRequestPermissionsResult(
        requestCode: Int,
        permissions: Array<out String>,
        grantResults: IntArray
    ) {
        when (requestCode) {

            111 -> {
                // Only the first result, write access, decides. A grant loads the files; a refusal
                // hides the loader and shows the denied message.
                if (grantResults.isNotEmpty() && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    findViewById<TextView>(R.id.textViewPermissionDenied).visibility = View.GONE
                    Thread(Runnable {
                        loadDocuments()

                    }).start()
                } else {
                    findViewById<AVLoadingIndicatorView>(R.id.avLoadingIndicatorViewDocumentActivity).visibility =
                        View.GONE
                    findViewById<TextView>(R.id.textViewPermissionDenied).visibility = View.VISIBLE

                }
            }
        }
    }


    /**
     * Builds a fresh progress dialog and rebinds the shared progress view fields to it, so
     * receivers and upload callbacks write into the dialog currently on screen.
     */
    private fun showUploadDialog() {

        val context: Context = this@DocumentActivity

        progressDialogUpload = Dialog(context)
        progressDialogUpload.requestWindowFeature(Window.FEATURE_NO_TITLE)
        progressDialogUpload.window!!.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
        progressDialogUpload.setCancelable(false)
        progressDialogUpload.setContentView(R.layout.progressdialoguploadlayout)

        val title = progressDialogUpload.findViewById<TextView>(R.id.textViewUploadingPictures)
        val progressBar = progressDialogUpload.findViewById<ProgressBar>(R.id.progressBarUploading)
        circleProgressBar =
            progressDialogUpload.findViewById<CircleProgressBar>(R.id.circleProgressBar)
        textViewUploadingItems =
            progressDialogUpload.findViewById<TextView>(R.id.textViewUploadingItems)
        textViewTotalItems = progressDialogUpload.findViewById<TextView>(R.id.textViewTotalItems)
        textViewFailedItems = progressDialogUpload.findViewById<TextView>(R.id.textViewFailedItems)

        val relativeLayoutSize =
            progressDialogUpload.findViewById<RelativeLayout>(R.id.relativeLayoutSize)
        textViewUploadSize = progressDialogUpload.findViewById<TextView>(R.id.textViewUploadSize)
        textViewTotalSize = progressDialogUpload.findViewById<TextView>(R.id.textViewTotalSize)
        textViewProgressPercentage =
            progressDialogUpload.findViewById<TextView>(R.id.textViewProgressPercentage)

        // Makes the byte-size row visible for this upload.
        relativeLayoutSize.visibility = View.VISIBLE


        // Tints the indeterminate spinner with the app colour; SRC_IN keeps the drawable's shape
        // and replaces its colour.
        progressBar.indeterminateDrawable.setColorFilter(
            ContextCompat.getColor(context, R.color.progessDialogColor),
            PorterDuff.Mode.SRC_IN
        )



        title.text = "Uploading Documents"


        progressDialogUpload.show()


    }


    /**
     * Advances currentItem and uploads that single item. Each Amplify success or failure callback
     * calls back here, so files go one at a time in list order. With three items, the calls see 0,
     * 1 and 2 and upload them. The fourth call sees 3, which is not below totalItems 3, so the
     * dialog closes and updateDynamoDB runs.
     */
    public fun uploadDataRecursively(documentModels: ArrayList<DocumentModel>) {

        textViewTotalItems.text = totalSelectedItems.toString()
        totalItems = documentModels.size
        currentItem += 1

        if (totalItems > currentItem) {
            Log.d(TAG, "Uploading Item " + currentItem)

            val item = documentModels.get(currentItem)
            uploadFileToS3Recursively(documentModels, item)
        } else {
            Log.d(TAG, "All Items Uploaded")


            // The finish step is posted to the UI thread because this method is reached from
            // Amplify's result callbacks.
            runOnUiThread {
                progressDialogUpload.dismiss()
                updateDynamoDB()
            }


        }


    }


    /**
     * Uploads one model's file, streams its progress into the dialog, and on either outcome moves
     * on to the next item through uploadDataRecursively.
     */
    private fun uploadFileToS3Recursively(
        documentModels: ArrayList<DocumentModel>,
        documentModel: DocumentModel
    ) {

        // Shows the 1-based number of the item now uploading; with two items already uploaded it
        // shows 3.
        textViewUploadingItems.text = (itemsUpload + 1).toString()



        Log.d(TAG, "Document is " + documentModel.getDocumnetPath())
        var file: File? = null
        file = File(documentModel.getDocumnetPath())
        // The key joins phoneNumber, a fixed Documents folder and the file's name only, so the
        // local folder path is not part of it.
        Amplify.Storage.uploadFile(
            phoneNumber + "/" + "Documents" + "/" + file.getName(),
            file,
            StorageUploadFileOptions.defaultInstance(),
            { progress: StorageTransferProgress ->
                Log.d(TAG, "Fraction completed: ${progress.fractionCompleted}")
                Log.d(TAG, "Total Size: ${progress.totalBytes}")
                Log.d(TAG, "Current Size: ${progress.currentBytes}")

                // Progress callbacks post their view updates to the UI thread.
                runOnUiThread() {
                    //total size
                    textViewTotalSize.text = FileService().formatSize(progress.totalBytes)
                        .toString()
                    //current size
                    textViewUploadSize.text = FileService().formatSize(
                        progress.currentBytes
                    )

                    //progress percentage +CircleProgressBar
                    val completed: Double = progress.fractionCompleted * 100
                    // fractionCompleted runs from 0 to 1, so it is scaled to a percentage. '#.##'
                    // keeps at most two decimals and drops trailing zeros: 0.45678 becomes the
                    // text 45.68 % and the value 45 on the circle, since toInt truncates.
                    val df = DecimalFormat("#.##")

                    println(df.format(completed))

                    textViewProgressPercentage.text = df.format(completed) + " " + "%"

                    circleProgressBar.setProgress(completed.toInt())
                }


            },
            { result: StorageUploadFileResult ->

                Log.d(TAG, "Successfully uploaded: ${result.key}")
                // Counts successes. tempUpload is the 1-based number of the next item, captured
                // before posting so the UI shows the value from this moment.
                itemsUpload += 1

                val tempUpload = itemsUpload + 1
                runOnUiThread() {
                    textViewUploadingItems.text = tempUpload.toString()
                }

                uploadDataRecursively(documentModels)


            },
            { error: StorageException ->
                Log.d(TAG, "Upload failed", error)

                // A failed file does not stop the batch: the next upload starts from here, and
                // only then is the failure counted and shown.
                uploadDataRecursively(documentModels)

                itemsFailed += 1

                runOnUiThread() {
                    textViewFailedItems.text = (itemsFailed).toString()
                }

            }
        )

    }


    /**
     * Starts every upload at once instead of one by one. count tracks successes, and completion
     * runs only when count reaches totalSelectedItems. If any file fails, for example 4 selected
     * with 3 succeeding, count stops at 3, the dialog stays open and updateDynamoDB is not called.
     */
    private fun uploadFileToS3(documentModels: ArrayList<DocumentModel>) {
        var count = 0
        var file: File? = null
        textViewTotalItems.text = totalSelectedItems.toString()


        // This local shadows the itemsFailed field, so failures counted here reach neither the
        // field nor the dialog.
        var itemsFailed = 0

        for (i in documentModels) {
            Log.d(TAG, "Document is " + i.getDocumnetPath())
            file = File(i.getDocumnetPath())
            Amplify.Storage.uploadFile(
                phoneNumber + "/" + "Documents" + "/" + file.getName(),
                file,
                {
                    count += 1
                    Log.d(TAG, "Successfully uploaded: ${it.key}")
                    textViewUploadingItems.text = count.toString()

                    if (totalSelectedItems == count) {
                        Log.d(TAG, "All Items Uploaded ")
                        runOnUiThread {
                            updateDynamoDB()
                            progressDialogUpload.dismiss()
                        }


                    } else {
                        Log.d(TAG, "Items Uploading")
                    }
                },
                {
                    Log.d(TAG, "Upload failed", it)
                    itemsFailed += 1


                }
            )
        }

    }

    /**
     * Asks the S3 service for the space used under phoneNumber. When the size string arrives, it
     * adds a DynamoDB row with the user name, that size, phoneNumber and fixed values for the
     * other fields. It needs onlyS3StorageService to have been set by the credential callback.
     */
    private fun updateDynamoDB() {
        val userName = SharedPreferenceManager(this).getUserName()


        onlyS3StorageService.getTotalSpaceByPhoneNumber(
            phoneNumber,
            object : S3TotalSizeListener {
                override fun onSizeReceived(totalSpaceUsed: String) {

                    Log.d(TAG, "Total Space is " + totalSpaceUsed)
                    //Add An Entry To DynamoDb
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
     * Runs on a worker thread. It wraps each file from findFiles in an unchecked DocumentModel
     * tagged with fileType, then hands the list to addDatatoAdapter. Models are appended to
     * documentModels without clearing it. An exception is only printed; the adapter then stays
     * unset, so select-all does nothing and the loader is not hidden.
     */
    private fun loadDocuments() {


        try {
            allDocumentPaths = findFiles()

            Log.d(TAG, "All Document Paths " + allDocumentPaths.size)

            for (i in allDocumentPaths.indices) {
                Log.d(TAG, "Document is " + allDocumentPaths[i])
                Log.d(TAG, "Document is " + allDocumentPaths[i].absolutePath)

                val documentModel =
                    DocumentModel()

                val path = allDocumentPaths[i].absolutePath


                documentModel.setDocumnetPath(path)
                documentModel.setChecked(false)
                documentModel.setFile(allDocumentPaths[i])
                documentModel.setFileType(fileType)
                documentModels.add(documentModel)


            }

            // Called after the loop so the adapter receives the full list in one go.
            addDatatoAdapter(documentModels)


        } catch (e: Exception) {
            e.printStackTrace()
        }
    }


    /**
     * Attaches the adapter inside runOnUiThread, because the caller is the worker thread and views
     * may only be touched on the UI thread; the parameter holds the DocumentModel list.
     */
    private fun addDatatoAdapter(allDocumentPaths: ArrayList<DocumentModel>) {
        runOnUiThread {
            findViewById<RecyclerView>(R.id.recyclerViewDocumentActivity).adapter =
                DocumentActivityAdapter(this@DocumentActivity,
                    allDocumentPaths,
                    object : DocumentActivityAdapterListener {
                        // A value above zero from the adapter shows the upload button; zero or
                        // less hides it.
                        override fun onSelectionStarted(item: Int) {
                            if (item > 0) {
                                findViewById<Button>(R.id.buttonUpload).visibility = View.VISIBLE

                            } else {
                                findViewById<Button>(R.id.buttonUpload).visibility = View.GONE
                            }
                        }

                        override fun onItemClick() {
                            Log.d(TAG, "onItemClick Called")
                        }

                    })



            // An empty model list shows the no-data text; in either case the loader is hidden
            // below.
            if (allDocumentPaths.isEmpty()) {
                findViewById<TextView>(R.id.textViewNoDataFound).visibility = View.VISIBLE


            } else {
                Log.d(TAG, "Data Found")
            }



            findViewById<AVLoadingIndicatorView>(R.id.avLoadingIndicatorViewDocumentActivity).visibility =
                View.GONE
        }


    }

    /**
     * Receivers are registered only while the screen is started and removed in onStop, so
     * broadcasts sent while it is stopped are not seen here.
     */
    override fun onStart() {
        super.onStart()
        registerStatusReceiver()
        registerProgressReceiver()


    }

    /**
     * A missing status extra counts as false. On a true status, items goes into the service's
     * static list, and a data broadcast carrying uploadType follows.
     */
    private fun registerStatusReceiver() {
        broadcastReceiverStatus = object : BroadcastReceiver() {
            override fun onReceive(context: Context, intent: Intent) {
                val status =
                    intent.getBooleanExtra("com.app.test.backupp.serviceStatus.status", false)
                Log.d(TAG, "Status is " + status)



                if (status) {
                    // items must already be set by the upload tap; being lateinit, it throws
                    // otherwise.
                    UploadBackgroundService.documentModelArrayList = items

                    val intent = Intent("com.app.test.backupp.data")
                    val bundle = Bundle()
                    // The data type tells the service which list it has been given.
                    bundle.putString("com.app.test.backupp.data.type", uploadType)
                    intent.putExtras(bundle)
                    sendBroadcast(intent)

                }


            }

        }

        // RECEIVER_NOT_EXPORTED keeps broadcasts from other apps out of this receiver.
        ContextCompat.registerReceiver(
            this,
            broadcastReceiverStatus,
            IntentFilter("com.app.test.backupp.serviceStatus"),
            ContextCompat.RECEIVER_NOT_EXPORTED
        )
    }

    /**
     * Copies each progress broadcast into a ProgressEvents and passes it straight to
     * getProgressService, the same method the event bus calls; missing extras read as 0.
     */
    private fun registerProgressReceiver() {
        broadcastReceiverProgress = object : BroadcastReceiver() {
            override fun onReceive(context: Context, intent: Intent) {
                val totalItems =
                    intent.getIntExtra("com.app.test.backupp.progress.totalItems", 0)
                val uploadingItem =
                    intent.getIntExtra("com.app.test.backupp.progress.uploadingItem", 0)
                val totalBytes = intent.getLongExtra("com.app.test.backupp.progress.totalBytes", 0)
                val currentBytes =
                    intent.getLongExtra("com.app.test.backupp.progress.currentBytes", 0)
                val fractionCompleted =
                    intent.getDoubleExtra("com.app.test.backupp.progress.fractionCompleted", 0.0)
                val totalCompleted =
                    intent.getIntExtra("com.app.test.backupp.progress.totalCompleted", 0)
                val totalFailed =
                    intent.getIntExtra("com.app.test.backupp.progress.failedItems", 0)





                Log.d(TAG, "TotalItems is " + totalItems)
                Log.d(TAG, "UploadingItem is " + uploadingItem)
                Log.d(TAG, "TotalBytes is " + totalBytes)
                Log.d(TAG, "CurrentBytes is " + currentBytes)
                Log.d(TAG, "FractionCompleted is " + fractionCompleted)
                Log.d(TAG, "TotalCompleted is " + totalCompleted)
                Log.d(TAG, "FailedItems is " + totalFailed)



                val progressEvents = ProgressEvents()
                progressEvents.setTotalItems(totalItems)
                progressEvents.setUploadingItem(uploadingItem)
                progressEvents.setTotalBytes(totalBytes)
                progressEvents.setCurrentBytes(currentBytes)
                progressEvents.setFractionCompleted(fractionCompleted)
                progressEvents.setTotalCompleted(totalCompleted)
                progressEvents.setTotalFailed(totalFailed)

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
     * Unregistering a receiver that is not registered throws IllegalArgumentException; the catch
     * keeps onStop from crashing in that case.
     */
    override fun onStop() {
        super.onStop()
        Log.d(TAG, "onStop Called")
        try {
            if (broadcastReceiverStatus != null) {
                unregisterReceiver(broadcastReceiverStatus)
            }
            // onStart registers the progress receiver again.
            if (broadcastReceiverProgress != null) {
                unregisterReceiver(broadcastReceiverProgress)
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }


    /**
     * Event-bus route for the same handoff as the status receiver: on a start status it posts the
     * selected items as a ServiceEvents marked with the document type. items must already be set.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    fun getServiceStatus(eventStatus: EventStatus) {
        Log.d(TAG, "Event Status is " + eventStatus.getServiceStatus())
        if (eventStatus.getServiceStatus() == EventStatus.ServiceStatus.start) {
            val serviceEvents = ServiceEvents()
            serviceEvents.setDocumentModelArrayList(items)
            serviceEvents.setType(ServiceEvents.uploadType.document)
            EventBus.getDefault().post(serviceEvents)
        }
    }

    /**
     * Draws one progress update into the upload dialog. When the reported uploading item has
     * passed the total, it switches to the completion dialog and updates DynamoDB. It is reached
     * from the progress receiver and from the event bus, and runs on the main thread either way.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    fun getProgressService(progressEvents: ProgressEvents) {
        Log.d(TAG, "Total Items are " + progressEvents.getTotalItems())
        Log.d(TAG, "Uploading Items are " + progressEvents.getUploadingItem())
        Log.d(TAG, "Total Size " + progressEvents.getTotalBytes())
        Log.d(TAG, "Current Size " + progressEvents.getCurrentBytes())
        Log.d(TAG, "Completed " + progressEvents.getFractionCompleted())


        //set values
        try {


            // If showUploadDialog has not run, these lateinit views throw, and the outer catch
            // only prints it, so the update is dropped.
            textViewTotalItems.text = progressEvents.getTotalItems().toString()
            textViewUploadingItems.text = progressEvents.getUploadingItem().toString()

            //total size
            textViewTotalSize.text = FileService().formatSize(progressEvents.getTotalBytes())
                .toString()
            //current size
            textViewUploadSize.text = FileService().formatSize(
                progressEvents.getCurrentBytes()
            )


            //progress percentage +CircleProgressBar

            val completed: Double = progressEvents.getFractionCompleted()
            // The fraction is shown as received, without scaling: 37.5 reads as 37.5 % and the
            // circle gets 37, since toInt truncates.
            val df = DecimalFormat("#.##")

            println(df.format(completed))

            textViewProgressPercentage.text = df.format(completed) + " " + "%"

            circleProgressBar.setProgress(completed.toInt())


            //upload completed
            if (progressEvents.getTotalItems() == progressEvents.getUploadingItem() - 1) {
                // Completion means the uploading item is one past the total; with 3 items it fires
                // when uploadingItem is 4, and every such broadcast runs this block again.
                Log.d(TAG, "All Items Uploaded")



                //show dialog upload complete
                try {
                    runOnUiThread() {
                        // A repeat completion only refreshes the texts. Failed is total minus
                        // completed, so 5 total with 4 completed gives 1.
                        if (progressDialogUploadComplete.isShowing) {
                            Log.d(TAG, "Already Showing")
                            textViewUploadCompleteTotalItems.text =
                                "Total Items " + progressEvents.getTotalCompleted()
                            textViewUploadCompleteFailedItems.text =
                                "Failed Items " + (progressEvents.getTotalItems() - progressEvents.getTotalCompleted())

                        } else {

                            // The progress dialog is closed before the completion dialog appears.
                            progressDialogUpload.dismiss()


                            showUploadCompleteDialog(
                                progressEvents.getTotalCompleted(),
                                progressEvents.getTotalItems() - progressEvents.getTotalCompleted()
                            )
                        }


                    }

                } catch (e: Exception) {
                    e.printStackTrace()
                }



                //update db
                try {
                    runOnUiThread(){
                        // updateDynamoDB runs on every completion broadcast, not only the first.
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
     * Looks up views inside the dialog built in onCreate and stores them in the fields that repeat
     * completion updates write to. It then fills in the counts and shows the circle at 100.
     */
    private fun showUploadCompleteDialog(totalCompleted: Int, totalFailed: Int) {
        textViewUploadCompleteTotalItems =
            progressDialogUploadComplete.findViewById<TextView>(R.id.textViewTotalItems)
        textViewUploadCompleteFailedItems =
            progressDialogUploadComplete.findViewById<TextView>(R.id.textViewFailedItems)


        val buttonUploadComplete =
            progressDialogUploadComplete.findViewById<Button>(R.id.buttonOkay)

        textViewUploadCompleteTotalItems.text = "Total Items " + totalCompleted
        textViewUploadCompleteFailedItems.text = "Failed Items " + totalFailed


        progressDialogUploadComplete.findViewById<CircleProgressBar>(R.id.circleProgressBarProgressDialogUploadCompleteLayout)
            .setProgress(100)


        Log.d(TAG, "Total Completed " + totalCompleted)
        Log.d(TAG, "Total Failed " + totalFailed)


        // Okay closes the dialog and the screen together.
        buttonUploadComplete.setOnClickListener {
            progressDialogUploadComplete.dismiss()
            finish()
        }
        // A failure to show the dialog is only printed.
        try {
            progressDialogUploadComplete.show()
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }


}
