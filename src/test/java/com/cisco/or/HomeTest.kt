/*
 * Robolectric tests of what Home shows: its tabs, the account and device rows of the Profile tab,
 * the usage list and the About links. Most tests sign in at the stub ProfileServer and open Home.
 * Two serve hand-written answers from scriptedServer instead, for cases the stub never gives: an
 * identity of another provider, a failing identity request, a usage record without its fields and
 * a usage body that is no list. Rows are compared through screen, which lists the visible texts in
 * view order.
 */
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
import com.sun.net.httpserver.HttpServer
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import stubs.ProfileServer
import java.util.GregorianCalendar

@RunWith(RobolectricTestRunner::class)
class HomeTest {
    private var server: ProfileServer? = null
    private var scripted: HttpServer? = null

    @After
    fun stop() {
        server?.stop()
        scripted?.stop(0)
    }

    /**
     * A null email starts an account without an email, whose rows then show Not Available.
     */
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
        // Checked after openHome has waited for the account rows, by which time the Profile
        // spinner must be gone.
        assertEquals(View.GONE, profile.findViewById<View>(R.id.progressBar).visibility)
    }

    @Test
    fun accountShowsARowPerIdentityWithNotAvailableForAMissingEmail() {
        signedIn(null)
        // A second sign-in, with Apple, adds a second identity to the same account, listed after
        // Google.
        signIn(server!!, "apple_oauth2")
        val rows = openHome().findViewById<ViewGroup>(R.id.identityLayout)
        assertEquals(listOf("Google", "Not Available", "Share email"), screen(rows.getChildAt(0)))
        assertEquals(listOf("Apple", "Not Available", "Share email"), screen(rows.getChildAt(1)))
    }

    @Test
    fun devicesListThisDeviceFirstAndNotAvailableForAMissingType() {
        val token = signedIn()
        addDevice(server!!, token, "device-2", "Tablet")
        // Adding DEVICE_ID again gives this device the type Pixel; though added last it is listed
        // first and marked current, while the device with an empty type shows Not Available.
        addDevice(server!!, token, DEVICE_ID, DEVICE_NAME, "Pixel")
        val rows = openHome().findViewById<LinearLayout>(R.id.devicelayout)
        assertEquals(listOf(DEVICE_NAME, "Pixel (current device)", "Delete"), screen(rows.getChildAt(0)))
        assertEquals(listOf("Tablet", "Not Available", "Delete"), screen(rows.getChildAt(1)))
    }

    /**
     * Usage loads separately from the account rows, so its own spinner is waited for before its
     * rows are read; by default a fresh Home is opened.
     */
    private fun usage(home: HomeActivity = openHome()): List<String> {
        val view = fragment(home, UsageFragment::class.java).requireView()
        waitUntil("the usage") { view.findViewById<View>(R.id.progressBar).visibility == View.GONE }
        return screen(view.findViewById(R.id.usageLayout))
    }

    @Test
    fun usageShowsARowPerRecordOrTheEmptyView() {
        signedIn()
        assertEquals(listOf("No usage yet"), usage())
        server!!.addUsage("CafeNet", DEVICE_NAME, 65, GregorianCalendar(2026, 0, 22, 9, 30).timeInMillis)
        // 65 minutes shows as hours and two-digit minutes with a trailing space, and the start
        // time as a day with its suffix and a 12-hour clock.
        assertEquals(listOf("@CafeNet", DEVICE_NAME, "1 hr 05 min ", "22nd Jan 2026 09:30 AM"), usage())
    }

    @Test
    fun homeSkipsAnIdentityOfAnotherProviderAndAUsageRecordWithoutItsFields() {
        val start = GregorianCalendar(2026, 0, 22, 9, 30).timeInMillis
        // Only the last path segment picks an answer; the expected screen holds a single Google
        // row, and the first usage record, which lacks device, duration and start time, gives no
        // row.
        scripted = scriptedServer(
            "user" to (200 to """{"data":{"oauth_ids":["openroamingother-1","openroaminggoogle-2"],"tokens":{}}}"""),
            "openroamingother-1" to (200 to """{"userdata":{"email":"$EMAIL"}}"""),
            "stats" to (200 to """[{"ssid":"Broken"},{"ssid":"CafeNet","device":"$DEVICE_NAME","duration":5,"datetime":"2026-01-22","starttime":$start}]"""))
        val home = openHome()
        assertEquals(listOf("Google", EMAIL, "Share email"), screen(home.findViewById(R.id.identityLayout)))
        assertEquals(listOf("@CafeNet", DEVICE_NAME, "5 min ", "22nd Jan 2026 09:30 AM"), usage(home))
    }

    @Test
    fun homeStopsLoadingWhenTheIdentityFailsOrTheUsageIsNoList() {
        scripted = scriptedServer("user" to (200 to """{"data":{"oauth_ids":["openroaminggoogle-1"],"tokens":{}}}"""),
            "openroaminggoogle-1" to (500 to "Server error"), "stats" to (200 to "{}"))
        // Built directly because openHome waits for account rows, which this test does not expect.
        val home = Robolectric.buildActivity(HomeActivity::class.java).setup().get()
        val profile = fragment(home, PrivacyFragment::class.java).requireView()
        // The identity request answers 500 and the stats body is an object, yet the spinner must
        // hide and usage must fall back to the empty view.
        waitUntil("the profile's spinner hidden") { profile.findViewById<View>(R.id.progressBar).visibility == View.GONE }
        assertEquals(listOf("No usage yet"), usage(home))
    }

    @Test
    fun aboutRowsOpenTheAboutPrivacyAndTermsPages() {
        signedIn()
        val home = openHome()
        // About is the third page, beyond the pager's default one page off screen, so its views
        // appear only after the tab is selected and the looper has run.
        home.findViewById<TabLayout>(R.id.result_tabs).getTabAt(2)!!.select()
        waitUntil("the about page") { home.findViewById<View?>(R.id.termslink) != null }
        // nextStarted consumes each Intent, so each row is checked against its own URL.
        for ((row, url) in listOf(R.id.aboutlink to Constant.aboutURL, R.id.privacylink to Constant.privacyURL,
                R.id.termslink to Constant.termsURL)) {
            home.findViewById<View>(row).performClick()
            assertEquals(url, nextStarted(home, WebViewActivity::class.java).getStringExtra("url"))
        }
    }
}
