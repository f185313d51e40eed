// Stand-in for what Android does around a network callback (Robolectric's ConnectivityManager only
// records it): once registered, the callback hears onAvailable, then onCapabilitiesChanged, for
// the current default network, on its handler. Registered for every run in robolectric.properties.
package io.flutter.host;

import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.NetworkRequest;
import android.os.Handler;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowConnectivityManager;

@Implements(ConnectivityManager.class)
public class ShadowSystemNetworks extends ShadowConnectivityManager {
    @Implementation
    @Override
    protected void registerNetworkCallback(NetworkRequest request, ConnectivityManager.NetworkCallback callback, Handler handler) {
        super.registerNetworkCallback(request, callback, handler);
        Network network = getActiveNetwork();
        if (network == null) return;
        NetworkCapabilities found = getNetworkCapabilities(network);
        // Robolectric's default network may lack INTERNET, which a connected default network has.
        NetworkCapabilities caps = found != null && found.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET) ? found : new NetworkCapabilities.Builder()
                .addTransportType(NetworkCapabilities.TRANSPORT_WIFI)
                .addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET).build();
        Runnable tell = () -> {
            callback.onAvailable(network);
            callback.onCapabilitiesChanged(network, caps);
        };
        if (handler != null) handler.post(tell);
        else tell.run();
    }
}
