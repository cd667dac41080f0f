package com.app.backup.backup.Activities

/**
 * The photo backup screen for the device's videos: they are listed with a play mark and uploaded
 * with type "video", which the upload service puts under Videos/.
 */
class VideoActivity : PhotoActivity() {
    override val uploadType = "video"
    override val isVideo = true
    override val fileExtensions = arrayOf("mp4", "MP4", "3gp", "3GP", "mkv", "MKV", "webm", "WEBM")
}
