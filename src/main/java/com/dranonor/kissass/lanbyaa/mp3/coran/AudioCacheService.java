/*
 * Keeps an in-memory map of audio items keyed by URI, each with a status, a local file path and a
 * cached flag. It coordinates background work that downloads and deletes files, and that saves or
 * loads the whole map to a named file. Callers reach it by binding (onBind returns a
 * ServiceBinder) or by start intents handled in onStartCommand. Most store methods forward to the
 * current cache and return empty defaults when it is null. Downloads, saves and loads run in other
 * services, and their result broadcasts return to the three receivers registered in onCreate.
 * Those receivers update the package-private fields here and rebroadcast under AudioCache action
 * names. Switching to a different cache file is sequenced as save first, then load, through
 * pendingFileName.
 */
package com.dranonor.kissass.lanbyaa.mp3.coran;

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
     * Name of the file the current cache was loaded from, set by the loader receiver on success
     * and saved again in onDestroy. Empty means no file is loaded, so requestLoad loads directly
     * without saving first.
     */
    String cacheFileName = "";
    /**
     * File to load once the running save finishes, empty when nothing is queued. It is set by
     * requestLoad and consumed by the saver receiver.
     */
    String pendingFileName = "";

    /**
     * Starts as a fresh map. The loader receiver replaces it with the loaded instance, and
     * onDestroy sets it to null, which is why every forwarding method checks for null. saveCache
     * casts it to AudioCacheMap, so it must remain that type.
     */
    AudioCacheStore cache = new AudioCacheMap();
    /**
     * Stored by setListener only. The cache itself gets a ServiceCacheListener in onCreate, or a
     * LoaderCacheListener after a load.
     */
    CacheListener listener;

    private FileDownloaderReceiver downloaderReceiver;
    private AudioCacheSaverReceiver saverReceiver;
    private AudioCacheLoaderReceiver loaderReceiver;

    private final Handler mainHandler = new Handler();

    /**
     * Set when a save or load service is started, and cleared by the matching receiver on any
     * outcome or when receivers are registered or unregistered. savingFileName and loadingFileName
     * hold the name of the job in flight and are empty when idle; the receivers compare incoming
     * broadcasts against them.
     */
    boolean isSaving;
    boolean isLoading;
    String savingFileName;
    String loadingFileName;

    /**
     * Like the other store methods below, forwards to the current cache. Once onDestroy has set
     * the cache to null, getters return an empty item, an empty string, false or NONE, and setters
     * do nothing.
     */
    @Override
    public final CacheItem getItem(final String uri) {
        if (cache != null) {
            return cache.getItem(uri);
        }
        return CacheItem.empty();
    }

    public AudioCacheService() {
    }

    @Override
    public final String getCachePath() {
        if (cache != null) {
            return cache.getCachePath();
        }
        return "";
    }

    @Override
    public final void setListener(final CacheListener listener) {
        this.listener = listener;
    }

    @Override
    public final void setItemPosition(final String uri, final int position) {
        if (cache != null) {
            cache.setItemPosition(uri, position);
        }
    }

    @Override
    public final void setItemStatusPosition(final String uri, final int position, final DownloadStatus status) {
        if (cache != null) {
            cache.setItemStatusPosition(uri, position, status);
        }
    }

    @Override
    public final void setStatus(final String uri, final DownloadStatus status) {
        if (cache != null) {
            cache.setStatus(uri, status);
        }
    }

    @Override
    public final void setItemPath(final String uri, final String path) {
        if (cache != null) {
            cache.setItemPath(uri, path);
        }
    }

    @Override
    public final void setItemCached(final String uri, final boolean cached) {
        if (cache != null) {
            cache.setItemCached(uri, cached);
        }
    }

    @Override
    public final boolean containsItem(final String uri) {
        if (cache != null) {
            return cache.containsItem(uri);
        }
        return false;
    }

    @Override
    public final boolean isCached(final String uri) {
        if (cache != null) {
            return cache.isCached(uri);
        }
        return false;
    }

    @Override
    public final DownloadStatus getStatus(final String uri) {
        if (cache != null) {
            return cache.getStatus(uri);
        }
        return DownloadStatus.NONE;
    }

    @Override
    public final String getFilePath(final String uri) {
        if (cache != null) {
            return cache.getFilePath(uri);
        }
        return "";
    }

    @Override
    public final String getItemTitle(final String uri) {
        if (cache != null) {
            return cache.getItemTitle(uri);
        }
        return "";
    }

    @Override
    public final String createFilePath(final String uri) {
        if (cache != null) {
            return cache.createFilePath(uri);
        }
        return "";
    }

    /**
     * Starts downloading a file into the local cache. If the file is already
     * cached and overwriting is not requested, a broadcast is sent instead.
     *
     * @param from URI of the file to download
     * @param overwriteExisting download again even if the file is cached
     * @param autoPlay passed along with the resulting broadcasts
     * @return true if the file was already cached or the download was started
     */
    public final boolean download(final String from,
                        final boolean overwriteExisting,
                        final boolean autoPlay) {
        boolean result = false;

        if (cache == null || from == null || from.length() == 0) {
            return false;
        }

        // The cached flag alone is not enough: the recorded file must still exist on disk.
        // Otherwise the method falls through and downloads again under a freshly created path.
        if (!overwriteExisting && cache.isCached(from)) {
            String existingDestination = cache.getFilePath(from);
            File checkFile = new File(existingDestination);
            if (checkFile.exists()) {
                // Status returns to READY, and listeners get ALREADY_IN_CACHE with the existing
                // path instead of any download broadcast.
                cache.setStatus(from, DownloadStatus.READY);
                Intent intent = new Intent();
                intent.setAction("com.dranonor.kissass.lanbyaa.mp3.coran.AudioCache.broadcast.ALREADY_IN_CACHE");
                intent.addCategory(Intent.CATEGORY_DEFAULT);
                intent.putExtra("com.dranonor.kissass.lanbyaa.mp3.coran.extra.FROM_URI", from);
                intent.putExtra("com.dranonor.kissass.lanbyaa.mp3.coran.extra.TO_PATH", existingDestination);
                intent.putExtra("com.dranonor.kissass.lanbyaa.mp3.coran.extra.AUTOPLAY", autoPlay);
                sendBroadcast(intent);
                result = true;
            }
            if (result == true) {
                return result;
            }
        }

        // With no network the item is left untouched and false is returned, so the status is not
        // changed to QUEUED.
        if (!NetworkUtil.isNetworkAvailable()) {
            return false;
        }

        // QUEUED marks the item until the downloader's DOWNLOADING broadcast moves it on.
        // cancelDownload ignores items that are still in this state.
        cache.setStatus(from, DownloadStatus.QUEUED);

        // The cache directory is created before a new file path is made so that the downloader can
        // write into it. mkdirs has no effect if the directory already exists.
        File cacheDir = new File(cache.getCachePath());
        cacheDir.mkdirs();

        String newDestination = cache.createFilePath(from);

        // The new path is stored in the item first, and TO_PATH is then read back through
        // getFilePath, so the downloader writes exactly where the cache expects the file.
        cache.setItemPath(from, newDestination);

        Intent intent = new Intent(AudioCacheService.this, FileDownloader.class);
        intent.putExtra("com.dranonor.kissass.lanbyaa.mp3.coran.extra.FROM_URI", from);
        intent.putExtra("com.dranonor.kissass.lanbyaa.mp3.coran.extra.TO_PATH", cache.getFilePath(from));
        intent.putExtra("com.dranonor.kissass.lanbyaa.mp3.coran.extra.ACCEPT_HEADER", "audio/*");
        intent.putExtra("com.dranonor.kissass.lanbyaa.mp3.coran.extra.AUTOPLAY", autoPlay);
        // The downloader always gets OVERWRITE false, even when overwriteExisting is true. The
        // caller's flag only decides whether the cached-file check above is skipped.
        intent.putExtra("com.dranonor.kissass.lanbyaa.mp3.coran.extra.OVERWRITE", false);

        ArrayList<String> invalidMimeTypes = new ArrayList<>();
        invalidMimeTypes.add("text/html");

        intent.putStringArrayListExtra("com.dranonor.kissass.lanbyaa.mp3.coran.extra.UNACCEPTABLE_MIME_TYPES",
                invalidMimeTypes);

        startService(intent);

        // True means the download service was started, not that the file arrived. Completion is
        // reported later through FileDownloaderReceiver.
        result = true;

        return result;
    }

    /**
     * Sends a cancel request to the downloader only for items in DOWNLOADING. Items in QUEUED or
     * any other status are left as they are, and nothing is sent.
     */
    public final void cancelDownload(final String from) {
        if (cache == null || from == null || from.length() == 0) {
            return;
        }
        DownloadStatus itemStatus = cache.getStatus(from);
        if (itemStatus == DownloadStatus.QUEUED) {
            return;
        }
        if (itemStatus == DownloadStatus.DOWNLOADING) {
            Intent intent = new Intent("com.dranonor.kissass.lanbyaa.mp3.coran.FileDownloader.action.CANCEL", null,
                    this.getApplicationContext(),
                    FileDownloader.class);
            intent.putExtra("com.dranonor.kissass.lanbyaa.mp3.coran.extra.FROM_URI", from);
            startService(intent);
        }
    }

    /**
     * Starts the background saver with the whole cache as a parcelable extra, and records the job
     * in isSaving and savingFileName. A request for the name already being saved is dropped, so
     * repeated calls during a save start only one job. A different name starts another saver even
     * while one is running.
     */
    private void saveCache(final String fileName) {
        if (fileName == null || fileName.length() == 0) {
            return;
        } else if (cache == null) {
            return;
        }
        if (!fileName.equals(savingFileName)) {
            Intent svc = new Intent(AudioCacheService.this, AudioCacheSaver.class);
            svc.putExtra("com.dranonor.kissass.lanbyaa.mp3.coran.extra.AUDIO_CACHE", (AudioCacheMap)cache);
            svc.putExtra("com.dranonor.kissass.lanbyaa.mp3.coran.extra.FILENAME", fileName);
            isSaving = true;
            savingFileName = fileName;
            startService(svc);
        }
    }

    /**
     * Starts the background loader for fileName and records it in isLoading and loadingFileName; a
     * request for the name already loading is ignored. The cache itself is replaced only later,
     * when AudioCacheLoaderReceiver gets the LOADED broadcast for this same name. The method is
     * package-private so that the saver receiver can run the pending load.
     */
    final void loadCache(final String fileName) {
        if (fileName == null || fileName.length() == 0) {
            return;
        } else if (cache == null) {
            return;
        }
        if (!fileName.equals(loadingFileName)) {
            Intent svc = new Intent(AudioCacheService.this, AudioCacheLoader.class);
            svc.putExtra("com.dranonor.kissass.lanbyaa.mp3.coran.extra.FILENAME", fileName);
            isLoading = true;
            loadingFileName = fileName;
            startService(svc);
            // A load that starts directly satisfies any queued request for the same file.
            if (fileName.equals(pendingFileName)) {
                pendingFileName = "";
            }
        }
    }

    // If another cache file is loaded, it is saved first and the requested one is loaded afterwards.
    public final void requestLoad(final String fileName) {
        if (fileName == null || fileName.length() == 0) {
            return;
        }
        // Nothing is loaded yet, so there is nothing to save first. Example: with cacheFileName
        // a.dat and a request for b.dat, pendingFileName becomes b.dat and a save of a.dat starts;
        // the saver receiver then loads b.dat when the save ends.
        if (cacheFileName == null || cacheFileName.length() == 0) {
            loadCache(fileName);
        } else {
            if (!fileName.equals(cacheFileName)) {
                pendingFileName = fileName;
                saveCache(cacheFileName);
            } else {
                // Requesting the file that is already loaded does nothing except drop any queued
                // switch.
                pendingFileName = "";
            }
        }
    }

    /**
     * Returns true for any item marked cached, even when its stored path is empty or its file is
     * already gone. Returns false for unknown or uncached items and when the cache is null. An
     * existing file is deleted asynchronously by a FileDeleteTask, with a DeleteCallback built
     * from the service, the URI and the path. A missing file is handled at once by clearing the
     * cached flag and setting READY.
     */
    public final boolean deleteItem(final String path) {
        boolean result = false;

        if (cache == null || path == null || path.length() == 0) {
            return result;
        }

        if (cache.isCached(path)) {
            String toPath = cache.getFilePath(path);
            if (toPath != null && toPath.length() > 0) {
                File file = new File(toPath);
                if (file.exists()) {
                    FileDeleteTask deleteTask = new FileDeleteTask(
                            new DeleteCallback(this, path, toPath));
                    deleteTask.execute(toPath);
                } else {
                    cache.setItemCached(path, false);
                    cache.setStatus(path, DownloadStatus.READY);
                }
            }
            result = true;
        }

        return result;
    }

    /**
     * Each broadcast helper below sends an implicit intent in CATEGORY_DEFAULT under an AudioCache
     * action name, carrying only the extras shown. The receivers call these helpers after updating
     * state.
     */
    final void broadcastDownloaded(final String fromUri, final String toPath,
                             boolean autoPlay) {
        Intent intent = new Intent();
        intent.setAction("com.dranonor.kissass.lanbyaa.mp3.coran.AudioCache.broadcast.DOWNLOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.dranonor.kissass.lanbyaa.mp3.coran.extra.FROM_URI", fromUri);
        intent.putExtra("com.dranonor.kissass.lanbyaa.mp3.coran.extra.TO_PATH", toPath);
        intent.putExtra("com.dranonor.kissass.lanbyaa.mp3.coran.extra.AUTOPLAY", autoPlay);
        sendBroadcast(intent);
    }

    /**
     * The bare ERROR broadcast carries an empty FILE extra. broadcastErrorFile puts the
     * downloader's message in FILE instead, and broadcastErrorWithMessage sets both FILE and
     * ERROR_MESSAGE.
     */
    final void broadcastError() {
        Intent intent = new Intent();
        intent.setAction("com.dranonor.kissass.lanbyaa.mp3.coran.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.dranonor.kissass.lanbyaa.mp3.coran.extra.FILE", "");
        sendBroadcast(intent);
    }

    final void broadcastErrorFile(final String message) {
        Intent intent = new Intent();
        intent.setAction("com.dranonor.kissass.lanbyaa.mp3.coran.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.dranonor.kissass.lanbyaa.mp3.coran.extra.FILE", message);
        sendBroadcast(intent);
    }

    final void broadcastErrorWithMessage(final String file, final String message) {
        Intent intent = new Intent();
        intent.setAction("com.dranonor.kissass.lanbyaa.mp3.coran.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.dranonor.kissass.lanbyaa.mp3.coran.extra.ERROR_MESSAGE", message);
        intent.putExtra("com.dranonor.kissass.lanbyaa.mp3.coran.extra.FILE", file);
        sendBroadcast(intent);
    }

    final void broadcastDownloading(final String fromUri, final String toPath) {
        Intent intent = new Intent();
        intent.setAction("com.dranonor.kissass.lanbyaa.mp3.coran.AudioCache.broadcast.DOWNLOADING");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.dranonor.kissass.lanbyaa.mp3.coran.extra.FROM_URI", fromUri);
        intent.putExtra("com.dranonor.kissass.lanbyaa.mp3.coran.extra.TO_PATH", toPath);
        sendBroadcast(intent);
    }

    /**
     * The status is sent as its enum name, so a receiver gets a string rather than a
     * DownloadStatus.
     */
    final void broadcastStatusChange(final String path, final DownloadStatus status) {
        Intent intent = new Intent();
        intent.setAction("com.dranonor.kissass.lanbyaa.mp3.coran.AudioCache.broadcast.STATUS_CHANGE");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.dranonor.kissass.lanbyaa.mp3.coran.extra.STATUS", status.name());
        intent.putExtra("com.dranonor.kissass.lanbyaa.mp3.coran.extra.FILE", path);
        sendBroadcast(intent);
    }
    final void broadcastDeleted(final String fromUri, final String toPath) {
        Intent intent = new Intent();
        intent.setAction("com.dranonor.kissass.lanbyaa.mp3.coran.AudioCache.broadcast.DELETED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.dranonor.kissass.lanbyaa.mp3.coran.extra.FROM_URI", fromUri);
        intent.putExtra("com.dranonor.kissass.lanbyaa.mp3.coran.extra.TO_PATH", toPath);
        sendBroadcast(intent);
    }
    final void broadcastSaved(final String fileName) {
        Intent intent = new Intent();
        intent.setAction("com.dranonor.kissass.lanbyaa.mp3.coran.AudioCache.broadcast.SAVED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.dranonor.kissass.lanbyaa.mp3.coran.extra.FILENAME", fileName);
        sendBroadcast(intent);
    }
    final void broadcastLoaded(final String fileName) {
        Intent intent = new Intent();
        intent.setAction("com.dranonor.kissass.lanbyaa.mp3.coran.AudioCache.broadcast.LOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.dranonor.kissass.lanbyaa.mp3.coran.extra.FILENAME", fileName);
        sendBroadcast(intent);
    }

    final void broadcastCancelled(final String fileName) {
        Intent intent = new Intent();
        intent.setAction("com.dranonor.kissass.lanbyaa.mp3.coran.AudioCache.broadcast.CANCELLED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.dranonor.kissass.lanbyaa.mp3.coran.extra.FILENAME", fileName);
        sendBroadcast(intent);
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Each bind gets a new ServiceBinder wrapping this service.
        return new ServiceBinder(this);
    }

    @Override
    public void onCreate() {
        // start with a new cache if none is set
        if (cache == null || cache == AudioCacheMap.EMPTY_CACHE) {
            cache = new AudioCacheMap();
        }

        // The new or existing cache gets a ServiceCacheListener bound to this service. A cache
        // that a later load puts in its place gets a LoaderCacheListener instead.
        cache.setListener(new ServiceCacheListener(this));

        // handle file download events
        if (downloaderReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.dranonor.kissass.lanbyaa.mp3.coran.FileDownloader.broadcast.DOWNLOADED");
            intentFilter.addAction("com.dranonor.kissass.lanbyaa.mp3.coran.FileDownloader.broadcast.DOWNLOADING");
            intentFilter.addAction("com.dranonor.kissass.lanbyaa.mp3.coran.FileDownloader.broadcast.CANCELLED");
            intentFilter.addAction("com.dranonor.kissass.lanbyaa.mp3.coran.FileDownloader.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            downloaderReceiver = new FileDownloaderReceiver(this);
            if (downloaderReceiver != null) {
                registerAppReceiver(downloaderReceiver, intentFilter);
            }
        }

        // handle save cache events
        if (saverReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.dranonor.kissass.lanbyaa.mp3.coran.AudioCacheSaver.broadcast.SAVED");
            intentFilter.addAction("com.dranonor.kissass.lanbyaa.mp3.coran.AudioCacheSaver.broadcast.CANCELLED");
            intentFilter.addAction("com.dranonor.kissass.lanbyaa.mp3.coran.AudioCacheSaver.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            saverReceiver = new AudioCacheSaverReceiver(this);
            if (saverReceiver != null) {
                registerAppReceiver(saverReceiver, intentFilter);
                // The save and load flags are reset only when their receiver is first registered,
                // so a stale job name cannot make saveCache or loadCache skip a new request.
                isSaving = false;
                savingFileName = "";
            }
        }

        // handle load cache events
        if (loaderReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.dranonor.kissass.lanbyaa.mp3.coran.AudioCacheLoader.broadcast.LOADED");
            intentFilter.addAction("com.dranonor.kissass.lanbyaa.mp3.coran.AudioCacheLoader.broadcast.CANCELLED");
            intentFilter.addAction("com.dranonor.kissass.lanbyaa.mp3.coran.AudioCacheLoader.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            loaderReceiver = new AudioCacheLoaderReceiver(this);
            if (loaderReceiver != null) {
                registerAppReceiver(loaderReceiver, intentFilter);
                isLoading = false;
                loadingFileName = "";
            }
        }
    }

    /**
     * The exported flag exists from API 33 (TIRAMISU), and passing RECEIVER_NOT_EXPORTED keeps
     * other apps from delivering to these receivers. Earlier versions only have the two-argument
     * call.
     */
    private void registerAppReceiver(final BroadcastReceiver receiver, final IntentFilter filter) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            registerReceiver(receiver, filter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            registerReceiver(receiver, filter);
        }
    }

    @Override
    public boolean onUnbind(Intent intent) {
        // Returning true asks the system to call onRebind when clients bind again after all have
        // unbound.
        return true;
    }

    @Override
    public void onDestroy() {
        if (downloaderReceiver != null) {
            unregisterReceiver(downloaderReceiver);
            downloaderReceiver = null;
        }
        if (saverReceiver != null) {
            unregisterReceiver(saverReceiver);
            saverReceiver = null;
            // savingFileName is cleared before the final save below, so the name check in
            // saveCache cannot skip it. Because the receivers are already unregistered, the
            // outcome of that save reaches none of them here.
            isSaving = false;
            savingFileName = "";
        }
        if (loaderReceiver != null) {
            unregisterReceiver(loaderReceiver);
            loaderReceiver = null;
            isLoading = false;
            loadingFileName = "";
        }

        // Writes back the file the cache came from. Nothing happens if no file was loaded, because
        // saveCache ignores an empty name.
        saveCache(cacheFileName);

        if (cache != null) {
            cache.setListener(null);
        }

        // drop the cache
        cache = null;
    }

    /**
     * Dispatches start intents by action, and START and SET_ITEM are accepted but do nothing.
     * SAVE_CACHE and LOAD_CACHE fall back to a default file name when FILENAME is missing or
     * empty. They call saveCache or loadCache directly, bypassing the save-then-load sequencing of
     * requestLoad. START_NOT_STICKY means the system will not recreate the service just to
     * redeliver after killing it.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        final String action = intent.getAction();
        if (action.equals("com.dranonor.kissass.lanbyaa.mp3.coran.AudioCache.action.START")) {
        } else if (action.equals("com.dranonor.kissass.lanbyaa.mp3.coran.AudioCache.action.SAVE_CACHE")) {
            String fileName = intent.getStringExtra("com.dranonor.kissass.lanbyaa.mp3.coran.extra.FILENAME");
            if (fileName == null || fileName.length() == 0) {
                fileName = "com.dranonor.kissass.lanbyaa.mp3.coran_cache.dat";
            }
            saveCache(fileName);
        } else if (action.equals("com.dranonor.kissass.lanbyaa.mp3.coran.AudioCache.action.LOAD_CACHE")) {
            String fileName = intent.getStringExtra("com.dranonor.kissass.lanbyaa.mp3.coran.extra.FILENAME");
            if (fileName == null || fileName.length() == 0) {
                fileName = "com.dranonor.kissass.lanbyaa.mp3.coran_cache.dat";
            }
            loadCache(fileName);
        } else if (action.equals("com.dranonor.kissass.lanbyaa.mp3.coran.AudioCache.action.SET_ITEM")) {
        } else if (action.equals("com.dranonor.kissass.lanbyaa.mp3.coran.AudioCache.action.DOWNLOAD")) {
            // OVERWRITE and AUTOPLAY default to false when the extras are absent, and the boolean
            // result of download is discarded.
            download(intent.getStringExtra("com.dranonor.kissass.lanbyaa.mp3.coran.extra.FROM_URI"),
                    intent.getBooleanExtra("com.dranonor.kissass.lanbyaa.mp3.coran.extra.OVERWRITE", false),
                    intent.getBooleanExtra("com.dranonor.kissass.lanbyaa.mp3.coran.extra.AUTOPLAY", false));
        } else if (action.equals("com.dranonor.kissass.lanbyaa.mp3.coran.AudioCache.action.DELETE")) {
            // The item to delete is identified by its URI from FROM_URI, the same key the cache
            // uses.
            String path = intent.getStringExtra("com.dranonor.kissass.lanbyaa.mp3.coran.extra.FROM_URI");
            deleteItem(path);
        }

        return START_NOT_STICKY;
    }
}
