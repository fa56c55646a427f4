package cn.jpush.android.service;

import android.content.Context;

import cn.jpush.android.util.JsonFileCache;
import cn.jpush.android.util.Logger;
import cn.jpush.android.util.PreferenceUtil;

import org.json.JSONException;
import org.json.JSONObject;

/** Turns what became of a message into a report for the report server, and tells whether push is stopped. */
public final class ServiceInterface {
	/**
	 * Preference key read by isPushStopped: any non-zero int stored under it means stopped.
	 */
	private static final String PUSH_STOPPED = "push_stopped";

	private ServiceInterface() {
	}

	/** Reports an action on a message: 1018 shown, 1001 downloaded, 1011 download failed, ... */
	public static void reportMessageAction(String messageId, int code, Context context) {
		report("msg_action", messageId, code, null, context);
	}

	/**
	 * Same report as reportMessageAction, with a "data" field added only when data is not null.
	 */
	public static void reportMessageActionWithData(String messageId, int code, String data, Context context) {
		report("msg_action", messageId, code, data, context);
	}

	/** Reports the delivery status of a message handed to the app. */
	public static void reportMessageStatus(String messageId, int code, Context context) {
		report("msg_status", messageId, code, null, context);
	}

	public static boolean isPushStopped(Context context) {
		// A missing key reads as 0, so push counts as running until a non-zero value is stored.
		return PreferenceUtil.getInt(context, PUSH_STOPPED, 0) != 0;
	}

	private static void report(String type, String messageId, int code, String data, Context context) {
		JSONObject report = new JSONObject();
		try {
			report.put("type", type);
			report.put("msg_id", messageId);
			report.put("result", code);
			if (data != null) {
				report.put("data", data);
			}
			// The time sent is the last connect time from PushService, not the moment of the
			// action.
			report.put("itime", PushService.getLastConnectTime(context));
		} catch (JSONException e) {
			// A report that cannot be built is dropped after the warning; nothing is submitted.
			Logger.logWarning();
			return;
		}
		Logger.debug(null, "report " + report);
		JsonFileCache.submit(context, report);
	}
}
