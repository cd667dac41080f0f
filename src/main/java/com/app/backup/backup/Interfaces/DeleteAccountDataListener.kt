/*
 * Reports that deleting account data finished or failed, without error details.
 */
package com.app.backup.backup.Interfaces

interface DeleteAccountDataListener {
    fun onDataDeleted()
    fun onError()
}
