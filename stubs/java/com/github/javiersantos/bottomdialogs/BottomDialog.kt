// Stand-in for the BottomDialogs library (see README, "Stand-ins").
package com.github.javiersantos.bottomdialogs

import android.app.Activity
import android.app.Dialog
import android.graphics.Color
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.view.Window
import android.widget.LinearLayout
import android.widget.TextView

/**
 * Stand-in for the BottomDialogs library (not served by any registry here): a dialog at the
 * bottom of the screen with a title above a custom view.
 */
class BottomDialog private constructor(private val dialog: Dialog) {

    fun dismiss() {
        dialog.dismiss()
    }

    class Builder(private val activity: Activity) {
        private var title: CharSequence = ""
        private var customView: View? = null
        private var cancelable = true

        fun setTitle(title: CharSequence) = apply { this.title = title }

        fun setCustomView(customView: View) = apply { this.customView = customView }

        fun setCancelable(cancelable: Boolean) = apply { this.cancelable = cancelable }

        fun show(): BottomDialog {
            val content = LinearLayout(activity)
            content.orientation = LinearLayout.VERTICAL
            content.setBackgroundColor(Color.WHITE)
            content.setPadding(32, 32, 32, 32)
            val titleView = TextView(activity)
            titleView.text = title
            titleView.textSize = 20f
            titleView.setTextColor(Color.BLACK)
            content.addView(titleView)
            customView?.let { content.addView(it) }
            val dialog = Dialog(activity)
            dialog.requestWindowFeature(Window.FEATURE_NO_TITLE)
            dialog.setContentView(content)
            dialog.setCancelable(cancelable)
            dialog.window?.setGravity(Gravity.BOTTOM)
            dialog.window?.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)
            dialog.show()
            return BottomDialog(dialog)
        }
    }
}
