/*
 * Android service that holds the audio download cache, a map from source URI to local path, status
 * and download flag kept in the cache field. Downloads, cache saves and cache loads are handed by
 * intent to the FileDownloader, AudioCacheSaver and AudioCacheLoader services. Their result
 * broadcasts come back through three receivers registered in onCreate, which update the
 * package-visible fields and re-broadcast the outcome under AudioCache action names. Requests
 * arrive through onStartCommand actions or directly from clients bound through AudioCacheBinder.
 * Switching cache files is serialized: requestLoad saves the loaded file first, and the saver
 * receiver loads pendingFileName once that save ends.
 */
package fast.iraqian;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;

import java.io.File;
import java.util.ArrayList;

public class AudioCacheService extends Service implements AudioCacheStore {
    /**
     * This field is package-visible because the receivers read it, and a completed load replaces
     * it with a new map. It is null after onDestroy, which the AudioCacheStore methods below guard
     * against.
     */
    AudioCacheStore cache;
    private final Handler handler = new Handler();
    private FileDownloaderReceiver downloaderReceiver;
    private AudioCacheSaverReceiver saverReceiver;
    private AudioCacheLoaderReceiver loaderReceiver;
    /**
     * Holds the file a save is running for, or is empty. saveCache uses it to skip a second save
     * of the same file, and the saver receiver accepts only results that match it.
     */
    String savingFileName;
    /**
     * Holds the file requested through requestLoad that must wait until the current cache has been
     * saved. An empty value means nothing is waiting.
     */
    String pendingFileName = "";
    /**
     * Holds the file whose contents are now in cache, as set by the loader receiver. When it is
     * empty, requestLoad loads directly and onDestroy saves nothing.
     */
    String loadedFileName = "";
    /**
     * Plays the same role as savingFileName, for loads.
     */
    String loadingFileName;
    /**
     * Set through setListener. It is only stored here and is not passed on to the cache map.
     */
    CacheListener listener;
    boolean saving;
    boolean loading;

    /**
     * A map exists from construction, so the AudioCacheStore methods work before onCreate.
     * onCreate still replaces it if it is null or AudioCacheMap.DEFAULT_CACHE.
     */
    public AudioCacheService() {
        cache = new AudioCacheMap();
    }

    /**
     * From Android 13 (TIRAMISU) an export flag can be passed, and RECEIVER_NOT_EXPORTED keeps
     * broadcasts from other apps out of these receivers. Older versions have no such flag and use
     * the two-argument form.
     */
    private void registerAppReceiver(BroadcastReceiver receiver, IntentFilter filter)
    {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            this.registerReceiver(receiver, filter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            this.registerReceiver(receiver, filter);
        }
    }

    /**
     * Each broadcast helper builds an implicit intent with CATEGORY_DEFAULT and sends it with
     * sendBroadcast to any matching receiver. Listeners tell them apart by action and by the
     * FROM_URI, TO_PATH, FILENAME or FILE extras.
     */
    final void broadcastDeleted(String fromUri, String toPath)
    {
        Intent broadcast = new Intent();
        broadcast.setAction("fast.iraqian.AudioCache.broadcast.DELETED");
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra("fast.iraqian.extra.FROM_URI", fromUri);
        broadcast.putExtra("fast.iraqian.extra.TO_PATH", toPath);
        this.sendBroadcast(broadcast);
    }

    final void broadcastDownloading(String fromUri, String toPath)
    {
        Intent broadcast = new Intent();
        broadcast.setAction("fast.iraqian.AudioCache.broadcast.DOWNLOADING");
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra("fast.iraqian.extra.FROM_URI", fromUri);
        broadcast.putExtra("fast.iraqian.extra.TO_PATH", toPath);
        sendBroadcast(broadcast);
    }

    final void broadcastDownloaded(String fromUri, String toPath, boolean autoplay)
    {
        Intent broadcast = new Intent();
        broadcast.setAction("fast.iraqian.AudioCache.broadcast.DOWNLOADED");
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra("fast.iraqian.extra.FROM_URI", fromUri);
        broadcast.putExtra("fast.iraqian.extra.TO_PATH", toPath);
        broadcast.putExtra("fast.iraqian.extra.AUTOPLAY", autoplay);
        sendBroadcast(broadcast);
    }

    final void broadcastCancelled(String filename)
    {
        Intent broadcast = new Intent();
        broadcast.setAction("fast.iraqian.AudioCache.broadcast.CANCELLED");
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra("fast.iraqian.extra.FILENAME", filename);
        sendBroadcast(broadcast);
    }

    final void broadcastSaved(String filename)
    {
        Intent broadcast = new Intent();
        broadcast.setAction("fast.iraqian.AudioCache.broadcast.SAVED");
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra("fast.iraqian.extra.FILENAME", filename);
        sendBroadcast(broadcast);
    }

    final void broadcastLoaded(String filename)
    {
        Intent broadcast = new Intent();
        broadcast.setAction("fast.iraqian.AudioCache.broadcast.LOADED");
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra("fast.iraqian.extra.FILENAME", filename);
        sendBroadcast(broadcast);
    }

    final void broadcastAlreadyInCache(String uri, String path, boolean autoplay)
    {
        Intent broadcast = new Intent();
        broadcast.setAction("fast.iraqian.AudioCache.broadcast.ALREADY_IN_CACHE");
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra("fast.iraqian.extra.FROM_URI", uri);
        broadcast.putExtra("fast.iraqian.extra.TO_PATH", path);
        broadcast.putExtra("fast.iraqian.extra.AUTOPLAY", autoplay);
        sendBroadcast(broadcast);
    }

    /**
     * The status is sent as the enum constant's name, which CacheState.valueOf can turn back into
     * the constant.
     */
    final void broadcastStatusChange(String uri, CacheState status)
    {
        Intent broadcast = new Intent();
        broadcast.setAction("fast.iraqian.AudioCache.broadcast.STATUS_CHANGE");
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra("fast.iraqian.extra.STATUS", status.name());
        broadcast.putExtra("fast.iraqian.extra.FILE", uri);
        sendBroadcast(broadcast);
    }

    /**
     * Shares the ERROR action with the next two helpers. This one carries an empty FILE extra and
     * no message.
     */
    final void broadcastError()
    {
        Intent broadcast = new Intent();
        broadcast.setAction("fast.iraqian.AudioCache.broadcast.ERROR");
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra("fast.iraqian.extra.FILE", "");
        sendBroadcast(broadcast);
    }

    final void broadcastErrorMessage(String file, String message)
    {
        Intent broadcast = new Intent();
        broadcast.setAction("fast.iraqian.AudioCache.broadcast.ERROR");
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra("fast.iraqian.extra.ERROR_MESSAGE", message);
        broadcast.putExtra("fast.iraqian.extra.FILE", file);
        sendBroadcast(broadcast);
    }

    final void broadcastFileError(String file)
    {
        Intent broadcast = new Intent();
        broadcast.setAction("fast.iraqian.AudioCache.broadcast.ERROR");
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra("fast.iraqian.extra.FILE", file);
        sendBroadcast(broadcast);
    }

    /**
     * Returns true when the file is already present or a download was started. It returns false
     * when the URI is null or empty, the cache is gone, or no network is available, and in the
     * no-network case no status changes. Example: with overwrite false and the URI cached with its
     * file still on disk, the status becomes READY, ALREADY_IN_CACHE is sent and the method
     * returns true without using the network.
     */
    public final boolean download(final String fromUri, final boolean overwrite, final boolean autoplay)
    {
        boolean flag = false;
        if (cache != null && fromUri != null && fromUri.length() > 0) {
            // A cached entry whose file has vanished from disk falls through and is downloaded
            // again.
            if (!overwrite && cache.isCached(fromUri)) {
                String path = cache.getPath(fromUri);
                if (new File(path).exists()) {
                    cache.setStatus(fromUri, CacheState.READY);
                    broadcastAlreadyInCache(fromUri, path, autoplay);
                    return true;
                }
            }
            if (NetworkUtils.isAvailable()) {
                // QUEUED is set before the downloader starts. FileDownloaderReceiver later moves
                // the entry to DOWNLOADING, DOWNLOADED, CANCELLED or ERROR.
                cache.setStatus(fromUri, CacheState.QUEUED);
                //ensure that cache directory exists:
                String dir = cache.getCacheDirPath();
                File cacheDir = new File(dir);
                // The result of mkdirs is ignored. It returns false both when the directory
                // already exists and when creation fails.
                cacheDir.mkdirs();
                // A fresh path is generated and stored even if an older path was recorded, and the
                // downloader is given that new path.
                final String path = cache.generatePath(fromUri);
                cache.setPath(fromUri, path);
                Intent intent;
                intent = new Intent(this, FileDownloader.class);
                intent.putExtra("fast.iraqian.extra.FROM_URI", fromUri);
                intent.putExtra("fast.iraqian.extra.TO_PATH", cache.getPath(fromUri));
                intent.putExtra("fast.iraqian.extra.ACCEPT_HEADER", "audio/*");
                intent.putExtra("fast.iraqian.extra.AUTOPLAY", autoplay);
                // The downloader always receives OVERWRITE as false. The overwrite argument only
                // decides whether the cache check above is skipped.
                intent.putExtra("fast.iraqian.extra.OVERWRITE", false);
                ArrayList<String> mimeTypes = new ArrayList<>();
                mimeTypes.add("text/html");
                intent.putStringArrayListExtra("fast.iraqian.extra.UNACCEPTABLE_MIME_TYPES", mimeTypes);

                startService(intent);
                flag = true;
            }
        }
        return flag;
    }
    /**
     * AudioCacheStore implementation:
     */
    @Override public final CacheItem getItem(String uri) { return (this.cache != null) ? cache.getItem(uri) : CacheItem.empty(); }
    /**
     * These AudioCacheStore methods forward to the cache map. Once cache is null they fall back to
     * an empty item, false, NONE, an empty string or doing nothing.
     */
    @Override public final boolean isCached(String uri) { return (this.cache != null) ? cache.isCached(uri) : false; }
    @Override public final boolean isTracked(String uri) { return (this.cache != null) ? cache.isTracked(uri) : false; }
    @Override public final CacheState getStatus(String uri) { return (this.cache != null) ? this.cache.getStatus(uri) : CacheState.NONE; }
    @Override public final void setStatus(String uri, CacheState status) { if (this.cache != null) this.cache.setStatus(uri, status);}
    @Override public final void setProgressStatus(String uri, int progress, CacheState status) { if (this.cache != null) this.cache.setProgressStatus(uri,progress, status); }
    @Override public final void setProgress(String uri, int progress) { if (this.cache != null) this.cache.setProgress(uri, progress); }
    @Override public final void setPath(String uri, String path) { if (this.cache != null) this.cache.setPath(uri,path); }
    @Override public final String getPath(String uri) { return (this.cache != null) ? this.cache.getPath(uri) : ""; }
    @Override public final String getFileName(String uri) { return (this.cache != null) ? this.cache.getFileName(uri) : ""; }
    @Override public final String getCacheDirPath() { return (this.cache != null) ? this.cache.getCacheDirPath() : ""; }
    /**
     * Unlike the other methods, this one does not forward to the map. The map keeps the
     * CacheEventListener set in onCreate or by the loader receiver.
     */
    @Override public final void setListener(CacheListener listener) { this.listener = listener; }
    @Override public final void setDownloadFlag(String uri, boolean flag) { if (this.cache != null) this.cache.setDownloadFlag(uri, flag); }
    @Override public final String generatePath(String uri) { return (this.cache != null) ? this.cache.generatePath(uri) : ""; }

    /**
     * Requires NetworkUtils.isAvailable() and a cached URI. It returns true as soon as these hold,
     * before any deletion has happened, and false otherwise. A cached entry with an empty path
     * also returns true and changes nothing.
     */
    public final boolean deleteItem(final String uri)
    {
        boolean flag = false;
        if (this.cache != null && uri != null && uri.length() > 0 && NetworkUtils.isAvailable() &&
                this.cache.isCached(uri)) {
            flag = true;
            String path = this.cache.getPath(uri);
            if (path != null && path.length() > 0) {
                File downloadedFile = new File(path);
                if (downloadedFile.exists()) {
                    // An existing file is removed asynchronously by FileDeleteTask, and
                    // FileDeleteCallback receives the service, the URI and the path.
                    new FileDeleteTask(new FileDeleteCallback(this, uri, path)).execute(path);
                } else {
                    // A missing file only needs its entry reset: the download flag is turned off
                    // and the status set to READY.
                    cache.setDownloadFlag(uri, false);
                    this.cache.setStatus(uri, CacheState.READY);
                }
            }
        }
        return flag;
    }

    /**
     * Only a DOWNLOADING entry is cancelled, by sending the CANCEL action to FileDownloader.
     * QUEUED and every other state are left alone. A CANCELLED result broadcast is handled by
     * FileDownloaderReceiver, which sets the status to CANCELLED.
     */
    public final void cancelDownload(String uri) {
        if (this.cache != null && uri != null && uri.length() > 0) {
            CacheState existingStatus = this.cache.getStatus(uri);
            if (existingStatus != CacheState.QUEUED) {
                if (existingStatus == CacheState.DOWNLOADING) {
                    Intent intent = new Intent("fast.iraqian.FileDownloader.action.CANCEL", null, this.getApplicationContext(), FileDownloader.class);
                    intent.putExtra("fast.iraqian.extra.FROM_URI", uri);
                    startService(intent);
                }
            }
        }
    }

    /**
     * Starts AudioCacheSaver with the whole map as a parcelable extra, and the cast requires cache
     * to be an AudioCacheMap. A request for the file already being saved is dropped. saving and
     * savingFileName stay set until AudioCacheSaverReceiver sees SAVED, CANCELLED or ERROR for
     * that file.
     */
    private void saveCache(String filename)
    {
        if (filename != null && filename.length() > 0 && this.cache != null &&
                (!filename.equals(savingFileName))) {
                Intent request = new Intent(this, AudioCacheSaver.class);
                request.putExtra("fast.iraqian.extra.AUDIO_CACHE", (AudioCacheMap) this.cache);
                request.putExtra("fast.iraqian.extra.FILENAME", filename);
                saving = true;
                savingFileName = filename;
                startService(request);
        }
    }

    /**
     * Starts AudioCacheLoader for the file unless that same file is already loading. The map is
     * not replaced here but when AudioCacheLoaderReceiver gets LOADED. The method is
     * package-visible so the saver receiver can load the pending file.
     */
    final void loadCache(String filename)
    {
        if (filename != null && filename.length() > 0 && this.cache != null &&
                (!filename.equals(loadingFileName))) {
                Intent request = new Intent(this, AudioCacheLoader.class);
                request.putExtra("fast.iraqian.extra.FILENAME", filename);
                loading = true;
                loadingFileName = filename;
                startService(request);
                // A load for the pending file is now under way, so nothing is left waiting.
                if (filename.equals(pendingFileName)) pendingFileName = "";
         }
    }

    /**
     * Handles three cases. If nothing is loaded yet, the file is loaded at once. If a different
     * file is loaded, the new file is recorded as pending and the current one is saved first. If
     * the same file is already loaded, any pending request is simply dropped. Example: with a.dat
     * loaded, requestLoad(b.dat) sets pendingFileName to b.dat and saves a.dat, and b.dat is
     * loaded when the save result arrives.
     */
    public final void requestLoad(String filename) {
        if (filename != null && filename.length() > 0)
        {
            if (loadedFileName != null && loadedFileName.length() != 0)
            {
                if (!filename.equals(loadedFileName))
                {
                    // save the current cache first; the pending file is loaded once saving ends
                    pendingFileName = filename;
                    saveCache(loadedFileName);
                }
                else
                {
                    pendingFileName = "";
                }
            }
            else
            {
                loadCache(filename);
            }
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Each bind returns a new AudioCacheBinder wrapping this service.
        return new AudioCacheBinder(this);
    }

    @Override
    public boolean onUnbind(Intent intent) {
        // Returning true makes the system call onRebind when clients bind again after all of them
        // have unbound.
        return true;
    }

    @Override
    public void onCreate() {
        // A null map or the shared DEFAULT_CACHE instance is replaced, so this service works on a
        // map of its own.
        if (this.cache == null || this.cache == AudioCacheMap.DEFAULT_CACHE) {
            this.cache = new AudioCacheMap();
        }
        // The listener is attached here, and the loader receiver attaches a new one whenever it
        // swaps in a loaded map.
        this.cache.setListener(new CacheEventListener(this));
        // NetworkUtils gets the application context here, before any download or deleteItem call
        // reaches NetworkUtils.isAvailable().
        NetworkUtils.context = getApplicationContext();

        // Each receiver is registered only if it is not already present. onDestroy nulls each one
        // after unregistering it.
        if (this.downloaderReceiver == null) {
            // FileDownloaderReceiver turns these four downloader results into cache status
            // changes.
            IntentFilter filter = new IntentFilter("fast.iraqian.FileDownloader.broadcast.DOWNLOADED");
            filter.addAction("fast.iraqian.FileDownloader.broadcast.DOWNLOADING");
            filter.addAction("fast.iraqian.FileDownloader.broadcast.CANCELLED");
            filter.addAction("fast.iraqian.FileDownloader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            this.downloaderReceiver = new FileDownloaderReceiver(this);
            if (this.downloaderReceiver != null) {
                registerAppReceiver(this.downloaderReceiver, filter);

            }
        }

        if (this.saverReceiver == null) {
            IntentFilter filter = new IntentFilter("fast.iraqian.AudioCacheSaver.broadcast.SAVED");
            filter.addAction("fast.iraqian.AudioCacheSaver.broadcast.CANCELLED");
            filter.addAction("fast.iraqian.AudioCacheSaver.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            this.saverReceiver = new AudioCacheSaverReceiver(this);
            if (this.saverReceiver != null) {
                registerAppReceiver(this.saverReceiver, filter);
                // A freshly registered saver receiver has no save to track, so the saving state
                // starts cleared.
                saving = false;
                savingFileName = "";
            }
        }

        if (this.loaderReceiver == null) {
            IntentFilter filter = new IntentFilter("fast.iraqian.AudioCacheLoader.broadcast.LOADED");
            filter.addAction("fast.iraqian.AudioCacheLoader.broadcast.CANCELLED");
            filter.addAction("fast.iraqian.AudioCacheLoader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            this.loaderReceiver = new AudioCacheLoaderReceiver(this);
            if (this.loaderReceiver != null) {
                registerAppReceiver(this.loaderReceiver, filter);
                loading = false;
                loadingFileName = "";
            }
        }
    }

    @Override
    public void onDestroy() {
        // The receivers are unregistered before the final save, so this instance no longer handles
        // that save's result broadcast.
        if (this.downloaderReceiver != null) {
            this.unregisterReceiver(this.downloaderReceiver);
            this.downloaderReceiver = null;
        }

        if (this.saverReceiver != null) {
            this.unregisterReceiver(this.saverReceiver);
            this.saverReceiver = null;
            saving = false;
            // savingFileName is cleared here, so saveCache below does not skip the loaded file as
            // already being saved.
            savingFileName = "";
        }

        if (this.loaderReceiver != null) {
            this.unregisterReceiver(this.loaderReceiver);
            this.loaderReceiver = null;
            loading = false;
            loadingFileName = "";
        }


        // Persists the currently loaded file. When nothing is loaded, loadedFileName is empty and
        // saveCache does nothing.
        saveCache(loadedFileName);

        if (cache != null)
        {
            this.cache.setListener(null);
        }
        // From here on, the AudioCacheStore methods return their defaults.
        cache = null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // START_NOT_STICKY, returned below, keeps the system from restarting the service with a null
        // intent after killing it.
        // The action must not be null; an intent without an action throws here.
        String action = intent.getAction();
        // START has no work of its own, so starting the service is its only effect.
        if (action.equals("fast.iraqian.AudioCache.action.START")) {
        } else if (action.equals("fast.iraqian.AudioCache.action.SAVE_CACHE")) {
            String filename = intent.getStringExtra("fast.iraqian.extra.FILENAME");
            if (filename == null || filename.length() == 0)
                filename = "fast.iraqian_cache.dat";
            // SAVE_CACHE saves under the given name and leaves loadedFileName unchanged.
            saveCache(filename);
        } else if (action.equals("fast.iraqian.AudioCache.action.LOAD_CACHE")) {

            String filename = intent.getStringExtra("fast.iraqian.extra.FILENAME");
            if (filename == null || filename.length() == 0)
                filename = "fast.iraqian_cache.dat";

            // LOAD_CACHE calls loadCache directly rather than requestLoad, so the current cache is
            // not saved first.
            loadCache(filename);
        }
        else if (action.equals("fast.iraqian.AudioCache.action.SET_ITEM"))
        {
        }
        else if (action.equals("fast.iraqian.AudioCache.action.DOWNLOAD"))
        {
            String from = intent.getStringExtra("fast.iraqian.extra.FROM_URI");
            boolean overwrite = intent.getBooleanExtra("fast.iraqian.extra.OVERWRITE", false);
            boolean autoplay = intent.getBooleanExtra("fast.iraqian.extra.AUTOPLAY", false);
            // Missing boolean extras default to false. A null FROM_URI makes download return false
            // with no effect.
            download(from, overwrite, autoplay);
        }
        else if (action.equals("fast.iraqian.AudioCache.action.DELETE"))
        {
            String from = intent.getStringExtra("fast.iraqian.extra.FROM_URI");
            deleteItem(from);
        }

        // Actions that match none of the branches are ignored.
        return START_NOT_STICKY;
    }
}
