/*
 * Shows the page at Constant.privacyURL in a WebView when Utils reports a network, or an inline
 * HTML message otherwise. It then installs WebViewController as the client.
 */
package com.cisco.or.fragments

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.webkit.WebView

import androidx.fragment.app.Fragment

import com.cisco.or.R
import com.cisco.or.utils.Constant
import com.cisco.or.utils.Utils

class PrivacyPolicyFragment : Fragment() {
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val view = inflater.inflate(R.layout.privacywebview, container, false)
        val webView=view.findViewById(R.id.privacywebview)as WebView
        if (Utils.isNetworkAvailable(activity)) {
            webView.loadUrl(Constant.privacyURL)
        } else {
            val data = "<html><body>Not able to access the internet. Please check your internet connectivity</body></html>"
            // The offline text is passed directly as UTF-8 HTML, so no request is made.
            webView.loadData(data, "text/html", "UTF-8")
        }
        webView.webViewClient = WebViewController
        return view
    }


}
