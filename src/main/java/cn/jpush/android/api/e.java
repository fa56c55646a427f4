package cn.jpush.android.api;

import android.app.Activity;
import android.app.Application;
import android.content.Context;

import cn.jpush.android.AppGlobals;
import cn.jpush.android.service.PushService;
import cn.jpush.android.util.DeviceUtils;
import cn.jpush.android.util.JsonFileCache;
import cn.jpush.android.util.Logger;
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

public class e {
	public static boolean a_3;
	static final String c;
	private static e e;
	String g;
	ArrayList<a> h;
	long i_2;
	long j;
	long k;
	boolean l;
	boolean m;
	boolean n;
	private ExecutorService d;
	private String f;
	private boolean o;
	private boolean p;
	public static boolean b;
	private WeakReference<JSONObject> q;
	JSONObject r;
	Object s;
	static final String[] z;

	private e() {
		this.d = Executors.newSingleThreadExecutor();
		this.f = null;
		this.g = null;
		this.h = new ArrayList();
		this.i_2 = 30L;
		this.j = 0L;
		this.k = 0L;
		this.l = false;
		this.m = true;
		this.n = true;
		this.o = false;
		this.p = true;
		this.q = null;
		this.r = null;
		this.s = new Object();
	}

	public final void a(long paramLong) {
		this.i_2 = paramLong;
	}

	public final boolean a() {
		return this.p;
	}

	public final void a(boolean paramBoolean) {
		this.p = paramBoolean;
	}

	public static e b() {
		if (e == null)
			synchronized (e.class) {
				e localInstance;
				localInstance = new e();
				e = localInstance;
			}
		return e;
	}

	public final void a(Context paramContext, String paramString) {
		if (this.o) {
			Logger.error(c, z[13]);

			return;
		}
		this.o = true;
		this.f = paramString;
		this.j = System.currentTimeMillis();
		try {
			this.d.execute(new f(this, paramContext));

			return;
		} catch (Exception localException) {
		}
	}

	public final void b(Context paramContext, String paramString) {
		if (!this.o) {
			Logger.error(c, z[18]);

			return;
		}
		this.o = false;
		if ((this.f == null) || (!this.f.equals(paramString))) {
			Logger.error(c, z[17]);

			return;
		}
		this.k = System.currentTimeMillis();
		long l = (this.k - this.j) / 1000L;
		a localSessionRecord = new a(this.f, l);
		synchronized (this.s) {
			this.h.add(localSessionRecord);
		}
		try {
			this.d.execute(new g(this, paramContext));

			return;
		} catch (Exception localException) {
		}
	}

	public final void a(Context paramContext) {
		if (!c(paramContext, z[0]))
			return;
		a_3 = true;
		try {
			if (Class.forName(paramContext.getClass().getName()).newInstance() instanceof android.app.TabActivity)
				this.o = false;
		} catch (Exception localException2) {
			localException2.printStackTrace();
		}
		if (this.o) {
			Logger.error(c, z[1]);
			return;
		}
		this.o = true;
		this.j = System.currentTimeMillis();
		this.f = paramContext.getClass().getName();
		try {
			this.d.execute(new f(this, paramContext));

			return;
		} catch (Exception localException3) {
		}
	}

	public final void b(Context paramContext) {
		if (!c(paramContext, z[21]))
			return;
		b = true;
		try {
			if (Class.forName(paramContext.getClass().getName()).newInstance() instanceof android.app.TabActivity)
				this.o = true;
		} catch (Exception localException2) {
			localException2.printStackTrace();
		}
		if (!this.o) {
			Logger.error(c, z[22]);
			return;
		}
		this.o = false;
		if ((this.f == null) || (!this.f.equals(paramContext.getClass().getName()))) {
			Logger.verbose();

			return;
		}
		this.k = System.currentTimeMillis();
		long l = (this.k - this.j) / 1000L;
		a localSessionRecord = new a(this.f, l);
		synchronized (this.s) {
			this.h.add(localSessionRecord);
		}
		try {
			this.d.execute(new g(this, paramContext));

			return;
		} catch (Exception localException3) {
		}
	}

	public final void c(Context paramContext) {
		try {
			if ((this.f == null) || (!this.o))
				return;
			this.k = System.currentTimeMillis();
			long l = (this.k - this.j) / 1000L;
			a localSessionRecord = new a(this.f, l);
			synchronized (this.s) {
				this.h.add(localSessionRecord);
			}
			try {
				this.d.execute(new g(this, paramContext));
			} catch (Exception localException2) {
			}
		} catch (Exception localException3) {
		}
	}

	private boolean c(Context paramContext, String paramString) {
		if (!this.p) {
			Logger.verbose();
			return false;
		}
		if (paramContext == null) {
			Logger.verbose();
			return false;
		}
		if ((paramContext instanceof Application)) {
			Logger.error(c, z[20] + paramString);
			return false;
		}
		if (!a(paramString)) {
			throw new SecurityException(z[19]);
		}
		return true;
	}

	private static void a(JSONObject paramJSONObject) throws JSONException {
		String str = cn.jpush.android.util.i.a();
		String mcc = str.split(",", 2)[0];
		String mnc = str.split(",", 2)[1];
		paramJSONObject.put(z[12], mcc);
		paramJSONObject.put(z[11], mnc);
	}

	private JSONObject a(Context paramContext, long paramLong) {
		PreferenceUtil.putLong(paramContext, z[10], this.j);
		StringBuilder localStringBuilder = new StringBuilder();
		String str1 = DeviceUtils.resolveId(paramContext);
		if (!StringUtil.isEmpty(str1))
			localStringBuilder.append(str1);

		str1 = DeviceUtils.getAndroidId(paramContext);
		if (!StringUtil.isEmpty(str1))
			localStringBuilder.append(str1);

		localStringBuilder.append(paramLong);
		this.g = DeviceUtils.md5(localStringBuilder.toString());
		PreferenceUtil.putString(paramContext, z[3], this.g);
		JSONObject localJSONObject1 = new JSONObject();
		try {
			if (!AppGlobals.registered) {
				Logger.error();
				return null;
			}
			a(localJSONObject1);
			localJSONObject1.put(z[5], PushService.m + Math.abs(paramLong / 1000L - PushService.n));
			localJSONObject1.put(z[3], this.g);
			localJSONObject1.put(z[14], z[16]);

			return localJSONObject1;
		} catch (JSONException localJSONException) {
		}
		return null;
	}

	final JSONObject d(Context paramContext) {
		if (this.r == null) {
			this.r = JsonFileCache.readCacheFile(paramContext, z[8]);
		}
		return this.r;
	}

	// True when a stack frame with the given method name belongs to a subclass of Activity.
	private static boolean a(String paramString) {
		boolean bool = false;
		StackTraceElement[] arrayOfStackTraceElement = new Throwable().getStackTrace();
		if (arrayOfStackTraceElement.length < 2) {
			return false;
		}
		try {
			for (int index = 0; index < arrayOfStackTraceElement.length; index++) {
				StackTraceElement localStackTraceElement = arrayOfStackTraceElement[index];
				if (localStackTraceElement.getMethodName().equals(paramString)) {
					Class localClass = Class.forName(localStackTraceElement.getClassName());
					while (localClass.getSuperclass() != null) {
						if (localClass.getSuperclass() == Activity.class) {
							bool = true;
							break;
						}
						localClass = localClass.getSuperclass();
					}
				}
			}
		} catch (Exception localException2) {
		}
		return bool;
	}

	// Runs on the executor when a page starts: decides whether a new session begins and uploads pending data.
	static void access$000(e tracker, Context paramContext) {
		if (!AppGlobals.registered)
			return;
		boolean newSession = true;
		if (tracker.m) {
			tracker.m = false;
			Logger.debug();
			long lastEnd = PreferenceUtil.getLong(paramContext, z[4], -1L);
			if (lastEnd != -1L && tracker.j - lastEnd <= tracker.i_2 * 1000L)
				newSession = false;
		} else if (tracker.j - tracker.k <= tracker.i_2 * 1000L) {
			newSession = false;
		}
		tracker.l = newSession;
		if (tracker.l) {
			Logger.debug();
			JSONArray localJSONArray = new JSONArray();
			JSONObject sessionReport = tracker.a(paramContext, tracker.j);
			if (sessionReport != null)
				localJSONArray.put(sessionReport);
			JSONObject cachedReport;
			synchronized (tracker.s) {
				cachedReport = tracker.d(paramContext);
				if (cachedReport != null && cachedReport.length() > 0) {
					try {
						cachedReport.put(z[14], z[15]);
						cachedReport.put(z[5],
								PushService.m + Math.abs(System.currentTimeMillis() / 1000L - PushService.n));
					} catch (Exception localException) {
					}
					JsonFileCache.writeCacheFile(paramContext, z[8], null);
					tracker.r = null;
					tracker.h = new ArrayList<>();
				}
			}
			if (cachedReport != null && cachedReport.length() > 0)
				localJSONArray.put(cachedReport);
			JsonFileCache.submit(paramContext, localJSONArray);
			return;
		}
		tracker.g = PreferenceUtil.getString(paramContext, z[3], null);
	}

	// Runs on the executor when a page ends: merges recorded page durations into the cached report and stores it.
	static void access$100(e tracker, Context paramContext) {
		if (paramContext == null)
			return;
		synchronized (tracker.s) {
			PreferenceUtil.putLong(paramContext, z[4], tracker.k);
			PreferenceUtil.putLong(paramContext, z[7], tracker.k);
			if (tracker.n) {
				tracker.n = false;
				JSONArray storedRecords;
				if (!tracker.l && tracker.d(paramContext) != null
						&& (storedRecords = tracker.d(paramContext).optJSONArray(z[6])) != null) {
					ArrayList<a> restored = new ArrayList<>();
					for (int index = 0; index < storedRecords.length(); index++) {
						try {
							JSONObject entry = storedRecords.optJSONObject(index);
							Iterator<String> keys;
							if (entry != null && (keys = entry.keys()).hasNext()) {
								String name = keys.next();
								long duration = entry.getLong(name);
								restored.add(new a(name, duration));
							}
						} catch (Exception localException) {
							localException.getMessage();
							Logger.warn();
						}
					}
					restored.addAll(tracker.h);
					tracker.h = new ArrayList<>();
					tracker.h.addAll(restored);
				}
			}
			JSONObject report = tracker.d(paramContext);
			if (report == null)
				report = new JSONObject();
			JSONArray recordArray = new JSONArray();
			for (int index = 0; index < tracker.h.size(); index++) {
				a record = tracker.h.get(index);
				JSONObject entry = new JSONObject();
				try {
					entry.put(record.a, record.b);
					recordArray.put(entry);
				} catch (JSONException localJSONException) {
				}
			}
			if (recordArray.length() > 0) {
				try {
					report.put(z[6], recordArray);
				} catch (JSONException localJSONException) {
				}
			}
			if (report.length() > 0) {
				try {
					long savedStart = PreferenceUtil.getLong(paramContext, z[10], 0L);
					long duration = (tracker.k - savedStart) / 1000L;
					report.put(z[9], duration);
					report.put(z[5], PushService.m + Math.abs(System.currentTimeMillis() / 1000L - PushService.n));
					report.put(z[3], tracker.g);
					a(report);
				} catch (Exception localException) {
				}
				tracker.r = report;
				if (tracker.r != null) {
					try {
						JsonFileCache.trimCache(paramContext, tracker.r.toString().getBytes(z[2]).length);
					} catch (UnsupportedEncodingException localUnsupportedEncodingException) {
					}
				}
				JsonFileCache.writeCacheFile(paramContext, z[8], report);
			}
		}
	}

	static {
		// Each literal is XOR-decoded with a repeating five-value key.
		String[] encoded = { "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "",
				"", "" };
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
		z = decoded;
		c = e.class.getSimpleName();
		e = null;
		a_3 = false;
		b = false;
	}
}
