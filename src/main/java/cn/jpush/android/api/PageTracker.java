package cn.jpush.android.api;

import android.app.Activity;
import android.app.Application;
import android.content.Context;

import cn.jpush.android.AppGlobals;
import cn.jpush.android.service.PushService;
import cn.jpush.android.util.DeviceUtils;
import cn.jpush.android.util.JsonFileCache;
import cn.jpush.android.util.Logger;
import cn.jpush.android.util.NetworkOperator;
import cn.jpush.android.util.PreferenceUtil;
import cn.jpush.android.util.StringUtil;

import java.io.UnsupportedEncodingException;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Records how long each page is shown and groups pages into sessions. The report is cached in a
 * file and uploaded when a new session starts. File and network work runs on a single-thread
 * executor, in call order.
 */
public class PageTracker {
	public static boolean resumed;
	static final String TAG;
	private static PageTracker instance;
	String sessionId;
	ArrayList<PageRecord> records;
	/**
	 * Seconds. A page starting within this many seconds of the last page's end continues the
	 * session.
	 */
	long sessionTimeout;
	long startTime;
	long endTime;
	boolean newSession;
	boolean firstStart;
	boolean firstEnd;
	private ExecutorService executor;
	private String pageName;
	private boolean pageOpen;
	private boolean enabled;
	public static boolean paused;
	private WeakReference<JSONObject> reportReference;
	JSONObject report;
	/**
	 * Guards records and report, which both the caller's thread and the executor use.
	 */
	Object lock;
	static final String[] strings;

	private PageTracker() {
		this.executor = Executors.newSingleThreadExecutor();
		this.pageName = null;
		this.sessionId = null;
		this.records = new ArrayList();
		this.sessionTimeout = 30L;
		this.startTime = 0L;
		this.endTime = 0L;
		this.newSession = false;
		this.firstStart = true;
		this.firstEnd = true;
		this.pageOpen = false;
		this.enabled = true;
		this.reportReference = null;
		this.report = null;
		this.lock = new Object();
	}

	public final void setSessionTimeout(long seconds) {
		this.sessionTimeout = seconds;
	}

	public final boolean isEnabled() {
		return this.enabled;
	}

	public final void setEnabled(boolean enabled) {
		this.enabled = enabled;
	}

	/**
	 * One shared tracker; the lifecycle callbacks and the instrumented activities all reach this
	 * instance.
	 */
	public static PageTracker getInstance() {
		if (instance == null)
			synchronized (PageTracker.class) {
				instance = new PageTracker();
			}
		return instance;
	}

	/**
	 * Manual tracking by page name. A start while a page is open is logged and ignored, and the
	 * first start time is kept.
	 */
	public final void onPageStart(Context context, String pageName) {
		if (this.pageOpen) {
			Logger.error(TAG, strings[13]);

			return;
		}
		this.pageOpen = true;
		this.pageName = pageName;
		this.startTime = System.currentTimeMillis();
		// If the executor refuses the task, the page stays open but no session check runs.
		try {
			this.executor.execute(new PageStartTask(this, context));

			return;
		} catch (Exception e) {
		}
	}

	/**
	 * The page is closed even on a name mismatch, so a mismatched end drops it without a record.
	 */
	public final void onPageEnd(Context context, String pageName) {
		if (!this.pageOpen) {
			Logger.error(TAG, strings[18]);

			return;
		}
		this.pageOpen = false;
		if ((this.pageName == null) || (!this.pageName.equals(pageName))) {
			Logger.error(TAG, strings[17]);

			return;
		}
		this.endTime = System.currentTimeMillis();
		// Whole seconds: started at 10 000 ms and ended at 12 500 ms gives 2.
		long seconds = (this.endTime - this.startTime) / 1000L;
		PageRecord record = new PageRecord(this.pageName, seconds);
		// Added on the caller's thread; endPage reads records under the same lock.
		synchronized (this.lock) {
			this.records.add(record);
		}
		try {
			this.executor.execute(new PageEndTask(this, context));

			return;
		} catch (Exception e) {
		}
	}

	/**
	 * Automatic tracking keyed by the activity's full class name. Runs only for an Activity
	 * context that passes checkCaller.
	 */
	public final void onResume(Context context) {
		if (!checkCaller(context, strings[0]))
			return;
		resumed = true;
		try {
			// The class is instantiated to test its type. A class without a public no-argument
			// constructor throws here and counts as not a TabActivity. A TabActivity's resume
			// always starts a page.
			if (Class.forName(context.getClass().getName()).newInstance() instanceof android.app.TabActivity)
				this.pageOpen = false;
		} catch (Exception e) {
			e.printStackTrace();
		}
		if (this.pageOpen) {
			Logger.error(TAG, strings[1]);
			return;
		}
		this.pageOpen = true;
		this.startTime = System.currentTimeMillis();
		// onPause must see this same class name, or its page ends without a record.
		this.pageName = context.getClass().getName();
		try {
			this.executor.execute(new PageStartTask(this, context));

			return;
		} catch (Exception e) {
		}
	}

	public final void onPause(Context context) {
		if (!checkCaller(context, strings[21]))
			return;
		// Mirror of onResume: a TabActivity's pause always finds a page open.
		paused = true;
		try {
			if (Class.forName(context.getClass().getName()).newInstance() instanceof android.app.TabActivity)
				this.pageOpen = true;
		} catch (Exception e) {
			e.printStackTrace();
		}
		if (!this.pageOpen) {
			Logger.error(TAG, strings[22]);
			return;
		}
		this.pageOpen = false;
		// A pause from an activity other than the one resumed closes the page without a record.
		if ((this.pageName == null) || (!this.pageName.equals(context.getClass().getName()))) {
			Logger.verbose();

			return;
		}
		this.endTime = System.currentTimeMillis();
		long seconds = (this.endTime - this.startTime) / 1000L;
		PageRecord record = new PageRecord(this.pageName, seconds);
		synchronized (this.lock) {
			this.records.add(record);
		}
		try {
			this.executor.execute(new PageEndTask(this, context));

			return;
		} catch (Exception e) {
		}
	}

	/**
	 * Records the open page before the process ends. It does nothing when no page is open, and it
	 * leaves pageOpen set.
	 */
	public final void onKillProcess(Context context) {
		try {
			if ((this.pageName == null) || (!this.pageOpen))
				return;
			this.endTime = System.currentTimeMillis();
			long seconds = (this.endTime - this.startTime) / 1000L;
			PageRecord record = new PageRecord(this.pageName, seconds);
			synchronized (this.lock) {
				this.records.add(record);
			}
			try {
				this.executor.execute(new PageEndTask(this, context));
			} catch (Exception e) {
			}
		} catch (Exception e) {
		}
	}

	/**
	 * False when tracking is off or the context is null or an Application. Throws
	 * SecurityException when no Activity subclass on the stack has a method of that name.
	 */
	private boolean checkCaller(Context context, String methodName) {
		if (!this.enabled) {
			Logger.verbose();
			return false;
		}
		if (context == null) {
			Logger.verbose();
			return false;
		}
		if ((context instanceof Application)) {
			Logger.error(TAG, strings[20] + methodName);
			return false;
		}
		if (!isCalledFromActivity(methodName)) {
			throw new SecurityException(strings[19]);
		}
		return true;
	}

	/**
	 * Expects getMccMnc as "mcc,mnc": "460,01" gives mcc 460 and mnc 01. Any further commas stay
	 * in mnc.
	 */
	private static void putOperator(JSONObject report) throws JSONException {
		String operator = NetworkOperator.getMccMnc();
		String mcc = operator.split(",", 2)[0];
		String mnc = operator.split(",", 2)[1];
		report.put(strings[12], mcc);
		report.put(strings[11], mnc);
	}

	/**
	 * Starts a session: it saves the start time, derives and saves the session id, and builds the
	 * session-start report. Returns null when not registered, after the id is already saved.
	 */
	private JSONObject newSessionReport(Context context, long startTime) {
		// Saved as the session start; endPage subtracts it to get the session length.
		PreferenceUtil.putLong(context, strings[10], this.startTime);
		StringBuilder idBuilder = new StringBuilder();
		String id = DeviceUtils.resolveId(context);
		if (!StringUtil.isEmpty(id))
			idBuilder.append(id);

		id = DeviceUtils.getAndroidId(context);
		if (!StringUtil.isEmpty(id))
			idBuilder.append(id);

		idBuilder.append(startTime);
		// MD5 of the device ids and the start millis, so one device's sessions differ only by
		// start time. Empty ids are left out.
		this.sessionId = DeviceUtils.md5(idBuilder.toString());
		PreferenceUtil.putString(context, strings[3], this.sessionId);
		JSONObject report = new JSONObject();
		try {
			if (!AppGlobals.registered) {
				Logger.error();
				return null;
			}
			putOperator(report);
			// Server time now: the server's seconds plus the local seconds since they were read. 1
			// 000 000 read at local 500 and a start at local 530 gives 1 000 030. abs makes a
			// clock set back add time instead of subtracting it.
			report.put(strings[5], PushService.serverTime + Math.abs(startTime / 1000L - PushService.serverTimeReadAt));
			report.put(strings[3], this.sessionId);
			report.put(strings[14], strings[16]);

			return report;
		} catch (JSONException e) {
		}
		return null;
	}

	/**
	 * Callers hold lock. A missing file leaves report null, so the file is read again on the next
	 * call.
	 */
	final JSONObject getReport(Context context) {
		if (this.report == null) {
			this.report = JsonFileCache.readCacheFile(context, strings[8]);
		}
		return this.report;
	}

	// True when a stack frame with the given method name belongs to a subclass of Activity.
	private static boolean isCalledFromActivity(String methodName) {
		boolean found = false;
		// A new Throwable's stack starts at this method, then checkCaller, then the public tracker
		// method and its callers.
		StackTraceElement[] stack = new Throwable().getStackTrace();
		if (stack.length < 2) {
			return false;
		}
		try {
			for (int index = 0; index < stack.length; index++) {
				StackTraceElement element = stack[index];
				if (element.getMethodName().equals(methodName)) {
					// A class that fails to load ends the whole scan through the catch, keeping
					// what was found so far.
					Class cls = Class.forName(element.getClassName());
					// Walks up the class chain, so deeper subclasses such as ListActivity's also
					// match.
					while (cls.getSuperclass() != null) {
						if (cls.getSuperclass() == Activity.class) {
							found = true;
							break;
						}
						cls = cls.getSuperclass();
					}
				}
			}
		} catch (Exception e) {
		}
		return found;
	}

	// Runs on the executor when a page starts: decides whether a new session begins and uploads pending data.
	static void startPage(PageTracker tracker, Context context) {
		// When not registered no decision is made, and sessionId and newSession keep their last
		// values.
		if (!AppGlobals.registered)
			return;
		boolean newSession = true;
		// The process's first start compares with the last end saved in preferences, so a restart
		// within the timeout continues the session. -1 means no end was saved.
		if (tracker.firstStart) {
			tracker.firstStart = false;
			Logger.debug();
			long lastEnd = PreferenceUtil.getLong(context, strings[4], -1L);
			if (lastEnd != -1L && tracker.startTime - lastEnd <= tracker.sessionTimeout * 1000L)
				newSession = false;
		} else if (tracker.startTime - tracker.endTime <= tracker.sessionTimeout * 1000L) {
			newSession = false;
		}
		tracker.newSession = newSession;
		if (tracker.newSession) {
			Logger.debug();
			JSONArray reports = new JSONArray();
			JSONObject sessionReport = tracker.newSessionReport(context, tracker.startTime);
			if (sessionReport != null)
				reports.put(sessionReport);
			JSONObject cachedReport;
			synchronized (tracker.lock) {
				// The last session's cached report is sent with the new session's start, then
				// cleared from file and memory.
				cachedReport = tracker.getReport(context);
				if (cachedReport != null && cachedReport.length() > 0) {
					try {
						cachedReport.put(strings[14], strings[15]);
						cachedReport.put(strings[5],
								PushService.serverTime + Math.abs(System.currentTimeMillis() / 1000L - PushService.serverTimeReadAt));
					} catch (Exception e) {
					}
					JsonFileCache.writeCacheFile(context, strings[8], null);
					tracker.report = null;
					// Records are dropped only when a cached report existed. Without one, records
					// from before the new session remain.
					tracker.records = new ArrayList<>();
				}
			}
			if (cachedReport != null && cachedReport.length() > 0)
				reports.put(cachedReport);
			JsonFileCache.submit(context, reports);
			return;
		}
		// A continuing session reuses the id saved when it started.
		tracker.sessionId = PreferenceUtil.getString(context, strings[3], null);
	}

	// Runs on the executor when a page ends: merges recorded page durations into the cached report and stores it.
	static void endPage(PageTracker tracker, Context context) {
		if (context == null)
			return;
		synchronized (tracker.lock) {
			// The last end is saved for the next process's first start check.
			PreferenceUtil.putLong(context, strings[4], tracker.endTime);
			PreferenceUtil.putLong(context, strings[7], tracker.endTime);
			// Once per process, on a continuing session, page records cached by an earlier process
			// go ahead of this process's records so the report keeps them.
			if (tracker.firstEnd) {
				tracker.firstEnd = false;
				JSONArray storedRecords;
				if (!tracker.newSession && tracker.getReport(context) != null
						&& (storedRecords = tracker.getReport(context).optJSONArray(strings[6])) != null) {
					ArrayList<PageRecord> restored = new ArrayList<>();
					for (int index = 0; index < storedRecords.length(); index++) {
						try {
							JSONObject entry = storedRecords.optJSONObject(index);
							Iterator<String> keys;
							// Each cached entry is a one-key object, page name to seconds, as
							// built below. Empty or unreadable entries are skipped.
							if (entry != null && (keys = entry.keys()).hasNext()) {
								String name = keys.next();
								long duration = entry.getLong(name);
								restored.add(new PageRecord(name, duration));
							}
						} catch (Exception e) {
							e.getMessage();
							Logger.warn();
						}
					}
					restored.addAll(tracker.records);
					tracker.records = new ArrayList<>();
					tracker.records.addAll(restored);
				}
			}
			JSONObject report = tracker.getReport(context);
			if (report == null)
				report = new JSONObject();
			// Rebuilt from all records each time, replacing the previous array in the report.
			JSONArray recordArray = new JSONArray();
			for (int index = 0; index < tracker.records.size(); index++) {
				PageRecord record = tracker.records.get(index);
				JSONObject entry = new JSONObject();
				try {
					entry.put(record.name, record.seconds);
					recordArray.put(entry);
				} catch (JSONException e) {
				}
			}
			if (recordArray.length() > 0) {
				try {
					report.put(strings[6], recordArray);
				} catch (JSONException e) {
				}
			}
			// With no records and nothing cached the report is empty and nothing is written.
			if (report.length() > 0) {
				try {
					long savedStart = PreferenceUtil.getLong(context, strings[10], 0L);
					// Session length in seconds from the saved session start: 1 000 000 ms to 1
					// 090 000 ms gives 90.
					long duration = (tracker.endTime - savedStart) / 1000L;
					report.put(strings[9], duration);
					report.put(strings[5], PushService.serverTime + Math.abs(System.currentTimeMillis() / 1000L - PushService.serverTimeReadAt));
					report.put(strings[3], tracker.sessionId);
					putOperator(report);
				} catch (Exception e) {
				}
				tracker.report = report;
				if (tracker.report != null) {
					try {
						// The cache is trimmed by the encoded size of the new report before it is
						// written.
						JsonFileCache.trimCache(context, tracker.report.toString().getBytes(strings[2]).length);
					} catch (UnsupportedEncodingException e) {
					}
				}
				JsonFileCache.writeCacheFile(context, strings[8], report);
			}
		}
	}

	static {
		// Each literal is XOR-decoded with a repeating five-value key.
		String[] encoded = { "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "",
				"", "" };
		// Sized to the encoded array; adding a literal means changing both.
		String[] decoded = new String[23];
		for (int index = 0; index < encoded.length; index++) {
			char[] chars = encoded[index].toCharArray();
			for (int pos = 0; pos < chars.length; pos++) {
				int key;
				switch (pos % 5) {
				case 0:
					key = 31;
					break;
				case 1:
					key = 94;
					break;
				case 2:
					key = 27;
					break;
				case 3:
					key = 68;
					break;
				default:
					key = 39;
					break;
				}
				chars[pos] = (char) (chars[pos] ^ key);
			}
			decoded[index] = new String(chars).intern();
		}
		strings = decoded;
		TAG = PageTracker.class.getSimpleName();
		instance = null;
		resumed = false;
		paused = false;
	}
}
