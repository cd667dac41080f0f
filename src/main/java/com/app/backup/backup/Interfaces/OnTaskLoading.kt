/*
 * Lifecycle callbacks for a background task. The isBackup flag tells which kind of task ran, and
 * BackupAppsTasker always passes true.
 */
package com.app.backup.backup.Interfaces

import com.app.backup.backup.Models.ProgressModel

interface OnTaskLoading {
    fun onPreExecute()
    fun onPostExecute(isBackup: Boolean)
    fun onErrorExecuting(msg: String, isBackup: Boolean)
    fun onProgressUpdate(progressModel: ProgressModel, isBackup: Boolean)
}
