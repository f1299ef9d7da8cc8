/*
 * An IntentService that loads, expands and saves a playlist on its worker thread, one intent at a
 * time, and reports each outcome with a broadcast. onHandleIntent branches on the action: LOAD
 * reads a file through Playlist.PlaylistLoader and checks its age, EXPAND rebuilds the current
 * playlist with tracks taken from string-array resources through Playlist.PlaylistBuilder and can
 * then save it, and SAVE writes the current playlist out. The loaded or expanded playlist lives in
 * a static field reached through getCurrentPlaylist and setCurrentPlaylist, and each status change
 * is committed to private SharedPreferences so the static is* helpers can query it. CANCEL is
 * intercepted in onStartCommand, which flags the running loader or expander and then stops the
 * service.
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

/**
 * Using an IntentService ensures that this playlist processing is done in a
 * background thread and serialized so only one loading/saving/expanding occurs
 * at a time.
 */

public class Audio258202_PlaylistManager extends IntentService
{
	/** Intent Actions */
	public static final String ACTION_PREFIX = "com.mivorio.dev540217.app737912.Audio258202.PlaylistManager.action.";
	/**
	 * LOAD and SAVE read EXTRA_FILENAME; EXPAND reads the resource-id extras and, when saving,
	 * EXTRA_FILENAME as well.
	 */
	public static final String ACTION_LOAD = ACTION_PREFIX+"LOAD";
	public static final String ACTION_EXPAND = ACTION_PREFIX+"EXPAND";
	public static final String ACTION_SAVE = ACTION_PREFIX+"SAVE";
	public static final String ACTION_CANCEL = ACTION_PREFIX+"CANCEL";

	/** Extras for the listener to receive when getting result of async tasks **/
	public static final String EXTRA_PREFIX = "com.mivorio.dev540217.app737912.PlaylistManager.extra.";
	/**
	 * Carries the name of a PlaylistStatus value, so receivers can turn it back with
	 * PlaylistStatus.valueOf.
	 */
	public static final String EXTRA_STATUS = EXTRA_PREFIX + "STATUS";
	public static final String EXTRA_FILENAME = EXTRA_PREFIX + "FILENAME";
	public static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "PLAYLIST_ID";
    
    // Extra for LOAD: the maximum age in milliseconds the cached version
    // of the playlist file can be to still be valid.
    public static final String EXTRA_MAX_AGE_MS = EXTRA_PREFIX
            + "MAX_AGE_MILLISECS";
	
    // Extra for EXPAND: string-array resource id of the track files.
    public static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX
            + "FILES_RES_ID";
    // Extra for EXPAND: string-array resource id of the track titles.
    public static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX
            + "TITLES_RES_ID";
    // Extra for EXPAND: string-array resource id of the track descriptions.
    public static final String EXTRA_DESCS_RES_ID = EXTRA_PREFIX
            + "DESCRIPTIONS_RES_ID";
    // Extra for EXPAND: string-array resource id of the track types.
    public static final String EXTRA_TYPES_RES_ID = EXTRA_PREFIX
            + "TRACK_TYPES_RES_ID";

	// Extra for EXPAND: whether to save the expanded playlist under EXTRA_FILENAME
	public static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX+"SAVE_AFTER_EXPANDING";
	
	/** Default maximum age in milliseconds for loading a playlist from cache */
    public static final long DEFAULT_MAX_STALENESS_MILLIS = 24 * 60 * 60 * 1000;

	/** Status broadcasts that this service can send. */
	public static final String BROADCAST_PREFIX = "com.mivorio.dev540217.app737912.Audio258202.PlaylistManager.broadcast.";
	/**
	 * Every broadcast below is sent with CATEGORY_DEFAULT; PLAYLIST_LOADED, PLAYLIST_SAVED and
	 * ERROR carry EXTRA_FILENAME when one is known, PLAYLIST_EXPANDED carries EXTRA_PLAYLIST_ID.
	 */
	public static final String BROADCAST_PLAYLIST_LOADED = BROADCAST_PREFIX+"PLAYLIST_LOADED";
	public static final String BROADCAST_PLAYLIST_NOT_LOADED = BROADCAST_PREFIX+"PLAYLIST_NOT_LOADED";
	public static final String BROADCAST_PLAYLIST_SAVED = BROADCAST_PREFIX+"PLAYLIST_SAVED";
	public static final String BROADCAST_PLAYLIST_EXPANDED = BROADCAST_PREFIX+"PLAYLIST_EXPANDED";
	public static final String BROADCAST_ERROR = BROADCAST_PREFIX+"ERROR";

	/**
	 * Copy of the last status written by setStatus; broadcastError and the not-loaded broadcast
	 * read it, so the status must be set before they run.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Static so the playlist outlives the service instance, which the IntentService stops once its
	 * queue is empty; EXPAND and SAVE both work on whatever this holds.
	 */
	private static Playlist currentPlaylist = null;

	/**
	 * Both job objects are replaced by each load, save or expand on the worker thread, and are
	 * read from onStartCommand and onDestroy to cancel them, which is why they are volatile.
	 */
	private volatile Playlist.PlaylistLoader playlistLoader;
	private volatile Playlist.PlaylistBuilder playlistExpander;
	/**
	 * Set only by a CANCEL intent; a new service instance starts with it false.
	 */
	private volatile boolean cancelled;

    static Playlist getCurrentPlaylist()
    {
        return (currentPlaylist);
    }

    /**
     * Reads the status from preferences rather than the field, so it works from any context even
     * while no service instance exists; with no stored key the result is UNKNOWN.
     */
    static PlaylistStatus getStoredStatus( ContextWrapper context )
    {
        PlaylistStatus result = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = context.getSharedPreferences(
                "com.mivorio.dev540217.app737912.Audio258202.PlaylistManager", Context.MODE_PRIVATE );
        if ( prefs != null && prefs.contains( "STATUS" ) )
        {
            result = PlaylistStatus.valueOf( prefs.getString( "STATUS", PlaylistStatus.UNKNOWN.name() ) );
        }

        return result;
    }

    static boolean isExpanding( ContextWrapper context )
    {
        return getStoredStatus( context ) == PlaylistStatus.EXPANDING;
    }

    static boolean isLoadingOrExpanding( ContextWrapper context )
    {
        PlaylistStatus status = getStoredStatus( context );
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding( ContextWrapper context )
    {
        PlaylistStatus status = getStoredStatus( context );
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    static void setCurrentPlaylist( Playlist playlist )
    {
        Audio258202_PlaylistManager.currentPlaylist = playlist;
    }

    /**
     * Commits synchronously, so the stored value is in place before any broadcast that follows is
     * sent.
     */
    private void setStatus( PlaylistStatus status )
    {
        this.status = status;
        SharedPreferences prefs = getSharedPreferences(
                "com.mivorio.dev540217.app737912.Audio258202.PlaylistManager",
                Context.MODE_PRIVATE );
        if ( prefs != null )
        {
            SharedPreferences.Editor editor = prefs.edit();
            if ( editor != null )
            {
                editor.putString( "STATUS", status.name() );
                editor.commit();
            }
        }
    }

    /**
     * Returns null when reading was cancelled, failed or stale, when the file is missing, or on an
     * I/O error. On cancel the status is left as the caller set it; a failure is ERROR_LOADING.
     */
    private Playlist loadPlaylist( String filename, long maxAge )
    {
        Playlist result = null;

        playlistLoader = new Playlist.PlaylistLoader();
        if ( playlistLoader != null )
        {
            try
            {
                // Captured before load(), so the time spent reading is not counted toward the
                // file's age.
                long millisNow = System.currentTimeMillis();
                playlistLoader.load( this, filename );
                if ( playlistLoader.isCancelled() || playlistLoader.isFailed() )
                {
                    // Result will be null, so nothing to check here
                    if ( playlistLoader.isFailed() )
                    {
                        setStatus( PlaylistStatus.ERROR_LOADING );
                    }
                }
                else
                {
                    // Example: a file stamped 1,000,000 read at 1,500,000 is 500,000 ms old,
                    // within the default 86,400,000, so it becomes FRESH. A timestamp later than
                    // now gives a negative age, which counts as stale unless maxAge is zero or
                    // less, which turns the check off.
                    long ageMillis = millisNow - playlistLoader.timestamp;
                    // Load stale playlist only if we're not checking for staleness OR it is still fresh enough
                    if ( maxAge <= 0
                            || ( ageMillis >= 0
                            && ageMillis <= maxAge ) )
                    {
                        // Only a fresh file is converted into a Playlist; a stale one leaves the
                        // result null with status STALE.
                        result = playlistLoader.toPlaylist( this );
                        setStatus( PlaylistStatus.FRESH );
                    }
                    else
                    {
                        setStatus( PlaylistStatus.STALE );
                    }
                }
            }
            catch ( FileNotFoundException ex )
            {
                // This catch must stay ahead of the IOException one, because FileNotFoundException
                // is a subclass and would otherwise be unreachable.
                setStatus( PlaylistStatus.NOT_FOUND );
            }
            catch ( IOException e1 )
            {
                e1.printStackTrace();
                setStatus( PlaylistStatus.ERROR_LOADING );
            }
        }

        return result;
    }

    private void savePlaylist( Playlist playlist, String filename )
	{
        // A null playlist or a null or empty filename skips the write and falls through to
        // ERROR_SAVING with an error broadcast.
        if ( playlist != null && filename != null && !"".equals( filename ) )
        {
            setStatus( PlaylistStatus.SAVING );
            // The status is already SAVING when this loader is installed, so onDestroy will not
            // cancel it.
            playlistLoader = new Playlist.PlaylistLoader( playlist );
            if ( playlistLoader == null )
            {
                return;
            }
            try
            {
                playlistLoader.save( this, filename );
                setStatus( PlaylistStatus.SAVED );

                // Broadcast
                Intent playlistSaved = new Intent();
                playlistSaved.setAction( BROADCAST_PLAYLIST_SAVED );
                playlistSaved.addCategory( Intent.CATEGORY_DEFAULT );
                playlistSaved.putExtra( EXTRA_FILENAME, filename );
                sendBroadcast( playlistSaved );
                // Returning here keeps a successful save from reaching the error status and
                // broadcast below.
                return;
            }
            catch ( IOException e )
            {
                e.printStackTrace();
            }
        }

        setStatus( PlaylistStatus.ERROR_SAVING );
        broadcastError( filename, null );
    }

    /**
     * EXTRA_STATUS is taken from the current field, so callers set the failure status first; null
     * filename or id extras are simply left out.
     */
    private void broadcastError( String filename, String playlistId )
    {
        Intent error = new Intent();
        error.setAction( BROADCAST_ERROR );
        error.addCategory( Intent.CATEGORY_DEFAULT );
        error.putExtra( EXTRA_STATUS, status.name() );
        if ( filename != null )
            error.putExtra( EXTRA_FILENAME, filename );

        if ( playlistId != null )
            error.putExtra( EXTRA_PLAYLIST_ID, playlistId );

        sendBroadcast( error );
    }

    @Override
    public void onCreate()
	{
		super.onCreate();
	}

	public Audio258202_PlaylistManager()
	{
		super( "Audio258202_PlaylistManager" );
	}

	@Override
	public void onDestroy()
	{
		// A loader that is saving is left to finish; only a pending or running load is told to
		// cancel.
		if ( status != PlaylistStatus.SAVING && playlistLoader != null
				&& ( playlistLoader.isPending() || playlistLoader.isRunning() ) )
		{
			playlistLoader.cancelMode = Playlist.PlaylistLoader.CancelMode.CANCEL;
		}

		if ( playlistExpander != null
				&& ( playlistExpander.isPending() || playlistExpander.isRunning() ) )
		{
			playlistExpander.cancel();
		}
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent( Intent intent )
	{
		if ( intent != null )
		{
			final String action = intent.getAction();

			if ( ACTION_LOAD.equals( action ) )
			{
				// The status stays LOADING until loadPlaylist or one of the branches below
				// replaces it.
				setStatus( PlaylistStatus.LOADING );
				String filename = intent.getStringExtra( EXTRA_FILENAME );
				// A missing extra means the 24-hour default; a value of zero or less accepts the
				// file at any age.
				long maxStaleness = intent.getLongExtra( EXTRA_MAX_AGE_MS, DEFAULT_MAX_STALENESS_MILLIS );
				if ( filename != null && !"".equals( filename ) )
				{
					Playlist newPlaylist = loadPlaylist( filename, maxStaleness );
					// Checked after loading, so a cancel overrides whatever status loadPlaylist
					// set and is reported as CANCELLED_LOADING.
					if ( cancelled
							|| ( playlistLoader != null && playlistLoader.isCancelled() )
							|| ( playlistExpander != null && playlistExpander.isCancelled() ) )
					{
						setStatus( PlaylistStatus.CANCELLED_LOADING );
						broadcastError( filename, null );
					}
					else if ( newPlaylist != null )
					{
						if ( newPlaylist != null )
						{
							// Broadcast
							Intent playlistLoaded = new Intent();
							playlistLoaded.setAction( BROADCAST_PLAYLIST_LOADED );
							playlistLoaded.addCategory( Intent.CATEGORY_DEFAULT );
							// The static is updated before the broadcast goes out, so a receiver
							// calling getCurrentPlaylist sees the new playlist.
							setCurrentPlaylist( newPlaylist );
							playlistLoaded.putExtra( EXTRA_FILENAME, filename );
							sendBroadcast( playlistLoaded );
						}
					}
					else
					{
						// Broadcast
						Intent playlistNotLoaded = new Intent();
						playlistNotLoaded.setAction( BROADCAST_PLAYLIST_NOT_LOADED );
						playlistNotLoaded.addCategory( Intent.CATEGORY_DEFAULT );
						// The status here is whatever loadPlaylist left: STALE, NOT_FOUND or
						// ERROR_LOADING.
						playlistNotLoaded.putExtra( EXTRA_STATUS, status.name() );
						playlistNotLoaded.putExtra( EXTRA_FILENAME, filename );
						sendBroadcast( playlistNotLoaded );
					}
				}
				else
				{
					setStatus( PlaylistStatus.ERROR_LOADING );
					broadcastError( filename, null );
				}
			}
			else if ( ACTION_EXPAND.equals( action ) )
			{
				setStatus( PlaylistStatus.EXPANDING );
				// Expansion works on the playlist left by an earlier LOAD or EXPAND; if there is
				// none the result is ERROR_EXPANDING with no id in the broadcast.
				Playlist playlist = getCurrentPlaylist();
				Playlist expandedPlaylist = null;
				String playlistId = null;
				String filename = null;
				boolean save = false;
				if ( playlist != null )
				{
					playlistId = playlist.id;
					// A missing extra gives 0, which is not a resource id, so every one of the
					// four arrays has to be supplied for the getStringArray calls to succeed.
					final int filesResId = intent.getIntExtra( EXTRA_FILES_RES_ID, 0 );
					final int titlesResId = intent.getIntExtra( EXTRA_TITLES_RES_ID, 0 );
					final int descsResId = intent.getIntExtra( EXTRA_DESCS_RES_ID, 0 );
					final int typesResId = intent.getIntExtra( EXTRA_TYPES_RES_ID, 0 );
					filename = intent.getStringExtra( EXTRA_FILENAME );
					// A null filename still passes this test, so with the flag set the save is
					// attempted and savePlaylist reports ERROR_SAVING; an empty filename turns
					// saving off here.
					save = !"".equals( filename ) && intent.getBooleanExtra( EXTRA_SAVE_AFTER_EXPANDING, false );

					// A cancel that came in before this intent was handled stops expansion before
					// any resources are read.
					if ( cancelled )
					{
						setStatus( PlaylistStatus.CANCELLED_EXPANDING );
						broadcastError( null, playlist.id );
						return;
					}
					else if ( playlist != null )
					{
						Resources resources = getResources();
						if ( resources != null )
						{
							playlistExpander = new Playlist.PlaylistBuilder( playlist.id, playlist.title );
							if ( playlistExpander != null )
							{
								final String[] files = resources.getStringArray( filesResId );
								final String[] titles = resources.getStringArray( titlesResId );
								final String[] descriptions = resources.getStringArray( descsResId );
								final String[] types = resources.getStringArray( typesResId );
								// The expander constructor takes only id and title, so the
								// remaining playlist metadata is copied across before expanding.
								playlistExpander.description = playlist.description;
								expandedPlaylist = playlistExpander.addTracks( files, titles, descriptions, types ).build();
							}
						}
					}

					// The builder's own cancel flag is checked after build, so a cancel during
					// expansion discards the result even when build returned a playlist.
					if ( playlistExpander != null && playlistExpander.isCancelled() )
					{
						setStatus( PlaylistStatus.CANCELLED_EXPANDING );
						broadcastError( null, playlistId );
					}
					else if ( expandedPlaylist != null )
					{
						setStatus( PlaylistStatus.EXPANDED );
						if ( expandedPlaylist != null )
						{
							// Broadcast
							Intent playlistExpanded = new Intent();
							playlistExpanded.setAction( BROADCAST_PLAYLIST_EXPANDED );
							playlistExpanded.addCategory( Intent.CATEGORY_DEFAULT );
							// The expanded playlist replaces the loaded one, so a later SAVE
							// writes the expanded version.
							Audio258202_PlaylistManager.setCurrentPlaylist( expandedPlaylist );
							playlistExpanded.putExtra( EXTRA_PLAYLIST_ID, expandedPlaylist.id );
							sendBroadcast( playlistExpanded );
						}

						// The save runs after the expanded broadcast, so receivers get
						// PLAYLIST_EXPANDED before PLAYLIST_SAVED or the save error.
						if ( save )
						{
							savePlaylist( expandedPlaylist, filename );
						}
					}
					else
					{
						setStatus( PlaylistStatus.ERROR_EXPANDING );
						broadcastError( null, playlistId );
					}
				}
				else
				{
					setStatus( PlaylistStatus.ERROR_EXPANDING );
					broadcastError( null, null );
				}
			}
			else if ( ACTION_SAVE.equals( action ) )
			{
				// savePlaylist sets SAVING again itself; setting it here marks the job while the
				// filename and playlist are fetched.
				setStatus( PlaylistStatus.SAVING );
				String filename = intent.getStringExtra( EXTRA_FILENAME );
				Playlist playlist = getCurrentPlaylist();
				savePlaylist( playlist, filename );
			}
			else if ( ACTION_CANCEL.equals( action ) )
			{
				// Cancellation is handled in onStartCommand()
			}
		}
	}

	/**
	 * Runs on the main thread before the intent is queued, so a cancel reaches the job already in
	 * progress instead of waiting behind it. The CANCEL intent is still handed to super and later
	 * reaches onHandleIntent, where it does nothing.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
		if ( intent != null && ACTION_CANCEL.equals( intent.getAction() ) )
		{
			cancelled = true;
			if ( playlistLoader != null )
			{
				// The loader is stopped through its cancelMode field, while the expander is
				// stopped by calling cancel().
				playlistLoader.cancelMode = Playlist.PlaylistLoader.CancelMode.CANCEL;
			}
			if ( playlistExpander != null )
			{
				playlistExpander.cancel();
			}
			stopSelf();
		}
		return super.onStartCommand( intent, flags, startId );
	}
}
