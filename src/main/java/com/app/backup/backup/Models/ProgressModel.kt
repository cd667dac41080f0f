package com.app.backup.backup.Models

/**
 * How many of the picked apps have been copied into the backup so far.
 */
data class ProgressModel(val done: Int, val total: Int)
