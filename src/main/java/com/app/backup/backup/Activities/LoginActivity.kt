/*
 * Runs phone-number sign-up and sign-in against Amplify Auth on one screen with two panels, one
 * for entering a number and one for entering a code. onCreate signs out any current session and
 * then wires the buttons. Sending a number first tries signUp; if that fails, it sets isSignIn and
 * falls back to signIn, and both paths end with the code panel shown. The Done and Verify buttons
 * pass the typed code to confirmSignIn or confirmSignUp, chosen by isSignIn, and success stores
 * the number through SharedPreferenceManager and opens UserDetailActivity. Amplify callbacks can
 * arrive off the main thread, so every view change and Toast inside them runs through
 * runOnUiThread.
 */
package com.app.backup.backup.Activities

import android.content.Intent
import android.os.Bundle
import android.text.TextUtils
import android.util.Log
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.RelativeLayout
import android.widget.Toast

import androidx.appcompat.app.AppCompatActivity

import com.amplifyframework.auth.AuthUserAttribute
import com.amplifyframework.auth.AuthUserAttributeKey
import com.amplifyframework.auth.options.AuthSignUpOptions
import com.amplifyframework.core.Amplify
import com.app.backup.backup.R
import com.app.backup.backup.Services.SharedPreferenceManager
import com.hbb20.CountryCodePicker

import `in`.aabhasjindal.otptextview.OtpTextView

class LoginActivity : AppCompatActivity() {

    var TAG = "LoginActivity"
    /**
     * Decides which confirm call the code buttons make; it starts false, only the sign-up failure
     * path sets it true, and nothing here sets it back.
     */
    var isSignIn = false

    /**
     * Rebuilt on each Send click and read later by the code buttons, so a number must have been
     * sent before a code is confirmed.
     */
    var phoneNumber = ""
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_login)



        supportActionBar?.hide()

        // The sign-out result is only logged, and button wiring does not wait for it.
        Amplify.Auth.signOut(
            { Log.d(TAG, "Signed out successfully") },
            { error -> Log.d(TAG, error.toString()) }
        )

        findViewById<Button>(R.id.buttonSend).setOnClickListener { view ->

            phoneNumber = "+" + findViewById<CountryCodePicker>(R.id.countryCodePicker).selectedCountryCode + findViewById<EditText>(R.id.editTextPhoneNumber).text

            Log.d(TAG, "Number is " + phoneNumber)

            // Only the raw field is checked, because phoneNumber always holds at least the plus
            // sign and country code and is never empty.
            if (validatePhoneNumber(findViewById<EditText>(R.id.editTextPhoneNumber).text.toString())) {
                signUpUsingPhoneNumber(phoneNumber)
            }
        }

        // Login replays the Send click, so both buttons follow the same sign-up-then-sign-in path.
        findViewById<Button>(R.id.buttonLogin).setOnClickListener { view ->
            findViewById<Button>(R.id.buttonSend).performClick()
        }

        findViewById<Button>(R.id.buttonDone).setOnClickListener { view ->
            Log.d(TAG, "Code is " + findViewById<OtpTextView>(R.id.otpTextView).otp)

            // Done and Verify run the same branch, so a change to one must be mirrored in the
            // other.
            if(isSignIn){
                confirmSignInUsingPhoneNumber(findViewById<OtpTextView>(R.id.otpTextView).otp.toString())
            } else {
                verifySignUpCode(phoneNumber, findViewById<OtpTextView>(R.id.otpTextView).otp.toString())
            }
        }

        findViewById<Button>(R.id.buttonVerifySignUp).setOnClickListener { view ->

            if(isSignIn){
                confirmSignInUsingPhoneNumber(findViewById<OtpTextView>(R.id.otpTextView).otp.toString())
            } else {
                verifySignUpCode(phoneNumber, findViewById<OtpTextView>(R.id.otpTextView).otp.toString())
            }
        }

        // Starts on the number panel; the Amplify callbacks swap in the code panel later.
        findViewById<RelativeLayout>(R.id.relativeLayoutLogin).visibility = View.VISIBLE
        findViewById<RelativeLayout>(R.id.relativeLayoutCode).visibility = View.GONE

    }


    /**
     * Rejects only null or zero-length text and shows the error on the field; any non-empty text,
     * spaces included, passes.
     */
    private fun validatePhoneNumber(phoneNumber:String): Boolean {

        if (TextUtils.isEmpty(phoneNumber) ) {
            findViewById<EditText>(R.id.editTextPhoneNumber).error = "Invalid phone number."
            return false
        }

        return true
    }

    private fun signUpUsingPhoneNumber(phoneNumber: String){

        val options = AuthSignUpOptions.builder()
            .userAttributes(
                listOf(AuthUserAttribute(AuthUserAttributeKey.phoneNumber(),phoneNumber))
            )
            .build()

        // The number doubles as the username, and the same fixed password goes to
        // signInUsingPhoneNumber, so the fallback sign-in only matches this account if both calls
        // stay in step.
        Amplify.Auth.signUp(phoneNumber, "Password123", options,
            { result ->

                Log.d(TAG, result.toString())

                runOnUiThread {

                    findViewById<RelativeLayout>(R.id.relativeLayoutLogin).visibility = View.GONE
                    findViewById<RelativeLayout>(R.id.relativeLayoutCode).visibility = View.VISIBLE
                }
            },
            { error ->
                Log.e(TAG, error.toString())

                // Sign-up failed (e.g. the user already exists), so fall back to signing in
                runOnUiThread {

                    Toast.makeText(this, error.toString(), Toast.LENGTH_SHORT).show()

                    // Set before signIn starts, so that a code typed afterwards goes to
                    // confirmSignIn instead of confirmSignUp.
                    isSignIn = true

                    signInUsingPhoneNumber(phoneNumber)

                }
            }
        )
    }

    /**
     * Opens the detail screen and saves the number only when Amplify reports sign-up complete; an
     * incomplete result or an error leaves the user on the code panel.
     */
    fun verifySignUpCode(phoneNumber: String, otpCode: String) {

        Amplify.Auth.confirmSignUp(
            phoneNumber,
            otpCode,
            { result ->
                if (result.isSignUpComplete) {

                    Log.d(TAG, "Confirm signUp succeeded")

                    runOnUiThread {

                        val sharedPreferenceManager = SharedPreferenceManager(this)
                        sharedPreferenceManager.setPhoneNumber(phoneNumber)

                        val intent = Intent (this, UserDetailActivity::class.java)
                        startActivity(intent)
                    }

                    // Runs alongside the activity start rather than before it, and its result is
                    // only logged.
                    Amplify.Auth.fetchAuthSession(
                        {
                            Log.i(TAG, it.toString())
                        },
                        { Log.e(TAG, it.toString())
                        }
                    )
                } else {

                    Log.d(TAG, "Confirm sign up not complete")

                    Amplify.Auth.fetchAuthSession(
                        {
                            Log.i(TAG, it.toString())
                        },
                        { Log.e(TAG, it.toString())
                        }
                    )

                }
            },
            { Log.e(TAG, it.toString())
                runOnUiThread { Toast.makeText(this, it.toString(), Toast.LENGTH_SHORT).show() }
            }
        )
    }

    /**
     * Both outcomes show the code panel; because isSignIn is already true, the code typed there
     * goes to confirmSignInUsingPhoneNumber.
     */
    fun signInUsingPhoneNumber(phoneNumber: String){

        Amplify.Auth.signIn(phoneNumber, "Password123",
            { result ->

                if (result.isSignInComplete()) {

                    Log.d(TAG, "Sign in succeeded")

                    runOnUiThread {

                        findViewById<RelativeLayout>(R.id.relativeLayoutLogin).visibility = View.GONE
                        findViewById<RelativeLayout>(R.id.relativeLayoutCode).visibility = View.VISIBLE
                    }
                } else {

                    Log.d(TAG, "Sign in Error")

                    runOnUiThread {

                        findViewById<RelativeLayout>(R.id.relativeLayoutLogin).visibility = View.GONE
                        findViewById<RelativeLayout>(R.id.relativeLayoutCode).visibility = View.VISIBLE
                    }
                }
            },
            { Log.e(TAG, it.toString())
                runOnUiThread { Toast.makeText(this, it.toString(), Toast.LENGTH_SHORT).show() }
            }
        )

    }

    /**
     * On success it saves the phoneNumber field, not a parameter, so that field must still hold
     * the number used in signIn. Failures are only logged, with no Toast.
     */
    fun confirmSignInUsingPhoneNumber(otpCode: String){
        Amplify.Auth.confirmSignIn(
            otpCode,
            { result ->

                Log.d(TAG, result.toString())

                runOnUiThread {
                    val sharedPreferenceManager = SharedPreferenceManager(this)
                    sharedPreferenceManager.setPhoneNumber(phoneNumber)

                    val intent = Intent (this, UserDetailActivity::class.java)
                    startActivity(intent)}},
            { Log.e(TAG, it.toString())
            }
        )
    }
}
