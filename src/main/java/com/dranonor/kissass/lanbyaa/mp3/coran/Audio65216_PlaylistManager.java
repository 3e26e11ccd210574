/*
 * Runs playlist loading, expanding and saving as background jobs, each started by an intent whose
 * action picks the job. Intents are handled one at a time on the service's worker thread. A cancel
 * intent is also caught on the main thread in onStartCommand, which sets a flag and cancels the
 * active store or expander. The jobs share the in-process static current playlist: load sets it,
 * expand reads and replaces it, and save writes it out. Each step records a status in memory and
 * in shared preferences and reports its result by broadcast, so other components can read the
 * status or listen for the outcome.
 */
package com.dranonor.kissass.lanbyaa.mp3.coran;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.text.format.DateUtils;

import java.io.BufferedOutputStream;
import java.io.DataOutputStream;
import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio65216_PlaylistManager extends IntentService {

    /**
     * Shared by every instance in the process and by callers through the static accessors. It is
     * null until a load or setCurrentPlaylist gives it a value, and an expand run while it is null
     * fails.
     */
    private static Playlist currentPlaylist = null;

    /**
     * Volatile because onStartCommand writes these on the main thread while onHandleIntent reads
     * them on the worker thread. The cancel flag is never reset, so once it is set, every later
     * load or expand handled by this service instance ends as cancelled.
     */
    private volatile boolean cancelRequested = false;
    private volatile PlaylistStore store = null;
    private volatile PlaylistExpander expander = null;
    /**
     * Mirror of the last status written by setStatus; broadcastError and the not-loaded broadcast
     * read it, and onDestroy uses it to leave a save alone.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    public Audio65216_PlaylistManager() {
        super("Audio65216_PlaylistManager");
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    /**
     * Returns the playlist only when the store finishes without cancel or error and the data is
     * young enough. Otherwise it returns null and records why as STALE, NOT_FOUND or
     * ERROR_LOADING. After a cancel or a store error, the status stays as the caller set it.
     */
    private Playlist loadPlaylist(String fileName, long maxAgeMillis) {
        Playlist playlist = null;
        this.store = new PlaylistStore();
        if (this.store != null) {
            try {
                // The clock is read before loading, so the time spent reading the file does not
                // count toward the measured age.
                long currentTimeMillis = System.currentTimeMillis();
                this.store.load(this, fileName);
                if (!(this.store.isCancelled() || this.store.state == TaskState.ERROR)) {
                    long age = currentTimeMillis - this.store.timestamp;
                    // A maximum age of zero or below turns the check off. With the default of
                    // 86,400,000 ms, data stamped 3,600,000 ms ago is fresh and data stamped two
                    // days ago is stale. A stamp in the future gives a negative age, which is also
                    // stale.
                    if (maxAgeMillis <= 0 || (age >= 0 && age <= maxAgeMillis)) {
                        playlist = new Playlist(this.store, this);

                        setStatus(PlaylistStatus.FRESH);
                    } else {
                        setStatus(PlaylistStatus.STALE);
                    }
                }
            } catch (FileNotFoundException e) {

                // FileNotFoundException is an IOException, so it must be caught first to report a
                // missing file apart from other read failures.
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();

                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return playlist;
    }

    /**
     * Reads the status persisted by setStatus, so it works from any component with a context even
     * when no service instance exists. A missing key gives UNKNOWN; otherwise the stored name is
     * mapped back with valueOf.
     */
    static PlaylistStatus loadStatus(ContextWrapper contextWrapper) {
        SharedPreferences sharedPreferences = contextWrapper.getSharedPreferences("com.dranonor.kissass.lanbyaa.mp3.coran.Audio65216.PlaylistManager", Context.MODE_PRIVATE);
        return (sharedPreferences == null || !sharedPreferences.contains("STATUS")) ? PlaylistStatus.UNKNOWN : PlaylistStatus.valueOf(sharedPreferences.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
    }

    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    /**
     * Writes the playlist to an app-private file, moving the status through SAVING to SAVED or
     * ERROR_SAVING. A null playlist, or a null or empty name, fails at once with an error
     * broadcast and no file is opened. The store state goes from RUNNING to DONE or ERROR.
     */
    private void savePlaylist(Playlist playlist, String fileName) {
        if (playlist == null || fileName == null || "".equals(fileName)) {
            setStatus(PlaylistStatus.ERROR_SAVING);

            broadcastError(fileName, null);
            return;
        }

        setStatus(PlaylistStatus.SAVING);
        this.store = new PlaylistStore(playlist);
        if (this.store != null) {
            try {
                this.store.state = TaskState.RUNNING;
                DataOutputStream dataOutputStream = null;
                try {
                    // MODE_PRIVATE replaces any existing file of that name.
                    dataOutputStream = new DataOutputStream(new BufferedOutputStream(openFileOutput(fileName, MODE_PRIVATE)));
                    this.store.write(dataOutputStream);
                    this.store.state = TaskState.DONE;
                } catch (IOException e) {
                    this.store.state = TaskState.ERROR;

                    // The exception is rethrown after marking the store so the outer catch sets
                    // ERROR_SAVING and broadcasts it. An IOException from flush or close in the
                    // finally block reaches the same catch; close runs even when flush fails.
                    throw e;
                } finally {
                    if (dataOutputStream != null) {
                        try {
                            dataOutputStream.flush();
                        } finally {
                            dataOutputStream.close();
                        }
                    }
                }
                // Reached only after the write, flush and close all succeed; the PLAYLIST_SAVED
                // broadcast carries the file name.
                setStatus(PlaylistStatus.SAVED);

                Intent intent = new Intent();
                intent.setAction("com.dranonor.kissass.lanbyaa.mp3.coran.Audio65216.PlaylistManager.broadcast.PLAYLIST_SAVED");
                intent.addCategory(Intent.CATEGORY_DEFAULT);
                intent.putExtra("com.dranonor.kissass.lanbyaa.mp3.coran.PlaylistManager.extra.FILENAME", fileName);
                sendBroadcast(intent);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_SAVING);

                broadcastError(fileName, null);
            }
        }
    }

    /**
     * Updates the in-memory field first, so broadcasts sent right after see the new value. It then
     * persists the name with commit, which blocks the worker thread until the write finishes.
     */
    private void setStatus(PlaylistStatus playlistStatus) {
        this.status = playlistStatus;
        SharedPreferences sharedPreferences = getSharedPreferences("com.dranonor.kissass.lanbyaa.mp3.coran.Audio65216.PlaylistManager", Context.MODE_PRIVATE);
        if (sharedPreferences != null) {
            SharedPreferences.Editor editor = sharedPreferences.edit();
            if (editor != null) {
                editor.putString("STATUS", playlistStatus.name());
                editor.commit();
            }
        }
    }

    /**
     * Sends the ERROR broadcast with the current status, which tells receivers which step failed
     * or was cancelled. The file name and playlist id extras are added only when not null, so
     * receivers must allow them to be absent.
     */
    private void broadcastError(String fileName, String playlistId) {
        Intent intent = new Intent();
        intent.setAction("com.dranonor.kissass.lanbyaa.mp3.coran.Audio65216.PlaylistManager.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.dranonor.kissass.lanbyaa.mp3.coran.PlaylistManager.extra.STATUS", this.status.name());
        if (fileName != null) {
            intent.putExtra("com.dranonor.kissass.lanbyaa.mp3.coran.PlaylistManager.extra.FILENAME", fileName);
        }
        if (playlistId != null) {
            intent.putExtra("com.dranonor.kissass.lanbyaa.mp3.coran.PlaylistManager.extra.PLAYLIST_ID", playlistId);
        }
        sendBroadcast(intent);
    }

    /**
     * These helpers go by the persisted status, so they report what the last job recorded rather
     * than checking a running service.
     */
    static boolean isExpanding(ContextWrapper contextWrapper) {
        return loadStatus(contextWrapper) == PlaylistStatus.EXPANDING;
    }

    static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus loadStatus = loadStatus(contextWrapper);
        return loadStatus == PlaylistStatus.LOADING || loadStatus == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus loadStatus = loadStatus(contextWrapper);
        return loadStatus == PlaylistStatus.SAVING || loadStatus == PlaylistStatus.EXPANDING;
    }

    @Override
    public void onCreate() {
        super.onCreate();
    }

    @Override
    public void onDestroy() {
        // While saving, the store is not marked cancelled; in any other status, a store that is
        // still pending or running is marked CANCELLED.
        if (this.status != PlaylistStatus.SAVING) {
            if (this.store != null) {
                if (this.store.state == TaskState.PENDING || this.store.state == TaskState.RUNNING) {
                    this.store.state = TaskState.CANCELLED;
                }
            }
        }

        // A pending or running expansion is cancelled whatever the status.
        if (this.expander != null) {
            if (this.expander.isPending() || this.expander.isRunning()) {
                this.expander.cancel();
            }
        }

        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // Runs on the worker thread, one intent at a time in arrival order, so jobs never overlap
        // within one service instance.
        if (intent != null) {
            String action = intent.getAction();
            // The default maximum age is a day.
            if ("com.dranonor.kissass.lanbyaa.mp3.coran.Audio65216.PlaylistManager.action.LOAD".equals(action)) {
                // LOADING is persisted before the file name is checked, so isLoadingOrExpanding
                // returns true until a later status replaces it.
                setStatus(PlaylistStatus.LOADING);

                String fileName = intent.getStringExtra("com.dranonor.kissass.lanbyaa.mp3.coran.PlaylistManager.extra.FILENAME");
                long maxAgeMillis = intent.getLongExtra("com.dranonor.kissass.lanbyaa.mp3.coran.PlaylistManager.extra.MAX_AGE_MILLISECS", DateUtils.DAY_IN_MILLIS);
                if (fileName == null || "".equals(fileName)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);

                    broadcastError(fileName, null);
                    return;
                }
                Playlist loaded = loadPlaylist(fileName, maxAgeMillis);
                // The cancel flag or a cancelled store turns any result, even a loaded playlist,
                // into CANCELLED_LOADING, and currentPlaylist is left unchanged.
                if (this.cancelRequested || (this.store != null && this.store.isCancelled())) {
                    setStatus(PlaylistStatus.CANCELLED_LOADING);

                    broadcastError(fileName, null);
                    return;
                } else if (this.expander == null || !this.expander.isCancelled()) {
                    if (loaded != null) {
                        Intent loadedIntent = new Intent();
                        loadedIntent.setAction("com.dranonor.kissass.lanbyaa.mp3.coran.Audio65216.PlaylistManager.broadcast.PLAYLIST_LOADED");
                        loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);

                        // The shared playlist is replaced before the broadcast is sent, so
                        // receivers can read it with getCurrentPlaylist.
                        currentPlaylist = loaded;
                        loadedIntent.putExtra("com.dranonor.kissass.lanbyaa.mp3.coran.PlaylistManager.extra.FILENAME", fileName);
                        sendBroadcast(loadedIntent);
                        return;
                    }
                    // A null result without a cancel: the status extra tells receivers why, for
                    // example NOT_FOUND, STALE or ERROR_LOADING, or still LOADING if the store
                    // ended in error.
                    Intent notLoadedIntent = new Intent();
                    notLoadedIntent.setAction("com.dranonor.kissass.lanbyaa.mp3.coran.Audio65216.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
                    notLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);

                    notLoadedIntent.putExtra("com.dranonor.kissass.lanbyaa.mp3.coran.PlaylistManager.extra.STATUS", this.status.name());
                    notLoadedIntent.putExtra("com.dranonor.kissass.lanbyaa.mp3.coran.PlaylistManager.extra.FILENAME", fileName);
                    sendBroadcast(notLoadedIntent);
                    return;
                } else {
                    setStatus(PlaylistStatus.CANCELLED_LOADING);

                    broadcastError(fileName, null);
                    return;
                }
            } else if ("com.dranonor.kissass.lanbyaa.mp3.coran.Audio65216.PlaylistManager.action.EXPAND".equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);

                // Expansion builds on the shared playlist; if it is null, the job fails with
                // ERROR_EXPANDING and no playlist id.
                Playlist playlist = currentPlaylist;
                if (playlist != null) {
                    boolean saveAfterExpanding;
                    Playlist expanded;
                    String playlistId = playlist.getId();
                    // Missing resource id extras default to 0.
                    int filesResId = intent.getIntExtra("com.dranonor.kissass.lanbyaa.mp3.coran.PlaylistManager.extra.FILES_RES_ID", 0);
                    int titlesResId = intent.getIntExtra("com.dranonor.kissass.lanbyaa.mp3.coran.PlaylistManager.extra.TITLES_RES_ID", 0);
                    int descriptionsResId = intent.getIntExtra("com.dranonor.kissass.lanbyaa.mp3.coran.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
                    int trackTypesResId = intent.getIntExtra("com.dranonor.kissass.lanbyaa.mp3.coran.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
                    String fileName = intent.getStringExtra("com.dranonor.kissass.lanbyaa.mp3.coran.PlaylistManager.extra.FILENAME");
                    // Saving is requested only when the flag extra is true and the name is not the
                    // empty string. A null name still counts: with the flag true and no FILENAME
                    // extra, this gives true, and savePlaylist then fails with ERROR_SAVING.
                    if ("".equals(fileName) || !intent.getBooleanExtra("com.dranonor.kissass.lanbyaa.mp3.coran.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false)) {
                        saveAfterExpanding = false;
                    } else {
                        saveAfterExpanding = true;
                    }
                    if (this.cancelRequested) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);

                        broadcastError(null, playlist.getId());
                        return;
                    } else {
                        Resources resources = getResources();
                        if (playlist == null || resources == null) {
                            expanded = null;
                        } else {
                            this.expander = new PlaylistExpander(playlist.getId(), playlist.getName());
                            if (this.expander != null) {
                                // Copies the current tracks, description, title and image into the
                                // builder, then appends tracks built from the four string array
                                // resources.
                                expanded = this.expander.setTracks(playlist.getTracks()).setDescription(playlist.getDescription()).setTitle(playlist.getTitle()).setImage(playlist.getImage()).addTracks(resources.getStringArray(filesResId), resources.getStringArray(titlesResId), resources.getStringArray(descriptionsResId), resources.getStringArray(trackTypesResId)).build();
                            } else {
                                expanded = null;
                            }
                        }
                    }
                    // A cancel that arrives during build is detected here, after the work, and is
                    // reported as CANCELLED_EXPANDING with the old playlist id.
                    if (this.expander == null || !this.expander.isCancelled()) {
                        if (expanded != null) {
                            setStatus(PlaylistStatus.EXPANDED);

                            Intent expandedIntent = new Intent();
                            expandedIntent.setAction("com.dranonor.kissass.lanbyaa.mp3.coran.Audio65216.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
                            expandedIntent.addCategory(Intent.CATEGORY_DEFAULT);

                            currentPlaylist = expanded;
                            expandedIntent.putExtra("com.dranonor.kissass.lanbyaa.mp3.coran.PlaylistManager.extra.PLAYLIST_ID", expanded.getId());
                            sendBroadcast(expandedIntent);

                            // The save runs after PLAYLIST_EXPANDED is sent, so the status moves
                            // on from EXPANDED to SAVING and then to SAVED or ERROR_SAVING, each
                            // with its own broadcast.
                            if (saveAfterExpanding) {
                                savePlaylist(expanded, fileName);
                                return;
                            }
                            return;
                        }
                        setStatus(PlaylistStatus.ERROR_EXPANDING);

                        broadcastError(null, playlistId);
                        return;
                    }
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);

                    broadcastError(null, playlistId);
                    return;
                }
                setStatus(PlaylistStatus.ERROR_EXPANDING);

                broadcastError(null, null);
                return;
            } else if ("com.dranonor.kissass.lanbyaa.mp3.coran.Audio65216.PlaylistManager.action.SAVE".equals(action)) {
                // SAVING is set here and again inside savePlaylist. The shared playlist is what
                // gets saved, so a null one ends in ERROR_SAVING.
                setStatus(PlaylistStatus.SAVING);

                savePlaylist(currentPlaylist, intent.getStringExtra("com.dranonor.kissass.lanbyaa.mp3.coran.PlaylistManager.extra.FILENAME"));
                return;
            } else if ("com.dranonor.kissass.lanbyaa.mp3.coran.Audio65216.PlaylistManager.action.CANCEL".equals(action)) {
                return;
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null && "com.dranonor.kissass.lanbyaa.mp3.coran.Audio65216.PlaylistManager.action.CANCEL".equals(intent.getAction())) {
            this.cancelRequested = true;
            if (this.store != null) {
                this.store.state = TaskState.CANCELLED;
            }
            if (this.expander != null) {
                this.expander.cancel();
            }
            stopSelf();
        }
        return super.onStartCommand(intent, flags, startId);
    }
}
