/*
 * Wraps an AWS KMS client built from Cognito caching credentials and set to the us-east-1 region
 * when constructed. Network calls run on new threads: encryption sends a buffer to KMS under a
 * fixed key id and passes the ciphertext to a KMSEncryptionListener. Two helpers convert between
 * Strings and ByteBuffers in a given charset.
 */
package com.app.backup.backup.Services

import android.util.Log

import com.amazonaws.auth.CognitoCachingCredentialsProvider
import com.amazonaws.regions.Region
import com.amazonaws.regions.Regions
import com.amazonaws.services.kms.AWSKMSClient
import com.amazonaws.services.kms.model.EncryptRequest
import com.amazonaws.services.kms.model.ListKeysRequest
import com.app.backup.backup.Interfaces.KMSEncryptionListener

import java.nio.ByteBuffer
import java.nio.charset.Charset

class KMSService(credentialsProvider: CognitoCachingCredentialsProvider) {

    lateinit var kmsClient: AWSKMSClient
    private val TAG= "KMSService"
    init {
        kmsClient = AWSKMSClient(credentialsProvider)
        kmsClient.setRegion(Region.getRegion(Regions.US_EAST_1))
    }

    /**
     * Work runs on a new thread, so the listener is called off the caller's thread. If encrypt
     * throws, the error is printed and the listener is not called.
     */
    fun encryptByteBuffer(text: String,kmsEncryptionListener: KMSEncryptionListener) {
        Thread {
            try {
            // KMSServiceJava turns the text into a buffer; that buffer is logged, then sent as the
            // request's plaintext.
            var byteBuffer = KMSServiceJava().encrypt(text)
            Log.d(TAG,"ByteBuffer is $byteBuffer")
            var encryptCredentialsRequest=EncryptRequest().withKeyId("YOUR_KMS_KEY_ID").withPlaintext(byteBuffer)
            val result= kmsClient.encrypt(encryptCredentialsRequest)
            val encryptionResult=result.ciphertextBlob
            Log.d(TAG,"Cyber Text is $encryptionResult")
            decryptByteBuffer(encryptionResult)
            kmsEncryptionListener.onEncryptedByteBuffer(encryptionResult)
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }.start()
    }
    fun decryptByteBuffer(btyeBuffer: ByteBuffer) {
        Thread {
        }.start()
    }

    fun str_to_bb(msg: String, charset: Charset): ByteBuffer {
        val bytes= msg.toByteArray(charset)
        val buffer= ByteBuffer.wrap(bytes)
        return buffer
    }

    /**
     * An array-backed buffer is decoded from its whole backing array, ignoring position and limit;
     * otherwise the remaining bytes are copied, which moves the position to the limit.
     */
    fun bb_to_str(buffer: ByteBuffer, charset: Charset): String {
        val bytes: ByteArray
        if(buffer.hasArray()) {
            bytes= buffer.array()
        } else {
            bytes= ByteArray(buffer.remaining())
            buffer.get(bytes)
        }
        return String(bytes, charset)
    }
    fun getKey(){
        Thread {
            // Asks KMS for at most ten keys on a new thread; the response is not stored or
            // returned.
            var listKeysRequest= ListKeysRequest().withLimit(10)
            kmsClient.listKeys(listKeysRequest)

        }.start()
    }

    fun createKey(){

    }


    fun encryptTest(){

    }




}
