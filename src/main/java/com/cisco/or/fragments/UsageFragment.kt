/*
 * Fetches usage records from the userStats path with the value stored under the PREF_NAME
 * preference appended, asking Utils to parse the reply as a JSON array. On a 200 reply, the
 * callback runs on the UI thread and inflates a usage_data row for each element. It fills in ssid,
 * device, duration and date, then appends the row to usageLayout. The empty-state view is added
 * first and hidden once any row is added. The spinner is hidden after the loop or on a non-200
 * reply.
 */
package com.cisco.or.fragments

import android.content.Context
import android.content.SharedPreferences
import android.os.Bundle
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.TextView

import androidx.fragment.app.Fragment

import com.cisco.or.R
import com.cisco.or.utils.Constant
import com.cisco.or.utils.Utils

import java.text.SimpleDateFormat

/**
 * Lists usage records from the userStats endpoint, one inflated row per array element, below an
 * empty-state view.
 */
class UsageFragment : Fragment() {
    var progressBar:ProgressBar?= null
    var usageEmptyView:View?= null
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val viewMain = inflater.inflate(R.layout.usage, container, false)
        usageEmptyView = inflater.inflate(R.layout.usage_empty, container, false)
        val linearLayout = viewMain.findViewById<LinearLayout>(R.id.usageLayout)
        linearLayout.addView(usageEmptyView)
        progressBar = viewMain.findViewById(R.id.progressBar)
        // Failures before the request is sent, such as requireActivity throwing when the fragment
        // is detached, are logged, and the view is still returned.
        try {
            val prefs: SharedPreferences = requireActivity().getSharedPreferences(Constant.PREF_NAME, Context.MODE_PRIVATE)
            val apiUrl = Constant.getBaseUrl(requireContext()) + Constant.userStats + prefs.getString(Constant.PREF_NAME, "")
            Utils.doRestCall(activity, apiUrl, Utils.HTTP_METHOD.GET, Utils.FORMATTER.JSONArray) {_, respJson, isError ->
                if(respJson?.status == 200) {
                    try {
                        activity?.runOnUiThread {
                            // An empty or missing array skips the loop, so only the spinner is
                            // hidden and the empty view stays.
                            if((respJson?.jsonArray?.length() ?: 0) >= 1) {
                                val len = respJson?.jsonArray?.length()
                                if (len != null) {
                                    // Inclusive range over every index; for example, length 3
                                    // gives 0, 1 and 2.
                                    for (i in 0..len - 1) {
                                        // Inflated with container for layout params but not
                                        // attached; addView below attaches it only after every
                                        // field is filled, so a failing record adds no half-filled
                                        // row.
                                        val usageData = inflater.inflate(R.layout.usage_data, container, false)
                                        val obj = respJson?.jsonArray?.getJSONObject(i)
                                        if (obj != null) {
                                            try {
                                                // ssid, device, duration, datetime and starttime are
                                                // required. A missing key throws JSONException, and
                                                // the catch below skips that record.
                                                usageData.findViewById<TextView>(R.id.ssid).text = "@" + obj.getString("ssid")
                                                usageData.findViewById<TextView>(R.id.deviceused).text = obj.getString("device")
                                                usageData.findViewById<TextView>(R.id.duration).text = Utils.minutesToTime(obj.getInt("duration"))
                                                val simpleDateFormat = SimpleDateFormat("yyyy-MM-dd")
                                                // Reads only a yyyy-MM-dd prefix, since parse
                                                // ignores trailing text; an unparseable value throws
                                                // ParseException, which the per-record catch also
                                                // handles.
                                                val parse = simpleDateFormat.parse(obj.getString("datetime"))
                                                usageData.findViewById<TextView>(R.id.date).text = Utils.getFormattedDate(parse)
                                                usageData.findViewById<TextView>(R.id.date).text = Utils.getDateFromMillis(obj.getLong("starttime"))
                                                 // Hidden on each successful row, before addView, so
                                                 // a record that throws earlier in this block does
                                                 // not hide it.
                                                 val emptyView = viewMain.findViewById<LinearLayout>(R.id.emptyView)
                                                if(emptyView != null) {
                                                    emptyView.visibility = View.GONE
                                                }
                                                linearLayout.addView(usageData)
                                            } catch (e: Exception) {
                                                Log.e(TAG, "" + e.message)
                                            }

                                        }

                                    }
                                }
                            }
                            // Runs after the loop in every 200 case, including an empty array.
                            progressBar!!.visibility = View.GONE
                        }
                    } catch (e: Exception) {
                        Log.e(TAG, "" + e.message)
                    }
                }else{
                    // A non-200 or null response only hides the spinner, and the empty view stays.
                    activity?.runOnUiThread{
                        progressBar!!.visibility = View.GONE
                    }
                }
            }
        } catch (e : Exception) {
            Log.e(TAG, "" + e.message)
        }
        return viewMain
    }

    var TAG = "UsageFragment"
    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
    }
}
