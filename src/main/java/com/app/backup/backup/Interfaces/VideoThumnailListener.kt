/*
 * Reports that a video thumbnail conversion succeeded or failed, without details.
 */
package com.app.backup.backup.Interfaces

interface VideoThumnailListener {
    fun onConverted()
    fun onError()
}
