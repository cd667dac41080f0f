package com.app.backup.backup.Models.AppModel

import android.graphics.drawable.Drawable
import com.google.gson.annotations.Expose

/**
 * An installed app. Only the exposed fields survive the copy that is handed to the backup.
 */
class AppsModel(
    @Expose val appName: String,
    @Expose val packageName: String,
    @Expose val apkPath: String,
    val icon: Drawable?
) {
    var isChecked = false
}
