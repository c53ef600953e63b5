/*
 * Answers from a static context, so setContext must run before isAvailable. isAvailable is true
 * only when an active network exists and is connected.
 */
package com.jalrafen.megamix;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

/**
 * Tells whether the device has a connected network
 */
public class NetworkChecker {

	static Context context;

	public static void setContext(final Context context) {
		NetworkChecker.context = context;
	}

	public static boolean isAvailable() {
		ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo info = manager.getActiveNetworkInfo();
		return (info != null && info.isConnected());
	}
}
