/*
 * Delivers the total space used as a String rather than as a number.
 */
package com.app.backup.backup.Interfaces

interface S3TotalSizeListener {
    fun onSizeReceived(totalSpaceUsed: String)
}
