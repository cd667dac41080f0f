/*
 * Lists image files found on device storage, lets the user tick some or all of them, and hands the
 * selection to UploadBackgroundService while showing upload progress. Scanning starts once storage
 * access is known to be granted, either right away or after the settings screen or permission
 * prompt returns, and runs on a worker thread before the adapter is filled. Uploading is a
 * handshake: the Upload button starts the service, the status receiver passes the selected items
 * and uploadType once the service reports it is running, and progress broadcasts feed
 * getProgressService, which updates the progress dialog and switches to the completion dialog at
 * the end. Both receivers exist only between onStart and onStop. A subclass can override
 * uploadType, isVideo and fileExtensions to reuse the same screen for another kind of file.
 */
package com.app.backup.backup.Activities

import android.Manifest
import android.app.Dialog
import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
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
import android.provider.MediaStore
import android.provider.Settings
import android.util.Log
import android.view.View
import android.view.Window
import android.widget.Button
import android.widget.ProgressBar
import android.widget.RelativeLayout
import android.widget.RemoteViews
import android.widget.TextView

import androidx.appcompat.app.AppCompatActivity
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.DividerItemDecoration
import androidx.recyclerview.widget.LinearLayoutManager

import com.amazonaws.auth.CognitoCachingCredentialsProvider
import com.amplifyframework.core.Amplify
import com.amplifyframework.storage.StorageException
import com.amplifyframework.storage.result.StorageListResult
import com.app.backup.backup.Adapters.PhotoActivityAdapter
import com.app.backup.backup.Interfaces.AmazonCredentialProviderListener
import com.app.backup.backup.Interfaces.PhotoRecoveryAdapterListener
import com.app.backup.backup.Interfaces.S3TotalSizeListener
import com.app.backup.backup.Models.PhotoModel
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

import java.io.File
import java.text.DecimalFormat

import kotlinx.android.synthetic.main.activity_photo.*

import org.apache.commons.io.FileUtils
import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode

/**
 * Many fields are lateinit and get their values at different times: the S3 service when the token
 * callback fires, the progress views in showUploadDialog, the completion views in
 * showUploadCompleteDialog, items on the first Upload press. Reading any of them earlier throws
 * UninitializedPropertyAccessException.
 */
open class PhotoActivity : AppCompatActivity() {
    var TAG = "PhotoActivity"
    var totalItems: Int = 0
    /**
     * Size of the selection when Upload was last pressed with at least one item ticked.
     */
    var totalSelectedItems: Int = 0

    /**
     * Rows shown in the list. scanImages replaces this reference from its worker thread, and the
     * select-all handlers change the checked flag on each entry in place, which the adapter sees
     * because it was given the same list.
     */
    internal var photoModels = ArrayList<PhotoModel>()
    internal var sortDatePhotoModels = ArrayList<PhotoModel>()
    /**
     * Only the two select-all handlers flip this.
     */
    var isSelectAll: Boolean = false

    /**
     * Read in onCreate. It is the S3 key prefix in getAllPhotos and the lookup key for the usage
     * total in updateDynamoDB.
     */
    var phoneNumber: String = ""

    lateinit var tokenService: TokenService
    internal lateinit var onlyS3StorageService: OnlyS3StorageService

    private lateinit var progressDialogUpload: Dialog
    private lateinit var progressDialogUploadComplete: Dialog
    lateinit var textViewUploadingItems: TextView
    lateinit var textViewTotalItems: TextView
    lateinit var textViewFailedItems: TextView
    lateinit var textViewUploadSize: TextView
    lateinit var textViewTotalSize: TextView
    lateinit var textViewProgressPercentage: TextView
    lateinit var circleProgressBar: CircleProgressBar
    lateinit var textViewUploadCompleteTotalItems: TextView
    lateinit var textViewUploadCompleteFailedItems: TextView

    /**
     * Reset on every Upload press with a selection; the dialogs take their figures from the
     * service's broadcasts, not from these.
     */
    var currentItem = -1
    var itemsUpload = 0
    var itemsFailed = 0
    /**
     * Selection captured on an Upload press; the status receiver and getServiceStatus both pass
     * this same list on to the service.
     */
    lateinit var items: ArrayList<PhotoModel>

    lateinit var notificationChannel:NotificationChannel
    lateinit var notificationManager:NotificationManager
    lateinit var builder:Notification.Builder
    val UploadNotificationCHANNELID = "UploadNotificationCHANNELID"
    private val channelId = "i.apps.notifications"
    private val description = "Test notification"

    var notificationLayoutUploadCompleted: RemoteViews? = null
    var customNotificationUploadCompleted: Notification? = null
    var notificationManagerUploadCompleted: NotificationManager? = null

    /**
     * Assigned in onStart and unregistered in onStop; null until the first onStart.
     */
    private var broadcastReceiverStatus: BroadcastReceiver? = null
    private var broadcastReceiverProgress: BroadcastReceiver? = null

    /**
     * What this screen backs up: the upload type sent to the service, and the files scanned for.
     * Extension matching is case-sensitive, so each accepted spelling is listed.
     */
    open val uploadType = "photo"
    /**
     * Copied into the video flag of every PhotoModel built by getAllImagesRecursively.
     */
    open val isVideo = false
    open val fileExtensions = arrayOf(
        "jpg", "JPG", "png", "PNG", "gif", "GIF", "bmp",
        "BMP", "webp", "WebP", "heic", "HEIC", "heif", "HEIF"
    )


    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_photo)
        supportActionBar?.hide()
        // Read first because both the S3 listing and the usage update key on it.
        phoneNumber = SharedPreferenceManager(this).getPhoneNumber()

        recyclerViewPhotoActivity.setLayoutManager(
            LinearLayoutManager(this)
        )
        recyclerViewPhotoActivity.addItemDecoration(
            DividerItemDecoration(
                recyclerViewPhotoActivity.getContext(),
                DividerItemDecoration.VERTICAL
            )
        )



        // Toggles every row's checked flag, redraws all rows, and shows Upload only after
        // selecting everything; deselecting everything hides it again.
        textViewSelectAllItems.setOnClickListener(View.OnClickListener {
            if (isSelectAll) {
                for (i in photoModels.indices) photoModels[i].setChecked(false)
                recyclerViewPhotoActivity.getAdapter()!!.notifyDataSetChanged()
                isSelectAll = false
                imageViewSelectAllItems.setBackgroundResource(R.drawable.tikunselected)
                buttonUpload.setVisibility(View.GONE)
            } else {
                for (i in photoModels.indices) photoModels[i].setChecked(true)
                recyclerViewPhotoActivity.getAdapter()!!.notifyDataSetChanged()
                isSelectAll = true
                imageViewSelectAllItems.setBackgroundResource(R.drawable.tikselected)
                buttonUpload.setVisibility(View.VISIBLE)
            }
        })
        // Same toggle as the label, for the tick icon, with any exception printed instead of
        // thrown.
        imageViewSelectAllItems.setOnClickListener(View.OnClickListener {
            try {
                if (isSelectAll) {
                    for (i in photoModels.indices) photoModels[i].setChecked(false)
                    recyclerViewPhotoActivity.getAdapter()!!.notifyDataSetChanged()
                    isSelectAll = false
                    imageViewSelectAllItems.setBackgroundResource(R.drawable.tikunselected)
                    buttonUpload.setVisibility(View.GONE)
                } else {
                    for (i in photoModels.indices) photoModels[i].setChecked(true)
                    recyclerViewPhotoActivity.getAdapter()!!.notifyDataSetChanged()
                    isSelectAll = true
                    imageViewSelectAllItems.setBackgroundResource(R.drawable.tikselected)
                    buttonUpload.setVisibility(View.VISIBLE)
                }
            } catch (e: Exception) {
                e.printStackTrace()
            }
        })

        buttonUpload.setOnClickListener(View.OnClickListener {
            // With nothing ticked only a log line is written. The adapter's selection is read
            // three times, and the list kept in items is the one the service later receives.
            if ((recyclerViewPhotoActivity.getAdapter() as PhotoActivityAdapter).getSelected().size > 0) {
                totalSelectedItems = (recyclerViewPhotoActivity.getAdapter() as PhotoActivityAdapter).getSelected().size

                items = (recyclerViewPhotoActivity.getAdapter() as PhotoActivityAdapter).getSelected()

                Log.d(TAG, "Total Items " + items.size)
                try {
                    // The dialog and its views are set up before the service starts, so the first
                    // progress broadcast finds the text views already assigned.
                    showUploadDialog()
                } catch (e: Exception) {
                    e.printStackTrace()
                }


                currentItem = -1
                totalItems = 0
                itemsUpload = 0
                itemsFailed = 0







                // From Android O on, a background start goes through startForegroundService, which
                // requires the service to call startForeground soon after; older versions use a
                // plain startService.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    ContextCompat.startForegroundService(this, Intent(this, UploadBackgroundService::class.java))
                } else {
                    this.startService(Intent(this, UploadBackgroundService::class.java))
                }


            }else{
                Log.d(TAG,"No Item Selected")
            }
        })




        // The S3 service is built only when this callback fires. updateDynamoDB uses it, so an
        // upload that ends before the callback arrives reaches an unset field.
        tokenService = TokenService(this)
        tokenService.getFireBaseToken(object : AmazonCredentialProviderListener {
            override fun onAmazonCredentialProviderReceived(credentialsProvider: CognitoCachingCredentialsProvider) {
                Log.d(TAG, "Credential Provider Received " + credentialsProvider)

                onlyS3StorageService =
                    OnlyS3StorageService(this@PhotoActivity, credentialsProvider)

            }
        })

        // Hidden before the permission check because requestPermission may start the scan at once,
        // and the scan sets these views itself.
        textViewNoDataFound.setVisibility(View.GONE)
        avLoadingIndicatorViewPhotoActivity.setVisibility(View.GONE)
        buttonUpload.setVisibility(View.GONE)
        requestPermission()


        // Built once here instead of when shown, so getProgressService can ask isShowing on it
        // before it has ever been displayed.
        progressDialogUploadComplete = Dialog(this)
        progressDialogUploadComplete.requestWindowFeature(Window.FEATURE_NO_TITLE)
        progressDialogUploadComplete.window!!.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
        progressDialogUploadComplete.setCancelable(false)
        progressDialogUploadComplete.setContentView(R.layout.progressdialoguploadcompletelayout)


    }



    /**
     * Request code 2296 matches the one requestPermission passes to startActivityForResult. If
     * access is still not granted on return, nothing happens and the list stays empty.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Back from the all-files access screen: with access granted the files load now.
        if (requestCode == 2296 && Environment.isExternalStorageManager()) {
            requestPermission()
        }
    }

    /**
     * Picks the route by API level: from Android R, all-files access through the settings screen;
     * below it, the runtime read and write storage permissions under request code 111. Either way
     * scanImages runs only once access is known to be granted.
     */
    private fun requestPermission() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            if (!Environment.isExternalStorageManager()) {
                val getpermission = Intent()
                getpermission.action = Settings.ACTION_MANAGE_APP_ALL_FILES_ACCESS_PERMISSION

                val uri: Uri = Uri.fromParts("package", this.getPackageName(), null)
                getpermission.data = uri

                // When access is not yet granted, only the settings screen opens. Scanning starts
                // on the way back, in onActivityResult, once access is granted.
                startActivityForResult(getpermission, 2296)

            } else {



                // Access is already held, so the denied notice is hidden and the scan starts right
                // away.
                textViewPermissionDenied.setVisibility(View.GONE)
                scanImages()
            }
        } else {


            // The answer comes back in onRequestPermissionsResult under code 111.
            val PERMISSIONS = arrayOf(
                Manifest.permission.WRITE_EXTERNAL_STORAGE,
                Manifest.permission.READ_EXTERNAL_STORAGE
            )
            ActivityCompat.requestPermissions(this, PERMISSIONS, 111)
        }
    }

    override fun onRequestPermissionsResult(
        requestCode: Int,
        permissions: Array<out String>,
        grantResults: IntArray
    ) {
        if (requestCode == 111) {

            // Only the first result decides, which is WRITE_EXTERNAL_STORAGE as it comes first in
            // the requested array. An empty array, as when the request is interrupted, counts as
            // denied.
            if (grantResults.size > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                textViewPermissionDenied.setVisibility(View.GONE)
                scanImages()
            } else {

                textViewPermissionDenied.setVisibility(View.VISIBLE)
            }
        }
    }




    /**
     * Builds a fresh non-cancellable dialog on every call and assigns the text views and circle
     * bar that getProgressService writes to. The indeterminate spinner is tinted with
     * progessDialogColor.
     */
    private fun showUploadDialog() {
        progressDialogUpload = Dialog(this)
        progressDialogUpload.requestWindowFeature(Window.FEATURE_NO_TITLE)
        progressDialogUpload.window!!.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
        progressDialogUpload.setCancelable(false)
        progressDialogUpload.setContentView(R.layout.progressdialoguploadlayout)
        val progressBarUploading =
            progressDialogUpload.findViewById<ProgressBar>(R.id.progressBarUploading)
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
        relativeLayoutSize.setVisibility(View.VISIBLE)
        progressBarUploading.getIndeterminateDrawable().setColorFilter(
            ContextCompat.getColor(this, R.color.progessDialogColor),
            PorterDuff.Mode.SRC_IN
        )
        try {
            progressDialogUpload.show()
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    /**
     * Asks the S3 service for the total space used under phoneNumber, then writes that figure with
     * the stored user name and phone number through DynamoDBService. The write happens inside the
     * callback, so nothing is stored if the size never arrives.
     */
    private fun updateDynamoDB() {
        val userName = SharedPreferenceManager(this).getUserName()
        onlyS3StorageService.getTotalSpaceByPhoneNumber(phoneNumber,
            object : S3TotalSizeListener {
                override fun onSizeReceived(totalSpaceUsed: String) {
                    Log.d(TAG, "Total Space is " + totalSpaceUsed)
                    val dynamoDBService = DynamoDBService()
                    dynamoDBService.addData(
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
     * Lists every object under the phoneNumber/ prefix and adds up their sizes, logging running
     * and final totals; nothing is returned or shown. For two items of 100 and 250 bytes,
     * totalSize ends at 350 and the final log fires when itemCount reaches 2. With no items the
     * loop never runs, so the final log never appears. The local totalItems hides the field of the
     * same name.
     */
    fun getAllPhotos() {
        var totalSize: Long = 0
        var totalItems = 0
        var itemCount = 0
        run {
            Amplify.Storage.list(phoneNumber + "/",
                { result: StorageListResult ->

                    totalItems = result.getItems().size
                    Log.d(TAG, "Total Items are " + result.getItems().size)

                    for (storageItem in result.items) {
                        Log.d(TAG, "Item: " + storageItem.key)
                        Log.d(TAG, "Item: " + storageItem.size)
                        totalSize += storageItem.size
                        Log.d(TAG, "Total Size is " + totalSize)
                        val fileService = FileService()

                        Log.d(TAG, "Total Size is " + fileService.getFileSize(totalSize))
                        ++itemCount
                        if (itemCount == totalItems) {
                            Log.d(TAG, "All Items Done")
                            Log.d(TAG, "Total Size is " + fileService.getFileSize(totalSize))
                        }
                    }
                },
                { error: StorageException -> Log.e(TAG, "List failure", error) })
        }
    }


    /**
     * Shows the loading indicator, then walks storage on a new thread so the main thread is not
     * blocked; every view change goes back through runOnUiThread.
     */
    private fun scanImages() {
        avLoadingIndicatorViewPhotoActivity.setVisibility(View.VISIBLE)
        // Emptied first; the worker then replaces the reference with the list it builds.
        photoModels.clear()
        val thread: Thread = object : Thread() {
            override fun run() {
                try {
                    photoModels = getAllImagesRecursively()
                    Log.d(TAG, "Total Images size is " + photoModels.size)
                    runOnUiThread {
                        // A non-empty result goes to the adapter, which also hides the indicator;
                        // an empty one hides it here and shows the no-data notice.
                        if (photoModels.size > 0) {

                            addDatatoAdapter(photoModels)
                        } else {
                            avLoadingIndicatorViewPhotoActivity.setVisibility(View.GONE)
                            textViewNoDataFound.setVisibility(View.VISIBLE)
                        }
                    }
                } catch (e: Exception) {
                    e.printStackTrace()
                    // A failed walk ends like an empty one, not with the indicator left spinning.
                    runOnUiThread {
                        avLoadingIndicatorViewPhotoActivity.setVisibility(View.GONE)
                        textViewNoDataFound.setVisibility(View.VISIBLE)
                    }
                }
            }
        }
        thread.start()
    }

    /**
     * Reads image paths and sizes from MediaStore, newest DATE_TAKEN first, and appends an
     * unchecked, non-video PhotoModel for each row to the activity's photoModels, returning that
     * same list with any entries it already held.
     */
    fun getOnlyGalleryImages() : ArrayList<PhotoModel> {

        val uri = MediaStore.Images.Media.EXTERNAL_CONTENT_URI
        val fileSize = ArrayList<String>()
        val projection = arrayOf(
            MediaStore.MediaColumns.DATA,
            MediaStore.Images.Media.BUCKET_DISPLAY_NAME,
            MediaStore.Images.Media.SIZE
        )
        val cursor = contentResolver.query(
            uri,
            projection,
            null,
            null,
            MediaStore.Images.Media.DATE_TAKEN + " DESC"
        )
        val column_index_data = cursor!!.getColumnIndexOrThrow(MediaStore.MediaColumns.DATA)
        val columnIndex = cursor.getColumnIndex(MediaStore.Images.Media.SIZE)
        val column_index_folder_name =
            cursor.getColumnIndexOrThrow(MediaStore.Images.Media.BUCKET_DISPLAY_NAME)
        while (cursor.moveToNext()) {
            val absolutePathOfImage = cursor.getString(column_index_data)
            val folderSize = cursor.getString(columnIndex)
            fileSize.add(absolutePathOfImage)

            val photoModel = PhotoModel()
            photoModel.setImageURI(absolutePathOfImage)
            // SIZE is read as a string and parsed to Long here.
            photoModel.setFileSize(folderSize.toLong())
            photoModel.setChecked(false)
            photoModel.setVideo(false)
            photoModels.add(photoModel)
        }
        cursor.close()

        return photoModels
    }

    /**
     * Binds a new adapter to the given list. Its listener reports how many rows are ticked, and
     * Upload shows for any count above zero, so ticking one row shows it and clearing the last
     * hides it.
     */
    private fun addDatatoAdapter(photoModels: ArrayList<PhotoModel>) {
        recyclerViewPhotoActivity.setAdapter(
            PhotoActivityAdapter(this, photoModels,
                object : PhotoRecoveryAdapterListener {
                    override fun onSelectionStarted(item: Int) {
                        if (item > 0) {
                            buttonUpload.setVisibility(View.VISIBLE)
                        } else {
                            buttonUpload.setVisibility(View.GONE)
                        }
                    }
                })
        )

        if (photoModels.isEmpty()) {
            textViewNoDataFound.setVisibility(View.VISIBLE)
        } else {
            Log.d(TAG, "Data Found")
        }
        avLoadingIndicatorViewPhotoActivity.setVisibility(View.GONE)
    }

    /**
     * Walks the whole external storage tree and builds an unchecked PhotoModel for each file whose
     * name ends in one of fileExtensions, holding its path, File, last-modified time and size.
     * Returns an empty list when the root does not exist.
     */
    fun getAllImagesRecursively(): ArrayList<PhotoModel> {
        val fileSize = ArrayList<String?>()
        val fileList = ArrayList<PhotoModel>()

        val dir = File(Environment.getExternalStorageDirectory().path, "")

        if (dir.exists()) {
            // The final true makes the walk recurse into subfolders.
            val filesList =
                FileUtils.listFiles(
                    dir, fileExtensions, true
                )

            for (i in filesList) {
                fileSize.add(i.absolutePath)
                val lastDocuMod = i.lastModified()


                val size = i.length().toString()
                val sizes = size.toInt()
                val path = i.absolutePath
                val photoModel = PhotoModel()
                photoModel.setImageURI(path)
                photoModel.setLastModifiedString(lastDocuMod)
                photoModel.setFileSize(sizes.toLong())
                photoModel.setChecked(false)
                photoModel.setFile(i)
                photoModel.setVideo(isVideo)
                fileList.add(photoModel)
            }
        }
        return fileList
    }

    /**
     * Registered here and dropped in onStop, so broadcasts sent while the activity is stopped are
     * not seen.
     */
    override fun onStart() {
        super.onStart()

        registerStatusReceiver()
        registerProgressReceiver()

    }


    /**
     * Handles the service's status broadcast; a false or missing status flag does nothing.
     */
    private fun registerStatusReceiver() {
        broadcastReceiverStatus = object : BroadcastReceiver() {
            override fun onReceive(context: Context, intent: Intent) {
                var status = intent.getBooleanExtra("com.app.test.backupp.serviceStatus.status",false)
                Log.d(TAG,"Status is " + status)

                if(status){
                    // The selection is handed to the service only once it reports it is running,
                    // and the service is then told by broadcast the data type, uploadType.
                    UploadBackgroundService.photoModelArrayList = items;

                    // The data broadcast carries only the type; the items travel through the
                    // static field set just above, which has to be filled before this broadcast
                    // goes out.
                    val intentData: Intent = Intent("com.app.test.backupp.data")
                    val bundle = Bundle()
                    bundle.putString("com.app.test.backupp.data.type", uploadType)
                    intentData.putExtras(bundle)
                    this@PhotoActivity.sendBroadcast(intentData)


                }

            }
        }
        // RECEIVER_NOT_EXPORTED limits delivery to broadcasts sent from inside this app.
        ContextCompat.registerReceiver(
            this,
            broadcastReceiverStatus,
            IntentFilter("com.app.test.backupp.serviceStatus"),
            ContextCompat.RECEIVER_NOT_EXPORTED
        )
    }


    /**
     * Each progress broadcast is repacked into a ProgressEvents and passed straight to
     * getProgressService, so the broadcast path and the EventBus path share one UI update. Missing
     * extras read as zero.
     */
    private fun registerProgressReceiver() {
        broadcastReceiverProgress = object : BroadcastReceiver() {
            override fun onReceive(context: Context, intent: Intent) {


                //UI update here
                var totalItems = intent.getIntExtra("com.app.test.backupp.progress.totalItems",0)
                var uploadingItem = intent.getIntExtra("com.app.test.backupp.progress.uploadingItem",0)
                var totalBytes = intent.getLongExtra("com.app.test.backupp.progress.totalBytes",0)
                var currentBytes = intent.getLongExtra("com.app.test.backupp.progress.currentBytes",0)
                var fractionCompleted = intent.getDoubleExtra("com.app.test.backupp.progress.fractionCompleted",0.0)
                var totalCompleted = intent.getIntExtra("com.app.test.backupp.progress.totalCompleted",0)
                var totalFailed = intent.getIntExtra("com.app.test.backupp.progress.failedItems",0)

                Log.d(TAG,"TotalItems is " + totalItems)
                Log.d(TAG,"UploadingItem is " + uploadingItem)
                Log.d(TAG,"TotalBytes is " + totalBytes)
                Log.d(TAG,"CurrentBytes is " + currentBytes)
                Log.d(TAG,"FractionCompleted is " + fractionCompleted)
                Log.d(TAG,"TotalCompleted is " + totalCompleted)
                Log.d(TAG,"FailedItems is " + totalFailed)

                val progressEvent = ProgressEvents()
                progressEvent.setTotalItems(totalItems)
                progressEvent.setUploadingItem(uploadingItem)
                progressEvent.setTotalBytes(totalBytes)
                progressEvent.setCurrentBytes(currentBytes)
                progressEvent.setFractionCompleted(fractionCompleted)
                progressEvent.setTotalCompleted(totalCompleted)
                progressEvent.setTotalFailed(totalFailed)
                getProgressService(progressEvent)

            }
        }
        ContextCompat.registerReceiver(
            this,
            broadcastReceiverProgress,
            IntentFilter("com.app.test.backupp.progress"),
            ContextCompat.RECEIVER_NOT_EXPORTED
        )
    }

    override fun onStop() {
        super.onStop()
        Log.d(TAG, "onStop Called")
        try {
            if (broadcastReceiverStatus != null) unregisterReceiver(broadcastReceiverStatus)
            // onStart registers the progress receiver again.
            if (broadcastReceiverProgress != null) unregisterReceiver(broadcastReceiverProgress)
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    /**
     * Sticky, so a start status posted before this object subscribes is still delivered when it
     * does. Only the start state is handled: it posts the selection in items as a ServiceEvents.
     */
    @Subscribe(sticky = true, threadMode = ThreadMode.MAIN)
    fun getServiceStatus(eventStatus: EventStatus) {
        Log.d(TAG,"Event Status is " + eventStatus.getServiceStatus())

        when(eventStatus.getServiceStatus()) {
            EventStatus.ServiceStatus.start -> {
                val serviceEvent = ServiceEvents()
                serviceEvent.setPhotoModelArrayList(items)
                EventBus.getDefault().post(serviceEvent)
            }

        }

    }

    /**
     * Refreshes the upload dialog from one progress snapshot: item counts, formatted byte sizes, a
     * percentage with up to two decimals, and the circle bar. For fractionCompleted 45.678 the
     * label reads "45.68 %" and the bar gets 45, since toInt truncates. The value is shown with a
     * % sign as it comes, so it is taken as already scaled to percent.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    fun getProgressService(progressEvents: ProgressEvents) {

        Log.d(TAG, "Total Items are " + progressEvents.getTotalItems())
        Log.d(TAG, "Uploading Items are " + progressEvents.getUploadingItem())
        Log.d(TAG, "Total Size " + progressEvents.getTotalBytes())
        Log.d(TAG, "Current Size " + progressEvents.getCurrentBytes())
        Log.d(TAG, "Completed " + progressEvents.getFractionCompleted())


        // If an event arrives before showUploadDialog has assigned these views, the lateinit
        // access throws and this catch skips the whole update.
        try {
            textViewTotalItems.setText(progressEvents.getTotalItems().toString())
            textViewUploadingItems.setText(progressEvents.getUploadingItem().toString())
            textViewTotalSize.setText(
                FileService().formatSize(progressEvents.getTotalBytes())
            )
            textViewUploadSize.setText(
                FileService().formatSize(
                    progressEvents.getCurrentBytes()
                )
            )
            val progress: Double = progressEvents.getFractionCompleted()
            val df: DecimalFormat = DecimalFormat("#.##")
            System.out.println(df.format(progress))
            textViewProgressPercentage.setText(df.format(progress) + " %")
            circleProgressBar.setProgress(progress.toInt())



            // The run counts as finished when the service reports an uploading index one past the
            // total, e.g. totalItems 5 with uploadingItem 6. The failed count shown is totalItems
            // minus totalCompleted, so 5 and 4 give 1.
            if (progressEvents.getTotalItems() == progressEvents.getUploadingItem() - 1) {
                Log.d(TAG, "All Items Uploaded")
                try {
                    runOnUiThread {
                        // A later end event only refreshes the completion texts instead of opening
                        // the dialog a second time.
                        if (progressDialogUploadComplete.isShowing) {
                            Log.d(TAG, "Already Showing")
                            textViewUploadCompleteTotalItems.setText(
                                "Total Items " + progressEvents.getTotalCompleted()
                            )
                            textViewUploadCompleteFailedItems.setText(
                                "Failed Items " + (progressEvents.getTotalItems() - progressEvents.getTotalCompleted())
                            )
                        } else {
                            // The progress dialog is dismissed only on the first end event, just
                            // before the completion dialog appears.
                            progressDialogUpload.dismiss()
                            showUploadCompleteDialog(
                                progressEvents.getTotalCompleted(),
                                (progressEvents.getTotalItems() - progressEvents.getTotalCompleted())
                            )
                        }
                    }
                } catch (e: Exception) {
                    e.printStackTrace()
                }
                try {
                    // Runs on every event that meets the end condition, so each repeated end event
                    // writes the usage record again.
                    runOnUiThread { updateDynamoDB() }
                } catch (e: Exception) {
                    e.printStackTrace()
                }
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }

    }
    /**
     * Fills the completion dialog built in onCreate and keeps its two text views in fields for the
     * refresh branch of getProgressService. Its circle is set to 100 whatever the failure count,
     * and Okay closes the dialog and finishes the activity.
     */
    private fun showUploadCompleteDialog(totalItems: Int, failedItems: Int) {



        textViewUploadCompleteTotalItems = progressDialogUploadComplete.findViewById<TextView>(R.id.textViewTotalItems)
        textViewUploadCompleteFailedItems =
            progressDialogUploadComplete.findViewById<TextView>(R.id.textViewFailedItems)
        val buttonOkay = progressDialogUploadComplete.findViewById<Button>(R.id.buttonOkay)
        textViewUploadCompleteTotalItems.setText("Total Items " + totalItems)
        textViewUploadCompleteFailedItems.setText("Failed Items " + failedItems)
        val circleProgressBarProgressDialogUploadCompleteLayout =
            progressDialogUploadComplete.findViewById<CircleProgressBar>(R.id.circleProgressBarProgressDialogUploadCompleteLayout)
        circleProgressBarProgressDialogUploadCompleteLayout.setProgress(100)
        Log.d(TAG, "Total Completed $totalItems")
        Log.d(TAG, "Total Failed $failedItems")

        buttonOkay.setOnClickListener(View.OnClickListener {
            progressDialogUploadComplete.dismiss()
            finish()
        })
        try {
            progressDialogUploadComplete.show()
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }
}
