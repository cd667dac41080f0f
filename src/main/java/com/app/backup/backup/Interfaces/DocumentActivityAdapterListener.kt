/*
 * Callbacks for a tap on a document row and for the start of a selection.
 */
package com.app.backup.backup.Interfaces

interface DocumentActivityAdapterListener {
    fun onItemClick()
    fun onSelectionStarted(item: Int)
}
