/*
 * Runs one scenario per manager listed in managers(), under the parameterized runner. Each
 * manager's status reader and playlist setter and getter are passed in as method references,
 * because their names differ between classes. The screen's resource arrays, action names and
 * broadcast names are all derived from the class name. The private onHandleIntent is called by
 * reflection for EXPAND, LOAD, a broken LOAD, and an EXPAND after CANCEL. Broadcasts are checked
 * by index, since the application keeps them in the order they were sent.
 */
package com.mivorio.dev540217.app737912;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.IntentService;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.res.Resources;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.io.OutputStream;
import java.lang.reflect.Method;
import java.util.Arrays;
import java.util.List;
import java.util.function.Consumer;
import java.util.function.Function;
import java.util.function.Supplier;

/** Each of the other ten managers expands its screen's arrays, saves them and loads them back; a broken file and an expand after a cancel end as errors. */
@RunWith(ParameterizedRobolectricTestRunner.class)
public class PlaylistManagersTest {
    /**
     * Extra names share this prefix for every manager, whereas action and broadcast names carry
     * the screen name.
     */
    private static final String EXTRA = "com.mivorio.dev540217.app737912.PlaylistManager.extra.";
    private final Class<? extends IntentService> managerClass;
    /**
     * The status reader is getStatus, readStatus or getStoredStatus depending on the class, so
     * each row names its own.
     */
    private final Function<ContextWrapper, PlaylistStatus> status;
    private final Consumer<Playlist> setPlaylist;
    private final Supplier<Playlist> getPlaylist;

    public PlaylistManagersTest(Class<? extends IntentService> managerClass, Function<ContextWrapper, PlaylistStatus> status,
            Consumer<Playlist> setPlaylist, Supplier<Playlist> getPlaylist) {
        this.managerClass = managerClass;
        this.status = status;
        this.setPlaylist = setPlaylist;
        this.getPlaylist = getPlaylist;
    }

    /**
     * The "{0}" name labels each run with its manager class.
     */
    @ParameterizedRobolectricTestRunner.Parameters(name = "{0}")
    public static List<Object[]> managers() {
        return Arrays.asList(new Object[][] {
                row(Audio258188_PlaylistManager.class, Audio258188_PlaylistManager::getStatus, Audio258188_PlaylistManager::setCurrentPlaylist, Audio258188_PlaylistManager::getCurrentPlaylist),
                row(Audio258192_PlaylistManager.class, Audio258192_PlaylistManager::getStatus, Audio258192_PlaylistManager::setCurrentPlaylist, Audio258192_PlaylistManager::getCurrentPlaylist),
                row(Audio258194_PlaylistManager.class, Audio258194_PlaylistManager::getStatus, Audio258194_PlaylistManager::setCurrentPlaylist, Audio258194_PlaylistManager::getCurrentPlaylist),
                row(Audio258195_PlaylistManager.class, Audio258195_PlaylistManager::readStatus, Audio258195_PlaylistManager::setCurrentPlaylist, Audio258195_PlaylistManager::getCurrentPlaylist),
                row(Audio258196_PlaylistManager.class, Audio258196_PlaylistManager::getStatus, Audio258196_PlaylistManager::setCurrentPlaylist, Audio258196_PlaylistManager::getCurrentPlaylist),
                row(Audio258200_PlaylistManager.class, Audio258200_PlaylistManager::readStatus, Audio258200_PlaylistManager::setCurrentPlaylist, Audio258200_PlaylistManager::getCurrentPlaylist),
                row(Audio258201_PlaylistManager.class, Audio258201_PlaylistManager::readStatus, Audio258201_PlaylistManager::setCurrentPlaylist, Audio258201_PlaylistManager::getCurrentPlaylist),
                row(Audio258202_PlaylistManager.class, Audio258202_PlaylistManager::getStoredStatus, Audio258202_PlaylistManager::setCurrentPlaylist, Audio258202_PlaylistManager::getCurrentPlaylist),
                row(Audio258203_PlaylistManager.class, Audio258203_PlaylistManager::getStatus, Audio258203_PlaylistManager::setCurrentPlaylist, Audio258203_PlaylistManager::getCurrentPlaylist),
                row(Audio258204_PlaylistManager.class, Audio258204_PlaylistManager::getStatus, Audio258204_PlaylistManager::setCurrentPlaylist, Audio258204_PlaylistManager::getCurrentPlaylist)});
    }

    private static Object[] row(Class<? extends IntentService> managerClass, Function<ContextWrapper, PlaylistStatus> status,
            Consumer<Playlist> setPlaylist, Supplier<Playlist> getPlaylist) {
        return new Object[] {managerClass, status, setPlaylist, getPlaylist};
    }

    @Test
    public void expandsItsArraysSavesAndLoadsThemBack() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // For example, Audio258188_PlaylistManager gives the screen Audio258188 and the prefix
        // com.mivorio.dev540217.app737912.Audio258188.PlaylistManager.
        String screen = managerClass.getSimpleName().replace("_PlaylistManager", "");
        String prefix = "com.mivorio.dev540217.app737912." + screen + ".PlaylistManager.";
        Resources resources = app.getResources();
        int[] arrays = new int[4];
        String[] parts = {"files", "titles", "descriptions", "types"};
        // Looks up arrays named like Audio258188_track_files; a missing array gives id 0.
        for (int i = 0; i < 4; i++) arrays[i] = resources.getIdentifier(screen + "_track_" + parts[i], "array", app.getPackageName());
        int expected = 0;
        // A playlist-type entry counts as two tracks and any other entry as one; for example,
        // types asset, playlist, url expect 4.
        for (String type : resources.getStringArray(arrays[3])) expected += type.equals("playlist") ? 2 : 1;
        // Only onCreate is run; the service is never started, so each intent is handled solely
        // through the reflective calls below.
        IntentService manager = Robolectric.buildService(managerClass).create().get();
        Method onHandleIntent = managerClass.getDeclaredMethod("onHandleIntent", Intent.class);
        // setAccessible lets the call go through whatever access onHandleIntent is declared with.
        onHandleIntent.setAccessible(true);
        Playlist.PlaylistBuilder skeleton = new Playlist.PlaylistBuilder(app);
        skeleton.path = screen + "/playlist";
        // Only the path is set beforehand; the later LOAD expects this same id back, so it must
        // survive expanding, saving and loading.
        setPlaylist.accept(skeleton.build());

        // The fixed port is freed when the try block closes, and the constructor's bind retries
        // cover a port still held by an earlier run.
        try (LocalHttpServer server = new LocalHttpServer(8765).serve("/playlists/", 200, "audio/x-mpegurl", Audio258189PlaylistManagerTest.M3U.getBytes())) {
            // SAVE_AFTER_EXPANDING makes the manager save right after expanding, which gives two
            // broadcasts in order: EXPANDED, then SAVED.
            onHandleIntent.invoke(manager, new Intent(prefix + "action.EXPAND").putExtra(EXTRA + "FILENAME", screen + "_playlist.json")
                    .putExtra(EXTRA + "SAVE_AFTER_EXPANDING", true).putExtra(EXTRA + "FILES_RES_ID", arrays[0])
                    .putExtra(EXTRA + "TITLES_RES_ID", arrays[1]).putExtra(EXTRA + "DESCRIPTIONS_RES_ID", arrays[2])
                    .putExtra(EXTRA + "TRACK_TYPES_RES_ID", arrays[3]));
        }
        List<Intent> sent = shadowOf(app).getBroadcastIntents();
        assertEquals(prefix + "broadcast.PLAYLIST_EXPANDED", sent.get(0).getAction());
        assertEquals(prefix + "broadcast.PLAYLIST_SAVED", sent.get(1).getAction());
        assertEquals(PlaylistStatus.SAVED, status.apply(app));
        assertEquals(expected, getPlaylist.get().size());

        // Clearing the current playlist means the one checked next can only have come from the
        // saved file.
        setPlaylist.accept(null);
        onHandleIntent.invoke(manager, new Intent(prefix + "action.LOAD").putExtra(EXTRA + "FILENAME", screen + "_playlist.json"));
        // The broadcast list keeps growing across the test, so LOADED is the third entry.
        assertEquals(prefix + "broadcast.PLAYLIST_LOADED", shadowOf(app).getBroadcastIntents().get(2).getAction());
        assertEquals(PlaylistStatus.FRESH, status.apply(app));
        assertEquals(screen + "/playlist", getPlaylist.get().id);
        assertEquals(expected, getPlaylist.get().size());

        // A file that holds no playlist is not loaded, and the load is over: ERROR_LOADING.
        try (OutputStream out = app.openFileOutput("broken.json", 0)) {
            out.write("{\"id\":".getBytes());
        }
        onHandleIntent.invoke(manager, new Intent(prefix + "action.LOAD").putExtra(EXTRA + "FILENAME", "broken.json"));
        Intent notLoaded = shadowOf(app).getBroadcastIntents().get(3);
        assertEquals(prefix + "broadcast.PLAYLIST_NOT_LOADED", notLoaded.getAction());
        // The STATUS extra carries the status as its name in text form.
        assertEquals("ERROR_LOADING", notLoaded.getStringExtra(EXTRA + "STATUS"));
        assertEquals(PlaylistStatus.ERROR_LOADING, status.apply(app));

        // An EXPAND that finds a CANCEL already made ends cancelled, with one error broadcast.
        managerClass.getMethod("onStartCommand", Intent.class, int.class, int.class).invoke(manager, new Intent(prefix + "action.CANCEL"), 0, 2);
        // This EXPAND has no extras at all, yet it ends as CANCELLED_EXPANDING rather than some
        // other error, so the pending cancel takes effect first.
        onHandleIntent.invoke(manager, new Intent(prefix + "action.EXPAND"));
        sent = shadowOf(app).getBroadcastIntents();
        // Exactly one new broadcast follows the four earlier ones.
        assertEquals(5, sent.size());
        assertEquals(prefix + "broadcast.ERROR", sent.get(4).getAction());
        assertEquals("CANCELLED_EXPANDING", sent.get(4).getStringExtra(EXTRA + "STATUS"));
        assertEquals(PlaylistStatus.CANCELLED_EXPANDING, status.apply(app));
    }
}
