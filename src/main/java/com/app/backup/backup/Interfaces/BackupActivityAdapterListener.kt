/*
 * Callback for a tap on a backup category row, passing that row's model.
 */
package com.app.backup.backup.Interfaces

import com.app.backup.backup.Models.BackupActivityModel

interface BackupActivityAdapterListener {
    fun onItemClick(backupActivityModel: BackupActivityModel)
}
