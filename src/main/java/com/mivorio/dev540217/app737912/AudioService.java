/*
 * Runs one MediaPlayer for the shared Playlist. onStartCommand turns action Intents into play,
 * pause, stop, previous and next. open releases any old player and prepares a new one
 * asynchronously, and onPrepared starts it only if the state is still Preparing, so a pause during
 * preparation holds playback. Completion advances the list or stops, and errors stop and broadcast
 * a message. A receiver for the cache's broadcasts records local copies so later plays use them.
 */
package com.mivorio.dev540217.app737912;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.AssetFileDescriptor;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.IBinder;

import java.io.File;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

/**
 * The shared playback service. Every screen binds it and hands it its playlist; the play, pause,
 * stop, previous and next actions (sent with startService) drive one MediaPlayer, and each change
 * goes out as a broadcast. Index and modes are read from the live Playlist the screens share. The
 * getters that the screens' cache tasks call from background threads read volatile fields only.
 */
public class AudioService extends Service implements MediaPlayer.OnPreparedListener,
        MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener {
    public enum PlayerState { Preparing, Playing, Paused, Stopped }

    private static final String PKG = "com.mivorio.dev540217.app737912.";
    private static final String EXTRA = PKG + "extra.";

    /** Where, in ms, the next play of a track starts; a play uses it once and sets it back to 0. */
    public int startPosition;
    private volatile Playlist playlist;
    private volatile AudioItem currentItem;
    private volatile PlayerState state = PlayerState.Stopped;
    private volatile boolean streaming;
    /**
     * prepared is true only between onPrepared and the next release, and every call into player
     * that needs a prepared track checks it first.
     */
    private boolean autoPlay, prepared;
    /**
     * Copied from the last PLAY action and echoed in every STATE_CHANGED broadcast.
     */
    private int playerType;
    private MediaPlayer player;
    /** The local copy the cache made of each remote uri; a play of the uri uses it while it exists. */
    private final Map<String, String> cachedPaths = new HashMap<String, String>();

    /** The cache's DOWNLOADED and ALREADY_IN_CACHE broadcasts; with AUTOPLAY the track plays from the copy. */
    private final BroadcastReceiver cacheReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String uri = intent.getStringExtra(EXTRA + "FROM_URI");
            // The path is recorded even when the uri is not in the current list or AUTOPLAY is
            // off, so a later play of that uri still uses the copy.
            cachedPaths.put(uri, intent.getStringExtra(EXTRA + "TO_PATH"));
            Playlist list = playlist;
            // The volatile playlist is read once into a local, so a swap by setPlaylist cannot
            // split the lookup and the play.
            int index = list != null && uri != null ? list.indexOfUri(uri) : -1;
            if (index >= 0 && intent.getBooleanExtra(EXTRA + "AUTOPLAY", false)) {
                list.setCurrentIndex(index);
                open(list.getItem(index));
            }
        }
    };

    @Override
    public void onCreate() {
        super.onCreate();
        IntentFilter filter = new IntentFilter(PKG + "AudioCache.broadcast.DOWNLOADED");
        filter.addAction(PKG + "AudioCache.broadcast.ALREADY_IN_CACHE");
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        // On API 33 and up the exported flag is passed, and RECEIVER_NOT_EXPORTED accepts
        // broadcasts only from this app.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU)
            registerReceiver(cacheReceiver, filter, Context.RECEIVER_NOT_EXPORTED);
        else
            registerReceiver(cacheReceiver, filter);
    }

    @Override
    public void onDestroy() {
        unregisterReceiver(cacheReceiver);
        release();
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return new ServiceBinder<AudioService>(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A null Intent or an unknown action falls through every branch and does nothing.
        String action = intent != null ? intent.getAction() : null;
        Playlist list = playlist;
        if (getPlayAction().equals(action)) {
            playerType = intent.getIntExtra(EXTRA + "PLAYER_TYPE", 0);
            // A missing TRACK_INDEX gives -1, and play does nothing when the list has no item at
            // the index it is given.
            play(intent.getIntExtra(EXTRA + "TRACK_INDEX", -1));
        } else if (getPauseAction().equals(action)) {
            pause();
        } else if (getStopAction().equals(action)) {
            stop();
        } else if (getPreviousAction().equals(action)) {
            // previous() and advance() move the list's index themselves. open then plays whatever
            // is current, bypassing play's paused-resume path.
            if (list != null && list.previous()) open(list.getCurrentItem());
        } else if (getNextAction().equals(action)) {
            if (list != null && list.advance(Playlist.AdvanceReason.MANUAL)) open(list.getCurrentItem());
        }
        return START_NOT_STICKY;
    }

    public String getPlayAction() { return PKG + "audio.action.PLAY"; }

    public String getPauseAction() { return PKG + "audio.action.PAUSE"; }

    public String getStopAction() { return PKG + "audio.action.STOP"; }

    public String getPreviousAction() { return PKG + "audio.action.PREVIOUS"; }

    public String getNextAction() { return PKG + "audio.action.NEXT"; }

    public Playlist getPlaylist() { return playlist; }

    /** Hands the list over; with auto-play off (the default) that never starts playback. */
    public void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
        // Auto-play goes through play with the list's current index, so a paused, equal track
        // resumes rather than reopening.
        if (autoPlay && playlist != null) play(playlist.getCurrentIndex());
    }

    /** On, the next hand-over plays the list's current track. */
    public void setAutoPlay(boolean autoPlay) { this.autoPlay = autoPlay; }

    public PlayerState getState() { return state; }

    public boolean isPlaying() { return state == PlayerState.Playing; }

    public boolean isPaused() { return state == PlayerState.Paused; }

    public boolean isStopped() { return state == PlayerState.Stopped; }

    /** True while the track comes from the network rather than an asset or a local file. */
    public boolean isStreaming() { return streaming; }

    /** True when a track is prepared, so its position and duration are known. */
    public boolean hasTrack() { return prepared; }

    /** The position in ms, -1 when no track is prepared. */
    public int getCurrentPosition() { return prepared ? player.getCurrentPosition() : -1; }

    /** The duration in ms, -1 when unknown. */
    public int getDuration() { return prepared ? player.getDuration() : -1; }

    /** Seeks the prepared track, or sets where the one being prepared starts. */
    public void seekTo(int position) {
        // Before onPrepared, seekTo(30000) stores 30000, and onPrepared later seeks there and
        // resets the value to 0. The broadcast goes out in both cases.
        if (prepared) player.seekTo(position);
        else startPosition = position;
        sendBroadcast(broadcast("POSITION_CHANGED").putExtra(EXTRA + "SEEK_POSITION", position));
    }

    /** The current track's title, "" when there is none. */
    public String getNowPlayingText() {
        AudioItem item = currentItem;
        return item != null && item.title != null ? item.title : "";
    }

    public AudioItem getCurrentItem() { return currentItem; }

    public void setRepeatMode(Playlist.RepeatMode mode) {
        Playlist list = playlist;
        if (list != null) list.repeatMode = mode;
    }

    public Playlist.RepeatMode getRepeatMode() {
        Playlist list = playlist;
        return list != null ? list.repeatMode : Playlist.RepeatMode.OFF;
    }

    public Playlist.ShuffleMode getShuffleMode() {
        Playlist list = playlist;
        return list != null ? list.shuffleMode : Playlist.ShuffleMode.SEQUENTIAL;
    }

    /** Plays the list's track at index; a paused play of that track resumes. */
    private void play(int index) {
        Playlist list = playlist;
        AudioItem item = list != null ? list.getItem(index) : null;
        if (item == null) return;
        list.setCurrentIndex(index);
        // Resumes only when paused on an equal item. If preparation is still running, the state
        // returns to Preparing so that onPrepared will start it.
        if (state == PlayerState.Paused && item.isSameAs(currentItem)) {
            if (prepared) player.start();
            setState(prepared ? PlayerState.Playing : PlayerState.Preparing);
        } else {
            open(item);
        }
    }

    private void pause() {
        // Only a Playing player is paused. A Preparing track just changes state, and onPrepared
        // then leaves it unstarted because the state is no longer Preparing.
        if (state == PlayerState.Playing) player.pause();
        if (state == PlayerState.Playing || state == PlayerState.Preparing) setState(PlayerState.Paused);
    }

    private void stop() {
        release();
        setState(PlayerState.Stopped);
    }

    /** Starts preparing item: its title is set and broadcast before Preparing. */
    private void open(AudioItem item) {
        // Releasing first clears prepared, so position and duration queries return -1 until the
        // new track is prepared.
        release();
        currentItem = item;
        sendBroadcast(broadcast("TRACK_CHANGED"));
        sendBroadcast(broadcast("NOW_PLAYING_TEXT_CHANGED").putExtra(EXTRA + "NOW_PLAYING_TEXT", getNowPlayingText()));
        player = new MediaPlayer();
        player.setOnPreparedListener(this);
        player.setOnCompletionListener(this);
        player.setOnErrorListener(this);
        try {
            setSource(item);
            setState(PlayerState.Preparing);
            player.prepareAsync();
        } catch (IOException | RuntimeException e) {
            fail(getString(R.string.unable_to_play, getNowPlayingText()));
        }
    }

    /** A cached copy, else a bundled asset (folder + "/" + uri), else the uri: a remote URL or a local path. */
    private void setSource(AudioItem item) throws IOException {
        // A cached file that still exists on disk wins over both asset and network, so a deleted
        // copy falls back to the usual source without notice.
        String path = cachedPaths.get(item.uri);
        streaming = false;
        if (path != null && new File(path).exists()) {
            player.setDataSource(path);
        } else if (item.isAsset()) {
            Playlist list = playlist;
            String folder = list != null ? list.folder : null;
            // An empty or missing folder opens the asset by its bare name; for example, folder
            // "rock" and uri "a.mp3" open "rock/a.mp3".
            AssetFileDescriptor fd = getAssets().openFd(folder == null || folder.length() == 0 ? item.uri : folder + "/" + item.uri);
            try {
                player.setDataSource(fd.getFileDescriptor(), fd.getStartOffset(), fd.getLength());
            } finally {
                fd.close();
            }
        } else {
            // True for STREAM items and for any uri starting with http, but false for local paths
            // and cached copies.
            streaming = item.type.isLiveStream() || item.uri.startsWith("http");
            player.setDataSource(item.uri);
        }
    }

    @Override
    public void onPrepared(MediaPlayer mp) {
        prepared = true;
        // A saved start position is applied before starting, then cleared so the next track starts
        // at 0.
        if (startPosition > 0) mp.seekTo(startPosition);
        startPosition = 0;
        // If a pause arrived during preparation, the state is Paused, so the track ends up
        // prepared but not started.
        if (state == PlayerState.Preparing) {
            mp.start();
            setState(PlayerState.Playing);
        }
    }

    /** ONE_TRACK replays the track; otherwise the list steps on by its shuffle and repeat modes, and stops at its end. */
    @Override
    public void onCompletion(MediaPlayer mp) {
        Playlist list = playlist;
        // ONE_TRACK loops without reopening, so prepared stays true and no TRACK_CHANGED is sent.
        if (list != null && list.repeatMode == Playlist.RepeatMode.ONE_TRACK) {
            mp.seekTo(0);
            mp.start();
        } else if (list != null && list.advance(Playlist.AdvanceReason.MANUAL)) {
            open(list.getCurrentItem());
        } else {
            stop();
        }
    }

    @Override
    public boolean onError(MediaPlayer mp, int what, int extra) {
        fail(getString(R.string.unable_to_play, getNowPlayingText()));
        // Returning true marks the error as handled, so MediaPlayer does not also call
        // onCompletion.
        return true;
    }

    /** Stops, then tells the screens why. */
    private void fail(String message) {
        stop();
        sendBroadcast(broadcast("ERROR").putExtra(EXTRA + "ERROR_MESSAGE", message));
    }

    private void release() {
        prepared = false;
        if (player != null) player.release();
        player = null;
    }

    private void setState(PlayerState newState) {
        state = newState;
        Playlist list = playlist;
        if (list != null) list.playerState = newState;
        sendBroadcast(broadcast("STATE_CHANGED").putExtra(EXTRA + "STATE", newState.name())
                .putExtra(EXTRA + "PLAYER_TYPE", playerType).putExtra(EXTRA + "CURRENT_ITEM", currentItem));
    }

    private static Intent broadcast(String name) {
        // Actions take the form PKG + "broadcast." + name, such as ending in
        // "broadcast.STATE_CHANGED", and all carry the default category.
        return new Intent(PKG + "broadcast." + name).addCategory(Intent.CATEGORY_DEFAULT);
    }
}
