/*
 * Turns a track into a system sound on the IntentService's worker thread, one intent at a time.
 * onHandleIntent opens the track's bytes with openAudio and passes them to store. store picks the
 * folder and MediaStore flag for the type, copies the bytes with copy, and returns the new row's
 * URI, which then becomes the default for that type. Every failure along the way, checked or
 * unchecked, ends in the ERROR broadcast rather than an exception.
 */
package com.mivorio.dev540217.app737912;

import android.app.IntentService;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;
import android.util.Log;
import android.webkit.MimeTypeMap;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Sets a playlist track as the ringtone, notification sound or alarm. The screens start it with
 * AUDIO_ITEM (the AudioItem), AUDIO_FOLDER (the playlist's asset folder) and RINGTONE_TYPE
 * (RingtoneManager.TYPE_RINGTONE, TYPE_NOTIFICATION or TYPE_ALARM). The track's audio is copied
 * into the shared folder for that kind of sound, added to the MediaStore marked as that kind and
 * made the default sound of the type; RINGTONE_SET is broadcast then, ERROR on any failure.
 */
public class SetRingtoneService extends IntentService {
    private static final String TAG = "SetRingtoneService";

    public SetRingtoneService() {
        super(TAG);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // The action starts as ERROR and is replaced only after every step succeeds.
        String action = "com.mivorio.dev540217.app737912.SetRingtoneService.ERROR";
        try {
            AudioItem item = intent.getParcelableExtra("com.mivorio.dev540217.app737912.SetRingtoneService.AUDIO_ITEM");
            String folder = intent.getStringExtra("com.mivorio.dev540217.app737912.SetRingtoneService.AUDIO_FOLDER");
            // A missing type reads as 0, which matches none of the three types. store rejects it
            // with IllegalArgumentException, so the service broadcasts ERROR.
            int type = intent.getIntExtra("com.mivorio.dev540217.app737912.SetRingtoneService.RINGTONE_TYPE", 0);
            InputStream in = openAudio(item, folder);
            try {
                // store runs before the default is set, so a failed copy or insert never changes
                // the current sound.
                RingtoneManager.setActualDefaultRingtoneUri(this, type, store(in, item, type));
            } finally {
                // The source stream is closed here even when store throws. copy closes only the
                // output.
                in.close();
            }
            action = "com.mivorio.dev540217.app737912.SetRingtoneService.RINGTONE_SET";
        } catch (IOException | RuntimeException ex) {
            Log.w(TAG, "Could not set the sound", ex);
        }
        Intent result = new Intent(action);
        result.addCategory(Intent.CATEGORY_DEFAULT);
        sendBroadcast(result);
    }

    /**
     * An asset is read under the folder; a local path or file URI from there; a remote file from
     * the copy AudioCacheService has FileDownloader keep under its cache directory (nothing is
     * downloaded here, so a remote file that is not cached is an error).
     */
    private InputStream openAudio(AudioItem item, String folder) throws IOException {
        // The asset path is item.uri joined to the folder, for example folder "tones" and uri
        // "a.wav" give "tones/a.wav". A null or empty folder reads the uri from the assets root.
        if (item.isAsset())
            return getAssets().open((folder == null || folder.length() == 0) ? item.uri : folder + "/" + item.uri);
        if (item.uri.startsWith("/"))
            return new FileInputStream(item.uri);
        if (item.uri.startsWith("file:"))
            return new FileInputStream(Uri.parse(item.uri).getPath());
        // The file name comes from AudioCacheMap.EMPTY for this URI. If no such file exists,
        // FileInputStream throws FileNotFoundException.
        return new FileInputStream(new File(new File(getCacheDir(), "audio"), AudioCacheMap.EMPTY.getFileName(item.uri)));
    }

    /** Copies the audio into the shared folder of the sound type and returns its MediaStore URI. */
    private Uri store(InputStream in, AudioItem item, int type) throws IOException {
        String directory;
        String flag;
        // Each type sets two things together: the public folder the copy goes into and the
        // MediaStore column that marks the row as that kind of sound.
        switch (type) {
            case RingtoneManager.TYPE_RINGTONE:
                directory = Environment.DIRECTORY_RINGTONES;
                flag = MediaStore.Audio.AudioColumns.IS_RINGTONE;
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                directory = Environment.DIRECTORY_NOTIFICATIONS;
                flag = MediaStore.Audio.AudioColumns.IS_NOTIFICATION;
                break;
            case RingtoneManager.TYPE_ALARM:
                directory = Environment.DIRECTORY_ALARMS;
                flag = MediaStore.Audio.AudioColumns.IS_ALARM;
                break;
            default:
                throw new IllegalArgumentException("Unknown sound type " + type);
        }
        // The display name is the URI's last segment, for example "/audio/remote.wav" gives
        // "remote.wav".
        String name = Uri.parse(item.uri).getLastPathSegment();
        ContentValues values = new ContentValues();
        values.put(MediaStore.MediaColumns.DISPLAY_NAME, name);
        values.put(MediaStore.MediaColumns.TITLE, item.title);
        // If the extension is unknown, no MIME type is put into the row at all.
        String mimeType = MimeTypeMap.getSingleton().getMimeTypeFromExtension(MimeTypeMap.getFileExtensionFromUrl(name));
        if (mimeType != null)
            values.put(MediaStore.MediaColumns.MIME_TYPE, mimeType);
        values.put(flag, true);
        ContentResolver resolver = getContentResolver();
        Uri uri;
        // From Android Q on, the row is inserted first and the audio is written through the
        // resolver, with RELATIVE_PATH giving the folder. Before Q, the file is written directly
        // and then registered by its DATA path.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            values.put(MediaStore.MediaColumns.RELATIVE_PATH, directory);
            uri = resolver.insert(MediaStore.Audio.Media.getContentUri(MediaStore.VOLUME_EXTERNAL_PRIMARY), values);
            if (uri == null)
                throw new IOException("MediaStore refused " + name);
            copy(in, resolver.openOutputStream(uri));
        } else {
            File dir = Environment.getExternalStoragePublicDirectory(directory);
            // mkdirs' result is not checked. A folder that cannot be created shows up as the
            // FileOutputStream failing on the next lines.
            dir.mkdirs();
            // A file of the same name already in the folder is overwritten.
            File file = new File(dir, name);
            copy(in, new FileOutputStream(file));
            values.put(MediaStore.MediaColumns.DATA, file.getAbsolutePath());
            uri = resolver.insert(MediaStore.Audio.Media.getContentUriForPath(file.getAbsolutePath()), values);
            if (uri == null)
                throw new IOException("MediaStore refused " + file);
        }
        return uri;
    }

    /**
     * Streams until read returns -1. Only the output is closed here, even on failure, and the
     * caller owns the input.
     */
    private static void copy(InputStream in, OutputStream out) throws IOException {
        try {
            byte[] buffer = new byte[8192];
            for (int n; (n = in.read(buffer)) != -1; )
                out.write(buffer, 0, n);
        } finally {
            out.close();
        }
    }
}
