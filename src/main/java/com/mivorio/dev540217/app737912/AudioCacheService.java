/*
 * Fronts an AudioCacheMap of per-URI cache entries as a bound Android service: CacheLoader calls
 * pass through to the map, and slow work runs in other services. FileDownloader fetches audio, and
 * AudioCacheLoader and AudioCacheSaver read and write the whole map to a named file. Their results
 * come back as broadcasts to three inner receivers registered in onCreate; these update the map
 * and re-announce the events as AudioCache broadcasts. Loading and saving share the
 * loadedFilename, loadingFilename, savingFilename and pendingFilename fields: queueSave saves the
 * loaded file first and records the next name, and the saver receiver starts that load however the
 * save ends. onDestroy unregisters the receivers, requests a last save and drops the map, so the
 * pass-through methods fall back to empty defaults.
 */
package com.mivorio.dev540217.app737912;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.IBinder;

import com.mivorio.dev540217.app737912.CacheItem.CacheState;

import java.io.File;
import java.util.ArrayList;

/**
 * Service caching mechanism. Downloads audio files locally via FileDownloader.
 * Keeps track of local paths and caching status of requested audio files through an AudioCacheMap instance.
 * Serializes the AudioCacheMap instance for use when app is stopped and re-started.
 * Broadcasts events to all listeners when downloads are queued, started, cancelled, completed, or errored.
 */
public class AudioCacheService extends Service implements CacheLoader {

    /**
     * Every CacheLoader method delegates to this map. The loader receiver replaces it after a
     * load, and onDestroy sets it to null, which is why each pass-through method checks for null
     * first. startSaving casts it to AudioCacheMap.
     */
    private CacheLoader cache = new AudioCacheMap();
    /**
     * Each flag is set when a load or save request starts, and cleared when its result broadcast
     * arrives or when the receivers are registered or unregistered.
     */
    private boolean loading, saving;
    /**
     * Holds the file the current map came from; it stays empty until the first successful load.
     * queueSave uses the empty value to choose a direct load over save-then-load, and onDestroy
     * saves back to this name.
     */
    private String loadedFilename = "";
    /**
     * Holds the name of the request in flight. The receivers ignore result broadcasts for any
     * other name, and startLoading or startSaving skip a second request for the same name. These
     * start as null; onCreate sets them to empty strings.
     */
    private String loadingFilename, savingFilename;
    /**
     * Holds the file to load once the current save finishes; an empty string means nothing is
     * waiting.
     */
    private String pendingFilename = "";
    /**
     * The outside listener; each status change reaches it after the STATUS_CHANGE broadcast has
     * been sent.
     */
    private CacheListener listener;

    @Override
    public IBinder onBind(Intent intent) {
        // Clients bind to get this service instance through the binder and call its public methods
        // directly.
        return new ServiceBinder<AudioCacheService>(this);
    }

    @Override
    public boolean onUnbind(Intent intent) {
        // Returning true asks Android to call onRebind, rather than onBind, when clients bind
        // again later.
        return true;
    }

    @Override
    public final CacheItem getItem(String fromUri) {
        // Once the map has been dropped in onDestroy, this returns CacheItem.empty() instead of
        // null; the other getters likewise return empty strings, false or NONE.
        return (cache != null) ? cache.getItem(fromUri) : CacheItem.empty();
    }

    @Override
    public final String getCacheDirectory() {
        return (cache != null) ? cache.getCacheDirectory() : "";
    }

    @Override
    public final void setListener(CacheListener listener) {
        this.listener = listener;
    }

    /**
     * Each setter silently does nothing when there is no map.
     */
    @Override
    public final void setProgress(String fromUri, int progress) {
        if (cache != null)
            cache.setProgress(fromUri, progress);
    }

    @Override
    public final void setStatusAt(String fromUri, int cachedBytes, CacheState status) {
        if (cache != null)
            cache.setStatusAt(fromUri, cachedBytes, status);
    }

    @Override
    public final void setStatus(String fromUri, CacheState status) {
        if (cache != null)
            cache.setStatus(fromUri, status);
    }

    @Override
    public final void setPath(String fromUri, String toPath) {
        if (cache != null)
            cache.setPath(fromUri, toPath);
    }

    @Override
    public final void setCached(String fromUri, boolean cached) {
        if (cache != null)
            cache.setCached(fromUri, cached);
    }

    /**
     * Start downloading the given URI into the cache, unless it is already cached and overwrite is false.
     */
    public final boolean startDownload(final String fromUri, boolean overwrite, boolean autoplay) {
        // Returns false when there is no map, the URI is null or empty, or the cache policy
        // refuses. Returns true when a download was handed to FileDownloader or an existing file
        // was reported; true does not mean the download finished.
        if ((cache == null) || (fromUri == null) || (fromUri.length() <= 0))
            return false;

        // Without overwrite, a cached entry is reused only if the file at its stored path still
        // exists. An entry marked cached whose file has vanished falls through to a fresh
        // download.
        if (!overwrite) {
            // If this file is already cached, don't re-download
            if (cache.isCached(fromUri)) {
                final String toPath = cache.getPath(fromUri);
                if (new File(toPath).exists()) {
                    // Don't repeat the download, just send a broadcast
                    cache.setStatus(fromUri, CacheState.READY);
                    // ALREADY_IN_CACHE carries both the URI and the local path, plus the caller's
                    // autoplay flag, so the receiver can play the file at once.
                    Intent intent = new Intent();
                    intent.setAction("com.mivorio.dev540217.app737912.AudioCache.broadcast.ALREADY_IN_CACHE");
                    intent.addCategory(Intent.CATEGORY_DEFAULT);
                    intent.putExtra("com.mivorio.dev540217.app737912.extra.FROM_URI", fromUri);
                    intent.putExtra("com.mivorio.dev540217.app737912.extra.TO_PATH", toPath);
                    intent.putExtra("com.mivorio.dev540217.app737912.extra.AUTOPLAY", autoplay);
                    sendBroadcast(intent);
                    return true;
                }
            }
        }

        // The policy check applies to fresh downloads only; a file already in cache is reported
        // above even when the policy refuses.
        if (CachePolicy.isAllowed()) {
            // Status moves to QUEUED before the downloader starts. FileDownloaderReceiver later
            // moves it to DOWNLOADING, then to DOWNLOADED, CANCELLED or ERROR.
            cache.setStatus(fromUri, CacheState.QUEUED);

            // Make sure the cache directory exists
            new File(cache.getCacheDirectory()).mkdirs();

            // Set the path where the file will be downloaded
            final String toPath = cache.generatePath(fromUri);
            // The generated path is stored in the map, so getPath and deleteFile later refer to
            // the same file the downloader writes.
            cache.setPath(fromUri, toPath);

            // Create an intent to pass to FileDownloader
            Intent intent = new Intent(this, FileDownloader.class);
            intent.putExtra("com.mivorio.dev540217.app737912.extra.FROM_URI", fromUri);
            // TO_PATH is read back from the map, so the downloader is given exactly the path that
            // was stored.
            intent.putExtra("com.mivorio.dev540217.app737912.extra.TO_PATH", cache.getPath(fromUri));
            intent.putExtra("com.mivorio.dev540217.app737912.extra.ACCEPT_HEADER", "audio/*");
            intent.putExtra("com.mivorio.dev540217.app737912.extra.AUTOPLAY", autoplay);
            intent.putExtra("com.mivorio.dev540217.app737912.extra.OVERWRITE", overwrite);
            // FileDownloader gets an audio Accept header and a list of MIME types the download
            // must not be; here that list is text/html.
            ArrayList<String> unacceptableMimeTypes = new ArrayList<String>();
            unacceptableMimeTypes.add("text/html");
            intent.putStringArrayListExtra("com.mivorio.dev540217.app737912.extra.UNACCEPTABLE_MIME_TYPES", unacceptableMimeTypes);
            // FileDownloader runs as its own service, and its progress returns only through the
            // broadcasts handled by FileDownloaderReceiver.
            startService(intent);
            return true;
        } else
            return false;
    }

    /**
     * Sends a generic ERROR broadcast with an empty FILE and no message. It serves failed loads,
     * failed saves, and download errors that have no message text.
     */
    final void sendErrorBroadcast() {
        Intent intent = new Intent();
        intent.setAction("com.mivorio.dev540217.app737912.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.mivorio.dev540217.app737912.extra.FILE", "");
        sendBroadcast(intent);
    }

    /**
     * STATUS carries the enum constant name, for example "DOWNLOADING", which a receiver can turn
     * back into the enum with CacheState.valueOf.
     */
    final void sendStatusBroadcast(String fromUri, CacheState status) {
        Intent intent = new Intent();
        intent.setAction("com.mivorio.dev540217.app737912.AudioCache.broadcast.STATUS_CHANGE");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.mivorio.dev540217.app737912.extra.STATUS", status.name());
        intent.putExtra("com.mivorio.dev540217.app737912.extra.FILE", fromUri);
        sendBroadcast(intent);
    }

    @Override
    public final boolean contains(String fromUri) {
        return (cache != null) && cache.contains(fromUri);
    }

    @Override
    public final boolean isCached(String fromUri) {
        return (cache != null) && cache.isCached(fromUri);
    }

    @Override
    public final CacheState getStatus(String fromUri) {
        return (cache != null) ? cache.getStatus(fromUri) : CacheState.NONE;
    }

    @Override
    public final String getPath(String fromUri) {
        return (cache != null) ? cache.getPath(fromUri) : "";
    }

    @Override
    public final String getFileName(String fromUri) {
        return (cache != null) ? cache.getFileName(fromUri) : "";
    }

    @Override
    public final String generatePath(String fromUri) {
        return (cache != null) ? cache.generatePath(fromUri) : "";
    }

    final void startLoading(String filename) {
        // Ignores an empty name, a missing map, or a name that is already loading, so repeated
        // LOAD_CACHE requests for one file start only one load. It does not wait for a save in
        // progress.
        if (filename == null || filename.length() <= 0 || cache == null || filename.equals(loadingFilename))
            return;
        // Send the filename to be loaded to AudioCacheLoader
        Intent intent = new Intent(this, AudioCacheLoader.class);
        intent.putExtra("com.mivorio.dev540217.app737912.extra.FILENAME", filename);
        loading = true;
        // The name is recorded before startService so the loader receiver can match the LOADED,
        // CANCELLED or ERROR broadcast to this request.
        loadingFilename = filename;
        startService(intent);
        // This load covers any pending load of the same file, so clear the queue item.
        if (filename.equals(pendingFilename))
            pendingFilename = "";
    }

    /**
     * Switch to the cache file 'filename': save the currently loaded cache first, then load from 'filename'.
     */
    public final void queueSave(String filename) {
        // The filename must be non-null, since length() is called on it directly.
        if (filename.length() <= 0)
            return;
        // With no file loaded there is nothing to save, so the load starts at once.
        if (loadedFilename == null || loadedFilename.length() == 0) {
            // We don't have any loaded filename, just load this one
            startLoading(filename);
            return;
        }
        // Example: with "a.dat" loaded, queueSave("b.dat") records "b.dat" as pending and saves
        // the map to "a.dat"; when that save ends, the saver receiver loads "b.dat".
        // queueSave("a.dat") only clears the pending name. If a save to "a.dat" is already
        // running, startSaving returns early, but the pending name is still picked up when that
        // save ends.
        if (!filename.equals(loadedFilename)) {
            // The loaded filename doesn't match the given filename, so we need to queue up a load
            // after the save, so remember the name
            pendingFilename = filename;

            // Start a save; this will queue up the pending load after the save
            startSaving(loadedFilename);
        } else  // The given file is already loaded, so nothing is pending
            pendingFilename = "";
    }

    /**
     * Cancel a download in progress by sending a cancel intent to FileDownloader.
     */
    public final void cancelDownload(String fromUri) {
        // A cancel is sent only while the status is DOWNLOADING; a QUEUED item is left alone here.
        if ((cache != null) && (fromUri != null) && (fromUri.length() > 0)) {
            CacheState status = cache.getStatus(fromUri);
            if (status == CacheState.DOWNLOADING) {
                // Send a cancellation intent to FileDownloader
                Intent intent = new Intent("com.mivorio.dev540217.app737912.FileDownloader.action.CANCEL", null, getApplicationContext(), FileDownloader.class);
                intent.putExtra("com.mivorio.dev540217.app737912.extra.FROM_URI", fromUri);
                startService(intent);
            }
        }
    }

    /**
     * Delete a cached file by its FROM URI; delete the actual file, if it exists, and mark the cache item
     * as no longer cached.
     */
    public final boolean deleteFile(final String fromUri) {
        // Returns false when there is no map, the URI is bad, the policy refuses, or the entry is
        // not marked cached; deleting needs the cache policy just as downloading does.
        if ((cache == null) || (fromUri == null) || (fromUri.length() <= 0) || !CachePolicy.isAllowed()
                || !cache.isCached(fromUri))
            return false;

        final String toPath = cache.getPath(fromUri);
        // A cached entry with no path returns true and is left unchanged.
        if ((toPath == null) || (toPath.length() <= 0))
            return true;

        // DeleteFile runs the removal asynchronously and its callback updates the map, so true
        // here means the deletion was requested.
        if (new File(toPath).exists()) {
            new DeleteFile(new DeleteFile.Callback() {
                @Override
                public void onResult(boolean result) {
                    if (result) {
                        // On success the entry stays in the map, marked not cached with status
                        // READY, and a DELETED broadcast gives both the URI and the removed path.
                        cache.setCached(fromUri, false);
                        cache.setStatus(fromUri, CacheState.READY);
                        Intent intent = new Intent();
                        intent.setAction("com.mivorio.dev540217.app737912.AudioCache.broadcast.DELETED");
                        intent.addCategory(Intent.CATEGORY_DEFAULT);
                        intent.putExtra("com.mivorio.dev540217.app737912.extra.FROM_URI", fromUri);
                        intent.putExtra("com.mivorio.dev540217.app737912.extra.TO_PATH", toPath);
                        AudioCacheService.this.sendBroadcast(intent);
                    } else {
                        // On failure an ERROR broadcast carries a localized message naming the
                        // path, with the URI in FILE; the entry stays marked cached.
                        String msg = getString(R.string.unable_to_delete_file, toPath);
                        Intent intent = new Intent();
                        intent.setAction("com.mivorio.dev540217.app737912.AudioCache.broadcast.ERROR");
                        intent.addCategory(Intent.CATEGORY_DEFAULT);
                        intent.putExtra("com.mivorio.dev540217.app737912.extra.ERROR_MESSAGE", msg);
                        intent.putExtra("com.mivorio.dev540217.app737912.extra.FILE", fromUri);
                        AudioCacheService.this.sendBroadcast(intent);
                    }
                }
            })
                    .execute(toPath);
        } else {
            // File doesn't exist; likely it was already deleted outside of the app
            // Just reset the item's status
            cache.setCached(fromUri, false);
            cache.setStatus(fromUri, CacheState.READY);
        }
        return true;
    }

    /**
     * Serves cancelled loads and cancelled saves alike; only the file name tells them apart.
     */
    final void sendCancelledBroadcast(String filename) {
        Intent intent = new Intent();
        intent.setAction("com.mivorio.dev540217.app737912.AudioCache.broadcast.CANCELLED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.mivorio.dev540217.app737912.extra.FILENAME", filename);
        sendBroadcast(intent);
    }

    /**
     * Request that the cache be saved to the given file by AudioCacheSaver.
     */
    private void startSaving(String filename) {
        // Uses the same guards as startLoading: an empty name, a missing map, or a save already
        // running for this name is skipped.
        if (filename == null || filename.length() <= 0 || cache == null || filename.equals(savingFilename))
            return;
        // Put the audio cache object into an intent, which is passed to the save service.
        Intent intent = new Intent(this, AudioCacheSaver.class);
        // The whole map travels as a parcelable extra to the saver, together with the target file
        // name.
        intent.putExtra("com.mivorio.dev540217.app737912.extra.AUDIO_CACHE", (AudioCacheMap)cache);
        intent.putExtra("com.mivorio.dev540217.app737912.extra.FILENAME", filename);
        saving = true;
        // The name is recorded so the saver receiver can match the result broadcast to this
        // request.
        savingFilename = filename;
        startService(intent);
    }

    public class AudioCacheLoaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev540217.app737912.AudioCacheLoader.broadcast.LOADED".equals(action)) {
                final String filename = intent.getStringExtra("com.mivorio.dev540217.app737912.extra.FILENAME");
                // A result for any name other than the requested one is ignored, so a stale load
                // cannot replace the map.
                if (filename == null || !filename.equals(loadingFilename))
                    return;
                // Replace the current cache with the loaded instance.
                loadedFilename = filename;
                // The loaded map replaces the current one outright, and entries not yet saved are
                // lost; that is why queueSave saves before it loads. The new map has no listener
                // until the next step sets one.
                cache = (AudioCacheMap)intent.getParcelableExtra("com.mivorio.dev540217.app737912.extra.AUDIO_CACHE");

                // Check the queue variables
                if (filename.equals(pendingFilename))
                    pendingFilename = "";

                // Set the cache listener
                cache.setListener(new CacheListener() {
                    @Override
                    public void onStatusChanged(String fromUri, CacheState status) {
                        sendStatusBroadcast(fromUri, status);
                        if (listener != null)
                            listener.onStatusChanged(fromUri, status);
                    }
                });
                // Send a broadcast to let the world know that the cache has been loaded
                Intent i = new Intent();
                i.setAction("com.mivorio.dev540217.app737912.AudioCache.broadcast.LOADED");
                i.addCategory(Intent.CATEGORY_DEFAULT);
                i.putExtra("com.mivorio.dev540217.app737912.extra.FILENAME", filename);
                sendBroadcast(i);
                loading = false;
                loadingFilename = "";
            } else if ("com.mivorio.dev540217.app737912.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
                final String filename = intent.getStringExtra("com.mivorio.dev540217.app737912.extra.FILENAME");
                if (filename == null || !filename.equals(loadingFilename))
                    return;
                // On a cancelled or failed load, the map and loadedFilename stay as they were;
                // only the in-flight load state is cleared.
                sendCancelledBroadcast(filename);
                loading = false;
                loadingFilename = "";
            } else if ("com.mivorio.dev540217.app737912.AudioCacheLoader.broadcast.ERROR".equals(action)) {
                final String filename = intent.getStringExtra("com.mivorio.dev540217.app737912.extra.FILENAME");
                if (filename == null || !filename.equals(loadingFilename))
                    return;
                sendErrorBroadcast();
                loading = false;
                loadingFilename = "";
            }
        }
    }

    public class AudioCacheSaverReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev540217.app737912.AudioCacheSaver.broadcast.SAVED".equals(action)) {
                final String filename = intent.getStringExtra("com.mivorio.dev540217.app737912.extra.FILENAME");
                // As with loads, a result for any name other than the requested save is ignored.
                if (filename == null || !filename.equals(savingFilename))
                    return;
                // Let the world know it finished
                Intent i = new Intent();
                i.setAction("com.mivorio.dev540217.app737912.AudioCache.broadcast.SAVED");
                i.addCategory(Intent.CATEGORY_DEFAULT);
                i.putExtra("com.mivorio.dev540217.app737912.extra.FILENAME", filename);
                sendBroadcast(i);

                // The saving state is cleared before the pending load starts. All three outcomes
                // start the pending load, so a failed or cancelled save does not block switching
                // files, and entries not written are then replaced.
                saving = false;
                savingFilename = "";

                // If there's a pending load, fire it off
                if (pendingFilename != null && pendingFilename.length() > 0) {
                    startLoading(pendingFilename);
                    pendingFilename = "";
                }
            } else if ("com.mivorio.dev540217.app737912.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
                final String filename = intent.getStringExtra("com.mivorio.dev540217.app737912.extra.FILENAME");
                if (filename == null || !filename.equals(savingFilename))
                    return;
                // Let the world know the save was cancelled
                sendCancelledBroadcast(filename);
                saving = false;
                savingFilename = "";

                // If there's a pending load, fire it off
                if (pendingFilename != null && pendingFilename.length() > 0) {
                    startLoading(pendingFilename);
                    pendingFilename = "";
                }
            } else if ("com.mivorio.dev540217.app737912.AudioCacheSaver.broadcast.ERROR".equals(action)) {
                final String filename = intent.getStringExtra("com.mivorio.dev540217.app737912.extra.FILENAME");
                if (filename == null || !filename.equals(savingFilename))
                    return;
                sendErrorBroadcast();
                saving = false;
                savingFilename = "";

                // If there's a pending load, fire it off
                if (pendingFilename != null && pendingFilename.length() > 0) {
                    startLoading(pendingFilename);
                    pendingFilename = "";
                }
            }
        }
    }

    /**
     * Every branch ignores URIs that are not already in the map. The map is not null-checked here
     * because onDestroy unregisters this receiver before it sets the map to null.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev540217.app737912.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
                final String fromUri = intent.getStringExtra("com.mivorio.dev540217.app737912.extra.FROM_URI");
                if ((fromUri != null) && (fromUri.length() > 0) && cache.contains(fromUri)) {
                    String toPath = intent.getStringExtra("com.mivorio.dev540217.app737912.extra.TO_PATH");
                    // DOWNLOADING is re-announced with the target path reported by the downloader.
                    cache.setStatus(fromUri, CacheState.DOWNLOADING);
                    Intent i = new Intent();
                    i.setAction("com.mivorio.dev540217.app737912.AudioCache.broadcast.DOWNLOADING");
                    i.addCategory(Intent.CATEGORY_DEFAULT);
                    i.putExtra("com.mivorio.dev540217.app737912.extra.FROM_URI", fromUri);
                    i.putExtra("com.mivorio.dev540217.app737912.extra.TO_PATH", toPath);
                    AudioCacheService.this.sendBroadcast(i);
                }
            }
            if ("com.mivorio.dev540217.app737912.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
                final String fromUri = intent.getStringExtra("com.mivorio.dev540217.app737912.extra.FROM_URI");
                if ((fromUri != null) && (fromUri.length() > 0) && cache.contains(fromUri)) {
                    final String toPath = intent.getStringExtra("com.mivorio.dev540217.app737912.extra.TO_PATH");
                    // The entry is marked cached before its status becomes DOWNLOADED, so
                    // deleteFile and the no-overwrite check in startDownload accept it from then
                    // on.
                    cache.setCached(fromUri, true);
                    cache.setStatus(fromUri, CacheState.DOWNLOADED);
                    // AUTOPLAY is echoed from the downloader's broadcast, defaulting to false, so
                    // the DOWNLOADED receiver knows whether the request asked for playback.
                    final boolean autoplay = intent.getBooleanExtra("com.mivorio.dev540217.app737912.extra.AUTOPLAY", false);
                    Intent i = new Intent();
                    i.setAction("com.mivorio.dev540217.app737912.AudioCache.broadcast.DOWNLOADED");
                    i.addCategory(Intent.CATEGORY_DEFAULT);
                    i.putExtra("com.mivorio.dev540217.app737912.extra.FROM_URI", fromUri);
                    i.putExtra("com.mivorio.dev540217.app737912.extra.TO_PATH", toPath);
                    i.putExtra("com.mivorio.dev540217.app737912.extra.AUTOPLAY", autoplay);
                    AudioCacheService.this.sendBroadcast(i);
                }
            } else if ("com.mivorio.dev540217.app737912.FileDownloader.broadcast.CANCELLED".equals(action)) {
                final String fromUri = intent.getStringExtra("com.mivorio.dev540217.app737912.extra.FROM_URI");
                if ((fromUri != null) && (fromUri.length() > 0) && cache.contains(fromUri)) {
                    // A cancelled download only changes the status; no separate AudioCache
                    // broadcast is sent here.
                    cache.setStatus(fromUri, CacheState.CANCELLED);
                }
            } else if ("com.mivorio.dev540217.app737912.FileDownloader.broadcast.ERROR".equals(action)) {
                final String fromUri = intent.getStringExtra("com.mivorio.dev540217.app737912.extra.FROM_URI");
                if ((fromUri != null) && (fromUri.length() > 0) && cache.contains(fromUri)) {
                    // The status is set to ERROR whether or not the downloader supplied a message.
                    cache.setStatus(fromUri, CacheState.ERROR);
                    final String error = intent.getStringExtra("com.mivorio.dev540217.app737912.extra.ERROR_MESSAGE");
                    if ((error != null) && (error.length() > 0)) {
                        Intent i = new Intent();
                        i.setAction("com.mivorio.dev540217.app737912.AudioCache.broadcast.ERROR");
                        i.addCategory(Intent.CATEGORY_DEFAULT);
                        // The downloader's message is sent in the ERROR_MESSAGE extra, with the URI
                        // in FILE; with no message, the generic error broadcast with an empty FILE
                        // is sent instead.
                        i.putExtra("com.mivorio.dev540217.app737912.extra.ERROR_MESSAGE", error);
                        i.putExtra("com.mivorio.dev540217.app737912.extra.FILE", fromUri);
                        AudioCacheService.this.sendBroadcast(i);
                    } else
                        AudioCacheService.this.sendErrorBroadcast();
                }
            }
        }
    }

    /**
     * The receivers are kept in fields so onCreate registers each one once and onDestroy can
     * unregister it.
     */
    private FileDownloaderReceiver downloaderReceiver;
    private AudioCacheSaverReceiver saverReceiver;
    private AudioCacheLoaderReceiver loaderReceiver;

    private void registerAppReceiver(BroadcastReceiver receiver, IntentFilter filter) {
        // On Android 13 (TIRAMISU) and later, receivers are registered as not exported, so only
        // broadcasts from this app reach them. Older versions use the two-argument form.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU)
            registerReceiver(receiver, filter, Context.RECEIVER_NOT_EXPORTED);
        else
            registerReceiver(receiver, filter);
    }

    @Override
    public void onCreate() {
        // The static cache directory is set before any map is used, so generatePath and
        // getCacheDirectory resolve under an "audio" folder inside the app's cache directory.
        AudioCacheMap.cacheDir = new File(getCacheDir(), "audio").getPath();
        // The field initializer has already made a map; a new one is built only if the field is
        // null or holds AudioCacheMap.EMPTY.
        if (cache == null || cache == AudioCacheMap.EMPTY)
            cache = new AudioCacheMap();

        // Status changes from the starting map are sent as STATUS_CHANGE broadcasts and then
        // passed to the outside listener; a map loaded later gets the same listener in the loader
        // receiver.
        cache.setListener(new CacheListener() {
            @Override
            public void onStatusChanged(String fromUri, CacheState status) {
                sendStatusBroadcast(fromUri, status);
                if (listener != null)
                    listener.onStatusChanged(fromUri, status);
            }
        });

        if (downloaderReceiver == null) {
            // Matches the four FileDownloader result actions in the default category.
            IntentFilter filter = new IntentFilter("com.mivorio.dev540217.app737912.FileDownloader.broadcast.DOWNLOADED");
            filter.addAction("com.mivorio.dev540217.app737912.FileDownloader.broadcast.DOWNLOADING");
            filter.addAction("com.mivorio.dev540217.app737912.FileDownloader.broadcast.CANCELLED");
            filter.addAction("com.mivorio.dev540217.app737912.FileDownloader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            downloaderReceiver = new FileDownloaderReceiver();
            if (downloaderReceiver != null)
                registerAppReceiver(downloaderReceiver, filter);
        }

        if (saverReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev540217.app737912.AudioCacheSaver.broadcast.SAVED");
            filter.addAction("com.mivorio.dev540217.app737912.AudioCacheSaver.broadcast.CANCELLED");
            filter.addAction("com.mivorio.dev540217.app737912.AudioCacheSaver.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            saverReceiver = new AudioCacheSaverReceiver();
            if (saverReceiver != null) {
                registerAppReceiver(saverReceiver, filter);
                // Registering the receiver resets the save state, so a stale savingFilename cannot
                // block a save to the same name.
                saving = false;
                savingFilename = "";
            }
        }

        if (loaderReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev540217.app737912.AudioCacheLoader.broadcast.LOADED");
            filter.addAction("com.mivorio.dev540217.app737912.AudioCacheLoader.broadcast.CANCELLED");
            filter.addAction("com.mivorio.dev540217.app737912.AudioCacheLoader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            loaderReceiver = new AudioCacheLoaderReceiver();
            if (loaderReceiver != null) {
                registerAppReceiver(loaderReceiver, filter);
                // Registering the receiver resets the load state, so a stale loadingFilename
                // cannot block a load of the same file.
                loading = false;
                loadingFilename = "";
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Every start intent must carry an action, because equals is called on it directly.
        String action = intent.getAction();
        if (action.equals("com.mivorio.dev540217.app737912.AudioCache.action.START")) {
            // Nothing to do; starting the service is enough.
        } else if (action.equals("com.mivorio.dev540217.app737912.AudioCache.action.SAVE_CACHE")) {
            String filename = intent.getStringExtra("com.mivorio.dev540217.app737912.extra.FILENAME");
            if (filename == null || filename.length() == 0)
                filename = "com.mivorio.dev540217.app737912_cache.dat";
            // SAVE_CACHE calls startSaving directly rather than queueSave, and it leaves
            // loadedFilename unchanged.
            startSaving(filename);
        } else if (action.equals("com.mivorio.dev540217.app737912.AudioCache.action.LOAD_CACHE")) {
            String filename = intent.getStringExtra("com.mivorio.dev540217.app737912.extra.FILENAME");
            if (filename == null || filename.length() == 0)
                filename = "com.mivorio.dev540217.app737912_cache.dat";
            // LOAD_CACHE calls startLoading directly, so the current map is replaced without being
            // saved first, unlike the path through queueSave.
            startLoading(filename);
        } else if (action.equals("com.mivorio.dev540217.app737912.AudioCache.action.SET_ITEM")) {
            // Not handled here.
        } else if (action.equals("com.mivorio.dev540217.app737912.AudioCache.action.DOWNLOAD")) {
            final String fromUri = intent.getStringExtra("com.mivorio.dev540217.app737912.extra.FROM_URI");
            final boolean overwrite = intent.getBooleanExtra("com.mivorio.dev540217.app737912.extra.OVERWRITE", false);
            final boolean autoplay = intent.getBooleanExtra("com.mivorio.dev540217.app737912.extra.AUTOPLAY", false);
            // The boolean result of startDownload is dropped; callers of this action learn the
            // outcome only from broadcasts.
            startDownload(fromUri, overwrite, autoplay);
        } else if (action.equals("com.mivorio.dev540217.app737912.AudioCache.action.DELETE")) {
            final String fromUri = intent.getStringExtra("com.mivorio.dev540217.app737912.extra.FROM_URI");
            deleteFile(fromUri);
        }

        // START_NOT_STICKY means Android does not recreate the service on its own after killing
        // it.
        return START_NOT_STICKY;
    }

    @Override
    public void onDestroy() {
        // Unregister the receivers
        if (downloaderReceiver != null) {
            unregisterReceiver(downloaderReceiver);
            downloaderReceiver = null;
        }

        if (saverReceiver != null) {
            unregisterReceiver(saverReceiver);
            saverReceiver = null;
            saving = false;
            savingFilename = "";
        }

        if (loaderReceiver != null) {
            unregisterReceiver(loaderReceiver);
            loaderReceiver = null;
            loading = false;
            loadingFilename = "";
        }

        // A final save goes to the loaded file; startSaving does nothing when no file was ever
        // loaded. Its result broadcasts go unhandled here, because the saver receiver was
        // unregistered above.
        startSaving(loadedFilename);

        if (cache != null)
            cache.setListener(null);
        // The map is dropped only after the save request, because startSaving reads and casts it
        // when building the intent.
        cache = null;

    }
}
