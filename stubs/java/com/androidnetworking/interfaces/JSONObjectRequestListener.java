// Part of the stand-in for Fast Android Networking (see README, "Stand-ins").
package com.androidnetworking.interfaces;

import com.androidnetworking.error.ANError;

import org.json.JSONObject;

/**
 * Part of the Fast Android Networking stand-in (see AndroidNetworking): answer as a JSON object.
 */
public interface JSONObjectRequestListener {
    void onResponse(JSONObject response);

    void onError(ANError anError);
}
