package cn.jpush.android.service;

import android.os.PowerManager;

/** Holds the one wake lock that DeviceUtils acquires and releases. */
public final class WakeLockHolder {
	private static final WakeLockHolder INSTANCE = new WakeLockHolder();
	private PowerManager.WakeLock wakeLock;

	private WakeLockHolder() {
	}

	public static WakeLockHolder getInstance() {
		return INSTANCE;
	}

	/**
	 * Synchronized with setWakeLock so a reader sees the latest lock; null until one is set.
	 */
	public synchronized PowerManager.WakeLock getWakeLock() {
		return wakeLock;
	}

	public synchronized void setWakeLock(PowerManager.WakeLock wakeLock) {
		this.wakeLock = wakeLock;
	}
}
