/*
 * Shows the terms screen and fixes isLogin from the stored sign-in flag when it is created.
 * Accepting saves the terms flag, opens the dashboard or login screen, and finishes this activity
 * so that back does not return to it. Cancelling closes every activity in the task.
 */
package com.app.backup.backup.Activities

import android.content.Intent
import android.os.Bundle
import android.widget.Button
import androidx.appcompat.app.AppCompatActivity
import com.app.backup.backup.R
import com.app.backup.backup.Services.SharedPreferenceManager

class TermsActivity : AppCompatActivity() {
    var isLogin=false
    var TAG="TermsActivity"

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_terms)
        this.supportActionBar?.hide()

        // onCreate already runs on the main thread, so these blocks run immediately and isLogin is
        // set before any click can read it.
        if(SharedPreferenceManager(this).getSignIn()) {
            runOnUiThread {
                isLogin=true
            }
        }else{
            runOnUiThread {
                isLogin=false
            }
        }

        val buttonAccept=findViewById<Button>(R.id.buttonAccept)
        buttonAccept.setOnClickListener{
            // Saved before navigating, so the destination screen and later launches see the terms
            // as accepted.
            SharedPreferenceManager(this).setTermsAccepted(true)

            if(isLogin) {

                val intent = Intent(this, MainDashboardActivity::class.java)
                startActivity(intent)
            }else{

                val intent = Intent(this, LoginActivity::class.java)
                startActivity(intent)
            }
            finish()
        }
        val buttonCancel=findViewById<Button>(R.id.buttonCancel)
        buttonCancel.setOnClickListener{
            // finishAffinity closes this activity and the ones below it in the task.
            finishAffinity()
        }

    }
}
