/*
 * Runs playlist jobs (load from a file, expand with tracks from resource string arrays, save to a
 * file) as intents handled one at a time on the service's worker thread, and reports each outcome
 * by broadcast. The static currentPlaylist carries the playlist between jobs: a successful load or
 * expansion replaces it, and expansion and save read it, so a load normally comes first. Every
 * status change goes through setStatus, which also commits it to shared preferences for the static
 * readStatus helpers. Cancel requests are taken in onStartCommand on the main thread, ahead of the
 * queue, by flagging the running loader or expander.
 */
package com.mivorio.dev540217.app737912;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio258195_PlaylistManager extends IntentService {

    /**
     * Intent actions accepted by onHandleIntent; CANCEL is acted on in onStartCommand instead.
     */
    private static final String ACTION_LOAD = "com.mivorio.dev540217.app737912.Audio258195.PlaylistManager.action.LOAD";
    private static final String ACTION_EXPAND = "com.mivorio.dev540217.app737912.Audio258195.PlaylistManager.action.EXPAND";
    private static final String ACTION_SAVE = "com.mivorio.dev540217.app737912.Audio258195.PlaylistManager.action.SAVE";
    private static final String ACTION_CANCEL = "com.mivorio.dev540217.app737912.Audio258195.PlaylistManager.action.CANCEL";

    /**
     * Result broadcasts, each sent with CATEGORY_DEFAULT; PLAYLIST_NOT_LOADED and ERROR carry the
     * status name in EXTRA_STATUS so receivers can tell the cause.
     */
    private static final String BCAST_PLAYLIST_LOADED = "com.mivorio.dev540217.app737912.Audio258195.PlaylistManager.broadcast.PLAYLIST_LOADED";
    private static final String BCAST_PLAYLIST_NOT_LOADED = "com.mivorio.dev540217.app737912.Audio258195.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    private static final String BCAST_PLAYLIST_EXPANDED = "com.mivorio.dev540217.app737912.Audio258195.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    private static final String BCAST_PLAYLIST_SAVED = "com.mivorio.dev540217.app737912.Audio258195.PlaylistManager.broadcast.PLAYLIST_SAVED";
    private static final String BCAST_ERROR = "com.mivorio.dev540217.app737912.Audio258195.PlaylistManager.broadcast.ERROR";

    /**
     * Extra keys used both by incoming intents and by outgoing broadcasts; the four resource-id
     * extras name the string arrays read when expanding.
     */
    private static final String EXTRA_FILENAME = "com.mivorio.dev540217.app737912.PlaylistManager.extra.FILENAME";
    private static final String EXTRA_STATUS = "com.mivorio.dev540217.app737912.PlaylistManager.extra.STATUS";
    private static final String EXTRA_PLAYLIST_ID = "com.mivorio.dev540217.app737912.PlaylistManager.extra.PLAYLIST_ID";
    private static final String EXTRA_MAX_AGE_MSECS = "com.mivorio.dev540217.app737912.PlaylistManager.extra.MAX_AGE_MILLISECS";
    private static final String EXTRA_FILES_RES_ID = "com.mivorio.dev540217.app737912.PlaylistManager.extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = "com.mivorio.dev540217.app737912.PlaylistManager.extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.mivorio.dev540217.app737912.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = "com.mivorio.dev540217.app737912.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.mivorio.dev540217.app737912.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

    /**
     * Shared-preferences file that holds the last status under KEY_STATUS as an enum constant
     * name.
     */
    private static final String STATUS_PREFS = "com.mivorio.dev540217.app737912.Audio258195.PlaylistManager";
    private static final String KEY_STATUS = "STATUS";

    /**
     * Default cache limit for loads: 24 h × 60 min × 60 s × 1000 ms = 86,400,000 ms.
     */
    private static final long DEFAULT_MAX_AGE_MSECS = 86400000L;
    /**
     * Used when a resource-id extra is absent from an EXPAND intent.
     */
    private static final int DEFAULT_RES_ID = 0;

    /**
     * These fields are written on the worker thread or in onStartCommand and read from onDestroy
     * and onStartCommand on the main thread, hence volatile.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    /**
     * The loader and expander of the current job, kept in fields so that cancel and destroy can
     * reach them; they stay set after the job ends.
     */
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistBuilder expander;
    /**
     * Set by a CANCEL intent and read by the load and expand branches of onHandleIntent.
     */
    private volatile boolean cancelled;

    /**
     * Static, so it outlives a single service instance and is shared with callers through the
     * accessors below.
     */
    private static Playlist currentPlaylist;

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    static void setCurrentPlaylist(final Playlist playlist) {
        currentPlaylist = playlist;
    }

    /**
     * Reads a playlist file and returns it only if its cached copy is young enough; otherwise
     * returns null, with the reason left in status.
     */
    private Playlist loadPlaylist(final String playlistFilename,
                                  final long cacheMaxAge) {
        Playlist result = null;

        loader = new Playlist.PlaylistLoader();
        if (loader != null) try {
            // Taken before the read, so the time spent loading does not count toward the cache
            // age.
            final long _requestTime = System.currentTimeMillis();
            loader.load(this, playlistFilename);
            if ((!loader.isCancelled())
                    && (!loader.isFailed())) {
                // Example with the default limit: a file stamped 10 h before the request has age
                // 36,000,000 ms ≤ 86,400,000, so it is FRESH, while one stamped 25 h before is
                // STALE. A stamp later than the request gives a negative age, which is also
                // treated as STALE.
                final long _cacheAge = _requestTime - loader.timestamp;
                // A limit of zero or less turns the age check off.
                if ((cacheMaxAge <= 0)
                        || ((_cacheAge >= 0)
                        && (_cacheAge <= cacheMaxAge))) {
                    result = loader.toPlaylist(this);
                    setStatus(PlaylistStatus.FRESH);
                } else { // playlist cache is too old
                    setStatus(PlaylistStatus.STALE);
                }
            } else if (loader.isFailed()) {
                // A cancelled read leaves the status as LOADING for the caller to report; a
                // failed one sends PLAYLIST_NOT_LOADED with ERROR_LOADING.
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        } catch (FileNotFoundException e) {
            // FileNotFoundException must be caught before IOException, its superclass, so that
            // NOT_FOUND stays distinct from ERROR_LOADING.
            setStatus(PlaylistStatus.NOT_FOUND);
        } catch (IOException e) {
            e.printStackTrace();
            setStatus(PlaylistStatus.ERROR_LOADING);
        }

        return (result);
    }

    /**
     * Updates the in-memory status and persists it; commit() blocks until the write is done, and
     * every caller here runs on the worker thread.
     */
    private void setStatus(final PlaylistStatus newStatus) {
        status = newStatus;

        final SharedPreferences _preferences = getSharedPreferences(STATUS_PREFS,
                Context.MODE_PRIVATE);
        if (_preferences != null) {
            final Editor _editor = _preferences.edit();
            if (_editor != null) {
                _editor.putString(KEY_STATUS, newStatus.name());
                _editor.commit();
            }
        }
    }

    /**
     * Returns UNKNOWN when nothing has been stored yet; values written by setStatus are enum
     * constant names, which valueOf maps back.
     */
    static PlaylistStatus readStatus(final ContextWrapper contextWrapper) {
        PlaylistStatus result = PlaylistStatus.UNKNOWN;

        final SharedPreferences _preferences = contextWrapper.getSharedPreferences(
                STATUS_PREFS,
                Context.MODE_PRIVATE);
        if ((_preferences != null)
                && (_preferences.contains(KEY_STATUS))) {
            final String _status = _preferences.getString(KEY_STATUS,
                    PlaylistStatus.UNKNOWN.name());
            result = PlaylistStatus.valueOf(_status);
        }

        return (result);
    }

    /**
     * Writes the playlist to the named file and broadcasts PLAYLIST_SAVED. A null playlist, a null
     * or empty filename, or an IOException ends in ERROR_SAVING and an error broadcast that
     * carries the filename.
     */
    private void savePlaylist(final Playlist playlist,
                              final String playlistFilename) {
        if ((playlist != null)
                && (playlistFilename != null)
                && (!"".equals(playlistFilename))) {
            setStatus(PlaylistStatus.SAVING);

            // Stored in the shared loader field, so onDestroy sees it while status is SAVING and
            // leaves it running.
            loader = new Playlist.PlaylistLoader(playlist);
            if (loader != null) try {
                loader.save(this,
                        playlistFilename);
                setStatus(PlaylistStatus.SAVED);

                final Intent _broadcastIntent = new Intent();
                //noinspection ConstantConditions
                _broadcastIntent.setAction(BCAST_PLAYLIST_SAVED);
                //noinspection ConstantConditions
                _broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                //noinspection ConstantConditions
                _broadcastIntent.putExtra(EXTRA_FILENAME,
                        playlistFilename);
                sendBroadcast(_broadcastIntent);
                // Returning here skips the error path below, which every other outcome reaches.
                return;
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(playlistFilename,
                null);
    }

    public Audio258195_PlaylistManager() {
        super("Audio258195_PlaylistManager");
    }

    @Override
    public void onCreate() {
        super.onCreate();
    }

    @Override
    public void onDestroy() {
        // A loader that is saving is left running; only a pending or running load is cancelled on
        // destroy.
        if ((status != PlaylistStatus.SAVING)
                && (loader != null)
                && ((loader.isPending())
                || (loader.isRunning()))) {
            loader.cancelMode = Playlist.PlaylistLoader.CancelMode.CANCEL;
        }
        if ((expander != null)
                && ((expander.isPending())
                || (expander.isRunning()))) {
            expander.cancel();
        }

        super.onDestroy();
    }

    /**
     * Sends ERROR with the current status name, so the status must be set before the call;
     * filename and playlist id are added only when non-null.
     */
    private void broadcastError(final String playlistFilename,
                                final String playlistId) {
        final Intent _broadcastIntent = new Intent();
        //noinspection ConstantConditions
        _broadcastIntent.setAction(BCAST_ERROR);
        //noinspection ConstantConditions
        _broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        //noinspection ConstantConditions
        _broadcastIntent.putExtra(EXTRA_STATUS,
                status.name());
        if (playlistFilename != null) {
            //noinspection ConstantConditions
            _broadcastIntent.putExtra(EXTRA_FILENAME,
                    playlistFilename);
        }
        if (playlistId != null) {
            //noinspection ConstantConditions
            _broadcastIntent.putExtra(EXTRA_PLAYLIST_ID,
                    playlistId);
        }
        sendBroadcast(_broadcastIntent);
    }

    /**
     * These helpers read the persisted status, so they work from any context without a service
     * instance.
     */
    static boolean isExpanding(final ContextWrapper contextWrapper) {
        return (readStatus(contextWrapper) == PlaylistStatus.EXPANDING);
    }

    static boolean isLoading(final ContextWrapper contextWrapper) {
        final PlaylistStatus _status = readStatus(contextWrapper);
        // EXPANDING counts as loading here and as saving in isSaving.
        return ((_status == PlaylistStatus.LOADING)
                || (_status == PlaylistStatus.EXPANDING));
    }

    static boolean isSaving(final ContextWrapper contextWrapper) {
        final PlaylistStatus _status = readStatus(contextWrapper);
        return ((_status == PlaylistStatus.SAVING)
                || (_status == PlaylistStatus.EXPANDING));
    }

    /**
     * Runs on the worker thread, one intent at a time; a null intent or an unknown action does
     * nothing.
     */
    @Override
    protected void onHandleIntent(final Intent intent) {
        if (intent != null) {
            final String _action = intent.getAction();
            if (ACTION_LOAD.equals(_action)) {

                // Status becomes LOADING before the filename is checked, so pollers see the job as
                // started even when it fails at once.
                setStatus(PlaylistStatus.LOADING);

                final String _filename = intent.getStringExtra(EXTRA_FILENAME);
                // A missing extra falls back to 24 hours; a value of zero or less accepts a cache
                // of any age.
                final long _cacheMaxAge = intent.getLongExtra(EXTRA_MAX_AGE_MSECS,
                        DEFAULT_MAX_AGE_MSECS);

                if ((_filename == null)
                        || ("".equals(_filename))) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(_filename,
                            null);
                } else {
                    final Playlist _playlist = loadPlaylist(_filename,
                            _cacheMaxAge);
                    // Cancellation is checked before the result, so a cancelled load reports
                    // CANCELLED_LOADING even if a playlist was read.
                    if ((cancelled)
                            || ((loader != null)
                            && (loader.isCancelled()))
                            || ((expander != null)
                            && (expander.isCancelled()))) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(_filename,
                                null);
                    } else if (_playlist == null) {
                        // EXTRA_STATUS carries the reason set in loadPlaylist, such as STALE or
                        // NOT_FOUND.
                        final Intent _broadcastIntent = new Intent();
                        //noinspection ConstantConditions
                        _broadcastIntent.setAction(BCAST_PLAYLIST_NOT_LOADED);
                        //noinspection ConstantConditions
                        _broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        //noinspection ConstantConditions
                        _broadcastIntent.putExtra(EXTRA_STATUS,
                                status.name());
                        //noinspection ConstantConditions
                        _broadcastIntent.putExtra(EXTRA_FILENAME,
                                _filename);
                        sendBroadcast(_broadcastIntent);
                    } else if (_playlist != null) {
                        final Intent _broadcastIntent = new Intent();
                        //noinspection ConstantConditions
                        _broadcastIntent.setAction(BCAST_PLAYLIST_LOADED);
                        //noinspection ConstantConditions
                        _broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // The playlist is stored before the broadcast goes out, so receivers can
                        // fetch it with getCurrentPlaylist; the broadcast itself carries only the
                        // filename.
                        currentPlaylist = _playlist;
                        //noinspection ConstantConditions
                        _broadcastIntent.putExtra(EXTRA_FILENAME,
                                _filename);
                        sendBroadcast(_broadcastIntent);
                    }
                }
            } else if (ACTION_EXPAND.equals(_action)) {
                setStatus(PlaylistStatus.EXPANDING);

                // keep a reference to the current playlist
                final Playlist _existingPlaylist = currentPlaylist;
                // Without a loaded playlist there is nothing to expand, which leads to
                // ERROR_EXPANDING with no id.
                if (_existingPlaylist != null) {
                    // Kept for the error broadcasts below.
                    final String _playlistId = _existingPlaylist.id;

                    Playlist _playlist = null;

                    final int _filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID,
                            DEFAULT_RES_ID);
                    final int _titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID,
                            DEFAULT_RES_ID);
                    final int _descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID,
                            DEFAULT_RES_ID);
                    final int _trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID,
                            DEFAULT_RES_ID);

                    final String _filename = intent.getStringExtra(EXTRA_FILENAME);
                    // Saving needs the flag and a filename that is not empty; a missing filename
                    // is null, which passes the empty check, so savePlaylist rejects it and
                    // reports ERROR_SAVING.
                    final boolean _saveAfterExpanding = (!"".equals(_filename)) &&
                            intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING,
                                    false);

                    // do the actual expansion, if not already cancelled
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null,
                                _existingPlaylist.id);
                        return;
                    } else if (_existingPlaylist != null) {
                        final Resources _resources = getResources();
                        if (_resources != null) {
                            // The new playlist keeps the existing id, title and description; its
                            // tracks are taken from the four resource arrays passed together to
                            // addTracks.
                            expander = new Playlist.PlaylistBuilder(_existingPlaylist.id,
                                    _existingPlaylist.title);
                            if (expander != null) {
                                final String[] _files = _resources.getStringArray(_filesResId);
                                final String[] _titles = _resources.getStringArray(_titlesResId);
                                final String[] _descriptions = _resources.getStringArray(_descriptionsResId);
                                final String[] _types = _resources.getStringArray(_trackTypesResId);

                                expander.description = _existingPlaylist.description;
                                _playlist = expander.addTracks(_files,
                                        _titles,
                                        _descriptions,
                                        _types).build();
                            }
                        }
                    }

                    // The expander's cancel state is checked before the result, so a cancelled
                    // build reports CANCELLED_EXPANDING even if build() returned a playlist.
                    if ((expander != null) && (expander.isCancelled())) {
                        // user wants to cancel expansion
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null,
                                _playlistId);
                    } else if (_playlist == null) {
                        // expand operation failed
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null,
                                _playlistId);
                    } else {
                        // expand operation succeeded

                        // broadcast the result, if any
                        setStatus(PlaylistStatus.EXPANDED);
                        if (_playlist != null) {
                            final Intent _broadcastIntent = new Intent();
                            //noinspection ConstantConditions
                            _broadcastIntent.setAction(BCAST_PLAYLIST_EXPANDED);
                            //noinspection ConstantConditions
                            _broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // As after a load, the shared playlist is replaced before
                            // broadcasting; this broadcast carries only the playlist id.
                            currentPlaylist = _playlist;
                            //noinspection ConstantConditions
                            _broadcastIntent.putExtra(EXTRA_PLAYLIST_ID,
                                    _playlist.id);
                            sendBroadcast(_broadcastIntent);
                        }

                        // save the expanded playlist, if required
                        if (_saveAfterExpanding) {
                            // The save follows the EXPANDED broadcast, so status moves on to
                            // SAVING and then SAVED or ERROR_SAVING, and a second broadcast
                            // reports the save.
                            savePlaylist(_playlist,
                                    _filename);
                        }
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null,
                            null);
                }
            } else if (ACTION_SAVE.equals(_action)) {
                setStatus(PlaylistStatus.SAVING);

                // Saves whatever currentPlaylist holds; if nothing has been loaded, savePlaylist
                // reports ERROR_SAVING.
                savePlaylist(currentPlaylist,
                        intent.getStringExtra(EXTRA_FILENAME));
            } else if (ACTION_CANCEL.equals(_action)) {
                // cancellation is handled in onStartCommand
            }
        }
    }

    /**
     * Runs on the main thread for each start request, before the intent is queued, so a CANCEL can
     * reach a job still running on the worker thread.
     */
    @Override
    public int onStartCommand(final Intent intent,
                              final int flags,
                              final int startId) {
        if ((intent != null)
                //noinspection ConstantConditions
                && (ACTION_CANCEL.equals(intent.getAction()))) {
            cancelled = true;
            if (loader != null) {
                loader.cancelMode = Playlist.PlaylistLoader.CancelMode.CANCEL;
            }
            if (expander != null) {
                expander.cancel();
            }
            // stopSelf asks the service to stop, and onDestroy then cancels a load or expansion
            // that is still pending or running.
            stopSelf();
        }

        // Every intent, CANCEL included, is passed on to IntentService, which queues it for
        // onHandleIntent.
        return (super.onStartCommand(intent,
                flags,
                startId));
    }
}
