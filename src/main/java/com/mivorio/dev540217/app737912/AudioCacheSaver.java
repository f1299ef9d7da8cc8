/*
 * Counterpart of AudioCacheLoader: it writes on the IntentService worker thread and reports by
 * broadcast, using the same FILENAME and AUDIO_CACHE extra keys. openFileOutput with MODE_PRIVATE
 * replaces any earlier file. The result Intent starts as SAVED and becomes ERROR only when opening
 * or writing throws IOException.
 */
package com.mivorio.dev540217.app737912;

import android.app.IntentService;
import android.content.Intent;

import java.io.BufferedOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;

/**
 * Writes the AudioCacheMap it is sent to the app's private file of the given name, then
 * broadcasts SAVED or ERROR with that name.
 */
public class AudioCacheSaver extends IntentService {
    public static final String BROADCAST_SAVED = "com.mivorio.dev540217.app737912.AudioCacheSaver.broadcast.SAVED";
    public static final String BROADCAST_ERROR = "com.mivorio.dev540217.app737912.AudioCacheSaver.broadcast.ERROR";
    public static final String EXTRA_AUDIO_CACHE = "com.mivorio.dev540217.app737912.extra.AUDIO_CACHE";
    public static final String EXTRA_FILENAME = "com.mivorio.dev540217.app737912.extra.FILENAME";

    public AudioCacheSaver() {
        super("AudioCacheSaver");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String filename = intent.getStringExtra(EXTRA_FILENAME);
        AudioCacheMap cache = intent.getParcelableExtra(EXTRA_AUDIO_CACHE);
        Intent result = new Intent(BROADCAST_SAVED);
        try (DataOutputStream out = new DataOutputStream(new BufferedOutputStream(openFileOutput(filename, MODE_PRIVATE)))) {
            // A failure part way through still leaves a file behind, and a later readFrom may then
            // reject it with an IOException.
            cache.writeTo(out);
        } catch (IOException ex) {
            ex.printStackTrace();
            result.setAction(BROADCAST_ERROR);
        }
        result.addCategory(Intent.CATEGORY_DEFAULT);
        result.putExtra(EXTRA_FILENAME, filename);
        sendBroadcast(result);
    }
}
