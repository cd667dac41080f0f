/*
 * Runs the splash screen: it hides the get-started area, asks Amplify for the current auth
 * session, and then reveals that area with isLogin set. The get-started button reads isLogin to
 * open either the dashboard or the login screen. On launches where the stored terms flag is still
 * false, it also shows a bottom sheet that cannot be cancelled and is closed only by its accept
 * button, which saves the flag. The session callbacks may arrive off the main thread, so every
 * change to isLogin or to views is posted through runOnUiThread.
 */
package com.app.backup.backup.Activities

import android.app.Dialog
import android.content.Context
import android.content.Intent
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.os.Bundle
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.Window
import android.widget.Button
import android.widget.RelativeLayout
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import com.amplifyframework.core.Amplify
import com.app.backup.backup.R
import com.app.backup.backup.Services.SharedPreferenceManager
import com.github.javiersantos.bottomdialogs.BottomDialog

class SplashActivity : AppCompatActivity() {

    /**
     * Stays false until a session callback sets it, and is written only inside runOnUiThread
     * blocks.
     */
    var isLogin:Boolean=false
    var TAG="SplashActivity"
    private var initialLayoutComplete = false
    /**
     * Assigned only when the terms have not been accepted, so only the accept handler, which
     * exists in that case alone, dereferences it.
     */
    private lateinit var bottomDialog: BottomDialog


    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_splash)
        this.supportActionBar?.hide()

        val textViewPrivacyPolicy: TextView = findViewById(R.id.textViewPrivacyPolicy)
        textViewPrivacyPolicy.setOnClickListener {
            // Show the custom dialog when TextView is clicked
            showPrivacyPolicyDialog()
        }

        val getStartedBtn: Button = findViewById(R.id.buttonGetStarted)
        // The choice is made from isLogin at click time, not at creation; neither branch finishes
        // this activity, so it stays on the back stack.
        getStartedBtn.setOnClickListener{
            if(isLogin){
                val intent = Intent(this, MainDashboardActivity::class.java)
                startActivity(intent)
            }else{
                val intent = Intent(this, LoginActivity::class.java)
                startActivity(intent)
            }
        }

        Log.d(TAG, "Build is release")
        // Hidden until the auth session check has finished
        val relativeLayout=findViewById<RelativeLayout>(R.id.relativeLayoutGetStarted)
        relativeLayout.visibility=View.GONE
        // Starts the asynchronous session check; the terms sheet below is shown at once, without
        // waiting for its result.
        startTimer()
        showTermsOfServicesDialog()


    }

    /**
     * Reads the stored terms flag each time; when it is true nothing is shown.
     */
    fun showTermsOfServicesDialog(){
        val sharedPreferenceManager= SharedPreferenceManager(this)
        if(sharedPreferenceManager.getTermsAccepted()) {
            runOnUiThread {
            }
        }else{
            runOnUiThread{
                val layoutInflater = getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater
                val customView = layoutInflater.inflate(R.layout.custom_view, null)
                val buttonAccept = customView.findViewById<Button>(R.id.buttonAccept)

                // Built from custom_view with setCancelable(false), so back presses and outside
                // taps cannot close it; only buttonAccept can.
                bottomDialog = BottomDialog.Builder(this)
                    .setTitle("Terms & Conditions!")
                    .setCustomView(customView)
                    .setCancelable(false)
                    .show()

                buttonAccept.setOnClickListener {
                     runOnUiThread {
                        // The flag is saved before the sheet is dismissed, so the next launch
                        // takes the accepted branch.
                        SharedPreferenceManager(this).setTermsAccepted(true)
                        bottomDialog.dismiss()
                    }
                }

            }

        }
    }
    fun showPrivacyPolicyDialog() {
        // Inflate the custom dialog layout
        val dialog = Dialog(this)
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE)
        // The transparent window background lets the privacypolicydialog layout draw its own
        // shape; the non-null assertion throws if the dialog has no window.
        dialog.window!!.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
        dialog.setContentView(R.layout.privacypolicydialog)
        dialog.show()
    }
    private fun startTimer() {
        // Three outcomes from the success callback: signed in gives isLogin true; not signed in
        // but with the stored sign-in flag set also gives true; otherwise false. Every path,
        // including the error callback, makes the get-started layout visible.
        Amplify.Auth.fetchAuthSession(
            {
                Log.d(TAG, it.toString())
                if (it.isSignedIn) {
                    runOnUiThread {
                        isLogin=true
                        val relativeLayout=findViewById<RelativeLayout>(R.id.relativeLayoutGetStarted)
                        relativeLayout.visibility=View.VISIBLE
                    }

                } else {
                    Log.d(TAG, "Signin Error")
                    // The stored sign-in flag lets a user count as logged in even when the session
                    // reports signed out.
                    val sharedPreferenceManager = SharedPreferenceManager(this)
                    if (sharedPreferenceManager.getSignIn()) {
                        runOnUiThread {
                            Log.d(TAG,"Signin Error But Already Login")
                            isLogin=true
                            val relativeLayout=findViewById<RelativeLayout>(R.id.relativeLayoutGetStarted)
                            relativeLayout.visibility=View.VISIBLE
                        }

                    } else {
                        runOnUiThread {
                            isLogin=false
                            val relativeLayout=findViewById<RelativeLayout>(R.id.relativeLayoutGetStarted)
                            relativeLayout.visibility=View.VISIBLE
                        }
                    }
                }
            },
            { Log.e(TAG, "Error is ${it}")
                // Without a session the stored sign-in flag decides, as when not signed in.
                runOnUiThread {
                    // Example: the fetch fails and getSignIn() returns true, so isLogin becomes
                    // true and the button opens the dashboard.
                    isLogin = SharedPreferenceManager(this).getSignIn()
                    findViewById<RelativeLayout>(R.id.relativeLayoutGetStarted).visibility = View.VISIBLE
                }
            }
        )
    }
    }
