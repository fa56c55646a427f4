package cn.jpush.android.data;

import org.json.JSONException;
import org.json.JSONObject;

/** A notification that the app schedules itself: its id, its time and what it shows. */
public class JPushLocalNotification {
	private long notificationId;
	private long broadcastTime;
	private String title;
	private String content;

	public long getNotificationId() {
		return notificationId;
	}

	public void setNotificationId(long notificationId) {
		this.notificationId = notificationId;
	}

	/** When it is shown, in milliseconds since the epoch. */
	public long getBroadcastTime() {
		return broadcastTime;
	}

	public void setBroadcastTime(long broadcastTime) {
		this.broadcastTime = broadcastTime;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public void setContent(String content) {
		this.content = content;
	}

	/**
	 * Keys n_id, n_time, n_title and n_content. A null title or content leaves its key out, since
	 * JSONObject.put removes a key on null.
	 */
	public String toJSON() {
		JSONObject json = new JSONObject();
		try {
			json.put("n_id", notificationId);
			json.put("n_time", broadcastTime);
			json.put("n_title", title);
			json.put("n_content", content);
		} catch (JSONException e) {
		}
		return json.toString();
	}
}
