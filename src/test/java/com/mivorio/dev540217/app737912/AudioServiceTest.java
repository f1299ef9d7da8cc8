/*
 * Tests AudioService playback with Robolectric's ShadowMediaPlayer in place of the device player.
 * Each test hands the service a playlist, sends actions through onStartCommand and advances the
 * main looper's clock to let tracks finish. It then checks the broadcasts along with the
 * playlist's index and player state. The service instance comes from its binder, so tests also
 * call its methods directly. Repeat and shuffle modes are checked by watching which track plays as
 * each one ends.
 */
package com.mivorio.dev540217.app737912;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

@RunWith(RobolectricTestRunner.class)
public class AudioServiceTest {
    private static final String PKG = "com.mivorio.dev540217.app737912.";
    private static final String FILE_URL = "http://localhost:8765/audio/tone.wav";
    private final Application app = RuntimeEnvironment.getApplication();
    private AudioService service;

    @Before
    public void setUp() {
        // The device's part: every data source plays for one second.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(1000, 0));
        Intent start = new Intent(PKG + "audio.action.START", null, app, AudioService.class);
        // onBind returns a ServiceBinder whose serviceRef gives back the service instance that
        // every test uses.
        ServiceBinder<?> binder = (ServiceBinder<?>) Robolectric.buildService(AudioService.class, start).create().get().onBind(start);
        service = (AudioService) binder.serviceRef.get();
    }

    /** A list handed over as a screen does; TRACK_INDEX plays index (none when -1). */
    private Playlist handOver(String... filesAndTypes) {
        int n = filesAndTypes.length / 2;
        String[] files = new String[n], titles = new String[n], types = new String[n];
        for (int i = 0; i < n; i++) {
            files[i] = filesAndTypes[2 * i];
            types[i] = filesAndTypes[2 * i + 1];
            titles[i] = "Track " + i;
        }
        Playlist playlist = new Playlist.PlaylistBuilder("test", "Test").addTracks(files, titles, titles, types).build();
        service.setPlaylist(playlist);
        // Position 0 with autoplay off means the hand-over plays nothing; each test starts
        // playback with its own PLAY action.
        service.startPosition = 0;
        service.setAutoPlay(false);
        return playlist;
    }

    private Playlist threeTones(Playlist.RepeatMode mode) {
        Playlist playlist = handOver("track_a.wav", "asset", "track_b.wav", "asset", "track_c.wav", "asset");
        service.setRepeatMode(mode);
        return playlist;
    }

    private void send(String action, int index) {
        Intent intent = new Intent(action, null, app, AudioService.class);
        if (index >= 0) intent.putExtra(PKG + "extra.TRACK_INDEX", index);
        service.onStartCommand(intent, 0, 1);
        // Idling the main looper runs whatever the action posted to the main thread, so the states
        // and broadcasts are final when send returns.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Lets the current track play to its end. */
    private void trackEnds() {
        // 1100 ms is just over the 1000 ms every source lasts: a track begun at 0 ends at 1000,
        // and the next, begun then, would end at 2000, so each call ends exactly one track.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1100));
    }

    private List<Intent> broadcasts(String name) {
        List<Intent> found = new ArrayList<Intent>();
        for (Intent intent : shadowOf(app).getBroadcastIntents())
            if ((PKG + "broadcast." + name).equals(intent.getAction())) found.add(intent);
        return found;
    }

    private List<String> states() {
        List<String> states = new ArrayList<String>();
        for (Intent intent : broadcasts("STATE_CHANGED")) states.add(intent.getStringExtra(PKG + "extra.STATE"));
        return states;
    }

    private String playingTitle() {
        // Returns null whenever nothing is playing, so a paused or stopped service shows no title.
        return service.isPlaying() ? service.getCurrentItem().title : null;
    }

    @Test
    public void bundledTrackPlaysPausesResumesSeeksAndStops() {
        Playlist playlist = threeTones(Playlist.RepeatMode.OFF);
        // Nothing is broadcast before the first action, so states() below holds only what these
        // steps cause.
        assertTrue(states().isEmpty());
        InterstitialHelperBase.registerReceiver(app);
        // After the pause below, the interstitial helper's currentItem holds the paused track.
        InterstitialHelperBase.awaitingItem = true;

        // Playing index 1 goes from Preparing to Playing and sends one TRACK_CHANGED and the title
        // as now-playing text; the Preparing broadcast carries the item, and the 1000 ms duration
        // comes from the shadow.
        send(service.getPlayAction(), 1);
        assertEquals(List.of("Preparing", "Playing"), states());
        assertEquals("Track 1", broadcasts("NOW_PLAYING_TEXT_CHANGED").get(0).getStringExtra(PKG + "extra.NOW_PLAYING_TEXT"));
        assertEquals(1, broadcasts("TRACK_CHANGED").size());
        Intent preparing = broadcasts("STATE_CHANGED").get(0);
        assertEquals("Track 1", ((AudioItem) preparing.getParcelableExtra(PKG + "extra.CURRENT_ITEM")).title);
        assertEquals(0, preparing.getIntExtra(PKG + "extra.PLAYER_TYPE", -1));
        assertEquals(1, playlist.getCurrentIndex());
        assertTrue(service.hasTrack());
        assertFalse(service.isStreaming());
        assertEquals(1000, service.getDuration());

        service.seekTo(400);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(400, broadcasts("POSITION_CHANGED").get(0).getIntExtra(PKG + "extra.SEEK_POSITION", -1));
        assertEquals(400, service.getCurrentPosition());

        send(service.getPauseAction(), -1);
        assertEquals(AudioService.PlayerState.Paused, playlist.playerState);
        assertEquals("Track 1", InterstitialHelperBase.currentItem.title);
        // PLAY on the paused track resumes at 400 ms instead of restarting, so Playing follows
        // Paused.
        send(service.getPlayAction(), 1);
        assertEquals(List.of("Preparing", "Playing", "Paused", "Playing"), states());
        assertEquals(400, service.getCurrentPosition());

        send(service.getStopAction(), -1);
        assertTrue(service.isStopped());
        assertEquals(-1, service.getCurrentPosition());
        assertEquals(-1, service.getDuration());
        InterstitialHelperBase.unregisterReceiver(app);
    }

    @Test
    public void repeatOffStaysAtTheEndsAndStopsAfterTheLastTrack() {
        Playlist playlist = threeTones(Playlist.RepeatMode.OFF);
        // Starting on the last of three tracks with repeat off: NEXT stays put, PREVIOUS steps
        // back, the end of track 1 moves on to track 2, and the end of track 2 stops with the
        // index left at 2.
        send(service.getPlayAction(), 2);
        send(service.getNextAction(), -1);
        assertEquals("Track 2", playingTitle());
        send(service.getPreviousAction(), -1);
        assertEquals("Track 1", playingTitle());
        trackEnds();
        assertEquals("Track 2", playingTitle());
        trackEnds();
        assertTrue(service.isStopped());
        assertEquals(2, playlist.getCurrentIndex());
    }

    @Test
    public void repeatAllWrapsAndRepeatOneReplaysAtTheEnd() {
        Playlist playlist = threeTones(Playlist.RepeatMode.ALL_TRACKS);
        // With ALL_TRACKS, NEXT from 2 wraps to 0, PREVIOUS from 0 wraps to 2, and the end of 2
        // wraps to 0.
        send(service.getPlayAction(), 2);
        send(service.getNextAction(), -1);
        assertEquals("Track 0", playingTitle());
        send(service.getPreviousAction(), -1);
        assertEquals("Track 2", playingTitle());
        trackEnds();
        assertEquals("Track 0", playingTitle());

        // ONE_TRACK replays track 0 at each end, yet an explicit NEXT still moves on, and the mode
        // is stored on the playlist.
        service.setRepeatMode(Playlist.RepeatMode.ONE_TRACK);
        trackEnds();
        trackEnds();
        assertEquals("Track 0", playingTitle());
        send(service.getNextAction(), -1);
        assertEquals("Track 1", playingTitle());
        assertEquals(Playlist.RepeatMode.ONE_TRACK, playlist.repeatMode);
    }

    @Test
    public void shuffledTrackEndsPlayEachTrackOnceThenStop() {
        Playlist playlist = threeTones(Playlist.RepeatMode.OFF);
        playlist.shuffleMode = Playlist.ShuffleMode.SHUFFLE;
        // Playback starts at whatever current index the shuffle leaves, and three track ends must
        // play every title once before stopping.
        playlist.shuffle();
        send(service.getPlayAction(), playlist.getCurrentIndex());
        Set<String> played = new HashSet<String>();
        for (int i = 0; i < 3; i++) {
            played.add(playingTitle());
            trackEnds();
        }
        assertEquals(Set.of("Track 0", "Track 1", "Track 2"), played);
        assertTrue(service.isStopped());
    }

    @Test
    public void remoteUrlStreamsAndAFailingSourceEndsInError() {
        // A file-type track at an HTTP URL plays as a stream; the bundled name that does not exist
        // is the failing source.
        handOver(FILE_URL, "file", "missing.wav", "asset");
        send(service.getPlayAction(), 0);
        assertEquals("Track 0", playingTitle());
        assertTrue(service.isStreaming());

        send(service.getPlayAction(), 1);
        List<String> states = states();
        // The failed source ends in Stopped, and the ERROR broadcast's message is unable_to_play
        // formatted with the track's title.
        assertEquals("Stopped", states.get(states.size() - 1));
        assertEquals(app.getString(R.string.unable_to_play, "Track 1"),
                broadcasts("ERROR").get(0).getStringExtra(PKG + "extra.ERROR_MESSAGE"));
    }

    @Test
    public void downloadAndPlayPlaysTheCachedCopy() throws Exception {
        Playlist playlist = handOver("track_a.wav", "asset", FILE_URL, "file");
        // A local copy in the cache directory, standing where the cache service would leave the
        // download.
        File copy = new File(app.getCacheDir(), "tone.wav");
        Files.write(copy.toPath(), new byte[] {1, 2, 3});

        // Sent the way the cache service sends DOWNLOADED with AUTOPLAY set; the service matches
        // FROM_URI to item 1 and plays it.
        app.sendBroadcast(new Intent(PKG + "AudioCache.broadcast.DOWNLOADED").addCategory(Intent.CATEGORY_DEFAULT)
                .putExtra(PKG + "extra.FROM_URI", FILE_URL).putExtra(PKG + "extra.TO_PATH", copy.getPath())
                .putExtra(PKG + "extra.AUTOPLAY", true));
        shadowOf(Looper.getMainLooper()).idle();

        // The very same item 1 plays, and not as a stream, because it now plays from the local
        // copy.
        assertEquals("Track 1", playingTitle());
        assertSame(playlist.getItem(1), service.getCurrentItem());
        assertFalse(service.isStreaming());
    }
}
