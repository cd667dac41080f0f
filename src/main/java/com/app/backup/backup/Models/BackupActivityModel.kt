package com.app.backup.backup.Models

/**
 * One backup category and the number of files stored in it.
 */
data class BackupActivityModel(val name: String, val totalItems: Int)
