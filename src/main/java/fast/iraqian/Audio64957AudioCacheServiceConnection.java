/*
 * Binds Audio64957 to AudioCacheService: on connect it stores the service, marks it bound and asks
 * it to load the screen's cache file; on disconnect it clears both fields.
 */
package fast.iraqian;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;

/**
 * Audio64957's connection to AudioCacheService; asks it to load the screen's cache file once bound.
 */
final class Audio64957AudioCacheServiceConnection implements ServiceConnection {

    final Audio64957 activity;

    Audio64957AudioCacheServiceConnection(final Audio64957 activity) {
        this.activity = activity;
    }

    @Override
    public void onServiceConnected(final ComponentName name, final IBinder service) {
        // The binder must be a ServiceBinder; any other binder makes this cast throw.
        activity.cacheService = (AudioCacheService) ((ServiceBinder) service).getService();
        activity.cacheServiceBound = true;
        activity.cacheService.requestLoad("Audio64957_cache.dat");
    }

    @Override
    public void onServiceDisconnected(final ComponentName name) {
        activity.cacheServiceBound = false;
        activity.cacheService = null;
    }
}
