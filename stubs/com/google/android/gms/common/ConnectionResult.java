// Stand-in for Google Play services' location API, for running this app where Play services
// cannot be had.
package com.google.android.gms.common;

/** The outcome of a Play services check or connection. */
public class ConnectionResult {
	public static final int SUCCESS = 0;
	public static final int SERVICE_MISSING = 1;
}
