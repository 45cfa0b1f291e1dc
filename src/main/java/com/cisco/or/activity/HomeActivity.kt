/*
 * Builds the signed-in screen: three fragments in a TabAdapter, shown in a ViewPager whose
 * TabLayout takes the titles from the adapter.
 */
package com.cisco.or.activity

import android.os.Bundle
import androidx.appcompat.app.AppCompatActivity
import androidx.viewpager.widget.ViewPager
import com.cisco.or.R
import com.cisco.or.adapter.TabAdapter
import com.cisco.or.fragments.AboutFragment
import com.cisco.or.fragments.PrivacyFragment
import com.cisco.or.fragments.UsageFragment
import com.google.android.material.tabs.TabLayout

/**
 * The signed-in screen: the profile (account and devices), usage and about pages in three tabs.
 */
class HomeActivity : AppCompatActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.home)
        // The order of the addFragment calls fixes the tab order; tests find the About page as tab
        // index 2.
        val adapter = TabAdapter(supportFragmentManager)
        adapter.addFragment(PrivacyFragment(), "Profile")
        adapter.addFragment(UsageFragment(), "Usage")
        adapter.addFragment(AboutFragment(), "About")
        val viewPager = findViewById<ViewPager>(R.id.viewpager)
        viewPager.adapter = adapter
        findViewById<TabLayout>(R.id.result_tabs).setupWithViewPager(viewPager)
    }
}
