/*
 * Callers first get a connection from openConnection, which has already sent the request and
 * rejected error statuses. They may then inspect its content type and stream the body to disk with
 * writeToFile. writeToFile owns the connection from then on: it always disconnects it, and it
 * reports each chunk to a DownloadListener that can stop the copy.
 */
package com.mivorio.dev540217.app737912;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.util.Collection;

/**
 * HTTP helpers for downloads: opening a checked connection and copying its body to a file.
 */
public class HttpDownloadUtils {

    public interface DownloadListener {
        /** Called with the bytes written so far; true stops the download. */
        boolean onProgress(long bytesWritten);

        void onBytesWritten(long delta);
    }

    /**
     * Connects to url and checks the response code: an HTTP error throws IOException.
     * userAgent may be null for the platform's default.
     */
    public static HttpURLConnection openConnection(String url, String acceptHeader, String userAgent, int connectTimeout, int readTimeout) throws IOException {
        URLConnection urlConnection = new URL(url).openConnection();
        // A file: or jar: URL opens a non-HTTP connection, which is rejected here before any
        // header is set.
        if (!(urlConnection instanceof HttpURLConnection)) {
            throw new IOException("Not an HTTP URL: " + url);
        }
        HttpURLConnection connection = (HttpURLConnection) urlConnection;
        connection.setConnectTimeout(connectTimeout);
        connection.setReadTimeout(readTimeout);
        if (acceptHeader != null) connection.setRequestProperty("Accept", acceptHeader);
        if (userAgent != null) connection.setRequestProperty("User-Agent", userAgent);
        // getResponseCode sends the request and waits for the status line, so the timeouts set
        // above already apply. Redirects that HttpURLConnection follows on its own are resolved
        // before the code is seen.
        int code = connection.getResponseCode();
        // Only 4xx and 5xx are failures; a 2xx or an unfollowed 3xx goes back to the caller. The
        // connection is disconnected before the throw, since the caller never receives it.
        if (code >= 400) {
            connection.disconnect();
            throw new IOException("HTTP " + code + " for " + url);
        }
        return connection;
    }

    /** True when the response's media type, without parameters, is one of mimeTypes. */
    public static boolean isUnacceptableContentType(HttpURLConnection connection, Collection<String> mimeTypes) {
        String contentType = connection.getContentType();
        // A response without a Content-Type is never treated as unacceptable.
        if (contentType == null) return false;
        // Parameters and case are dropped before the lookup: "Audio/MPEG; charset=x" becomes
        // "audio/mpeg". The collection must therefore hold lower-case types to match.
        String mimeType = contentType.split(";")[0].trim().toLowerCase();
        return mimeTypes.contains(mimeType);
    }

    /**
     * Copies the response body to file. A stop asked by the listener or a failure deletes the
     * partial file; returns the bytes written, or -1 when stopped.
     */
    public static long writeToFile(HttpURLConnection connection, File file, DownloadListener listener) throws IOException {
        File parent = file.getParentFile();
        // Missing parent folders are created first. If one can't be made, opening the
        // FileOutputStream below throws.
        if (parent != null) parent.mkdirs();
        long total = 0;
        boolean complete = false;
        try (InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(file)) {
            byte[] buffer = new byte[8192];
            int count;
            while ((count = in.read(buffer)) != -1) {
                out.write(buffer, 0, count);
                total += count;
                // onBytesWritten gets the size of this chunk and onProgress the running total. For
                // chunks of 8192 and 1000 bytes the totals passed are 8192, then 9192.
                listener.onBytesWritten(count);
                if (listener.onProgress(total)) {
                    // Returning from inside the try leaves complete false, so the finally block
                    // deletes the partial file as well as closing both streams.
                    return -1;
                }
            }
            complete = true;
        } finally {
            connection.disconnect();
            // An IOException from read or write also skips the complete flag, so the partial file
            // is deleted for failures too, while the exception still reaches the caller.
            if (!complete) file.delete();
        }
        return total;
    }
}
