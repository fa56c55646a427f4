/*
 * Runs one push session on its own thread. It closes any leftover native connection, opens a new
 * one and reuses the stored registration or registers again. It then logs in and reads pushes
 * until a receive error, an interrupt or a stop request. login sends the registration id with a
 * hex digest of the password, then parses the server time from the reply and stores it in
 * PushService statics and preferences. It also adds per-attempt timing counts to a PushLogStore
 * row. The run ends with service.connectionEnded() on the early-failure, normal and exception
 * paths, and the state is shared through PushService static fields.
 */
package cn.jpush.android.service;

import android.database.Cursor;

import cn.jpush.android.AppGlobals;
import cn.jpush.android.data.PushLogCounts;
import cn.jpush.android.data.PushLogStore;
import cn.jpush.android.util.DeviceUtils;
import cn.jpush.android.util.Logger;
import cn.jpush.android.util.PreferenceUtil;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public final class PushLoopThread extends Thread {
	final PushService service;
	/**
	 * The receive loop checks this before each read; volatile so a write from another thread is
	 * seen.
	 */
	private volatile boolean stopRequested = false;
	boolean looping = true;

	public PushLoopThread(PushService aService) {
		service = aService;
	}

	@Override
	public final void run() {
		String str = new StringBuilder(stringTable[40]).append(getId()).toString();
		Logger.verbose();
		PushService.logRegistration();
		try {
			// Any connection left from an earlier session is closed before a new one is opened; a
			// failure here is only logged.
			if (service.connection != 0) {
				Logger.error();
				service.connection = PushProtocol.Close(service.connection);
			}
		} catch (Exception e) {
			Logger.debug();
		}
		int ret;
		try {
			PushService.connectionState = 0;
			service.planConnection(false);
			service.connection = PushProtocol.InitConn();

			// A nonzero connect result ends the session at once, after closing the connection just
			// initialised.
			if ((ret = service.connect()) != 0) {
				str = new StringBuilder(stringTable[37]).append(getId()).toString();
				Logger.debug();
				if (service.connection != 0) {
					Logger.error();
					service.connection = PushProtocol.Close(service.connection);
				}
				service.connectionEnded();
				return;
			}
			str = String.format(stringTable[34], ret);
			Logger.debug();
			// The setup check is retried only while it has not yet succeeded, since setupValid is
			// static.
			if (!PushService.setupValid) {
				PushService.setupValid = PushService.checkSetup(service.getApplicationContext());
			}
			// The stored registration is reused only when setup is valid, the id is nonzero, a
			// password exists and the device id is unchanged; otherwise register() runs before
			// login.
			if (PushService.setupValid && (PushService.registrationId != 0L) && (PushService.registrationPassword != null)
					&& (!DeviceUtils.isDeviceIdChanged(service.getApplicationContext())))
				AppGlobals.registered = true;
			else
				service.register();

			// If the id is still 0 after registering, login is skipped and the session just
			// closes.
			if (PushService.registrationId != 0L) {
				ret = login();
				// Both 0 and 9999 count as a successful login; 9999 also calls restartAfter with
				// 6000.
				if ((ret == 0) || (ret == 9999)) {
					Logger.info(stringTable[24], new StringBuilder(stringTable[33]).append(
							DeviceUtils.getNetworkType(service.getApplicationContext())).toString());
					PushService.setRetries(service, 0);
					if (PushService.keepAliveOnActivity) {
						service.armKeepAlive();
					}

					try {
						service.startLocation();
					} catch (Exception e) {
					}

					if (ret == 9999) {
						PushService.restartAfter(service, 6000);
					}
					service.setConnectionState(1, stringTable[35]);
					while (!stopRequested) {
						// A positive result is passed to handlePush. -994 is the only non-positive
						// result that keeps the loop going; any other ends it.
						ret = PushProtocol.RecvPush(service.connection, service.receiveBuffer, 86400);
						str = String.format(stringTable[39], ret);
						Logger.debug();
						if (ret > 0) {
							if (PushService.keepAliveOnActivity) {
								service.armKeepAlive();
							}
							service.handlePush(ret);
						} else if (ret != -994) {
							break;
						}
						try {
							// A 100 ms pause separates reads; an interrupt during it ends the
							// loop.
							Thread.sleep(100L);
						} catch (InterruptedException e) {
							Logger.errorTrace();
							break;
						}
					}
					looping = false;
					str = new StringBuilder(stringTable[32]).append(getId()).toString();
					Logger.info();
				} else {
					Logger.info(stringTable[24], new StringBuilder(stringTable[36]).append(
							PushProtocol.GetEsg(service.connection)).toString());
					// On a failed login, a positive code drops the stored registration and a
					// negative one schedules a reconnect with delay 0.
					if (ret > 0) {
						service.dropRegistration();
					} else {
						if (ret < 0)
							PushService.scheduleConnection(service, 0L);
					}
				}
			} else {
				Logger.info(stringTable[24], new StringBuilder(stringTable[38]).append(getId()).toString());
			}

			if (service.connection != 0) {
				Logger.error();
				service.connection = PushProtocol.Close(service.connection);
			}
			service.connectionEnded();
		} catch (Exception e) {
			Logger.errorTrace();
			if (service.connection != 0) {
				service.connection = PushProtocol.Close(service.connection);
			}
			service.connectionEnded();
		}
	}

	/**
	 * Returns the protocol result: 0 or 9999 on success, another LogPushWithBack code on failure,
	 * or -1 when no connection is open.
	 */
	private int login() throws NoSuchAlgorithmException {
		int failCount = 0;
		MessageDigest digest = MessageDigest.getInstance(stringTable[12]);
		byte[] aKey = digest.digest(PushService.registrationPassword.getBytes());

		StringBuilder hex = new StringBuilder(aKey.length * 2);
		for (int j = 0; j < aKey.length; j++) {
			byte b = aKey[j];
			hex.append(String.format(stringTable[22], b));
		}
		String keyDigest = hex.toString();
		String str = String.format(stringTable[30], PushService.registrationId, keyDigest);
		Logger.debug();
		String[] intArray = stringTable[18].split(stringTable[1]);
		// Packs the first three split parts into one int, 8 bits apart: parts 1, 2 and 3 give
		// 65536 + 512 + 3 = 66051.
		int version = (Integer.parseInt(intArray[0]) << 16) + (Integer.parseInt(intArray[1]) << 8)
				+ Integer.parseInt(intArray[2]);
		int ret;
		if (service.connection != 0) {
			Logger.debug();
			String deviceId = DeviceUtils.getDeviceId(service.getApplicationContext());
			byte[] response = new byte[128];
			long startTime = System.currentTimeMillis();
			ret = PushProtocol.LogPushWithBack(service.connection, response, PushService.registrationId, keyDigest, AppGlobals.appKey, version);
			// appInfo joins device id, result, server address and local IP with no separator. It
			// is the log-store key, so repeats of the same combination accumulate in one row.
			String appInfo = deviceId + "" + ret + "" + PushService.getServerAddress() + "" + DeviceUtils.getLocalIpAddress();

			long endTime = System.currentTimeMillis();
			long costTime = endTime - startTime;
			str = new StringBuilder(stringTable[6]).append(appInfo).append(stringTable[21]).append(endTime)
					.append(stringTable[0]).append(startTime).append(stringTable[20]).append(costTime)
					.toString();
			Logger.debug();

			// failCount = 1 here also keeps all three timing buckets at zero below.
			if ((ret != 0) && (ret != 9999)) {
				failCount = 1;
				Logger.error(stringTable[24], new StringBuilder(stringTable[15]).append(ret).toString());
				str = new StringBuilder(stringTable[16]).append(appInfo).toString();
				Logger.debug();
			} else {
				int responseCode = DeviceUtils.getPacketByte(response);
				int responseLength = DeviceUtils.readUnsignedShort(response);
				str = new StringBuilder(stringTable[29]).append(ret).append(stringTable[8]).append(responseCode)
						.append(stringTable[5]).append(responseLength).toString();
				Logger.verbose();
				str = new StringBuilder(stringTable[23]).append(
						PushService.toHex(response, responseLength)).toString();
				Logger.verbose();

				// A reply shorter than 34 bytes is only logged; parsing still goes on.
				if (responseLength < 34) {
					Logger.error(stringTable[24], new StringBuilder(stringTable[11]).append(responseLength)
							.append(stringTable[19]).toString());
				}

				// the response body holds big-endian fields starting at offset 20
				int status = 0;
				// Status is bytes 20–21, e.g. 0x01, 0x02 gives 258. Session id is 22–25, server
				// code 26–27, info length 28–29 and info from 30, followed by a 4-byte server
				// time.
				for (int m = 0; m < 2; m++)
					status = (status << 8) + (response[20 + m] & 0xFF);
				if (status == 0) {
					long sessionId = 0L;
					for (int m = 0; m < 4; m++)
						sessionId = (sessionId << 8) + (response[22 + m] & 0xFF);
					str = new StringBuilder(stringTable[9]).append(sessionId).toString();
					Logger.verbose();

					int serverCode = 0;
					for (int m = 0; m < 2; m++)
						serverCode = (serverCode << 8) + (response[26 + m] & 0xFF);
					str = new StringBuilder(stringTable[3]).append(serverCode).toString();
					Logger.verbose();

					int infoLength = 0;
					for (int m = 0; m < 2; m++)
						infoLength = (infoLength << 8) + (response[28 + m] & 0xFF);
					// The info, the 30-byte header and the 4-byte time must fit the 128-byte
					// buffer, so infoLength may be at most 94.
					if (infoLength > response.length - 34) {
						Logger.error();
					} else {
						byte[] infoBytes = new byte[infoLength];
						for (int m = 0; m < infoBytes.length; m++)
							infoBytes[m] = (byte) (response[30 + m] & 0xFF);

						String serverInfo = new String(infoBytes);
						str = new StringBuilder(stringTable[2]).append(serverInfo).toString();
						Logger.verbose();

						// With infoLength 10, the time is read from bytes 40–43 and offset becomes
						// 44, which is compared with responseLength.
						int offset = 30 + infoLength;
						long serverTime = 0L;
						for (int m = 0; m < 4; m++)
							serverTime = (serverTime << 8) + (response[offset + m] & 0xFF);
						offset += 4;
						if (offset == responseLength)
							Logger.verbose();
						else {
							str = new StringBuilder(stringTable[13]).append(offset).append(stringTable[17])
									.append(responseLength).toString();
							Logger.verbose();
						}

						PushService.serverTime = serverTime;
						// The local read time is kept in whole seconds next to the server time,
						// both statically and in preferences.
						PushService.serverTimeReadAt = (System.currentTimeMillis() / 1000L);

						str = new StringBuilder(stringTable[26]).append(serverTime).toString();
						Logger.verbose();

						str = new StringBuilder(stringTable[4]).append(PushService.serverTime).append(stringTable[27]).append(PushService.serverTimeReadAt)
								.toString();
						Logger.debug();

						PreferenceUtil.putLong(service.getApplicationContext(), stringTable[7], PushService.serverTime);
						PreferenceUtil.putLong(service.getApplicationContext(), stringTable[31], PushService.serverTimeReadAt);
					}
				}
			}

			Logger.verbose();
			int fastCount = 0;
			int mediumCount = 0;
			int slowCount = 0;
			// Only successful attempts are bucketed: at most 1000 ms is fast, 1001–3000 ms medium,
			// above 3000 ms slow; e.g. 2500 ms adds one medium.
			if (failCount == 0) {
				if (costTime <= 1000L)
					fastCount = 1;
				if ((costTime > 1000L) && (costTime <= 3000L))
					mediumCount = 1;
				if (costTime > 3000L)
					slowCount = 1;
			}
			PushLogStore logStore = new PushLogStore(service.getApplicationContext());
			if (logStore != null) {
				logStore.open();
				// For an existing row, the new counts are added to the stored ones and the total
				// grows by one. otherCount is carried over unchanged, an exception skips the
				// update silently, and the cursor is always closed.
				if (logStore.contains(appInfo)) {
					str = new StringBuilder(stringTable[14]).append(appInfo).append(stringTable[10]).toString();
					Logger.verbose();

					Cursor cursor = null;
					try {
						cursor = logStore.query(appInfo);
						if (cursor == null) {
							Logger.error();
						}
						PushLogCounts pushLog = PushLogStore.readCounts(cursor);
						if (pushLog != null) {
							logStore.update(appInfo, deviceId, PushService.getServerAddress(), DeviceUtils.getLocalIpAddress(),
									String.valueOf(ret), pushLog.getFailCount() + failCount, pushLog.getTotalCount() + 1,
									pushLog.getFastCount() + fastCount, pushLog.getMediumCount() + mediumCount, pushLog.getSlowCount() + slowCount,
									pushLog.getOtherCount());
						} else {
							Logger.error();
						}
					} catch (Exception e) {
					} finally {
						if (cursor != null)
							cursor.close();
					}
				} else {
					// A first sighting inserts a row with total 1 and otherCount 0.
					str = new StringBuilder(stringTable[14]).append(appInfo).append(stringTable[25]).toString();
					Logger.verbose();
					logStore.insert(appInfo, deviceId, PushService.getServerAddress(), DeviceUtils.getLocalIpAddress(),
							String.valueOf(ret), failCount, 1, fastCount, mediumCount, slowCount, 0);
				}
				logStore.close();
			}
		} else {
			// Without a connection no login is sent and the log store is not touched.
			ret = -1;
		}
		str = String.format(stringTable[28], ret);
		Logger.debug();

		return ret;
	}

	/**
	 * Holds the log and format strings used above, addressed by index and filled once at class
	 * load.
	 */
	static final String[] stringTable;

	static {
		String[] encoded = new String[] {
				"", "", "", "", "", "", "", "", "", "",
				"", "", "", "", "", "", "", "", "", "",
				"", "", "", "", "", "", "", "", "", "",
				"", "", "", "", "", "", "", "", "", "",
				"" };
		// Each decoded entry keeps its source index and is interned.
		String[] stringArray = new String[encoded.length];
		for (int i = 0; i < encoded.length; i++) {
			// each entry is XOR-decoded with a repeating five-value key
			char[] cArr = encoded[i].toCharArray();
			for (int j = 0; j < cArr.length; j++) {
				cArr[j] = (char) (cArr[j] ^ (j % 5 == 3 ? 89 : j % 5 == 1 ? 69 : j % 5 == 0 ? 65 : j % 5 == 4 ? 119 : 68));
			}
			stringArray[i] = new String(cArr).intern();
		}
		stringTable = stringArray;
	}
}
