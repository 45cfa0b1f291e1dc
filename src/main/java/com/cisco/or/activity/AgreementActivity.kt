/*
 * Builds the agreement screen: TabAdapter holds the terms and privacy fragments, the ViewPager
 * shows them, and the TabLayout takes one tab per page title from the adapter. The adapter is
 * filled before it is set on the pager, and the pager has its adapter before setupWithViewPager,
 * so the tabs find both pages.
 */
package com.cisco.or.activity

import android.content.Intent
import android.os.Bundle
import android.widget.Button
import androidx.appcompat.app.AppCompatActivity
import androidx.viewpager.widget.ViewPager
import com.cisco.or.R
import com.cisco.or.adapter.TabAdapter
import com.cisco.or.fragments.PrivacyPolicyFragment
import com.cisco.or.fragments.TermsOfServiceFragment
import com.google.android.material.tabs.TabLayout

/**
 * Shows the terms and the privacy policy in two tabs. Agree opens the sign-in page of the "url"
 * extra in WebViewActivity.
 */
class AgreementActivity : AppCompatActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.agreement)
        val adapter = TabAdapter(supportFragmentManager)
        adapter.addFragment(TermsOfServiceFragment(), "Terms of Service")
        adapter.addFragment(PrivacyPolicyFragment(), "Privacy Policy")
        val viewPager = findViewById<ViewPager>(R.id.viewpager)
        viewPager.adapter = adapter
        findViewById<TabLayout>(R.id.result_tabs).setupWithViewPager(viewPager)
        findViewById<Button>(R.id.agree).setOnClickListener {
            val intent = Intent(this, WebViewActivity::class.java)
            // Inside this listener the local intent hides the activity's intent property, so
            // getIntent() is needed to read the extra this activity was started with; a missing
            // extra passes null on.
            intent.putExtra("url", getIntent().getStringExtra("url"))
            startActivity(intent)
        }
    }
}
