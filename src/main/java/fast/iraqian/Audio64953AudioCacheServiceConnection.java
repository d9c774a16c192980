/*
 * Keeps the activity's link to the cache service. On connect it stores the service, marks the
 * cache ready and asks the service to load the activity's cache file. On disconnect it clears both
 * fields.
 */
package fast.iraqian;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;

final class Audio64953AudioCacheServiceConnection implements ServiceConnection {
    final Audio64953 activity;

    Audio64953AudioCacheServiceConnection(Audio64953 activity) {
        this.activity = activity;
    }

    @Override
    public final void onServiceConnected(ComponentName name, IBinder service) {
        // The cast expects a ServiceBinder that wraps an AudioCacheService; any other binder
        // throws ClassCastException here.
        this.activity.cacheService = (AudioCacheService) ((ServiceBinder) service).getService();
        this.activity.cacheReady = true;
        this.activity.cacheService.requestLoad("Audio64953_cache.dat");
    }

    @Override
    public final void onServiceDisconnected(ComponentName arg0) {
        this.activity.cacheReady = false;
        this.activity.cacheService = null;
    }
}
