/*
 * Static helpers over Android's WifiManager and ConnectivityManager. They query connection state
 * (cellular, Wi-Fi with an IP, any network, internet capability, airplane mode) and the current
 * SSID and security. They build open, WEP and WPA WifiConfiguration objects that can be passed to
 * connectWifi. requestSpecifiedNetwork joins a network through a WifiNetworkSpecifier instead. The
 * static wifiManager field is shared state refreshed by isWifiConnectedWithIp, and the last four
 * short methods are aliases.
 */
package app.wifi;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.NetworkInfo;
import android.net.NetworkRequest;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.net.wifi.WifiNetworkSpecifier;
import android.os.Build;
import android.provider.Settings;

import java.util.Iterator;
import java.util.List;

public abstract class WifiUtil
{
  public static boolean isMobileConnected(Context context)
  {
    // From API 23 the active network's capabilities decide: true only when it carries cellular
    // transport.
    if(Build.VERSION.SDK_INT >= 23)
    {
      ConnectivityManager connectionMgr = (ConnectivityManager)context.getSystemService(Context.CONNECTIVITY_SERVICE);
      Network nw = connectionMgr.getActiveNetwork();
      if (nw == null)
        return false;

      NetworkCapabilities actualNw = connectionMgr.getNetworkCapabilities(nw);
      return actualNw != null && actualNw.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR);
    }
    // Older versions use NetworkInfo, where type 0 is ConnectivityManager.TYPE_MOBILE.
    NetworkInfo info = ((ConnectivityManager)context.getSystemService(Context.CONNECTIVITY_SERVICE)).getActiveNetworkInfo();
    if ((info == null) || ((info.isConnected()) && (info.getType() == 0)))
      return true;
    return false;
  }

  public static boolean connectWifi(WifiManager manager, WifiConfiguration config)
  {
    // Gives up before touching the configuration if disconnecting fails.
    if (!manager.disconnect())
      return false;
    List configuredNetworks = manager.getConfiguredNetworks();
    int i = -1;
    int j = 0;
    // reuse the network id of an already configured network with the same SSID
    while (j < configuredNetworks.size())
    {
      WifiConfiguration existing = (WifiConfiguration)configuredNetworks.get(j);
      if (config.SSID.equals(existing.SSID))
      {
        i = existing.networkId;
        config.networkId = i;
        break;
      }
      j += 1;
    }
    // A matched network is updated in place under its existing id; otherwise addNetwork returns a
    // new id, or -1 on failure.
    if (i != -1)
    {
      manager.updateNetwork(config);
    }
    else
    {
      i = manager.addNetwork(config);
    }
    if (manager.enableNetwork(i, true)) {
      // From API 22 this returns true without calling reconnect; below that, the reconnect result
      // decides.
      return android.os.Build.VERSION.SDK_INT>=22||manager.reconnect();
    }
    return false;
  }

  public static void requestSpecifiedNetwork(ConnectivityManager connectivityManager, ConnectivityManager.NetworkCallback callback, String ssid, String passphrase, int securityType) {
    // securityType 0 is an open network, anything else uses a WPA2 passphrase
    WifiNetworkSpecifier specifier = securityType == 0 ? new WifiNetworkSpecifier.Builder().setSsid(ssid).build() : new WifiNetworkSpecifier
            .Builder().setSsid(ssid).setWpa2Passphrase(passphrase).build();
    // Transport 1 is TRANSPORT_WIFI and capability 12 is NET_CAPABILITY_INTERNET. Removing that
    // capability lets a network without internet access match. After 90000 ms without a match, the
    // callback's onUnavailable is invoked.
    connectivityManager.requestNetwork(new NetworkRequest.Builder().addTransportType(1)
            .removeCapability(12).setNetworkSpecifier(specifier).build(), callback, 90000);
  }

  public static String getSsid(Context context)
  {
    WifiInfo wifiInfo = ((WifiManager)context.getSystemService("wifi")).getConnectionInfo();
    if (wifiInfo == null)
      return "";
    String ssid = wifiInfo.getSSID();
    if (ssid == null)
      return "";
    // Strips the quotes Android puts around SSIDs, e.g. "\"Home\"" becomes "Home"; a bare pair of
    // quotes is left as it is.
    if ((ssid.startsWith("\"")) && (ssid.endsWith("\"")) && (ssid.length() > 2))
      ssid = ssid.substring(1, ssid.length() - 1);
    return ssid;
  }

  /**
   * Security of the current network: 3 = EAP, 2 = WPA, 1 = WEP, 0 = open or unknown.
   */
  public static int getWifiSecurityType(Context context)
  {
    WifiManager manager = (WifiManager)context.getSystemService("wifi");
    if (manager.getConnectionInfo() != null)
    {
      Iterator iterator = manager.getConfiguredNetworks().iterator();
      while (iterator.hasNext())
      {
        WifiConfiguration config = (WifiConfiguration)iterator.next();
        // status 0 marks the network currently in use
        if (config.status == 0)
        {
          // The bits are tested in this order, so a config with bit 1 set returns 3 even if other
          // bits are also set.
          if (config.allowedKeyManagement.get(1))
            return 3;
          if ((config.allowedKeyManagement.get(2)) || (config.allowedKeyManagement.get(3)))
            return 2;
          if (config.wepKeys[0] != null)
            return 1;
          return 0;
        }
      }
    }
    return 0;
  }

  public static String getMacAddress2(Context context)
  {
    return ((WifiManager)context.getSystemService("wifi")).getConnectionInfo().getMacAddress();
  }

  public static WifiConfiguration createOpenConfig(String ssid)
  {
    WifiConfiguration config = new WifiConfiguration();
    config.SSID = ("\"" + ssid + "\"");
    // Bit 0 of allowedKeyManagement is KeyMgmt.NONE, meaning no key management.
    config.allowedKeyManagement.set(0);
    return config;
  }

  public static WifiConfiguration createWepConfig(String ssid, String key)
  {
    WifiConfiguration config = new WifiConfiguration();
    // 5 or 13 characters is an ASCII key and has to be quoted
    int i = (key.length() == 5) || (key.length() == 13) ? 1 : 0;
    // Group cipher 0 is WEP40 and 1 is WEP104. For example, "abcde" (5) is quoted and uses WEP40,
    // a 10-digit key stays raw with WEP40, and a 26-digit key stays raw with WEP104.
    int j = (key.length() == 5) || (key.length() == 10) ? 1 : 0;
    config.SSID = ("\"" + ssid + "\"");
    if (i != 0)
      config.wepKeys[0] = ("\"" + key + "\"");
    else
      config.wepKeys[0] = key;
    config.wepTxKeyIndex = 0;
    config.allowedKeyManagement.set(0);
    if (j != 0)
      config.allowedGroupCiphers.set(0);
    else
      config.allowedGroupCiphers.set(1);
    return config;
  }

  public static ScanResult getCurrentScanResult(WifiManager manager)
  {
    // The quotes are removed because ScanResult SSIDs are unquoted. The first scan result with the
    // same SSID wins, and null means none matched.
    String ssid = manager.getConnectionInfo().getSSID().replace("\"", "");
    Iterator iterator = manager.getScanResults().iterator();
    while (iterator.hasNext())
    {
      ScanResult scanResult = (ScanResult)iterator.next();
      if (scanResult.SSID.equals(ssid))
        return scanResult;
    }
    return null;
  }

  public static WifiConfiguration createWpaConfig(String ssid, String passphrase)
  {
    WifiConfiguration config = new WifiConfiguration();
    config.SSID = ("\"" + ssid + "\"");
    // The passphrase is quoted, and no key-management bits are set here.
    config.preSharedKey = ("\"" + passphrase + "\"");
    return config;
  }

  public static boolean isAirplaneModeOn(Context context)
  {
    return android.provider.Settings.System.getInt(context.getContentResolver(), "airplane_mode_on", 0) != 0;
  }

  public static boolean isConnectedToAp(WifiManager manager)
  {
    WifiInfo wifiInfo = manager.getConnectionInfo();
    int i = wifiInfo.getNetworkId();
    int j = wifiInfo.getLinkSpeed();
    // networkId -1 means no configured network is in use; both values must differ from -1.
    return (i != -1) && (j != -1);
  }

  public static boolean isNetworkConnectedOrConnecting(Context context)
  {
    NetworkInfo networkInfo = ((ConnectivityManager)context.getSystemService("connectivity")).getActiveNetworkInfo();
    if ((networkInfo != null) && (networkInfo.isConnectedOrConnecting()))
      return true;
    return false;
  }

  public static boolean isAnyNetworkConnected(Context context)
  {
    ConnectivityManager connectivityManager = (ConnectivityManager)context.getSystemService("connectivity");
    if (connectivityManager != null)
    {
      // True as soon as any network, active or not, reports CONNECTED.
      NetworkInfo[] allNetworkInfo = connectivityManager.getAllNetworkInfo();
      if (allNetworkInfo == null)
        return false;
      for (int i = 0; i < allNetworkInfo.length; i++)
        if (allNetworkInfo[i].getState() == NetworkInfo.State.CONNECTED)
          return true;
    }
    return false;
  }

  /**
   * Cached by isWifiConnectedWithIp and replaced on every call.
   */
  private static WifiManager wifiManager = null;

  public static boolean isWifiConnectedWithIp(Context context)
  {
    wifiManager = (WifiManager)context.getSystemService("wifi");
    boolean wifiEnabled = wifiManager.isWifiEnabled();
    if (!wifiEnabled)
      return false;
    WifiInfo wifiInfo = wifiManager.getConnectionInfo();
    // getIpAddress returns 0 when no IPv4 address has been assigned yet.
    return (wifiInfo != null) && (wifiInfo.getIpAddress() != 0);
  }
  /**
   * This and the next three methods only delegate to the methods above, unchanged.
   */
  public static String getCurrentSsid(Context context) { return getSsid(context); }

  public static boolean isWifiConnected(Context context) { return isWifiConnectedWithIp(context); }

  public static boolean isNetworkConnected(Context context) { return isAnyNetworkConnected(context); }

  public static boolean isNetworkAvailable(Context context) { return isNetworkConnectedOrConnecting(context); }

  /** True when the active network offers internet access. */
  public static boolean isInternetAvailable(Context context)
  {
    ConnectivityManager cm = (ConnectivityManager)context.getSystemService("connectivity");
    // True only when the active network exists and reports NET_CAPABILITY_INTERNET.
    android.net.NetworkCapabilities caps = cm.getNetworkCapabilities(cm.getActiveNetwork());
    return caps != null && caps.hasCapability(android.net.NetworkCapabilities.NET_CAPABILITY_INTERNET);
  }
}
