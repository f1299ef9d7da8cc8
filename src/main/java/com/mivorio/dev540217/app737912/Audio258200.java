package com.mivorio.dev540217.app737912;

import android.Manifest;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.mivorio.dev540217.app737912.Playlist.AdvanceReason;
import com.mivorio.dev540217.app737912.Playlist.PlaylistBuilder;
import com.mivorio.dev540217.app737912.Playlist.PlaylistSourceMode;
import com.mivorio.dev540217.app737912.Playlist.RepeatMode;
import com.mivorio.dev540217.app737912.Playlist.ShuffleMode;

import java.io.File;
import java.io.IOException;

/**
 * Handles clicks on the control buttons, row taps from PlaylistAdapter and the per-row context
 * menus; refreshList creates the adapter passing this activity three times, so all of these
 * callbacks land here.
 */
public class Audio258200 extends MivorioActivity implements View.OnClickListener,
        PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {
    /**
     * Last text given to setTrackTitle. It is saved across recreation under StatusText and
     * compared with the no_track string to decide whether a stopped player should blank the title.
     */
    private String statusText;

    /**
     * Registered in onStart for the player broadcasts and unregistered in onStop. Every action is
     * ignored unless isPlayingCurrentPlaylist holds, so playback of another screen's list never
     * moves this seek bar, buttons or title.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (isPlayingCurrentPlaylist()) {
                if ("com.mivorio.dev540217.app737912.broadcast.STATE_CHANGED".equals(action)) {
                    String stateStr = intent.getStringExtra("com.mivorio.dev540217.app737912.extra.STATE");
                    // valueOf throws for a missing or unrecognised name, so the service must put a
                    // PlayerState name in this extra with every STATE_CHANGED broadcast.
                    AudioService.PlayerState state = AudioService.PlayerState.valueOf(stateStr);
                    switch (state) {
                    // A new track is loading: show its text, present the pause button, stop any
                    // blinking and show position zero before the duration is known.
                    case Preparing:
                        if (audioService != null)
                            setTrackTitle(audioService.getNowPlayingText());

                        updatePlayPauseButtons(true);
                        stopTimeBlink();
                        if (seekBar != null)
                            seekBar.setProgress(0);
                        setCurrentTimeText("0:00");
                        break;
                    case Stopped:
                        resetSeekBar();
                        updatePlayPauseButtons(false);
                        stopTimeBlink();
                        // The title is blanked after a stop unless it already reads the no_track
                        // placeholder, so that placeholder stays visible.
                        if (statusText != null && !statusText.equals(getString(R.string.no_track)))
                            setTrackTitle("");
                        break;
                    case Playing:
                        // setupSeekBar re-reads duration and position and posts progressUpdater,
                        // which keeps polling only while the service reports playing.
                        setupSeekBar();
                        updatePlayPauseButtons(true);
                        stopTimeBlink();
                        break;
                    case Paused:
                        updatePlayPauseButtons(false);
                        // The current-time label blinks for as long as the player stays paused;
                        // the other states call stopTimeBlink.
                        startTimeBlink();
                        break;
                    default:
                        break;
                    }

                    // All rows are redrawn after any state change so the adapter re-binds them
                    // with the new player state.
                    RecyclerView.Adapter songList = recyclerView.getAdapter();
                    if (songList != null) {
                        songList.notifyDataSetChanged();
                    }
                } else if ("com.mivorio.dev540217.app737912.broadcast.POSITION_CHANGED".equals(action)) {
                    if (seekBar != null) {
                        // A missing position extra reads as 0, which resets the bar and shows
                        // 0:00.
                        int pos = intent.getIntExtra("com.mivorio.dev540217.app737912.extra.SEEK_POSITION", 0);
                        seekBar.setProgress(pos);
                        setCurrentTimeText(TimeFormatter.format(pos));
                    }
                } else if ("com.mivorio.dev540217.app737912.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                    String text = intent.getStringExtra("com.mivorio.dev540217.app737912.extra.NOW_PLAYING_TEXT");
                    // An empty text becomes the no_track placeholder. A non-empty text is replaced
                    // by an empty one when the player is stopped and the title is not the
                    // placeholder. Example: a stopped player sending 'Song A' while the title
                    // reads 'Song B' ends with an empty title; a stopped player whose title reads
                    // the placeholder shows 'Song A'.
                    if (text == null || text.length() == 0) {
                        text = getString(R.string.no_track);
                    }
                    else if (audioService != null && audioService.getState() == AudioService.PlayerState.Stopped
                            && statusText != null && !statusText.equals(getString(R.string.no_track))) {
                        text = "";
                    }
                    setTrackTitle(text);
                } else if (!"com.mivorio.dev540217.app737912.broadcast.TRACK_CHANGED".equals(action)
                        && "com.mivorio.dev540217.app737912.broadcast.ERROR".equals(action)) {
                    // A null message leaves the current title as it is.
                    String msg = intent.getStringExtra("com.mivorio.dev540217.app737912.extra.ERROR_MESSAGE");
                    if (msg != null)
                        setTrackTitle(msg);
                }
            }
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!"com.mivorio.dev540217.app737912.SetRingtoneService.RINGTONE_SET".equals(action)) {
            }
        }
    }

    /**
     * Builds the listening_to string for an item. With a title, any non-empty artist, album and
     * year follow in parentheses, comma-separated in that order, and a URL item gets its uri
     * appended; without a title the uri alone is used. Example: title 'Song', artist 'Band', no
     * album and year '1999' gives 'Song (Band, 1999)'. A null item formats the string with empty
     * text.
     */
    private String buildNowPlayingText(AudioItem item) {
        String text = "";

        if (item != null) {
            text = item.title;
            if (text == null || text.length() == 0) {
                String url = item.uri;
                if (url != null && url.length() > 0)
                    text = item.uri;
                else
                    text = "";
            } else {
                String artist = item.artist;
                String album = item.album;
                String year = item.year;

                boolean haveArtist = artist != null && artist.length() > 0;
                boolean haveAlbum = album != null && album.length() > 0;
                boolean haveYear = year != null && year.length() > 0;
                if (haveArtist || haveAlbum || haveYear) {
                    text += " (";
                    if (haveArtist) {
                        text += artist;
                        if (haveAlbum)
                            text += ", " + album;
                        if (haveYear)
                            text += ", " + year;
                    } else if (haveAlbum) {
                        text += album;
                        if (haveYear)
                            text += ", " + year;
                    } else if (haveYear) {
                        text += year;
                    }
                    text += ")";
                }

                // Only titled items get the uri suffix, because untitled ones already show the uri
                // as their text.
                if (item.isUrl()) {
                    if (text.length() > 0) text += " ";
                    text += item.uri;
                }
            }
        }

        return getString(R.string.listening_to, text);
    }

    /**
     * Reconciles AudioCacheService records with the playlist off the main thread: it clears the
     * cached flag where caching is off or the file is gone, starts queued downloads when
     * auto-download is on, and sets the current item's status from the player. It returns whether
     * any record changed, and onPostExecute then redraws the list. cacheConnection starts a new
     * one on each connection and onStop cancels it.
     */
    final class CacheSyncTask extends AsyncTask {
        /**
         * Must be set before execute, since doInBackground dereferences it straight away.
         */
        Audio258200 activity;

        @Override
        protected final Object doInBackground(Object[] params) {
            boolean anyChanges = false;

            // With no playlist or no bound cache service nothing is touched and the result is
            // false.
            if (activity.playlist != null && activity.cacheService != null) {
                // Both policy flags are read once per run, so a setting changed mid-scan takes
                // effect on the next run.
                final boolean cacheEnabled = CachePolicy.isCachingEnabled();
                final boolean downloadEnabled = CachePolicy.isAutoDownloadEnabled();

                if (activity.audioService != null) {
                    // When the service holds another list, currentAudioItem is AudioItem.empty()
                    // and sameList is false, so the status updates at the end of the loop are
                    // skipped for every row.
                    final boolean sameList = activity.playlist.isSameList(activity.audioService.getPlaylist());
                    final AudioItem currentAudioItem = sameList ?
                            activity.audioService.getCurrentItem() : AudioItem.empty();

                    int count = activity.playlist.size();
                    for (int i = 0; i < count; i++) {
                        // Checked per item so cancel(true) from onStop ends the scan between
                        // items; a cancelled task gets onCancelled from AsyncTask instead of
                        // onPostExecute.
                        if (isCancelled())
                            break;
                        AudioItem item = activity.playlist.getItem(i);
                        if (item == null)
                            continue;

                        final String url = item.uri;
                        final boolean isSameItem = item.isSameAs(currentAudioItem);

                        if (activity.cacheService.contains(url)) {
                            final CacheItem cacheItem = activity.cacheService.getItem(url);
                            boolean hasFile = cacheItem.cached;
                            // Only records flagged as cached are checked against the setting and
                            // the file on disk.
                            if (hasFile) {
                                // Check if the appropriate setting is enabled,
                                // and if it is, check if the file exists.
                                //
                                if (!cacheEnabled || !activity.isCachedFile(url))
                                {
                                    // The file doesn't exist, or caching isn't enabled,
                                    // so it can't be cached.
                                    //
                                    activity.cacheService.setCached(url, false);
                                    anyChanges = true;
                                }
                            }

                            CacheItem.CacheState status = cacheItem.state;
                            // Queued downloads start only with auto-download on and only for
                            // downloadable, non-live items; the third argument is false as in the
                            // menu's download-without-play entry.
                            if (downloadEnabled && status == CacheItem.CacheState.QUEUED) {
                                if (item.isDownloadable() && !item.type.isLiveStream()) {
                                    activity.cacheService.startDownload(item.uri, false, false);
                                }
                            } else if (status == CacheItem.CacheState.PLAYING || status == CacheItem.CacheState.STREAMING) {
                                if (!sameList || !isSameItem) {
                                    activity.cacheService.setStatus(url, CacheItem.CacheState.STOPPED);
                                    anyChanges = true;
                                }
                            }
                        }

                        // The current item's status is then set from the player, even when the
                        // cache has no record for its url yet; a stopped player leaves the status
                        // as it was.
                        if (sameList && isSameItem) {
                            if (activity.audioService.isPlaying()) {
                                if (activity.audioService.isStreaming()) {
                                    activity.cacheService.setStatus(url, CacheItem.CacheState.STREAMING);
                                    anyChanges = true;
                                } else {
                                    activity.cacheService.setStatus(url, CacheItem.CacheState.PLAYING);
                                    anyChanges = true;
                                }
                            } else if (activity.audioService.isPaused()) {
                                activity.cacheService.setStatus(url, CacheItem.CacheState.PAUSED);
                                anyChanges = true;
                            }
                        }
                    }
                } else /* audioService == null */ {
                    // Without a player only the cached flags are checked; statuses and downloads
                    // are left alone.
                    int count = activity.playlist.size();
                    for (int i = 0; i < count; i++) {
                        if (isCancelled())
                            break;
                        AudioItem item = activity.playlist.getItem(i);
                        if (item == null)
                            continue;

                        final String url = item.uri;
                        if (activity.cacheService.contains(url)) {
                            final CacheItem cacheItem = activity.cacheService.getItem(url);
                            boolean hasFile = cacheItem.cached;
                            if (hasFile) {
                                // Check if the appropriate setting is enabled,
                                // and if it is, check if the file exists.
                                //
                                if (!cacheEnabled || !activity.isCachedFile(url))
                                {
                                    // The file doesn't exist, or caching isn't enabled,
                                    // so it can't be cached.
                                    //
                                    activity.cacheService.setCached(url, false);
                                    anyChanges = true;
                                }
                            }
                        }
                    }
                }
            }

            // Boxed because the raw AsyncTask carries Object results; onPostExecute casts it back.
            return new Boolean(anyChanges);
        }

        @Override
        protected final void onPostExecute(Object result) {
            Boolean updated = (Boolean)result;
            // doInBackground always returns a non-null Boolean, so the unboxing here cannot meet
            // null.
            if (!isCancelled() && updated) {
                if (activity.recyclerView != null) {
                    RecyclerView.Adapter songList = activity.recyclerView.getAdapter();
                    if (songList != null) {
                        songList.notifyDataSetChanged();
                    }
                }
            }
        }

        @Override
        protected final void onCancelled() {
        }
    }

    /**
     * Held so onStop can unregister what onStart registered; null means no receiver is registered.
     */
    private SetRingtoneReceiver ringtoneReceiver;

    /**
     * Handles the playlist manager's results. LOADED and EXPANDED both take the manager's static
     * current playlist, put the stored shuffle and repeat modes on it and hand it to the player;
     * LOADED also saves it, refreshes the seek bar and resumes the blink. NOT_LOADED falls back to
     * expanding from the resource arrays, and an ERROR with status ERROR_EXPANDING stops the
     * refresh indicator.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev540217.app737912.Audio258200.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // True when the service is bound and holds either no list or one that isSameList
                // with the current field; false with no service or with another list. It is
                // computed before playlist is replaced, so it compares against the old list.
                boolean wasPlaying = !(audioService == null
                        || audioService.getPlaylist() != null
                        && !audioService.getPlaylist().isSameList(playlist));

                // Modes are read from preferences before the swap so the stored choices override
                // whatever the manager's list carries.
                RepeatMode repeatMode = getRepeatMode();
                ShuffleMode shuffleMode = getShuffleMode();

                // A null result leaves the current playlist and UI unchanged.
                Playlist pl = Audio258200_PlaylistManager.getCurrentPlaylist();
                if (pl != null) {
                    playlist = pl;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    // applyPlaylist runs before refreshList so the service's current index carries
                    // over before the rows are drawn.
                    applyPlaylist(playlist);
                    refreshList();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());
                    // savePlaylist installs this same object as the manager's current list and
                    // sends SAVE.
                    savePlaylist();

                    // The list is handed to the player only when the service held this screen's
                    // list or none, with startPosition reset to 0.
                    if (wasPlaying) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }

                    setupSeekBar();

                    // setupSeekBar does not start the blink, so a player already paused on this
                    // list needs it restarted here.
                    if (audioService != null && isPlayingCurrentPlaylist() &&
                            audioService.getState() == AudioService.PlayerState.Paused) {
                        startTimeBlink();
                    }
                }
            } else if ("com.mivorio.dev540217.app737912.Audio258200.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // Nothing saved could be loaded, so the list is rebuilt from the resource arrays
                // through the manager's EXPAND action.
                expandPlaylist();
            } else if ("com.mivorio.dev540217.app737912.Audio258200.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                boolean wasPlaying = !(audioService == null
                        || audioService.getPlaylist() != null
                        && !audioService.getPlaylist().isSameList(playlist));

                RepeatMode repeatMode = getRepeatMode();
                ShuffleMode shuffleMode = getShuffleMode();

                Playlist pl = Audio258200_PlaylistManager.getCurrentPlaylist();
                if (pl != null) {
                    playlist = pl;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    applyPlaylist(playlist);
                    refreshList();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());

                    if (wasPlaying) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }
                }
                // The refresh indicator stops whether or not a playlist came back.
                hideRefreshItem();
            } else if (!"com.mivorio.dev540217.app737912.Audio258200.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
                    && "com.mivorio.dev540217.app737912.Audio258200.PlaylistManager.broadcast.ERROR".equals(action)) {
                String statusStr = intent.getStringExtra("com.mivorio.dev540217.app737912.PlaylistManager.extra.STATUS");
                if (statusStr != null) {
                    // valueOf throws for a status name outside PlaylistStatus.
                    PlaylistStatus status = PlaylistStatus.valueOf(statusStr);
                    switch (status) {
                    case ERROR_EXPANDING:
                        hideRefreshItem();
                        break;
                    default:
                        break;
                    }
                }
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * Visibility the next blink tick applies; it flips each tick so the time label alternates
     * between shown and hidden.
     */
    private boolean blinkVisible = false;

    // Blinks the current time while playback is paused.
    private BlinkController blinker = new BlinkController(new Runnable() {
        @Override
        public void run() {
            // Ticks before the time view has been looked up do nothing and leave blinkVisible
            // unflipped.
            if (currentTimeView != null) {
                if (blinkVisible) {
                    currentTimeView.setVisibility(View.VISIBLE);
                } else {
                    currentTimeView.setVisibility(View.INVISIBLE);
                }
                blinkVisible = !blinkVisible;
            }
        }
    });

    /**
     * Copies the player position into the seek bar and current-time label, then reposts itself on
     * the seek bar every second while the service reports playing, so the loop ends by itself at
     * pause or stop. A position of -1 goes to setProgress, which clamps it to the bar's minimum,
     * and the label shows 0:00.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            if (audioService != null) {
                // onStop nulls seekBar, which also ends the loop at its next tick.
                if (seekBar != null) {
                    int pos = audioService.getCurrentPosition();
                    if (pos != -1) {
                        seekBar.setProgress(pos);
                        setCurrentTimeText(TimeFormatter.format(pos));
                    } else {
                        seekBar.setProgress(pos);
                        setCurrentTimeText("0:00");
                    }

                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000L);
                    }
                }
            }
        }
    };

    /**
     * The list this screen shows and edits. onServiceConnected swaps in the service's own object
     * when isSameList matches, and the manager's broadcasts swap in the loaded or expanded list.
     */
    private Playlist playlist;
    /**
     * Set from the binder on connection and cleared only in onDestroy; code reaches it after a
     * null check or through isPlayingCurrentPlaylist, which makes one.
     */
    private AudioService audioService;
    /**
     * True between onServiceConnected and onServiceDisconnected or onStop; together with
     * serviceStartRequested it keeps onStart from binding twice.
     */
    private boolean serviceBound;

    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;

    private CacheLoader pendingLoader;
    /**
     * The bound cache service, or null until it connects; the context menu falls back to
     * startService intents for downloads and deletes when it is null.
     */
    private AudioCacheService cacheService;

    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView trackTitleView;

    /**
     * onStop nulls it and setupSeekBar or resetSeekBar look it up again.
     */
    private SeekBar seekBar;

    private PlaylistManagerReceiver playlistReceiver;
    private AudioServiceReceiver audioServiceReceiver;
    /**
     * Whether the track arrays describe a list that goes through the playlist manager; saved
     * across recreation, it gates the save in onStop and the reload in onRestart.
     */
    private boolean playlistExpandable;
    /**
     * Set when showRefreshItem runs before the options menu exists, so onCreateOptionsMenu expands
     * the refresh item later; saved across recreation.
     */
    private boolean startProgressWhenReady;

    /**
     * The refresh entry, kept only when needRefreshAction is true; otherwise null and the entry is
     * removed from the menu.
     */
    private MenuItem refreshMenuItem;

    private static MivorioActivity.ParentNavigationHelper parentChecker = new MivorioActivity.ParentNavigationHelper();

    /**
     * Passed to AppInfo.getAppName when building the share fallback text; nothing here changes it
     * from -1.
     */
    int appNameResId = -1;
    /**
     * Refreshed from PodcastPreferences on each onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;

    /**
     * These flags gate which context menu entries are added and which selections act; with these
     * initial values, only sharing is offered among the sound and share entries.
     */
    private boolean ringtoneSupported = false;
    private boolean notificationSupported = false;
    private boolean alarmSupported = false;
    private boolean shareSupported = true;
    private boolean showShareAction = true;

    /**
     * True from onRetainCustomNonConfigurationInstance until the next onPause.
     */
    private boolean retainingInstance;
    /**
     * A request to play the first track once the service and list are ready; onCreate clears it,
     * and refreshList and onServiceConnected consume it.
     */
    private boolean pendingPlayback;
    /**
     * Whether the options menu keeps the refresh entry; saved across recreation.
     */
    private boolean needRefreshAction;
    /**
     * Passed as the LOAD age limit from onCreate and onRestart; an open or pending track-info
     * dialog makes onCreate pass 0 instead.
     */
    private static final long listRefreshMaxAge = 86400000L; // 24 hours in milliseconds

    /**
     * One Toast reused by showToast, so rapid mode changes update a single message instead of
     * queueing several.
     */
    private Toast toast = null;

    /**
     * Null or empty text shows nothing.
     */
    private void showToast(String text) {
        if (text != null && text.length() > 0) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }

            if (toast != null) {
                toast.setText(text);
                toast.show();
            }
        }
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio258200_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    /**
     * Sets up the controls and list, restores track-info and title state, then picks where the
     * tracks come from: an expandable list is loaded through the playlist manager; a list the
     * manager is already loading or expanding is left to its broadcasts; otherwise the list is
     * built right away from the resource arrays. Services bind later, in onStart.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setToolbarTitle(R.string.Audio258200_activity_title);

        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.music_controls);
            // With NO_ID the inflated layout root keeps its own id instead of taking one from the
            // stub, so later music_controls lookups find the layout's id.
            stub.setInflatedId(View.NO_ID);
            View controls = stub.inflate();
            if (controls == null) {
                stub.setVisibility(View.GONE);
            }
        }

        // Buttons are kept in fields so updatePlayPauseButtons can toggle them; it looks them up
        // itself while they are still null.
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            playButton.setOnClickListener(this);
        }

        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }

        ImageButton button = (ImageButton) findViewById(R.id.prev);
        if (button != null) {
            button.setOnClickListener(this);
        }

        button = (ImageButton) findViewById(R.id.next);
        if (button != null) {
            button.setOnClickListener(this);
        }

        button = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (button != null) {
            button.setOnClickListener(this);
        }

        button = (ImageButton) findViewById(R.id.indicator_repeat);
        if (button != null) {
            button.setOnClickListener(this);
        }

        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        // The RecyclerView's own size doesn't depend on its content, so adapter updates skip a
        // full re-measure.
        recyclerView.setHasFixedSize(true);

        // use a linear layout manager
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        boolean gettingTrackInfo = false;
        // Restores the track-info dialog state written by onSaveInstanceState; gettingTrackInfo
        // records that a fetch was pending or the dialog was open.
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            pendingTrackItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            gettingTrackInfo = pendingTrackItem != null || showingTrackInfo;

            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

            statusText = savedInstanceState.getString("StatusText");
            // Replays the saved title into the view before any broadcast arrives.
            if (statusText != null) {
                setTrackTitle(statusText);
            }

            startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }
        pendingPlayback = false;

        boolean needTracks = true;
        // isExpandable reports whether the playlist can be expanded. Only expandable
        // playlists go through the manager and show a refresh action.
        if (!Audio258200_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(this,
                    R.array.Audio258200_track_types,
                    R.array.Audio258200_track_files);

            if (playlistExpandable) {
                long maxAge = listRefreshMaxAge;
                // An open or pending track-info dialog makes the load request pass 0 as the age
                // limit.
                if (showingTrackInfo || gettingTrackInfo)
                    maxAge = 0;
                needRefreshAction = true;
                refreshPlaylist(maxAge);
                needTracks = false;
            }
        } else {
            // The expandable flag is recomputed only on a fresh start; after recreation the saved
            // value stands.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this,
                        R.array.Audio258200_track_types,
                        R.array.Audio258200_track_files);
                needRefreshAction = playlistExpandable;
            }

            // The refresh indicator shows only during expansion, not during a plain load.
            if (Audio258200_PlaylistManager.isExpanding(this)) {
                showRefreshItem();
            }
            needTracks = false;
        }

        // Non-expandable lists are built here from the four resource arrays with the stored
        // shuffle and repeat modes and shown at once.
        if (needTracks) {
            PlaylistBuilder builder = new PlaylistBuilder(this);
            builder.path = "Audio258200/playlist_737912_540217_258200";
            PlaylistBuilder tracksBuilder = builder.addTracks(this,
                    R.array.Audio258200_track_files,
                    R.array.Audio258200_track_titles,
                    R.array.Audio258200_track_descriptions,
                    R.array.Audio258200_track_types);
            tracksBuilder.sourceMode = PlaylistSourceMode.AUTOMATIC;
            tracksBuilder.shuffleMode = getShuffleMode();
            tracksBuilder.repeatMode = getRepeatMode();
            tracksBuilder.ownerClassName = getClass().getName();
            playlist = tracksBuilder.build();

            refreshList();
        }

        // Hardware volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdManager.loadAds(this, (LinearLayout)findViewById(R.id.contentAdLayout));

        WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();
        if (display != null) {
            lastRotation = display.getRotation();
        }

        // -1 asks applyToolbarColor to take the accent from the toolbar theme.
        applyToolbarColor(-1);
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    private int pendingRequestCode = -1;
    private int pendingTrackIndex = -1;

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    /**
     * An rgb of -1 leaves the controls background unchanged; textColor becomes the new accent,
     * where -1 again means the theme's color.
     */
    @Override
    protected void onToolbarSwatchReady(int rgb, int textColor) {

        if (rgb != -1) {
            toolbarColor = rgb;
            LinearLayout controls = (LinearLayout)findViewById(R.id.music_controls);
            if (controls != null) {
                controls.setBackgroundColor(toolbarColor);
            }
        }

        applyToolbarColor(textColor);
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isParentReachable() {
        return parentChecker.isReachable(this, "material");
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    private int lastRotation = -1;

    //========== Services, Broadcasts, and Receivers ===================================

    private boolean serviceStartRequested;

    //connect to the service
    private ServiceConnection playerConnection = new ServiceConnection(){

        // Takes the service from the binder, syncs the seek bar, then reconciles lists: an empty
        // service list gets this one without autoplay; a list that isSameList with ours replaces
        // our object with the service's, so both share one instance and the adapter rebinds; any
        // other list keeps playing untouched. A pending playback request then starts track 0.
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            // The binder is cast to ServiceBinder, so this connection only works with a service
            // that returns that binder type.
            audioService = (AudioService) ((ServiceBinder)service).serviceRef.get();

            serviceBound = true;

            setupSeekBar();
            // Restores the blink for a player that was paused before the screen came back.
            if (audioService.getState() == AudioService.PlayerState.Paused) startTimeBlink();

            if (playlist != null && audioService != null) {
                Playlist pl = audioService.getPlaylist();
                if (pl == null || pl.size() == 0) {
                    audioService.setPlaylist(playlist);
                    audioService.startPosition = 0;
                    audioService.setAutoPlay(false);
                }
                else if (playlist.isSameList(pl)) {
                    playlist = pl;
                    audioService.startPosition = 0;
                    audioService.setAutoPlay(false);

                    PlaylistAdapter songList = (PlaylistAdapter)recyclerView.getAdapter();
                    if (songList != null)
                        songList.setPlaylist(playlist);
                }

                if (pendingPlayback) {
                    playTrackAt(0);
                    pendingPlayback = false;
                }
            }

            updateShuffleIndicator(getShuffleMode());
            updateRepeatIndicator(getRepeatMode());
        }

        // Only the flag is cleared; audioService keeps its reference.
        @Override
        public void onServiceDisconnected(ComponentName name) {
            serviceBound = false;
        }
    };

    /**
     * Holds bindService's return from onStart and is set again on connection; onStop unbinds only
     * when it is true.
     */
    private boolean cacheBound = false;

    //connect to the service
    private ServiceConnection cacheConnection = new ServiceConnection(){

        // Calls queueSave with the cache file name, then starts a fresh CacheSyncTask, replacing
        // any task reference held from an earlier connection.
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            cacheService = (AudioCacheService) ((ServiceBinder)service).serviceRef.get();
            cacheBound = true;

            cacheService.queueSave("Audio258200_cache.dat");
            cacheSyncTask = new CacheSyncTask();
            cacheSyncTask.activity = Audio258200.this;
            cacheSyncTask.execute();
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            cacheBound = false;
            pendingLoader = null;
        }
    };

    /**
     * Pushes the mode to the service and this list, updates the indicator and stores it under
     * REPEAT_MODE, the key getRepeatMode reads first; commit writes synchronously on the calling
     * thread.
     */
    private void setRepeatMode(RepeatMode mode, String toastText) {
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }
        if (playlist != null) {
            playlist.repeatMode = mode;
        }

        updateRepeatIndicator(mode);
        SharedPreferences prefs = getSharedPreferences("com.mivorio.dev540217.app737912.AudioActivity", MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }

        if (toastText != null && toastText.length() > 0) {
            showToast(toastText);
        }
    }

    /**
     * Sets the mode on this list and on the service's list. Turning shuffle on reshuffles this
     * list, and reshuffles the service's list only when this list is null or hasSameOrder reports
     * a different order from it.
     */
    private void setShuffleMode(ShuffleMode mode, String toastText) {
        if (playlist != null) {
            playlist.shuffleMode = mode;
            if (mode == ShuffleMode.SHUFFLE)
                playlist.shuffle();
        }
        Playlist pl = audioService != null ? audioService.getPlaylist() : null;
        if (pl != null) {
            pl.shuffleMode = mode;
            if (mode == ShuffleMode.SHUFFLE && (playlist == null || !pl.hasSameOrder(playlist))) {
                pl.shuffle();
            }
        }

        updateShuffleIndicator(mode);
        SharedPreferences prefs = getSharedPreferences("com.mivorio.dev540217.app737912.AudioActivity", MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                // PLAYLIST_MODE is the key getShuffleMode reads.
                editor.putString("PLAYLIST_MODE", mode.name());
                editor.commit();
            }
        }

        if (toastText != null && toastText.length() > 0) {
            showToast(toastText);
        }
    }

    /**
     * Preferences win, defaulting to OFF when nothing is stored; since that lookup always yields a
     * mode, the playlist and service fallbacks run only if getSharedPreferences returns null. A
     * stored name that is not a RepeatMode makes valueOf throw.
     */
    private RepeatMode getRepeatMode() {
        RepeatMode mode = null;
        SharedPreferences prefs = getSharedPreferences("com.mivorio.dev540217.app737912.AudioActivity", MODE_PRIVATE);
        if (prefs != null) {
            mode = RepeatMode.valueOf(prefs.getString("REPEAT_MODE", RepeatMode.OFF.name()));
        }
        if (mode == null) {
            if (playlist != null)
                mode = playlist.repeatMode;
            else if (audioService != null)
                mode = audioService.getRepeatMode();
            else
                mode = RepeatMode.OFF;
        }

        return mode;
    }

    /**
     * Same order as getRepeatMode: the stored PLAYLIST_MODE, defaulting to SEQUENTIAL, then the
     * playlist, the service and SEQUENTIAL only if preferences are null.
     */
    private ShuffleMode getShuffleMode() {
        ShuffleMode mode = null;
        SharedPreferences prefs = getSharedPreferences("com.mivorio.dev540217.app737912.AudioActivity", MODE_PRIVATE);
        if (prefs != null) {
            mode = ShuffleMode.valueOf(prefs.getString("PLAYLIST_MODE", ShuffleMode.SEQUENTIAL.name()));
        }

        if (mode == null) {
            if (playlist != null)
                mode = playlist.shuffleMode;
            else if (audioService != null)
                mode = audioService.getShuffleMode();
            else
                mode = ShuffleMode.SEQUENTIAL;
        }

        return mode;
    }

    /**
     * Gate for all player-driven UI updates: the service must exist and hold a list that
     * isSameList with ours; it says nothing about whether audio is actually playing.
     */
    private boolean isPlayingCurrentPlaylist() {
        return audioService != null && playlist != null && playlist.isSameList(audioService.getPlaylist());
    }

    /**
     * Asks the manager service to LOAD the saved JSON list with the given age limit; the outcome
     * comes back as one of the broadcasts PlaylistManagerReceiver handles.
     */
    private void refreshPlaylist(long maxAgeMS) {
        Intent intent = new Intent("com.mivorio.dev540217.app737912.Audio258200.PlaylistManager.action.LOAD", null,
                this, Audio258200_PlaylistManager.class);

        intent.putExtra("com.mivorio.dev540217.app737912.PlaylistManager.extra.FILENAME", "Audio258200_playlist.json");
        intent.putExtra("com.mivorio.dev540217.app737912.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMS);

        startService(intent);
    }

    /**
     * This list is installed as the manager's current playlist before the SAVE intent, which
     * carries only the file name.
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.mivorio.dev540217.app737912.Audio258200.PlaylistManager.action.SAVE", null,
                this, Audio258200_PlaylistManager.class);

        intent.putExtra("com.mivorio.dev540217.app737912.PlaylistManager.extra.FILENAME", "Audio258200_playlist.json");

        Audio258200_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    /**
     * Installs a playlist with no tracks but this screen's path, modes and owner as the manager's
     * current list, then sends EXPAND with the four resource array ids and SAVE_AFTER_EXPANDING
     * set; the filled list returns through PLAYLIST_EXPANDED. The refresh indicator shows until
     * that broadcast or an error arrives.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.mivorio.dev540217.app737912.Audio258200.PlaylistManager.action.EXPAND", null,
                getApplicationContext(), Audio258200_PlaylistManager.class);

        PlaylistBuilder builder = new PlaylistBuilder(this);
        builder.path = "Audio258200/playlist_737912_540217_258200";
        builder.sourceMode = PlaylistSourceMode.AUTOMATIC;
        builder.shuffleMode = getShuffleMode();
        builder.repeatMode = getRepeatMode();
        builder.ownerClassName = getClass().getName();

        Audio258200_PlaylistManager.setCurrentPlaylist(builder.build());

        intent.putExtra("com.mivorio.dev540217.app737912.PlaylistManager.extra.FILES_RES_ID",
                R.array.Audio258200_track_files);
        intent.putExtra("com.mivorio.dev540217.app737912.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Audio258200_track_titles);
        intent.putExtra("com.mivorio.dev540217.app737912.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Audio258200_track_descriptions);
        intent.putExtra("com.mivorio.dev540217.app737912.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Audio258200_track_types);
        intent.putExtra("com.mivorio.dev540217.app737912.PlaylistManager.extra.FILENAME", "Audio258200_playlist.json");
        intent.putExtra("com.mivorio.dev540217.app737912.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

        startService(intent);

        showRefreshItem();
    }

    /**
     * Below API 23 writing system settings needs no runtime grant, so it reports true.
     */
    private boolean canWriteSettings() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return Settings.System.canWrite(this);
        }

        return true;
    }

    /**
     * Counts the device as a phone unless it reports PHONE_TYPE_NONE; a missing TelephonyManager
     * also counts as a phone.
     */
    private boolean isPhoneDevice() {
        TelephonyManager telephonyManager = (TelephonyManager)getSystemService(TELEPHONY_SERVICE);
        return telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * Both buttons go to the same listener, which tells them apart by its which argument;
     * dismissing with back goes to cancelListener instead.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener clickListener,
                                   DialogInterface.OnCancelListener cancelListener) {
        new android.support.v7.app.AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, clickListener).setNegativeButton(android.R.string.cancel, clickListener).setOnCancelListener(cancelListener).create().show();
    }

    /**
     * requestCode picks the sound kind: 1 is ringtone, 2 is notification and 3 is alarm. These
     * match the context menu groups and the cases in onRequestPermissionsResult. trackIndex is the
     * track position from the context menu, and setAsSound receives it as fileIndex.
     */
    private void requestFilePermissionAndSet(int requestCode, int trackIndex) {
        // Stored so the dialog callbacks and onRequestPermissionsResult can finish the request
        // after the user answers.
        pendingRequestCode = requestCode;
        pendingTrackIndex = trackIndex;
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED) {
            // Should we show an explanation?
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {

                showConfirmDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        //Prompt the user once explanation has been shown
                                        ActivityCompat.requestPermissions(Audio258200.this,
                                                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                pendingRequestCode);
                                        break;
                                    case DialogInterface.BUTTON_NEGATIVE:
                                    default:
                                        pendingRequestCode = -1;
                                        pendingTrackIndex = -1;
                                        break;
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                pendingRequestCode = -1;
                                pendingTrackIndex = -1;
                            }
                        });
            } else {
                // No explanation needed, we can request the permission.
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        requestCode);
            }
        } else {
            // Permission already held: set the sound right away, then clear the pending request.
            switch (requestCode) {
                case 1:
                    setAsSound(trackIndex, RingtoneManager.TYPE_RINGTONE);
                    break;
                case 2:
                    setAsSound(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case 3:
                    setAsSound(trackIndex, RingtoneManager.TYPE_ALARM);
                    break;
                default:
                    break;
            }
            pendingRequestCode = -1;
            pendingTrackIndex = -1;
        }
    }

    /**
     * Explains the need, then opens the system's write-settings screen for this package with
     * request code 50; onActivityResult rechecks and continues into the storage-permission step
     * with the stored code and track. Negative or back clears the pending request.
     */
    private void requestSettingsPermission(int requestCode, int trackIndex) {
        pendingRequestCode = requestCode;
        pendingTrackIndex = trackIndex;
        showConfirmDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                intent.setData(Uri.parse("package:com.mivorio.dev540217.app737912"));
                                startActivityForResult(intent, 50);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                pendingRequestCode = -1;
                                pendingTrackIndex = -1;
                                break;
                        }
                    }
                },
                new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingRequestCode = -1;
                        pendingTrackIndex = -1;
                    }
                });
    }

    /**
     * Hands pl to the audio service while keeping playback where it is. Callers pass the playlist
     * field itself, so pl and playlist are the same object at both call sites. If the service
     * already holds a playlist that neither is our very list nor has pl's id, the method
     * returns early. In that case the service keeps its own playlist untouched.
     */
    private void applyPlaylist(Playlist pl) {
        if (audioService != null && pl != null) {
            Playlist currentPlaylist = audioService.getPlaylist();
            if (currentPlaylist != null) {
                Playlist.sync();
                if (!currentPlaylist.matches(playlist)) {
                    if (currentPlaylist.isSameList(pl)) {
                        // The service list's index is kept only if the item there is the one
                        // playing; otherwise the playing item is looked up in pl, first as an item
                        // and then by uri. Example: service index 4 while the playing item now
                        // sits at 2 in pl gives oldIndex 2.
                        int oldIndex = currentPlaylist.getCurrentIndex();
                        if (oldIndex == -1 || !AudioItem.areSame(currentPlaylist.getItem(oldIndex), audioService.getCurrentItem())) {
                            AudioItem item = audioService.getCurrentItem();
                            if (item != null) {
                                oldIndex = pl.indexOf(item);
                                if (oldIndex == -1)
                                    oldIndex = pl.indexOfUri(item.uri);
                            } else
                                oldIndex = -1;
                        }
                        // -1 or an out-of-range index leaves pl's own current index as it was.
                        if (pl.isValidIndex(oldIndex)) {
                            pl.setCurrentIndex(oldIndex);
                        }
                    } else {
                        return;
                    }
                }

                // Copies the player state onto the list, which saveListPosition later stores.
                pl.playerState = audioService.getState();
            }
            audioService.setPlaylist(pl);
            audioService.startPosition = 0;
        }
    }

    /**
     * Checks external storage, the index, that the track is not a live stream and that ringtones
     * go only to phones, showing a toast on each failure; otherwise SetRingtoneService receives
     * the item, the playlist folder and the RingtoneManager type.
     */
    private void setAsSound(final int fileIndex, final int type) {
        if(!Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(type)),
                    Toast.LENGTH_LONG).show();
        } else if (playlist != null) {
            AudioItem item = playlist.isValidIndex(fileIndex) ? playlist.getItem(fileIndex) : null;
            if (item != null) {
                if (item.type.isLiveStream()) {
                    Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getSoundTypeName(type)),
                            Toast.LENGTH_LONG).show();
                } else if (!isPhoneDevice() && type == RingtoneManager.TYPE_RINGTONE) {
                    Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi,
                            Toast.LENGTH_LONG).show();
                } else {
                    Intent intent = new Intent(this, SetRingtoneService.class);
                    intent.putExtra("com.mivorio.dev540217.app737912.SetRingtoneService.AUDIO_ITEM", item);
                    intent.putExtra("com.mivorio.dev540217.app737912.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                    intent.putExtra("com.mivorio.dev540217.app737912.SetRingtoneService.RINGTONE_TYPE", type);

                    startService(intent);
                }
            } else {
                Toast.makeText(this, R.string.error_could_not_get_selected_item,
                        Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this, R.string.error_no_playlist,
                    Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Only the three RingtoneManager types that setAsSound is called with are accepted; any other
     * value throws.
     */
    private String getSoundTypeName(int type) {
        String result;
        switch (type) {
            case RingtoneManager.TYPE_RINGTONE:
                result = getString(R.string.ringtone);
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                result = getString(R.string.notification_sound);
                break;
            case RingtoneManager.TYPE_ALARM:
                result = getString(R.string.alarm_sound);
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + type);
        }
        return result;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch (requestCode) {
            // Code 50 is the write-settings screen. With the grant now held and both pending
            // values set, the flow continues to the storage permission; without the grant the
            // request is dropped.
            case 50:
                if (canWriteSettings()) {
                    if (pendingRequestCode != -1 && pendingTrackIndex != -1)
                        requestFilePermissionAndSet(pendingRequestCode, pendingTrackIndex);
                } else {
                    pendingRequestCode = -1;
                    pendingTrackIndex = -1;
                }
                break;
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        // The request codes are the same 1, 2 and 3 used by requestFilePermissionAndSet.
        // pendingTrackIndex holds the track position chosen in the menu.
        switch (requestCode) {
            case 1:
            {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            }

            case 2:
            {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            }

            case 3:
            {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            }
            default: {
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
            }
        }
        // Cleared for every result, including codes passed to the superclass.
        pendingRequestCode = -1;
        pendingTrackIndex = -1;
    }

    @Override
    protected void onStart() {
        // Binds the player with a START intent and the cache service, registers the three
        // receivers and refreshes the seek bar. The flags and null receiver fields keep repeated
        // calls without an onStop from binding or registering twice.
        super.onStart();

        playerType = PodcastPreferences.getPlayerType(this);

        if (!serviceBound && !serviceStartRequested) {
            serviceStartRequested = true;
            Intent intent = new Intent("com.mivorio.dev540217.app737912.audio.action.START", null, this,
                    AudioService.class);
            intent.putExtra("com.mivorio.dev540217.app737912.extra.PLAYER_TYPE", 0);
            // Only bindService is used here; with BIND_AUTO_CREATE the service is created for the
            // binding.
            bindService(intent, playerConnection, BIND_AUTO_CREATE);
        }
        if (!cacheBound) {
            // bindService's return marks cacheBound straight away, so a failed bind leaves it
            // false and onStop won't unbind.
            cacheBound = bindService(new Intent(this, AudioCacheService.class), cacheConnection, BIND_AUTO_CREATE);
        }

        if (audioServiceReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev540217.app737912.broadcast.STATE_CHANGED");
            filter.addAction("com.mivorio.dev540217.app737912.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.mivorio.dev540217.app737912.broadcast.POSITION_CHANGED");
            filter.addAction("com.mivorio.dev540217.app737912.broadcast.TRACK_CHANGED");
            filter.addAction("com.mivorio.dev540217.app737912.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null)
                registerReceiver(audioServiceReceiver, filter);
        }
        if (ringtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev540217.app737912.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.mivorio.dev540217.app737912.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                registerReceiver(ringtoneReceiver, filter);
            }
        }
        if (playlistReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev540217.app737912.Audio258200.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.mivorio.dev540217.app737912.Audio258200.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.mivorio.dev540217.app737912.Audio258200.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.mivorio.dev540217.app737912.Audio258200.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.mivorio.dev540217.app737912.Audio258200.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                registerReceiver(playlistReceiver, filter);
            }
        }

        // With no service yet this only disables the bar; onServiceConnected calls it again.
        setupSeekBar();
    }

    @Override
    protected void onPause() {
        super.onPause();

        // Stores scroll position, player state and current track each time the screen leaves the
        // foreground.
        saveListPosition();

        retainingInstance = false;
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // Saves the track-info dialog fields, the pending fetch item and the refresh flags that
        // onCreate reads back; the scroll offset is taken from the live dialog only while it is
        // showing.
        super.onSaveInstanceState(outState);
        if (pendingTrackItem != null) {
            outState.putParcelable("GettingTrackInfo", pendingTrackItem);
        }
        outState.putString("LastBad7Html", lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if (showingTrackInfo && trackInfoView != null) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                outState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        outState.putString("TrackInfoTitle", trackInfoTitle);
        outState.putString("TrackInfoAlbum", trackInfoAlbum);
        outState.putString("TrackInfoArtist", trackInfoArtist);
        outState.putString("TrackInfoYear", trackInfoYear);
        outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outState.putString("TrackInfoDescription", trackInfoDescription);
        outState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    private void saveListPosition() {
        // Stores the first fully visible row, or 0 when none is, under listIndex in this
        // activity's preferences, which refreshList scrolls back to; with a playlist, its player
        // state name and current index are stored too.
        if (layoutManager != null) {
            int i = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (i == RecyclerView.NO_POSITION) i = 0;
            final SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", i);
                    if (playlist != null) {
                        editor.putString("playerState", playlist.playerState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    @Override
    protected void onRestart() {
        super.onRestart();

        // Only expandable lists re-sync: a status of EXPANDED runs the expansion again and SAVED
        // reloads with the 24-hour limit; other statuses leave the list as it is.
        if (playlistExpandable) {
            AdManager.onRestart();
            PlaylistStatus playlistStatus = Audio258200_PlaylistManager.readStatus(this);
            if (playlistStatus == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (playlistStatus == PlaylistStatus.SAVED) {
                refreshPlaylist(listRefreshMaxAge);
            }
        }
    }

    @Override
    protected void onStop() {
        super.onStop();

        // Saves unless the manager is already saving or expanding, then cancels the cache sync,
        // unbinds both services, removes all three receivers and drops view references.
        if (playlistExpandable && !Audio258200_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }

        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        // serviceStartRequested is checked too, because a bind that has not connected yet still
        // has to be unbound.
        if (serviceBound || serviceStartRequested) {
            unbindService(playerConnection);
            serviceBound = false;
            serviceStartRequested = false;
        }
        if (cacheBound) {
            unbindService(cacheConnection);
            cacheBound = false;
        }

        if (audioServiceReceiver != null) {
            unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }
        if (ringtoneReceiver != null) {
            unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }
        if (playlistReceiver != null) {
            unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }

        // Nulling trackTitleView lets setupSeekBar refill the title from the service on the next
        // start.
        trackTitleView = null;
        seekBar = null;

        hideRefreshItem();
    }

    @Override
    protected void onUserLeaveHint() {

    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        // Cancels a running track-info fetch and drops the pending item and service reference.
        if (pendingTask != null) {
            pendingTask.cancel(true);
            pendingTask = null;
        }
        pendingTrackItem = null;
        audioService = null;
    }

    //========== Listeners and callbacks ===============================================

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // Each entry carries the track position as its item id and the action as its group id, as
        // set by onCreateTrackContextMenu and addCacheAndPlaybackEntries. Sound groups 1 to 3 go
        // through the write-settings step first when that grant is missing; other groups act on
        // the item at that position.
        boolean handled = true;
        int pos = item.getItemId();
        // -1 means no track position, so the item goes to the superclass.
        if (pos != -1) {
            switch (item.getGroupId()) {
                case 1: // Ringtone
                    if (ringtoneSupported) {
                        if (canWriteSettings()) {
                            requestFilePermissionAndSet(1, pos);
                        } else {
                            requestSettingsPermission(1, pos);
                        }
                    }
                    break;
                case 2: // Notification sound
                    if (notificationSupported) {
                        if (canWriteSettings()) {
                            requestFilePermissionAndSet(2, pos);
                        } else {
                            requestSettingsPermission(2, pos);
                        }
                    }
                    break;
                case 3: // Alarm sound
                    if (alarmSupported) {
                        if (canWriteSettings()) {
                            requestFilePermissionAndSet(3, pos);
                        } else {
                            requestSettingsPermission(3, pos);
                        }
                    }
                    break;
                case 4: // Share
                    if (shareSupported) {
                        Intent intent = null;
                        if (playlist != null) {
                            AudioItem audioItem = playlist.getItem(pos);

                            // A null item shows an error toast and starts no share.
                            if (audioItem != null) {
                                String text = buildNowPlayingText(audioItem);

                                // Falls back to naming the app when the formatted text is empty.
                                if (text.length() == 0)
                                    text = getString(R.string.listening_to, AppInfo.getAppName(this, appNameResId));
                                intent = new Intent(Intent.ACTION_SEND);
                                intent.setType("text/plain");
                                intent.putExtra(Intent.EXTRA_TEXT, text);
                            } else {
                                Toast.makeText(this, R.string.error_could_not_get_selected_item,
                                        Toast.LENGTH_LONG).show();
                            }
                        } else {
                            Toast.makeText(this, R.string.error_no_playlist,
                                    Toast.LENGTH_LONG).show();
                        }
                        if (intent != null)
                            startActivity(intent);
                    }
                    break;
                case 6: // Show info
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(pos);
                        if (audioItem != null) {
                            // The item is stored before showDialog so onPrepareDialog for the
                            // progress dialog knows which track to fetch.
                            pendingTrackItem = audioItem;
                            showDialog(DIALOG_TRACK_INFO_MESSAGE);
                        }
                    }

                    break;
                case 11: // Cache and play
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(pos);
                        if (audioItem != null) {
                            // Live streams and non-downloadable items are skipped silently. With
                            // the cache service bound the download starts directly; otherwise a
                            // DOWNLOAD intent with the uri and AUTOPLAY true starts it, matching
                            // the true third argument of the direct call.
                            if (audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                                if (cacheService != null) {
                                    cacheService.startDownload(audioItem.uri, false, true);
                                } else {
                                    Intent intent = new Intent("com.mivorio.dev540217.app737912.AudioCache.action.DOWNLOAD",
                                            null, getApplicationContext(), AudioCacheService.class);
                                    intent.putExtra("com.mivorio.dev540217.app737912.extra.FROM_URI", audioItem.uri);
                                    intent.putExtra("com.mivorio.dev540217.app737912.extra.AUTOPLAY", true);
                                    startService(intent);
                                }
                            }
                        }
                    }
                    break;
                case 12: // Cache now but don't autoplay
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(pos);
                        if (audioItem != null) {
                            // Same as the entry above, but with the third argument and AUTOPLAY
                            // set to false.
                            if (audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                                if (cacheService != null) {
                                    cacheService.startDownload(audioItem.uri, false, false);
                                } else {
                                    Intent intent = new Intent("com.mivorio.dev540217.app737912.AudioCache.action.DOWNLOAD",
                                            null, getApplicationContext(), AudioCacheService.class);
                                    intent.putExtra("com.mivorio.dev540217.app737912.extra.FROM_URI", audioItem.uri);
                                    intent.putExtra("com.mivorio.dev540217.app737912.extra.AUTOPLAY", false);
                                    startService(intent);
                                }
                            }
                        }
                    }
                    break;
                case 13: // Cancel cache download
                    if (playlist != null && cacheService != null) {
                        AudioItem audioItem = playlist.getItem(pos);
                        if (audioItem != null) {
                            cacheService.cancelDownload(audioItem.uri);
                        }
                    }
                    break;
                case 14:
                    // Play and resume both go through playTrackAt, which sends the service's play
                    // action for this position.
                    playTrackAt(pos);
                    break;
                case 15:
                    playTrackAt(pos);
                    break;
                case 16: // Pause
                    // Pause and stop act only when the row is the service's current track in this
                    // list.
                    if (audioService != null && playlist != null && playlist.isSameList(audioService.getPlaylist()) && playlist.isCurrentIndex(pos)) {
                        audioService.startPosition = 0;
                        audioService.setAutoPlay(false);
                        Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                        startService(intent);
                    }
                    break;
                case 17: // Stop
                    if (audioService != null && playlist != null && playlist.isSameList(audioService.getPlaylist()) && playlist.isCurrentIndex(pos)) {
                        audioService.startPosition = 0;
                        audioService.setAutoPlay(false);
                        Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                        startService(intent);
                    }
                    break;
                case 18: // Reset
                    if (audioService != null && playlist != null) {
                        boolean refresh = false;
                        // Restarting the playing row seeks the player to 0 and clears the stored
                        // progress; any other row only has its stored progress cleared, which
                        // needs the cache service.
                        if (playlist.isSameList(audioService.getPlaylist()) && playlist.isCurrentIndex(pos)) {
                            audioService.startPosition = 0;
                            audioService.setAutoPlay(false);
                            audioService.seekTo(0);
                            if (cacheService != null) cacheService.setProgress(playlist.getUri(pos), 0);
                            refresh = true;
                        } else if (cacheService != null) {
                            cacheService.setProgress(playlist.getUri(pos), 0);
                            refresh = true;
                        }
                        if (refresh) {
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null) adapter.notifyDataSetChanged();
                        }

                    }
                    break;
                case 19: // Delete cached file
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(pos);
                        if (audioItem != null) {
                            if (cacheService != null) {
                                cacheService.deleteFile(audioItem.uri);
                            } else {
                                Intent intent = new Intent("com.mivorio.dev540217.app737912.AudioCache.action.DELETE",
                                        null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.mivorio.dev540217.app737912.extra.FROM_URI", audioItem.uri);
                                startService(intent);
                            }
                        }
                    }
                    break;
                default:
                    handled = super.onContextItemSelected(item);
                    break;
            }
        }
        else
            handled = super.onContextItemSelected(item);
        return handled;
    }

    //========== Context menu ==========================================================

    @Override
    public void onCreateTrackContextMenu(ContextMenu menu, int pos) {
        // An invalid position adds nothing; a null item gets the generic title and only the sound
        // and share entries that are enabled.
        if (playlist != null && playlist.isValidIndex(pos)) {
            AudioItem audioItem = playlist.getItem(pos);
            if (audioItem != null) {
                menu.setHeaderTitle(audioItem.title);
                menu.add(6, pos, 0, R.string.audio_context_menu_track_info);
                addCacheAndPlaybackEntries(menu, audioItem, pos);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            if (ringtoneSupported && isPhoneDevice())
                menu.add(1, pos, 0, R.string.audio_context_menu_ringtone);

            if (notificationSupported)
                menu.add(2, pos, 0, R.string.audio_context_menu_notification_sound);

            if (alarmSupported)
                menu.add(3, pos, 0, R.string.audio_context_menu_alarm_sound);

            if (shareSupported)
                menu.add(4, pos, 0, R.string.audio_context_menu_share);
        }
    }

    /**
     * The entries of groups 11 to 19 that apply to the row: download while a downloadable track
     * has no cached file and no download, cancel while it downloads, play, pause, stop and restart
     * by what the player does with the row, restart also for a saved position, delete when cached.
     */
    private void addCacheAndPlaybackEntries(ContextMenu menu, AudioItem item, int pos) {
        // current requires the service to hold this list, so audioService is non-null whenever
        // playing or paused are evaluated.
        boolean current = isPlayingCurrentPlaylist() && playlist.isCurrentIndex(pos);
        boolean playing = current && audioService.isPlaying();
        boolean paused = current && audioService.isPaused();
        // A url with no record uses CacheItem.empty(), whose state and progress then decide the
        // entries below.
        CacheItem cacheItem = cacheService != null && cacheService.contains(item.uri) ? cacheService.getItem(item.uri) : CacheItem.empty();
        boolean cached = isCachedFile(item.uri);
        if (item.isDownloadable() && !item.type.isLiveStream() && !cached
                && cacheItem.state != CacheItem.CacheState.QUEUED && cacheItem.state != CacheItem.CacheState.DOWNLOADING) {
            menu.add(11, pos, 0, R.string.audio_context_menu_download_and_play);
            menu.add(12, pos, 0, R.string.audio_context_menu_download);
        }
        if (cacheItem.state == CacheItem.CacheState.DOWNLOADING) {
            menu.add(13, pos, 0, R.string.audio_context_menu_cancel_download);
        }
        if (playing) {
            menu.add(16, pos, 0, R.string.audio_context_menu_pause);
        } else {
            // Group 15 with the resume label when paused, group 14 with the play label otherwise;
            // both reach playTrackAt.
            menu.add(paused ? 15 : 14, pos, 0, paused ? R.string.audio_context_menu_resume : R.string.audio_context_menu_play);
        }
        if (playing || paused) {
            menu.add(17, pos, 0, R.string.audio_context_menu_stop);
        }
        if (playing || paused || cacheItem.progress > 0) {
            menu.add(18, pos, 0, R.string.audio_context_menu_restart);
        }
        if (cached) {
            menu.add(19, pos, 0, R.string.audio_context_menu_delete_cached);
        }
    }

    //========== Toolbar and Menu ======================================================

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Puts the share action on the toolbar when showShareAction is set; keeps the refresh item
        // only with needRefreshAction and starts an indicator requested before the menu existed.
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);

        if (showShareAction) {
            MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null) {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

                if (shareItem != null) {
                    shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }

        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (startProgressWhenReady) {
                showRefreshItem();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = true;
        switch (item.getItemId()) {
            case R.id.share:
                // Share text is built from the first source available. The service's track name is
                // used unless it is the no-track placeholder, with a stream URL appended. Next
                // comes this playlist's current item. Last comes the app name.
                String text = "";
                if (audioService != null && audioService.hasTrack()) {
                    String nowPlayingText = audioService.getNowPlayingText();
                    if (nowPlayingText != null && nowPlayingText.length() > 0 && !nowPlayingText.equals(getString(R.string.no_track)))
                        text = getString(R.string.listening_to, nowPlayingText);

                    AudioItem currentItem = audioService.getCurrentItem();
                    if (currentItem != null && currentItem.isUrl()) {
                        if (text.length() > 0) text += " ";
                        text += currentItem.uri;
                    }
                } else if (playlist != null) {
                    int index = playlist.getCurrentIndex();
                    // -1 means no current item, leaving the text empty for the app-name fallback.
                    if (index != -1) {
                        AudioItem currentItem = playlist.getCurrentItem();
                        text = buildNowPlayingText(currentItem);
                    }
                }

                if (text.length() == 0)
                    text = getString(R.string.listening_to, AppInfo.getAppName(this, appNameResId));
                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, text);
                startActivity(intent);
                break;
            case R.id.shuffle_mode_on:
                // Shuffle choices, and repeat choices without a playlist, report unhandled so the
                // superclass also receives them.
                setShuffleMode(ShuffleMode.SHUFFLE, null);
                handled = false;
                break;
            case R.id.shuffle_mode_off:
                setShuffleMode(ShuffleMode.SEQUENTIAL, null);
                handled = false;
                break;
            case R.id.repeat_mode_off:
                if (playlist != null)
                    setRepeatMode(RepeatMode.OFF, null);
                else
                    handled = false;
                break;
            case R.id.repeat_mode_single:
                if (playlist != null)
                    setRepeatMode(RepeatMode.ONE_TRACK, null);
                else
                    handled = false;
                break;
            case R.id.repeat_mode_all:
                if (playlist != null)
                    setRepeatMode(RepeatMode.ALL_TRACKS, null);
                else
                    handled = false;
                break;
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track,
                        Toast.LENGTH_LONG).show();
                break;
            case R.id.refresh:
                // The position is saved first so the expanded list scrolls back to it in
                // refreshList.
                saveListPosition();
                expandPlaylist();
                break;
            case R.id.stop:
                if (audioService != null) {
                    Intent message = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(message);
                }
                break;
            default:
                handled = false;
                break;
        }
        return handled || super.onOptionsItemSelected(item);
    }

    private CacheSyncTask cacheSyncTask;
    private final Handler handler = new Handler();

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Checks the submenu entries that match the stored shuffle and repeat modes each time the
        // menu is shown.
        MenuItem item = menu.findItem(R.id.shuffle_mode);
        if (item != null) {
            SubMenu subMenu = item.getSubMenu();
            if (subMenu != null) {
                MenuItem mode = subMenu.findItem(getShuffleMode() == ShuffleMode.SEQUENTIAL ?
                        R.id.shuffle_mode_off : R.id.shuffle_mode_on);
                if (mode != null)
                    mode.setChecked(true);
            }
        }

        item = menu.findItem(R.id.repeat_mode);
        if (item != null) {
            SubMenu subMenu = item.getSubMenu();
            if (subMenu != null) {
                RepeatMode repeatMode = getRepeatMode();
                // Preset before the switch so a mode outside the three cases still checks off.
                int modeId = R.id.repeat_mode_off;
                switch (repeatMode) {
                    case OFF:
                        modeId = R.id.repeat_mode_off;
                        break;
                    case ONE_TRACK:
                        modeId = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        modeId = R.id.repeat_mode_all;
                        break;
                }
                MenuItem mode = subMenu.findItem(modeId);
                if (mode != null)
                    mode.setChecked(true);
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    //========== Track Info ============================================================

    private static final int DIALOG_TRACK_INFO = 2;
    /**
     * Dialog ids for showDialog: 2 is the info dialog, 3 the progress dialog shown while the info
     * is fetched.
     */
    private static final int DIALOG_TRACK_INFO_MESSAGE = DIALOG_TRACK_INFO + 1;

    /**
     * True from showTrackInfo until the info dialog is dismissed; saved across recreation and read
     * by onCreate and onPrepareDialog.
     */
    boolean showingTrackInfo;
    private View trackInfoView;
    /**
     * Offset restored into the description ScrollView after layout; reset to 0 for each new info.
     */
    int trackInfoScrollY;

    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;

    /**
     * Track whose info is being fetched; set before the progress dialog and cleared when the fetch
     * ends, fails or is cancelled.
     */
    AudioItem pendingTrackItem;
    TrackInfoTask pendingTask;
    /**
     * volatile so the fetch callback's write is visible to whichever thread reads it next.
     */
    volatile String lastBadHtml;

    /**
     * False for null and for the stream whose page failed last; any other url is fetched.
     */
    private boolean isNewHtml(String url) {
        return url != null && !url.equals(lastBadHtml);
    }

    /**
     * TrackInfo2.empty() is compared by identity, so only that instance counts as no info. With
     * info, the title gets the details after a blank line, followed by status, listeners, peak,
     * max and bitrate lines. A stream's page has no tags, so artist, album and year are cleared;
     * a local track's tags go through Audio258200InfoListener.
     */
    private void setTrackInfoFields(AudioItem item, TrackInfo2 ti) {
        if (ti != null && ti != TrackInfo2.empty()) {
            String sep = System.getProperty("line.separator");
            // Example: title 'Radio' with song title 'Live Set' gives 'Radio', a blank line, then
            // 'Live Set'; an empty song title leaves just 'Radio'.
            if (ti.getSongTitle().length() > 0)
                trackInfoTitle = item.title + sep + sep + ti.getSongTitle();
            else
                trackInfoTitle = item.title;
            // A status of 0 reads offline, any other value online.
            trackInfoShoutcast = ti.status != 0 ? getString(R.string.metadata_status_online) :
                    getString(R.string.metadata_status_offline);
            trackInfoShoutcast += sep +
                    getString(R.string.metadata_current_listeners, ti.currentListeners, ti.uniqueListeners) +
                    sep +
                    getString(R.string.metadata_peak_listeners, ti.peakListeners) +
                    sep +
                    getString(R.string.metadata_max_listeners, ti.maxListeners) +
                    sep +
                    getString(R.string.metadata_bitrate, ti.bitrate);
        } else {
            trackInfoTitle = item.title;
            trackInfoShoutcast = "";
        }

        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoDescription = item.description;
    }

    /**
     * Ends the pending fetch, then on the UI thread swaps the progress dialog for the info dialog
     * with fresh fields and scroll at the top. Posting through the handler lets fetch callbacks
     * call it from another thread.
     */
    void showTrackInfo(final AudioItem item, final TrackInfo2 ti) {
        pendingTask = null;
        pendingTrackItem = null;

        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(DIALOG_TRACK_INFO_MESSAGE);
                    setTrackInfoFields(item, ti);
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(DIALOG_TRACK_INFO);
                }
            });
        }
    }

    // The steps the track-info helpers (Audio258200InfoListener, Audio258200ShowInfoTask) take
    // around filling the fields.
    /** The fetch has ended: no task or item is pending any more. */
    void clearTrackInfo() {
        pendingTask = null;
        pendingTrackItem = null;
    }

    /** A freshly filled dialog opens at the top. */
    void updateTrackInfoViews() {
        trackInfoScrollY = 0;
    }

    /** Drops dialog 2, so the next showDialog(2) builds it afresh and fills it from the fields. */
    void setupTrackInfoDialog() {
        removeDialog(DIALOG_TRACK_INFO);
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        // Dialog 2 inflates a fresh info layout into trackInfoView each time it is built, and both
        // its OK button and cancel clear showingTrackInfo. Dialog 3 is an indeterminate progress
        // dialog whose cancel stops the fetch and removes the dialog so it is rebuilt next time.
        Dialog dialog;
        switch (id) {
            case DIALOG_TRACK_INFO:
                LayoutInflater factory = LayoutInflater.from(this);
                trackInfoView = factory.inflate(R.layout.audio_track_info, null);
                dialog = new android.support.v7.app.AlertDialog.Builder(this)
                        .setTitle(R.string.audio_context_menu_track_info)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                showingTrackInfo = false;
                            }
                        })
                        .create();
                break;
            case DIALOG_TRACK_INFO_MESSAGE:
                final ProgressDialog progressDialog = new ProgressDialog(this);
                dialog = progressDialog;
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        if (pendingTask != null) {
                            pendingTask.cancel(true);
                            pendingTask = null;
                            pendingTrackItem = null;
                            removeDialog(DIALOG_TRACK_INFO_MESSAGE);
                        }
                    }
                });
                break;
            default:
                dialog = super.onCreateDialog(id);
                break;
        }
        return dialog;
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        // For the info dialog, fills each section from the fields and hides heading, divider and
        // text where a field is empty. For the progress dialog, starts the fetch that fits the
        // pending track: a stream's page through CacheInfoTask unless it failed before, an asset
        // through its file descriptor, or any other file by uri, with local results going to
        // Audio258200InfoListener.
        super.onPrepareDialog(id, dialog);
        if (id == DIALOG_TRACK_INFO) {
            // Sections are filled only while showingTrackInfo is set.
            if (showingTrackInfo && trackInfoView != null) {
                TextView textView = (TextView)trackInfoView.findViewById(R.id.title_text);
                if (textView != null) {
                    if (trackInfoTitle != null && trackInfoTitle.length() > 0)
                        textView.setText(trackInfoTitle);
                    else
                        textView.setText(getString(R.string.track_has_no_title));
                }

                View heading = trackInfoView.findViewById(R.id.artist_heading);
                View line = trackInfoView.findViewById(R.id.artist_line);
                textView = (TextView)trackInfoView.findViewById(R.id.artist_text);
                if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                    if (heading != null)
                        heading.setVisibility(View.VISIBLE);
                    if (line != null)
                        line.setVisibility(View.VISIBLE);
                    if (textView != null) {
                        textView.setText(trackInfoArtist);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null)
                        heading.setVisibility(View.GONE);
                    if (line != null)
                        line.setVisibility(View.GONE);
                    if (textView != null)
                        textView.setVisibility(View.GONE);
                }

                heading = trackInfoView.findViewById(R.id.album_heading);
                line = trackInfoView.findViewById(R.id.album_line);
                textView = (TextView)trackInfoView.findViewById(R.id.album_text);
                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                    if (heading != null)
                        heading.setVisibility(View.VISIBLE);
                    if (line != null)
                        line.setVisibility(View.VISIBLE);
                    if (textView != null) {
                        textView.setText(trackInfoAlbum);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null)
                        heading.setVisibility(View.GONE);
                    if (line != null)
                        line.setVisibility(View.GONE);
                    if (textView != null)
                        textView.setVisibility(View.GONE);
                }

                heading = trackInfoView.findViewById(R.id.year_heading);
                line = trackInfoView.findViewById(R.id.year_line);
                textView = (TextView)trackInfoView.findViewById(R.id.year_text);
                if (trackInfoYear != null && trackInfoYear.length() > 0) {
                    if (heading != null)
                        heading.setVisibility(View.VISIBLE);
                    if (line != null)
                        line.setVisibility(View.VISIBLE);
                    if (textView != null) {
                        textView.setText(trackInfoYear);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null)
                        heading.setVisibility(View.GONE);
                    if (line != null)
                        line.setVisibility(View.GONE);
                    if (textView != null)
                        textView.setVisibility(View.GONE);
                }

                heading = trackInfoView.findViewById(R.id.shoutcast_heading);
                line = trackInfoView.findViewById(R.id.shoutcast_line);
                textView = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                    if (heading != null)
                        heading.setVisibility(View.VISIBLE);
                    if (line != null)
                        line.setVisibility(View.VISIBLE);
                    if (textView != null) {
                        textView.setText(trackInfoShoutcast);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null)
                        heading.setVisibility(View.GONE);
                    if (line != null)
                        line.setVisibility(View.GONE);
                    if (textView != null)
                        textView.setVisibility(View.GONE);
                }

                heading = trackInfoView.findViewById(R.id.description_heading);
                line = trackInfoView.findViewById(R.id.description_line);
                textView = (TextView)trackInfoView.findViewById(R.id.description_text);
                if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                    if (heading != null)
                        heading.setVisibility(View.VISIBLE);
                    if (line != null)
                        line.setVisibility(View.VISIBLE);
                    if (textView != null) {
                        textView.setText(trackInfoDescription);
                        textView.setVisibility(View.VISIBLE);

                        // Scrolling is posted so it runs after layout, when the description has a
                        // height to scroll within.
                        final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            scrollView.post(new Runnable() {
                                @Override
                                public void run() {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }
                } else {
                    if (heading != null)
                        heading.setVisibility(View.GONE);
                    if (line != null)
                        line.setVisibility(View.GONE);
                    if (textView != null)
                        textView.setVisibility(View.GONE);
                }
            }
        } else if (id == DIALOG_TRACK_INFO_MESSAGE) {
            final AudioItem item = pendingTrackItem;
            if (item != null) {
                if (item.type.isLiveStream()) {
                    String url = item.uri;

                    // A stream whose page failed last time skips the fetch and shows the info
                    // dialog with no extra data.
                    if (isNewHtml(url)) {
                        pendingTrackItem = item;
                        CacheInfoTask.FetchListener listener = new CacheInfoTask.FetchListener() {
                            @Override
                            public void onResult(TrackInfo2 info) {
                                showTrackInfo(item, info);
                            }

                            @Override
                            public void onError(String url, int code) {
                                // Don't try to parse this stream's page again.
                                lastBadHtml = item.uri;
                            }
                        };
                        CacheInfoTask task = new CacheInfoTask(listener);
                        pendingTask = task;
                        task.execute(new String[]{item.uri});
                    } else {
                        showTrackInfo(item, TrackInfo2.empty());
                    }
                } else {
                    pendingTrackItem = item;
                    InfoCallback l = new Audio258200InfoListener(this, item);
                    if (item.isAsset()) {
                        AssetTrackInfoTask task = new AssetTrackInfoTask(l);
                        pendingTask = task;
                        try {
                            String file = item.uri;
                            String folder = playlist.folder;
                            // Assets live under the playlist's folder when it has one. Example:
                            // folder 'music' and uri 'a.mp3' open 'music/a.mp3'; an empty or null
                            // folder opens 'a.mp3'.
                            file = folder != null && !"".equals(folder) ? folder + "/" + file : file;
                            task.execute(new AssetFileDescriptor[] { getAssets().openFd(file) });
                        } catch (IOException e) {
                            e.printStackTrace();
                            pendingTask = null;
                            pendingTrackItem = null;
                            if (handler != null) {
                                handler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        showTrackInfo(item, TrackInfo2.empty());
                                    }
                                });
                            }
                        }
                    } else {
                        FileTrackInfoTask task = new FileTrackInfoTask(l);
                        pendingTask = task;
                        task.execute(new String[]{item.uri});
                    }
                }
            } else {
                // With no pending item there is nothing to fetch, so the progress dialog is
                // removed once this call returns.
                if (handler != null) {
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            removeDialog(DIALOG_TRACK_INFO_MESSAGE);
                        }
                    });
                }
            }
        }
    }

    //========== UI Callbacks ==========================================================

    @Override
    public final void onItemClick(int pos) {
        // Negative positions are ignored.
        if (pos >= 0) {
            playTrackAt(pos);
        }
    }

    //========== Current Track Display =================================================

    private ImageButton playButton;
    private ImageButton pauseButton;

    /**
     * Enables the bar only while the service holds this list; then, with a track, sets max to the
     * duration, shows position and total time, fills the title if the view was dropped and starts
     * progressUpdater when playing. Otherwise the bar is disabled.
     */
    private void setupSeekBar() {
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null) {
            if (audioService != null && isPlayingCurrentPlaylist()) {
                seekBar.setEnabled(true);
                if (audioService.hasTrack()) {
                    seekBar.setMax(audioService.getDuration());
                    if (trackTitleView == null) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }
                    int pos = audioService.getCurrentPosition();
                    if (pos != -1) {
                        seekBar.setProgress(pos);
                        setCurrentTimeText(TimeFormatter.format(pos));
                    } else {
                        seekBar.setProgress(0);
                        setCurrentTimeText("0:00");
                    }

                    int dur = audioService.getDuration();
                    if (dur != -1) {
                        setTotalTimeText(TimeFormatter.format(dur));
                    } else {
                        setTotalTimeText("0:00");
                    }

                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000L);
                    }
                } else {
                    seekBar.setProgress(0);
                }

                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public void onProgressChanged(SeekBar seekBar, int i, boolean b) {
                        // b is true only for user changes, so setProgress calls from broadcasts
                        // and the updater don't echo back as seeks; a drag seeks the player only
                        // while it still holds this list but always updates the label.
                        if (b && audioService != null) {
                            if (isPlayingCurrentPlaylist())
                                audioService.seekTo(i);

                            setCurrentTimeText(TimeFormatter.format(i));
                        }
                    }

                    @Override
                    public void onStartTrackingTouch(SeekBar seekBar) {

                    }

                    @Override
                    public void onStopTrackingTouch(SeekBar seekBar) {

                    }
                });

                updatePlayPauseButtons(audioService.isPlaying());
            } else {
                seekBar.setEnabled(false);
            }
        }
    }

    private void resetSeekBar() {
        if (seekBar == null) {
            seekBar = (SeekBar) findViewById(R.id.seekbar);
        }
        if (seekBar != null) {
            seekBar.setProgress(0);
        }
        setCurrentTimeText("0:00");
    }

    private void startTimeBlink() {
        if (blinker != null) {
            blinker.start();
        }
    }

    /**
     * Without a time view nothing stops; otherwise the label is forced visible so the last blink
     * can't leave it hidden.
     */
    private void stopTimeBlink() {
        if (blinker != null && currentTimeView != null) {
            blinker.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Exactly one of play and pause is visible: pause only when the argument is true and the
     * service holds this list.
     */
    private void updatePlayPauseButtons(boolean isPlaying) {

        boolean playing = isPlaying && isPlayingCurrentPlaylist();

        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (playing) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (playing) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    private void setCurrentTimeText(String text) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(text);
        }
    }

    private void setTotalTimeText(String text) {
        if (totalTimeView == null) {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(text);
        }
    }

    private void setTrackTitle(String title) {
        // Recorded even when no title view exists yet, so the text still gets saved with the
        // instance state.
        statusText = title;
        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(title);
        }
    }

    /**
     * Sequential, and any other mode, set the shuffle icon tinted with iconColor; shuffle keeps
     * the current drawable and tints it with accentColor.
     */
    private void updateShuffleIndicator(ShuffleMode mode) {
        ImageButton button = (ImageButton)findViewById(R.id.indicator_shuffle);
        if (button != null) {
            switch (mode) {
            case SEQUENTIAL:
                button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                button.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
                break;
            case SHUFFLE:
                button.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                break;
            default:
                button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                button.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
                break;
            }
        }
    }

    /**
     * OFF shows the repeat icon in iconColor, ONE_TRACK the repeat-one icon in accentColor and
     * ALL_TRACKS the repeat icon in accentColor, the later SRC_IN filter being the one that stays.
     */
    private void updateRepeatIndicator(RepeatMode mode) {
        ImageView view = (ImageView)findViewById(R.id.indicator_repeat);
        if (view != null) {
            switch (mode) {
            case OFF:
                view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                view.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
                break;
            case ONE_TRACK:
                view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                view.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                break;
            case ALL_TRACKS:
                view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                view.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                view.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                break;
            default:
                view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                view.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
                break;
            }
        }
    }

    /**
     * Initial tint for the controls until applyToolbarColor replaces it; iconColor starts equal to
     * it.
     */
    private int accentColor = 0xdfffffff;
    private int iconColor = accentColor;
    private int toolbarColor;

    /**
     * -1 takes the accent from the toolbar theme's primary color and any other value is used as
     * given. iconColor, used by the shuffle and repeat indicators, is the theme's secondary color
     * for that accent, or the accent itself without a toolbar theme; the playback buttons, title
     * and time labels get the accent.
     */
    private void applyToolbarColor(int newAccentColor) {

        if (newAccentColor == -1) {
            int theme = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
            if (theme != 0) {
                accentColor = ThemeUtils.getPrimaryColor(ThemeUtils.createThemedContext(this, theme));
            }
        } else {
            accentColor = newAccentColor;
        }
        iconColor = accentColor;

        int theme = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
        if (theme != 0) {
            iconColor = ThemeUtils.getSecondaryColor(ThemeUtils.createThemedContext(this, theme), accentColor);
        }

        ImageView iconView = (ImageView) findViewById(R.id.play);
        if (iconView != null) {
            iconView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }

        iconView = (ImageView) findViewById(R.id.pause);
        if (iconView != null) {
            iconView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }

        TextView textView = (TextView) findViewById(R.id.track_title);
        if (textView != null) {
            textView.setTextColor(accentColor);
        }

        textView = (TextView) findViewById(R.id.time_current);
        if (textView != null) {
            textView.setTextColor(accentColor);
        }

        iconView = (ImageView) findViewById(R.id.prev);
        if (iconView != null) {
            iconView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }

        iconView = (ImageView) findViewById(R.id.next);
        if (iconView != null) {
            iconView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView imageView = (ImageView) findViewById(R.id.indicator_shuffle);
        if (imageView != null) {
            imageView.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
        }

        imageView = (ImageView) findViewById(R.id.indicator_repeat);
        if (imageView != null) {
            imageView.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
        }

        textView = (TextView) findViewById(R.id.time_total);
        if (textView != null) {
            textView.setTextColor(accentColor);
        }
    }

    /**
     * True only with the cache service bound and a non-empty url whose cache path exists on disk;
     * this is a file check, and CacheSyncTask calls it off the main thread.
     */
    private boolean isCachedFile(String url) {
        return cacheService != null &&
                url != null && url.length() > 0 &&
                new File(cacheService.getPath(url)).exists();
    }

    //========== UI Actions ============================================================

    private void refreshList() {
        // Creates the adapter on first use and otherwise rebinds it to the current list, scrolls
        // to the saved listIndex, and plays track 0 when playback is pending and the service is
        // stopped, or paused on another list.
        if (recyclerView != null) {
            if (recyclerView.getAdapter() == null) {
                recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio258200));
            } else {
                PlaylistAdapter songList = (PlaylistAdapter)recyclerView.getAdapter();
                if (songList != null)
                    songList.setPlaylist(playlist);
            }

            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null) {
                int i = prefs.getInt("listIndex", 0);

                if (layoutManager != null)
                    layoutManager.scrollToPosition(i);
            }

            if (pendingPlayback && playlist != null && audioService != null) {
                boolean match = playlist.isSameList(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !match)) {
                    playTrackAt(0);
                }
                pendingPlayback = false;
            }
        }
    }

    // entry point for track to play
    private void playTrackAt(int pos) {
        // Moves this list's index to pos, then, when the adapter has an item there and the service
        // is bound, hands the list to the service and sends its play action with TRACK_INDEX pos.
        // The title view is dropped so setupSeekBar re-reads the track text; without the
        // connection flag the same intent is bound again, otherwise the seek bar refreshes now.
        if (playlist != null) {
            playlist.setCurrentIndex(pos);
        }
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem audioItem = adapter != null ? adapter.getItem(pos) : null;
        if (audioItem != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.startPosition = 0;
            audioService.setAutoPlay(false);
            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("com.mivorio.dev540217.app737912.extra.TRACK_INDEX", pos);
            startService(intent);
            trackTitleView = null;
            if (!serviceBound) {
                serviceStartRequested = true;
                bindService(intent, playerConnection, BIND_AUTO_CREATE);
            } else {
                setupSeekBar();
            }
        }
    }

    //========== Menu Items ============================================================

    @Override
    public void onClick(View v) {
        if (v != null) {
            int id = v.getId();
            if (id == R.id.play) {
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.startPosition = 0;
                    Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    // Plays this list's current index, or 0 without a list.
                    intent.putExtra("com.mivorio.dev540217.app737912.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
                    intent.putExtra("com.mivorio.dev540217.app737912.extra.PLAYER_TYPE", 0);
                    startService(intent);
                }
            }
            else if (id == R.id.pause) {
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(intent);
                }
            }
            else if (id == R.id.stop) {
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
            }
            else if (id == R.id.prev) {
                if (isPlayingCurrentPlaylist()) {
                    Intent intent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                else if (playlist != null) {
                    // Audio service is playing a different playlist, show a different track from this one.
                    playlist.previous();
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null)
                        adapter.notifyDataSetChanged();
                } else {
                    Toast.makeText(this, R.string.error_no_playlist,
                            Toast.LENGTH_LONG).show();
                }
            }
            else if (id == R.id.next) {
                if (isPlayingCurrentPlaylist()) {
                    Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                else if (playlist != null) {
                    // Audio service is playing a different playlist, show a different track from this one.
                    playlist.advance(AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null)
                        adapter.notifyDataSetChanged();
                } else {
                    Toast.makeText(this, R.string.error_no_playlist,
                            Toast.LENGTH_LONG).show();
                }
            }
            else if (id == R.id.indicator_shuffle) {
                // Toggles between the two shuffle modes with a toast naming the new one.
                if (getShuffleMode() == ShuffleMode.SEQUENTIAL) {
                    setShuffleMode(ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                } else {
                    setShuffleMode(ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
            } else if (id == R.id.indicator_repeat) {
                RepeatMode repeatMode = getRepeatMode();
                // Repeat cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF, each step with its own
                // toast.
                switch (repeatMode) {
                case OFF:
                    setRepeatMode(RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                    break;
                case ONE_TRACK:
                    setRepeatMode(RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                    break;
                case ALL_TRACKS:
                    setRepeatMode(RepeatMode.OFF, getString(R.string.repeat_is_off));
                    break;
                default:
                    break;
                }
            }
        }
    }

    /**
     * Expands the refresh item's action view when the menu item exists; before that it only sets
     * startProgressWhenReady so onCreateOptionsMenu expands it later.
     */
    private void showRefreshItem() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
            startProgressWhenReady = false;
        } else {
            startProgressWhenReady = true;
        }
    }

    private void hideRefreshItem() {
        // Collapses the action view if present and always clears any pending expand request.
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        startProgressWhenReady = false;
    }
}
