/*
 * Stand-in for the device's Passpoint store, which Robolectric's ShadowWifiManager lacks: a shadow of
 * WifiManager that keeps Passpoint configurations by FQDN, for the whole device, as a phone does.
 * Registered for the start and the tests in src/test/resources/robolectric.properties. Only a test's
 * own call to setSupported(false) makes it refuse, as a phone without Passpoint support does. Each
 * test's application is a new device: the store starts empty and supported.
 */
package stubs;

import android.app.Application;
import android.net.wifi.WifiManager;
import android.net.wifi.hotspot2.PasspointConfiguration;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowWifiManager;

@Implements(WifiManager.class)
public class ShadowPasspointStore extends ShadowWifiManager {
  private static final Map<String, PasspointConfiguration> configs = new LinkedHashMap<>();
  private static boolean supported = true;
  private static Application device;

  public static void setSupported(boolean value) {
    onThisDevice();
    supported = value;
  }

  private static void onThisDevice() {
    if (device != RuntimeEnvironment.getApplication()) {
      device = RuntimeEnvironment.getApplication();
      configs.clear();
      supported = true;
    }
  }

  private static void checkSupported() {
    onThisDevice();
    if (!supported) {
      throw new UnsupportedOperationException("Passpoint is not supported on this device");
    }
  }

  @Implementation
  protected void addOrUpdatePasspointConfiguration(PasspointConfiguration config) {
    checkSupported();
    if (config == null || config.getHomeSp() == null) {
      throw new IllegalArgumentException("No Passpoint configuration");
    }
    configs.put(config.getHomeSp().getFqdn(), config);
  }

  @Implementation
  protected List<PasspointConfiguration> getPasspointConfigurations() {
    checkSupported();
    return new ArrayList<>(configs.values());
  }

  @Implementation
  protected void removePasspointConfiguration(String fqdn) {
    checkSupported();
    if (configs.remove(fqdn) == null) {
      throw new IllegalArgumentException("No Passpoint configuration for " + fqdn);
    }
  }
}
