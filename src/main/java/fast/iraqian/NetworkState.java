package fast.iraqian;

import android.net.ConnectivityManager;
import android.net.NetworkInfo;

/**
 * Whether queued tracks may be downloaded on their own: only over wifi.
 */
final class NetworkState {
    private NetworkState() { }

    static boolean isDownloadAllowed() {
        NetworkInfo info = NetworkUtils.activeNetwork();
        // With no active network, which includes the time before NetworkUtils has a context,
        // nothing is downloaded. Mobile data never counts.
        return info != null && info.isConnected() && info.getType() == ConnectivityManager.TYPE_WIFI;
    }
}
