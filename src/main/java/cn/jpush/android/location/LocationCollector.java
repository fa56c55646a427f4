package cn.jpush.android.location;

import android.Manifest;
import android.content.Context;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.telephony.CellInfo;
import android.telephony.CellLocation;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;

import cn.jpush.android.service.PushService;
import cn.jpush.android.util.JsonFileCache;
import cn.jpush.android.util.Logger;

import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Looks where the device is: scans the cells and the Wi-Fi access points, follows the location fix,
 * reports what it found, then watches the cells and reports again when they have changed enough.
 * Made on the main thread, whose looper its handler runs on.
 */
public final class LocationCollector {
	/** How long a scan waits for its answers; on CDMA, how long a changed base station settles before a scan. */
	static long scanTimeout = 30000L;
	private static final long WIFI_ON_DELAY = 2000L;

	final Context context;
	final ScanHandler handler;
	final WifiScanReceiver receiver;
	final WifiHelper wifiHelper;
	final CellCollector cellCollector;
	private final LocationCache locationCache;
	private final TelephonyManager telephony;
	/** Hands each change of the cells to the handler, which reports it when it is large enough. */
	private final PhoneStateListener cellListener = new PhoneStateListener() {
		@Override
		public void onCellInfoChanged(List<CellInfo> cellInfo) {
			handler.sendEmptyMessage(10);
		}

		@Override
		public void onCellLocationChanged(CellLocation location) {
			handler.sendEmptyMessage(10);
		}
	};
	/** 0 not started, 1 watching the cells, 2 scanning, 3 reporting a scan. */
	int scanState;
	/** A Wi-Fi scan is planned and not yet started. */
	boolean scanPending;
	long scanStartTime;
	/** The serving cell's id at the last report. */
	int retryCount;
	/** The cells' ids and signals at the last report. */
	int[] lastCellIds;
	/** The receiver only hands the Wi-Fi's events to the scan in progress. */
	boolean skipReceivers = true;
	/** This collector turned the Wi-Fi on for its scan, and turns it off after. */
	boolean wifiToggled;
	boolean scanning;
	/** The access points of the last scan. */
	JSONArray cellArray;
	private JSONArray cells;

	public LocationCollector(Context context) {
		this.context = context;
		wifiHelper = new WifiHelper(context);
		cellCollector = new CellCollector(context);
		locationCache = new LocationCache(context);
		telephony = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
		handler = new ScanHandler();
		handler.owner = this;
		receiver = new WifiScanReceiver(this, (byte) 0);
	}

	/**
	 * Starts collecting, once: registers for the Wi-Fi's events and the cells' changes, scans, and follows
	 * the location fix.
	 */
	public void start() {
		if (scanState != 0 || !hasRequiredPermissions(context)) {
			return;
		}
		IntentFilter filter = new IntentFilter(WifiScanReceiver.strings[0]);
		filter.addAction(WifiScanReceiver.strings[1]);
		context.registerReceiver(receiver, filter);
		telephony.listen(cellListener, PhoneStateListener.LISTEN_CELL_INFO | PhoneStateListener.LISTEN_CELL_LOCATION);
		requestScan();
		if (locationCache.isProviderEnabled()) {
			handler.post(new Runnable() {
				@Override
				public void run() {
					locationCache.startUpdates();
				}
			});
		}
	}

	static boolean hasRequiredPermissions(Context context) {
		return (granted(context, Manifest.permission.ACCESS_COARSE_LOCATION)
				|| granted(context, Manifest.permission.ACCESS_FINE_LOCATION))
				&& granted(context, Manifest.permission.ACCESS_WIFI_STATE);
	}

	private static boolean granted(Context context, String permission) {
		return context.checkCallingOrSelfPermission(permission) == PackageManager.PERMISSION_GRANTED;
	}

	/** Starts a scan: the cells are polled until the Wi-Fi's results come or the scan's time is up. */
	void requestScan() {
		if (scanState == 2) {
			return;
		}
		updateScanState(this, 2);
		scanStartTime = System.currentTimeMillis();
		handler.removeMessages(10);
		handler.sendEmptyMessage(1);
		handler.sendEmptyMessageDelayed(5, scanTimeout);
		if (wifiHelper.isWifiEnabled()) {
			scanning = wifiHelper.getWifiManager().startScan();
		} else if (granted(context, Manifest.permission.CHANGE_WIFI_STATE)) {
			wifiToggled = wifiHelper.getWifiManager().setWifiEnabled(true);
		}
	}

	/** The Wi-Fi's access points are in: the scan ends. */
	void onLocationUpdated() {
		handler.sendEmptyMessage(5);
	}

	void setScanResults(JSONArray cells) {
		this.cells = cells;
	}

	void setCellArray(JSONArray accessPoints) {
		cellArray = accessPoints;
	}

	static void updateScanState(LocationCollector owner, int state) {
		owner.scanState = state;
	}

	/** The Wi-Fi is coming on: its scan starts once it is on, or now. */
	static void scheduleScan(final LocationCollector owner, boolean now) {
		owner.scanPending = true;
		owner.handler.postDelayed(new Runnable() {
			@Override
			public void run() {
				owner.scanPending = false;
				owner.scanning = owner.wifiHelper.getWifiManager().startScan();
			}
		}, now ? 0L : WIFI_ON_DELAY);
	}

	/** Reports what was found and why; the cells' next change is weighed against what was found. */
	static void reportResult(LocationCollector owner, String reason) {
		JSONObject report = new JSONObject();
		try {
			report.put("type", "loc_info");
			report.put("reason", reason);
			report.put("cells", owner.cells);
			report.put("wifi", owner.cellArray);
			report.put("gps", owner.locationCache.getLocationInfo());
			report.put("itime", PushService.getLastConnectTime(owner.context));
		} catch (JSONException e) {
			Logger.error();
		}
		JsonFileCache.submit(owner.context, report);
		if (owner.wifiToggled) {
			owner.wifiHelper.getWifiManager().setWifiEnabled(false);
			owner.wifiToggled = false;
		}
		owner.scanning = false;
		owner.lastCellIds = owner.cellCollector.getNeighbourCells();
		owner.retryCount = owner.cellCollector.getBaseStationId();
		updateScanState(owner, 1);
	}
}
