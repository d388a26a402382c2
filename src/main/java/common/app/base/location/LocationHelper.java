/*
 * Keeps the newest GPS fix in one field. The constructor and every getCurrentLocation call try to
 * register for updates, which arrive on the main looper at onLocationChanged and replace the
 * field. getLatitude and getLongitude read only that field, so they give 0 until a fix or a last
 * known location has been stored.
 */
package common.app.base.location;

import android.content.Context;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Looper;

/**
 * Location from the GPS provider of LocationManager, used when Play services is not available.
 * Updates are requested as soon as GPS is on; the newest fix is kept until stop().
 */
public class LocationHelper implements LocationListener {
    private final LocationManager locationManager;
    private Location location;
    private boolean updatesRequested;

    public LocationHelper(Context context) {
        locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        requestUpdates();
    }

    private void requestUpdates() {
        // The flag prevents a second registration; when GPS was off at construction, a later
        // getCurrentLocation registers once GPS is on.
        if (updatesRequested || !isGpsEnabled()) {
            return;
        }
        try {
            // At most one update per 1000 ms, with no minimum distance.
            locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 1000, 0, this,
                    Looper.getMainLooper());
            updatesRequested = true;
        } catch (SecurityException e) {
            e.printStackTrace();
        }
    }

    /**
     * The fix received, else the provider's last known one, else null.
     */
    public Location getCurrentLocation() {
        requestUpdates();
        // The last known location is read only while no fix is held; once stored, it stays until a
        // newer fix replaces it.
        if (location == null) {
            try {
                location = locationManager.getLastKnownLocation(LocationManager.GPS_PROVIDER);
            } catch (SecurityException e) {
                e.printStackTrace();
            }
        }
        return location;
    }

    public Location getLocation() {
        return location;
    }

    public double getLatitude() {
        return location == null ? 0 : location.getLatitude();
    }

    public double getLongitude() {
        return location == null ? 0 : location.getLongitude();
    }

    public boolean isGpsEnabled() {
        return locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);
    }

    /**
     * GPS is on and updates are requested, but no fix has arrived yet.
     */
    public boolean isSearching() {
        return isGpsEnabled() && updatesRequested && location == null;
    }

    public void stop() {
        locationManager.removeUpdates(this);
        // The fix is kept, so the getters still return it after stop, and requestUpdates may
        // register again.
        updatesRequested = false;
    }

    @Override
    public void onLocationChanged(Location location) {
        this.location = location;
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
