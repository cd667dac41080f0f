/*
 * Runs fixed-credential flows against Amplify Auth: an email sign-up and sign-in under one
 * username, and a phone sign-up under the number userName starts with. A successful sign-up stores
 * its username in userName and reveals the verify panel. The Verify button confirms sign-up for
 * userName and, when that completes, calls passwordSignIn. Apart from those view changes, results
 * are only logged.
 */
package com.app.backup.backup.Activities

import android.os.Bundle
import android.util.Log
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.RelativeLayout

import androidx.appcompat.app.AppCompatActivity

import com.amplifyframework.auth.AuthUserAttribute
import com.amplifyframework.auth.AuthUserAttributeKey
import com.amplifyframework.auth.options.AuthSignUpOptions
import com.amplifyframework.core.Amplify
import com.app.backup.backup.R

class MainActivity : AppCompatActivity() {

    var TAG = "MainActivity"
    /**
     * Read by Verify and passwordSignIn; each successful sign-up overwrites it, so the last
     * sign-up to finish decides which account gets confirmed and signed in.
     */
    var userName = "+15555550100"

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_main)

        findViewById<Button>(R.id.buttonSignUpUsingEmail).setOnClickListener { view ->
            emailSignUp()
        }

        findViewById<Button>(R.id.buttonSignInUsingEmail).setOnClickListener { view ->
            emailSignIn()
        }

        // This callback changes no views, so it needs no runOnUiThread; a complete confirmation
        // moves straight on to sign-in.
        findViewById<Button>(R.id.buttonVerify).setOnClickListener { view ->

            Amplify.Auth.confirmSignUp(
                userName,
                findViewById<EditText>(R.id.editTextEmailCode).text.toString(),
                { result ->
                    if (result.isSignUpComplete) {

                        Log.d(TAG, "Confirm signUp succeeded")

                        passwordSignIn()

                    } else {

                        Log.d(TAG, "Confirm sign up not complete")

                    }
                },
                { Log.e("AuthQuickstart", it.toString()) }
            )

        }

        findViewById<Button>(R.id.buttonSignInUsingPhoneNumber).setOnClickListener { view ->

            signInUsingPhoneNumber()

        }

        // Initial state: the email sign-in button is shown and the verify panel is hidden until a
        // sign-up succeeds.
        findViewById<Button>(R.id.buttonSignInUsingEmail).visibility = View.VISIBLE
        findViewById<RelativeLayout>(R.id.relativeLayoutEmailVerify).visibility = View.GONE

    }

    /**
     * Calls signUp, not signIn, with the fixed number as both the username and the phone
     * attribute; failures are only logged and leave the screen unchanged.
     */
    private fun signInUsingPhoneNumber(){

        var options = AuthSignUpOptions.builder()
            .userAttributes(
                listOf(AuthUserAttribute(AuthUserAttributeKey.phoneNumber(),"+15555550100"))
            )
            .build()

        Amplify.Auth.signUp("+15555550100", "Password123", options,
            { result ->
                Log.d(TAG, result.toString())
                userName = "+15555550100"

                // Hides all three entry buttons, so only the verify panel stays usable after this
                // path.
                runOnUiThread {
                    findViewById<Button>(R.id.buttonSignUpUsingEmail).visibility= View.GONE
                    findViewById<Button>(R.id.buttonSignInUsingEmail).visibility = View.GONE
                    findViewById<Button>(R.id.buttonSignInUsingPhoneNumber).visibility = View.GONE

                    findViewById<RelativeLayout>(R.id.relativeLayoutEmailVerify).visibility = View.VISIBLE
                }
            },
            { Log.e(TAG, it.toString())
            }
        )
    }

    /**
     * Registers the fixed username with an email attribute; unlike the phone path, success hides
     * only the email sign-in button.
     */
    fun emailSignUp(){

        val options = AuthSignUpOptions.builder()
            .userAttribute(AuthUserAttributeKey.email(), "demo.user@mail.example")
            .build()

        Amplify.Auth.signUp("DemoUser01", "Password123", options,
            { result ->
                Log.d(TAG, "Result: $result")
                userName = "DemoUser01"

                runOnUiThread {
                    findViewById<Button>(R.id.buttonSignInUsingEmail).visibility= View.GONE
                    findViewById<RelativeLayout>(R.id.relativeLayoutEmailVerify).visibility = View.VISIBLE
                }
            },
            { error ->
                Log.e(TAG, "Sign up failed", error) }
        )
    }

    /**
     * Uses whatever username the last successful sign-up stored, with the password both sign-ups
     * share, and only logs whether sign-in finished.
     */
    fun passwordSignIn(){

        Amplify.Auth.signIn(userName, "Password123",
            { result ->
                Log.i(TAG, if (result.isSignInComplete()) "Sign in succeeded" else "Sign in not complete")},
            { Log.e(TAG, it.toString())
            }
        )

    }

    /**
     * Always uses the fixed email username instead of userName, so it ignores which sign-up ran
     * last.
     */
    fun emailSignIn(){

        Amplify.Auth.signIn("DemoUser01", "Password123",
            { result ->
                Log.i(TAG, if (result.isSignInComplete()) "Sign in succeeded" else "Sign in not complete")},
            { Log.e(TAG, it.toString())
            }
        )

    }

}
