/*
 * Lists the user's registered devices from JSON held by a DataObseravble view model shared with
 * the host activity, and lets the user delete them. Each row's delete button opens a confirmation
 * dialog, and confirming sends a DELETE for that device's key to the server through
 * Utils.doRestCall. For another device, a successful reply only hides its row. For the device
 * running the app, it removes the matching Passpoint Wi-Fi profile, clears the saved preferences
 * and restarts at SignUpActivity.
 */
package com.cisco.or.fragments

import android.app.AlertDialog
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.content.SharedPreferences
import android.graphics.Color
import android.net.wifi.WifiManager
import android.net.wifi.hotspot2.ConfigParser
import android.net.wifi.hotspot2.PasspointConfiguration
import android.os.Build
import android.os.Bundle
import android.provider.Settings
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageButton
import android.widget.LinearLayout
import android.widget.TextView
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentActivity
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProviders
import com.cisco.or.R
import com.cisco.or.activity.SignUpActivity
import com.cisco.or.utils.Constant
import com.cisco.or.utils.DataObseravble
import com.cisco.or.utils.Utils
import org.json.JSONObject

class DevicesFragment : Fragment() {
    /**
     * Comes from the activity scope, so every fragment of the same activity that asks for
     * DataObseravble gets the same instance and data.
     */
    private lateinit var viewModel: DataObseravble
    private val TAG: String = "DevicesFragment"
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {

        // Throws if the fragment has no activity, because the view model is scoped to the host
        // activity rather than to this fragment.
        viewModel = ViewModelProviders.of(activity ?: throw Exception("Invalid Activity")).get(DataObseravble::class.java)
        val view = inflater.inflate(R.layout.devices, container, false)
        // Observed with viewLifecycleOwner, so updates stop when this fragment's view is
        // destroyed; each emission inflates one row per token key and adds it to devicelayout.
        viewModel.data.observe(viewLifecycleOwner, Observer {
            val jsonStg = viewModel.data.value as String
            // The value must be a JSON string with a "tokens" object whose keys are compared with
            // this device's ANDROID_ID, each entry holding "name" and "deviceType"; a missing
            // field makes getString throw.
            val jsonObject = JSONObject(jsonStg)
            val tokens = jsonObject.getJSONObject("tokens")

            tokens.keys().forEachRemaining { key ->
                val name = tokens.getJSONObject(key).getString("name")
                var deviceType = tokens.getJSONObject(key).getString("deviceType")
                val deviceDataView = inflater.inflate(R.layout.devices_data, container, false)
                deviceDataView.findViewById<TextView>(R.id.deviceText).text = name

                // org.json hands back a JSON null as the text "null", so that string is caught
                // here along with blank values.
                if (deviceType.isNullOrBlank() || deviceType.equals("null")) {
                    deviceType = "Not Available"
                }
                val androidId = Settings.Secure.getString(requireActivity().getContentResolver(),Settings.Secure.ANDROID_ID);
                // The current device is listed first
                if(androidId==key){
                    deviceType = "${deviceType} (current device)"
                    // Example: with keys A, B, C in iteration order and this device as C, A and B
                    // are appended and C is then inserted at index 0, so the rows read C, A, B.
                    view.findViewById<LinearLayout>(R.id.devicelayout).addView(deviceDataView, 0)
                }else{
                    view.findViewById<LinearLayout>(R.id.devicelayout).addView(deviceDataView)
                }   
                
                // Set after the row is placed and after the suffix is added, so the current
                // device's type reads with "(current device)".
                deviceDataView.findViewById<TextView>(R.id.deviceType).text = deviceType
                deviceDataView.findViewById<ImageButton>(R.id.deleteDevice).setClickable(true)
                // The same androidId check picks the path: the current device goes through
                // deleteDevice, which ends the session on success, and any other device goes
                // through showDeleteConfirmation, which only hides its row; it, the tapped button,
                // becomes mainView.
                deviceDataView.findViewById<ImageButton>(R.id.deleteDevice).setOnClickListener{
                    if(androidId==key){
                        deleteDevice(activity,key, deviceDataView, it, name)
                    }else{
                        showDeleteConfirmation(key, deviceDataView, it, name)
                    }
                }
            }

        })
        return view
    }

    private fun deleteDevice(activity: FragmentActivity?,key: String, deviceDataView: View, mainView: View, deviceName: String) {
        // Confirms deleting the device running the app; setCancelable(false) means back or outside
        // taps do nothing, so only Delete or Cancel closes it, and Delete passes islogout true.
        val builder = AlertDialog.Builder(context)
        builder.setMessage("Are you sure you want to remove this device? This will remove device history and turn off OpenRoaming on this device.")
            .setTitle("Delete")
            .setCancelable(false)
            .setPositiveButton(
                "Delete",
                DialogInterface.OnClickListener { dialog, id ->
                    removeDeviceFromServer(key, deviceDataView, mainView, true)
                })
            .setNegativeButton(
                "Cancel",
                DialogInterface.OnClickListener { dialog, id ->
                    dialog.cancel()
                })
        val alert = builder.create()
        alert.show()

        // Buttons are styled after show(), once the dialog has created them; both get the same
        // text color.
        val btnNegative = alert.getButton(DialogInterface.BUTTON_NEGATIVE)
        btnNegative.setTextColor(Color.parseColor("#049FD9"))
        val btnPositive = alert.getButton(DialogInterface.BUTTON_POSITIVE)
        btnPositive.setTextColor(Color.parseColor("#049FD9"))
    }
    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)

    }
    private fun showDeleteConfirmation(key: String, deviceDataView: View, mainView: View, deviceName:String){

        // Same dialog as deleteDevice but names the target device and passes islogout false, so
        // success only hides that row.
        val builder = AlertDialog.Builder(context)
        builder.setMessage("Are you sure you want to remove ${deviceName}? Doing this will revoke access to OpenRoaming from that device.")
            .setTitle("Delete")
            .setCancelable(false)
            .setPositiveButton("Delete",
                DialogInterface.OnClickListener { dialog, id ->
                    removeDeviceFromServer(key, deviceDataView, mainView, false)

                })
            .setNegativeButton("Cancel",
                DialogInterface.OnClickListener { dialog, id ->
                    dialog.cancel()
                })
        val alert = builder.create()
        alert.show()

        val btnNegative = alert.getButton(DialogInterface.BUTTON_NEGATIVE)
        btnNegative.setTextColor(Color.parseColor("#049FD9"))
        val btnPositive = alert.getButton(DialogInterface.BUTTON_POSITIVE)
        btnPositive.setTextColor(Color.parseColor("#049FD9"))
    }
    private fun removeDeviceFromServer(key: String, deviceDataView: View, mainView: View, islogout: Boolean){
        // The access token and base URL are read fresh on every delete, the token defaulting to an
        // empty string when absent.
        val sharedPreferences: SharedPreferences = requireActivity().getSharedPreferences(Constant.PREF_NAME, Context.MODE_PRIVATE)
        val access_token = sharedPreferences.getString(Constant.PREF_NAME, "")
        var baseUrl = Constant.getBaseUrl(requireContext())
        // baseUrl is joined to the path with no separator, so it needs a trailing slash; the
        // device key becomes the last path segment and the token a query parameter.
        val url = "${baseUrl}api/profiles/v1/user/passpoint/${key}?access_token=${access_token}"
        Utils.doRestCall(
            activity, url, Utils.HTTP_METHOD.DELETE, Utils.FORMATTER.JSON ){
                callbackContext, response: Utils.HTTPResponse?, err ->
            if(response != null && response?.status == 200) {
                try {
                    if(response != null && response?.json != null) {

                        // Row hiding and the logout flow are posted to the UI thread, so they run
                        // there whichever thread delivers the callback.
                        activity?.runOnUiThread(java.lang.Runnable {



                            if(islogout){
                                removeProfile()
                            }else{
                                deviceDataView.visibility = View.GONE
                            }
                        })
                    }
                } catch (e: Exception) {
                    Log.e(TAG, "${e.message}")
                }
            }else{
                activity?.runOnUiThread(java.lang.Runnable {

                })
            }

        }
        // mainView is the tapped delete button; it is invalidated here in the calling method, not
        // inside the response callback.
        mainView.invalidate()


    }

    /**
     * Runs on the UI thread after the current device is deleted on the server: removes the
     * Passpoint profile whose home provider FQDN matches the saved one, then clears all
     * preferences, finishes the activity and opens SignUpActivity.
     */
    private fun removeProfile(){

        try {
            val wifiManager = requireActivity().getSystemService(Context.WIFI_SERVICE) as WifiManager
            // A null or empty list takes the else branch, where the outcome depends on the Android
            // version.
            val passpointList: List<PasspointConfiguration>? =
                wifiManager.passpointConfigurations
            val sharedPreferences: SharedPreferences = requireActivity().getSharedPreferences(Constant.PREF_NAME, Context.MODE_PRIVATE)
            val fqdn = sharedPreferences.getString(Constant.FQDN, "")
            if (passpointList != null && passpointList.size > 0) {
                for (passpoint in passpointList) {
                    // Each saved profile whose home service provider FQDN equals the stored FQDN
                    // is removed by that FQDN; if none match, nothing is removed but the session
                    // still ends below.
                    if (passpoint.homeSp != null && passpoint.homeSp.fqdn != null && passpoint.homeSp.fqdn == fqdn) {
                        wifiManager.removePasspointConfiguration(fqdn)
                    }
                }
                try {
                    val editor = sharedPreferences.edit()
                    editor.clear()
                    // commit() writes synchronously, so the cleared preferences are stored before
                    // SignUpActivity starts.
                    editor.commit()
                    val intent = Intent(activity, SignUpActivity::class.java)
                    activity?.finish()
                    startActivity(intent)

                } catch (e: Exception) {
                    Log.e(TAG, "${e.message}")
                }
            } else {
                // On Android 10 the profile is replaced with a placeholder profile from the server
                if(Build.VERSION.SDK_INT == Build.VERSION_CODES.Q) {
                    val dummyProfileURL = Constant.dummyProfileURL
                    // The placeholder is fetched as raw bytes and handled inside the callback; on
                    // a non-200 reply nothing is cleared and no activity change happens.
                    Utils.doRestCall(
                        activity,
                        dummyProfileURL,
                        Utils.HTTP_METHOD.GET,
                        Utils.FORMATTER.BINARY
                    ) { callbackContext, response: Utils.HTTPResponse?, err ->
                        if (response != null && response?.status == 200) {
                            try {
                                val data: ByteArray? = response?.data
                                // The bytes are parsed as an application/x-wifi-config file, the
                                // Passpoint provisioning format that ConfigParser reads.
                                val hs20Cfg: PasspointConfiguration? =
                                    ConfigParser.parsePasspointConfig(
                                        "application/x-wifi-config",
                                        data
                                    )
                                try {
                                    val sharedPreferences: SharedPreferences = requireActivity().getSharedPreferences(
                                        Constant.PREF_NAME,
                                        Context.MODE_PRIVATE
                                    )
                                    val editor = sharedPreferences.edit()
                                    editor.clear()
                                    editor.commit()
                                    // Preferences are already cleared before the placeholder is
                                    // installed, so an exception while installing is logged with
                                    // the session data gone and SignUpActivity not started.
                                    wifiManager.addOrUpdatePasspointConfiguration(hs20Cfg)
                                    val intent = Intent(activity, SignUpActivity::class.java)
                                    activity?.finish()
                                    startActivity(intent)
                                } catch (e: Exception) {
                                    Log.e(TAG, "${e.message}")
                                }
                            } catch (e: Exception) {
                                Log.e(TAG, "${e.message}")
                            }
                        }
                    }
                } else {
                    // On any other version there is nothing to install: the session ends here.
                    val editor = sharedPreferences.edit()
                    editor.clear()
                    editor.commit()
                    activity?.finish()
                    startActivity(Intent(activity, SignUpActivity::class.java))
                }
            }
        } catch (e: Exception) {
            Log.e(TAG, "${e.message}")
            // The device is already deleted on the server, so the session ends here too.
            activity?.getSharedPreferences(Constant.PREF_NAME, Context.MODE_PRIVATE)?.edit()?.clear()?.commit()
            activity?.finish()
            activity?.startActivity(Intent(activity, SignUpActivity::class.java))
        }

    }
}
