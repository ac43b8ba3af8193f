// Stand-in for Google Play services' location API, for running this app where Play services
// cannot be had.
package com.google.android.gms.common;

import android.os.Bundle;

/** The callbacks a Play services client reports its connection through. */
public interface GooglePlayServicesClient {

	interface ConnectionCallbacks {
		void onConnected(Bundle connectionHint);

		void onDisconnected();
	}

	interface OnConnectionFailedListener {
		void onConnectionFailed(ConnectionResult result);
	}
}
