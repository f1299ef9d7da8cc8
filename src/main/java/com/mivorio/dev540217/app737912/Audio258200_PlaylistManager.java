/*
 * Runs playlist work on a background queue, one request at a time: loading a playlist file,
 * expanding the loaded playlist into tracks taken from string-array resources, and saving a
 * playlist to a file. Each request is an action intent handled in onHandleIntent, and each outcome
 * goes out as a broadcast in the default category, with failures sharing a single error broadcast
 * that carries the status name. The playlist lives in a static field shared with other components,
 * and the status is kept in a volatile field and also persisted to SharedPreferences, so
 * readStatus and its helpers work without a running service. A cancel action is handled at once in
 * onStartCommand, while expansion reads currentPlaylist and so needs a playlist already loaded or
 * set.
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

public class Audio258200_PlaylistManager extends IntentService {
	/**
	 * Prefix for every action and broadcast string below; the extras use a shorter fixed prefix,
	 * so senders must use these constants rather than rebuilding the strings.
	 */
	static final String SCREEN_CLASS_NAME = "com.mivorio.dev540217.app737912.Audio258200";
	/**
	 * Name of the SharedPreferences file that holds the persisted status; readStatus must open the
	 * same name to see what setStatus wrote.
	 */
	static final String PREFS_KEY = "com.mivorio.dev540217.app737912.Audio258200.PlaylistManager";
	static final String PM_PREFS_KEY_STATUS = "STATUS";
	
	
    static final String PlaylistManagerActionCancel = SCREEN_CLASS_NAME + ".PlaylistManager.action.CANCEL";
    static final String PlaylistManagerActionLoad = SCREEN_CLASS_NAME + ".PlaylistManager.action.LOAD";
    static final String PlaylistManagerActionExpand = SCREEN_CLASS_NAME + ".PlaylistManager.action.EXPAND";
    static final String PlaylistManagerActionSave = SCREEN_CLASS_NAME + ".PlaylistManager.action.SAVE";
    static final String PlaylistManagerBroadcastError = SCREEN_CLASS_NAME + ".PlaylistManager.broadcast.ERROR";
    static final String PlaylistManagerBroadcastPlaylistLoaded = SCREEN_CLASS_NAME + ".PlaylistManager.broadcast.PLAYLIST_LOADED";
    static final String PlaylistManagerBroadcastPlaylistNotLoaded = SCREEN_CLASS_NAME + ".PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    static final String PlaylistManagerBroadcastPlaylistExpanded = SCREEN_CLASS_NAME + ".PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    static final String PlaylistManagerBroadcastPlaylistSaved = SCREEN_CLASS_NAME + ".PlaylistManager.broadcast.PLAYLIST_SAVED";
    static final String PlaylistManagerExtraPlaylistId = "com.mivorio.dev540217.app737912.PlaylistManager.extra.PLAYLIST_ID";
    
    static final String PlaylistManagerExtraFilename = "com.mivorio.dev540217.app737912.PlaylistManager.extra.FILENAME";
    static final String PlaylistManagerExtraMaxAgeMillisecs = "com.mivorio.dev540217.app737912.PlaylistManager.extra.MAX_AGE_MILLISECS";
    static final String PlaylistManagerExtraStatus = "com.mivorio.dev540217.app737912.PlaylistManager.extra.STATUS";
    static final String PlaylistManagerExtraTitlesResId = "com.mivorio.dev540217.app737912.PlaylistManager.extra.TITLES_RES_ID";
    static final String PlaylistManagerExtraDescriptionsResId = "com.mivorio.dev540217.app737912.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    static final String PlaylistManagerExtraFilesResId = "com.mivorio.dev540217.app737912.PlaylistManager.extra.FILES_RES_ID";
    static final String PlaylistManagerExtraTrackTypesResId = "com.mivorio.dev540217.app737912.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    static final String PlaylistManagerExtraSaveAfterExpanding = "com.mivorio.dev540217.app737912.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    

    /**
     * Volatile because it is written on the worker thread but read in onDestroy, which runs on the
     * main thread.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Held in a field, not a local, so onStartCommand and onDestroy on the main thread can cancel
     * whichever loader is currently loading or saving.
     */
    private volatile Playlist.PlaylistLoader playlistLoader;
    private volatile Playlist.PlaylistBuilder playlistExpander;
    /**
     * Static, so it outlives a single service instance and is visible to any caller in the process
     * through the getter and setter.
     */
    private static Playlist currentPlaylist;
    /**
     * Set by the cancel action on the main thread and read by the load and expand branches before
     * they report success.
     */
    private volatile boolean cancelled;


    static Playlist getCurrentPlaylist() {
    	return Audio258200_PlaylistManager.currentPlaylist;
    }
    
    
    /**
     * Returns null when the file is stale, missing, unreadable, cancelled or failed. On cancel the
     * status is left at LOADING; a failure is ERROR_LOADING.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillis) {
    	Playlist playlist = null;
    	// A fresh loader per call replaces any earlier one, so a cancel always targets the load in
    	// progress.
    	playlistLoader = new Playlist.PlaylistLoader();
    	if (playlistLoader != null) {
    		try {
    			// Taken before load(), so the time spent opening is not counted in the age.
    			long now = System.currentTimeMillis();
    			playlistLoader.load(this, filename);
    			if (!(playlistLoader.isCancelled() || playlistLoader.isFailed())) {
        			// With the default maxAgeMillis of 86400000 and a timestamp 1000 ms before
        			// now, ageMillis is 1000 and the playlist is FRESH; a timestamp ahead of now
        			// gives a negative age and STALE unless maxAgeMillis is 0 or less.
        			long ageMillis = now - playlistLoader.timestamp;
        			// Check playlist age (if maxAgeMillis > 0)
        			if (maxAgeMillis <= 0 || (ageMillis >= 0 && ageMillis <= maxAgeMillis)) {
        				// Conversion happens only after the age check passes, so a stale file is
        				// never turned into a playlist.
        				playlist = playlistLoader.toPlaylist(this);
        				setStatus(PlaylistStatus.FRESH);
        			} else {
        				setStatus(PlaylistStatus.STALE);
        			}
    			} else if (playlistLoader.isFailed()) {
    				setStatus(PlaylistStatus.ERROR_LOADING);
    			}
        	} catch (FileNotFoundException e) {
        		// This catch must stay before the IOException one, since FileNotFoundException is
        		// a subclass and would otherwise be reported as ERROR_LOADING.
        		setStatus(PlaylistStatus.NOT_FOUND);
        	} catch (IOException e) {
        		e.printStackTrace();
        		setStatus(PlaylistStatus.ERROR_LOADING);
        	}
    	}
    	
    	return playlist;
    }

    
    /**
     * Replaces the shared playlist that getCurrentPlaylist returns and that the expand and save
     * actions read.
     */
    static void setCurrentPlaylist(Playlist playlist) {
    	Audio258200_PlaylistManager.currentPlaylist = playlist;
    }
    
    
    /**
     * commit() writes synchronously, so the persisted status is already updated when the broadcast
     * that usually follows is sent.
     */
    private void setStatus(PlaylistStatus status) {
    	this.status = status;
    	SharedPreferences sharedPrefs = getSharedPreferences(PREFS_KEY, Context.MODE_PRIVATE);
    	if (sharedPrefs != null) {
        	SharedPreferences.Editor editor = sharedPrefs.edit();
        	if (editor != null) {
        		editor.putString(PM_PREFS_KEY_STATUS, status.name());
        		editor.commit();
        	}
    	}
    }
    
    
    /**
     * Reads a persisted status from the SharedPreferences file.
     */
    static PlaylistStatus readStatus(ContextWrapper context) {
    	// UNKNOWN is the result when the key has never been written; stored values come from
    	// name(), so valueOf maps them back to the same constant.
    	PlaylistStatus status = PlaylistStatus.UNKNOWN;
    	SharedPreferences sharedPrefs = context.getSharedPreferences(PREFS_KEY, Context.MODE_PRIVATE);
    	if (sharedPrefs != null && sharedPrefs.contains(PM_PREFS_KEY_STATUS)) {
    		status = PlaylistStatus.valueOf(sharedPrefs.getString(PM_PREFS_KEY_STATUS, PlaylistStatus.UNKNOWN.name()));
    	}
    	return status;
    }
    
    
    static boolean isExpanding(ContextWrapper context) {
		return readStatus(context) == PlaylistStatus.EXPANDING;
    }
    
    
    /**
     * Like the other helpers, this reads the persisted status rather than the field, so it answers
     * from any component holding a Context.
     */
    static boolean isLoadingOrExpanding(ContextWrapper context) {
		final PlaylistStatus status = readStatus(context);
		return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
    }
    
    
    static boolean isSavingOrExpanding(ContextWrapper context) {
		final PlaylistStatus status = readStatus(context);
		return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
    }
    
    
    /**
     * Sends whatever status is current at call time, so each caller sets the failure status first;
     * filename and playlist id are added only when non-null.
     */
    private void broadcastError(String filename, String playlistId) {
		Intent intent = new Intent();
		intent.setAction(PlaylistManagerBroadcastError);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(PlaylistManagerExtraStatus, status.name());
		if (filename != null) {
			intent.putExtra(PlaylistManagerExtraFilename, filename);
		}
		if (playlistId != null) {
			intent.putExtra(PlaylistManagerExtraPlaylistId, playlistId);
		}
		this.sendBroadcast(intent);
    }

    
    public Audio258200_PlaylistManager() {
        // The name is given to IntentService for its worker thread.
        super("Audio258200_PlaylistManager");
    }


    @Override
    public void onCreate() {
    	super.onCreate();
    }
    
    
    /**
     * Runs on the main thread before the intent is queued, so a cancel takes effect during the
     * current job instead of waiting behind it.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
    	// Check for cancel action
    	if (intent != null) {
	        if (PlaylistManagerActionCancel.equals(intent.getAction())) {
	        	// Set a flag indicating that a cancel was requested
	        	cancelled = true;
	        	
	        	// Cancel any in-progress operations
	        	if (playlistLoader != null) {
	        		// The loader is cancelled by switching its cancelMode field rather than
	        		// through a method call.
	        		playlistLoader.cancelMode = Playlist.PlaylistLoader.CancelMode.CANCEL;
	        	}
	        	if (playlistExpander != null) {
	        		playlistExpander.cancel();
	        	}

	        	// Stop service
	        	stopSelf();
	        }
    	}
    	// The cancel intent is still queued; onHandleIntent later matches none of its branches and
    	// does nothing with it.
    	return super.onStartCommand(intent, flags, startId);
	}


	/**
	 * A loader is left running while the status is SAVING, so destroying the service does not
	 * interrupt a save; a pending or running expansion is always cancelled.
	 */
	@Override
    public void onDestroy() {
    	// Cancel an in-progress load unless we are saving
    	if (status != PlaylistStatus.SAVING) {
	    	if (playlistLoader != null && (playlistLoader.isPending() || playlistLoader.isRunning())) {
	    		playlistLoader.cancelMode = Playlist.PlaylistLoader.CancelMode.CANCEL;
	    	}
    	}
    	// Cancel an in-progress expansion
    	if (playlistExpander != null && (playlistExpander.isPending() || playlistExpander.isRunning())) {
    		playlistExpander.cancel();
    	}
    	
    	// Chain to the super onDestroy
    	super.onDestroy();
    }


	/**
	 * Each branch sets its in-progress status first, so readStatus reports LOADING, EXPANDING or
	 * SAVING while the work runs.
	 */
	@Override
    protected void onHandleIntent(Intent intent) {
    	if (intent != null) {
    		final String action = intent.getAction();
    		
	        if (PlaylistManagerActionLoad.equals(action)) {
	        	setStatus(PlaylistStatus.LOADING);
	        	
	        	final String filename = intent.getStringExtra(PlaylistManagerExtraFilename);
	        	// The default is 24 hours in milliseconds; a value of 0 or below turns the age
	        	// check off.
	        	final long maxAgeMillis = intent.getLongExtra(PlaylistManagerExtraMaxAgeMillisecs, 86400000L);
	        	
	        	if (filename != null && !"".equals(filename)) {
		        	Playlist playlist = loadPlaylist(filename, maxAgeMillis);
		        	// A cancel from any source (flag, loader or expander) sends the outcome to the
		        	// cancelled branch, even when a playlist was loaded.
		        	if (!cancelled &&
		                    (playlistLoader == null || !playlistLoader.isCancelled()) &&
		                    (playlistExpander == null || !playlistExpander.isCancelled())) {
			        	// On success the status stays FRESH, as set in loadPlaylist.
			        	if (playlist != null) {
			        		// Broadcast success
			    			if (playlist != null) {
			    				Intent broadcastIntent = new Intent();
			    				broadcastIntent.setAction(PlaylistManagerBroadcastPlaylistLoaded);
			    				broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
			    				// Stored before the broadcast so receivers can fetch it with
			    				// getCurrentPlaylist when the broadcast arrives.
			    				setCurrentPlaylist(playlist);
			    				broadcastIntent.putExtra(PlaylistManagerExtraFilename, filename);
			    				sendBroadcast(broadcastIntent);
			    			}
						} else {
			    			// Broadcast
			    			Intent broadcastIntent = new Intent();
			    			broadcastIntent.setAction(PlaylistManagerBroadcastPlaylistNotLoaded);
			    			broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
			    			// Carries the reason: STALE, NOT_FOUND or ERROR_LOADING.
			    			broadcastIntent.putExtra(PlaylistManagerExtraStatus, status.name());
							broadcastIntent.putExtra(PlaylistManagerExtraFilename, filename);
			    			this.sendBroadcast(broadcastIntent);
			    		}
		        	} else {
						// Load operation was cancelled - broadcast error
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						// The error broadcast carries CANCELLED_LOADING, set just before it.
						broadcastError(filename, null);
		        	}
	        	} else {
	        		// No filename passed - broadcast error
	        		setStatus(PlaylistStatus.ERROR_LOADING);
	        		// Reached for a null or empty filename; a null filename is simply left out of
	        		// the broadcast.
	        		broadcastError(filename, null);
	        	}
	        } else if (PlaylistManagerActionExpand.equals(action)) {
	        	setStatus(PlaylistStatus.EXPANDING);
	        	
	        	// Read once, so a setCurrentPlaylist call made during expansion does not change
	        	// what this run expands.
	        	final Playlist unexpandedPlaylist = Audio258200_PlaylistManager.currentPlaylist;
	        	// Default resource IDs to 0
	        	int filesResId = 0;
	        	int titlesResId = 0;
	        	int descsResId = 0;
	        	int typesResId = 0;
	        	if (unexpandedPlaylist != null) {
		        	// Each missing extra leaves its resource ID at 0.
		        	filesResId = intent.getIntExtra(PlaylistManagerExtraFilesResId, filesResId);
		        	titlesResId = intent.getIntExtra(PlaylistManagerExtraTitlesResId, titlesResId);
		        	descsResId = intent.getIntExtra(PlaylistManagerExtraDescriptionsResId, descsResId);
		        	typesResId = intent.getIntExtra(PlaylistManagerExtraTrackTypesResId, typesResId);
		        	String filename = intent.getStringExtra(PlaylistManagerExtraFilename);
		        	
		        	boolean saveAfterExpanding = false;
		        	// Only an empty filename blocks saving; a null filename still allows it, and
		        	// savePlaylist then reports ERROR_SAVING.
		        	if (!"".equals(filename))
		        		saveAfterExpanding = intent.getBooleanExtra(PlaylistManagerExtraSaveAfterExpanding, false);
	
		        	// Create and do the expansion (runs on this thread)
		        	Playlist expandedPlaylist = null;
		        	if (cancelled) {
		        		setStatus(PlaylistStatus.CANCELLED_EXPANDING);
		        		// A cancel that arrived before expansion started skips building and
		        		// returns at once.
		        		broadcastError(null, unexpandedPlaylist.id);
		        		return;
		        	} else {
		        		if (unexpandedPlaylist != null) {
		        			Resources resources = getResources();
		        			if (resources != null) {
		            			// Stored in the field so a cancel from the main thread can reach
		            			// this builder while addTracks runs.
		            			playlistExpander = new Playlist.PlaylistBuilder(unexpandedPlaylist.id, unexpandedPlaylist.title);
		            			if (playlistExpander != null) {
		                        	String[] files = resources.getStringArray(filesResId);
		                        	String[] titles = resources.getStringArray(titlesResId);
		                        	String[] descriptions = resources.getStringArray(descsResId);
		                        	String[] trackTypes = resources.getStringArray(typesResId);
		                    		Playlist.PlaylistBuilder builder = playlistExpander;
		                    		// Copied by hand because the builder constructor takes only
		                    		// the id and title.
		                    		builder.description = unexpandedPlaylist.description;
		                    		expandedPlaylist = builder.addTracks(files, titles, descriptions, trackTypes).build();
		            			}
		        			}
		        		}
		        	}

		        	// Checked before the result, so a cancelled build is reported as cancelled
		        	// even if build() returned a playlist.
		        	if (playlistExpander != null && playlistExpander.isCancelled()) {
		        		// Expanding operation was cancelled - broadcast error
		        		setStatus(PlaylistStatus.CANCELLED_EXPANDING);
		        		broadcastError(null, unexpandedPlaylist.id);
		        	} else if (expandedPlaylist != null) {
		        		// Broadcast success
		        		setStatus(PlaylistStatus.EXPANDED);
		    			if (expandedPlaylist != null) {
		    				Intent broadcastIntent = new Intent();
		    				broadcastIntent.setAction(PlaylistManagerBroadcastPlaylistExpanded);
		    				broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		    				// Replaced before the broadcast, as in the load branch.
		    				setCurrentPlaylist(expandedPlaylist);
		    				broadcastIntent.putExtra(PlaylistManagerExtraPlaylistId, expandedPlaylist.id);
		    				sendBroadcast(broadcastIntent);
		    			}
		    			
		    			// Save the playlist to the specified file if required
		            	if (saveAfterExpanding) {
		            		// Saving moves the status on to SAVED or ERROR_SAVING, so EXPANDED is
		            		// not the final persisted status in this case.
		            		savePlaylist(expandedPlaylist, filename);
		            	}
		        	} else {
		        		// Expansion failed - broadcast error
		        		setStatus(PlaylistStatus.ERROR_EXPANDING);
		        		broadcastError(null, unexpandedPlaylist.id);
		        	}
	        	} else {
	        		// Playlist not loaded - broadcast error
	        		setStatus(PlaylistStatus.ERROR_EXPANDING);
	        		// No playlist exists to name, so the error broadcast carries neither a
	        		// filename nor an id.
	        		broadcastError(null, null);
	        	}
	        } else if (PlaylistManagerActionSave.equals(action)) {
	        	// Set before savePlaylist, so onDestroy sees SAVING and leaves the loader that
	        	// performs the save alone.
	        	setStatus(PlaylistStatus.SAVING);
	        	final String filename = intent.getStringExtra(PlaylistManagerExtraFilename);
	        	// A null currentPlaylist is rejected in savePlaylist and reported as ERROR_SAVING.
	        	savePlaylist(currentPlaylist, filename);
	        }
    	}
    }
    
    
    private void savePlaylist(Playlist playlist, String filename) {
    	boolean saveResult = false;
    	// A null playlist or a null or empty filename skips the save entirely and falls through to
    	// the error report.
    	if (playlist != null && filename != null && !"".equals(filename)) {
        	setStatus(PlaylistStatus.SAVING);
        	// This wraps the playlist for writing and replaces any loader left from an earlier
        	// load, so cancels now target the save.
        	playlistLoader = new Playlist.PlaylistLoader(playlist);
        	if (playlistLoader != null) {
        		try {
    	        	// Save the playlist
    	        	playlistLoader.save(this, filename);
    	        	saveResult = true;
    	        	setStatus(PlaylistStatus.SAVED);

    	        	// Broadcast save action
					Intent broadcastIntent = new Intent();
					broadcastIntent.setAction(PlaylistManagerBroadcastPlaylistSaved);
					broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
					broadcastIntent.putExtra(PlaylistManagerExtraFilename, filename);
					sendBroadcast(broadcastIntent);
    	        } catch (IOException e) {
            		// An IOException leaves saveResult false, so control reaches the error report
            		// below.
            		e.printStackTrace();
            	}
        	}
    	}
    	
    	// If we get here the save failed - broadcast error
    	if (!saveResult) {
    		// SAVED is overwritten only when the save did not finish, so a successful save never
    		// also sends an error.
    		setStatus(PlaylistStatus.ERROR_SAVING);
    		broadcastError(filename, null);
    	}
    }
}
