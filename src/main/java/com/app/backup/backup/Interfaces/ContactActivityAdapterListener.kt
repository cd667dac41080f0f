/*
 * Callback for a tap in the contacts list, carrying no item data.
 */
package com.app.backup.backup.Interfaces

interface ContactActivityAdapterListener {
    fun onItemClick()
}
