/*
 * Keeps an app-wide banner ID constant in a companion object.
 */
package com.app.backup.backup

class Util {
    companion object{
        val bannerID = "ca-app-pub-XXXXXXXXXXXXXXXX/XXXXXXXXXX"
    }

}
