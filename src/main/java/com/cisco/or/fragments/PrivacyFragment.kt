/*
 * Loads the user's profile through two chained GET calls and then shows it in a two-tab pager.
 * onCreateView inflates the layout and starts loadProfileData. Its success callback passes the
 * profile JSON and the root view to getUserDetails. That second request merges the identity's
 * userdata into the profile's data object. On the UI thread, loadFragment then publishes the
 * result to the activity-scoped DataObseravble and builds the tabs. The spinner stays visible
 * until one of the callbacks hides it.
 */
package com.cisco.or.fragments

import android.content.Context
import android.content.SharedPreferences
import android.os.Bundle
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ProgressBar

import androidx.fragment.app.Fragment
import androidx.lifecycle.ViewModelProviders
import androidx.viewpager.widget.ViewPager

import com.cisco.or.R
import com.cisco.or.adapter.TabAdapter
import com.cisco.or.utils.Constant
import com.cisco.or.utils.DataObseravble
import com.cisco.or.utils.Utils
import com.google.android.material.tabs.TabLayout

import org.json.JSONObject

class PrivacyFragment : Fragment() {

    public override fun onViewStateRestored(savedInstanceState: Bundle?) {
        super.onViewStateRestored(savedInstanceState)
    }
    var progressBar:ProgressBar?= null
    private var viewModel : DataObseravble?= null
    override fun onStart() {
        super.onStart()
    }
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val view = inflater.inflate(R.layout.privacy, container, false)
        progressBar = view.findViewById(R.id.progressBar)
        loadProfileData(view)
        return view
    }

    /**
     * childFragmentManager nests the two tab fragments under this fragment, and the adapter
     * receives them in order: Account, then Devices.
     */
    private fun setupViewPager(viewPager: ViewPager) {
        val adapter =
            TabAdapter(childFragmentManager)
        adapter.addFragment(IdentitiesFragment(), "Account")
        adapter.addFragment(DevicesFragment(), "Devices")
        viewPager.adapter = adapter
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        // Keeps this fragment instance across configuration changes instead of recreating it.
        retainInstance = true
    }

    private fun loadProfileData(viewMain: View){

        // Catches failures before the request is sent, such as requireActivity or requireContext
        // throwing when the fragment is not attached.
        try {
            val prefs: SharedPreferences = requireActivity().getSharedPreferences(Constant.PREF_NAME, Context.MODE_PRIVATE)
            // The value stored under the PREF_NAME key becomes the last path segment, and
            // getUserDetails sends the same value as access_token.
            val apiUrl = Constant.getBaseUrl(requireContext()) + Constant.getProfile + prefs.getString(Constant.PREF_NAME, "")
            // A non-200 or missing response only hides the spinner, and a 200 with a null body
            // leaves it showing.
            Utils.doRestCall(activity, apiUrl, Utils.HTTP_METHOD.GET, Utils.FORMATTER.JSON) {_, respJson, isError ->
                if(respJson?.status == 200) {
                    try {
                        if (respJson?.json != null) {
                            val mainJson = respJson?.json!!
                            getUserDetails(mainJson,viewMain)
                        }
                    } catch (e: Exception) {
                        Log.e(TAG, "" + e.message)
                        activity?.runOnUiThread { progressBar!!.visibility = View.GONE }
                    }
                }else{
                       activity?.runOnUiThread{
                           progressBar!!.visibility = View.GONE
                       }
                }
            }
        } catch (e : Exception) {
            Log.e(TAG, "" + e.message)
        }
    }
    private val TAG = "PrivacyFragment"

    private fun getUserDetails(mainJson: JSONObject,viewMain: View){
        // Only the first oauth_ids entry is used. An empty array throws JSONException, which the
        // caller's catch logs and hides the spinner; the tabs never load.
        val oauthId = mainJson.getJSONObject("data").getJSONArray("oauth_ids").get(0)
        val prefs: SharedPreferences = requireActivity().getSharedPreferences(Constant.PREF_NAME, Context.MODE_PRIVATE)
        val token = prefs.getString(Constant.PREF_NAME, "")
        // The first oauth id goes in the path, and the stored preference value goes in the
        // access_token query parameter.
        val apiUrl = Constant.getBaseUrl(requireContext()) + "api/profiles/v1/user/identity/" + oauthId + "?access_token="+token
        Utils.doRestCall(activity, apiUrl, Utils.HTTP_METHOD.GET, Utils.FORMATTER.JSON) {_, respJson, isError ->
            if(respJson?.status == 200) {
                try {
                    if (respJson?.json != null) {
                        val userData =  respJson?.json!!
                        // Mutates the profile's data object in place, so getJSONObject("data")
                        // inside the UI block returns it with userdata added.
                        mainJson.getJSONObject("data").put("userdata",userData.getJSONObject("userdata"))
                        // If the fragment has detached before the response arrives,
                        // requireActivity throws, and the catch below logs it; activity is then
                        // null, so the spinner call is skipped.
                        requireActivity().runOnUiThread {
                            loadFragment(mainJson.getJSONObject("data"),viewMain)
                            progressBar!!.visibility = View.GONE
                        }
                    }
                } catch (e: Exception) {
                    Log.e(TAG, "" + e.message)
                    activity?.runOnUiThread { progressBar!!.visibility = View.GONE }
                }
            }else{
                activity?.runOnUiThread {
                    progressBar!!.visibility = View.GONE
                }
            }
        }
    }
    private fun loadFragment(respJson: JSONObject,viewMain: View){
        // Scoped to the host activity, so any fragment that asks that activity's provider for
        // DataObseravble receives this same instance and its data.
        viewModel = activity?.let { ViewModelProviders.of(it).get(DataObseravble::class.java) }
        if(viewModel == null){
            throw Exception("Invalid Activity")
        }
        // Set before the pager and its tab fragments are created.
        viewModel!!.data.value = respJson.toString()

        val viewPager = viewMain.findViewById<ViewPager>(R.id.viewpager)
        setupViewPager(viewPager)

        val tabs = viewMain.findViewById<TabLayout>(R.id.result_tabs)
        tabs.setupWithViewPager(viewPager)
    }


}
