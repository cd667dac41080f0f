/*
 * Walks the phone-number login flows of LoginActivity and the sign-up screen of MainActivity. The
 * helpers type a +1 number and tap Send, then type an SMS code and tap Done. Codes are read back
 * through Cloud.codes, whose size grows by one for each code sent, so a test can enter the latest
 * one. Success is judged by the next started activity, the stored phone number and
 * Cloud.signedIn().
 */
package com.app.backup.backup

import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.RelativeLayout
import com.app.backup.backup.Activities.LoginActivity
import com.app.backup.backup.Activities.MainActivity
import com.app.backup.backup.Activities.UserDetailActivity
import com.app.backup.backup.Services.SharedPreferenceManager
import com.hbb20.CountryCodePicker
import `in`.aabhasjindal.otptextview.OtpTextView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.io.File

@RunWith(RobolectricTestRunner::class)
class LoginTest {

    private fun login() = Robolectric.buildActivity(LoginActivity::class.java).setup().get()

    /** Enters the number on the login screen and taps Send; returns once the code layout shows. */
    private fun send(activity: LoginActivity, phone: String) {
        // The country picker is fixed to code 1 and only the remaining digits are typed, so
        // numbers passed here must start with +1; removePrefix leaves any other number unchanged.
        activity.findViewById<CountryCodePicker>(R.id.countryCodePicker).setCountryForPhoneCode(1)
        activity.findViewById<EditText>(R.id.editTextPhoneNumber).setText(phone.removePrefix("+1"))
        activity.findViewById<Button>(R.id.buttonSend).performClick()
        // Send completes asynchronously, and the code layout becoming visible marks that a code
        // was requested.
        Cloud.waitUntil("the code layout") { activity.findViewById<RelativeLayout>(R.id.relativeLayoutCode).visibility == View.VISIBLE }
    }

    private fun enterCode(activity: LoginActivity, code: String) {
        activity.findViewById<OtpTextView>(R.id.otpTextView).setText(code)
        activity.findViewById<Button>(R.id.buttonDone).performClick()
    }

    @Test
    fun newNumberSignsUpAndConfirmsWithTheSmsCode() {
        // A number not yet registered, so Send goes through sign-up.
        val phone = Cloud.newPhone()
        val activity = login()
        send(activity, phone)
        enterCode(activity, Cloud.codes(phone).last())
        // The next screen starts asynchronously after confirmation.
        Cloud.waitUntil("the profile screen") { shadowOf(activity).peekNextStartedActivity() != null }
        assertEquals(UserDetailActivity::class.java.name, shadowOf(activity).nextStartedActivity.component!!.className)
        assertEquals(phone, SharedPreferenceManager(activity).getPhoneNumber())
    }

    @Test
    fun existingNumberSignsInWithANewSmsCodeAndAWrongCodeDoesNotGetThrough() {
        val phone = Cloud.signedInUser(RuntimeEnvironment.getApplication())
        val codesBefore = Cloud.codes(phone).size
        val activity = login()
        send(activity, phone)
        // Sending for an existing number issues exactly one new code.
        assertEquals(codesBefore + 1, Cloud.codes(phone).size)

        // A wrong code gets a second to take effect; after it nothing may have started and the
        // user must not be signed in.
        enterCode(activity, "000000")
        Cloud.idle(1000)
        assertNull(shadowOf(activity).peekNextStartedActivity())
        assertFalse(Cloud.signedIn())

        // The newest code is the one that must succeed.
        enterCode(activity, Cloud.codes(phone).last())
        Cloud.waitUntil("the profile screen") { shadowOf(activity).peekNextStartedActivity() != null }
        assertEquals(UserDetailActivity::class.java.name, shadowOf(activity).nextStartedActivity.component!!.className)
        assertEquals(phone, SharedPreferenceManager(activity).getPhoneNumber())
        assertTrue(Cloud.signedIn())
    }

    @Test
    fun loginButtonSignsUpTheTypedNumberAndAnEmptyNumberIsRefused() {
        val activity = login()
        // Tapping Login with an empty field sets the field's error and keeps the login layout
        // shown.
        activity.findViewById<Button>(R.id.buttonLogin).performClick()
        Cloud.idle(1000)
        assertEquals("Invalid phone number.", activity.findViewById<EditText>(R.id.editTextPhoneNumber).error.toString())
        assertEquals(View.VISIBLE, activity.findViewById<RelativeLayout>(R.id.relativeLayoutLogin).visibility)

        val phone = Cloud.newPhone()
        activity.findViewById<CountryCodePicker>(R.id.countryCodePicker).setCountryForPhoneCode(1)
        activity.findViewById<EditText>(R.id.editTextPhoneNumber).setText(phone.removePrefix("+1"))
        activity.findViewById<Button>(R.id.buttonLogin).performClick()
        Cloud.waitUntil("the code layout") { activity.findViewById<RelativeLayout>(R.id.relativeLayoutCode).visibility == View.VISIBLE }
        // Login also requests a code for the typed number, which yields exactly one code for a new
        // number.
        assertEquals(1, Cloud.codes(phone).size)
    }

    @Test
    fun signUpTestScreenSignsUpVerifiesAndSignsIn() {
        // The sign-up screen uses this fixed number, so its codes are looked up by it.
        val phone = "+15555550100"
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        activity.findViewById<Button>(R.id.buttonSignInUsingPhoneNumber).performClick()
        Cloud.waitUntil("the verify layout") { activity.findViewById<RelativeLayout>(R.id.relativeLayoutEmailVerify).visibility == View.VISIBLE }
        // While the verify layout shows, the email sign-up button is hidden.
        assertEquals(View.GONE, activity.findViewById<Button>(R.id.buttonSignUpUsingEmail).visibility)

        // single() requires exactly one code so far, the sign-up confirmation.
        activity.findViewById<EditText>(R.id.editTextEmailCode).setText(Cloud.codes(phone).single())
        activity.findViewById<Button>(R.id.buttonVerify).performClick()
        // Verifying leads on to a sign-in, which sends a second code to the same number.
        Cloud.waitUntil("the sign-in code") { Cloud.codes(phone).size == 2 }
        // The user pool file name is the number with + percent-encoded as %2B, and the stored user
        // must be marked confirmed.
        assertTrue(File(Cloud.data, "userpool/%2B15555550100.json").readText().contains("\"confirmed\":true"))
    }
}
