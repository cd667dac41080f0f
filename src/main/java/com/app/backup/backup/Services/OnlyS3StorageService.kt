/*
 * Moves backup files between the device and one S3 bucket and reports what is stored there, using
 * an S3 client and a TransferUtility that share the same credentials and region. Uploads and
 * downloads go through TransferUtility and report to listener objects the caller passes in. Keys
 * sit under "public/" for full files and under "resized-public/" for thumbnails. Listing,
 * deleting, counting and sizing each start a new plain thread and call the caller's listener from
 * that thread. Per-folder counts go into a member list that each count request replaces under a
 * lock before filling it.
 */
package com.app.backup.backup.Services

import android.content.Context
import android.util.Log
import com.amazonaws.auth.CognitoCachingCredentialsProvider
import com.amazonaws.mobileconnectors.s3.transferutility.TransferListener
import com.amazonaws.mobileconnectors.s3.transferutility.TransferState
import com.amazonaws.mobileconnectors.s3.transferutility.TransferUtility
import com.amazonaws.regions.Region
import com.amazonaws.regions.Regions
import com.amazonaws.services.s3.AmazonS3Client
import com.amazonaws.services.s3.model.ObjectListing
import com.amazonaws.services.s3.model.S3ObjectSummary
import com.app.backup.backup.Constants
import com.app.backup.backup.Interfaces.DownloadFileListener
import com.app.backup.backup.Interfaces.FolderItemListener
import com.app.backup.backup.Interfaces.ProfileImageDownloadListener
import com.app.backup.backup.Interfaces.ProfileImageUploadListener
import com.app.backup.backup.Interfaces.S3AllDataListener
import com.app.backup.backup.Interfaces.S3TotalSizeListener
import com.app.backup.backup.Interfaces.UploadFileListener
import com.app.backup.backup.Models.BackupActivityModel
import java.io.File

/**
 * context is kept for building TransferUtility and for the profile image path under filesDir.
 */
class OnlyS3StorageService(var context: Context, credentialsProvider: CognitoCachingCredentialsProvider?) {


    /**
     * Used directly for listing and deleting. Those calls block on the network, so each runs on
     * its own thread.
     */
    private val sS3Client: AmazonS3Client
    /**
     * Built with BUCKET_NAME as its default bucket, so its upload and download calls name only a
     * key.
     */
    private val transferUtility: TransferUtility
    var TAG: String? = "S3StorageService"



    /**
     * Holds the per-folder results of the latest getAllDataByPhoneNumber call; getDataFromS3
     * appends one model per folder to it.
     */
    internal var backupActivityModels: ArrayList<BackupActivityModel> =
        ArrayList<BackupActivityModel>()


    init {
        sS3Client = AmazonS3Client(credentialsProvider)

        // Set on the client that TransferUtility is then built on, so direct requests and
        // transfers both go to US East 1.
        sS3Client.setRegion(Region.getRegion(Regions.US_EAST_1))
        transferUtility = TransferUtility.builder()
            .context(context)
            .s3Client(sS3Client)
            .defaultBucket(Constants.BUCKET_NAME)
            .build()
    }

    /** Method to upload the file to S3 */
    fun uploadFile(imagePath: String?, imageName: File?, uploadFileListener: UploadFileListener) {
        // A null file throws here, on the caller's thread, before any transfer starts.
        Log.d(TAG, "File Path is "+imageName!!.name)

        // The object key is "public/" plus imagePath, e.g. "555/Photos/a.jpg" becomes
        // "public/555/Photos/a.jpg"; the local file supplies only the bytes.
        transferUtility.upload("public/" + imagePath, imageName).setTransferListener(object : TransferListener {

            override fun onStateChanged(id: Int, state: TransferState) {
                Log.d(TAG, "onStateChanged " +state)

                // In this callback only COMPLETED reaches the listener; every other state is just
                // logged.
                if (TransferState.COMPLETED == state) {
                    Log.d(TAG, "onStateChanged COMPLETED " +state)

                    uploadFileListener.onFileUploaded()
                }
            }

            override fun onProgressChanged(id: Int, current: Long, total: Long) {
                // Percent of bytes moved, e.g. 512 of 2048 gives 25.0. The next log line shows the
                // same value cut down to an int.
                val done = current.toFloat() / total.toFloat() * 100.0f //As a percentage
                Log.d(TAG, "onProgressChanged " +done)
                Log.d(TAG, "onProgressChanged " +done.toInt())

                // The arguments go total first, then current, then the percent.
                uploadFileListener.onProgress(total, current, done.toDouble())
            }

            override fun onError(id: Int, ex: Exception) {
                Log.d(TAG, "onError " +id)
                Log.d(TAG, "onError " +ex.message)
                // Transfer failures arrive asynchronously, so they are handed to the listener
                // instead of being thrown to the caller.
                uploadFileListener.onFileError(ex)
            }

        })
    }

    fun downloadFile(key: String, fileName : String, fullFileName: File,isThumnail : Boolean, downloadFileListener: DownloadFileListener) {
        Log.d(TAG, "Key is "+key)
        // Thumbnails use a parallel "resized-public/" tree with the same relative key, so the flag
        // only swaps the prefix.
        var fullKey = if (isThumnail) "resized-public/" else "public/"
        transferUtility.download(fullKey + key, File(fullFileName.toString())).setTransferListener(object :
            TransferListener {

            override fun onStateChanged(id: Int, state: TransferState) {
                Log.d(TAG, "onStateChanged " +state)

                if (TransferState.COMPLETED == state) {
                    Log.d(TAG, "onStateChanged COMPLETED " +state)

                    // The listener gets back the caller's own name and file, so it can tell which
                    // of several downloads finished.
                    downloadFileListener.onFileDownloaded(fileName,fullFileName)
                }
            }

            override fun onProgressChanged(id: Int, current: Long, total: Long) {
                val done = current.toFloat() / total.toFloat() * 100.0f //As a percentage
                Log.d(TAG, "onProgressChanged " +done)
                Log.d(TAG, "onProgressChanged " +done.toInt())

                downloadFileListener.onProgress(total, current, done.toDouble())
            }

            override fun onError(id: Int, ex: Exception) {
                Log.d(TAG, "onError " +id)
                Log.d(TAG, "onError " +ex.message)
                downloadFileListener.onError(ex)

            }

        })
    }

    fun deleteFile(key: String) {
        // The method returns before the delete finishes. A failure is only printed, and no result
        // is reported.
        Thread {
            try {
                sS3Client.deleteObject(Constants.BUCKET_NAME, "public/" + key)
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }.start()
    }


    fun deleteThumnailFile(key: String) {
        Log.d(TAG, "Key is "+key)
        // The key must contain a dot. Without one, lastIndexOf gives -1 and substring throws here,
        // on the caller's thread.
        Log.d(TAG, "File Extension is "+key.substring(key.lastIndexOf(".")))
        Log.d(TAG, "File is "+key.substring(0, key.lastIndexOf(".")))
        // Both the original extension and a .png variant are removed, e.g. "555/Photos/a.jpg"
        // deletes "resized-public/555/Photos/a.jpg" and "resized-public/555/Photos/a.png".
        val newKey = key.substring(0, key.lastIndexOf(".")) +
                ".png"
        Log.d(TAG, "NewKey is "+newKey)
        Thread {
            try {
                sS3Client.deleteObject(Constants.BUCKET_NAME, "resized-public/" + key)
                // Both deletes share one try, so if the first throws, the second is skipped.
                sS3Client.deleteObject(Constants.BUCKET_NAME, "resized-public/" + newKey)
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }.start()
    }

    fun uploadImage(imagePath: String?, imageName: String) {
        /** Create a file to upload or download  */
        val imageFile = File(imagePath)
        Log.d(TAG, "File Path is "+imageFile.name)

        val key = imageName
        // Unlike uploadFile, the key is imageName as given, with no "public/" prefix.
        transferUtility.upload(key, imageFile).setTransferListener(object : TransferListener {

            override fun onStateChanged(id: Int, state: TransferState) {
                Log.d(TAG, "onStateChanged " +state)

                if (TransferState.COMPLETED == state) {
                    Log.d(TAG, "onStateChanged COMPLETED " +state)
                    // On completion, imageName is handed on to getFileURL; this method gives the
                    // caller no callback.
                    getFileURL(imageName)
                }
            }

            override fun onProgressChanged(id: Int, current: Long, total: Long) {
                val done = current.toFloat() / total.toFloat() * 100.0f //As a percentage
                Log.d(TAG, "onProgressChanged " +done)
                Log.d(TAG, "onProgressChanged " +done.toInt())
            }

            override fun onError(id: Int, ex: Exception) {
                Log.d(TAG, "onError " +id)
                Log.d(TAG, "onError " +ex.message)

            }

        })
    }

    fun downloadImage(imageKey: String?, saveImagePath: File?) {
        // Key and target pass through unchanged. There is no listener parameter, so completion and
        // errors are only logged.
        transferUtility.download(imageKey, saveImagePath).setTransferListener(object :
            TransferListener {

            override fun onStateChanged(id: Int, state: TransferState) {
                Log.d(TAG, "onStateChanged " +state)

                if (TransferState.COMPLETED == state) {
                    Log.d(TAG, "onStateChanged COMPLETED " +state)
                }
            }

            override fun onProgressChanged(id: Int, current: Long, total: Long) {
                val done = current.toFloat() / total.toFloat() * 100.0f //As a percentage
                Log.d(TAG, "onProgressChanged " +done)
                Log.d(TAG, "onProgressChanged " +done.toInt())
            }

            override fun onError(id: Int, ex: Exception) {
                Log.d(TAG, "onError " +id)
                Log.d(TAG, "onError " +ex.message)
            }

        })
    }


    fun getFiles() {
        Thread {
            try {
                // Lists from the bucket root with no prefix, and the listing is only logged.
                val s3FilesList: ObjectListing = sS3Client.listObjects(Constants.BUCKET_NAME)
                Log.d(TAG, "List is "+s3FilesList)

            } catch (e: Exception) {
                e.printStackTrace()
            }
        }.start()
    }

    fun downloadThumnailsFolderFromS3(phoneNumber: String,name: String, folderItemListener: FolderItemListener) {

        var fullKey = ""
        fullKey = "resized-public"
        Thread {
            try {

                val finalS3ObjectSummary: ArrayList<S3ObjectSummary> = ArrayList<S3ObjectSummary>()


                // With no trailing slash, the prefix also matches sibling folders whose names
                // start with name, e.g. "Photos" also lists "PhotosOld".
                val fullName = "$fullKey/$phoneNumber/$name"

                Log.d(TAG, "Key is "+fullName)
                val s3FilesList: ObjectListing = sS3Client.listObjects(Constants.BUCKET_NAME,
                    fullName)
                Log.d(TAG, "List is "+s3FilesList)

                for (item in s3FilesList.getObjectSummaries()) {
                    Log.d(TAG, "Item: " + item.key)

                  // Index 2 is the folder and index 3 the item name. A key with fewer than four
                  // segments throws here, and the catch below ends the whole scan as not found.
                  val fullKeyArray =item.key.toString().split("/").toTypedArray()
                    Log.d(TAG, "FullKeyArray " +fullKeyArray.size)
                    val itemName: String = fullKeyArray[3]
                    // Keys ending with "/" are folder markers, not files
                    if (itemName == null || itemName.isEmpty()) {
                        Log.d(TAG, "Empty Found")
                    } else {
                        finalS3ObjectSummary.add(item)
                    }

                }

                // An empty result is reported as not found rather than as an empty list. That
                // includes a listing in which every key was a folder marker.
                if(finalS3ObjectSummary.isEmpty()){
                    folderItemListener.onItemNotFound()
                }
                else{
                    folderItemListener.totalItemsArrayListS3ObjectSummary(finalS3ObjectSummary)
                }



            } catch (e: Exception) {
                e.printStackTrace()
                // Any failure, whether from the network or from the key split above, ends as the
                // same not-found callback.
                folderItemListener.onItemNotFound()
            }


        }.start()
    }

    /**
     * Works like downloadThumnailsFolderFromS3 but under "public", so it returns the full-size
     * objects of phoneNumber/name.
     */
    fun downloadFolderFromS3(phoneNumber: String,name: String, folderItemListener: FolderItemListener) {

        var fullKey = ""
        fullKey = "public"
        Thread {
            try {

                val finalS3ObjectSummary: ArrayList<S3ObjectSummary> = ArrayList<S3ObjectSummary>()


                val fullName = "$fullKey/$phoneNumber/$name"

                Log.d(TAG, "Key is "+fullName)
                val s3FilesList: ObjectListing = sS3Client.listObjects(Constants.BUCKET_NAME,
                    fullName)
                Log.d(TAG, "List is "+s3FilesList)

                for (item in s3FilesList.getObjectSummaries()) {
                    Log.d(TAG, "Item: " + item.key)

                    val fullKeyArray =item.key.toString().split("/").toTypedArray()
                    Log.d(TAG, "FullKeyArray " +fullKeyArray.size)
                    // Key "public/555/Photos/a.jpg" gives item "a.jpg" and is kept.
                    // "public/555/Photos/" gives "" and is skipped. A key with only three segments
                    // throws into the catch below.
                    val itemName: String = fullKeyArray[3]
                    if (itemName == null || itemName.isEmpty()) {
                        Log.d(TAG, "Empty Found")
                    } else {
                        finalS3ObjectSummary.add(item)
                    }
                }

                if(finalS3ObjectSummary.isEmpty()){
                    folderItemListener.onItemNotFound()
                }
                else{
                    folderItemListener.totalItemsArrayListS3ObjectSummary(finalS3ObjectSummary)
                }



            } catch (e: Exception) {
                e.printStackTrace()
                folderItemListener.onItemNotFound()
            }


        }.start()
    }

    fun getAllDataByPhoneNumber(phoneNumber: String,s3AllDataListener: S3AllDataListener) {
        var totalItems = 0
        Thread {
            try {

                // The trailing slash keeps the listing to this phone number's own folder, not
                // others that share its leading digits.
                val fullName = "public/$phoneNumber/"

                val s3FilesList: ObjectListing = sS3Client.listObjects(Constants.BUCKET_NAME,
                    fullName)
                Log.d(TAG, "List is "+s3FilesList)
                // Counts are taken over the merged pages, so they cover the whole prefix and not
                // just the first listing.
                val objectSummaries = allPages(s3FilesList)
                totalItems = objectSummaries.size
                Log.d(TAG, "Total Items are "+totalItems)
                // Each call counts into a list of its own, so calls never add to each other's.
                synchronized(this) {
                    backupActivityModels = ArrayList<BackupActivityModel>()
                    // The order of these calls fixes the order of models in the result: Photos,
                    // Videos, Documents, BackupApps, Audio, Contacts, WhatsappBackup.
                    getDataFromS3(objectSummaries,"Photos")
                    getDataFromS3(objectSummaries,"Videos")
                    getDataFromS3(objectSummaries,"Documents")
                    getDataFromS3(objectSummaries,"BackupApps")
                    getDataFromS3(objectSummaries,"Audio")
                    getDataFromS3(objectSummaries,"Contacts")
                    getDataFromS3(objectSummaries,"WhatsappBackup")

                    // The listener gets this list object itself and is called inside the lock, on
                    // the background thread. The next call assigns a new list rather than clearing
                    // this one, so this class does not change a delivered list later.
                    s3AllDataListener.onDataReceived(backupActivityModels)
                }
            } catch (e: Exception) {
                e.printStackTrace()
                // A key with fewer than four segments makes getDataFromS3 throw. That lands here,
                // and no counts are delivered.
                s3AllDataListener.onDataError(e)
            }


        }.start()
    }

    /**
     * Counts non-marker objects whose third key segment contains requiredFolderName. Example:
     * given "public/555/Photos/a.jpg", "public/555/Photos/" and "public/555/Videos/v.mp4", Photos
     * gets 1 and Videos gets 1; the marker adds nothing.
     */
    private fun getDataFromS3(
        s3FilesList: List<S3ObjectSummary>,
        requiredFolderName : String
    ) {
        var folderTotalItems = 0

        for (item in s3FilesList) {
            Log.d(TAG, "Item: " + item.key)
            Log.d(TAG, "Item: " + item.size)
            val fullKeyArray =item.key.toString().split("/").toTypedArray()
            Log.d(TAG, "FullKeyArray " +fullKeyArray.size)
            val folderName = fullKeyArray[2]
            val subItemName: String = fullKeyArray[3]
            if (subItemName == null || subItemName.isEmpty()) {
                Log.d(TAG, "Empty Found")
            }
            else{
                // This is contains, not equals, so a folder named "OldPhotos" also counts toward
                // Photos.
                if(folderName.contains(requiredFolderName)) {
                    folderTotalItems+=1
                }
            }
        }
        // One model is always added, even when the count is 0. It goes onto the member list that
        // getAllDataByPhoneNumber has just made for this call.
        backupActivityModels.add(BackupActivityModel(
            requiredFolderName,
            folderTotalItems))

    }

    /** The summaries of a listing and of every page after it: S3 returns at most 1000 a page. */
    private fun allPages(firstPage: ObjectListing): List<S3ObjectSummary> {
        // Copies the first page's summaries into a list this method owns, so later pages can be
        // appended to it.
        val objectSummaries = ArrayList(firstPage.objectSummaries)
        var page = firstPage
        // isTruncated stays true while more pages remain. Each listNextBatchOfObjects call fetches
        // the page after the one it is given.
        while (page.isTruncated) {
            page = sS3Client.listNextBatchOfObjects(page)
            objectSummaries.addAll(page.objectSummaries)
        }
        return objectSummaries
    }

    /**
     * Adds up the byte sizes of every object under public/<phoneNumber>/, across all pages, and
     * reports one string formatted by FileService.
     */
    fun getTotalSpaceByPhoneNumber(phoneNumber: String,s3TotalSizeListener: S3TotalSizeListener) {
        Thread {
            try {

                val fullName = "public/$phoneNumber/"

                val s3FilesList: ObjectListing = sS3Client.listObjects(Constants.BUCKET_NAME,
                    fullName)
                Log.d(TAG, "List is "+s3FilesList)

                var totalItems = 0
                var allFolderSize =0L
                var subItems: Int = 0
                val objectSummaries = allPages(s3FilesList)

                totalItems = objectSummaries.size
                Log.d(TAG, "Total Items are "+totalItems)

                // No objects gives the fixed "0 KB" without calling FileService.
                if (totalItems == 0) {
                    Log.d(TAG, "Item Not Found")
                    s3TotalSizeListener.onSizeReceived("0 KB")

                } else {


                    for (item in objectSummaries) {
                        Log.d(TAG, "Item: " + item.key)
                        Log.d(TAG, "Item: " + item.size)

                        // Every object is summed, folder markers included.
                        allFolderSize +=item.size

                        Log.d(TAG, "Total Size is $allFolderSize")
                        Log.d(TAG, "Total Size is ${FileService().getFileSize(allFolderSize)}")


                        subItems += 1

                        // subItems reaches totalItems only on the last object, so the listener is
                        // called once with the full total. For example, sizes 1024 and 2048 report
                        // FileService's text for 3072.
                        if (subItems ==totalItems) {
                            Log.d(TAG, "All Items Done")
                            Log.d(TAG, "Total Size is ${FileService().getFileSize(allFolderSize)}")
                            s3TotalSizeListener.onSizeReceived(FileService().getFileSize(allFolderSize))

                        }
                    }
                }
            } catch (e: Exception) {
                // Failures are only printed; the listener gets no callback in this case.
                e.printStackTrace()
            }


        }.start()
    }

    fun uploadProfileImage(phoneNumber: String,profileImageFile: File?,profileImageUploadListener: ProfileImageUploadListener) {
        // A null file throws here, before the try below, so it does not turn into onImageError.
        Log.d(TAG, "File Path is "+profileImageFile!!.name)

        try {


            // The key is fixed per phone number, so each upload replaces the previous picture at
            // "public/<phoneNumber>/UserProfilePic/UserName".
            transferUtility.upload("public/" + phoneNumber+"/UserProfilePic/UserName", profileImageFile).setTransferListener(object : TransferListener {

                override fun onStateChanged(id: Int, state: TransferState) {
                    Log.d(TAG, "onStateChanged " +state)

                    if (TransferState.COMPLETED == state) {
                        Log.d(TAG, "onStateChanged COMPLETED " +state)

                        profileImageUploadListener.onImageUploaded()
                    }
                }

                override fun onProgressChanged(id: Int, current: Long, total: Long) {
                    val done = current.toFloat() / total.toFloat() * 100.0f //As a percentage
                    Log.d(TAG, "onProgressChanged " +done)
                    Log.d(TAG, "onProgressChanged " +done.toInt())
                }

                override fun onError(id: Int, ex: Exception) {
                    Log.d(TAG, "onError " +id)
                    Log.d(TAG, "onError " +ex.message)
                    profileImageUploadListener.onImageError(ex)

                }

            })
        }
        catch (e : Exception){
            e.printStackTrace()
            // This catch covers exceptions thrown while starting the transfer. Failures during the
            // transfer arrive through onError above.
            profileImageUploadListener.onImageError(e)

        }
    }

    fun getProfileImage(phoneNumber: String,profileImageDownloadListener: ProfileImageDownloadListener) {
        // Reads the same fixed key that uploadProfileImage writes, into userProfile1.jpg under the
        // app's files directory, so every call targets the same local file.
        transferUtility.download("public/" + phoneNumber+"/UserProfilePic/UserName", File(context.filesDir.toString() + "/userProfile1.jpg")).setTransferListener(object :
            TransferListener {

            override fun onStateChanged(id: Int, state: TransferState) {
                Log.d(TAG, "onStateChanged " +state)

                if (TransferState.COMPLETED == state) {
                    Log.d(TAG, "onStateChanged COMPLETED " +state)

                    // No file is passed back; the caller reads the picture from that fixed path.
                    profileImageDownloadListener.onImageDownloaded()
                }
            }

            override fun onProgressChanged(id: Int, current: Long, total: Long) {
                val done = current.toFloat() / total.toFloat() * 100.0f //As a percentage
                Log.d(TAG, "onProgressChanged " +done)
                Log.d(TAG, "onProgressChanged " +done.toInt())
            }

            override fun onError(id: Int, ex: Exception) {
                Log.d(TAG, "onError " +id)
                Log.d(TAG, "onError " +ex.message)
                profileImageDownloadListener.onImageError(ex)

            }

        })
    }

    private fun getFileURL(imageName: String) {
    }
}
