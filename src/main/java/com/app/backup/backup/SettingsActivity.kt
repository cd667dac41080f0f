/*
 * Builds the settings screen. onCreate wires each row to an action: profile details, rating,
 * sharing, privacy policy, sign out and account deletion. The stored phone number is the key for
 * the profile lookup, the S3 image download and the account deletion. The S3 service only exists
 * after TokenService hands back a Cognito credentials provider, so loading profile data waits for
 * that callback. Sign-out and deletion both end in signOutUser, which clears the local sign-in
 * flag and then returns to the splash screen.
 */
package com.app.backup.backup

import android.app.Dialog
import android.content.ActivityNotFoundException
import android.content.Intent
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.net.Uri
import android.os.Bundle
import android.util.Log
import android.view.View
import android.view.Window
import android.widget.Button
import android.widget.ImageView
import android.widget.RelativeLayout
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.preference.PreferenceFragmentCompat
import com.amazonaws.auth.CognitoCachingCredentialsProvider
import com.amplifyframework.core.Amplify
import com.amplifyframework.datastore.generated.model.BackupAppUserInfo
import com.amplifyframework.datastore.generated.model.Todo
import com.app.backup.backup.Activities.SplashActivity
import com.app.backup.backup.Activities.UserDetailActivity
import com.app.backup.backup.Interfaces.AmazonCredentialProviderListener
import com.app.backup.backup.Interfaces.DeleteAccountDataListener
import com.app.backup.backup.Interfaces.GetDataListener
import com.app.backup.backup.Interfaces.ProfileImageDownloadListener
import com.app.backup.backup.Services.DynamoDBService
import com.app.backup.backup.Services.NetworkService
import com.app.backup.backup.Services.OnlyS3StorageService
import com.app.backup.backup.Services.SharedPreferenceManager
import com.app.backup.backup.Services.TokenService
import com.bumptech.glide.Glide
import com.bumptech.glide.load.engine.DiskCacheStrategy
import de.hdodenhof.circleimageview.CircleImageView
import java.io.File

class SettingsActivity : AppCompatActivity() {

     /**
      * Stays empty until onCreate reads it from shared preferences.
      */
     var  phoneNumber:String = ""
     var TAG = "SettingsActivity"
     /**
      * Assigned only inside the credentials callback, so anything that reads it must run after
      * that callback.
      */
     internal lateinit var  onlyS3StorageService: OnlyS3StorageService
     lateinit var networkService: NetworkService


    lateinit var tokenService: TokenService

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.settings_activity)
        supportActionBar?.hide()

        // This is the same filesDir path that onImageDownloaded rebuilds when it loads the
        // downloaded picture.
        mProfileFile = File(applicationContext.filesDir.toString() + "/"+"userProfile1.jpg")
        phoneNumber = SharedPreferenceManager(this).getPhoneNumber()

networkService = NetworkService()

        findViewById<RelativeLayout>(R.id.relativeLayoutMyProfile).setOnClickListener {
           startActivity(Intent(this,UserDetailActivity::class.java))
        }

        findViewById<RelativeLayout>(R.id.relativeLayoutRateUs).setOnClickListener {

            try {
                // A market URI with no app to handle it throws ActivityNotFoundException. That
                // exception is only printed, so the user sees nothing happen.
                startActivity(Intent(
                    Intent.ACTION_VIEW,
                    Uri.parse("market://details?id=$packageName")
                ))
            } catch (e: ActivityNotFoundException) {
                e.printStackTrace()
            }
        }

        findViewById<RelativeLayout>(R.id.relativeLayoutShare).setOnClickListener {
            shareAppLinkOnPlayStore()
        }

        findViewById<RelativeLayout>(R.id.relativeLayoutPrivacyPolicy).setOnClickListener {
            showPrivacyPolicyDialog()
        }

        // signOutSetting

        findViewById<RelativeLayout>(R.id.relativeLayoutLogout).setOnClickListener {
            showSignOutDialog()
        }

        findViewById<RelativeLayout>(R.id.relativeLayoutDeleteAccount).setOnClickListener {
            showDeleteAccountDialog()
        }

        // INVISIBLE hides the number for guest logins but still keeps its space in the layout.
        if(SharedPreferenceManager(this).getGuestLogin()){
         findViewById<TextView>(R.id.textViewPhoneNumber).visibility = View.INVISIBLE
        }else{
            findViewById<TextView>(R.id.textViewPhoneNumber).setText(phoneNumber)
        }

        tokenService = TokenService(this)
        tokenService.getFireBaseToken(object : AmazonCredentialProviderListener {
            override fun onAmazonCredentialProviderReceived(credentialsProvider: CognitoCachingCredentialsProvider) {


                Log.d(TAG,"Credential Provider Received "+credentialsProvider)
                // The service is created before getProfileData is called, so the lateinit property
                // is already set when that method reads it.
                onlyS3StorageService = OnlyS3StorageService(this@SettingsActivity,credentialsProvider)



                getProfileData()
            }
        })


    }

    /**
     * Because the dialog cannot be cancelled, only its two buttons close it. On Yes, a successful
     * deletion signs the user out, while an error is only logged and leaves the dialog open.
     */
    private fun showDeleteAccountDialog() {
                        val dialog = Dialog(this)
                        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE)
                        dialog.window!!.setBackgroundDrawable(
                            ColorDrawable(Color.TRANSPARENT)
                        )
                        dialog.setCancelable(false)
                        dialog.setContentView(R.layout.deleteaccountdialoglayout)

                        val buttonYes = dialog.findViewById<Button>(R.id.buttonYes)
                        val buttonNo = dialog.findViewById<Button>(R.id.buttonNo)

                        buttonYes.setOnClickListener {


                            networkService.deleteAccountData(phoneNumber,object : DeleteAccountDataListener{
                                override fun onDataDeleted() {
                                    Log.d(TAG,"onDataDeleted Called ")
                                    // runOnUiThread runs the block at once on the main thread, or
                                    // posts it there from any other thread.
                                    runOnUiThread {
                                        signOutUser()
                                    }

                                }

                                override fun onError() {
                                    Log.d(TAG,"onError Called ")

                                }
                            })

                        }
                        buttonNo.setOnClickListener {
                            dialog.dismiss()
                        }

                        dialog.show()
    }

    /**
     * Shows a confirmation dialog that cannot be cancelled. Yes signs the user out and No just
     * dismisses the dialog.
     */
    private fun showSignOutDialog() {
                  val dialog = Dialog(this)
                    dialog.requestWindowFeature(Window.FEATURE_NO_TITLE)
                    dialog.window!!.setBackgroundDrawable(
                        ColorDrawable(Color.TRANSPARENT)
                    )
                    dialog.setCancelable(false)
                    dialog.setContentView(R.layout.signoutdialoglayout)

                    val buttonYes = dialog.findViewById<Button>(R.id.buttonYes)
                    val buttonNo = dialog.findViewById<Button>(R.id.buttonNo)

                    buttonYes.setOnClickListener {
                        runOnUiThread {
                        signOutUser()
                        }
                    }
                    buttonNo.setOnClickListener {
                        dialog.dismiss()
                    }

                    dialog.show()
    }

    private var mProfileFile: File? = null
    private fun getProfileData() {


        // The user record lookup and the image download below start one after the other, without
        // waiting for each other.
        DynamoDBService().getData(phoneNumber,object : GetDataListener{
            override fun onDataRecived(data: Todo) {

            }

            override fun onDataRecived(data: BackupAppUserInfo) {
                    Log.d(TAG,"Name is "+data.name)
                    Log.d(TAG,"PhoneNumber is "+data.id)

                    // The name is written to the view on the main thread, wherever the callback
                    // arrives.
                    runOnUiThread{
                        findViewById<TextView>(R.id.textViewName).setText(data.name.toString())
                    }

            }

            override fun onDataError() {

            }
        })

        onlyS3StorageService.getProfileImage(phoneNumber,object : ProfileImageDownloadListener{
            override fun onImageDownloaded() {
                Log.d(TAG,"onImageDownloaded Called")


                // The same downloaded file fills both the circular avatar and the transparent
                // background image.
                findViewById<CircleImageView>(R.id.profile_image).setLocalImage(File(applicationContext.filesDir.toString() + "/"+"userProfile1.jpg"))
                findViewById<ImageView>(R.id.imageViewTransparent).setLocalImage(File(applicationContext.filesDir.toString() + "/"+"userProfile1.jpg"))


            }

            override fun onImageError(e: Exception) {
                Log.d(TAG,"onImageError Called "+e)
            }


        })


    }

    /**
     * Both caches are bypassed, so Glide reads the file fresh each time. A new download saved
     * under the same filename therefore replaces the old picture. Load failures are printed and
     * leave the view unchanged.
     */
    fun ImageView.setLocalImage(file: File, applyCircle: Boolean = false) {
        try {
            Glide
                .with(this)
                .load(file)
                .diskCacheStrategy(DiskCacheStrategy.NONE)
                .skipMemoryCache(true)
                .into(this)
        }catch (e:Exception){
            e.printStackTrace()
        }
    }

    /**
     * Fills the fragment's preference screen from the root_preferences XML resource.
     */
    class SettingsFragment : PreferenceFragmentCompat() {
        override fun onCreatePreferences(savedInstanceState: Bundle?, rootKey: String?) {
            setPreferencesFromResource(R.xml.root_preferences, rootKey)
        }
    }

    /**
     * The local sign-in flag is cleared before the Amplify call, so it stays false even if
     * sign-out fails. On success the splash screen is started on the main thread. On failure the
     * error is only logged.
     */
    fun signOutUser(){

        SharedPreferenceManager(this).setSignIn(false)
        Amplify.Auth.signOut(
            {
                        // Sign out completed successfully
                Log.d(TAG,"Signed out successfully")
                runOnUiThread {
                    val intent = Intent(this, SplashActivity::class.java)
                    startActivity(intent)

                }
                        },
            {
                        // There was a problem
                Log.d(TAG,"Sign out failed", it)

                        }
        )
    }

    /**
     * Unlike the other dialogs, this one keeps the default cancelable setting, so back or an
     * outside tap closes it.
     */
    fun showPrivacyPolicyDialog(){

        val dialog = Dialog(this)
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE)
        dialog.window!!.setBackgroundDrawable(
            ColorDrawable(Color.TRANSPARENT)
        )

        dialog.setContentView(R.layout.privacypolicydialog)

        dialog.show()
    }

    /**
     * Sends a plain-text share intent through a chooser, with a store link built from this app's
     * package name. Any exception is only printed.
     */
    fun shareAppLinkOnPlayStore() {
        try {
            val shareIntent = Intent(Intent.ACTION_SEND)
            shareIntent.type = "text/plain"
            shareIntent.putExtra(Intent.EXTRA_SUBJECT, "Check out this cool app!")
            shareIntent.putExtra(Intent.EXTRA_TEXT, "Hey, I found this amazing app on the Play Store: https://play.google.com/store/apps/details?id=$packageName")
            startActivity(Intent.createChooser(shareIntent, "Share via"))
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }


}
