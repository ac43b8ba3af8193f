// Stand-in for Google Play services' location API, for running this app where Play services
// cannot be had.
package com.google.android.gms.location;

/** What a LocationClient is asked for: the accuracy wanted and the time between fixes. */
public final class LocationRequest {
	public static final int PRIORITY_HIGH_ACCURACY = 100;

	private long interval;

	public static LocationRequest create() {
		return new LocationRequest();
	}

	public LocationRequest setPriority(int priority) {
		return this;
	}

	public LocationRequest setInterval(long millis) {
		interval = millis;
		return this;
	}

	public long getInterval() {
		return interval;
	}
}
