/*
 * Lists the device's contacts that have phone numbers and uploads all contacts as one vCard file
 * to S3 under the user's phone number. onCreate either loads contacts right away, if the terms
 * were accepted earlier, or shows a privacy dialog whose accept button stores consent and then
 * loads them. Loading fills contactModelArrayList, which drives the RecyclerView and the
 * visibility of the upload button. The upload button builds a .vcf file on a worker thread, then
 * sends it through onlyS3StorageService, which exists only after TokenService's credential
 * callback has fired. A successful upload records the total stored size through DynamoDBService
 * and shows a completion dialog that closes the activity.
 */
package com.app.backup.backup.Activities

import android.Manifest
import android.app.Dialog
import android.content.ContentResolver
import android.content.ContentValues
import android.content.Context
import android.content.pm.PackageManager
import android.content.res.AssetFileDescriptor
import android.database.Cursor
import android.graphics.Color
import android.graphics.PorterDuff
import android.graphics.drawable.ColorDrawable
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.ParcelFileDescriptor
import android.provider.Contacts
import android.provider.ContactsContract
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.Window
import android.widget.Button
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.DividerItemDecoration
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.amazonaws.auth.CognitoCachingCredentialsProvider
import com.app.backup.backup.Adapters.ContactActivityAdapter
import com.app.backup.backup.Interfaces.AmazonCredentialProviderListener
import com.app.backup.backup.Interfaces.ContactActivityAdapterListener
import com.app.backup.backup.Interfaces.S3TotalSizeListener
import com.app.backup.backup.Interfaces.UploadFileListener
import com.app.backup.backup.Models.ContactModel.ContactModel
import com.app.backup.backup.R
import com.app.backup.backup.Services.DynamoDBService
import com.app.backup.backup.Services.KMSService
import com.app.backup.backup.Services.OnlyS3StorageService
import com.app.backup.backup.Services.SharedPreferenceManager
import com.app.backup.backup.Services.TokenService
import com.dinuscxj.progressbar.CircleProgressBar
import com.github.javiersantos.bottomdialogs.BottomDialog
import com.google.gson.Gson
import com.wang.avi.AVLoadingIndicatorView
import java.io.File
import java.io.FileInputStream
import java.io.FileOutputStream
import java.io.IOException

/**
 * Its state is shared between the UI thread and worker threads: getContacts fills
 * contactModelArrayList off the UI thread, and getVcardString sets mediaStorageDir before get and
 * the upload read it.
 */
class ContactActivity : AppCompatActivity() {
    var TAG = "ContactActivity"
    /**
     * Holds one entry per phone-number row, so a contact with two numbers gives two ContactModel
     * entries.
     */
    internal var contactModelArrayList = ArrayList<ContactModel>()
    /**
     * Holds the Gson form of contactModelArrayList, set by loadContacts or
     * onRequestPermissionsResult; the shown code only logs it.
     */
    var json = ""
    var cursor: Cursor? = null
    private lateinit var bottomDialog: BottomDialog
    private lateinit var progressDialogUpload: Dialog
    private var progressDialogUploadComplete: Dialog? = null
    lateinit var textViewUploadCompleteTotalItems: TextView
    lateinit var textViewUploadCompleteFailedItems: TextView
    internal lateinit var onlyS3StorageService: OnlyS3StorageService
    lateinit var tokenService: TokenService
    /**
     * Read once in onCreate and used as the S3 key prefix, so a value P gives the key
     * "P/Contacts/contact.vcf", and as the key for the size lookup.
     */
    var phoneNumber: String = ""
    internal lateinit var kmsService: KMSService
    /**
     * Together with CONTACT_FOLDER this gives the path <external files
     * dir>/BackupTest/ContactFolder/<filename> built in getVcardString.
     */
    val BACKUP_APP_FOLDER = "/BackupTest"
    val CONTACT_FOLDER = "/ContactFolder"
    val vfile = "BackupTest.vcf"
    var mFileOutputStream: FileOutputStream? = null
    /**
     * Reset to an empty list at the start of each getVcardString call, then gets one vCard string
     * per contact that is read successfully.
     */
    var vCard: ArrayList<String>? = null
    /**
     * Points at the output .vcf file, not a folder; getVcardString sets it, get and
     * getContactFromHuawei append to it, and uploadContactsToS3 uploads it.
     */
    lateinit var mediaStorageDir: File

    companion object {
        /**
         * onRequestPermissionsResult matches this code to recognise the READ_CONTACTS request.
         */
        val PERMISSIONS_REQUEST_READ_CONTACTS = 100
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_contact)
        // The action bar is hidden because the layout supplies its own back arrow, wired to
        // finish() below.
        if (supportActionBar != null) {
            supportActionBar!!.hide()
        }


        phoneNumber = SharedPreferenceManager(this).getPhoneNumber()
        findViewById<RecyclerView>(R.id.recyclerViewContactActivity).layoutManager = LinearLayoutManager(this)
        findViewById<RecyclerView>(R.id.recyclerViewContactActivity).addItemDecoration(
            DividerItemDecoration(
                findViewById<RecyclerView>(R.id.recyclerViewContactActivity).context,
                DividerItemDecoration.VERTICAL
            )
        )
        findViewById<ImageView>(R.id.imageViewBackArrow).setOnClickListener { finish() }


        // The progress dialog is created on the UI thread first, because the worker thread's error
        // path and the upload callbacks dismiss it through the lateinit field.
        findViewById<Button>(R.id.buttonUpload).setOnClickListener {
            try {
                showUploadDialog()
            } catch (ex: Exception) {
                ex.printStackTrace()
            }

            Thread {
                try {
                    // "test.vcf" is only the local file name; the S3 key always ends in
                    // contact.vcf.
                    getVcardString("test.vcf")
                    Log.d(TAG, "Json is " + json)
                } catch (ex: Exception) {
                    ex.printStackTrace()
                    runOnUiThread { progressDialogUpload.dismiss() }
                }
            }.start()
        }

        // Contacts are read only after the user has accepted the privacy terms once, and the
        // acceptance persists across launches.
        if (SharedPreferenceManager(this).getContactTermsAccepted()) {
            // Contact queries run off the UI thread; loadContacts posts its view changes back
            // through runOnUiThread.
            Thread {
                try {
                    loadContacts()
                } catch (ex: Exception) {
                    ex.printStackTrace()
                }
            }.start()

        } else {
            showContactPrivcayDialog()
        }

        // The credential fetch is asynchronous, so onlyS3StorageService stays uninitialised until
        // this callback runs.
        tokenService = TokenService(this)
        tokenService.getFireBaseToken(object : AmazonCredentialProviderListener {
            override fun onAmazonCredentialProviderReceived(credentialProvider: CognitoCachingCredentialsProvider) {
                Log.d(TAG, "Credential Provider Received " + credentialProvider)
                onlyS3StorageService = OnlyS3StorageService(
                    this@ContactActivity,
                    credentialProvider
                )
            }
        })
        // These run before any runnable that the loading thread posts, because the main thread is
        // still inside onCreate, so they cannot undo the visibility that loadContacts sets later.
        findViewById<TextView>(R.id.textViewNoDataFound).visibility = View.GONE
        findViewById<Button>(R.id.buttonUpload).visibility = View.GONE
        findViewById<TextView>(R.id.textViewPermissionDenied).visibility = View.GONE
    }


    private fun showContactPrivcayDialog() {
        // Called from onCreate on the UI thread, so the block runs at once rather than being
        // queued.
        runOnUiThread {
            val mInflater =
                this@ContactActivity.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater
            val view =
                mInflater.inflate(R.layout.contactprivacypolicydialog, null)
            val buttonAcceptContactsPrivacyPolicyDialog =
                view.findViewById(R.id.buttonAcceptContactPrivacyPolicyDialog) as Button
            // setCancelable(false) stops back presses and outside taps from closing the dialog.
            bottomDialog = BottomDialog.Builder(this)
                .setTitle("Contact Privacy Policy!")
                .setCustomView(view)
                .setCancelable(false)
                .show()
            buttonAcceptContactsPrivacyPolicyDialog.setOnClickListener {
                runOnUiThread {
                    // Stored before loading so that later launches skip this dialog and load
                    // contacts directly.
                    SharedPreferenceManager(this).setContactTermsAccepted(true)
                    bottomDialog.dismiss()

                    Thread {
                        try {
                            loadContacts()
                        } catch (ex: Exception) {
                            ex.printStackTrace()
                        }
                    }.start()
                }

            }
        }
    }

    @Throws(IOException::class)
    private fun getVcardString(filename: String) {
        vCard = ArrayList<String>()
        // This local shadows the field and names the parent folder; mkdir creates one level only,
        // so BackupTest must exist before ContactFolder can be made.
        val mediaStorageDir = File(getExternalFilesDir(null)!!.absolutePath + BACKUP_APP_FOLDER)
        // Create the storage directory if it does not exist
        if (!mediaStorageDir.exists()) {
            mediaStorageDir.mkdir()
        }

        val contactFolder =
            File(getExternalFilesDir(null)!!.absolutePath + BACKUP_APP_FOLDER + CONTACT_FOLDER)
        // Create the storage directory if it does not exist
        if (!contactFolder.exists()) {
            contactFolder.mkdir()
        }

        // From here on the field names the .vcf file itself, which get and getContactFromHuawei
        // append to.
        this.mediaStorageDir = File(
            getExternalFilesDir(null)!!.absolutePath,
            BACKUP_APP_FOLDER + CONTACT_FOLDER + File.separator + filename
        )
        // An earlier upload's file is removed, so the new one holds each contact once.
        this.mediaStorageDir.delete()
        // After the delete this creates an empty file, so the appends below start from zero bytes.
        if (!this.mediaStorageDir.isFile) {
            this.mediaStorageDir.createNewFile()
        }

        // Queries every contact row with all columns; each row supplies a LOOKUP_KEY for its
        // vCard.
        val cursor = contentResolver.query(
            ContactsContract.Contacts.CONTENT_URI,
            null,
            null,
            null,
            null
        )
        // get's Boolean result is ignored; a contact that fails both read paths is simply left out
        // of the file.
        if (cursor!!.moveToFirst()) {
            do {
                this.get(cursor)
            } while (cursor.moveToNext())

            Log.d(TAG, "VC File Developed")
            uploadContactsToS3("")
        }
        // get catches its own exceptions, so the loop finishes and this close is reached unless
        // the query or cursor itself throws.
        cursor.close()
    }


    /**
     * Reads one contact's vCard from CONTENT_VCARD_URI using the row's LOOKUP_KEY, adds it to
     * vCard and appends it to mediaStorageDir, returning true; on any exception it hands the same
     * row to getContactFromHuawei and returns false.
     */
    fun get(cursor: Cursor): Boolean {
        val lookupKey = cursor.getString(cursor.getColumnIndex(ContactsContract.Contacts.LOOKUP_KEY))
        val uri = Uri.withAppendedPath(ContactsContract.Contacts.CONTENT_VCARD_URI, lookupKey)
        val fd: AssetFileDescriptor
        try {
            fd = contentResolver.openAssetFileDescriptor(uri, "r")!!
            var fileInputStream = fd.createInputStream()
            Log.d("BLA BLA", "Len is :: " + fd.declaredLength)

            // The buffer is sized from declaredLength; when that is
            // AssetFileDescriptor.UNKNOWN_LENGTH (-1), creating the array throws and the catch
            // falls back to getContactFromHuawei.
            val buf = ByteArray(fd.declaredLength.toInt())
            fileInputStream.read(buf)
            var vCardText = String(buf)

            vCard!!.add(vCardText)
            // Append mode (true) keeps the contacts already written, and the stream is opened and
            // closed once per contact.
            val fileOutputStream = FileOutputStream(mediaStorageDir, true)
            fileOutputStream.write(vCardText.toByteArray())
            fileOutputStream.close()
            fd.close()
            Log.d(TAG, "Contact Added ")

            return true
        } catch (e: Exception) {
            e.printStackTrace()
            // Gives the same contact a second try through a ParcelFileDescriptor, which reads
            // without depending on a declared length.
            getContactFromHuawei(cursor)

            return false
        }
    }

    /**
     * Second read path for one contact: opens the vCard URI with openFileDescriptor, reads the
     * stream to its end and appends the text to vCard and the file; errors are only printed, so
     * that contact is omitted.
     */
    fun getContactFromHuawei(cursor: Cursor) {
        val lookupKey = cursor.getString(cursor.getColumnIndex(ContactsContract.Contacts.LOOKUP_KEY))
        val uri = Uri.withAppendedPath(ContactsContract.Contacts.CONTENT_VCARD_URI, lookupKey)
        val fd: ParcelFileDescriptor
        try {
            fd = contentResolver.openFileDescriptor(uri, "r")!!
            val fis = fd.getFileDescriptor()
            var fileInputStream = FileInputStream(fis)
            // The stream is read to its end, however much available() reports.
            val buf = fileInputStream.readBytes()
            var vCardText = String(buf)

            vCard!!.add(vCardText)
            val fileOutputStream = FileOutputStream(mediaStorageDir, true)
            fileOutputStream.write(vCardText.toByteArray())
            fileOutputStream.close()
            fd.close()
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    /**
     * Inserts a person through the legacy Contacts.People provider, then adds a mobile number
     * under the returned row's Phones directory.
     */
    private fun addContact(name: String, phone: String) {
        val values = ContentValues()
        values.put(Contacts.People.NUMBER, phone)
        values.put(Contacts.People.TYPE, Contacts.People.TYPE_CUSTOM)
        values.put(Contacts.People.LABEL, name)
        values.put(Contacts.People.NAME, name)

        val uri = contentResolver.insert(Contacts.People.CONTENT_URI, values)

        // Input the contact number
        val numberUri = Uri.withAppendedPath(uri, Contacts.People.Phones.CONTENT_DIRECTORY)
        // The same ContentValues is reused, so it is cleared to keep the person's name and label
        // columns out of the phone-row insert.
        values.clear()
        values.put(Contacts.People.Phones.TYPE, Contacts.People.TYPE_MOBILE)
        values.put(Contacts.People.NUMBER, phone)
        contentResolver.insert(numberUri, values)
    }

    /**
     * Builds and shows a non-cancelable, untitled progress dialog with a transparent background
     * and assigns it to the lateinit field that the upload callbacks dismiss.
     */
    private fun showUploadDialog() {
        progressDialogUpload = Dialog(this)
        progressDialogUpload.requestWindowFeature(Window.FEATURE_NO_TITLE)
        progressDialogUpload.getWindow()!!.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
        progressDialogUpload.setCancelable(false)
        progressDialogUpload.setContentView(R.layout.progressdialogcontactuploadlayout)
        val progressBarUploading =
            progressDialogUpload.findViewById(R.id.progressBarUploading) as ProgressBar
        // Tints the indeterminate spinner with the app's progress colour; SRC_IN keeps the
        // drawable's shape and replaces its colour.
        progressBarUploading.indeterminateDrawable.setColorFilter(
            ContextCompat.getColor(this, R.color.progessDialogColor),
            PorterDuff.Mode.SRC_IN
        )

        progressDialogUpload.show()
    }

    /**
     * Uploads mediaStorageDir to a key fixed per phone number,
     * "<phoneNumber>/Contacts/contact.vcf".
     */
    private fun uploadContactsToS3(json: String) {
        // onlyS3StorageService is lateinit and is set only once the credential callback in
        // onCreate has fired. If upload runs first, this throws, and the upload thread catches it
        // and closes the dialog.
        onlyS3StorageService.uploadFile(
            phoneNumber + "/Contacts/" + "contact" + ".vcf",
            mediaStorageDir,
            object : UploadFileListener {
                // The callbacks switch to the UI thread because they touch dialogs; the DynamoDB
                // update starts before the progress dialog closes and the completion dialog
                // appears.
                override fun onFileUploaded() {
                    Log.d(TAG, "onFileUploaded Called")
                    runOnUiThread {
                        updateDynamoDB()

                        progressDialogUpload.dismiss()
                        showContactUploadCompleteDialog()
                    }

                }

                // Progress is only logged; the dialog's spinner is indeterminate and shows no
                // percentage.
                override fun onProgress(
                    bytesCurrent: Long,
                    bytesTotal: Long,
                    progress: Double
                ) {
                    Log.d(TAG, "onProgress Called")
                }

                // On failure the dialog is closed and the activity stays open, with no message
                // shown to the user.
                override fun onFileError(exception: Exception) {
                    Log.d(TAG, "onFileError Called")
                    runOnUiThread {
                        progressDialogUpload.dismiss()
                    }
                }
            })
    }


    /**
     * Shows a non-cancelable dialog with its circle set to a fixed 100; its OK button both
     * dismisses the dialog and finishes the activity.
     */
    private fun showContactUploadCompleteDialog() {
        var progressDialogUploadComplete = Dialog(this)
        progressDialogUploadComplete.requestWindowFeature(Window.FEATURE_NO_TITLE)
        progressDialogUploadComplete.getWindow()!!
            .setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
        progressDialogUploadComplete.setCancelable(false)
        progressDialogUploadComplete.setContentView(R.layout.progressdialogcontactuploadcompletelayout)


        var circleProgressBarContactUploadCompleteLayout =
            progressDialogUploadComplete.findViewById(R.id.circleProgressBarContactUploadCompleteLayout) as CircleProgressBar
        circleProgressBarContactUploadCompleteLayout.setProgress(100)


        progressDialogUploadComplete.findViewById<Button>(R.id.buttonOkay).setOnClickListener {
            progressDialogUploadComplete.dismiss()
            finish()
        }
        progressDialogUploadComplete.show()
    }

    /**
     * Fetches the total stored size for phoneNumber from S3, then writes a record with the user
     * name, an empty string, that size and the literals "2000 MB" and "1", keyed by phone number.
     */
    private fun updateDynamoDB() {

        var userName = SharedPreferenceManager(this).getUserName()

        onlyS3StorageService.getTotalSpaceByPhoneNumber(
            phoneNumber,
            object : S3TotalSizeListener {
                override fun onSizeReceived(totalSpace: String) {
                    Log.d(TAG, "Total Space is " + totalSpace)
                    DynamoDBService().addData(
                        userName,
                        "",
                        totalSpace,
                        "2000 MB",
                        "1",
                        phoneNumber
                    )

                }
            })
    }

    /**
     * On API 23 and above without READ_CONTACTS, this only requests the permission and returns;
     * loading then continues in onRequestPermissionsResult. Below API 23 the permission is granted
     * at install time, so it loads directly.
     */
    fun loadContacts() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && checkSelfPermission(Manifest.permission.READ_CONTACTS) != PackageManager.PERMISSION_GRANTED) {
            requestPermissions(
                arrayOf(Manifest.permission.READ_CONTACTS),
                PERMISSIONS_REQUEST_READ_CONTACTS
            )
        } else {
            val contacts = getContacts()
            Log.d(TAG, "Contacts is " + contacts)
            Log.d(TAG, "ContactModel is " + contactModelArrayList.size)
            // Passes the same list instance that getContacts filled, so the adapter shows exactly
            // what was just loaded.
            addDatatoAdapter(contactModelArrayList)
            var json = Gson().toJson(contactModelArrayList)
            this.json = json
            Log.d(TAG, "Json is " + json)

            // Exactly one of the no-data text and the upload button is shown, chosen by whether
            // any phone numbers were found.
            runOnUiThread {
                if (contactModelArrayList.size == 0) {
                    findViewById<TextView>(R.id.textViewNoDataFound).visibility = View.VISIBLE
                    findViewById<Button>(R.id.buttonUpload).visibility = View.GONE
                } else {
                    findViewById<TextView>(R.id.textViewNoDataFound).visibility = View.GONE
                    findViewById<Button>(R.id.buttonUpload).visibility = View.VISIBLE
                }

            }
        }
    }

    /**
     * Runs on the UI thread, so here getContacts queries the provider on that thread. An empty
     * grantResults, as from an interrupted request, is treated as a denial.
     */
    override fun onRequestPermissionsResult(
        requestCode: Int,
        permissions: Array<String>,
        grantResults: IntArray
    ) {
        if (requestCode == PERMISSIONS_REQUEST_READ_CONTACTS) {
            if (grantResults.size > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {

                try {
                    val builder = getContacts()
                    runOnUiThread {

                        Log.d(TAG, "Contacts is " + builder)
                        Log.d(TAG, "ContactModel is " + contactModelArrayList.size)
                        addDatatoAdapter(contactModelArrayList)
                        var json = Gson().toJson(contactModelArrayList)
                        this.json = json
                        Log.d(TAG, "Json is " + json)
                        findViewById<Button>(R.id.buttonUpload).visibility = if (contactModelArrayList.size == 0) View.GONE else View.VISIBLE
                        findViewById<TextView>(R.id.textViewNoDataFound).visibility = if (contactModelArrayList.size == 0) View.VISIBLE else View.GONE
                    }

                } catch (ex: Exception) {
                    ex.printStackTrace()
                }

            } else {
                // On denial the loading indicator is hidden and the permission-denied text is
                // shown; the upload button stays hidden from onCreate.
                Toast.makeText(this, "Unable to Read Contacts", Toast.LENGTH_SHORT).show()
                findViewById<AVLoadingIndicatorView>(R.id.avLoadingIndicatorViewContactActivity).visibility = View.GONE
                findViewById<TextView>(R.id.textViewPermissionDenied).visibility = View.VISIBLE

            }
        }
    }

    /**
     * A new adapter is created and attached on each call, and the loading indicator is hidden once
     * the list is in place.
     */
    private fun addDatatoAdapter(_contactModelArrayList: ArrayList<ContactModel>) {
        runOnUiThread {
            /*** Creating Adapter For our reccycler view and populating it with the contacts array list***/
            var contactActivityAdapter = ContactActivityAdapter(
                this,
                _contactModelArrayList,
                object : ContactActivityAdapterListener {
                    override fun onItemClick() {
                        TODO("not implemented")
                    }
                })
            findViewById<RecyclerView>(R.id.recyclerViewContactActivity).adapter = contactActivityAdapter

            findViewById<AVLoadingIndicatorView>(R.id.avLoadingIndicatorViewContactActivity).visibility = View.GONE

        }
    }

    /**
     * Queries all contacts, then for each one with HAS_PHONE_NUMBER > 0 runs a second query for
     * its phone rows; every number adds a "Contact: name, Phone Number: n" line to the builder and
     * a ContactModel to contactModelArrayList. A contact with two numbers therefore adds two lines
     * and two models.
     */
    private fun getContacts(): StringBuilder {
        // Android version is lesser than 6.0 or the permission is already granted.

        val builder = StringBuilder()
        val resolver: ContentResolver = contentResolver;
        val cursor =
            resolver.query(ContactsContract.Contacts.CONTENT_URI, null, null, null, null)

        // moveToNext from the cursor's initial position before the first row visits row 0 first,
        // so no row is skipped.
        if (cursor!!.getCount() > 0) {
            while (cursor.moveToNext()) {
                val id =
                    cursor.getString(cursor.getColumnIndex(ContactsContract.Contacts._ID))
                val name =
                    cursor.getString(cursor.getColumnIndex(ContactsContract.Contacts.DISPLAY_NAME))
                // This local Int shadows the phoneNumber field; it holds HAS_PHONE_NUMBER, which
                // the provider returns as "0" or "1".
                val phoneNumber =
                    (cursor.getString(cursor.getColumnIndex(ContactsContract.Contacts.HAS_PHONE_NUMBER))).toInt()
                if (phoneNumber > 0) {
                    // The contact id is bound through the "=?" selection argument rather than
                    // joined into the SQL string.
                    val cursorPhone = contentResolver.query(
                        ContactsContract.CommonDataKinds.Phone.CONTENT_URI,
                        null,
                        ContactsContract.CommonDataKinds.Phone.CONTACT_ID + "=?",
                        arrayOf(id),
                        null
                    )

                    if (cursorPhone!!.getCount() > 0) {
                        while (cursorPhone.moveToNext()) {
                            val phoneNumValue =
                                cursorPhone.getString(cursorPhone.getColumnIndex(ContactsContract.CommonDataKinds.Phone.NUMBER))
                            builder.append("Contact: ").append(name).append(", Phone Number: ")
                                .append(phoneNumValue).append("\n\n")
                            Log.d("PhoneNumber is ", phoneNumValue)

                            try {
                                contactModelArrayList.add(ContactModel(name, phoneNumValue))

                            } catch (ex: Exception) {
                                ex.printStackTrace()

                            }
                        }
                    }
                    // Each per-contact phone cursor is closed inside the loop, so only one is open
                    // at a time.
                    cursorPhone.close()
                }
            }
        }
        cursor.close()
        return builder
    }

}
