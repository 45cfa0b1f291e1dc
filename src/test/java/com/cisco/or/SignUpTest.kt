/*
 * Robolectric tests of the first screen: its two sign-up buttons, the jump to Home when a token is
 * stored, the warning when Passpoint is unsupported, and the agreement URL each button builds.
 */
package com.cisco.or

import android.view.View
import com.cisco.or.activity.AgreementActivity
import com.cisco.or.activity.HomeActivity
import com.cisco.or.activity.SignUpActivity
import com.cisco.or.utils.Constant
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowToast
import stubs.ShadowPasspointStore

@RunWith(RobolectricTestRunner::class)
class SignUpTest {
    private fun start(): SignUpActivity = Robolectric.buildActivity(SignUpActivity::class.java).setup().get()

    @Test
    fun showsBothSignUpButtons() {
        assertEquals(listOf("Sign up with Google", "Sign up with Apple"), screen(start().window.decorView))
    }

    @Test
    fun withAStoredTokenOpensHome() {
        prefs().edit().putString(Constant.PREF_NAME, "token").commit()
        // No server runs in this class, so only a stored token is needed, not one the server
        // knows.
        nextStarted(start(), HomeActivity::class.java)
    }

    @Test
    fun warnsWithoutPasspointAndStillOffersSignUp() {
        ShadowPasspointStore.setSupported(false)
        val activity = start()
        assertEquals("Device doest not support Hotspot 2.0", ShadowToast.getTextOfLatestToast())
        // The toast does not hide the buttons: the screen still shows two texts.
        assertEquals(2, screen(activity.window.decorView).size)
    }

    @Test
    fun eachButtonOpensTheAgreementWithItsProviderOnTheRegionsHost() {
        val activity = start()
        for ((button, provider, type) in listOf(
            Triple(R.id.google_sign_up, "google_oauth2", "Google"),
            Triple(R.id.apple_sign_up, "apple_oauth2", "Apple"))) {
            activity.findViewById<View>(button).performClick()
            val url = nextStarted(activity, AgreementActivity::class.java).getStringExtra("url")!!
            // With no BASE_URL stored, the host comes from the region, US under the default
            // locale; each button stores its provider as loginType, and BASE_URL stays unset.
            assertTrue(url, url.startsWith("https://api.roamingservice.example/" + Constant.authAPI))
            assertTrue(url, url.contains("&login_with=$provider&"))
            assertEquals(type, prefs().getString("loginType", ""))
        }
        assertEquals("US", prefs().getString("userlocalePref", ""))
        assertNull(prefs().getString(Constant.BASE_URL, null))
    }
}
