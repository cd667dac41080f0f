// Stand-in for Amplify's S3 storage plugin (see README, "Stand-ins").
package com.amplifyframework.storage.s3

import android.content.Context
import com.amazonaws.mobile.client.AWSMobileClient
import com.amazonaws.mobileconnectors.s3.transferutility.TransferListener
import com.amazonaws.mobileconnectors.s3.transferutility.TransferObserver
import com.amazonaws.mobileconnectors.s3.transferutility.TransferState
import com.amazonaws.mobileconnectors.s3.transferutility.TransferUtility
import com.amazonaws.regions.Region
import com.amazonaws.services.s3.AmazonS3Client
import com.amazonaws.services.s3.model.ListObjectsV2Request
import com.amplifyframework.core.Consumer
import com.amplifyframework.storage.StorageException
import com.amplifyframework.storage.StorageItem
import com.amplifyframework.storage.StoragePlugin
import com.amplifyframework.storage.operation.StorageDownloadFileOperation
import com.amplifyframework.storage.operation.StorageGetUrlOperation
import com.amplifyframework.storage.operation.StorageListOperation
import com.amplifyframework.storage.operation.StorageRemoveOperation
import com.amplifyframework.storage.operation.StorageUploadFileOperation
import com.amplifyframework.storage.operation.StorageUploadInputStreamOperation
import com.amplifyframework.storage.options.StorageDownloadFileOptions
import com.amplifyframework.storage.options.StorageGetUrlOptions
import com.amplifyframework.storage.options.StorageListOptions
import com.amplifyframework.storage.options.StorageRemoveOptions
import com.amplifyframework.storage.options.StorageUploadFileOptions
import com.amplifyframework.storage.options.StorageUploadInputStreamOptions
import com.amplifyframework.storage.result.StorageDownloadFileResult
import com.amplifyframework.storage.result.StorageGetUrlResult
import com.amplifyframework.storage.result.StorageListResult
import com.amplifyframework.storage.result.StorageRemoveResult
import com.amplifyframework.storage.result.StorageTransferProgress
import com.amplifyframework.storage.result.StorageUploadFileResult
import com.amplifyframework.storage.result.StorageUploadInputStreamResult
import org.json.JSONObject
import java.io.File
import java.io.InputStream

/**
 * Stand-in for Amplify's S3 storage plugin (aws-storage-s3), which no registry here serves. It
 * works on the real AWS SDK: an AmazonS3Client for the configured bucket and region, signed with
 * the Amplify Auth credentials, and a TransferUtility for uploads and downloads. Keys are stored
 * under "public/" and reported without it. Only the calls the app makes are supported.
 */
class AWSS3StoragePlugin : StoragePlugin<AmazonS3Client>() {
    private lateinit var client: AmazonS3Client
    private lateinit var transferUtility: TransferUtility
    private lateinit var bucket: String

    override fun getPluginKey() = "awsS3StoragePlugin"

    override fun configure(pluginConfiguration: JSONObject, context: Context) {
        bucket = pluginConfiguration.getString("bucket")
        client = AmazonS3Client(AWSMobileClient.getInstance(), Region.getRegion(pluginConfiguration.getString("region")))
        transferUtility = TransferUtility.builder().context(context).s3Client(client).defaultBucket(bucket).build()
    }

    override fun getEscapeHatch() = client

    /**
     * The version is fixed in this stub, whereas Amplify reports its own library version.
     */
    override fun getVersion() = "1.0"

    /**
     * The options are ignored and every key goes under public/. Amplify instead picks the public,
     * protected or private prefix from the options' access level.
     */
    override fun uploadFile(
        key: String, local: File, options: StorageUploadFileOptions,
        onProgress: Consumer<StorageTransferProgress>, onSuccess: Consumer<StorageUploadFileResult>,
        onError: Consumer<StorageException>
    ): StorageUploadFileOperation<*> {
        val observer = transferUtility.upload(PREFIX + key, local)
        observe(observer, onProgress, { onSuccess.accept(StorageUploadFileResult.fromKey(key)) }, onError)
        return object : StorageUploadFileOperation<String>(key) {
            override fun start() {}
            override fun pause() { transferUtility.pause(observer.id) }
            override fun resume() { transferUtility.resume(observer.id) }
            override fun cancel() { transferUtility.cancel(observer.id) }
        }
    }

    override fun uploadFile(
        key: String, local: File, options: StorageUploadFileOptions,
        onSuccess: Consumer<StorageUploadFileResult>, onError: Consumer<StorageException>
    ) = uploadFile(key, local, options, {}, onSuccess, onError)

    override fun uploadFile(
        key: String, local: File, onSuccess: Consumer<StorageUploadFileResult>, onError: Consumer<StorageException>
    ) = uploadFile(key, local, StorageUploadFileOptions.defaultInstance(), onSuccess, onError)

    override fun downloadFile(
        key: String, local: File, options: StorageDownloadFileOptions,
        onProgress: Consumer<StorageTransferProgress>, onSuccess: Consumer<StorageDownloadFileResult>,
        onError: Consumer<StorageException>
    ): StorageDownloadFileOperation<*> {
        val observer = transferUtility.download(PREFIX + key, local)
        observe(observer, onProgress, { onSuccess.accept(StorageDownloadFileResult.fromFile(local)) }, onError)
        return object : StorageDownloadFileOperation<String>(key) {
            override fun start() {}
            override fun pause() { transferUtility.pause(observer.id) }
            override fun resume() { transferUtility.resume(observer.id) }
            override fun cancel() { transferUtility.cancel(observer.id) }
        }
    }

    override fun downloadFile(
        key: String, local: File, options: StorageDownloadFileOptions,
        onSuccess: Consumer<StorageDownloadFileResult>, onError: Consumer<StorageException>
    ) = downloadFile(key, local, options, {}, onSuccess, onError)

    override fun downloadFile(
        key: String, local: File, onSuccess: Consumer<StorageDownloadFileResult>, onError: Consumer<StorageException>
    ) = downloadFile(key, local, StorageDownloadFileOptions.defaultInstance(), onSuccess, onError)

    override fun list(
        path: String, options: StorageListOptions, onSuccess: Consumer<StorageListResult>, onError: Consumer<StorageException>
    ): StorageListOperation<*> {
        // The list options are ignored here too, so only public/ plus the path is searched,
        // whatever access level is asked for.
        inBackground(onError) {
            val items = ArrayList<StorageItem>()
            val request = ListObjectsV2Request().withBucketName(bucket).withPrefix(PREFIX + path)
            do {
                val result = client.listObjectsV2(request)
                for (summary in result.objectSummaries) {
                    items.add(StorageItem(summary.key.removePrefix(PREFIX), summary.size, summary.lastModified, summary.eTag, null))
                }
                request.continuationToken = result.nextContinuationToken
            } while (result.isTruncated)
            onSuccess.accept(StorageListResult.fromItems(items))
        }
        return object : StorageListOperation<String>(path) {
            override fun start() {}
        }
    }

    override fun list(path: String, onSuccess: Consumer<StorageListResult>, onError: Consumer<StorageException>) =
        list(path, StorageListOptions.defaultInstance(), onSuccess, onError)

    override fun remove(
        key: String, options: StorageRemoveOptions, onSuccess: Consumer<StorageRemoveResult>, onError: Consumer<StorageException>
    ): StorageRemoveOperation<*> {
        inBackground(onError) {
            client.deleteObject(bucket, PREFIX + key)
            onSuccess.accept(StorageRemoveResult.fromKey(key))
        }
        return object : StorageRemoveOperation<String>(key) {
            override fun start() {}
        }
    }

    override fun remove(key: String, onSuccess: Consumer<StorageRemoveResult>, onError: Consumer<StorageException>) =
        remove(key, StorageRemoveOptions.defaultInstance(), onSuccess, onError)

    override fun getUrl(
        key: String, options: StorageGetUrlOptions, onSuccess: Consumer<StorageGetUrlResult>, onError: Consumer<StorageException>
    ): StorageGetUrlOperation<*> = throw UnsupportedOperationException("getUrl is not used by the app")

    override fun getUrl(key: String, onSuccess: Consumer<StorageGetUrlResult>, onError: Consumer<StorageException>) =
        getUrl(key, StorageGetUrlOptions.defaultInstance(), onSuccess, onError)

    override fun uploadInputStream(
        key: String, local: InputStream, options: StorageUploadInputStreamOptions,
        onProgress: Consumer<StorageTransferProgress>, onSuccess: Consumer<StorageUploadInputStreamResult>,
        onError: Consumer<StorageException>
    ): StorageUploadInputStreamOperation<*> = throw UnsupportedOperationException("uploadInputStream is not used by the app")

    override fun uploadInputStream(
        key: String, local: InputStream, options: StorageUploadInputStreamOptions,
        onSuccess: Consumer<StorageUploadInputStreamResult>, onError: Consumer<StorageException>
    ) = uploadInputStream(key, local, options, {}, onSuccess, onError)

    override fun uploadInputStream(
        key: String, local: InputStream, onSuccess: Consumer<StorageUploadInputStreamResult>, onError: Consumer<StorageException>
    ) = uploadInputStream(key, local, StorageUploadInputStreamOptions.defaultInstance(), onSuccess, onError)

    private fun observe(
        observer: TransferObserver, onProgress: Consumer<StorageTransferProgress>,
        onDone: () -> Unit, onError: Consumer<StorageException>
    ) {
        observer.setTransferListener(object : TransferListener {
            override fun onStateChanged(id: Int, state: TransferState) {
                if (state == TransferState.COMPLETED) onDone()
            }

            override fun onProgressChanged(id: Int, bytesCurrent: Long, bytesTotal: Long) {
                onProgress.accept(StorageTransferProgress(bytesCurrent, bytesTotal))
            }

            override fun onError(id: Int, ex: Exception) {
                onError.accept(StorageException("Transfer failed", ex, "Try again"))
            }
        })
    }

    private fun inBackground(onError: Consumer<StorageException>, work: () -> Unit) {
        Thread {
            try {
                work()
            } catch (e: Exception) {
                onError.accept(StorageException("Storage request failed", e, "Try again"))
            }
        }.start()
    }

    private companion object {
        const val PREFIX = "public/"
    }
}
