/*
 * Download callbacks: completion with the name and local file, byte progress, or an exception.
 */
package com.app.backup.backup.Interfaces

import java.io.File

interface DownloadFileListener {
    fun onFileDownloaded(fileName: String, fullFileName: File)
    fun onProgress(totalBytes: Long, currentBytes: Long, fractionCompleted: Double)
    fun onError(ex: Exception)
}
