/*
 * Shows the signed-in user's linked identities from JSON held in an activity-scoped view model,
 * and lets the user switch email sharing, log out or delete the account. Each time the observed
 * data changes, onCreateView parses it, wires the logout and delete buttons, and adds one row per
 * recognised oauth id. Flipping a row's switch stores the "sendEmail" flag and sends the choice to
 * the server; on success, installProfile downloads and installs the Passpoint profile again.
 * Logout and delete each need a confirmation dialog, then call the server with the stored access
 * token. On HTTP 200 they call removeProfile, which drops the matching Wi-Fi configuration, clears
 * preferences and opens SignUpActivity.
 */
package com.cisco.or.fragments

import android.app.Activity
import android.app.AlertDialog
import android.content.Context
import android.content.Intent
import android.graphics.Color
import android.net.wifi.WifiManager
import android.net.wifi.hotspot2.ConfigParser
import android.os.Build
import android.os.Bundle
import android.provider.Settings
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.LinearLayout
import android.widget.Switch
import android.widget.TextView

import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentActivity
import androidx.lifecycle.ViewModelProviders

import com.cisco.or.R
import com.cisco.or.activity.SignUpActivity
import com.cisco.or.utils.Constant
import com.cisco.or.utils.DataObseravble
import com.cisco.or.utils.Utils

import java.io.IOException
import java.net.URLEncoder

import org.json.JSONObject

class IdentitiesFragment : Fragment() {
    /**
     * Assigned in onCreateView before the observer is registered. It is obtained from the
     * activity's provider, so it is the instance the hosting activity and its other fragments see.
     */
    private lateinit var viewModel : DataObseravble

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        // This one preferences file holds the access token (read under the key
        // Constant.PREF_NAME), the stored FQDN and the "sendEmail" flag.
        val account = requireActivity().getSharedPreferences(Constant.PREF_NAME, Context.MODE_PRIVATE)
        // The model is scoped to the activity rather than to this fragment, so data posted there
        // reaches this observer; a null activity throws here.
        viewModel = activity?.let { ViewModelProviders.of(it).get(DataObseravble::class.java) } ?: throw Exception("Invalid Activity")
        val view = inflater.inflate(R.layout.identity, container, false)
        viewModel.data.observe(viewLifecycleOwner, { _ ->
            val body = viewModel.data.value

            // The body must be a JSON object with an "oauth_ids" array and a "userdata" object
            // holding "email"; deleteAccount also reads a "tokens" object. getJSONArray and
            // getJSONObject throw JSONException when a key is absent.
            var jsonData = JSONObject(body)
            val logout = view.findViewById<Button>(R.id.logout)
            // Both listeners capture this run's jsonData, and each observer run sets new ones, so
            // the buttons always act on the latest data.
            logout.setOnClickListener { logOutUser(activity,jsonData) }

            val deleteAccount = view.findViewById<Button>(R.id.deleteaccount)
            deleteAccount.setOnClickListener { deleteAccount(activity,jsonData) }

            var oauth_ids = jsonData.getJSONArray("oauth_ids");
            var len = oauth_ids.length();

            // With zero ids the range 0..-1 is empty and no rows are added; with two ids, i takes
            // 0 and then 1.
            for (i in 0 .. len-1){
                // A JSON null entry comes back as JSONObject.NULL, not Kotlin null, so it passes
                // this check; its text is "null", which matches neither prefix, and the continue
                // below skips it.
                val oauthId = oauth_ids.get(i);
                if(oauthId != null){

                    // Only ids starting with one of these two prefixes get a row layout. Any other
                    // id is skipped.
                    var identityRow: View?
                    if(oauthId.toString().startsWith("openroaminggoogle")){
                        // Informational messages are logged at error level here.
                        Log.e(TAG, "Google Login")
                        identityRow = inflater.inflate(R.layout.identity_data_google, container, false);
                    }else if(oauthId.toString().startsWith("openroamingapple")){
                        identityRow = inflater.inflate(R.layout.identity_data_apple, container, false);
                        Log.e(TAG, "Apple Login")
                    }else{
                        continue
                    }
                    // The email comes from the single "userdata" object, so every row shows the
                    // same address. getString returns the text "null" for a JSON null, so
                    // {"email": null} ends up showing "Not Available".
                    var emailStr = jsonData.getJSONObject("userdata").getString("email");
                    if (emailStr == null || emailStr.isBlank() || emailStr == "null" ){
                        emailStr = "Not Available"
                    }


                    // The non-null assertion holds because both matching branches assign
                    // identityRow and every other case has already continued.
                    identityRow!!.findViewById<TextView>(R.id.emailText).setText(emailStr);

                    var switch = identityRow.findViewById<Switch>(R.id.switch1);

                    // The flag defaults to true when nothing is stored. Every row reads the same
                    // key, so all switches start in the same state.
                    var sendmail = account.getBoolean("sendEmail", true)
                    switch.isChecked = sendmail
                    // Offline, the change is undone and an alert is shown. Online, the flag is
                    // saved first. Turning the switch off goes through the shareEmail
                    // confirmation; turning it on is sent to the server at once.
                    switch.setOnCheckedChangeListener { _, isChecked ->
                        if (!Utils.isNetworkAvailable(activity)) {
                            Utils.showAlert(activity)
                            // Puts the switch back where it was, so it keeps matching the stored
                            // flag.
                            switch.isChecked = !isChecked
                        } else {
                            val editor = account.edit()
                            editor.putBoolean("sendEmail", isChecked)
                            // apply writes in the background. The flag is saved before the server
                            // call and does not depend on its result.
                            editor.apply()
                            if(!isChecked){
                                shareEmail(activity,switch)
                            }else{
                                sendEmailSharing(isChecked)
                            }
                        }
                    }

                    // Each accepted id appends its own row to identityLayout.
                    view.findViewById<LinearLayout>(R.id.identityLayout).addView(identityRow);
                }
            }
        })
        return view
    }

    // this function is use to send and update email sharing status on server.
    private fun sendEmailSharing(check : Boolean) {
        try {
            val account = requireActivity().getSharedPreferences(Constant.PREF_NAME, Context.MODE_PRIVATE)
            // The path segment is the negation of check: switch on (true) sends
            // ".../anonymousemail/false", and switch off sends ".../anonymousemail/true". A
            // missing token gives an empty access_token value.
            val url = Constant.getBaseUrl(requireContext()) + "api/profiles/v1/user/anonymousemail/" + !check + "?access_token=" + account.getString(Constant.PREF_NAME, "")

            // Only a response with status 200 leads to further work. A null response (for example
            // after an IOException) or any other status falls to the else branch.
            Utils.doRestCall(activity, url, Utils.HTTP_METHOD.PUT, Utils.FORMATTER.TEXT) { context: Context, response: Utils.HTTPResponse?, e: IOException? ->
            // this condition is use to check the response is not null and the status is equal to 200
                if (response != null && response!!.status == 200) {
                    try {
                        if (response != null) {
                            if (response!!.status == 200) {
                                // After the server accepts the change, the Passpoint profile is
                                // downloaded and installed again; nothing is done on completion.
                                // If the fragment is detached, requireActivity throws, and the
                                // catch below logs it.
                                installProfile(requireActivity()) {}
                            }
                        }
                    } catch (e: Exception) {
                        Log.e(TAG, "" + e.message)
                    }
                } else {
                    activity?.runOnUiThread(java.lang.Runnable {

                    })
                }
            }
        } catch (e: java.lang.Exception) {
            Log.e(TAG, "" + e.message)
        }
    }

    companion object {
        private val TAG = "IdentitiesFragment"

        /**
         * Avoids repeating the manufacturer. For example, manufacturer "Acme" with model "Acme Z5"
         * gives "Acme Z5", and model "Z5" gives "Acme Z5". The startsWith check is case-sensitive.
         */
        private fun getDeviceName(): String {
            val manufacturer = Build.MANUFACTURER
            val model = Build.MODEL
            return if (model.startsWith(manufacturer)) {
                model
            } else {
                "$manufacturer $model"
            }
        }

        /**
         * Fetches this device's Passpoint profile, installs it and stores its FQDN. AfterSigningActivity
         * calls it too. onDone runs on the request's thread once the request is over.
         */
        fun installProfile(activity: Activity, onDone: () -> Unit) {
            try {
                // ANDROID_ID is placed in the URL path, so the server builds the profile for this
                // particular device.
                val android_id = Settings.Secure.getString(activity.getContentResolver(), Settings.Secure.ANDROID_ID)
                val account = activity.getSharedPreferences(Constant.PREF_NAME, Context.MODE_PRIVATE)
                // The user-chosen Bluetooth name is URL-encoded as UTF-8. If the setting is
                // absent, encode throws and the outer catch logs it, so no request is sent and
                // onDone never runs.
                val bluetoothName = Settings.Secure.getString(activity.getContentResolver(), "bluetooth_name")
                val url = Constant.getBaseUrl(activity) + "api/profiles/v1/user/passpoint/" + android_id + "/andorid.xml?type=android&client_id=OR_CISCO_ANDROID&name=" + URLEncoder.encode(bluetoothName, "utf-8") + "&devicetype=" + getDeviceName() + "&access_token=" + account.getString(Constant.PREF_NAME, "")
                // BINARY formatting is used so that response.data holds the raw bytes ConfigParser
                // needs.
                Utils.doRestCall(activity, url, Utils.HTTP_METHOD.GET, Utils.FORMATTER.BINARY) { context: Context, response: Utils.HTTPResponse?, e: IOException? ->
                    if (response != null && response!!.status == 200) {
                        try {
                            // Parses the Passpoint installation file under the
                            // "application/x-wifi-config" MIME type. Malformed data ends in an
                            // exception that is caught and logged below, and then no FQDN is
                            // stored.
                            val passPointConfiguration = ConfigParser.parsePasspointConfig("application/x-wifi-config", response!!.data)
                            try {
                                val wifiManager = activity.getSystemService(Context.WIFI_SERVICE) as WifiManager
                                // A configuration with the same FQDN is updated rather than added
                                // twice.
                                wifiManager.addOrUpdatePasspointConfiguration(passPointConfiguration)
                                val editor = account.edit()
                                // removeProfile later matches installed configurations and
                                // suggestions against this stored FQDN to decide which to remove.
                                editor.putString(Constant.FQDN, passPointConfiguration.homeSp.fqdn)
                                editor.apply()
                            } catch (e: Exception) {
                                Log.e(TAG, "" + e.message)
                            }
                        } catch (e: Exception) {
                            Log.e(TAG, "" + e.message)
                        }
                    }
                    // Runs for every completed request, whether it succeeded, returned an error
                    // status or had no response, but not when building the request threw.
                    onDone()
                }
            } catch (e: Exception) {
                Log.e(TAG, "" + e.message)
            }
        }
    }

    /**
     * On confirmation, the account is deleted through deleteAccountFromServer, either directly or
     * after the extra dialog in deleteMsgForMoreDevice when several devices hold tokens.
     */
    private fun deleteAccount(activity: FragmentActivity?, jsonData: JSONObject){
        val builder = AlertDialog.Builder(context)
        builder.setMessage("Are you sure you want to delete your account? This will remove your account and all associated data and history.")
                .setTitle("Delete Account")
                .setCancelable(false)
                .setPositiveButton(
                        "Delete"
                ) { _, _ ->
                    try {
                        // The first oauth id, "" when there is none, is used as the identity. More
                        // than one entry under "tokens" counts as several devices and triggers a
                        // second confirmation.
                        var identity = jsonData.getJSONArray("oauth_ids").optString(0);
                        // length counts the keys of the "tokens" object. For example,
                        // {"a":…,"b":…} gives 2, which is more than 1, so the second dialog is
                        // shown.
                        var deviceCount = jsonData.getJSONObject("tokens").length();
                        if(deviceCount>1){
                            deleteMsgForMoreDevice(identity);
                        }else{
                            deleteAccountFromServer(identity)
                        }
                    }catch (e:Exception){
                        throw e
                    }
                }
                .setNegativeButton(
                        "Cancel"
                ) { dialog, _ -> dialog.cancel() }
        val dialog = builder.create()
        dialog.show()
        // getButton returns the buttons only once the dialog has been shown, so the colours must
        // be set after show().
        dialog.getButton(AlertDialog.BUTTON_NEGATIVE).setTextColor(Color.parseColor("#049FD9"))
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).setTextColor(Color.parseColor("#049FD9"))
    }

    /**
     * A second confirmation, shown only when more than one token exists; Delete continues to the
     * server call and Cancel stops the deletion.
     */
    private fun deleteMsgForMoreDevice(identity:String){
        val builder = AlertDialog.Builder(context)
        builder.setMessage("You have more than one device using OpenRoaming, deleting your account will remove OpenRoaming for all your devices")
                .setTitle("Delete for All Devices")
                .setCancelable(false)
                .setPositiveButton(
                        "Delete"
                ) { _, _ ->
                    deleteAccountFromServer(identity);
                }
                .setNegativeButton(
                    "Cancel"
                ) { dialog, _ -> dialog.cancel() }
        val dialog = builder.create()
        dialog.show()
        dialog.getButton(AlertDialog.BUTTON_NEGATIVE).setTextColor(Color.parseColor("#049FD9"))
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).setTextColor(Color.parseColor("#049FD9"))
    }

    /**
     * Sends DELETE to the user endpoint with the stored token as a query parameter. Only a 200
     * response leads to removeProfile.
     */
    private fun deleteAccountFromServer(identity:String){
        val account = requireActivity().getSharedPreferences(Constant.PREF_NAME, Context.MODE_PRIVATE)
        val access_token = account.getString(Constant.PREF_NAME, "")
        val url = Constant.getBaseUrl(requireContext()) + "api/profiles/v1/user" + "?access_token=" + access_token
        Utils.doRestCall(activity, url, Utils.HTTP_METHOD.DELETE, Utils.FORMATTER.JSON) { context: Context, response: Utils.HTTPResponse?, e: IOException? ->
            if (response != null && response!!.status == 200) {
                try {
                    // removeProfile finishes this activity and starts another, so it is posted to
                    // the UI thread. A null activity skips it.
                    activity?.runOnUiThread(java.lang.Runnable {
                        removeProfile()
                    })
                } catch (e: Exception) {
                    Log.e(TAG, "" + e.message)
                }
            } else {
                activity?.runOnUiThread(java.lang.Runnable {
                })
            }
        }
    }

    /**
     * Called only after the switch was turned off. The server is told the final choice from the
     * dialog.
     */
    private fun shareEmail(activity: FragmentActivity?, switch: Switch){
        val builder = AlertDialog.Builder(context)
        builder.setMessage("Not sharing email may limit your ability to connect networks that require an email address to connect you")
                .setTitle("Do Not Share Email")
                .setTitle("Do Not Share Email")
                .setCancelable(false)
                .setPositiveButton(
                        "Proceed"
                ) { _, id ->
                   switch.isChecked = false; 
                   // The switch is already off, so setting it false again does not trigger the
                   // change listener; only this call sends the choice.
                   sendEmailSharing(switch.isChecked)
                }
                .setNegativeButton(
                        "Cancel"
                ) { dialog, _ -> 
                    switch.isChecked = true; 
                    // Setting the switch back to true changes its state, so the row's listener
                    // also runs with true and the stored flag returns to true.
                    sendEmailSharing(switch.isChecked)
                    dialog.cancel()
                }
        val dialog = builder.create()
        dialog.show()
        dialog.getButton(AlertDialog.BUTTON_NEGATIVE).setTextColor(Color.parseColor("#049FD9"))
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).setTextColor(Color.parseColor("#049FD9"))
    }
    
    /**
     * Confirms first. On Logout, calls the logout endpoint with the stored token, and on a 200
     * response removes the profile and returns to sign-in.
     */
    private fun logOutUser(activity: FragmentActivity?, jsonData: JSONObject){
        val builder = AlertDialog.Builder(context)
        builder.setMessage("Logout will turn off OpenRoaming on this device. You will have to log in again to activate. Are you sure you want to log out?")
                .setTitle("Logout")
                .setCancelable(false)
                .setPositiveButton(
                        "Logout"
                ) { _, _ ->
                    try {
                        val account = requireActivity().getSharedPreferences(Constant.PREF_NAME, Context.MODE_PRIVATE)
                        val access_token = account.getString(Constant.PREF_NAME, "")
                        val url = Constant.getBaseUrl(requireContext()) + "api/profiles/logout" + "?access_token=" + access_token
                        // The callback looks up getActivity() when the request completes, rather
                        // than using the activity parameter.
                        Utils.doRestCall(getActivity(), url, Utils.HTTP_METHOD.GET, Utils.FORMATTER.TEXT) { context: Context, response: Utils.HTTPResponse?, e: IOException? ->
                            if (response != null && response!!.status == 200) {
                                try {
                                    getActivity()?.runOnUiThread(java.lang.Runnable {
                                        removeProfile()
                                    })
                                } catch (e: Exception) {
                                    Log.e(TAG, "" + e.message)
                                }
                            } else {
                                getActivity()?.runOnUiThread(java.lang.Runnable {
                                })
                            }
                        }
                    }catch (e:Exception){
                        throw e
                    }
                }
                .setNegativeButton(
                        "Cancel"
                ) { dialog, _ -> dialog.cancel() }
        val dialog = builder.create()
        dialog.show()
        dialog.getButton(AlertDialog.BUTTON_NEGATIVE).setTextColor(Color.parseColor("#049FD9"))
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).setTextColor(Color.parseColor("#049FD9"))
    }

    /**
     * Clears the local sign-in state after logout or deletion. Each path ends by clearing
     * preferences, finishing the activity and opening SignUpActivity, except the Q download path
     * when its request or parsing fails.
     */
    private fun removeProfile() {
        try {
            val wifiManager = requireActivity().getSystemService(Context.WIFI_SERVICE) as WifiManager
            val configs = wifiManager.passpointConfigurations
            val account = requireActivity().getSharedPreferences(Constant.PREF_NAME, Context.MODE_PRIVATE)
            // Defaults to "" when no profile was installed through installProfile.
            val fqdn = account.getString(Constant.FQDN, "")
            // If any Passpoint configs exist, the one whose FQDN matches the stored value is
            // removed, then preferences are cleared and sign-in is shown. Otherwise the steps
            // depend on the SDK level. If the configs cannot be read or removed, the catch below
            // still clears preferences and shows sign-in.
            if (configs != null && configs.size > 0) {
                for (config in configs) {
                    if (config.homeSp != null) {
                        if (config.homeSp.fqdn != null) {
                            if (config.homeSp.fqdn == fqdn) {
                                // Every installed configuration whose FQDN equals the stored one
                                // is removed by that FQDN.
                                wifiManager.removePasspointConfiguration(fqdn)
                            }
                        }
                    }
                }
                try {
                    val preferences = requireActivity().getSharedPreferences(Constant.PREF_NAME, Context.MODE_PRIVATE)
                    val editor = preferences.edit()
                    editor.clear()
                    // commit writes synchronously, so preferences are empty before SignUpActivity
                    // starts.
                    editor.commit()
                    val i = Intent(activity, SignUpActivity::class.java)
                    activity?.finish()
                    startActivity(i)
                } catch (e2: java.lang.Exception) {
                    Log.e(TAG, "" + e2.message)
                }
            } else {
                // This branch runs only on exactly Q. On every other SDK, preferences are cleared
                // and sign-in is shown.
                if (Build.VERSION.SDK_INT == Build.VERSION_CODES.Q) {
                    // Preferences are cleared only after this download returns status 200 and
                    // parses; otherwise nothing further happens in this path.
                    val url = Constant.dummyProfileURL
                    Utils.doRestCall(activity, url, Utils.HTTP_METHOD.GET, Utils.FORMATTER.BINARY) { context: Context, response: Utils.HTTPResponse?, e: IOException? ->
                        if (response != null && response!!.status == 200) {
                            try {
                                val passPointConfiguration = ConfigParser.parsePasspointConfig("application/x-wifi-config", response!!.data)
                                try {
                                    val preferences = requireActivity().getSharedPreferences(Constant.PREF_NAME, Context.MODE_PRIVATE)
                                    val editor = preferences.edit()
                                    editor.clear()
                                    editor.commit()
                                    // The downloaded configuration is added after preferences are
                                    // cleared, so its FQDN is not stored.
                                    wifiManager.addOrUpdatePasspointConfiguration(passPointConfiguration)
                                    val i = Intent(activity, SignUpActivity::class.java)
                                    activity?.finish()
                                    startActivity(i)
                                } catch (e2: java.lang.Exception) {
                                    Log.e(TAG, "" + e2.message)
                                }
                            } catch (e2: java.lang.Exception) {
                                Log.e(TAG, "" + e2.message)
                            }
                        }
                    }
                } else {
                    // On R and later, networkSuggestions lists this app's suggestions, and each
                    // one whose Passpoint FQDN matches the stored value is removed. Below R, this
                    // step is skipped.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                        val networkSuggestions = wifiManager.networkSuggestions
                        for (networkSuggestion in networkSuggestions) {
                            if (networkSuggestion.passpointConfig != null && networkSuggestion.passpointConfig!!.homeSp.fqdn == fqdn) {
                                wifiManager.removeNetworkSuggestions(listOf(networkSuggestion))
                            }
                        }
                    }
                    try {
                        val preferences = requireActivity().getSharedPreferences(Constant.PREF_NAME, Context.MODE_PRIVATE)
                        val editor = preferences.edit()
                        editor.clear()
                        editor.commit()
                        val i = Intent(activity, SignUpActivity::class.java)
                        activity?.finish()
                        startActivity(i)
                    } catch (e2: java.lang.Exception) {
                        Log.e(TAG, "" + e2.message)
                    }
                }
            }
        } catch (e: java.lang.Exception) {
            Log.e(TAG, "" + e.message)
            // The session has ended on the server, so it ends on this device too.
            activity?.getSharedPreferences(Constant.PREF_NAME, Context.MODE_PRIVATE)?.edit()?.clear()?.commit()
            activity?.finish()
            activity?.startActivity(Intent(activity, SignUpActivity::class.java))
        }
    }

    /**
     * Adds nothing to the superclass behaviour.
     */
    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
    }
}
