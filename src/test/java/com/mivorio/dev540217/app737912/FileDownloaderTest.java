/*
 * Drives FileDownloader by calling onHandleIntent and onStartCommand directly under Robolectric.
 * It runs against a LocalHttpServer that serves a fixed audio body, an HTML page, a 404, and a
 * slow response that stalls halfway. Each test builds its request with download(), then reads back
 * the service's recorded broadcasts, using last() to pick the latest broadcast of a given name.
 * setUp runs before every test, so each test gets a fresh server, a fresh service and a fresh temp
 * target. tearDown releases any stalled slow response before stopping the server.
 */
package com.mivorio.dev540217.app737912;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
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

import java.io.File;
import java.io.OutputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class FileDownloaderTest {
    /**
     * Common prefix of the broadcast actions; last() appends a name such as DOWNLOADED, ERROR or
     * CANCELLED to it.
     */
    private static final String BROADCAST = "com.mivorio.dev540217.app737912.FileDownloader.broadcast.";
    /**
     * Every byte is set to 7 in setUp, so a downloaded file can be compared with it byte for byte.
     */
    private final byte[] audio = new byte[20000];
    /**
     * Holds the /slow.mp3 handler after its first half until the cancel test or tearDown counts it
     * down.
     */
    private final CountDownLatch releaseSlowBody = new CountDownLatch(1);
    private LocalHttpServer server;
    private FileDownloader service;
    private File target;

    @Before
    public void setUp() throws Exception {
        Arrays.fill(audio, (byte) 7);
        server = new LocalHttpServer()
                .serve("/track.mp3", 200, "audio/mpeg", audio)
                .serve("/page", 200, "text/html; charset=utf-8", "<html></html>".getBytes())
                .serve("/missing", 404, "audio/mpeg", new byte[0])
                .handle("/slow.mp3", exchange -> {
                    exchange.getResponseHeaders().set("Content-Type", "audio/mpeg");
                    // A length of 0 makes the JDK server send the body chunked with no declared
                    // length, so the client cannot tell the body is only half sent.
                    exchange.sendResponseHeaders(200, 0);
                    try (OutputStream out = exchange.getResponseBody()) {
                        out.write(audio);
                        out.flush();
                        // The wait is bounded to 10 seconds, so the handler still ends if nothing
                        // ever counts down; the second write then completes the body.
                        releaseSlowBody.await(10, TimeUnit.SECONDS);
                        out.write(audio);
                    } catch (Exception ignored) {
                    }
                });
        // setupService creates the service and runs onCreate, so onHandleIntent can be called on
        // it directly.
        service = Robolectric.setupService(FileDownloader.class);
        // Only the directory is created, not the file, so a test can assert that a failed or
        // cancelled download leaves no file behind.
        target = new File(Files.createTempDirectory("downloads").toFile(), "track.mp3");
    }

    @After
    public void tearDown() {
        releaseSlowBody.countDown();
        server.close();
    }

    /**
     * Builds a complete request with autoplay on, overwrite off and text/html marked unacceptable;
     * that last setting is what makes /page fail.
     */
    private Intent download(String path) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), FileDownloader.class);
        intent.putExtra(FileDownloader.EXTRA_FROM_URI, server.url(path));
        intent.putExtra(FileDownloader.EXTRA_TO_PATH, target.getPath());
        intent.putExtra(FileDownloader.EXTRA_ACCEPT_HEADER, "audio/*");
        intent.putExtra(FileDownloader.EXTRA_AUTOPLAY, true);
        intent.putExtra(FileDownloader.EXTRA_OVERWRITE, false);
        intent.putStringArrayListExtra(FileDownloader.EXTRA_UNACCEPTABLE_MIME_TYPES, new ArrayList<>(Arrays.asList("text/html")));
        return intent;
    }

    private List<Intent> broadcasts() {
        Application app = RuntimeEnvironment.getApplication();
        // The error test clears this returned list to forget earlier broadcasts, so it relies on
        // getting the shadow's own record rather than a copy.
        return shadowOf(app).getBroadcastIntents();
    }

    /**
     * Keeps the last match while scanning, so the most recent broadcast of that name wins; returns
     * null when there is none, which tests assert for broadcasts that must not happen.
     */
    private Intent last(String name) {
        Intent found = null;
        for (Intent intent : broadcasts()) {
            if ((BROADCAST + name).equals(intent.getAction())) found = intent;
        }
        return found;
    }

    @Test
    public void downloadsIntoTheTargetPathAndBroadcastsDownloaded() throws Exception {
        // The call runs on the test thread, so the file is complete when it returns.
        service.onHandleIntent(download("/track.mp3"));

        assertArrayEquals(audio, Files.readAllBytes(target.toPath()));
        Intent downloaded = last("DOWNLOADED");
        assertEquals(server.url("/track.mp3"), downloaded.getStringExtra(FileDownloader.EXTRA_FROM_URI));
        assertEquals(target.getAbsolutePath(), downloaded.getStringExtra(FileDownloader.EXTRA_TO_PATH));
        assertTrue(downloaded.getBooleanExtra(FileDownloader.EXTRA_AUTOPLAY, false));
        // The DOWNLOADING broadcast carries the same absolute target path as DOWNLOADED.
        assertEquals(target.getAbsolutePath(), last("DOWNLOADING").getStringExtra(FileDownloader.EXTRA_TO_PATH));

        // A folder as the target: the file inside it is named after the URL.
        File folder = Files.createTempDirectory("folder").toFile();
        // putExtra replaces the file path set by download() with the folder path.
        service.onHandleIntent(download("/track.mp3").putExtra(FileDownloader.EXTRA_TO_PATH, folder.getPath()));
        assertArrayEquals(audio, Files.readAllBytes(new File(folder, "track.mp3").toPath()));
        assertEquals(new File(folder, "track.mp3").getAbsolutePath(), last("DOWNLOADED").getStringExtra(FileDownloader.EXTRA_TO_PATH));
    }

    @Test
    public void missingParametersUnacceptableTypeAndHttpErrorsBroadcastError() {
        Intent noTarget = download("/track.mp3");
        noTarget.removeExtra(FileDownloader.EXTRA_TO_PATH);
        // With no target path the service stops with an ERROR broadcast whose message is "Invalid
        // parameters".
        service.onHandleIntent(noTarget);
        assertEquals("Invalid parameters", last("ERROR").getStringExtra(FileDownloader.EXTRA_ERROR_MESSAGE));

        // /page fails because its text/html type is on the unacceptable list, and /missing fails
        // on its 404; neither may leave a file behind.
        for (String path : new String[] {"/page", "/missing"}) {
            // Clearing first ensures last() cannot pick up the previous request's broadcasts.
            broadcasts().clear();
            service.onHandleIntent(download(path));
            assertEquals(server.url(path), last("ERROR").getStringExtra(FileDownloader.EXTRA_FROM_URI));
            assertEquals(null, last("DOWNLOADED"));
            assertFalse(target.exists());
        }
    }

    @Test
    public void cancelStopsTheRunningDownload() throws Exception {
        // The download runs on a worker thread because onHandleIntent blocks while the slow body
        // is stalled, which leaves the test thread free to send cancels.
        Thread worker = new Thread(() -> service.onHandleIntent(download("/slow.mp3")));
        worker.start();
        long deadline = System.currentTimeMillis() + 10000;
        // Polls every 20 ms, for up to 10 seconds, until the first half has reached the target, so
        // the cancels arrive while the download is in progress.
        while (!(target.exists() && target.length() > 0) && System.currentTimeMillis() < deadline) {
            Thread.sleep(20);
        }

        // A cancel for another URI leaves the download running and, queued, is no download.
        Intent other = new Intent("com.mivorio.dev540217.app737912.FileDownloader.action.CANCEL");
        other.putExtra(FileDownloader.EXTRA_FROM_URI, server.url("/track.mp3"));
        // The cancel is delivered through onStartCommand, which runs while the worker is still
        // inside onHandleIntent.
        service.onStartCommand(other, 0, 2);
        // The intent is then handled as a queued request would be; the asserts check that it
        // neither cancels the running download nor is treated as a failed download.
        service.onHandleIntent(other);
        assertEquals(null, last("CANCELLED"));
        assertEquals(null, last("ERROR"));

        Intent cancel = new Intent("com.mivorio.dev540217.app737912.FileDownloader.action.CANCEL");
        cancel.putExtra(FileDownloader.EXTRA_FROM_URI, server.url("/slow.mp3"));
        service.onStartCommand(cancel, 0, 3);
        // Sending the rest of the body wakes the worker from its stalled read, so it can act on
        // the cancel.
        releaseSlowBody.countDown();
        worker.join(10000);

        assertEquals(server.url("/slow.mp3"), last("CANCELLED").getStringExtra(FileDownloader.EXTRA_FROM_URI));
        assertEquals(null, last("DOWNLOADED"));
        assertEquals(null, last("ERROR"));
        // A cancelled download removes the partial file it had started writing.
        assertFalse(target.exists());
    }
}
