package com.cisco.or

import android.app.Activity
import android.app.AlertDialog
import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.net.ConnectivityManager
import android.net.Uri
import android.os.Looper
import android.provider.Settings
import android.view.View
import android.view.ViewGroup
import android.webkit.WebResourceRequest
import android.webkit.WebView
import android.widget.ImageView
import android.widget.TextView
import com.cisco.or.activity.HomeActivity
import com.cisco.or.utils.Constant
import com.sun.net.httpserver.HttpServer
import org.junit.Assert.assertEquals
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import stubs.ProfileServer
import java.net.HttpURLConnection
import java.net.InetSocketAddress
import java.net.URL
import java.net.URLEncoder

// Helpers of the tests and the start: the stub server, the device's settings, the WebView's part.

const val EMAIL = "user@example.test"
const val DEVICE_ID = "device-1"
const val DEVICE_NAME = "Test Phone"

fun prefs(): SharedPreferences =
    RuntimeEnvironment.getApplication().getSharedPreferences(Constant.PREF_NAME, Context.MODE_PRIVATE)

/** Starts the stub server, points the app at it and gives the device its ANDROID_ID and Bluetooth name. */
fun startServer(email: String? = EMAIL): ProfileServer {
    val server = ProfileServer(email)
    server.start(0)
    prefs().edit().putString(Constant.BASE_URL, server.baseUrl()).commit()
    val resolver = RuntimeEnvironment.getApplication().contentResolver
    Settings.Secure.putString(resolver, Settings.Secure.ANDROID_ID, DEVICE_ID)
    Settings.Secure.putString(resolver, "bluetooth_name", DEVICE_NAME)
    return server
}

/**
 * A server whose answers the test gives, for answers the stub never gives: each request gets the
 * status and body given for the last segment of its path, 404 when there is none. Points the app at it.
 */
fun scriptedServer(vararg answers: Pair<String, Pair<Int, String>>): HttpServer {
    val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)
    server.createContext("/") { exchange ->
        val (status, body) = answers.toMap()[exchange.requestURI.path.substringAfterLast('/')] ?: (404 to "Not found")
        exchange.responseHeaders.set("Content-Type", "application/json")
        val bytes = body.toByteArray()
        exchange.sendResponseHeaders(status, bytes.size.toLong())
        exchange.responseBody.use { it.write(bytes) }
    }
    server.start()
    prefs().edit().putString(Constant.BASE_URL, "http://127.0.0.1:${server.address.port}/").commit()
    return server
}

/** The WebView's part of a redirect: fetches url without following it and returns its Location. */
fun redirectOf(url: String): String {
    val connection = URL(url).openConnection() as HttpURLConnection
    connection.instanceFollowRedirects = false
    return connection.getHeaderField("Location")
}

/** Signs in at the stub and stores the token, as the sign-in page and WebViewActivity do. */
fun signIn(server: ProfileServer, provider: String = "google_oauth2"): String {
    val location = redirectOf(server.baseUrl() + Constant.authAPI + "&redirect_uri=" +
            URLEncoder.encode(Constant.redirectURL, "utf-8") + "&login_with=" + provider)
    val token = location.substringAfter("access_token=").substringBefore('&')
    prefs().edit().putString(Constant.PREF_NAME, token).commit()
    return token
}

/** Registers a device at the stub, as a profile request from that device does. */
fun addDevice(server: ProfileServer, token: String, id: String, name: String, type: String = "") {
    URL(server.baseUrl() + "api/profiles/v1/user/passpoint/$id/andorid.xml?type=android&name=" +
            URLEncoder.encode(name, "utf-8") + "&devicetype=$type&access_token=$token").readBytes()
}

/** Runs the main looper until condition holds: the app's requests answer on other threads. */
fun waitUntil(what: String, condition: () -> Boolean) {
    val end = System.currentTimeMillis() + 10_000
    while (!condition()) {
        check(System.currentTimeMillis() < end) { "Timed out waiting for $what" }
        Thread.sleep(20)
        shadowOf(Looper.getMainLooper()).idle()
    }
}

/** The words a person sees: each shown text, and each image's description. */
fun screen(view: View): List<String> = when {
    view.visibility != View.VISIBLE -> emptyList()
    view is TextView -> listOf(view.text.toString())
    view is ImageView && view.contentDescription != null -> listOf(view.contentDescription.toString())
    view is ViewGroup -> (0 until view.childCount).flatMap { screen(view.getChildAt(it)) }
    else -> emptyList()
}

/** Hands a redirect to the page's WebViewClient, as the WebView does. */
fun redirect(page: WebView, location: String) {
    shadowOf(page).webViewClient.shouldOverrideUrlLoading(page, object : WebResourceRequest {
        override fun getUrl(): Uri = Uri.parse(location)
        override fun isForMainFrame() = true
        override fun isRedirect() = true
        override fun hasGesture() = false
        override fun getMethod() = "GET"
        override fun getRequestHeaders() = emptyMap<String, String>()
    })
}

/** Opens Home as the app does with a stored token, once the profile has loaded its account rows. */
fun openHome(): HomeActivity {
    val home = Robolectric.buildActivity(HomeActivity::class.java).setup().get()
    waitUntil("the profile") { home.findViewById<ViewGroup?>(R.id.identityLayout)?.childCount ?: 0 > 0 }
    return home
}

fun latestDialog(): AlertDialog = ShadowAlertDialog.getLatestAlertDialog() as AlertDialog

fun click(dialog: AlertDialog, button: Int) {
    dialog.getButton(button).performClick()
    shadowOf(Looper.getMainLooper()).idle()
}

fun <T : Activity> nextStarted(from: Activity, type: Class<T>): Intent {
    val intent = shadowOf(from).nextStartedActivity
    assertEquals(type.name, intent?.component?.className)
    return intent
}

/** Takes the device off the network. */
fun offline() = shadowOf(RuntimeEnvironment.getApplication().getSystemService(ConnectivityManager::class.java))
    .setActiveNetworkInfo(null)
