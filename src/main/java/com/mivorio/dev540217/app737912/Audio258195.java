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
import android.graphics.Color;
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
 * Serves as the click listener for the transport buttons and as both listener interfaces of
 * PlaylistAdapter; refreshList passes this object three times when it creates the adapter, so all
 * row clicks and row context menus land back in this class.
 */
public class Audio258195 extends MivorioActivity
                         implements View.OnClickListener,
                                    PlaylistAdapter.ItemClickListener,
                                    PlaylistAdapter.ContextMenuListener {
    /**
     * Static, so every instance shares one helper; isParentReachable asks it with the "material"
     * key.
     */
    private static MivorioActivity.ParentNavigationHelper parentChecker = new MivorioActivity.ParentNavigationHelper();

    /**
     * layoutManager also drives scroll persistence: savePlaylistState stores its first fully
     * visible row under "listIndex" and refreshList scrolls back to that row.
     */
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * The local playlist; it can be replaced by the service's own instance when the service
     * connects with the same list, or by the manager's list when a load or expand broadcast
     * arrives.
     */
    private Playlist playlist;
    /**
     * When true, the next service connection or refreshList starts track 0 and then clears the
     * flag; onCreate resets it to false.
     */
    private boolean pendingRefresh;
    /**
     * Chooses where the list comes from: true means the manager's file and the refresh action,
     * false means the list built in onCreate from the resource arrays; it is saved across
     * recreation.
     */
    private boolean playlistExpandable;
    /**
     * Compared against a live-stream URL in isDifferentFromLastHtml: an equal URL skips the
     * metadata fetch and shows empty info at once; it is saved and restored through the
     * instance-state bundle, and volatile lets other threads read its latest value.
     */
    volatile String lastBad7Html;
    /**
     * Stays -1 until onCreate reads the display rotation.
     */
    private int lastRotation = -1;

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    /**
     * Non-null from the first connection until onDestroy; onServiceDisconnected leaves it set and
     * only clears serviceBound, so most callers test it for null themselves.
     */
    private AudioService audioService;
    /**
     * Runs each time the bind completes, which is after onStart's bind or playTrackAt's bind, so
     * everything that needs the live service is redone here.
     */
    private ServiceConnection audioConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            // The binder carries the service through serviceRef, so the cast works only for
            // binders of type ServiceBinder.
            audioService = (AudioService) ((ServiceBinder) service).serviceRef.get();
            serviceBound = true;

            // Refreshes seek bar, times, title and play/pause buttons from the service before any
            // playlist hand-over.
            updateSeekBar();

            // A paused player makes the current-time text blink, the same cue AudioServiceReceiver
            // gives on a Paused broadcast.
            if (audioService.getState() == AudioService.PlayerState.Paused) {
                if (blinker != null) {
                    blinker.start();
                }
            }

            if (playlist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();
                // A service that already has a non-empty list keeps it; only when that list
                // isSameList with ours does this screen take the service's instance, so both then
                // share one current index and player state.
                if (servicePlaylist != null && servicePlaylist.size() != 0) {
                    // Use the playlist being played if it is the same type
                    if (playlist.isSameList(servicePlaylist)) {
                        playlist = servicePlaylist;

                        // startPosition 0 with auto-play off means adopting the list does not
                        // start or resume playback by itself.
                        audioService.startPosition = 0;
                        audioService.setAutoPlay(false);

                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(servicePlaylist);
                        }
                    }
                } else {
                    // A service with no list, or an empty one, is handed the local playlist, again
                    // without auto-play.
                    audioService.setPlaylist(playlist);
                    audioService.startPosition = 0;
                    audioService.setAutoPlay(false);
                }

                // A refresh requested before the service was ready starts the first track now and
                // is then forgotten.
                if (pendingRefresh) {
                    playTrackAt(0);
                    pendingRefresh = false;
                }
            }

            // Both indicators read their modes from shared preferences, so they match what was
            // last chosen even if the service list differs.
            updateShuffleIndicator(getShuffleMode());
            updateRepeatIndicator(getRepeatMode());
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // Only the flag is cleared; onStart then binds again on its next run because
            // serviceStarting was left as it was by onStop.
            serviceBound = false;
        }
    };
    /**
     * serviceBound and serviceStarting together stop onStart from binding twice; onStop unbinds
     * when either one is true.
     */
    private boolean serviceBound = false;
    private boolean serviceStarting = false;
    /**
     * Set when the refresh spinner is asked for before the refresh menu item exists;
     * onCreateOptionsMenu starts the spinner and clears it. It is saved across recreation.
     */
    private boolean startProgressWhenReady;
    /**
     * Each receiver is non-null only between onStart and onStop, and that null check is what
     * prevents a second registration.
     */
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    /**
     * Each run of the blink runnable flips blinkOn, so the current-time view alternates between
     * visible and invisible; with blinkOn false at the first run the view is hidden first. Nothing
     * happens until setCurrentTimeText has found the view.
     */
    private BlinkController blinker = new BlinkController(new Runnable() {
        @Override
        public void run() {
            if (currentTimeView != null) {
                if (Audio258195.this.blinkOn) {
                    currentTimeView.setVisibility(View.VISIBLE);
                } else {
                    currentTimeView.setVisibility(View.INVISIBLE);
                }

                Audio258195.this.blinkOn = !Audio258195.this.blinkOn;
            }
        }
    });
    /**
     * These views are looked up lazily and cached; titleView and seekBar are dropped in onStop,
     * and titleView also in playTrackAt, so the next updateSeekBar rewrites the title from the
     * service.
     */
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView titleView;
    private SeekBar seekBar;
    private ImageButton playButton;
    private ImageButton pauseButton;
    /**
     * The inflated info layout, created in onCreateDialog and read by onPrepareDialog and
     * onSaveInstanceState.
     */
    private View trackInfoView;
    /**
     * True while the info dialog is up; onCreate uses the restored value to ask the manager for a
     * load with maximum age 0.
     */
    boolean showingTrackInfo;
    /**
     * The item whose info is being fetched; non-null marks a fetch in progress, and
     * onSaveInstanceState stores it as a parcelable so a recreated screen knows a fetch was
     * pending.
     */
    AudioItem pendingItem;
    /**
     * -1 is the default source passed to AppInfo.getAppName when no track text is available.
     */
    int appNameResId = -1;
    /**
     * The running info fetch; it is cancelled when the wait dialog is cancelled or in onDestroy.
     */
    TrackInfoTask trackInfoTask;
    private AudioCacheService audioCacheService;
    /**
     * Set optimistically from bindService's return in onStart and again when the connection
     * arrives.
     */
    private boolean cacheBound;
    /**
     * Once connected, the cache service is asked to queue a save to this screen's cache file.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            // Like the audio connection, the binder exposes the service through serviceRef.
            audioCacheService = (AudioCacheService) ((ServiceBinder) service).serviceRef.get();
            cacheBound = true;
            audioCacheService.queueSave("Audio258195_cache.dat");
            // A new sync task is started on every connection, with its activity field set before
            // execute so doInBackground can reach this screen's playlist and services.
            cacheSyncTask = new CacheSyncTask();
            cacheSyncTask.activity = Audio258195.this;
            cacheSyncTask.execute();
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // Only the flag changes; audioCacheService keeps its old reference.
            cacheBound = false;
        }
    };
    /**
     * Whether the options menu keeps the refresh item; set from expandability in onCreate and
     * saved across recreation.
     */
    private boolean needRefreshAction;
    /**
     * Null whenever the refresh item was removed or the menu is not built yet, which is what
     * startRefreshAnimation checks.
     */
    private MenuItem refreshMenuItem;
    /**
     * Reloaded from PodcastPreferences on every onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;

    /**
     * pendingRequestCode and pendingTrackIndex remember which sound action and playlist position
     * wait on a permission; -1 in either means nothing is pending.
     */
    private int pendingRequestCode = -1;
    private int pendingTrackIndex = -1;

    /**
     * One Toast is reused, so a new message replaces the one on screen instead of queueing behind
     * it.
     */
    private Toast toast = null;

    /**
     * Both colours are overwritten by applyThemeColors during onCreate and again when the toolbar
     * swatch arrives.
     */
    private int activeColor = -536870913;
    private int inactiveColor = -536870913;
    private int toolbarColor;

    /**
     * These flags gate both the context-menu entries and their handlers; with the values set here
     * only sharing is offered.
     */
    private boolean ringtoneAllowed = false;
    private boolean notificationAllowed = false;
    private boolean alarmAllowed = false;
    private boolean shareAllowed = true;

    /**
     * Built while the activity is constructed on the main thread, so runnables posted from task
     * callbacks run on the UI thread.
     */
    private final Handler handler = new Handler();

    /**
     * Bundle keys for the track-info fields below.
     */
    private final static String TRACK_INFO_TITLE = "TrackInfoTitle";
    private final static String TRACK_INFO_ALBUM = "TrackInfoAlbum";
    private final static String TRACK_INFO_ARTIST = "TrackInfoArtist";
    private final static String TRACK_INFO_YEAR = "TrackInfoYear";
    private final static String TRACK_INFO_SHOUTCAST = "TrackInfoShoutcast";
    private final static String TRACK_INFO_DESCRIPTION = "TrackInfoDescription";
    /**
     * The info dialog's content: showTrackInfo fills these, onPrepareDialog copies them into the
     * views, and the bundle carries them across recreation.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Vertical scroll of the info dialog, captured in onSaveInstanceState and reapplied by a
     * posted scrollTo in onPrepareDialog.
     */
    int trackInfoScrollY;

    private boolean shareMenuEnabled = true;

    /**
     * Mirrors the title text so it can be saved and compared with the no_track string.
     */
    private String statusText;

    /**
     * True from onRetainCustomNonConfigurationInstance until the next onPause.
     */
    private boolean retainingInstance;

    /**
     * Builds share text for one item: the title, then album, artist and year in brackets joined by
     * ", ", then for a URL item a space and the URI. Example: title "Song", album "A", no artist,
     * year "2001" gives "Song (A, 2001)"; with no title the URI alone is used.
     */
    private String describeTrack(AudioItem item) {
        String description = "";
        if (item != null) {
            String trackTitle = item.title;
            if (trackTitle != null && trackTitle.length() > 0) {
                String album = item.album;
                String artist = item.artist;
                String year = item.year;

                // A field counts only when it is non-null and non-empty, so empty strings never
                // leave stray commas.
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasYear = year != null && year.length() > 0;

                StringBuilder descriptionBuilder = new StringBuilder();
                descriptionBuilder.append(trackTitle);

                // The bracket is opened only when at least one of the three is present; with none
                // the title stands alone.
                if (hasAlbum || hasArtist || hasYear) {
                    descriptionBuilder.append(" (");
                    if (hasAlbum) {
                        descriptionBuilder.append(album);
                        if (hasArtist) {
                            descriptionBuilder.append(", ");
                            descriptionBuilder.append(artist);
                        }
                        if (hasYear) {
                            descriptionBuilder.append(", ");
                            descriptionBuilder.append(year);
                        }
                    } else if (hasArtist) {
                        descriptionBuilder.append(artist);
                        if (hasYear) {
                            descriptionBuilder.append(", ");
                            descriptionBuilder.append(year);
                        }
                    } else if (hasYear) {
                        descriptionBuilder.append(year);
                    }
                    descriptionBuilder.append(")");
                    trackTitle = descriptionBuilder.toString();
                }

                // The URI is added after the bracketed part only for URL items, separated by one
                // space.
                boolean online = item.isUrl();
                if (online) {
                    String file = item.uri;
                    if (trackTitle.length() > 0) {
                        trackTitle += ' ';
                    }
                    trackTitle += file;
                }

                description = trackTitle;
            } else {
                String file = item.uri;
                if (file != null && file.length() > 0) {
                    description = item.uri;
                }
            }
        }

        // Every path, including a null item, ends in the listening_to format, so the return value
        // is that string with the description as its argument.
        description = getString(R.string.listening_to, description);
        return description;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // super.onCreate comes first because it sets the content view through setContentView(),
        // which every findViewById below relies on.
        super.onCreate(savedInstanceState);

        setToolbarTitle(R.string.Audio258195_activity_title);

        // The control bar is a ViewStub; its layout is swapped to music_controls and inflated
        // before the buttons are looked up.
        ViewStub musicControls = (ViewStub) findViewById(R.id.music_controls);
        if (musicControls != null) {
            musicControls.setLayoutResource(R.layout.music_controls);
            // With NO_ID the inflated root keeps the id declared in its own layout instead of
            // taking a new one.
            musicControls.setInflatedId(ViewStub.NO_ID);
            View inflated = musicControls.inflate();
            if (inflated == null) {
                musicControls.setVisibility(View.GONE);
            }
        }

        // The play and pause buttons are cached in fields because updatePlayPauseButtons toggles
        // them often; the other buttons only need a click listener.
        if (playButton == null) {
            playButton = (ImageButton)findViewById(R.id.play);
        }
        if (playButton != null) {
            playButton.setOnClickListener(this);
        }
        
        if (pauseButton == null) {
            pauseButton = (ImageButton)findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }

        ImageButton prevButton = (ImageButton)findViewById(R.id.prev);
        if (prevButton != null) {
            prevButton.setOnClickListener(this);
        }

        ImageButton nextButton = (ImageButton)findViewById(R.id.next);
        if (nextButton != null) {
            nextButton.setOnClickListener(this);
        }

        ImageButton shuffleButton = (ImageButton)findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null) {
            shuffleButton.setOnClickListener(this);
        }

        ImageButton repeatButton = (ImageButton)findViewById(R.id.indicator_repeat);
        if (repeatButton != null) {
            repeatButton.setOnClickListener(this);
        }

        // Fixed size lets RecyclerView skip relayout of itself when rows change; the layout
        // manager is kept for saving and restoring scroll.
        recyclerView = (RecyclerView) this.findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // Records whether a restored state had an info fetch in flight, which changes the maximum
        // age sent to the manager below.
        boolean trackInfoPending = false;
        if (savedInstanceState != null) {
            // Restores the info dialog state, the pending item and the refresh flags saved by
            // onSaveInstanceState.
            showingTrackInfo = savedInstanceState.getBoolean(SHOWING_TRACK_INFO);
            lastBad7Html = savedInstanceState.getString(LAST_BAD_7_HTML);
            pendingItem = savedInstanceState.getParcelable(GETTING_TRACK_INFO);
            if (pendingItem != null) {
                trackInfoPending = true;
            }

            trackInfoTitle = savedInstanceState.getString(TRACK_INFO_TITLE);
            trackInfoAlbum = savedInstanceState.getString(TRACK_INFO_ALBUM);
            trackInfoArtist = savedInstanceState.getString(TRACK_INFO_ARTIST);
            trackInfoYear = savedInstanceState.getString(TRACK_INFO_YEAR);
            trackInfoShoutcast = savedInstanceState.getString(TRACK_INFO_SHOUTCAST);
            trackInfoDescription = savedInstanceState.getString(TRACK_INFO_DESCRIPTION);
            // A missing scroll key, which happens when the dialog was not up at save time,
            // restores to 0.
            trackInfoScrollY = savedInstanceState.getInt(TRACK_INFO_SCROLL_Y, 0);

            statusText = savedInstanceState.getString(STATUS_TEXT);
            // Restores the title line before the service connects, so the screen does not go blank
            // during rotation.
            if (statusText != null) {
                setTitleText(statusText);
            }

            startProgressWhenReady = savedInstanceState.getBoolean(StartProgressWhenActionReady);
            needRefreshAction = savedInstanceState.getBoolean(NeedRefreshAction);
            playlistExpandable = savedInstanceState.getBoolean(PlaylistIsExpandable);
        }

        // A new or recreated screen never carries over an auto-play of track 0.
        pendingRefresh = false;
        // When the playlist manager is not loading, an expandable list is loaded from its file. A
        // fixed list is built directly from the resource arrays.
        if (!Audio258195_PlaylistManager.isLoading(this)) {
            // Expandability is decided from the track type and file arrays; an expandable list
            // gets the refresh action and is read through the manager.
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio258195_track_types, R.array.Audio258195_track_files);
            if (playlistExpandable) {
                needRefreshAction = true;
                // Asks for a load with a maximum age of 86400000 ms, or 0 when the info dialog is
                // showing or an info fetch was pending; the reply comes back as a broadcast to
                // PlaylistManagerReceiver.
                loadPlaylistIfStale(!showingTrackInfo && !trackInfoPending ? 86400000L : 0L);
            } else {
                // A fixed list is built in place from the four resource arrays, with the current
                // shuffle and repeat modes from preferences and this class as owner.
                Playlist.PlaylistBuilder playlistBuilder = new Playlist.PlaylistBuilder(this);
                playlistBuilder.path = "Audio258195/playlist_737912_540217_258195";
                playlistBuilder = playlistBuilder.addTracks(this, R.array.Audio258195_track_files, R.array.Audio258195_track_titles, R.array.Audio258195_track_descriptions, R.array.Audio258195_track_types);
                playlistBuilder.sourceMode = Playlist.PlaylistSourceMode.AUTOMATIC;
                playlistBuilder.shuffleMode = getShuffleMode();
                playlistBuilder.repeatMode = getRepeatMode();
                playlistBuilder.ownerClassName = this.getClass().getName();
                playlist = playlistBuilder.build();

                // Creates or updates the adapter and scrolls to the saved row; the service is
                // handed this list later, when it connects.
                refreshList();
            }
        } else {
            // With a busy manager, expandability is worked out only on a fresh start. After
            // recreation the saved flags are kept.
            if (savedInstanceState == null) {
                // See if the playlist can be expanded
                playlistExpandable = Playlist.isExpandable(this, R.array.Audio258195_track_types, R.array.Audio258195_track_files);
                // needRefreshAction simply follows expandability here, so only an expandable list
                // shows a refresh item.
                needRefreshAction = playlistExpandable;
            }

            // An expand still running in the manager shows the refresh spinner again.
            if (Audio258195_PlaylistManager.isExpanding(this)) {
                startRefreshAnimation();
            }
        }

        // Volume keys on this screen change the music stream.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // Set the content ad layout
        LinearLayout layout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdManager.loadAds(this, layout);

        // lastRotation is recorded once here; no other method shown updates it.
        Display display = ((WindowManager) this.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            lastRotation = display.getRotation();
        }

        // Passing Color.WHITE makes applyThemeColors take its active colour from the toolbar theme
        // rather than from a swatch.
        applyThemeColors(Color.WHITE);
    }

    /**
     * Starts the manager with a LOAD action, the playlist file name and the maximum age; the
     * answer is PLAYLIST_LOADED or PLAYLIST_NOT_LOADED, and the second one triggers
     * expandPlaylist.
     */
    private void loadPlaylistIfStale(long staleTimeMillis) {
        Intent intent = new Intent("com.mivorio.dev540217.app737912.Audio258195.PlaylistManager.action.LOAD", null, this, Audio258195_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev540217.app737912.PlaylistManager.extra.FILENAME", "Audio258195_playlist.json");
        intent.putExtra("com.mivorio.dev540217.app737912.PlaylistManager.extra.MAX_AGE_MILLISECS", staleTimeMillis);
        this.startService(intent);
    }

    /**
     * Entry point for the info fetch results; it clears the pending task and item at once and
     * posts all view work to the handler, because callbacks may arrive on a background thread.
     */
    void showTrackInfo(final AudioItem item, final TrackInfo2 trackInfo) {
        trackInfoTask = null;
        pendingItem = null;

        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    // The wait dialog is removed, not just dismissed, so the next showDialog
                    // creates it afresh.
                    removeDialog(DIALOG_TRACK_INFO_WAIT);

                    String newline = System.getProperty("line.separator");

                    // The check compares against TrackInfo2.empty() by reference, so an empty
                    // result from isDifferentFromLastHtml's short path goes to the plain branch.
                    if (trackInfo != null && trackInfo != TrackInfo2.empty()) {
                        if (trackInfo.getSongTitle().length() > 0) {
                            // Example: item title "Radio" and song title "Tune" give "Radio", a
                            // blank line, then "Tune".
                            trackInfoTitle = item.title + newline + newline + trackInfo.getSongTitle();
                        } else {
                            trackInfoTitle = item.title;
                        }

                        StringBuilder shoutcastDescription = new StringBuilder();
                        // A non-zero status reads as online; the remaining lines list current and
                        // unique listeners, peak, maximum and bitrate, one per line.
                        shoutcastDescription.append(trackInfo.status != 0 ? getString(R.string.metadata_status_online) : getString(R.string.metadata_status_offline));
                        shoutcastDescription.append(newline);
                        shoutcastDescription.append(getString(R.string.metadata_current_listeners, trackInfo.currentListeners, trackInfo.uniqueListeners));
                        shoutcastDescription.append(newline);
                        shoutcastDescription.append(getString(R.string.metadata_peak_listeners, trackInfo.peakListeners));
                        shoutcastDescription.append(newline);
                        shoutcastDescription.append(getString(R.string.metadata_max_listeners, trackInfo.maxListeners));
                        shoutcastDescription.append(newline);
                        shoutcastDescription.append(getString(R.string.metadata_bitrate, trackInfo.bitrate));
                        trackInfoShoutcast = shoutcastDescription.toString();
                    } else {
                        trackInfoTitle = item.title;
                        trackInfoShoutcast = "";
                    }

                    // This path never shows artist, album or year; clearing them hides those
                    // sections in onPrepareDialog.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    trackInfoScrollY = 0;

                    // The flag is set before showDialog so onPrepareDialog, which requires it,
                    // fills the views.
                    showingTrackInfo = true;
                    showDialog(DIALOG_SHOW_TRACK_INFO);
                }
            });
        }
    }

    /**
     * SHUFFLE only tints the current icon with the active colour; SEQUENTIAL and any other mode
     * reset the plain shuffle icon and tint it inactive.
     */
    private void updateShuffleIndicator(Playlist.ShuffleMode mode) {
        ImageButton shuffleButton = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null) {
            switch (mode) {
                case SHUFFLE:
                    shuffleButton.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                    break;

                case SEQUENTIAL:
                default:
                    shuffleButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleButton.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * Applies a shuffle mode to the local list, the service's list and the indicator, then stores
     * it under PLAYLIST_MODE where getShuffleMode reads it.
     */
    private void setPlaylistMode(Playlist.ShuffleMode mode, String messageIfNonNull) {
        if (playlist != null) {
            playlist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                // Switching to SHUFFLE reorders the local list straight away; SEQUENTIAL only
                // changes the mode field.
                playlist.shuffle();
            }
        }

        Playlist servicePlaylist = null;
        if (audioService != null) {
            servicePlaylist = audioService.getPlaylist();
        }

        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = mode;

            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                // The service list is shuffled again only when there is no local list or
                // hasSameOrder reports a different order, so a list that hasSameOrder with the
                // local one is not shuffled a second time.
                if (playlist == null || !servicePlaylist.hasSameOrder(playlist)) {
                    servicePlaylist.shuffle();
                }
            }
        }

        updateShuffleIndicator(mode);

        // The same preferences file and key are read by getShuffleMode and onPrepareOptionsMenu;
        // commit writes synchronously, so a read right after sees the new value.
        SharedPreferences prefs = getSharedPreferences("com.mivorio.dev540217.app737912.AudioActivity", Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor prefsEditor = prefs.edit();
            if (prefsEditor != null) {
                prefsEditor.putString("PLAYLIST_MODE", mode.name());
                prefsEditor.commit();
            }
        }

        // Button presses pass a message and get a toast; menu items pass null and stay silent.
        if (messageIfNonNull != null && messageIfNonNull.length() > 0) {
            showToast(messageIfNonNull);
        }
    }

    /**
     * ONE_TRACK gets the repeat-one icon in the active colour; ALL_TRACKS the repeat icon in the
     * active colour; OFF and any other value the repeat icon in the inactive colour.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode mode) {
        ImageView repeatButton = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeatButton != null) {
            switch (mode) {
                case ONE_TRACK:
                    repeatButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    repeatButton.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                    break;

                case ALL_TRACKS:
                    repeatButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatButton.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                    repeatButton.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                    break;

                case OFF:
                default:
                    repeatButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatButton.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * Pushes the repeat mode to the service and the local list, updates the icon and stores it
     * under REPEAT_MODE for getRepeatMode.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String messageIfNonNull) {
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }
        if (playlist != null) {
            playlist.repeatMode = mode;
        }

        updateRepeatIndicator(mode);

        SharedPreferences prefs = getSharedPreferences("com.mivorio.dev540217.app737912.AudioActivity", Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor prefsEditor = prefs.edit();
            if (prefsEditor != null) {
                prefsEditor.putString("REPEAT_MODE", mode.name());
                prefsEditor.commit();
            }
        }

        if (messageIfNonNull != null && messageIfNonNull.length() > 0) {
            showToast(messageIfNonNull);
        }
    }

    /**
     * Creates the shared toast on first use with empty text, then sets and shows the message;
     * empty or null messages show nothing.
     */
    private void showToast(String message) {
        if (message != null && message.length() > 0) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(message);
                toast.show();
            }
        }
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * The same listener is attached to both buttons, so it must look at the button code to tell OK
     * from Cancel; the cancel listener covers dismissal by back or outside touch.
     */
    private void showConfirmDialog(String question, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener) {
        new android.support.v7.app.AlertDialog.Builder(this)
            .setMessage(question)
            .setPositiveButton(android.R.string.ok, listener)
            .setNegativeButton(android.R.string.cancel, listener)
            .setOnCancelListener(cancelListener)
            .create()
            .show();
    }

    /**
     * Pause is shown only when the service is playing and holds this screen's list; in every other
     * case play is shown, so exactly one of the two is visible when both exist.
     */
    private void updatePlayPauseButtons(boolean isPlaying) {
        boolean playingThisPlaylist = isPlaying && isPlayingCurrentPlaylist();

        if (playButton == null) {
            playButton = (ImageButton)findViewById(R.id.play);
        }
        if (playButton != null) {
            if (playingThisPlaylist) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton)findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (playingThisPlaylist) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Handles the control bar; the play, pause and stop cases act only when the service is bound.
     */
    @Override
    public void onClick(View v) {
        if (v != null) {
            switch (v.getId()) {
            case R.id.play:
                if (audioService != null) {
                    // Play always hands the local list to the service first, so pressing play
                    // takes the service over from any other list.
                    audioService.setPlaylist(this.playlist);
                    audioService.startPosition = 0;

                    Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    // The track index is the local current index, or 0 without a playlist.
                    int playIndex = playlist != null ? playlist.getCurrentIndex() : 0;
                    intent.putExtra("com.mivorio.dev540217.app737912.extra.TRACK_INDEX", playIndex);
                    intent.putExtra("com.mivorio.dev540217.app737912.extra.PLAYER_TYPE", 0);
                    startService(intent);
                }
                break;
                
            case R.id.pause:
                if (audioService != null) {
                    startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                }
                break;

            case R.id.stop:
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
                break;
                
            case R.id.prev:
                // Previous and next go to the service only while it plays this list; otherwise
                // only the local cursor moves and the rows are redrawn.
                if (isPlayingCurrentPlaylist()) {
                    startService(new Intent(audioService.getPreviousAction(), null, this, audioService.getClass()));
                } else {
                    if (playlist != null) {
                        playlist.previous();
                        RecyclerView.Adapter listAdapter = recyclerView.getAdapter();
                        if (listAdapter != null) {
                            listAdapter.notifyDataSetChanged();
                        }
                    } else {
                        // Without a playlist the user gets the no_playlist error instead.
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
                break;
                
            case R.id.next:
                if (isPlayingCurrentPlaylist()) {
                    startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
                } else {
                    if (playlist != null) {
                        playlist.advance(Playlist.AdvanceReason.MANUAL);
                        RecyclerView.Adapter listAdapter = recyclerView.getAdapter();
                        if (listAdapter != null) {
                            listAdapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
                break;

            case R.id.indicator_shuffle:
                // The shuffle button toggles between the two modes read from preferences and shows
                // a toast naming the new state.
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
                    setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                } else {
                    setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
                break;

            case R.id.indicator_repeat:
                Playlist.RepeatMode repeatMode = getRepeatMode();
                // The repeat button cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF.
                switch (repeatMode) {
                case OFF:
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                    break;

                case ONE_TRACK:
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                    break;

                case ALL_TRACKS:
                    setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                    break;

                default:
                    break;
                }
                break;
            }
        }
    }

    /**
     * Besides setting the text, records it in statusText, which is saved with the instance state
     * and compared with no_track elsewhere.
     */
    private void setTitleText(String text) {
        statusText = text;

        if (titleView == null) {
            titleView = (TextView)findViewById(R.id.track_title);
        }
        if (titleView != null) {
            titleView.setText(text);
        }
    }

    private void setCurrentTimeText(String text) {
        if (currentTimeView == null) {
            currentTimeView = (TextView)findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(text);
        }
    }

    private void setTotalTimeText(String text) {
        if (totalTimeView == null) {
            totalTimeView = (TextView)findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(text);
        }
    }

    /**
     * Ticks once per second while the service plays: it copies the position to the seek bar and
     * time text and then reposts itself. It stops by itself when playback stops or when onStop has
     * set seekBar to null.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int position = audioService.getCurrentPosition();
                    // A position of -1 means none is known; the time text then reads "0:00".
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setCurrentTimeText(TimeFormatter.format(position));
                    } else {
                        seekBar.setProgress(position);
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
     * True when the service is bound and its list isSameList with the local one; it says nothing
     * about whether the player is playing.
     */
    private boolean isPlayingCurrentPlaylist() {
        return (audioService != null && playlist != null && playlist.isSameList(audioService.getPlaylist()));
    }

    /**
     * Preferences decide, with OFF as default when the key is missing; the playlist and service
     * are consulted only when no preferences object comes back.
     */
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode repeatMode = null;
        SharedPreferences prefs = getSharedPreferences("com.mivorio.dev540217.app737912.AudioActivity", Context.MODE_PRIVATE);
        if (prefs != null) {
            // valueOf throws IllegalArgumentException for a stored name that is not a RepeatMode
            // constant.
            repeatMode = Playlist.RepeatMode.valueOf(prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
        }
        if (repeatMode == null) {
            if (playlist != null) {
                repeatMode = playlist.repeatMode;
            } else if (audioService != null) {
                repeatMode = audioService.getRepeatMode();
            } else {
                repeatMode = Playlist.RepeatMode.OFF;
            }
        }

        return repeatMode;
    }

    /**
     * Same order as getRepeatMode: the PLAYLIST_MODE preference first, defaulting to SEQUENTIAL,
     * then the playlist, then the service.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode shuffleMode = null;
        SharedPreferences prefs = getSharedPreferences("com.mivorio.dev540217.app737912.AudioActivity", Context.MODE_PRIVATE);
        if (prefs != null) {
            shuffleMode = Playlist.ShuffleMode.valueOf(prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
        }
        if (shuffleMode == null) {
            if (playlist != null) {
                shuffleMode = playlist.shuffleMode;
            } else if (audioService != null) {
                shuffleMode = audioService.getShuffleMode();
            } else {
                return Playlist.ShuffleMode.SEQUENTIAL;
            }
        }

        return shuffleMode;
    }

    /**
     * A device counts as having telephony unless the manager reports PHONE_TYPE_NONE; a missing
     * manager also counts as having it.
     */
    private boolean hasTelephony() {
        boolean hasTelephony = true;
        TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        if (telephonyManager != null) {
            if (telephonyManager.getPhoneType() == TelephonyManager.PHONE_TYPE_NONE) {
                hasTelephony = false;
            }
        }

        return hasTelephony;
    }

    /**
     * Maps the three RingtoneManager types to display names for the toasts; any other value throws
     * IllegalArgumentException, and the callers shown pass only those three.
     */
    private String getSoundTypeName(int ringtoneType) {
        String typeName = "";
        switch (ringtoneType) {
        case RingtoneManager.TYPE_RINGTONE:
            typeName = getString(R.string.ringtone);
            break;
        case RingtoneManager.TYPE_NOTIFICATION:
            typeName = getString(R.string.notification_sound);
            break;
        case RingtoneManager.TYPE_ALARM:
            typeName = getString(R.string.alarm_sound);
            break;
        default:
            throw new IllegalArgumentException("Invalid type: " + ringtoneType);
        }
        return typeName;
    }

    /**
     * Checks run in order: storage mounted, a playlist exists,
     * the position is valid, the track is not a live stream, and a ringtone needs a phone radio.
     * Only then is the work handed to SetRingtoneService.
     */
    private void setTrackAsSound(int position, int ringtoneType) {
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            if (playlist != null) {
                // isValidIndex guards getItem, so an out-of-range position ends up in the
                // could-not-get-item toast.
                AudioItem audioItem = playlist.isValidIndex(position) ? playlist.getItem(position) : null;
                if (audioItem != null) {
                    // Live streams cannot be stored as a sound; the toast names the sound type
                    // that was asked for.
                    if (audioItem.type.isLiveStream()) {
                        String typeName = getSoundTypeName(ringtoneType);
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, typeName), Toast.LENGTH_LONG).show();
                    } else if (!this.hasTelephony() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    } else {
                        // The item, its folder and the sound type go to SetRingtoneService; the
                        // folder lets the service find asset files, and its outcome is broadcast
                        // to SetRingtoneReceiver.
                        Intent intent = new Intent(this, SetRingtoneService.class);
                        intent.putExtra("com.mivorio.dev540217.app737912.SetRingtoneService.AUDIO_ITEM", audioItem);
                        intent.putExtra("com.mivorio.dev540217.app737912.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                        intent.putExtra("com.mivorio.dev540217.app737912.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                        startService(intent);
                    }
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            String typeName = getSoundTypeName(ringtoneType);
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, typeName), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Managed dialog ids; showDialog builds each once through onCreateDialog, and removeDialog
     * discards it so the next showDialog builds it again.
     */
    private final static int DIALOG_SHOW_TRACK_INFO = 2;
    private final static int DIALOG_TRACK_INFO_WAIT = 3;

    /**
     * Called every time a managed dialog is shown: the info dialog is refilled from the fields,
     * and showing the wait dialog is what starts the fetch.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        if (id == DIALOG_SHOW_TRACK_INFO) {
            // Nothing is filled unless the flag is set and the view exists; both are set by the
            // time showTrackInfo calls showDialog.
            if (showingTrackInfo && trackInfoView != null) {
                TextView titleText = (TextView) trackInfoView.findViewById(R.id.title_text);
                if (titleText != null) {
                    if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
                        titleText.setText(trackInfoTitle);
                    } else {
                        // A missing or empty title shows the track_has_no_title string instead of
                        // a blank.
                        titleText.setText(getString(R.string.track_has_no_title));
                    }
                }

                // Each section below follows one rule: heading, divider and text are visible only
                // when the matching field is non-empty, and are all GONE otherwise.
                View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                View artistLine = trackInfoView.findViewById(R.id.artist_line);
                TextView artistText = (TextView) trackInfoView.findViewById(R.id.artist_text);
                if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                    if (artistHeading != null) { artistHeading.setVisibility(View.VISIBLE); }
                    if (artistLine != null) { artistLine.setVisibility(View.VISIBLE); }
                    if (artistText != null) {
                        artistText.setText(trackInfoArtist);
                        artistText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (artistHeading != null) { artistHeading.setVisibility(View.GONE); }
                    if (artistLine != null) { artistLine.setVisibility(View.GONE); }
                    if (artistText != null) { artistText.setVisibility(View.GONE); }
                }

                View albumHeading = trackInfoView.findViewById(R.id.album_heading);
                View albumLine = trackInfoView.findViewById(R.id.album_line);
                TextView albumText = (TextView) trackInfoView.findViewById(R.id.album_text);
                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                    if (albumHeading != null) { albumHeading.setVisibility(View.VISIBLE); }
                    if (albumLine != null) { albumLine.setVisibility(View.VISIBLE); }
                    if (albumText != null) {
                        albumText.setText(trackInfoAlbum);
                        albumText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (albumHeading != null) { albumHeading.setVisibility(View.GONE); }
                    if (albumLine != null) { albumLine.setVisibility(View.GONE); }
                    if (albumText != null) { albumText.setVisibility(View.GONE); }
                }

                View yearHeading = trackInfoView.findViewById(R.id.year_heading);
                View yearLine = trackInfoView.findViewById(R.id.year_line);
                TextView yearText = (TextView) trackInfoView.findViewById(R.id.year_text);
                if (trackInfoYear != null && trackInfoYear.length() > 0) {
                    if (yearHeading != null) { yearHeading.setVisibility(View.VISIBLE); }
                    if (yearLine != null) { yearLine.setVisibility(View.VISIBLE); }
                    if (yearText != null) {
                        yearText.setText(trackInfoYear);
                        yearText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (yearHeading != null) { yearHeading.setVisibility(View.GONE); }
                    if (yearLine != null) { yearLine.setVisibility(View.GONE); }
                    if (yearText != null) { yearText.setVisibility(View.GONE); }
                }

                View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                TextView shoutcastText = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                    if (shoutcastHeading != null) { shoutcastHeading.setVisibility(View.VISIBLE); }
                    if (shoutcastLine != null) { shoutcastLine.setVisibility(View.VISIBLE); }
                    if (shoutcastText != null) {
                        shoutcastText.setText(trackInfoShoutcast);
                        shoutcastText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (shoutcastHeading != null) { shoutcastHeading.setVisibility(View.GONE); }
                    if (shoutcastLine != null) { shoutcastLine.setVisibility(View.GONE); }
                    if (shoutcastText != null) { shoutcastText.setVisibility(View.GONE); }
                }

                View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
                View descriptionLine = trackInfoView.findViewById(R.id.description_line);
                TextView descriptionText = (TextView) trackInfoView.findViewById(R.id.description_text);
                if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                    if (descriptionHeading != null) { descriptionHeading.setVisibility(View.VISIBLE); }
                    if (descriptionLine != null) { descriptionLine.setVisibility(View.VISIBLE); }
                    if (descriptionText != null) {
                        descriptionText.setText(trackInfoDescription);
                        descriptionText.setVisibility(View.VISIBLE);

                        // Restore scroll on next update
                        final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            // The scroll is posted so it runs after layout, when the text has its
                            // height and scrollTo can reach the saved offset.
                            scrollView.post(new Runnable() {
                                @Override
                                public void run() {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }
                } else {
                    if (descriptionHeading != null) { descriptionHeading.setVisibility(View.GONE); }
                    if (descriptionLine != null) { descriptionLine.setVisibility(View.GONE); }
                    if (descriptionText != null) { descriptionText.setVisibility(View.GONE); }
                }
            }
        } else if (id == DIALOG_TRACK_INFO_WAIT) {
            // The item to look up comes from pendingItem, which the track-info context action sets
            // just before showDialog.
            AudioItem item = pendingItem;
            if (item != null) {
                if (item.type.isLiveStream()) {
                    // A live stream is queried over the network only when its URI differs from
                    // lastBad7Html; an equal URI shows empty info at once.
                    if (isDifferentFromLastHtml(item.uri)) {
                        this.pendingItem = item;

                        // MetadataResultListener carries the result back, which ends in
                        // showTrackInfo.
                        MetadataResultListener callback = new MetadataResultListener(this, item);

                        trackInfoTask = new CacheInfoTask(callback);
                        ((CacheInfoTask) trackInfoTask).execute(new String[]{ item.uri });
                    } else {
                        showTrackInfo(item, TrackInfo2.empty());
                    }
                } else {
                    this.pendingItem = item;

                    // Files and assets use TrackInfoCallback for their result instead.
                    TrackInfoCallback callback = new TrackInfoCallback(this, item);

                    if (item.isAsset()) {
                        String localFilename = item.uri;
                        trackInfoTask = new AssetTrackInfoTask(callback);

                        try {
                            String assetFolder = playlist.folder;
                            // A non-empty playlist folder is put in front of the asset name; for
                            // example folder "music" and URI "a.mp3" open "music/a.mp3".
                            if (assetFolder != null && !"".equals(assetFolder)) {
                                localFilename = assetFolder + "/" + localFilename;
                            }

                            AssetFileDescriptor assetFd = this.getAssets().openFd(localFilename);
                            ((AssetTrackInfoTask) trackInfoTask).execute(new AssetFileDescriptor[]{ assetFd });
                        } catch (IOException e) {
                            // When the asset cannot be opened, the fetch state is cleared and a
                            // ShowTrackInfoRunnable is posted, so the user still gets a dialog for
                            // the item.
                            e.printStackTrace();
                            trackInfoTask = null;
                            pendingItem = null;
                            if (handler != null) {
                                handler.post(new ShowTrackInfoRunnable(this, item));
                            }
                        }
                    } else {
                        trackInfoTask = new FileTrackInfoTask(callback);
                        ((FileTrackInfoTask) trackInfoTask).execute(new String[]{ item.uri });
                    }
                }
            } else {
                if (handler != null) {
                    // With no pending item, a TrackInfoFailedRunnable is posted instead of
                    // starting any task.
                    handler.post(new TrackInfoFailedRunnable(this));
                }
            }
        }
    }

    // The steps the track-info helpers (TrackInfoCallback, ShowTrackInfoRunnable) take around
    // filling the fields.
    /** The fetch has ended: no task or item is pending any more. */
    void updateSleepIcon() {
        // Clearing both fields is what lets a new info request start cleanly and keeps
        // onSaveInstanceState from saving a finished fetch.
        trackInfoTask = null;
        pendingItem = null;
    }

    /** A freshly filled dialog opens at the top. */
    void setUpTrackInfoMessage() {
        trackInfoScrollY = 0;
    }

    /** Drops dialog 2, so the next showDialog(2) builds it afresh and fills it from the fields. */
    void updateControls() {
        removeDialog(DIALOG_SHOW_TRACK_INFO);
    }

    /**
     * A null URL never counts as different.
     */
    private boolean isDifferentFromLastHtml(String url) {
        // Example: with lastBad7Html still null, any non-null URL counts as different, so the
        // first live-stream lookup always runs.
        return url != null && !url.equals(lastBad7Html);
    }

    /**
     * Bundle keys for the remaining saved state; they must match between onSaveInstanceState and
     * onCreate.
     */
    private final static String TRACK_INFO_SCROLL_Y = "TrackInfoScrollY";
    private final static String SHOWING_TRACK_INFO = "ShowingTrackInfo";
    private final static String LAST_BAD_7_HTML = "LastBad7Html";
    private final static String GETTING_TRACK_INFO = "GettingTrackInfo";
    private final static String StartProgressWhenActionReady = "StartProgressWhenActionReady";
    private final static String NeedRefreshAction = "NeedRefreshAction";
    private final static String PlaylistIsExpandable = "PlaylistIsExpandable";
    private final static String STATUS_TEXT = "StatusText";

    /**
     * Everything needed to rebuild the dialogs, the title and the refresh state goes into the
     * bundle; onCreate reads it back.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // The pending item is written only when a fetch is in flight, so after a restore a
        // non-null value means the fetch was interrupted.
        if (pendingItem != null) {
            outState.putParcelable(GETTING_TRACK_INFO, pendingItem);
        }
        outState.putString(LAST_BAD_7_HTML, lastBad7Html);
        outState.putBoolean(SHOWING_TRACK_INFO, showingTrackInfo);

        // The scroll offset is read from the live view only while the info dialog is up; otherwise
        // no scroll key is written and onCreate falls back to 0.
        if (showingTrackInfo && trackInfoView != null) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                outState.putInt(TRACK_INFO_SCROLL_Y, trackInfoScrollY);
            }
        }

        outState.putString(TRACK_INFO_TITLE, trackInfoTitle);
        outState.putString(TRACK_INFO_ALBUM, trackInfoAlbum);
        outState.putString(TRACK_INFO_ARTIST, trackInfoArtist);
        outState.putString(TRACK_INFO_YEAR, trackInfoYear);
        outState.putString(TRACK_INFO_SHOUTCAST, trackInfoShoutcast);
        outState.putString(TRACK_INFO_DESCRIPTION, trackInfoDescription);
        outState.putBoolean(StartProgressWhenActionReady, startProgressWhenReady);
        outState.putBoolean(NeedRefreshAction, needRefreshAction);
        outState.putBoolean(PlaylistIsExpandable, playlistExpandable);
        outState.putString(STATUS_TEXT, statusText);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        // All restoring happens in onCreate; this override only passes through.
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Stays false for items not handled here, so super sees them through the final OR.
        boolean value = false;

        switch (item.getItemId()) {
        case R.id.stop:
            // Stop playback
            if (audioService != null) {
                // Stop is sent as an intent to the bound service; without a service the item is
                // still reported as handled.
                startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
            }
            value = true;
            break;

        // The share text prefers what the service reports as now playing, but only when it is
        // prepared and the text is not the "no track" string. Without that, the local current
        // track is used. The appNameResId text is the last fallback.
        case R.id.share:
            // Share button
            {
                String description = "";
                // hasTrack gates the service path; the local playlist is used only when the
                // service is missing or has no track.
                if (audioService != null && audioService.hasTrack()) {
                    String trackTitle = audioService.getNowPlayingText();
                    if (trackTitle != null && trackTitle.length() > 0 && !trackTitle.equals(getString(R.string.no_track))) {
                        description = getString(R.string.listening_to, trackTitle);
                    }

                    AudioItem currentItem = audioService.getCurrentItem();
                    if (currentItem != null && currentItem.isUrl()) {
                        String file = currentItem.uri;
                        if (description.length() > 0) {
                            String suffix = " ";
                            description += suffix;
                        }
                        description += file;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    description = describeTrack(playlist.getCurrentItem());
                }
                // If nothing produced text, the app name from AppInfo is shared in the
                // listening_to format.
                if (description.length() == 0) {
                    description = getString(R.string.listening_to, AppInfo.getAppName(this, this.appNameResId));
                }

                Intent shareIntent = new Intent(android.content.Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(android.content.Intent.EXTRA_TEXT, description);
                startActivity(shareIntent);
            }
            value = true;
            break;

        // The menu shuffle items change the mode with no toast and leave value false, so super
        // also receives them.
        case R.id.shuffle_mode_on:
            setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, null);
            break;

        case R.id.shuffle_mode_off:
            setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, null);
            break;

        // The repeat items act only when a local playlist exists, and only then report the item as
        // handled.
        case R.id.repeat_mode_off:
            if (playlist != null) {
                setRepeatMode(Playlist.RepeatMode.OFF, null);
                value = true;
            }
            break;

        case R.id.repeat_mode_single:
            if (playlist != null) {
                setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                value = true;
            }
            break;

        case R.id.repeat_mode_all:
            if (playlist != null) {
                setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                value = true;
            }
            break;

        case R.id.goto_current_track:
            // This item only shows the no_current_track toast.
            Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
            value = true;
            break;
            
        case R.id.refresh:
        {
            // The scroll position and player state are saved before expanding, so refreshList can
            // return to the same row when the new list arrives.
            savePlaylistState();
            expandPlaylist();
        }
        value = true;
        break;
        }

        // super is called only when the item was not handled above.
        return value || super.onOptionsItemSelected(item);
    }

    /**
     * Moves the local cursor to the row, hands the list to the service and sends a play intent
     * with that index; nothing is sent unless the adapter has an item at the position and the
     * service is bound.
     */
    private void playTrackAt(int position) {
        if (playlist != null) {
            playlist.setCurrentIndex(position);
        }

        PlaylistAdapter listAdapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem audioItem = listAdapter != null ? listAdapter.getItem(position) : null;
        if (audioItem != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.startPosition = 0;
            audioService.setAutoPlay(false);

            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("com.mivorio.dev540217.app737912.extra.TRACK_INDEX", position);

            startService(intent);
            // Dropping the cached title view makes the next updateSeekBar take the title from the
            // service again.
            titleView = null;

            // If the service is not yet bound the bind is started now and the connection callback
            // refreshes the controls; otherwise the seek bar is refreshed at once.
            if (!serviceBound) {
                serviceStarting = true;
                bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
            } else {
                updateSeekBar();
            }
        }
    }

    @Override
    public void onItemClick(int position) {
        // Negative positions, such as RecyclerView's NO_POSITION of -1, are ignored.
        if (position >= 0) {
            playTrackAt(position);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        // For an expandable list the manager's saved status decides the step: EXPANDED expands
        // again, SAVED reloads with a maximum age of 86400000 ms, any other status does nothing.
        if (playlistExpandable) {
            AdManager.onRestart();
            PlaylistStatus status = Audio258195_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                loadPlaylistIfStale(86400000L);
            }
        }
    }

    @Override
    protected void onPause() {
        // Saves scroll and player state whenever the screen leaves the foreground, before a
        // possible process death.
        super.onPause();

        savePlaylistState();

        retainingInstance = false;
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Marks a configuration change in progress; onPause clears the mark.
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Sets the colours of the control bar. Color.WHITE means "derive from theme": the active
     * colour becomes the toolbar theme's primary colour; any other value is used as the active
     * colour directly.
     */
    private void applyThemeColors(int swatchRgb) {
        if (swatchRgb == Color.WHITE) {
            int toolbarThemeResId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
            if (toolbarThemeResId != 0) {
                activeColor = ThemeUtils.getPrimaryColor(ThemeUtils.createThemedContext(this, toolbarThemeResId));
            }
        } else {
            activeColor = swatchRgb;
        }
        // The inactive colour starts equal to the active one and becomes the theme's secondary
        // colour when a toolbar theme exists, with the active colour as its default.
        inactiveColor = activeColor;

        int toolbarThemeResId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
        if (toolbarThemeResId != 0) {
            inactiveColor = ThemeUtils.getSecondaryColor(ThemeUtils.createThemedContext(this, toolbarThemeResId), activeColor);
        }

        // Play, pause, prev, next, title and both times take the active colour; the shuffle and
        // repeat indicators start inactive until their update methods retint them.
        ImageView control = (ImageView)findViewById(R.id.play);
        if (control != null) {
            control.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        control = (ImageView)findViewById(R.id.pause);
        if (control != null) {
            control.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }

        TextView title = (TextView) findViewById(R.id.track_title);
        if (title != null) {
            title.setTextColor(activeColor);
        }

        TextView time = (TextView)findViewById(R.id.time_current);
        if (time != null) {
            time.setTextColor(activeColor);
        }

        control = (ImageView)findViewById(R.id.prev);
        if (control != null) {
            control.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        control = (ImageView)findViewById(R.id.next);
        if (control != null) {
            control.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }

        control = (ImageView)findViewById(R.id.indicator_shuffle);
        if (control != null) {
            control.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }

        control = (ImageView)findViewById(R.id.indicator_repeat);
        if (control != null) {
            control.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }

        time = (TextView)findViewById(R.id.time_total);
        if (time != null) {
            time.setTextColor(activeColor);
        }
    }

    @Override
    protected void onToolbarSwatchReady(int newRgb, int bodyTextRgb) {
        // A non-white swatch becomes the control bar's background; the controls are recoloured in
        // all cases from the body text colour.
        if (newRgb != Color.WHITE) {
            toolbarColor = newRgb;

            LinearLayout musicControls = (LinearLayout) findViewById(R.id.music_controls);
            if (musicControls != null) {
                musicControls.setBackgroundColor(toolbarColor);
            }
        }
        applyThemeColors(bodyTextRgb);
    }

    @Override
    protected void setContentView() {
        // Called by the base class to set this screen's layout.
        setContentView(R.layout.audio_main);
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    public String[] getParentClassNamesArray() {
        // Parent activities come from the activity_000_classes resource array.
        return getResources().getStringArray(com.mivorio.dev540217.app737912.R.array.activity_000_classes);
    }

    @Override
    protected boolean isParentReachable() {
        return parentChecker.isReachable(this, "material");
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    protected void onStart() {
        super.onStart();

        // The player type is reloaded here on every start.
        playerType = PodcastPreferences.getPlayerType(this);

        // Binding only when neither bound nor already binding avoids a second connection; the
        // START action and PLAYER_TYPE extra reach the service only through onBind, because
        // bindService does not call onStartCommand.
        if (!serviceBound && !serviceStarting) {
            serviceStarting = true;

            Intent intent = new Intent("com.mivorio.dev540217.app737912.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.mivorio.dev540217.app737912.extra.PLAYER_TYPE", 0);
            bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);

        }
        if (!cacheBound) {
            // cacheBound takes bindService's return value, so a failed bind is tried again on the
            // next start.
            cacheBound = bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
        }

        // Five player broadcasts reach AudioServiceReceiver; each registration here is matched by
        // an unregister in onStop.
        if (audioServiceReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev540217.app737912.broadcast.STATE_CHANGED");
            filter.addAction("com.mivorio.dev540217.app737912.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.mivorio.dev540217.app737912.broadcast.POSITION_CHANGED");
            filter.addAction("com.mivorio.dev540217.app737912.broadcast.TRACK_CHANGED");
            filter.addAction("com.mivorio.dev540217.app737912.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                registerReceiver(audioServiceReceiver, filter);
            }
        }

        // Ringtone results come back to SetRingtoneReceiver.
        if (setRingtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev540217.app737912.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.mivorio.dev540217.app737912.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null) {
                registerReceiver(setRingtoneReceiver, filter);
            }
        }

        // The manager's load, not-loaded, saved, expanded and error broadcasts go to
        // PlaylistManagerReceiver, which is how loadPlaylistIfStale and expandPlaylist report
        // back.
        if (playlistManagerReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev540217.app737912.Audio258195.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.mivorio.dev540217.app737912.Audio258195.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.mivorio.dev540217.app737912.Audio258195.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.mivorio.dev540217.app737912.Audio258195.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.mivorio.dev540217.app737912.Audio258195.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                registerReceiver(playlistManagerReceiver, filter);
            }
        }

        // Redraws the seek bar from any service that is already bound.
        updateSeekBar();
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio258195_activity_title);
    }

    @Override
    protected void onStop() {
        super.onStop();

        // An expandable list is handed to the manager for saving unless the manager is already
        // saving.
        if (playlistExpandable && !Audio258195_PlaylistManager.isSaving(this)) {
            savePlaylist();
        }

        // The running cache sync is cancelled so it stops touching the services after they are
        // unbound.
        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        // Unbinding also runs while a bind is still pending, and both flags are cleared so onStart
        // binds afresh.
        if (serviceBound || serviceStarting) {
            unbindService(audioConnection);
            serviceBound = false;
            serviceStarting = false;
        }
        if (cacheBound) {
            unbindService(cacheConnection);
            cacheBound = false;
        }

        if (audioServiceReceiver != null) {
            unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }

        if (setRingtoneReceiver != null) {
            unregisterReceiver(setRingtoneReceiver);
            setRingtoneReceiver = null;
        }

        if (playlistManagerReceiver != null) {
            unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }

        // Cached views are dropped so the next start looks them up again.
        titleView = null;
        seekBar = null;

        // Clears startProgressWhenReady too, so a spinner requested now is not started later.
        stopRefreshAnimation();
    }

    /**
     * Asks the manager to rebuild the list from the resource arrays; the empty builder result set
     * as current playlist gives the manager the path, modes and owner to use.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.mivorio.dev540217.app737912.Audio258195.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio258195_PlaylistManager.class);

        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
        builder.path = "Audio258195/playlist_737912_540217_258195";
        builder.sourceMode = Playlist.PlaylistSourceMode.AUTOMATIC;
        builder.shuffleMode = getShuffleMode();
        builder.repeatMode = getRepeatMode();
        builder.ownerClassName = this.getClass().getName();
        // The playlist goes to the manager through its static setter before the intent starts, so
        // the service finds it when it handles EXPAND.
        Audio258195_PlaylistManager.setCurrentPlaylist(builder.build());

        intent.putExtra("com.mivorio.dev540217.app737912.PlaylistManager.extra.FILES_RES_ID", R.array.Audio258195_track_files);
        intent.putExtra("com.mivorio.dev540217.app737912.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio258195_track_titles);
        intent.putExtra("com.mivorio.dev540217.app737912.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio258195_track_descriptions);
        intent.putExtra("com.mivorio.dev540217.app737912.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio258195_track_types);
        intent.putExtra("com.mivorio.dev540217.app737912.PlaylistManager.extra.FILENAME", "Audio258195_playlist.json");
        // SAVE_AFTER_EXPANDING has the manager write the file itself, which is why the EXPANDED
        // branch of the receiver does not call savePlaylist.
        intent.putExtra("com.mivorio.dev540217.app737912.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

        startService(intent);

        // The spinner runs until PLAYLIST_EXPANDED or an ERROR_EXPANDING broadcast arrives, or
        // until onStop.
        startRefreshAnimation();
    }

    @Override
    public boolean onContextItemSelected(MenuItem item)  {
        boolean value;

        // Context items are added with the playlist position as their item id and the action as
        // their group id (see onCreateTrackContextMenu). Here the group picks the action and the id
        // picks the track.
        int position = item.getItemId();
        // An item id of -1 is not a playlist row, so super handles it.
        if (position != -1) {
            switch (item.getGroupId()) {
                case CONTEXT_RINGTONE:
                    // Each sound action first needs permission to write system settings, then
                    // storage permission; the position travels through both requests in
                    // pendingTrackIndex.
                    if (ringtoneAllowed) {
                        if (canWriteSettings()) {
                            handleStoragePermission(REQUEST_PERMISSION_SET_RINGTONE, position);
                        } else {
                            requestWriteSettingsPermission(REQUEST_PERMISSION_SET_RINGTONE, position);
                        }
                    }
                    break;

                case CONTEXT_NOTIFICATION:
                    if (notificationAllowed) {
                        if (canWriteSettings()) {
                            handleStoragePermission(REQUEST_PERMISSION_SET_NOTIFICATION_SOUND, position);
                        } else {
                            requestWriteSettingsPermission(REQUEST_PERMISSION_SET_NOTIFICATION_SOUND, position);
                        }
                    }
                    break;

                case CONTEXT_ALARM:
                    if (alarmAllowed) {
                        if (canWriteSettings()) {
                            handleStoragePermission(REQUEST_PERMISSION_SET_ALARM_SOUND, position);
                        } else {
                            requestWriteSettingsPermission(REQUEST_PERMISSION_SET_ALARM_SOUND, position);
                        }
                    }
                    break;

                // Sharing a row builds text for that row's track. It falls back to the
                // appNameResId text only when the description is empty.
                case CONTEXT_SHARE:
                    if (shareAllowed) {
                        Intent shareIntent = null;
                        if (playlist != null) {
                            AudioItem audioItem = playlist.getItem(position);
                            if (audioItem != null) {
                                String description = describeTrack(audioItem);
                                if (description.length() == 0) {
                                    description = getString(R.string.listening_to, AppInfo.getAppName(Audio258195.this, appNameResId));
                                }

                                shareIntent = new Intent(android.content.Intent.ACTION_SEND);
                                shareIntent.setType("text/plain");
                                shareIntent.putExtra(android.content.Intent.EXTRA_TEXT, description);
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
                    break;

                // Download-and-play goes through the bound cache service, or by intent with
                // AUTOPLAY true when it is not bound; live streams and items that are not
                // downloadable are skipped.
                case CONTEXT_DOWNLOAD_AND_PLAY:
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(position);
                        if (audioItem != null && audioItem.isDownloadable()) {
                            if (!audioItem.type.isLiveStream()) {
                                if (audioCacheService != null) {
                                    audioCacheService.startDownload(audioItem.uri, false, true);
                                } else {
                                    Intent intent = new Intent("com.mivorio.dev540217.app737912.AudioCache.action.DOWNLOAD");
                                    Context context = this.getApplicationContext();
                                    intent.setClass(context, AudioCacheService.class);
                                    intent.putExtra("com.mivorio.dev540217.app737912.extra.FROM_URI", audioItem.uri);
                                    intent.putExtra("com.mivorio.dev540217.app737912.extra.AUTOPLAY", true);
                                    startService(intent);
                                }
                            }
                        }
                    }
                    break;

                case CONTEXT_DOWNLOAD:
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(position);
                        if (audioItem != null && audioItem.isDownloadable()) {
                            if (!audioItem.type.isLiveStream()) {
                                // Same as download and play but with the final flag and AUTOPLAY false.
                                if (audioCacheService != null) {
                                    audioCacheService.startDownload(audioItem.uri, false, false);
                                } else {
                                    Intent intent = new Intent("com.mivorio.dev540217.app737912.AudioCache.action.DOWNLOAD");
                                    Context context = this.getApplicationContext();
                                    intent.setClass(context, AudioCacheService.class);
                                    intent.putExtra("com.mivorio.dev540217.app737912.extra.FROM_URI", audioItem.uri);
                                    intent.putExtra("com.mivorio.dev540217.app737912.extra.AUTOPLAY", false);
                                    startService(intent);
                                }
                            }
                        }
                    }
                    break;

                // Cancelling needs the bound cache service; there is no intent path.
                case CONTEXT_CANCEL_DOWNLOAD:
                    if (playlist != null && audioCacheService != null) {
                        AudioItem audioItem = playlist.getItem(position);
                        if (audioItem != null) {
                            audioCacheService.cancelDownload(audioItem.uri);
                        }
                    }
                    break;

                case CONTEXT_TRACK_INFO:
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(position);
                        if (audioItem != null) {
                            // The item is stored before showDialog because onPrepareDialog of the
                            // wait dialog reads it to start the fetch.
                            pendingItem = audioItem;
                            this.showDialog(DIALOG_TRACK_INFO_WAIT);
                        }
                    }
                    break;

                // Play and resume both call playTrackAt; the service decides whether it starts the
                // track over or continues it.
                case CONTEXT_PLAY:
                    playTrackAt(position);
                    break;

                case CONTEXT_RESUME:
                    playTrackAt(position);
                    break;

                case CONTEXT_PAUSE:
                    // Pause and stop act only when the service plays this list and the row is its
                    // current track.
                    if (audioService != null && playlist != null) {
                        Playlist servicePlaylist = audioService.getPlaylist();
                        if (playlist.isSameList(servicePlaylist)) {
                            if (playlist.isCurrentIndex(position)) {
                                audioService.startPosition = 0;
                                audioService.setAutoPlay(false);

                                startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                            }
                        }
                    }
                    break;

                case CONTEXT_STOP:
                    if (audioService != null && playlist != null) {
                        Playlist servicePlaylist = audioService.getPlaylist();
                        if (playlist.isSameList(servicePlaylist)) {
                            if (playlist.isCurrentIndex(position)) {
                                audioService.startPosition = 0;
                                audioService.setAutoPlay(false);

                                startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                            }
                        }
                    }
                    break;

                case CONTEXT_REPLAY:
                    if (audioService != null && playlist != null) {
                        // Restart on the current row seeks the player to 0 and also resets the
                        // cached progress; on any other row only the cached progress is reset, and
                        // only when the cache service is bound.
                        boolean matching = false;
                        Playlist servicePlaylist = audioService.getPlaylist();
                        if (playlist.isSameList(servicePlaylist)) {
                            matching = playlist.isCurrentIndex(position);
                        }

                        boolean updated = false;
                        if (matching) {
                            // Set start position
                            audioService.startPosition = 0;
                            audioService.setAutoPlay(false);
                            audioService.seekTo(0);

                            // Set cached progress
                            if (audioCacheService != null) {
                                audioCacheService.setProgress(playlist.getUri(position), 0);
                            }

                            updated = true;
                        } else {
                            if (audioCacheService != null) {
                                audioCacheService.setProgress(playlist.getUri(position), 0);
                                updated = true;
                            }
                        }

                        // Rows are redrawn only when something was reset, so their progress
                        // display updates.
                        if (updated) {
                            RecyclerView.Adapter listAdapter = recyclerView.getAdapter();
                            if (listAdapter != null) {
                                listAdapter.notifyDataSetChanged();
                            }
                        }
                    }
                    break;

                case CONTEXT_REMOVE:
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(position);
                        if (audioItem != null) {
                            // Deletes the cached copy through the bound cache service, or by a
                            // DELETE intent when it is not bound.
                            if (audioCacheService != null) {
                                audioCacheService.deleteFile(audioItem.uri);
                            } else {
                                Intent intent = new Intent("com.mivorio.dev540217.app737912.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.mivorio.dev540217.app737912.extra.FROM_URI", audioItem.uri);
                                startService(intent);
                            }
                        }
                    }
                    break;

                default:
                    // Unknown groups go straight to super, skipping the value = true below.
                    return super.onContextItemSelected(item);
            }
            value = true;
        } else {
            value = super.onContextItemSelected(item);
        }

        return value;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Runs on return from the system write-settings screen; with permission granted the
        // pending action moves on to the storage check, otherwise the pending request is dropped.
        if (requestCode == REQUEST_WRITE_SETTINGS) {
            if (canWriteSettings()) {
                // pendingTrackIndex holds the playlist position here, and it
                // is passed on as such.
                if (pendingRequestCode != -1 && pendingTrackIndex != -1) {
                    handleStoragePermission(pendingRequestCode, pendingTrackIndex);
                }
            } else {
                pendingRequestCode = -1;
                pendingTrackIndex = -1;
            }
        }
        // super runs for every result code, including the one handled here.
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Before Android M, writing settings needs no runtime grant, so it counts as allowed.
     */
    private boolean canWriteSettings() {
        boolean canWrite = true;
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.M) {
            canWrite = Settings.System.canWrite(this);
        }

        return canWrite;
    }

    /**
     * Stores the action and position, then asks through a dialog; OK opens the system screen for
     * this package, and its result arrives in onActivityResult under REQUEST_WRITE_SETTINGS.
     */
    private void requestWriteSettingsPermission(int requestCode, int position) {
        this.pendingRequestCode = requestCode;
        this.pendingTrackIndex = position;

        DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE:
                        Intent writeSettingsIntent = new Intent(android.provider.Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        writeSettingsIntent.setData(Uri.parse("package:com.mivorio.dev540217.app737912"));
                        startActivityForResult(writeSettingsIntent, REQUEST_WRITE_SETTINGS);
                        break;

                    case DialogInterface.BUTTON_NEGATIVE:
                    default:
                        // Cancel and any other button clear the pending request, as does
                        // dismissing the dialog.
                        pendingRequestCode = -1;
                        pendingTrackIndex = -1;
                        break;
                }
            }
        };
        DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                pendingRequestCode = -1;
                pendingTrackIndex = -1;
            }
        };
        showConfirmDialog(getString(R.string.write_settings_permission_request), listener, cancelListener);
    }

    /**
     * Builds each managed dialog once; it is reused across showDialog calls until removeDialog
     * discards it.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog = null;

        switch (id) {
            case DIALOG_SHOW_TRACK_INFO:
                // The inflated view is kept in trackInfoView because onPrepareDialog and
                // onSaveInstanceState look up its children later.
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);

                dialog = new android.support.v7.app.AlertDialog.Builder(this)
                    .setTitle(R.string.audio_context_menu_track_info)
                    .setView(trackInfoView)
                    .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // Closing by OK or by cancel clears the flag, so a recreated screen
                            // does not reopen the dialog.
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

            case DIALOG_TRACK_INFO_WAIT:
                ProgressDialog progressDialog = new ProgressDialog(this);
                dialog = progressDialog;
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        // Cancelling the wait dialog stops the task and clears the pending item,
                        // so a late result is not tied to this request.
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            pendingItem = null;

                            removeDialog(DIALOG_TRACK_INFO_WAIT);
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
    protected void onDestroy() {
        super.onDestroy();

        // A task still running is cancelled and the service reference is dropped as the screen
        // goes away.
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        pendingItem = null;
        audioService = null;
    }

    /**
     * Publishes the current list to the manager, then starts a SAVE of the playlist file; the list
     * has to be set before the intent starts so the service writes this list.
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.mivorio.dev540217.app737912.Audio258195.PlaylistManager.action.SAVE", null, this, Audio258195_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev540217.app737912.PlaylistManager.extra.FILENAME", "Audio258195_playlist.json");
        Audio258195_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    /**
     * Stores in this activity's own preferences the first fully visible row and, when there is a
     * playlist, its player state name and current index.
     */
    private void savePlaylistState() {
        if (layoutManager != null) {
            int firstVisible = layoutManager.findFirstCompletelyVisibleItemPosition();
            // -1 means no row is fully visible, for example an empty list, and is saved as 0.
            if (firstVisible == -1) {
                firstVisible = 0;
            }

            SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor prefsEditor = prefs.edit();
                if (prefsEditor != null) {
                    prefsEditor.putInt("listIndex", firstVisible);

                    if (playlist != null) {
                        prefsEditor.putString("playerState", playlist.playerState.name());
                        prefsEditor.putInt("currentTrack", playlist.getCurrentIndex());
                    }

                    prefsEditor.commit();
                }
            }
        }
    }

    /**
     * Each entry's group id is the action and its item id is the playlist position, which is how
     * onContextItemSelected decodes it.
     */
    @Override
    public void onCreateTrackContextMenu(ContextMenu menu, int position) {
        if (playlist != null) {
            if (playlist.isValidIndex(position)) {
                AudioItem audioItem = playlist.getItem(position);
                if (audioItem != null) {
                    // Info and the cache and playback entries need a real item; the sound and
                    // share entries below are added for any valid index.
                    menu.setHeaderTitle(audioItem.title);

                    menu.add(CONTEXT_TRACK_INFO, position, MENU_ORDER, R.string.audio_context_menu_track_info);
                    addCacheAndPlaybackEntries(menu, audioItem, position);
                } else {
                    menu.setHeaderTitle(R.string.audio_context_menu_title);
                }

                if (ringtoneAllowed) {
                    // The ringtone entry is offered only on a device with telephony, matching the
                    // check in setTrackAsSound.
                    if (hasTelephony()) {
                        menu.add(CONTEXT_RINGTONE, position, MENU_ORDER, R.string.audio_context_menu_ringtone);
                    }
                }
                if (notificationAllowed) {
                    menu.add(CONTEXT_NOTIFICATION, position, MENU_ORDER, R.string.audio_context_menu_notification_sound);
                }
                if (alarmAllowed) {
                    menu.add(CONTEXT_ALARM, position, MENU_ORDER, R.string.audio_context_menu_alarm_sound);
                }
                if (shareAllowed) {
                    menu.add(CONTEXT_SHARE, position, MENU_ORDER, R.string.audio_context_menu_share);
                }
            }
        }
    }

    /**
     * The entries of groups 11 to 19 that apply to the row: download while a downloadable track
     * is not cached and not downloading, cancel while it downloads, play, pause, stop and restart
     * by what the player does with the row, restart also for a saved position, delete when cached.
     */
    private void addCacheAndPlaybackEntries(ContextMenu menu, AudioItem audioItem, int position) {
        // The row counts as current only when the service plays this list and the row is its
        // current index; playing and paused follow from that.
        boolean current = isPlayingCurrentPlaylist() && playlist.isCurrentIndex(position);
        boolean playing = current && audioService.isPlaying();
        boolean paused = current && audioService.isPaused();
        // A track missing from the cache, or an unbound cache service, reads as CacheItem.empty(),
        // so only the play entry and none of the cache entries appear for it.
        CacheItem cacheItem = audioCacheService != null && audioCacheService.contains(audioItem.uri) ? audioCacheService.getItem(audioItem.uri) : CacheItem.empty();
        if (audioItem.isDownloadable() && !audioItem.type.isLiveStream() && !cacheItem.cached
                && cacheItem.state != CacheItem.CacheState.QUEUED && cacheItem.state != CacheItem.CacheState.DOWNLOADING) {
            menu.add(CONTEXT_DOWNLOAD_AND_PLAY, position, MENU_ORDER, R.string.audio_context_menu_download_and_play);
            menu.add(CONTEXT_DOWNLOAD, position, MENU_ORDER, R.string.audio_context_menu_download);
        }
        if (cacheItem.state == CacheItem.CacheState.DOWNLOADING) {
            menu.add(CONTEXT_CANCEL_DOWNLOAD, position, MENU_ORDER, R.string.audio_context_menu_cancel_download);
        }
        // Example: the current row while paused gets Resume, Stop and Restart; a cached, idle
        // other row gets Play, plus Restart if it has saved progress, and Delete.
        if (playing) {
            menu.add(CONTEXT_PAUSE, position, MENU_ORDER, R.string.audio_context_menu_pause);
        } else {
            menu.add(paused ? CONTEXT_RESUME : CONTEXT_PLAY, position, MENU_ORDER,
                    paused ? R.string.audio_context_menu_resume : R.string.audio_context_menu_play);
        }
        if (playing || paused) {
            menu.add(CONTEXT_STOP, position, MENU_ORDER, R.string.audio_context_menu_stop);
        }
        if (playing || paused || cacheItem.progress > 0) {
            menu.add(CONTEXT_REPLAY, position, MENU_ORDER, R.string.audio_context_menu_restart);
        }
        if (cacheItem.cached) {
            menu.add(CONTEXT_REMOVE, position, MENU_ORDER, R.string.audio_context_menu_delete_cached);
        }
    }

    /**
     * Looks the seek bar up again each time and enables it only while the service plays this list;
     * a disabled bar keeps its old progress.
     */
    private void updateSeekBar() {
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null) {
            if (audioService == null || !isPlayingCurrentPlaylist()) {
                seekBar.setEnabled(false);
            } else {
                seekBar.setEnabled(true);
    
                // With a track loaded the maximum is the duration in the same unit as the
                // positions, and both times are shown, with "0:00" when either value is -1.
                if (audioService.hasTrack()) {
                    seekBar.setMax(audioService.getDuration());
    
                    // The title is taken from the service only when the title view is not cached,
                    // which happens after playTrackAt or onStop.
                    if (titleView == null) {
                        setTitleText(audioService.getNowPlayingText());
                    }
    
                    int currentPosition = audioService.getCurrentPosition();
                    if (currentPosition != -1) {
                        seekBar.setProgress(currentPosition);
                        setCurrentTimeText(TimeFormatter.format(currentPosition));
                    } else {
                        seekBar.setProgress(0);
                        setCurrentTimeText("0:00");
                    }
    
                    int totalTime = audioService.getDuration();
                    if (totalTime != -1) {
                        setTotalTimeText(TimeFormatter.format(totalTime));
                    } else {
                        setTotalTimeText("0:00");
                    }
    
                    // Starts the once-per-second updater when the service is playing.
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000L);
                    }
                } else {
                    seekBar.setProgress(0);
                }

                // A new listener is attached on every call; user drags seek the player only while
                // it plays this list, but the time text follows the thumb in any case.
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        if (fromUser && audioService != null) {
                            if (isPlayingCurrentPlaylist()) {
                                audioService.seekTo(progress);
                            }
                            setCurrentTimeText(TimeFormatter.format(progress));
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
            }
        }
    }

    /**
     * Records the pending action, then checks storage permission; when it is missing a request is
     * made, with an explanation dialog first when the system asks for one, and the answer arrives
     * in onRequestPermissionsResult.
     */
    private void handleStoragePermission(int requestCode, int position) {
        this.pendingRequestCode = requestCode;
        this.pendingTrackIndex = position;
        boolean permissionGranted = false;
        if (android.support.v4.content.ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                // The request uses pendingRequestCode, so the code that comes back
                                // identifies which sound was requested.
                                ActivityCompat.requestPermissions(Audio258195.this, new String[]{ Manifest.permission.WRITE_EXTERNAL_STORAGE }, pendingRequestCode);
                                break;

                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                pendingRequestCode = -1;
                                pendingTrackIndex = -1;
                                break;
                        }
                    }
                };
                DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingRequestCode = -1;
                        pendingTrackIndex = -1;
                    }
                };
                showConfirmDialog(getString(R.string.file_save_permission_request), listener, cancelListener);
            } else {
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, requestCode);
            }
        } else {
            permissionGranted = true;
        }

        // With permission already granted the sound is set right away and the pending request is
        // cleared.
        if (permissionGranted) {
            // Handle request now
            switch (requestCode) {
                case REQUEST_PERMISSION_SET_RINGTONE:
                    setTrackAsSound(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                    break;

                case REQUEST_PERMISSION_SET_NOTIFICATION_SOUND:
                    setTrackAsSound(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;

                case REQUEST_PERMISSION_SET_ALARM_SOUND:
                    setTrackAsSound(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                    break;
            }
            pendingRequestCode = -1;
            pendingTrackIndex = -1;
        }
    }

    /**
     * Uses the position stored before the request; the pending request is cleared after any
     * answer, including for codes passed on to super.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case REQUEST_PERMISSION_SET_RINGTONE:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setTrackAsSound(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;

            case REQUEST_PERMISSION_SET_NOTIFICATION_SOUND:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setTrackAsSound(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;

            case REQUEST_PERMISSION_SET_ALARM_SOUND:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setTrackAsSound(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;

            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        pendingRequestCode = -1;
        pendingTrackIndex = -1;
    }

    /**
     * Every context entry has the same order value, so entries show in the order they were added.
     */
    private final static int MENU_ORDER = 0;

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);

        // With sharing disabled the item is removed; otherwise it is forced onto the action bar
        // with the share icon.
        if (!shareMenuEnabled) {
            menu.removeItem(R.id.share);
        } else {
            MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null) {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                shareItem.setIcon(R.drawable.ic_share_black_24dp);
            }
        }

        // The refresh item stays only when needRefreshAction is set; a spinner requested before
        // the menu existed is started now that the item is available.
        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (startProgressWhenReady) {
                startRefreshAnimation();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        // Hands on to the base class's three-argument overload.
        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // The shuffle and repeat submenus are checked from the stored preferences each time the
        // menu opens.
        MenuItem root = menu.findItem(R.id.shuffle_mode);
        if (root != null) {
            SubMenu shuffleMenu = root.getSubMenu();
            if (shuffleMenu != null) {
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                MenuItem inner = shuffleMenu.findItem(shuffleMode == Playlist.ShuffleMode.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on);
                if (inner != null) {
                    inner.setChecked(true);
                }
            }
        }

        root = menu.findItem(R.id.repeat_mode);
        if (root != null) {
            SubMenu repeatMenu = root.getSubMenu();
            if (repeatMenu != null) {
                Playlist.RepeatMode repeatMode = getRepeatMode();
                int repeatModeId = R.id.repeat_mode_off;
                switch (repeatMode) {
                    case ONE_TRACK:
                        repeatModeId = R.id.repeat_mode_single;
                        break;

                    case ALL_TRACKS:
                        repeatModeId = R.id.repeat_mode_all;
                    break;

                    case OFF:
                    default:
                    break;
                }

                MenuItem inner = repeatMenu.findItem(repeatModeId);
                if (inner != null) {
                    inner.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Without a menu item the request is remembered in startProgressWhenReady and carried out by
     * onCreateOptionsMenu.
     */
    private void startRefreshAnimation() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
            startProgressWhenReady = false;
        } else {
            startProgressWhenReady = true;
        }
    }

    /**
     * Collapses the spinner if there is one and cancels any deferred start.
     */
    private void stopRefreshAnimation() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        startProgressWhenReady = false;
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev540217.app737912.SetRingtoneService.RINGTONE_SET".equals(action)) {
            } else if ("com.mivorio.dev540217.app737912.SetRingtoneService.ERROR".equals(action)) {
            }
        }
    }

    // Moves the new playlist to the track the service is on and hands it to the service
    private void alignServicePlaylist(Playlist newPlaylist) {
        // With no service or no new list nothing happens; when the service has no list the new
        // list is handed over without alignment.
        if (audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.sync();
                // When the service list already matches the local playlist, no index lookup is
                // done; when it is not even the same list as the new one, the service keeps its
                // list and the method returns.
                if (!servicePlaylist.matches(playlist)) {
                    if (!servicePlaylist.isSameList(newPlaylist)) {
                        return;
                    }

                    int servicePlaylistIndex = servicePlaylist.getCurrentIndex();
                    // The service's index is used unless it is -1 or no longer points at the item
                    // the service is on; then that item is looked up in the new list, by item
                    // first and by URI second. Example: the service says index 3 but plays an item
                    // now at 5, so the new list's current index becomes 5.
                    if (servicePlaylistIndex == -1 || !AudioItem.areSame(servicePlaylist.getItem(servicePlaylistIndex), audioService.getCurrentItem())) {
                        AudioItem serviceItem = audioService.getCurrentItem();
                        if (serviceItem != null) {
                            servicePlaylistIndex = newPlaylist.indexOf(serviceItem);
                            if (servicePlaylistIndex == -1) {
                                servicePlaylistIndex = newPlaylist.indexOfUri(serviceItem.uri);
                            }
                        } else {
                            servicePlaylistIndex = -1;
                        }
                    }

                    // An index not found, or otherwise invalid, leaves the new list's current
                    // index as it was.
                    if (newPlaylist.isValidIndex(servicePlaylistIndex)) {
                        newPlaylist.setCurrentIndex(servicePlaylistIndex);
                    }
                }
                // The player state is copied so rows drawn from the new list show what the service
                // is doing.
                newPlaylist.playerState = audioService.getState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.startPosition = 0;
        }
    }

    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev540217.app737912.Audio258195.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                boolean playingCurrentList = true;
                // Measured against the list held before the swap: no service means false, and a
                // service with no list counts as playing this one. Because the flag needs a
                // non-null service, the setPlaylist call below only runs with one.
                if (audioService == null || audioService.getPlaylist() != null && !audioService.getPlaylist().isSameList(playlist)) {
                    playingCurrentList = false;
                }

                // Modes come from preferences so the loaded file cannot override the user's
                // current choice.
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                Playlist loadedList = Audio258195_PlaylistManager.getCurrentPlaylist();
                if (loadedList != null) {
                    playlist = loadedList;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    alignServicePlaylist(playlist);

                    refreshList();

                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());

                    // The loaded list is written back through the manager, so the file carries the
                    // modes just applied.
                    savePlaylist();

                    if (playingCurrentList) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }

                    updateSeekBar();

                    // Restarts the blinking time text when the service is paused on this list, as
                    // onServiceConnected does.
                    if (audioService != null && isPlayingCurrentPlaylist()) {
                        if (audioService.getState() == AudioService.PlayerState.Paused) {
                            if (blinker != null) {
                                blinker.start();
                            }
                        }
                    }
                }
            } else if ("com.mivorio.dev540217.app737912.Audio258195.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // A load that finds no usable file falls back to rebuilding the list.
                expandPlaylist();
            } else if ("com.mivorio.dev540217.app737912.Audio258195.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Same steps as a load, except that no save is sent because the expand intent
                // already asked for one, and the spinner is stopped at the end even when no list
                // came back.
                boolean playingCurrentList = true;
                if (audioService == null || audioService.getPlaylist() != null && !audioService.getPlaylist().isSameList(playlist)) {
                    playingCurrentList = false;
                }

                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                Playlist loadedList = Audio258195_PlaylistManager.getCurrentPlaylist();
                if (loadedList != null) {
                    playlist = loadedList;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    alignServicePlaylist(playlist);

                    refreshList();

                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());

                    if (playingCurrentList) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }
                }

                stopRefreshAnimation();
            } else if ("com.mivorio.dev540217.app737912.Audio258195.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            } else if ("com.mivorio.dev540217.app737912.Audio258195.PlaylistManager.broadcast.ERROR".equals(action)) {
                String statusMessage = intent.getStringExtra("com.mivorio.dev540217.app737912.PlaylistManager.extra.STATUS");
                if (statusMessage != null) {
                    // valueOf throws IllegalArgumentException for a status name that is not a
                    // PlaylistStatus; of the valid ones only ERROR_EXPANDING has an effect,
                    // stopping the spinner.
                    PlaylistStatus status = PlaylistStatus.valueOf(statusMessage);
                    switch (status) {
                        case ERROR_EXPANDING:
                            stopRefreshAnimation();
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

    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // Player broadcasts are ignored unless the service plays this screen's list.
            if (isPlayingCurrentPlaylist()) {
                if ("com.mivorio.dev540217.app737912.broadcast.STATE_CHANGED".equals(action)) {
                    String state = intent.getStringExtra("com.mivorio.dev540217.app737912.extra.STATE");
                    // valueOf throws IllegalArgumentException when the STATE extra is missing or
                    // names no PlayerState.
                    AudioService.PlayerState currentState = AudioService.PlayerState.valueOf(state);
                    switch (currentState) {
                        // Preparing shows the new title, the pause button and a still time text
                        // reset to "0:00".
                        case Preparing:
                            if (audioService != null) {
                                setTitleText(audioService.getNowPlayingText());
                            }
    
                            updatePlayPauseButtons(true);
    
                            if (blinker != null && currentTimeView != null) {
                                blinker.stop();
                                currentTimeView.setVisibility(View.VISIBLE);
                            }
    
                            if (seekBar != null) {
                                seekBar.setProgress(0);
                            }
    
                            setCurrentTimeText("0:00");
                        break;
    
                        // Stopped resets bar and time, shows play, stops blinking and blanks the
                        // title unless it already reads no_track.
                        case Stopped:
                            if (seekBar == null) {
                                seekBar = (SeekBar) findViewById(R.id.seekbar);
                            }
    
                            if (seekBar != null) {
                                seekBar.setProgress(0);
                            }

                            setCurrentTimeText("0:00");
    
                            updatePlayPauseButtons(false);
    
                            if (blinker != null && currentTimeView != null) {
                                blinker.stop();
                                currentTimeView.setVisibility(View.VISIBLE);
                            }
    
                            if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                                setTitleText("");
                            }
                        break;
    
                        // Playing reloads the whole seek bar, which also restarts the
                        // once-per-second updater.
                        case Playing:
                            updateSeekBar();
    
                            updatePlayPauseButtons(true);
    
                            if (blinker != null && currentTimeView != null) {
                                blinker.stop();
                                currentTimeView.setVisibility(View.VISIBLE);
                            }
                        break;
    
                        // Paused shows play and starts the time text blinking.
                        case Paused:
                            updatePlayPauseButtons(false);
    
                            if (blinker != null) {
                                blinker.start();
                            }
                        break;

                        default:
                        break;
                    }

                    // Every state change redraws the rows, so their per-track state follows the
                    // player.
                    RecyclerView.Adapter listAdapter = recyclerView.getAdapter();
                    if (listAdapter != null) {
                        listAdapter.notifyDataSetChanged();
                    }
                } else if ("com.mivorio.dev540217.app737912.broadcast.POSITION_CHANGED".equals(action)) {
                    if (seekBar != null) {
                        // Update progress bar
                        int progress = intent.getIntExtra("com.mivorio.dev540217.app737912.extra.SEEK_POSITION", 0);
                        seekBar.setProgress(progress);
                        setCurrentTimeText(TimeFormatter.format(progress));
                    }
                } else if ("com.mivorio.dev540217.app737912.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                    String nowPlayingText = intent.getStringExtra("com.mivorio.dev540217.app737912.extra.NOW_PLAYING_TEXT");
                    // An empty text becomes no_track; a non-empty text is blanked while the player
                    // is stopped and the title is not already no_track, matching the Stopped
                    // branch.
                    if (nowPlayingText == null || nowPlayingText.length() == 0) {
                        nowPlayingText = getString(R.string.no_track);
                    } else {
                        if (audioService != null && audioService.getState() == AudioService.PlayerState.Stopped && statusText != null && !statusText.equals(Audio258195.this.getString(R.string.no_track))) {
                            nowPlayingText = "";
                        }
                    }
                    setTitleText(nowPlayingText);
                } else if ("com.mivorio.dev540217.app737912.broadcast.TRACK_CHANGED".equals(action)) {
                } else if ("com.mivorio.dev540217.app737912.broadcast.ERROR".equals(action)) {
                    // Errors replace the title; an error broadcast without a message changes
                    // nothing.
                    String errorMessage = intent.getStringExtra("com.mivorio.dev540217.app737912.extra.ERROR_MESSAGE");
                    if (errorMessage != null) {
                        setTitleText(errorMessage);
                    }
                }
            }
        }
    }

    /**
     * Reconciles each playlist row's cache entry with the files on disk and with the player, off
     * the main thread; the activity field must be set before execute.
     */
    final class CacheSyncTask extends AsyncTask {
        Audio258195 activity;

        @Override
        protected void onCancelled() {
        }

        @Override
        protected Object doInBackground(Object[] params) {
            // changed records whether any cache entry was rewritten, so onPostExecute redraws only
            // when needed.
            boolean changed = false;
            if (activity.playlist != null && activity.audioCacheService != null) {
                // The two cache policies are read once per run, not per row.
                boolean cachingEnabled = CachePolicy.isCachingEnabled();
                boolean autoDownload = CachePolicy.isAutoDownloadEnabled();

                if (activity.audioService != null) {
                    // When the service plays another list, an empty item is used as the current
                    // item, and every row is handled as not playing.
                    boolean playingCurrentList = activity.playlist.isSameList(activity.audioService.getPlaylist());
                    AudioItem currentItem;
                    if (playingCurrentList) {
                        currentItem = activity.audioService.getCurrentItem();
                    } else {
                        currentItem = AudioItem.empty();
                    }

                    int count = activity.playlist.size();
                    // The loop also ends early when the task is cancelled, as happens in onStop.
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem audioItem = activity.playlist.getItem(i);
                        if (audioItem != null) {
                            String filename = audioItem.uri;

                            boolean isPlayingCurrentItem = audioItem.isSameAs(currentItem);

                            // Sync status with audio service
                            if (activity.audioCacheService.contains(filename)) {
                                CacheItem cacheItem = activity.audioCacheService.getItem(filename);

                                boolean forceDeleteItem = false;
                                // An entry marked cached loses that mark when caching is off, when
                                // the name is empty, or when its file is gone from the cache path.
                                if (cacheItem.cached) {
                                    if (!cachingEnabled) {
                                        forceDeleteItem = true;
                                    } else {
                                        if (activity.audioCacheService == null || filename == null || filename.length() <= 0) {
                                            forceDeleteItem = true;
                                        } else {
                                            File cacheFile = new File(activity.audioCacheService.getPath(filename));
                                            if (!cacheFile.exists()) {
                                                forceDeleteItem = true;
                                            }
                                        }
                                    }
                                }

                                if (forceDeleteItem) {
                                    activity.audioCacheService.setCached(filename, false);
                                    changed = true;
                                }

                                CacheItem.CacheState state = cacheItem.state;
                                // With auto-download on, a QUEUED downloadable track that is not a
                                // live stream starts downloading; this is the only place a queued
                                // row begins by itself.
                                if (autoDownload && state == CacheItem.CacheState.QUEUED) {
                                    if (audioItem.isDownloadable()) {
                                        if (!audioItem.type.isLiveStream()) {
                                            activity.audioCacheService.startDownload(audioItem.uri, false, false);
                                        }
                                    }
                                } else if (state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING) {
                                    if (!playingCurrentList || !isPlayingCurrentItem) {
                                        // Make sure it doesn't appear in the wrong state
                                        activity.audioCacheService.setStatus(filename, CacheItem.CacheState.STOPPED);
                                        changed = true;
                                    }
                                }
                            }

                            // The track the service plays gets STREAMING or PLAYING while it plays
                            // and PAUSED while paused; other player states leave its entry alone.
                            if (playingCurrentList) {
                                if (isPlayingCurrentItem) {
                                    // It's the current item
                                    if (activity.audioService.isPlaying()) {
                                        if (activity.audioService.isStreaming()) {
                                            // Update cache state to streaming
                                            activity.audioCacheService.setStatus(filename, CacheItem.CacheState.STREAMING);
                                            changed = true;
                                        } else {
                                            // Update cache state to playing
                                            activity.audioCacheService.setStatus(filename, CacheItem.CacheState.PLAYING);
                                            changed = true;
                                        }
                                    } else if (activity.audioService.isPaused()) {
                                        // Update state to show paused
                                        activity.audioCacheService.setStatus(filename, CacheItem.CacheState.PAUSED);
                                        changed = true;
                                    }
                                }
                            }
                        }
                    }
                } else {
                    // Without a service only the cached-file check runs; play states are not
                    // touched.
                    int count = activity.playlist.size();
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem audioItem = activity.playlist.getItem(i);
                        if (audioItem != null) {
                            String filename = audioItem.uri;

                            // Sync status with audio service
                            if (activity.audioCacheService.contains(filename)) {
                                CacheItem cacheItem = activity.audioCacheService.getItem(filename);

                                boolean forceDeleteItem = false;
                                if (cacheItem.cached) {
                                    if (!cachingEnabled) {
                                        forceDeleteItem = true;
                                    } else {
                                        if (activity.audioCacheService == null || filename == null || filename.length() <= 0) {
                                            forceDeleteItem = true;
                                        } else {
                                            File cacheFile = new File(activity.audioCacheService.getPath(filename));
                                            if (!cacheFile.exists()) {
                                                forceDeleteItem = true;
                                            }
                                        }
                                    }
                                }

                                if (forceDeleteItem) {
                                    activity.audioCacheService.setCached(filename, false);
                                    changed = true;
                                }
                            }
                        }
                    }
                }
            }

            return new Boolean(changed);
        }

        @Override
        protected void onPostExecute(Object result) {
            Boolean changed = (Boolean) result;
            // A cancelled task or an unchanged cache skips the redraw.
            if (!isCancelled() && changed) {
                RecyclerView recyclerView = activity.recyclerView;
                if (recyclerView != null) {
                    RecyclerView.Adapter listAdapter = recyclerView.getAdapter();
                    if (listAdapter != null) {
                        listAdapter.notifyDataSetChanged();
                    }
                }
            }
        }
    }

    /**
     * Holds the latest sync task only; each cache connection replaces it, and onStop cancels it.
     */
    private CacheSyncTask cacheSyncTask;

    /**
     * The write-settings request code differs from the permission codes 1 to 3 below, so
     * onActivityResult never mixes them up.
     */
    private final static int REQUEST_WRITE_SETTINGS = 50;

    /**
     * These codes are used both as permission request codes and as the pending action for
     * handleStoragePermission.
     */
    private final static int REQUEST_PERMISSION_SET_RINGTONE = 1;
    private final static int REQUEST_PERMISSION_SET_NOTIFICATION_SOUND = 2;
    private final static int REQUEST_PERMISSION_SET_ALARM_SOUND = 3;

    /**
     * Context menu group ids; onContextItemSelected switches on them, so each value must stay
     * distinct.
     */
    private final static int CONTEXT_RINGTONE = 1;
    private final static int CONTEXT_NOTIFICATION = 2;
    private final static int CONTEXT_ALARM = 3;
    private final static int CONTEXT_SHARE = 4;
    private final static int CONTEXT_TRACK_INFO = 6;
    private final static int CONTEXT_DOWNLOAD_AND_PLAY = 11;
    private final static int CONTEXT_DOWNLOAD = 12;
    private final static int CONTEXT_CANCEL_DOWNLOAD = 13;
    private final static int CONTEXT_PLAY = 14;
    private final static int CONTEXT_RESUME = 15;
    private final static int CONTEXT_PAUSE = 16;
    private final static int CONTEXT_STOP = 17;
    private final static int CONTEXT_REPLAY = 18;
    private final static int CONTEXT_REMOVE = 19;

    /**
     * Flipped by the blink runnable on each run.
     */
    private boolean blinkOn = false;

    /**
     * Binds the list to the RecyclerView: the first call creates the adapter with this screen as
     * all its listeners and the row layout, later calls only swap the playlist.
     */
    private void refreshList() {
        if (recyclerView != null) {
            if (recyclerView.getAdapter() == null) {
                recyclerView.setAdapter(new PlaylistAdapter(
                        this, this, this,
                        playlist, R.layout.audio_list_row_audio258195));
            } else {
                PlaylistAdapter listAdapter = (PlaylistAdapter) recyclerView.getAdapter();
                if (listAdapter != null) {
                    listAdapter.setPlaylist(playlist);
                }
            }

            // Returns to the row saved under "listIndex", or the top when none was saved.
            SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
            if (prefs != null) {
                int scrollPosition = prefs.getInt("listIndex", 0);
                if (this.layoutManager != null) {
                    this.layoutManager.scrollToPosition(scrollPosition);
                }
            }

            if (pendingRefresh && playlist != null && audioService != null) {
                boolean playingCurrentList = playlist.isSameList(audioService.getPlaylist());

                // A pending refresh plays track 0 only when the service is stopped, or paused on
                // another list; in other cases the flag is just cleared.
                if (audioService.isStopped() || (audioService.isPaused() && !playingCurrentList)) {
                    playTrackAt(0);
                }

                pendingRefresh = false;
            }
        }
    }
}
