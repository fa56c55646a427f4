package cn.jpush.android.location;

import android.location.Location;
import android.location.LocationListener;
import android.os.Bundle;

/** Hands each location fix to the cache. */
final class LocationCacheListener implements LocationListener {
	private final LocationCache cache;

	LocationCacheListener(LocationCache cache) {
		this.cache = cache;
	}

	@Override
	public void onLocationChanged(Location location) {
		cache.updateLocation(location);
	}

	@Override
	public void onStatusChanged(String provider, int status, Bundle extras) {
	}

	@Override
	public void onProviderEnabled(String provider) {
	}

	@Override
	public void onProviderDisabled(String provider) {
	}
}
