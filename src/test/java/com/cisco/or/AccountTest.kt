/*
 * Robolectric tests of the account actions on Home's Profile tab: the email-sharing switch,
 * logout, account deletion and device removal. Each test signs in at the stub ProfileServer, lets
 * AfterSigningActivity install the Passpoint profile and opens Home. It then clicks views and
 * answers the AlertDialogs. Through waitUntil it runs the main looper until the server's state,
 * the WifiManager's Passpoint configurations or the stored preferences show the result.
 */
package com.cisco.or

import android.app.Activity
import android.app.AlertDialog
import android.net.wifi.WifiManager
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.Switch
import com.cisco.or.activity.AfterSigningActivity
import com.cisco.or.activity.HomeActivity
import com.cisco.or.activity.SignUpActivity
import com.cisco.or.utils.Constant
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import stubs.ShadowPasspointStore

@RunWith(RobolectricTestRunner::class)
class AccountTest {
    private val server = startServer()
    /**
     * Set only by openSignedInHome; a test that reads it without opening Home first gets an
     * exception.
     */
    private lateinit var token: String

    @After
    fun stop() = server.stop()

    private fun wifi() = RuntimeEnvironment.getApplication().getSystemService(WifiManager::class.java)

    /** Signs in, installs this device's profile through AfterSigningActivity, then opens Home. */
    private fun openSignedInHome(vararg otherDevices: String): HomeActivity {
        token = signIn(server)
        otherDevices.forEach { addDevice(server, token, it, it) }
        val afterSigning = Robolectric.buildActivity(AfterSigningActivity::class.java).setup().get()
        // AfterSigningActivity starts Home only in its installProfile callback, so a queued
        // started activity marks the install as done.
        waitUntil("the profile install") { shadowOf(afterSigning).peekNextStartedActivity() != null }
        // Consumes that Intent after checking it targets HomeActivity; openHome then builds a
        // fresh HomeActivity instead of launching it.
        nextStarted(afterSigning, HomeActivity::class.java)
        return openHome()
    }

    /**
     * single() fails unless exactly one profile is installed, so each reinstall must replace the
     * profile rather than add one.
     */
    private fun username() = wifi().passpointConfigurations.single().credential.userCredential.username

    private fun confirm(title: String) {
        assertEquals(title, shadowOf(latestDialog()).title)
        click(latestDialog(), AlertDialog.BUTTON_POSITIVE)
    }

    private fun removeThisDevice(home: HomeActivity) {
        // Row 0 is this device, since the device list puts the current device first.
        home.findViewById<ViewGroup>(R.id.devicelayout).getChildAt(0).findViewById<View>(R.id.deleteDevice).performClick()
        confirm("Delete")
    }

    private fun assertSignedOut(from: Activity) {
        // Sign-out ends by starting SignUpActivity, so this waits for the whole sign-out; after it
        // no profile and no preference may remain.
        waitUntil("sign-up") { shadowOf(from).peekNextStartedActivity() != null }
        nextStarted(from, SignUpActivity::class.java)
        assertTrue(wifi().passpointConfigurations.isEmpty())
        assertTrue(prefs().all.isEmpty())
    }

    @Test
    fun emailSharingOffAsksFirstAndEachChoiceReinstallsTheProfile() {
        val switch = openSignedInHome().findViewById<Switch>(R.id.switch1)
        assertEquals(EMAIL, username())
        // Declining the first dialog leaves the switch on; confirming turns sharing off on the
        // server and reinstalls a profile without the email; turning it back on needs no dialog
        // and restores the email.
        switch.performClick()
        click(latestDialog(), AlertDialog.BUTTON_NEGATIVE)
        assertTrue(switch.isChecked)
        switch.performClick()
        confirm("Do Not Share Email")
        waitUntil("the anonymous profile") { !server.sharesEmail() && username() != EMAIL }
        switch.performClick()
        waitUntil("the shared profile") { server.sharesEmail() && username() == EMAIL }
    }

    @Test
    fun offlineTheEmailSwitchShowsTheAlertAndGoesBack() {
        val switch = openSignedInHome().findViewById<Switch>(R.id.switch1)
        offline()
        switch.performClick()
        // Idling runs the click's handling: offline, the alert shows, the switch is set back on
        // and the server still shares the email.
        shadowOf(Looper.getMainLooper()).idle()
        assertTrue(switch.isChecked)
        assertTrue(shadowOf(latestDialog()).message.startsWith("Not able to access the internet"))
        assertTrue(server.sharesEmail())
    }

    @Test
    fun logoutEndsTheSessionRemovesTheProfileAndReturnsToSignUp() {
        val home = openSignedInHome()
        home.findViewById<View>(R.id.logout).performClick()
        confirm("Logout")
        assertSignedOut(home)
        // Logout ends the token's session but keeps the account.
        assertFalse(server.signedIn(token))
        assertTrue(server.hasAccount())
    }

    @Test
    fun deleteAccountDeletesItOnTheServerThenSignsOut() {
        val home = openSignedInHome()
        home.findViewById<View>(R.id.deleteaccount).performClick()
        confirm("Delete Account")
        assertSignedOut(home)
        assertFalse(server.hasAccount())
    }

    @Test
    fun deleteAccountWithMoreThanOneDeviceAsksAgain() {
        val home = openSignedInHome("device-2")
        home.findViewById<View>(R.id.deleteaccount).performClick()
        confirm("Delete Account")
        // With a second device a second dialog asks before deleting for all of them; declining it
        // keeps the account.
        assertEquals("Delete for All Devices", shadowOf(latestDialog()).title)
        click(latestDialog(), AlertDialog.BUTTON_NEGATIVE)
        assertTrue(server.hasAccount())
    }

    @Test
    fun removingAnotherDeviceDeletesItAndHidesItsRow() {
        // Row 1 is the other device; its row is hidden, not removed, and this device's single
        // profile stays installed.
        val row = openSignedInHome("device-2").findViewById<ViewGroup>(R.id.devicelayout).getChildAt(1)
        row.findViewById<View>(R.id.deleteDevice).performClick()
        confirm("Delete")
        waitUntil("the row hidden") { row.visibility == View.GONE }
        assertEquals(setOf(DEVICE_ID), server.devices().keys)
        assertEquals(1, wifi().passpointConfigurations.size)
    }

    @Test
    fun removingThisDeviceDeletesItThenSignsOut() {
        val home = openSignedInHome("device-2")
        removeThisDevice(home)
        assertSignedOut(home)
        assertEquals(setOf("device-2"), server.devices().keys)
    }

    @Test
    fun removingThisDeviceWhoseProfileIsGoneStillSignsOut() {
        val home = openSignedInHome()
        // Removes the profile under the FQDN the app stored, so removing this device finds no
        // profile and must still sign out.
        wifi().removePasspointConfiguration(prefs().getString(Constant.FQDN, ""))
        removeThisDevice(home)
        assertSignedOut(home)
    }

    @Test
    fun onAPhoneWithoutPasspointLogoutAndRemovingThisDeviceStillSignOut() {
        // One pass signs out by logout, the other by removing this device.
        for (logout in listOf(true, false)) {
            prefs().edit().putString(Constant.BASE_URL, server.baseUrl()).commit() // signing out cleared it
            // Passpoint stays unsupported through sign-in and sign-out and is turned back on only
            // after SignUpActivity has been started, before assertSignedOut reads the
            // configurations.
            ShadowPasspointStore.setSupported(false)
            val home = openSignedInHome()
            if (logout) {
                home.findViewById<View>(R.id.logout).performClick()
                confirm("Logout")
            } else {
                removeThisDevice(home)
            }
            // peekNextStartedActivity does not consume the Intent, so assertSignedOut's own wait
            // finds it still queued.
            waitUntil("sign-up") { shadowOf(home).peekNextStartedActivity() != null }
            ShadowPasspointStore.setSupported(true)
            assertSignedOut(home)
        }
    }
}
