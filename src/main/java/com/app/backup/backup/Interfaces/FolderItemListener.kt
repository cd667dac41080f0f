/*
 * Callbacks for a listing of stored items. The result arrives as an Amplify list result, a list of
 * storage items or S3 object summaries, or as not found.
 */
package com.app.backup.backup.Interfaces

import com.amazonaws.services.s3.model.S3ObjectSummary
import com.amplifyframework.storage.StorageItem
import com.amplifyframework.storage.result.StorageListResult

interface FolderItemListener {
    fun totalItems(result: StorageListResult)
    fun totalItemsArrayList(result: ArrayList<StorageItem>)
    fun totalItemsArrayListS3ObjectSummary(result: ArrayList<S3ObjectSummary>)
    fun onItemNotFound()
}
