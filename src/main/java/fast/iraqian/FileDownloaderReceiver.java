/*
 * Turns FileDownloader result broadcasts into cache status updates on AudioCacheService and
 * re-broadcasts them under AudioCache action names. Every branch needs a non-empty FROM_URI that
 * the cache already tracks, so results for unknown URIs are ignored. The statuses continue from
 * AudioCacheService.download, which sets QUEUED. Here an entry moves to DOWNLOADING and then to
 * DOWNLOADED, CANCELLED or ERROR.
 */
package fast.iraqian;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class FileDownloaderReceiver extends BroadcastReceiver
{
    final AudioCacheService service;
    public FileDownloaderReceiver(AudioCacheService service)
    {
        this.service = service;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        // This check is a separate if rather than part of the chain below. An intent has one
        // action, so at most one branch runs.
        if ("fast.iraqian.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
            String fromUri = intent.getStringExtra("fast.iraqian.extra.FROM_URI");
            if (fromUri != null && fromUri.length() > 0 &&
                    service.cache.isTracked(fromUri)) {
                String toPath = intent.getStringExtra("fast.iraqian.extra.TO_PATH");
                service.cache.setStatus(fromUri, CacheState.DOWNLOADING);
                service.broadcastDownloading(fromUri, toPath);
            }
        }

        if ("fast.iraqian.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
            String fromUri = intent.getStringExtra("fast.iraqian.extra.FROM_URI");
            if (fromUri != null && fromUri.length() > 0 &&
                    service.cache.isTracked(fromUri)) {
                String toPath = intent.getStringExtra("fast.iraqian.extra.TO_PATH");
                // The download flag is set first, then the DOWNLOADED status, and then the
                // DOWNLOADED broadcast goes out carrying the autoplay value from the downloader.
                service.cache.setDownloadFlag(fromUri, true);
                service.cache.setStatus(fromUri, CacheState.DOWNLOADED);
                boolean autoplay = intent.getBooleanExtra("fast.iraqian.extra.AUTOPLAY", false);
                service.broadcastDownloaded(fromUri, toPath, autoplay);
            }
        } else if ("fast.iraqian.FileDownloader.broadcast.CANCELLED".equals(action)) {
            String fromUri = intent.getStringExtra("fast.iraqian.extra.FROM_URI");
            if (fromUri != null && fromUri.length() > 0 && service.cache.isTracked(fromUri)) {
                // A cancel only updates the status, and no AudioCache broadcast is sent for it.
                service.cache.setStatus(fromUri, CacheState.CANCELLED);
            }
        } else if ("fast.iraqian.FileDownloader.broadcast.ERROR".equals(action)) {
            String fromUri = intent.getStringExtra("fast.iraqian.extra.FROM_URI");
            if (fromUri != null && fromUri.length() > 0 &&
                    service.cache.isTracked(fromUri)) {
                service.cache.setStatus(fromUri, CacheState.ERROR);

                String errorMessage = intent.getStringExtra("fast.iraqian.extra.ERROR_MESSAGE");
                // When a message is present, its text is sent as the FILE extra of the ERROR
                // broadcast. Without one, the generic ERROR with an empty FILE is sent.
                if (errorMessage != null && errorMessage.length() > 0)
                    service.broadcastFileError(errorMessage);
                else
                    service.broadcastError();
            }
        }

    }
}
