package ws.evvirex.core.utils;

import android.content.Context;
import android.content.res.Resources;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;

import ws.evvirex.core.R;

/**
 * The device position from LocationManager: the last known fix at once, then updates while the
 * app runs. The getters return the latest value (0.0 while unknown) and need no Looper. With the
 * locationUseFake setting the position is locationFakeLat/locationFakeLong.
 */
public class GPSTracker implements LocationListener {

	private static final long MIN_TIME_UPDATES = 60 * 1000;
	private static final float MIN_DISTANCE_UPDATES = 10;

	private volatile double latitude;
	private volatile double longitude;

	public GPSTracker(Context context) {
		Resources res = context.getResources();
		if (Boolean.parseBoolean(res.getString(R.string.locationUseFake))) {
			latitude = Double.parseDouble(res.getString(R.string.locationFakeLat));
			longitude = Double.parseDouble(res.getString(R.string.locationFakeLong));
			return;
		}
		LocationManager locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
		if (locationManager == null)
			return;
		for (String provider : new String[] { LocationManager.GPS_PROVIDER, LocationManager.NETWORK_PROVIDER }) {
			try {
				if (!locationManager.isProviderEnabled(provider))
					continue;
				locationManager.requestLocationUpdates(provider, MIN_TIME_UPDATES, MIN_DISTANCE_UPDATES, this);
				Location last = locationManager.getLastKnownLocation(provider);
				if (last != null && latitude == 0 && longitude == 0)
					onLocationChanged(last);
			} catch (RuntimeException e) {
				// SecurityException without the location permission, or a missing provider.
				Debug.logException("GPSTracker " + provider, e);
			}
		}
	}

	public double getLatitude() {
		return latitude;
	}

	public double getLongitude() {
		return longitude;
	}

	@Override
	public void onLocationChanged(Location location) {
		latitude = location.getLatitude();
		longitude = location.getLongitude();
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
