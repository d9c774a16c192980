/*
 * Handles result broadcasts from the cache loader and writes them into the shared
 * AudioCacheService state. LOADED, CANCELLED and ERROR are each acted on only when the FILENAME
 * extra equals the service's loadingFileName, so results for a load that has been superseded are
 * dropped. A matching result ends the load by clearing loading and loadingFileName.
 */
package fast.iraqian;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class AudioCacheLoaderReceiver extends BroadcastReceiver
{
    final AudioCacheService service;
    public AudioCacheLoaderReceiver(AudioCacheService service)
    {
        this.service = service;
    }
    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        if ("fast.iraqian.AudioCacheLoader.broadcast.LOADED".equals(action)) {
            String filename = intent.getStringExtra("fast.iraqian.extra.FILENAME");
            // A missing FILENAME, or one for a file other than the one being loaded, is ignored.
            if (filename != null && filename.equals(service.loadingFileName)) {
                service.loadedFileName = filename;
                // The map from the broadcast replaces the service cache outright. It is then given
                // a new CacheEventListener bound to the service.
                service.cache = (AudioCacheMap)intent.getParcelableExtra("fast.iraqian.extra.AUDIO_CACHE");
                // A file that requestLoad queued has now arrived, so nothing is left waiting.
                if (filename.equals(service.pendingFileName)) service.pendingFileName = "";
                service.cache.setListener(new CacheEventListener(service));
                // The outgoing LOADED broadcast is sent only after the new map and its listener
                // are in place.
                service.broadcastLoaded(filename);
                service.loading = false;
                service.loadingFileName = "";
            }
        } else if ("fast.iraqian.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
            String filename = intent.getStringExtra("fast.iraqian.extra.FILENAME");
            if (filename != null && filename.equals(service.loadingFileName)) {
                service.broadcastCancelled(filename);
                service.loading = false;
                service.loadingFileName = "";
            }
        } else if ("fast.iraqian.AudioCacheLoader.broadcast.ERROR".equals(action)) {
            String filename = intent.getStringExtra("fast.iraqian.extra.FILENAME");
            if (filename != null && filename.equals(service.loadingFileName)) {
                service.broadcastError();
                service.loading = false;
                service.loadingFileName = "";
            }
        }
    }
}
