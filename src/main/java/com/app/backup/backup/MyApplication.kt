/*
 * Sets up process-wide state when the application starts. It first builds one IconCache bound to
 * the application, then registers the auth, S3 storage and API plugins with Amplify, and then
 * configures Amplify. Plugins have to be added before configure is called. An AmplifyException
 * from any step is caught and only logged, so startup carries on without Amplify.
 */
package com.app.backup.backup

import android.app.Application
import android.content.Context
import android.util.Log
import com.amplifyframework.AmplifyException
import com.amplifyframework.api.aws.AWSApiPlugin
import com.amplifyframework.auth.cognito.AWSCognitoAuthPlugin
import com.amplifyframework.core.Amplify
import com.amplifyframework.core.AmplifyConfiguration
import com.amplifyframework.storage.s3.AWSS3StoragePlugin
import com.app.backup.backup.KAM.IconCache

class MyApplication : Application() {
    private var mIconCache: IconCache? = null
    var TAG = "MyApplication"
    /**
     * Returns null if called before onCreate has run, because the cache is only created there.
     */
    fun getIconCache(): IconCache? {
        return mIconCache
    }

    override fun onCreate() {
        super.onCreate()
        mIconCache = IconCache(this)
        try {
            (
                Amplify.addPlugin(AWSCognitoAuthPlugin())
                )
            (
                Amplify.addPlugin(AWSS3StoragePlugin())
                )
            (
                Amplify.addPlugin(AWSApiPlugin())
                )
            (
                Amplify.configure(
                    AmplifyConfiguration.builder(applicationContext)
                        .devMenuEnabled(false)
                        .build(), this
                )
                )

            Log.d(TAG,"Initialized Amplify")
        } catch (error: AmplifyException) {
            // Other exception types are not caught here and would still reach the caller of
            // onCreate.
            Log.d(TAG,"Could not initialize Amplify" +error)
        }

    }

    override fun attachBaseContext(base: Context) {
        super.attachBaseContext(base)
    }
}
