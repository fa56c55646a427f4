package cn.jpush.android.location;

import android.net.wifi.ScanResult;

import cn.jpush.android.util.Logger;

import org.json.JSONObject;

public final class AccessPoint implements Comparable {

  public final String bssid;
  public final int rssi;
  public final String ssid;
  final WifiHelper owner;
  private static final String[] strings;

  @Override
  public final boolean equals(Object obj) {
    boolean ret = true;
    if (obj == this) {
      return ret;
    }

    if ((obj instanceof AccessPoint)) {
      AccessPoint accesspoint = (AccessPoint) obj;
      if ((accesspoint.rssi == rssi) && (accesspoint.bssid.equals(bssid))) {
        return ret;
      }
    }
    ret = false;
    return ret;
  }

  @Override
  public final int hashCode() {
    return rssi ^ bssid.hashCode();
  }

  public final JSONObject toJson() {
    JSONObject object = new JSONObject();

    try {
      object.put(strings[2], bssid);
      object.put(strings[1], rssi);
      object.put(strings[0], 0);
    } catch (Exception e) {
      Logger.error();
    }

    return object;
  }


  public AccessPoint(WifiHelper owner, ScanResult scanresult) {
    this.owner = owner;
    bssid = scanresult.BSSID;
    rssi = scanresult.level;
    ssid = scanresult.SSID;
  }

  public AccessPoint(WifiHelper owner, String bssid, int rssi, String ssid) {
    this.owner = owner;
    this.bssid = bssid;
    this.rssi = rssi;
    this.ssid = ssid;
  }

  @Override
  public final int compareTo(Object obj) {
    return ((AccessPoint) obj).rssi - rssi;
  }

  static {
    strings = new String[]{decode(""), decode(""), decode("")};
  }

  // Strings are stored XOR-masked with a repeating five-value key.
  private static String decode(String value) {
    char[] chars = value.toCharArray();
    for (int index = 0; index < chars.length; index++) {
      int key;
      switch (index % 5) {
        case 0:
          key = 78;
          break;
        case 1:
          key = 15;
          break;
        case 2:
          key = 31;
          break;
        case 3:
          key = 7;
          break;
        default:
          key = 56;
          break;
      }
      chars[index] = (char) (chars[index] ^ key);
    }
    return new String(chars).intern();
  }
}
