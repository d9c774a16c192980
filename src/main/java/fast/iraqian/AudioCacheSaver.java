package fast.iraqian;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;

import java.io.FileOutputStream;
import java.io.IOException;

/**
 * Writes the AUDIO_CACHE map to the FILENAME file in app-private storage on a worker thread and
 * answers SAVED or ERROR, naming the file.
 */
public class AudioCacheSaver extends IntentService {

    public AudioCacheSaver() {
        super("AudioCacheSaver");
    }

    @Override
    protected void onHandleIntent(final Intent intent) {
        String filename = intent.getStringExtra("fast.iraqian.extra.FILENAME");
        // A missing map makes toBytes throw NullPointerException, which the RuntimeException catch
        // turns into ERROR.
        AudioCacheMap cache = intent.getParcelableExtra("fast.iraqian.extra.AUDIO_CACHE");
        String result = "SAVED";
        // MODE_PRIVATE replaces any earlier file, so each save rewrites the whole cache file.
        try (FileOutputStream out = openFileOutput(filename, Context.MODE_PRIVATE)) {
            out.write(cache.toBytes());
        } catch (IOException | RuntimeException e) {
            result = "ERROR";
        }
        // The action ends in SAVED or ERROR, following the loader's action naming.
        Intent broadcast = new Intent("fast.iraqian.AudioCacheSaver.broadcast." + result);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra("fast.iraqian.extra.FILENAME", filename);
        sendBroadcast(broadcast);
    }
}
