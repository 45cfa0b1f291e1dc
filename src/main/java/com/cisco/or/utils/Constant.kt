/*
 * Holds shared preference keys, API paths and web page addresses, and chooses a regional API host.
 * userLocale turns the SIM country, or the device locale when the SIM reports none, into a region
 * code of EU, SG or US. getBaseUrl reads the preference file and returns a host, preferring an
 * explicit BASE_URL entry over the stored region code. Each userLocale call also stores its
 * context in ctx.
 */
package com.cisco.or.utils

import android.content.Context
import android.telephony.TelephonyManager
import java.util.Locale

class Constant {

    companion object {
        /**
         * Name of the private SharedPreferences file that getBaseUrl reads.
         */
        val PREF_NAME = "ACCESS_TOKEN"
        val BASE_URL = "BASE_URL"
        val FQDN = "INSTALLED_FQDN"
        /**
         * Overwritten by every userLocale call and shared by all users of the companion object.
         */
        var ctx: Context? = null
        val baseURLEU= "https://api.eu.roamingservice.example/"

        val redirectURL= "oneid-oauth://devicetoken.html"
        val authAPI = "api/profiles/v1/oauth2?scope=create_profile&state=sample_app_data&response_type=token"
        /**
         * Ends with access_token= so callers append the token directly after it.
         */
        val getProfile = "api/profiles/v1/user?access_token="
        val userStats = "api/profiles/v1/user/stats?access_token="

        val privacyURL ="https://www.networkvendor.example/c/en/us/about/legal/privacy-full.html"
        val termsURL ="https://wballiance.com/openroaming/toc-2020/"
        val aboutURL ="https://www.networkvendor.example/c/en_in/solutions/enterprise-networks/802-11ax-solution/roaming.html"
        val dummyProfileURL = "https://api.roamingservice.example/api/profiles/v1/user/dummypasspoint/tmp.xml"


        public fun userLocale(context: Context): String {
            ctx = context
            val tm = context.getSystemService(Context.TELEPHONY_SERVICE) as TelephonyManager
            var simcountries = tm.simCountryIso

            // Fall back to the device locale when the SIM reports no country
            val locale = context.resources.configuration.locales
            if(simcountries.isNullOrBlank()){
                // Takes the country of the first configured locale.
                simcountries = locale.get(0).country
            }
            // The list also holds GB, CH, NO, IS and LI, so these countries map to EU as well.
            val EUcountries = arrayOf("BE", "GR", "LT", "PT", "BG", "ES", "LU", "RO",
                "CZ", "FR", "HU", "SI", "DK", "HR", "MT", "SK", "DE", "IT", "NL",
                "FI", "EE", "CY", "AT", "SE", "IE", "LV", "PL", "GB",
                "CH", "NO", "IS", "LI")
            // Matching ignores case, so a SIM country of "fr" becomes "FR" and returns EU;
            // anything unlisted other than SG, including an empty value, returns US.
            if(EUcountries.contains(simcountries.toUpperCase())){
                return "EU"
            }else if(simcountries.uppercase(Locale.ROOT) == "SG"){
                return "SG"
            }else {
                return "US"
            }
        }

        /**
         * The BASE_URL preference, when set, names the host. Otherwise "userlocalePref" is expected
         * to hold a code from userLocale, and a missing or unknown value falls back to the default host.
         */
        public fun getBaseUrl(ctx: Context): String {
            val sharedPreference = ctx.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE)
            // A stored BASE_URL returns at once and skips the region lookup.
            sharedPreference.getString(BASE_URL, null)?.let { return it }
            val locale = sharedPreference.getString("userlocalePref", "")
            if(locale == "EU"){
                return "https://api.eu.roamingservice.example/"
            }else if(locale == "SG"){
                return "https://api.sg.roamingservice.example/"
            }else {
                    return "https://api.roamingservice.example/"
            }
        }


    }
}
