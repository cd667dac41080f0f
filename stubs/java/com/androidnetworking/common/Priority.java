// Part of the stand-in for Fast Android Networking (see README, "Stand-ins").
package com.androidnetworking.common;

/**
 * Part of the Fast Android Networking stand-in (see AndroidNetworking): a request's priority.
 */
public enum Priority {
    HIGH
}
