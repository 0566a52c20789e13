/*
 * Reports whether the currently active network can reach the internet. It returns false at the
 * first missing piece: no ConnectivityManager, no active network, or no capabilities known for
 * that network.
 */
package jl.android.net;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;

/**
 * Needs the ACCESS_NETWORK_STATE permission.
 */
public class NetworkHelper {
	/**
	 * True when the active network can reach the internet.
	 */
	public static boolean isConnected(Context context) {
		ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		if (connectivityManager == null) {
			return false;
		}
		Network network = connectivityManager.getActiveNetwork();
		NetworkCapabilities capabilities = network == null ? null : connectivityManager.getNetworkCapabilities(network);
		// NET_CAPABILITY_INTERNET only says the network is meant to reach the internet; it does
		// not prove that a connection was verified.
		return capabilities != null && capabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET);
	}
}
