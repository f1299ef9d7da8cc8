/*
 * Runs playlist load, expand and save jobs on the IntentService worker thread, one intent at a
 * time, and reports each outcome by broadcast. onHandleIntent dispatches on the action. LOAD reads
 * a file through a PlaylistLoader and keeps it only if its timestamp is recent enough; EXPAND
 * rebuilds the current playlist from four resource string arrays through a PlaylistBuilder and can
 * then save it; SAVE writes the current playlist. The static currentPlaylist holds the last loaded
 * or expanded playlist, and every status change is committed to private shared preferences so the
 * static helpers can read it from any context. A CANCEL intent is acted on in onStartCommand,
 * before it is queued.
 */
package com.mivorio.dev540217.app737912;

import android.app.IntentService;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio258192_PlaylistManager extends IntentService {
	/**
	 * Written on the worker thread and read from onStartCommand and onDestroy on the main thread,
	 * hence volatile; it is reused for both loading and saving.
	 */
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistBuilder expander;
	/**
	 * Mirrors the last value written to preferences; broadcastError and the not-loaded broadcast
	 * read it, so callers set it before broadcasting.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Set only by a CANCEL intent and never cleared here, so it stays true for the rest of this
	 * instance's life.
	 */
	private volatile boolean cancelled;
	/**
	 * Static, so it outlives any one service instance; it is replaced only after a successful load
	 * or expand.
	 */
	private static Playlist currentPlaylist;
	
	public Audio258192_PlaylistManager() {
		super("Audio258192_PlaylistManager");
	}
	
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}
	
	/**
	 * Returns a playlist only when loading succeeded and its age fits max_age, with max_age <= 0
	 * turning the age check off. With the one-day default of 86400000 ms, a file stamped 90000000
	 * ms ago is marked STALE and null is returned; a future timestamp gives a negative age, which
	 * also counts as stale.
	 */
	private Playlist loadPlaylist(String filename, long max_age) {
		Playlist playlist = null;
		loader = new Playlist.PlaylistLoader();
		if (loader != null) {
			try {
				// Taken before loading, so the time the load takes is not added to the file's age.
				long now = System.currentTimeMillis();
				loader.load(this, filename);
				// A cancel without an exception leaves the status as the caller set it.
				if (!loader.isCancelled() && !loader.isFailed()) {
					long age = now - loader.timestamp;
					if (max_age <= 0 || (age >= 0 && age <= max_age)) {
						playlist = loader.toPlaylist(this);	
						setStatus(PlaylistStatus.FRESH);
					} else {
						setStatus(PlaylistStatus.STALE);
					}
				}
				else if (loader.isFailed()) {
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
			}
			catch (FileNotFoundException ex) {
				setStatus(PlaylistStatus.NOT_FOUND);
			}
	   	 	catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return playlist;
	}
	
	/**
	 * Falls back to UNKNOWN when nothing has been stored yet; the stored string must be an exact
	 * constant name, since valueOf is used on it.
	 */
	static PlaylistStatus getStatus(ContextWrapper contextWrapper) {
		PlaylistStatus result = PlaylistStatus.UNKNOWN;
		SharedPreferences preferences = contextWrapper.getSharedPreferences("com.mivorio.dev540217.app737912.Audio258192.PlaylistManager", MODE_PRIVATE);
		if (preferences != null && preferences.contains("STATUS")) {
			result = PlaylistStatus.valueOf(preferences.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
		}
		return result;
	}
	
	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}
	
	/**
	 * Null or empty input ends in ERROR_SAVING plus an error broadcast; otherwise the status moves
	 * from SAVING to SAVED and PLAYLIST_SAVED carries the filename.
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		if (playlist == null || filename == null || "".equals(filename)) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
			return;
		}
		
		if (playlist != null) {
			setStatus(PlaylistStatus.SAVING);
			// Replaces any load-time loader, so a later CANCEL targets this save; onDestroy leaves
			// it alone while the status is SAVING.
			loader = new Playlist.PlaylistLoader(playlist);
			if (loader != null) {
				try {
					loader.save(this, filename);
					setStatus(PlaylistStatus.SAVED);
					Intent newintent = new Intent();
					newintent.setAction("com.mivorio.dev540217.app737912.Audio258192.PlaylistManager.broadcast.PLAYLIST_SAVED");
					newintent.addCategory(Intent.CATEGORY_DEFAULT);
					newintent.putExtra("com.mivorio.dev540217.app737912.PlaylistManager.extra.FILENAME", filename);
					sendBroadcast(newintent);
				}
		   	 	catch (IOException e) {
					e.printStackTrace();
					setStatus(PlaylistStatus.ERROR_SAVING);
					broadcastError(filename, null);
				}
			}
		}
	}
	
	/**
	 * commit writes synchronously, so the stored status is already visible to getStatus callers
	 * when the broadcast that usually follows arrives.
	 */
	private void setStatus(PlaylistStatus newStatus) {
		status = newStatus;
		SharedPreferences preferences = getSharedPreferences("com.mivorio.dev540217.app737912.Audio258192.PlaylistManager", MODE_PRIVATE);
		if (preferences != null) {
			SharedPreferences.Editor editor = preferences.edit();
			if (editor != null) {
				editor.putString("STATUS", newStatus.name());
				editor.commit();
			}
		}
	}
	
	/**
	 * Sends whatever status is current, so each caller sets the failure status first.
	 */
	private void broadcastError(String filename, String playlist_id) {
		Intent errorintent = new Intent();
		errorintent.setAction("com.mivorio.dev540217.app737912.Audio258192.PlaylistManager.broadcast.ERROR");
		errorintent.addCategory(Intent.CATEGORY_DEFAULT);
		errorintent.putExtra("com.mivorio.dev540217.app737912.PlaylistManager.extra.STATUS", status.name());
		if (filename != null) {
			errorintent.putExtra("com.mivorio.dev540217.app737912.PlaylistManager.extra.FILENAME", filename);
		}
		if (playlist_id != null) {
			errorintent.putExtra("com.mivorio.dev540217.app737912.PlaylistManager.extra.PLAYLIST_ID", playlist_id);
		}
		sendBroadcast(errorintent);
	}
	
	static boolean isExpanding(ContextWrapper contextWrapper) {
		return getStatus(contextWrapper) == PlaylistStatus.EXPANDING;
	}
	
	static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
		PlaylistStatus playlistStatus = getStatus(contextWrapper);
		return (playlistStatus == PlaylistStatus.LOADING || playlistStatus == PlaylistStatus.EXPANDING);
	}
	
	static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
		PlaylistStatus playlistStatus = getStatus(contextWrapper);
		return (playlistStatus == PlaylistStatus.SAVING || playlistStatus == PlaylistStatus.EXPANDING);
	}
	
	@Override
	public void onCreate() {
		super.onCreate();
	}

	@Override
	public void onDestroy() {
		// A save in progress is allowed to finish, while a pending or running load is switched to
		// cancel mode.
		if (!status.equals(PlaylistStatus.SAVING)) {
			if (loader != null && (loader.isPending() || loader.isRunning())) {
				loader.cancelMode = Playlist.PlaylistLoader.CancelMode.CANCEL;
			}
		}
		if (expander != null && (expander.isPending() || expander.isRunning())) {
			expander.cancel();
		}
		super.onDestroy();
	}
	
	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if ("com.mivorio.dev540217.app737912.Audio258192.PlaylistManager.action.LOAD".equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				String filename = intent.getStringExtra("com.mivorio.dev540217.app737912.PlaylistManager.extra.FILENAME");
				// The default maximum age of 86400000 ms is 24 hours.
				long max_age = intent.getLongExtra("com.mivorio.dev540217.app737912.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000L);
				Playlist loadedPlaylist = null;
				if (filename != null && !"".equals(filename)) {
					loadedPlaylist = loadPlaylist(filename, max_age);
					// Checked before the result, so a load that returned a playlist but was
					// cancelled still reports CANCELLED_LOADING and leaves currentPlaylist
					// untouched.
					if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					}
					else if (loadedPlaylist != null) {
						if (loadedPlaylist != null) {
							Intent loadedintent = new Intent();
							loadedintent.setAction("com.mivorio.dev540217.app737912.Audio258192.PlaylistManager.broadcast.PLAYLIST_LOADED");
							loadedintent.addCategory(Intent.CATEGORY_DEFAULT);
							currentPlaylist = loadedPlaylist;
							loadedintent.putExtra("com.mivorio.dev540217.app737912.PlaylistManager.extra.FILENAME", filename);
							sendBroadcast(loadedintent);
						}
					}
					else {
						// The status carried here is the one loadPlaylist left, such as STALE,
						// NOT_FOUND or ERROR_LOADING.
						Intent notloadedintent = new Intent();
						notloadedintent.setAction("com.mivorio.dev540217.app737912.Audio258192.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
						notloadedintent.addCategory(Intent.CATEGORY_DEFAULT);
						notloadedintent.putExtra("com.mivorio.dev540217.app737912.PlaylistManager.extra.STATUS", status.name());
						notloadedintent.putExtra("com.mivorio.dev540217.app737912.PlaylistManager.extra.FILENAME", filename);
						sendBroadcast(notloadedintent);
					}
				}
				else {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				}
			}
			else if ("com.mivorio.dev540217.app737912.Audio258192.PlaylistManager.action.EXPAND".equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				
				Playlist playlist = getCurrentPlaylist();
				Playlist expandedPlaylist = null;
				String id = null;
				
				if (playlist != null) {
					id = playlist.id;
					int filesresid = intent.getIntExtra("com.mivorio.dev540217.app737912.PlaylistManager.extra.FILES_RES_ID", 0);
					int titlesresid = intent.getIntExtra("com.mivorio.dev540217.app737912.PlaylistManager.extra.TITLES_RES_ID", 0);
					int descresid = intent.getIntExtra("com.mivorio.dev540217.app737912.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
					int trackresid = intent.getIntExtra("com.mivorio.dev540217.app737912.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
					String filename = intent.getStringExtra("com.mivorio.dev540217.app737912.PlaylistManager.extra.FILENAME");
					// An empty filename disables saving. A null filename passes this test, and
					// savePlaylist then reports ERROR_SAVING.
					boolean saveAfterExpanding = !("".equals(filename)) && intent.getBooleanExtra("com.mivorio.dev540217.app737912.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);

					// Checked before the resource arrays are read and the build starts.
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlist == null ? null : playlist.id);
						return;
					}
					else {
						Resources resources = null;
						if (playlist != null) {
							resources = getResources();
							if (resources != null) {
								expander = new Playlist.PlaylistBuilder(playlist.id, playlist.title);
								if (expander != null) {
									String[] files = null;
									String[] titles = null;
									String[] descriptions = null;
									String[] tracks = null;
									files = resources.getStringArray(filesresid);
									titles = resources.getStringArray(titlesresid);
									descriptions = resources.getStringArray(descresid);
									tracks = resources.getStringArray(trackresid);
									expander.title = playlist.title;
									expandedPlaylist = expander.addTracks(files, titles, descriptions, tracks).build();
								}
							}
						}
					}
					// The builder may have been cancelled from onStartCommand or onDestroy during
					// addTracks or build.
					if (expander != null && expander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlist == null ? null : id);
					}
					else if (expandedPlaylist != null) {
						setStatus(PlaylistStatus.EXPANDED);
						if (expandedPlaylist != null) {
							Intent expandedintent = new Intent();
							expandedintent.setAction("com.mivorio.dev540217.app737912.Audio258192.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
							expandedintent.addCategory(Intent.CATEGORY_DEFAULT);
							currentPlaylist = expandedPlaylist;
							expandedintent.putExtra("com.mivorio.dev540217.app737912.PlaylistManager.extra.PLAYLIST_ID", expandedPlaylist.id);
							sendBroadcast(expandedintent);
						}
						// Saving runs only after the EXPANDED broadcast has gone out, so the
						// status then moves on to SAVING and then SAVED or ERROR_SAVING.
						if (saveAfterExpanding) {
							savePlaylist(expandedPlaylist, filename);
						}
					}
					else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, playlist == null ? null : id);
					}
				}
				else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			}
			else if ("com.mivorio.dev540217.app737912.Audio258192.PlaylistManager.action.SAVE".equals(action)) {
				// With no current playlist, savePlaylist turns this into ERROR_SAVING.
				setStatus(PlaylistStatus.SAVING);
				savePlaylist(getCurrentPlaylist(), intent.getStringExtra("com.mivorio.dev540217.app737912.PlaylistManager.extra.FILENAME"));
			}
			else if ("com.mivorio.dev540217.app737912.Audio258192.PlaylistManager.action.CANCEL".equals(action)) {
				// Cancellation is handled in onStartCommand.
			}
		}
	}
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// Runs on the main thread as each intent arrives, so a CANCEL reaches the flag and the
		// active loader or expander while the worker is still busy. The intent is still passed to
		// super and queued, where onHandleIntent ignores it; stopSelf asks for the service to
		// stop, and onDestroy then cancels any remaining work.
		if (intent != null && "com.mivorio.dev540217.app737912.Audio258192.PlaylistManager.action.CANCEL".equals(intent.getAction())) {
			cancelled = true;
			if (loader != null) { 
				loader.cancelMode = Playlist.PlaylistLoader.CancelMode.CANCEL;
			}
			if (expander != null) {
				expander.cancel();
			}
			stopSelf();
		}
		return super.onStartCommand(intent, flags, startId);
	}
	
}
