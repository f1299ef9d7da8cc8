/*
 * Handles playlist load, expand and save requests one intent at a time on the IntentService worker
 * thread, while a CANCEL action is caught earlier in onStartCommand on the main thread. A LOAD
 * reads a file through Playlist.PlaylistLoader and rejects it when it is too old. An EXPAND
 * rebuilds the static current playlist with tracks from four string-array resources through
 * Playlist.PlaylistBuilder. A SAVE writes the current playlist to a file. Each step records a
 * PlaylistStatus in a private SharedPreferences file that other components poll through the static
 * helpers, and each outcome is announced by a broadcast; LOAD and EXPAND replace the static
 * playlist, and EXPAND and SAVE read it.
 */
package com.mivorio.dev540217.app737912;

import android.app.IntentService;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio258188_PlaylistManager extends IntentService
{
  /**
   * Static, so the playlist is shared across the process; this class replaces it after a
   * successful load or expand, and setCurrentPlaylist can replace it from outside.
   */
  private static Playlist currentPlaylist;
  /**
   * Assigned on the worker thread but read by onStartCommand and onDestroy on the main thread,
   * hence volatile; each EXPAND publishes a new builder here.
   */
  private volatile Playlist.PlaylistBuilder expander;
  /**
   * Holds the loader of the latest load or save so that a cancel on the main thread can reach it
   * while it works.
   */
  private volatile Playlist.PlaylistLoader loader;
  /**
   * In-memory copy of the last status, read by onDestroy and broadcastError; the persisted copy in
   * SharedPreferences is what the static helpers read.
   */
  private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
  /**
   * Set by a CANCEL intent and never cleared in this class, so it stays true for the rest of this
   * service instance.
   */
  private volatile boolean cancelRequested;

  public Audio258188_PlaylistManager()
  {
    super("Audio258188_PlaylistManager");
  }

  static Playlist getCurrentPlaylist()
  {
    return currentPlaylist;
  }

  /**
   * Returns null unless the file opened, was not cancelled, did not fail and is fresh enough. The reason is
   * left in status. Example: with the default 86400000 ms (24 h), a file modified 25 h ago is
   * STALE.
   */
  private Playlist loadPlaylist(String fileName, long maxAgeMillis)
  {
    Playlist playlist = null;
    loader = new Playlist.PlaylistLoader();
    if (loader != null)
    {
      try
      {
        // Taken before loading, so the time spent reading the file does not count toward the
        // file's age.
        long now = System.currentTimeMillis();
        loader.load(this, fileName);
        // A load that was cancelled without failing sets no status here; it stays LOADING until
        // onHandleIntent turns it into CANCELLED_LOADING.
        if ((!loader.isCancelled()) && (!loader.isFailed()))
        {
          // A timestamp in the future also counts as stale: with a max age of 86400000 and a
          // timestamp 5000 ms after now, age is -5000 and the playlist is rejected.
          long age = now - loader.timestamp;
          // a non-positive max age disables the staleness check
          if ((maxAgeMillis > 0L) && ((age < 0L) || (age > maxAgeMillis)))
          {
            setStatus(PlaylistStatus.STALE);
          }
          else
          {
            playlist = loader.toPlaylist(this);
            setStatus(PlaylistStatus.FRESH);
          }
        }
        else if (loader.isFailed())
          setStatus(PlaylistStatus.ERROR_LOADING);
      }
      catch (FileNotFoundException notFound)
      {
        // This catch must come before the IOException catch because FileNotFoundException is a
        // subclass; the order keeps a missing file reported as NOT_FOUND.
        setStatus(PlaylistStatus.NOT_FOUND);
      }
      catch (IOException ioException)
      {
        ioException.printStackTrace();
        setStatus(PlaylistStatus.ERROR_LOADING);
      }
    }
    return playlist;
  }

  static PlaylistStatus getStatus(ContextWrapper context)
  {
    PlaylistStatus defaultStatus = PlaylistStatus.UNKNOWN;
    // The preferences file name and the STATUS key must match those that setStatus writes to. A
    // missing key gives UNKNOWN, and a stored value must be an exact enum name for valueOf, which
    // setStatus guarantees by storing name().
    SharedPreferences prefs = context.getSharedPreferences("com.mivorio.dev540217.app737912.Audio258188.PlaylistManager", MODE_PRIVATE);
    return ((prefs != null) && (prefs.contains("STATUS")))
        ? PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name())) : defaultStatus;
  }

  static void setCurrentPlaylist(Playlist playlist)
  {
    currentPlaylist = playlist;
  }

  private void savePlaylist(Playlist playlist, String fileName)
  {
    if ((playlist != null) && (fileName != null) && (!"".equals(fileName)))
    {
      // Status moves to SAVING only when both arguments are usable; otherwise the method drops
      // straight to ERROR_SAVING below.
      setStatus(PlaylistStatus.SAVING);
      loader = new Playlist.PlaylistLoader(playlist);
      if (loader == null)
        return;
      try
      {
        loader.save(this, fileName);
        setStatus(PlaylistStatus.SAVED);
        Intent savedIntent = new Intent();
        savedIntent.setAction("com.mivorio.dev540217.app737912.Audio258188.PlaylistManager.broadcast.PLAYLIST_SAVED");
        savedIntent.addCategory(Intent.CATEGORY_DEFAULT);
        savedIntent.putExtra("com.mivorio.dev540217.app737912.PlaylistManager.extra.FILENAME", fileName);
        // The early return on success keeps the error status and error broadcast below from
        // running.
        sendBroadcast(savedIntent);
        return;
      }
      catch (IOException ioException)
      {
        ioException.printStackTrace();
      }
    }
    // Reached on a null playlist, a null or empty file name, or a failed write; broadcastError
    // leaves out the file name extra when it is null.
    setStatus(PlaylistStatus.ERROR_SAVING);
    broadcastError(fileName, null);
  }

  private void setStatus(PlaylistStatus newStatus)
  {
    status = newStatus;
    SharedPreferences prefs = getSharedPreferences("com.mivorio.dev540217.app737912.Audio258188.PlaylistManager", MODE_PRIVATE);
    if (prefs != null)
    {
      SharedPreferences.Editor editor = prefs.edit();
      if (editor != null)
      {
        editor.putString("STATUS", newStatus.name());
        // commit writes synchronously, so by the time a broadcast follows this call, getStatus in
        // a receiver already sees the new value.
        editor.commit();
      }
    }
  }

  private void broadcastError(String fileName, String playlistId)
  {
    Intent errorIntent = new Intent();
    errorIntent.setAction("com.mivorio.dev540217.app737912.Audio258188.PlaylistManager.broadcast.ERROR");
    errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
    // Reads the status field, so each caller sets the error status first and the broadcast carries
    // it.
    errorIntent.putExtra("com.mivorio.dev540217.app737912.PlaylistManager.extra.STATUS", status.name());
    if (fileName != null)
      errorIntent.putExtra("com.mivorio.dev540217.app737912.PlaylistManager.extra.FILENAME", fileName);
    if (playlistId != null)
      errorIntent.putExtra("com.mivorio.dev540217.app737912.PlaylistManager.extra.PLAYLIST_ID", playlistId);
    sendBroadcast(errorIntent);
  }

  static boolean isExpanding(ContextWrapper context)
  {
    return getStatus(context) == PlaylistStatus.EXPANDING;
  }

  static boolean isLoadingOrExpanding(ContextWrapper context)
  {
    // These helpers read the persisted status, so they reflect the last state this service wrote,
    // even after it has stopped.
    PlaylistStatus currentStatus = getStatus(context);
    return (currentStatus == PlaylistStatus.LOADING) || (currentStatus == PlaylistStatus.EXPANDING);
  }

  static boolean isSavingOrExpanding(ContextWrapper context)
  {
    PlaylistStatus currentStatus = getStatus(context);
    return (currentStatus == PlaylistStatus.SAVING) || (currentStatus == PlaylistStatus.EXPANDING);
  }

  @Override
  public void onCreate()
  {
    super.onCreate();
  }

  @Override
  public void onDestroy()
  {
    // While status is SAVING the loader is left without a cancel mode, so destroying the service
    // does not flag a save in progress; a pending or running load is told to cancel.
    if ((status != PlaylistStatus.SAVING) && (loader != null) && ((loader.isPending()) || (loader.isRunning())))
      loader.cancelMode = Playlist.PlaylistLoader.CancelMode.CANCEL;
    if ((expander != null) && ((expander.isRunning()) || (expander.isPending())))
      expander.cancel();
    super.onDestroy();
  }

  @Override
  protected void onHandleIntent(Intent intent)
  {
    if (intent == null)
      return;
    String action = intent.getAction();
    if ("com.mivorio.dev540217.app737912.Audio258188.PlaylistManager.action.LOAD".equals(action))
    {
      setStatus(PlaylistStatus.LOADING);
      String fileName = intent.getStringExtra("com.mivorio.dev540217.app737912.PlaylistManager.extra.FILENAME");
      // Without the extra, the max age defaults to 86400000 ms.
      long maxAgeMillis = intent.getLongExtra("com.mivorio.dev540217.app737912.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000L);
      if ((fileName == null) || ("".equals(fileName)))
      {
        setStatus(PlaylistStatus.ERROR_LOADING);
        broadcastError(fileName, null);
        return;
      }
      Playlist loadedPlaylist = loadPlaylist(fileName, maxAgeMillis);
      // Any cancel signal reports CANCELLED_LOADING even if a playlist was returned.
      if ((cancelRequested) || ((loader != null) && (loader.isCancelled())) || ((expander != null) && (expander.isCancelled())))
      {
        setStatus(PlaylistStatus.CANCELLED_LOADING);
        broadcastError(fileName, null);
        return;
      }
      // The not-loaded broadcast carries the reason that loadPlaylist left in status, such as
      // STALE or NOT_FOUND.
      if (loadedPlaylist == null)
      {
        Intent notLoadedIntent = new Intent();
        notLoadedIntent.setAction("com.mivorio.dev540217.app737912.Audio258188.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
        notLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
        notLoadedIntent.putExtra("com.mivorio.dev540217.app737912.PlaylistManager.extra.STATUS", status.name());
        notLoadedIntent.putExtra("com.mivorio.dev540217.app737912.PlaylistManager.extra.FILENAME", fileName);
        sendBroadcast(notLoadedIntent);
        return;
      }
      if (loadedPlaylist != null)
      {
        Intent loadedIntent = new Intent();
        loadedIntent.setAction("com.mivorio.dev540217.app737912.Audio258188.PlaylistManager.broadcast.PLAYLIST_LOADED");
        loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
        // The shared playlist is replaced before the broadcast, so a receiver calling
        // getCurrentPlaylist gets the new one; FRESH was already stored by loadPlaylist.
        currentPlaylist = loadedPlaylist;
        loadedIntent.putExtra("com.mivorio.dev540217.app737912.PlaylistManager.extra.FILENAME", fileName);
        sendBroadcast(loadedIntent);
        return;
      }
    }
    else if ("com.mivorio.dev540217.app737912.Audio258188.PlaylistManager.action.EXPAND".equals(action))
    {
      setStatus(PlaylistStatus.EXPANDING);
      // Expansion works on whatever the last load, expand or setCurrentPlaylist left; with none,
      // it fails at once.
      Playlist sourcePlaylist = currentPlaylist;
      if (sourcePlaylist == null)
      {
        setStatus(PlaylistStatus.ERROR_EXPANDING);
        broadcastError(null, null);
        return;
      }
      boolean saveAfterExpanding = false;
      String playlistId = sourcePlaylist.id;
      // The caller is expected to supply all four array resource ids; 0 is only the fallback when
      // an extra is absent.
      int filesResId = intent.getIntExtra("com.mivorio.dev540217.app737912.PlaylistManager.extra.FILES_RES_ID", 0);
      int titlesResId = intent.getIntExtra("com.mivorio.dev540217.app737912.PlaylistManager.extra.TITLES_RES_ID", 0);
      int descriptionsResId = intent.getIntExtra("com.mivorio.dev540217.app737912.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
      int trackTypesResId = intent.getIntExtra("com.mivorio.dev540217.app737912.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
      String fileName = intent.getStringExtra("com.mivorio.dev540217.app737912.PlaylistManager.extra.FILENAME");
      // A null FILENAME also passes this empty-string test, so the flag can be set with no name;
      // savePlaylist then ends in ERROR_SAVING.
      if ((!"".equals(fileName))
          && (intent.getBooleanExtra("com.mivorio.dev540217.app737912.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false)))
        saveAfterExpanding = true;
      Playlist expandedPlaylist = null;
      if (cancelRequested)
      {
        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
        broadcastError(null, sourcePlaylist.id);
        return;
      }
      else if (sourcePlaylist != null)
      {
        Resources resources = getResources();
        if (resources != null)
        {
          // The builder is published in the field before the arrays are read, so a CANCEL arriving
          // during addTracks or build can reach it.
          expander = new Playlist.PlaylistBuilder(sourcePlaylist.id, sourcePlaylist.title);
          if (expander != null)
          {
            String[] files = resources.getStringArray(filesResId);
            String[] titles = resources.getStringArray(titlesResId);
            String[] descriptions = resources.getStringArray(descriptionsResId);
            String[] trackTypes = resources.getStringArray(trackTypesResId);
            Playlist.PlaylistBuilder builder = expander;
            builder.description = sourcePlaylist.description;
            expandedPlaylist = builder.addTracks(files, titles, descriptions, trackTypes).build();
          }
        }
      }
      // As in LOAD, a cancel during building outranks a built result.
      if ((expander != null) && (expander.isCancelled()))
      {
        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
        broadcastError(null, playlistId);
        return;
      }
      if (expandedPlaylist == null)
      {
        setStatus(PlaylistStatus.ERROR_EXPANDING);
        broadcastError(null, playlistId);
        return;
      }
      // EXPANDED is stored before the broadcast and before any save; when saving follows, the
      // final status becomes SAVED or ERROR_SAVING.
      setStatus(PlaylistStatus.EXPANDED);
      if (expandedPlaylist != null)
      {
        Intent expandedIntent = new Intent();
        expandedIntent.setAction("com.mivorio.dev540217.app737912.Audio258188.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
        expandedIntent.addCategory(Intent.CATEGORY_DEFAULT);
        currentPlaylist = expandedPlaylist;
        expandedIntent.putExtra("com.mivorio.dev540217.app737912.PlaylistManager.extra.PLAYLIST_ID", expandedPlaylist.id);
        sendBroadcast(expandedIntent);
      }
      if (saveAfterExpanding)
      {
        savePlaylist(expandedPlaylist, fileName);
        return;
      }
    }
    else if ("com.mivorio.dev540217.app737912.Audio258188.PlaylistManager.action.SAVE".equals(action))
    {
      // savePlaylist sets SAVING again only if its arguments pass; a null current playlist or a
      // missing name ends as ERROR_SAVING.
      setStatus(PlaylistStatus.SAVING);
      savePlaylist(currentPlaylist, intent.getStringExtra("com.mivorio.dev540217.app737912.PlaylistManager.extra.FILENAME"));
      return;
    }
    else if ("com.mivorio.dev540217.app737912.Audio258188.PlaylistManager.action.CANCEL".equals(action))
    {
      // cancelling is handled in onStartCommand
    }
  }

  @Override
  public int onStartCommand(Intent intent, int flags, int startId)
  {
    // Any other intent, or a null one, goes to super unchanged and is queued for onHandleIntent on
    // the worker thread.
    if ((intent == null) || (!"com.mivorio.dev540217.app737912.Audio258188.PlaylistManager.action.CANCEL".equals(intent.getAction())))
      return super.onStartCommand(intent, flags, startId);
    // This runs on the main thread, possibly while a queued request is running, so the flag and
    // the cancel calls reach work already in progress.
    cancelRequested = true;
    if (loader != null)
      loader.cancelMode = Playlist.PlaylistLoader.CancelMode.CANCEL;
    if (expander != null)
      expander.cancel();
    stopSelf();
    // The CANCEL intent is still passed on and queued, and onHandleIntent does nothing for it.
    return super.onStartCommand(intent, flags, startId);
  }
}
