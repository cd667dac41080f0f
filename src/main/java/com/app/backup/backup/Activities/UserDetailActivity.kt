/*
 * Lets a signed-in user edit their name and profile picture and save them to cloud storage and a
 * database record keyed by phone number. onCreate reads the phone number from shared preferences,
 * shows any cached picture, and asks TokenService for a credentials provider. Only when that
 * provider arrives is onlyS3StorageService built and the stored name and picture fetched. Saving
 * shows a blocking progress dialog, uploads the picture if one is set, then reads total used space
 * and writes the record. Each size callback ends by dismissing progress and showing an OK dialog
 * that opens the dashboard.
 */
package com.app.backup.backup.Activities

import android.app.Activity
import android.app.Dialog
import android.content.Intent
import android.graphics.Color
import android.graphics.PorterDuff
import android.graphics.drawable.ColorDrawable
import android.os.Bundle
import android.util.Log
import android.view.View
import android.view.Window
import android.widget.Button
import android.widget.EditText
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.RelativeLayout
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat
import com.amazonaws.auth.CognitoCachingCredentialsProvider
import com.amplifyframework.datastore.generated.model.BackupAppUserInfo
import com.amplifyframework.datastore.generated.model.Todo
import com.app.backup.backup.Interfaces.AmazonCredentialProviderListener
import com.app.backup.backup.Interfaces.GetDataListener
import com.app.backup.backup.Interfaces.ProfileImageDownloadListener
import com.app.backup.backup.Interfaces.ProfileImageUploadListener
import com.app.backup.backup.Interfaces.S3TotalSizeListener
import com.app.backup.backup.R
import com.app.backup.backup.Services.DynamoDBService
import com.app.backup.backup.Services.OnlyS3StorageService
import com.app.backup.backup.Services.SharedPreferenceManager
import com.app.backup.backup.Services.TokenService
import com.bumptech.glide.Glide
import com.bumptech.glide.load.engine.DiskCacheStrategy
import com.github.dhaval2404.imagepicker.ImagePicker
import com.hbb20.CountryCodePicker
import de.hdodenhof.circleimageview.CircleImageView
import java.io.File

class UserDetailActivity : AppCompatActivity(){

    var TAG ="UserDetailActivity"

    /**
     * Picture to upload on save. It starts as the cached internal file, is reset to null in
     * onCreate when that file is missing, and is replaced by a picker result; the save button
     * chooses its upload path by whether this is null.
     */
    private var mProfileFile: File? = null

    /**
     * Only PROFILE_IMAGE_REQ_CODE is passed to ImagePicker in this class; onActivityResult
     * branches on all three codes.
     */
    private val PROFILE_IMAGE_REQ_CODE = 101
    private val GALLERY_IMAGE_REQ_CODE = 102
    private val CAMERA_IMAGE_REQ_CODE = 103

    private var mGalleryFile: File? = null
    private var mCameraFile: File? = null


    /**
     * Key for every S3 and database call here; it stays empty until onCreate reads it from shared
     * preferences.
     */
    var phoneNumber = ""

    /**
     * Created anew by showUploadDialog on each save; the catch blocks and size callbacks dismiss
     * whichever instance was last assigned.
     */
    lateinit var progressDialogUpload : Dialog
    private lateinit var progressDialogUploadDone : Dialog
    lateinit var tokenService: TokenService
    /**
     * Assigned only inside the TokenService callback, so a save tapped before that callback throws
     * when the property is read inside the try block, and the catch dismisses the progress dialog.
     */
    internal lateinit var onlyS3StorageService: OnlyS3StorageService

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        setContentView(R.layout.activity_userdetail)

        getSupportActionBar()?.hide()

        SharedPreferenceManager(this).setSignIn(true)

            // Same internal path that onImageDownloaded later reloads, so a downloaded picture and
            // the cached one share one file.
            mProfileFile = File(applicationContext.filesDir.toString()+"/userProfile1.jpg")

        phoneNumber = SharedPreferenceManager(this).getPhoneNumber()

        // Registering the edit text lets the picker combine the selected country code with the
        // typed digits when getFormattedFullNumber is called.
        findViewById<CountryCodePicker>(R.id.countryCodePicker).registerCarrierNumberEditText(findViewById<EditText>(R.id.editTextUser))

        findViewById<EditText>(R.id.editTextUser).setText(phoneNumber)


        Log.d(TAG,"Formatted Number is  "+ findViewById<CountryCodePicker>(R.id.countryCodePicker).getFormattedFullNumber())

        findViewById<CountryCodePicker>(R.id.countryCodePicker).getFormattedFullNumber()

        Log.d(TAG,"Formatted Full Number is "+findViewById<CountryCodePicker>(R.id.countryCodePicker).getFormattedFullNumber())
        Log.d(TAG,"Phone Number is "+phoneNumber)

        // INVISIBLE hides the phone label for guests but keeps its layout space, so views placed
        // relative to it do not shift.
        if(SharedPreferenceManager(this).getGuestLogin()){

            findViewById<TextView>(R.id.textViewPhoneNumber).visibility = View.INVISIBLE

        }else{
            findViewById<TextView>(R.id.textViewPhoneNumber).text=phoneNumber

        }

        // Both the picture and the camera icon start the same picker with the same request code,
        // so either tap lands in the profile branch of onActivityResult; the result is
        // square-cropped and at most 512 by 512.
        findViewById<CircleImageView>(R.id.profile_image).setOnClickListener {
            ImagePicker.with(this)
                .cropSquare()	        			//Crop image
                .setImageProviderInterceptor { imageProvider -> //Intercept ImageProvider
                    Log.d(TAG, "Selected ImageProvider: " + imageProvider.name)
                }
                .maxResultSize(512, 512)	//Final image resolution will be at most 512 x 512
                .start(PROFILE_IMAGE_REQ_CODE)
        }

        findViewById<RelativeLayout>(R.id.relativeLayoutCameraIcon).setOnClickListener {
            ImagePicker.with(this)
                .cropSquare()	        			//Crop image
                .setImageProviderInterceptor { imageProvider -> //Intercept ImageProvider
                    Log.d(TAG, "Selected ImageProvider: " + imageProvider.name)
                }
                .maxResultSize(512, 512)	//Final image resolution will be at most 512 x 512
                .start(PROFILE_IMAGE_REQ_CODE)
        }

        // Only the first name is required. An empty second name still adds a space: "Ana" and ""
        // are saved as "Ana ", which on reload splits to ["Ana", ""] and fills the two fields back
        // as "Ana" and "".
        findViewById<Button>(R.id.buttonSave).setOnClickListener {

            val name = findViewById<EditText>(R.id.editTextUserName).getText().toString()
            val secondName = findViewById<EditText>(R.id.editTextSecondName).getText().toString()

            if(name.length==0){
                Toast.makeText(this,"Please Enter UserName",Toast.LENGTH_SHORT).show()
            }else {

                // Null here means no cached file existed at startup and nothing was picked since.
                if(mProfileFile==null) {
                    try {
                        showUploadDialog()
                        uploadDataWithOutProfilePicToAWS(name+" "+secondName)
                    }catch (e: Exception) {
                        e.printStackTrace()
                        progressDialogUpload.dismiss()
                    }

                }else{

                    Log.d(TAG, "Upload Name " + name)
                    Log.d(TAG, "File Name " + mProfileFile)

                    try {
                        showUploadDialog()
                        var uploadName = name+" "+secondName
                        uploadDataToAWS(uploadName, mProfileFile!!)
                    }catch (e : Exception){
                        e.printStackTrace()
                        progressDialogUpload.dismiss()
                    }
                }
            }

        }

        // getProfileData is called only after onlyS3StorageService is assigned, because it uses
        // that service to download the picture.
        tokenService = TokenService(this)
        tokenService.getFireBaseToken(object : AmazonCredentialProviderListener {
            override fun onAmazonCredentialProviderReceived(credentialsProvider: CognitoCachingCredentialsProvider) {

                Log.d(TAG,"Credential Provider Received "+credentialsProvider)
                    onlyS3StorageService = OnlyS3StorageService(this@UserDetailActivity,credentialsProvider)

                getProfileData()

            }
        })


        // Shows the cached picture at once, before the download in getProfileData finishes and
        // replaces it.
        if(File(applicationContext.filesDir.toString()+"/userProfile1.jpg").exists()) {

            findViewById<CircleImageView>(R.id.profile_image)
                .setLocalImage(File(applicationContext.filesDir.toString()+"/userProfile1.jpg"))
            findViewById<ImageView>(R.id.imageViewTransparent)
                .setLocalImage(File(applicationContext.filesDir.toString()+"/userProfile1.jpg"))

        }else{
            Log.d(TAG,"Profile Pic Not Found")

            mProfileFile = null
        }

        SharedPreferenceManager(this).getUserName()

    }

    /**
     * Stores the name locally first, then waits for the total used space before writing the
     * record, so the record carries the current total; the other arguments are passed as fixed
     * values.
     */
    private fun uploadDataWithOutProfilePicToAWS(userName : String) {

        Log.d(TAG,"Phone Number is "+ phoneNumber)
        Log.d(TAG,"User Name is "+ userName)

        var sharedPreference = SharedPreferenceManager(this)
        sharedPreference.setUserName(userName)

        onlyS3StorageService.getTotalSpaceByPhoneNumber(phoneNumber,object :
            S3TotalSizeListener {
            override fun onSizeReceived(total: String) {

                Log.d(TAG,"Total Space is "+total)

                DynamoDBService().addData(userName, "", total, "2000 MB","1",phoneNumber)

                // runOnUiThread posts the dialog changes to the main thread, or runs them at once
                // if already there.
                runOnUiThread {
                    progressDialogUpload.dismiss()
                    showOkayDialog()
                }

            }
        })

    }

    /**
     * Non-cancelable, so the user cannot close it while an upload runs; it closes only through a
     * size callback or a catch block. The window has no title and a transparent background, so
     * only the inflated layout shows, and the spinner is tinted with the app color.
     */
    private fun showUploadDialog() {

            progressDialogUpload =  Dialog(this)
            progressDialogUpload.requestWindowFeature(Window.FEATURE_NO_TITLE)
            progressDialogUpload.getWindow()!!.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
            progressDialogUpload.setCancelable(false)

            var layoutType = R.layout.progressdialogprofilelayout
            progressDialogUpload.setContentView(layoutType)
            progressDialogUpload.findViewById<ProgressBar>(R.id.progressBarUploading).indeterminateDrawable.setColorFilter(ContextCompat.getColor(this, R.color.progessDialogColor), PorterDuff.Mode.SRC_IN)
            progressDialogUpload.show()
    }

    private fun getProfileData() {


        DynamoDBService().getData(phoneNumber,object :GetDataListener{

            override fun onDataError() {
            }

            override fun onDataRecived(data: Todo) {

            }

            override fun onDataRecived(data: BackupAppUserInfo) {

                Log.d(TAG,"Name is "+data.name)
                Log.d(TAG,"PhoneNumber is "+data.id)

                this@UserDetailActivity.runOnUiThread {

                    findViewById<TextView>(R.id.textViewName).setText(data.name.toString())

                    // Taking First Name
                    var splitted = data.name.toString().split(" ").toTypedArray()

                    Log.d(TAG,"Splitted String is "+splitted)
                    
                    // A one-word name also reaches the else branch below, since its size is not 2:
                    // that writes the same first name again and clears the second-name field.
                    if(splitted.size==1) {
                        findViewById<EditText>(R.id.editTextUserName)
                            .setText(data.name.toString())
                    }

                    if(splitted.size==2){

                        findViewById<EditText>(R.id.editTextUserName)
                            .setText(splitted[0])

                        findViewById<EditText>(R.id.editTextSecondName)
                            .setText(splitted[1])

                    }else{
                        // Words after the first are rejoined with single spaces. For example "Ana
                        // Maria Lopez" gives "Ana" and "Maria Lopez", while "Ana  Lopez" with a
                        // double space splits to ["Ana", "", "Lopez"] and gives the second name "
                        // Lopez".
                        findViewById<EditText>(R.id.editTextUserName)
                            .setText(splitted[0])

                        var secondName = ""
                        for (i in 1 until splitted.size) {
                            Log.d("Name is ", splitted[i])
                            if(i==1) {
                                secondName = secondName + splitted[i]
                            }else{

                                secondName = secondName+" "+splitted[i]

                            }
                        }

                        Log.d(TAG,"Second Name is "+secondName)

                        findViewById<EditText>(R.id.editTextSecondName).setText(secondName)
                    }



                }

            }

        })

        // On success the views reload from the fixed internal path rather than from a value passed
        // by the listener.
        onlyS3StorageService.getProfileImage(phoneNumber,object :ProfileImageDownloadListener{
            override fun onImageError(e: Exception) {

                Log.d(TAG,"onImageError Called "+e)

            }

            override fun onImageDownloaded() {

                Log.d(TAG,"onImageDownloaded Called")


                findViewById<CircleImageView>(R.id.profile_image)
                    .setLocalImage(File(applicationContext.filesDir.toString()+"/userProfile1.jpg"))
                findViewById<ImageView>(R.id.imageViewTransparent)
                    .setLocalImage(File(applicationContext.filesDir.toString()+"/userProfile1.jpg"))


            }
        })






    }

    /**
     * The OK button dismisses the dialog, opens MainDashboardActivity and finishes this screen, so
     * Back does not return here; an exception from show is only printed.
     */
    internal fun showOkayDialog() {

        progressDialogUploadDone = Dialog(this)
        progressDialogUploadDone.requestWindowFeature(Window.FEATURE_NO_TITLE)
        progressDialogUploadDone.getWindow()!!.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
        progressDialogUploadDone.setCancelable(false)

        var layoutType = R.layout.progressdialogokay
        progressDialogUploadDone.setContentView(layoutType)

        progressDialogUploadDone.findViewById<Button>(R.id.buttonOkay).setOnClickListener {

             progressDialogUploadDone.dismiss()
             startActivity(Intent(this, MainDashboardActivity::class.java))
             finish()
        }

        try {
            progressDialogUploadDone.show()
        } catch (e: Exception) {
            e.printStackTrace()
        }


    }

   /**
    * Both listener outcomes run the same sequence: store the name locally, fetch the total used
    * space, write the record, then swap the progress dialog for the OK dialog.
    */
   private fun uploadDataToAWS(name : String, file: File) {

        Log.d(TAG,"Phone Number is "+ phoneNumber)
        Log.d(TAG,"User Name is "+ name)

        onlyS3StorageService.uploadProfileImage(phoneNumber,file,object :
            ProfileImageUploadListener {
            // An upload failure still writes the record, stores the name and shows the OK dialog,
            // so saving never stops on the picture.
            override fun onImageError(ex: Exception) {

                Log.d(TAG,"Try Again")
                SharedPreferenceManager(this@UserDetailActivity).setUserName(name)

                onlyS3StorageService.getTotalSpaceByPhoneNumber(phoneNumber,object :
                    S3TotalSizeListener {
                    override fun onSizeReceived(total: String) {

                        Log.d(TAG,"Total Space is "+total)

                        DynamoDBService().addData(name, "" , total, "2000 MB", "1", phoneNumber)

                        runOnUiThread {
                            progressDialogUpload.dismiss()
                            showOkayDialog()
                        }

                    }
                })

            }

            // Mirrors the path without a picture, run only after the picture upload reports
            // success.
            override fun onImageUploaded() {

                var sharedPreference = SharedPreferenceManager(this@UserDetailActivity)
                sharedPreference.setUserName(name)

                onlyS3StorageService.getTotalSpaceByPhoneNumber(phoneNumber,object :
                    S3TotalSizeListener {
                    override fun onSizeReceived(total: String) {

                        Log.d(TAG,"Total Space is "+total)

                        DynamoDBService().addData(name, "" , total, "2000 MB", "1", phoneNumber)

                        this@UserDetailActivity.runOnUiThread {
                            progressDialogUpload.dismiss()
                            showOkayDialog()
                        }

                    }
                })
            }
        })

    }


    /**
     * Only RESULT_OK with the profile request code changes mProfileFile and both previews; the
     * gallery and camera codes only store the file. ImagePicker.RESULT_ERROR shows the picker's
     * error text, and any other result code shows "Task Cancelled".
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        if (resultCode == Activity.RESULT_OK) {
            Log.e("TAG", "Path:" + ImagePicker.getFilePath(data))

            // The non-null assertion throws if a successful result carries no file.
            val mFile = ImagePicker.getFile(data)!!
            if (requestCode == PROFILE_IMAGE_REQ_CODE) {
                mProfileFile = mFile
                Log.d(TAG,"File is "+mFile)

                findViewById<CircleImageView>(R.id.profile_image).setLocalImage(mFile)
                findViewById<ImageView>(R.id.imageViewTransparent).setLocalImage(mFile)

            } else if (requestCode == GALLERY_IMAGE_REQ_CODE) {
                mGalleryFile = mFile
            } else if (requestCode == CAMERA_IMAGE_REQ_CODE) {
                mCameraFile = mFile
            }

        } else if (resultCode == ImagePicker.RESULT_ERROR) {
            Toast.makeText(this, ImagePicker.getError(data), Toast.LENGTH_SHORT).show()
        } else {
            Toast.makeText(this, "Task Cancelled", Toast.LENGTH_SHORT).show()
        }
    }

    /**
     * Caching is turned off both on disk and in memory because the same file path is rewritten
     * with new pictures, and a cache keyed by that path could show the old image. A load failure
     * is only printed.
     */
    fun ImageView.setLocalImage(file: File, applyCircle: Boolean = false) {
        try {
            Glide.with(this).load(file).diskCacheStrategy(DiskCacheStrategy.NONE).skipMemoryCache(true).into(this)
        }catch (e : Exception){
            e.printStackTrace()
        }
    }

}
