package com.app.backup.backup.KAM

import android.content.Context
import android.content.pm.ApplicationInfo
import android.graphics.drawable.Drawable

/**
 * App icons by package name, loaded from the package manager once each.
 */
class IconCache(private val context: Context) {
    private val icons = HashMap<String, Drawable>()

    @Synchronized
    fun getIcon(applicationInfo: ApplicationInfo): Drawable =
        icons.getOrPut(applicationInfo.packageName) { applicationInfo.loadIcon(context.packageManager) }
}
