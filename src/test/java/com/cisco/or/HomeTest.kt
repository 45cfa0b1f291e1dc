package com.cisco.or

import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import androidx.fragment.app.Fragment
import com.cisco.or.activity.HomeActivity
import com.cisco.or.activity.WebViewActivity
import com.cisco.or.fragments.PrivacyFragment
import com.cisco.or.fragments.UsageFragment
import com.cisco.or.utils.Constant
import com.google.android.material.tabs.TabLayout
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import stubs.ProfileServer
import java.util.GregorianCalendar

@RunWith(RobolectricTestRunner::class)
class HomeTest {
    private var server: ProfileServer? = null

    @After
    fun stop() = server!!.stop()

    private fun signedIn(email: String? = EMAIL): String {
        server = startServer(email)
        return signIn(server!!)
    }

    private fun titles(tabs: TabLayout) = (0 until tabs.tabCount).map { tabs.getTabAt(it)!!.text }

    private fun fragment(home: HomeActivity, type: Class<out Fragment>): Fragment =
        home.supportFragmentManager.fragments.single { type.isInstance(it) }

    @Test
    fun homeShowsTheProfileUsageAndAboutTabsAndTheProfileItsAccountAndDevicesTabs() {
        signedIn()
        val home = openHome()
        assertEquals(listOf("Profile", "Usage", "About"), titles(home.findViewById(R.id.result_tabs)))
        val profile = fragment(home, PrivacyFragment::class.java).requireView()
        assertEquals(listOf("Account", "Devices"), titles(profile.findViewById(R.id.result_tabs)))
    }

    @Test
    fun accountShowsARowPerIdentityWithNotAvailableForAMissingEmail() {
        signedIn(null)
        signIn(server!!, "apple_oauth2")
        val rows = openHome().findViewById<ViewGroup>(R.id.identityLayout)
        assertEquals(listOf("Google", "Not Available", "Share email"), screen(rows.getChildAt(0)))
        assertEquals(listOf("Apple", "Not Available", "Share email"), screen(rows.getChildAt(1)))
    }

    @Test
    fun devicesListThisDeviceFirstAndNotAvailableForAMissingType() {
        val token = signedIn()
        addDevice(server!!, token, "device-2", "Tablet")
        addDevice(server!!, token, DEVICE_ID, DEVICE_NAME, "Pixel")
        val rows = openHome().findViewById<LinearLayout>(R.id.devicelayout)
        assertEquals(listOf(DEVICE_NAME, "Pixel (current device)", "Delete"), screen(rows.getChildAt(0)))
        assertEquals(listOf("Tablet", "Not Available", "Delete"), screen(rows.getChildAt(1)))
    }

    private fun usage(): List<String> {
        val view = fragment(openHome(), UsageFragment::class.java).requireView()
        waitUntil("the usage") { view.findViewById<View>(R.id.progressBar).visibility == View.GONE }
        return screen(view.findViewById(R.id.usageLayout))
    }

    @Test
    fun usageShowsARowPerRecordOrTheEmptyView() {
        signedIn()
        assertEquals(listOf("No usage yet"), usage())
        server!!.addUsage("CafeNet", DEVICE_NAME, 65, GregorianCalendar(2026, 0, 22, 9, 30).timeInMillis)
        assertEquals(listOf("@CafeNet", DEVICE_NAME, "1 hr 05 min ", "22nd Jan 2026 09:30 AM"), usage())
    }

    @Test
    fun aboutRowsOpenTheAboutPrivacyAndTermsPages() {
        signedIn()
        val home = openHome()
        home.findViewById<TabLayout>(R.id.result_tabs).getTabAt(2)!!.select()
        waitUntil("the about page") { home.findViewById<View?>(R.id.termslink) != null }
        for ((row, url) in listOf(R.id.aboutlink to Constant.aboutURL, R.id.privacylink to Constant.privacyURL,
                R.id.termslink to Constant.termsURL)) {
            home.findViewById<View>(row).performClick()
            assertEquals(url, nextStarted(home, WebViewActivity::class.java).getStringExtra("url"))
        }
    }
}
