package com.mivorio.dev540217.app737912;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

// Service to manage playlist-related tasks such as loading, expanding or saving playlists in a background thread.

public class Audio258194_PlaylistManager extends IntentService {

	// Action strings for possible actions that this service should be able to do.
	public static final String ACTION_LOAD_PLAYLIST  = "com.mivorio.dev540217.app737912.Audio258194.PlaylistManager.action.LOAD";
	public static final String ACTION_SAVE_PLAYLIST  = "com.mivorio.dev540217.app737912.Audio258194.PlaylistManager.action.SAVE";
	public static final String ACTION_EXPAND_PLAYLIST = "com.mivorio.dev540217.app737912.Audio258194.PlaylistManager.action.EXPAND";
	public static final String ACTION_CANCEL = "com.mivorio.dev540217.app737912.Audio258194.PlaylistManager.action.CANCEL";

	/**
	 * The status is stored in preferences under this key, so the static getStatus and is* checks
	 * can read it without a service instance.
	 */
	static private final String PREF_STATUS = "STATUS";
	
	
	/**
	 * These fields are written on the worker thread and read by onStartCommand and onDestroy on
	 * the main thread. They are volatile so a cancel request is seen across threads.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN; // The most recently updated playlist status flag
	private volatile Playlist.PlaylistLoader playlistFile = null;  // Used to read or write a playlist file
	private volatile Playlist.PlaylistBuilder playlistExpander = null;  // Used when expanding a playlist into a fixed-entry playlist
	private volatile boolean cancelled = false;

	/**
	 * Shared by every instance and by static callers. It is replaced only after a successful load
	 * or expansion, or through setCurrentPlaylist.
	 */
	private static Playlist currentPlaylist = null;  // Current loaded playlist, static so it persists across calls to the service


	public Audio258194_PlaylistManager() {
		// Creates a PlaylistManager instance.  Used when the service is instantiated.
		super("Audio258194_PlaylistManager");
	}
	
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}
	
	
	private Playlist loadPlaylist(String filename, long maxAgeInMs) {
		/* Loads a playlist file. 
		 * 
		 * filename [in] - name of playlist file to load
		 * maxAgeInMs [in] - Maximum age in milliseconds.  If more than this many milliseconds have elapsed since the file's timestamp, the playlist data will be considered outdated
		 *    and won't be used.  If this is 0 or less, it indicates no limit.
		 * @return Returns the loaded playlist, or null.
		 */
		Playlist playlist = null;
		playlistFile = new Playlist.PlaylistLoader();
		
		if (null != playlistFile) {
			try {
				// The time is taken before reading, so the time the read takes does not add to the
				// file's age.
				long currentTime = System.currentTimeMillis();
				playlistFile.load(this, filename);
				
				// A cancelled or failed read returns null. A cancel leaves the status unchanged for
				// the caller to report; a failure is ERROR_LOADING.
				if (playlistFile.isCancelled() || playlistFile.isFailed()) {
					playlist = null;
					if (playlistFile.isFailed()) {
						setStatus(PlaylistStatus.ERROR_LOADING);
					}
				} else {
					long fileTime = playlistFile.timestamp;
					long ageMs = currentTime - fileTime;
					// With a one-day limit (86,400,000 ms), a file 90,000,000 ms old is stale. A
					// timestamp in the future (negative age) is also stale. With a limit of 0 or
					// less, any age is accepted.
					if ((maxAgeInMs > 0) && ((ageMs < 0) || (ageMs > maxAgeInMs))) {
						playlist = null;
						setStatus(PlaylistStatus.STALE);  // Playlist file is out of date
					} else {
						playlist = playlistFile.toPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
					}
				}
			} catch (FileNotFoundException e) {
				// FileNotFoundException is a subclass of IOException, so this catch must come
				// first to get NOT_FOUND instead of ERROR_LOADING.
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		
		return playlist;
	}
	
	
	/**
	 * Returns UNKNOWN when no status has ever been stored.
	 */
	static PlaylistStatus getStatus(ContextWrapper ctx) {
		PlaylistStatus retcode = PlaylistStatus.UNKNOWN;
		SharedPreferences pref = ctx.getSharedPreferences("com.mivorio.dev540217.app737912.Audio258194.PlaylistManager", Context.MODE_PRIVATE);
		if ((pref != null) && pref.contains(Audio258194_PlaylistManager.PREF_STATUS)) {
			retcode = PlaylistStatus.valueOf( pref.getString(Audio258194_PlaylistManager.PREF_STATUS, PlaylistStatus.UNKNOWN.name()) );
		}
		return retcode;
	}
	
	static void setCurrentPlaylist(Playlist newPlaylist) {
		currentPlaylist = newPlaylist;
	}
	
	
	/**
	 * A null playlist or a null or empty filename skips straight to ERROR_SAVING and an error
	 * broadcast. On success the method returns before reaching that path.
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		// Save the given playlist under the given file.
		// 
		// playlist [in] - Playlist to save
		// filename [in] - File to save playlist as.
		//
		if ((null != playlist) && (filename != null) && (!"".equals(filename))) {
			// SAVING is set here too because onDestroy checks it to avoid interrupting a write.
			setStatus(PlaylistStatus.SAVING);
			playlistFile = new Playlist.PlaylistLoader(playlist);
			if (null == playlistFile) {
				return;
			}
			try {
				playlistFile.save(this, filename);
				
				setStatus(PlaylistStatus.SAVED);
				Intent newIntent = new Intent();
				newIntent.setAction("com.mivorio.dev540217.app737912.Audio258194.PlaylistManager.broadcast.PLAYLIST_SAVED");
				newIntent.addCategory(Intent.CATEGORY_DEFAULT);
				newIntent.putExtra("com.mivorio.dev540217.app737912.PlaylistManager.extra.FILENAME", filename);
				sendBroadcast(newIntent);
				return;
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}

	
	/**
	 * commit() writes synchronously, so the stored status is up to date before any broadcast that
	 * follows.
	 */
	private void setStatus(PlaylistStatus newStatus) {
		// Note the new status flag and store it in the prefs.
		status = newStatus;
		SharedPreferences pref = getSharedPreferences("com.mivorio.dev540217.app737912.Audio258194.PlaylistManager", Context.MODE_PRIVATE);
		if (pref != null) {
			SharedPreferences.Editor editor = pref.edit();
			if (editor != null) {
				editor.putString(PREF_STATUS, newStatus.name());
				editor.commit();
			}
		}
	}
	
	
	/**
	 * The broadcast carries the current status, so setStatus must be called before this. The
	 * filename and playlist id extras are added only when they are non-null.
	 */
	private void broadcastError(String filename, String playlistId) {
		// Call after an error is generated when loading, expanding, or saving a playlist.
		Intent errorIntent = new Intent();
		errorIntent.setAction("com.mivorio.dev540217.app737912.Audio258194.PlaylistManager.broadcast.ERROR");
		errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
		errorIntent.putExtra("com.mivorio.dev540217.app737912.PlaylistManager.extra.STATUS", status.name());
		if (filename != null) {
			errorIntent.putExtra("com.mivorio.dev540217.app737912.PlaylistManager.extra.FILENAME", filename);
		}
		if (playlistId != null) {
			errorIntent.putExtra("com.mivorio.dev540217.app737912.PlaylistManager.extra.PLAYLIST_ID", playlistId);
		}
		sendBroadcast(errorIntent);
	}

	
	/**
	 * Like the other is* checks, this reads the stored status, not an instance field.
	 */
	static boolean isExpanding(ContextWrapper ctx) {
		// Whether there's an expansion going on.
		PlaylistStatus status = getStatus(ctx);
		if (status == PlaylistStatus.EXPANDING) {
			return true;
		} else {
			return false;
		}
	}
	
	static boolean isLoadingOrExpanding(ContextWrapper ctx) {
		// Whether a playlist is being loaded or expanded.
		PlaylistStatus status = getStatus(ctx);
		if ((status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING)) {
			return true;
		} else {
			return false;
		}
	}
	

	static boolean isSavingOrExpanding(ContextWrapper ctx) {
		// Whether a playlist is being saved or expanded.
		PlaylistStatus status = getStatus(ctx);
		if ((status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING)) {
			return true;
		} else {
			return false;
		}
	}
	

	@Override	  
	public void onCreate() {
		super.onCreate();
	}
	

	@Override  
	public void onDestroy() {
	    // A running save is never interrupted. Only pending or running reads and expansions are
	    // asked to stop.
	    if ((status != PlaylistStatus.SAVING) && (null != playlistFile) && (playlistFile.isPending() || playlistFile.isRunning())) {
	    	// Ask the loader to stop.
		    playlistFile.cancelMode = Playlist.PlaylistLoader.CancelMode.CANCEL;
	    }
	    if ((null != playlistExpander) && (playlistExpander.isPending() || playlistExpander.isRunning())) {
	    	playlistExpander.cancel();
	    }
	    super.onDestroy();
	}
	  

	@Override
	protected void onHandleIntent(Intent intent) {
		// Gets called when we receive an intent to load, expand or save a playlist.  Cancel requests are handled in onStartCommand.
		//
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_LOAD_PLAYLIST.equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				final String filename = intent.getStringExtra("com.mivorio.dev540217.app737912.PlaylistManager.extra.FILENAME");
				// 1000 * 60 * 60 * 24 = 86,400,000 ms.
				final long maxAgeInMs = intent.getLongExtra("com.mivorio.dev540217.app737912.PlaylistManager.extra.MAX_AGE_MILLISECS", (long)1000 * 60 * 60 * 24);  // Defaults to one day

				if ((filename == null) || ("".equals(filename))) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename,  null);
					
				} else {
				
					Playlist playlist = loadPlaylist(filename, maxAgeInMs);
						
					// Cancellation is checked before the result, so a playlist read just before a
					// cancel is discarded.
					if (cancelled || ((null != playlistFile) && playlistFile.isCancelled()) || ((null != playlistExpander) && playlistExpander.isCancelled())) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					} else if (playlist != null) {
						if (null != playlist) {
							Intent newIntent = new Intent();
							newIntent.setAction("com.mivorio.dev540217.app737912.Audio258194.PlaylistManager.broadcast.PLAYLIST_LOADED");
							newIntent.addCategory(Intent.CATEGORY_DEFAULT);
							currentPlaylist = playlist;  // Set before broadcasting so it's available as soon as the caller gets the broadcast.
							newIntent.putExtra("com.mivorio.dev540217.app737912.PlaylistManager.extra.FILENAME", filename);
							sendBroadcast(newIntent);
						}
					} else {
						Intent newIntent = new Intent();
						newIntent.setAction("com.mivorio.dev540217.app737912.Audio258194.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
						newIntent.addCategory(Intent.CATEGORY_DEFAULT);
						// The status tells the receiver why loading failed, for example STALE,
						// NOT_FOUND or ERROR_LOADING.
						newIntent.putExtra("com.mivorio.dev540217.app737912.PlaylistManager.extra.STATUS", status.name());
						newIntent.putExtra("com.mivorio.dev540217.app737912.PlaylistManager.extra.FILENAME", filename); 
						sendBroadcast(newIntent);
					}
				}
			} else if (ACTION_EXPAND_PLAYLIST.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				
				// This local copy hides the static field. The whole expansion works on this
				// snapshot.
				Playlist currentPlaylist = getCurrentPlaylist();
				if (currentPlaylist != null) {
					String playlistId = currentPlaylist.id;
					
					int filesResId = intent.getIntExtra("com.mivorio.dev540217.app737912.PlaylistManager.extra.FILES_RES_ID", 0);  // Defaults to 0 if not set
					int titlesResId = intent.getIntExtra("com.mivorio.dev540217.app737912.PlaylistManager.extra.TITLES_RES_ID", 0);
					int descriptionsResId = intent.getIntExtra("com.mivorio.dev540217.app737912.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
					int trackTypesResId = intent.getIntExtra("com.mivorio.dev540217.app737912.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
					String filename = intent.getStringExtra("com.mivorio.dev540217.app737912.PlaylistManager.extra.FILENAME");
					boolean saveAfterExpanding = false;
					// An empty filename turns off saving after expansion.
					if (!"".equals(filename)) {
						saveAfterExpanding = intent.getBooleanExtra("com.mivorio.dev540217.app737912.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
					}
					Playlist newPlaylistData = null;
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
						return;
					} else {
						Resources res = getResources();
						if (res != null) {
							playlistExpander = new Playlist.PlaylistBuilder(currentPlaylist.id, currentPlaylist.title);
							if (playlistExpander != null) {
								String[] filesArray = res.getStringArray(filesResId);
								String[] titlesArray = res.getStringArray(titlesResId);
								String[] descriptionsArray = res.getStringArray(descriptionsResId);
								String[] trackTypesArray = res.getStringArray(trackTypesResId);
									
								// The builder only takes the id and title, so the other playlist
								// fields are copied over by hand.
								playlistExpander.description = currentPlaylist.description;
								newPlaylistData = playlistExpander.addTracks(filesArray, titlesArray, descriptionsArray, trackTypesArray).build();
							}
						}
					}
					// A cancel on the expander takes precedence over a playlist that was already
					// built.
					if ((null != playlistExpander) && (playlistExpander.isCancelled())) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
					} else if (newPlaylistData != null) {
						setStatus(PlaylistStatus.EXPANDED);
						if (null != newPlaylistData) {
							Intent newIntent = new Intent();
							newIntent.setAction("com.mivorio.dev540217.app737912.Audio258194.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
							newIntent.addCategory(Intent.CATEGORY_DEFAULT);
							Audio258194_PlaylistManager.currentPlaylist = newPlaylistData;  // Set before broadcasting so it's available as soon as the caller gets the broadcast.
							newIntent.putExtra("com.mivorio.dev540217.app737912.PlaylistManager.extra.PLAYLIST_ID", newPlaylistData.id);
							sendBroadcast(newIntent);
						}
						// Saving happens after the EXPANDED broadcast, so receivers see the
						// expansion first and then SAVING.
						if (saveAfterExpanding) {
							savePlaylist(newPlaylistData, filename);
						}
					} else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, playlistId);
					}
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			} else if (ACTION_SAVE_PLAYLIST.equals(action)) {
				setStatus(PlaylistStatus.SAVING);
				// This saves the static current playlist, whichever load or expansion last set it.
				savePlaylist(currentPlaylist, intent.getStringExtra("com.mivorio.dev540217.app737912.PlaylistManager.extra.FILENAME"));
			} else if (ACTION_CANCEL.equals(action)) {
				// Cancel requests are handled in onStartCommand.
			}
		}
	}


	/**
	 * onStartCommand runs on the main thread before the intent is queued for onHandleIntent, so a
	 * cancel can reach work already running. The queued cancel intent then does nothing.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// Handles cancel requests right away, so they can stop work that's already running on the worker thread.
		//
		if (intent != null) {
			String action = intent.getAction();
			if (ACTION_CANCEL.equals(action)) {
				cancelled = true;
				if (null != playlistFile) {
					playlistFile.cancelMode = Playlist.PlaylistLoader.CancelMode.CANCEL;
				}
				if (null != playlistExpander) {
					playlistExpander.cancel();
				}
				// Stopping the service also triggers the cancellation checks in onDestroy.
				stopSelf();
			}
		}
		// Still passed to the superclass so that IntentService queues the intent and tracks its
		// start id.
		return super.onStartCommand(intent, flags, startId);
	}
	
}
