/*
 * Runs a foreground service that copies a list of S3 objects to external storage one item at a
 * time and deletes each remote copy and its thumbnail after a successful download. A start command
 * posts the foreground notification and registers a data receiver. A later data broadcast fetches
 * AWS credentials through TokenService and starts a chain in which each item's success or error
 * callback starts the next index. Progress goes out three ways: a custom RemoteViews notification,
 * a ProgressEvents object and "com.app.test.backupp.progress" broadcasts. After the last item the
 * service records used space through DynamoDBService, posts a summary notification and stops
 * itself. The notification fields and counters are shared by all these callbacks, so
 * onStartCommand must run before any download path touches them.
 */
package com.app.backup.backup.Services

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.Service
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.graphics.BitmapFactory
import android.graphics.Color
import android.os.Build
import android.os.Bundle
import android.os.Environment
import android.os.IBinder
import android.util.Log
import android.widget.RemoteViews
import android.widget.Toast

import androidx.core.app.NotificationCompat
import androidx.core.content.ContextCompat

import com.amazonaws.auth.CognitoCachingCredentialsProvider
import com.amazonaws.mobileconnectors.s3.transferutility.TransferUtility
import com.amazonaws.services.s3.model.S3ObjectSummary
import com.amplifyframework.core.Amplify
import com.amplifyframework.storage.StorageItem
import com.app.backup.backup.Activities.MainDashboardActivity
import com.app.backup.backup.Activities.PhotoActivity
import com.app.backup.backup.Interfaces.AmazonCredentialProviderListener
import com.app.backup.backup.Interfaces.DownloadFileListener
import com.app.backup.backup.Interfaces.S3TotalSizeListener
import com.app.backup.backup.R
import com.app.backup.backup.event.DownloadServiceEvents
import com.app.backup.backup.event.ProgressEvents

import java.io.File
import java.text.DecimalFormat

import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode

/**
 * Its state lives in plain fields shared by the receiver and the transfer callbacks, with no
 * synchronization. The download chain keeps this consistent by having only one transfer active at
 * a time.
 */
class DownloadBackgroundService : Service() {
    internal var TAG = DownloadBackgroundService::class.java.simpleName
    val UploadNotificationCHANNELID = "UploadNotificationCHANNELID"
    /**
     * Channel id and name for the completion notification posted by showNotificationNew, kept
     * apart from the foreground channel CHANNEL_ID.
     */
    private val channelId = "i.apps.notifications"
    private val description = "Test notification"
    /**
     * Local target of the item in progress. It is reassigned on every download step, so after a
     * run it points at the last item's path.
     */
    lateinit var fullFileName: File
    private var uploadFolder = "/Photos/"
    lateinit var transferUtility: TransferUtility
    /**
     * These four are reset at each data broadcast or event. The S3 chain tracks its own progress
     * through index, totalSize, sucessfulItems and failedItems.
     */
    var currentItem: Int = -1
    var totalItems: Int = 0
    var itemsUpload: Int = 0
    var itemsFailed: Int = 0
    lateinit var progressEvent: ProgressEvents
    lateinit var notificationManagerDownload: NotificationManager
    lateinit var notificationChannel: NotificationChannel
    lateinit var builder: Notification.Builder
    var phoneNumber: String = ""
    var filePath = ""
    /**
     * Names of items handed to the downloader, recreated on each start command rather than on each
     * broadcast. A success removes a name and an error leaves it, so after a run the list holds
     * the names that failed; a repeated name is never added twice.
     */
    lateinit var fileNameArrayList: ArrayList<String>
    var userName = ""
    /**
     * Set to 0 when a run begins. The per-item index travels as a parameter of downloadFileFromS3
     * and downloadFile, which shadows this field.
     */
    var index = 0
    /**
     * Item count of the current run. Callbacks compare their index with totalSize - 1 to decide
     * whether to continue or finish.
     */
    var totalSize = 0
    /**
     * failedItems feeds the final broadcast, while the summary notification derives failures as
     * totalSize minus sucessfulItems.
     */
    var sucessfulItems = 0
    var failedItems = 0
    lateinit var tokenService: TokenService
    /**
     * Built anew in each credentials callback. Every download, delete and size query goes through
     * it, so it must exist before the chain starts.
     */
    internal lateinit var onlyS3StorageService: OnlyS3StorageService
    var notificationLayoutUploadCompleted: RemoteViews? = null
    var notificationManagerUploadCompleted: NotificationManager? = null
    var customNotificationUploadCompleted: Notification? = null


    companion object {

        /**
         * Channel of the foreground notification. createNotificationChannel registers it on API
         * 26+ before startForeground uses it.
         */
        val CHANNEL_ID = "ForegroundServiceChannel"
        /**
         * Set in onStartCommand and passed as the context when OnlyS3StorageService is created.
         */
        lateinit var serviceContext: DownloadBackgroundService
        var isError = false
        lateinit var storageItemList: MutableList<StorageItem>
        /**
         * Read by the data receiver as the list to download. It must be assigned before the data
         * broadcast arrives; otherwise the lateinit access throws, the receiver's catch handles
         * it, and no download starts.
         */
        lateinit var s3ObjectSummaryArrayList: List<S3ObjectSummary>

        private var broadcastBackSongReceiver: BroadcastReceiver? = null
        private var broadcastNextSongReceiver: BroadcastReceiver? = null
        private var broadcastPlayPauseSongReceiver: BroadcastReceiver? = null
        private var broadcastNotificationReceiver: BroadcastReceiver? = null
        private var broadcastFavouriteSongReceiver: BroadcastReceiver? = null
        private var broadcastDeleteSongReceiver: BroadcastReceiver? = null
        /**
         * The only receiver in this block that this service registers and unregisters.
         */
        private var broadcastDataReceiver: BroadcastReceiver? = null

        /**
         * Foreground notification, its manager and its custom layout. They are set in
         * onStartCommand and then used with !! by every progress update, so an update before a
         * start command throws.
         */
        var customNotification: Notification? = null
        var notificationManager: NotificationManager? = null
        var notificationLayout: RemoteViews? = null
        var playAbleURL = ""

        var isPlaying: Boolean = false


        lateinit var sharedPreferenceManager: SharedPreferenceManager
    }

    /**
     * Only logs. All setup is in onStartCommand, so it reruns on every start request.
     */
    override fun onCreate() {
        super.onCreate()
        Log.d(TAG, "onCreate Called")
    }

    /**
     * Each start request reruns the whole setup: a fresh name list, the foreground notification, a
     * new data receiver and a status broadcast. Downloads do not begin here; they wait for the
     * data broadcast handled by registerDataReceiver.
     */
    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        Log.d(TAG, "onStartCommand Called")
        serviceContext = this
        fileNameArrayList = ArrayList()
        fileNameArrayList.clear()
        notificationManager = applicationContext
            .getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager

        // The phone number becomes the first segment of every remote key this service downloads or
        // deletes.
        phoneNumber = SharedPreferenceManager(serviceContext).getPhoneNumber()

        // Must run after notificationManager is set, because it uses it with !!. It must also run
        // before the notification is built, so the channel exists on API 26+.
        createNotificationChannel()
        /**
         * Custom Notification Show here
         */
        notificationLayout = RemoteViews(packageName, R.layout.downloadbackgroundservicelayout)
        try {
            val notificationIntent = Intent(this, MainDashboardActivity::class.java)
            // Tapping the foreground notification opens MainDashboardActivity (request code 0,
            // FLAG_MUTABLE).
            val pendingIntent = PendingIntent.getActivity(
                this, 0,
                notificationIntent, PendingIntent.FLAG_MUTABLE
            )
            customNotification = NotificationCompat.Builder(this, CHANNEL_ID)
                .setSmallIcon(R.drawable.icon)
                .setCustomBigContentView(notificationLayout)
                .setContentIntent(pendingIntent)
                .setChannelId(CHANNEL_ID)
                .build()
            // Id 1 is reused by every later notify call, so progress updates replace this
            // notification instead of stacking. If building or starting throws, the catch only
            // prints the error and setup continues.
            startForeground(1, customNotification)
        } catch (e: Exception) {
            e.printStackTrace()
        }
        notificationLayout!!
            .setTextViewText(R.id.textViewUploadDownload, "Downloading")

        // The normal-size view gets the same layout as the expanded view, and re-posting id 1
        // applies the changed text.
        customNotification!!.contentView = notificationLayout
        notificationManager!!.notify(1, customNotification)
        registerDataReceiver()
        userName = SharedPreferenceManager(this).getUserName()
        tokenService = TokenService(this)
        // Tells receivers of this action that the service is up; the flag sent is always true.
        val intentServiceStatus = Intent("com.app.test.backupp.serviceStatus")
        val bundle = Bundle()
        bundle.putBoolean("com.app.test.backupp.serviceStatus.status", true)
        intentServiceStatus.putExtras(bundle)
        sendBroadcast(intentServiceStatus)
        // START_NOT_STICKY: if the process is killed, the system does not recreate the service
        // until another start request arrives.
        return START_NOT_STICKY

    }


    /**
     * Keeps a single data receiver per start. Each broadcast resets the run counters and creates a
     * fresh ProgressEvents, then waits for credentials from TokenService before the S3 chain can
     * start.
     */
    private fun registerDataReceiver() {
        // The receiver of an earlier start goes, so one data broadcast starts one download chain.
        unregisterDataReceiver()
        broadcastDataReceiver = object : BroadcastReceiver() {
            override fun onReceive(context: Context, intent: Intent) {
                Log.d(TAG, "broadcastDataReceiver Called")
                // The type extra is only logged. The list to download comes from the companion
                // field, not from the intent.
                val type = intent.getStringExtra("com.app.test.backupp.data.type")
                Log.d(TAG, "Type is " + type)
                currentItem = -1
                totalItems = 0
                itemsUpload = 0
                itemsFailed = 0
                sucessfulItems = 0
                failedItems = 0
                progressEvent = ProgressEvents()
                // The download starts only inside this callback, so nothing runs until credentials
                // arrive.
                tokenService.getFireBaseToken(object : AmazonCredentialProviderListener {
                    override fun onAmazonCredentialProviderReceived(credentialsProvider: CognitoCachingCredentialsProvider) {
                        Log.d(TAG, "Credential Provider Received " + credentialsProvider)
                        // A new storage service for each broadcast, bound to the credentials just
                        // received.
                        onlyS3StorageService = OnlyS3StorageService(serviceContext, credentialsProvider)
                        // The catch covers the synchronous start of the chain: an unset list, an
                        // empty list (get(0) throws) or a short first key. Later items start from
                        // the download callbacks.
                        try {
                            downloadDataFromS3(s3ObjectSummaryArrayList)
                        } catch (e: Exception) {
                            e.printStackTrace()
                        }
                    }
                })

            }
        }
        // RECEIVER_NOT_EXPORTED limits the data action to broadcasts sent from inside this app.
        ContextCompat.registerReceiver(
            this,
            broadcastDataReceiver,
            IntentFilter("com.app.test.backupp.data"),
            ContextCompat.RECEIVER_NOT_EXPORTED
        )
    }

    /**
     * Unregistering a receiver the system does not hold throws IllegalArgumentException. The catch
     * means callers need no check first.
     */
    private fun unregisterDataReceiver() {
        try {
            broadcastDataReceiver?.let { unregisterReceiver(it) }
            broadcastDataReceiver = null
        } catch (e: IllegalArgumentException) {
            e.printStackTrace()
        }
    }

    /**
     * Drops the data receiver so no later broadcast reaches this instance.
     */
    override fun onDestroy() {
        super.onDestroy()
        unregisterDataReceiver()
    }

    /**
     * Downloading media from S3
     */
    internal fun downloadDataFromS3(s3ObjectSummaryArrayList: List<S3ObjectSummary>) {
        // Starts a run at index 0 and shows the item count. With an empty list, the first step's
        // get(0) throws.
        Log.d(TAG, "Total Items " + s3ObjectSummaryArrayList.size)
        index = 0
        totalSize = s3ObjectSummaryArrayList.size
        notificationLayout!!
            .setTextViewText(R.id.textViewTotalItems, totalSize.toString())
        customNotification!!.contentView = notificationLayout
        notificationManager!!.notify(1, customNotification)
        downloadFileFromS3(s3ObjectSummaryArrayList, index)
    }


    /**
     * Handles one item. Its success or error callback calls this again with index + 1, so items
     * download strictly in list order, one at a time. The key's third and fourth segments become
     * the local folder and file name, and the remote key is rebuilt as
     * phoneNumber/folder/fileName.
     */
    private fun downloadFileFromS3(
        storageList: List<S3ObjectSummary>,
        index: Int
    ) {

        Log.d(TAG, "Item is " + index)
        notificationLayout!!
            .setTextViewText(R.id.textViewUploadingItems, (index + 1).toString())
        progressEvent.setTotalItems(totalSize)
        // The displayed numbers are 1-based: index 0 shows as item 1.
        progressEvent.setUploadingItem(index + 1)
        sendProgressBroadcast(
            totalSize,
            index + 1
        )
        customNotification!!.contentView = notificationLayout
        notificationManager!!.notify(1, customNotification)
        // Example: key "a/b/Photos/img.jpg" splits into four parts, giving folder "Photos" and
        // fileName "img.jpg". A key with fewer than four parts throws here.
        val simpleFileName = storageList.get(index).key.toString()
        val fullKeyArray = simpleFileName.split("/")
        Log.d(TAG, "FullKeyArray " + fullKeyArray.size)
        val folder = fullKeyArray[2]
        val fileName = fullKeyArray[3]
        // Creating Root Folder and Destination folder
        val rootFolder = File(Environment.getExternalStorageDirectory(), "BackupAppData")
        rootFolder.apply {
            if (!rootFolder.exists()) {
                rootFolder.mkdirs()
            }
        }
        // Each item's folder segment gets its own subdirectory, for example BackupAppData/Photos/.
        val destinationFolder =
            File(Environment.getExternalStorageDirectory(), "BackupAppData/$folder/")
        destinationFolder.apply {
            if (!destinationFolder.exists()) {
                destinationFolder.mkdirs()
            }
        }

        fullFileName =
            File(Environment.getExternalStorageDirectory(), "BackupAppData/$folder/${fileName}")
        // A repeated file name is not added twice, so a single success removes the only entry for
        // it.
        val isFound = fileNameArrayList.contains(fileName)
        Log.d(TAG,"Item Found " + isFound)
        if(isFound == true){
            Log.d(TAG, "Already Added")
        }else{
            fileNameArrayList.add(fileName)
        }
        Log.d(TAG,"FileNameArrayList Size is " + fileNameArrayList.size)
        Log.d(TAG,"FileName is " + fileName)
        // The remote key drops the first two key segments and puts the phone number in front, for
        // example phoneNumber/Photos/img.jpg.
        onlyS3StorageService.downloadFile(
            phoneNumber + "/" + folder + "/" + fileName,
            fileName,
            fullFileName,
            false,
            object : DownloadFileListener {
                // The fileName parameter here shadows the local one; folder still comes from the
                // enclosing call.
                override fun onFileDownloaded(fileName: String, fullFileName: File) {
                    Log.d(TAG,"onFileDownloaded Called " + fileName)
                    val isFound = fileNameArrayList.contains(fileName)
                    Log.d(TAG,"Item Found " + isFound)
                    // Removing the name marks the item done. The error path leaves its name in the
                    // list.
                    val deleteFileStatus = fileNameArrayList.remove(fileName)
                    Log.d(TAG,"Item Removed " + deleteFileStatus)
                    // Delete the downloaded file and its thumbnail from S3
                    onlyS3StorageService.deleteFile(phoneNumber + "/" + folder + "/" + fileName)
                    onlyS3StorageService.deleteThumnailFile(phoneNumber + "/" + folder + "/" + fileName)
                    sucessfulItems += 1
                    // Example: with totalSize 3, indexes 0 and 1 continue to the next item and
                    // index 2 finishes the run.
                    if (index < (totalSize - 1)) {
                        Log.d(TAG, "Downloading File from Success Callback")
                        downloadFileFromS3(storageList, index + 1)

                    } else {
                        progressEvent.setTotalItems(totalSize)
                        // The final progress uses index + 2, one past the item count: for 3 items
                        // it reports 4.
                        progressEvent.setUploadingItem(index + 2)
                        progressEvent.setTotalCompleted(sucessfulItems)
                        progressEvent.setTotalFailed(failedItems)
                        sendProgressBroadcast(
                            totalSize, index + 2,
                            0, 0, 0.0, sucessfulItems, failedItems
                        )
                        // Run teardown: used space is recorded and all of this app's notifications
                        // are cancelled. A summary is then posted under its own id, and the
                        // service leaves the foreground and stops.
                        updateDynamoDB()

                        notificationManager!!.cancelAll()
                        // Failures shown are totalSize minus successes, for example 5 items with 3
                        // successes shows 2.
                        showNotificationNew(sucessfulItems, totalSize - sucessfulItems)
                        stopForeground(true)
                        stopSelf()
                    }


                }

                // Called repeatedly for each item. It refreshes the sizes and the bar in the
                // notification and sends a broadcast with the current item's byte counts.
                override fun onProgress(
                    totalBytes: Long, currentBytes: Long,
                    fractionCompleted: Double
                ) {
                    Log.d(TAG, "onProgress Called")
                    Log.d(TAG, "Fraction completed: $fractionCompleted")
                    Log.d(TAG, "Total Size: $totalBytes")
                    Log.d(TAG, "Current Size: $currentBytes")
                    notificationLayout!!
                        .setTextViewText(R.id.textViewTotalSize, FileService().formatSize(totalBytes))
                    notificationLayout!!
                        .setTextViewText(R.id.textViewUploadSize, FileService().formatSize(currentBytes))

                    // The bar's maximum is 100, so the fraction is scaled: 0.456 gives 45.6, and
                    // toInt truncates it to 45.
                    val percentage = fractionCompleted * 100
                    // The two-decimal percent goes only to standard output.
                    val df = DecimalFormat("#.##")
                    println(df.format(percentage))
                    notificationLayout!!.setProgressBar(R.id.progressBar, 100, percentage.toInt(), false);
                    customNotification!!.contentView = notificationLayout
                    notificationManager!!.notify(1, customNotification)
                    customNotification!!.contentView = notificationLayout
                    notificationManager!!.notify(1, customNotification)

                    progressEvent.setTotalBytes(totalBytes)
                    progressEvent.setCurrentBytes(currentBytes)
                    progressEvent.setFractionCompleted(fractionCompleted)
                    // Progress broadcasts leave totalCompleted and failedItems at their default 0;
                    // only the final broadcast fills them.
                    sendProgressBroadcast(
                        totalSize, index + 1,
                        totalBytes, currentBytes, fractionCompleted
                    )
                }

                // Unlike a success, nothing is deleted from S3 and the name stays in
                // fileNameArrayList. The loop below only logs the names still listed.
                override fun onError(ex: Exception) {
                    Log.d(TAG, "onError Called " + ex)
                    // Count the failure and continue with the next item
                    failedItems+= 1
                    Log.d(TAG,"TotalSize is " + totalSize)
                    Log.d(TAG,"Index is " + index)
                    Log.d(TAG,"SuccessfullItems is " + sucessfulItems)
                    Log.d(TAG,"FailedItems is " + failedItems)
                    Log.d(TAG,"FileArraySize is " + fileNameArrayList.size)
                    val iterator = fileNameArrayList.iterator()
                    while(iterator.hasNext()){
                        val element = iterator.next()
                        Log.d(TAG,"Item is " + element)
                    }
                    // Uses the same end test as the success path, so a failure on the last item
                    // still finishes the run and stops the service.
                    if(index < (totalSize - 1)){
                        downloadFileFromS3(storageList, index + 1)
                    }else{
                        progressEvent.setTotalItems(totalSize)
                        progressEvent.setUploadingItem(index + 2)
                        progressEvent.setTotalCompleted(sucessfulItems)
                        progressEvent.setTotalFailed(failedItems)
                        sendProgressBroadcast(
                            totalSize, index + 2,
                            0, 0, 0.0, sucessfulItems, failedItems
                        )
                        updateDynamoDB()
                        notificationManager!!.cancelAll()
                        showNotificationNew(sucessfulItems, totalSize - sucessfulItems)
                        stopForeground(true)
                        stopSelf()
                    }
                }

            })

    }

    /**
     * Queries the total space under the phone number. Once the size arrives, it writes a record
     * through DynamoDBService with userName, that size and fixed values. The write happens only
     * inside the callback, which is requested just before stopSelf.
     */
    private fun updateDynamoDB() {
        onlyS3StorageService.getTotalSpaceByPhoneNumber(phoneNumber,
            object:S3TotalSizeListener{
                override fun onSizeReceived(totalSpaceUsed: String) {
                    Log.d(TAG, "Total Space is " + totalSpaceUsed)
                    DynamoDBService().addData(
                        userName,
                        "",
                        totalSpaceUsed,
                        "2000 MB",
                        "1", phoneNumber
                    )
                }
            })
    }

    /**
     * EventBus delivers DownloadServiceEvents on the main thread. This resets the counters and
     * starts the StorageItem path instead of the S3 summary path; sucessfulItems and failedItems
     * are not reset here.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onEvent(downloadServiceEvents: DownloadServiceEvents) {
        Log.d(TAG, "Type is " + downloadServiceEvents.getType())
        Log.d(TAG, "Download Items Size is " + downloadServiceEvents.getStorageItemList().size)
        currentItem = -1
        totalItems = 0
        itemsUpload = 0
        itemsFailed = 0
        progressEvent = ProgressEvents()
        downloadData(downloadServiceEvents.getStorageItemList())

    }

    /**
     * Mirrors downloadDataFromS3 for Amplify StorageItem lists: it resets the index, shows the
     * count and handles item 0.
     */
    private fun downloadData(storageItemList: MutableList<StorageItem>) {
        Log.d(TAG, "Total Items " + storageItemList.size)
        index = 0
        totalSize = storageItemList.size
        notificationLayout!!
            .setTextViewText(R.id.textViewTotalItems, totalSize.toString())
        customNotification!!.contentView = notificationLayout
        notificationManager!!.notify(1, customNotification)
        downloadFile(storageItemList, index)
    }

    /**
     * Handles one StorageItem: it updates the shown item number and progress, builds the local
     * folder and target path, and records the name.
     */
    private fun downloadFile(
        storageList: MutableList<StorageItem>,
        index: Int
    ) {

        Log.d(TAG, "Item is " + index)
        notificationLayout!!
            .setTextViewText(R.id.textViewUploadingItems, (index + 1).toString())
        progressEvent.setTotalItems(totalSize)
        progressEvent.setUploadingItem(index + 1)
        sendProgressBroadcast(
            totalSize,
            index + 1
        )
        customNotification!!.contentView = notificationLayout
        notificationManager!!.notify(1, customNotification)
        val simpleFileName = storageList.get(index).key.toString()
        // These keys have one fewer leading segment than the S3 path: "x/Photos/img.jpg" gives
        // folder "Photos" and fileName "img.jpg". A key with fewer than three parts throws.
        val fullKeyArray = simpleFileName.split("/")
        Log.d(TAG, "FullKeyArray " + fullKeyArray.size)
        val folder = fullKeyArray[1]
        val fileName = fullKeyArray[2]
        val rootFolder = File(Environment.getExternalStorageDirectory(), "BackupAppData")
        rootFolder.apply {
            if (!rootFolder.exists()) {
                rootFolder.mkdirs()
            }
        }
        val destinationFolder =
            File(Environment.getExternalStorageDirectory(), "BackupAppData/$folder/")
        destinationFolder.apply {
            if (!destinationFolder.exists()) {
                destinationFolder.mkdirs()
            }
        }
        fullFileName =
            File(Environment.getExternalStorageDirectory(), "BackupAppData/$folder/${fileName}")

        val isFound = fileNameArrayList.contains(fileName)
        Log.d(TAG,"Item Found " + isFound)
        if(isFound == true){
            Log.d(TAG, "Already Added")
        }else{
            fileNameArrayList.add(fileName)
        }
        Log.d(TAG,"FileNameArrayList Size is " + fileNameArrayList.size)
        Log.d(TAG,"FileName is " + fileName)

    }


    /**
     * Every field defaults to zero, so callers pass only what they know. The intent names only an
     * action, so it goes to whatever receivers are registered for that action.
     */
    private fun sendProgressBroadcast(
        totalItems: Int = 0, uploadingItem: Int = 0, totalBytes: Long = 0,
        currentBytes: Long = 0, fractionCompleted: Double = 0.0, totalCompleted: Int = 0,
        failedItems: Int = 0
    ) {
        val intentService = Intent("com.app.test.backupp.progress")
        val bundle = Bundle()
        bundle.putInt("com.app.test.backupp.progress.totalItems", totalItems)
        bundle.putInt("com.app.test.backupp.progress.uploadingItem", uploadingItem)
        bundle.putLong("com.app.test.backupp.progress.totalBytes", totalBytes)
        bundle.putLong("com.app.test.backupp.progress.currentBytes", currentBytes)
        bundle.putDouble("com.app.test.backupp.progress.fractionCompleted", fractionCompleted)
        bundle.putInt("com.app.test.backupp.progress.totalCompleted", totalCompleted)
        bundle.putInt("com.app.test.backupp.progress.failedItems", failedItems)
        intentService.putExtras(bundle)
        sendBroadcast(intentService)
    }


    /**
     * Removes a key through Amplify Storage rather than OnlyS3StorageService; both outcomes are
     * only logged.
     */
    private fun deleteDataFromS3(key: String) {
        Amplify.Storage.remove(key,
            { result -> Log.d(TAG, "Successfully removed: " + result.key) },
            { error ->
                Log.d(
                    TAG, "Remove failure",
                    error
                )
            }
        )
    }

    /**
     * Posts the end-of-run summary under id 1234, separate from the foreground id 1, so
     * stopForeground(true) does not remove it. Tapping it opens PhotoActivity. On API 26+ the
     * channel is created on each call, which for an existing id just updates it.
     */
    private fun showNotificationNew(itemsUpload: Int, itemsFailed: Int) {
        notificationManagerDownload =
            applicationContext
                .getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        val context: Context = this
        val contentIntent = Intent(context, PhotoActivity::class.java)
        val pendingIntent = PendingIntent.getActivity(
            context,
            0,
            contentIntent, PendingIntent.FLAG_MUTABLE
        )
        val remoteViewsNotification =
            RemoteViews(getPackageName(), R.layout.downloadcompletenotificationlayout)
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            notificationChannel = NotificationChannel(channelId, description, NotificationManager.IMPORTANCE_HIGH)
            notificationChannel.enableLights(true)
            notificationChannel.lightColor = Color.GREEN
            notificationChannel.enableVibration(false)
            notificationManagerDownload.createNotificationChannel(notificationChannel)
            builder = Notification.Builder(context, channelId)
                .setContent(remoteViewsNotification)
                .setSmallIcon(R.drawable.icon)
                .setLargeIcon(
                    BitmapFactory.decodeResource(
                        this.resources,
                        R.drawable.icon
                    )
                )
                .setContentIntent(pendingIntent)
        } else {
            builder = Notification.Builder(context)
                .setContent(remoteViewsNotification)
                .setSmallIcon(R.drawable.icon)
                .setLargeIcon(
                    BitmapFactory.decodeResource(
                        this.resources,
                        R.drawable.icon
                    )
                )
                .setContentIntent(pendingIntent)
        }
        // itemsUpload holds the successful downloads and itemsFailed the derived failure count.
        // The text is set before build() is called at the end.
        remoteViewsNotification.setTextViewText(
            R.id.textViewUploadSuccessfully,
            "Item Downlaoded : " + itemsUpload + " Items Failed " + itemsFailed
        )

        notificationManagerDownload.notify(1234, builder.build())
    }

    override fun onRebind(intent: Intent?) {
        super.onRebind(intent)
        Toast.makeText(this, "onRebind Called", Toast.LENGTH_SHORT).show()
    }

    override fun onUnbind(intent: Intent?): Boolean {
        Toast.makeText(this, "onUnbind Called", Toast.LENGTH_SHORT).show()
        return super.onUnbind(intent)
    }


    /**
     * Returning null means clients get no interface from binding; the service is driven by start
     * commands, broadcasts and events. The toasts only make the lifecycle calls visible.
     */
    override fun onBind(intent: Intent): IBinder? {
        Toast.makeText(this, "onBind Called", Toast.LENGTH_SHORT).show()
        return null
    }

    /**
     * Channels exist only on API 26+. On older versions this does nothing, and the builder's
     * channel id has no effect.
     */
    private fun createNotificationChannel() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            val serviceChannel = NotificationChannel(
                CHANNEL_ID,
                "Foreground Service Channel",
                NotificationManager.IMPORTANCE_DEFAULT
            )
            notificationManager!!.createNotificationChannel(serviceChannel)
        }
    }
}
