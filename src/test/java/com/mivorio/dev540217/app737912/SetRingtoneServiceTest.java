/*
 * Tests SetRingtoneService by running its intent directly through Robolectric's intent-service
 * controller and reading the action of the last broadcast the application sent. MediaProvider is
 * registered under the MediaStore authority, so the rows and files the service creates go to a
 * local list and to files in the cache directory, where the test can read them back.
 * ScreenJobsTest also registers this provider for its sound entries. One test checks each sound
 * type against the asset's bytes and the inserted row. The other shows that a downloadable item
 * fails until the audio cache holds a copy.
 */
package com.mivorio.dev540217.app737912;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.os.ParcelFileDescriptor;
import android.provider.MediaStore;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class SetRingtoneServiceTest {
    /**
     * Every extra key and broadcast action shares this prefix. For example, a success is PREFIX +
     * "RINGTONE_SET".
     */
    private static final String PREFIX = "com.mivorio.dev540217.app737912.SetRingtoneService.";
    private final Application app = RuntimeEnvironment.getApplication();
    private MediaProvider media;

    /** Stands for the device's media provider: keeps each inserted row's values and file. */
    public static class MediaProvider extends ContentProvider {
        final List<ContentValues> rows = new ArrayList<>();

        @Override
        public boolean onCreate() { return true; }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            rows.add(values);
            return ContentUris.withAppendedId(uri, rows.size());
        }

        @Override
        public ParcelFileDescriptor openFile(Uri uri, String mode) {
            // Id N maps to the file "media" + N, so the third insert is written to and read from
            // media3. This is how the bytes the service writes come back through the default
            // sound's URI.
            File file = new File(getContext().getCacheDir(), "media" + ContentUris.parseId(uri));
            try {
                return ParcelFileDescriptor.open(file, ParcelFileDescriptor.parseMode(mode));
            } catch (java.io.FileNotFoundException ex) {
                // openFile is declared here without a checked exception, so a missing file is
                // rethrown unchecked.
                throw new IllegalStateException(ex);
            }
        }

        @Override
        public String getType(Uri uri) { return "audio/x-wav"; }

        /**
         * The service's work needs only insert and openFile here, so the other operations do
         * nothing and return null or 0.
         */
        @Override
        public Cursor query(Uri uri, String[] p, String s, String[] a, String o) { return null; }

        @Override
        public int update(Uri uri, ContentValues v, String s, String[] a) { return 0; }

        @Override
        public int delete(Uri uri, String s, String[] a) { return 0; }
    }

    @Before
    public void setUp() {
        media = Robolectric.setupContentProvider(MediaProvider.class, MediaStore.AUTHORITY);
    }

    /** Runs the intent the screens build and returns the action of the service's broadcast. */
    private String setAsSound(AudioItem item, int type) {
        Intent intent = new Intent(app, SetRingtoneService.class);
        intent.putExtra(PREFIX + "AUDIO_ITEM", item);
        intent.putExtra(PREFIX + "AUDIO_FOLDER", "");
        intent.putExtra(PREFIX + "RINGTONE_TYPE", type);
        // handleIntent runs the service's work on the test thread, so the broadcast has been sent
        // when the next line reads it.
        Robolectric.buildIntentService(SetRingtoneService.class, intent).create().handleIntent();
        List<Intent> sent = shadowOf(app).getBroadcastIntents();
        // Throws IndexOutOfBoundsException if the service sent no broadcast at all.
        return sent.get(sent.size() - 1).getAction();
    }

    @Test
    public void eachTypeGetsACopyOfTheTrackAsItsDefault() throws Exception {
        byte[] asset;
        try (InputStream in = app.getAssets().open("track_a.wav")) {
            asset = in.readAllBytes();
        }
        int[] types = { RingtoneManager.TYPE_RINGTONE, RingtoneManager.TYPE_NOTIFICATION, RingtoneManager.TYPE_ALARM };
        String[] folders = { Environment.DIRECTORY_RINGTONES, Environment.DIRECTORY_NOTIFICATIONS, Environment.DIRECTORY_ALARMS };
        String[] flags = { MediaStore.Audio.AudioColumns.IS_RINGTONE, MediaStore.Audio.AudioColumns.IS_NOTIFICATION,
                MediaStore.Audio.AudioColumns.IS_ALARM };
        // For each type, the test checks three things: the success broadcast, that the new
        // default's content equals the asset byte for byte, and that the last inserted row has
        // that type's flag true and that type's folder as its relative path.
        for (int i = 0; i < types.length; i++) {
            AudioItem item = new AudioItem("track_a.wav", "Tone A", "", AudioItem.Type.ASSET);
            assertEquals(PREFIX + "RINGTONE_SET", setAsSound(item, types[i]));
            Uri sound = RingtoneManager.getActualDefaultRingtoneUri(app, types[i]);
            try (InputStream in = app.getContentResolver().openInputStream(sound)) {
                assertArrayEquals(asset, in.readAllBytes());
            }
            ContentValues row = media.rows.get(media.rows.size() - 1);
            assertTrue(row.getAsBoolean(flags[i]));
            assertEquals(folders[i], row.getAsString(MediaStore.MediaColumns.RELATIVE_PATH));
        }
    }

    /** A downloadable file is read from the audio cache; with no cached copy the service fails. */
    @Test
    public void uncachedFileEndsInErrorAndCachedCopyIsUsed() throws Exception {
        AudioItem item = new AudioItem("http://localhost:1/song.wav", "Song", "", AudioItem.Type.FILE);
        // Nothing has cached the file yet, so the service reports ERROR.
        assertEquals(PREFIX + "ERROR", setAsSound(item, RingtoneManager.TYPE_ALARM));

        Robolectric.setupService(AudioCacheService.class);
        // The three bytes are written where AudioCacheMap.EMPTY places this uri, once the cache
        // service has been set up. The second run then finds that copy and succeeds.
        File cached = new File(AudioCacheMap.EMPTY.generatePath(item.uri));
        cached.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(cached)) {
            out.write(new byte[] { 1, 2, 3 });
        }
        assertEquals(PREFIX + "RINGTONE_SET", setAsSound(item, RingtoneManager.TYPE_ALARM));
    }
}
