/*
 * Hosts the web sign-in flow. onCreate clears cookies, sets up a WebView with no cache, DOM
 * storage or database, and loads the "url" extra. WebViewController intercepts every navigation
 * and loads pages itself, except navigations to Constant.redirectURL. For those it reads
 * access_token from the URL fragment. A non-empty token is saved under Constant.PREF_NAME, where
 * SignUpActivity checks for it, and AfterSigningActivity starts in a fresh task. A redirect
 * without a fragment shows an alert that leads back to SignUpActivity.
 */
package com.cisco.or.activity

import android.app.AlertDialog
import android.content.Context
import android.content.Intent
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.os.Build
import android.os.Bundle
import android.util.Log
import android.view.MenuItem
import android.view.View
import android.webkit.CookieManager
import android.webkit.ValueCallback
import android.webkit.WebResourceRequest
import android.webkit.WebSettings
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.ProgressBar
import androidx.appcompat.app.ActionBar
import androidx.appcompat.app.AppCompatActivity
import com.cisco.or.R
import com.cisco.or.utils.Constant
import com.cisco.or.utils.Utils

class WebViewActivity : AppCompatActivity() {

    var mWebview: WebView? = null
    var context: Context? = null
    var progressBar: ProgressBar? = null
    /**
     * Set in onCreate before the first load and reset in onPageFinished, so history is wiped only
     * once, after the first page finishes.
     */
    var clearHistory: Boolean = false

    private val TAG = "WebViewActivity"

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        // The action bar's up arrow reports android.R.id.home and is handled like the back key.
        return if (item.itemId == android.R.id.home) {
            onBackPressed()
            true
        } else {
            super.onOptionsItemSelected(item)
        }
    }


    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        try {
            var actionBar: ActionBar = getSupportActionBar()!!
            actionBar.setBackgroundDrawable(
                ColorDrawable(Color.parseColor("#049FD9"))
            )
            actionBar.title = "OpenRoaming"
            actionBar.setHomeButtonEnabled(true)
            actionBar.setDisplayHomeAsUpEnabled(true)

            setContentView(R.layout.webview_main)
            context = this
            val url: String? = intent.getStringExtra("url")
            // Clearing before any load keeps cookies from an earlier session out of this sign-in.
            clearCookies(this)
            this.mWebview = this.findViewById<WebView>(R.id.webview)
            progressBar = this.findViewById<ProgressBar>(R.id.progressBar)

            this.mWebview!!.webViewClient = WebViewController()
            mWebview!!.getSettings().setJavaScriptEnabled(true)
            mWebview!!.getSettings().setDatabaseEnabled(false)
            mWebview!!.getSettings().setDomStorageEnabled(false)
            mWebview!!.getSettings().setAllowContentAccess(false)
            // Uses the platform's http.agent system property instead of the WebView's default user
            // agent string.
            mWebview!!.getSettings().setUserAgentString(System.getProperty("http.agent"))
            mWebview!!.getSettings().setCacheMode(WebSettings.LOAD_NO_CACHE)
            mWebview!!.clearFormData()
            clearHistory = true
            // With no network, or no url extra from the caller, a fixed offline message is
            // rendered instead.
            if (Utils.isNetworkAvailable(this) && url != null) {
                mWebview!!.loadUrl(url)
            } else {
                mWebview!!.loadData(
                    "<html><body>Not able to access the internet. Please check your internet connectivity</body></html>", "text/html", "UTF-8"
                )
            }
        } catch (e: Exception) {
            Log.e(TAG+" onCreate ", "" + e.message)
        }
    }

    /**
     * Inner so it can reach the activity's progressBar, context and clearHistory.
     */
    private inner class WebViewController : WebViewClient() {

        override fun shouldOverrideUrlLoading(
            view: WebView,
            request: WebResourceRequest
        ): Boolean {
            // The spinner shown here on every navigation is hidden again in onPageFinished.
            this@WebViewActivity.progressBar!!.setVisibility(View.VISIBLE)
            val urlNewString: String = request.getUrl().toString()
            if (urlNewString.startsWith(Constant.redirectURL)) {
                // For example, redirectURL#access_token=abc&token_type=Bearer gives two parts, and
                // the second is split on '&' below. A URL with no '#' or only a trailing '#'
                // leaves one part, since dropLastWhile removes the empty tail, and the alert path
                // runs.
                val urlParts: Array<String> =
                    urlNewString.split("#".toRegex()).dropLastWhile { it.isEmpty() }.toTypedArray()
                if (urlParts.size > 1) {
                    val urlFragment: String = urlParts[1]
                    val fragmentParams: Array<String> =
                        urlFragment.split("&".toRegex()).dropLastWhile { it.isEmpty() }
                            .toTypedArray()
                    var tokenId = ""
                    // If access_token appears more than once, the last one wins. An empty value
                    // leaves tokenId empty.
                    for (param in fragmentParams) {
                        if (param.startsWith("access_token")) {
                            // access_token=abc splits into [access_token, abc]; access_token=
                            // loses its empty tail, leaving one element, so getOrElse falls back
                            // to "".
                            val keyValue: Array<String> =
                                param.split("=".toRegex()).dropLastWhile { it.isEmpty() }.toTypedArray()
                            tokenId = keyValue.getOrElse(1) { "" }
                        }
                    }
                    if (tokenId != "") {
                        val sharedPreferences = getSharedPreferences(Constant.PREF_NAME, MODE_PRIVATE)
                        val editor = sharedPreferences.edit()
                        editor.putString(Constant.PREF_NAME, tokenId)
                        editor.apply()
                        val intent = Intent(context!!, AfterSigningActivity::class.java)
                        // NEW_TASK with CLEAR_TASK discards the current task, so Back from
                        // AfterSigningActivity cannot return to this WebView or the sign-up
                        // screens.
                        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK)
                        startActivity(intent)
                    } else {
                        Log.e(TAG, "Access token is empty" + tokenId)
                    }
                } else {
                    Log.e(TAG, "Error in logging" + urlNewString)
                    showAlert()
                }
                // Every redirect branch returns true, so the WebView never loads the redirect URL
                // itself.
                return true
            }

            // The page is loaded here, so true stops the WebView from loading it a second time.
            view.loadUrl(request.getUrl().toString())
            return true
        }


        override fun onPageFinished(view: WebView, url: String) {
            // Because this runs only after the first page, the WebView's back history starts at
            // the initial sign-in page.
            if (clearHistory) {
                clearHistory = false
                mWebview!!.clearHistory()
            }
            super.onPageFinished(view, url)
            this@WebViewActivity.progressBar!!.setVisibility(View.GONE)
        }
    }

   fun clearCookies(context: Context) {
        val cookieManager = CookieManager.getInstance()
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            // removeAllCookies exists only from API 21 and removes cookies asynchronously,
            // reporting through the callback whether any were removed; older releases use the
            // synchronous removeAllCookie.
            cookieManager.removeAllCookies(ValueCallback<Boolean> { value ->
                Log.d(
                    TAG,
                    "Cookie removed: $value"
                )
            })
        } else {
            cookieManager.removeAllCookie()
        }
    }

    private fun showAlert() {
        val builder: AlertDialog.Builder = AlertDialog.Builder(this)
        // Not cancelable, so the user must press OK, which starts SignUpActivity again on top of
        // this activity.
        builder.setMessage(
            "Failed to login to the account. Please try again."
        ).setTitle("Login failed")
            .setCancelable(false)
            .setPositiveButton(
                "OK"
            ) { dialog, id -> startActivity(Intent(this, SignUpActivity::class.java)) }
        //Creating dialog box
        val alert: AlertDialog = builder.create()
        alert.show()
        alert.getButton(AlertDialog.BUTTON_NEGATIVE).setTextColor(Color.parseColor("#049FD9"))
        alert.getButton(AlertDialog.BUTTON_POSITIVE).setTextColor(Color.parseColor("#049FD9"))
    }



    /**
     * Avoids repeating the maker: manufacturer "Google" with model "Pixel 7" gives "Google Pixel
     * 7", while model "Google Pixel" is returned as is; the prefix check is case-sensitive.
     */
    private fun getDeviceName(): String {
        val manufacturer = Build.MANUFACTURER
        val model = Build.MODEL
        return if (model.startsWith(manufacturer)) {
            model
        } else manufacturer + " " + model
    }
}
