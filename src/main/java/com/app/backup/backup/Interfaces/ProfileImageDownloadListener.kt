/*
 * Reports that a profile image download finished, or failed with an exception.
 */
package com.app.backup.backup.Interfaces

interface ProfileImageDownloadListener {
    fun onImageDownloaded()
    fun onImageError(e: Exception)
}
