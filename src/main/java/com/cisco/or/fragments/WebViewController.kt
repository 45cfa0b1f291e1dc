package com.cisco.or.fragments

import android.view.View
import android.webkit.WebView
import android.webkit.WebViewClient

/**
 * WebViewClient of the terms and privacy pages. It hides the package-level progressBar once a page
 * has finished loading.
 */
object WebViewController : WebViewClient() {
    override fun onPageFinished(view: WebView, url: String) {
        super.onPageFinished(view, url)
        progressBar?.visibility = View.GONE
    }
}
