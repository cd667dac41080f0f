package com.app.backup.backup.Services

import android.content.Context
import android.util.Log
import com.amazonaws.auth.CognitoCachingCredentialsProvider
import com.amazonaws.mobile.client.AWSMobileClient
import com.amplifyframework.auth.cognito.AWSCognitoAuthSession
import com.amplifyframework.core.Amplify
import com.app.backup.backup.Interfaces.AmazonCredentialProviderListener

/**
 * Hands out AWS credentials for the signed-in user: a Cognito identity pool provider, configured
 * from the app's Amplify configuration and logged in with the user pool's ID token.
 */
class TokenService(private val context: Context) {
    private val TAG = "TokenService"

    /**
     * The listener is called once, on Amplify's callback thread, after the auth session answers.
     * Without a signed-in user the provider has no logins.
     */
    fun getFireBaseToken(amazonCredentialProviderListener: AmazonCredentialProviderListener) {
        Amplify.Auth.fetchAuthSession(
            { session ->
                val configuration = AWSMobileClient.getInstance().configuration
                val credentialsProvider = CognitoCachingCredentialsProvider(context, configuration)
                val idToken = (session as? AWSCognitoAuthSession)?.userPoolTokens?.value?.idToken
                if (idToken != null) {
                    val userPool = configuration.optJsonObject("CognitoUserPool")
                    val provider = "cognito-idp." + userPool.getString("Region") + ".amazonaws.com/" +
                        userPool.getString("PoolId")
                    credentialsProvider.logins = mapOf(provider to idToken)
                }
                amazonCredentialProviderListener.onAmazonCredentialProviderReceived(credentialsProvider)
            },
            { error -> Log.d(TAG, "Auth session failed", error) }
        )
    }
}
