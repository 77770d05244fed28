/*
 * Reports whether the device's active network carries Wi-Fi or cellular transport.
 */
package ir.prinorel.rozekhoon.tools;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;

public class CheckInternet {
    public static boolean isInternetAvailable(Context context) {
        boolean isConnected = false;

        ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        if (connectivityManager != null) {
            // The result is false when there is no ConnectivityManager or no active network, or
            // when the network uses another transport such as Ethernet; INTERNET or VALIDATED
            // capabilities are not checked.
            NetworkCapabilities networkCapabilities = connectivityManager.getNetworkCapabilities(connectivityManager.getActiveNetwork());
            isConnected = networkCapabilities != null &&
                    (networkCapabilities.hasTransport(NetworkCapabilities.TRANSPORT_WIFI) ||
                            networkCapabilities.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR));
        }

        return isConnected;
    }

}
