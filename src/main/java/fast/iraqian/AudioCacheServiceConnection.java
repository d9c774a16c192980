/*
 * Binds Audio64948 to its cache service. On connect it stores the service taken from the binder,
 * marks it bound and asks it to load a named cache file; on disconnect it clears both fields. The
 * binder must be a ServiceBinder wrapping an AudioCacheService, or the casts fail.
 */
package fast.iraqian;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;

final class AudioCacheServiceConnection implements ServiceConnection {

    final Audio64948 audio;

    AudioCacheServiceConnection(final Audio64948 audio) {
        this.audio = audio;
    }

    @Override
    public void onServiceConnected(final ComponentName name, final IBinder service) {
        audio.cacheService = (AudioCacheService) ((ServiceBinder) service).getService();
        audio.cacheBound = true;
        audio.cacheService.requestLoad("Audio64948_cache.dat");
    }

    @Override
    public void onServiceDisconnected(final ComponentName name) {
        audio.cacheBound = false;
        audio.cacheService = null;
    }

}
