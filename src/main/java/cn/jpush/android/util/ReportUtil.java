package cn.jpush.android.util;

import android.content.Context;

import org.json.JSONException;
import org.json.JSONObject;

public final class ReportUtil {

	private ReportUtil() {
	}

	/** The data of a report about a message's notification: the notification's JSON and the app it was for. */
	public static String getReportData(Context context, String notificationJson) {
		JSONObject data = new JSONObject();
		try {
			// The notification goes in as a string, so it is quoted JSON inside JSON, not a nested
			// object.
			data.put("notification", notificationJson);
			data.put("app", context.getPackageName());
		} catch (JSONException e) {
		}
		return data.toString();
	}
}
