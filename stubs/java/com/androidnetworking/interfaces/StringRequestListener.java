// Part of the stand-in for Fast Android Networking (see README, "Stand-ins").
package com.androidnetworking.interfaces;

import com.androidnetworking.error.ANError;

/**
 * Part of the Fast Android Networking stand-in (see AndroidNetworking): answer as text.
 */
public interface StringRequestListener {
    void onResponse(String response);

    void onError(ANError anError);
}
