/*
 * Callback that hands over the ByteBuffer passed to onEncryptedByteBuffer.
 */
package com.app.backup.backup.Interfaces

import java.nio.ByteBuffer

interface KMSEncryptionListener {
    fun onEncryptedByteBuffer(byteBuffer: ByteBuffer)
}
