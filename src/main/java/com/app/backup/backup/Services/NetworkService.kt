/*
 * Sends three GET requests through the AndroidNetworking library and reports each outcome to a
 * listener passed in by the caller. Two of them ask remote endpoints to make image or video
 * thumbnails for a stored file, and the third asks for a user's account data to be deleted by
 * phone number. Each request runs asynchronously at high priority under the shared tag "test", so
 * every method returns before its listener is called. The listener then receives either its
 * success method or onError.
 */
package com.app.backup.backup.Services

import android.util.Log

import com.androidnetworking.AndroidNetworking
import com.androidnetworking.common.Priority
import com.androidnetworking.error.ANError
import com.androidnetworking.interfaces.JSONObjectRequestListener
import com.androidnetworking.interfaces.StringRequestListener
import com.app.backup.backup.Constants
import com.app.backup.backup.Interfaces.DeleteAccountDataListener
import com.app.backup.backup.Interfaces.ImageThumnailListener
import com.app.backup.backup.Interfaces.VideoThumnailListener

import org.json.JSONException
import org.json.JSONObject

class NetworkService {
    val TAG = "NetworkService"

    /**
     * Joins the bucket name and the path with a comma and sends the result in the filePath header.
     * For example, bucket b and path 123/Photos/a.jpg give the header b,123/Photos/a.jpg. The
     * response body is only logged, so onConverted reports that the request succeeded, not
     * anything read from the body.
     */
    fun convertImageDataToThumnails(filePath: String, imageThumnailListener: ImageThumnailListener) {
        // This local shadows the parameter from here on, so the log and the header both carry the
        // bucket-prefixed form.
        val filePath = Constants.BUCKET_NAME+","+filePath
        Log.d(TAG,"FilePath is "+filePath)
        val jsonObject = JSONObject()
        try {
            jsonObject.put("filePath", filePath)
        } catch (e: JSONException) {
            e.printStackTrace()
        }

        AndroidNetworking.get("https://image-thumbnails.example/dev")
            .addHeaders("content-type", "application/json")
            .addHeaders("filePath",filePath)
            .setTag("test")
            .setPriority(Priority.HIGH)
            .build()
            .getAsString(object : StringRequestListener {
                // The raw body may be null. It is not parsed, only logged.
                override fun onResponse(response: String?) {
                    Log.d(TAG, "onResponse Called "+ response)
                    imageThumnailListener.onConverted()

                }

                override fun onError(anError: ANError?) {
                    Log.d(TAG, "anError Called "+ anError)
                    imageThumnailListener.onError()
                }
            })
    }

    /**
     * Builds the same request as the image method, but sends it to the video endpoint and reports
     * to a VideoThumnailListener.
     */
    fun convertVideoDataToThumnails(filePath: String, videoThumnailListener: VideoThumnailListener) {
        val filePath = Constants.BUCKET_NAME+","+filePath
        Log.d(TAG,"FilePath is "+filePath)
        val jsonObject = JSONObject()
        try {
            jsonObject.put("filePath", filePath)
        } catch (e: JSONException) {
            e.printStackTrace()
        }

        AndroidNetworking.get("https://video-thumbnails.example/dev")
            .addHeaders("content-type", "application/json")
            .addHeaders("filePath",filePath)
            .setTag("test")
            .setPriority(Priority.HIGH)
            .build()
            .getAsString(object : StringRequestListener {
                override fun onResponse(response: String?) {
                    Log.d(TAG, "onResponse Called "+ response)

                    videoThumnailListener.onConverted()

                }

                override fun onError(anError: ANError?) {
                    Log.d(TAG, "anError Called "+ anError)
                    videoThumnailListener.onError()
                }
            })
    }



    /**
     * Sends the phone number as the key query parameter. The reply must parse as a JSON object to
     * reach onResponse, and that object is only logged before onDataDeleted is called.
     */
    fun deleteAccountData(phoneNumber: String, deleteAccountDataListener: DeleteAccountDataListener) {
        AndroidNetworking.get(" https://account-data.example/dev/key")
            .addHeaders("content-type", "application/json")
            .addQueryParameter("key",phoneNumber)
            .setTag("test")
            .setPriority(Priority.HIGH)
            .build()
            .getAsJSONObject(object : JSONObjectRequestListener {
                override fun onResponse(response: JSONObject) {
                    Log.d(TAG, "onResponse Called "+ response)
                    deleteAccountDataListener.onDataDeleted()
                }

                // Network failures, error statuses and bodies that do not parse as a JSON object
                // all end up here.
                override fun onError(anError: ANError?) {
                    Log.d(TAG, "anError Called "+ anError)
                    deleteAccountDataListener.onError()
                }
            })
    }
}
