/*
 * Reports that an image thumbnail conversion succeeded or failed, without details.
 */
package com.app.backup.backup.Interfaces

interface ImageThumnailListener {
    fun onConverted()
    fun onError()
}
