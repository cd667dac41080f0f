/*
 * Callback that receives a Cognito caching credentials provider once one has been built.
 */
package com.app.backup.backup.Interfaces

import com.amazonaws.auth.CognitoCachingCredentialsProvider

interface AmazonCredentialProviderListener {
    fun onAmazonCredentialProviderReceived(credentialsProvider: CognitoCachingCredentialsProvider)
}
