/*
 * AsyncTaskLoader that builds an AppsModel for each installed app that is not a system app. Icons
 * come from the shared IconCache, and the list is sorted by label without regard to case.
 */
package com.app.backup.backup.KAM

import android.content.AsyncTaskLoader
import android.content.Context
import android.content.pm.ApplicationInfo
import com.app.backup.backup.Models.AppModel.AppsModel

/**
 * Loads the apps the user installed (system apps left out), with their icons, sorted by name.
 */
class AppsLoader(context: Context, private val iconCache: IconCache) : AsyncTaskLoader<List<AppsModel>>(context) {

    override fun onStartLoading() {
        // Every start forces a new background load instead of reusing an earlier result.
        forceLoad()
    }

    override fun loadInBackground(): List<AppsModel> {
        val packageManager = context.packageManager
        // An app whose flags include FLAG_SYSTEM is dropped, because the masked value is then
        // nonzero.
        return packageManager.getInstalledApplications(0)
            .filter { it.flags and ApplicationInfo.FLAG_SYSTEM == 0 }
            .map { AppsModel(it.loadLabel(packageManager).toString(), it.packageName, it.sourceDir, iconCache.getIcon(it)) }
            .sortedBy { it.appName.lowercase() }
    }
}
