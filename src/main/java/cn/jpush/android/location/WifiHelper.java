package cn.jpush.android.location;

import android.content.Context;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;

import cn.jpush.android.util.Logger;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;

public final class WifiHelper {

  private static final String wifiService;
  private WifiManager wifiManager;

  static {
    wifiService = decode("");
  }

  // Strings are stored XOR-masked with a repeating five-value key.
  private static String decode(String value) {
    char[] chars = value.toCharArray();
    for (int index = 0; index < chars.length; index++) {
      int key;
      switch (index % 5) {
        case 0:
          key = 80;
          break;
        case 1:
          key = 67;
          break;
        case 2:
          key = 8;
          break;
        case 3:
          key = 47;
          break;
        default:
          key = 80;
          break;
      }
      chars[index] = (char) (chars[index] ^ key);
    }
    return new String(chars).intern();
  }

  public WifiHelper(Context context) {
    this.wifiManager = (WifiManager) context.getSystemService(wifiService);
  }

  private List<AccessPoint> collectAccessPoints() {
    List<AccessPoint> accessPoints;
    if (!this.isWifiEnabled()) {
      accessPoints = new ArrayList<>();
    } else {
      WifiInfo connectionInfo = this.wifiManager.getConnectionInfo();
      AccessPoint current;
      if (connectionInfo == null) {
        current = null;
      } else {
        current = new AccessPoint(this, connectionInfo.getBSSID(), connectionInfo.getRssi(),
            connectionInfo.getSSID());
      }

      List<AccessPoint> result = new ArrayList<>();
      if (current != null) {
        result.add(current);
      }

      List scanResults = this.wifiManager.getScanResults();
      if (scanResults != null && scanResults.size() > 0) {
        for (ScanResult scanResult : (List<ScanResult>) scanResults) {
          AccessPoint accessPoint = new AccessPoint(this, scanResult);
          if (current == null || !accessPoint.bssid.equals(current.bssid)) {
            result.add(accessPoint);
          }
        }
      }

      accessPoints = result;
    }

    return accessPoints;
  }

  public final boolean isWifiEnabled() {
    boolean enabled;
    try {
      enabled = this.wifiManager.isWifiEnabled();
    } catch (Exception exception) {
      Logger.error();
      enabled = false;
    }

    return enabled;
  }

  public final WifiManager getWifiManager() {
    return this.wifiManager;
  }

  public final JSONArray getAccessPointsJson() {
    JSONArray array = new JSONArray();
    try {
      for (AccessPoint accessPoint : this.collectAccessPoints()) {
        array.put(accessPoint.toJson());
      }
    } catch (Exception exception) {
      Logger.error();
    }

    return array;
  }
}
