/*
 * AsyncTask that zips the APK of each chosen app into BackupApp/backup.zip on external storage. It
 * reports the start, the progress after each app and the outcome to OnTaskLoading, always with
 * isBackup set to true. doInBackground returns null on success or the exception's text on failure,
 * and onPostExecute picks the callback from that.
 */
package com.app.backup.backup.KAM

import android.content.Context
import android.os.AsyncTask
import android.os.Environment
import com.app.backup.backup.Interfaces.OnTaskLoading
import com.app.backup.backup.Models.AppModel.AppsModel
import com.app.backup.backup.Models.ProgressModel
import java.io.File
import java.util.zip.ZipEntry
import java.util.zip.ZipOutputStream

/**
 * Copies the APK of each picked app, named after the app, into BackupApp/backup.zip on external
 * storage, where AllAppsActivity.unZipFiles reads it back.
 */
class BackupAppsTasker(
    val context: Context,
    private val onTaskLoading: OnTaskLoading,
    private val appsModels: List<AppsModel>
) : AsyncTask<Void, ProgressModel, String?>() {

    override fun onPreExecute() {
        onTaskLoading.onPreExecute()
    }

    /**
     * Returns null on success, else the error's message.
     */
    override fun doInBackground(vararg params: Void?): String? {
        return try {
            val folder = File(Environment.getExternalStorageDirectory(), "BackupApp")
            folder.mkdirs()
            // use closes the stream even when a copy throws. Entries are named after the app
            // label, so two apps sharing a label produce a duplicate entry name, which
            // ZipOutputStream rejects; the catch then ends the run.
            ZipOutputStream(File(folder, "backup.zip").outputStream()).use { zip ->
                appsModels.forEachIndexed { index, app ->
                    zip.putNextEntry(ZipEntry(app.appName + ".apk"))
                    File(app.apkPath).inputStream().use { it.copyTo(zip) }
                    zip.closeEntry()
                    // Counts finished apps starting from 1: with three apps the progress reads
                    // 1/3, 2/3 and 3/3.
                    publishProgress(ProgressModel(index + 1, appsModels.size))
                }
            }
            null
        } catch (e: Exception) {
            e.toString()
        }
    }

    override fun onProgressUpdate(vararg values: ProgressModel) {
        onTaskLoading.onProgressUpdate(values[0], true)
    }

    override fun onPostExecute(error: String?) {
        if (error == null) onTaskLoading.onPostExecute(true) else onTaskLoading.onErrorExecuting(error, true)
    }
}
