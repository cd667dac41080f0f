/*
 * Keeps an app-wide, mutable bucket name in a companion object.
 */
package com.app.backup.backup

class Constants {

    companion object {
        var BUCKET_NAME = "your-bucket-name-dev"
    }
}
