/*
 * Collects device, network and app facts for a push client, keeps its device identifiers
 * persistent, checks the manifest setup and sends its system broadcasts and notifications. Every
 * key, action, permission and file name comes from the strings table, which the static initializer
 * builds at class load before any method can run, so callers depend on fixed table indices.
 * resolveId looks for an id in app preferences, then in a system setting, then in an external
 * file, and copies a hit into the stores it passed through; getDeviceId follows its own chain of
 * IMEI, Android id, MAC hash and UUID. State is shared through static fields: idSource,
 * filterPrefixes, the three permission lists and the one dynamically registered PushReceiver.
 */
package cn.jpush.android.util;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.Intent.ShortcutIconResource;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.PackageManager.NameNotFoundException;
import android.content.pm.ResolveInfo;
import android.content.pm.Signature;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Environment;
import android.os.PowerManager;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.util.DisplayMetrics;

import cn.jpush.android.AppGlobals;
import cn.jpush.android.api.InstrumentedActivity;
import cn.jpush.android.api.InstrumentedListActivity;
import cn.jpush.android.data.PushMessage;
import cn.jpush.android.service.AlarmReceiver;
import cn.jpush.android.service.DownloadService;
import cn.jpush.android.service.PushReceiver;
import cn.jpush.android.service.PushService;
import cn.jpush.android.service.ServiceInterface;
import cn.jpush.android.service.WakeLockHolder;
import cn.jpush.android.ui.PushActivity;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.security.MessageDigest;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Enumeration;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.UUID;

import javax.security.auth.x500.X500Principal;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Has only static members and no instance state, so all callers share the fields below.
 */
public final class DeviceUtils {
	/**
	 * Table of 133 text constants filled by the static block; methods reach every entry by its
	 * fixed index, so changing the order of the entries changes what every caller gets.
	 */
	private static final String[] strings;
	/**
	 * Records which path resolveId took, as the ordinal of an IdSource constant; it starts at 1
	 * and every return path of resolveId overwrites it.
	 */
	public static int idSource;
	/**
	 * External-storage file that readStoredId reads and writeStoredId replaces.
	 */
	private static final String filePath;
	/**
	 * Directory that writeStoredId creates when it is missing, before it writes filePath.
	 */
	private static final String dirPath;
	/**
	 * File from which getOrCreateUuid reads the first line, or to which it writes a newly built
	 * time-based id.
	 */
	private static final String altFilePath;
	/**
	 * Prefixes that make isValidId reject an id; the static block adds four, and addFilterPrefix
	 * can add more at run time.
	 */
	private static List<String> filterPrefixes;

	/**
	 * Subject that isSignatureMatched compares with each signing certificate of the app.
	 */
	private static final X500Principal signaturePrincipal;

	/**
	 * Permissions that checkManifestSetup requires, where a missing grant fails the check; that
	 * method also appends the app's own permission name here each time it reaches that branch.
	 */
	private static final ArrayList<String> receiverNames;
	/**
	 * Permissions whose absence only logs a warning in checkManifestSetup.
	 */
	private static final ArrayList<String> requiredPermissions;
	/**
	 * Permissions whose absence logs a warning with the strings[90] suffix appended.
	 */
	private static final ArrayList<String> optionalPermissions;
	/**
	 * Receiver instance reused by every registerPushReceiver call and removed by
	 * unregisterPushReceiver; it stays null until the first dynamic registration.
	 */
	private static PushReceiver pushReceiver;

	/**
	 * Builds one record with strings[9] between the fields: OS release joined directly to the SDK
	 * level, model, a saved preference value, device name, device tag, register id, an install
	 * flag and the screen size. A reader of the record finds each field by its position.
	 */
	public static String getDeviceInfo(Context context, String registerId) {
		String runtimeInfo = Build.VERSION.RELEASE + ""
				+ Integer.toString(Build.VERSION.SDK_INT);
		String hookInfo = Build.MODEL;
		String macInfo = PreferenceUtil.getString(context, strings[34], strings[36]);
		String baseInfo = Build.DEVICE;
		// An empty tag becomes a single space, so this field is never empty.
		String appKey = StringUtil.isEmpty(AppGlobals.deviceTag) ? " " : AppGlobals.deviceTag;

		// flag derived from the install location of the application's APK
		int installFlag;
		// The flag is 1 only when the APK path starts with strings[35]; an empty path, a path
		// starting with strings[37] or any other path gives 0.
		String sourceDir = context.getApplicationInfo().sourceDir;
		if (StringUtil.isEmpty(sourceDir)) {
			Logger.logWarning();
			installFlag = 0;
		} else {
			new StringBuilder(strings[33]).append(sourceDir).toString();
			Logger.verbose();
			if (sourceDir.startsWith(strings[35])) {
				installFlag = 1;
			} else if (sourceDir.startsWith(strings[37])) {
				installFlag = 0;
			} else {
				Logger.debug();
				installFlag = 0;
			}
		}

		return runtimeInfo + strings[9] + hookInfo + strings[9] + macInfo
				+ strings[9] + baseInfo + strings[9] + appKey + strings[9] + registerId + strings[9]
				+ installFlag
				+ strings[9] + getScreenSize(context);
	}

	/**
	 * Puts the width digits directly before the height digits, for example 720 by 1280 gives
	 * "7201280"; null DisplayMetrics gives strings[32].
	 */
	public static String getScreenSize(Context context) {
		DisplayMetrics dm = context.getResources().getDisplayMetrics();
		if (dm == null) {
			return strings[32];
		}
		int nWidth = dm.widthPixels;
		int nHeight = dm.heightPixels;

		return nWidth + "" + nHeight;
	}

	/**
	 * Holds the same facts as getDeviceInfo, but as a JSON object keyed by table entries, and has
	 * the getNetworkType result where that record has the install flag and screen size.
	 */
	public static String getDeviceInfoJson(Context context, String registerId) {
		String runtimeInfo = Build.VERSION.RELEASE + ""
				+ Integer.toString(Build.VERSION.SDK_INT);
		String hookInfo = Build.MODEL;
		String macInfo = PreferenceUtil.getString(context, strings[34], strings[36]);
		String baseInfo = Build.DEVICE;
		String appKey = StringUtil.isEmpty(AppGlobals.deviceTag) ? " " : AppGlobals.deviceTag;

		String networkInfo = getNetworkType(context);
		JSONObject deviceInfoJson = new JSONObject();
		// If a put throws JSONException the remaining keys are skipped, and the object is returned
		// with the keys set so far.
		try {
			deviceInfoJson.put(strings[74], runtimeInfo);
			deviceInfoJson.put(strings[72], hookInfo);
			deviceInfoJson.put(strings[36], macInfo);
			deviceInfoJson.put(strings[70], baseInfo);
			deviceInfoJson.put(strings[73], appKey);
			deviceInfoJson.put(strings[69], networkInfo);
			deviceInfoJson.put(strings[71], registerId);
		} catch (JSONException localJSONException) {
		}
		return deviceInfoJson.toString();
	}

	/**
	 * Throws IllegalArgumentException on a null context or an empty permission; otherwise asks
	 * PackageManager whether this package holds the permission, where 0 means granted.
	 */
	public static boolean hasPermission(Context context, String permission) {
		if ((context == null) || (TextUtils.isEmpty(permission))) {
			throw new IllegalArgumentException(strings[0]);
		}
		PackageManager pm = context.getPackageManager();
		int status = pm.checkPermission(permission, context.getPackageName());
		return status == 0;
	}

	/**
	 * Tells whether the permission is defined on the device at all, not whether it is granted;
	 * NameNotFoundException from the lookup means undefined.
	 */
	private static boolean isPermissionDefined(Context context,
			String permission) {
		if ((context == null) || (TextUtils.isEmpty(permission))) {
			throw new IllegalArgumentException(strings[0]);
		}
		PackageManager pm = context.getPackageManager();
		try {
			pm.getPermissionInfo(permission, 128);
		} catch (NameNotFoundException nameNotFoundException) {
			return false;
		}
		return true;
	}

	/**
	 * True when getReceiverInfo finds a receiver with this class name in the app's own package,
	 * that is, one declared in its manifest.
	 */
	public static boolean isReceiverDeclared(Context context,String receiverClassName){
		PackageManager pm = context.getPackageManager();
		ComponentName componentName = new ComponentName(context.getPackageName(),receiverClassName);
		try {
			pm.getReceiverInfo(componentName, 128);
		}catch (NameNotFoundException nameNotFoundException) {
			return false;
		}
		return true;
	}
	
	/**
	 * Same lookup as isReceiverDeclared, but for a service component in the app's package.
	 */
	private static boolean isServiceDeclared(Context context,
			String serviceClassName) {
		PackageManager pm = context.getPackageManager();
		ComponentName serviceComponent = new ComponentName(
				context.getPackageName(), serviceClassName);
		try {
			pm.getServiceInfo(serviceComponent, 128);
		} catch (NameNotFoundException nameNotFoundException) {
			return false;
		}
		return true;
	}

	/**
	 * Same lookup as isReceiverDeclared, but for an activity component in the app's package.
	 */
	private static boolean isActivityDeclared(Context context,
			String activityClassName) {
		PackageManager pm = context.getPackageManager();
		ComponentName pushActivityComponent = new ComponentName(
				context.getPackageName(), activityClassName);
		try {
			pm.getActivityInfo(pushActivityComponent, 128);
		} catch (NameNotFoundException nameNotFoundException) {
			return false;
		}
		return true;
	}

	/**
	 * Queries receivers for the action with the app package added as a category, and returns true
	 * when at least one matches.
	 */
	public static boolean hasBroadcastReceiver(Context context,
			String actionName, boolean explicit) {
		int extraFlags = 0;
		PackageManager packageManager = context.getPackageManager();
		Intent intent = new Intent(actionName);
		intent.addCategory(context.getPackageName());
		List receivers = packageManager.queryBroadcastReceivers(intent,
				extraFlags);
		return !receivers.isEmpty();
	}

	/**
	 * Limits the query to this package and returns true once a receiver whose class name equals
	 * className turns up; false once the list is used up.
	 */
	private static boolean hasReceiverWithAction(Context mContext,
			String className, String actionName) {
		PackageManager packageManager = mContext.getPackageManager();
		Intent intent = new Intent(actionName);
		intent.setPackage(mContext.getPackageName());
		List receivers = packageManager.queryBroadcastReceivers(intent, 0);
		Iterator iterator = receivers.iterator();
		ResolveInfo receiver;
		// The loop ends only on a match or an empty iterator, because a receiver with null
		// activityInfo or another name keeps it running.
		do {
			if (!iterator.hasNext()) {
				return false;
			}
			receiver = (ResolveInfo) iterator.next();
		} while ((receiver.activityInfo == null)
				|| (!receiver.activityInfo.name.equals(className)));
		return true;
	}

	/**
	 * Unlike the receiver checks, this intent has no package set, so a matching service in any
	 * installed package counts.
	 */
	private static boolean hasServiceForAction(Context context,
			String actionName, boolean explicit) {
		int extraFlags = 0;
		PackageManager packageManager = context.getPackageManager();
		Intent intent = new Intent(actionName);
		List services = packageManager.queryIntentServices(intent, extraFlags);
		return !services.isEmpty();
	}

	/**
	 * Starts an activity for the file URI with type strings[14]; NEW_TASK is needed when the
	 * context is not an activity, or startActivity throws.
	 */
	public static void installApk(Context context, String filePath) {
		Intent intent = new Intent();

		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		intent.setAction(strings[13]);
		intent.setDataAndType(Uri.fromFile(new File(filePath)), strings[14]);

		context.startActivity(intent);
	}

	/**
	 * Broadcasts a strings[80] request that carries the name, an intent for targetUrl and an icon
	 * resource as extras; it returns early if parsing gives null.
	 */
	public static void createShortcut(Context context, String shortcutName,
			String targetUrl, int shortcutIconResId) {
		Uri content = Uri.parse(targetUrl);

		if (content == null) {
			new StringBuilder(strings[77]).append(targetUrl).toString();
			Logger.verbose();
			return;
		}

		// CLEAR_TOP makes an existing instance of the target activity in its task come forward,
		// and the activities above it are closed.
		Intent contentIntent = new Intent(strings[13], content);
		contentIntent
				.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK
						| Intent.FLAG_ACTIVITY_CLEAR_TOP);

		Intent intent = new Intent(strings[80]);

		intent.putExtra(strings[79], false);

		intent.putExtra(strings[78], shortcutName);

		intent.putExtra(strings[82], contentIntent);

		intent.putExtra(strings[81],
				ShortcutIconResource.fromContext(context, shortcutIconResId));

		context.sendBroadcast(intent);
	}

	/**
	 * True only when there is an active network and it reports connected; no active network gives
	 * false.
	 */
	public static boolean isNetworkConnected(Context context) {
		ConnectivityManager connectivityManager = (ConnectivityManager) context
				.getSystemService(strings[2]);
		NetworkInfo networkInfo = connectivityManager.getActiveNetworkInfo();
		return (networkInfo != null) && (networkInfo.isConnected());
	}

	public static short getShortCode(Context context) {
		short shortCode = PreferenceUtil
				.getShortCode(context);

		return shortCode;
	}

	/**
	 * True only when the external storage state equals strings[53]; any other state is logged and
	 * gives false.
	 */
	public static boolean isExternalStorageMounted() {
		boolean canWrite = Environment.getExternalStorageState().equals(
				strings[53]);
		if (!canWrite) {
			Logger.verbose();
		}
		return canWrite;
	}

	/**
	 * The package counts as installed when getApplicationInfo succeeds; NameNotFoundException
	 * gives false.
	 */
	public static boolean isPackageInstalled(Context context,
			String packageName) {
		try {
			context.getPackageManager().getApplicationInfo(packageName, 0);
		} catch (NameNotFoundException e) {
			return false;
		}
		return true;
	}

	/**
	 * The cast drops the fraction: 10 dp at density 1.5 gives 15, and 1 dp at density 1.5 gives 1.
	 */
	public static int dpToPx(Context context, float dp) {
		float density = context.getResources().getDisplayMetrics().density;
		return (int) (dp * density);
	}

	/**
	 * Starts the package's launcher activity, or the named defaultActivity with category
	 * strings[17] if the package has no launcher entry. Returns true after startActivity, and
	 * false for an empty package name, when neither activity is available, or when the start
	 * throws; a null context throws IllegalArgumentException.
	 */
	public static boolean startActivitySafely(Context context,
			String packageName, String defaultActivity) {
		if (context == null) {
			throw new IllegalArgumentException(strings[16]);
		}
		if (TextUtils.isEmpty(packageName)) {
			new StringBuilder(strings[15]).append(packageName).toString();
			Logger.logError();
			return false;
		}
		Intent settingsIntent = getLaunchIntent(context, packageName);
		try {
			if (settingsIntent == null) {
				if (TextUtils.isEmpty(defaultActivity)) {
					Logger.verbose();
					return false;
				}
				settingsIntent = new Intent();
				settingsIntent.setClassName(packageName, defaultActivity);
				settingsIntent.addCategory(strings[17]);
			}
			// setFlags replaces any flags carried by the launch intent with NEW_TASK alone.
			settingsIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			context.startActivity(settingsIntent);
			return true;
		} catch (Exception ex) {
			Logger.logFailure();
		}
		return false;
	}

	/**
	 * Returns null for an unknown package; otherwise returns what getLaunchIntentForPackage gives,
	 * which is null for a package that has no launcher entry.
	 */
	private static Intent getLaunchIntent(Context context, String packageName) {
		Intent launcherIntent = null;
		try {
			PackageManager pm = context.getPackageManager();
			PackageInfo pi = pm.getPackageInfo(packageName, PackageManager.GET_GIDS);
			if (pi == null) {
				return null;
			}
			launcherIntent = pm.getLaunchIntentForPackage(packageName);
		} catch (NameNotFoundException e) {
			return null;
		}
		return launcherIntent;
	}

	/**
	 * Packs the message and the init flag for the strings[31] action, limited by the app package
	 * category; getPushMessage reads the message back from the same strings[29] key.
	 */
	public static Intent buildPushIntent(Context context, PushMessage msg,
			boolean isInitContent) {
		Intent pushIntent = new Intent();
		pushIntent.putExtra(strings[30], isInitContent);
		pushIntent.putExtra(strings[29], msg);
		pushIntent.setAction(strings[31]);
		pushIntent.addCategory(context.getPackageName());
		pushIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		return pushIntent;
	}

	/** The message that buildPushIntent put in the intent. */
	public static PushMessage getPushMessage(Intent intent) {
		return (PushMessage) intent.getSerializableExtra(strings[29]);
	}

	/**
	 * Joins the active network's type name directly to its subtype name; no active network or a
	 * null type name gives strings[116], and a null subtype leaves just the type name.
	 */
	public static String getNetworkType(Context context) {
		String networkInfo = "";
		ConnectivityManager connManager = (ConnectivityManager) context
				.getSystemService(strings[2]);
		NetworkInfo netinfo = connManager.getActiveNetworkInfo();
		if (netinfo == null) {
			return strings[116];
		}
		String extrainfo = netinfo.getTypeName();
		String extrainfo2 = netinfo.getSubtypeName();
		if (null != extrainfo) {
			networkInfo += extrainfo;
		} else {
			return strings[116];
		}
		if (null != extrainfo2) {
			networkInfo += "" + extrainfo2;
		}
		return networkInfo;
	}

	/**
	 * Returns the type name upper-cased in the default locale, or an empty string when there is no
	 * active network.
	 */
	public static String getNetworkTypeName(Context context) {
		ConnectivityManager connectivityManager = (ConnectivityManager) context
				.getSystemService(strings[2]);
		NetworkInfo netinfo = connectivityManager.getActiveNetworkInfo();
		if (netinfo == null) {
			return "";
		}
		String name = netinfo.getTypeName();
		return name.toUpperCase(Locale.getDefault());
	}

	/**
	 * Returns the Wi-Fi MAC, or defValue when permission strings[50] is missing, the MAC is empty
	 * or the lookup throws.
	 */
	public static String getMacAddress(Context context, String defValue) {
		if(!hasPermission(context,strings[50])){
			return defValue;
		}
		try {
			WifiManager wifiManager = (WifiManager) context
					.getSystemService(strings[5]);
			String macAddress = wifiManager.getConnectionInfo().getMacAddress();
			if (!StringUtil.isEmpty(macAddress))
				defValue = macAddress;
		} catch (Exception ex) {
			Logger.logException();
		}
		return defValue;
	}

	/**
	 * Hashes the Wi-Fi MAC followed by the model; returns null without the permission, for an
	 * empty MAC or on error. resolveDeviceId tries it third.
	 */
	private static String getMacHashId(Context context) {
		if(!hasPermission(context,strings[50])){
			return null;
		}
		String macHashId = null;

		try {
			WifiManager wifiManager = (WifiManager) context
					.getSystemService(strings[5]);
			String macId = wifiManager.getConnectionInfo().getMacAddress();

			if ((macId != null) && (!macId.equals(""))) {
				new StringBuilder(strings[49]).append(macId).toString();
				Logger.debug();
				macHashId = hashString(macId + Build.MODEL);
			}
		} catch (Exception ex) {
			Logger.logException();
		}
		return macHashId;
	}

	/**
	 * Hex digest in which each char keeps only its low byte, for example 'A' gives 65 and U+4E2D
	 * gives 0x2D, so texts that differ only in high bytes hash alike; any exception gives an empty
	 * string.
	 */
	public static String hashString(String input) {
		try {
			MessageDigest md = MessageDigest.getInstance(strings[43]);
			char[] chars = input.toCharArray();
			byte[] toDigest = new byte[chars.length];
			for (int i = 0; i < chars.length; i++) {
				toDigest[i] = (byte) chars[i];
			}
			byte[] hashedBytes = md.digest(toDigest);

			StringBuffer digestedString = new StringBuffer();
			for (int i = 0; i < hashedBytes.length; i++) {
				// Masking maps a negative byte into 0..255 so toHexString prints at most two
				// digits; unmasked, -1 would print as "ffffffff".
				int b = hashedBytes[i] & 0xFF;
				if (b < 16) {
					digestedString.append("");
				}
				digestedString.append(Integer.toHexString(b));
			}

			return digestedString.toString();
		} catch (Exception ex) {
			Logger.verbose();
		}
		return "";
	}
	
	/**
	 * Hashes the string's bytes in charset strings[76]; an unknown charset or digest name ends in
	 * the catch and gives an empty string.
	 */
	public static String md5(String string) {
		try {
			MessageDigest md = MessageDigest.getInstance(strings[43]);
			byte[] bytes = md.digest(string.getBytes(strings[76]));
			StringBuffer digestedString = new StringBuffer();
			for (int i = 0; i < bytes.length; i++) {
				int b = bytes[i] & 0xFF;
				if (b < 16) {
					digestedString.append("");
				}
				digestedString.append(Integer.toHexString(b));
			}
			return digestedString.toString();
		} catch (Exception e) {
			Logger.verbose();
			return "";
		}
	}

	/**
	 * Same hex digest as md5, but over the raw bytes with no charset step.
	 */
	public static String hashBytes(byte[] id) {
		try {
			MessageDigest md = MessageDigest.getInstance(strings[43]);
			byte[] hashedBytes = md.digest(id);
			StringBuffer digestedString = new StringBuffer();
			for (int i = 0; i < hashedBytes.length; i++) {
				int b = hashedBytes[i] & 0xFF;
				if (b < 16) {
					digestedString.append("");
				}
				digestedString.append(Integer.toHexString(b));
			}
			return digestedString.toString();
		} catch (Exception ex) {
			Logger.verbose();
		}
		return "";
	}

	/**
	 * Launches the same activity as launchPushActivity, without a message extra.
	 */
	public static void openPushActivity(Context context) {
		launchPushActivity(context, null);
	}
	/**
	 * Resolves the activity in this package for action strings[68] with category strings[17] and
	 * starts it by explicit class name; if nothing resolves, it returns without starting anything.
	 * msgJson goes into the strings[66] extra only when it is non-empty.
	 */
	public static void launchPushActivity(Context context,String msgJson){
	     Intent activityIntent = new Intent(strings[68]);
	     String packageName = context.getPackageName();
	     activityIntent.setPackage(packageName);
	     if(!StringUtil.isEmpty(msgJson)){
	         activityIntent.putExtra(strings[66], msgJson);
	     }
	     activityIntent.addCategory(strings[17]);
	     PackageManager packageManager = context.getPackageManager();
	     ResolveInfo resolveInfo = packageManager.resolveActivity(activityIntent, 0);
	     if (resolveInfo == null) {
	         return;
	     }
	     String className = resolveInfo.activityInfo.name;
	     new StringBuilder(strings[67]).append(className).toString();
	     Logger.debug();
	     // Naming the class pins the start to the resolved activity even if several could match
	     // the action.
	     activityIntent.setClassName(packageName, className);
	     activityIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
	     context.startActivity(activityIntent);
	}
	/**
	 * Reads the sticky battery broadcast that registerReceiver returns for a null receiver; status
	 * 2 or 5 counts as charging and gives the level extra, and any other status gives -1.
	 */
	public static int getBatteryLevel(Context context) {
		int nLevel = 0;
		Intent batteryIntent = context.registerReceiver(null, new IntentFilter(
				strings[109]));
		int status = batteryIntent.getIntExtra(strings[108], -1);
		boolean isCharging = (status == 2) || (status == 5);

		if (!isCharging) {
			nLevel = -1;
		} else {
			nLevel = batteryIntent.getIntExtra(strings[110], -1);
		}
		return nLevel;
	}
	/**
	 * Adds to the shared prefix list; from then on isValidId rejects any id equal to or starting
	 * with the prefix, and getDeviceId replaces a saved id that now fails.
	 */
	public static void addFilterPrefix(String prefix)
	{
		filterPrefixes.add(prefix);
	}
	/**
	 * An id is valid when it is non-empty, has at least 10 characters and starts with no filter
	 * prefix; for example a 9-character id is rejected before the prefixes are checked.
	 */
	private static boolean isValidId(String id) {
		if (StringUtil.isEmpty(id)) {
			return false;
		}

		if (id.length() < 10) {
			return false;
		}

		for (int i = 0; i < filterPrefixes.size(); i++) {
			if ((id.equals(filterPrefixes.get(i)))
					|| (id.startsWith(filterPrefixes.get(i)))) {
				return false;
			}

		}

		return true;
	}

	/**
	 * Walks the app's signing certificates until one has a subject equal to signaturePrincipal;
	 * any lookup or certificate parse failure leaves the result false.
	 */
	public static boolean isSignatureMatched(Context context) {
		boolean result = false;
		try {
			PackageInfo packageInfo = context.getPackageManager()
					.getPackageInfo(context.getPackageName(), PackageManager.GET_SIGNATURES);
			Signature[] signatures = packageInfo.signatures;
			CertificateFactory certFactory = CertificateFactory
					.getInstance(strings[86]);
			// The !result test stops the loop at the first matching certificate.
			for (int i = 0; (i < signatures.length)
					&& (!result); i++) {
				ByteArrayInputStream bais = new ByteArrayInputStream(
						signatures[i].toByteArray());
				X509Certificate cert1 = (X509Certificate) certFactory
						.generateCertificate(bais);
				X500Principal signaturePrincipal2 = cert1
						.getSubjectX500Principal();
				result = signaturePrincipal2.equals(signaturePrincipal);
			}
		} catch (NameNotFoundException e) {
		} catch (Exception e) {
		}
		return result;
	}

	/**
	 * Returns the saved id if it passes isValidId; otherwise resolves a new id and saves it under
	 * the same key, so an invalid saved id is replaced once.
	 */
	public static String getDeviceId(Context context) {
		String deviceId = PreferenceUtil.getString(context,
				strings[75], "");
		if (!StringUtil.isEmpty(deviceId)) {
			if (isValidId(deviceId)) {
				return deviceId;
			}
		}
		deviceId = resolveDeviceId(context);
		PreferenceUtil.putString(context,
						strings[75], deviceId);

		return deviceId;
	}

	/**
	 * Takes the first of IMEI, Android id, MAC-based hash and getOrCreateUuid that passes
	 * isValidId; the Android id is also refused when its lower-case form equals strings[85]. Any
	 * exception jumps to getOrCreateUuid, and the normal path turns a null UUID into an empty
	 * string.
	 */
	private static String resolveDeviceId(Context context) {
		String deviceId = "";
		try {
			// Without the phone permission getImei returns the empty start value, which isValidId
			// rejects, so the chain moves on.
			deviceId = getImei(context, deviceId);
			if (isValidId(deviceId)) {
				return deviceId;
			}
			deviceId = getAndroidId(context);
			if ((!StringUtil.isEmpty(deviceId)) && (isValidId(deviceId))
					&& (!strings[85].equals(deviceId.toLowerCase(Locale.getDefault())))) {
				return deviceId;
			}
			deviceId = getMacHashId(context);
			if ((!StringUtil.isEmpty(deviceId)) && (isValidId(deviceId))) {
				return deviceId;
			}
			deviceId = getOrCreateUuid(context);
			return deviceId == null ? "" : deviceId;
		} catch (Exception e) {
			Logger.logException();
			deviceId = getOrCreateUuid(context);
		}
		return deviceId;
	}

	public static String getAndroidId(Context context) {
		return Settings.Secure.getString(context.getContentResolver(),
				strings[12]);
	}

	public static String getImei(Context context,
			String defaultIMEI) {
		if (hasPermission(context, strings[52])) {
			TelephonyManager tm = (TelephonyManager) context
					.getSystemService(strings[51]);
			defaultIMEI = tm.getDeviceId();
		}
		return defaultIMEI;
	}

	/**
	 * Returns a cached id from app-private preferences first. Without mounted external storage it
	 * creates and commits a random UUID in those preferences. With storage it tries a
	 * PreferenceUtil key, then the first line of altFilePath, and last builds a name-based UUID
	 * from the current millisecond time, which it saves to that key and to the file.
	 */
	private static String getOrCreateUuid(Context context) {

		Logger.verbose();

		SharedPreferences prefs = context.getSharedPreferences(strings[46], Context.MODE_PRIVATE);
		
		String id = prefs.getString(strings[47], null);

		if (!StringUtil.isEmpty(id)) {
			return id;
		}
		
		// This branch reads the same preferences again and creates a UUID only when the key is
		// absent; commit writes synchronously, so the next read sees it.
		if (!isExternalStorageMounted()) {
			prefs = context.getSharedPreferences(strings[46], Context.MODE_PRIVATE);
			id = prefs.getString(strings[47], null);
			if (id == null) {
				id = UUID.randomUUID().toString();
				Editor editor = prefs.edit();
				editor.putString(strings[47], id);
				editor.commit();
			}
			return id;
		}
		id = PreferenceUtil.getString(context, strings[48],
				null);
		if (id != null) {
			return id;
		}

		File f = new File(altFilePath);
		if (f.exists()) {
			try {
				// Only the first line is used, and a file with no lines falls through to building
				// a new id.
				List ids = FileVerifier
						.readLines(new FileInputStream(f));

				if (ids.size() > 0) {
					id = (String) ids.get(0);
					PreferenceUtil.putString(
									context,
									strings[48], id);
					new StringBuilder(strings[45]).append(id).toString();
					Logger.debug();
					return id;
				}
			} catch (FileNotFoundException localFileNotFoundException) {
			}
		}

		// The seed is the time in milliseconds, so two calls in the same millisecond build the
		// same UUID.
		byte[] bytes = (System.currentTimeMillis() + "").getBytes();
		id = UUID.nameUUIDFromBytes(bytes).toString();
		id = StringUtil.toIdString(id);
		// The preference is written before the file, so if the file write fails the id is still
		// cached and is still returned.
		PreferenceUtil.putString(context,
						strings[48], id);

		FileOutputStream fos = null;
		try {
			f.createNewFile();
		} catch (IOException ex) {
			Logger.logException();
			return id;
		}
		try {
			fos = new FileOutputStream(f);
			fos.write(id.getBytes());
			fos.flush();
			Logger.debug();
		} catch (IOException ex) {
			Logger.logException();
			return id;
		} finally {
			try {
				if (fos != null)
					fos.close();
			} catch (IOException localIOException2) {
			}
		}

		return id;
	}
	/**
	 * Returns the first line of filePath when storage is mounted, permission strings[20] is held
	 * and the file exists and has a line; otherwise returns null.
	 */
	private static String readStoredId(Context context){
		String id = null;
		if (isExternalStorageMounted()
				&& hasPermission(context,
						strings[20])) {
			File f = new File(filePath);
			if (f.exists()) {
				try {
					List ids = FileVerifier.readLines(new FileInputStream(f));
					if (ids.size() > 0) {
						id = (String) ids.get(0);
						new StringBuilder(strings[56]).append(id).toString();
						Logger.debug();
					}
				} catch (FileNotFoundException localFileNotFoundException) {
				}

			}

		} else {
			Logger.logWarning();
		}

		return id;
	}
	/**
	 * Replaces filePath with id, creating dirPath first if needed; returns id on success, and null
	 * when storage or the permission is missing, the delete is refused or any write step fails.
	 * resolveId counts null as a failed store.
	 */
	private static String writeStoredId(Context context,String id){
		if (isExternalStorageMounted()
				&& hasPermission(context,
						strings[20])) {
			File fileDir = new File(dirPath);
			if (!fileDir.exists()) {
				try {
					fileDir.mkdir();
				} catch (Exception ex) {
					Logger.logException();
				}
			}
			File f = new File(filePath);
			if (f.exists()) {
				try {
					// A SecurityException from the delete stops the write and returns null.
					f.delete();
				} catch (SecurityException se){
					return null;
				}
			}

			FileOutputStream fos = null;
			try {
				f.createNewFile();
			} catch (IOException ex) {
				Logger.logException();
				return null;
			}

			try {
				fos = new FileOutputStream(f);
				// getBytes uses the platform default charset, and readStoredId reads the text back
				// the same way through FileVerifier.
				fos.write(id.getBytes());
				fos.flush();
				Logger.debug();
			} catch (IOException ex) {
				Logger.logException();
				return null;
			} finally {
				try {
					if (fos != null)
						fos.close();
				} catch (IOException localIOException2) {
				}
			}
			return id;
		}

		return null;
	}
	/**
	 * Fallback that is not saved: the Android id, then Build.SERIAL on SDK 9 or later, then the
	 * IMEI, each used only if isValidId accepts it, and otherwise a random UUID, so repeated calls
	 * can return different UUIDs.
	 */
	private static String getFallbackId(Context context) {
		String id = getAndroidId(context);

		if ((!StringUtil.isEmpty(id)) && (isValidId(id))) {
			return id;
		}

		id = Build.VERSION.SDK_INT >= 9 ? Build.SERIAL : null;
		if ((!StringUtil.isEmpty(id)) && (isValidId(id))) {
			return id;
		}

		// The default of a single space fails isValidId, so a missing phone permission leads on to
		// the UUID.
		id = getImei(context, " ");
		if ((!StringUtil.isEmpty(id)) && (isValidId(id))) {
			return id;
		}
		return UUID.randomUUID().toString();
	}

	/**
	 * Looks in the app preference, then the system setting, then the external file. A setting hit
	 * is written to the file and the preference, and a file hit to the setting and the preference,
	 * so the three stores converge. Only when all three are empty is a new id generated, and
	 * idSource records which path returned.
	 */
	public static String resolveId(Context context) {
		String id = PreferenceUtil.getString(context, strings[7],
				null);
		if (!StringUtil.isEmpty(id)) {
			idSource = IdSource.PREFERENCES.ordinal();
			return id;
		}

		id = readSettingsId(context, id);
		if (!StringUtil.isEmpty(id)) {
			idSource = IdSource.SETTINGS.ordinal();
			writeStoredId(context, id);
			PreferenceUtil.putString(context,
							strings[7], id);
			return id;
		}
		
		id = readStoredId(context);

		if (!StringUtil.isEmpty(id)) {
			idSource = IdSource.EXTERNAL_FILE.ordinal();
			writeSettingsId(context, id);
			PreferenceUtil.putString(context,
							strings[7], id);

			return id;
		}

		// Whether the settings permission strings[21] is held and whether the external file is
		// usable decide if a new id can be saved anywhere.
		boolean hasValidSettingsPermission = hasPermission(context,
				strings[21]);
		boolean hasValidExternalStoragePermission = hasPermission(context,
				strings[20])
				&& isExternalStorageMounted();
		// with only the settings permission, the id can be stored only if the settings value can be written
		boolean canStoreId;
		// Neither permission means the id cannot be stored, the settings permission alone depends
		// on ensureSettingsValue, and usable external storage means it can be stored.
		if ((!hasValidSettingsPermission)
				&& (!hasValidExternalStoragePermission)) {
			canStoreId = false;
		} else if ((!hasValidExternalStoragePermission)
				&& (hasValidSettingsPermission)) {
			canStoreId = ensureSettingsValue(context);
		} else {
			canStoreId = true;
		}

		// When no store is usable the id comes from getFallbackId and is not saved.
		if (!canStoreId) {
			idSource = IdSource.FALLBACK.ordinal();
			return getFallbackId(context);
		}

		// id is still null or empty here, so without the phone permission getImei returns it
		// unchanged, and a null then adds the text "null" to the hashed input.
		id = getImei(context, id);
		String androidId = getAndroidId(context);
		String mac = getMacAddress(context, "");	
		String randStr = UUID.randomUUID().toString();	
		// The random UUID in the input makes two devices with equal hardware ids hash differently;
		// an empty hash, meaning the digest failed, is replaced by the UUID itself.
		String hashedId = hashString(id + androidId + mac + randStr);
		
		if(StringUtil.isEmpty(hashedId)){
			hashedId = randStr;
		}
		// Both stores are tried, and the generated id is kept if either write succeeds.
		String storedValue = writeSettingsId(context, hashedId);
		String storedId = writeStoredId(context, hashedId);
		
		// Only when both writes fail does the method use getFallbackId, so the generated hash is
		// dropped.
		if(StringUtil.isEmpty(storedId)&&StringUtil.isEmpty(storedValue)){
			idSource = IdSource.FALLBACK.ordinal();
			Logger.verbose();
		    return getFallbackId(context); 
		}

		id = hashedId;
		new StringBuilder(strings[19]).append(id).toString();
		Logger.verbose();
		// The preference is written last, so the next call returns at the first lookup with
		// idSource set to PREFERENCES.
		PreferenceUtil.putString(context,
						strings[7], id);

		idSource = IdSource.GENERATED.ordinal();
		return id;
	}

	/**
	 * Writes a non-empty id to the setting, the external file and the preference without reading
	 * them first; an empty id changes nothing.
	 */
	public static void saveId(Context context, String id) {
		if (!StringUtil.isEmpty(id)) {
			writeSettingsId(context, id);
			writeStoredId(context, id);

			PreferenceUtil.putString(context, strings[7],
							id);
		}
	}

	/**
	 * Returns the given id unchanged without permission strings[21]; a read exception is logged
	 * and also leaves it unchanged.
	 */
	private static String readSettingsId(Context context, String id) {
		if (!hasPermission(context, strings[21])) {
			return id;
		}
		try {
			id = Settings.System.getString(context.getContentResolver(),
					strings[7]);
		} catch (Exception ex) {
			Logger.logWarning();
		}
		return id;
	}

	/**
	 * Returns id only when the system setting write reports success; otherwise returns null, which
	 * resolveId counts as a failed store.
	 */
	private static String writeSettingsId(Context context, String id) {
		if (!hasPermission(context, strings[21])) {
			return null;
		}
		try {
			boolean success = Settings.System.putString(
					context.getContentResolver(), strings[7], id);
			if (!success)
				return null;
		} catch (Exception ex) {
			Logger.logWarning();
			return null;
		}
		return id;
	}

	/**
	 * Makes sure setting strings[130] holds a value, copying the IMEI into it when it is empty;
	 * only an exception from the read or the write gives false.
	 */
	private static boolean ensureSettingsValue(Context context) {
		try {
			String key = Settings.System.getString(context.getContentResolver(),
					strings[130]);
			if (TextUtils.isEmpty(key)) {
				key = getImei(context, "");
			}

			Settings.System.putString(context.getContentResolver(),
					strings[130], key);
		} catch (Exception ex) {
			Logger.logWarning();
			return false;
		}

		Logger.debug();
		return true;
	}
	/**
	 * Creates a wake lock that is not reference-counted, releases any lock the holder still holds,
	 * stores the new one and acquires it, so at most one lock from this path is held.
	 */
	public static void acquireWakeLock(Context context) {
		PowerManager powerManager = (PowerManager) context
				.getSystemService(strings[55]);
		PowerManager.WakeLock mWakeLock = powerManager.newWakeLock(1,
				strings[54]);

		// Without reference counting, one release frees the lock however many times it was
		// acquired.
		mWakeLock.setReferenceCounted(false);

		// The old lock must be released before setWakeLock replaces it, because after that the
		// holder no longer reaches it.
		releaseWakeLock();
		WakeLockHolder.getInstance().setWakeLock(mWakeLock);
		if (!WakeLockHolder.getInstance().getWakeLock().isHeld()) {
			WakeLockHolder.getInstance().getWakeLock().acquire();
		}
		Logger.verbose();
	}
	/**
	 * Releases the holder's lock if it is held, logging and swallowing a RuntimeException from
	 * release; the holder keeps its reference afterwards.
	 */
	public static void releaseWakeLock() {
		PowerManager.WakeLock wakeLock = WakeLockHolder.getInstance().getWakeLock();

		if (wakeLock != null) {
			if (wakeLock.isHeld()) {
				try {
					wakeLock.release();
				} catch (RuntimeException localRuntimeException) {
					new StringBuilder(strings[44]).append(localRuntimeException).toString();
					Logger.verbose();
				}
			}
			Logger.verbose();
		}
	}

	/**
	 * True when the activity resolved in this package for action strings[68] extends
	 * InstrumentedActivity or InstrumentedListActivity. If nothing resolves, info is null and the
	 * exception that follows is caught and gives false, as does a class that cannot be loaded.
	 */
	private static boolean isInstrumentedActivity(Context appContext) {
		try {
			Intent intent = new Intent(strings[68]);
			intent.setPackage(appContext.getPackageName());
			intent.addCategory(strings[17]);
			ResolveInfo info = appContext.getPackageManager().resolveActivity(intent, 0);
			ActivityInfo activityInfo = info.activityInfo;
			if (activityInfo == null) {
				return false;
			}
			Class activityClass = Class.forName(activityInfo.name);
			if (activityClass == null) {
				return false;
			}
			return InstrumentedActivity.class.isAssignableFrom(activityClass)
					|| InstrumentedListActivity.class.isAssignableFrom(activityClass);
		} catch (Exception e) {
			return false;
		}
	}

	/**
	 * Lists each installed package with its label, package name, version name and version code.
	 * Labels are loaded in a first pass and turned into JSON in a second; a JSONException drops
	 * the rest but keeps the entries already added.
	 */
	public static JSONArray getInstalledAppsJson(Context context) {
		JSONArray appInfos = new JSONArray();
		PackageManager manager = context.getPackageManager();
		ArrayList list = new ArrayList();
		List packageinfos = manager.getInstalledPackages(0);
		for (int i = 0; i < packageinfos.size(); i++) {
			PackageInfo packageInfo = (PackageInfo) packageinfos.get(i);
			AppInfo app = new AppInfo();
			app.appName = packageInfo.applicationInfo.loadLabel(context.getPackageManager()).toString();
			app.packageName = packageInfo.packageName;
			app.versionName = packageInfo.versionName;
			app.versionCode = packageInfo.versionCode;
			list.add(app);
		}
		try {
			for (Iterator iterator = list.iterator(); iterator.hasNext();) {
				AppInfo appInfo = (AppInfo) iterator.next();
				JSONObject appObject = new JSONObject();
				appObject.put(strings[124], appInfo.appName);
				appObject.put(strings[123], appInfo.packageName);
				appObject.put(strings[126], appInfo.versionName);
				appObject.put(strings[125], appInfo.versionCode);
				appInfos.put(appObject);
			}
		} catch (JSONException localJSONException) {
		}
		return appInfos;
	}

	/**
	 * Wraps the package array and message id with a timestamp in seconds; a null or empty array
	 * gives null, and so does any failure. The timestamp is the server time plus the absolute time
	 * since it was read, for example server time 1000 read at local second 500 with now at 530
	 * gives 1030.
	 */
	public static JSONObject buildPackageReport(String msgId, JSONArray pkgInfo) {
		if ((pkgInfo == null) || (pkgInfo.length() == 0)) {
			return null;
		}
		JSONObject report = new JSONObject();
		try {
			report.put(strings[22], pkgInfo);
			report.put(strings[23], msgId);
			long diff = System.currentTimeMillis() / 1000L
					- PushService.serverTimeReadAt;
			report.put(strings[24], PushService.serverTime + Math.abs(diff));
		} catch (Exception e) {
			e.getMessage();
			Logger.logWarning();
			return null;
		}
		return report;
	}

	/**
	 * Returns false when no time limit is saved under strings[28], and true when no schedule is
	 * saved under strings[25]. Otherwise it treats split element 0 as day digits and element 1 as
	 * an hour range split by strings[27], and returns true only when today is listed and the
	 * current hour lies in the inclusive range. Any parse or index failure ends in the catch and
	 * gives true.
	 */
	public static boolean isWithinSchedule(Context context) {
		try {
			String _timeLimit = PreferenceUtil.getString(context,
					strings[28], "");

			if (_timeLimit.equals("")) {
				Logger.debug();
				return false;
			}

			String scheduleStr = PreferenceUtil.getString(context,
					strings[25], "");

			if (StringUtil.isEmpty(scheduleStr)) {
				Logger.debug();
				return true;
			}

			new StringBuilder(strings[26]).append(scheduleStr).toString();
			Logger.debug();

			String[] scheduleSetting = scheduleStr.split("");
			String day = scheduleSetting[0];
			String time = scheduleSetting[1];

			char[] days = day.toCharArray();
			String[] times = time.split(strings[27]);

			Calendar calendar = Calendar.getInstance();
			int dayOfWeek = calendar.get(Calendar.DAY_OF_WEEK);
			int hour = calendar.get(Calendar.HOUR_OF_DAY);

			// A day digit d matches Calendar DAY_OF_WEEK d+1, where Sunday is 1, so 0 means Sunday
			// and 6 Saturday; with digits 1 and 3 and hours 8 to 20, Monday at 20 gives true and
			// Monday at 21 gives false.
			for (char c : days) {
				if (dayOfWeek == (Integer.valueOf(String.valueOf(c))
						.intValue() + 1)) {
					int startHour = Integer.valueOf(times[0]).intValue();
					int endHour = Integer.valueOf(times[1]).intValue();

					// An hour outside the range keeps the scan going, but later digits can only
					// match the same day again.
					if ((hour < startHour) || (hour > endHour)) {
						continue;
					}
					return true;
				}
			}

			return false;
		} catch (Exception ex) {
		}
		return true;
	}

	/**
	 * Reads a start and end time as JSON from preference strings[38]; empty text, bad JSON, or a
	 * field that is missing or out of range gives false.
	 */
	public static boolean isInTimeRange(Context context) {
		String json = PreferenceUtil.getString(context,
				strings[38], "");
		if (TextUtils.isEmpty(json)) {
			return false;
		}

		try {
			JSONObject jsonObject = new JSONObject(json);
			int startTimeHour = jsonObject.optInt(strings[39], -1);
			int startTimeMinute = jsonObject.optInt(strings[42], -1);
			int endTimeHour = jsonObject.optInt(strings[40], -1);
			int endTimeMinute = jsonObject.optInt(strings[41], -1);
			if ((startTimeHour < 0) || (startTimeMinute < 0) || (endTimeHour < 0) || (endTimeMinute < 0)
					|| (startTimeMinute > 59) || (endTimeMinute > 59) || (endTimeHour > 23) || (startTimeHour > 23)) {
				return false;
			}
			Calendar calendar = Calendar.getInstance();
			int hour = calendar.get(Calendar.HOUR_OF_DAY);
			int minute = calendar.get(Calendar.MINUTE);

			// A start hour before the end hour is a window within the day, for example 9:30 to
			// 17:00 accepts 12:00 and rejects 9:15. Equal hours compare minutes within that hour
			// only, and a later start hour wraps past midnight, so 22:30 to 06:15 accepts 23:05,
			// 03:00 and 06:15 but rejects 22:10 and 06:20.
			if (startTimeHour < endTimeHour) {
				if(((hour > startTimeHour) && (hour < endTimeHour))
						||((hour == startTimeHour)&&(minute>=startTimeMinute))
						||((hour == endTimeHour)&&(minute<=endTimeMinute))){
					return true;
				}
				return false;
			}if(startTimeHour == endTimeHour){
					if((hour == startTimeHour)&&(minute>=startTimeMinute)&&(minute<=endTimeMinute)){
						return true;
					}
					return false;
			}if(startTimeHour > endTimeHour){
					if(((hour>startTimeHour)&&(hour<=23))
							||((hour>=0)&&(hour<endTimeHour))
							||((hour == startTimeHour)&&(minute>=startTimeMinute))
							||((hour == endTimeHour)&&(minute<=endTimeMinute))){
						return true;
					}
					return false;
			}
		} catch (JSONException localJSONException) {
		}
		return false;
	}

	/**
	 * Reads a byte as 0..255, for example (byte) 0xF0, which is -16, gives 240.
	 */
	public static int toUnsigned(byte value) {
		return value & 0xFF;
	}

	/**
	 * Returns the byte at offset 3 as unsigned, or -1 when the packet is null or shorter than 20
	 * bytes.
	 */
	public static int getPacketByte(byte[] packet) {
		if ((packet == null) || (packet.length < 20)) {
			return -1;
		}
		int opp = toUnsigned(packet[3]);
		return opp;
	}

	/**
	 * Reads bytes 0 and 1 big-endian, so 0x01 0x02 gives 258; a null packet or one shorter than 6
	 * bytes gives 0, the same as a real zero.
	 */
	public static int readUnsignedShort(byte[] packet) {
		if ((packet == null) || (packet.length < 6)) {
			return 0;
		}

		int value = 0;
		for (int i = 0; i < 2; i++) {
			value <<= 8;
			value |= packet[i] & 0xFF;
		}
		return value;
	}
	/**
	 * Sends the action with the message extra, limited to the app package category and to
	 * receivers holding the permission formatted from strings[63] with the package name. An empty
	 * package name is only logged, and any exception is logged and swallowed.
	 */
	public static void sendCustomBroadcast(Context context,String action,String message){
		try {
			Intent broadcastIntent = new Intent(action);
			broadcastIntent.putExtra(strings[66], message);
			String appPackageName = context.getPackageName();
			if(StringUtil.isEmpty(appPackageName)){
				Logger.error(strings[83], strings[84]);
			}
			broadcastIntent.addCategory(appPackageName);
			String permission = String.format(strings[63], appPackageName);
			context.sendBroadcast(broadcastIntent,permission);
		}catch(Exception ex){
			ex.getMessage();
			Logger.logWarning();
		}
	}

	/**
	 * Broadcasts the message fields to the message's own app package, receivable only with the
	 * permission formatted from that package, then reports status 1018 for the message id. The
	 * report comes after sendBroadcast in the same try, so a failed send skips it.
	 */
	public static void sendMessageBroadcast(Context context, PushMessage pushMsg) {
		try {
			final Intent broadcastIntent = new Intent(strings[65]);    
			broadcastIntent.putExtra(strings[64], pushMsg.title);
			broadcastIntent.putExtra(strings[62], pushMsg.contentType);
			broadcastIntent.putExtra(strings[61], pushMsg.extraJson);
			broadcastIntent.putExtra(strings[57], pushMsg.mediaPath);
			broadcastIntent.putExtra(strings[66], pushMsg.message);
			broadcastIntent.putExtra(strings[59], pushMsg.messageId);
			// Extra data goes in only when the message says it has some.
			if(pushMsg.hasExtraData()){
				broadcastIntent.putExtra(strings[58], pushMsg.extraData);
			}
			broadcastIntent.addCategory(pushMsg.appPackage);
			String permission = String.format(strings[63],pushMsg.appPackage);
			context.sendBroadcast(broadcastIntent,permission);
			new StringBuilder(strings[60]).append(String.format(strings[63],pushMsg.appPackage)).toString();
			Logger.debug();
			ServiceInterface.reportMessageStatus(pushMsg.messageId, 1018,
					context);
		} catch (Exception ex) {
			ex.getMessage();
			Logger.logWarning();
		}
	}
	/**
	 * Checks the manifest in order: PushService declared, services for two actions, then the
	 * receiver chain, the app's own permission, the required grants and the settings permission
	 * for signature-matched builds. A hard failure is logged and sets false, which ends that
	 * branch; missing entries in the second and third lists only warn. The app key and activity
	 * checks run after the branch in every case: an empty app key sets false, and the activity
	 * check only warns.
	 */
	public static boolean checkManifestSetup(Context context) {
		boolean checkPass;
		Logger.info(strings[83], strings[98]);

		if (!isServiceDeclared(context, PushService.class.getCanonicalName())) {
			Logger.error(strings[83],
					strings[101] + PushService.class.getCanonicalName());
			checkPass = false;
		} else if (!hasServiceForAction(context, strings[104], false)) {
			Logger.error(strings[83], strings[97]);
			checkPass = false;
		} else if (!hasServiceForAction(context, strings[92],false)) {
			Logger.error(strings[83], strings[95]);
			checkPass = false;
		} else {
			isServiceDeclared(context,
					DownloadService.class.getCanonicalName());
			checkPass = true;
			// If PushReceiver is missing from the manifest, this branch logs an error, keeps the
			// result true and registers the receiver at run time.
			if (isReceiverDeclared(context, PushReceiver.class.getCanonicalName())) {
				// A PushReceiver declared for action strings[89] only produces a warning.
				if (hasReceiverWithAction(context,
						PushReceiver.class.getCanonicalName(), strings[89])) {
					Logger.warn(strings[83], strings[100]);
				}
				if (!hasBroadcastReceiver(context, strings[105],	true)) {
					Logger.error(strings[83], strings[106]);
					checkPass = false;
				} else if (!isReceiverDeclared(context,
						AlarmReceiver.class.getCanonicalName())) {
					Logger.error(strings[83], strings[107]	+ AlarmReceiver.class.getCanonicalName());
					checkPass = false;
				} else {
					isActivityDeclared(context,
							PushActivity.class.getCanonicalName());
					Intent pushActivityIntent = new Intent(strings[31]);
					pushActivityIntent.addCategory(context.getPackageName());
					context.getPackageManager().queryIntentActivities(pushActivityIntent, 0);
					// The app's own permission is the package name followed by strings[93], and it
					// must be defined on the device, not only requested.
					String permission = context.getPackageName() + strings[93];
					boolean hasJPushPermission = isPermissionDefined(context,
							permission);
					if (!hasJPushPermission) {
						Logger.error(strings[83], strings[94] + permission);
						checkPass = false;
					} else {
						// Adding it to the shared list puts the own permission into the grant loop
						// below with the fixed entries; the loop stops at the first missing grant.
						receiverNames.add(permission);

						for (String p : receiverNames) {
							boolean hasPermission = hasPermission(
									context.getApplicationContext(), p);
							if (!hasPermission) {
								Logger.error(strings[83], strings[96] + p);
								checkPass = false;
								break;
							}
						}

						// When a signing certificate matches signaturePrincipal, the settings
						// permission strings[21] becomes mandatory.
						if (checkPass && isSignatureMatched(context)
								&& !hasPermission(context.getApplicationContext(), strings[21])) {
							Logger.error(strings[83],strings[102]);
							checkPass = false;
						}
						if(checkPass){
							for (String p : requiredPermissions) {
								boolean hasPermission = hasPermission(
										context.getApplicationContext(), p);
								if (!hasPermission) {
									Logger.warn(strings[83],
											strings[103] + p);
								}
							}
							for (String p : optionalPermissions) {
								boolean hasPermission = hasPermission(
										context.getApplicationContext(), p);
								if (!hasPermission) {
									Logger.warn(strings[83],
											strings[103] + p + strings[90]);
								}
							}
						}
					}
				}
			} else {
				Logger.error(strings[83],
						strings[107]+ PushReceiver.class.getCanonicalName());
				registerPushReceiver(context);
			}
		}

		// An empty global app key fails the check even when everything above passed.
		if(StringUtil.isEmpty(AppGlobals.appKey)){
			Logger.warn(strings[83], strings[99]);
			checkPass = false;
		}
	
		// The activity check only warns, and setting skipActivityCheck skips it.
		if(!(AppGlobals.skipActivityCheck||isInstrumentedActivity(context))) {
			Logger.warn(strings[83], strings[91]);
		}
		return checkPass;
	}
	/**
	 * Registers the shared PushReceiver on the given context for five filters: two plain actions,
	 * two actions with data scheme strings[115], and action strings[105] with priority 1000
	 * limited by the app package category. A failure among the last three is swallowed, and the
	 * first two stay registered.
	 */
	private static void registerPushReceiver(Context context){
		Logger.debug();
		if(pushReceiver == null){
			pushReceiver = new PushReceiver();
		}
		context.registerReceiver(pushReceiver, new IntentFilter(strings[113]));
		context.registerReceiver(pushReceiver, new IntentFilter(strings[111]));

		try {
			IntentFilter packageFilter = new IntentFilter(strings[114]);
			// A filter with no data scheme matches only intents that carry no data, so the scheme
			// is needed for broadcasts that carry a URI.
			packageFilter.addDataScheme(strings[115]);
			IntentFilter externalPackageFilter = new IntentFilter(strings[112]);
			externalPackageFilter.addDataScheme(strings[115]);
			IntentFilter pushFilter = new IntentFilter(strings[105]);
			// Priority 1000 ranks this filter ahead of lower-priority receivers for ordered
			// broadcasts of that action.
			pushFilter.setPriority(1000);
			pushFilter.addCategory(context.getPackageName());

			context.registerReceiver(pushReceiver, packageFilter);
			context.registerReceiver(pushReceiver, externalPackageFilter);
			context.registerReceiver(pushReceiver, pushFilter);
		} catch (Exception localException) {
		}
	}
	/**
	 * Unregisters only when the receiver was created here and the manifest does not declare
	 * PushReceiver; an exception, for example for a context it was never registered on, is logged
	 * and ignored.
	 */
	public static void unregisterPushReceiver(Context context){
		if((pushReceiver !=null)&&(!isReceiverDeclared(context, PushReceiver.class.getCanonicalName()))){
			try{
				context.unregisterReceiver(pushReceiver);
			}catch (Exception ex){
				ex.getMessage();
				Logger.logWarning();
			}
		}
	}

	/**
	 * From each line of file strings[87] that contains strings[88], takes the trimmed text after
	 * the index found on that line and joins the pieces with nothing between. A missing file gives
	 * an empty string, and a read error keeps what was gathered so far.
	 */
	public static String readCpuInfo() {
		StringBuffer sb = new StringBuffer();
		String path = strings[87];
		File file = new File(path);
		if (file.exists()) {
			try {
				BufferedReader br = new BufferedReader(new FileReader(new File(
						path)));
				for (String tempStr; (tempStr = br.readLine()) != null;) {

					if (tempStr.contains(strings[88])) {
						int beginIndex = tempStr.indexOf("");
						if ((beginIndex >= 0) && (beginIndex < tempStr.length() - 1)) {
							sb.append(tempStr.substring(
									beginIndex + 1).trim());
						}
					}
				}
				br.close();
			} catch (IOException e) {
			}
		}
		return sb.toString();
	}

	public static long getPushServiceTime(Context context) {
		return PushService.getLastConnectTime(context);
	}

	public static String getPushServiceString(Context context) {
		return PushService.getSessionToken(context);
	}

	/**
	 * Returns the preference saved under strings[131], or an empty string if there is none.
	 */
	public static String getStoredValue(Context context) {
		return PreferenceUtil.getString(context, strings[131],
				"");
	}

	/**
	 * Uses the global app key if set, otherwise manifest meta-data strings[18]; returns null when
	 * neither has it, including when there is no meta-data.
	 */
	public static String getAppKey(Context ctx) {
		String APP_KEY = AppGlobals.appKey;
		if (StringUtil.isEmpty(APP_KEY)) {
			PackageManager pm = ctx.getPackageManager();
			try {
				ApplicationInfo appInfo = pm.getApplicationInfo(ctx.getPackageName(), PackageManager.GET_META_DATA);
				if (appInfo != null) {
					if ((appInfo.metaData != null)) {
						APP_KEY = appInfo.metaData.getString(strings[18]);
					}
				}
			} catch (NameNotFoundException notFoundException) {
			}
		}
		return APP_KEY;
	}

	/**
	 * Posts an ongoing notification that the user cannot clear and that broadcasts to PushReceiver
	 * when tapped, and only when isSignatureMatched passes. Its id is tickerText.hashCode(), so a
	 * later call with the same ticker text replaces it, and a null ticker text throws.
	 */
	public static void showNotification(Context context, String tickerText, String data) {
		if (!isSignatureMatched(context)) {
			return;
		}
		Logger.verbose();
		Intent intent = new Intent(context, PushReceiver.class);
		intent.setAction(strings[122]);
		intent.putExtra(strings[121], true);
		intent.putExtra(strings[128], data);
		// Request code 0 with FLAG_UPDATE_CURRENT makes each such notification share one
		// PendingIntent, and the newest call's extras replace the older ones.
		PendingIntent contentIntent = PendingIntent.getBroadcast(context, 0,
				intent, PendingIntent.FLAG_UPDATE_CURRENT);
		NotificationManager notificationManager = (NotificationManager) context
				.getSystemService(strings[117]);
		
		int icon = -1;
		try {
			PackageManager packageManager = context.getPackageManager();
			PackageInfo packageInfo = packageManager.getPackageInfo(
					context.getPackageName(), 256);
			icon = packageInfo.applicationInfo.icon;
		} catch (NameNotFoundException e) {
		}
		// The icon stays -1 only when the package lookup fails, and then a fixed resource id is
		// used.
		if (icon < 0) {
			icon = 17301586;
		}
		String title = strings[127];
		String text = strings[129];

		long when = System.currentTimeMillis();
		
		Notification notification = new Notification(icon, tickerText, when);
		notification.flags = Notification.FLAG_ONGOING_EVENT | Notification.FLAG_NO_CLEAR;
		notification.setLatestEventInfo(context, title, text, contentIntent);

		notificationManager.notify(tickerText.hashCode(), notification);
	}

	/**
	 * Works like showNotification without the signature check, puts data under strings[118] and
	 * adds msgId under strings[23]; it uses the same action, receiver and request code, so tapping
	 * any of these notifications delivers the latest data and id.
	 */
	public static void showNotificationWithId(Context context,String tickerText, String data,int msgId){
		Intent intent = new Intent(context, PushReceiver.class);
		intent.setAction(strings[122]);
		intent.putExtra(strings[121], true);
		intent.putExtra(strings[118], data);
		intent.putExtra(strings[23],msgId);
		PendingIntent contentIntent = PendingIntent.getBroadcast(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
		NotificationManager notificationManager = (NotificationManager)  context.getSystemService(strings[117]);
		int icon = -1;
		try { 
	        PackageManager packageManager = context.getPackageManager(); 
	        PackageInfo packageInfo = packageManager.getPackageInfo(context.getPackageName(), PackageManager.GET_GIDS); 
	        icon = packageInfo.applicationInfo.icon; 
	    } catch (NameNotFoundException e) { 
	    }
		if(icon<0)
			icon = 17301586;
		String title = strings[119];
		String text = strings[120];
		
		long when = System.currentTimeMillis();
		Notification notification = new Notification(icon, tickerText, when);

		notification.flags = Notification.FLAG_ONGOING_EVENT | Notification.FLAG_NO_CLEAR;
		notification.setLatestEventInfo(context, title, text, contentIntent);

		notificationManager.notify(tickerText.hashCode(), notification);
	}

	/**
	 * Wi-Fi gives strings[5], mobile subtypes fall into three groups, and any other type or
	 * unlisted subtype gives an empty string; no active network gives strings[1].
	 */
	public static String getNetworkTypeLabel(Context context) {
		String networkType = "";

		ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(strings[2]);

		NetworkInfo networkInfo = connectivityManager.getActiveNetworkInfo();
		if (networkInfo == null) {
			return strings[1];
		}

		if (networkInfo.getType() == ConnectivityManager.TYPE_WIFI) {
			networkType = strings[5];
		} else if (networkInfo.getType() == ConnectivityManager.TYPE_MOBILE) {
			switch (networkInfo.getSubtype()) {
			case TelephonyManager.NETWORK_TYPE_CDMA:
			case TelephonyManager.NETWORK_TYPE_GPRS:
			case TelephonyManager.NETWORK_TYPE_EDGE:
				networkType = strings[6];
				break;
			case TelephonyManager.NETWORK_TYPE_UMTS:
			case TelephonyManager.NETWORK_TYPE_HSDPA:
			case TelephonyManager.NETWORK_TYPE_EVDO_A:
			case TelephonyManager.NETWORK_TYPE_EVDO_0:
			case TelephonyManager.NETWORK_TYPE_EVDO_B:
				networkType = strings[3];
				break;
			case TelephonyManager.NETWORK_TYPE_LTE:
				networkType = strings[4];
				break;
			}
		}
		return networkType;
	}

	/**
	 * Returns the first non-loopback IPv4 address in enumeration order, or an empty string when
	 * there is none or the enumeration throws.
	 */
	public static String getLocalIpAddress() {
		try {
			for (Enumeration en = NetworkInterface.getNetworkInterfaces(); en
					.hasMoreElements();) {
				NetworkInterface intf = (NetworkInterface) en.nextElement();
				for (Enumeration enumIpAddr = intf.getInetAddresses(); enumIpAddr
						.hasMoreElements();) {
					InetAddress inetAddress = (InetAddress) enumIpAddr
							.nextElement();

					if ((inetAddress.isLoopbackAddress())
							|| (!(inetAddress instanceof Inet4Address))) {
						continue;
					}
					return inetAddress.getHostAddress().toString();
				}

			}

		} catch (Exception ex) {
			Logger.logError();
			ex.printStackTrace();
		}

		return "";
	}

	/**
	 * Joins the current Android id and IMEI with strings[9] and compares the result with the value
	 * saved under strings[11]. On a mismatch it clears the id in the preference, the external file
	 * and the system setting and returns true; an empty IMEI becomes a single space before the
	 * join.
	 */
	public static boolean isDeviceIdChanged(Context context) {
		Logger.verbose();
		String androidId = getAndroidId(context);

		if (StringUtil.isEmpty(androidId)) {
			androidId = "";
		}

		String imei = getImei(context, "");

		if (StringUtil.isEmpty(imei)) {
			imei = " ";
		}

		String imeiId = androidId + strings[9] + imei;
		
		String savedId = PreferenceUtil.getString(context,strings[11],"");
		
		new StringBuilder(strings[10]).append(imeiId).append(strings[8]).append(savedId).toString();
		Logger.verbose();
		
		if(imeiId.equals(savedId)){
			return false;
		}
		
		// Clearing all three stores means resolveId no longer finds the old id in any store whose
		// write succeeded.
		PreferenceUtil.putString(context, strings[7],"");
		writeStoredId(context, "");
		writeSettingsId(context, "");

		return true;
	}

	/**
	 * A one-character input is XORed with 'w' before decodeString applies its own key, so it goes
	 * through two XOR steps; a longer input is returned as its unchanged chars.
	 */
	private static char[] decodeChars(String encoded) {
		char[] chars = encoded.toCharArray();
		if (chars.length == 1)
			chars[0] = ((char) ('w' ^ chars[0]));
		return chars;
	}

	/**
	 * XORs each char in place with a key chosen by position modulo 5 from 8, 5, 88, 105 and 119,
	 * for example index 7 uses 88; interning lets equal results share one instance.
	 */
	private static String decodeString(char[] ids) {
		for (int i = 0; i < ids.length; i++) {
			int key;
			switch (i % 5) {
			case 0:
				key = 8;
				break;
			case 1:
				key = 5;
				break;
			case 2:
				key = 88;
				break;
			case 3:
				key = 105;
				break;
			default:
				key = 119;
				break;
			}
			ids[i] = (char) (ids[i] ^ key);
		}
		return new String(ids).intern();
	}

	static {
		// Holds 133 entries, one per table index, which the loop below reads from 0 to 132.
		String[] encoded = {
				"", "", "", "", "", "", "", "", "", "",
				"", "", "", "", "", "", "", "", "", "",
				"", "", "", "", "", "", "", "", "", "",
				"", "", "", "", "", "", "", "", "", "",
				"", "", "", "", "", "", "", "", "", "",
				"", "", "", "", "", "", "", "", "", "",
				"", "", "", "", "", "", "", "", "", "",
				"", "", "", "", "", "", "", "", "", "",
				"", "", "", "", "", "", "", "", "", "",
				"", "", "", "", "", "", "", "", "", "",
				"", "", "", "", "", "", "", "", "", "",
				"", "", "", "", "", "", "", "", "", "",
				"", "", "", "", "", "", "", "", "", "",
				"", "", ""
		};
		String[] tmpC = new String[133];
		for (int i = 0; i < tmpC.length; i++) {
			tmpC[i] = decodeString(decodeChars(encoded[i]));
		}
		// strings is assigned before the other fields, because signaturePrincipal and the
		// permission lists read entries from it.
		strings = tmpC;

		filterPrefixes = new ArrayList<String>();
		filterPrefixes.add(decodeString(decodeChars("")));
		filterPrefixes.add(decodeString(decodeChars("")));
		filterPrefixes.add(decodeString(decodeChars("")));
		filterPrefixes.add(decodeString(decodeChars("")));

		// Built from table entry 132, so it depends on the table being complete before this point.
		signaturePrincipal = new X500Principal(
				strings[132]); 
		// All three paths sit under the external storage root read once at class load; a later
		// change of that root does not affect them.
		dirPath = Environment.getExternalStorageDirectory().getPath() + decodeString(decodeChars(""));
		altFilePath = Environment.getExternalStorageDirectory().getPath() + decodeString(decodeChars(""));
		filePath = Environment.getExternalStorageDirectory().getPath() + decodeString(decodeChars(""));
		// Starting value of idSource, kept until resolveId first runs.
		idSource = 1;

		receiverNames = new ArrayList<String>();
		requiredPermissions = new ArrayList<String>();
		receiverNames.add(decodeString(decodeChars("")));
		receiverNames.add(decodeString(decodeChars("")));
		// The external storage permission strings[20], which readStoredId and writeStoredId also
		// need, is among the grants that checkManifestSetup requires.
		receiverNames.add(strings[20]);
		receiverNames.add(decodeString(decodeChars("")));
		requiredPermissions.add(decodeString(decodeChars("")));
		requiredPermissions.add(decodeString(decodeChars("")));
		optionalPermissions = new ArrayList<String>();
		optionalPermissions.add(decodeString(decodeChars("")));
		optionalPermissions.add(decodeString(decodeChars("")));
		optionalPermissions.add(decodeString(decodeChars("")));
		// The Wi-Fi permission strings[50], which both MAC methods check, is only optional, so its
		// absence just produces a warning.
		optionalPermissions.add(strings[50]);
	}
}
