/*
 * Runs playlist save, load and expand requests one at a time on the IntentService worker thread
 * and keeps the result in a static playlist that other code reads and replaces. Each step records
 * a status twice, in a volatile field and in private shared preferences, so the static helpers can
 * query progress from any context. Outcomes go out as broadcasts: loaded, not loaded, expanded,
 * saved, or an error carrying the status name. Cancel requests arrive through onStartCommand on
 * the main thread. They flag the live loader or builder, and onHandleIntent checks those flags
 * after the work returns.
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

public class Audio258189_PlaylistManager extends IntentService {
	// an intent service that loads, expands and saves playlists on its worker thread
	private volatile Playlist.PlaylistLoader playlistStore = null;
	/**
	 * Volatile because the worker thread assigns it while onStartCommand and onDestroy read it on
	 * the main thread to cancel an expansion in progress.
	 */
	private volatile Playlist.PlaylistBuilder playlistExpander = null;
	/**
	 * Set only by a CANCEL intent. The LOAD and EXPAND branches check it before reporting a
	 * result.
	 */
	private volatile boolean cancelled = false;
	/**
	 * Holds the value of the last setStatus call. Broadcasts read this field, not the preferences.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Static, so it outlives each service instance. LOAD and EXPAND replace it on success. SAVE
	 * and EXPAND read it as their input.
	 */
	private static Playlist currentPlaylist;
	static Playlist getCurrentPlaylist() { return currentPlaylist; }
	/**
	 * The status helpers read shared preferences rather than the field, so callers need only a
	 * context, not the service instance.
	 */
	static boolean isExpanding(ContextWrapper context) { return readStatus(context) == PlaylistStatus.EXPANDING; }
	static boolean isLoadingOrExpanding(ContextWrapper context) { PlaylistStatus status = readStatus(context); return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING; }
	static boolean isSavingOrExpanding(ContextWrapper context) { PlaylistStatus status = readStatus(context); return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING; }
	static void setCurrentPlaylist(Playlist p) { currentPlaylist = p; }

    public Audio258189_PlaylistManager() {
		super("Audio258189_PlaylistManager");
	}

    @Override
    public void onCreate() {
    	super.onCreate();
    }

    @Override
    public void onDestroy() {
    	// A store running a save is not flagged. Otherwise a running or pending load is told to
    	// cancel through its cancelMode.
    	if (status != PlaylistStatus.SAVING)
    		if (playlistStore != null && (playlistStore.isRunning() || playlistStore.isPending()))
    			playlistStore.cancelMode = Playlist.PlaylistLoader.CancelMode.CANCEL;

		if (playlistExpander != null && (playlistExpander.isRunning() || playlistExpander.isPending()))
			playlistExpander.cancel();

    	super.onDestroy();
    }

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// onStartCommand runs on the main thread before the intent is queued, so a CANCEL reaches
		// the loader or builder even while onHandleIntent is busy with an earlier intent.
		if (intent != null) {
			final String action = intent.getAction();
			if ("com.mivorio.dev540217.app737912.Audio258189.PlaylistManager.action.CANCEL".equals(action)) {
				cancelled = true;
		    	if (playlistStore != null) playlistStore.cancelMode = Playlist.PlaylistLoader.CancelMode.CANCEL;
		    	if (playlistExpander != null) playlistExpander.cancel();
		    	stopSelf();
			}
		}

		// The CANCEL intent is still queued here, which is why onHandleIntent later receives it
		// and does nothing.
		return super.onStartCommand(intent, flags, startId);
	}

    @Override
    protected void onHandleIntent(Intent intent) {
		if (intent == null) {
			return;
		}

		final String action = intent.getAction();

		if ("com.mivorio.dev540217.app737912.Audio258189.PlaylistManager.action.CANCEL".equals(action)) {
				// cancellation is handled in onStartCommand
		} else if ("com.mivorio.dev540217.app737912.Audio258189.PlaylistManager.action.SAVE".equals(action)) {
			// SAVE writes whatever currentPlaylist holds when the intent is handled, not a
			// playlist passed in the intent.
			setStatus(PlaylistStatus.SAVING);
			final String physicalFilename = intent.getStringExtra("com.mivorio.dev540217.app737912.PlaylistManager.extra.FILENAME");
			savePlaylist(currentPlaylist, physicalFilename);
		} else if ("com.mivorio.dev540217.app737912.Audio258189.PlaylistManager.action.LOAD".equals(action)) {
			setStatus(PlaylistStatus.LOADING);
			final String physicalFilename = intent.getStringExtra("com.mivorio.dev540217.app737912.PlaylistManager.extra.FILENAME");
			final long maxAgeMillisecs = intent.getLongExtra("com.mivorio.dev540217.app737912.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000L);  // Default max-age = 1 day
			if (physicalFilename != null && !"".equals(physicalFilename)) {
				final Playlist playlist = loadPlaylist(physicalFilename, maxAgeMillisecs);
				// Cancellation is tested before the null check, so a playlist that finished
				// loading after a cancel is discarded and reported as CANCELLED_LOADING.
				if (cancelled || (playlistStore != null && playlistStore.isCancelled()) || (playlistExpander != null && playlistExpander.isCancelled())) {
					setStatus(PlaylistStatus.CANCELLED_LOADING);
					broadcastError(physicalFilename, null);
				} else if (playlist != null) {
					if (playlist != null) {
						final Intent broadcast = new Intent();
						broadcast.setAction("com.mivorio.dev540217.app737912.Audio258189.PlaylistManager.broadcast.PLAYLIST_LOADED");
						broadcast.addCategory(Intent.CATEGORY_DEFAULT);
						// currentPlaylist is replaced before the broadcast goes out. Status stays
						// FRESH, as loadPlaylist left it.
						currentPlaylist = playlist;
						broadcast.putExtra("com.mivorio.dev540217.app737912.PlaylistManager.extra.FILENAME", physicalFilename);
						sendBroadcast(broadcast);					
					}
				} else {
					final Intent broadcast = new Intent();
					broadcast.setAction("com.mivorio.dev540217.app737912.Audio258189.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
					broadcast.addCategory(Intent.CATEGORY_DEFAULT);
					// STATUS is whatever loadPlaylist left: STALE, NOT_FOUND or ERROR_LOADING.
					broadcast.putExtra("com.mivorio.dev540217.app737912.PlaylistManager.extra.STATUS", status.name());
					broadcast.putExtra("com.mivorio.dev540217.app737912.PlaylistManager.extra.FILENAME", physicalFilename);
					sendBroadcast(broadcast);
				}
			} else {
				// Reached when the filename extra is missing or empty.
				setStatus(PlaylistStatus.ERROR_LOADING);
				broadcastError(physicalFilename, null);
			}
		} else if ("com.mivorio.dev540217.app737912.Audio258189.PlaylistManager.action.EXPAND".equals(action)) {
			setStatus(PlaylistStatus.EXPANDING);
			final Playlist curPlaylist = currentPlaylist;
			Playlist expandedPlaylist = null;
			// the track data comes from string-array resources whose ids are passed as intent extras
			if (curPlaylist != null) {
				final String playlistID = curPlaylist.id;
				// Each id defaults to 0 when its extra is absent. Resources.getStringArray throws
				// for an id that does not exist, so callers must supply real string-array ids.
				final int filesId = intent.getIntExtra("com.mivorio.dev540217.app737912.PlaylistManager.extra.FILES_RES_ID", 0);
				final int titlesId = intent.getIntExtra("com.mivorio.dev540217.app737912.PlaylistManager.extra.TITLES_RES_ID", 0);
				final int descriptionsId = intent.getIntExtra("com.mivorio.dev540217.app737912.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
				final int trackTypesId = intent.getIntExtra("com.mivorio.dev540217.app737912.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
				final String physicalFilename = intent.getStringExtra("com.mivorio.dev540217.app737912.PlaylistManager.extra.FILENAME");
				// "".equals(null) is false, so a null filename passes this test. savePlaylist then
				// rejects it with ERROR_SAVING.
				final boolean saveAfterExpanding = !"".equals(physicalFilename) && intent.getBooleanExtra("com.mivorio.dev540217.app737912.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
				if (cancelled) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, curPlaylist.id);
					return;
				} else if (curPlaylist != null) {
					final Resources resources = getResources();
					if (resources != null) {
						// Stored in the field so that a CANCEL or onDestroy arriving mid-build can
						// call cancel on it.
						playlistExpander = new Playlist.PlaylistBuilder(curPlaylist.id, curPlaylist.title);
						if (playlistExpander != null) {
							final String[] files = resources.getStringArray(filesId);
							final String[] titles = resources.getStringArray(titlesId);
							final String[] descriptions = resources.getStringArray(descriptionsId);
							final String[] trackTypes = resources.getStringArray(trackTypesId);
							// The builder starts from the id and title only, so description and
							// player state are copied across by hand before the tracks are added.
							playlistExpander.description = curPlaylist.description;
							playlistExpander.playerState = curPlaylist.playerState;
							expandedPlaylist = playlistExpander.addTracks(files, titles, descriptions, trackTypes).build();
						}
					}
				}
				// As with loading, the cancel test comes first, so a cancelled build never
				// replaces currentPlaylist.
				if (playlistExpander != null && playlistExpander.isCancelled()) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, playlistID);
				} else if (expandedPlaylist != null) {
					setStatus(PlaylistStatus.EXPANDED);
					if (expandedPlaylist != null) {
						final Intent broadcast = new Intent();
						broadcast.setAction("com.mivorio.dev540217.app737912.Audio258189.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
						broadcast.addCategory(Intent.CATEGORY_DEFAULT);
						currentPlaylist = expandedPlaylist;
						broadcast.putExtra("com.mivorio.dev540217.app737912.PlaylistManager.extra.PLAYLIST_ID", expandedPlaylist.id);
						sendBroadcast(broadcast);					
					}
					// savePlaylist moves the status from EXPANDED to SAVING and then SAVED or
					// ERROR_SAVING, so the final stored status reflects the save.
					if (saveAfterExpanding) {
						savePlaylist(expandedPlaylist, physicalFilename);					
					}
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, playlistID);
				}
			} else {
				// No current playlist exists to expand, so the error broadcast carries neither
				// filename nor id.
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError(null, null);					
			}
		}
	}

	static PlaylistStatus readStatus(ContextWrapper context) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
        final SharedPreferences sharedPreferences = context.getSharedPreferences("com.mivorio.dev540217.app737912.Audio258189.PlaylistManager", Context.MODE_PRIVATE);
        if (sharedPreferences != null && sharedPreferences.contains("STATUS")) {
        	// The stored string must be a PlaylistStatus constant name, since valueOf throws
        	// IllegalArgumentException for any other value.
        	status = PlaylistStatus.valueOf(sharedPreferences.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
        }
		return status;
	}

	private void savePlaylist(Playlist playlist, String physicalFilename) {
		if (playlist == null || physicalFilename == null || "".equals(physicalFilename)) {
				setStatus(PlaylistStatus.ERROR_SAVING);
				broadcastError(physicalFilename, null);
		} else {
			setStatus(PlaylistStatus.SAVING);
			// Kept in the field so onDestroy can see that a store exists. onDestroy skips
			// cancelling it while the status is SAVING.
			playlistStore = new Playlist.PlaylistLoader(playlist);
	    	if (playlistStore == null) return;
	    	try { 
	    		playlistStore.save(this, physicalFilename);
					setStatus(PlaylistStatus.SAVED);
					final Intent broadcast = new Intent();
					broadcast.setAction("com.mivorio.dev540217.app737912.Audio258189.PlaylistManager.broadcast.PLAYLIST_SAVED");
					broadcast.addCategory(Intent.CATEGORY_DEFAULT);
					broadcast.putExtra("com.mivorio.dev540217.app737912.PlaylistManager.extra.FILENAME", physicalFilename);
					sendBroadcast(broadcast);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_SAVING);
				broadcastError(physicalFilename, null);
			}
		}
	}

	private Playlist loadPlaylist(String physicalFilename, long maxAgeMillisecs) {
			Playlist playlist = null;
			playlistStore = new Playlist.PlaylistLoader();
	    	if (playlistStore == null) return null;
        	try { 
        		// now is taken before load, so time spent reading the file is not counted in the
        		// playlist's age.
        		final long now = System.currentTimeMillis();
				playlistStore.load(this, physicalFilename);
				// A cancelled load sets no status here, leaving LOADING, and returns null.
				// onHandleIntent then detects the cancel through isCancelled.
				if (!playlistStore.isCancelled() && !playlistStore.isFailed()) {
						// Example: with maxAge 86400000 and a timestamp 90000000 ms before now,
						// ageMillis 90000000 exceeds maxAge and the playlist is STALE. A timestamp
						// later than now gives a negative age and is also treated as STALE.
						final long ageMillis = now - playlistStore.timestamp;
						// a max-age of zero or less means the saved playlist never goes stale
						if (maxAgeMillisecs > 0 && (ageMillis < 0 || ageMillis > maxAgeMillisecs)) {
							setStatus(PlaylistStatus.STALE);
						} else {
							playlist = playlistStore.toPlaylist(this);
							setStatus(PlaylistStatus.FRESH);
						}
		        	} else if (playlistStore.isFailed()) {
		        		setStatus(PlaylistStatus.ERROR_LOADING);
		        	}
			} catch (FileNotFoundException e) {
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
			return playlist;
	}

	private void setStatus(PlaylistStatus newStatus) {
		// The field is set first so broadcasts built afterwards carry the new status. commit
		// writes synchronously on the worker thread, so readStatus callers see the change once
		// this returns.
		status = newStatus;
        final SharedPreferences sharedPreferences = getSharedPreferences("com.mivorio.dev540217.app737912.Audio258189.PlaylistManager", Context.MODE_PRIVATE);
        if (sharedPreferences != null) {
        	final SharedPreferences.Editor editor = sharedPreferences.edit();
        	if (editor != null) {
        		editor.putString("STATUS", newStatus.name());
        		editor.commit();
        	}
        }
	}

	/**
	 * Sends the status name current at the time of the call. Filename and playlist id are added
	 * only when non-null, so receivers must tolerate either being absent.
	 */
	private void broadcastError(String physicalFilename, String playlistID) {
		final Intent broadcast = new Intent();
		broadcast.setAction("com.mivorio.dev540217.app737912.Audio258189.PlaylistManager.broadcast.ERROR");
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		broadcast.putExtra("com.mivorio.dev540217.app737912.PlaylistManager.extra.STATUS", status.name());
		if (physicalFilename != null) broadcast.putExtra("com.mivorio.dev540217.app737912.PlaylistManager.extra.FILENAME", physicalFilename);
		if (playlistID != null) broadcast.putExtra("com.mivorio.dev540217.app737912.PlaylistManager.extra.PLAYLIST_ID", playlistID);
		sendBroadcast(broadcast);
	}
}
