// Stand-in for Google Play services' location API, for running this app where Play services
// cannot be had.
package com.google.android.gms.location;

import android.location.Location;

/** Receives the fixes asked for with LocationClient.requestLocationUpdates. */
public interface LocationListener {
	void onLocationChanged(Location location);
}
