/*
 * Stores and reads the app's user session and consent flags in the default SharedPreferences of
 * the given Context, each value under its own fixed key. Setters write with apply(), so a later
 * getter in the same process already sees the new value while the disk write finishes in the
 * background. Getters fall back to an empty string or false when a key has never been set. Every
 * call looks up the default preferences again instead of holding on to them.
 */
package com.app.backup.backup.Services

import android.content.Context
import android.preference.PreferenceManager

class SharedPreferenceManager(private val c:Context) {


    /**
     * These fields hold key names, not values. A setter and its matching getter must use the same
     * field, or the getter returns its default.
     */
    private val phoneNumber = "phoneNumber"
    private val userName = "userName"
    private val isSignIn = "isSignIn"
    private val token = "token"
    private val isTermsAccepted = "isTermsAccepted"
    private val isContactTermsAccepted = "isContactTermsAccepted"
    private val isStorageTermsAccepted = "isStorageTermsAccepted"
    private val isGuestLogin = "isGuestLogin"

    fun setPhoneNumber(phoneNumber: String) {
        PreferenceManager.getDefaultSharedPreferences(c).edit()
            .putString(this.phoneNumber, phoneNumber).apply()
    }

    fun setUserName(userName: String) {
        PreferenceManager.getDefaultSharedPreferences(c).edit()
            .putString(this.userName, userName).apply()
    }

    /**
     * The sign-in, terms and guest flags are independent booleans, and no setter changes any key
     * other than its own.
     */
    fun setSignIn(isSignIn: Boolean) {
        PreferenceManager.getDefaultSharedPreferences(c).edit()
            .putBoolean(this.isSignIn, isSignIn).apply()
    }

    fun setTermsAccepted(isTermsAccepted: Boolean) {
        PreferenceManager.getDefaultSharedPreferences(c).edit()
            .putBoolean(this.isTermsAccepted, isTermsAccepted).apply()
    }

    fun setStorageTermsAccepted(isStorageTermsAccepted: Boolean) {
        PreferenceManager.getDefaultSharedPreferences(c).edit()
            .putBoolean(this.isStorageTermsAccepted, isStorageTermsAccepted).apply()
    }

    fun setContactTermsAccepted(isContactTermsAccepted: Boolean) {
        PreferenceManager.getDefaultSharedPreferences(c).edit()
            .putBoolean(this.isContactTermsAccepted, isContactTermsAccepted).apply()
    }

    fun getPhoneNumber(): String {
        // getString returns a nullable String, and toString() turns it into the non-null return
        // type. With the empty default, an unset phone number comes back as "".
        return PreferenceManager.getDefaultSharedPreferences(c).getString(this.phoneNumber, "").toString()
    }

    fun getUserName(): String {
        return PreferenceManager.getDefaultSharedPreferences(c).getString(this.userName, "").toString()
    }

    fun getSignIn(): Boolean {
        // Returns false until setSignIn(true) has been stored, so a fresh install reads as signed
        // out.
        return PreferenceManager.getDefaultSharedPreferences(c).getBoolean(this.isSignIn, false)
    }

    fun getTermsAccepted(): Boolean {
        // The general, storage and contact terms flags are kept under separate keys, so accepting
        // one leaves the other two false.
        return PreferenceManager.getDefaultSharedPreferences(c).getBoolean(this.isTermsAccepted, false)
    }

    fun getStorageTermsAccepted(): Boolean {
        return PreferenceManager.getDefaultSharedPreferences(c).getBoolean(this.isStorageTermsAccepted,false)
    }

    fun getContactTermsAccepted(): Boolean {
        return PreferenceManager.getDefaultSharedPreferences(c).getBoolean(this.isContactTermsAccepted,false)
    }

    fun setToken(token: String) {
        PreferenceManager.getDefaultSharedPreferences(c).edit()
            .putString(this.token, token).apply()
    }

    fun getToken(token: String): String {
        return PreferenceManager.getDefaultSharedPreferences(c).getString(this.token, "").toString()
    }

    fun setGuestLogin(isGuestLogin: Boolean) {
        PreferenceManager.getDefaultSharedPreferences(c).edit()
            .putBoolean(this.isGuestLogin, isGuestLogin).apply()
    }

    fun getGuestLogin(): Boolean {
        return PreferenceManager.getDefaultSharedPreferences(c).getBoolean(this.isGuestLogin, false)
    }

}
