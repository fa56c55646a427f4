package cn.jpush.android.util;

import android.content.Context;
import android.telephony.TelephonyManager;

import cn.jpush.android.AppGlobals;

/** The network operator of the device, as "mcc,mnc". */
public final class NetworkOperator {

	private NetworkOperator() {
	}

	public static String getMccMnc() {
		TelephonyManager tm = (TelephonyManager) AppGlobals.appContext.getSystemService(Context.TELEPHONY_SERVICE);
		String operator = tm == null ? null : tm.getNetworkOperator();
		// First three digits are the MCC, the rest the MNC: "46001" gives "460,01"; a shorter
		// value gives ",".
		if (operator == null || operator.length() < 4) {
			return ",";
		}
		return operator.substring(0, 3) + "," + operator.substring(3);
	}
}
