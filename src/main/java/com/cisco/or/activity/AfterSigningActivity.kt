package com.cisco.or.activity

import android.content.Intent
import android.os.Bundle
import android.widget.ProgressBar
import androidx.appcompat.app.AppCompatActivity
import com.cisco.or.fragments.IdentitiesFragment

/**
 * Opened once the sign-in token is stored. It installs this device's Passpoint profile, then opens
 * HomeActivity and finishes.
 */
class AfterSigningActivity : AppCompatActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(ProgressBar(this))
        IdentitiesFragment.installProfile(this) {
            runOnUiThread {
                startActivity(Intent(this, HomeActivity::class.java))
                finish()
            }
        }
    }
}
