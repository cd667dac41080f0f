/*
 * Upload callbacks: completion, byte progress with a fraction, or failure with an exception.
 */
package com.app.backup.backup.Interfaces

interface UploadFileListener {
    fun onFileUploaded()
    fun onProgress(totalSize: Long, currentSize: Long, fraction: Double)
    fun onFileError(ex: Exception)
}
