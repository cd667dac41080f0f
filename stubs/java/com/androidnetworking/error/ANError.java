// Part of the stand-in for Fast Android Networking (see README, "Stand-ins").
package com.androidnetworking.error;

/**
 * Part of the Fast Android Networking stand-in (see AndroidNetworking): a failed request, with
 * the HTTP status (0 when no answer came) and the body of the answer.
 */
public class ANError extends Exception {
    private final int errorCode;
    private final String errorBody;

    public ANError(String message, int errorCode, String errorBody, Throwable cause) {
        super(message, cause);
        this.errorCode = errorCode;
        this.errorBody = errorBody;
    }

    @Override
    public String toString() {
        return "ANError(" + errorCode + "): " + getMessage() + (errorBody == null ? "" : " " + errorBody);
    }
}
