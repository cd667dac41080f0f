/*
 * Exercises the app's cloud service classes under Robolectric: S3 upload, listing and download,
 * KMS encryption, the DynamoDB user record, and the per-category object counts and total size.
 * Every service reports through a listener, so each test wraps the call in Cloud.call, wiring the
 * listener's success callback to ok and any failure callback to error, then asserts on the value
 * that comes back. Objects and records are seeded or inspected as files at the paths Cloud.s3 and
 * Cloud.record give for a key. Most tests start from Cloud.signedInUser, whose phone number is the
 * top folder of that user's keys.
 */
package com.app.backup.backup

import org.robolectric.RuntimeEnvironment
import com.amazonaws.auth.CognitoCachingCredentialsProvider
import com.amazonaws.services.s3.model.S3ObjectSummary
import com.amplifyframework.datastore.generated.model.BackupAppUserInfo
import com.amplifyframework.datastore.generated.model.Todo
import com.amplifyframework.storage.StorageItem
import com.amplifyframework.storage.result.StorageListResult
import com.app.backup.backup.Interfaces.AmazonCredentialProviderListener
import com.app.backup.backup.Interfaces.DownloadFileListener
import com.app.backup.backup.Interfaces.FolderItemListener
import com.app.backup.backup.Interfaces.GetDataListener
import com.app.backup.backup.Interfaces.UploadFileListener
import com.app.backup.backup.Interfaces.KMSEncryptionListener
import com.app.backup.backup.Interfaces.S3AllDataListener
import com.app.backup.backup.Interfaces.S3TotalSizeListener
import com.app.backup.backup.Models.BackupActivityModel
import com.app.backup.backup.Services.S3StorageService
import com.app.backup.backup.Services.DynamoDBService
import com.app.backup.backup.Services.FileService
import com.app.backup.backup.Services.KMSService
import com.app.backup.backup.Services.OnlyS3StorageService
import com.app.backup.backup.Services.TokenService
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.io.File
import java.nio.ByteBuffer
import javax.crypto.Cipher
import javax.crypto.spec.GCMParameterSpec
import javax.crypto.spec.SecretKeySpec

@RunWith(RobolectricTestRunner::class)
class CloudServicesTest {
    /**
     * Robolectric's application object, passed to every service here that takes a Context.
     */
    private val context = RuntimeEnvironment.getApplication()

    /**
     * Gets a Cognito credentials provider by asking TokenService for the Firebase token; only the
     * success callback is wired because the listener has no error method.
     */
    private fun credentials() = Cloud.call<CognitoCachingCredentialsProvider>("credentials") { ok, _ ->
        TokenService(context).getFireBaseToken(object : AmazonCredentialProviderListener {
            override fun onAmazonCredentialProviderReceived(credentialsProvider: CognitoCachingCredentialsProvider) = ok(credentialsProvider)
        })
    }

    /**
     * Each call builds a new OnlyS3StorageService with newly fetched credentials, so a test that
     * needs one instance across several calls keeps it in a local.
     */
    private fun storage() = OnlyS3StorageService(context, credentials())

    @Test
    fun uploadedFileIsListedAndDownloadedBack() {
        // The signed-in user's phone number is the first path segment of every key this test
        // touches.
        val phone = Cloud.signedInUser(context)
        val service = storage()
        // This content is what the downloaded copy must match at the end.
        val local = File(context.filesDir, "note.txt").apply { writeText("backed up") }
        // The upload key carries no public/ prefix, while the listing below asserts that the
        // stored key sits under public/.
        Cloud.call<Unit>("upload") { ok, error ->
            service.uploadFile("$phone/Documents/note.txt", local, object : UploadFileListener {
                override fun onFileUploaded() = ok(Unit)
                // Progress is ignored; only completion or failure is handed to Cloud.call.
                override fun onProgress(totalSize: Long, currentSize: Long, fraction: Double) {}
                override fun onFileError(ex: Exception) = error(ex)
            })
        }
        val listed = Cloud.call<ArrayList<S3ObjectSummary>>("listing") { ok, error ->
            service.downloadFolderFromS3(phone, "Documents", object : FolderItemListener {
                override fun totalItems(result: StorageListResult) {}
                override fun totalItemsArrayList(result: ArrayList<StorageItem>) {}
                override fun totalItemsArrayListS3ObjectSummary(result: ArrayList<S3ObjectSummary>) = ok(result)
                // An empty folder is treated as failure, since the upload must have produced an
                // item.
                override fun onItemNotFound() = error(Exception("not found"))
            })
        }
        // Exactly one key, with the full public/ prefix, shows the upload was stored once under
        // the expected path.
        assertEquals(listOf("public/$phone/Documents/note.txt"), listed.map { it.key })
        val back = File(context.cacheDir, "back.txt")
        Cloud.call<File>("download") { ok, error ->
            service.downloadFile("$phone/Documents/note.txt", "note.txt", back, false, object : DownloadFileListener {
                override fun onFileDownloaded(fileName: String, fullFileName: File) = ok(fullFileName)
                override fun onProgress(totalBytes: Long, currentBytes: Long, fractionCompleted: Double) {}
                override fun onError(ex: Exception) = error(ex)
            })
        }
        assertEquals("backed up", back.readText())
    }

    @Test
    fun kmsEncryptsTheTextWithTheStoredKey() {
        Cloud.signedInUser(context)
        val provider = credentials()
        // The listener has only a success callback, so no error path is wired for encryption.
        val cipherText = Cloud.call<ByteBuffer>("encryption") { ok, _ ->
            KMSService(provider).encryptByteBuffer("secret note", object : KMSEncryptionListener {
                override fun onEncryptedByteBuffer(byteBuffer: ByteBuffer) = ok(byteBuffer)
            })
        }
        // Copies from the buffer's position to its limit, so whatever the service leaves in that
        // range is treated as the whole blob.
        val blob = ByteArray(cipherText.remaining()).also { cipherText.get(it) }
        val cipher = Cipher.getInstance("AES/GCM/NoPadding")
        // The blob is expected to be a 12-byte GCM nonce followed by ciphertext and a 128-bit tag,
        // decrypted with the key read from kms.key under Cloud.data.
        cipher.init(Cipher.DECRYPT_MODE, SecretKeySpec(File(Cloud.data, "kms.key").readBytes(), "AES"), GCMParameterSpec(128, blob, 0, 12))
        // Decrypts from offset 12 for the rest of the blob; the 11-byte "secret note" gives 12 +
        // 11 + 16 = 39 bytes in all.
        assertEquals("secret note", String(cipher.doFinal(blob, 12, blob.size - 12)))
    }

    @Test
    fun recordWrittenByAddDataIsReadBack() {
        // A fresh number rather than a signed-in user, so the first wait detects the record being
        // created.
        val phone = Cloud.newPhone()
        DynamoDBService().addData("Ann Lee", "", "12 KB", "2000 MB", "1", phone)
        // addData takes no callback, so the test polls the stored record until it appears.
        Cloud.waitUntil("the record") { Cloud.record(phone).exists() }
        // A second write for the same phone must replace the stored values; the wait checks that
        // the new space figure reached the record.
        DynamoDBService().addData("Ann Lee", "", "3 MB", "2000 MB", "1", phone)
        Cloud.waitUntil("the update") { Cloud.record(phone).readText().contains("3 MB") }
        val record = Cloud.call<BackupAppUserInfo>("the record") { ok, error ->
            DynamoDBService().getData(phone, object : GetDataListener {
                override fun onDataRecived(data: BackupAppUserInfo) = ok(data)
                // Left empty; only the BackupAppUserInfo overload supplies the result.
                override fun onDataRecived(data: Todo) {}
                override fun onDataError() = error(Exception("no data"))
            })
        }
        // The read-back record holds the later spaceUsed, 3 MB, and its id is the phone number.
        assertEquals(listOf("Ann Lee", "3 MB", "2000 MB", phone), listOf(record.name, record.spaceUsed, record.totalSpace, record.id))
    }

    @Test
    fun storageServiceCountsEachCategoryAndListsAFolder() {
        val phone = Cloud.signedInUser(context)
        // Seeds two photos, one audio file and one WhatsApp backup directly; each file's content
        // is its relative key.
        listOf("Photos/a.jpg", "Photos/b.jpg", "Audio/c.mp3", "WhatsappBackup/d.crypt12").forEach {
            Cloud.s3("public/$phone/$it").apply { parentFile!!.mkdirs() }.writeText(it)
        }
        // Unlike OnlyS3StorageService, S3StorageService is built here with no context or
        // credentials.
        val counts = Cloud.call<ArrayList<BackupActivityModel>>("the counts") { ok, _ ->
            S3StorageService().getAllData(phone, object : S3AllDataListener {
                override fun onDataReceived(backupActivityModels: ArrayList<BackupActivityModel>) = ok(backupActivityModels)
                override fun onDataError(e: Exception) {}
            })
        }
        // All seven categories appear in this fixed order, including empty ones, so a zero count
        // is reported rather than dropped.
        assertEquals(listOf("Photos" to 2, "Videos" to 0, "Documents" to 0, "BackupApps" to 0, "Audio" to 1, "Contacts" to 0, "WhatsappBackup" to 1),
            counts.map { it.name to it.totalItems })
        // One instance is reused for two more calls to check that counts do not build up across
        // calls on the same service.
        val service = S3StorageService()
        repeat(2) {
            val again = Cloud.call<ArrayList<BackupActivityModel>>("the counts again") { ok, _ ->
                service.getAllData(phone, object : S3AllDataListener {
                    override fun onDataReceived(backupActivityModels: ArrayList<BackupActivityModel>) = ok(backupActivityModels)
                    override fun onDataError(e: Exception) {}
                })
            }
            assertEquals(counts.map { it.name to it.totalItems }, again.map { it.name to it.totalItems })
        }

        val photos = Cloud.call<ArrayList<StorageItem>>("the folder") { ok, _ ->
            S3StorageService().downloadFolderFromS3(phone, "Photos", object : FolderItemListener {
                override fun totalItems(result: StorageListResult) {}
                override fun totalItemsArrayList(result: ArrayList<StorageItem>) = ok(result)
                override fun totalItemsArrayListS3ObjectSummary(result: ArrayList<S3ObjectSummary>) {}
                override fun onItemNotFound() {}
            })
        }
        // Both photos come back, in key order, with no prefix.
        assertEquals(listOf("$phone/Photos/a.jpg", "$phone/Photos/b.jpg"), photos.map { it.key })
    }

    @Test
    fun onlyStorageCountsAndSizesEveryPageOfAListingOnEachCall() {
        val phone = Cloud.signedInUser(context)
        // 1001 photos exceed the 1000 keys that a single S3 ListObjects page returns, so the
        // counts are right only if every continuation page is read.
        val keys = (1..1001).map { "Photos/p$it.jpg" } + "Audio/c.mp3"
        // Each object's content is its key, so its size in bytes equals the key's length.
        keys.forEach { Cloud.s3("public/$phone/$it").apply { parentFile!!.mkdirs() }.writeText(it) }
        val service = storage()
        // Two calls on one instance must both report 1001 photos, neither adding to nor skipping
        // from the first call's count.
        repeat(2) {
            val counts = Cloud.call<ArrayList<BackupActivityModel>>("the counts") { ok, error ->
                service.getAllDataByPhoneNumber(phone, object : S3AllDataListener {
                    override fun onDataReceived(backupActivityModels: ArrayList<BackupActivityModel>) = ok(backupActivityModels)
                    override fun onDataError(e: Exception) = error(e)
                })
            }
            assertEquals(listOf("Photos" to 1001, "Videos" to 0, "Documents" to 0, "BackupApps" to 0, "Audio" to 1, "Contacts" to 0, "WhatsappBackup" to 0),
                counts.map { it.name to it.totalItems })
        }
        val size = Cloud.call<String>("the size") { ok, _ ->
            service.getTotalSpaceByPhoneNumber(phone, object : S3TotalSizeListener {
                override fun onSizeReceived(totalSpace: String) = ok(totalSpace)
            })
        }
        // The expected size is the sum of all 1002 key lengths formatted with
        // FileService.getFileSize, so the check covers summing across pages.
        assertEquals(FileService().getFileSize(keys.sumOf { it.length.toLong() }), size)
    }
}
