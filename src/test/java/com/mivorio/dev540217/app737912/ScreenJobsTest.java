/*
 * Opens one Audio screen under Robolectric, with AppHost providing the player and cache services,
 * and drives the screen through row taps, button clicks, options-menu picks and context-menu
 * picks. Every input helper calls host.run() afterwards, so the assertions read player state,
 * views and toasts only after that work has run. openScreen takes the services from the host
 * before it sets up the activity. closeScreen closes the host and clears the static current
 * playlist of the screen's _PlaylistManager class, so each test starts with no playlist. Context
 * entries are told apart only by group id, and the tests depend on the group numbers the screens
 * use.
 */
package com.mivorio.dev540217.app737912;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Dialog;
import android.content.Intent;
import android.media.MediaMetadataRetriever;
import android.media.RingtoneManager;
import android.os.Environment;
import android.os.Looper;
import android.provider.MediaStore;
import android.support.v7.widget.RecyclerView;
import android.view.MenuItem;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;

import com.android.internal.view.menu.ContextMenuBuilder;
import com.android.internal.view.menu.MenuBuilder;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * The jobs of an Audio screen, driven from the screen as its user drives them, with the app's
 * services run by AppHost. A screen's test extends this and names the screen's class; its number,
 * track arrays and whether its list is expandable come from its name and resources.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class ScreenJobsTest {
    /**
     * The screen class under test. Its simple name is also the prefix of its track arrays and of
     * the _PlaylistManager class that closeScreen finds by reflection.
     */
    private final Class<? extends MivorioActivity> type;
    AppHost host;
    ActivityController<? extends MivorioActivity> controller;
    MivorioActivity screen;
    AudioService player;
    AudioCacheService cache;

    protected ScreenJobsTest(Class<? extends MivorioActivity> type) {
        this.type = type;
    }

    @Before
    public void openScreen() throws Exception {
        // The host and its services exist before the activity is built. The host.run() after setup
        // lets the work that setup started finish before any test reads the screen.
        host = new AppHost();
        player = host.service(AudioService.class);
        cache = host.service(AudioCacheService.class);
        controller = Robolectric.buildActivity(type).setup();
        screen = controller.get();
        host.run();
    }

    @After
    public void closeScreen() throws Exception {
        host.close();
        // The current playlist is static, so without this reset it would carry over into the next
        // test in the same JVM. The method is invoked with a null receiver because it is static,
        // and the cast makes null a single argument instead of the varargs array.
        Method reset = Class.forName(type.getName() + "_PlaylistManager").getDeclaredMethod("setCurrentPlaylist", Playlist.class);
        reset.setAccessible(true);
        reset.invoke(null, (Object) null);
    }

    boolean expandable() {
        String name = type.getSimpleName();
        // For a screen class named Audio1, this reads the arrays Audio1_track_types and
        // Audio1_track_files.
        return Playlist.isExpandable(screen, id(name + "_track_types", "array"), id(name + "_track_files", "array"));
    }

    int id(String name, String kind) {
        // getIdentifier returns 0 when the screen has no resource of that name and kind.
        return screen.getResources().getIdentifier(name, kind, screen.getPackageName());
    }

    String text(int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    boolean shows(int id) {
        return screen.findViewById(id).getVisibility() == View.VISIBLE;
    }

    Playlist list() {
        return player.getPlaylist();
    }

    /** The first track of the screen's list of a kind: asset, file (downloadable) or stream. */
    int track(AudioItem.Type kind) {
        // Scans from index 0 and returns the first match. Failing with AssertionError makes a
        // screen that lacks the kind fail the test instead of carrying on with a bad index.
        for (int i = 0; i < list().size(); i++)
            if (list().getItem(i).type == kind) return i;
        throw new AssertionError("No " + kind + " track");
    }

    View row(int index) {
        RecyclerView rows = (RecyclerView) screen.findViewById(R.id.recycler);
        // A RecyclerView creates row views only after measure and layout. A 4000-pixel-tall layout
        // binds rows far down the list. findViewByPosition returns null for a position that was
        // not laid out.
        rows.measure(0, 0);
        rows.layout(0, 0, 1080, 4000);
        return rows.getLayoutManager().findViewByPosition(index);
    }

    void tapRow(int index) throws Exception {
        row(index).performClick();
        host.run();
    }

    void click(int id) throws Exception {
        screen.findViewById(id).performClick();
        host.run();
    }

    void menu(int id) throws Exception {
        // Only the id matters to the screen's options handler, so a bare RoboMenuItem stands in
        // for a real menu item.
        screen.onOptionsItemSelected(new RoboMenuItem(id));
        host.run();
    }

    /** The row's context menu as a long press makes it: each entry's group, in order. */
    List<Integer> rowMenu(int index) {
        ContextMenuBuilder menu = new ContextMenuBuilder(screen);
        // createContextMenu runs the row's own listener to fill the builder, the same way a long
        // press does.
        row(index).createContextMenu(menu);
        List<Integer> groups = new ArrayList<>();
        for (int i = 0; i < menu.size(); i++) groups.add(menu.getItem(i).getGroupId());
        return groups;
    }

    void choose(int group, int index) throws Exception {
        // A context entry carries the action in its group id and the row in its item id, so
        // choose(6, 2) asks for the group-6 entry of row 2.
        RoboMenuItem item = new RoboMenuItem(index);
        item.setGroupId(group);
        screen.onContextItemSelected(item);
        host.run();
    }

    @Test
    public void tapPlaysAndTheButtonsPauseAndStop() throws Exception {
        // Tapping a bundled row plays it. The controls swap play for pause, and the row's state
        // label shows the enum name Playing.
        int index = track(AudioItem.Type.ASSET);
        tapRow(index);
        assertEquals(AudioService.PlayerState.Playing, player.getState());
        assertEquals(list().getItem(index).title, text(R.id.track_title));
        assertTrue(shows(R.id.pause) && !shows(R.id.play));
        assertEquals(AudioService.PlayerState.Playing.name(), ((TextView) row(index).findViewById(R.id.row_state)).getText());

        click(R.id.pause);
        assertEquals(AudioService.PlayerState.Paused, player.getState());
        assertTrue(shows(R.id.play) && !shows(R.id.pause));
        click(R.id.play);
        assertEquals(AudioService.PlayerState.Playing, player.getState());
        menu(R.id.stop);
        assertEquals(AudioService.PlayerState.Stopped, player.getState());
        // A stop clears the title to empty, not to the track's name.
        assertEquals("", text(R.id.track_title));
    }

    @Test
    public void previousAndNextStepThroughTheList() throws Exception {
        // Needs at least two tracks. Next moves the current index from 0 to 1, and prev steps back
        // while playback continues.
        tapRow(0);
        click(R.id.next);
        assertEquals(list().getItem(1).title, text(R.id.track_title));
        assertEquals(1, list().getCurrentIndex());
        click(R.id.prev);
        assertEquals(list().getItem(0).title, text(R.id.track_title));
        assertEquals(AudioService.PlayerState.Playing, player.getState());
    }

    @Test
    public void seekBarAndTimesFollowThePlayer() throws Exception {
        tapRow(track(AudioItem.Type.ASSET));
        // The total time comes from the player's duration for the bundled track. Advancing the
        // main looper's clock by 1000 ms runs the screen's delayed updates, so the current time
        // reads 0:01.
        assertEquals("0:03", text(R.id.time_total));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1000));
        assertEquals("0:01", text(R.id.time_current));

        SeekBar bar = (SeekBar) screen.findViewById(R.id.seekbar);
        // Passing true for fromUser is what a drag sends. Progress 2000 seeks the player to 2000
        // ms, which the time label shows as 0:02.
        shadowOf(bar).getOnSeekBarChangeListener().onProgressChanged(bar, 2000, true);
        host.run();
        assertEquals(2000, player.getCurrentPosition());
        assertEquals("0:02", text(R.id.time_current));
    }

    @Test
    public void shuffleAndRepeatButtonsAndMenu() throws Exception {
        // The shuffle indicator turns shuffle on. The repeat indicator cycles through current
        // song, all songs and off, so three clicks end at OFF.
        click(R.id.indicator_shuffle);
        assertEquals("Shuffle is on", ShadowToast.getTextOfLatestToast());
        assertEquals(Playlist.ShuffleMode.SHUFFLE, player.getShuffleMode());
        String[] toasts = { "Repeating the current song", "Repeating all songs", "Repeat is off" };
        for (String toast : toasts) {
            click(R.id.indicator_repeat);
            assertEquals(toast, ShadowToast.getTextOfLatestToast());
        }
        assertEquals(Playlist.RepeatMode.OFF, player.getRepeatMode());

        // The options entries set the modes directly. onPrepareOptionsMenu then checks the entries
        // that match the player's current modes.
        menu(R.id.shuffle_mode_off);
        menu(R.id.repeat_mode_all);
        assertEquals(Playlist.ShuffleMode.SEQUENTIAL, player.getShuffleMode());
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, player.getRepeatMode());
        MenuBuilder options = new MenuBuilder(screen);
        screen.onCreateOptionsMenu(options);
        screen.onPrepareOptionsMenu(options);
        assertTrue(options.findItem(R.id.repeat_mode_all).isChecked());
        assertTrue(options.findItem(R.id.shuffle_mode_off).isChecked());
    }

    @Test
    public void refreshReloadsAnExpandableList() throws Exception {
        MenuBuilder options = new MenuBuilder(screen);
        screen.onCreateOptionsMenu(options);
        // The refresh entry exists only for an expandable list. A non-expandable screen ends the
        // test after this check.
        assertEquals(expandable(), options.findItem(R.id.refresh) != null);
        if (!expandable()) return;
        int size = list().size();
        // One more entry is appended to the host's playlist text. A refresh reloads it, so the
        // list grows by one, and the new title shows two rows after the first downloadable track.
        host.m3u = AppHost.M3U + "#EXTINF:1,New Tone\n/audio/new.wav\n";
        menu(R.id.refresh);
        assertEquals(size + 1, list().size());
        assertEquals("New Tone", ((TextView) row(track(AudioItem.Type.FILE) + 2).findViewById(R.id.row_title)).getText());
    }

    @Test
    public void shareTellsWhatIsPlaying() throws Exception {
        menu(R.id.share);
        Intent share = shadowOf(screen).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, share.getAction());
        // With no track chosen, the shared text uses the current item's title. Sharing the stream
        // through context group 4 adds the stream's URI to the text.
        assertEquals("Listening to " + list().getCurrentItem().title, share.getStringExtra(Intent.EXTRA_TEXT));
        int stream = track(AudioItem.Type.STREAM);
        choose(4, stream);
        AudioItem item = list().getItem(stream);
        assertEquals("Listening to " + item.title + " " + item.uri,
                shadowOf(screen).getNextStartedActivity().getStringExtra(Intent.EXTRA_TEXT));
        menu(R.id.goto_current_track);
        assertEquals("No current track", ShadowToast.getTextOfLatestToast());
    }

    /** Dialog 2's title, then each shown section's text. */
    static List<String> trackInfo() {
        // Sections the dialog hides are skipped, so the list's length shows which sections the
        // dialog chose to show.
        Dialog dialog = ShadowDialog.getLatestDialog();
        List<String> shown = new ArrayList<>();
        for (int id : new int[] { R.id.title_text, R.id.artist_text, R.id.album_text, R.id.year_text, R.id.shoutcast_text, R.id.description_text })
            if (dialog.findViewById(id).getVisibility() == View.VISIBLE)
                shown.add(((TextView) dialog.findViewById(id)).getText().toString());
        return shown;
    }

    /** The device's media reader gives the bundled track's tags: here each descriptor it is handed reads as that track. */
    @Test
    public void trackInfoOfABundledTrack() throws Exception {
        int index = track(AudioItem.Type.ASSET);
        // Every file descriptor maps to the key "bundled", so the tags registered below are found
        // whatever offset the asset's descriptor has. The expected list follows the dialog's
        // order: title, artist, album, year, then description, with the stream section hidden.
        DataSource.setFileDescriptorTransform((fd, offset) -> "bundled");
        int[] keys = { MediaMetadataRetriever.METADATA_KEY_ARTIST, MediaMetadataRetriever.METADATA_KEY_ALBUM, MediaMetadataRetriever.METADATA_KEY_YEAR };
        String[] tags = { "Harbour Band", "Low Tide", "2011" };
        for (int i = 0; i < 3; i++) ShadowMediaMetadataRetriever.addMetadata("bundled", keys[i], tags[i]);
        assertTrue(rowMenu(index).contains(6));
        choose(6, index);
        AudioItem item = list().getItem(index);
        assertEquals(List.of(item.title, tags[0], tags[1], tags[2], item.description), trackInfo());
    }

    @Test
    public void trackInfoOfTheStreamFromItsServer() throws Exception {
        int index = track(AudioItem.Type.STREAM);
        choose(6, index);
        String nl = System.getProperty("line.separator");
        List<String> shown = trackInfo();
        // The first section joins the item's title and the server's song with two line separators
        // between them. The second section lists the server's status, one field per line.
        assertEquals(list().getItem(index).title + nl + nl + "Band - Tune", shown.get(0));
        assertEquals(String.join(nl, "Stream is online", "Listeners: 0 of 0", "Peak listeners: 0", "Maximum listeners: 32",
                "Bitrate: 128 kbps"), shown.get(1));
    }

    @Test
    public void soundEntriesSetTheDefaults() throws Exception {
        // Before storage, permissions and the screen's flags are set, the first row offers none of
        // the sound entries 1 to 3.
        assertFalse(rowMenu(0).contains(1) || rowMenu(0).contains(2) || rowMenu(0).contains(3));
        Robolectric.setupContentProvider(SetRingtoneServiceTest.MediaProvider.class, MediaStore.AUTHORITY);
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        shadowOf(host.app).grantPermissions(Manifest.permission.WRITE_SETTINGS, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        for (Field flag : type.getDeclaredFields())
            if (flag.getType() == boolean.class && flag.getName().matches("(ringtone|notification|alarm).*")) {
                flag.setAccessible(true);
                flag.setBoolean(screen, true);
            }
        int index = track(AudioItem.Type.ASSET);
        int[] types = { RingtoneManager.TYPE_RINGTONE, RingtoneManager.TYPE_NOTIFICATION, RingtoneManager.TYPE_ALARM };
        // Group n maps to types[n - 1], so group 1 sets the ringtone, group 2 the notification
        // sound and group 3 the alarm.
        for (int group = 1; group <= 3; group++) {
            choose(group, index);
            assertTrue(RingtoneManager.getActualDefaultRingtoneUri(host.app, types[group - 1]) != null);
        }
    }

    @Test
    public void rowMenuFollowsThePlayer() throws Exception {
        int index = track(AudioItem.Type.ASSET);
        // An idle row offers entry 14. Once the row is playing it offers 16, 17 and 18. 16 pauses,
        // and the paused row then offers 15 to resume. 18 returns the position to 0, and 17 stops.
        assertTrue(rowMenu(index).contains(14));
        tapRow(index);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1000));
        assertTrue(rowMenu(index).containsAll(List.of(16, 17, 18)));
        choose(16, index);
        assertEquals(AudioService.PlayerState.Paused, player.getState());
        assertTrue(rowMenu(index).contains(15));
        choose(15, index);
        assertEquals(AudioService.PlayerState.Playing, player.getState());
        choose(18, index);
        assertEquals(0, player.getCurrentPosition());
        choose(17, index);
        assertEquals(AudioService.PlayerState.Stopped, player.getState());
    }

    @Test
    public void downloadThenDeleteTheCachedFile() throws Exception {
        int index = track(AudioItem.Type.FILE);
        String uri = list().getUri(index);
        // An uncached file offers 11 and 12. Entry 11 caches the file and plays it at once, after
        // which the row offers 19 instead of 12. 19 deletes the copy and brings 12 back.
        assertTrue(rowMenu(index).containsAll(List.of(11, 12)));
        choose(11, index);
        assertTrue(cache.isCached(uri));
        assertTrue(new File(cache.getPath(uri)).exists());
        assertEquals(list().getItem(index).title, text(R.id.track_title));
        assertEquals(AudioService.PlayerState.Playing, player.getState());
        assertTrue(rowMenu(index).contains(19));
        assertFalse(rowMenu(index).contains(12));

        choose(19, index);
        assertFalse(cache.isCached(uri));
        assertFalse(new File(cache.getPath(uri)).exists());
        assertTrue(rowMenu(index).contains(12));
    }

    @Test
    public void comingBackUncachesAFileDeletedMeanwhile() throws Exception {
        int index = track(AudioItem.Type.FILE);
        String uri = list().getUri(index);
        // Entry 12 caches the file without playing it. The file is then deleted while the screen
        // is stopped. On restart the screen finds the file missing and clears the cached mark.
        choose(12, index);
        assertTrue(cache.isCached(uri));
        controller.pause().stop();
        assertTrue(new File(cache.getPath(uri)).delete());
        controller.restart().resume();
        host.run();
        assertFalse(cache.isCached(uri));
        assertTrue(rowMenu(index).contains(12));
    }

    /** A stream whose server answers no status page shows the item's own info, and its server is not asked again. */
    @Test
    public void aStreamWithoutStatusPageIsAskedOnce() throws Exception {
        int index = track(AudioItem.Type.STREAM);
        AudioItem item = list().getItem(index);
        // Pointing the stream at the host's local server lets the handler count requests for the
        // status page. That page holds no status, so the dialog falls back to the item's own title
        // and description.
        item.uri = host.remote.url("/stream");
        AtomicInteger asked = new AtomicInteger();
        host.remote.handle("/7.html", exchange -> {
            asked.incrementAndGet();
            LocalHttpServer.send(exchange, 200, "text/html", "<html>no status</html>".getBytes());
        });
        choose(6, index);
        assertEquals(List.of(item.title, item.description), trackInfo());
        choose(6, index);
        assertEquals(1, asked.get());
    }

    /** A screen stopped before its player and cache connect releases both bindings, and binds them again when it starts again. */
    @Test
    public void stoppingBeforeTheServicesConnectReleasesTheBindings() throws Exception {
        controller.pause().stop();
        host.run();
        // The second screen is only created and started, with no host.run() in between. The count
        // of 2 is one binding each for the player and the cache, taken before any connection is
        // delivered.
        ActivityController<? extends MivorioActivity> second = Robolectric.buildActivity(type).create().start();
        assertEquals(2, shadowOf(host.app).getBoundServiceConnections().size());
        second.stop();
        host.run();
        assertEquals(0, shadowOf(host.app).getBoundServiceConnections().size());
        second.restart();
        host.run();
        assertEquals(2, shadowOf(host.app).getBoundServiceConnections().size());
    }

    /** The cancel entry of a track being downloaded asks the downloader to stop it. */
    @Test
    public void cancelEntryStopsTheDownload() throws Exception {
        int index = track(AudioItem.Type.FILE);
        // Marking the uri as DOWNLOADING makes the row offer the cancel entry 13. The handler is
        // called directly without host.run(), so the service intent it starts can be read from the
        // queue.
        cache.setStatus(list().getUri(index), CacheItem.CacheState.DOWNLOADING);
        assertTrue(rowMenu(index).contains(13));
        RoboMenuItem entry = new RoboMenuItem(index);
        entry.setGroupId(13);
        screen.onContextItemSelected(entry);
        Intent cancel = shadowOf(host.app).getNextStartedService();
        assertEquals("com.mivorio.dev540217.app737912.FileDownloader.action.CANCEL", cancel.getAction());
        assertEquals(list().getUri(index), cancel.getStringExtra("com.mivorio.dev540217.app737912.extra.FROM_URI"));
    }

    /**
     * For the screens whose track info goes through their helper files: a bundled track that can't
     * be opened still shows the item's own info, and no pending track ends in a toast.
     */
    void missingAssetAndNoTrackGoThroughTheHelpers() throws Exception {
        int index = track(AudioItem.Type.ASSET);
        AudioItem item = list().getItem(index);
        item.uri = "missing.wav";
        choose(6, index);
        assertEquals(List.of(item.title, item.description), trackInfo());
        screen.showDialog(3);
        host.run();
        assertEquals("Unable to get the track info", ShadowToast.getTextOfLatestToast());
    }
}
