/*
 * Presents a seven-tab pager of backed-up categories and fills each tab from S3 listings made
 * under the user's phone number. Once TokenService supplies Cognito credentials, an
 * OnlyS3StorageService is built and seven asynchronous listings start. Each listing result goes to
 * the fragment found at the matching index of the fragment manager. Photos and Videos pair a
 * thumbnail listing with an original listing; when thumbnails are missing or the counts differ,
 * NetworkService generates thumbnails and the thumbnail folder is listed again. Downloads start
 * DownloadBackgroundService, which reports back through two broadcast receivers that live between
 * onStart and onStop; its progress fills a dialog, and completion leads to DownloadShowActivity.
 */
package com.app.backup.backup.Activities

import android.annotation.SuppressLint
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
import android.widget.Button
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.RelativeLayout
import android.widget.TextView

import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import androidx.fragment.app.FragmentPagerAdapter

import com.amazonaws.auth.CognitoCachingCredentialsProvider
import com.amazonaws.services.s3.model.S3ObjectSummary
import com.amplifyframework.storage.StorageItem
import com.amplifyframework.storage.result.StorageListResult
import com.app.backup.backup.Fragments.AppsFragment
import com.app.backup.backup.Fragments.AudioFragment
import com.app.backup.backup.Fragments.ContactFragment
import com.app.backup.backup.Fragments.DocumentFragment
import com.app.backup.backup.Fragments.PhotoFragment
import com.app.backup.backup.Fragments.VideoFragment
import com.app.backup.backup.Fragments.WhatsappFragment
import com.app.backup.backup.Interfaces.AmazonCredentialProviderListener
import com.app.backup.backup.Interfaces.DownloadFileListener
import com.app.backup.backup.Interfaces.FolderItemListener
import com.app.backup.backup.Interfaces.ImageThumnailListener
import com.app.backup.backup.Interfaces.ProfileImageDownloadListener
import com.app.backup.backup.Interfaces.VideoThumnailListener
import com.app.backup.backup.Models.ContactModel.ContactModel
import com.app.backup.backup.R
import com.app.backup.backup.Services.DownloadBackgroundService
import com.app.backup.backup.Services.FileService
import com.app.backup.backup.Services.NetworkService
import com.app.backup.backup.Services.OnlyS3StorageService
import com.app.backup.backup.Services.SharedPreferenceManager
import com.app.backup.backup.Services.TokenService
import com.app.backup.backup.event.ProgressEvents
import com.bumptech.glide.Glide
import com.bumptech.glide.load.engine.DiskCacheStrategy
import com.dinuscxj.progressbar.CircleProgressBar
import com.google.android.material.tabs.TabLayout

import de.hdodenhof.circleimageview.CircleImageView

import ezvcard.Ezvcard
import ezvcard.VCard

import java.io.File
import java.text.DecimalFormat

import kotlinx.android.synthetic.main.activity_backuptab.*

import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode

/**
 * Listing results and dialog views are kept in fields because the S3 callbacks, the receivers and
 * the progress handler run separately, and each must find what an earlier step stored.
 */
class BackupTabActivity : AppCompatActivity() {
    private lateinit var mSectionsPagerAdapter: SectionsPagerAdapter
    /**
     * Both receivers are rebuilt in every onStart and unregistered in onStop; they stay null only
     * until the first onStart.
     */
    private var broadcastReceiverProgress: BroadcastReceiver?=null
    private var broadcastReceiverStatus: BroadcastReceiver?=null
    lateinit var networkService: NetworkService
    /**
     * Assigned only in the credential callback in onCreate. Every listing, download and profile
     * call reads it, so none of them may run before that callback has fired.
     */
    internal lateinit var onlyS3StorageService: OnlyS3StorageService
    lateinit var tokenService:TokenService
    val TAG = "BackupTabActivity"
    /**
     * Read from preferences in onCreate and used as the owner prefix for every folder listing and
     * for the profile image request.
     */
    var phoneNumber = ""
    /**
     * Photo originals and photo thumbnails. getNormalData stores the original list before any
     * thumbnail generation, and getThumnails with dataConverted true reads it back, so that order
     * must hold.
     */
    lateinit var resultPhotoNormalArrayList:ArrayList<S3ObjectSummary>
    lateinit var resultPhotoThumbnailsArrayList:ArrayList<S3ObjectSummary>

    /**
     * Video originals and video thumbnails, filled and read in the same order as the photo pair
     * above.
     */
    lateinit var resultVideoNormalArrayList:ArrayList<S3ObjectSummary>
    lateinit var resultVideoThumbnailsArrayList:ArrayList<S3ObjectSummary>

    /**
     * A single list is reused for every contact load; getDataFromTempContactFile clears it and
     * refills it before handing it to the contact tab.
     */
    internal var contactModelArrayList =
            ArrayList<ContactModel>()

    /**
     * Category of the current download. downloadData sets it, and the completion dialog's OK
     * button passes it to DownloadShowActivity as the selectedType extra.
     */
    public var selectedType = ""


    /**
     * A new progress dialog is built for each download. The view fields below are rebound to it in
     * showDownloadDialog, and getProgressService writes to them.
     */
    private lateinit var progressDialogDownload: Dialog
    /**
     * Built once in onCreate and reused for every download; its three views are looked up again
     * each time showDownloadCompleteDialog runs.
     */
    private lateinit var progressDialogDownloadComplete: Dialog
    lateinit var circleProgressBar: CircleProgressBar
    lateinit var textViewProgressPercentage: TextView
    lateinit var textViewUploadingItems: TextView
    lateinit var textViewTotalItems: TextView
    lateinit var textViewFailedItems: TextView
    lateinit var textViewUploadSize: TextView
    lateinit var textViewTotalSize: TextView

    lateinit var textViewDownloadCompleteTotalItems: TextView
    lateinit var textViewDownloadCompleteFailedItems: TextView
    lateinit var circleProgressBarProgressDialogDownloadCompleteLayout: CircleProgressBar

    /**
     * Set by downloadFiles and handed to DownloadBackgroundService only when the service
     * broadcasts a true status.
     */
    lateinit var s3ObjectSummaryArrayList: List<S3ObjectSummary>

    @SuppressLint("LogNotTimber")
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_backuptab)
        supportActionBar?.hide()

        val context: Context = this@BackupTabActivity

        // The stored phone number scopes every S3 path this activity requests.
        phoneNumber = SharedPreferenceManager(context).getPhoneNumber()

        // Create the adapter that will return a fragment for each section of the activity.
        mSectionsPagerAdapter = SectionsPagerAdapter(supportFragmentManager)

        // Set up the ViewPager with the sections adapter.
        container.adapter = mSectionsPagerAdapter

        // These two listeners keep the pager and the tab strip in sync in both directions.
        container.addOnPageChangeListener(TabLayout.TabLayoutOnPageChangeListener(tabs))
        tabs.addOnTabSelectedListener(TabLayout.ViewPagerOnTabSelectedListener(container))
        // Keeping six pages beside the current one means all seven fragments are created and kept.
        // The sendData and sendError methods need that, because they read
        // supportFragmentManager.fragments by pager position.
        container.offscreenPageLimit = 6

        // This listener only logs the selected position; page switching itself comes from the
        // ViewPagerOnTabSelectedListener above.
        tabs.addOnTabSelectedListener(object : TabLayout.OnTabSelectedListener {
            override fun onTabSelected(tab: TabLayout.Tab?) {
                if (tab != null)
                    Log.d(TAG, "Tab Selected " + tab.position);
            }

            override fun onTabReselected(tab: TabLayout.Tab?) {

            }

            override fun onTabUnselected(tab: TabLayout.Tab?) {
            }

        });


        // Used only to generate thumbnails that are missing on the server.
        networkService = NetworkService()

        tokenService = TokenService(this@BackupTabActivity)
        // Nothing is listed until this callback delivers credentials. onlyS3StorageService is
        // created here and nowhere else.
        tokenService.getFireBaseToken(object : AmazonCredentialProviderListener {
            override fun onAmazonCredentialProviderReceived(credentialsProvider: CognitoCachingCredentialsProvider) {
                Log.d(TAG, "Credential Provider Received " + credentialsProvider)
                onlyS3StorageService = OnlyS3StorageService(this@BackupTabActivity, credentialsProvider)
                // The listings hand their results to the tabs' fragments, which the pager creates
                // on its first layout, so loading starts only after it.
                container.post {
                    getProfileData()
                    getData()
                }
            }
        })


        // The back image closes the activity.
        imageViewBackup.setOnClickListener {
            finish()
        }



        // Built here, ahead of any download, so that getProgressService can test isShowing on it
        // before it has ever been shown.
        progressDialogDownloadComplete = Dialog(context)
        progressDialogDownloadComplete.requestWindowFeature(Window.FEATURE_NO_TITLE)
        progressDialogDownloadComplete.window!!.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
        // Not cancelable, so the OK button is the only way to close it.
        progressDialogDownloadComplete.setCancelable(false)
        progressDialogDownloadComplete.setContentView(R.layout.progressdialogdownloadcompletelayout)

    }


    /**
     * Entry point for a download request coming from a tab. Contacts skip the service and show the
     * completion dialog at once with "Total Items 1" and "Failed Items 0". Every other type shows
     * the progress dialog and passes the list to the service.
     */
    fun downloadData(finalS3ObjectSummary: ArrayList<S3ObjectSummary>, type: String) {
        Log.d(TAG, "Download Data Called " + finalS3ObjectSummary)

        // Stored before either dialog appears, because the completion dialog's OK button reads it.
        selectedType = type

        // The type is matched by substring, so any type containing "Contacts" takes this branch.
        if (type.contains("Contacts"))
            showDownloadCompleteDialog(1, 0)
        else {
            showDownloadDialog(type)
            downloadFiles(finalS3ObjectSummary)
        }
    }

    /**
     * Keeps the list in a field rather than in the intent. The service receives it later, when the
     * status receiver copies it into DownloadBackgroundService's static field.
     */
    private fun downloadFiles(result: ArrayList<S3ObjectSummary>) {
        s3ObjectSummaryArrayList = result
        // From Android O, a service started from the background must be started as a foreground
        // service, so startForegroundService is used there and plain startService on older
        // versions.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            ContextCompat.startForegroundService(
                this@BackupTabActivity,
                Intent(this@BackupTabActivity, DownloadBackgroundService::class.java)
            )
        } else {
            startService(
                Intent(this@BackupTabActivity, DownloadBackgroundService::class.java)
            )
        }
    }

    /**
     * Receivers exist only from onStart to onStop, so broadcasts sent while the activity is
     * stopped are not handled here.
     */
    override fun onStart() {
        super.onStart()
        registerStatusReceiver()
        registerProgressReceiver()
    }

    /**
     * Handles the service's ready signal by giving it the list to download.
     */
    private fun registerStatusReceiver() {
        broadcastReceiverStatus = object : BroadcastReceiver() {
            override fun onReceive(context: Context, intent: Intent) {
                // A missing status extra reads as false, and nothing is sent back.
                val mStatus = intent.getBooleanExtra("com.app.test.backupp.serviceStatus.status", false)
                Log.d(TAG, "Status is " + mStatus)
                if (mStatus) {
                    // The list travels through the service's static field instead of an intent
                    // extra, so it must be set before the data broadcast below is sent.
                    DownloadBackgroundService.s3ObjectSummaryArrayList = s3ObjectSummaryArrayList
                    // This broadcast tells the service to begin with the list just placed; the
                    // type extra is a fixed string.
                    val uploadIntent = Intent("com.app.test.backupp.data")
                    val bundle = Bundle()
                    bundle.putString("com.app.test.backupp.data.type", "photo")
                    uploadIntent.putExtras(bundle)
                    sendBroadcast(uploadIntent)

                }
            }
        }

        // RECEIVER_NOT_EXPORTED means only broadcasts from this app reach the receiver.
        ContextCompat.registerReceiver(
            this@BackupTabActivity,
            broadcastReceiverStatus!!,
            IntentFilter("com.app.test.backupp.serviceStatus"),
            ContextCompat.RECEIVER_NOT_EXPORTED
        )

    }

    /**
     * Turns each progress broadcast into a ProgressEvents object. Any missing extra reads as zero.
     */
    private fun registerProgressReceiver() {
        broadcastReceiverProgress = object : BroadcastReceiver() {
            override fun onReceive(context: Context, intent: Intent) {
                val mTotalItems = intent.getIntExtra("com.app.test.backupp.progress.totalItems", 0)
                val mUploadingItems = intent.getIntExtra("com.app.test.backupp.progress.uploadingItem", 0)
                val mTotalBytes = intent.getLongExtra("com.app.test.backupp.progress.totalBytes", 0)
                val mUploadedBytes = intent.getLongExtra("com.app.test.backupp.progress.currentBytes", 0)
                val mFractionCompleted =
                        intent.getDoubleExtra("com.app.test.backupp.progress.fractionCompleted", 0.00)
                val mTotalCompleted = intent.getIntExtra("com.app.test.backupp.progress.totalCompleted", 0)
                val mTotalFailed = intent.getIntExtra("com.app.test.backupp.progress.failedItems", 0)
                Log.d(TAG, "TotalItems is " + mTotalItems)
                Log.d(TAG, "UploadingItem is " + mUploadingItems)
                Log.d(TAG, "TotalBytes is " + mTotalBytes)
                Log.d(TAG, "CurrentBytes is " + mUploadedBytes)
                Log.d(TAG, "FractionCompleted is " + mFractionCompleted)
                Log.d(TAG, "TotalCompleted is " + mTotalCompleted)
                Log.d(TAG, "FailedItems is " + mTotalFailed)


                val events = ProgressEvents()
                events.totalItems = mTotalItems
                events.uploadingItem = mUploadingItems
                events.totalBytes = mTotalBytes
                events.currentBytes = mUploadedBytes
                events.fractionCompleted = mFractionCompleted
                events.totalCompleted = mTotalCompleted
                events.totalFailed = mTotalFailed
                // Called directly from onReceive, which runs on the main thread, so the dialog
                // views can be updated here.
                getProgressService(events)

            }
        }

        ContextCompat.registerReceiver(
            this@BackupTabActivity,
            broadcastReceiverProgress!!,
            IntentFilter("com.app.test.backupp.progress"),
            ContextCompat.RECEIVER_NOT_EXPORTED
        )

    }

    /**
     * Unregisters both receivers to match the registration in onStart. An exception from
     * unregistering is only printed, so onStop still finishes.
     */
    override fun onStop() {
        super.onStop()
        Log.d(TAG, "onStop Called")
        try {
            // The receiver is null only when onStart has never run.
            if (broadcastReceiverStatus != null)
                unregisterReceiver(broadcastReceiverStatus)
            // onStart registers the progress receiver again.
            if (broadcastReceiverProgress != null)
                unregisterReceiver(broadcastReceiverProgress)
        } catch (e: Exception) {
            e.printStackTrace()
        }

    }


    /**
     * Updates the progress dialog from one event and moves to the completion dialog once the last
     * item has passed. The view fields are lateinit and set by showDownloadDialog; an event that
     * arrives earlier throws inside the outer try and is only printed.
     */
    @SuppressLint("SetTextI18n")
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
            // Item counts are shown as plain numbers, while byte counts go through
            // FileService.formatSize.
            textViewTotalItems.text = progressEvents.totalItems.toString()
            textViewUploadingItems.text = progressEvents.uploadingItem.toString()
            textViewTotalSize.text = FileService().formatSize(progressEvents.totalBytes.toLong())
            textViewUploadSize.text = FileService().formatSize(progressEvents.currentBytes.toLong())
            // fractionCompleted is treated as a percentage. For example, 45.678 formats as "45.68
            // %" with the #.## pattern, and toInt truncates it to 45 for the circle.
            val mProgressPercentage = progressEvents.fractionCompleted.toDouble()
            // get format instance
            val numberFormat: DecimalFormat = DecimalFormat("#.##")
            // format decimal number
            val formattedNumber: String = numberFormat.format(mProgressPercentage)
            System.out.println(formattedNumber)
            textViewProgressPercentage.text = formattedNumber + " %"
            circleProgressBar.progress = mProgressPercentage.toInt()
            // A download counts as finished when uploadingItem is one past totalItems, so
            // totalItems 5 with uploadingItem 6 ends it. Failed items are taken as totalItems
            // minus totalCompleted (5 and 4 give 1), not read from totalFailed.
            if (progressEvents.totalItems == progressEvents.uploadingItem - 1) {
                Log.d(TAG, "All Items Downloaded")
                try {
                    // The handler already runs on the main thread, so runOnUiThread runs this
                    // block at once.
                    runOnUiThread(Runnable {
                        // Later completion events only refresh the texts of the dialog already on
                        // screen, so it is never shown twice.
                        if (progressDialogDownloadComplete.isShowing) {
                            Log.d(TAG, "Already Showing")
                            textViewDownloadCompleteTotalItems.text = "Total Items " + progressEvents.totalCompleted
                            textViewDownloadCompleteFailedItems.text = "Failed Items " +
                                    (progressEvents.totalItems - progressEvents.totalCompleted)

                        } else {
                            // The progress dialog is closed before the completion dialog replaces
                            // it.
                            progressDialogDownload.dismiss()
                            showDownloadCompleteDialog(
                                progressEvents.totalCompleted,
                                progressEvents.totalItems - progressEvents.totalCompleted
                            )
                        }
                    })
                } catch (e: Exception) {
                    e.printStackTrace()
                }
            }


        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    /**
     * Rebinds the completion views on each call, fixes the circle at 100 and writes the totals. OK
     * closes the dialog and opens DownloadShowActivity for selectedType, so selectedType must be
     * set first, as downloadData does.
     */
    private fun showDownloadCompleteDialog(totalCompleted: Int, failedItems: Int) {
        textViewDownloadCompleteTotalItems = progressDialogDownloadComplete.findViewById(R.id.textViewTotalItems)
        textViewDownloadCompleteFailedItems = progressDialogDownloadComplete.findViewById(R.id.textViewFailedItems)
        circleProgressBarProgressDialogDownloadCompleteLayout =
            progressDialogDownloadComplete.findViewById(R.id.circleProgressBarProgressDialogDownloadCompleteLayout)
        circleProgressBarProgressDialogDownloadCompleteLayout.progress = 100
        val buttonOkay = progressDialogDownloadComplete.findViewById<Button>(R.id.buttonOkay)
        textViewDownloadCompleteTotalItems.text = "Total Items $totalCompleted"
        textViewDownloadCompleteFailedItems.text = "Failed Items $failedItems"
        Log.d(TAG, "Total Completed $totalCompleted")
        Log.d(TAG, "Total Failed $failedItems")
        // Setting the listener on each call replaces the one from the previous download.
        buttonOkay.setOnClickListener {
            progressDialogDownloadComplete.dismiss()
            startActivity(Intent(this@BackupTabActivity, DownloadShowActivity::class.java).apply {
                putExtra("selectedType", selectedType)
            })
        }

        // show() can throw if the activity's window is no longer valid; the exception is only
        // printed.
        try {
            progressDialogDownloadComplete.show()
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    /**
     * Builds a fresh dialog titled with the category and rebinds every progress view field to it,
     * so later progress events update this dialog.
     */
    private fun showDownloadDialog(name: String) {
        progressDialogDownload = Dialog(this@BackupTabActivity)
        progressDialogDownload.requestWindowFeature(Window.FEATURE_NO_TITLE)
        progressDialogDownload.window!!.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
        progressDialogDownload.setCancelable(false)
        progressDialogDownload.setContentView(R.layout.progressdialoguploadlayout)
        val textViewUploadingPictures = progressDialogDownload.findViewById<TextView>(R.id.textViewUploadingPictures)
        val progressBarUploading = progressDialogDownload.findViewById<ProgressBar>(R.id.progressBarUploading)
        circleProgressBar = progressDialogDownload.findViewById(R.id.circleProgressBar)
        textViewUploadingItems = progressDialogDownload.findViewById(R.id.textViewUploadingItems)
        textViewTotalItems = progressDialogDownload.findViewById(R.id.textViewTotalItems)
        textViewFailedItems = progressDialogDownload.findViewById(R.id.textViewFailedItems)

        val relativeLayoutSize = progressDialogDownload.findViewById<RelativeLayout>(R.id.relativeLayoutSize)
        textViewUploadSize = progressDialogDownload.findViewById(R.id.textViewUploadSize)
        textViewTotalSize = progressDialogDownload.findViewById(R.id.textViewTotalSize)
        textViewProgressPercentage = progressDialogDownload.findViewById(R.id.textViewProgressPercentage)

        // The size row is made visible, so the byte totals appear for downloads.
        relativeLayoutSize.visibility = View.VISIBLE
        // Tints the indeterminate spinner with the app's dialog colour.
        progressBarUploading.indeterminateDrawable.setColorFilter(
            ContextCompat.getColor(
                this@BackupTabActivity,
                R.color.progessDialogColor
            ), PorterDuff.Mode.SRC_IN
        )
        // For example, name "Videos" shows "Downloading Videos".
        textViewUploadingPictures.text = "Downloading $name"
        try {
            progressDialogDownload.show()
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }


    /**
     * Requests the profile image for the stored phone number. On success, the header image loads
     * filesDir/userProfile1.jpg; on error, the message is only logged and the image is left as it
     * was.
     */
    fun getProfileData() {
        try {
            onlyS3StorageService.getProfileImage(phoneNumber, object : ProfileImageDownloadListener {
                override fun onImageDownloaded() {
                    Log.d(TAG, "onImageDownloaded Called")
                    val circleImageViewProfilePic = findViewById<CircleImageView>(R.id.circleImageViewProfilePic)
                    // setLocalImage bypasses both Glide caches, so a newer file at this same path
                    // is shown.
                    circleImageViewProfilePic.setLocalImage(File(applicationContext.filesDir.toString() + "/userProfile1.jpg"))
                }

                override fun onImageError(e: Exception) {
                    Log.d(TAG, "onImageError Called " + e)
                }
            });
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    /**
     * Starts seven listings, one per tab. No call waits for another, and each result fills only
     * its own tab.
     */
    private fun getData() {
        getDataFromS3("Photos")
        getDataFromS3("Videos")
        getDataFromS3("Contacts")
        getDataFromS3("Documents")
        getDataFromS3("Audio")
        getDataFromS3("BackupApps")
        getDataFromS3("WhatsappBackup")
    }

    /**
     * Photos and Videos go through the thumbnail path. Every other name lists its folder and
     * routes the result by substring match on the name.
     */
    private fun getDataFromS3(name: String) {
        if (name.contains("Photos") || name.contains("Videos")) {
            getThumnails(name, false)
        } else {
            onlyS3StorageService.downloadFolderFromS3(phoneNumber, name, object : FolderItemListener {
                override fun totalItems(result: StorageListResult) {
                    Log.d(TAG, "totalItems Called " + result)
                }

                override fun totalItemsArrayList(result: ArrayList<StorageItem>) {
                    Log.d(TAG, "totalItemsArrayList Called " + result)
                }

                override fun totalItemsArrayListS3ObjectSummary(result: ArrayList<S3ObjectSummary>) {
                    Log.d(TAG, "totalItemsArrayListS3ObjectSummary Called " + result)
                    Log.d(TAG, "Total Items " + result.size)
                    // Contacts are not shown as files: the first backed-up contact file is
                    // downloaded and parsed into entries.
                    if (name.contains("Contacts")) {
                        downloadContact(result)
                    } else if (name.contains("Documents")) {
                        sendDataToDocumentFragment(onlyS3StorageService, result)
                    } else if (name.contains("Audio")) {
                        sendDataToAudioFragment(onlyS3StorageService, result)
                    } else if (name.contains("BackupApps")) {
                        sendDataToAppsFragment(onlyS3StorageService, result)
                    } else if (name.contains("WhatsappBackup")) {
                        sendDataToWhatsappFragment(onlyS3StorageService, result)
                    }

                }

                // When the listing reports no items, the matching tab is told through its error
                // method.
                override fun onItemNotFound() {
                    Log.d(TAG, "OnItemNotFound Called ")
                    if (name.contains("Photos")) {
                        sendErrorToPhotoFragment()
                    } else if (name.contains("Videos")) {
                        sendErrorToVideoFragment()
                    } else if (name.contains("Contacts")) {
                        sendErrorToContactFragment()
                    } else if (name.contains("Documents")) {
                        sendErrorToDocumentFragment()
                    } else if (name.contains("Audio")) {
                        sendErrorToAudioFragment()
                    } else if (name.contains("BackupApps")) {
                        sendErrorToAppsFragment()
                    } else if (name.contains("WhatsappBackup")) {
                        sendErrorToWhatsappFragment()
                    }

                }
            })
        }

    }

    /**
     * The thumbnail step for Photos and Videos. With dataConverted false it stores the thumbnail
     * list and then lists the originals for comparison. With dataConverted true, reached after
     * generation, it sends both stored lists straight to the tab without comparing them.
     */
    private fun getThumnails(name: String, dataConverted: Boolean) {
        onlyS3StorageService.downloadThumnailsFolderFromS3(phoneNumber, name, object : FolderItemListener {
            override fun totalItems(result: StorageListResult) {
                Log.d(TAG, "totalItems Called " + result)
            }

            override fun totalItemsArrayList(result: ArrayList<StorageItem>) {
                Log.d(TAG, "totalItemsArrayList Called " + result)
            }

            override fun totalItemsArrayListS3ObjectSummary(result: ArrayList<S3ObjectSummary>) {
                Log.d(TAG, "totalItemsArrayListS3ObjectSummary Called " + result)
                // Kept in a field because the comparison happens later, in getNormalData's
                // callback.
                if (name.contains("Photos")) {
                    resultPhotoThumbnailsArrayList = result
                } else if (name.contains("Videos")) {
                    resultVideoThumbnailsArrayList = result
                }

                Log.d(TAG, "Total Items " + result.size)
                if (name.contains("Photos") || name.contains("Videos")) {
                    // This branch reads the original list that getNormalData stored before
                    // generation began.
                    if (dataConverted) {
                        if (name.contains("Photos")) {
                            Log.d(TAG, "ThumnailsData is " + resultPhotoThumbnailsArrayList)
                            Log.d(TAG, "Normal Data is " + resultPhotoNormalArrayList)
                            sendDataToPhotoFragment(
                                onlyS3StorageService,
                                resultPhotoThumbnailsArrayList,
                                resultPhotoNormalArrayList
                            )
                        } else if (name.contains("Videos")) {
                            Log.d(TAG, "ThumnailsData is " + resultVideoThumbnailsArrayList)
                            Log.d(TAG, "Normal Data is " + resultVideoNormalArrayList)
                            sendDataToVideoFragment(
                                onlyS3StorageService,
                                resultVideoThumbnailsArrayList,
                                resultVideoNormalArrayList
                            )
                        }

                    } else
                        getNormalData(name, false)
                } else {
                    if (name.contains("Contacts")) {
                        downloadContact(result)
                    } else if (name.contains("Documents")) {
                        sendDataToDocumentFragment(onlyS3StorageService, result)
                    } else if (name.contains("Audio")) {
                        sendDataToAudioFragment(onlyS3StorageService, result)
                    } else if (name.contains("BackupApps")) {
                        sendDataToAppsFragment(onlyS3StorageService, result)
                    } else if (name.contains("WhatsappBackup")) {
                        sendDataToWhatsappFragment(onlyS3StorageService, result)
                    }
                }


            }

            // With no thumbnail folder, the originals are listed with thumnailConvert true, so
            // thumbnails are generated for every key.
            override fun onItemNotFound() {
                Log.d(TAG, "OnItemNotFound Called ")
                if (name.contains("Photos") || name.contains("Videos")) {
                    getNormalData(name, true)
                }
            }
        })

    }

    /**
     * Lists the originals and stores them. With thumnailConvert true, it generates thumbnails for
     * all of them; otherwise it compares their count with the stored thumbnail list.
     */
    private fun getNormalData(name: String, thumnailConvert: Boolean) {
        onlyS3StorageService.downloadFolderFromS3(phoneNumber, name, object : FolderItemListener {
            override fun totalItems(result: StorageListResult) {
                Log.d(TAG, "totalItems Called " + result)
            }

            override fun totalItemsArrayList(result: ArrayList<StorageItem>) {
                Log.d(TAG, "totalItemsArrayList Called " + result)
            }

            override fun totalItemsArrayListS3ObjectSummary(result: ArrayList<S3ObjectSummary>) {
                Log.d(TAG, "totalItemsArrayListS3ObjectSummary Called " + result)
                if (name.contains("Photos")) {
                    resultPhotoNormalArrayList = result
                } else if (name.contains("Videos")) {
                    resultVideoNormalArrayList = result
                }

                Log.d(TAG, "Total Items " + result.size)
                if (name.contains("Photos") || name.contains("Videos")) {
                    if (thumnailConvert) {
                        convertDataToThumnails(name, result)
                    } else {
                        if (name.contains("Photos")) {
                            Log.d(TAG, "ThumnailsData is " + resultPhotoThumbnailsArrayList)
                            Log.d(TAG, "Normal Data is " + resultPhotoNormalArrayList)
                            // Only counts are compared. For example, 10 thumbnails against 12
                            // originals fails, so all 12 originals are sent for generation and the
                            // thumbnails are listed again; equal counts send both lists unchanged.
                            if (resultPhotoThumbnailsArrayList.size == resultPhotoNormalArrayList.size) {
                                Log.d(TAG, "Data Matched")
                                sendDataToPhotoFragment(
                                    onlyS3StorageService,
                                    resultPhotoThumbnailsArrayList,
                                    resultPhotoNormalArrayList
                                )
                            } else {
                                Log.d(TAG, "Not Matched")
                                convertDataToThumnails(name, result)
                            }
                        } else if (name.contains("Videos")) {
                            Log.d(TAG, "ThumnailsData is " + resultVideoThumbnailsArrayList)
                            Log.d(TAG, "Normal Data is " + resultVideoNormalArrayList)
                            if (resultVideoThumbnailsArrayList.size == resultVideoNormalArrayList.size) {
                                Log.d(TAG, "Data Matched")
                                sendDataToVideoFragment(
                                    onlyS3StorageService,
                                    resultVideoThumbnailsArrayList,
                                    resultVideoNormalArrayList
                                )
                            } else {
                                Log.d(TAG, "Not Matched")
                                convertDataToThumnails(name, result)
                            }

                        }

                    }

                } else {
                    if (name.contains("Contacts")) {
                        downloadContact(result)
                    } else if (name.contains("Documents")) {
                        sendDataToDocumentFragment(onlyS3StorageService, result)
                    } else if (name.contains("Audio")) {
                        sendDataToAudioFragment(onlyS3StorageService, result)
                    } else if (name.contains("BackupApps")) {
                        sendDataToAppsFragment(onlyS3StorageService, result)
                    } else if (name.contains("WhatsappBackup")) {
                        sendDataToWhatsappFragment(onlyS3StorageService, result)
                    }
                }


            }

            // With no originals, the tab is told there is no data. This also ends the path where
            // the thumbnail folder was missing.
            override fun onItemNotFound() {
                Log.d(TAG, "OnItemNotFound Called ")
                if (name.contains("Photos")) {
                    sendErrorToPhotoFragment()
                } else if (name.contains("Videos")) {
                    sendErrorToVideoFragment()
                } else if (name.contains("Contacts")) {
                    sendErrorToContactFragment()
                } else if (name.contains("Documents")) {
                    sendErrorToDocumentFragment()
                } else if (name.contains("Audio")) {
                    sendErrorToAudioFragment()
                } else if (name.contains("BackupApps")) {
                    sendErrorToAppsFragment()
                } else if (name.contains("WhatsappBackup")) {
                    sendErrorToWhatsappFragment()
                }

            }
        })

    }

    /**
     * Asks NetworkService for a thumbnail of each original key and lists the thumbnails again,
     * with dataConverted true, once the success count reaches the list size. An empty list starts
     * no request and no new listing.
     */
    private fun convertDataToThumnails(name: String, result: ArrayList<S3ObjectSummary>) {
        Log.d(TAG, "Size is " + result.size)
        val mSize = result.size
        if (name.contains("Photos")) {

            // This counter is shared by all callbacks of this call. With 3 keys, the third
            // onConverted brings it to 3 and triggers getThumnails.
            var i = 0
            for (item in result) {
                val filePath = item.key
                Log.d(TAG, "File Path is " + filePath)
                networkService.convertImageDataToThumnails(filePath, object : ImageThumnailListener {
                    override fun onConverted() {
                        Log.d(TAG, "onConverted Called")
                        i++
                        if (i == mSize) {
                            Log.d(TAG, "All Image Thumnails Generated")
                            getThumnails(name, true)
                        }
                    }

                    // Only successes count toward mSize; an onError call leaves the counter
                    // unchanged.
                    override fun onError() {
                        Log.d(TAG, "onError Called")

                    }
                });
            }

        } else if (name.contains("Videos")) {

            var i = 0
            for (item in result) {
                val filePath = item.key
                Log.d(TAG, "File Path is " + filePath)
                networkService.convertVideoDataToThumnails(filePath, object : VideoThumnailListener {
                    override fun onConverted() {
                        Log.d(TAG, "onConverted Called")
                        i++
                        if (i == mSize) {
                            Log.d(TAG, "All Video Thumnails Generated")
                            getThumnails(name, true)
                        }
                    }

                    override fun onError() {
                        Log.d(TAG, "onError Called")
                    }
                })
            }
        }

    }


    /**
     * Each sendError and sendData method finds its tab at a fixed index of
     * supportFragmentManager.fragments, with 0 to 6 following the order of SectionsPagerAdapter,
     * and then casts it to that tab's type; the cast throws if a different fragment sits at that
     * index.
     */
    private fun sendErrorToPhotoFragment() {
        val fragment =
                supportFragmentManager.findFragmentByTag(supportFragmentManager.fragments[0].tag)
        (fragment as PhotoFragment).updateErrorFromBackupTabActivity()
    }

    /**
     * Index 1 holds the video tab.
     */
    private fun sendErrorToVideoFragment() {
        val fragment =
                supportFragmentManager.findFragmentByTag(
                        supportFragmentManager.fragments[1].tag
                )
        (fragment as VideoFragment).updateErrorFromBackupTabActivity()
    }

    /**
     * Index 2 holds the contact tab.
     */
    private fun sendErrorToContactFragment() {
        val fragment =
                supportFragmentManager.findFragmentByTag(
                        supportFragmentManager.fragments[2].tag
                )
        (fragment as ContactFragment).updateErrorFromBackupTabActivity()

    }

    /**
     * Index 3 holds the document tab.
     */
    private fun sendErrorToDocumentFragment() {
        val fragment =
                supportFragmentManager.findFragmentByTag(
                        supportFragmentManager.fragments[3].tag
                )
        (fragment as DocumentFragment).updateErrorFromBackupTabActivity()

    }

    /**
     * Index 4 holds the audio tab.
     */
    private fun sendErrorToAudioFragment() {
        val fragment =
                supportFragmentManager.findFragmentByTag(
                        supportFragmentManager.fragments[4].tag
                )
        (fragment as AudioFragment).updateErrorFromBackupTabActivity()

    }

    /**
     * Index 5 holds the apps tab.
     */
    private fun sendErrorToAppsFragment() {
        val fragment =
                supportFragmentManager.findFragmentByTag(
                        supportFragmentManager.fragments[5].tag
                )
        (fragment as AppsFragment).updateErrorFromBackupTabActivity()

    }

    /**
     * Index 6 holds the WhatsApp tab.
     */
    private fun sendErrorToWhatsappFragment() {
        val fragment =
                supportFragmentManager.findFragmentByTag(
                        supportFragmentManager.fragments[6].tag
                )
        (fragment as WhatsappFragment).updateErrorFromBackupTabActivity()

    }


    /**
     * Passes the storage service together with the listing, so the fragment receives both.
     */
    private fun sendDataToWhatsappFragment(
            onlyS3StorageService: OnlyS3StorageService,
            result: ArrayList<S3ObjectSummary>
    ) {
        val fragment =
                supportFragmentManager.findFragmentByTag(
                        supportFragmentManager.fragments[6].tag
                )
        (fragment as WhatsappFragment).updateDataFromBackupTabActivity(onlyS3StorageService, result)
    }

    private fun sendDataToAppsFragment(
            onlyS3StorageService: OnlyS3StorageService,
            result: ArrayList<S3ObjectSummary>
    ) {
        val fragment =
                supportFragmentManager.findFragmentByTag(
                        supportFragmentManager.fragments[5].tag
                )
        (fragment as AppsFragment).updateDataFromBackupTabActivity(onlyS3StorageService, result)
    }

    private fun sendDataToAudioFragment(
            onlyS3StorageService: OnlyS3StorageService,
            result: ArrayList<S3ObjectSummary>
    ) {
        val fragment =
                supportFragmentManager.findFragmentByTag(
                        supportFragmentManager.fragments[4].tag
                )
        (fragment as AudioFragment).updateDataFromBackupTabActivity(onlyS3StorageService, result)
    }

    private fun sendDataToDocumentFragment(
            onlyS3StorageService: OnlyS3StorageService,
            result: ArrayList<S3ObjectSummary>
    ) {
        val fragment =
                supportFragmentManager.findFragmentByTag(
                        supportFragmentManager.fragments[3].tag
                )
        (fragment as DocumentFragment).updateDataFromBackupTabActivity(onlyS3StorageService, result)
    }

    /**
     * Downloads the contact backup named by the first listed key and parses it once it is on disk.
     */
    private fun downloadContact(result: ArrayList<S3ObjectSummary>) {
        // Reads the phone number from preferences again; this local value shadows the field.
        val phoneNumber = SharedPreferenceManager(this@BackupTabActivity).getPhoneNumber()
        // Only the first item is used, so the listing must be non-empty and its key must have at
        // least four slash-separated parts. For example, key "p/Contacts/set1/list.vcf" gives
        // backupPath "set1" and fileName "list.vcf".
        val fileNameArray = result.get(0).key.split("/")
        Log.d(TAG, "FullKeyArray " + fileNameArray.size)
        val backupPath = fileNameArray[2]
        val fileName = fileNameArray[3]
        // In that example, the file is saved under external storage at
        // BackupAppData/set1/list.vcf.
        val autoDirectory =
                File(Environment.getExternalStorageDirectory(), "/BackupAppData/$backupPath/$fileName")
        // The remote key is rebuilt as the phone number followed by set1/list.vcf, so the first
        // two parts of the listed key are not used.
        val fileToDownload = phoneNumber + "/" + backupPath + "/" + fileName
        onlyS3StorageService
                .downloadFile(fileToDownload, fileName, autoDirectory, false, object : DownloadFileListener {
                    override fun onFileDownloaded(fileName: String, fullFileName: File) {
                        Log.d(TAG, "onFileDownloaded Called " + fileName)
                        Log.d(TAG, "onFileDownloaded Called " + fullFileName)
                        // Parsing starts only after the file has been written locally.
                        getDataFromTempContactFile(fullFileName)

                    }

                    override fun onProgress(totalBytes: Long, currentBytes: Long, fractionCompleted: Double) {
                        Log.d(TAG, "onProgress Called")
                        Log.d(TAG, "Fraction completed: " + fractionCompleted)
                        Log.d(TAG, "Total Size: " + totalBytes)
                        Log.d(TAG, "Current Size: " + currentBytes)
                    }

                    // A failed download is only logged, and the contact tab receives neither data
                    // nor an error.
                    override fun onError(ex: Exception) {
                        Log.d(TAG, "onError Called " + ex)
                    }

                })

    }

    /**
     * Parses every vCard in the file and keeps cards that have both a formatted name and a phone
     * number. A card missing either throws inside the inner try and is skipped. If the whole file
     * fails to parse, the cleared, empty list is still sent to the contact tab.
     */
    private fun getDataFromTempContactFile(mFullFileName: File) {
        // Clearing first stops a repeated load from adding duplicate entries.
        contactModelArrayList.clear()
        try {
            val vcards: List<VCard> = Ezvcard.parse(mFullFileName).all()
            for (vcard in vcards) {
                try {
                    Log.d(TAG, "Name is " + vcard.formattedName.value)
                    Log.d(TAG, "Number is " + vcard.telephoneNumbers.get(0))
                    val vcardName = vcard.formattedName.value
                    // Only the first telephone number of each card is kept.
                    val vcardNumber = vcard.telephoneNumbers.get(0).text
                    contactModelArrayList.add(ContactModel(vcardName, vcardNumber))
                } catch (e: Exception) {
                    e.printStackTrace()
                }
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }

        sendDataToContactFragment(contactModelArrayList)


    }

    /**
     * The contact tab receives parsed entries rather than S3 summaries, so unlike the other tabs
     * it gets no storage service.
     */
    private fun sendDataToContactFragment(contactModelArrayList: ArrayList<ContactModel>) {
        val fragment =
                supportFragmentManager.findFragmentByTag(
                        supportFragmentManager.fragments[2].tag
                )
        (fragment as ContactFragment).updateDataFromBackupTabActivity(contactModelArrayList)
    }

    /**
     * The video tab receives thumbnails first and originals second, the same order the photo tab
     * uses.
     */
    private fun sendDataToVideoFragment(
            onlyS3StorageService: OnlyS3StorageService,
            resultThumbnailsArrayList: ArrayList<S3ObjectSummary>,
            result: ArrayList<S3ObjectSummary>
    ) {
        val fragment =
                supportFragmentManager.findFragmentByTag(
                        supportFragmentManager.fragments[1].tag
                )
        (fragment as VideoFragment).updateDataFromBackupTabActivity(
                onlyS3StorageService,
                resultThumbnailsArrayList,
                result
        )
    }

    private fun sendDataToPhotoFragment(
            onlyS3StorageService: OnlyS3StorageService,
            resultThumnailsArrayList: ArrayList<S3ObjectSummary>,
            result: ArrayList<S3ObjectSummary>
    ) {
        val fragment =
                supportFragmentManager.findFragmentByTag(supportFragmentManager.fragments[0].tag)
        (fragment as PhotoFragment).updateDataFromBackupTabActivity(
                onlyS3StorageService,
                resultThumnailsArrayList,
                result
        )
    }

    /**
     * Maps pager positions 0 to 6 to the seven tab fragments. These positions are the same indexes
     * the sendData and sendError methods read.
     */
    inner class SectionsPagerAdapter(fm: FragmentManager) :
            FragmentPagerAdapter(fm) {
        override fun getItem(position: Int): Fragment {
            // getItem is called to instantiate the fragment for the given page.
            return when (position) {
                0 -> {
                    PhotoFragment.newInstance()
                }
                1 -> {

                    VideoFragment.newInstance()
                }
                2 -> {
                    ContactFragment.newInstance()
                }
                3 -> {
                    DocumentFragment.newInstance()
                }
                4 -> {
                    AudioFragment.newInstance()
                }
                5 -> {
                    AppsFragment.newInstance()
                }
                6 -> {
                    WhatsappFragment.newInstance()
                }
                else -> {
                    PhotoFragment.newInstance()
                }
            }
        }

        override fun getCount(): Int {
            // Show 7 total pages.
            return 7
        }

    }

    /**
     * Loads a local file with Glide tied to this activity, skipping both the disk and memory
     * caches, so a file replaced at the same path is read again. A load failure that throws is
     * only printed.
     */
    fun ImageView.setLocalImage(file: File, applyCircle: Boolean = false) {
        try {
            Glide.with(this@BackupTabActivity).load(file)
                    .diskCacheStrategy(DiskCacheStrategy.NONE)
                    .skipMemoryCache(true)
                    .into(this)

        } catch (e: Exception) {
            e.printStackTrace()
        }
    }


}
