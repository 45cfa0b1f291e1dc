/*
 * Runs the sign-up screen. It first reads passpointConfigurations and warns the user with a toast
 * if that throws, then carries on; onCreate only returns early if showing the toast also fails. If
 * shared preferences already hold a token, it goes straight to HomeActivity. Otherwise it wires
 * the Google and Apple buttons. Each button builds an auth URL from Constant values, records the
 * login type in the same preferences and opens AgreementActivity with the URL as the "url" extra.
 */
package com.cisco.or.activity

import android.content.Context
import android.content.Intent
import android.net.wifi.WifiManager
import android.os.Bundle
import android.util.Log
import android.widget.ImageButton
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import com.cisco.or.R
import com.cisco.or.utils.Constant
import java.net.URLEncoder

class SignUpActivity : AppCompatActivity() {

    private val TAG = "SignUpActivity"

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val context = this
        try {
            val wifiManager =
                getSystemService(Context.WIFI_SERVICE) as WifiManager?
            // Throws on devices without Hotspot 2.0 (Passpoint) support
            wifiManager!!.passpointConfigurations
        } catch (e: Exception) {
            try {
                Log.e(TAG, "" + e.message)
                val toast: Toast = Toast.makeText(context,
                    "Device doest not support Hotspot 2.0", Toast.LENGTH_LONG)
                toast.show()
            } catch (e: Exception) {
                Log.e(TAG, "" + e.message)
                return
            }
        }
        try {
            getSupportActionBar()?.hide()
            setContentView(R.layout.sign_up)
            var sharedpreferences = context.getSharedPreferences(Constant.PREF_NAME, MODE_PRIVATE)
            // The token is stored under a key equal to the preferences file name,
            // Constant.PREF_NAME, which is where WebViewActivity writes it after a successful
            // redirect; a missing or blank value means not signed in.
            var tokenID = sharedpreferences.getString(Constant.PREF_NAME, "")
            if (tokenID.isNullOrBlank()) {
                // getBaseUrl picks the region's host from this value.
                sharedpreferences.edit().putString("userlocalePref", Constant.userLocale(this)).apply()
                val googleSignUp = context.findViewById<ImageButton>(R.id.google_sign_up)
                googleSignUp.setOnClickListener {
                    // The extra parameters start with '&', so they extend whatever query
                    // Constant.authAPI already carries; URLEncoder keeps the redirect URL from
                    // breaking the query, turning ':' into %3A and '/' into %2F.
                    val authUrl: String = Constant.getBaseUrl(getApplicationContext()) + Constant.authAPI +
                            "&redirect_uri=" + URLEncoder.encode(Constant.redirectURL, "utf-8") +
                            "&client_id=OR_CISCO_ANDROID&login_with=google_oauth2&loginType=signup"
                    val intent = Intent(context, AgreementActivity::class.java)
                    intent.putExtra("url", authUrl)
                    val editor = sharedpreferences.edit()
                    editor.putString("loginType", "Google")
                    editor.apply()
                    startActivity(intent)
                }
                val appleSignUp = context.findViewById<ImageButton>(R.id.apple_sign_up)
                // Same flow as the Google button except for login_with=apple_oauth2 and the stored
                // loginType "Apple".
                appleSignUp.setOnClickListener {
                    val authUrl: String = Constant.getBaseUrl(getApplicationContext()) + Constant.authAPI +
                            "&redirect_uri=" + URLEncoder.encode(Constant.redirectURL, "utf-8") +
                            "&client_id=OR_CISCO_ANDROID&login_with=apple_oauth2&loginType=signup"
                    val intent = Intent(context, AgreementActivity::class.java)
                    val editor = sharedpreferences.edit()
                    editor.putString("loginType", "Apple")
                    editor.apply()
                    intent.putExtra("url", authUrl)
                    startActivity(intent)
                }
            } else {
                // The buttons are never wired in this branch, and this activity is not finished,
                // so it stays beneath HomeActivity on the back stack.
                startActivity(Intent(context, HomeActivity::class.java))
            }
        } catch (e: Exception) {
            Log.e(TAG, "" + e.message)
        }
    }
}
