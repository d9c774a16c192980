package fast.iraqian;

import android.app.IntentService;
import android.content.ContentValues;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;

/**
 * Sets a track as the default ringtone, notification sound or alarm: copies it (a bundled asset
 * from the playlist folder, a file, or a remote file from its URL) to the public external folder
 * of that kind, adds it to the media store with the kind's flag and makes it the default.
 * Broadcasts RINGTONE_SET, or ERROR when any step fails. The screens have already refused live
 * streams, missing storage and phoneless ringtones.
 */
public class SetRingtoneService extends IntentService {

    public static final String AUDIO_ITEM = "fast.iraqian.SetRingtoneService.AUDIO_ITEM";
    public static final String AUDIO_FOLDER = "fast.iraqian.SetRingtoneService.AUDIO_FOLDER";
    public static final String RINGTONE_TYPE = "fast.iraqian.SetRingtoneService.RINGTONE_TYPE";
    public static final String RINGTONE_SET = "fast.iraqian.SetRingtoneService.RINGTONE_SET";
    public static final String ERROR = "fast.iraqian.SetRingtoneService.ERROR";

    public SetRingtoneService() {
        super("SetRingtoneService");
    }

    @Override
    protected void onHandleIntent(final Intent intent) {
        final AudioItem item = intent.getParcelableExtra(AUDIO_ITEM);
        final String folder = intent.getStringExtra(AUDIO_FOLDER);
        // A missing type falls back to ringtone. The type picks both the folder and the media
        // store flag.
        final int type = intent.getIntExtra(RINGTONE_TYPE, RingtoneManager.TYPE_RINGTONE);
        final String name = new File(item.getUri()).getName();
        // Any type other than alarm or notification goes to the ringtones folder.
        final String dirName = type == RingtoneManager.TYPE_ALARM ? Environment.DIRECTORY_ALARMS
                : type == RingtoneManager.TYPE_NOTIFICATION ? Environment.DIRECTORY_NOTIFICATIONS
                        : Environment.DIRECTORY_RINGTONES;
        // Stays ERROR unless every step below completes.
        String result = ERROR;
        try {
            // An asset is looked up under the playlist folder when one is given. A URI containing
            // "://" is fetched by URL; anything else is opened as a local path.
            final InputStream in = item.isAsset() ? getAssets().open(folder != null && folder.length() > 0
                    ? folder + "/" + item.getUri() : item.getUri()) : item.getUri().contains("://")
                    ? new URL(item.getUri()).openStream() : new FileInputStream(item.getUri());
            try {
                final ContentValues values = new ContentValues();
                values.put(MediaStore.MediaColumns.TITLE, item.getTitle());
                // Exactly one of the three flags is true, but only for the three known types.
                values.put(MediaStore.Audio.AudioColumns.IS_RINGTONE, type == RingtoneManager.TYPE_RINGTONE);
                values.put(MediaStore.Audio.AudioColumns.IS_NOTIFICATION, type == RingtoneManager.TYPE_NOTIFICATION);
                values.put(MediaStore.Audio.AudioColumns.IS_ALARM, type == RingtoneManager.TYPE_ALARM);
                values.put(MediaStore.Audio.AudioColumns.IS_MUSIC, false);
                final Uri uri;
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                    // Since Android 10 the media store owns the shared folders: the copy is written through it.
                    values.put(MediaStore.MediaColumns.DISPLAY_NAME, name);
                    values.put(MediaStore.MediaColumns.RELATIVE_PATH, dirName);
                    // The row is inserted before its data is written through it.
                    uri = getContentResolver().insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, values);
                    copy(in, getContentResolver().openOutputStream(uri));
                } else {
                    final File dir = Environment.getExternalStoragePublicDirectory(dirName);
                    // The result is ignored: if the folder can't be made, opening the file below
                    // throws instead.
                    dir.mkdirs();
                    final File file = new File(dir, name);
                    copy(in, new FileOutputStream(file));
                    // Before Q the row points at the file by path, so the copy must be complete
                    // before the insert.
                    values.put(MediaStore.MediaColumns.DATA, file.getAbsolutePath());
                    uri = getContentResolver().insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, values);
                }
                // Reached only when the copy and the insert threw nothing.
                RingtoneManager.setActualDefaultRingtoneUri(this, type, uri);
                result = RINGTONE_SET;
            } finally {
                // Closes the source even when a later step throws; copy closes the output itself.
                in.close();
            }
        } catch (final Exception e) {
            // Any failure, such as a bad URL or a missing asset, leaves result at ERROR.
            e.printStackTrace();
        }
        // Sent exactly once per request, whether it succeeded or failed.
        sendBroadcast(new Intent(result));
    }

    /** Copies in to out and closes out. */
    static void copy(final InputStream in, final OutputStream out) throws IOException {
        try {
            final byte[] buffer = new byte[8192];
            // read returns -1 only at the end of the stream.
            for (int n; (n = in.read(buffer)) != -1;) {
                out.write(buffer, 0, n);
            }
        } finally {
            // The output is closed even if reading or writing throws; in is left to the caller.
            out.close();
        }
    }
}
