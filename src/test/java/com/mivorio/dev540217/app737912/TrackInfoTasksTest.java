/*
 * Tests the background tasks that load track info. AssetTrackInfoTask and FileTrackInfoTask read
 * tags through MediaMetadataRetriever, and CacheInfoTask reads a stream server's status page.
 * Recorder implements both callback interfaces and appends every report, error or result, to the
 * one shared list. awaitReports idles the main looper so that the results the tasks deliver there
 * get through. On failure a CacheInfoTask reports "url code" and then a null result, so each
 * failing stream adds two entries.
 */
package com.mivorio.dev540217.app737912;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;
import android.os.Looper;
import android.os.ParcelFileDescriptor;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.InputStream;
import java.net.URL;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class TrackInfoTasksTest {
    private final List<Object> reports = new ArrayList<>();
    private final Recorder recorder = new Recorder();

    class Recorder implements CacheInfoTask.FetchListener, InfoCallback {
        @Override public void onResult(TrackInfo2 info) { reports.add(info); }
        @Override public void onError(String url, int code) { reports.add(url + " " + code); }
        @Override public void onInfoLoaded(TrackInfo info) { reports.add(info); }
    }

    /** Runs the UI thread until the tasks have reported count times. */
    private List<Object> awaitReports(int count) throws InterruptedException {
        // Waits up to 20 seconds and then returns whatever has arrived, so a timeout shows up as a
        // size mismatch in the caller's assertion.
        long deadline = System.currentTimeMillis() + 20000;
        while (reports.size() < count && System.currentTimeMillis() < deadline) {
            shadowOf(Looper.getMainLooper()).idle();
            // The sleep gives the tasks' background threads time to run between idles.
            Thread.sleep(10);
        }
        return reports;
    }

    private static void addTags(DataSource source) {
        int[] keys = {MediaMetadataRetriever.METADATA_KEY_TITLE, MediaMetadataRetriever.METADATA_KEY_ARTIST,
                MediaMetadataRetriever.METADATA_KEY_ALBUM, MediaMetadataRetriever.METADATA_KEY_YEAR};
        String[] values = {"Tune", "Band", "Record", "1999"};
        for (int i = 0; i < 4; i++) ShadowMediaMetadataRetriever.addMetadata(source, keys[i], values[i]);
    }

    @Test
    public void tagsOfABundledAndALocalTrackReachTrackInfo() throws Exception {
        File track = File.createTempFile("track", ".wav");
        AssetFileDescriptor asset = new AssetFileDescriptor(
                ParcelFileDescriptor.open(track, ParcelFileDescriptor.MODE_READ_ONLY), 0, 100);
        // Tags are registered once for the asset's descriptor with offset 0 and length 100 and
        // once for the file path. Each task finds them only if it opens its source the same way.
        addTags(DataSource.toDataSource(asset.getFileDescriptor(), 0, 100));
        addTags(DataSource.toDataSource(track.getPath()));

        new AssetTrackInfoTask(recorder).execute(asset);
        new FileTrackInfoTask(recorder).execute(track.getPath());

        assertEquals(2, awaitReports(2).size());
        for (Object report : reports) {
            TrackInfo info = (TrackInfo) report;
            assertEquals(Arrays.asList("Tune", "Band", "Record", "1999"), Arrays.asList(info.title, info.artist, info.album, info.year));
        }
    }

    @Test
    public void statusPageOfTheStreamServerIsParsedWhileTwoClientsListen() throws Exception {
        try (StreamServer server = new StreamServer(0, 5, 64, "Band, Tune & more")) {
            String stream = "http://localhost:" + server.getPort() + "/stream";
            InputStream first = new URL(stream).openStream(), second = new URL(stream).openStream();
            // Reading 44 bytes from each connection makes sure both clients are connected before
            // the status page is requested.
            first.read(new byte[44]);
            second.read(new byte[44]);

            new CacheInfoTask(recorder).execute(stream);

            TrackInfo2 info = (TrackInfo2) awaitReports(1).get(0);
            // The fields are read in this order: current listeners, status, peak listeners,
            // maximum listeners, unique listeners, bitrate. The 5 and 64 given to the server come
            // back as the maximum listeners and the bitrate, and both open connections count as
            // current listeners.
            assertEquals(Arrays.asList(2, 1, 2, 5, 1, 64), Arrays.asList(info.currentListeners, info.status,
                    info.peakListeners, info.maxListeners, info.uniqueListeners, info.bitrate));
            // The song title keeps its commas and ampersand whole.
            assertEquals("Band, Tune & more", info.getSongTitle());
            first.close();
            second.close();
        }
    }

    @Test
    public void unparsablePagesAndAnUnreachableServerReportTheStreamUrl() throws Exception {
        // There are three failing cases: a page with no status line reports code -1, a non-numeric
        // field reports -3, and a server that is already closed reports 0. Each case adds an error
        // and then a null result, six reports in all.
        LocalHttpServer noStatus = new LocalHttpServer().serve("/7.html", 200, "text/html", "<html><body>Welcome</body></html>".getBytes());
        LocalHttpServer badNumbers = new LocalHttpServer().serve("/7.html", 200, "text/html", "<html><body>1,1,a,4,1,64,Tune</body></html>".getBytes());
        LocalHttpServer closed = new LocalHttpServer();
        closed.close();
        String[] streams = {noStatus.url("/stream"), badNumbers.url("/live/stream"), closed.url("/stream")};
        try {
            for (String stream : streams) new CacheInfoTask(recorder).execute(stream);

            assertEquals(6, awaitReports(6).size());
            for (String report : new String[] {streams[0] + " -1", streams[1] + " -3", streams[2] + " 0"}) {
                // The entry that follows each error string must be the null result.
                assertNull(reports.get(reports.indexOf(report) + 1));
            }
        } finally {
            noStatus.close();
            badNumbers.close();
        }
    }
}
