/*
 * Asks the ConnectivityManager for the active network on each call, so the answer reflects that
 * moment; having no network at all counts as offline.
 */
package com.dorridor.utils;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

/**
 * Network state for the screens.
 */
public class globalfunction {

	Context context;

	public globalfunction(Context context) {
		this.context = context;
	}

	/**
	 * Whether a network is connected.
	 */
	public boolean isOnline() {
		ConnectivityManager cm = (ConnectivityManager) context
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo info = cm.getActiveNetworkInfo();
		return info != null && info.isConnected();
	}
}
