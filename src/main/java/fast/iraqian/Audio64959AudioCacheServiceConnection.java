/*
 * Binds Audio64959 to its cache service. On connect it stores the service, marks it bound and asks
 * it to load the screen's own cache file. On disconnect it clears both fields, so any code reading
 * audioCacheService must allow for null.
 */
package fast.iraqian;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;

/**
 * Holds Audio64959's bound cache service and asks it to load the screen's cache file.
 */
final class Audio64959AudioCacheServiceConnection implements ServiceConnection {

    final Audio64959 audio;

    Audio64959AudioCacheServiceConnection(final Audio64959 audio) {
        this.audio = audio;
    }

    @Override
    public void onServiceConnected(final ComponentName name, final IBinder service) {
        // The binder is cast to ServiceBinder, so this connection works only with a service that
        // returns that binder type.
        audio.audioCacheService = (AudioCacheService) ((ServiceBinder) service).getService();
        audio.cacheBound = true;
        audio.audioCacheService.requestLoad("Audio64959_cache.dat");
    }

    @Override
    public void onServiceDisconnected(final ComponentName name) {
        audio.cacheBound = false;
        audio.audioCacheService = null;
    }
}
