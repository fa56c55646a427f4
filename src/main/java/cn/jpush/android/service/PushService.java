package cn.jpush.android.service;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;

import cn.jpush.android.AppGlobals;
import cn.jpush.android.api.PushNotifier;
import cn.jpush.android.data.AppEntity;
import cn.jpush.android.data.CustomMessage;
import cn.jpush.android.data.PushMessage;
import cn.jpush.android.data.RichEntity;
import cn.jpush.android.location.LocationCollector;
import cn.jpush.android.util.DeviceUtils;
import cn.jpush.android.util.Logger;
import cn.jpush.android.util.PreferenceUtil;
import cn.jpush.android.util.StringUtil;

import java.net.InetAddress;
import java.nio.ByteBuffer;
import java.nio.charset.Charset;
import java.util.concurrent.TimeUnit;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The push service: keeps one connection to the push server through PushLoopThread, registers the
 * device once, logs in with that registration and hands each received push on.
 */
public class PushService extends Service {
	/** The meta-data of the app's manifest that holds the push server's host. */
	public static final String SERVER_SETTING = "PUSH_SERVER";
	static final String KEY_REGISTRATION_ID = "registration_id";
	static final String KEY_REGISTRATION_PASSWORD = "registration_password";
	/** The action reported for every received push. */
	static final int RECEIVED = 1002;
	/** Message types of a received push. */
	static final int TYPE_NOTIFICATION = 0;
	static final int TYPE_MESSAGE = 1;
	static final int TYPE_APP = 2;
	static final int TYPE_RICH = 3;
	private static final long RESOLVE_TIMEOUT = 10000L;
	private static final long RETRY_DELAY = 15000L;
	private static final long KEEP_ALIVE = 5 * 60 * 1000L;
	private static final Charset UTF8 = Charset.forName("UTF-8");

	/** The registration id and password that the server handed out. */
	public static long registrationId;
	public static String registrationPassword;
	/** The server's time, in seconds, read at the last login, and the local second it was read at. */
	public static long serverTime;
	public static long serverTimeReadAt;
	/** The connection's state: 0 until logged in, then the state given to setConnectionState. */
	public static int connectionState;
	/** Whether the app's setup was found valid. */
	public static boolean setupValid;
	/** Whether the keep-alive alarm is armed on each sign of life of the connection. */
	public static boolean keepAliveOnActivity = true;
	public static long mainThreadId;
	private static String serverAddress;

	/** The connection handle of PushProtocol, 0 when closed. */
	int connection;
	final byte[] receiveBuffer = new byte[8192];
	InetAddress[] serverAddresses;
	boolean resolved;
	InetAddress resolvedAddress;
	boolean restarting;
	private PushLoopThread loop;
	private int retries;
	private LocationCollector locationCollector;
	private final Handler handler = new Handler(Looper.getMainLooper());
	private final Runnable reconnect = new Runnable() {
		@Override
		public void run() {
			startLoop(PushService.this);
		}
	};

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		mainThreadId = Thread.currentThread().getId();
		AppGlobals.appContext = getApplicationContext();
		AppGlobals.appKey = DeviceUtils.getAppKey(this);
		locationCollector = new LocationCollector(getApplicationContext());
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (ServiceInterface.isPushStopped(this)) {
			stop(this, true, true, true);
			return START_NOT_STICKY;
		}
		LocalNotificationStore.getInstance(getApplicationContext()).restoreAsync(getApplicationContext());
		startLoop(this);
		return START_STICKY;
	}

	@Override
	public void onDestroy() {
		stop(this, false, true, true);
		super.onDestroy();
	}

	/** Logs the registration that a new connection starts from. */
	static void logRegistration() {
		Logger.debug(null, "registration " + registrationId + ", server " + serverAddress);
	}

	/** Whether the app declared what the library needs. */
	static boolean checkSetup(Context context) {
		return DeviceUtils.checkManifestSetup(context);
	}

	/** The address of the push server in use. */
	public static String getServerAddress() {
		return serverAddress;
	}

	/** The server's time now, in seconds, or 0 before the first login. */
	public static long getLastConnectTime(Context context) {
		return serverTime == 0L ? 0L : serverTime + (System.currentTimeMillis() / 1000L - serverTimeReadAt);
	}

	/** The registration's password, which signs the reports. */
	public static String getSessionToken(Context context) {
		return registrationPassword != null ? registrationPassword : PreferenceUtil.getString(context, KEY_REGISTRATION_PASSWORD, null);
	}

	/** Resolves the server's host and connects to it: 0 when connected. */
	int connect() {
		String host = serverHost();
		if (StringUtil.isEmpty(host)) {
			Logger.error(null, "no push server: set the meta-data " + SERVER_SETTING);
			return -1;
		}
		try {
			new DnsResolveTask(this, host, 0).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR).get(RESOLVE_TIMEOUT,
					TimeUnit.MILLISECONDS);
		} catch (Exception e) {
			Logger.logException();
			return -1;
		}
		if (!resolved) {
			return -1;
		}
		for (InetAddress address : serverAddresses) {
			if (PushProtocol.Connect(connection, address.getHostAddress()) == 0) {
				serverAddress = address.getHostAddress();
				return 0;
			}
			Logger.warn(null, PushProtocol.GetEsg(connection));
		}
		return -1;
	}

	private String serverHost() {
		try {
			Bundle metaData = getPackageManager().getApplicationInfo(getPackageName(),
					PackageManager.GET_META_DATA).metaData;
			return metaData == null ? null : metaData.getString(SERVER_SETTING);
		} catch (PackageManager.NameNotFoundException e) {
			return null;
		}
	}

	/** Registers the device unless a registration is held, here or in the preferences. */
	void register() {
		Context context = getApplicationContext();
		if (registrationId == 0L || registrationPassword == null) {
			registrationId = PreferenceUtil.getLong(context, KEY_REGISTRATION_ID, 0L);
			registrationPassword = PreferenceUtil.getString(context, KEY_REGISTRATION_PASSWORD, null);
		}
		if (registrationId != 0L && registrationPassword != null) {
			AppGlobals.registered = true;
			return;
		}
		byte[] response = new byte[128];
		if (PushProtocol.RegisterWithBack(connection, response, AppGlobals.appKey, DeviceUtils.getDeviceId(context)) != 0) {
			Logger.error(null, "register failed: " + PushProtocol.GetEsg(connection));
			registrationId = 0L;
			registrationPassword = null;
			return;
		}
		ByteBuffer body = ByteBuffer.wrap(response);
		long id = body.getLong();
		byte[] password = new byte[body.getShort()];
		body.get(password);
		registrationId = id;
		registrationPassword = new String(password, UTF8);
		PreferenceUtil.putLong(context, KEY_REGISTRATION_ID, registrationId);
		PreferenceUtil.putString(context, KEY_REGISTRATION_PASSWORD, registrationPassword);
		AppGlobals.registered = true;
	}

	/** Drops the registration that the server refused; the next connection registers again. */
	void dropRegistration() {
		Context context = getApplicationContext();
		registrationId = 0L;
		registrationPassword = null;
		AppGlobals.registered = false;
		PreferenceUtil.putLong(context, KEY_REGISTRATION_ID, 0L);
		PreferenceUtil.putString(context, KEY_REGISTRATION_PASSWORD, null);
	}

	/** Plans the next connection, or cancels the one planned. */
	void planConnection(boolean plan) {
		if (plan) {
			scheduleConnection(this, 0L);
		} else {
			handler.removeCallbacks(reconnect);
		}
	}

	/** The connection ended: the next one is planned, unless this loop was replaced or stopped. */
	void connectionEnded() {
		if (Thread.currentThread() != loop) {
			return;
		}
		connectionState = 0;
		retries++;
		planConnection(true);
	}

	/** Starts collecting the device's location, once logged in. */
	void startLocation() {
		locationCollector.start();
	}

	/** Arms the keep-alive alarm, which starts this service again. */
	void armKeepAlive() {
		AlarmManager alarms = (AlarmManager) getSystemService(Context.ALARM_SERVICE);
		PendingIntent alarm = PendingIntent.getBroadcast(this, 0, new Intent(this, AlarmReceiver.class),
				PendingIntent.FLAG_UPDATE_CURRENT);
		alarms.set(AlarmManager.RTC_WAKEUP, System.currentTimeMillis() + KEEP_ALIVE, alarm);
	}

	/** Records the connection's state. */
	void setConnectionState(int state, String info) {
		connectionState = state;
		Logger.info(null, "connection state " + state + " " + info);
	}

	/** Reads the received push in receiveBuffer, reports its receipt and hands it to its route. */
	void handlePush(int length) {
		Context context = getApplicationContext();
		PushMessage message;
		int type;
		try {
			JSONObject json = new JSONObject(new String(receiveBuffer, 0, length, UTF8));
			type = json.getInt("type");
			message = parseMessage(json, type);
		} catch (JSONException e) {
			Logger.logParseError();
			return;
		}
		ServiceInterface.reportMessageAction(message.messageId, RECEIVED, context);
		if (type == TYPE_APP || type == TYPE_RICH) {
			startService(new Intent(context, DownloadService.class).putExtra(DownloadService.EXTRA_ENTITY, message));
		} else if (type == TYPE_NOTIFICATION) {
			PushNotifier.showNotification(context, message);
		} else {
			DeviceUtils.sendMessageBroadcast(context, message);
		}
	}

	/** A notification with a file to fetch is shown by PushNotifier itself, any other by the app's builder. */
	private PushMessage parseMessage(JSONObject json, int type) throws JSONException {
		PushMessage message;
		if (type == TYPE_NOTIFICATION && !json.has("url")) {
			CustomMessage custom = new CustomMessage();
			custom.isSdkMessage = true;
			custom.notifyByBuilder = true;
			custom.richContent = json.optString("rich", null);
			message = custom;
		} else if (type == TYPE_NOTIFICATION || type == TYPE_MESSAGE) {
			message = new PushMessage();
		} else if (type == TYPE_APP) {
			AppEntity app = new AppEntity();
			app.packageName = json.getString("package");
			app.versionCode = json.optInt("version_code");
			app.notificationJson = json.optString("notification", null);
			message = app;
		} else if (type == TYPE_RICH) {
			message = new RichEntity();
		} else {
			throw new JSONException("unknown type " + type);
		}
		message.messageId = json.getString("msg_id");
		message.title = json.optString("title", null);
		message.content = json.optString("content", null);
		message.message = json.optString("message", null);
		message.contentType = json.optString("content_type", null);
		message.extraJson = json.optString("extras", null);
		message.downloadUrl = json.optString("url", null);
		message.builderId = json.optInt("builder_id");
		message.iconType = json.optInt("icon");
		message.clearMode = json.optInt("clear");
		message.alertType = json.optInt("alert");
		message.appPackage = getPackageName();
		return message;
	}

	static void setRetries(PushService service, int retries) {
		service.retries = retries;
	}

	/** The server asked for a fresh connection: restarts the loop after the delay. */
	static void restartAfter(PushService service, int delay) {
		service.handler.postDelayed(new PushRestartTask(service), delay);
	}

	/** Plans the next connection after the delay, or after the back-off for the failures so far. */
	static void scheduleConnection(PushService service, long delay) {
		service.handler.removeCallbacks(service.reconnect);
		service.handler.postDelayed(service.reconnect,
				delay > 0L ? delay : RETRY_DELAY << Math.min(service.retries, 5));
	}

	/** The first bytes of a response, in hex. */
	static String toHex(byte[] data, int length) {
		StringBuilder hex = new StringBuilder();
		for (int i = 0; i < Math.min(length, data.length); i++) {
			hex.append(String.format("%02x", data[i] & 0xFF));
		}
		return hex.toString();
	}

	/** Stops the loop and closes the connection; stops the service too when asked. */
	static void stop(PushService service, boolean stopSelf, boolean stopLoop, boolean close) {
		service.handler.removeCallbacks(service.reconnect);
		PushLoopThread old = service.loop;
		if (stopLoop) {
			service.loop = null;
		}
		if (close && service.connection != 0) {
			service.connection = PushProtocol.Close(service.connection);
		}
		if (stopLoop && old != null) {
			old.interrupt();
			try {
				old.join(2000L);
			} catch (InterruptedException e) {
				Thread.currentThread().interrupt();
			}
		}
		if (stopSelf) {
			service.stopSelf();
		}
	}

	/** Starts a new loop unless one runs. */
	static void startLoop(PushService service) {
		if (service.loop != null && service.loop.isAlive()) {
			return;
		}
		service.loop = new PushLoopThread(service);
		service.loop.start();
	}
}
