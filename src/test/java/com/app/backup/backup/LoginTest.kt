package com.app.backup.backup

import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.RelativeLayout
import com.app.backup.backup.Activities.LoginActivity
import com.app.backup.backup.Activities.UserDetailActivity
import com.app.backup.backup.Services.SharedPreferenceManager
import com.hbb20.CountryCodePicker
import `in`.aabhasjindal.otptextview.OtpTextView
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class LoginTest {
    @Test
    fun newNumberSignsUpAndConfirmsWithTheSmsCode() {
        val phone = Cloud.newPhone()
        val activity = Robolectric.buildActivity(LoginActivity::class.java).setup().get()
        activity.findViewById<CountryCodePicker>(R.id.countryCodePicker).setCountryForPhoneCode(1)
        activity.findViewById<EditText>(R.id.editTextPhoneNumber).setText(phone.removePrefix("+1"))
        activity.findViewById<Button>(R.id.buttonSend).performClick()
        Cloud.waitUntil("the code layout") { activity.findViewById<RelativeLayout>(R.id.relativeLayoutCode).visibility == View.VISIBLE }
        activity.findViewById<OtpTextView>(R.id.otpTextView).setText(Cloud.codes(phone).last())
        activity.findViewById<Button>(R.id.buttonDone).performClick()
        Cloud.waitUntil("the profile screen") { shadowOf(activity).peekNextStartedActivity() != null }
        assertEquals(UserDetailActivity::class.java.name, shadowOf(activity).nextStartedActivity.component!!.className)
        assertEquals(phone, SharedPreferenceManager(activity).getPhoneNumber())
    }
}
