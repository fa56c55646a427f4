package cn.jpush.android.location;

import android.content.Context;
import android.telephony.CellInfo;
import android.telephony.CellInfoCdma;
import android.telephony.CellInfoGsm;
import android.telephony.CellInfoLte;
import android.telephony.CellInfoWcdma;
import android.telephony.TelephonyManager;

import cn.jpush.android.util.Logger;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/** The cells that the phone sees, through TelephonyManager: the serving cell first. */
final class CellCollector {
	private final TelephonyManager telephony;

	CellCollector(Context context) {
		telephony = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
	}

	/** Each cell's id, area and signal, or null when the phone tells none. */
	JSONArray getCellsJson() {
		List<int[]> cells = cells();
		if (cells.isEmpty()) {
			return null;
		}
		JSONArray array = new JSONArray();
		try {
			for (int[] cell : cells) {
				array.put(new JSONObject().put("cid", cell[0]).put("lac", cell[1]).put("signal", cell[2]));
			}
		} catch (JSONException e) {
			Logger.error();
		}
		return array;
	}

	/** How good a fix the cells give: the serving cell's signal in dBm, or Integer.MIN_VALUE with no cell. */
	int getAccuracy() {
		List<int[]> cells = cells();
		return cells.isEmpty() ? Integer.MIN_VALUE : cells.get(0)[2];
	}

	boolean isGsm() {
		return telephony != null && telephony.getPhoneType() == TelephonyManager.PHONE_TYPE_GSM;
	}

	/** The cells' ids and signals in pairs, the serving cell's first; null with no cell. */
	int[] getNeighbourCells() {
		List<int[]> cells = cells();
		if (cells.isEmpty()) {
			return null;
		}
		int[] pairs = new int[cells.size() * 2];
		for (int i = 0; i < cells.size(); i++) {
			pairs[2 * i] = cells.get(i)[0];
			pairs[2 * i + 1] = cells.get(i)[2];
		}
		return pairs;
	}

	/** The serving cell's id (a CDMA base station's id), or -1 with no cell. */
	int getBaseStationId() {
		List<int[]> cells = cells();
		return cells.isEmpty() ? -1 : cells.get(0)[0];
	}

	/** Each known cell as {id, area, dBm}, the registered ones first. */
	private List<int[]> cells() {
		List<int[]> cells = new ArrayList<int[]>();
		List<CellInfo> infos = telephony == null ? null : telephony.getAllCellInfo();
		if (infos == null) {
			return cells;
		}
		for (CellInfo info : infos) {
			int[] cell;
			if (info instanceof CellInfoGsm) {
				CellInfoGsm gsm = (CellInfoGsm) info;
				cell = new int[] { gsm.getCellIdentity().getCid(), gsm.getCellIdentity().getLac(),
						gsm.getCellSignalStrength().getDbm() };
			} else if (info instanceof CellInfoWcdma) {
				CellInfoWcdma wcdma = (CellInfoWcdma) info;
				cell = new int[] { wcdma.getCellIdentity().getCid(), wcdma.getCellIdentity().getLac(),
						wcdma.getCellSignalStrength().getDbm() };
			} else if (info instanceof CellInfoLte) {
				CellInfoLte lte = (CellInfoLte) info;
				cell = new int[] { lte.getCellIdentity().getCi(), lte.getCellIdentity().getTac(),
						lte.getCellSignalStrength().getDbm() };
			} else if (info instanceof CellInfoCdma) {
				CellInfoCdma cdma = (CellInfoCdma) info;
				cell = new int[] { cdma.getCellIdentity().getBasestationId(), cdma.getCellIdentity().getNetworkId(),
						cdma.getCellSignalStrength().getDbm() };
			} else {
				continue;
			}
			if (info.isRegistered()) {
				cells.add(0, cell);
			} else {
				cells.add(cell);
			}
		}
		return cells;
	}
}
