/*
 * Connects the player to its cache service. On connect it stores the service taken from the
 * binder, marks it bound and asks it to load the cache file. On disconnect it clears both.
 */
package fast.iraqian;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;

final class Audio65140AudioCacheServiceConnection implements ServiceConnection {
    final Audio65140 player;

    Audio65140AudioCacheServiceConnection(Audio65140 player) {
        this.player = player;
    }

    @Override
    public final void onServiceConnected(ComponentName className, IBinder service) {
        this.player.audioCacheService = (AudioCacheService) ((ServiceBinder) service).getService();
        this.player.cacheServiceBound = true;
        // The load request comes after the field is set, so the call goes through the stored
        // reference.
        this.player.audioCacheService.requestLoad("Audio65140_cache.dat");
    }

    @Override
    public final void onServiceDisconnected(ComponentName className) {
        this.player.cacheServiceBound = false;
        this.player.audioCacheService = null;
    }
}
