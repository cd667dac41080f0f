package com.app.backup.backup.Services

import java.io.File
import java.text.DecimalFormat
import java.util.zip.ZipInputStream

/**
 * File sizes as text, and the folder work of the apps backup.
 */
class FileService {

    /**
     * A size for display, in the largest unit that keeps it at 1 or more, e.g. 1536 gives
     * "1.5 KB".
     */
    fun formatSize(size: Long): String {
        val units = arrayOf("B", "KB", "MB", "GB", "TB")
        var value = size.toDouble()
        var unit = 0
        while (value >= 1024 && unit < units.size - 1) {
            value /= 1024
            unit++
        }
        return DecimalFormat("#.##").format(value) + " " + units[unit]
    }

    /**
     * The space used as the user record stores it: KB below one megabyte, MB from there on, e.g.
     * 2048 gives "2 KB" and 3145728 gives "3 MB". Readers take the last two characters as the unit.
     */
    fun getFileSize(size: Long): String {
        val df = DecimalFormat("#.##")
        return if (size < 1024 * 1024) df.format(size / 1024.0) + " KB" else df.format(size / (1024.0 * 1024)) + " MB"
    }

    /**
     * Deletes a folder with everything in it; false when something could not be deleted.
     */
    fun deleteDir(dir: File): Boolean = dir.deleteRecursively()

    /**
     * Unpacks every file of the zip into the target folder.
     */
    fun unZip(zipFile: File, targetDirectory: File) {
        ZipInputStream(zipFile.inputStream()).use { zip ->
            var entry = zip.nextEntry
            while (entry != null) {
                val file = File(targetDirectory, entry.name)
                if (entry.isDirectory) {
                    file.mkdirs()
                } else {
                    file.parentFile?.mkdirs()
                    file.outputStream().use { zip.copyTo(it) }
                }
                entry = zip.nextEntry
            }
        }
    }
}
