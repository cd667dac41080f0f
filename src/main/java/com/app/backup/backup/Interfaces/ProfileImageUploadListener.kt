/*
 * Reports that a profile image upload finished, or failed with an exception.
 */
package com.app.backup.backup.Interfaces

interface ProfileImageUploadListener {
    fun onImageUploaded()
    fun onImageError(ex: Exception)
}
