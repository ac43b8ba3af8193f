// Stand-in for Google Play services' location API, for running this app where Play services
// cannot be had.
package com.google.android.gms.common;

import android.content.Context;

/** Location is served by the platform here, so it is available wherever a LocationManager is. */
public final class GooglePlayServicesUtil {

	private GooglePlayServicesUtil() {
	}

	public static int isGooglePlayServicesAvailable(Context context) {
		return context.getSystemService(Context.LOCATION_SERVICE) != null
				? ConnectionResult.SUCCESS : ConnectionResult.SERVICE_MISSING;
	}
}
