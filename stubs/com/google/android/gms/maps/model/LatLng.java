// Stand-in for Google Play services' location API, for running this app where Play services
// cannot be had.
package com.google.android.gms.maps.model;

/** A latitude and longitude in degrees. */
public final class LatLng {
	public final double latitude;
	public final double longitude;

	public LatLng(double latitude, double longitude) {
		this.latitude = latitude;
		this.longitude = longitude;
	}
}
