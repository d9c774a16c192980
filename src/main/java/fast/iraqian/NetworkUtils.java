package fast.iraqian;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

/**
 * Whether the device has a working network. The context is the application's, set by
 * AudioCacheService when it is created.
 */
final class NetworkUtils {
    static Context context;

    private NetworkUtils() { }

    static NetworkInfo activeNetwork() {
        // Until AudioCacheService sets the context, this reports no network, so isAvailable()
        // returns false.
        if (context == null) return null;
        return ((ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE)).getActiveNetworkInfo();
    }

    static boolean isAvailable() {
        NetworkInfo info = activeNetwork();
        return info != null && info.isConnected();
    }
}
