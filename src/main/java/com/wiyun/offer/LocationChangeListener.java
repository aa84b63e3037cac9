package com.wiyun.offer;

import android.location.Location;
import android.location.LocationListener;

/**
 * Keeps the newest location for the requests.
 */
class LocationChangeListener implements LocationListener {
   @Override
   public void onLocationChanged(Location location) {
      // Only the newest location is kept; each one replaces the one before.
      ConfigStore.setLocation(location);
   }
}
