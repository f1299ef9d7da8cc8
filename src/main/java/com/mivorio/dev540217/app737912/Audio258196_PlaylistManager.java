/*
 * An IntentService that loads, expands and saves one shared playlist in response to LOAD, EXPAND,
 * SAVE and CANCEL intents, and reports each outcome by broadcast. LOAD reads a stored playlist
 * and, if it is recent enough, puts it in the static currentPlaylist. EXPAND and SAVE both work on
 * that static playlist, so one of them only succeeds after a LOAD or a setCurrentPlaylist call has
 * filled it. Every state change goes through setStatus, which also writes the status to
 * SharedPreferences so other components can poll it through the static is* helpers. CANCEL is
 * acted on in onStartCommand on the main thread, because onHandleIntent processes queued intents
 * one at a time.
 */
package com.mivorio.dev540217.app737912;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio258196_PlaylistManager extends IntentService {

    // Actions handled by this service
    private static final String ACTION_PlaylistManager_LOAD = "com.mivorio.dev540217.app737912.Audio258196.PlaylistManager.action.LOAD";
    private static final String ACTION_PlaylistManager_EXPAND = "com.mivorio.dev540217.app737912.Audio258196.PlaylistManager.action.EXPAND";
    private static final String ACTION_PlaylistManager_SAVE = "com.mivorio.dev540217.app737912.Audio258196.PlaylistManager.action.SAVE";
    private static final String ACTION_PlaylistManager_CANCEL = "com.mivorio.dev540217.app737912.Audio258196.PlaylistManager.action.CANCEL";

    private static final String BROADCAST_PlaylistManager_LOADED = "com.mivorio.dev540217.app737912.Audio258196.PlaylistManager.broadcast.PLAYLIST_LOADED";
    private static final String BROADCAST_PlaylistManager_NOT_LOADED = "com.mivorio.dev540217.app737912.Audio258196.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    private static final String BROADCAST_PlaylistManager_EXPANDED = "com.mivorio.dev540217.app737912.Audio258196.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    private static final String BROADCAST_PlaylistManager_SAVED = "com.mivorio.dev540217.app737912.Audio258196.PlaylistManager.broadcast.PLAYLIST_SAVED";
    private static final String BROADCAST_PlaylistManager_ERROR = "com.mivorio.dev540217.app737912.Audio258196.PlaylistManager.broadcast.ERROR";

    private static final String EXTRA_PLAYLIST_MANAGER_FILENAME = "com.mivorio.dev540217.app737912.PlaylistManager.extra.FILENAME";
    private static final String EXTRA_PLAYLIST_MANAGER_FILES_RES_ID = "com.mivorio.dev540217.app737912.PlaylistManager.extra.FILES_RES_ID";
    private static final String EXTRA_PLAYLIST_MANAGER_TITLES_RES_ID = "com.mivorio.dev540217.app737912.PlaylistManager.extra.TITLES_RES_ID";
    private static final String EXTRA_PLAYLIST_MANAGER_DESCRIPTIONS_RES_ID = "com.mivorio.dev540217.app737912.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_PLAYLIST_MANAGER_TRACK_TYPES_RES_ID = "com.mivorio.dev540217.app737912.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    private static final String EXTRA_PLAYLIST_MANAGER_SAVE_AFTER_EXPANDING = "com.mivorio.dev540217.app737912.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    private static final String EXTRA_PLAYLIST_MANAGER_MAX_AGE_MILLISECS = "com.mivorio.dev540217.app737912.PlaylistManager.extra.MAX_AGE_MILLISECS";
    private static final String EXTRA_PLAYLIST_MANAGER_PLAYLIST_ID = "com.mivorio.dev540217.app737912.PlaylistManager.extra.PLAYLIST_ID";
    private static final String EXTRA_PLAYLIST_MANAGER_STATUS = "com.mivorio.dev540217.app737912.PlaylistManager.extra.STATUS";

    private static final String SHARED_PREF_FILE = "com.mivorio.dev540217.app737912.Audio258196.PlaylistManager";
    private static final String SHARED_PREF_STATUS_KEY = "STATUS";

    /**
     * Used when a LOAD intent carries no max-age extra; loadPlaylist treats a max age of zero or
     * less as "accept any age".
     */
    private static final long DEFAULT_MAX_AGE_MILLISECS = 86400000L;		// 24 hours

    /**
     * Assigned on the worker thread by loadPlaylist and savePlaylist, and read by onStartCommand
     * and onDestroy on the main thread; volatile makes the newest instance visible there so its
     * cancel mode can be set mid-operation.
     */
    private volatile Playlist.PlaylistLoader storage;
    /**
     * Holds the builder while EXPAND runs so a CANCEL arriving on the main thread can call
     * cancel() on it.
     */
    private volatile Playlist.PlaylistBuilder expander;

    /**
     * Set to true by CANCEL and never reset within this service instance, so every later LOAD or
     * EXPAND handled by the same instance also ends as cancelled.
     */
    private volatile boolean cancelled;

    /**
     * In-memory copy of the persisted status; broadcasts read it to fill the STATUS extra.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    /**
     * Static, so it outlives a single service instance; replaced only after a successful load or
     * expand.
     */
    private static Playlist currentPlaylist;

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    static void setCurrentPlaylist(Playlist currentPlaylist) {
        Audio258196_PlaylistManager.currentPlaylist = currentPlaylist;
    }

    /**
     * Returns UNKNOWN when the key has never been written. Values are always stored as enum names
     * by setStatus, so valueOf maps them back, for example "EXPANDING" to EXPANDING.
     */
    static PlaylistStatus getStatus(ContextWrapper context) {
        PlaylistStatus ret = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = context.getSharedPreferences(SHARED_PREF_FILE, Context.MODE_PRIVATE);
        if (prefs != null && prefs.contains(SHARED_PREF_STATUS_KEY))
            ret = PlaylistStatus.valueOf(prefs.getString(SHARED_PREF_STATUS_KEY, PlaylistStatus.UNKNOWN.name()));
        return ret;
    }

    static boolean isExpanding(ContextWrapper context) {
        return getStatus(context) == PlaylistStatus.EXPANDING;
    }

    static boolean isLoadingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = getStatus(context);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = getStatus(context);
        return status == PlaylistStatus.SAVING|| status == PlaylistStatus.EXPANDING;
    }

    /**
     * The name passed to IntentService labels its worker thread.
     */
    public Audio258196_PlaylistManager() {
        super("Audio258196_PlaylistManager");
    }

    @Override
    public void onCreate() {
        super.onCreate();
    }

    @Override
    public void onDestroy() {

        // A loader that is saving is left alone so an in-progress save can finish; in any other
        // state a pending or running loader is switched to CANCEL mode.
        if (status != PlaylistStatus.SAVING && storage != null && (storage.isPending() || storage.isRunning()))
            storage.cancelMode = Playlist.PlaylistLoader.CancelMode.CANCEL;

        if (expander != null && (expander.isPending() || expander.isRunning()))
            expander.cancel();

        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_PlaylistManager_LOAD.equals(action)) {
                // Set first so isLoadingOrExpanding reports true for the whole load.
                setStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra(Audio258196_PlaylistManager.EXTRA_PLAYLIST_MANAGER_FILENAME);

                long maxAgeMillisecs = intent.getLongExtra(EXTRA_PLAYLIST_MANAGER_MAX_AGE_MILLISECS, DEFAULT_MAX_AGE_MILLISECS);

                if (filename != null && !"".equals(filename)) {
                    final Playlist p = loadPlaylist(filename, maxAgeMillisecs);
                    // Cancellation takes priority over any result; the expander checked here may
                    // be left over from an earlier EXPAND in the same instance.
                    if (cancelled || (storage != null && storage.isCancelled()) || (expander != null && expander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    } else if (p != null) {		// Playlist was found and loaded
                        if (p != null) {
                            Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction(BROADCAST_PlaylistManager_LOADED);                    // The action string
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);                 // Defined Basic Category!
                            // Assigned before the broadcast so a receiver calling
                            // getCurrentPlaylist sees the new playlist; the status stays FRESH as
                            // set by loadPlaylist.
                            currentPlaylist = p;
                            broadcastIntent.putExtra(EXTRA_PLAYLIST_MANAGER_FILENAME, filename);
                            sendBroadcast(broadcastIntent);
                        }
                    } else {
                        // No playlist: status is STALE, NOT_FOUND or ERROR_LOADING from
                        // loadPlaylist, and its name is sent so receivers can tell these cases
                        // apart.
                        Intent broadcastIntent = new Intent();
                        broadcastIntent.setAction(BROADCAST_PlaylistManager_NOT_LOADED);                    // The action string
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);                 // Defined Basic Category!
                        broadcastIntent.putExtra(EXTRA_PLAYLIST_MANAGER_STATUS, status.name());
                        broadcastIntent.putExtra(EXTRA_PLAYLIST_MANAGER_FILENAME, filename);
                        sendBroadcast(broadcastIntent);
                    }
                } else {
                    // A missing or empty filename is reported as a load error without touching
                    // storage.
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                }
            } else if (ACTION_PlaylistManager_EXPAND.equals(action)) {
                Playlist p = null;

                boolean saveAfter = false;

                setStatus(PlaylistStatus.EXPANDING);

                // EXPAND works only on the playlist already in memory; if there is none it ends in
                // ERROR_EXPANDING with no extras.
                p = currentPlaylist;

                if (p != null) {
                    final String playlistId = p.id;

                    final int filesResId = intent.getIntExtra(Audio258196_PlaylistManager.EXTRA_PLAYLIST_MANAGER_FILES_RES_ID, 0);
                    final int titlesResId = intent.getIntExtra(Audio258196_PlaylistManager.EXTRA_PLAYLIST_MANAGER_TITLES_RES_ID, 0);
                    final int descriptionsResId = intent.getIntExtra(Audio258196_PlaylistManager.EXTRA_PLAYLIST_MANAGER_DESCRIPTIONS_RES_ID, 0);
                    final int trackTypeResId = intent.getIntExtra(Audio258196_PlaylistManager.EXTRA_PLAYLIST_MANAGER_TRACK_TYPES_RES_ID, 0);

                    final String filename = intent.getStringExtra(Audio258196_PlaylistManager.EXTRA_PLAYLIST_MANAGER_FILENAME);

                    // A null filename passes this test, so saveAfter can be true; savePlaylist
                    // then rejects the null name and reports ERROR_SAVING.
                    saveAfter = !"".equals(filename)
                            && intent.getBooleanExtra(EXTRA_PLAYLIST_MANAGER_SAVE_AFTER_EXPANDING, false);

                    // Checked before the resources are read, so a CANCEL that arrived during an
                    // earlier LOAD stops the expand here.
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, p.id);
                        return;
                    } else if (p != null) {
                        Resources res = getResources();
                        if (res != null) {
                            // The new builder gets the current playlist's id and title, and its
                            // description on the next lines, then tracks from the four
                            // string-array resources named in the intent.
                            expander = new Playlist.PlaylistBuilder(p.id, p.title);
                            if (expander != null) {
                                String[] fileData = res.getStringArray(filesResId);
                                String[] titleData = res.getStringArray(titlesResId);
                                String[] descData = res.getStringArray(descriptionsResId);
                                String[] typeData = res.getStringArray(trackTypeResId);

                                expander.description = p.description;

                                p = expander.addTracks(fileData, titleData, descData, typeData).build();
                            } else
                                p = null;
                        } else
                            p = null;
                    }

                    // playlistId was captured before p was replaced, so the error broadcast still
                    // names the playlist even when the build yielded null.
                    if (expander != null && expander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                    } else if (p != null) {
                        setStatus(PlaylistStatus.EXPANDED);
                        if (p != null) {
                            Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction(BROADCAST_PlaylistManager_EXPANDED);                    // The action string
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);                 // Defined Basic Category!
                            // Replaces the shared playlist with the expanded one before
                            // broadcasting, matching the LOAD path.
                            currentPlaylist = p;
                            broadcastIntent.putExtra(EXTRA_PLAYLIST_MANAGER_PLAYLIST_ID, p.id);
                            sendBroadcast(broadcastIntent);
                        }

                        // Runs after the EXPANDED broadcast, so status moves EXPANDED, SAVING,
                        // then SAVED or ERROR_SAVING, each with its own broadcast.
                        if (saveAfter)
                            savePlaylist(p, filename);
                    } else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistId);
                    }

                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            } else if (ACTION_PlaylistManager_SAVE.equals(action)) {
                // Setting SAVING here, before savePlaylist sets it again, stops onDestroy from
                // cancelling the loader once the save starts.
                setStatus(PlaylistStatus.SAVING);
                final String filename = intent.getStringExtra(Audio258196_PlaylistManager.EXTRA_PLAYLIST_MANAGER_FILENAME);
                savePlaylist(Audio258196_PlaylistManager.currentPlaylist, filename);
            } else if (ACTION_PlaylistManager_CANCEL.equals(action)) {
                // Cancellation is handled in onStartCommand
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_PlaylistManager_CANCEL.equals(action)) {
                cancelled = true;
                if (storage != null)
                    storage.cancelMode = Playlist.PlaylistLoader.CancelMode.CANCEL;
                if (expander != null)
                    expander.cancel();
                stopSelf();
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * commit writes synchronously, so a getStatus call made after this returns reads the new
     * value.
     */
    private void setStatus(final PlaylistStatus s) {
        status = s;
        SharedPreferences prefs = Audio258196_PlaylistManager.this.getSharedPreferences(SHARED_PREF_FILE, Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(SHARED_PREF_STATUS_KEY, s.name());
                editor.commit();
            }
        }
    }

    /**
     * The STATUS extra holds the state that caused the error, for example CANCELLED_LOADING or
     * ERROR_EXPANDING; filename and playlist id are added only when non-null.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(BROADCAST_PlaylistManager_ERROR);                    // The action string
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);                 // Defined Basic Category!
        broadcastIntent.putExtra(EXTRA_PLAYLIST_MANAGER_STATUS, status.name());
        if (filename != null) {
            broadcastIntent.putExtra(EXTRA_PLAYLIST_MANAGER_FILENAME, filename);
        }
        if (playlistId != null) {
            broadcastIntent.putExtra(EXTRA_PLAYLIST_MANAGER_PLAYLIST_ID, playlistId);
        }
        sendBroadcast(broadcastIntent);
    }

    /**
     * A successful save returns early; a null playlist, a null or empty filename, or an
     * IOException all fall through to ERROR_SAVING and an error broadcast.
     */
    private void savePlaylist(Playlist playlist, String filename) {

        if (playlist != null && filename != null && !"".equals(filename)) {
            setStatus(PlaylistStatus.SAVING);
            // Stored in the field so onStartCommand can change its cancel mode during the save.
            storage = new Playlist.PlaylistLoader(playlist);
            if (storage == null) {
                return;
            }
            try {
                storage.save(Audio258196_PlaylistManager.this, filename);
                setStatus(PlaylistStatus.SAVED);
                Intent broadcastIntent = new Intent();
                broadcastIntent.setAction(BROADCAST_PlaylistManager_SAVED);                    // The action string
                broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);                 // Defined Basic Category!
                broadcastIntent.putExtra(EXTRA_PLAYLIST_MANAGER_FILENAME, filename);
                sendBroadcast(broadcastIntent);
                return;
            } catch (IOException ex) {
                ex.printStackTrace();
            }
        }

        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }

    /**
     * Returns a playlist only when the load succeeded and the data is fresh; every other outcome
     * returns null with the status explaining why.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillisecs) {
        Playlist ret = null;

        storage = new Playlist.PlaylistLoader();
        if (storage != null) {
            try {
                // Taken before loading, so the age is measured from the request rather than from
                // when reading finished.
                final long now = System.currentTimeMillis();

                storage.load(Audio258196_PlaylistManager.this, filename);

                if (!storage.isCancelled() && !storage.isFailed()) {
                    final long age = now - storage.timestamp;
                    // Example: with maxAge 86400000 and a timestamp 1000 ms before now, age is
                    // 1000 and the playlist is FRESH; a timestamp after now gives a negative age
                    // and STALE.
                    if ((maxAgeMillisecs <= 0) || (age >= 0 && age <= maxAgeMillisecs)) {
                        ret = storage.toPlaylist(Audio258196_PlaylistManager.this);
                        setStatus(PlaylistStatus.FRESH);
                    } else {
                        setStatus(PlaylistStatus.STALE);
                    }
                } else if (storage.isFailed()) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }

            } catch (FileNotFoundException ex) {
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }

        return ret;
    }

}
