/*
 * Handles result broadcasts from the cache saver and ends the save recorded in AudioCacheService.
 * SAVED, CANCELLED and ERROR are each acted on only when the FILENAME extra equals savingFileName.
 * On a match the outcome is re-broadcast, saving and savingFileName are cleared, and any
 * pendingFileName left by requestLoad is then loaded. This is how a switch between cache files is
 * chained: requestLoad saves the current file first, and however that save ends, the requested
 * file is loaded next.
 */
package fast.iraqian;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class AudioCacheSaverReceiver extends BroadcastReceiver
{
    final AudioCacheService service;
    public AudioCacheSaverReceiver(AudioCacheService service)
    {
        this.service = service;
    }
    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        if ("fast.iraqian.AudioCacheSaver.broadcast.SAVED".equals(action)) {
            String filename = intent.getStringExtra("fast.iraqian.extra.FILENAME");
            // Results without a FILENAME, or for a file other than the one being saved, are
            // ignored.
            if (filename != null && filename.equals(service.savingFileName)) {
                service.broadcastSaved(filename);
                service.saving = false;
                // Clearing savingFileName lets saveCache accept this file again, because it skips
                // a file that is already being saved.
                service.savingFileName = "";
                if (service.pendingFileName != null && service.pendingFileName.length() > 0)
                {
                    service.loadCache(service.pendingFileName);
                    // loadCache clears pendingFileName itself when it starts a load. This reset
                    // also covers the case where loadCache declines, such as when that file is
                    // already loading.
                    service.pendingFileName = "";
                }
            }
        } else if ("fast.iraqian.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
            String filename = intent.getStringExtra("fast.iraqian.extra.FILENAME");
            if (filename != null && filename.equals(service.savingFileName)) {
                service.broadcastCancelled(filename);
                service.saving = false;
                service.savingFileName = "";
                if (service.pendingFileName != null && service.pendingFileName.length() > 0)
                {
                    service.loadCache(service.pendingFileName);
                    service.pendingFileName = "";
                }
            }
        } else if ("fast.iraqian.AudioCacheSaver.broadcast.ERROR".equals(action)) {
            String filename = intent.getStringExtra("fast.iraqian.extra.FILENAME");
            if (filename != null && filename.equals(service.savingFileName)) {
                service.broadcastError();
                service.saving = false;
                service.savingFileName = "";
                if (service.pendingFileName != null && service.pendingFileName.length() > 0)
                {
                    service.loadCache(service.pendingFileName);
                    service.pendingFileName = "";
                }
            }
        }
    }
}
