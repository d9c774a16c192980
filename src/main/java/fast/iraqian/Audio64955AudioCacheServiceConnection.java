/*
 * Connects the Audio64955 screen to the cache service. On connect it stores the service, marks it
 * bound and asks it to load this screen's own cache file; on disconnect it clears only the bound
 * flag and leaves cacheService set.
 */
package fast.iraqian;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;

final class Audio64955AudioCacheServiceConnection implements ServiceConnection {

	final Audio64955 audio;

	Audio64955AudioCacheServiceConnection(Audio64955 audio) {
		this.audio = audio;
	}

	@Override
	public final void onServiceConnected(ComponentName name, IBinder service) {
		this.audio.cacheService = (AudioCacheService) ((ServiceBinder)service).getService();
		this.audio.cacheServiceBound = true;
		this.audio.cacheService.requestLoad( "Audio64955_cache.dat" );
	}

	@Override
	public final void onServiceDisconnected(ComponentName name) {
		this.audio.cacheServiceBound = false;
	}
}
