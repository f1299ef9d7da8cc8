/*
 * Loads the cache index on the IntentService worker thread and answers with a broadcast, so the
 * caller never blocks on file input. The result Intent starts as LOADED and is switched to ERROR
 * only when reading throws; a missing file counts as a successful load of an empty map. Either
 * way, the default category and the requested file name are added before sending, so the receiver
 * can match the reply to its request.
 */
package com.mivorio.dev540217.app737912;

import android.app.IntentService;
import android.content.Intent;

import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Reads the AudioCacheMap from the app's private file of the given name and broadcasts it in
 * LOADED, or broadcasts ERROR; both carry the file name.
 */
public class AudioCacheLoader extends IntentService {
    public static final String BROADCAST_LOADED = "com.mivorio.dev540217.app737912.AudioCacheLoader.broadcast.LOADED";
    public static final String BROADCAST_ERROR = "com.mivorio.dev540217.app737912.AudioCacheLoader.broadcast.ERROR";
    public static final String EXTRA_AUDIO_CACHE = "com.mivorio.dev540217.app737912.extra.AUDIO_CACHE";
    public static final String EXTRA_FILENAME = "com.mivorio.dev540217.app737912.extra.FILENAME";

    public AudioCacheLoader() {
        super("AudioCacheLoader");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String filename = intent.getStringExtra(EXTRA_FILENAME);
        Intent result = new Intent(BROADCAST_LOADED);
        // Try-with-resources closes the streams on every path, including when readFrom throws.
        try (DataInputStream in = new DataInputStream(new BufferedInputStream(openFileInput(filename)))) {
            result.putExtra(EXTRA_AUDIO_CACHE, AudioCacheMap.readFrom(in));
        } catch (FileNotFoundException ex) {
            // No file yet (first run): an empty map, so that AudioCacheService takes the name and
            // later saves under it.
            result.putExtra(EXTRA_AUDIO_CACHE, new AudioCacheMap());
        } catch (IOException ex) {
            ex.printStackTrace();
            result.setAction(BROADCAST_ERROR);
        }
        result.addCategory(Intent.CATEGORY_DEFAULT);
        result.putExtra(EXTRA_FILENAME, filename);
        sendBroadcast(result);
    }
}
