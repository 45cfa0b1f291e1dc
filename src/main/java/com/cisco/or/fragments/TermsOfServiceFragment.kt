/*
 * Shows the page at Constant.termsURL in a WebView, or the same offline HTML message when no
 * network is reported. Before loading, it enables JavaScript and turns off database storage, DOM
 * storage and content access. It also bypasses the cache and clears saved form data.
 */
package com.cisco.or.fragments

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.webkit.WebSettings
import android.webkit.WebView
import android.widget.ProgressBar

import androidx.fragment.app.Fragment

import com.cisco.or.R
import com.cisco.or.utils.Constant
import com.cisco.or.utils.Utils

class TermsOfServiceFragment : Fragment() {
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val view = inflater.inflate(R.layout.termswebview, container, false)
        val webView=view.findViewById(R.id.termswebview)as WebView
        webView.settings.javaScriptEnabled = true
        webView.settings.databaseEnabled = false
        webView.settings.domStorageEnabled = false
        webView.settings.allowContentAccess = false
        // Removes the "; wv" token that marks an Android WebView, so the page sees a regular
        // browser user agent.
        webView.settings.userAgentString =  webView.settings.userAgentString.replace("; wv", "")
        // Each load comes from the network rather than from cached copies.
        webView.settings.cacheMode = WebSettings.LOAD_NO_CACHE
        webView.clearFormData()
        progressBar = view.findViewById(R.id.progressBar) as ProgressBar?
        if (Utils.isNetworkAvailable(activity)) {
            webView.loadUrl(Constant.termsURL)
        } else {
            val data = "<html><body>Not able to access the internet. Please check your internet connectivity</body></html>"
            webView.loadData(data, "text/html", "UTF-8")
        }
        webView.webViewClient = WebViewController

        return view
    }


}
