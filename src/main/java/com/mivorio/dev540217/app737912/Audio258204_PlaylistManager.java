package com.mivorio.dev540217.app737912;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.text.format.DateUtils;

import com.mivorio.dev540217.app737912.Playlist.PlaylistBuilder;
import com.mivorio.dev540217.app737912.Playlist.PlaylistLoader;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * IntentService that loads, expands and saves playlists one intent at a time on its worker thread.
 * Progress is written to SharedPreferences, so other components can read it through the static
 * getStatus helpers. Results are announced by broadcast, and the loaded playlist is kept in a
 * static field shared by every instance.
 */
public class Audio258204_PlaylistManager extends IntentService {
	
	/* prefix for the action, extra and broadcast names */
	private static final String PACKAGE_NAME = "com.mivorio.dev540217.app737912";
	
	/* actions */
	public static final String ACTION_LOAD 		= PACKAGE_NAME + ".Audio258204.PlaylistManager.action.LOAD";
	public static final String ACTION_SAVE	 	= PACKAGE_NAME + ".Audio258204.PlaylistManager.action.SAVE";
	public static final String ACTION_EXPAND 	= PACKAGE_NAME + ".Audio258204.PlaylistManager.action.EXPAND";
	public static final String ACTION_CANCEL 	= PACKAGE_NAME + ".Audio258204.PlaylistManager.action.CANCEL";
	
	/* extras */
	public static final String EXTRA_FILENAME = PACKAGE_NAME + ".PlaylistManager.extra.FILENAME";
	public static final String EXTRA_MAX_AGE_MILLISECS = PACKAGE_NAME + ".PlaylistManager.extra.MAX_AGE_MILLISECS";
	public static final String EXTRA_FILES_RES_ID = PACKAGE_NAME + ".PlaylistManager.extra.FILES_RES_ID";
	public static final String EXTRA_TITLES_RES_ID = PACKAGE_NAME + ".PlaylistManager.extra.TITLES_RES_ID";
	public static final String EXTRA_DESCRIPTIONS_RES_ID = PACKAGE_NAME + ".PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	public static final String EXTRA_TRACK_TYPES_RES_ID = PACKAGE_NAME + ".PlaylistManager.extra.TRACK_TYPES_RES_ID";
	public static final String EXTRA_SAVE_AFTER_EXPANDING = PACKAGE_NAME + ".PlaylistManager.extra.SAVE_AFTER_EXPANDING";

	public static final String EXTRA_PLAYLIST_ID = PACKAGE_NAME + ".PlaylistManager.extra.PLAYLIST_ID";
	public static final String EXTRA_STATUS = PACKAGE_NAME + ".PlaylistManager.extra.STATUS";
	
	/* broadcasts */
	public static final String BROADCAST_PLAYLIST_LOADED 	= PACKAGE_NAME + ".Audio258204.PlaylistManager.broadcast.PLAYLIST_LOADED";
	public static final String BROADCAST_PLAYLIST_NOT_LOADED= PACKAGE_NAME + ".Audio258204.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	public static final String BROADCAST_PLAYLIST_EXPANDED 	= PACKAGE_NAME + ".Audio258204.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	public static final String BROADCAST_PLAYLIST_SAVED 	= PACKAGE_NAME + ".Audio258204.PlaylistManager.broadcast.PLAYLIST_SAVED";
	public static final String BROADCAST_ERROR 				= PACKAGE_NAME + ".Audio258204.PlaylistManager.broadcast.ERROR";
	
	/* status */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    private volatile PlaylistLoader loader;
    private volatile PlaylistBuilder expander;
    
    /* playlistManager cancellation flag */
    private volatile boolean cancelled;
    
    /* the currently loaded playlist */
	private static Playlist currentPlaylist;
	
	/**
	 * Returns the current playlist.
	 * @return The current playlist, or null if none assigned/loaded
	 */
	static Playlist getCurrentPlaylist() {
		// This static field is written on the worker thread and may be read from other threads
		// without synchronization.
		return currentPlaylist;
	}
	
	/**
	 * Attempt to load the specified playlist
	 * @param playlistFilename the playlist that's being loaded
	 * @param maxAgePlaylist the maximum age of the playlist, in milliseconds 
	 * @return The playlist that was loaded, or null if it was not (because
	 * it no longer exists, was corrupt, too old, etc.)
	 */
	private Playlist loadPlaylist(String playlistFilename, long maxAgePlaylist) {	
		Playlist playlist = null;
		
		/* attempt to load the playlist */
		loader = new PlaylistLoader();
		if( loader != null ) {
			try {
				/* attempt to load the playlist */
				final long now = System.currentTimeMillis();
				loader.load(this, playlistFilename);
				// A cancelled load does not change the status, so it stays LOADING as set by the
				// caller, and null is returned. A failed load is ERROR_LOADING.
				if( loader.isCancelled() || loader.isFailed() ) {
					/* loading was cancelled or failed */
					if( loader.isFailed() ) setStatus(PlaylistStatus.ERROR_LOADING);
				}
				else {
					final long age = now - loader.timestamp;
					// A max age of zero or less turns the age check off. A negative age means the
					// saved timestamp is in the future, and that also counts as stale. With the
					// default of one day, 86,400,000 ms, a file saved 25 hours ago has an age of
					// 90,000,000 ms, so the status becomes STALE and null is returned.
					if( maxAgePlaylist > 0 && ( age < 0 || age > maxAgePlaylist ) ) { 
						/* playlistManager out of date */
						setStatus(PlaylistStatus.STALE);
					}
					else {
						/* successfully loaded playlistManager */
						playlist = loader.toPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
					}
				}
			}
			catch( FileNotFoundException e ) {
				setStatus(PlaylistStatus.NOT_FOUND);
			}
			catch( IOException e ) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		
		/* the playlistManager load has been attempted */		
		return playlist;
	}
	
	/**
	 * Utility function for determining the status of PlaylistManager
	 * without having to poke around inside SharedPreferences
	 * @param context The context providing/requesting the status
	 * @return The status of playlistManager loading and pre-processing
	 */
	static PlaylistStatus getStatus(ContextWrapper context) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		final SharedPreferences prefs = context.getSharedPreferences(PACKAGE_NAME + ".Audio258204.PlaylistManager", Context.MODE_PRIVATE);
		if( prefs != null && prefs.contains("STATUS")) {
			// valueOf throws if the stored text is not the name of a PlaylistStatus constant, so
			// renaming a constant breaks reading values already stored.
			status = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
		}
		return status;
	}
	
	/**
	 * Utility function for code brevity. Sets a playlist as current.
	 * @param playlist The playlist that has been loaded
	 */
	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}
	
	/**
	 * Attempt to save the specified playlist
	 * @param playlist The playlist to save
	 * @param playlistFilename the filename to which the playlist should be saved 
	 */
	private void savePlaylist(Playlist playlist, String playlistFilename) {	
		/* check that both the filename and playlist are valid */
		if( playlist == null || playlistFilename == null || "".equals(playlistFilename) ) {
			/* set the error status and broadcast it */
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(playlistFilename, null);
		}
		else {
			/* attempt to save the playlist */
			setStatus(PlaylistStatus.SAVING);
			// This replaces the loader field. onDestroy does not cancel the loader while the
			// status is SAVING.
			loader = new PlaylistLoader(playlist);
			if( loader == null ) return;
			try {
				loader.save(this, playlistFilename);
				
				/* save completed! Broadcast a message to that effect */
				setStatus(PlaylistStatus.SAVED);

				/* done, broadcast success */
				final Intent intent = new Intent();
				intent.setAction(BROADCAST_PLAYLIST_SAVED);
				intent.addCategory(Intent.CATEGORY_DEFAULT);
				intent.putExtra(EXTRA_FILENAME, playlistFilename);
				sendBroadcast(intent);
				return;
			} 
			catch (IOException e) {
				e.printStackTrace();
			}
			
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(playlistFilename, null);
		}
	}
	
	/**
	 * Update the status of the loading of the selected playlist
	 * @param newStatus The status to which the playlist is being set
	 */
    private void setStatus(PlaylistStatus newStatus) {
    	status = newStatus;
		// The preferences name must match the one in getStatus, or readers will only ever see
		// UNKNOWN.
		final SharedPreferences prefs = getSharedPreferences(PACKAGE_NAME + ".Audio258204.PlaylistManager", Context.MODE_PRIVATE);
		if( prefs == null ) return;
		
		final SharedPreferences.Editor editor = prefs.edit();
		if( editor == null ) return;
		editor.putString("STATUS", newStatus.name());
		// commit writes synchronously, so the new status can be read before any broadcast that
		// follows is sent.
		editor.commit();
    }
    
	/**
	 * Broadcasts a message indicating that there was an error in the playlist manager
	 * @param playlistFilename The playlist being loaded/saved when the error occurred
	 * @param playlistId The playlist id being expanded when the error occurred
	 */
    private void broadcastError(String playlistFilename, String playlistId) {
		final Intent intent = new Intent();
		intent.setAction(BROADCAST_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		// The status field is read here, so every caller calls setStatus before broadcastError.
		intent.putExtra(EXTRA_STATUS, status.name());
		if( playlistFilename != null ) intent.putExtra(EXTRA_FILENAME, playlistFilename);
		if( playlistId != null ) intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		sendBroadcast(intent);
    }
	
	/**
	 * Convenience method for determines whether playlistManager is expanding
	 * @param context the context requesting the check
	 * @return true if the playlist is expanding (from metadata), false otherwise
	 */
    static boolean isExpanding(ContextWrapper context) {
    	return getStatus(context) == PlaylistStatus.EXPANDING;
    }
    
	/**
	 * Convenience method for determining if playlistManager is being loaded or expanded
	 * @param context the context requesting the check
	 * @return true if the playlist is being loaded 
	 * or expanded (from metadata), false otherwise
	 */
    static boolean isLoadingOrExpanding(ContextWrapper context) {
    	final PlaylistStatus status = getStatus(context);
    	return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }
    
	/**
	 * Convenience method for determining if the playlist is being saved and/or expanded
	 * @param context the context requesting the check
	 * @return true if the playlist is being saved or expanded (from metadata)
	 */
    static boolean isSavingOrExpanding(ContextWrapper context) {
    	final PlaylistStatus status = getStatus(context);
    	return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    /**
     * Default constructor
     */
	public Audio258204_PlaylistManager() {
		// IntentService uses this name for its worker thread.
		super("Audio258204_PlaylistManager");
	}

	@Override
	public void onCreate() {
		super.onCreate();
	}

	@Override
	public void onDestroy() {
		/* if still loading playlistManager (and not saving), then cancel it */
		if( status != PlaylistStatus.SAVING && loader != null && ( loader.isPending() || loader.isRunning() ) ) {
			loader.cancelMode = PlaylistLoader.CancelMode.CANCEL;
		}
		/* if still expanding playlistManager, then cancel it */
		if( expander != null && (expander.isPending() || expander.isRunning()) ) {
			expander.cancel();
		}
		
		/* now actually destroy the service */
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if( intent != null ) {
			final String action = intent.getAction();
			if( ACTION_LOAD.equals(action)) {
			    /* set the status to loading */
			    setStatus(PlaylistStatus.LOADING);

			    /* load the params */
				final String playlistFilename = intent.getStringExtra(EXTRA_FILENAME);
			    // If no max age is given, the playlist may be at most one day old.
			    final long maxAgePlaylist = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DateUtils.DAY_IN_MILLIS);
				if( playlistFilename == null || "".equals(playlistFilename) ) {
					/* set the error status and broadcast it */
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(playlistFilename, null);
				}
				else {
					final Playlist playlist = loadPlaylist(playlistFilename, maxAgePlaylist);
					// Cancellation is checked even when a playlist was returned, and it takes
					// priority over a successful load.
					if( cancelled || ( loader != null && loader.isCancelled() )|| (expander != null && expander.isCancelled()) ) {
						/* our action was cancelled, let everyone know */
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(playlistFilename, null);
					}
					else {
						if( playlist != null ){
							if( playlist != null ) {
								/* done, broadcast success */
								final Intent loadedIntent = new Intent();
								loadedIntent.setAction(BROADCAST_PLAYLIST_LOADED);
								loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
								// The current playlist is set before the broadcast, so receivers
								// that call getCurrentPlaylist see the new one.
								setCurrentPlaylist(playlist);
								loadedIntent.putExtra(EXTRA_FILENAME, playlistFilename);
								sendBroadcast(loadedIntent);
							}
						}
						else {
							/* if we get here, then an attempt to load the playlistManager failed */
							
							/* notify that playlistManager could not be loaded */
							final Intent notLoadedIntent = new Intent();
							notLoadedIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
							notLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
							// This carries STALE, NOT_FOUND or ERROR_LOADING.
							notLoadedIntent.putExtra(EXTRA_STATUS, status.name());
							notLoadedIntent.putExtra(EXTRA_FILENAME, playlistFilename);
							sendBroadcast(notLoadedIntent);
							}
					}
				}
			}
			else if( ACTION_EXPAND.equals(action)) {
				/* set the status to expanding */
				setStatus(PlaylistStatus.EXPANDING);
								
				/* grab the playlists to merge from */
				final Playlist playlist = getCurrentPlaylist();
				if( playlist != null ) {
				final String playlistId = playlist.id;
				
				/* load resources */
				final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
				final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0); 
				final int descResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
				final int typesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
				
				/* if file save requested, grab save filename */
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				// A missing filename is null, not "", so it passes this test. savePlaylist then
				// reports ERROR_SAVING for it.
				final boolean saveAfterExpanding = !"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
				
				/* try to merge the new playlist and save it */
				Playlist newPlaylist = null;
				if( cancelled ) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, playlist.id);
					return;
				}
				else if ( playlist == null ){
					/* something failed, could not get params for the metadata load */
				}
				else {
					/* retrieve the resources specified */
					final Resources res = getResources();
					if( res != null ){
						/* merge the playlistManager from the various resources */			
						expander = new PlaylistBuilder(playlist.id, playlist.title);
						if( expander != null ) {
							final String[] filesStrArr = res.getStringArray(filesResId);
							final String[] titlesStrArr = res.getStringArray(titlesResId);
							final String[] descStrArr = res.getStringArray(descResId);
							final String[] typesStrArr = res.getStringArray(typesResId);
							newPlaylist = expander.addTracks(filesStrArr, titlesStrArr, descStrArr, typesStrArr).build();
						}
					}
				}
				
				/* if we were interrupted while expanding */
				if( expander != null && expander.isCancelled() ) {
					/* we were interrupted, let everyone know */
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, playlistId);
				}
				else if( newPlaylist != null ) {
					/* success! */
					setStatus(PlaylistStatus.EXPANDED);
					

					/* done, broadcast success */
					if( newPlaylist != null ) {
						final Intent expandedIntent = new Intent();
						expandedIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
						expandedIntent.addCategory(Intent.CATEGORY_DEFAULT);
						setCurrentPlaylist(newPlaylist);
						expandedIntent.putExtra(EXTRA_PLAYLIST_ID, newPlaylist.id);
						sendBroadcast(expandedIntent);
					}
					
					/* suck the bones -- any saves? */
					if( saveAfterExpanding ) {
						// The save runs only after the EXPANDED broadcast, so the status then
						// moves on to SAVING and ends as SAVED or ERROR_SAVING.
						savePlaylist(newPlaylist, filename);
					}
				}
				else {
					/* trouble -- this shouldn't happen... */
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, playlistId);
				}
				}
				else {
					/* no current playlist to expand */
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			}
			else if( ACTION_SAVE.equals(action)) {
				/* let everyone know we are saving the playlist */
				setStatus(PlaylistStatus.SAVING);
				
				/* now attempt to save the playlist */
			    final String playlistFilename = intent.getStringExtra(EXTRA_FILENAME);
				// This saves whatever playlist is current. If there is none, savePlaylist sets
				// ERROR_SAVING and broadcasts an error.
				savePlaylist(getCurrentPlaylist(), playlistFilename);
			}
			else if( ACTION_CANCEL.equals(action)) {
				/* cancelling is handled in onStartCommand */
			}
		
		}
	}
	
    /**
     * This runs on the main thread before the intent is queued, so a CANCEL can reach a load or
     * expand that is already running on the worker thread. Once set, the cancelled flag is never
     * cleared in this class, so later LOAD and EXPAND intents handled by this instance also report
     * cancellation.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
    	/* if we are being cancelled */
    	if( intent != null && ACTION_CANCEL.equals(intent.getAction()) ) {
    		/* stop saving/loading/expanding */
    		cancelled = true;
    		if( loader != null ) {
    			loader.cancelMode = PlaylistLoader.CancelMode.CANCEL;
    		}
    		if( expander != null ) {
    			expander.cancel();
    		}
    		
    		/* and stop the service */
    		stopSelf();
    	}
    	
    	/* let our parent handle the command */
        return super.onStartCommand(intent, flags, startId);
    }

}
