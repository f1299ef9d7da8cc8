/*
 * Drives the Audio258189 playlist manager service by calling onHandleIntent directly with EXPAND,
 * SAVE, LOAD and CANCEL intents. Each test then reads what the job left behind: the broadcasts
 * Robolectric captured, the status readStatus returns and the static current playlist. Expansion
 * fetches an M3U list from a LocalHttpServer on port 8765, so the tests that expand keep that
 * port. The cancel test needs a second thread, because CANCEL arrives through onStartCommand while
 * onHandleIntent is still reading the response.
 */
package com.mivorio.dev540217.app737912;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.OutputStream;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class Audio258189PlaylistManagerTest {
    /**
     * Two EXTINF entries: a relative path that the expansion resolves against the server, and an
     * absolute URL that ends up typed as a live stream.
     */
    static final String M3U = "#EXTM3U\n#EXTINF:1,Remote Tone\n/audio/remote.wav\n#EXTINF:-1,Remote Radio\nhttp://localhost:8000/stream\n";
    private static final String ACTION = "com.mivorio.dev540217.app737912.Audio258189.PlaylistManager.action.";
    private static final String BROADCAST = "com.mivorio.dev540217.app737912.Audio258189.PlaylistManager.broadcast.";
    private static final String EXTRA = "com.mivorio.dev540217.app737912.PlaylistManager.extra.";
    private static final String ID = "Audio258189/playlist_737912_540217_258189";
    private final Application app = RuntimeEnvironment.getApplication();
    private Audio258189_PlaylistManager manager;

    @Before
    public void setUp() {
        manager = Robolectric.buildService(Audio258189_PlaylistManager.class).create().get();
    }

    @After
    public void tearDown() {
        // The current playlist is static, so each test clears it to keep one test's list out of
        // the next.
        Audio258189_PlaylistManager.setCurrentPlaylist(null);
    }

    private Intent job(String action, String filename) {
        return new Intent(ACTION + action).putExtra(EXTRA + "FILENAME", filename);
    }

    private Intent expand() {
        // Only a path is set on this skeleton before it is made current; the expanded list checked
        // later carries that path as its id.
        Playlist.PlaylistBuilder skeleton = new Playlist.PlaylistBuilder(app);
        skeleton.path = ID;
        Audio258189_PlaylistManager.setCurrentPlaylist(skeleton.build());
        // SAVE_AFTER_EXPANDING makes the manager save to the named file once expansion ends, which
        // shows up as a second broadcast; the four array ids give the tracks to expand.
        return job("EXPAND", "Audio258189_playlist.json").putExtra(EXTRA + "SAVE_AFTER_EXPANDING", true)
                .putExtra(EXTRA + "FILES_RES_ID", R.array.Audio258189_track_files)
                .putExtra(EXTRA + "TITLES_RES_ID", R.array.Audio258189_track_titles)
                .putExtra(EXTRA + "DESCRIPTIONS_RES_ID", R.array.Audio258189_track_descriptions)
                .putExtra(EXTRA + "TRACK_TYPES_RES_ID", R.array.Audio258189_track_types);
    }

    private Intent lastBroadcast() {
        // Throws when nothing has been broadcast yet, so call it only after a job has run.
        List<Intent> sent = shadowOf(app).getBroadcastIntents();
        return sent.get(sent.size() - 1);
    }

    private void assertLast(String broadcast, PlaylistStatus status) {
        assertEquals(BROADCAST + broadcast, lastBroadcast().getAction());
        // Checks the broadcast action and the status the manager recorded together, since a screen
        // may read either one.
        assertEquals(status, Audio258189_PlaylistManager.readStatus(app));
    }

    @Test
    public void expandReplacesTheRemotePlaylistByItsEntriesThenSaves() throws Exception {
        // Try-with-resources closes the server as soon as the job returns, so every assertion
        // below reads state the job left behind.
        try (LocalHttpServer server = new LocalHttpServer(8765).serve("/playlists/Audio258189.m3u", 200, "audio/x-mpegurl", M3U.getBytes())) {
            manager.onHandleIntent(expand());
        }
        List<Intent> sent = shadowOf(app).getBroadcastIntents();
        assertEquals(BROADCAST + "PLAYLIST_EXPANDED", sent.get(0).getAction());
        assertEquals(ID, sent.get(0).getStringExtra(EXTRA + "PLAYLIST_ID"));
        assertEquals("Audio258189_playlist.json", sent.get(1).getStringExtra(EXTRA + "FILENAME"));
        assertLast("PLAYLIST_SAVED", PlaylistStatus.SAVED);
        Playlist expanded = Audio258189_PlaylistManager.getCurrentPlaylist();
        assertEquals(ID, expanded.id);
        // Five items: the remote M3U entry is replaced by its two tracks, with the relative path
        // made absolute on port 8765 at index 1 and the radio stream at index 2, and the other
        // entries keep their order around them.
        assertEquals(5, expanded.size());
        assertTrue(expanded.getItem(0).isAsset());
        assertEquals("http://localhost:8765/audio/remote.wav", expanded.getUri(1));
        assertTrue(expanded.getItem(1).isDownloadable());
        assertEquals("Remote Radio", expanded.getItem(2).title);
        assertTrue(expanded.getItem(2).type.isLiveStream());
        assertEquals("track_b.wav", expanded.getUri(3));
        assertTrue(app.getFileStreamPath("Audio258189_playlist.json").isFile());
    }

    @Test
    public void loadReadsTheSavedListBackFreshStaleOrNotFound() throws Exception {
        Playlist saved = new Playlist.PlaylistBuilder(app).addTracks(app, R.array.Audio258188_track_files, R.array.Audio258188_track_titles,
                R.array.Audio258188_track_descriptions, R.array.Audio258188_track_types).build();
        saved.setCurrentIndex(2);
        Audio258189_PlaylistManager.setCurrentPlaylist(saved);
        manager.onHandleIntent(job("SAVE", "saved.json"));
        assertLast("PLAYLIST_SAVED", PlaylistStatus.SAVED);

        Audio258189_PlaylistManager.setCurrentPlaylist(null);
        manager.onHandleIntent(job("LOAD", "saved.json"));
        // Loading a file saved moments ago with no age limit gives FRESH, and the loaded list
        // keeps the saved index 2 and comes back with player state Stopped.
        assertLast("PLAYLIST_LOADED", PlaylistStatus.FRESH);
        Playlist loaded = Audio258189_PlaylistManager.getCurrentPlaylist();
        assertEquals(saved.size(), loaded.size());
        for (int i = 0; i < saved.size(); i++) assertTrue(loaded.getItem(i).isSameAs(saved.getItem(i)));
        assertEquals(2, loaded.getCurrentIndex());
        assertEquals(AudioService.PlayerState.Stopped, loaded.playerState);

        // The 5 ms sleep makes the file older than the 1 ms MAX_AGE_MILLISECS limit, so the same
        // file now reports STALE and is not loaded.
        Thread.sleep(5);
        manager.onHandleIntent(job("LOAD", "saved.json").putExtra(EXTRA + "MAX_AGE_MILLISECS", 1L));
        assertLast("PLAYLIST_NOT_LOADED", PlaylistStatus.STALE);
        assertEquals("STALE", lastBroadcast().getStringExtra(EXTRA + "STATUS"));
        manager.onHandleIntent(job("LOAD", "missing.json"));
        assertLast("PLAYLIST_NOT_LOADED", PlaylistStatus.NOT_FOUND);
        assertEquals("NOT_FOUND", lastBroadcast().getStringExtra(EXTRA + "STATUS"));
        // A file that holds no playlist fails the loader: not loaded, so the screen expands again.
        try (OutputStream out = app.openFileOutput("broken.json", 0)) {
            out.write("{\"id\":".getBytes());
        }
        manager.onHandleIntent(job("LOAD", "broken.json"));
        assertLast("PLAYLIST_NOT_LOADED", PlaylistStatus.ERROR_LOADING);
        assertEquals("ERROR_LOADING", lastBroadcast().getStringExtra(EXTRA + "STATUS"));
    }

    @Test
    public void cancelStopsARunningExpansion() throws Exception {
        // reading trips once the first entry has been flushed to the client, and cancelled holds
        // back the rest of the body until CANCEL has been sent, so the cancel lands in the middle
        // of the read.
        CountDownLatch reading = new CountDownLatch(1), cancelled = new CountDownLatch(1);
        try (LocalHttpServer server = new LocalHttpServer(8765).handle("/playlists/Audio258189.m3u", exchange -> {
            exchange.sendResponseHeaders(200, 0);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write("#EXTM3U\n/audio/one.wav\n".getBytes());
                out.flush();
                reading.countDown();
                cancelled.await(10, TimeUnit.SECONDS);
                out.write("/audio/two.wav\n".getBytes());
            } catch (InterruptedException ignored) {
            }
        })) {
            Intent expand = expand();
            // onHandleIntent blocks while the server holds back the body, so it runs on its own
            // thread while the test thread delivers CANCEL through onStartCommand, as a second
            // start would.
            Thread worker = new Thread(() -> manager.onHandleIntent(expand));
            worker.start();
            assertTrue(reading.await(10, TimeUnit.SECONDS));
            manager.onStartCommand(new Intent(ACTION + "CANCEL"), 0, 2);
            cancelled.countDown();
            worker.join(10000);
        }
        assertLast("ERROR", PlaylistStatus.CANCELLED_EXPANDING);
        assertEquals("CANCELLED_EXPANDING", lastBroadcast().getStringExtra(EXTRA + "STATUS"));
        assertEquals(ID, lastBroadcast().getStringExtra(EXTRA + "PLAYLIST_ID"));
        // The cancelled expansion leaves the current playlist empty instead of keeping the entry
        // it read before the cancel.
        assertEquals(0, Audio258189_PlaylistManager.getCurrentPlaylist().size());
    }

    @Test
    public void expandAfterACancelIsReportedCancelledOnce() {
        // A CANCEL sent while no job is running is still remembered: the next EXPAND sends only
        // the cancelled ERROR broadcast, with no EXPANDED or SAVED after it.
        manager.onStartCommand(new Intent(ACTION + "CANCEL"), 0, 1);
        manager.onHandleIntent(expand());
        List<Intent> sent = shadowOf(app).getBroadcastIntents();
        assertEquals(1, sent.size());
        assertLast("ERROR", PlaylistStatus.CANCELLED_EXPANDING);
        assertEquals("CANCELLED_EXPANDING", lastBroadcast().getStringExtra(EXTRA + "STATUS"));
    }
}
