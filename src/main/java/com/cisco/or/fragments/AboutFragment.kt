/*
 * Inflates the about screen and wires three rows so that a tap on each opens WebViewActivity with
 * one fixed address from Constant under the "url" extra: the about, privacy or terms page.
 * onActivityCreated only calls the superclass, so the fragment does nothing more across its
 * lifecycle.
 */
package com.cisco.or.fragments

import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import androidx.fragment.app.Fragment
import com.cisco.or.R
import com.cisco.or.activity.WebViewActivity
import com.cisco.or.utils.Constant

class AboutFragment : Fragment() {

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {

        val view = inflater.inflate(R.layout.about, container, false)
        // Each listener builds a fresh Intent per tap; the three handlers differ only in which
        // Constant URL they pass.
        view.findViewById<LinearLayout>(R.id.aboutlink).setOnClickListener{
            val intent = Intent(activity, WebViewActivity::class.java)
            intent.putExtra("url",Constant.aboutURL)
            startActivity(intent)
        }
        view.findViewById<LinearLayout>(R.id.privacylink).setOnClickListener{
            val intent = Intent(activity, WebViewActivity::class.java)
            intent.putExtra("url",Constant.privacyURL)
            startActivity(intent)
        }
        view.findViewById<LinearLayout>(R.id.termslink).setOnClickListener{
            val intent = Intent(activity, WebViewActivity::class.java)
            intent.putExtra("url",Constant.termsURL)
            startActivity(intent)
        }
        return view
    }
    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)

    }
}
