package cn.jpush.android.location;

import android.content.Context;
import android.location.Criteria;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;

import cn.jpush.android.util.Logger;

public final class LocationCache
{
    public double latitude;
    public double longitude;
    
    private String locationInfo;
    private long lastFixTime;
    private Context context;
    private LocationManager locationManager;
    private Location lastLocation;
    private final LocationListener listener = new LocationCacheListener(this);
    private static final String[] strings;
    
    public LocationCache(Context context)
    {
        this.context = context;
        locationManager = (LocationManager)this.context.getSystemService(strings[0]);
    }
    
    public final boolean isProviderEnabled()
    {
        return locationManager.isProviderEnabled(strings[2]);
    }
    
    public final void startUpdates()
    {
        Criteria criteria;
        (criteria = new Criteria()).setAccuracy(Criteria.ACCURACY_FINE);
        criteria.setAltitudeRequired(false);
        criteria.setBearingRequired(false);
        criteria.setCostAllowed(true);
        criteria.setPowerRequirement(Criteria.POWER_LOW);
        String bestProvider = locationManager.getBestProvider(criteria, true);
        if(bestProvider == null)
            return;
        lastLocation = locationManager.getLastKnownLocation(bestProvider);
        if(lastLocation != null)
            updateLocation(lastLocation);
        locationManager.requestLocationUpdates(bestProvider, 2000L, 10.0F, listener);
    }
    
    final void updateLocation(Location location)
    {
        if(location != null)
            try {
                latitude = location.getLatitude();
                longitude = location.getLongitude();
                lastFixTime = System.currentTimeMillis();
                locationInfo = String.format(strings[1], new Object[]{
                    Double.valueOf(latitude),
                    Double.valueOf(longitude),
                    Double.valueOf(location.getAltitude()),
                    Float.valueOf(location.getBearing()),
                    Float.valueOf(location.getAccuracy())});
                return;
            } catch (Exception e) {
                e.getMessage();
                Logger.warn();
            }
        
        locationInfo = "";
    }
    
    public final void stopUpdates()
    {
        locationManager.removeUpdates(listener);
    }
    
    public final String getLocationInfo()
    {
        return locationInfo;
    }
    
    public final long getLastFixTime()
    {
        return lastFixTime;
    }
    
    static
    {
        strings = new String[]{decode(""), decode(""), decode("")};
    }
    
    // Strings are stored XOR-masked with a repeating five-value key.
    private static String decode(String value)
    {
        char[] chars = value.toCharArray();
        for (int index = 0; index < chars.length; index++) {
            int key;
            switch (index % 5) {
                case 0:
                    key = 90;
                    break;
                case 1:
                    key = 78;
                    break;
                case 2:
                    key = 93;
                    break;
                case 3:
                    key = 70;
                    break;
                default:
                    key = 57;
                    break;
            }
            chars[index] = (char) (chars[index] ^ key);
        }
        return new String(chars).intern();
    }
}
