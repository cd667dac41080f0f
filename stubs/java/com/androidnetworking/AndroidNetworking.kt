// Stand-in for Fast Android Networking (see README, "Stand-ins").
package com.androidnetworking

import android.os.Handler
import android.os.Looper
import com.androidnetworking.common.Priority
import com.androidnetworking.error.ANError
import com.androidnetworking.interfaces.JSONObjectRequestListener
import com.androidnetworking.interfaces.StringRequestListener
import okhttp3.Call
import okhttp3.Callback
import okhttp3.HttpUrl.Companion.toHttpUrl
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.Response
import org.json.JSONObject
import java.io.IOException

/**
 * Stand-in for Fast Android Networking (not served by any registry here): GET requests built the
 * same way, sent through OkHttp, with the answer handed to the listener on the main thread. A
 * status outside 2xx, a failed call or an unreadable answer goes to onError.
 */
object AndroidNetworking {
    private val client = OkHttpClient()

    @JvmStatic
    fun get(url: String) = GetRequestBuilder(url)

    class GetRequestBuilder internal constructor(url: String) {
        private val url = url.trim().toHttpUrl().newBuilder()
        private val request = Request.Builder()

        fun addHeaders(key: String, value: String) = apply { request.addHeader(key, value) }

        fun addQueryParameter(key: String, value: String) = apply { url.addQueryParameter(key, value) }

        fun setTag(tag: Any) = apply { request.tag(tag) }

        // The priority is ignored here, unlike Fast Android Networking, which uses it to order
        // requests in its queue.
        fun setPriority(priority: Priority) = this

        fun build() = ANRequest(request.url(url.build()).build())
    }

    class ANRequest internal constructor(private val request: Request) {

        fun getAsString(listener: StringRequestListener) =
            send({ listener.onResponse(it) }, { listener.onError(it) })

        fun getAsJSONObject(listener: JSONObjectRequestListener) =
            send({ listener.onResponse(JSONObject(it)) }, { listener.onError(it) })

        private fun send(onBody: (String) -> Unit, onError: (ANError) -> Unit) {
            val main = Handler(Looper.getMainLooper())
            client.newCall(request).enqueue(object : Callback {
                override fun onFailure(call: Call, e: IOException) {
                    main.post { onError(ANError(e.toString(), 0, null, e)) }
                }

                override fun onResponse(call: Call, response: Response) {
                    val body = response.use { it.body?.string() ?: "" }
                    main.post {
                        if (!response.isSuccessful) {
                            onError(ANError("HTTP " + response.code, response.code, body, null))
                        } else {
                            try {
                                onBody(body)
                            } catch (e: org.json.JSONException) {
                                onError(ANError(e.toString(), response.code, body, e))
                            }
                        }
                    }
                }
            })
        }
    }
}
