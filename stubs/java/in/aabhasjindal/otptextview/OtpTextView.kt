// Stand-in for the OtpTextView library (see README, "Stand-ins").
package `in`.aabhasjindal.otptextview

import android.content.Context
import android.text.InputType
import android.util.AttributeSet
import androidx.appcompat.widget.AppCompatEditText

/**
 * Stand-in for the OtpTextView library (not served by any registry here): a number field whose
 * text is the one-time code.
 */
class OtpTextView(context: Context, attrs: AttributeSet?) : AppCompatEditText(context, attrs) {
    init {
        inputType = InputType.TYPE_CLASS_NUMBER
    }

    val otp: String
        get() = text.toString()
}
