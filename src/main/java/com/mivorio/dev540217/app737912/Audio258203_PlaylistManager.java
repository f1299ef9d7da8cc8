/*
 * An IntentService that handles playlist load, expand and save requests on its worker thread and
 * reports each outcome as a broadcast. Loading reads a named file, rejects it when it is older
 * than a maximum age, and makes the result the static current playlist. Expanding rebuilds that
 * current playlist from four string-array resources and can save it afterwards. Saving writes the
 * current playlist to a file. Each step records a status in a field and in private
 * SharedPreferences, which other components query through the static helpers. A CANCEL request is
 * acted on in onStartCommand, outside the queue, by flagging the running loader or builder.
 */
package com.mivorio.dev540217.app737912;

import android.app.IntentService;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * An IntentService for loading, saving, expanding and other non-UI-related tasks relating to saving, retrieving and maniuplation of Playlists
 */
public class Audio258203_PlaylistManager extends IntentService {

	/**
	 * Name of the private SharedPreferences file that holds the last status under the key
	 * "STATUS"; getStatus and setStatus must use the same name.
	 */
	private final static String PLAYLIST_MANAGER_PREFERENCES_NAME = "com.mivorio.dev540217.app737912.Audio258203.PlaylistManager";

	/**
	 * Actions handled by onHandleIntent; CANCEL is acted on in onStartCommand instead.
	 */
	private final static String ACTION_LOAD = "com.mivorio.dev540217.app737912.Audio258203.PlaylistManager.action.LOAD";
	private final static String ACTION_SAVE = "com.mivorio.dev540217.app737912.Audio258203.PlaylistManager.action.SAVE";
	private final static String ACTION_EXPAND = "com.mivorio.dev540217.app737912.Audio258203.PlaylistManager.action.EXPAND";
	private final static String ACTION_CANCEL = "com.mivorio.dev540217.app737912.Audio258203.PlaylistManager.action.CANCEL";

	/**
	 * Keys read from incoming intents and written into outgoing broadcasts.
	 */
	private final static String EXTRA_FILENAME = "com.mivorio.dev540217.app737912.PlaylistManager.extra.FILENAME";
	private final static String EXTRA_SAVE_AFTER_EXPANDING = "com.mivorio.dev540217.app737912.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	private final static String EXTRA_MAX_AGE_MILLISECS = "com.mivorio.dev540217.app737912.PlaylistManager.extra.MAX_AGE_MILLISECS";
	private final static String EXTRA_FILES_RES_ID = "com.mivorio.dev540217.app737912.PlaylistManager.extra.FILES_RES_ID";
	private final static String EXTRA_TITLES_RES_ID = "com.mivorio.dev540217.app737912.PlaylistManager.extra.TITLES_RES_ID";
	private final static String EXTRA_DESCRIPTIONS_RES_ID = "com.mivorio.dev540217.app737912.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	private final static String EXTRA_TRACK_TYPES_RES_ID = "com.mivorio.dev540217.app737912.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	private final static String EXTRA_PLAYLIST_ID = "com.mivorio.dev540217.app737912.PlaylistManager.extra.PLAYLIST_ID";
	private final static String EXTRA_STATUS = "com.mivorio.dev540217.app737912.PlaylistManager.extra.STATUS";

	/**
	 * Broadcast actions sent when an operation ends; each broadcast carries CATEGORY_DEFAULT.
	 */
	private final static String ACTION_PLAYLIST_LOADED = "com.mivorio.dev540217.app737912.Audio258203.PlaylistManager.broadcast.PLAYLIST_LOADED";
	private final static String ACTION_PLAYLIST_NOT_LOADED = "com.mivorio.dev540217.app737912.Audio258203.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	private final static String ACTION_PLAYLIST_SAVED = "com.mivorio.dev540217.app737912.Audio258203.PlaylistManager.broadcast.PLAYLIST_SAVED";
	private final static String ACTION_PLAYLIST_EXPANDED = "com.mivorio.dev540217.app737912.Audio258203.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	private final static String ACTION_ERROR = "com.mivorio.dev540217.app737912.Audio258203.PlaylistManager.broadcast.ERROR";
	/**
	 * The Playlist we are currently working with. May be null.
	 */
	private static Playlist currentPlaylist = null;

	/**
	 * Last status set by setStatus; broadcastError and the NOT_LOADED broadcast read it to report
	 * why an operation ended.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Volatile because onStartCommand and onDestroy read these on the main thread while
	 * onHandleIntent assigns them on the worker thread.
	 */
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistBuilder expander;
	/**
	 * Only ever set to true within this class, so once a CANCEL arrives, every later LOAD and
	 * EXPAND handled by this instance is treated as cancelled.
	 */
	private volatile boolean cancelled;

	/**
	 * Loads a Playlist.
	 * 
	 * @param filename
	 * 		The name (not path) of the file to load.
	 * @param maxAgeMilliSecs
	 * 		Any playlist older than this number of milliseconds will be considered stale. 0 or negative bypasses this check
	 * @return
	 * 		A loaded playlist, or null if the file was not found, or couldn't be loaded, or was too old.
	 */
	@SuppressWarnings("deprecation")
	private Playlist loadPlaylist(String filename, long maxAgeMilliSecs) {
		// Stays null unless the file loads and passes the age check.
		Playlist loadedList = null;

		// Stored in the field so that a CANCEL arriving on the main thread can set its cancelMode
		// while load runs.
		loader = new Playlist.PlaylistLoader(); 
		if (loader != null) {
			try {
				// Taken before loading, so the age is measured from the moment the request began.
				long tstart = System.currentTimeMillis();
				loader.load(this, filename);
				// If open reports cancellation without throwing, no status is set here and null
				// is returned; a failure is ERROR_LOADING.
				if (!loader.isCancelled() && ! loader.isFailed()) {
					// About to start reading the file, and wasn't cancelled before we started
					long playlistAge = tstart - loader.timestamp;
					// Example: with the default max age of 86400000 and a timestamp 1000 ms before
					// tstart, the age is 1000 and the list is FRESH; a negative age, from a
					// timestamp later than tstart, is STALE unless the check is bypassed.
					if (maxAgeMilliSecs <= 0 || (playlistAge >= 0 && playlistAge <= maxAgeMilliSecs)) {
						loadedList = loader.toPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
					} else {
						// STALE leaves loadedList null, so onHandleIntent sends
						// PLAYLIST_NOT_LOADED carrying this status.
						setStatus(PlaylistStatus.STALE);
					}
				} else if (loader.isFailed()) {
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
			} catch (FileNotFoundException e) {
				// A missing file gets NOT_FOUND instead of ERROR_LOADING, so receivers can tell
				// the two apart.
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return loadedList;
	}


	/**
	 * Saves the Playlist to a file
	 * 
	 * @param playlist
	 * @param filename
	 */
	@SuppressWarnings({ "deprecation", "unused" })
	private void savePlaylist(Playlist playlist, String filename) {
		Intent i;

		// Null or empty arguments skip straight to ERROR_SAVING and an ERROR broadcast.
		if (playlist != null && filename != null && !"".equals(filename)) {
			setStatus(PlaylistStatus.SAVING);
			// Wraps the playlist in a loader whose save writes it; a CANCEL intent can still set
			// its cancelMode, but onDestroy skips cancelling while the status is SAVING.
			loader = new Playlist.PlaylistLoader(playlist); 
			if (loader == null) {
				return;
			}
			try {
				loader.save(this, filename);
				setStatus(PlaylistStatus.SAVED);

				i = new Intent();
				i.setAction(ACTION_PLAYLIST_SAVED);
				i.addCategory(Intent.CATEGORY_DEFAULT);
				i.putExtra(EXTRA_FILENAME, filename);
				sendBroadcast(i);	
				// Returning here keeps the ERROR_SAVING path below for failures only.
				return;				
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		// Reached for invalid arguments and after an IOException.
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}

	/**
	 * IntentService needs a name for its worker thread.
	 */
	public Audio258203_PlaylistManager() {
		super("Audio258203_PlaylistManager");
	}

	/**
	 * @return  
	 * 		One of the PlaylistStatus constants reflecting the status or operation the PlaylistManager is currently performing, or was 
	 * 		the last one performed.
	 */
	static PlaylistStatus getStatus(ContextWrapper context) {
		SharedPreferences prefs;
		PlaylistStatus st = PlaylistStatus.UNKNOWN;

		// Reads the persisted status, so callers see the state of the last operation even after
		// the service has been destroyed.
		prefs = context.getSharedPreferences(PLAYLIST_MANAGER_PREFERENCES_NAME, MODE_PRIVATE);
		if (prefs != null) {
			// A missing key leaves UNKNOWN; otherwise valueOf turns the stored name back into a
			// constant.
			if (prefs.contains("STATUS")) st = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
		}
		return st;
	}

	private void setStatus(PlaylistStatus newStatus) {
		// Updates the in-memory copy used for broadcasts before persisting.
		this.status = newStatus;
		SharedPreferences prefs = getSharedPreferences(PLAYLIST_MANAGER_PREFERENCES_NAME, MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor edit = prefs.edit();
			if (edit != null) {
				edit.putString("STATUS", newStatus.name());
				// commit writes synchronously, so a getStatus call made after setStatus returns
				// sees the new value.
				edit.commit();
			}
		}		
	}

	/**
	 * Like the two helpers below, this reads the persisted status rather than the field, so it
	 * works from any Context without a service instance.
	 */
	static boolean isExpanding(ContextWrapper context) {
		return getStatus(context) == PlaylistStatus.EXPANDING;
	}

	static boolean isLoadingOrExpanding(ContextWrapper context) {
		PlaylistStatus s = getStatus(context);
		return s == PlaylistStatus.LOADING || s == PlaylistStatus.EXPANDING;
	}

	static boolean isSavingOrExpanding(ContextWrapper context) {
		PlaylistStatus s = getStatus(context);
		return s == PlaylistStatus.SAVING || s == PlaylistStatus.EXPANDING;
	}

	@Override
	public void onCreate() {
		super.onCreate();
	}

	/**
	 * Cancels anything in progress
	 */
	@Override
	public void onDestroy() {
		// A loader whose status is SAVING is left to finish; any other pending or running load is
		// told to cancel.
		if (status != PlaylistStatus.SAVING && loader != null && (loader.isPending() || loader.isRunning())) {
			loader.cancelMode = Playlist.PlaylistLoader.CancelMode.CANCEL;
		}
		if (expander != null && (expander.isPending() || expander.isRunning())) {
			expander.cancel();
		}
		super.onDestroy();
	}

	/**
	 * Runs on the IntentService worker thread, one intent at a time in arrival order.
	 */
	@Override
	protected void onHandleIntent(Intent intent) {
		String  action, filename;
		Playlist newPL = null;
		int		files_res_id;
		int 	titles_res_id;
		int		descriptions_res_id;
		int		track_types_res_id;
		Intent 	i;
		boolean saveAfterExpanding;
		String playlistID;

		if (intent != null) {
			action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				filename = intent.getStringExtra(EXTRA_FILENAME);
				// Defaults to 86400000 ms, one day, when the caller gives no max age.
				long maxAgeMilliSecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);
				if (filename != null && !"".equals(filename)) {
					newPL = loadPlaylist(filename, maxAgeMilliSecs);
					// Cancellation is checked before the result, so even a successfully loaded
					// playlist is discarded once cancel was requested.
					if (cancelled || ((loader != null) && loader.isCancelled()) || ((expander != null) && expander.isCancelled())) {
						// We were cancelled
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					} else if (newPL != null) {
						// Loaded the playlist OK
						if (newPL != null) {
							i = new Intent();
							i.setAction(ACTION_PLAYLIST_LOADED);
							i.addCategory(Intent.CATEGORY_DEFAULT);
							// The current playlist is replaced before the broadcast, so receivers
							// calling getCurrentPlaylist see the new one.
							setCurrentPlaylist(newPL);
							i.putExtra(EXTRA_FILENAME, filename);
							sendBroadcast(i);					
						}
					} else {
						// Didn't load the file properly
						i = new Intent();
						i.setAction(ACTION_PLAYLIST_NOT_LOADED);
						i.addCategory(Intent.CATEGORY_DEFAULT);
						// The status was set inside loadPlaylist and tells receivers why nothing
						// was loaded.
						i.putExtra(EXTRA_STATUS, status.name());	// e.g. NOT_FOUND, STALE or ERROR_LOADING
						i.putExtra(EXTRA_FILENAME, filename);
						sendBroadcast(i);					
					}
				} else {
					// Bad filename
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				}
			} else if (ACTION_EXPAND.equals(action)) {
				// EXPAND works on the static current playlist, so one must have been loaded or set
				// before this request.
				setStatus(PlaylistStatus.EXPANDING);
				playlistID = null;
				Playlist sourcePL = currentPlaylist;
				if (sourcePL != null) {
					playlistID = sourcePL.id;
					files_res_id = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					titles_res_id = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					descriptions_res_id = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					track_types_res_id = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					filename = intent.getStringExtra(EXTRA_FILENAME);
					// A save needs the extra set to true and a non-empty name; a null filename
					// passes this test and savePlaylist then reports ERROR_SAVING.
					saveAfterExpanding = !"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
					if (cancelled) { 
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, sourcePL.id);
						return;
					} else if (sourcePL != null) { 
						Resources res = this.getResources();
						if (res != null) {
							// Keeps the source id and title; stored in the field so that a CANCEL
							// can call cancel on it during addTracks or build.
							expander = new Playlist.PlaylistBuilder(sourcePL.id, sourcePL.title);
							if (expander != null) {
								String[] files = res.getStringArray(files_res_id);
								String[] titles = res.getStringArray(titles_res_id);
								String[] descriptions = res.getStringArray(descriptions_res_id);
								String[] track_types = res.getStringArray(track_types_res_id);
								// Copies the description, which the builder's constructor does not
								// take.
								expander.description = sourcePL.description;  
								newPL = expander.addTracks(files, titles, descriptions, track_types).build();
							}
						}
					}
					// A cancelled builder takes precedence over any playlist it produced.
					if (expander != null && expander.isCancelled()) {
						// We were cancelled
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistID);
					} else if (newPL != null) {
						setStatus(PlaylistStatus.EXPANDED);
						if (newPL != null) {
							i = new Intent();
							i.setAction(ACTION_PLAYLIST_EXPANDED);
							i.addCategory(Intent.CATEGORY_DEFAULT);
							// The expanded playlist replaces the source as current before the
							// broadcast and before the optional save.
							setCurrentPlaylist(newPL);
							i.putExtra(EXTRA_PLAYLIST_ID, newPL.id);
							sendBroadcast(i);					
						}
						if (saveAfterExpanding) {
							// Saving sends its own SAVED or ERROR broadcast and overwrites the
							// EXPANDED status.
							savePlaylist(newPL, filename);
						}
					} else {
						// Didn't expand the playlist properly
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, playlistID);
					}						
				} else {
					// No playlist to expand
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, playlistID);
				}
			} else if (ACTION_SAVE.equals(action)) {
				// SAVE always uses the current playlist; a null one reaches savePlaylist's
				// ERROR_SAVING path.
				setStatus(PlaylistStatus.SAVING);
				filename = intent.getStringExtra(EXTRA_FILENAME);
				savePlaylist(currentPlaylist, filename);
			} else if (ACTION_CANCEL.equals(action)) {
				// Nothing to do here; cancelling is handled in onStartCommand
			}
		}
	}


	/**
	 * Runs on the main thread as each intent arrives and before it is queued, so a CANCEL can
	 * reach a job already running on the worker thread.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			String action = intent.getAction();
			if (ACTION_CANCEL.equals(action)) {
				// Set the cancelled flag and tell both the loader and expander to stop
				cancelled = true;
				if (loader != null) {
					loader.cancelMode = Playlist.PlaylistLoader.CancelMode.CANCEL;
				}
				if (expander != null) {
					expander.cancel();
				}
				// The CANCEL intent is still passed to super below and queued, and onHandleIntent
				// does nothing with it.
				stopSelf();
			}

		}
		return super.onStartCommand(intent,flags,startId);
	}

	/**
	 * Carries the current status so receivers can tell which operation ended and why; the filename
	 * and playlist id are added only when non-null.
	 */
	private void broadcastError(String filename, String playlistID) {
		Intent i = new Intent();
		i.setAction(ACTION_ERROR);
		i.addCategory(Intent.CATEGORY_DEFAULT);
		i.putExtra(EXTRA_STATUS, status.name());
		if (filename != null) i.putExtra(EXTRA_FILENAME, filename);
		if (playlistID != null) i.putExtra(EXTRA_PLAYLIST_ID, playlistID);
		sendBroadcast(i);		
	}

	/**
	 * Static, so the playlist is shared across the process and outlives each service instance.
	 */
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}

}
