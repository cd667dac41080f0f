/*
 * Runs the home screen of the backup app: a list of seven backup categories that each open their
 * own screen, a storage bar with used and free space, and the user's name and profile picture.
 * Usage data is looked up by the stored phone number, once after storage credentials arrive in
 * onCreate and again on every onResume. The credential callback creates onlyS3StorageService
 * before calling getProfileData, which needs that field for the profile image. On first run a
 * privacy dialog that cannot be cancelled must be accepted, and accepting starts a storage
 * permission request. A refused all-files grant clears the acceptance and shows the dialog again.
 */
package com.app.backup.backup.Activities

import android.Manifest
import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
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
import android.view.LayoutInflater
import android.view.Window
import android.app.Dialog
import android.widget.Button
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.RelativeLayout
import android.widget.TextView

import androidx.appcompat.app.AppCompatActivity
import androidx.cardview.widget.CardView
import androidx.core.app.ActivityCompat
import androidx.recyclerview.widget.DividerItemDecoration
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.amazonaws.auth.CognitoCachingCredentialsProvider
import com.amazonaws.services.s3.AmazonS3Client
import com.amplifyframework.api.ApiException
import com.amplifyframework.api.ApiOperation
import com.amplifyframework.api.graphql.GraphQLResponse
import com.amplifyframework.api.graphql.model.ModelSubscription
import com.amplifyframework.core.Amplify
import com.amplifyframework.datastore.generated.model.BackupAppUserInfo
import com.amplifyframework.datastore.generated.model.Todo
import com.amplifyframework.storage.s3.AWSS3StoragePlugin
import com.app.backup.backup.Adapters.MainDashboardActivityAdapter
import com.app.backup.backup.Interfaces.AmazonCredentialProviderListener
import com.app.backup.backup.Interfaces.GetDataListener
import com.app.backup.backup.Interfaces.MainDashboardActivityAdapterListener
import com.app.backup.backup.Interfaces.ProfileImageDownloadListener
import com.app.backup.backup.Models.MainDashboardModel
import com.app.backup.backup.R
import com.app.backup.backup.Services.DynamoDBService
import com.app.backup.backup.Services.KMSService
import com.app.backup.backup.Services.OnlyS3StorageService
import com.app.backup.backup.Services.SharedPreferenceManager
import com.app.backup.backup.Services.TokenService
import com.app.backup.backup.SettingsActivity
import com.bumptech.glide.Glide
import com.bumptech.glide.load.engine.DiskCacheStrategy
import com.github.javiersantos.bottomdialogs.BottomDialog

import de.hdodenhof.circleimageview.CircleImageView

import java.io.File
import java.text.DecimalFormat

class MainDashboardActivity : AppCompatActivity() {
    var TAG = "MainDashboardActivity"
    /**
     * Read from shared preferences in onCreate and used as the key for both the usage lookup and
     * the profile image download.
     */
    var phoneNumber = ""
    lateinit var tokenService: TokenService
    /**
     * Only assigned inside the credential callback in onCreate, so reading it before that callback
     * runs throws UninitializedPropertyAccessException.
     */
    internal lateinit var onlyS3StorageService:OnlyS3StorageService
    /**
     * Fixed category list built once in onCreate; each entry's name decides which screen a tap
     * opens.
     */
    internal var mainDashboardModels = ArrayList<MainDashboardModel>()
    /**
     * After a lookup these hold the raw strings with their last three characters removed, for
     * example "2048 MB" becomes "2048".
     */
    var totalSpace = ""
    var spaceUsed = ""
    /**
     * Assigned only when the privacy dialog is shown, and dismissed again after an all-files
     * grant.
     */
    private lateinit var bottomDialog: BottomDialog
    internal lateinit var kmsService: KMSService

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_maindashboard)
        supportActionBar?.hide()
        phoneNumber = SharedPreferenceManager(this).getPhoneNumber()
        // Tints the progress drawable white so the usage bar shows on the dashboard background.
        findViewById<ProgressBar>(R.id.progressBarMainDashboardActivity).progressDrawable.setColorFilter(Color.WHITE, PorterDuff.Mode.SRC_IN);
        findViewById<RecyclerView>(R.id.recyclerViewMainDashboardActivity).layoutManager = LinearLayoutManager(this)
        findViewById<RecyclerView>(R.id.recyclerViewMainDashboardActivity).addItemDecoration(DividerItemDecoration(findViewById<RecyclerView>(R.id.recyclerViewMainDashboardActivity).context, DividerItemDecoration.VERTICAL))
        findViewById<RelativeLayout>(R.id.relativeLayoutUserDetails).setOnClickListener {
            startActivity(Intent(this, BackupActivity::class.java))
        }
        findViewById<RelativeLayout>(R.id.relativeLayoutSetting).setOnClickListener {
            startActivity(Intent(this, SettingsActivity::class.java))
        }
        findViewById<CardView>(R.id.cardViewMyCloud).setOnClickListener {
            startActivity(Intent(this, BackupTabActivity::class.java))
        }
        mainDashboardModels.add(MainDashboardModel("PHOTOS"))
        mainDashboardModels.add(MainDashboardModel("CONTACTS"))
        mainDashboardModels.add(MainDashboardModel("DOCUMENTS"))
        mainDashboardModels.add(MainDashboardModel("VIDEOS"))
        mainDashboardModels.add(MainDashboardModel("AUDIO"))
        mainDashboardModels.add(MainDashboardModel("APPS"))
        mainDashboardModels.add(MainDashboardModel("WHATSAPP"))
        // Taps are routed by testing the name with contains in this order, and the first match
        // wins. A name that matches none of the seven does nothing.
        findViewById<RecyclerView>(R.id.recyclerViewMainDashboardActivity).adapter = MainDashboardActivityAdapter(this, mainDashboardModels, object : MainDashboardActivityAdapterListener {
            override fun onItemClick(mainDashboardModel: MainDashboardModel) {
                Log.d(TAG, "MainDashboardModel is ${mainDashboardModel.name}")
                if (mainDashboardModel.name.contains("PHOTOS")) {
                    startActivity(Intent(this@MainDashboardActivity, PhotoActivity::class.java))
                } else if (mainDashboardModel.name.contains("CONTACTS")) {
                    startActivity(Intent(this@MainDashboardActivity, ContactActivity::class.java))
                } else if (mainDashboardModel.name.contains("DOCUMENTS")) {
                    startActivity(Intent(this@MainDashboardActivity, DocumentActivity::class.java))
                } else if (mainDashboardModel.name.contains("VIDEOS")) {
                    startActivity(Intent(this@MainDashboardActivity, VideoActivity::class.java))
                } else if (mainDashboardModel.name.contains("AUDIO")) {
                    startActivity(Intent(this@MainDashboardActivity, AudioActivity::class.java))
                } else if (mainDashboardModel.name.contains("APPS")) {
                    startActivity(Intent(this@MainDashboardActivity, AllAppsActivity::class.java))
                } else if (mainDashboardModel.name.contains("WHATSAPP")) {
                    startActivity(Intent(this@MainDashboardActivity, WhatsAppActivity::class.java))
                }
            }
        })
        tokenService = TokenService(this)
        // Profile loading waits for this callback because getProfileData uses the S3 service
        // created here.
        tokenService.getFireBaseToken(object : AmazonCredentialProviderListener {
            override fun onAmazonCredentialProviderReceived(credentialsProvider: CognitoCachingCredentialsProvider) {
                Log.d(TAG, "Credential Provider Received ${credentialsProvider}")
                onlyS3StorageService = OnlyS3StorageService(this@MainDashboardActivity,credentialsProvider)

                (Amplify.Storage.getPlugin("awsS3StoragePlugin") as AWSS3StoragePlugin).escapeHatch
                AmazonS3Client(credentialsProvider)
                // Called only after onlyS3StorageService has been assigned just above.
                getProfileData()
            }
        })
        // Shows the dialog on every launch until acceptance has been saved, and also after a
        // refused all-files grant clears the flag.
        if (!SharedPreferenceManager(this).getStorageTermsAccepted()){
            showStoragePrivacyDialog()
        }
    }
    /**
     * The dialog has no cancel path, so the accept button is the only way to close it. Accepting
     * saves the flag before dismissing, so later launches skip the dialog unless the flag is
     * cleared again.
     */
    private fun showStoragePrivacyDialog() {
        runOnUiThread {
            val li = this.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater
            val vi = li.inflate(R.layout.storageprivacypolicydialog, null)
            val buttonAcceptStoragePrivacyPolicyDialog = vi.findViewById(R.id.buttonAcceptStoragePrivacyPolicyDialog) as Button
            bottomDialog = BottomDialog.Builder(this)
                    .setTitle("Storage Privacy Policy!")
                    .setCustomView(vi)
                    .setCancelable(false)
                    .show()
            buttonAcceptStoragePrivacyPolicyDialog.setOnClickListener {
                runOnUiThread {
                    SharedPreferenceManager(this).setStorageTermsAccepted(true)
                    bottomDialog.dismiss()
                    // requestPermission runs on a new thread, and any exception it throws is
                    // printed rather than passed to the caller.
                    Thread(Runnable {
                        try {
                            requestPermission()
                        } catch (e: Exception) {
                            e.printStackTrace()
                        }
                    }).start()
                }
            }
        }

    }

    /**
     * On Android 11 and later this opens the all-files access settings screen for this package,
     * and the result arrives in onActivityResult with code 2296. If that screen cannot be opened,
     * the general all-files settings screen is tried with the same code. Nothing happens if access
     * is already granted. Older versions ask for read and write storage at runtime with code 111,
     * and the answer goes to onRequestPermissionsResult.
     */
    private fun requestPermission() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            if (!Environment.isExternalStorageManager()) {
                try {
                    val intent = Intent(Settings.ACTION_MANAGE_APP_ALL_FILES_ACCESS_PERMISSION)
                    intent.data = Uri.fromParts("package", this.packageName, null)
                    startActivityForResult(intent, 2296)
                } catch (e: Exception) {
                    val intent = Intent()
                    intent.action = Settings.ACTION_MANAGE_ALL_FILES_ACCESS_PERMISSION
                    startActivityForResult(intent, 2296)
                }
            }
        } else {
            ActivityCompat.requestPermissions(this, arrayOf<String>(Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE), 111)
        }
    }

    /**
     * Only code 2296 is handled. On return from settings the grant is checked again rather than
     * relying on resultCode.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        if (requestCode == 2296) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                if (Environment.isExternalStorageManager()) {
                    // perform action when allow permission success
                    try {
                        // Any exception from dismiss is caught and printed, so a dialog that is
                        // already closed or was never shown cannot crash this path.
                        bottomDialog.dismiss()
                    }catch (e:Exception){
                        e.printStackTrace()
                    }
                } else {
                    // A refusal clears the saved acceptance and reopens the dialog, so the user
                    // loops through dialog and settings until access is granted.
                    SharedPreferenceManager(this).setStorageTermsAccepted(false)
                    showStoragePrivacyDialog()
                }
            }
        }
    }
    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<String?>, grantResults: IntArray) {
        if (requestCode == 111) {
            // Only index 0 is checked, which is WRITE_EXTERNAL_STORAGE in the requested order. An
            // empty result, as on an interrupted request, counts as denied and asks again, unless
            // the user chose not to be asked again.
            val READ_EXTERNAL_STORAGE = grantResults.size > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED
            // Asks again only while the system would show a rationale. After "don't ask again" the
            // denial is final here.
            if (!READ_EXTERNAL_STORAGE && ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                requestPermission()
            }
        }
    }

    /**
     * Refreshes usage and name each time the screen returns, for example after a backup screen
     * changes the space used.
     */
    override fun onResume() {
        super.onResume()
        getOnlyProfileData()
    }

    /**
     * Same usage lookup as getProfileData without the profile image, so it does not touch
     * onlyS3StorageService and can run before credentials arrive.
     */
    private fun getOnlyProfileData() {
        val dynamoDBService = DynamoDBService()
        dynamoDBService.getData(phoneNumber, object : GetDataListener {
            // Both values are taken to be numbers followed by a three-character unit suffix, and
            // that suffix is cut off before parsing. With "2048 MB" total and "512 MB" used, the
            // bar max is 2048 and progress is 512. The labels read "Used :  0.51 GB" (512/1000
            // through "#.##") and "Free :  1.54 GB" ((2048-512)/1000).
            override fun onDataRecived(data: Todo) {
                Log.d(TAG, "Name is ${data.name}")
                Log.d(TAG, "PhoneNumber is ${data.id}")
                Log.d(TAG, "Total Space is ${data.totalSpace}")
                Log.d(TAG, "Space Used is ${data.spaceUsed}")
                runOnUiThread {
                    totalSpace = data.totalSpace
                    spaceUsed = data.spaceUsed
                    totalSpace = totalSpace.substring(0,totalSpace.length-3)
                    spaceUsed = spaceUsed.substring(0,spaceUsed.length-3)
                    Log.d(TAG, "Total Space is $totalSpace")
                    Log.d(TAG, "Space Used is $spaceUsed")
                    findViewById<TextView>(R.id.textViewUserName).text = data.name+"!"
                    val df = DecimalFormat("#.##")
                    findViewById<ProgressBar>(R.id.progressBarMainDashboardActivity).max = totalSpace.toDouble().toInt()
                    findViewById<ProgressBar>(R.id.progressBarMainDashboardActivity).progress = spaceUsed.toDouble().toInt()
                    findViewById<TextView>(R.id.textViewUsedGbs).text = "Used :  ${df.format(spaceUsed.toDouble()/1000)} GB"
                    findViewById<TextView>(R.id.textViewTotalGbs).text = "Free :  ${df.format((totalSpace.toDouble() - spaceUsed.toDouble())/1000)} GB"
                }
            }

            // The unit is read from the raw used-space string before trimming. "KB" values are
            // divided by 1024 to get MB, and any other unit is taken as MB already. For example,
            // "300 KB" gives 300/1024 ≈ 0.29 MB, bar progress 0, and "Used :  0 GB". Any parse or
            // view error is caught and printed, which leaves the views as they were.
            override fun onDataRecived(data: BackupAppUserInfo) {
                Log.d(TAG, "Name is ${data.name}")
                Log.d(TAG, "PhoneNumber is ${data.id}")
                Log.d(TAG, "Total Space is ${data.totalSpace}")
                Log.d(TAG, "Space Used is ${data.spaceUsed}")
                runOnUiThread {
                    try {
                        totalSpace = data.totalSpace
                        spaceUsed = data.spaceUsed
                        val size = getLastTwo(spaceUsed)
                        Log.d(TAG, "Size is $size")
                        totalSpace = totalSpace.substring(0, totalSpace.length - 3)
                        spaceUsed = spaceUsed.substring(0, spaceUsed.length - 3)
                        Log.d(TAG, "Total Space is $totalSpace")
                        Log.d(TAG, "Space Used is $spaceUsed")
                        // Converts to MB so used space is on the same scale as the total, which
                        // this code always treats as MB.
                        var spacedUsedMB = 0.0
                        if (size == "KB"){
                            Log.d(TAG, "KB Found")
                            spacedUsedMB = spaceUsed.toDouble()/1024
                            Log.d(TAG, "SpacedUsedMB $spacedUsedMB")

                        }else{
                            spacedUsedMB = spaceUsed.toDouble()

                        }
                        findViewById<TextView>(R.id.textViewUserName).text = data.name + "!"
                        findViewById<ProgressBar>(R.id.progressBarMainDashboardActivity).max = totalSpace.toDouble().toInt()
                        findViewById<ProgressBar>(R.id.progressBarMainDashboardActivity).progress = spacedUsedMB.toInt()
                        val df = DecimalFormat("#.##")
                        findViewById<TextView>(R.id.textViewUsedGbs).text = "Used :  ${df.format(spacedUsedMB / 1000)} GB"
                        findViewById<TextView>(R.id.textViewTotalGbs).text = "Free :  ${df.format((totalSpace.toDouble() - spacedUsedMB) / 1000)} GB"
                    }catch (e:Exception){
                        e.printStackTrace()
                    }

                }
            }

            // Errors are ignored, so the name and usage views keep whatever they last showed.
            override fun onDataError() {

            }
        })
    }

    /**
     * Opens a GraphQL subscription for newly created BackupAppUserInfo records. The four lambdas
     * handle, in order: connection established, each created record, failure, and completion.
     */
    private fun subscribeData() {
        val onCreateSubscription: ApiOperation<*> = Amplify.API.subscribe(
                ModelSubscription.onCreate(BackupAppUserInfo::class.java),
                { Log.d(TAG, "Subscription established") },
                { onCreated: GraphQLResponse<BackupAppUserInfo> -> Log.d(TAG, "Todo create subscription received: ${onCreated.data.name}") },
                { onFailure: ApiException -> Log.d(TAG, "Subscription failed", onFailure) },
                { Log.d(TAG, "Subscription completed") }
        )!!
        onCreateSubscription.cancel()
    }

    /**
     * Replaces the default back action with a custom dialog. It cannot be cancelled, so only its
     * three buttons close it.
     */
    override fun onBackPressed() {
        val dialog = Dialog(this)
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE)
        dialog.window!!.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
        dialog.setCancelable(false)
        dialog.setContentView(R.layout.backdialoglayout)
        val okayButton: Button = dialog.findViewById(R.id.buttonOkay) as Button
        val rateUsButton: Button = dialog.findViewById(R.id.buttonRateUs) as Button
        val cancelButton: Button = dialog.findViewById(R.id.buttonCancel) as Button
        okayButton.setOnClickListener {
            dialog.dismiss()
            // Finishes this activity and every activity below it in the same task, which leaves
            // the app.
            finishAffinity()
        }
        rateUsButton.setOnClickListener {
            try {
                // Opens the store listing for this package through a market URI. If no app handles
                // it, the exception is printed and the dialog stays open.
                startActivity(Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + this.packageName)))
            } catch (e: ActivityNotFoundException) {
                e.printStackTrace()
            }
        }
        cancelButton.setOnClickListener {
            dialog.dismiss()
        }
        dialog.show()
    }

    /**
     * Runs the same usage lookup and display as getOnlyProfileData, then downloads the profile
     * image through the S3 service. It must be called only after onlyS3StorageService is set,
     * which is why onCreate calls it from the credential callback.
     */
    private fun getProfileData() {
    val dynamoDBService = DynamoDBService()
    dynamoDBService.getData(phoneNumber, object : GetDataListener {
        override fun onDataRecived(data: Todo) {
            Log.d(TAG, "Name is ${data.name}")
            Log.d(TAG, "PhoneNumber is ${data.id}")
            Log.d(TAG, "Total Space is ${data.totalSpace}")
            Log.d(TAG, "Space Used is ${data.spaceUsed}")
            runOnUiThread {
                // Same trimming and scaling as getOnlyProfileData: three trailing characters are
                // removed and both values are shown in GB by dividing by 1000.
                totalSpace = data.totalSpace
                spaceUsed = data.spaceUsed
                totalSpace = totalSpace.substring(0,totalSpace.length-3)
                spaceUsed = spaceUsed.substring(0,spaceUsed.length-3)
                Log.d(TAG, "Total Space is $totalSpace")
                Log.d(TAG, "Space Used is $spaceUsed")
                findViewById<TextView>(R.id.textViewUserName).text = data.name+"!"
                val df = DecimalFormat("#.##")
                findViewById<ProgressBar>(R.id.progressBarMainDashboardActivity).max = totalSpace.toDouble().toInt()
                findViewById<ProgressBar>(R.id.progressBarMainDashboardActivity).progress = spaceUsed.toDouble().toInt()
                findViewById<TextView>(R.id.textViewUsedGbs).text = "Used :  ${df.format(spaceUsed.toDouble()/1000)} GB"
                findViewById<TextView>(R.id.textViewTotalGbs).text = "Free :  ${df.format((totalSpace.toDouble() - spaceUsed.toDouble())/1000)} GB"
            }
        }

        override fun onDataRecived(data: BackupAppUserInfo) {
            Log.d(TAG, "Name is ${data.name}")
            Log.d(TAG, "PhoneNumber is ${data.id}")
            Log.d(TAG, "Total Space is ${data.totalSpace}")
            Log.d(TAG, "Space Used is ${data.spaceUsed}")
            runOnUiThread {
                try {
                    totalSpace = data.totalSpace
                    spaceUsed = data.spaceUsed
                    // Reads the unit from the untrimmed string. After trimming, the suffix is gone
                    // and the check could no longer see it.
                    val size = getLastTwo(spaceUsed)
                    Log.d(TAG, "Size is $size")
                    totalSpace = totalSpace.substring(0, totalSpace.length - 3)
                    spaceUsed = spaceUsed.substring(0, spaceUsed.length - 3)
                    Log.d(TAG, "Total Space is $totalSpace")
                    Log.d(TAG, "Space Used is $spaceUsed")
                    var spacedUsedMB = 0.0
                    if (size == "KB"){
                        Log.d(TAG, "KB Found")
                        spacedUsedMB = spaceUsed.toDouble()/1024
                        Log.d(TAG, "SpacedUsedMB $spacedUsedMB")

                    }else{
                        spacedUsedMB = spaceUsed.toDouble()

                    }
                    findViewById<TextView>(R.id.textViewUserName).text = data.name + "!"
                    findViewById<ProgressBar>(R.id.progressBarMainDashboardActivity).max = totalSpace.toDouble().toInt()
                    findViewById<ProgressBar>(R.id.progressBarMainDashboardActivity).progress = spacedUsedMB.toInt()
                    val df = DecimalFormat("#.##")
                    findViewById<TextView>(R.id.textViewUsedGbs).text = "Used :  ${df.format(spacedUsedMB / 1000)} GB"
                    findViewById<TextView>(R.id.textViewTotalGbs).text = "Free :  ${df.format((totalSpace.toDouble() - spacedUsedMB) / 1000)} GB"
                }catch (e:Exception){
                    e.printStackTrace()
                }

            }
        }

        override fun onDataError() {

        }
    })

        try {
            // The downloaded image is read from a fixed file in the app's files directory, so the
            // listener expects the download to have written it to userProfile1.jpg there.
            onlyS3StorageService.getProfileImage(phoneNumber,object :ProfileImageDownloadListener{
                override fun onImageDownloaded() {
                        Log.d(TAG,"onImageDownloaded Called")
                            findViewById<CircleImageView>(R.id.circleImageViewProfilePic).setLocalImage(File(applicationContext.filesDir.toString()+"/userProfile1.jpg"))
                }
                override fun onImageError(e: Exception) {
                    Log.d(TAG,"onImageError Called ${e}")
                }
            })
        }catch (e: Exception) {
            e.printStackTrace()
        }
    }


    /**
     * Returns the last two characters when the string is longer than three, otherwise the whole
     * string. "300 KB" gives "KB", while "1 K" stays "1 K" and so never matches a unit.
     */
    fun getLastTwo(myString: String) : String{
        return if (myString.length > 3) myString.substring(myString.length - 2) else myString
    }




    /**
     * Loads a local file into this view through Glide with both disk and memory caching turned
     * off. A new profile image written to the same path is therefore shown instead of an older
     * cached copy. Load errors are caught and printed.
     */
    fun ImageView.setLocalImage(file: File, applyCircle: Boolean = false) {
        try {
            Glide.with(this@MainDashboardActivity).load(file)
                    .diskCacheStrategy(DiskCacheStrategy.NONE)
                    .skipMemoryCache(true).into(this)
        }catch (e: Exception) {
            e.printStackTrace()
        }

    }


}
