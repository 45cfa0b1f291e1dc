package com.cisco.or

import android.app.Activity
import android.view.View
import android.webkit.WebView
import com.cisco.or.activity.AgreementActivity
import com.cisco.or.activity.TermsOfService
import com.cisco.or.utils.Constant
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class WebPagesTest {
    private fun page(activity: Activity, id: Int) = shadowOf(activity.findViewById<WebView>(id))

    @Test
    fun termsAndPrivacyPagesLoadAndTheSpinnerHidesWhenDone() {
        val terms = Robolectric.buildActivity(TermsOfService::class.java).setup().get()
        assertEquals(Constant.termsURL, page(terms, R.id.termswebview).lastLoadedUrl)
        val webView = terms.findViewById<WebView>(R.id.termswebview)
        shadowOf(webView).webViewClient.onPageFinished(webView, Constant.termsURL)
        assertEquals(View.GONE, terms.findViewById<View>(R.id.progressBar).visibility)
        val agreement = Robolectric.buildActivity(AgreementActivity::class.java).setup().get()
        assertEquals(Constant.privacyURL, page(agreement, R.id.privacywebview).lastLoadedUrl)
    }

    @Test
    fun offlineBothPagesShowTheMessage() {
        offline()
        val agreement = Robolectric.buildActivity(AgreementActivity::class.java).setup().get()
        for (id in listOf(R.id.termswebview, R.id.privacywebview)) {
            assertTrue(page(agreement, id).lastLoadData.data.contains("Not able to access the internet"))
        }
    }
}
