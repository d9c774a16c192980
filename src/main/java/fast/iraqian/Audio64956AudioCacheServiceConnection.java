/*
 * Connects the Audio64956 screen to the cache service. On connect it stores the service, marks it
 * bound and requests a load of this screen's cache file; on disconnect it clears only
 * cacheServiceBound.
 */
package fast.iraqian;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;

final class Audio64956AudioCacheServiceConnection implements ServiceConnection {

	final Audio64956 audio;

	Audio64956AudioCacheServiceConnection(Audio64956 audio) {
		this.audio = audio;
	}

	@Override
	public final void onServiceConnected(ComponentName name, IBinder service) {
		this.audio.cacheService = (AudioCacheService) ((ServiceBinder)service).getService();
		this.audio.cacheServiceBound = true;
		this.audio.cacheService.requestLoad( "Audio64956_cache.dat" );
	}

	@Override
	public final void onServiceDisconnected(ComponentName name) {
		this.audio.cacheServiceBound = false;
	}
}
