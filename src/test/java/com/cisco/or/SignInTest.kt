/*
 * Robolectric tests of the sign-in path: SignUpActivity, AgreementActivity, the WebViewActivity
 * sign-in page, the redirect that carries the token, then AfterSigningActivity and Home.
 * Robolectric's WebView loads no page, so redirectOf fetches the sign-in URL from the stub without
 * following it, and redirect hands the Location to the page's WebViewClient. Each step builds the
 * next activity from the Intent the previous one started.
 */
package com.cisco.or

import android.app.Activity
import android.app.AlertDialog
import android.content.Context
import android.content.Intent
import android.net.wifi.WifiManager
import android.view.View
import android.webkit.WebView
import com.cisco.or.activity.AfterSigningActivity
import com.cisco.or.activity.AgreementActivity
import com.cisco.or.activity.HomeActivity
import com.cisco.or.activity.SignUpActivity
import com.cisco.or.activity.WebViewActivity
import com.cisco.or.utils.Constant
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.fakes.RoboMenuItem
import com.google.android.material.tabs.TabLayout

@RunWith(RobolectricTestRunner::class)
class SignInTest {
    private val server = startServer()

    @After
    fun stop() = server.stop()

    /**
     * Consumes the started Intent after checking its target and builds that activity from it, so
     * its extras reach onCreate.
     */
    private fun <T : Activity> next(from: Activity, type: Class<T>): T =
        Robolectric.buildActivity(type, nextStarted(from, type)).setup().get()

    private fun signInPage(url: String?): WebViewActivity = Robolectric.buildActivity(
        WebViewActivity::class.java, Intent().putExtra("url", url)).setup().get()

    @Test
    fun signsInInstallsTheProfileAndShowsTheAccount() {
        val signUp = Robolectric.buildActivity(SignUpActivity::class.java).setup().get()
        signUp.findViewById<View>(R.id.google_sign_up).performClick()
        val agreement = next(signUp, AgreementActivity::class.java)
        agreement.findViewById<View>(R.id.agree).performClick()
        val signIn = next(agreement, WebViewActivity::class.java)
        val page = signIn.findViewById<WebView>(R.id.webview)
        // lastLoadedUrl is the sign-in URL forwarded by AgreementActivity; the redirect's token
        // must then be stored under the PREF_NAME key and be signed in at the server.
        redirect(page, redirectOf(shadowOf(page).lastLoadedUrl))
        assertTrue(server.signedIn(prefs().getString(Constant.PREF_NAME, "")))

        val afterSigning = next(signIn, AfterSigningActivity::class.java)
        waitUntil("Home") { shadowOf(afterSigning).peekNextStartedActivity() != null }
        val wifi = RuntimeEnvironment.getApplication().getSystemService(Context.WIFI_SERVICE) as WifiManager
        // The installed profile carries the FQDN stored in the preferences, and the server has
        // registered this device's ANDROID_ID with its Bluetooth name.
        assertEquals(prefs().getString(Constant.FQDN, ""), wifi.passpointConfigurations.single().homeSp.fqdn)
        assertEquals(DEVICE_NAME, server.devices()[DEVICE_ID])

        val home = next(afterSigning, HomeActivity::class.java)
        // Home fills the account and device rows from requests answered on other threads, so this
        // waits for both.
        waitUntil("the account and this device") {
            screen(home.window.decorView).containsAll(listOf(EMAIL, DEVICE_NAME))
        }
    }

    @Test
    fun agreementShowsTheTermsAndPrivacyTabsAndAgreeOpensTheSignInPage() {
        val agreement = Robolectric.buildActivity(AgreementActivity::class.java,
            Intent().putExtra("url", "https://host/auth")).setup().get()
        val tabs = agreement.findViewById<TabLayout>(R.id.result_tabs)
        assertEquals(listOf("Terms of Service", "Privacy Policy"), (0 until tabs.tabCount).map { tabs.getTabAt(it)!!.text })
        agreement.findViewById<View>(R.id.agree).performClick()
        assertEquals("https://host/auth", nextStarted(agreement, WebViewActivity::class.java).getStringExtra("url"))
    }

    @Test
    fun signInPageLoadsTheUrlOrTheOfflineMessageAndUpGoesBack() {
        val online = signInPage("https://host/auth")
        assertEquals("https://host/auth", shadowOf(online.findViewById<WebView>(R.id.webview)).lastLoadedUrl)
        // The Up item finishes the page.
        online.onOptionsItemSelected(RoboMenuItem(android.R.id.home))
        assertTrue(online.isFinishing)

        // Offline, the page loads the offline message as data instead of the URL.
        offline()
        val offline = signInPage("https://host/auth")
        val data = shadowOf(offline.findViewById<WebView>(R.id.webview)).lastLoadData.data
        assertTrue(data, data.contains("Not able to access the internet"))
    }

    @Test
    fun theLastAccessTokenOfTheRedirectIsStored() {
        val page = signInPage(null)
        // With access_token given twice the last value is stored, and the page goes on to
        // AfterSigningActivity.
        redirect(page.findViewById(R.id.webview), Constant.redirectURL + "#access_token=first&access_token=last")
        assertEquals("last", prefs().getString(Constant.PREF_NAME, ""))
        nextStarted(page, AfterSigningActivity::class.java)
    }

    @Test
    fun aRedirectWithNothingAfterTheHashShowsLoginFailedAndOkReopensSignUp() {
        val page = signInPage(null)
        // A bare hash carries no token: OK on the failure dialog returns to SignUpActivity and the
        // stored token stays empty.
        redirect(page.findViewById(R.id.webview), Constant.redirectURL + "#")
        val dialog = latestDialog()
        assertEquals("Login failed", shadowOf(dialog).title)
        click(dialog, AlertDialog.BUTTON_POSITIVE)
        nextStarted(page, SignUpActivity::class.java)
        assertEquals("", prefs().getString(Constant.PREF_NAME, ""))
    }
}
