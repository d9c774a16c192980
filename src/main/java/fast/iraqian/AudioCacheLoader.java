package fast.iraqian;

import android.app.IntentService;
import android.content.Intent;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Reads the map from the FILENAME file in app-private storage on a worker thread and answers
 * LOADED with it as AUDIO_CACHE (a new empty map when there is no such file), or ERROR for a file
 * it cannot read; both name the file.
 */
public class AudioCacheLoader extends IntentService {

    public AudioCacheLoader() {
        super("AudioCacheLoader");
    }

    @Override
    protected void onHandleIntent(final Intent intent) {
        String filename = intent.getStringExtra("fast.iraqian.extra.FILENAME");
        Intent broadcast = new Intent("fast.iraqian.AudioCacheLoader.broadcast.LOADED");
        // FileNotFoundException is an IOException, so its catch must come before the general one
        // or a missing file would be reported as ERROR.
        try (FileInputStream in = openFileInput(filename)) {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            byte[] buffer = new byte[8192];
            // Read in 8192-byte chunks until read returns -1, so the whole file is gathered
            // whatever its size.
            for (int n; (n = in.read(buffer)) != -1;) bytes.write(buffer, 0, n);
            broadcast.putExtra("fast.iraqian.extra.AUDIO_CACHE", AudioCacheMap.fromBytes(bytes.toByteArray()));
        } catch (FileNotFoundException e) {
            broadcast.putExtra("fast.iraqian.extra.AUDIO_CACHE", new AudioCacheMap());
        } catch (IOException | RuntimeException e) {
            // RuntimeException covers a malformed file, such as an unknown status name in
            // fromBytes; the ERROR broadcast carries no AUDIO_CACHE extra.
            broadcast.setAction("fast.iraqian.AudioCacheLoader.broadcast.ERROR");
        }
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra("fast.iraqian.extra.FILENAME", filename);
        sendBroadcast(broadcast);
    }
}
