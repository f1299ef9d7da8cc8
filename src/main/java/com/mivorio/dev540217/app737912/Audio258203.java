/*
 * Runs a track-list player screen. The list comes from resource arrays or, when
 * Playlist.isExpandable allows, from Audio258203_PlaylistManager. Playback goes through a bound
 * AudioService, and AudioCacheService tracks downloaded copies. onStart binds both services and
 * registers receivers: playback broadcasts drive the title, seek bar, times and buttons, and
 * playlist broadcasts swap in loaded or expanded lists, which are then reconciled with the
 * service's list. Shuffle and repeat modes live in shared preferences and are pushed to both
 * lists. Row context menus start downloads, playback, sharing, sound setting and a two-dialog
 * track-info fetch.
 */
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

import java.io.File;
import java.io.IOException;

/**
 * The activity is its own click listener for every control button and the adapter's item-click and
 * context-menu listener, so taps on rows and buttons all land in onClick, onItemClick and
 * onCreateTrackContextMenu below.
 */
public class Audio258203 extends MivorioActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {

    /**
     * Name of the shared-preferences file holding PLAYLIST_MODE and REPEAT_MODE. It is separate
     * from getPreferences, which savePlaybackState and refreshList use for the list scroll
     * position.
     */
    private static final String AUDIO_PREFS_NAME = "com.mivorio.dev540217.app737912.AudioActivity";

    /**
     * Dialog 2 shows the fetched details; dialog 3 is the spinner whose onPrepareDialog starts the
     * fetch, so showDialog(3) is what triggers a lookup.
     */
    private static final int DIALOG_TRACK_INFO = 2;
    private static final int DIALOG_TRACK_INFO_PROGRESS = 3;

    /**
     * Given as the data of ACTION_MANAGE_WRITE_SETTINGS so the system settings screen opens on
     * this package's own toggle.
     */
    private static final String WRITE_SETTINGS_PACKAGE_URI = "package:com.mivorio.dev540217.app737912";
    /**
     * Activity-result code for the write-settings screen; onActivityResult switches on it. It is
     * kept apart from the permission request codes 1 to 3.
     */
    private static final int CAN_WRITE_SETTINGS_REQUEST = 50;
    /**
     * Codes 1 to 3 double as the values of pendingRequestCode and choose the RingtoneManager type
     * in requestStoragePermission and onRequestPermissionsResult. They match context-menu groups 1
     * to 3 by number.
     */
    private static final int RINGTONE_PERMISSION_REQUEST = 1;
    private static final int NOTIFICATION_PERMISSION_REQUEST = 2;
    private static final int ALARM_PERMISSION_REQUEST = 3;

    /**
     * Passed to cacheService.queueSave every time the cache service connects.
     */
    private static final String CACHE_FILENAME = "Audio258203_cache.dat";

    /**
     * Static, so one helper is shared by every instance of this activity; isParentReachable asks
     * it with the "material" key.
     */
    private static MivorioActivity.ParentNavigationHelper parentChecker = new MivorioActivity.ParentNavigationHelper();

    private int toolbarColor;
    private String statusText;
    /**
     * Set only by playbackConnection from the binder's weak reference and cleared in onDestroy.
     * Binding is asynchronous, so every user checks it for null first.
     */
    private AudioService audioService;
    private AudioServiceReceiver audioServiceReceiver;
    private boolean cacheServiceBound;
    /**
     * Filled when cacheConnection connects. Context-menu handlers fall back to starting
     * AudioCacheService with an intent while this is null.
     */
    private AudioCacheService cacheService;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    /**
     * The running cache reconciliation; onStop cancels it so its loop stops checking rows.
     */
    private CacheStateTask cacheTask;
    /**
     * Root view of dialog 2, inflated afresh in each onCreateDialog(2). onPrepareDialog and
     * onSaveInstanceState search it for the text views and the scroll view.
     */
    private View trackInfoView;

    /**
     * Fields shown by dialog 2 and the id-3 fetch in progress. They are written to the
     * instance-state bundle and read back in onCreate, so a rotated screen can rebuild the dialog
     * or redo the lookup.
     */
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    AudioItem pendingTrackInfoItem;
    TrackInfoTask trackInfoTask;
    /**
     * Last stream URL whose info fetch ended with code -1 or -3. isNewHtml compares against it, so
     * the same URL is not fetched again and gets empty info instead. volatile makes a write from
     * the fetch listener visible to later reads on any thread.
     */
    volatile String lastBadHtml;

    /**
     * True when the list is built by Audio258203_PlaylistManager instead of straight from
     * resources. onStop and onRestart act on the manager only when it is set.
     */
    private boolean playlistExpandable;
    /**
     * Request to start the first track once both the list and the service exist. It is checked in
     * onServiceConnected and refreshList and cleared after use.
     */
    private boolean pendingPlayback;
    private boolean retainingConfig;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    private MenuItem refreshMenuItem;
    /**
     * Remembers that showRefreshAction ran before the refresh menu item existed, so
     * onCreateOptionsMenu can expand the item once it is inflated.
     */
    private boolean startProgressWhenReady;
    /**
     * Whether the options menu keeps the refresh item. It is true for expandable lists.
     */
    private boolean needRefreshAction;
    /**
     * True from showTrackInfo until dialog 2 is dismissed or cancelled. It is saved across
     * recreation so onPrepareDialog refills the dialog.
     */
    boolean showingTrackInfo;
    private Playlist playlist;
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView titleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    /**
     * -1 is passed to AppInfo.getAppName as the resource id when building the fallback share text.
     */
    int appNameResId = -1;
    /**
     * -1 means no sound-setting request is pending. The pair holds the request code and playlist
     * row while the user walks through the write-settings and storage steps.
     */
    private int pendingRequestCode = -1;
    private int pendingTrackIndex = -1;
    private PlayerType playerType = PlayerType.STREAM;
    private Toast toast = null;
    /**
     * Starting tints until applyToolbarColors runs from onCreate and again from
     * onToolbarSwatchReady.
     */
    private int primaryColor = -536870913;
    private int accentColor = -536870913;
    /**
     * serviceBound turns true on connect. serviceBindRequested turns true when bindService is
     * called, so onStart does not bind twice while a connection is pending. onStop unbinds when
     * either flag is set, including before the connection arrives.
     */
    private boolean serviceBound = false;
    private boolean serviceBindRequested = false;
    /**
     * Flags that decide which sound-setting and share entries the context menu adds and whether
     * their handlers act. The three sound flags start false and the share flag starts true.
     */
    private boolean ringtoneAllowed = false;
    private boolean notificationAllowed = false;
    private boolean alarmAllowed = false;
    private boolean shareAllowed = true;
    /**
     * Whether the share item stays in the options menu and is pinned as an action.
     */
    private boolean showShareAction = true;
    /**
     * Flips on every blink tick, so the time label alternates between visible and invisible.
     */
    private boolean blinkVisible = false;
    /**
     * Created with the activity, so runnables posted to it run on the thread that runs the
     * activity. Background task callbacks use it to reach dialogs.
     */
    private final Handler handler = new Handler();
    /**
     * Rotation of the default display read in onCreate; -1 until then.
     */
    private int displayRotation = -1;

    /**
     * Receives AudioService once bound, then reconciles the activity's playlist with the one the
     * service already holds.
     */
    private ServiceConnection playbackConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName cn, IBinder binder) {
            // The binder holds the service through serviceRef; get() is read once and cached in
            // audioService.
            ServiceBinder serviceBinder = (ServiceBinder) binder;
            audioService = (AudioService) serviceBinder.serviceRef.get();
            serviceBound = true;
            // Runs first so the seek bar is enabled or disabled and the buttons match the service
            // before the lists are compared.
            updateSeekBar();
            // A paused service on connect restarts the blinking time, the same cue the Paused
            // broadcast gives.
            if (audioService.getState() == AudioService.PlayerState.Paused) {
                if (blinkTimer != null) {
                    blinkTimer.start();
                }
            }

            if (playlist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();
                if (servicePlaylist != null && servicePlaylist.size() != 0) {
                    // When both lists are the same list, the activity adopts the service's object,
                    // so the cursor and order the service holds are what the adapter shows. If the
                    // service holds a different non-empty list, neither list changes here.
                    if (playlist.isSameList(servicePlaylist)) {
                        playlist = servicePlaylist;
                        // Same reset pair as before every hand-over in this class: start position
                        // 0 and autoplay off.
                        audioService.startPosition = 0;
                        audioService.setAutoPlay(false);

                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(servicePlaylist);
                        }
                    }
                } else {
                    audioService.setPlaylist(playlist);
                    audioService.startPosition = 0;
                    audioService.setAutoPlay(false);
                }

                // Plays row 0 when a start was requested before the service existed.
                if (pendingPlayback) {
                    playTrack(0);
                    pendingPlayback = false;
                }
            }

            // Indicators are redrawn from preferences, since the service may hold different modes
            // than the buttons last showed.
            updateShuffleIndicator(loadShuffleMode());
            updateRepeatIndicator(loadRepeatMode());
        }

        @Override
        public final void onServiceDisconnected(ComponentName cn) {
            serviceBound = false;
        }
    };

    /**
     * Receives AudioCacheService. Each connection queues a save to CACHE_FILENAME and starts a
     * fresh CacheStateTask to bring row cache states in line with files and the player.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName cn, IBinder binder) {
            ServiceBinder serviceBinder = (ServiceBinder) binder;
            cacheService = (AudioCacheService) serviceBinder.serviceRef.get();
            cacheServiceBound = true;
            cacheService.queueSave(CACHE_FILENAME);
            cacheTask = new CacheStateTask();
            // activity must be set before execute, because doInBackground reads every field
            // through it.
            cacheTask.activity = Audio258203.this;
            cacheTask.execute();
        }

        @Override
        public final void onServiceDisconnected(ComponentName cn) {
            cacheServiceBound = false;
        }
    };

    // Makes the current time blink while playback is paused.
    private BlinkController blinkTimer = new BlinkController(new Runnable() {
        @Override
        public final void run() {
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
     * Self-repeating progress tick. It re-posts itself on the seek bar every 1000 ms while the
     * service reports playing, and ends once playback stops or onStop clears seekBar.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public final void run() {
            if (Audio258203.this.audioService != null) {
                if (Audio258203.this.seekBar != null) {
                    int position = Audio258203.this.audioService.getCurrentPosition();
                    // -1 means the service has no position, so the label shows 0:00 instead of a
                    // formatted time.
                    if (position != -1) {
                        Audio258203.this.seekBar.setProgress(position);
                        Audio258203.this.setCurrentTime(TimeFormatter.format(position));
                    } else {
                        Audio258203.this.seekBar.setProgress(position);
                        Audio258203.this.setCurrentTime("0:00");
                    }

                    // The next tick is queued only while playing, so pausing ends the loop until
                    // updateSeekBar starts it again.
                    if (Audio258203.this.audioService.isPlaying()) {
                        Audio258203.this.seekBar.postDelayed(Audio258203.this.progressUpdater, 1000L);
                    }
                }
            }
        }
    };

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // The base class runs first and sets up the layout through setContentView(), so the
        // findViewById calls below can find the views.
        super.onCreate(savedInstanceState);

        setToolbarTitle(R.string.Audio258203_activity_title);

        // The controls layout is put into the stub once. setInflatedId(NO_ID) leaves the inflated
        // root without an id, and the stub is hidden if inflation gives nothing.
        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.music_controls);
            stub.setInflatedId(View.NO_ID);
            View controls = stub.inflate();
            if (controls == null) {
                stub.setVisibility(View.GONE);
            }
        }
        // The play and pause buttons are cached in fields, since updatePlayPauseButtons flips
        // their visibility often. The other buttons are only wired to onClick.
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
        final ImageButton prevButton = (ImageButton) findViewById(R.id.prev);
        if (prevButton != null) {
            prevButton.setOnClickListener(this);
        }
        final ImageButton nextButton = (ImageButton) findViewById(R.id.next);
        if (nextButton != null) {
            nextButton.setOnClickListener(this);
        }

        final ImageButton shuffleButton = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null) {
            shuffleButton.setOnClickListener(this);
        }
        final ImageButton repeatButton = (ImageButton) findViewById(R.id.indicator_repeat);
        if (repeatButton != null) {
            repeatButton.setOnClickListener(this);
        }

        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        // Rows do not change the RecyclerView's own size, so adapter updates skip a full relayout.
        recyclerView.setHasFixedSize(true);

        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // Set when a track-info fetch was running at save time. The fetch is then redone by the
        // restored progress dialog, and the playlist load below accepts no cached age.
        boolean needTrackInfoReload = false;
        if (savedInstanceState != null) {
            // Keys must match onSaveInstanceState exactly, including the spelling LastBad7Html.
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            pendingTrackInfoItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingTrackInfoItem != null) {
                needTrackInfoReload = true;
            }

            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

            // The last status line is put back so the title does not go blank until the service
            // sends new text.
            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null) {
                setTrackTitle(statusText);
            }

            startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        // Cleared on every creation, so a restored activity never starts playback by itself.
        pendingPlayback = false;

        // When the manager is idle, the list source is decided now. Otherwise a load or expansion
        // is already running and its broadcast will deliver the list.
        if (!Audio258203_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio258203_track_types, R.array.Audio258203_track_files);
            if (playlistExpandable) {
                needRefreshAction = true;
                // a saved playlist may be up to a day old unless track info is being restored
                loadPlaylist(!showingTrackInfo && !needTrackInfoReload ? 86400000L : 0L);
            } else {
                // Fixed list built from the title, description, type and file resource arrays. The
                // preference modes are applied and refreshList shows it at once.
                Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
                builder.path = "Audio258203/playlist_737912_540217_258203";
                Playlist.PlaylistBuilder resourceBuilder = builder.addTracks(this, R.array.Audio258203_track_files,
                        R.array.Audio258203_track_titles, R.array.Audio258203_track_descriptions,
                        R.array.Audio258203_track_types);
                resourceBuilder.sourceMode = Playlist.PlaylistSourceMode.AUTOMATIC;
                resourceBuilder.shuffleMode = loadShuffleMode();
                resourceBuilder.repeatMode = loadRepeatMode();
                resourceBuilder.ownerClassName = getClass().getName();
                playlist = resourceBuilder.build();
                refreshList();
            }
        } else {
            // Only on a fresh start does the activity recompute these; after recreation the bundle
            // values already hold them.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this, R.array.Audio258203_track_types, R.array.Audio258203_track_files);
                needRefreshAction = playlistExpandable;
            }
            // A running expansion shows the refresh spinner, or defers it until the menu exists.
            if (Audio258203_PlaylistManager.isExpanding(this)) {
                showRefreshAction();
            }
        }

        // Volume keys then change the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        LinearLayout adLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdManager.loadAds(this, adLayout);

        Display display = ((WindowManager) getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            displayRotation = display.getRotation();
        }

        // -1 makes applyToolbarColors take the tints from the toolbar theme, since no palette
        // color exists yet.
        applyToolbarColors(-1);
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio258203_activity_title);
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isParentReachable() {
        // Reachability of the parent screen is left to the shared static helper.
        return parentChecker.isReachable(this, "material");
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    /**
     * statusText is stored even when the view is missing, because onSaveInstanceState saves it and
     * the Stopped and now-playing handlers compare it with the no-track text.
     */
    private void setTrackTitle(String title) {
        statusText = title;
        if (titleView == null) {
            titleView = (TextView) findViewById(R.id.track_title);
        }
        if (titleView != null) {
            titleView.setText(title);
        }
    }

    /**
     * The view is looked up once and cached. onStop clears titleView and seekBar but not the time
     * labels.
     */
    private void setCurrentTime(String formattedTime) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(formattedTime);
        }
    }

    private void setTotalTime(String formattedTime) {
        if (totalTimeView == null) {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(formattedTime);
        }
    }

    /**
     * Shows exactly one of play and pause. Pause shows only when playing is requested and the
     * service holds this list, so playback of another list leaves play visible.
     */
    private void updatePlayPauseButtons(boolean playing) {
        playing = playing && isPlayingThisPlaylist();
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

    /**
     * True whenever the service is bound and holds the same list. It does not check whether
     * anything is actually playing.
     */
    private boolean isPlayingThisPlaylist() {
        return audioService != null && playlist != null && playlist.isSameList(audioService.getPlaylist());
    }

    /**
     * Asks the manager service to read the JSON list file. maxAgeMillis is passed through as the
     * MAX_AGE_MILLISECS extra. The answer comes back to PlaylistManagerReceiver as PLAYLIST_LOADED
     * or PLAYLIST_NOT_LOADED.
     */
    private void loadPlaylist(long maxAgeMillis) {
        Intent intent = new Intent("com.mivorio.dev540217.app737912.Audio258203.PlaylistManager.action.LOAD", null, this, Audio258203_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev540217.app737912.PlaylistManager.extra.FILENAME", "Audio258203_playlist.json");
        intent.putExtra("com.mivorio.dev540217.app737912.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        startService(intent);
    }

    private void savePlaylist() {
        Intent intent = new Intent("com.mivorio.dev540217.app737912.Audio258203.PlaylistManager.action.SAVE", null, this, Audio258203_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev540217.app737912.PlaylistManager.extra.FILENAME", "Audio258203_playlist.json");
        // The intent carries only the file name, so the list itself goes through the manager's
        // static setter before the service is started.
        Audio258203_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    /**
     * Starts a rebuild from the resource arrays. An empty list with this screen's path, modes and
     * owner is placed in the manager's static slot, the array ids travel as extras, and
     * SAVE_AFTER_EXPANDING asks for the result to be written. The answer arrives as
     * PLAYLIST_EXPANDED or ERROR.
     */
    private void expandPlaylist() {
        // The application context keeps the intent's component independent of this activity
        // instance.
        Intent intent = new Intent("com.mivorio.dev540217.app737912.Audio258203.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio258203_PlaylistManager.class);
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
        builder.path = "Audio258203/playlist_737912_540217_258203";
        builder.sourceMode = Playlist.PlaylistSourceMode.AUTOMATIC;
        builder.shuffleMode = loadShuffleMode();
        builder.repeatMode = loadRepeatMode();
        builder.ownerClassName = getClass().getName();
        Audio258203_PlaylistManager.setCurrentPlaylist(builder.build());
        intent.putExtra("com.mivorio.dev540217.app737912.PlaylistManager.extra.FILES_RES_ID", R.array.Audio258203_track_files);
        intent.putExtra("com.mivorio.dev540217.app737912.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio258203_track_titles);
        intent.putExtra("com.mivorio.dev540217.app737912.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio258203_track_descriptions);
        intent.putExtra("com.mivorio.dev540217.app737912.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio258203_track_types);
        intent.putExtra("com.mivorio.dev540217.app737912.PlaylistManager.extra.FILENAME", "Audio258203_playlist.json");
        intent.putExtra("com.mivorio.dev540217.app737912.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);

        // Expands the refresh action while the rebuild runs; PLAYLIST_EXPANDED or ERROR_EXPANDING
        // collapses it.
        showRefreshAction();
    }

    private void savePlaybackState() {
        if (layoutManager != null) {

            // NO_POSITION, given when the list is empty or no row is fully visible, is stored as
            // row 0.
            int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (listIndex == RecyclerView.NO_POSITION) {
                listIndex = 0;
            }

            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", listIndex);
                    if (playlist != null) {
                        // The player state name and cursor are written with the scroll row into
                        // the activity's own preferences.
                        editor.putString("playerState", playlist.playerState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    // commit writes synchronously, so the values are on disk before onPause
                    // returns.
                    editor.commit();
                }
            }
        }
    }

    /**
     * Attaches the adapter on first use and swaps the list later, then scrolls to the row
     * savePlaybackState stored, defaulting to 0.
     */
    private void refreshList() {
        if (recyclerView != null) {
            if (recyclerView.getAdapter() == null) {
                recyclerView.setAdapter(new PlaylistAdapter(
                        this, this, this, playlist, R.layout.audio_list_row_audio258203));
            } else {
                PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.setPlaylist(playlist);
                }
            }

            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null) {
                final int listIndex = prefs.getInt("listIndex", 0);

                if (layoutManager != null) {
                    layoutManager.scrollToPosition(listIndex);
                }
            }

            // A pending start plays row 0 only if the service is stopped, or is paused on a
            // different list. Java precedence reads the test as stopped OR (paused AND not same
            // list). The request is cleared either way.
            if (pendingPlayback && playlist != null && audioService != null) {
                boolean sameList = playlist.isSameList(audioService.getPlaylist());
                if (audioService.isStopped() || audioService.isPaused() && !sameList) {
                    playTrack(0);
                }
                pendingPlayback = false;
            }
        }
    }

    // Hands the freshly loaded playlist to the service, keeping the track it is currently on.
    private void syncServicePlaylist(Playlist newPlaylist) {
        if (audioService != null && newPlaylist != null) {
            Playlist current = audioService.getPlaylist();
            if (current != null) {
                // The static sync call runs before the service's list is compared with the old and
                // new lists.
                Playlist.sync();
                // If the service still holds the activity's previous list, the new list is handed
                // over unchanged. Otherwise the service must hold the same list as the new one, or
                // it keeps its own list and nothing is handed over.
                if (!current.matches(playlist)) {
                    if (!current.isSameList(newPlaylist)) {
                        return;
                    }
                    // The cursor comes from the service's list, unless it is -1 or points at an
                    // item other than the one playing. Then the playing item is looked up in the
                    // new list, first as an item and then by URI. For example, a playing track
                    // that moved from row 3 to row 5 gives index 5.
                    int index = current.getCurrentIndex();
                    if (index == -1 || !AudioItem.areSame(current.getItem(index), audioService.getCurrentItem())) {
                        AudioItem nowPlaying = audioService.getCurrentItem();
                        if (nowPlaying != null) {
                            index = newPlaylist.indexOf(nowPlaying);
                            if (index == -1) {
                                index = newPlaylist.indexOfUri(nowPlaying.uri);
                            }
                        } else {
                            index = -1;
                        }
                    }
                    // An index not valid in the new list, such as -1 when nothing is playing,
                    // leaves the new list's cursor as it was.
                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }
                // The new list takes the service's current player state before it replaces the
                // service's list.
                newPlaylist.playerState = audioService.getState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.startPosition = 0;
        }
    }

    @Override
    public final void onItemClick(int position) {
        // Negative positions, such as RecyclerView.NO_POSITION, are ignored.
        if (position >= 0) {
            playTrack(position);
        }
    }

    @Override
    public final void onCreateTrackContextMenu(final ContextMenu menu, final int listIndex) {
        // Each entry's group id names the action and its item id carries the row, so
        // onContextItemSelected switches on the group and reads the row from the id. Rows outside
        // the list get no menu.
        if (playlist != null && playlist.isValidIndex(listIndex)) {
            AudioItem item = playlist.getItem(listIndex);
            if (item != null) {
                menu.setHeaderTitle(item.title);
                // Group 6 is track info. It and the cache and playback entries are added only when
                // the row has an item; a null item gets just the generic header.
                menu.add(6, listIndex, Menu.NONE, R.string.audio_context_menu_track_info);
                addCacheAndPlaybackEntries(menu, item, listIndex);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            // The ringtone entry also needs a phone radio; hasTelephony treats a missing
            // TelephonyManager as having one.
            if (ringtoneAllowed && hasTelephony()) {
                menu.add(1, listIndex, Menu.NONE, R.string.audio_context_menu_ringtone);
            }
            if (notificationAllowed) {
                menu.add(2, listIndex, Menu.NONE, R.string.audio_context_menu_notification_sound);
            }
            if (alarmAllowed) {
                menu.add(3, listIndex, Menu.NONE, R.string.audio_context_menu_alarm_sound);
            }
            if (shareAllowed) {
                menu.add(4, listIndex, Menu.NONE, R.string.audio_context_menu_share);
            }
        }
    }

    /**
     * The entries of groups 11 to 19 that apply to the row: download while a downloadable track
     * has no cached file and no download, cancel while it downloads, play, pause, stop and restart
     * by what the player does with the row, restart also for a saved position, delete when cached.
     */
    private void addCacheAndPlaybackEntries(ContextMenu menu, AudioItem item, int listIndex) {
        // A row counts as current only if the service holds this list and the row is that list's
        // cursor. playing and paused are then read from the service.
        boolean current = isPlayingThisPlaylist() && playlist.isCurrentIndex(listIndex);
        boolean playing = current && audioService.isPlaying();
        boolean paused = current && audioService.isPaused();
        // CacheItem.empty() stands in for rows the cache service does not track, so the state and
        // progress checks need no null test.
        CacheItem cacheItem = cacheService != null && cacheService.contains(item.uri) ? cacheService.getItem(item.uri) : CacheItem.empty();
        boolean cached = hasCachedFile(item.uri);
        if (item.isDownloadable() && !item.type.isLiveStream() && !cached
                && cacheItem.state != CacheItem.CacheState.QUEUED && cacheItem.state != CacheItem.CacheState.DOWNLOADING) {
            menu.add(11, listIndex, 0, R.string.audio_context_menu_download_and_play);
            menu.add(12, listIndex, 0, R.string.audio_context_menu_download);
        }
        if (cacheItem.state == CacheItem.CacheState.DOWNLOADING) {
            menu.add(13, listIndex, 0, R.string.audio_context_menu_cancel_download);
        }
        if (playing) {
            menu.add(16, listIndex, 0, R.string.audio_context_menu_pause);
        } else {
            // Group 15 (resume) and 14 (play) both go to playTrack. They differ only in the label
            // shown.
            menu.add(paused ? 15 : 14, listIndex, 0, paused ? R.string.audio_context_menu_resume : R.string.audio_context_menu_play);
        }
        if (playing || paused) {
            menu.add(17, listIndex, 0, R.string.audio_context_menu_stop);
        }
        // Restart also appears for a row that is not current but has a saved cache progress above
        // 0, so that position can be reset.
        if (playing || paused || cacheItem.progress > 0) {
            menu.add(18, listIndex, 0, R.string.audio_context_menu_restart);
        }
        if (cached) {
            menu.add(19, listIndex, 0, R.string.audio_context_menu_delete_cached);
        }
    }

    /**
     * Builds the share text. A titled item gives the title plus the present artist, album and year
     * in brackets. For example, title Song, no artist, album B and year 1999 gives "Song (B,
     * 1999)", followed by a space and the URI for URL items. Without a title the URI is used, or
     * an empty string. The result is always passed through the listening_to string.
     */
    private String formatNowPlaying(AudioItem item) {
        String text = "";
        if (item != null) {
            text = item.title;
            if (text == null || text.length() <= 0) {
                text = item.uri;
                if (text != null && text.length() > 0) {
                    text = item.uri;
                } else {
                    text = "";
                }
            } else {
                String artist = item.artist;
                String album = item.album;
                String year = item.year;

                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasYear = year != null && year.length() > 0;

                if (hasArtist || hasAlbum || hasYear) {
                    boolean needComma = false;
                    String info = text + " (";

                    if (hasArtist) {
                        needComma = true;
                        info += artist;
                    }
                    if (hasAlbum) {
                        if (needComma) {
                            info += ", ";
                        } else {
                            needComma = true;
                        }
                        info += album;
                    }
                    if (hasYear) {
                        if (needComma) {
                            info += ", ";
                        }
                        info += year;
                    }
                    text = info + ")";
                }
                if (item.isUrl()) {
                    if (text.length() > 0) {
                        text += " ";
                    }
                    text += item.uri;
                }
            }
        }

        return getString(R.string.listening_to, text);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        // A running track-info task is cancelled with interruption. Fields cleared here do not
        // affect a bundle already written in onSaveInstanceState.
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        pendingTrackInfoItem = null;
        audioService = null;
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public void onClick(View v) {
        if (v != null) {
            int id = v.getId();
            if (id == R.id.play) {

                // Play hands this activity's list to the service and asks it, via a service
                // intent, to play the list's cursor, or row 0 when there is no list. PLAYER_TYPE
                // is sent as 0.
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.startPosition = 0;

                    Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    intent.putExtra("com.mivorio.dev540217.app737912.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
                    intent.putExtra("com.mivorio.dev540217.app737912.extra.PLAYER_TYPE", 0);
                    startService(intent);
                }
            }
            else if (id == R.id.pause) {
                if (audioService != null) {
                    startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                }
            }
            else if (id == R.id.stop) {
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
            }
            else if (id == R.id.prev) {
                // When the service holds this list it moves to the previous track itself.
                // Otherwise only the local cursor moves back and the rows are redrawn to show it.
                // With no list a toast explains.
                if (isPlayingThisPlaylist()) {
                    startService(new Intent(audioService.getPreviousAction(), null, this, audioService.getClass()));
                } else if (playlist != null) {
                    playlist.previous();

                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }
            else if (id == R.id.next) {
                if (isPlayingThisPlaylist()) {
                    startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
                } else if (playlist != null) {
                    // Mirrors prev: a manual advance of the local cursor when the service is on
                    // another list or unbound.
                    playlist.advance(Playlist.AdvanceReason.MANUAL);

                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }
            else if (id == R.id.indicator_shuffle) {
                // Toggles between two states: SEQUENTIAL becomes SHUFFLE, and any other stored
                // mode becomes SEQUENTIAL.
                Playlist.ShuffleMode mode = loadShuffleMode();
                if (mode == Playlist.ShuffleMode.SEQUENTIAL) {
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                } else {
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
            }
            else if (id == R.id.indicator_repeat) {
                // Cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF, announcing each step in a
                // toast.
                Playlist.RepeatMode mode = loadRepeatMode();
                switch (mode) {
                    case OFF: {
                        setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                        break;
                    }
                    case ONE_TRACK: {
                        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                        break;
                    }
                    case ALL_TRACKS: {
                        setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                        break;
                    }
                    default: {
                        break;
                    }
                }
            }
        }
    }

    /**
     * -1 takes the primary color from the toolbar_theme attribute, keeping the previous value when
     * the attribute resolves to 0. The accent is the theme's secondary color for that primary, or
     * the primary itself without a theme. Playback buttons, title and times get the primary; the
     * shuffle and repeat buttons get the accent.
     */
    private void applyToolbarColors(int color) {
        if (color == -1) {
            int themeId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
            if (themeId != 0) {
                primaryColor = ThemeUtils.getPrimaryColor(ThemeUtils.createThemedContext(this, themeId));
            }
        } else {
            primaryColor = color;
        }

        accentColor = primaryColor;
        int themeId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
        if (themeId != 0) {
            accentColor = ThemeUtils.getSecondaryColor(ThemeUtils.createThemedContext(this, themeId), primaryColor);
        }

        ImageView iv = (ImageView) findViewById(R.id.play);
        if (iv != null) {
            iv.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }

        iv = (ImageView) findViewById(R.id.pause);
        if (iv != null) {
            iv.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }

        TextView tv = (TextView) findViewById(R.id.track_title);
        if (tv != null) {
            tv.setTextColor(primaryColor);
        }

        tv = (TextView) findViewById(R.id.time_current);
        if (tv != null) {
            tv.setTextColor(primaryColor);
        }

        iv = (ImageView) findViewById(R.id.prev);
        if (iv != null) {
            iv.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }

        iv = (ImageView) findViewById(R.id.next);
        if (iv != null) {
            iv.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }

        iv = (ImageView) findViewById(R.id.indicator_shuffle);
        if (iv != null) {
            iv.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }

        iv = (ImageView) findViewById(R.id.indicator_repeat);
        if (iv != null) {
            iv.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }

        tv = (TextView) findViewById(R.id.time_total);
        if (tv != null) {
            tv.setTextColor(primaryColor);
        }
    }

    @Override
    protected void onToolbarSwatchReady(int color, int textColor) {

        // -1 means the palette produced no color, so the controls background stays as it was. The
        // text color becomes the new primary, and -1 there falls back to the theme.
        if (color != -1) {
            toolbarColor = color;
            LinearLayout layout = (LinearLayout) findViewById(R.id.music_controls);
            if (layout != null) {
                layout.setBackgroundColor(toolbarColor);
            }
        }

        applyToolbarColors(textColor);
    }

    @Override
    protected void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
        switch (requestCode) {
            case CAN_WRITE_SETTINGS_REQUEST: {
                // The result code is ignored; the grant is re-read from the system on return from
                // the settings screen.
                boolean permissionGranted = canWriteSettings();
                if (permissionGranted) {
                    // On a grant, the pending sound request moves on to the storage permission
                    // step. On a refusal, the pending pair is dropped.
                    if (pendingRequestCode != -1 && pendingTrackIndex != -1) {
                        requestStoragePermission(pendingRequestCode, pendingTrackIndex);
                    }
                } else {
                    pendingRequestCode = -1;
                    pendingTrackIndex = -1;
                }
                break;
            }
            default: {
                break;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * One listener serves both OK and Cancel, so callers tell them apart by the which argument;
     * Cancel reaches their default branch. Back or an outside touch goes to cancelListener.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener okListener, DialogInterface.OnCancelListener cancelListener) {
        new android.support.v7.app.AlertDialog.Builder(this).setMessage(message)
                .setPositiveButton(android.R.string.ok, okListener)
                .setNegativeButton(android.R.string.cancel, okListener)
                .setOnCancelListener(cancelListener)
                .create().show();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);

        // The share item is pinned to the bar with its icon; otherwise it is removed from the
        // menu.
        if (showShareAction) {
            MenuItem item = menu.findItem(R.id.share);
            if (item != null) {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (item != null) {
                    item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    item.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }

        // The refresh item is kept and remembered only for expandable lists. A spinner request
        // made before the menu existed is replayed here.
        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (startProgressWhenReady) {
                showRefreshAction();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        // The three-argument overload of the base class finishes the menu, with false as the last
        // argument.
        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Each time the menu opens, the checked shuffle and repeat entries are taken from
        // preferences, so they match changes made with the indicator buttons.
        MenuItem shuffleMenu = menu.findItem(R.id.shuffle_mode);
        if (shuffleMenu != null) {
            SubMenu submenu = shuffleMenu.getSubMenu();
            if (submenu != null) {
                Playlist.ShuffleMode mode = loadShuffleMode();
                MenuItem child = submenu.findItem(mode == Playlist.ShuffleMode.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on);
                if (child != null) {
                    child.setChecked(true);
                }
            }
        }

        MenuItem repeatMenu = menu.findItem(R.id.repeat_mode);
        if (repeatMenu != null) {
            SubMenu submenu = repeatMenu.getSubMenu();
            if (submenu != null) {
                Playlist.RepeatMode mode = loadRepeatMode();
                int itemId;
                switch (mode) {
                    case ONE_TRACK: {
                        itemId = R.id.repeat_mode_single;
                        break;
                    }
                    case ALL_TRACKS: {
                        itemId = R.id.repeat_mode_all;
                        break;
                    }
                    case OFF:
                    default: {
                        itemId = R.id.repeat_mode_off;
                        break;
                    }
                }
                MenuItem child = submenu.findItem(itemId);
                if (child != null) {
                    child.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        int itemId = item.getItemId();
        // The item id is the playlist row set in onCreateTrackContextMenu; -1 falls through to
        // super.
        if (itemId != -1) {
            switch (item.getGroupId()) {
                // Groups 1 to 3 set a sound. Without the write-settings grant the user is sent to
                // the system screen first; with it, the storage step runs. The event counts as
                // handled even when the flag blocks it.
                case 1: {
                    if (ringtoneAllowed) {
                        if (canWriteSettings()) {
                            requestStoragePermission(RINGTONE_PERMISSION_REQUEST, itemId);
                        } else {
                            requestWriteSettingsPermission(RINGTONE_PERMISSION_REQUEST, itemId);
                        }
                    }
                    return true;
                }
                case 2: {
                    if (notificationAllowed) {
                        if (canWriteSettings()) {
                            requestStoragePermission(NOTIFICATION_PERMISSION_REQUEST, itemId);
                        } else {
                            requestWriteSettingsPermission(NOTIFICATION_PERMISSION_REQUEST, itemId);
                        }
                    }
                    return true;
                }
                case 3: {
                    if (alarmAllowed) {
                        if (canWriteSettings()) {
                            requestStoragePermission(ALARM_PERMISSION_REQUEST, itemId);
                        } else {
                            requestWriteSettingsPermission(ALARM_PERMISSION_REQUEST, itemId);
                        }
                    }
                    return true;
                }
                case 4: {
                    if (shareAllowed) {
                        // Share builds the text from formatNowPlaying for the row. A missing list
                        // or item shows a toast and no chooser.
                        Intent shareIntent = null;
                        if (playlist != null) {
                            AudioItem audioItem = playlist.getItem(itemId);
                            if (audioItem != null) {
                                String subject = formatNowPlaying(audioItem);
                                if (subject.length() == 0) {
                                    subject = getString(R.string.listening_to, AppInfo.getAppName(this, appNameResId));
                                }

                                shareIntent = new Intent(Intent.ACTION_SEND);
                                shareIntent.setType("text/plain");
                                shareIntent.putExtra(Intent.EXTRA_TEXT, subject);
                            } else {
                                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                            }
                        } else {
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }

                        if (shareIntent != null) {
                            startActivity(shareIntent);
                        }
                    }
                    return true;
                }

                case 6: {
                    if (playlist != null) {
                        AudioItem trackItem = playlist.getItem(itemId);
                        if (trackItem != null) {
                            // Only the item is stored here. Preparing dialog 3 reads
                            // pendingTrackInfoItem and starts the matching fetch.
                            pendingTrackInfoItem = trackItem;
                            showDialog(DIALOG_TRACK_INFO_PROGRESS);
                        }
                    }
                    return true;
                }

                // Download and play (group 11) and download only (group 12) differ in the autoplay
                // argument. A bound cache service is called directly; otherwise a DOWNLOAD intent
                // starts it. Live streams and non-downloadable items are skipped.
                case 11: {
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(itemId);
                        if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                            if (cacheService != null) {
                                cacheService.startDownload(audioItem.uri, false, true);
                            } else {
                                Intent intent = new Intent("com.mivorio.dev540217.app737912.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.mivorio.dev540217.app737912.extra.FROM_URI", audioItem.uri);
                                intent.putExtra("com.mivorio.dev540217.app737912.extra.AUTOPLAY", true);
                                startService(intent);
                            }
                        }
                    }
                    return true;
                }

                case 12: {
                    if (playlist != null) {
                        AudioItem uncachedItem = playlist.getItem(itemId);
                        if (uncachedItem != null && uncachedItem.isDownloadable() && !uncachedItem.type.isLiveStream()) {
                            if (cacheService != null) {
                                cacheService.startDownload(uncachedItem.uri, false, false);
                            } else {
                                Intent intent = new Intent("com.mivorio.dev540217.app737912.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.mivorio.dev540217.app737912.extra.FROM_URI", uncachedItem.uri);
                                intent.putExtra("com.mivorio.dev540217.app737912.extra.AUTOPLAY", false);
                                startService(intent);
                            }
                        }
                    }
                    return true;
                }

                // Cancelling needs the bound service; without it the entry does nothing.
                case 13: {
                    if (playlist != null && cacheService != null) {
                        AudioItem audioItem = playlist.getItem(itemId);
                        if (audioItem != null) {
                            cacheService.cancelDownload(audioItem.uri);
                        }
                    }
                    return true;
                }

                case 14:
                case 15: {
                    playTrack(itemId);
                    return true;
                }

                // Pause and stop act only when this row is the service's current track in this
                // list; for other rows the entry does nothing.
                case 16: {
                    if (audioService != null && playlist != null) {
                        boolean sameList = playlist.isSameList(audioService.getPlaylist());
                        boolean pauseAtCursor = sameList && playlist.isCurrentIndex(itemId);

                        if (pauseAtCursor) {
                            audioService.startPosition = 0;
                            audioService.setAutoPlay(false);
                            startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                        }
                    }
                    return true;
                }

                case 17: {
                    if (audioService != null && playlist != null) {
                        boolean sameList = playlist.isSameList(audioService.getPlaylist());
                        boolean playAtCursor = sameList && playlist.isCurrentIndex(itemId);

                        if (playAtCursor) {
                            audioService.startPosition = 0;
                            audioService.setAutoPlay(false);
                            startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                        }
                    }
                    return true;
                }

                // Restart seeks the current track to 0 and resets its cache progress. For any
                // other row it resets only the saved cache progress, which needs the bound cache
                // service. Rows are redrawn whenever something changed.
                case 18: {
                    if (audioService != null && playlist != null) {
                        boolean sameList = playlist.isSameList(audioService.getPlaylist());
                        boolean playAtCursor = sameList && playlist.isCurrentIndex(itemId);

                        boolean needRefresh = false;
                        if (playAtCursor) {
                            audioService.startPosition = 0;
                            audioService.setAutoPlay(false);
                            audioService.seekTo(0);
                            if (cacheService != null) {
                                cacheService.setProgress(playlist.getUri(itemId), 0);
                            }
                            needRefresh = true;
                        } else if (cacheService != null) {
                            cacheService.setProgress(playlist.getUri(itemId), 0);
                            needRefresh = true;
                        }
                        if (needRefresh) {
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                    return true;
                }

                // Deleting uses the bound cache service or a DELETE intent to start it.
                case 19: {
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(itemId);
                        if (audioItem != null) {
                            if (cacheService != null) {
                                cacheService.deleteFile(audioItem.uri);
                            } else {
                                Intent intent = new Intent("com.mivorio.dev540217.app737912.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.mivorio.dev540217.app737912.extra.FROM_URI", audioItem.uri);
                                startService(intent);
                            }
                        }
                    }
                    return true;
                }

                default: {
                    break;
                }
            }
        }

        return super.onContextItemSelected(item);
    }

    @Override
    protected void onPause() {
        super.onPause();
        // The scroll row is saved on every pause, so refreshList can return to it after recreation
        // or a later load.
        savePlaybackState();
        retainingConfig = false;
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Set when the activity keeps an object across a configuration change; the next onPause
        // clears it.
        retainingConfig = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * pendingTrackIndex holds the playlist row to use. The pending request is
     * cleared for every request code, including those passed to super.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case RINGTONE_PERMISSION_REQUEST: {
                // Only one permission is ever requested, so the first grant result decides.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            }
            case NOTIFICATION_PERMISSION_REQUEST: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            }
            case ALARM_PERMISSION_REQUEST: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            }
            default: {
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
            }
        }
        // Cleared after every result, so a later settings-screen return has nothing left to
        // resume.
        pendingRequestCode = -1;
        pendingTrackIndex = -1;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;

        switch (item.getItemId()) {
            case R.id.share: {
                String subject = "";
                // The service's now-playing text is used unless it equals the no-track text. A URL
                // item gets its URI appended.
                if (audioService != null && audioService.hasTrack()) {
                    String trackTitle = audioService.getNowPlayingText();
                    if (trackTitle != null && trackTitle.length() > 0 && !trackTitle.equals(getString(R.string.no_track))) {
                        subject = getString(R.string.listening_to, trackTitle);
                    }

                    AudioItem audioItem = audioService.getCurrentItem();
                    if (audioItem != null && audioItem.isUrl()) {
                        if (subject.length() > 0) {
                            subject += " ";
                        }
                        subject += audioItem.uri;
                    }
                } else {
                    // Without a track in the service, the list's cursor item is described instead,
                    // when there is a cursor.
                    if (playlist != null && playlist.getCurrentIndex() != -1) {
                        subject = formatNowPlaying(playlist.getCurrentItem());
                    }
                }

                // The last fallback names the app, so the share text is never empty.
                if (subject.length() == 0) {
                    subject = getString(R.string.listening_to, AppInfo.getAppName(this, appNameResId));
                }

                Intent sharingIntent = new Intent(Intent.ACTION_SEND);
                sharingIntent.setType("text/plain");
                sharingIntent.putExtra(Intent.EXTRA_TEXT, subject);
                startActivity(sharingIntent);

                handled = true;
                break;
            }

            case R.id.stop: {
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
                handled = true;
                break;
            }

            // Refresh saves the scroll row first, then rebuilds the list through the manager.
            case R.id.refresh: {
                savePlaybackState();
                expandPlaylist();
                handled = true;
                break;
            }

            // The shuffle entries leave handled false, so super also receives them. The repeat
            // entries count as handled only when a list exists.
            case R.id.shuffle_mode_on: {
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;
            }
            case R.id.shuffle_mode_off: {
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;
            }
            case R.id.repeat_mode_off: {
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                }
                break;
            }
            case R.id.repeat_mode_single: {
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                }
                break;
            }
            case R.id.repeat_mode_all: {
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }
                break;
            }
            case R.id.goto_current_track: {
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
            }
        }

        return handled || super.onOptionsItemSelected(item);
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        // Dialog 2 is filled from the saved fields. Artist, album, year, stream and description
        // each hide their heading, divider and text when the value is empty. The title falls back
        // to the no-title string.
        if (id == DIALOG_TRACK_INFO) {
            if (showingTrackInfo && trackInfoView != null) {
                TextView tv = (TextView) trackInfoView.findViewById(R.id.title_text);
                if (tv != null) {
                    if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
                        tv.setText(trackInfoTitle);
                    } else {
                        tv.setText(getString(R.string.track_has_no_title));
                    }
                }

                View heading = trackInfoView.findViewById(R.id.artist_heading);
                View trackInfoLine = trackInfoView.findViewById(R.id.artist_line);
                tv = (TextView) trackInfoView.findViewById(R.id.artist_text);
                if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (trackInfoLine != null) {
                        trackInfoLine.setVisibility(View.VISIBLE);
                    }
                    if (tv != null) {
                        tv.setText(trackInfoArtist);
                        tv.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (trackInfoLine != null) {
                        trackInfoLine.setVisibility(View.GONE);
                    }
                    if (tv != null) {
                        tv.setVisibility(View.GONE);
                    }
                }

                heading = trackInfoView.findViewById(R.id.album_heading);
                trackInfoLine = trackInfoView.findViewById(R.id.album_line);
                tv = (TextView) trackInfoView.findViewById(R.id.album_text);
                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (trackInfoLine != null) {
                        trackInfoLine.setVisibility(View.VISIBLE);
                    }
                    if (tv != null) {
                        tv.setText(trackInfoAlbum);
                        tv.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (trackInfoLine != null) {
                        trackInfoLine.setVisibility(View.GONE);
                    }
                    if (tv != null) {
                        tv.setVisibility(View.GONE);
                    }
                }

                heading = trackInfoView.findViewById(R.id.year_heading);
                trackInfoLine = trackInfoView.findViewById(R.id.year_line);
                tv = (TextView) trackInfoView.findViewById(R.id.year_text);
                if (trackInfoYear != null && trackInfoYear.length() > 0) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (trackInfoLine != null) {
                        trackInfoLine.setVisibility(View.VISIBLE);
                    }
                    if (tv != null) {
                        tv.setText(trackInfoYear);
                        tv.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (trackInfoLine != null) {
                        trackInfoLine.setVisibility(View.GONE);
                    }
                    if (tv != null) {
                        tv.setVisibility(View.GONE);
                    }
                }

                heading = trackInfoView.findViewById(R.id.shoutcast_heading);
                trackInfoLine = trackInfoView.findViewById(R.id.shoutcast_line);
                tv = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }

                    if (trackInfoLine != null) {
                        trackInfoLine.setVisibility(View.VISIBLE);
                    }
                    if (tv != null) {
                        tv.setText(trackInfoShoutcast);
                        tv.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (trackInfoLine != null) {
                        trackInfoLine.setVisibility(View.GONE);
                    }
                    if (tv != null) {
                        tv.setVisibility(View.GONE);
                    }
                }
                heading = trackInfoView.findViewById(R.id.description_heading);
                trackInfoLine = trackInfoView.findViewById(R.id.description_line);
                tv = (TextView) trackInfoView.findViewById(R.id.description_text);
                if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (trackInfoLine != null) {
                        trackInfoLine.setVisibility(View.VISIBLE);
                    }
                    if (tv != null) {
                        tv.setText(trackInfoDescription);
                        tv.setVisibility(View.VISIBLE);
                        // The scroll is posted so it runs after the dialog lays out the
                        // description. Scrolling earlier would be clamped to the height before
                        // layout.
                        final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            scrollView.post(new Runnable() {
                                @Override
                                public final void run() {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (trackInfoLine != null) {
                        trackInfoLine.setVisibility(View.GONE);
                    }
                    if (tv != null) {
                        tv.setVisibility(View.GONE);
                    }
                }
            }
        } else if (id == DIALOG_TRACK_INFO_PROGRESS) {
            // Each time dialog 3 is prepared, including re-shown after recreation, it starts a
            // fetch for the pending item. A null item has the dialog removed on the next pass
            // through the handler.
            final AudioItem item = pendingTrackInfoItem;
            if (item != null) {
                if (item.type.isLiveStream()) {
                    // Live streams fetch their page with CacheInfoTask unless this URL failed
                    // before. A repeat failure URL, or a null one, goes straight to an empty
                    // result.
                    if (isNewHtml(item.uri)) {
                        pendingTrackInfoItem = item;
                        CacheInfoTask.FetchListener receiver = new CacheInfoTask.FetchListener() {
                            @Override
                            public void onResult(TrackInfo2 info) {
                                showTrackInfo(item, info);
                            }

                            @Override
                            public void onError(String url, int code) {
                                // Only codes -1 and -3 mark the URL as bad. The dialog stays up in
                                // that case until the user cancels it.
                                if (code == -1 || code == -3) lastBadHtml = url;
                            }
                        };
                        CacheInfoTask task = new CacheInfoTask(receiver);
                        trackInfoTask = task;
                        task.execute(new String[]{item.uri});
                    } else {
                        showTrackInfo(item, TrackInfo2.empty());
                    }
                } else {
                    pendingTrackInfoItem = item;
                    // Local tracks report through Audio258203InfoListener. Assets are opened by
                    // path relative to the playlist folder, for example folder music and file
                    // a.mp3 give music/a.mp3. Other items are passed to FileTrackInfoTask as URIs.
                    InfoCallback receiver = new Audio258203InfoListener(this, item);
                    if (item.isAsset()) {
                        AssetTrackInfoTask task = new AssetTrackInfoTask(receiver);
                        trackInfoTask = task;

                        try {
                            String fileName = item.uri;
                            String folder = playlist.folder;
                            String path = folder != null && !"".equals(folder) ? folder + "/" + fileName : fileName;
                            task.execute(new AssetFileDescriptor[]{getAssets().openFd(path)});
                        } catch (IOException ioe) {
                            ioe.printStackTrace();
                            trackInfoTask = null;
                            pendingTrackInfoItem = null;
                            if (handler != null) {
                                handler.post(new Runnable() {
                                    @Override
                                    public final void run() {
                                        removeDialog(DIALOG_TRACK_INFO_PROGRESS);
                                    }
                                });
                            }
                        }
                    } else {
                        FileTrackInfoTask task = new FileTrackInfoTask(receiver);
                        trackInfoTask = task;
                        task.execute(new String[]{item.uri});
                    }
                }
            } else {
                if (handler != null) {
                    handler.post(new Runnable() {
                        @Override
                        public final void run() {
                            removeDialog(DIALOG_TRACK_INFO_PROGRESS);
                        }
                    });
                }
            }
        }
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        // Only expandable lists are refreshed on return. An EXPANDED status rebuilds the list
        // again, and a SAVED status reloads the file accepting a day-old copy; other statuses do
        // nothing.
        if (playlistExpandable) {
            AdManager.onRestart();
            PlaylistStatus status = Audio258203_PlaylistManager.getStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                loadPlaylist(86400000L);
            }
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // The item is saved only while a fetch is pending; onCreate treats its presence as a
        // request to redo the lookup.
        if (pendingTrackInfoItem != null) {
            outState.putParcelable("GettingTrackInfo", pendingTrackInfoItem);
        }
        outState.putString("LastBad7Html", lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);

        // The scroll offset is read from the live dialog only while it is showing; otherwise no
        // offset is written and onCreate restores 0.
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
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;
        switch (id) {
            case DIALOG_TRACK_INFO: {
                // A fresh view is inflated on each creation. prepareTrackInfoDialog removes the
                // dialog, so each showing gets new views.
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                dialog = new android.support.v7.app.AlertDialog.Builder(this).setTitle(R.string.audio_context_menu_track_info)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public final void onClick(DialogInterface di, int which) {
                                // OK and cancel both clear showingTrackInfo, so a later recreation
                                // does not reopen the dialog.
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public final void onCancel(DialogInterface di) {
                                showingTrackInfo = false;
                            }
                        })
                        .create();
                break;
            }
            case DIALOG_TRACK_INFO_PROGRESS: {
                ProgressDialog dlg = new ProgressDialog(this);
                dialog = dlg;
                dlg.setMessage(getString(R.string.getting_track_info));
                dlg.setIndeterminate(true);
                // Cancelling the spinner stops the fetch and forgets the item, but only when a
                // task exists. Otherwise the dialog just closes.
                dlg.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface di) {
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            pendingTrackInfoItem = null;
                            removeDialog(DIALOG_TRACK_INFO_PROGRESS);
                        }
                    }
                });
                break;
            }
            default: {
                dialog = super.onCreateDialog(id);
                break;
            }
        }
        return dialog;
    }

    @Override
    protected void onStart() {

        super.onStart();

        // The player type is read on every start, though the intents below send type 0.
        playerType = PodcastPreferences.getPlayerType(this);

        if (!serviceBound && !serviceBindRequested) {
            serviceBindRequested = true;
            // Binding uses a START action with BIND_AUTO_CREATE, so the service is created if
            // needed. The connection arrives later in playbackConnection.
            Intent intent = new Intent("com.mivorio.dev540217.app737912.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.mivorio.dev540217.app737912.extra.PLAYER_TYPE", 0);
            bindService(intent, playbackConnection, Context.BIND_AUTO_CREATE);
        }
        if (!cacheServiceBound) {
            // The flag takes bindService's return value, so it is true as soon as the bind is
            // accepted, before the connection arrives.
            cacheServiceBound = bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
        }

        // Each receiver is registered once per start and unregistered in onStop, so none outlives
        // the visible period.
        if (audioServiceReceiver == null) {
            IntentFilter audioServiceFilter = new IntentFilter("com.mivorio.dev540217.app737912.broadcast.STATE_CHANGED");
            audioServiceFilter.addAction("com.mivorio.dev540217.app737912.broadcast.NOW_PLAYING_TEXT_CHANGED");
            audioServiceFilter.addAction("com.mivorio.dev540217.app737912.broadcast.POSITION_CHANGED");
            audioServiceFilter.addAction("com.mivorio.dev540217.app737912.broadcast.TRACK_CHANGED");
            audioServiceFilter.addAction("com.mivorio.dev540217.app737912.broadcast.ERROR");
            audioServiceFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                registerReceiver(audioServiceReceiver, audioServiceFilter);
            }
        }

        if (ringtoneReceiver == null) {
            IntentFilter ringtoneFilter = new IntentFilter("com.mivorio.dev540217.app737912.SetRingtoneService.RINGTONE_SET");
            ringtoneFilter.addAction("com.mivorio.dev540217.app737912.SetRingtoneService.ERROR");
            ringtoneFilter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                registerReceiver(ringtoneReceiver, ringtoneFilter);
            }
        }

        if (playlistManagerReceiver == null) {
            IntentFilter playlistFilter = new IntentFilter("com.mivorio.dev540217.app737912.Audio258203.PlaylistManager.broadcast.PLAYLIST_LOADED");
            playlistFilter.addAction("com.mivorio.dev540217.app737912.Audio258203.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            playlistFilter.addAction("com.mivorio.dev540217.app737912.Audio258203.PlaylistManager.broadcast.PLAYLIST_SAVED");
            playlistFilter.addAction("com.mivorio.dev540217.app737912.Audio258203.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            playlistFilter.addAction("com.mivorio.dev540217.app737912.Audio258203.PlaylistManager.broadcast.ERROR");
            playlistFilter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                registerReceiver(playlistManagerReceiver, playlistFilter);
            }
        }

        // Refreshes the seek bar against a service still bound from before; with no service yet it
        // is disabled.
        updateSeekBar();
    }

    @Override
    protected void onStop() {
        super.onStop();

        // An expandable list is written back to its file unless the manager is already saving or
        // expanding.
        if (playlistExpandable && !Audio258203_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }

        if (cacheTask != null) {
            cacheTask.cancel(true);
            cacheTask = null;
        }

        // Unbinding when only a request is pending also covers a bind that never connected.
        if (serviceBound || serviceBindRequested) {
            unbindService(playbackConnection);
            serviceBound = false;
            serviceBindRequested = false;
        }
        if (cacheServiceBound) {
            unbindService(cacheConnection);
            cacheServiceBound = false;
        }

        if (audioServiceReceiver != null) {
            unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }

        if (ringtoneReceiver != null) {
            unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }

        if (playlistManagerReceiver != null) {
            unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }

        // Dropping these cached views makes the progress tick stop and makes playTrack and
        // updateSeekBar look the views up and set the title again.
        titleView = null;
        seekBar = null;
        hideRefreshAction();
    }

    @Override
    protected void onUserLeaveHint() {
    }

    private void showRefreshAction() {
        if (refreshMenuItem != null) {
            // The refresh item's action view is expanded as a spinner. Without the menu item yet,
            // the request is remembered for onCreateOptionsMenu.
            android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
            startProgressWhenReady = false;
        } else {
            startProgressWhenReady = true;
        }
    }

    private void hideRefreshAction() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        startProgressWhenReady = false;
    }

    private Playlist.ShuffleMode loadShuffleMode() {
        Playlist.ShuffleMode mode = null;

        SharedPreferences prefs = getSharedPreferences(AUDIO_PREFS_NAME, MODE_PRIVATE);
        if (prefs != null) {
            // The stored name goes through valueOf, which throws IllegalArgumentException for a
            // name not in the enum.
            mode = Playlist.ShuffleMode.valueOf(prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
        }
        if (mode == null) {
            if (playlist != null) {
                mode = playlist.shuffleMode;
            } else if (audioService != null) {
                mode = audioService.getShuffleMode();
            } else {
                mode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return mode;
    }

    private Playlist.RepeatMode loadRepeatMode() {
        Playlist.RepeatMode mode = null;

        SharedPreferences prefs = getSharedPreferences(AUDIO_PREFS_NAME, MODE_PRIVATE);
        if (prefs != null) {
            // REPEAT_MODE defaults to OFF and is read the same way as the shuffle mode.
            mode = Playlist.RepeatMode.valueOf(prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
        }
        if (mode == null) {
            if (playlist != null) {
                mode = playlist.repeatMode;
            } else if (audioService != null) {
                mode = audioService.getRepeatMode();
            } else {
                mode = Playlist.RepeatMode.OFF;
            }
        }
        return mode;
    }

    private void updateShuffleIndicator(Playlist.ShuffleMode mode) {

        ImageButton shuffleButton = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null) {
            // SHUFFLE keeps the current drawable with the primary tint. Every other mode resets
            // the icon and uses the accent tint.
            switch (mode) {
                case SEQUENTIAL: {
                    shuffleButton.setImageDrawable(
                            getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleButton.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                    break;
                }
                case SHUFFLE: {
                    shuffleButton.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
                    break;
                }
                default: {
                    shuffleButton.setImageDrawable(
                            getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleButton.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                    break;
                }
            }
        }
    }

    private void updateRepeatIndicator(Playlist.RepeatMode mode) {
        ImageView repeatButton = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeatButton != null) {
            // ONE_TRACK swaps to the repeat-one icon. ALL_TRACKS keeps the plain icon in the
            // primary tint, and OFF uses the accent; the later setColorFilter call is the one that
            // stays.
            switch (mode) {
                case OFF: {
                    repeatButton.setImageDrawable(
                            getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatButton.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                    break;
                }
                case ONE_TRACK: {
                    repeatButton.setImageDrawable(
                            getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    repeatButton.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
                    break;
                }
                case ALL_TRACKS: {
                    repeatButton.setImageDrawable(
                            getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatButton.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                    repeatButton.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
                    break;
                }
                default: {
                    repeatButton.setImageDrawable(
                            getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatButton.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                    break;
                }
            }
        }
    }

    private boolean isNewHtml(String url) {
        // A null URL counts as not new, so onPrepareDialog shows empty info for it.
        return url != null && !url.equals(lastBadHtml);
    }

    /**
     * May be called from a background task, so the fields and the dialog are changed only inside
     * the posted runnable. The Handler was created with the activity. A stream's page has no tags,
     * so artist, album and year are blanked; a local track's tags go through
     * Audio258203InfoListener.
     */
    void showTrackInfo(final AudioItem item, final TrackInfo2 trackInfo) {

        // Cleared at once on the calling thread, so a cancel of the spinner after this point finds
        // no task to stop.
        trackInfoTask = null;
        pendingTrackInfoItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public final void run() {
                    removeDialog(DIALOG_TRACK_INFO_PROGRESS);
                    // The test compares by reference with TrackInfo2.empty(). A song title is
                    // added after a blank line, for example station Radio X and song Tune give
                    // "Radio X", two line separators, then "Tune".
                    if (trackInfo == null || trackInfo == TrackInfo2.empty()) {
                        trackInfoTitle = item.title;
                        trackInfoShoutcast = "";
                    } else {
                        String separator = System.getProperty("line.separator");
                        if (trackInfo.getSongTitle().length() > 0) {
                            trackInfoTitle = item.title + separator + separator + trackInfo.getSongTitle();
                        } else {
                            trackInfoTitle = item.title;
                        }
                        // The stream block is five lines: online when status is non-zero and
                        // offline for 0, then current and unique listeners, peak, maximum and
                        // bitrate.
                        trackInfoShoutcast =
                                (trackInfo.status != 0
                                        ? getString(R.string.metadata_status_online)
                                        : getString(R.string.metadata_status_offline)) + separator
                                        + getString(R.string.metadata_current_listeners, trackInfo.currentListeners, trackInfo.uniqueListeners) + separator
                                        + getString(R.string.metadata_peak_listeners, trackInfo.peakListeners) + separator
                                        + getString(R.string.metadata_max_listeners, trackInfo.maxListeners) + separator
                                        + getString(R.string.metadata_bitrate, trackInfo.bitrate);
                    }
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(DIALOG_TRACK_INFO);
                }
            });
        }
    }

    // The steps the track-info helpers (Audio258203InfoListener, Audio258203ShowInfoTask) take
    // around filling the fields.
    /** The fetch has ended: no task or item is pending any more. */
    void resetTrackInfo() {
        trackInfoTask = null;
        pendingTrackInfoItem = null;
    }

    /** A freshly filled dialog opens at the top. */
    void updateTrackInfoViews() {
        trackInfoScrollY = 0;
    }

    /** Drops dialog 2, so the next showDialog(2) builds it afresh and fills it from the fields. */
    void prepareTrackInfoDialog() {
        removeDialog(DIALOG_TRACK_INFO);
    }

    private boolean hasCachedFile(String fromUri) {
        // True only with a bound cache service, a non-empty URI and an existing file at the path
        // the service gives for it.
        return cacheService != null && fromUri != null && fromUri.length() > 0 && new File(cacheService.getPath(fromUri)).exists();
    }

    /**
     * Registered in onStart for the ringtone service's RINGTONE_SET and ERROR broadcasts.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!"com.mivorio.dev540217.app737912.SetRingtoneService.RINGTONE_SET".equals(action)) {
            }
        }
    }

    /**
     * Every playback broadcast is dropped unless the service holds this activity's list, so
     * playback of another list leaves this screen unchanged.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if (isPlayingThisPlaylist()) {
                if ("com.mivorio.dev540217.app737912.broadcast.STATE_CHANGED".equals(action)) {
                    String stateName = intent.getStringExtra("com.mivorio.dev540217.app737912.extra.STATE");

                    // The state extra goes through valueOf, which throws for a missing or unknown
                    // name.
                    switch (AudioService.PlayerState.valueOf(stateName)) {
                        // Preparing shows the new title and the pause button, stops blinking and
                        // resets the bar and time to zero.
                        case Preparing: {
                            if (audioService != null) {
                                setTrackTitle(audioService.getNowPlayingText());
                            }

                            updatePlayPauseButtons(true);
                            if (blinkTimer != null && currentTimeView != null) {
                                blinkTimer.stop();
                                currentTimeView.setVisibility(View.VISIBLE);
                            }

                            if (seekBar != null) {
                                seekBar.setProgress(0);
                            }
                            setCurrentTime("0:00");
                            break;
                        }
                        case Stopped: {
                            // The bar is looked up again because onStop may have cleared the
                            // cached field.
                            if (seekBar == null) {
                                seekBar = (SeekBar) findViewById(R.id.seekbar);
                            }
                            if (seekBar != null) {
                                seekBar.setProgress(0);
                            }
                            setCurrentTime("0:00");

                            updatePlayPauseButtons(false);
                            if (blinkTimer != null && currentTimeView != null) {
                                blinkTimer.stop();
                                currentTimeView.setVisibility(View.VISIBLE);
                            }
                            // Stopping blanks the title unless it already shows the no-track text.
                            if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                                setTrackTitle("");
                            }
                            break;
                        }
                        case Playing: {
                            // updateSeekBar sets the new duration and restarts the one-second
                            // progress tick.
                            updateSeekBar();
                            updatePlayPauseButtons(true);
                            if (blinkTimer != null && currentTimeView != null) {
                                blinkTimer.stop();
                                currentTimeView.setVisibility(View.VISIBLE);
                            }
                            break;
                        }
                        case Paused: {
                            updatePlayPauseButtons(false);
                            if (blinkTimer != null) {
                                blinkTimer.start();
                            }
                            break;
                        }
                        default: {
                            break;
                        }
                    }
                    // Rows are redrawn after any state change so their play markers follow the
                    // service.
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else if ("com.mivorio.dev540217.app737912.broadcast.POSITION_CHANGED".equals(action)) {
                    if (seekBar != null) {
                        int position = intent.getIntExtra("com.mivorio.dev540217.app737912.extra.SEEK_POSITION", 0);
                        seekBar.setProgress(position);
                        setCurrentTime(TimeFormatter.format(position));
                    }
                } else if ("com.mivorio.dev540217.app737912.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                    String nowPlayingText = intent.getStringExtra("com.mivorio.dev540217.app737912.extra.NOW_PLAYING_TEXT");
                    // Empty text becomes the no-track string. Text that arrives while stopped is
                    // blanked when the title shows something other than that string.
                    if (nowPlayingText == null || nowPlayingText.length() == 0) {
                        nowPlayingText = getString(R.string.no_track);
                    } else if (audioService != null && audioService.getState() == AudioService.PlayerState.Stopped
                            && statusText != null && !statusText.equals(getString(R.string.no_track))) {
                        nowPlayingText = "";
                    }

                    setTrackTitle(nowPlayingText);
                } else if ("com.mivorio.dev540217.app737912.broadcast.TRACK_CHANGED".equals(action)) {

                } else if ("com.mivorio.dev540217.app737912.broadcast.ERROR".equals(action)) {
                    String errorMessage = intent.getStringExtra("com.mivorio.dev540217.app737912.extra.ERROR_MESSAGE");
                    if (errorMessage != null) {
                        setTrackTitle(errorMessage);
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

    // Brings the cache states of the playlist's tracks in line with the files and the player.
    final class CacheStateTask extends AsyncTask {
        /**
         * Set by cacheConnection before execute; the background work reads the playlist and both
         * services through it.
         */
        Audio258203 activity;

        @Override
        protected final Object doInBackground(Object[] objects) {
            boolean changed = false;
            if (activity.playlist != null && activity.cacheService != null) {
                // Both cache policy flags are read once per run.
                boolean cachingEnabled = CachePolicy.isCachingEnabled();
                boolean autoDownloadEnabled = CachePolicy.isAutoDownloadEnabled();
                if (activity.audioService != null) {
                    boolean sameTrackList = activity.playlist.isSameList(activity.audioService.getPlaylist());
                    // When the service holds a different list, AudioItem.empty() is used as the
                    // now-playing item.
                    AudioItem nowPlaying = sameTrackList ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    int numTracks = activity.playlist.size();
                    // The loop re-checks isCancelled on each row, so the cancel in onStop ends it
                    // early.
                    for (int i = 0; i < numTracks && !isCancelled(); ++i) {
                        AudioItem track = activity.playlist.getItem(i);
                        if (track != null) {
                            String fromUri = track.uri;
                            boolean nowPlayingThisTrack = track.isSameAs(nowPlaying);

                            if (activity.cacheService.contains(fromUri)) {
                                CacheItem cacheItem = activity.cacheService.getItem(fromUri);
                                // A cached flag is cleared when caching is off or its file no
                                // longer exists.
                                if (cacheItem.cached && !(cachingEnabled && activity.hasCachedFile(fromUri))) {
                                    activity.cacheService.setCached(fromUri, false);
                                    changed = true;
                                }
                                CacheItem.CacheState cacheState = cacheItem.state;
                                // Queued rows start downloading when auto-download is on.
                                // Otherwise a row still marked PLAYING or STREAMING that is not
                                // the one playing in this list drops to STOPPED.
                                if (autoDownloadEnabled && cacheState == CacheItem.CacheState.QUEUED) {
                                    if (track.isDownloadable() && !track.type.isLiveStream()) {
                                        activity.cacheService.startDownload(track.uri, false, false);
                                    }
                                } else if ((cacheState == CacheItem.CacheState.PLAYING || cacheState == CacheItem.CacheState.STREAMING)
                                        && (!sameTrackList || !nowPlayingThisTrack)) {
                                    activity.cacheService.setStatus(fromUri, CacheItem.CacheState.STOPPED);
                                    changed = true;
                                }
                            }
                            // The playing row is marked STREAMING or PLAYING while the service
                            // plays, or PAUSED while paused. changed is set even if the state was
                            // already that value.
                            if (sameTrackList && nowPlayingThisTrack) {
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        activity.cacheService.setStatus(fromUri, CacheItem.CacheState.STREAMING);
                                        changed = true;
                                    } else {
                                        activity.cacheService.setStatus(fromUri, CacheItem.CacheState.PLAYING);
                                        changed = true;
                                    }
                                } else if (activity.audioService.isPaused()) {
                                    activity.cacheService.setStatus(fromUri, CacheItem.CacheState.PAUSED);
                                    changed = true;
                                }
                            }
                        }
                    }
                } else {
                    // Without a playback service only the cached flags are checked; play states
                    // are left alone.
                    int numTracks = activity.playlist.size();
                    for (int i = 0; i < numTracks && !isCancelled(); ++i) {
                        AudioItem track = activity.playlist.getItem(i);
                        if (track != null) {
                            String fromUri = track.uri;
                            if (activity.cacheService.contains(fromUri) && activity.cacheService.getItem(fromUri).cached
                                    && !(cachingEnabled && activity.hasCachedFile(fromUri))) {
                                activity.cacheService.setCached(fromUri, false);
                                changed = true;
                            }
                        }
                    }
                }
            }
            return new Boolean(changed);
        }

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final void onPostExecute(Object object) {
            Boolean changed = (Boolean) object;
            // Rows are redrawn only when something changed and the task was not cancelled.
            if (!isCancelled() && changed && activity.recyclerView != null) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    private void playTrack(int index) {
        if (playlist != null) {
            // The cursor moves even when nothing can be played yet, so a later Play starts from
            // this row.
            playlist.setCurrentIndex(index);
        }

        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        // Playback needs an adapter item at the index and a bound service. The service gets this
        // list, then a play intent carrying the index.
        if ((adapter != null ? adapter.getItem(index) : null) != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.startPosition = 0;
            audioService.setAutoPlay(false);
            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("com.mivorio.dev540217.app737912.extra.TRACK_INDEX", index);
            startService(intent);
            // Clearing titleView makes updateSeekBar fetch the new now-playing text.
            titleView = null;
            // An unbound activity binds with the same play intent; updateSeekBar then runs from
            // onServiceConnected instead of here.
            if (!serviceBound) {
                serviceBindRequested = true;
                bindService(intent, playbackConnection, Context.BIND_AUTO_CREATE);
            } else {
                updateSeekBar();
            }
        }
    }

    private void updateSeekBar() {

        // The bar is found again on each call because onStop clears the field.
        seekBar = (SeekBar) findViewById(R.id.seekbar);

        if (seekBar != null) {
            if (audioService != null && isPlayingThisPlaylist()) {
                seekBar.setEnabled(true);

                // With a track, the maximum is the duration, and position and duration labels fall
                // back to 0:00 when the service gives -1. A playing service restarts the progress
                // tick.
                if (audioService.hasTrack()) {
                    seekBar.setMax(audioService.getDuration());
                    if (titleView == null) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }

                    int position = audioService.getCurrentPosition();
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setCurrentTime(TimeFormatter.format(position));
                    } else {
                        seekBar.setProgress(0);
                        setCurrentTime("0:00");
                    }

                    int duration = audioService.getDuration();
                    if (duration != -1) {
                        setTotalTime(TimeFormatter.format(duration));
                    } else {
                        setTotalTime("0:00");
                    }

                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000L);
                    }
                } else {
                    seekBar.setProgress(0);
                }

                // User drags set the time label, and seek the service only while it holds this
                // list; progress set by code is ignored.
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public final void onProgressChanged(SeekBar bar, int progress, boolean fromUser) {
                        if (fromUser && Audio258203.this.audioService != null) {
                            if (Audio258203.this.isPlayingThisPlaylist()) {
                                Audio258203.this.audioService.seekTo(progress);
                            }

                            Audio258203.this.setCurrentTime(TimeFormatter.format(progress));
                        }
                    }

                    @Override
                    public final void onStartTrackingTouch(SeekBar bar) {
                    }

                    @Override
                    public final void onStopTrackingTouch(SeekBar bar) {
                    }
                });
                // The buttons are refreshed here as well, with pause shown only for playback of
                // this list.
                updatePlayPauseButtons(audioService.isPlaying());
            } else {
                seekBar.setEnabled(false);
            }
        }
    }

    /**
     * Handles the manager's replies. A loaded or expanded list replaces the activity's list, takes
     * the stored modes, is reconciled with the service and redrawn. Errors collapse the spinner.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            boolean updateService = true;
            String action = intent.getAction();
            if ("com.mivorio.dev540217.app737912.Audio258203.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Decided before the list is replaced: the service is updated only if it is bound
                // and holds no list or the same list. This also guarantees audioService is not
                // null when updateService stays true.
                if (audioService == null
                        || audioService.getPlaylist() != null && !audioService.getPlaylist().isSameList(playlist)) {
                    updateService = false;
                }
                Playlist.RepeatMode repeatMode = loadRepeatMode();
                Playlist.ShuffleMode shuffleMode = loadShuffleMode();
                Playlist loaded = Audio258203_PlaylistManager.getCurrentPlaylist();
                if (loaded != null) {
                    playlist = loaded;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    refreshList();
                    updateShuffleIndicator(loadShuffleMode());
                    updateRepeatIndicator(loadRepeatMode());
                    // A freshly loaded list is saved back at once through the manager.
                    savePlaylist();
                    if (updateService) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }
                    updateSeekBar();
                    // A paused service on this list restarts the blinking time after the new list
                    // is shown.
                    if (audioService != null && isPlayingThisPlaylist()
                            && audioService.getState() == AudioService.PlayerState.Paused) {
                        if (blinkTimer != null) {
                            blinkTimer.start();
                        }
                    }
                }
            } else if ("com.mivorio.dev540217.app737912.Audio258203.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // A failed or refused load falls back to rebuilding from the resource arrays.
                expandPlaylist();
            } else if ("com.mivorio.dev540217.app737912.Audio258203.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                if (audioService == null
                        || audioService.getPlaylist() != null && !audioService.getPlaylist().isSameList(playlist)) {
                    updateService = false;
                }
                Playlist.RepeatMode repeatMode = loadRepeatMode();
                Playlist.ShuffleMode shuffleMode = loadShuffleMode();
                Playlist expanded = Audio258203_PlaylistManager.getCurrentPlaylist();
                if (expanded != null) {
                    playlist = expanded;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    refreshList();
                    updateShuffleIndicator(loadShuffleMode());
                    updateRepeatIndicator(loadRepeatMode());
                    if (updateService) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }
                }
                // The spinner collapses even when the manager's current list is null.
                hideRefreshAction();
            } else if (!"com.mivorio.dev540217.app737912.Audio258203.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
                    && "com.mivorio.dev540217.app737912.Audio258203.PlaylistManager.broadcast.ERROR".equals(action)) {
                String status = intent.getStringExtra("com.mivorio.dev540217.app737912.PlaylistManager.extra.STATUS");
                if (status != null) {
                    // Only ERROR broadcasts reach here. The status goes through valueOf, which
                    // throws for an unknown name, and only ERROR_EXPANDING collapses the spinner.
                    switch (PlaylistStatus.valueOf(status)) {
                        case ERROR_EXPANDING:
                            hideRefreshAction();
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }

    private boolean canWriteSettings() {
        // Before API 23 there is no user grant for system settings, so writing counts as allowed.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return Settings.System.canWrite(this);
        }
        return true;
    }

    private boolean hasTelephony() {
        TelephonyManager telephonyManager = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
        // A missing TelephonyManager counts as telephony; only PHONE_TYPE_NONE counts as none.
        return telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    private void requestWriteSettingsPermission(int requestCode, int trackIndex) {
        // The request is stored first, because the reply arrives in onActivityResult or a dialog
        // callback after this method returns.
        pendingRequestCode = requestCode;
        pendingTrackIndex = trackIndex;
        showConfirmDialog(getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener() {
            @Override
            public final void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE: {
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        intent.setData(Uri.parse(WRITE_SETTINGS_PACKAGE_URI));
                        // Returns through onActivityResult with CAN_WRITE_SETTINGS_REQUEST, which
                        // resumes with the storage step if the grant was given.
                        startActivityForResult(intent, CAN_WRITE_SETTINGS_REQUEST);
                        break;
                    }
                    default: {
                        pendingRequestCode = -1;
                        pendingTrackIndex = -1;
                        break;
                    }
                }
            }
        }, new DialogInterface.OnCancelListener() {
            @Override
            public final void onCancel(DialogInterface dialog) {
                pendingRequestCode = -1;
                pendingTrackIndex = -1;
            }
        });
    }

    private void requestStoragePermission(final int requestCode, final int trackIndex) {
        pendingRequestCode = requestCode;
        pendingTrackIndex = trackIndex;
        // Without storage permission, a rationale dialog or a direct request is shown, and the
        // answer arrives in onRequestPermissionsResult with the same code. With the permission,
        // the sound is set at once and the pending pair is cleared.
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            boolean rationale = ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE);
            if (rationale) {
                showConfirmDialog(getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE: {
                                // The request uses the stored pendingRequestCode, so the result
                                // matches the code saved when this dialog opened.
                                ActivityCompat.requestPermissions(Audio258203.this, new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE }, pendingRequestCode);
                                break;
                            }
                            default: {
                                pendingRequestCode = -1;
                                pendingTrackIndex = -1;
                                break;
                            }
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        pendingRequestCode = -1;
                        pendingTrackIndex = -1;
                    }
                });
            } else {
                ActivityCompat.requestPermissions(this, new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE }, requestCode);
            }
        } else {
            switch (requestCode) {
                case RINGTONE_PERMISSION_REQUEST: {
                    setRingtone(trackIndex, RingtoneManager.TYPE_RINGTONE);
                    break;
                }
                case NOTIFICATION_PERMISSION_REQUEST: {
                    setRingtone(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                }
                case ALARM_PERMISSION_REQUEST: {
                    setRingtone(trackIndex, RingtoneManager.TYPE_ALARM);
                    break;
                }
            }
            pendingRequestCode = -1;
            pendingTrackIndex = -1;
        }
    }

    private void setRingtone(int index, int type) {

        String externalStorageState = Environment.getExternalStorageState();
        // External storage must be mounted. Live streams cannot become a sound, and a ringtone
        // needs a phone radio. Otherwise SetRingtoneService receives the item, the playlist folder
        // and the RingtoneManager type.
        if (Environment.MEDIA_MOUNTED.equals(externalStorageState)) {
            if (playlist != null) {
                AudioItem audioItem = null;
                if (playlist.isValidIndex(index)) {
                    audioItem = playlist.getItem(index);
                }
                if (audioItem != null) {
                    if (audioItem.type.isLiveStream()) {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getTypeLabel(type)), Toast.LENGTH_LONG).show();
                    } else if (!hasTelephony() && type == RingtoneManager.TYPE_RINGTONE) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    } else {
                        Intent intent = new Intent(this, SetRingtoneService.class);
                        intent.putExtra("com.mivorio.dev540217.app737912.SetRingtoneService.AUDIO_ITEM", audioItem);
                        intent.putExtra("com.mivorio.dev540217.app737912.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                        intent.putExtra("com.mivorio.dev540217.app737912.SetRingtoneService.RINGTONE_TYPE", type);
                        startService(intent);
                    }
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getTypeLabel(type)), Toast.LENGTH_LONG).show();
        }
    }

    private String getTypeLabel(int type) {
        String label;
        // Only the three RingtoneManager types have labels, and any other value throws. The
        // callers in this class pass only those three.
        switch (type) {
            case RingtoneManager.TYPE_RINGTONE: {
                label = getString(R.string.ringtone);
                break;
            }
            case RingtoneManager.TYPE_NOTIFICATION: {
                label = getString(R.string.notification_sound);
                break;
            }
            case RingtoneManager.TYPE_ALARM: {
                label = getString(R.string.alarm_sound);
                break;
            }
            default: {
                throw new IllegalArgumentException("Invalid type: " + type);
            }
        }
        return label;
    }

    private void showToast(String text) {
        // Null or empty text shows nothing. A single Toast is reused, so quick repeated toggles
        // replace the text instead of queueing new toasts.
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

    private void setShuffleMode(Playlist.ShuffleMode mode, String message) {

        if (playlist != null) {
            // The activity's list takes the mode and is reshuffled when shuffle is chosen.
            playlist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }

        Playlist mediaList = (audioService != null) ? audioService.getPlaylist() : null;
        if (mediaList != null) {
            mediaList.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                // The service's list is reshuffled only when its order differs from the activity's
                // list, or that list is missing. A shared object already shuffled above is not
                // shuffled twice.
                if (playlist == null || !mediaList.hasSameOrder(playlist)) {
                    mediaList.shuffle();
                }
            }
        }

        updateShuffleIndicator(mode);

        SharedPreferences prefs = getSharedPreferences(AUDIO_PREFS_NAME, MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                // The mode is stored by enum name, read back by loadShuffleMode through valueOf.
                editor.putString("PLAYLIST_MODE", mode.name());
                editor.commit();
            }
        }

        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    private void setRepeatMode(Playlist.RepeatMode mode, String message) {
        // The service, the activity's list and the preferences all receive the repeat mode, so the
        // next start and the indicator agree.
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }
        if (playlist != null) {
            playlist.repeatMode = mode;
        }

        updateRepeatIndicator(mode);

        SharedPreferences prefs = getSharedPreferences(AUDIO_PREFS_NAME, MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }

        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }
}
