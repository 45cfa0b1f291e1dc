package com.cisco.or

import android.app.Activity
import android.content.Context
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

@RunWith(RobolectricTestRunner::class)
class SignInTest {
    private val server = startServer()

    @After
    fun stop() = server.stop()

    private fun <T : Activity> next(from: Activity, type: Class<T>): T {
        val intent = shadowOf(from).nextStartedActivity
        assertEquals(type.name, intent.component!!.className)
        return Robolectric.buildActivity(type, intent).setup().get()
    }

    @Test
    fun signsInInstallsTheProfileAndShowsTheAccount() {
        val signUp = Robolectric.buildActivity(SignUpActivity::class.java).setup().get()
        signUp.findViewById<View>(R.id.google_sign_up).performClick()
        val agreement = next(signUp, AgreementActivity::class.java)
        agreement.findViewById<View>(R.id.agree).performClick()
        val signIn = next(agreement, WebViewActivity::class.java)
        val page = signIn.findViewById<WebView>(R.id.webview)
        redirect(page, redirectOf(shadowOf(page).lastLoadedUrl))
        assertTrue(server.signedIn(prefs().getString(Constant.PREF_NAME, "")))

        val afterSigning = next(signIn, AfterSigningActivity::class.java)
        waitUntil("Home") { shadowOf(afterSigning).peekNextStartedActivity() != null }
        val wifi = RuntimeEnvironment.getApplication().getSystemService(Context.WIFI_SERVICE) as WifiManager
        assertEquals(prefs().getString(Constant.FQDN, ""), wifi.passpointConfigurations.single().homeSp.fqdn)
        assertEquals(DEVICE_NAME, server.devices()[DEVICE_ID])

        val home = next(afterSigning, HomeActivity::class.java)
        waitUntil("the account and this device") {
            screen(home.window.decorView).containsAll(listOf(EMAIL, DEVICE_NAME))
        }
    }
}
