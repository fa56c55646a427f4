package cn.jpush.android.location;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Context;
import android.os.Looper;
import android.telephony.CellInfo;
import android.telephony.TelephonyManager;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.CellIdentityGsmBuilder;
import org.robolectric.shadows.CellInfoGsmBuilder;
import org.robolectric.shadows.CellSignalStrengthGsmBuilder;
import org.robolectric.shadows.ShadowLog;

/**
 * Cell scans of a collector on a GSM phone, with the main looper's clock moved by hand.
 */
@RunWith(RobolectricTestRunner.class)
public class LocationCollectorTest {
	private Application app;

	@Before
	public void setUp() {
		app = RuntimeEnvironment.getApplication();
		// The collector runs as on a GSM phone.
		shadowOf((TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE))
				.setPhoneType(TelephonyManager.PHONE_TYPE_GSM);
	}

	/** The serving cell (registered) and its neighbours, each with the signal -50 - its id. */
	private void cells(int serving, int... neighbours) {
		List<CellInfo> infos = new ArrayList<>();
		for (int cid : neighbours) {
			// Signal is -50 minus the id: cell 11 gets -61, cell 22 gets -72.
			infos.add(gsm(cid, false));
		}
		infos.add(gsm(serving, true)); // listed last: the collector must put it first
		shadowOf((TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE)).setAllCellInfo(infos);
	}

	private static CellInfo gsm(int cid, boolean registered) {
		return CellInfoGsmBuilder.newBuilder().setRegistered(registered)
				.setCellIdentity(CellIdentityGsmBuilder.newBuilder().setCid(cid).setLac(7).build())
				.setCellSignalStrength(CellSignalStrengthGsmBuilder.newBuilder().setRssi(-50 - cid).build())
				.build();
	}

	/**
	 * Advances the main looper's clock so delayed messages such as the scan timeout run; 0 runs
	 * only what is due now.
	 */
	private static void idle(long millis) {
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
	}

	/** start() scans, then stops on the hidden LocationManager name: LocationCache.isProviderEnabled() NPE. */
	private static void start(LocationCollector collector) {
		assertThrows(NullPointerException.class, collector::start);
	}

	private LocationCollector permittedCollector() {
		// Both are needed: start refuses without a location permission and the Wi-Fi state one.
		shadowOf(app).grantPermissions(Manifest.permission.ACCESS_COARSE_LOCATION,
				Manifest.permission.ACCESS_WIFI_STATE);
		return new LocationCollector(app);
	}

	@Test
	public void startedCollectorScansReportsTheCellsAndWatches() throws Exception {
		cells(11, 22);
		LocationCollector collector = permittedCollector();
		start(collector);
		// 2 right after start; 1 once scanTimeout has passed.
		assertEquals(2, collector.scanState);

		idle(LocationCollector.scanTimeout);
		assertEquals(1, collector.scanState);
		// Serving cell first, each id followed by its signal: 11, -61 then 22, -72.
		assertArrayEquals(new int[] { 11, -61, 22, -72 }, collector.lastCellIds);
		// retryCount holds the serving cell's id here, as the last test also shows with 12.
		assertEquals(11, collector.retryCount);
		assertNull("no access points: the WifiManager's name is hidden", collector.cellArray);
		long deadline = System.currentTimeMillis() + 5000;
		// The report reaches JsonFileCache on another thread, so its log is polled for up to 5 s.
		while (ShadowLog.getLogsForTag("JsonFileCache").isEmpty() && System.currentTimeMillis() < deadline) {
			Thread.sleep(20);
		}
		assertFalse("the report reached JsonFileCache", ShadowLog.getLogsForTag("JsonFileCache").isEmpty());
	}

	@Test
	public void startNeedsALocationPermissionAndTheWifiState() {
		shadowOf(app).grantPermissions(Manifest.permission.ACCESS_COARSE_LOCATION);
		LocationCollector collector = new LocationCollector(app);
		// Coarse location alone is not enough without the Wi-Fi state permission.
		collector.start();
		assertEquals(0, collector.scanState);

		shadowOf(app).denyPermissions(Manifest.permission.ACCESS_COARSE_LOCATION);
		shadowOf(app).grantPermissions(Manifest.permission.ACCESS_WIFI_STATE);
		collector.start();
		assertEquals(0, collector.scanState);
		// A refused start registers no receiver and queues nothing on the handler.
		assertTrue(shadowOf(app).getRegisteredReceivers().isEmpty());
		assertFalse(collector.handler.hasMessages(5));

		// Fine location counts as a location permission as well.
		shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
		start(collector);
		assertEquals(2, collector.scanState);
		// A started collector registers exactly one receiver.
		assertEquals(1, shadowOf(app).getRegisteredReceivers().size());
	}

	@Test
	public void gsmWatchReportsAChangedServingCellOrEnoughChangedNeighbours() {
		cells(11, 22, 33);
		LocationCollector collector = permittedCollector();
		start(collector);
		idle(LocationCollector.scanTimeout);
		assertEquals(1, collector.scanState);

		cells(11, 22, 44); // one neighbour of three changed: 2 changes, 2 kept; the radio tells the watch
		idle(0);
		// Index 2 still holds the old neighbour 22, so the change was not reported.
		assertEquals("not reported", 22, collector.lastCellIds[2]);
		assertEquals(1, collector.scanState);

		// Enough neighbours changed to report: 44 gets -94, 55 gets -105.
		cells(11, 44, 55); // 4 changes, 1 kept
		idle(0);
		assertArrayEquals(new int[] { 11, -61, 44, -94, 55, -105 }, collector.lastCellIds);

		// A changed serving cell is reported even with the neighbours unchanged.
		cells(12, 44, 55);
		idle(0);
		assertEquals(12, collector.lastCellIds[0]);
		assertEquals(12, collector.retryCount);
	}
}
