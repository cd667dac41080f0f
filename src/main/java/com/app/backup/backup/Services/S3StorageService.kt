/*
 * Reads a user's backup listing from cloud storage through Amplify and turns it into either
 * per-category counts or per-folder item lists, delivered asynchronously to listeners. Keys are
 * treated as slash-separated paths whose second segment names the category and whose third names
 * the file. An empty third segment marks a folder entry and is skipped wherever keys are read.
 * getAllData fills the shared backupActivityModels list through getDataFromS3, which appends to
 * it, so the list holds a result only after the success callback has run.
 */
package com.app.backup.backup.Services

import android.os.Environment
import android.util.Log

import com.amplifyframework.core.Amplify
import com.amplifyframework.storage.StorageItem
import com.amplifyframework.storage.result.StorageListResult
import com.app.backup.backup.Interfaces.FolderItemListener
import com.app.backup.backup.Interfaces.S3AllDataListener
import com.app.backup.backup.Models.BackupActivityModel

import java.io.File

class S3StorageService {
    var TAG = "S3StorageService"
    /**
     * Filled in category order by getDataFromS3. It is replaced rather than cleared at the start
     * of each successful listing, so a list handed to an earlier listener keeps its contents.
     */
    internal var backupActivityModels = ArrayList<BackupActivityModel>()
    /**
     * Lists everything under the phone-number prefix once and then counts it seven times, once per
     * category. The listener receives seven models in the order of the calls below, with a count
     * of zero for any category that has no files.
     */
    fun getAllData(phoneNumber: String,s3AllDataListener: S3AllDataListener) {
        Amplify.Storage.list(
            "$phoneNumber/",
            { result ->
                Log.d(TAG, "Total Items are " + result.items.size)
                // Each listing counts into a new list, so a later call does not add to this one.
                backupActivityModels = ArrayList()
                getDataFromS3(result,"Photos")
                getDataFromS3(result,"Videos")
                getDataFromS3(result,"Documents")
                getDataFromS3(result,"BackupApps")
                getDataFromS3(result,"Audio")
                getDataFromS3(result,"Contacts")
                getDataFromS3(result,"WhatsappBackup")
                s3AllDataListener.onDataReceived(backupActivityModels)
            },
            { error -> Log.e(TAG, "List failure", error)
                s3AllDataListener.onDataError(error)
            }
        )

    }

    /**
     * Logs the name and count of each model currently in the shared list.
     */
    private fun getAllItems() {
        for(i in backupActivityModels.indices)
        {
            Log.d(TAG,"Name is "+backupActivityModels[i].name)
            Log.d(TAG,"Total Items is "+backupActivityModels[i].totalItems)
        }
    }
    // Counts the non-empty items whose second key segment contains the given type
    private fun getDataFromS3(totalItems: StorageListResult,type:String) {
        var count = 0

        for (item in totalItems.items) {
            Log.d(TAG, "Item: " + item.key)
            Log.d(TAG, "Item: " + item.size)
            // For example, 123/Photos/a.jpg splits to [123, Photos, a.jpg] and counts toward
            // Photos, while 123/Photos/ ends in an empty segment and is skipped. Each key needs at
            // least three segments for the indexing below.
            val fullKeyArray = item.key.toString().split("/").toTypedArray()
            Log.d(TAG, "FullKeyArray " + fullKeyArray.size)
            val phoneNumber = fullKeyArray[1]
            val folderName = fullKeyArray[2]
            if(folderName.isNullOrEmpty())
            {
                Log.d(TAG,"Empty Found")
                continue
            }
            else
            {
                // Uses contains rather than equality, so a segment counts for every type that
                // appears inside it as a substring.
                if (phoneNumber.contains(type)) {
                    count++
                }
            }

        }
        // Appended even when count is zero, so each call adds exactly one model.
        val backupActivityModel = BackupActivityModel(type,count)
        backupActivityModels.add(backupActivityModel)

    }
    /**
     * Lists keys under phoneNumber/name and hands the non-folder entries to the listener. The
     * listener is called with the list even when it is empty. A failed listing calls
     * onItemNotFound instead.
     */
    fun downloadFolderFromS3(phoneNumber: String, name:String,folderItemListener: FolderItemListener) {
        val totalItemsArrayList=ArrayList<StorageItem>()
        Amplify.Storage.list(
            "$phoneNumber/$name",
            { result ->
                for (item in result.items) {
                    Log.d(TAG, "Item: " + item.key)

                    val fullKeyArray = item.key.toString().split("/").toTypedArray()
                    Log.d(TAG, "FullKeyArray " + fullKeyArray.size)
                    val folderName = fullKeyArray[2]
                    if(folderName.isNullOrEmpty())
                    {
                        Log.d(TAG,"Empty Found")
                        continue
                    }
                    else
                    {
                        totalItemsArrayList.add(item)

                    }

                }
                folderItemListener.totalItemsArrayList(totalItemsArrayList)

            },
            { error -> Log.d(TAG, "List failure", error)
                folderItemListener.onItemNotFound()
            }
        )
    }

    private fun downloadFileFromS3(phoneNumber: String, key: String) {
        val fullKeyArray = key.toString().split("/").toTypedArray()
        Log.d(TAG, "FullKeyArray " + fullKeyArray.size)

        val dir = File(Environment.getExternalStorageDirectory(), "BackupAppData")
        if (!dir.exists()) {
            dir.mkdirs()
        }

        // The category folder has to exist before the download writes the file into it.
        val dir1 = File(Environment.getExternalStorageDirectory(), "BackupAppData/"+fullKeyArray[1]+"/")
        if (!dir1.exists()) {
            dir1.mkdirs()
        }



        val newFile =
            File(Environment.getExternalStorageDirectory(), "BackupAppData/"+fullKeyArray[1]+"/" + fullKeyArray[2])

        Amplify.Storage.downloadFile(
            phoneNumber + "/" + fullKeyArray[1] + "/" + fullKeyArray[2], File(newFile.toString()),
            { result -> Log.d(TAG, "Successfully downloaded: " + result.file.name) },
            { error -> Log.d(TAG, "Download Failure", error) }
        )

    }
}
