/*
 * doInBackground derives the status-page URL from a stream URL, reads at most 8 KB of it, and
 * splits the text between the body tags into six integers and a song title. The result, or an
 * error code kept in a field, goes to a FetchListener in onPostExecute. url and errorCode are
 * written in the background step and read only after it. A failure always reaches the listener
 * twice: first onError with its code, then onResult(null).
 */
package com.mivorio.dev540217.app737912;

import android.text.Html;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

/**
 * Fetches a live stream's status: the shoutcast-style /7.html page at the root of the stream's
 * server, whose body is CURRENT,STATUS,PEAK,MAX,UNIQUE,BITRATE,SONGTITLE.
 */
public class CacheInfoTask extends TrackInfoTask<String, TrackInfo2> {
    /** Such servers send the page only to a browser; to anyone else they send the stream. */
    static final String USER_AGENT = "Mozilla/5.0 (Linux; Android)";
    /** A status page is far smaller; more means the server is sending audio. */
    private static final int MAX_PAGE = 8192;

    public interface FetchListener {
        /**
         * The server's status, or null when onError came just before (every screen's showTrackInfo
         * shows null as no status).
         */
        void onResult(TrackInfo2 info);

        /**
         * url is the stream URL given to execute(). code -1: the answer is not a status page;
         * -3: its numbers don't parse (both are lasting: the screens remember url and don't ask
         * again); 0: no answer (unreachable, HTTP error).
         */
        void onError(String url, int code);
    }

    private final FetchListener listener;
    private String url;
    private int errorCode;

    public CacheInfoTask(FetchListener listener) {
        this.listener = listener;
    }

    @Override
    protected TrackInfo2 doInBackground(String... urls) {
        url = urls[0];
        String page;
        try {
            HttpURLConnection connection = HttpDownloadUtils.openConnection(new URL(new URL(url), "/7.html").toString(), "text/html", USER_AGENT, 15000, 15000);
            try (InputStream in = connection.getInputStream()) {
                byte[] buffer = new byte[MAX_PAGE];
                int length = 0, count;
                // The loop fills one fixed buffer and stops once 8192 bytes are in, so a server
                // that answers with an endless audio stream is cut off instead of read forever.
                // read may return fewer bytes than asked, hence the running offset.
                while (length < MAX_PAGE && (count = in.read(buffer, length, MAX_PAGE - length)) != -1) {
                    length += count;
                }
                // Only the bytes actually read are decoded, so the unfilled tail of the buffer
                // adds nothing.
                page = new String(buffer, 0, length, StandardCharsets.UTF_8);
            } finally {
                connection.disconnect();
            }
        } catch (IOException e) {
            errorCode = 0;
            return null;
        }
        String lower = page.toLowerCase();
        // Tags are searched in a lower-cased copy so that <BODY> matches as well as <body>, and
        // the closing tag is searched only after the opening one.
        int start = lower.indexOf("<body>");
        int end = lower.indexOf("</body>", start + 1);
        // The limit of 7 leaves any commas of the song title inside the seventh field:
        // "3,1,9,100,2,128,Artist, Song" gives the title "Artist, Song". With either tag missing
        // the array is empty, and the length check below treats the page as not a status page.
        String[] fields = start < 0 || end < 0 ? new String[0] : page.substring(start + 6, end).split(",", 7);
        if (fields.length < 7) {
            errorCode = -1;
            return null;
        }
        try {
            // Each numeric field is trimmed first because Integer.parseInt rejects surrounding
            // whitespace. One non-number anywhere turns the whole answer into code -3.
            return new TrackInfo2(Integer.parseInt(fields[0].trim()), Integer.parseInt(fields[1].trim()),
                    Integer.parseInt(fields[2].trim()), Integer.parseInt(fields[3].trim()),
                    Integer.parseInt(fields[4].trim()), Integer.parseInt(fields[5].trim()),
                    Html.fromHtml(fields[6]).toString().trim());
        } catch (NumberFormatException e) {
            errorCode = -3;
            return null;
        }
    }

    @Override
    protected void onPostExecute(TrackInfo2 info) {
        // For a failure onError always comes before onResult, so a listener can record the lasting
        // codes before it clears its display for the null result.
        if (info == null) listener.onError(url, errorCode);
        listener.onResult(info);
    }
}
