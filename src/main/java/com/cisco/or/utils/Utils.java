/*
 * Collects static helpers for an Android app: ordinal date and duration text for display, Wi-Fi
 * hotspot queries and toggling through reflection on WifiManager, URL assembly, a blocking HTTP
 * call with an asynchronous wrapper, connectivity and visible-fragment checks, and building a
 * Passpoint profile. The asynchronous doRestCall runs the blocking doRestCall on an AsyncTask and
 * hands the result or the IOException to a CallbackFunction, posting an alert through showAlert on
 * failure. configApState reads isApOn before and after it turns Wi-Fi off. Every urlJoin overload
 * converts lists through the shared empty array _strArr and ends in the array-based version.
 */
package com.cisco.or.utils;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiManager;
import android.net.wifi.hotspot2.PasspointConfiguration;
import android.net.wifi.hotspot2.pps.Credential;
import android.net.wifi.hotspot2.pps.HomeSp;
import android.os.AsyncTask;
import android.util.Log;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.lang.reflect.Method;
import java.net.HttpURLConnection;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.stream.Collectors;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/** Utility class for all common methods */
public class Utils {
  private static final String TAG = "Utils";

  /**
   * Returns "" after logging if any step throws; Calendar.getInstance uses the default time zone,
   * and the "hh" and "a" pattern letters give a 12-hour clock with an AM/PM marker.
   */
  public static String getDateFromMillis(long millis) {
    try {
      Calendar calendar = Calendar.getInstance();
      calendar.setTimeInMillis(millis);
      SimpleDateFormat simpleDateFormat;

      // Day 22 gives 22 % 10 = 2 and the 'nd' pattern; day 12 is forced to 0 and gets 'th'; day 30
      // gives 0 and falls to the default.
      int day = calendar.get(Calendar.DAY_OF_MONTH);
      // 11th, 12th and 13th take the "th" suffix
      switch (day >= 11 && day <= 13 ? 0 : day % 10) {
        case 1:
          simpleDateFormat = new SimpleDateFormat("d'st' MMM yyyy hh:mm a");
          break;
        case 2:
          simpleDateFormat = new SimpleDateFormat("d'nd' MMM yyyy hh:mm a");
          break;
        case 3:
          simpleDateFormat = new SimpleDateFormat("d'rd' MMM yyyy hh:mm a");
          break;
        default:
          simpleDateFormat = new SimpleDateFormat("d'th' MMM yyyy hh:mm a");
          break;
      }
      return simpleDateFormat.format(calendar.getTime());
    } catch (Exception e) {
      Log.e(TAG, e.getMessage());
      return "";
    }
  }

  /**
   * Uses the same suffix rule without the time; a null date makes setTime throw, which the catch
   * turns into "".
   */
  public static String getFormattedDate(Date date) {
    SimpleDateFormat simpleDateFormat;
    try {
      Calendar calendar = Calendar.getInstance();
      calendar.setTime(date);

      int day = calendar.get(Calendar.DAY_OF_MONTH);
      // 11th, 12th and 13th take the "th" suffix
      switch (day >= 11 && day <= 13 ? 0 : day % 10) {
        case 1:
          simpleDateFormat = new SimpleDateFormat("d'st' MMM yyyy");
          break;
        case 2:
          simpleDateFormat = new SimpleDateFormat("d'nd' MMM yyyy");
          break;
        case 3:
          simpleDateFormat = new SimpleDateFormat("d'rd' MMM yyyy");
          break;
        default:
          simpleDateFormat = new SimpleDateFormat("d'th' MMM yyyy");
          break;
      }
      return simpleDateFormat.format(date);
    } catch (Exception e) {
      Log.e(TAG, e.getMessage());
      return "";
    }
  }

  // Formats a duration given in minutes as "H hr MM min " or "M min "
  public static String minutesToTime(int minutes) {
    String hr;

    // For 125 minutes, hrs is 2 and min is 5, padded to "05", giving "2 hr 05 min "; 45 gives "45
    // min ", and negative input also takes the else branch.
    if (minutes >= 60) {
      int hrs = minutes / 60;
      int min = minutes % 60;
      hr =
          hrs
              + " hr "
              + (min < 10 ? ("0" + min) : min)
              + " min ";
    } else {
      hr = minutes + " min ";
    }
    return hr;
  }

  /**
   * getDeclaredMethod searches only the runtime class itself; any failure, such as a missing
   * method or a refused call, is swallowed and reported as false.
   */
  public static boolean isApOn(Context context) {
    WifiManager wifimanager = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
    try {
      Method method = wifimanager.getClass().getDeclaredMethod("isWifiApEnabled");
      method.setAccessible(true);
      return (Boolean) method.invoke(wifimanager);
    } catch (Throwable ignored) {
      return false;
    }
  }

  // toggle wifi hotspot on or off
  public static boolean configApState(Context context) {
    // Returns true once the reflective call completes, whether or not the hotspot state actually
    // changed; the invoke result is ignored.
    WifiManager wifimanager = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
    try {
      // Wi-Fi is switched off before the hotspot is turned on. isApOn is read again afterwards,
      // so the new state is the opposite of the current one.
      if (!isApOn(context)) { // check whether wifi hotspot on or off
        wifimanager.setWifiEnabled(false);
      }
      // Unlike isApOn, getMethod looks up only public methods but also searches superclasses; null
      // is then passed as the WifiConfiguration argument.
      Method method =
          wifimanager.getClass().getMethod("setWifiApEnabled", WifiConfiguration.class, boolean.class);

      method.invoke(wifimanager, null, !isApOn(context)); // toggle wifi
      return true;
    } catch (Exception e) {
      e.printStackTrace();
      return false;
    }
  }

  /**
   * A zero-length array cannot be changed, so one instance is shared by every toArray call, which
   * then allocates a String[] of the list's size.
   */
  public static final String[] _strArr = {};

  /**
   * The port defaults to 80 whatever the scheme is.
   */
  public static String urlJoin(String scheme, String[] path, String[] params) {
    return urlJoin(scheme, 80, path, params);
  }

  public static String urlJoin(String scheme, int port, ArrayList<String> path, String[] params) {
    return urlJoin(scheme, port, path.toArray(_strArr), params);
  }

  public static String urlJoin(String scheme, int port, String[] path, ArrayList<String> params) {
    return urlJoin(scheme, port, path, params.toArray(_strArr));
  }

  public static String urlJoin(
      String scheme, int port, ArrayList<String> path, ArrayList<String> params) {
    return urlJoin(scheme, port, path.toArray(_strArr), params.toArray(_strArr));
  }

  /**
   * Example: "srv/", 8080, path {"a","b"}, params {"x=1","y=2"} gives "srv:8080/a/b?x=1&y=2".
   * Segments and parameters are appended as given, without encoding, and a non-null params array
   * must hold at least one element, or params[0] throws ArrayIndexOutOfBoundsException.
   */
  public static String urlJoin(String protocol, int port, String[] path, String[] params) {
    protocol = protocol.replaceAll("/+$", "");
    String fullPath = protocol + ":" + port;

    if (path != null) {
      for (String s : path) {
        fullPath += ("/" + s);
      }
    }

    if (params != null) {
      String paramString = params[0];
      for (int i = 1; i < params.length; i++) {
        paramString += ("&" + params[i]);
      }

      fullPath += ("?" + paramString);
    }

    return fullPath;
  }

  /**
   * As a non-static inner class it needs an enclosing Utils instance, hence new Utils().new
   * HTTPResponse(); status stays -1 and the other fields null until doRestCall fills the ones its
   * formatter selects.
   */
  public class HTTPResponse {
    public String text = null;
    public byte[] data = null;
    public int status = -1;
    public JSONObject json = null;
    public JSONArray jsonArray = null;
    public JSONException jsonException = null;
  }

  /**
   * Selects how the body is read, BINARY into data and all others into text, and which JSON parse
   * runs afterwards.
   */
  public enum FORMATTER {
    TEXT,
    JSON,
    BINARY,
    JSONArray
  }

  public enum HTTP_METHOD {
    GET,
    PUT,
    POST,
    DELETE,
    OPTIONS
  }

  /**
   * Blocks while the request runs, so it must be called off the main thread; IOExceptions
   * propagate to the caller.
   */
  public static HTTPResponse doRestCall(
      String urlString, HTTP_METHOD method, FORMATTER formatter) throws IOException {
    HTTPResponse response = new Utils().new HTTPResponse();

    URL url = new URL(urlString);
    HttpURLConnection connection = (HttpURLConnection) url.openConnection();
    connection.setRequestMethod(method.name());
    // Reading the response code sends the request, so it happens before any stream is taken.
    response.status = connection.getResponseCode();

    // An error status has its body in the error stream; getContent would throw.
    InputStream in =
        response.status >= 400 ? connection.getErrorStream() : (InputStream) connection.getContent();
    // The error stream can be null when there is no body; the empty stream keeps the reading below
    // uniform and yields text "" or zero bytes.
    if (in == null) {
      in = new ByteArrayInputStream(new byte[0]);
    }

    if (formatter == FORMATTER.BINARY) {
      ByteArrayOutputStream buffer = new ByteArrayOutputStream();

      int nRead;
      byte[] data = new byte[4096];

      // Copies in chunks of up to 4096 bytes until read returns -1 at end of stream.
      while ((nRead = in.read(data, 0, data.length)) != -1) {
        buffer.write(data, 0, nRead);
      }

      in.close();

      response.data = buffer.toByteArray();
      buffer.close();
    } else {
      // Decodes with the platform default charset, and joining the lines without a separator drops
      // line breaks, so "a\nb" becomes "ab".
      BufferedReader reader = new BufferedReader(new InputStreamReader(in));
      response.text = reader.lines().collect(Collectors.joining());
      reader.close();
    }

    // TEXT and BINARY have no case and leave the JSON fields null; a parse failure, including one
    // on "", is stored in jsonException instead of thrown.
    switch (formatter) {
      case JSON:
        try {
          response.json = new JSONObject(response.text);
        } catch (JSONException e) {
          response.jsonException = e;
        }
        break;
      case JSONArray:
        try {
          response.jsonArray = new JSONArray(response.text);
        } catch (JSONException e) {
          response.jsonException = e;
        }
        break;
    }
    return response;
  }

  public static boolean isNetworkAvailable(Activity activity) {
    ConnectivityManager conMgr =
        (ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE);
    NetworkInfo netInfo = conMgr.getActiveNetworkInfo();
    // No active network gives a null NetworkInfo, which is reported as false.
    return netInfo != null && netInfo.isConnected();
  }

  public interface CallbackFunction {
    /**
     * Either response is set and e is null, or response is null and e holds the failure; it runs
     * on the AsyncTask's background thread.
     */
    void callback(Context context, HTTPResponse response, IOException e);
  }

  public static void doRestCall(
      final Activity activity,
      String urlString,
      HTTP_METHOD method,
      FORMATTER formatter,
      CallbackFunction callback) {
    // Arguments travel through execute's varargs and are read back by index 0 to 4, so the order
    // passed to execute must match the casts in doInBackground.
    new AsyncTask() {
      @Override
      protected Void doInBackground(Object[] params) {
        try {
          HTTPResponse httpResponse =
              Utils.doRestCall((String) params[1], (HTTP_METHOD) params[2], (FORMATTER) params[3]);
          ((CallbackFunction) params[4]).callback((Context) params[0], httpResponse, null);
        } catch (IOException e) {
          // An alert is shown for any IOException, not only loss of connectivity; showAlert posts
          // it to the UI thread, so calling it from here works.
          Utils.showAlert(activity);
          ((CallbackFunction) params[4]).callback((Context) params[0], null, e);
        }
        return null;
      }
    }.execute(activity, urlString, method, formatter, callback);
  }

  public static void showAlert(final Activity activity){
    // When called off the UI thread the Runnable runs later, so this catch covers only the
    // posting.
    try {
      activity.runOnUiThread(
          new Runnable() {
            public void run() {
              // The button colour is set after show(), because AlertDialog creates its buttons
              // only once the dialog is shown.
              new AlertDialog.Builder(activity)
                  .setMessage(
                      "Not able to access the internet. Please check your internet connectivity")
                  .setPositiveButton("OK", (dialog, which) -> dialog.cancel())
                  .show()
                  .getButton(DialogInterface.BUTTON_POSITIVE)
                  .setTextColor(Color.parseColor("#049FD9"));
            }
          });
    } catch (Exception e) {
      Log.e(TAG, e.getMessage());
    }
  }

  public static Fragment getVisibleFragment(FragmentActivity mainActivity) {
    FragmentManager fragmentManager = mainActivity.getSupportFragmentManager();
    List<Fragment> fragments = fragmentManager.getFragments();
    // Returns the first non-null visible fragment in the manager's list order, or null; child
    // fragments are not searched.
    for (Fragment fragment : fragments) {
      if (fragment != null && fragment.isVisible()) return fragment;
    }
    return null;
  }

  public static PasspointConfiguration prepareConfig(final Activity activity) {
    try {
      // Only builds the profile and returns it; any exception from a setter is logged and null is
      // returned instead.
      PasspointConfiguration passpointConfig = new PasspointConfiguration();
      HomeSp homesp = new HomeSp();

      // Add friendly name and FQDN (Fully Qualified Domain Name) of the Hotspot 2.0 ISP.
      homesp.setFriendlyName("OpenRoaming");
      homesp.setFqdn("mwc2019.openroaming.net");

      // Provide organization identifiers (OIs) of service providers whose subscribers
      // can access this network.
      homesp.setRoamingConsortiumOis(new long[]{12L});
      passpointConfig.setHomeSp(homesp);

      // Provide user credentials.
      Credential credential = new Credential();
      credential.setRealm("mwc2019.openroaming.net");

      // User, certificate and SIM credentials are all attached to the same Credential object
      // before it is set on the configuration.
      Credential.UserCredential userCredential = new Credential.UserCredential();
      userCredential.setUsername("demo-user@mwc2019.openroaming.net");
      userCredential.setPassword("YOUR_PASSWORD");
      userCredential.setEapType(21);
      credential.setUserCredential(userCredential);

      // x509v3 Certificate credentials in Android keystore.
      Credential.CertificateCredential certCredential = new Credential.CertificateCredential();
      certCredential.setCertType("x509v3");

      // SHA-256 fingerprint of the user certificate.
      byte[] certificateFingerprint = new byte[32];
      Arrays.fill(certificateFingerprint, (byte) 0x1f);
      certCredential.setCertSha256Fingerprint(certificateFingerprint);
      credential.setCertCredential(certCredential);

      Credential.SimCredential simCredential = new Credential.SimCredential();
      simCredential.setImsi("imsi");
      simCredential.setEapType(24);
      credential.setSimCredential(simCredential);
      passpointConfig.setCredential(credential);
      return passpointConfig;
    } catch (Exception e) {
      Log.e(TAG, e.getMessage());
      return null;
    }
  }
}
