/*
 * Shows the user's cloud backup categories in a two-column grid along with their storage use, and
 * downloads a chosen category to the device while progress dialogs are shown. At startup it gets
 * credentials from TokenService. Only after they arrive does it build OnlyS3StorageService and
 * load the profile and the category listing. Tapping a category opens a progress dialog and asks
 * the storage service for the folder's objects; that listing goes to DownloadBackgroundService,
 * which is started in the foreground on Android O and later. Broadcasts from the service then
 * drive the activity: a status broadcast hands over the listing and starts the work, and progress
 * broadcasts update the dialog until the counts show that every item is done, when a completion
 * dialog leads to DownloadShowActivity. Amplify-based routines also download or remove a list of
 * storage items one at a time, with each callback starting the next.
 */
package com.app.backup.backup.Activities

import android.app.Dialog
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.graphics.Color
import android.graphics.PorterDuff
import android.graphics.drawable.ColorDrawable
import android.os.Build
import android.os.Bundle
import android.os.Environment
import android.util.Log
import android.view.View
import android.view.Window
import android.webkit.MimeTypeMap
import android.widget.Button
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.RelativeLayout
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat
import androidx.core.content.FileProvider
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.amazonaws.auth.CognitoCachingCredentialsProvider
import com.amazonaws.services.s3.model.S3ObjectSummary
import com.amplifyframework.core.Amplify
import com.amplifyframework.datastore.generated.model.BackupAppUserInfo
import com.amplifyframework.datastore.generated.model.Todo
import com.amplifyframework.storage.StorageException
import com.amplifyframework.storage.StorageItem
import com.amplifyframework.storage.options.StorageDownloadFileOptions
import com.amplifyframework.storage.result.StorageDownloadFileResult
import com.amplifyframework.storage.result.StorageListResult
import com.amplifyframework.storage.result.StorageRemoveResult
import com.amplifyframework.storage.result.StorageTransferProgress
import com.app.backup.backup.Adapters.BackupActivityAdapter
import com.app.backup.backup.Interfaces.AmazonCredentialProviderListener
import com.app.backup.backup.Interfaces.BackupActivityAdapterListener
import com.app.backup.backup.Interfaces.FolderItemListener
import com.app.backup.backup.Interfaces.GetDataListener
import com.app.backup.backup.Interfaces.S3AllDataListener
import com.app.backup.backup.Models.BackupActivityModel
import com.app.backup.backup.Models.ContactModel.ContactModel
import com.app.backup.backup.R
import com.app.backup.backup.Services.DownloadBackgroundService
import com.app.backup.backup.Services.DynamoDBService
import com.app.backup.backup.Services.FileService
import com.app.backup.backup.Services.KMSService
import com.app.backup.backup.Services.OnlyS3StorageService
import com.app.backup.backup.Services.SharedPreferenceManager
import com.app.backup.backup.Services.TokenService
import com.app.backup.backup.event.DownloadServiceEvents
import com.app.backup.backup.event.EventStatus
import com.app.backup.backup.event.ProgressEvents
import com.dinuscxj.progressbar.CircleProgressBar
import com.google.gson.Gson
import com.wang.avi.AVLoadingIndicatorView

import java.io.File
import java.text.DecimalFormat
import java.util.ArrayList

import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode

/**
 * Holds one download session's UI state in mutable fields shared by listener callbacks, broadcast
 * receivers and the one-at-a-time download chain. Most view fields are lateinit and are valid only
 * after the dialog that owns them has been set up.
 */
class BackupActivity : AppCompatActivity() {
    /**
     * Assigned only inside the credential callback in onCreate. getData and downloadFiles both
     * dereference it, so they can run only after credentials have arrived.
     */
    internal lateinit var onlyS3StorageService: OnlyS3StorageService
    /**
     * Wrapped in a DownloadServiceEvents and forwarded to the service by getServiceStatus.
     */
    lateinit var storageItemList: List<StorageItem>

    /**
     * These progress views belong to progressDialogDownload and are rebound by every
     * showDownloadDialog call, so updates always reach the most recently created dialog.
     */
    lateinit var circleProgressBar: CircleProgressBar
    lateinit var textViewUploadingItems: TextView
    lateinit var textViewTotalItems: TextView
    lateinit var textViewFailedItems: TextView

    lateinit var textViewUploadSize: TextView
    lateinit var textViewTotalSize: TextView
    lateinit var textViewProgressPercentage: TextView

    /**
     * Bound from progressDialogDownloadComplete in showDownloadCompleteDialog. getProgressService
     * writes to them only when that dialog is already showing, and by then they are bound.
     */
    lateinit var textViewDownloadCompleteTotalItems: TextView
    lateinit var textViewDownloadCompleteFailedItems: TextView
    lateinit var circleProgressBarProgressDialogDownloadCompleteLayout: CircleProgressBar

    /**
     * Recreated on each category tap. It is dismissed when the folder is empty, when the progress
     * counts show completion, or when the download chain ends.
     */
    private lateinit var progressDialogDownload: Dialog

    /**
     * itemsUpload counts successful downloads and itemsFailed counts failed ones in the
     * downloadFileFromS3 chain. The current-item label shows itemsUpload + 1, a 1-based ordinal.
     */
    var itemsUpload = 0
    var itemsFailed = 0

    /**
     * Size of the list being deleted, refreshed on each step of deleteDataRecursivelyFromS3.
     */
    var deteleTotalItems = 0

    /**
     * Local target of the most recent download. When the chain ends, the Contacts branch opens
     * this file, so at that point it is the last item's file.
     */
    lateinit var fullFileName: File

    var TAG: String? = "BackupActivity"
    lateinit var tokenService: TokenService

    /**
     * Read from SharedPreferenceManager in onCreate. It is the first segment of every remote key
     * that is built, the folder prefix for listings, and the lookup id for profile data.
     */
    var phoneNumber = ""
    internal lateinit var kmsService: KMSService

    /**
     * Profile strings with a three-character unit suffix, which getProfileData cuts off before
     * parsing; for example, "2048 KB" becomes "2048".
     */
    var totalSpace = ""
    var spaceUsed = ""

    /**
     * Backing list of the grid adapter. The adapter holds this same reference, so getData appends
     * to it in place and then calls notifyDataSetChanged.
     */
    internal var allBackupActivityModels = ArrayList<BackupActivityModel>()

    /**
     * Kept so onStop can unregister the status receiver. Both receivers are created anew on every
     * onStart.
     */
    private var broadcastReceiverStatus: BroadcastReceiver? = null
    private var broadcastReceiverProgress: BroadcastReceiver? = null
    /**
     * Listing received from downloadFolderFromS3. The status receiver copies it into
     * DownloadBackgroundService, so it must be assigned before the service reports that it is
     * running.
     */
    lateinit var s3ObjectSummaryArrayList: List<S3ObjectSummary>

    var totalItems = 0
    var totalSelectedItems = 0
    /**
     * Both indices start at -1 because the recursive routines increment before indexing, which
     * makes the first processed item index 0.
     */
    var deleteCurrentItem = -1
    var currentItem = -1
    private lateinit var progressDialogDownloadComplete: Dialog
    /**
     * Name of the tapped category. It decides whether the finished chain opens a contacts file,
     * and it is passed on to DownloadShowActivity.
     */
    var selectedType = ""

    var filePath = ""

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_backup)

        if (supportActionBar != null) supportActionBar!!.hide()

        // Read before anything else so that every key and lookup built later has the phone number.
        phoneNumber = SharedPreferenceManager(this@BackupActivity).getPhoneNumber()

        findViewById<ProgressBar>(R.id.progressBarBackupActivity).progressDrawable.setColorFilter(
                Color.WHITE,
                PorterDuff.Mode.SRC_IN
        )

        findViewById<RecyclerView>(R.id.recyclerViewBackupActivity).layoutManager =
                GridLayoutManager(this@BackupActivity, 2)
        // The click handler runs in a set order: selectedType is set and the dialog is created
        // before downloadFiles runs, because downloadFiles' callbacks dismiss
        // progressDialogDownload and the completion flow reads selectedType.
        findViewById<RecyclerView>(R.id.recyclerViewBackupActivity).adapter =
                BackupActivityAdapter(this@BackupActivity, allBackupActivityModels, object : BackupActivityAdapterListener {
                    override fun onItemClick(backupActivityModel: BackupActivityModel) {
                        Log.d(TAG, "BackupActivityModel is " + backupActivityModel.name)

                        selectedType = backupActivityModel.name

                        showDownloadDialog(backupActivityModel.name)
                        downloadFiles(backupActivityModel.name)

                    }

                })


        findViewById<ImageView>(R.id.imageViewBackArrow).setOnClickListener {
            finish()
        }


        // Credentials arrive asynchronously. The storage service and both data loads start only
        // from this callback, so the grid stays empty behind the loading indicator until then.
        tokenService = TokenService(this@BackupActivity)
        tokenService.getFireBaseToken(object : AmazonCredentialProviderListener {
            override fun onAmazonCredentialProviderReceived(credentialsProvider: CognitoCachingCredentialsProvider) {
                Log.d(TAG, "Credential Provider Received " + credentialsProvider)

                onlyS3StorageService = OnlyS3StorageService(
                        this@BackupActivity,
                        credentialsProvider
                )

                getProfileData()
                getData()
            }

        })


        // The loading indicator stays visible and the retry text stays hidden until getData
        // reports success or error.
        findViewById<AVLoadingIndicatorView>(R.id.avLoadingIndicatorViewBackupActivity).visibility =
                View.VISIBLE
        findViewById<TextView>(R.id.textViewTryAgain).visibility =
                View.GONE


        // The completion dialog is built once here and reused. showDownloadCompleteDialog binds
        // its views and shows it.
        progressDialogDownloadComplete = Dialog(this@BackupActivity)
        progressDialogDownloadComplete.requestWindowFeature(Window.FEATURE_NO_TITLE)
        progressDialogDownloadComplete.window!!.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
        progressDialogDownloadComplete.setCancelable(false)
        progressDialogDownloadComplete.setContentView(R.layout.progressdialogdownloadcompletelayout)


    }


    /**
     * Copies the name and count of each received model into allBackupActivityModels, then
     * refreshes the grid. On error it only hides the loader and shows the try-again text, leaving
     * any existing entries in place.
     */
    private fun getData() {
        onlyS3StorageService.getAllDataByPhoneNumber(
                phoneNumber,
                object : S3AllDataListener {
                    override fun onDataReceived(backupActivityModels: ArrayList<BackupActivityModel>) {
                        Log.d(TAG, "onDataReceived Called " + backupActivityModels.size)

                        for (i in 0 until backupActivityModels.size) {
                            allBackupActivityModels.add(
                                    BackupActivityModel(
                                            backupActivityModels[i].name,
                                            backupActivityModels[i].totalItems
                                    )
                            )
                        }

                        // View changes are posted with runOnUiThread because the storage service
                        // decides which thread runs the callback.
                        runOnUiThread {
                            findViewById<RecyclerView>(R.id.recyclerViewBackupActivity).adapter!!.notifyDataSetChanged()
                            findViewById<AVLoadingIndicatorView>(R.id.avLoadingIndicatorViewBackupActivity).visibility =
                                    View.GONE
                        }

                    }

                    override fun onDataError(e: Exception) {
                        Log.d(TAG, "onDataError Called " + e)

                        runOnUiThread {
                            findViewById<RecyclerView>(R.id.recyclerViewBackupActivity).adapter!!.notifyDataSetChanged()
                            findViewById<AVLoadingIndicatorView>(R.id.avLoadingIndicatorViewBackupActivity).visibility =
                                    View.GONE
                            findViewById<TextView>(R.id.textViewTryAgain).visibility =
                                    View.VISIBLE
                        }


                    }
                })
    }

    /**
     * Builds a fresh dialog that cannot be cancelled, has no title and has a transparent window.
     * It rebinds every progress view field to this dialog, so later progress updates target it.
     * The size row is made visible because downloads report byte counts.
     */
    private fun showDownloadDialog(name: String) {
        progressDialogDownload = Dialog(this@BackupActivity)
        progressDialogDownload.requestWindowFeature(Window.FEATURE_NO_TITLE)
        progressDialogDownload.window!!.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
        progressDialogDownload.setCancelable(false)
        progressDialogDownload.setContentView(R.layout.progressdialoguploadlayout)

        val textViewUploadItem =
                progressDialogDownload.findViewById<TextView>(R.id.textViewUploadingPictures)
        val progressBar =
                progressDialogDownload.findViewById<ProgressBar>(R.id.progressBarUploading)


        circleProgressBar =
                progressDialogDownload.findViewById<CircleProgressBar>(R.id.circleProgressBar)


        textViewUploadingItems =
                progressDialogDownload.findViewById<TextView>(R.id.textViewUploadingItems)
        textViewTotalItems = progressDialogDownload.findViewById<TextView>(R.id.textViewTotalItems)
        textViewFailedItems = progressDialogDownload.findViewById<TextView>(R.id.textViewFailedItems)


        val relativeLayoutSize =
                progressDialogDownload.findViewById<RelativeLayout>(R.id.relativeLayoutSize)


        textViewUploadSize =
                progressDialogDownload.findViewById<TextView>(R.id.textViewUploadSize)
        textViewTotalSize =
                progressDialogDownload.findViewById<TextView>(R.id.textViewTotalSize)
        textViewProgressPercentage =
                progressDialogDownload.findViewById<TextView>(R.id.textViewProgressPercentage)


        relativeLayoutSize.visibility = View.VISIBLE

        progressBar.indeterminateDrawable.setColorFilter(
                ContextCompat.getColor(this, R.color.progessDialogColor),
                PorterDuff.Mode.SRC_IN
        )
        textViewUploadItem.text = "Downloading " + name
        // Any exception from show() is printed and swallowed. The dialog then stays hidden while
        // the download still goes ahead.
        try {
            progressDialogDownload.show()
        } catch (e: Exception) {
            e.printStackTrace()
        }

    }


    /**
     * Fetches the user's record from DynamoDBService and shows space used against total space on
     * the progress bar and two labels. The listener has overloads for two record types that parse
     * the values the same way, except that only the BackupAppUserInfo path converts KB.
     */
    private fun getProfileData() {
        DynamoDBService().getData(phoneNumber, object : GetDataListener {
            override fun onDataRecived(data: BackupAppUserInfo) {

                Log.d(TAG, "Name is " + data.name)
                Log.d(TAG, "PhoneNumber is " + data.id)
                Log.d(TAG, "Total Space is " + data.totalSpace)
                Log.d(TAG, "Space Used is " + data.spaceUsed)

                runOnUiThread {
                    try {


                        totalSpace = data.totalSpace
                        spaceUsed = data.spaceUsed

                        // The unit is read here, before the suffix is stripped below; once it is
                        // stripped it is lost.
                        val lastTwo = getLastTwo(spaceUsed)

                        Log.d(TAG, "Size is " + lastTwo)

                        // drop the trailing unit suffix, keeping only the number
                        totalSpace = totalSpace.substring(0, totalSpace.length - 3)
                        spaceUsed = spaceUsed.substring(0, spaceUsed.length - 3)



                        Log.d(TAG, "Total Space is " + totalSpace)
                        Log.d(TAG, "Space Used is " + spaceUsed)


                        var spacedUsedMB = 0.toDouble()

                        // Worked example: "2048 KB" gives lastTwo "KB" and the number 2048, so
                        // spacedUsedMB = 2048 / 1024 = 2.0. Any other suffix is taken to be MB
                        // already.
                        if (lastTwo.equals("KB", false)) {
                            Log.d(TAG, "KB Found")
                            spacedUsedMB = spaceUsed.toDouble() / 1024
                            Log.d(TAG, "SpacedUsedMB " + spacedUsedMB)
                        } else
                            spacedUsedMB = spaceUsed.toDouble()


                        // The bar range is in whole MB: max comes from the total and progress from
                        // the used space, both truncated toward zero by toInt().
                        findViewById<ProgressBar>(R.id.progressBarBackupActivity).max =
                                totalSpace.toDouble().toInt()
                        findViewById<ProgressBar>(R.id.progressBarBackupActivity).progress =
                                spacedUsedMB.toInt()

                        // Dividing by 1000 turns MB into the GB label. With "#.##", 1536 MB shows
                        // as 1.54 and 2.0 MB shows as 0 because 0.002 rounds away.
                        val format = DecimalFormat("#.##")

                        findViewById<TextView>(R.id.textViewUsedGbs).text =
                                "Used :  " + format.format((spacedUsedMB / 1000)) + " GB"
                        // The total uses plain Double concatenation with no rounding pattern, so
                        // 5000 shows as "5.0 GB".
                        findViewById<TextView>(R.id.textViewTotalGbs).text =
                                "Free :  " + totalSpace.toDouble() / 1000 + " GB"


                    } catch (E: Exception) {
                        // Parsing failures are printed, and the bar and labels keep their earlier
                        // values. Examples are a value shorter than three characters, which gives
                        // a negative substring end, or a remainder that is not numeric.
                        E.printStackTrace()
                    }

                }


            }

            override fun onDataRecived(data: Todo) {

                Log.d(TAG, "Name is " + data.name)
                Log.d(TAG, "PhoneNumber is " + data.id)
                Log.d(TAG, "Total Space is " + data.totalSpace)
                Log.d(TAG, "Space Used is " + data.spaceUsed)

                runOnUiThread {

                    totalSpace = data.totalSpace
                    spaceUsed = data.spaceUsed

                    totalSpace = totalSpace.substring(0, totalSpace.length - 3)
                    spaceUsed = spaceUsed.substring(0, spaceUsed.length - 3)


                    Log.d(TAG, "Total Space is " + totalSpace)
                    Log.d(TAG, "Space Used is " + spaceUsed)



                    findViewById<ProgressBar>(R.id.progressBarBackupActivity).max =
                            totalSpace.toDouble().toInt()
                    findViewById<ProgressBar>(R.id.progressBarBackupActivity).progress =
                            spaceUsed.toDouble().toInt()



                    findViewById<TextView>(R.id.textViewUsedGbs).text =
                            "Used :  " + spaceUsed.toDouble() / 1000 + " GB"
                    findViewById<TextView>(R.id.textViewTotalGbs).text =
                            "Free :  " + totalSpace.toDouble() / 1000 + " GB"


                }
            }

            // On error the bar and labels keep their layout defaults.
            override fun onDataError() {

            }

        })

    }


    /**
     * Returns the last two characters when the string is longer than three, so "2048 KB" gives
     * "KB". A string of three or fewer characters is returned whole, so "MB" stays "MB".
     */
    fun getLastTwo(myString: String): String? {
        var myString = myString
        if (myString.length > 3) myString = myString.substring(myString.length - 2)
        return myString
    }


    /**
     * Parses a JSON array of ContactModel with Gson and only logs its size. Malformed input is
     * caught and printed. A null response makes fromJson return null, and reading size then throws
     * into the same catch.
     */
    private fun parseJson(response: String?) {
        try {
            val gson = Gson()
            val contactListModel =
                    gson.fromJson(response, Array<ContactModel>::class.java)

            Log.d(TAG, "Contact Json Size is " + contactListModel.size)
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    /**
     * Asks the storage service for the objects under phoneNumber/name. Only
     * totalItemsArrayListS3ObjectSummary acts: it stores the listing and starts
     * DownloadBackgroundService, while the other two list callbacks only log. After that, the
     * transfer is driven by the service's broadcasts, which registerStatusReceiver and
     * registerProgressReceiver handle.
     */
    private fun downloadFiles(name: String) {
        onlyS3StorageService.downloadFolderFromS3(
                phoneNumber,
                name,
                object : FolderItemListener {

                    // An empty folder closes the progress dialog that was created just before this
                    // call and tells the user that no data was found.
                    override fun onItemNotFound() {
                        runOnUiThread {
                            progressDialogDownload.dismiss()
                            Toast.makeText(this@BackupActivity, "No Data Found", Toast.LENGTH_SHORT).show()
                        }
                    }

                    override fun totalItems(result: StorageListResult) {
                        Log.d(TAG, "totalItems Called " + result)
                    }

                    override fun totalItemsArrayList(result: ArrayList<StorageItem>) {
                        Log.d(TAG, "totalItemsArrayList Called " + result)
                    }

                    override fun totalItemsArrayListS3ObjectSummary(result: ArrayList<S3ObjectSummary>) {
                        Log.d(TAG, "totalItemsArrayListS3ObjectSummary Called " + result)
                        Log.d(TAG, "Total Items " + result.size)


                        // Stored before the service starts so that it is ready when the service's
                        // status broadcast arrives and registerStatusReceiver forwards it.
                        s3ObjectSummaryArrayList = result

                        // From Android O, a service started while the app is in the background
                        // must be started with startForegroundService and must then promote itself
                        // with startForeground. Older versions use plain startService.
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                            val myService = Intent(
                                    this@BackupActivity,
                                    DownloadBackgroundService::class.java
                            )
                            ContextCompat.startForegroundService(this@BackupActivity, myService)
                        } else {
                            startService(
                                    Intent(
                                            this@BackupActivity,
                                            DownloadBackgroundService::class.java
                                    )
                            )

                        }


                    }

                })
    }


    /**
     * Receivers are registered each time the activity becomes visible, so service broadcasts reach
     * it between onStart and onStop.
     */
    override fun onStart() {
        super.onStart()

        registerStatusReceiver()
        registerProgressReceiver()
    }

    /**
     * Listens for the service's status action. A true status means the service is up, so the
     * listing is handed over through the service's static field, and a data broadcast tells the
     * service to begin. That broadcast always carries type "photo", whatever selectedType is.
     */
    private fun registerStatusReceiver() {
        broadcastReceiverStatus = object : BroadcastReceiver() {
            override fun onReceive(context: Context, intent: Intent) {


                // A missing extra reads as false, and nothing happens.
                val status = intent.getBooleanExtra(
                        "com.app.test.backupp.serviceStatus.status",
                        false
                )


                Log.d(TAG, "Status is " + status)


                if (status) {
                    // hand the listing to the running service, then ask it to start
                    DownloadBackgroundService.s3ObjectSummaryArrayList = s3ObjectSummaryArrayList


                    // This new intent shadows the receiver's intent parameter inside this block.
                    val intent = Intent("com.app.test.backupp.data")


                    val b =
                            Bundle()
                    b.putString("com.app.test.backupp.data.type", "photo")
                    intent.putExtras(b)


                    sendBroadcast(intent)


                }

            }
        }
        registerReceiver(
                broadcastReceiverStatus,
                IntentFilter("com.app.test.backupp.serviceStatus")
        )
    }


    /**
     * Turns each progress broadcast into a ProgressEvents and calls getProgressService directly. A
     * receiver registered without a handler runs onReceive on the main thread, so the dialog
     * update happens there without going through EventBus.
     */
    private fun registerProgressReceiver() {
        broadcastReceiverProgress = object : BroadcastReceiver() {
            override fun onReceive(context: Context, intent: Intent) {


                // Every extra falls back to 0 when it is absent, so a bare broadcast shows zero
                // counts and sizes.
                val totalItems = intent.getIntExtra(
                        "com.app.test.backupp.progress.totalItems",
                        0
                )


                val uploadingItem = intent.getIntExtra(
                        "com.app.test.backupp.progress.uploadingItem",
                        0
                )

                val totalBytes = intent.getLongExtra(
                        "com.app.test.backupp.progress.totalBytes",
                        0L
                )

                val currentBytes = intent.getLongExtra(
                        "com.app.test.backupp.progress.currentBytes",
                        0L
                )

                val fractionCompleted = intent.getDoubleExtra(
                        "com.app.test.backupp.progress.fractionCompleted",
                        0.0
                )

                val totalCompleted = intent.getIntExtra(
                        "com.app.test.backupp.progress.totalCompleted",
                        0
                )

                val failedItems = intent.getIntExtra(
                        "com.app.test.backupp.progress.failedItems",
                        0
                )





                Log.d(TAG, "TotalItems is " + totalItems)
                Log.d(TAG, "UploadingItem is " + uploadingItem)
                Log.d(TAG, "TotalBytes is " + totalBytes)
                Log.d(TAG, "CurrentBytes is " + currentBytes)
                Log.d(TAG, "FractionCompleted is " + fractionCompleted)
                Log.d(TAG, "TotalCompleted is " + totalCompleted)
                Log.d(TAG, "FailedItems is " + failedItems)





                val progressEvents =
                        ProgressEvents()
                progressEvents.setTotalItems(totalItems)
                progressEvents.setUploadingItem(uploadingItem)
                progressEvents.setTotalBytes(totalBytes)
                progressEvents.setCurrentBytes(currentBytes)
                progressEvents.setFractionCompleted(fractionCompleted)
                progressEvents.setTotalCompleted(totalCompleted)

                progressEvents.setTotalFailed(failedItems)

                // Called as a plain method, not posted to EventBus, so the update happens
                // immediately in onReceive.
                getProgressService(progressEvents)


            }
        }
        registerReceiver(
                broadcastReceiverProgress,
                IntentFilter("com.app.test.backupp.progress")
        )
    }


    /**
     * Unregisters the status receiver that onStart registered. The try/catch absorbs the
     * IllegalArgumentException Android throws for a receiver that is not registered.
     */
    override fun onStop() {
        super.onStop()

        Log.d(
                TAG,
                "onStop Called"
        )


        try {

            if (broadcastReceiverStatus != null)
                unregisterReceiver(broadcastReceiverStatus)

        } catch (e: Exception) {
            e.printStackTrace()
        }


    }

    override fun onResume() {
        super.onResume()
    }

    override fun onPause() {
        super.onPause()
    }

    /**
     * EventBus handler that runs on the main thread. When the posted status is start, it wraps
     * storageItemList in a DownloadServiceEvents and posts that on the default bus. It receives
     * events only while this object is registered with EventBus.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    fun getServiceStatus(eventStatus: EventStatus) {
        Log.d(TAG, "Event Status is " + eventStatus.serviceStatus)
        if (eventStatus.serviceStatus == EventStatus.ServiceStatus.start) {
            val downloadServiceEvents =
                    DownloadServiceEvents()
            downloadServiceEvents.storageItemList = storageItemList

            EventBus.getDefault().post(downloadServiceEvents)

        }
    }


    /**
     * Updates the progress dialog from one event and decides whether the download is complete.
     * fractionCompleted is shown as-is, so the sender supplies a percentage: 42.567 shows as
     * "42.57 %" and sets the circle to 42.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    fun getProgressService(progressEvents: ProgressEvents) {
        Log.d(TAG, "Total Items are " + progressEvents.totalItems)
        Log.d(TAG, "Uploading Items are " + progressEvents.uploadingItem)
        Log.d(TAG, "Total Size " + progressEvents.totalBytes)
        Log.d(TAG, "Current Size " + progressEvents.currentBytes)
        Log.d(TAG, "Completed " + progressEvents.fractionCompleted)
        Log.d(TAG, "TotalCompleted " + progressEvents.totalCompleted)
        Log.d(TAG, "TotalFailed " + progressEvents.totalFailed)

        try {
            textViewTotalItems.text = progressEvents.totalItems.toString()
            textViewUploadingItems.text = progressEvents.uploadingItem.toString()
            textViewTotalSize.text = FileService().formatSize(progressEvents.totalBytes)
            textViewUploadSize.text =
                    FileService().formatSize(progressEvents.currentBytes)
            val completed = progressEvents.fractionCompleted
            val format = DecimalFormat("#.##")
            println(format.format(completed))
            textViewProgressPercentage.text = format.format(completed).toString() + " %"
            circleProgressBar.progress = completed.toInt()

            // Completion test: with 10 total items this fires once uploadingItem reaches 11,
            // meaning the counter has moved past the last item.
            if (progressEvents.totalItems == progressEvents.uploadingItem - 1) {
                Log.d(
                        TAG,
                        "All Items Downloaded"
                )

                try {

                    // If the completion dialog is already showing, repeat events only refresh its
                    // counts. Otherwise the progress dialog is closed and the completion dialog is
                    // shown. Failed is total minus completed, so 10 - 8 gives 2.
                    runOnUiThread {
                        if (progressDialogDownloadComplete.isShowing) {
                            Log.d(
                                    TAG,
                                    "Already Showing"
                            )
                            textViewDownloadCompleteTotalItems.text =
                                    "Total Items " + progressEvents.totalCompleted
                            textViewDownloadCompleteFailedItems.text =
                                    "Failed Items " + (progressEvents.totalItems - progressEvents.totalCompleted)
                        } else {
                            progressDialogDownload.dismiss()
                            showDownloadCompleteDialog(
                                    progressEvents.totalCompleted,
                                    (progressEvents.totalItems - progressEvents.totalCompleted)
                            )
                        }
                    }

                } catch (e: Exception) {
                    e.printStackTrace()
                }


            }
        } catch (e: Exception) {
            // Exceptions are printed and the event is dropped. These include the lateinit access
            // error raised when no progress dialog has been opened, so the views are not bound.
            e.printStackTrace()
        }

    }

    /**
     * Binds the completion dialog's views, which getProgressService then reuses, fills the circle
     * to 100, writes both counts and shows the dialog. Okay closes it and opens
     * DownloadShowActivity with the chosen category in the "selectedType" extra.
     */
    private fun showDownloadCompleteDialog(totalCompleted: Int, totalFailed: Int) {


        textViewDownloadCompleteTotalItems =
                progressDialogDownloadComplete.findViewById<TextView>(R.id.textViewTotalItems)
        textViewDownloadCompleteFailedItems =
                progressDialogDownloadComplete.findViewById<TextView>(R.id.textViewFailedItems)
        circleProgressBarProgressDialogDownloadCompleteLayout =
                progressDialogDownloadComplete.findViewById<CircleProgressBar>(R.id.circleProgressBarProgressDialogDownloadCompleteLayout)
        circleProgressBarProgressDialogDownloadCompleteLayout.progress =
                100

        val buttonOkay =
                progressDialogDownloadComplete.findViewById<Button>(R.id.buttonOkay)

        textViewDownloadCompleteTotalItems.text =
                "Total Items " + totalCompleted
        textViewDownloadCompleteFailedItems.text =
                "Failed Items " + totalFailed

        Log.d(TAG, "Total Completed " + totalCompleted)
        Log.d(TAG, "Total Failed " + totalFailed)

        buttonOkay.setOnClickListener {
            progressDialogDownloadComplete.dismiss()

            startActivity(Intent(this@BackupActivity, DownloadShowActivity::class.java).putExtra("selectedType", selectedType))

        }

        try {
            progressDialogDownloadComplete.show()
        } catch (e: Exception) {
            e.printStackTrace()
        }


    }


    /**
     * Sequential driver. Each call moves currentItem forward and downloads that one item. The
     * success and failure callbacks in downloadFileFromS3 call back here on the UI thread, so
     * items download one at a time and a failure does not stop the chain. With 3 items, calls one
     * to three fetch indices 0 to 2, and the fourth call takes the finish branch.
     */
    private fun downloadDataRecursively(items: List<StorageItem>) {
        textViewUploadingItems.text =
                (itemsUpload + 1).toString()
        textViewTotalItems.text = items.size.toString()

        // totalItems is recomputed from the list on each call, so the same list must be passed in
        // every time.
        totalItems = items.size

        currentItem++
        if (totalItems > currentItem) {
            Log.d(TAG, "Downloading Item " + currentItem)
            val key = items[currentItem].key

            downloadFileFromS3(items, key)

        } else {
            Log.d(TAG, "All Items Downloaded")


            // For a Contacts category, the last downloaded file is offered to a viewer as a vCard.
            // FileProvider, with authority packageName + ".provider", supplies a content URI, and
            // the read-grant flag lets the receiving app open it.
            if (selectedType.contains("Contacts")) {
                Log.d(TAG, "File Path is " + fullFileName)

                val intent = Intent()
                intent.action = android.content.Intent.ACTION_VIEW

                val mime =
                        MimeTypeMap.getSingleton()
                val ext = "vcf"
                val type =
                        mime.getMimeTypeFromExtension(ext)

                val uri = FileProvider.getUriForFile(
                        this@BackupActivity,
                        applicationContext.packageName + ".provider",
                        fullFileName
                )
                intent.setDataAndType(
                        uri,
                        type
                )
                intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
                // startActivity throws ActivityNotFoundException when no installed app handles the
                // vCard type.
                startActivity(intent)
            }


            runOnUiThread {
                // Closing the progress dialog ends the chain. A new tap creates a fresh dialog.
                progressDialogDownload.dismiss()

            }


        }
    }


    /**
     * Removes items one at a time in the same way: deleteCurrentItem starts at -1, each call
     * removes the next key, and deleteDataFromS3 calls back here whether the remove succeeded or
     * failed. The chain ends silently once the index reaches the list size.
     */
    private fun deleteDataRecursivelyFromS3(items: List<StorageItem>) {


        deteleTotalItems = items.size

        deleteCurrentItem += 1
        if (deteleTotalItems > deleteCurrentItem) {

            Log.d(TAG, "Deleting Item " + currentItem)
            val key = items[deleteCurrentItem].key

            deleteDataFromS3(items, key)

        }
    }

    private fun deleteDataFromS3(items: List<StorageItem>, key: String) {

        // Both callbacks continue the chain, so a failed remove is logged and skipped.
        Amplify.Storage.remove(key,
                { result: StorageRemoveResult ->
                    Log.d(TAG, "Successfully removed: " + result.key)

                    deleteDataRecursivelyFromS3(items)

                }
        ) { error: StorageException ->
            Log.d(TAG, "Remove failure", error)


            deleteDataRecursivelyFromS3(items)

        }
    }

    /**
     * Splits the key into segments, so "p/Photos/a.jpg" gives the category "Photos" and the item
     * "a.jpg"; a key with fewer than three segments throws on indexing. Files go to
     * BackupAppData/<category>/<item> under external storage, and both folders are created first.
     * fullFileName records the target path.
     */
    private fun downloadFileFromS3(items: List<StorageItem>, key: String) {
        // key layout: <phoneNumber>/<category>/<file>
        val fullKey = key.toString().split("/").toTypedArray()

        Log.d(TAG, "FullKeyArray " + fullKey.size)

        val categoryName = fullKey[1]
        val itemName = fullKey[2]


        val file = File(Environment.getExternalStorageDirectory(), "BackupAppData")
        if (!file.exists()) file.mkdirs()
        val file1 = File(
                Environment.getExternalStorageDirectory(),
                "BackupAppData/$categoryName/"
        )
        if (!file1.exists()) file1.mkdirs()

        fullFileName = File(
                Environment.getExternalStorageDirectory(),
                "BackupAppData/" + categoryName + "/" + itemName
        )


        // The remote key is rebuilt from phoneNumber instead of reusing the first segment of the
        // listed key.
        Amplify.Storage.downloadFile(phoneNumber + "/" + categoryName + "/" + itemName,
                File(fullFileName.toString()), StorageDownloadFileOptions.defaultInstance(),
                { progress: StorageTransferProgress ->
                    Log.d(TAG, "Fraction completed: " + progress.fractionCompleted)
                    Log.d(TAG, "Total Size: " + progress.totalBytes)
                    Log.d(TAG, "Current Size: " + progress.currentBytes)


                    // View updates are posted to the UI thread. Here the fraction runs from 0 to 1
                    // and is multiplied by 100, so 0.4567 shows as "45.67 %" and sets the circle
                    // to 45.
                    runOnUiThread {
                        textViewTotalSize.text =
                                FileService().formatSize(progress.totalBytes)
                        textViewUploadSize.text =
                                FileService().formatSize(progress.currentBytes)
                        val completed = progress.fractionCompleted * 100
                        val format = DecimalFormat("#.##")
                        println(format.format(completed))
                        textViewProgressPercentage.text = format.format(completed).toString() + " %"
                        circleProgressBar.progress = completed.toInt()

                    }


                },
                { result: StorageDownloadFileResult ->
                    Log.d(TAG, "Successfully downloaded: " + result.file.name)

                    itemsUpload += 1
                    // tempUpload is the 1-based number of the next item, so after 2 successes it
                    // shows 3.
                    val tempUpload = itemsUpload + 1
                    runOnUiThread {
                        textViewUploadingItems.text = tempUpload.toString()
                    }


                    // The next step is posted to the UI thread because downloadDataRecursively
                    // writes to views directly.
                    runOnUiThread {

                        downloadDataRecursively(items)

                    }


                },
                { error: StorageException ->
                    Log.d(TAG, "Download Failure", error)


                    // A failure is counted and shown, and then the chain goes on to the next item
                    // just as it does after a success.
                    itemsFailed += 1
                    runOnUiThread {
                        textViewFailedItems.text = itemsFailed.toString()
                    }

                    runOnUiThread {

                        downloadDataRecursively(items)

                    }


                }
        )
    }


}
