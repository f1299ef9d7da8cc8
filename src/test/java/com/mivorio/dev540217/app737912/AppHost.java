/*
 * Runs the app's services, tasks and servers inside the JVM for tests. The constructor starts the
 * two local servers, makes every media source report a 3000 ms duration, and registers the created
 * AudioService and AudioCacheService binders with the shadow application, so bindService connects
 * to them. service keeps one instance per class, so bound and started calls reach the same object.
 * run drives everything until the queues are empty, and close stops both servers.
 */
package com.mivorio.dev540217.app737912;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.IntentService;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Looper;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.io.InputStream;
import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/**
 * The host's part for the tests and the start example, which Robolectric leaves out: the app's
 * started services get their intents in order and its bound services their clients, the player
 * knows the media, and this machine serves the screens' remote entries (the remote playlists and
 * files on port 8765, the live stream on 8000).
 */
final class AppHost implements AutoCloseable {
    /** What the remote server's playlists hold: a downloadable file and a live stream. */
    static final String M3U = "#EXTM3U\n#EXTINF:1,Remote Tone\n/audio/remote.wav\n#EXTINF:-1,Remote Radio\nhttp://localhost:8000/stream\n";
    final Application app = RuntimeEnvironment.getApplication();
    /**
     * One shared instance per service class, so the AudioService a screen binds to is the same one
     * its started intents reach.
     */
    final Map<Class<?>, Service> services = new HashMap<>();
    /** What the remote server's playlists hold now. */
    volatile String m3u = M3U;
    final LocalHttpServer remote;
    final StreamServer stream;
    /** Robolectric lists bindService's intents with the started ones; this one is only bound. */
    private final Intent cacheBind;
    private int startId;

    AppHost() throws Exception {
        byte[] tone;
        // The bundled tone is the body returned for every path under /audio/.
        try (InputStream in = app.getAssets().open("track_a.wav")) {
            tone = in.readAllBytes();
        }
        remote = new LocalHttpServer(8765).serve("/audio/", 200, "audio/wav", tone)
                .handle("/playlists/", exchange -> LocalHttpServer.send(exchange, 200, "audio/x-mpegurl", m3u.getBytes()));
        stream = new StreamServer(8000, 32, 128, "Band - Tune");
        // The second MediaInfo argument is the preparation delay, so prepare finishes at once.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(3000, 0));
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, AudioService.class),
                service(AudioService.class).onBind(new Intent(app, AudioService.class)));
        cacheBind = new Intent(app, AudioCacheService.class);
        // The binding is tied to this exact intent, and run later skips that intent when it shows
        // up in the started list.
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(cacheBind, cacheBind.getComponent(),
                service(AudioCacheService.class).onBind(cacheBind));
    }

    @SuppressWarnings("unchecked")
    <S extends Service> S service(Class<S> type) {
        // create() runs the service's onCreate once, the first time its class is asked for.
        return (S) services.computeIfAbsent(type, t -> Robolectric.buildService(type).create().get());
    }

    /**
     * Runs the main thread's work, the AsyncTasks and the started services' intents until nothing
     * is left.
     */
    void run() throws Exception {
        // onHandleIntent is protected, so it is called by reflection.
        Method handle = IntentService.class.getDeclaredMethod("onHandleIntent", Intent.class);
        handle.setAccessible(true);
        for (Intent intent; ; ) {
            shadowOf(Looper.getMainLooper()).idle();
            CountDownLatch tasksDone = new CountDownLatch(1);
            // The serial executor runs tasks in order, so this marker runs only after the
            // AsyncTasks already queued. If that takes longer than 20 s, the wait simply ends.
            AsyncTask.SERIAL_EXECUTOR.execute(tasksDone::countDown);
            tasksDone.await(20, TimeUnit.SECONDS);
            // Idling again delivers onPostExecute and any work the finished tasks posted to the
            // main thread.
            shadowOf(Looper.getMainLooper()).idle();
            // Each call removes one intent from the started list, so the loop ends only when
            // nothing new was started.
            if ((intent = shadowOf(app).getNextStartedService()) == null)
                return;
            if (intent.filterEquals(cacheBind))
                continue;
            Service service = service(Class.forName(intent.getComponent().getClassName()).asSubclass(Service.class));
            if (service instanceof IntentService)
                handle.invoke(service, intent);
            else
                service.onStartCommand(intent, 0, ++startId);
        }
    }

    @Override
    public void close() {
        remote.close();
        stream.close();
    }
}
