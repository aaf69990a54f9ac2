// Plain stand-in for connectivity_plus's Connectivity: its ConnectivityManager and the mapping
// of network capabilities to the connection types it reports.
package dev.fluttercommunity.plus.connectivity;

import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;
import java.util.ArrayList;
import java.util.List;

public class Connectivity {
    public final ConnectivityManager a;

    public Connectivity(ConnectivityManager manager) {
        a = manager;
    }

    public static List<String> a(NetworkCapabilities capabilities) {
        List<String> types = new ArrayList<>();
        if (capabilities != null && capabilities.hasTransport(NetworkCapabilities.TRANSPORT_WIFI)) {
            types.add("wifi");
        }
        if (capabilities != null && capabilities.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR)) {
            types.add("mobile");
        }
        if (types.isEmpty()) {
            types.add("none");
        }
        return types;
    }
}
