/*
 * Delivers the backup categories with their item counts, or the exception that stopped the fetch.
 */
package com.app.backup.backup.Interfaces

import com.app.backup.backup.Models.BackupActivityModel

interface S3AllDataListener {
    fun onDataReceived(backupActivityModels: ArrayList<BackupActivityModel>)
    fun onDataError(e: Exception)
}
