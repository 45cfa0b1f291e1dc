/*
 * Shows the static terms layout, printing any inflation failure instead of letting the activity
 * crash.
 */
package com.cisco.or.activity

import android.os.Bundle
import androidx.appcompat.app.AppCompatActivity
import com.cisco.or.R

class TermsOfService : AppCompatActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        try {
            setContentView(R.layout.termsofservice)
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }
}
