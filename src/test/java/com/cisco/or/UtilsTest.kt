/*
 * Robolectric tests of the Constant and Utils helpers: region and base-URL choice, date and
 * duration formatting, URL joining, the blocking and callback forms of doRestCall, and device
 * queries. The REST tests sign in at the stub server and stop it themselves, in a finally block or
 * to force a failure, as this class has no @After.
 */
package com.cisco.or

import android.app.Activity
import android.telephony.TelephonyManager
import com.cisco.or.activity.AgreementActivity
import com.cisco.or.activity.SignUpActivity
import com.cisco.or.fragments.TermsOfServiceFragment
import com.cisco.or.utils.Constant
import com.cisco.or.utils.Utils
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import java.io.IOException
import java.util.Collections
import java.util.GregorianCalendar

@RunWith(RobolectricTestRunner::class)
class UtilsTest {
    private val app = RuntimeEnvironment.getApplication()

    @Test
    fun userLocaleMapsTheSimElseTheLocaleCountryToARegion() {
        val sim = shadowOf(app.getSystemService(TelephonyManager::class.java))
        // The SIM country decides first: fr, gr and gb map to EU, sg to SG, and br falls through
        // to US.
        for ((country, region) in listOf("fr" to "EU", "gr" to "EU", "gb" to "EU", "sg" to "SG", "br" to "US")) {
            sim.setSimCountryIso(country)
            assertEquals(region, Constant.userLocale(app))
        }
        sim.setSimCountryIso("")
        // With an empty SIM country, the locale's country decides instead.
        RuntimeEnvironment.setQualifiers("de-rDE")
        assertEquals("EU", Constant.userLocale(app))
    }

    @Test
    fun getBaseUrlTakesTheSetUrlElseTheRegionsHost() {
        // With no region and no BASE_URL stored the US host is used; a stored region picks its own
        // host, and a stored BASE_URL overrides both.
        assertEquals("https://api.roamingservice.example/", Constant.getBaseUrl(app))
        for ((region, host) in listOf("EU" to "https://api.eu.roamingservice.example/", "SG" to "https://api.sg.roamingservice.example/")) {
            prefs().edit().putString("userlocalePref", region).commit()
            assertEquals(host, Constant.getBaseUrl(app))
        }
        prefs().edit().putString(Constant.BASE_URL, "http://localhost:8080/").commit()
        assertEquals("http://localhost:8080/", Constant.getBaseUrl(app))
    }

    @Test
    fun datesTakeTheirDaySuffixAndDurationsHoursAndMinutes() {
        // 11, 12 and 13 take th, while 1, 2, 3 and 22 take st, nd, rd and nd.
        assertEquals(listOf("1st", "2nd", "3rd", "4th", "11th", "12th", "13th", "22nd").map { "$it Jan 2026" },
            listOf(1, 2, 3, 4, 11, 12, 13, 22).map { Utils.getFormattedDate(GregorianCalendar(2026, 0, it).time) })
        assertEquals("", Utils.getFormattedDate(null))
        assertEquals("23rd Jan 2026 01:05 PM", Utils.getDateFromMillis(GregorianCalendar(2026, 0, 23, 13, 5).timeInMillis))
        // Below 60 only minutes show; from 60 hours come first with minutes padded to two digits,
        // 125 giving 2 hr 05 min, each ending in a space.
        assertEquals(listOf("45 min ", "1 hr 00 min ", "2 hr 05 min ", "3 hr 10 min "),
            listOf(45, 60, 125, 190).map { Utils.minutesToTime(it) })
    }

    @Test
    fun urlJoinAddsThePortThePathAndTheParams() {
        // Without a port, 80 is inserted after the host, the trailing slash is not doubled, path
        // parts join with slashes and params with ampersands.
        assertEquals("https://host:80/a/b?x=1&y=2", Utils.urlJoin("https://host/", arrayOf("a", "b"), arrayOf("x=1", "y=2")))
        // The port overload uses the given port, and a null params array adds no query.
        assertEquals("https://host:8443/a", Utils.urlJoin("https://host", 8443, arrayOf("a"), null as Array<String>?))
    }

    @Test
    fun doRestCallParsesTheBodyKeepsAParseFailureAndAnErrorsStatus() {
        val server = startServer()
        val url = server.baseUrl() + "api/profiles/"
        val token = signIn(server)
        try {
            val user = Utils.doRestCall(url + "v1/user?access_token=$token", Utils.HTTP_METHOD.GET, Utils.FORMATTER.JSON)
            assertEquals(200, user.status)
            assertEquals(1, user.json.getJSONObject("data").getJSONArray("oauth_ids").length())
            val stats = Utils.doRestCall(url + "v1/user/stats?access_token=$token", Utils.HTTP_METHOD.GET, Utils.FORMATTER.JSONArray)
            assertEquals(0, stats.jsonArray.length())
            // A body that is not JSON keeps its text, with json null and the parse exception kept.
            val logout = Utils.doRestCall(url + "logout?access_token=$token", Utils.HTTP_METHOD.GET, Utils.FORMATTER.JSON)
            assertEquals("Logged out", logout.text)
            assertNull(logout.json)
            assertNotNull(logout.jsonException)
            // After logout the same token gets 401, and TEXT returns the body as is.
            val refused = Utils.doRestCall(url + "v1/user?access_token=$token", Utils.HTTP_METHOD.GET, Utils.FORMATTER.TEXT)
            assertEquals(401, refused.status)
            assertEquals("Unauthorized", refused.text)
        } finally {
            server.stop()
        }
    }

    @Test
    fun asyncDoRestCallAnswersTheCallbackAndOnFailureAlsoShowsTheAlert() {
        val server = startServer()
        val url = server.baseUrl() + "api/profiles/v1/user?access_token=" + signIn(server)
        val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
        val answers = Collections.synchronizedList(ArrayList<Pair<Utils.HTTPResponse?, IOException?>>())
        // The callback runs off the test thread, so answers is synchronized and the test waits on
        // its size.
        val call = { Utils.doRestCall(activity, url, Utils.HTTP_METHOD.GET, Utils.FORMATTER.JSON) { _, r, e -> answers.add(r to e) } }
        call()
        waitUntil("the answer") { answers.size == 1 }
        assertEquals(200, answers[0].first!!.status)
        // With the server stopped the next call fails: the callback gets a null response and the
        // IOException, and the activity shows the offline alert.
        server.stop()
        call()
        waitUntil("the alert") { answers.size == 2 && ShadowAlertDialog.getLatestAlertDialog() != null }
        assertNull(answers[1].first)
        assertNotNull(answers[1].second)
        assertTrue(shadowOf(latestDialog()).message.startsWith("Not able to access the internet"))
    }

    @Test
    fun networkFragmentAndHotspotCallsReadTheDevice() {
        val agreement = Robolectric.buildActivity(AgreementActivity::class.java).setup().get()
        // The visible fragment is the agreement pager's first page; an activity with no fragments
        // gives null.
        assertTrue(Utils.getVisibleFragment(agreement) is TermsOfServiceFragment)
        assertNull(Utils.getVisibleFragment(Robolectric.buildActivity(SignUpActivity::class.java).setup().get()))
        assertFalse(Utils.isApOn(agreement))
        assertFalse(Utils.configApState(agreement))
        assertTrue(Utils.isNetworkAvailable(agreement))
        offline()
        assertFalse(Utils.isNetworkAvailable(agreement))
        // The expected FQDN and username are those prepareConfig puts into the configuration it
        // builds.
        val config = Utils.prepareConfig(agreement)
        assertEquals("mwc2019.openroaming.net", config.homeSp.fqdn)
        assertEquals("demo-user@mwc2019.openroaming.net", config.credential.userCredential.username)
    }
}
