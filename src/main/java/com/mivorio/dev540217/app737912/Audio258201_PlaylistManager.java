/*
 * Runs playlist work on the IntentService worker thread, one request at a time. A load request
 * reads a saved playlist through Playlist.PlaylistLoader and keeps it only if it is fresh. An
 * expand request rebuilds the current playlist from string-array resources with
 * Playlist.PlaylistBuilder, and a save request writes the current playlist to a file. The result
 * lives in a static field read through getCurrentPlaylist, while each step records a
 * PlaylistStatus in a field and in shared preferences and announces its outcome by broadcast.
 * Cancel requests are acted on in onStartCommand, outside the queue, by flagging the loader and
 * builder in use.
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
 * Loads, expands and saves playlists on a background thread, reporting the
 * outcome through broadcasts and a status kept in shared preferences.
 */
public class Audio258201_PlaylistManager extends IntentService {
	
	/**
	 * Set on the main thread by a cancel request and never cleared, so any later load or expand
	 * handled by this instance is reported as cancelled.
	 */
	private volatile boolean cancelled;
    /**
     * Volatile because the main thread reads it in onStartCommand and onDestroy to cancel work the
     * worker thread is running; savePlaylist also replaces it.
     */
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistBuilder expander;
    /**
     * Mirrors the value setStatus last wrote to preferences; broadcasts copy its name into
     * EXTRA_STATUS.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	
	static final String ACTION_LOAD = "com.mivorio.dev540217.app737912.Audio258201.PlaylistManager.action.LOAD";
	static final String ACTION_SAVE = "com.mivorio.dev540217.app737912.Audio258201.PlaylistManager.action.SAVE";
    static final String ACTION_EXPAND = "com.mivorio.dev540217.app737912.Audio258201.PlaylistManager.action.EXPAND";
    static final String ACTION_CANCEL = "com.mivorio.dev540217.app737912.Audio258201.PlaylistManager.action.CANCEL";
	
	static final String EXTRA_FILENAME = "com.mivorio.dev540217.app737912.PlaylistManager.extra.FILENAME";
	static final String EXTRA_PLAYLIST_ID = "com.mivorio.dev540217.app737912.PlaylistManager.extra.PLAYLIST_ID";
	static final String EXTRA_STATUS = "com.mivorio.dev540217.app737912.PlaylistManager.extra.STATUS";
	static final String EXTRA_SAVE_AFTER_EXPANDING = "com.mivorio.dev540217.app737912.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	static final String EXTRA_TITLES_RES_ID = "com.mivorio.dev540217.app737912.PlaylistManager.extra.TITLES_RES_ID";
	static final String EXTRA_DESCRIPTIONS_RES_ID = "com.mivorio.dev540217.app737912.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	static final String EXTRA_FILES_RES_ID = "com.mivorio.dev540217.app737912.PlaylistManager.extra.FILES_RES_ID";
	static final String EXTRA_TRACK_TYPES_RES_ID = "com.mivorio.dev540217.app737912.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	static final String EXTRA_MAX_AGE_MILLISECS = "com.mivorio.dev540217.app737912.PlaylistManager.extra.MAX_AGE_MILLISECS";
	
	static final String BROADCAST_PLAYLIST_LOADED = "com.mivorio.dev540217.app737912.Audio258201.PlaylistManager.broadcast.PLAYLIST_LOADED";
	static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.mivorio.dev540217.app737912.Audio258201.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	static final String BROADCAST_PLAYLIST_EXPANDED = "com.mivorio.dev540217.app737912.Audio258201.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	static final String BROADCAST_PLAYLIST_SAVED = "com.mivorio.dev540217.app737912.Audio258201.PlaylistManager.broadcast.PLAYLIST_SAVED";
	static final String BROADCAST_ERROR = "com.mivorio.dev540217.app737912.Audio258201.PlaylistManager.broadcast.ERROR";
	
	static final String PLAYLIST_PREF_ID = "com.mivorio.dev540217.app737912.Audio258201.PlaylistManager";
	static final String PLAYLIST_STATUS = "STATUS";
	
    /**
     * Static, so a later expand or save request, even in a new service instance, works on what the
     * last successful load or expand left here.
     */
    private static Playlist currentPlaylist;
	
	public Audio258201_PlaylistManager() {
        super("Audio258201_PlaylistManager");
    }

    @Override
    public void onCreate() {
        super.onCreate();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_CANCEL.equals(action)) {
            	cancelled = true;
                if (loader != null) {
                    loader.cancelMode = Playlist.PlaylistLoader.CancelMode.CANCEL;
                }
                if (expander != null) {
                    expander.cancel();
                }
                // Stopping the service leads to onDestroy, which cancels a loader or builder that
                // is still running or pending.
                this.stopSelf();
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    public void onDestroy() {
    	// A loader working while status is SAVING is left alone so a write in progress is not cut
    	// off; loads and expansions are cancelled.
    	if (status != PlaylistStatus.SAVING) {
    		if (loader != null && (loader.isRunning() || loader.isPending())) {
	    		loader.cancelMode = Playlist.PlaylistLoader.CancelMode.CANCEL;
	    	}
    	}
    	if (expander != null) {
	    	if (expander.isRunning() || expander.isPending()) {
	    		expander.cancel();
	    	}
    	}
    	super.onDestroy();
    }
	
	@Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
            	setStatus(PlaylistStatus.LOADING);
                final String file = intent.getStringExtra(EXTRA_FILENAME);
                // Defaults to one day (86,400,000 ms); zero or less turns off the staleness check
                // in loadPlaylist.
                final long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000);
                // A null name fails at once, and the error broadcast then carries no file name.
                if (file == null || "".equals(file)) {
                	setStatus(PlaylistStatus.ERROR_LOADING);
                	broadcastError(file, null);
                	return;
                }
                Playlist playlist = loadPlaylist(file, maxAge);
                // Any cancel flag, including one left on the builder from an earlier expand, turns
                // the outcome into CANCELLED_LOADING even when a playlist was read.
                if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
                	setStatus(PlaylistStatus.CANCELLED_LOADING);
                	broadcastError(file, null);
                } else if (playlist != null) {
                	if (playlist != null) {
    					final Intent ok = new Intent();
    					ok.setAction(BROADCAST_PLAYLIST_LOADED);
    					ok.addCategory(Intent.CATEGORY_DEFAULT);
    					// Stored before the broadcast so receivers can fetch it with
    					// getCurrentPlaylist; status stays FRESH as loadPlaylist left it.
    					currentPlaylist = playlist;
    					ok.putExtra(EXTRA_FILENAME, file);
    					sendBroadcast(ok);
                	}
                } else {
	                final Intent not_ok = new Intent();
					not_ok.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
					not_ok.addCategory(Intent.CATEGORY_DEFAULT);
					// Carries whatever loadPlaylist left: STALE, NOT_FOUND or ERROR_LOADING.
					not_ok.putExtra(EXTRA_STATUS, status.name());
					not_ok.putExtra(EXTRA_FILENAME, file);
					sendBroadcast(not_ok);
                }
            } else if (ACTION_EXPAND.equals(action)) {
            	setStatus(PlaylistStatus.EXPANDING);
            	// Works on whatever the last load or expand stored; with nothing there it ends in
            	// ERROR_EXPANDING with a broadcast carrying neither file nor id.
            	final Playlist playlist = currentPlaylist;
            	String playlistId = null;
            	if (playlist != null) {
            		playlistId = playlist.id;
               		// Each extra names a string-array resource, and a missing extra gives id 0.
               		final int filesRes = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
	            	final int titlesRes = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
	            	final int descriptionsRes = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
	            	final int trackTypesRes = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
	            	String file = intent.getStringExtra(EXTRA_FILENAME);
	            	boolean save = false;
	            	// An empty name turns saving off here, while a null name keeps the flag and is
	            	// then refused by savePlaylist with ERROR_SAVING.
	            	if (!("".equals(file))) {
		            	save = intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
	            	}
		            
		            Playlist expanded = null;
		            if (cancelled) {
		            	setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                		broadcastError(null, playlist.id);
                		return;
		            } else {
			            String[] files = null, titles = null, descriptions = null, trackTypes = null;
			            Resources rs = null;
			            if (playlist != null) {
			            	rs = this.getResources();
			            }
			        	if (rs != null) {
			        		// Stored in the field before tracks are added, so a cancel from the
			        		// main thread can reach the builder while addTracks or build runs.
			        		expander = new Playlist.PlaylistBuilder(playlist.id, playlist.title);
			        		if (expander != null) {
				        		files = rs.getStringArray(filesRes);
				        		titles = rs.getStringArray(titlesRes);
				        		descriptions = rs.getStringArray(descriptionsRes);
				        		trackTypes = rs.getStringArray(trackTypesRes);
				            	
			        			Playlist.PlaylistBuilder pb = expander;
			        			// Carries the loaded playlist's playback settings over to the
			        			// expanded one.
			        			pb.shuffleMode = playlist.shuffleMode;
			        			pb.repeatMode = playlist.repeatMode;
			        			expanded = pb.addTracks(files, titles, descriptions, trackTypes).build();
			        		}
			        	}
		            }
		            // A builder cancel wins over a result: the expanded tracks are dropped and
		            // currentPlaylist keeps the unexpanded playlist.
		            if (expander != null && expander.isCancelled()) {
		            	setStatus(PlaylistStatus.CANCELLED_EXPANDING);
		            	broadcastError(null, playlistId);
		            } else if (expanded != null) {
			        	setStatus(PlaylistStatus.EXPANDED);
	               		if (expanded != null) {
	            			final Intent ok = new Intent();
	    					ok.setAction(BROADCAST_PLAYLIST_EXPANDED);
	    					ok.addCategory(Intent.CATEGORY_DEFAULT);
	    					// Replaces the loaded playlist, so a later save request writes the
	    					// expanded version.
	    					currentPlaylist = expanded;
	    					ok.putExtra(EXTRA_PLAYLIST_ID, expanded.id);
	    					sendBroadcast(ok);
	               		}
	               		// Runs after the expanded broadcast, so receivers see EXPANDED before the
	               		// SAVED or error broadcast, and status moves on to SAVING.
	               		if (save) {
	               			savePlaylist(expanded, file);
	               		}
		            } else {
		            	setStatus(PlaylistStatus.ERROR_EXPANDING);
		            	broadcastError(null, playlistId);
		            }
            	} else {
	            	setStatus(PlaylistStatus.ERROR_EXPANDING);
	            	broadcastError(null, null);
	            }
            } else if (ACTION_SAVE.equals(action)) {
            	setStatus(PlaylistStatus.SAVING);
            	// A null current playlist or a missing file name ends in ERROR_SAVING.
            	savePlaylist(currentPlaylist, intent.getStringExtra(EXTRA_FILENAME));
           } else if (ACTION_CANCEL.equals(action)) {
            	// handled in onStartCommand()
            }
        }
    }
	
	/**
	 * Returns a playlist only when it loaded, was not cancelled or failed, and is fresh; otherwise
	 * returns null, with status set to say why or left unchanged on cancel.
	 */
	private Playlist loadPlaylist(String filename, long maxAge) {
		Playlist pl = null;
		loader = new Playlist.PlaylistLoader();
		if (loader != null) {
	   		try {
		   		// Taken before loading so age is measured from the start of the request, not the
		   		// end of a slow read.
		   		long now = System.currentTimeMillis();
		   		loader.load(this, filename);
		   		// A cancelled load returns null without changing status, leaving LOADING for the
		   		// caller's cancel check to replace.
		   		if (loader.isCancelled() || loader.isFailed()) {
		   			if (loader.isFailed()) setStatus(PlaylistStatus.ERROR_LOADING);
		   			return null;
		   		}
		   		long age = now - loader.timestamp;
		   		// maxAge <= 0 => never stale
		   		if ((maxAge > 0) && ((age < 0) || (age > maxAge))) {
		   			setStatus(PlaylistStatus.STALE);
		   			return null;
		   		} else {
		   			pl = loader.toPlaylist(this);
		   			setStatus(PlaylistStatus.FRESH);
		   			return pl;
		   		}
		   	} catch (FileNotFoundException fnf) {
		   		setStatus(PlaylistStatus.NOT_FOUND);
				return null;
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
				return null;
			}
		}
		return pl;
	}
	
	private void savePlaylist(Playlist pl, String filename) {
		// A null playlist or a null or empty name skips to the shared ERROR_SAVING path at the
		// end.
		if (pl == null || filename == null || "".equals(filename)) {
		} else {
			setStatus(PlaylistStatus.SAVING);
			// Held in the shared field; since status is already SAVING, onDestroy will not cancel
			// this loader.
			loader = new Playlist.PlaylistLoader(pl);
			if (loader == null) {
				return;
			}
			try {
				loader.save(this, filename);
				setStatus(PlaylistStatus.SAVED);
				final Intent ok = new Intent();
				ok.setAction(BROADCAST_PLAYLIST_SAVED);
				ok.addCategory(Intent.CATEGORY_DEFAULT);
				ok.putExtra(EXTRA_FILENAME, filename);
				sendBroadcast(ok);
				// Returns early so success skips the error path below; an IOException falls
				// through to it.
				return;
			} catch (IOException ioe) {
				ioe.printStackTrace();
			}
		}
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
		return;
	}
	
	private void broadcastError(String filename, String playlist_id) {
		final Intent error = new Intent();
		error.setAction(BROADCAST_ERROR);
		error.addCategory(Intent.CATEGORY_DEFAULT);
		// Reads the status field, so callers set status first; file name and id are added only
		// when non-null.
		error.putExtra(EXTRA_STATUS, this.status.name());
		if (filename != null) {
			error.putExtra(EXTRA_FILENAME, filename);
		}
		if (playlist_id != null) {
			error.putExtra(EXTRA_PLAYLIST_ID, playlist_id);
		}
		sendBroadcast(error);
	}

	/**
	 * Null until a load or expand succeeds or setCurrentPlaylist stores a value.
	 */
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	static void setCurrentPlaylist(Playlist currentPlaylist) {
		Audio258201_PlaylistManager.currentPlaylist = currentPlaylist;
	}
	
	/**
	 * The field is set first so broadcasts on this thread read the new value; commit writes
	 * synchronously, so readStatus from another component sees it at once.
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		SharedPreferences prefs = getSharedPreferences(PLAYLIST_PREF_ID, MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString(PLAYLIST_STATUS, status.name());
				editor.commit();
			}
		}
	}
	
	/**
	 * Gives UNKNOWN when nothing was stored; a stored name that matches no constant makes valueOf
	 * throw IllegalArgumentException.
	 */
	static PlaylistStatus readStatus(ContextWrapper cw) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
    	SharedPreferences prefs = cw.getSharedPreferences(PLAYLIST_PREF_ID, MODE_PRIVATE);
		if (prefs != null && prefs.contains(PLAYLIST_STATUS)) {
			String s = prefs.getString(PLAYLIST_STATUS, PlaylistStatus.UNKNOWN.name());
			status = PlaylistStatus.valueOf(s);
		}
		return status;
	}
	
	/**
	 * Counts EXPANDING as loading, so it stays true through a load and then an expansion.
	 */
	static boolean isLoading(ContextWrapper cw) {
		PlaylistStatus status = readStatus(cw);
		return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
	}
	
	static boolean isExpanding(ContextWrapper cw) {
		return (readStatus(cw) == PlaylistStatus.EXPANDING);
	}
	
	/**
	 * Returns true for EXPANDING as well as SAVING.
	 */
	static boolean isSaving(ContextWrapper cw) {
		PlaylistStatus status = readStatus(cw);
		return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
	}
}
