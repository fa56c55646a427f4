package cn.jpush.android.data;

/** A push that brings an app's package to install. */
public class AppEntity extends PushMessage {
	/**
	 * Serialized like PushMessage; changing its fields calls for a new serialVersionUID.
	 */
	private static final long serialVersionUID = 1L;

	public String packageName;
	public int versionCode;
	public String apkPath;
	public boolean installed;
	public String notificationJson;
}
