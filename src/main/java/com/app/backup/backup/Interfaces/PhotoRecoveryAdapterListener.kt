/*
 * Callback fired when a selection starts in a list, passing an int item.
 */
package com.app.backup.backup.Interfaces

interface PhotoRecoveryAdapterListener {
    fun onSelectionStarted(item: Int)
}
