/*
 * Tests the audio cache the way the screens drive it. Each action intent is started on
 * AudioCacheService, and the worker service it starts in turn (FileDownloader, AudioCacheSaver or
 * AudioCacheLoader) is captured by Robolectric and run by the test. The main looper is then idled
 * so the worker's broadcasts reach the service and update its entries. A LocalHttpServer serves a
 * normal file, a 404 and a slow body that stalls halfway, so a cancel can arrive during a
 * download.
 */
package com.mivorio.dev540217.app737912;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Looper;
import android.os.Parcel;

import com.mivorio.dev540217.app737912.CacheItem.CacheState;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest {
    private static final String PREFIX = "com.mivorio.dev540217.app737912.";
    private static final String FROM_URI = PREFIX + "extra.FROM_URI";
    private static final String FILENAME = PREFIX + "extra.FILENAME";
    /**
     * 20000 bytes, all set to 5 in setUp, so a cached copy can be compared byte for byte.
     */
    private final byte[] audio = new byte[20000];
    private final CountDownLatch releaseSlowBody = new CountDownLatch(1);
    private final Application app = RuntimeEnvironment.getApplication();
    private LocalHttpServer server;

    @Before
    public void setUp() throws Exception {
        Arrays.fill(audio, (byte) 5);
        // The slow route sends 20000 bytes, then waits up to 10 s on releaseSlowBody before
        // sending another 20000, so a download can be caught with a partly written file; the 404
        // route drives a download into ERROR.
        server = new LocalHttpServer()
                .serve("/track.mp3", 200, "audio/mpeg", audio)
                .serve("/missing.mp3", 404, "audio/mpeg", new byte[0])
                .handle("/slow.mp3", exchange -> {
                    exchange.getResponseHeaders().set("Content-Type", "audio/mpeg");
                    exchange.sendResponseHeaders(200, 0);
                    try (OutputStream out = exchange.getResponseBody()) {
                        out.write(audio);
                        out.flush();
                        releaseSlowBody.await(10, TimeUnit.SECONDS);
                        out.write(audio);
                    } catch (Exception ignored) {
                    }
                });
    }

    @After
    public void tearDown() {
        // Releasing first lets a slow handler that is still blocked finish before the server is
        // closed.
        releaseSlowBody.countDown();
        server.close();
    }

    private Intent action(String name, String extra, String value) {
        Intent intent = new Intent(PREFIX + "AudioCache.action." + name, null, app, AudioCacheService.class);
        return intent.putExtra(extra, value);
    }

    /** The intent the service last started, parcelled as it would cross to the started service. */
    private Intent started() {
        // getNextStartedService takes the oldest captured start, so each call consumes one; the
        // Parcel round trip, rewound by setDataPosition(0), hands the worker a fresh intent with
        // unparcelled extras.
        Parcel parcel = Parcel.obtain();
        shadowOf(app).getNextStartedService().writeToParcel(parcel, 0);
        parcel.setDataPosition(0);
        Intent intent = Intent.CREATOR.createFromParcel(parcel);
        parcel.recycle();
        return intent;
    }

    private void deliverBroadcasts() {
        // Broadcasts are delivered on the main looper, so idling it runs the receivers before the
        // test reads the service's state.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private Intent last(String action) {
        // Keeps the last match over all captured broadcasts, so it returns the latest of that
        // action, or null if none was sent.
        Intent found = null;
        for (Intent intent : shadowOf(app).getBroadcastIntents())
            if ((PREFIX + action).equals(intent.getAction())) found = intent;
        return found;
    }

    /** The screens' DOWNLOAD intent, run through FileDownloader; returns the service. */
    private AudioCacheService download(String path) {
        Intent intent = action("DOWNLOAD", FROM_URI, server.url(path)).putExtra(PREFIX + "extra.AUTOPLAY", true);
        // Starting the service makes it start FileDownloader, which started() then hands to
        // onHandleIntent on the test thread, so the download has finished when that call returns.
        AudioCacheService service = Robolectric.buildService(AudioCacheService.class, intent).create().startCommand(0, 1).get();
        Robolectric.setupService(FileDownloader.class).onHandleIntent(started());
        deliverBroadcasts();
        return service;
    }

    @Test
    public void downloadIsCachedAndBroadcast() throws Exception {
        String url = server.url("/track.mp3");
        AudioCacheService service = download("/track.mp3");

        // A finished download is cached as DOWNLOADED under the app cache directory and holds
        // exactly the served bytes; its broadcast names the URL and the path and passes AUTOPLAY
        // through.
        CacheItem item = service.getItem(url);
        assertTrue(item.cached);
        assertEquals(CacheState.DOWNLOADED, item.state);
        assertTrue(item.path.startsWith(app.getCacheDir().getPath()));
        assertArrayEquals(audio, Files.readAllBytes(new File(item.path).toPath()));
        Intent downloaded = last("AudioCache.broadcast.DOWNLOADED");
        assertEquals(url, downloaded.getStringExtra(FROM_URI));
        assertEquals(item.path, downloaded.getStringExtra(PREFIX + "extra.TO_PATH"));
        assertTrue(downloaded.getBooleanExtra(PREFIX + "extra.AUTOPLAY", false));
        assertEquals("DOWNLOADED", last("AudioCache.broadcast.STATUS_CHANGE").getStringExtra(PREFIX + "extra.STATUS"));
    }

    @Test
    public void sameUrlAgainIsAlreadyInCacheUnlessOverwritten() throws Exception {
        String url = server.url("/track.mp3");
        AudioCacheService service = download("/track.mp3");

        // A second DOWNLOAD for a cached URL starts no worker, broadcasts ALREADY_IN_CACHE and
        // leaves the entry READY.
        service.onStartCommand(action("DOWNLOAD", FROM_URI, url), 0, 2);

        assertNull(shadowOf(app).getNextStartedService());
        assertEquals(url, last("AudioCache.broadcast.ALREADY_IN_CACHE").getStringExtra(FROM_URI));
        assertEquals(CacheState.READY, service.getStatus(url));

        // With OVERWRITE the cached file is downloaded again and replaced.
        File file = new File(service.getPath(url));
        // Shrinking the file to three bytes first proves that the download below really rewrote
        // it.
        Files.write(file.toPath(), new byte[] {1, 2, 3});
        service.onStartCommand(action("DOWNLOAD", FROM_URI, url).putExtra(PREFIX + "extra.OVERWRITE", true), 0, 3);
        Robolectric.setupService(FileDownloader.class).onHandleIntent(started());
        deliverBroadcasts();
        assertArrayEquals(audio, Files.readAllBytes(file.toPath()));
        assertEquals(CacheState.DOWNLOADED, service.getStatus(url));
    }

    @Test
    public void cancelledDownloadIsMarkedCancelled() throws Exception {
        String url = server.url("/slow.mp3");
        // Built by hand rather than through download(), because the worker has to run on its own
        // thread so it can be cancelled in the middle of the body.
        AudioCacheService service = Robolectric.buildService(AudioCacheService.class, action("DOWNLOAD", FROM_URI, url))
                .create().startCommand(0, 1).get();
        FileDownloader downloader = Robolectric.setupService(FileDownloader.class);
        Intent job = started();
        Thread worker = new Thread(() -> downloader.onHandleIntent(job));
        worker.start();
        File file = new File(service.getPath(url));
        // Polls every 20 ms for up to 10 s until the first half has reached the file, so the
        // cancel lands while the rest is held back.
        for (long end = System.currentTimeMillis() + 10000; file.length() == 0 && System.currentTimeMillis() < end; )
            Thread.sleep(20);
        deliverBroadcasts();
        assertEquals(CacheState.DOWNLOADING, service.getStatus(url));

        // cancelDownload starts FileDownloader again; that intent goes to the running downloader
        // through onStartCommand while its onHandleIntent is still busy on the worker thread.
        service.cancelDownload(url);
        downloader.onStartCommand(started(), 0, 2);
        // The rest of the body is released only after the cancel, so the downloader sees the
        // cancel before its read can finish.
        releaseSlowBody.countDown();
        worker.join(10000);
        deliverBroadcasts();

        // A cancelled download ends CANCELLED and uncached, and its partial file is deleted.
        assertEquals(CacheState.CANCELLED, service.getStatus(url));
        assertFalse(service.isCached(url));
        assertFalse(file.exists());
    }

    @Test
    public void deleteRemovesTheFileAndUncachesTheEntry() throws Exception {
        String url = server.url("/track.mp3");
        AudioCacheService service = download("/track.mp3");
        String path = service.getPath(url);

        service.onStartCommand(action("DELETE", FROM_URI, url), 0, 2);
        // The serial executor runs tasks in order, so once this countdown has run, any task queued
        // on it earlier, such as the delete, has finished.
        CountDownLatch deleted = new CountDownLatch(1);
        AsyncTask.SERIAL_EXECUTOR.execute(deleted::countDown);
        deleted.await(10, TimeUnit.SECONDS);
        deliverBroadcasts();

        assertFalse(new File(path).exists());
        assertFalse(service.isCached(url));
        // After a delete the entry is uncached and back to READY, and the DELETED broadcast names
        // the removed path.
        assertEquals(CacheState.READY, service.getStatus(url));
        assertEquals(path, last("AudioCache.broadcast.DELETED").getStringExtra(PREFIX + "extra.TO_PATH"));
    }

    @Test
    public void savedIndexIsLoadedByANewService() {
        String url = server.url("/track.mp3");
        AudioCacheService service = download("/track.mp3");
        // SAVE_CACHE starts AudioCacheSaver with the file name; running it writes the index and
        // broadcasts SAVED.
        service.onStartCommand(action("SAVE_CACHE", FILENAME, "Audio258189_cache.dat"), 0, 2);
        Robolectric.setupService(AudioCacheSaver.class).onHandleIntent(started());
        deliverBroadcasts();
        assertEquals("Audio258189_cache.dat", last("AudioCache.broadcast.SAVED").getStringExtra(FILENAME));

        // A fresh service loads that file through AudioCacheLoader and sees the first service's
        // entry with the same path and state.
        AudioCacheService next = Robolectric.buildService(AudioCacheService.class,
                action("LOAD_CACHE", FILENAME, "Audio258189_cache.dat")).create().startCommand(0, 1).get();
        Robolectric.setupService(AudioCacheLoader.class).onHandleIntent(started());
        deliverBroadcasts();

        assertEquals("Audio258189_cache.dat", last("AudioCache.broadcast.LOADED").getStringExtra(FILENAME));
        assertTrue(next.isCached(url));
        assertEquals(service.getPath(url), next.getPath(url));
        assertEquals(CacheState.DOWNLOADED, next.getStatus(url));
    }

    @Test
    public void missingIndexLoadsEmptyWhileDamagedIndexAndHttpErrorBroadcastError() throws Exception {
        AudioCacheService service = Robolectric.buildService(AudioCacheService.class,
                action("LOAD_CACHE", FILENAME, "none.dat")).create().startCommand(0, 1).get();
        // A missing index is not an error: the loader still broadcasts LOADED with the requested
        // name.
        Robolectric.setupService(AudioCacheLoader.class).onHandleIntent(started());
        deliverBroadcasts();
        assertEquals("none.dat", last("AudioCache.broadcast.LOADED").getStringExtra(FILENAME));

        try (FileOutputStream out = app.openFileOutput("damaged.dat", 0)) {
            // Six bytes that do not form a readable index.
            out.write(new byte[] {0, 0, 0, 1, 0, 1});
        }
        service.onStartCommand(action("LOAD_CACHE", FILENAME, "damaged.dat"), 0, 2);
        Robolectric.setupService(AudioCacheLoader.class).onHandleIntent(started());
        deliverBroadcasts();
        // The damaged file brings no new LOADED, so the latest one still names none.dat, and an
        // ERROR broadcast is sent instead.
        assertEquals("none.dat", last("AudioCache.broadcast.LOADED").getStringExtra(FILENAME));
        assertEquals("", last("AudioCache.broadcast.ERROR").getStringExtra(PREFIX + "extra.FILE"));

        String url = server.url("/missing.mp3");
        // A 404 reply leaves the entry in ERROR and uncached, and the ERROR broadcast names the
        // URL and has the status code in its message.
        service = download("/missing.mp3");
        assertEquals(CacheState.ERROR, service.getStatus(url));
        assertFalse(service.isCached(url));
        assertEquals(url, last("AudioCache.broadcast.ERROR").getStringExtra(PREFIX + "extra.FILE"));
        assertTrue(last("AudioCache.broadcast.ERROR").getStringExtra(PREFIX + "extra.ERROR_MESSAGE").contains("404"));
    }
}
