/*
 * Runs queued download requests on the IntentService worker thread, copying a URI into a file or
 * directory and reporting each stage through broadcasts. onHandleIntent reads the extras and calls
 * download, which resolves the target file, holds a Wi-Fi lock, opens the connection through
 * HttpDownloadUtils and streams it to disk while BroadcastDownloadListener sends progress.
 * Cancellation is shared state: onStartCommand on the main thread, or onDestroy, sets the volatile
 * cancelled flags on the service and on the current listener, and the listener's onProgress result
 * tells the writer to stop. Errors are broadcast inside download, while the cancelled or
 * downloaded outcome is broadcast afterwards by onHandleIntent.
 */
package com.mivorio.dev540217.app737912;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.net.wifi.WifiManager;
import android.webkit.URLUtil;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.Collection;

public class FileDownloader extends IntentService {
    /**
     * URI of the request being handled, written on the worker thread and read by onStartCommand on
     * the main thread so a CANCEL can be matched against it.
     */
    private volatile String fromUri;
    /**
     * Raised by a matching CANCEL or by onDestroy, and checked after download returns to pick the
     * cancelled broadcast over the downloaded one.
     */
    private volatile boolean cancelled;
    /**
     * Listener of the current download, replaced per request in download; cancelling also flips
     * its own flag so the writer sees the stop through onProgress.
     */
    BroadcastDownloadListener progressListener;

    public FileDownloader() {
        super("FileDownloader");
    }

    @Override
    public void onDestroy() {
        // Raising both flags lets a transfer still running on the worker thread stop at its next
        // progress callback.
        cancelled = true;
        if (progressListener != null) progressListener.cancelled = true;
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // onStartCommand has already acted on a CANCEL; it is queued here too and is no download.
        if (ACTION_CANCEL.equals(intent.getAction())) return;
        // Stored in the field before the download starts so a CANCEL carrying the same URI can
        // find it.
        fromUri = intent.getStringExtra(EXTRA_FROM_URI);
        String toPath = intent.getStringExtra(EXTRA_TO_PATH);
        String acceptHeader = intent.getStringExtra(EXTRA_ACCEPT_HEADER);
        ArrayList<String> unacceptableMimeTypes = intent.getStringArrayListExtra(EXTRA_UNACCEPTABLE_MIME_TYPES);
        // Overwrite defaults to true, so an existing file is fetched again unless the caller
        // passes false.
        boolean overwriteExisting = intent.getBooleanExtra(EXTRA_OVERWRITE, true);

        if (fromUri != null && toPath != null) {
            File path = download(fromUri, toPath, acceptHeader, unacceptableMimeTypes, overwriteExisting);

            // Cancellation is checked first, so a cancelled request is reported as cancelled even
            // if download returned a file; a null path means download has already broadcast an
            // error, so nothing more is sent.
            if (cancelled) {
                broadcastCancelled(fromUri);
            } else if (path != null) {
                // Autoplay is read only for a successful download and passed through in the
                // DOWNLOADED broadcast.
                boolean autoplay = intent.getBooleanExtra(EXTRA_AUTOPLAY, false);
                broadcastDownloadedIntent(fromUri, path.getAbsolutePath(), autoplay);
            }
        } else {
            // Reached when either URI or target path is missing; no download is tried, and fromUri
            // may be null in this broadcast.
            broadcastError(fromUri, getString(R.string.error_invalid_parameters));
        }
    }

    /**
     * Returns the written file, the existing file when overwriting is off, or null after an
     * IOException that it has already broadcast; an IllegalArgumentException for an unnameable
     * directory target is not caught and leaves onHandleIntent.
     */
    private File download(String fromUri, String toPath, String acceptHeader, Collection<String> unacceptableMimeTypes, boolean overwriteExisting) {
        if (fromUri == null || toPath == null) return null;
        WifiManager.WifiLock wifiLock = null;

        File path = new File(toPath);

        // A directory target gets a file name guessed from the URI, for example toPath
        // /sdcard/Music with a URI ending in song.mp3 gives /sdcard/Music/song.mp3.
        if (path.isDirectory()) {
            String fileName = URLUtil.guessFileName(fromUri, null, null);
            if (fileName == null) {
                throw new IllegalArgumentException(getString(R.string.unable_to_determine_filename));
            } else {
                path = new File(path, fileName);
            }
        }

        // Skips the network and hands back the existing file, which onHandleIntent then reports as
        // downloaded.
        if (!overwriteExisting && path.exists()) {
            return path;
        }

        WifiManager wifiManager = (WifiManager) getSystemService(Context.WIFI_SERVICE);
        // A full-mode lock keeps Wi-Fi up for the length of the transfer.
        wifiLock = wifiManager.createWifiLock(WifiManager.WIFI_MODE_FULL, "Mivorio-FileDownloader");

        try {
            if (wifiLock != null) {
                // Not reference-counted, so the single release in finally frees it however acquire
                // behaved.
                wifiLock.setReferenceCounted(false);
                try {
                    wifiLock.acquire();
                } catch (UnsupportedOperationException ex) {
                    // A failed acquire only loses the lock; the download still goes ahead.
                    ex.printStackTrace();
                }
            }

            // Announced before the connection opens, so receivers see DOWNLOADING even for
            // requests that then fail.
            broadcastDownloadingIntent(fromUri, path.getAbsolutePath());

            // A fresh listener per request starts its byte total at zero, and keeping it in the
            // field lets a CANCEL reach it.
            this.progressListener = new BroadcastDownloadListener(fromUri);
            HttpURLConnection connection = HttpDownloadUtils.openConnection(fromUri, acceptHeader, null, 30000, 60000);
            if (connection != null) {
                // An excluded content type is raised as an IOException so it takes the same error
                // broadcast and null result as a network failure.
                if (unacceptableMimeTypes != null && HttpDownloadUtils.isUnacceptableContentType(connection, unacceptableMimeTypes)) {
                    connection.disconnect();
                    throw new FileNotFoundException("Unacceptable content-type.");
                }
                HttpDownloadUtils.writeToFile(connection, path, progressListener);
            }
        } catch (IOException ex) {
            ex.printStackTrace();
            broadcastError(fromUri, ex.getMessage());
            // A null result keeps onHandleIntent from sending DOWNLOADED.
            path = null;
        } finally {
            // isHeld guards against releasing a lock whose acquire failed.
            if (wifiLock != null && wifiLock.isHeld()) {
                wifiLock.release();
            }
        }
        return path;
    }

    // If the service is already running, this is called with the action of CANCEL to allow
    // the current download to be cancelled.
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            String action = intent.getAction();
            if (action != null && action.equals(ACTION_CANCEL)) {
                String cancelUri = intent.getStringExtra(EXTRA_FROM_URI);
                // A CANCEL without a URI stops whatever is running; with one it must equal the
                // current fromUri, and an empty string matches nothing, so cancelling b.mp3 while
                // a.mp3 downloads changes nothing.
                if (cancelUri == null || cancelUri.length() > 0 && cancelUri.equals(fromUri)) {
                    cancelled = true;
                    if (progressListener != null) progressListener.cancelled = true;
                    broadcastCancelled(fromUri);
                    // stopSelf ends the service, and onDestroy then raises the flags again.
                    stopSelf();
                }
            }
        }
        // Every intent, CANCEL included, is still queued for onHandleIntent, which returns early
        // on CANCEL.
        return super.onStartCommand(intent, flags, startId);
    }

    // Broadcasts voor extra's: FROM_URI als String, TO_PATH als String, AUTOPLAY als boolean.
    public static final String BROADCAST_DOWNLOADING = "com.mivorio.dev540217.app737912.FileDownloader.broadcast.DOWNLOADING";
    public static final String BROADCAST_ERROR = "com.mivorio.dev540217.app737912.FileDownloader.broadcast.ERROR";
    public static final String BROADCAST_DOWNLOADED = "com.mivorio.dev540217.app737912.FileDownloader.broadcast.DOWNLOADED";
    public static final String BROADCAST_CANCELLED = "com.mivorio.dev540217.app737912.FileDownloader.broadcast.CANCELLED";
    public static final String EXTRA_FROM_URI = "com.mivorio.dev540217.app737912.extra.FROM_URI";
    public static final String EXTRA_TO_PATH = "com.mivorio.dev540217.app737912.extra.TO_PATH";
    public static final String EXTRA_AUTOPLAY = "com.mivorio.dev540217.app737912.extra.AUTOPLAY";
    public static final String EXTRA_ERROR_MESSAGE = "com.mivorio.dev540217.app737912.extra.ERROR_MESSAGE";
    public static final String EXTRA_ACCEPT_HEADER = "com.mivorio.dev540217.app737912.extra.ACCEPT_HEADER";
    public static final String EXTRA_OVERWRITE = "com.mivorio.dev540217.app737912.extra.OVERWRITE";
    public static final String EXTRA_PROGRESS_BYTES = "com.mivorio.dev540217.app737912.extra.PROGRESS_BYTES";
    public static final String EXTRA_TOTAL_BYTES = "com.mivorio.dev540217.app737912.extra.TOTAL_BYTES";
    public static final String EXTRA_UNACCEPTABLE_MIME_TYPES = "com.mivorio.dev540217.app737912.extra.UNACCEPTABLE_MIME_TYPES";

    private static final String BROADCAST_PROGRESS = "com.mivorio.dev540217.app737912.FileDownloader.broadcast.PROGRESS";
    private static final String ACTION_CANCEL = "com.mivorio.dev540217.app737912.FileDownloader.action.CANCEL";

    private void broadcastDownloadingIntent(String fromUri, String path) {
        Intent msgIntent = new Intent();
        msgIntent.setAction(BROADCAST_DOWNLOADING);
        msgIntent.addCategory(Intent.CATEGORY_DEFAULT);
        msgIntent.putExtra(EXTRA_FROM_URI, fromUri);
        msgIntent.putExtra(EXTRA_TO_PATH, path);
        sendBroadcast(msgIntent);
    }

    /**
     * Sent for each onProgress call made before cancellation, with both counts taken from the
     * listener.
     */
    private void broadcastProgressIntent(String fromUri, long bytesRead, long totalBytes) {
        Intent msgIntent = new Intent();
        msgIntent.setAction(BROADCAST_PROGRESS);
        msgIntent.addCategory(Intent.CATEGORY_DEFAULT);
        msgIntent.putExtra(EXTRA_FROM_URI, fromUri);
        msgIntent.putExtra(EXTRA_PROGRESS_BYTES, bytesRead);
        msgIntent.putExtra(EXTRA_TOTAL_BYTES, totalBytes);
        sendBroadcast(msgIntent);
    }

    private void broadcastDownloadedIntent(String fromUri, String path, boolean autoplay) {
        Intent msgIntent = new Intent();
        msgIntent.setAction(BROADCAST_DOWNLOADED);
        msgIntent.addCategory(Intent.CATEGORY_DEFAULT);
        msgIntent.putExtra(EXTRA_FROM_URI, fromUri);
        msgIntent.putExtra(EXTRA_TO_PATH, path);
        msgIntent.putExtra(EXTRA_AUTOPLAY, autoplay);
        sendBroadcast(msgIntent);
    }

    private void broadcastCancelled(String fromUri) {
        Intent msgIntent = new Intent();
        msgIntent.setAction(BROADCAST_CANCELLED);
        msgIntent.putExtra(EXTRA_FROM_URI, fromUri);
        msgIntent.addCategory(Intent.CATEGORY_DEFAULT);
        sendBroadcast(msgIntent);
    }

    private void broadcastError(String fromUri, String message) {
        Intent msgIntent = new Intent();
        msgIntent.setAction(BROADCAST_ERROR);
        msgIntent.addCategory(Intent.CATEGORY_DEFAULT);
        msgIntent.putExtra(EXTRA_FROM_URI, fromUri);
        msgIntent.putExtra(EXTRA_ERROR_MESSAGE, message);
        sendBroadcast(msgIntent);
    }

    /**
     * Turns writer callbacks into progress broadcasts and carries the stop signal back to the
     * writer.
     */
    private final class BroadcastDownloadListener implements HttpDownloadUtils.DownloadListener {
        private String fromUri;
        /**
         * Running sum of the deltas passed to onBytesWritten, sent as TOTAL_BYTES with each
         * progress update.
         */
        private long totalBytes;
        volatile boolean cancelled;

        BroadcastDownloadListener(String fromUri) {
            this.fromUri = fromUri;
        }

        // Returns true when the download should stop.
        @Override
        public final boolean onProgress(long bytesWritten) {
            // Once cancelled, progress broadcasts stop and true is returned so the transfer ends.
            if (!cancelled) {
                broadcastProgressIntent(fromUri, bytesWritten, totalBytes);
            }
            return cancelled;
        }

        @Override
        public final void onBytesWritten(long delta) {
            totalBytes += delta;
        }
    }

}
