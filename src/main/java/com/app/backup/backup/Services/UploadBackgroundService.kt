/*
 * Runs a foreground service that uploads a batch of local photos, videos or document-like files to
 * S3 storage, one file at a time, and shows progress in a custom notification. Each file's key is
 * built from the user's phone number, a folder for the batch kind and the file name.
 * onStartCommand posts the foreground notification, registers an app-only receiver for the data
 * broadcast and subscribes to EventBus. A batch starts from either of those: the broadcast first
 * fetches a Cognito credential provider and reads the companion lists, while a ServiceEvents post
 * carries its own lists. The next upload starts only from the previous upload's success or error
 * callback, and during each upload progress goes to EventBus, to a package-restricted broadcast
 * and to the notification with ID 1. After the last item the service refreshes the stored usage
 * record, replaces the progress notification with a summary and stops itself.
 */
package com.app.backup.backup.Services

import android.annotation.TargetApi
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
import android.os.IBinder
import android.util.Log
import android.widget.RemoteViews
import android.widget.Toast

import androidx.annotation.RequiresApi
import androidx.core.app.NotificationCompat
import androidx.core.content.ContextCompat

import com.amazonaws.auth.CognitoCachingCredentialsProvider
import com.amplifyframework.core.Amplify
import com.amplifyframework.storage.options.StorageUploadFileOptions
import com.app.backup.backup.Activities.MainDashboardActivity
import com.app.backup.backup.Activities.PhotoActivity
import com.app.backup.backup.Interfaces.AmazonCredentialProviderListener
import com.app.backup.backup.Interfaces.S3TotalSizeListener
import com.app.backup.backup.Interfaces.UploadFileListener
import com.app.backup.backup.Models.DocumentModel
import com.app.backup.backup.Models.PhotoModel
import com.app.backup.backup.R
import com.app.backup.backup.event.ProgressEvents
import com.app.backup.backup.event.ServiceEvents

import java.io.File
import java.text.DecimalFormat

import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode

/**
 * Batch state is split between instance fields (counters, index, totalSize, uploadFolder,
 * progressEvent) and the companion object (item lists, notification, layout, data receiver). Each
 * new batch resets the counters and overwrites uploadFolder and progressEvent.
 */
class UploadBackgroundService() : Service() {
    internal var TAG = "UploadBackgroundService"
    /**
     * Assigned at the end of onStartCommand. The data receiver calls it for a credential provider
     * before every broadcast batch.
     */
    lateinit var tokenService: TokenService
    /**
     * Built fresh from serviceContext and the received provider at the start of each broadcast
     * batch. Every upload in uploadDocument and uploadPhotoVideo goes through it, so it must be
     * assigned before those run.
     */
    internal lateinit var onlyS3StorageService:OnlyS3StorageService
    /**
     * The class body uses this instance property, not the nullable one in the companion object. It
     * is assigned in onStartCommand before createNotificationChannel calls it.
     */
    lateinit var notificationManager: NotificationManager

    /**
     * Logs each broadcast it receives; being inner lets it read the instance TAG.
     */
    @TargetApi(Build.VERSION_CODES.O)
    inner class NotificationDismissedReceiver : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            Log.d(TAG, "NotificationDismissedReceiver Called")
        }
    }

    /**
     * Only logs. All setup happens in onStartCommand, so that setup runs again on every start of
     * the service.
     */
    @RequiresApi(Build.VERSION_CODES.O)
    override fun onCreate() {
        super.onCreate()
        Log.d(TAG, "onCreate Called")
    }

    override fun onRebind(intent: Intent?) {
        super.onRebind(intent)
        Toast.makeText(this, "onRebind Called", Toast.LENGTH_SHORT).show();
    }

    override fun onUnbind(intent: Intent?): Boolean {
        Toast.makeText(this, "onUnbind Called", Toast.LENGTH_SHORT).show();
        return super.onUnbind(intent)
    }

    /**
     * Returns null, so a client that binds gets no IBinder; work arrives through start intents,
     * the data broadcast and EventBus.
     */
    override fun onBind(intent: Intent): IBinder? {
        Toast.makeText(this, "onBind Called", Toast.LENGTH_SHORT).show();
        return null
    }

    @RequiresApi(Build.VERSION_CODES.N)
    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        Log.d(TAG, "onStartCommand Called")
        // Kept in the companion object so the data receiver's credential callback can give
        // OnlyS3StorageService a Context.
        serviceContext = this
        // Must be set before createNotificationChannel, which creates the channel through this
        // manager.
        notificationManager = applicationContext
            .getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        // Read once per start. Every S3 key and the usage lookup in updateDynamoDB begin with this
        // value.
        phoneNumber=SharedPreferenceManager(serviceContext).getPhoneNumber()
        // On Android O and later a notification needs an existing channel, so the channel is
        // created before the builder and startForeground use CHANNEL_ID.
        createNotificationChannel()
        // The companion layout is replaced on each start, and all later progress updates write
        // into this one RemoteViews object.
        notificationLayout = RemoteViews(packageName, R.layout.notification_small)
        val launchIntent = Intent(this, MainDashboardActivity::class.java)
        // Android 12 and later require a mutability flag on PendingIntents. Tapping the progress
        // notification opens MainDashboardActivity.
        val pendingIntent = PendingIntent.getActivity(
            this, 0, launchIntent, PendingIntent.FLAG_IMMUTABLE
        )
        customNotification = NotificationCompat.Builder(this, CHANNEL_ID)
            .setSmallIcon(R.drawable.icon)
            .setCustomBigContentView(notificationLayout)
            .setContentIntent(pendingIntent)
            .setChannelId(CHANNEL_ID).build()
        // Every later notify call uses ID 1, so progress updates replace this notification instead
        // of adding new ones.
        startForeground(1, customNotification)

        //Set the text for the notification
        notificationLayout!!.setTextViewText(
            R.id.textViewUploadDownload,
            "Uploading"
        )
        // RemoteViews only record changes, and the screen shows them once the notification is
        // posted again. That is why each update reassigns contentView and calls notify with ID 1.
        customNotification!!.contentView = notificationLayout
        notificationManager.notify(1, customNotification)
        // The receiver is registered before tokenService is assigned below. Receivers registered
        // this way run on the main thread, the same thread as onStartCommand, so no data broadcast
        // is handled before this method returns.
        registerDataReceiver()
        // Service events are taken from EventBus too; a later start is already registered.
        if (!EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().register(this)
        }
        // This local shadows the intent parameter. The status broadcast tells components in this
        // package that the service is running, and setPackage keeps it inside the app.
        val intent = Intent(
            "com.app.test.backupp.serviceStatus"
        )
        val bundle = Bundle()
        bundle.putBoolean("com.app.test.backupp.serviceStatus.status",true)
        intent.putExtras(bundle)
        intent.setPackage(packageName)
        sendBroadcast(intent)
        userName = SharedPreferenceManager(this).getUserName()
        tokenService=TokenService(this)
        // START_NOT_STICKY means the system does not recreate the service by itself after killing
        // the process, so a batch cut off that way does not resume.
        return START_NOT_STICKY
    }

    /**
     * Counters for the Amplify-based recursive chains. itemsUpload counts finished uploads and is
     * shown as the uploading item; both are reset at each batch start.
     */
    var itemsUpload = 0
    var itemsFailed = 0
    /**
     * These two are reset with the others at the start of each batch, so the final counts cover
     * that batch.
     */
    var sucessfulItems=0
    var failedItems=0
    /**
     * Each data broadcast asks tokenService for a credential provider, and the batch itself begins
     * inside that callback.
     */
    private fun registerDataReceiver() {
        // The receiver of an earlier start goes, so one data broadcast starts one batch.
        unRegisterBroadCastReceivers()
        broadcastDataReceiver = object : BroadcastReceiver() {
            override fun onReceive(context: Context, intent: Intent) {
                Log.d(TAG, "broadcastDataReceiver Called")
                // Only the type travels in the broadcast. The items come from the companion lists,
                // which must already hold the batch when the broadcast arrives.
                val type = intent.getStringExtra("com.app.test.backupp.data.type")
                Log.d(TAG, "Type is $type")
                tokenService.getFireBaseToken(object :
                    AmazonCredentialProviderListener {
                    override fun onAmazonCredentialProviderReceived(credentialProvider: CognitoCachingCredentialsProvider) {
                        try {
                            Log.d(TAG, "Credential Provider Received $credentialProvider")
                            // A new storage service for each batch, bound to the provider just
                            // received.
                            onlyS3StorageService=OnlyS3StorageService(serviceContext,credentialProvider)
                            // -1 makes the first increment in the recursive chains land on index
                            // 0.
                            currentItem = -1
                            totalItems=0
                            itemsUpload=0
                            itemsFailed=0
                            sucessfulItems=0
                            failedItems=0
                            progressEvent = ProgressEvents()
                            // The checks run in this order and the first contains match wins, so a
                            // type such as "photo_video" uploads to /Photos/. Photo and video
                            // share photoModelArrayList and differ only in folder; the other four
                            // kinds share documentModelArrayList. A null or unmatched type starts
                            // no upload.
                            if (type != null) {
                                if (type.contains("photo")) {
                                    Log.d(TAG, "PhotoModelArrayList is ${photoModelArrayList.size}")
                                    uploadFolder="/Photos/"
                                    uploadPhotoVideoData(photoModelArrayList)
                                } else if (type.contains("video")) {
                                    Log.d(TAG, "VideoModel size is ${photoModelArrayList.size}")
                                    uploadFolder="/Videos/"
                                    uploadPhotoVideoData(photoModelArrayList)
                                } else if (type.contains("documents")) {
                                    Log.d(TAG, "DocumentModel size is $documentModelArrayList")
                                    uploadFolder="/Documents/"
                                    uploadDocumentData(documentModelArrayList)
                                }
                                else if (type.contains("audio")) {
                                    Log.d(TAG, "Audio size is $documentModelArrayList")
                                    uploadFolder="/Audio/"
                                    uploadDocumentData(documentModelArrayList)
                                }
                                else if (type.contains("apps")) {
                                    Log.d(TAG, "Apps size is $documentModelArrayList")
                                    uploadFolder="/BackupApps/"
                                    uploadDocumentData(documentModelArrayList)
                                }
                                else if (type.contains("whatsapp")) {
                                    Log.d(TAG, "Whatsapp size is $documentModelArrayList")
                                    uploadFolder="/WhatsappBackup/"
                                    uploadDocumentData(documentModelArrayList)
                                }
                            }
                        }catch (ex:Exception)
                        {
                            // This catch gets what setup or the first synchronous upload call
                            // throws. An example is an empty document list, read at index 0 in
                            // uploadDocument.
                            ex.printStackTrace()
                            // A batch that can't start leaves nothing to wait for.
                            stopForeground(true)
                            stopSelf()
                        }
                    }
                })
            }
        }
        // RECEIVER_NOT_EXPORTED means only broadcasts from this app reach the receiver. Each call
        // replaces the receiver kept in the companion object.
        ContextCompat.registerReceiver(
            this,
            broadcastDataReceiver,
            IntentFilter("com.app.test.backupp.data"),
            ContextCompat.RECEIVER_NOT_EXPORTED
        )
    }

    /**
     * Second entry point: a ServiceEvents posted on EventBus is delivered on the main thread and
     * carries its own lists. It resets the same counters as the broadcast path but reuses the
     * current onlyS3StorageService, so a broadcast batch must have created one first.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onEvent(event: ServiceEvents) {
        Log.d(TAG, "Type is " + event.type)
        currentItem = -1
        totalItems=0
        itemsUpload=0
        itemsFailed=0
        sucessfulItems=0
        failedItems=0
        progressEvent = ProgressEvents()
        // The type is compared with == instead of a substring check, and a type not listed here
        // starts nothing.
        if (event.type == ServiceEvents.uploadType.photo) {
            Log.d(TAG, "PhotoModel size is " + event.photoModelArrayList)
            uploadFolder="/Photos/"
            uploadPhotoVideoData(event.photoModelArrayList)
        } else if (event.type == ServiceEvents.uploadType.video) {
            Log.d(TAG, "VideoModel size is " + event.photoModelArrayList)
            uploadFolder="/Videos/"
            uploadPhotoVideoData(event.photoModelArrayList)
        } else if (event.type == ServiceEvents.uploadType.document) {
            Log.d(TAG, "DocumentModel size is " + event.documentModelArrayList)
            uploadFolder="/Documents/"
            uploadDocumentData(event.documentModelArrayList)
        }
        else if (event.type == ServiceEvents.uploadType.audio) {
            Log.d(TAG, "Audio size is " + event.documentModelArrayList)
            uploadFolder="/Audio/"
            uploadDocumentData(event.documentModelArrayList)
        }
        else if (event.type == ServiceEvents.uploadType.apps) {
            Log.d(TAG, "Apps size is " + event.documentModelArrayList)
            uploadFolder="/BackupApps/"
            uploadDocumentData(event.documentModelArrayList)
        }
        else if (event.type == ServiceEvents.uploadType.whatsapp) {
            Log.d(TAG, "Whatsapp size is " + event.documentModelArrayList)
            uploadFolder="/WhatsappBackup/"
            uploadDocumentData(event.documentModelArrayList)
        }
    }

    /**
     * Set per batch before any upload. The S3 key is phoneNumber + uploadFolder + file name: phone
     * number P and /sdcard/a.pdf in a document batch give P/Documents/a.pdf.
     */
    var uploadFolder="/Photos/"
    var userName=""
    var phoneNumber=""
    /**
     * Reset at each batch start. uploadDocument and uploadPhotoVideo track their position with
     * their own parameters, so this field stays 0 during a batch.
     */
    var index = 0
    var totalSize = 0
    /**
     * Starts a document-style batch. It shows the total and 0 uploaded, broadcasts the total, then
     * starts the chain at index 0. progressEvent must already be set, and the list needs at least
     * one item because uploadDocument reads index 0 without checking.
     */
    fun uploadDocumentData(documentModelArrayList: ArrayList<DocumentModel>) {
        Log.d(TAG, "Total Items ${documentModelArrayList.size}")
        index = 0
        totalSize = documentModelArrayList.size
        notificationLayout!!.setTextViewText(R.id.textViewTotalItems, "$totalSize")
        notificationLayout!!.setTextViewText(R.id.textViewUploadingItems, "$index")
        progressEvent.setTotalItems(totalSize)
        // Only totalItems is given here, so uploadingItem and the byte and count fields go out as
        // 0.
        sendProgressBroadcast(
            totalSize,
            )
        customNotification!!.contentView=notificationLayout
        notificationManager.notify(1, customNotification)
        uploadDocument(documentModelArrayList, index)
    }

    /**
     * Uploads item index, then from its success or error callback calls itself with index + 1
     * until index reaches totalSize - 1. The position shown is index + 1, so with 3 items the
     * notification shows 1, 2, 3.
     */
    private fun uploadDocument(documentModelArrayList: ArrayList<DocumentModel>, index: Int){
        Log.d(TAG, "Item is $index")
        notificationLayout!!.setTextViewText(R.id.textViewUploadingItems, "" + (index + 1))
        sendProgressBroadcast(
            totalSize,
            index + 1,
            )
        customNotification!!.contentView=notificationLayout
        notificationManager.notify(1, customNotification)
        Log.d(TAG, "Item is $index")
        Log.d(
            TAG,
            "Document is " + documentModelArrayList[index].documnetPath
        )
        val file = File(
            documentModelArrayList[index].documnetPath
        )
        // Only the file name enters the key, so two files with the same name in one batch get the
        // same key.
        onlyS3StorageService.uploadFile(
            phoneNumber+uploadFolder + file.name,
            file,
            object : UploadFileListener {
                override fun onFileUploaded() {
                    Log.d(TAG, "onFileUploaded Called")
                    sucessfulItems+=1
                    // With totalSize 3, indexes 0 and 1 continue the chain and index 2 ends the
                    // batch.
                    if(index<totalSize-1)
                        uploadDocument(documentModelArrayList,index+1)
                    else
                    {
                       progressEvent.setTotalItems(totalSize)
                       // index + 2 is one past the last position. For 3 items the final broadcast
                       // reports uploadingItem 4, so receivers see a position beyond totalItems
                       // together with the final counts.
                       progressEvent.setUploadingItem(index+2)
                       progressEvent.setTotalCompleted(sucessfulItems)
                       progressEvent.setTotalFailed(failedItems)
                       sendProgressBroadcast(totalSize,
                           index+2,
                           0,
                           0,
                           0.0,
                           sucessfulItems,
                           failedItems)
                       // The failure path updates the stored usage the same way.
                       updateDynamoDB()
                       // cancelAll removes the progress notification with ID 1, and any earlier
                       // summary, before the new summary with ID 1234 is posted.
                       notificationManager.cancelAll()
                       // Failures are shown as totalSize - sucessfulItems: 3 items with 2 uploaded
                       // show "Items Failed 1".
                       showNotificationNew(sucessfulItems,totalSize-sucessfulItems)
                       // stopForeground(true) ends the foreground state and removes its
                       // notification. stopSelf then leads to onDestroy, which unregisters the
                       // receiver and the EventBus subscriber.
                       stopForeground(true)
                       stopSelf()
                   }
                }

                // These parameters are bytes of the current file; totalSize here is not the item
                // count.
                override fun onProgress(
                    totalSize: Long,
                    currentSize: Long,
                    fraction: Double
                ) {
                    Log.d(TAG, "onProgress Called")
                    Log.d(TAG, "Fraction completed: $fraction")
                    Log.d(TAG, "Total Size: $totalSize")
                    Log.d(TAG, "Current Size: $currentSize")
                    progressEvent.setTotalBytes(totalSize)
                    progressEvent.setCurrentBytes(currentSize)
                    progressEvent.setFractionCompleted(fraction)
                    // The same ProgressEvents object is posted every time, with its fields changed
                    // in place, so subscribers receive one shared instance.
                    EventBus.getDefault().post(progressEvent)
                    sendProgressBroadcast(this@UploadBackgroundService.totalSize,
                        index + 1,
                        totalSize,
                        currentSize,
                        fraction)


                   notificationLayout!!.setTextViewText(
                       R.id.textViewTotalSize,
                       FileService().formatSize(totalSize)
                   )
                    notificationLayout!!.setTextViewText(
                        R.id.textViewUploadSize,
                        FileService().formatSize(currentSize)
                    )
                    // Prints the percentage to standard output with up to two decimals: fraction
                    // 0.4567 prints 45.67.
                    val df = DecimalFormat("#.##")
                    println(df.format(100 * fraction))
                   // The bar's maximum is 100 and the value is truncated toward zero: fraction
                   // 0.4567 sets 45.
                   notificationLayout!!.setProgressBar(
                        R.id.progressBar,
                        100,
                       (100 * fraction).toInt(),
                        false)
                   customNotification!!.contentView=notificationLayout
                    notificationManager.notify(1, customNotification)
                   customNotification!!.contentView=notificationLayout
                   notificationManager.notify(1, customNotification)
                }

                // A failed item is counted and the chain moves on, so one error does not end the
                // batch. The closing steps match onFileUploaded.
                override fun onFileError(ex: Exception) {
                    ex.printStackTrace()
                    Log.d(
                        TAG,
                        "onFileError Called ${Unit}"
                    )
                    failedItems+=1
                    if(index<totalSize-1)
                        uploadDocument(documentModelArrayList,index+1)
                    else
                    {
                        progressEvent.setTotalItems(totalSize)
                        progressEvent.setUploadingItem(index+2)
                        progressEvent.setTotalCompleted(sucessfulItems)
                        progressEvent.setTotalFailed(failedItems)
                        sendProgressBroadcast(totalSize,
                            index+2,
                            0,
                            0,
                            0.0,
                            sucessfulItems,
                            failedItems)
                        // The files that did upload still count toward the stored usage.
                        updateDynamoDB()
                        notificationManager.cancelAll()
                        showNotificationNew(sucessfulItems,totalSize-sucessfulItems)
                        stopForeground(true)
                        stopSelf()
                    }
                }
            }
        )
    }

    /**
     * Asks for the total space used under phoneNumber. When the size arrives, writes a record
     * through DynamoDBService with userName, that size and phoneNumber; the other arguments are
     * fixed literals. The write happens inside the listener, whenever the size is delivered.
     */
    private fun updateDynamoDB()
    {
        onlyS3StorageService.getTotalSpaceByPhoneNumber(phoneNumber,object:
            S3TotalSizeListener {
            override fun onSizeReceived(totalSpaceUsed: String) {
               Log.d(TAG,"Total Space is "+totalSpaceUsed)
                DynamoDBService() .addData(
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

    var totalItems = 0
    /**
     * Photo and video batch start. Unlike uploadDocumentData it also posts progressEvent on
     * EventBus with the total. photoModels!! throws on null here, outside the try in
     * uploadPhotoVideo.
     */
    fun uploadPhotoVideoData(photoModels: ArrayList<PhotoModel>?) {
        Log.d(TAG, "Total Items ${photoModels!!.size}")
        index = 0
        totalSize = photoModels.size
        notificationLayout!!.setTextViewText(R.id.textViewTotalItems, "$totalSize")
        notificationLayout!!.setTextViewText(R.id.textViewUploadingItems, "$index")
        progressEvent.setTotalItems(totalSize)
        EventBus.getDefault().post(progressEvent)
        sendProgressBroadcast(
            totalSize,
        )
        customNotification!!.contentView=notificationLayout
        notificationManager.notify(1, customNotification)
        uploadPhotoVideo(photoModels, index)
    }

    /**
     * Packs progress into a broadcast on the progress action, limited to this package. Every
     * argument defaults to 0, so callers pass only what they know. totalFailedItems goes out under
     * the key progress.failedItems, and receivers read it from there.
     */
    private fun sendProgressBroadcast(
        totalItems:Int=0,
        uploadingItem: Int=0,
        totalBytes: Long=0,
        currentBytes: Long=0,
        fractionCompleted:Double=0.0,
        totalCompleted:Int=0,
        totalFailedItems:Int=0
    ) {
        val intent = Intent("com.app.test.backupp.progress")
        val bundle = Bundle()
        bundle.putInt("com.app.test.backupp.progress.totalItems", totalItems)
        bundle.putInt("com.app.test.backupp.progress.uploadingItem", uploadingItem)
        bundle.putLong("com.app.test.backupp.progress.totalBytes", totalBytes)
        bundle.putLong("com.app.test.backupp.progress.currentBytes", currentBytes)
        bundle.putDouble("com.app.test.backupp.progress.fractionCompleted", fractionCompleted)
        bundle.putInt("com.app.test.backupp.progress.totalCompleted", totalCompleted)
        bundle.putInt("com.app.test.backupp.progress.failedItems", totalFailedItems)
        intent.putExtras(bundle)
        intent.setPackage(packageName)
        sendBroadcast(intent)
    }

    /**
     * Photo and video version of uploadDocument. Unlike that method, exceptions thrown while
     * starting an upload are caught here, and they stop the service.
     */
    private fun uploadPhotoVideo(photoModels: ArrayList<PhotoModel>?, item: Int) {
        // The try also covers an index outside the list. An empty batch reading index 0 ends the
        // service through the catch below.
        try {
            Log.d(TAG, "Item is $item")
            notificationLayout!!.setTextViewText(R.id.textViewUploadingItems, "" + (item + 1))
            // Updates and posts progressEvent before each item, which uploadDocument does not do.
            progressEvent.setTotalItems(totalSize)
            progressEvent.setUploadingItem(item+1)
            EventBus.getDefault().post(progressEvent)
            sendProgressBroadcast(
                totalSize,
                item + 1,
                )
            customNotification!!.contentView=notificationLayout
            notificationManager.notify(1, customNotification)
            Log.d(TAG, "Item is $item")
            Log.d(TAG, "Videos is " + photoModels!![item].imageURI)
            val file = File(
                photoModels[item].imageURI
            )

            onlyS3StorageService.uploadFile(
                phoneNumber + uploadFolder+ file.name,
                file,
                object : UploadFileListener {
                    override fun onFileUploaded() {
                        Log.d(TAG, "onFileUploaded Called")
                        sucessfulItems+=1
                        if(item<totalSize-1)
                            uploadPhotoVideo(photoModels,item+1)
                        else
                        {
                            progressEvent.setTotalItems(totalSize)
                            // Unlike the document chain, the final counts are also posted on
                            // EventBus here.
                            progressEvent.setUploadingItem(item+2)
                            progressEvent.setTotalCompleted(sucessfulItems)
                            progressEvent.setTotalFailed(failedItems)
                            EventBus.getDefault().post(progressEvent)
                            sendProgressBroadcast(totalSize,
                                item+2,
                                0,
                                0,
                                0.0,
                                sucessfulItems,
                                failedItems)
                            updateDynamoDB()
                            notificationManager.cancelAll()
                            showNotificationNew(sucessfulItems,totalSize-sucessfulItems)
                            stopForeground(true)
                            stopSelf()
                        }
                    }

                    override fun onProgress(
                        totalSize: Long,
                        currentSize: Long,
                        fraction: Double
                    ) {
                        // Two separate try blocks. A failure while setting the text fields returns
                        // before the bar is touched, and a failure in the bar update is only
                        // printed; neither one stops the upload.
                        try
                        {
                            Log.d(TAG, "onProgress Called")
                            Log.d(TAG, "Fraction completed: $fraction")
                            Log.d(TAG, "Total Size: $totalSize")
                            Log.d(TAG, "Current Size: $currentSize")
                            progressEvent.setTotalBytes(totalSize)
                            progressEvent.setCurrentBytes(currentSize)
                            progressEvent.setFractionCompleted(fraction)
                            EventBus.getDefault().post(progressEvent)
                            sendProgressBroadcast(
                                this@UploadBackgroundService.totalSize,item+1,
                                totalSize,
                                currentSize,
                                fraction)
                            notificationLayout!!.setTextViewText(
                                R.id.textViewTotalSize,
                                FileService().formatSize(totalSize)
                            )
                            notificationLayout!!.setTextViewText(
                                R.id.textViewUploadSize,
                                FileService().formatSize(currentSize)
                            )
                        }
                        catch (ex:Exception)
                        {
                            ex.printStackTrace()
                            return
                        }

                        try
                        {
                            val df = DecimalFormat("#.##")
                            println(df.format(100 * fraction))
                            notificationLayout!!.setProgressBar(
                                R.id.progressBar,
                                100,
                                (100 * fraction).toInt(),
                                false
                            )
                            customNotification!!.contentView=notificationLayout
                            notificationManager.notify(1, customNotification)

                            customNotification!!.contentView=notificationLayout
                            notificationManager.notify(1, customNotification)
                        }
                        catch (ex:Exception)
                        {
                            ex.printStackTrace()
                        }
                    }

                    // Counts the failure and moves to the next item, with the same closing steps
                    // as onFileUploaded.
                    override fun onFileError(ex: Exception) {
                        ex.printStackTrace()
                        Log.d(
                            TAG,
                            "onFileError Called ${Unit}"
                        )
                        failedItems+=1
                        if(item<totalSize-1)
                            uploadPhotoVideo(photoModels,item+1)
                        else
                        {
                            progressEvent.setTotalItems(totalSize)
                            progressEvent.setUploadingItem(item+2)
                            progressEvent.setTotalCompleted(sucessfulItems)
                            progressEvent.setTotalFailed(failedItems)
                            EventBus.getDefault().post(progressEvent)
                            sendProgressBroadcast(totalSize,
                                item+2,
                                0,
                                0,
                                0.0,
                                sucessfulItems,
                                failedItems)
                            updateDynamoDB()
                            notificationManager.cancelAll()
                            showNotificationNew(sucessfulItems,totalSize-sucessfulItems)
                            stopForeground(true)
                            stopSelf()
                        }
                    }
                }
            )
        }
        catch (ex:Exception)
        {
            ex.printStackTrace()
            // The chain can't go on, so the service stops instead of waiting in the foreground.
            stopForeground(true)
            stopSelf()
        }

    }

    /**
     * Alternative chain driven by currentItem instead of a parameter. Each call advances
     * currentItem and uploads that item: with 2 items the calls see 0, 1, then 2, which stops the
     * service. currentItem must be reset to -1 before the first call.
     */
    private fun uploadDocumentDataRecursively(documnetModels: ArrayList<DocumentModel>) {
        val size = documnetModels.size
        notificationLayout!!.setTextViewText(R.id.textViewTotalItems, "$size")
        progressEvent.setTotalItems(size)
        EventBus.getDefault().post(progressEvent)
        customNotification!!.contentView=notificationLayout
        notificationManager.notify(1, customNotification)
        currentItem += 1
        if (size > currentItem) {
            Log.d(TAG, "Uploading Item $currentItem")
            val documentModel = documnetModels[currentItem]
            uploadDocumentToS3Recursively(documnetModels, documentModel)
        } else {
            Log.d(TAG, "All Items Uploaded")
            notificationManager = getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
            stopForeground(true)
            stopSelf()
        }
    }

    /**
     * Uploads one document through Amplify.Storage directly. On success it raises itemsUpload and
     * returns to uploadDocumentDataRecursively for the next item. Its progress lambda makes the
     * same notification updates as uploadDocument.
     */
    private fun uploadDocumentToS3Recursively(
        documnetModels: ArrayList<DocumentModel>,
        documentModel: DocumentModel
    ) {
        notificationLayout!!.setTextViewText(R.id.textViewUploadingItems, "$itemsUpload")
        customNotification!!.contentView=notificationLayout
        notificationManager.notify(1, customNotification)
        progressEvent.setUploadingItem(itemsUpload)
        EventBus.getDefault().post(progressEvent)
        Log.d(TAG, "Document is " + documentModel.documnetPath)
        val file = File(documentModel.documnetPath)
        // Default upload options. No credential provider is passed here, unlike
        // OnlyS3StorageService.
        val options = StorageUploadFileOptions.defaultInstance()
        Amplify.Storage.uploadFile(
            phoneNumber+uploadFolder + file.name,
            file,
            options,
            { progress ->
                Log.d(TAG, "Fraction completed: " + progress.fractionCompleted)
                Log.d(TAG, "Total Size: " + progress.totalBytes)
                Log.d(TAG, "Current Size: " + progress.currentBytes)
                progressEvent.setTotalBytes(progress.totalBytes)
                progressEvent.setCurrentBytes(progress.currentBytes)
                progressEvent.setFractionCompleted(progress.fractionCompleted)
                EventBus.getDefault().post(progressEvent)
                notificationLayout!!.setTextViewText(
                    R.id.textViewTotalSize,
                    FileService().formatSize(progress.totalBytes)
                )
                notificationLayout!!.setTextViewText(
                    R.id.textViewUploadSize,
                    FileService().formatSize(progress.currentBytes)
                )
                val df = DecimalFormat("#.##")
                println(df.format(progress.fractionCompleted * 100))
                notificationLayout!!.setProgressBar(
                    R.id.progressBar,
                    100,
                    (progress.fractionCompleted * 100).toInt(),
                    false
                )
                customNotification!!.contentView=notificationLayout
                notificationManager.notify(1, customNotification)

                customNotification!!.contentView=notificationLayout
                notificationManager.notify(1, customNotification)
            },
            { result ->
                Log.d(TAG, "Successfully uploaded: " + result.key)
                // itemsUpload counts finished files, so the uploading item shown is the number
                // completed, which is 0 until the first one finishes.
                itemsUpload += 1
                notificationLayout!!.setTextViewText(
                    R.id.textViewUploadingItems,
                    "" + itemsUpload
                )
                customNotification!!.contentView=notificationLayout
                notificationManager.notify(1, customNotification)
                progressEvent.setUploadingItem(itemsUpload)
                EventBus.getDefault().post(progressEvent)
                uploadDocumentDataRecursively(documnetModels)
            },
            { error -> Log.d(TAG, "Upload failed", error) }
        )
    }

    /**
     * Photo and video counterpart of uploadDocumentDataRecursively, with the same currentItem
     * stepping and the same stop after the last item.
     */
    fun uploadPhotoVideoDataRecursively(photoModels: ArrayList<PhotoModel>) {
        val size = photoModels.size
        notificationLayout!!.setTextViewText(R.id.textViewTotalItems, "$size")
        progressEvent.setTotalItems(size)
        EventBus.getDefault().post(progressEvent)
        customNotification!!.contentView=notificationLayout
        notificationManager.notify(1, customNotification)
        currentItem += 1
        if (size > currentItem) {
            Log.d(TAG, "Uploading Item $currentItem")
            val photoModel = photoModels[currentItem]
            uploadFileToS3Recursively(photoModels, photoModel)
        } else {
            Log.d(TAG, "All Items Uploaded")
            notificationManager = getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
            stopForeground(true)
            stopSelf()
        }
    }

    lateinit var builder: Notification.Builder
    lateinit var notificationChannel: NotificationChannel
    lateinit var notificationManagerDownload: NotificationManager
    var notificationManagerUploadCompleted: NotificationManager? = null
    /**
     * Channel ID used by showNotification and createUploadNotificationChannel.
     */
    val UploadNotificationCHANNELID = "UploadNotificationCHANNELID"
    /**
     * Channel for the summary from showNotificationNew; description becomes the channel's visible
     * name.
     */
    private val channelId = "i.apps.notifications"
    private val description = "Test notification"
    /**
     * Posts the end-of-batch summary with ID 1234, separate from the progress ID 1, so
     * stopForeground does not remove it. Tapping it opens PhotoActivity.
     */
    private fun showNotificationNew(uploadedItems: Int, failedItemsNo: Int) {
        notificationManagerDownload =
            applicationContext.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        val intent = Intent(this, PhotoActivity::class.java)
        var pendingIntent: PendingIntent? = null
        pendingIntent = PendingIntent.getActivity(
            this,
            0,
            intent,
            PendingIntent.FLAG_IMMUTABLE
        )
        val packageName = packageName
        // This local layout shadows the companion notificationLayout, so the progress layout is
        // left unchanged.
        val notificationLayout = RemoteViews(packageName, R.layout.uploadcompletenotificationlayout)
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            val importance = NotificationManager.IMPORTANCE_HIGH
            // Creating a channel whose ID already exists does not add a second one. The importance
            // set here takes effect only when the channel is first created.
            notificationChannel =
                NotificationChannel(channelId, description, importance)
            notificationChannel.enableLights(true)
            notificationChannel.lightColor = Color.GREEN
            notificationChannel.enableVibration(false)
            notificationManagerDownload.createNotificationChannel(notificationChannel)
            builder = Notification.Builder(this, channelId)
                .setContent(notificationLayout)
                .setSmallIcon(R.drawable.icon)
                .setLargeIcon(BitmapFactory.decodeResource(this.resources, R.drawable.icon))
                .setContentIntent(pendingIntent)
        } else {
            // Before Android O there are no channels, so the builder without a channel ID is used.
            builder = Notification.Builder(this)
                .setContent(notificationLayout)
                .setSmallIcon(R.drawable.icon)
                .setLargeIcon(BitmapFactory.decodeResource(this.resources, R.drawable.icon))
                .setContentIntent(pendingIntent)
        }
        // The text is set after setContent but before build(). The builder holds this same
        // RemoteViews object, so the text is part of the posted notification.
        notificationLayout.setTextViewText(
            R.id.textViewUploadSuccessfully,
            "Item Uploaded : $uploadedItems Items Failed $failedItemsNo"
        )
        notificationManagerDownload.notify(1234, builder.build())
    }

    var customNotificationUploadCompleted: Notification? = null
    var notificationLayoutUploadCompleted: RemoteViews? = null

    /**
     * Builds a completion-style notification on UploadNotificationCHANNELID and keeps it in
     * customNotificationUploadCompleted. notificationManagerUploadCompleted is assigned first
     * because createUploadNotificationChannel dereferences it with !!.
     */
    @RequiresApi(Build.VERSION_CODES.N)
    private fun showNotification() {
        val notificationManager = applicationContext
            .getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        notificationManagerUploadCompleted = notificationManager
        createUploadNotificationChannel()
        notificationLayoutUploadCompleted =
            RemoteViews(packageName, R.layout.uploadcompletenotificationlayout)
        val launchIntent = Intent(this, MainDashboardActivity::class.java)
        val pendingIntent = PendingIntent.getActivity(
            this, 0, launchIntent, PendingIntent.FLAG_UPDATE_CURRENT
        )
        customNotificationUploadCompleted = NotificationCompat.Builder(this, UploadNotificationCHANNELID)
            .setSmallIcon(R.drawable.whatsappbg)
            .setCustomBigContentView(notificationLayoutUploadCompleted)
            .setContentIntent(pendingIntent)
            .setChannelId(UploadNotificationCHANNELID).build()
    }

    /**
     * Amplify upload step for uploadPhotoVideoDataRecursively. On success the list is passed back
     * with !!, so it must be non-null when a file finishes.
     */
    private fun uploadFileToS3Recursively(photoModelArrayList: ArrayList<PhotoModel>?, model: PhotoModel) {
        notificationLayout!!.setTextViewText(R.id.textViewUploadingItems, "$itemsUpload")
        customNotification!!.contentView=notificationLayout
        notificationManager.notify(1, customNotification)
        progressEvent.setUploadingItem(itemsUpload)
        EventBus.getDefault().post(progressEvent)
        Log.d(TAG, "Videos is " + model.imageURI)
        val file = File(model.imageURI)
        val options = StorageUploadFileOptions.defaultInstance()
        Amplify.Storage.uploadFile(
            phoneNumber+uploadFolder + file.name,
            file,
            options,
            { progress ->
                Log.d(TAG, "Fraction completed: " + progress.fractionCompleted)
                Log.d(TAG, "Total Size: " + progress.totalBytes)
                Log.d(TAG, "Current Size: " + progress.currentBytes)
                progressEvent.setTotalBytes(progress.totalBytes)
                progressEvent.setCurrentBytes(progress.currentBytes)
                progressEvent.setFractionCompleted(progress.fractionCompleted)
                EventBus.getDefault().post(progressEvent)
                notificationLayout!!.setTextViewText(
                    R.id.textViewTotalSize,
                    FileService().formatSize(progress.totalBytes)
                )
                notificationLayout!!.setTextViewText(
                    R.id.textViewUploadSize,
                    FileService().formatSize(progress.currentBytes)
                )
                val df = DecimalFormat("#.##")
                println(df.format(progress.fractionCompleted * 100))
                notificationLayout!!.setProgressBar(
                    R.id.progressBar,
                    100,
                    (progress.fractionCompleted * 100).toInt(),
                    false
                )
                customNotification!!.contentView=notificationLayout
                notificationManager.notify(1, customNotification)

                customNotification!!.contentView=notificationLayout
                notificationManager.notify(1, customNotification)
            },
            { result ->
                Log.d(TAG, "Successfully uploaded: " + result.key)
                itemsUpload += 1
                notificationLayout!!.setTextViewText(
                    R.id.textViewUploadingItems,
                    "" + itemsUpload
                )
                customNotification!!.contentView=notificationLayout
                notificationManager.notify(1, customNotification)
                progressEvent.setUploadingItem(itemsUpload)
                EventBus.getDefault().post(progressEvent)
                uploadPhotoVideoDataRecursively(photoModelArrayList!!)
            },
            { error -> Log.d(TAG, "Upload failed", error) }
        )
    }

    /**
     * Wraps a broadcast for the action DismissBroadCastReceiver in a PendingIntent with request
     * code 0.
     */
    private fun createOnDismissedIntent(context: Context, notificationId: Int): PendingIntent {
        val intent = Intent("DismissBroadCastReceiver")
        intent.flags = Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_SINGLE_TOP
        return PendingIntent.getBroadcast(this, 0, intent, 0)
    }

    /**
     * Sends message as the response extra on the com.radio.exoplayer action, limited to this
     * package.
     */
    private fun broadCastExoPlayerResponse(message: String) {
        val intent = Intent("com.radio.exoplayer")
        val bundle = Bundle()
        bundle.putString("com.radio.exoplayer.response", message)
        intent.putExtras(bundle)
        intent.setPackage(packageName)
        sendBroadcast(intent)
    }

    /**
     * Undoes what onStartCommand set up, the data receiver and the EventBus subscription, so a
     * later start can register both again.
     */
    override fun onDestroy() {
        super.onDestroy()
        unRegisterBroadCastReceivers()
        EventBus.getDefault().unregister(this)
        Log.d(TAG, "onDestroy Called")
    }

    fun playAudioUsingExoPlayer(playableURL: String) {}
    /**
     * unregisterReceiver throws IllegalArgumentException for a receiver not registered with this
     * context. The catch keeps that from stopping onStartCommand or onDestroy. The reference is
     * cleared only after a successful unregister.
     */
    private fun unRegisterBroadCastReceivers() {
        try {
            if (broadcastDataReceiver != null) {
                unregisterReceiver(broadcastDataReceiver)
                broadcastDataReceiver = null
            }
        } catch (ex: Exception) {
            ex.printStackTrace()
        }
    }

    /**
     * Channels exist only from Android O on; on older versions the notification is posted without
     * one.
     */
    private fun createNotificationChannel() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            val serviceChannel = NotificationChannel(
                CHANNEL_ID,
                "Foreground Service Channel",
                NotificationManager.IMPORTANCE_DEFAULT
            )
            notificationManager.createNotificationChannel(serviceChannel)
        }
    }

    /**
     * Same as createNotificationChannel but for UploadNotificationCHANNELID, through
     * notificationManagerUploadCompleted, which must be set first.
     */
    private fun createUploadNotificationChannel() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            val serviceChannel = NotificationChannel(
                UploadNotificationCHANNELID,
                "Foreground Service Channel",
                NotificationManager.IMPORTANCE_DEFAULT
            )
            notificationManagerUploadCompleted!!.createNotificationChannel(serviceChannel)
        }
    }

    /**
     * Static state shared by every instance, which stays after the service is destroyed. It holds
     * the Context the receiver callbacks use, the foreground channel ID, the progress layout and
     * notification, the data receiver, and the item lists a data broadcast uploads.
     */
    companion object {
        /**
         * Assigned in onStartCommand. Reading it before the first start throws
         * UninitializedPropertyAccessException.
         */
        lateinit var serviceContext: UploadBackgroundService
        var isError = false
        var isPlaying = false
        /**
         * Channel of the foreground progress notification, created in createNotificationChannel.
         */
        val CHANNEL_ID = "ForegroundServiceChannel"
        var notificationManager: NotificationManager? = null
        private var broadcastNotificationReceiver: BroadcastReceiver? = null
        private var broadcastPlayPauseSongReceiver: BroadcastReceiver? = null
        private var broadcastFavouriteSongReceiver: BroadcastReceiver? = null
        private var broadcastDeleteSongReceiver: BroadcastReceiver? = null
        private var broadcastBackSongReceiver: BroadcastReceiver? = null
        private var broadcastNextSongReceiver: BroadcastReceiver? = null
        /**
         * Holds the current data receiver between starts, so registerDataReceiver and onDestroy
         * can unregister the receiver an earlier call registered.
         */
        private var broadcastDataReceiver: BroadcastReceiver? = null
        /**
         * Created in onStartCommand. Every progress update changes this layout and reposts
         * customNotification with ID 1, and the !! uses throw if an upload runs before any start
         * command.
         */
        var notificationLayout: RemoteViews? = null
        var customNotification: Notification? = null
        var playAbleURL = ""
        lateinit var sharedPreferenceManager: SharedPreferenceManager
        /**
         * This class reads these lists but does not fill them. Photo and video broadcast batches
         * read the first list, and the other four kinds read the second.
         */
        var photoModelArrayList=ArrayList<PhotoModel>()
        var documentModelArrayList=ArrayList<DocumentModel>()
    }
    /**
     * Position for the recursive chains. -1 means no item has started yet; it is reset at each
     * batch start.
     */
    var currentItem = -1
    /**
     * Replaced by a new ProgressEvents at each batch start, before any upload method uses it, then
     * changed and reposted for every progress update in that batch.
     */
    lateinit var progressEvent: ProgressEvents
}
