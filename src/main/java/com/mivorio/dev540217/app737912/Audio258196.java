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
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.text.format.DateUtils;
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
 * Listens to its own control buttons, to row clicks from PlaylistAdapter and to the adapter's
 * request for a per-row context menu.
 */
public class Audio258196 extends MivorioActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {

    /**
     * Name of the shared preferences file for the shuffle and repeat modes; the list scroll
     * position, player state and current track go to getPreferences instead, which is a separate
     * per-activity file.
     */
    private static final String PREFERENCES = "com.mivorio.dev540217.app737912.AudioActivity";
    private static final String PREF_PLAYLIST_MODE = "PLAYLIST_MODE";
    private static final String PREF_REPEAT_MODE = "REPEAT_MODE";
    /**
     * First fully visible row, written in savePlaybackState and read back in refreshPlaylistView
     * to restore the list's scroll position.
     */
    private static final String PREF_LIST_INDEX = "listIndex";
    private static final String PREF_CURRENT_TRACK = "currentTrack";
    private static final String PREF_PLAYER_STATE = "playerState";
    /**
     * Values 1 to 3 serve three roles: context menu group ids, runtime permission request codes
     * and the keys into the RingtoneManager type switch. That is why onContextItemSelected,
     * requestStoragePermission and onRequestPermissionsResult can all switch on the same
     * constants.
     */
    private static final int REQUEST_CODE_RINGTONE = 1;
    private static final int REQUEST_CODE_NOTIFICATION = 2;
    private static final int REQUEST_CODE_ALARM = 3;
    /**
     * Request code for the system write-settings screen. It is kept apart from 1 to 3 so
     * onActivityResult can tell this screen's return from the permission requests.
     */
    private static final int REQUEST_CODE_WRITE_SETTINGS = 50;
    /**
     * Ids for showDialog: 2 shows the filled-in track info and 3 shows the indeterminate progress
     * dialog while the info is fetched.
     */
    private static final int DIALOG_TRACK_INFO = 2;
    private static final int DIALOG_RETRIEVING_TRACK_INFO = 3;
    /**
     * File name sent as the FILENAME extra with every LOAD, EXPAND and SAVE request to the
     * playlist manager, so all three use the same stored list.
     */
    private static final String PLAYLIST_FILE = "Audio258196_playlist.json";
    /**
     * Handed to AudioCacheService.queueSave each time the cache service connects.
     */
    private static final String CACHE_FILE = "Audio258196_cache.dat";
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * Set from Playlist.isExpandable. When true, the playlist goes through the manager service
     * (load, expand, save), and onStop and onRestart take part in that cycle; when false, a fixed
     * list is built in onCreate. It is saved and restored across recreation.
     */
    private boolean playlistExpandable;
    private PlaylistManagerReceiver playlistManagerReceiver;
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver setRingtoneReceiver;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private SeekBar seekBar;
    private TextView trackTitleView;
    private Playlist playlist;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private View trackInfoView;
    /**
     * bindRequested is set as soon as bindService is called and serviceBound once the connection
     * arrives; onStop unbinds if either is set, so a bind still in flight is released as well.
     */
    private boolean bindRequested = false;
    private boolean serviceBound = false;
    private AudioService audioService;
    private boolean cacheServiceBound;
    private AudioCacheService audioCacheService;
    /**
     * Static, so one helper is shared by every instance of this activity and answers
     * isParentReachable.
     */
    private static MivorioActivity.ParentNavigationHelper parentNavigationHelper = new MivorioActivity.ParentNavigationHelper();
    private int toolbarColor;
    private String statusText;
    private Audio258196.CacheRefreshTask cacheRefreshTask;
    private boolean blinkVisible = false;
    private PlayerType playerMode = PlayerType.STREAM;
    /**
     * The track-info fields are package-visible so the static nested helpers ShowTrackInfoRunnable
     * and TrackInfoCallback can write them; all of them are saved in onSaveInstanceState and
     * restored in onCreate.
     */
    boolean showingTrackInfo;
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Item whose info is being fetched: set from context menu group 6, read in onPrepareDialog for
     * dialog 3, and cleared when the fetch ends, fails or is cancelled.
     */
    AudioItem pendingTrackItem;
    TrackInfoTask trackInfoTask;
    /**
     * Created on the thread that constructs the activity, so runnables posted to it run on the UI
     * thread; showTrackInfo and the asset-error path use it to touch dialogs.
     */
    private final Handler uiHandler = new Handler();
    /**
     * Uri of the last stream whose status-page fetch ended in one of the two error codes checked
     * in onPrepareDialog. A later info request for that same uri skips the fetch and shows empty
     * info; volatile makes a write from the fetch callback visible to the next read.
     */
    volatile String lastBadHtml;
    /**
     * One reused Toast, so each showToast call replaces the text of the toast on screen instead of
     * creating a new one.
     */
    private Toast toast = null;
    /**
     * Reference to the refresh item, set in onCreateOptionsMenu only when needRefreshAction is
     * true; it is null before the menu exists, and startRefreshAnimation then defers.
     */
    private MenuItem refreshMenuItem;
    /**
     * Records that a refresh animation was asked for before the menu existed; onCreateOptionsMenu
     * starts the animation and clears the flag. It is saved across recreation so an expansion
     * still running keeps animating.
     */
    private boolean progressActionPending;
    private boolean refreshPending;
    /**
     * Controls whether the options menu keeps the refresh item; it is set to true whenever the
     * playlist is expandable.
     */
    private boolean needRefreshAction;
    private boolean retainingInstance;
    /**
     * pendingRequestCode and pendingRequestItem hold a ringtone, notification or alarm request
     * (the group code and the row index) across the write-settings screen and the permission
     * dialog; -1 means nothing is pending, and each path that ends the request resets both.
     */
    private int pendingRequestCode = -1;
    private int pendingRequestItem = -1;
    private int lastRotation = -1;
    /**
     * Both colors are overwritten by applyThemeColors, which runs at the end of onCreate and again
     * when the toolbar swatch is ready.
     */
    private int controlColor = -536870913;
    private int inactiveColor = -536870913;
    /**
     * These flags gate the context menu entries and re-check them in onContextItemSelected; as set
     * here, the three sound entries are off and both share paths are on.
     */
    private boolean ringtoneAllowed = false;
    private boolean notificationAllowed = false;
    private boolean alarmAllowed = false;
    private boolean shareAllowed = true;
    private boolean shareActionAllowed = true;

    int appNameResId = -1;

    /**
     * Builds the "listening to" text for the specified audio item.
     *
     * @param audioItem the item to describe.
     * @return a human-readable description of the item.
     */
    private String describeItem(AudioItem audioItem) {
        // Starts empty, so a null item yields the listening_to text with an empty title.
        String title = "";
        if (audioItem != null) {
            title = audioItem.title;
            // An untitled item falls back to its uri; an item with neither title nor uri yields an
            // empty title.
            if (title == null || title.length() <= 0) {
                String uri = audioItem.uri;
                if (uri != null && uri.length() > 0) {
                    title = audioItem.uri;
                } else {
                    title = "";
                }
            } else {
                String artist = audioItem.artist;
                String album = audioItem.album;
                String year = audioItem.year;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasYear = year != null && year.length() > 0;
                // The parenthesised part lists only the fields present, in the order artist,
                // album, year. For example, title "Song" with artist "A" and year "1999" gives
                // "Song (A, 1999)", and with only an album "B" it gives "Song (B)".
                if (hasArtist || hasAlbum || hasYear) {
                    title = title + " (";
                    if (hasArtist) {
                        title = title + artist;
                        if (hasAlbum) {
                            title = title + ", " + album;
                        }
                        if (hasYear) {
                            title = title + ", " + year;
                        }
                    } else if (hasAlbum) {
                        title = title + album;
                        if (hasYear) {
                            title = title + ", " + year;
                        }
                    } else if (hasYear) {
                        title = title + year;
                    }
                    title = title + ")";
                }
                // For a url item the uri follows after a space, so "Song (A)" becomes "Song (A) "
                // plus the uri; an untitled url item has already used the uri as its title and
                // skips this step.
                if (audioItem.isUrl()) {
                    if (title.length() > 0) {
                        title = title + " ";
                    }
                    title = title + audioItem.uri;
                }
            }
        }
        // The assembled title is passed as the argument of the listening_to format string
        // resource.
        return getString(R.string.listening_to, title);
    }

    /**
     * A negative index means the adapter reported no usable row, so the click is ignored; any
     * other index starts playback at that row.
     */
    @Override
    public void onItemClick(int index) {
        // Click pressed on an item in the track list
        if (index >= 0) {
            playTrackAt(index);
        }
    }

    /**
     * Each entry carries the row index as its item id and the action as its group id (6 info, 1 to
     * 3 sound types, 4 share, 11 to 19 cache and playback); onContextItemSelected decodes the
     * pair. A row whose item is null gets a generic header and no info, cache or playback entries.
     */
    @Override
    public void onCreateTrackContextMenu(ContextMenu menu, int index) {
        if (playlist != null && playlist.isValidIndex(index)) {
            AudioItem audioItem = playlist.getItem(index);
            if (audioItem != null) {
                menu.setHeaderTitle(audioItem.title);
                menu.add(6, index, 0, R.string.audio_context_menu_track_info);
                addCacheAndPlaybackEntries(menu, audioItem, index);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            // The ringtone entry needs a phone radio as well as the flag; notification and alarm
            // need only their flags.
            if (ringtoneAllowed && hasTelephonyService()) {
                menu.add(REQUEST_CODE_RINGTONE, index, 0, R.string.audio_context_menu_ringtone);
            }
            if (notificationAllowed) {
                menu.add(REQUEST_CODE_NOTIFICATION, index, 0, R.string.audio_context_menu_notification_sound);
            }
            if (alarmAllowed) {
                menu.add(REQUEST_CODE_ALARM, index, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (shareAllowed) {
                menu.add(4, index, 0, R.string.audio_context_menu_share);
            }
        }
    }

    /**
     * The entries of groups 11 to 19 that apply to the row: download while a downloadable track
     * has no cached file and no download, cancel while it downloads, play, pause, stop and restart
     * by what the player does with the row, restart also for a saved position, delete when cached.
     */
    private void addCacheAndPlaybackEntries(ContextMenu menu, AudioItem audioItem, int index) {
        // isPlayingCurrentPlaylist guarantees audioService is non-null before isPlaying and
        // isPaused are called; "current" means the service holds this list and this row is its
        // current index.
        boolean current = isPlayingCurrentPlaylist() && playlist.isCurrentIndex(index);
        boolean playing = current && audioService.isPlaying();
        boolean paused = current && audioService.isPaused();
        // When the cache service is not bound or does not know the uri, CacheItem.empty() is used
        // so the state and progress checks below need no null tests.
        CacheItem cacheItem = audioCacheService != null && audioCacheService.contains(audioItem.uri) ? audioCacheService.getItem(audioItem.uri) : CacheItem.empty();
        boolean cached = isCachedFileOnDisk(audioItem.uri);
        // Download entries appear only for a downloadable, non-live track with no file on disk
        // that is neither queued nor downloading, so a track never offers to download twice.
        if (audioItem.isDownloadable() && !audioItem.type.isLiveStream() && !cached
                && cacheItem.state != CacheItem.CacheState.QUEUED && cacheItem.state != CacheItem.CacheState.DOWNLOADING) {
            menu.add(11, index, 0, R.string.audio_context_menu_download_and_play);
            menu.add(12, index, 0, R.string.audio_context_menu_download);
        }
        if (cacheItem.state == CacheItem.CacheState.DOWNLOADING) {
            menu.add(13, index, 0, R.string.audio_context_menu_cancel_download);
        }
        if (playing) {
            menu.add(16, index, 0, R.string.audio_context_menu_pause);
        } else {
            // A paused current row gets group 15 (resume) and any other non-playing row gets group
            // 14 (play); onContextItemSelected sends both to playTrackAt.
            menu.add(paused ? 15 : 14, index, 0, paused ? R.string.audio_context_menu_resume : R.string.audio_context_menu_play);
        }
        if (playing || paused) {
            menu.add(17, index, 0, R.string.audio_context_menu_stop);
        }
        // Restart is also offered for a row that is not current but has saved progress above zero,
        // so a partly heard track can be reset without playing it.
        if (playing || paused || cacheItem.progress > 0) {
            menu.add(18, index, 0, R.string.audio_context_menu_restart);
        }
        if (cached) {
            menu.add(19, index, 0, R.string.audio_context_menu_delete_cached);
        }
    }

    @Override
    public void onCreate(Bundle savedState) {
        // Layout lookups below assume the content view already exists after super.onCreate.
        super.onCreate(savedState);
        setToolbarTitle(R.string.Audio258196_activity_title);

        // If there is a music controls ViewStub in our layout, inflate it with the real music controls.
        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        // Music controls inflated from the stub; a failed inflate hides the stub so no empty space
        // remains.
        if (stub != null) {
            stub.setLayoutResource(R.layout.music_controls);
            // NO_ID keeps the inflated layout's own root id instead of replacing it with the stub's
            // id.
            stub.setInflatedId(View.NO_ID);
            if (stub.inflate() == null) {
                stub.setVisibility(View.GONE);
            }
        }

        // The button fields are filled lazily here and in updatePlayPauseButtons, so each is
        // looked up only once while found.
        if (this.playButton == null) {
            this.playButton = (ImageButton) findViewById(R.id.play);
        }
        if (this.playButton != null) {
            this.playButton.setOnClickListener(this);
        }
        if (this.pauseButton == null) {
            this.pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (this.pauseButton != null) {
            this.pauseButton.setOnClickListener(this);
        }
        ImageButton prevButton = (ImageButton) findViewById(R.id.prev);
        if (prevButton != null) {
            prevButton.setOnClickListener(this);
        }
        ImageButton nextButton = (ImageButton) findViewById(R.id.next);
        if (nextButton != null) {
            nextButton.setOnClickListener(this);
        }
        ImageButton shuffleButton = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null) {
            shuffleButton.setOnClickListener(this);
        }
        ImageButton repeatButton = (ImageButton) findViewById(R.id.indicator_repeat);
        if (repeatButton != null) {
            repeatButton.setOnClickListener(this);
        }

        // The layout must supply R.id.recycler, because it is used without a null check; fixed
        // size tells RecyclerView that item changes do not change its own size.
        this.recyclerView = (RecyclerView) findViewById(R.id.recycler);
        this.recyclerView.setHasFixedSize(true);
        this.layoutManager = new LinearLayoutManager(this);
        this.recyclerView.setLayoutManager(this.layoutManager);

        boolean restoringTrackInfo;
        // The keys read here mirror those written in onSaveInstanceState; a missing key reads back
        // as null, false or the given default.
        if (savedState != null) {
            showingTrackInfo = savedState.getBoolean("ShowingTrackInfo");
            lastBadHtml = savedState.getString("LastBad" + 7 + "Html");
            pendingTrackItem = savedState.getParcelable("GettingTrackInfo");
            // true when a fetch was in flight or the info dialog was open; it chooses the maximum
            // playlist age passed to loadPlaylist below.
            restoringTrackInfo = pendingTrackItem != null || showingTrackInfo;
            trackInfoTitle = savedState.getString("TrackInfoTitle");
            trackInfoAlbum = savedState.getString("TrackInfoAlbum");
            trackInfoArtist = savedState.getString("TrackInfoArtist");
            trackInfoYear = savedState.getString("TrackInfoYear");
            trackInfoShoutcast = savedState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedState.getString("TrackInfoDescription");
            trackInfoScrollY = savedState.getInt("TrackInfoScrollY", 0);
            statusText = savedState.getString("StatusText");
            // Restores the status line text before the services reconnect, so the title does not
            // go blank during recreation.
            if (statusText != null) {
                setTrackTitle(statusText);
            }
            progressActionPending = savedState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedState.getBoolean("PlaylistIsExpandable");
        } else {
            restoringTrackInfo = false;
        }
        refreshPending = false;
        // While the manager is loading or expanding, nothing is loaded or built here. The else branch
        // only restores the expandable flags and the refresh animation.
        if (!Audio258196_PlaylistManager.isLoadingOrExpanding(this)) {
            // Recomputed on each fresh create when the manager is idle, so a restored bundle value
            // is replaced by the current answer.
            playlistExpandable = Playlist.isExpandable(
                this, R.array.Audio258196_track_types, R.array.Audio258196_track_files);

            // The maximum age passed is DAY_IN_MILLIS (86,400,000 ms) on a normal start and 0 when
            // a track-info dialog is being restored.
            if (playlistExpandable) {
                needRefreshAction = true;
                // Load the saved playlist
                loadPlaylist((!showingTrackInfo && !restoringTrackInfo)
                    ? DateUtils.DAY_IN_MILLIS : 0L);
            } else {
                // Build static playlist from hard coded arrays
                Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
                // The static list is built with the same path, source mode and owner class as the
                // skeleton in expandPlaylist, and its shuffle and repeat modes come from
                // preferences, so it starts in the saved modes; refreshPlaylistView then attaches
                // the adapter.
                builder.path = "Audio258196/playlist_737912_540217_258196";
                Playlist.PlaylistBuilder tracksBuilder = builder.addTracks(this, R.array.Audio258196_track_files,
                        R.array.Audio258196_track_titles, R.array.Audio258196_track_descriptions,
                        R.array.Audio258196_track_types);
                tracksBuilder.sourceMode = Playlist.PlaylistSourceMode.AUTOMATIC;
                tracksBuilder.shuffleMode = loadShuffleMode();
                tracksBuilder.repeatMode = loadRepeatMode();
                tracksBuilder.ownerClassName = this.getClass().getName();
                playlist = tracksBuilder.build();
                refreshPlaylistView();
            }
        } else {
            // On a fresh start the expandable flags are computed here; after recreation they keep
            // the values restored from the bundle.
            if (savedState == null) {
                needRefreshAction = playlistExpandable = Playlist.isExpandable(
                    this, R.array.Audio258196_track_types, R.array.Audio258196_track_files);
            }
            // An expansion still running keeps the refresh item animating. If the menu does not
            // exist yet, startRefreshAnimation defers the animation.
            if (Audio258196_PlaylistManager.isExpanding(this)) {
                startRefreshAnimation();
            }
        }
        // Makes the hardware volume keys adjust the music stream while this activity is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        LinearLayout bannerAdLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
        // Banner ads load into contentAdLayout, which may be null if the layout lacks it.
        AdManager.loadAds(this, bannerAdLayout);

        // Records the display rotation at creation.
        Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            lastRotation = display.getRotation();
        }

        // -1 takes the control color from the toolbar theme.
        applyThemeColors(-1);
    }

    /**
     * Keys written here are the ones onCreate reads back; the "LastBad" key is built by
     * concatenation, and both sides build it the same way.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // The pending item is written only when a fetch is running; otherwise the key is absent
        // and restores as null.
        if (pendingTrackItem != null) {
            outState.putParcelable("GettingTrackInfo", pendingTrackItem);
        }
        outState.putString("LastBad" + 7 + "Html", lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The scroll offset is read from the live dialog only while it is shown; if nothing is
        // written, onCreate's default of 0 applies.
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
        outState.putBoolean("StartProgressWhenActionReady", progressActionPending);
        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedState) {
        super.onRestoreInstanceState(savedState);
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Each pause stores the list scroll position, the player state and the current track
        // index.
        savePlaybackState();
        retainingInstance = false;
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        // Only an expandable list reacts on restart: EXPANDED status triggers a fresh expansion,
        // SAVED reloads the stored list if it is at most a day old, and any other status does
        // nothing.
        if (playlistExpandable) {
            AdManager.onRestart();
            PlaylistStatus status = Audio258196_PlaylistManager.getStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                // Reload the saved playlist, accepting it up to a day old
                loadPlaylist(DateUtils.DAY_IN_MILLIS);
            }
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
        playerMode = PodcastPreferences.getPlayerType(this);

        // Both flags are checked so a second onStart before the connection arrives does not bind
        // twice. The START action and PLAYER_TYPE 0 travel in the binding intent.
        if (!serviceBound && !bindRequested) {
            bindRequested = true;
            Intent i = new Intent("com.mivorio.dev540217.app737912.audio.action.START", null, this, AudioService.class);
            i.putExtra("com.mivorio.dev540217.app737912.extra.PLAYER_TYPE", 0);
            bindService(i, playerConnection, Context.BIND_AUTO_CREATE);
        }
        if (!cacheServiceBound) {
            // Stores bindService's return value, so a failed bind leaves the flag false and onStop
            // skips the unbind.
            cacheServiceBound = bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
        }

        // Each receiver is registered once per start and unregistered and nulled in onStop; the
        // null checks keep a repeated onStart from registering twice.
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
        if (setRingtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev540217.app737912.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.mivorio.dev540217.app737912.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null) {
                registerReceiver(setRingtoneReceiver, filter);
            }
        }
        if (playlistManagerReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev540217.app737912.Audio258196.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.mivorio.dev540217.app737912.Audio258196.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.mivorio.dev540217.app737912.Audio258196.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.mivorio.dev540217.app737912.Audio258196.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.mivorio.dev540217.app737912.Audio258196.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                registerReceiver(playlistManagerReceiver, filter);
            }
        }
        // At this point audioService may still be null, which leaves the seek bar disabled; the
        // player connection calls this again once the service arrives.
        updateProgressControls();
    }

    @Override
    protected void onStop() {
        super.onStop();
        // Saving is skipped while the manager is already saving or expanding, because savePlaylist
        // replaces the manager's shared current playlist before starting the service.
        if (playlistExpandable && !Audio258196_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }
        // Cancels any running cache reconciliation; the task's loop checks isCancelled and its
        // onPostExecute skips the list refresh.
        if (cacheRefreshTask != null) {
            cacheRefreshTask.cancel(true);
            cacheRefreshTask = null;
        }

        // audioService itself is kept after unbinding; serviceBound and bindRequested going false
        // let the next onStart bind again.
        if (serviceBound || bindRequested) {
            unbindService(playerConnection);
            serviceBound = false;
            bindRequested = false;
        }
        // The cache service is unbound only if bindService succeeded, and the flag is cleared so
        // the next onStart binds again.
        if (cacheServiceBound) {
            unbindService(cacheConnection);
            cacheServiceBound = false;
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
        // Clearing the cached views forces a fresh lookup; a null trackTitleView also makes
        // updateProgressControls reload the title from the service.
        trackTitleView = null;
        seekBar = null;
        stopRefreshAnimation();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Called before the activity is destroyed
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        pendingTrackItem = null;
        audioService = null;
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override // From MivorioActivity class
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio258196_activity_title);
    }

    @Override // From MivorioActivity class
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override // From MivorioActivity class
    protected boolean isDetailActivity() {
        return false;
    }

    @Override // From MivorioActivity class
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isParentReachable() {
        return parentNavigationHelper.isReachable(this, "material");
    }

    @Override // From MivorioActivity class
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    @Override
    protected void onToolbarSwatchReady(int primary, int textColor) {
        // A primary color of -1 means there is no swatch color. The bar keeps its background, but
        // the text color is still applied to the controls.
        if (primary != -1) {
            // Paint the bottom music controls bar with the toolbar color
            toolbarColor = primary;
            LinearLayout controls = (LinearLayout) findViewById(R.id.music_controls);
            if (controls != null) {
                controls.setBackgroundColor(toolbarColor);
            }
        }
        // The text color reaches the controls whether or not a swatch color was found.
        applyThemeColors(textColor);
    }

    /**
     * Set the colors of the music controls. A color of -1 takes the control color from the
     * toolbar theme.
     */
    private void applyThemeColors(int color) {
        // With -1 the color comes from the primary color of the toolbar theme; if that attribute
        // resolves to 0, controlColor keeps its previous value.
        if (color == -1) {
            int themeId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
            if (themeId != 0) {
                controlColor = ThemeUtils.getPrimaryColor(ThemeUtils.createThemedContext(this, themeId));
            }
        } else {
            controlColor = color;
        }
        // inactiveColor starts as controlColor and is replaced by the theme's secondary color,
        // derived with controlColor as input, when the toolbar theme resolves.
        inactiveColor = controlColor;
        int themeResId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
        if (themeResId != 0) {
            inactiveColor = ThemeUtils.getSecondaryColor(ThemeUtils.createThemedContext(this, themeResId), controlColor);
        }
        // Play, pause, previous, next, title and both times get controlColor; shuffle and repeat
        // start with inactiveColor, and the indicator methods switch them to controlColor when
        // their mode is active.
        ImageView playView = (ImageView) findViewById(R.id.play);
        if (playView != null) {
            playView.setColorFilter(controlColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView pauseView = (ImageView) findViewById(R.id.pause);
        if (pauseView != null) {
            pauseView.setColorFilter(controlColor, PorterDuff.Mode.SRC_IN);
        }
        TextView titleView = (TextView) findViewById(R.id.track_title);
        if (titleView != null) {
            titleView.setTextColor(controlColor);
        }
        TextView currentView = (TextView) findViewById(R.id.time_current);
        if (currentView != null) {
            currentView.setTextColor(controlColor);
        }
        ImageView prevView = (ImageView) findViewById(R.id.prev);
        if (prevView != null) {
            prevView.setColorFilter(controlColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView nextView = (ImageView) findViewById(R.id.next);
        if (nextView != null) {
            nextView.setColorFilter(controlColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView shuffleView = (ImageView) findViewById(R.id.indicator_shuffle);
        if (shuffleView != null) {
            shuffleView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView repeatView = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeatView != null) {
            repeatView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }
        TextView totalView = (TextView) findViewById(R.id.time_total);
        if (totalView != null) {
            totalView.setTextColor(controlColor);
        }
    }

    /**
     * Asks the manager to load the stored list if it is no older than maxAge; the answer arrives
     * later as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED, and the receiver expands the list in the
     * second case.
     */
    private void loadPlaylist(long maxAge) {
        // Start loading the playlist from storage.
        Intent i = new Intent(
            "com.mivorio.dev540217.app737912.Audio258196.PlaylistManager.action.LOAD",
            null, this, Audio258196_PlaylistManager.class);
        i.putExtra("com.mivorio.dev540217.app737912.PlaylistManager.extra.FILENAME", PLAYLIST_FILE);
        i.putExtra("com.mivorio.dev540217.app737912.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
        // Started rather than bound, so the request completes even if this activity stops first.
        startService(i);
    }

    /**
     * Sends an empty skeleton with this activity's path, modes and owner to the manager, together
     * with the resource ids of the track arrays from which it fills the skeleton.
     */
    private void expandPlaylist() {
        // Start expanding the playlist
        Intent i = new Intent(
            "com.mivorio.dev540217.app737912.Audio258196.PlaylistManager.action.EXPAND",
            null,
            getApplicationContext(),
            Audio258196_PlaylistManager.class);

        // Skeleton playlist handed to the playlist manager for the expansion
        Playlist.PlaylistBuilder skeleton = new Playlist.PlaylistBuilder(this);
        skeleton.path = "Audio258196/playlist_737912_540217_258196";
        skeleton.sourceMode = Playlist.PlaylistSourceMode.AUTOMATIC;
        skeleton.shuffleMode = loadShuffleMode();
        skeleton.repeatMode = loadRepeatMode();
        skeleton.ownerClassName = this.getClass().getName();
        // The skeleton is handed over through the manager's static setter before the service
        // starts, so the service finds it when it handles EXPAND.
        Audio258196_PlaylistManager.setCurrentPlaylist(skeleton.build());

        i.putExtra("com.mivorio.dev540217.app737912.PlaylistManager.extra.FILES_RES_ID", R.array.Audio258196_track_files);
        i.putExtra("com.mivorio.dev540217.app737912.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio258196_track_titles);
        i.putExtra("com.mivorio.dev540217.app737912.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio258196_track_descriptions);
        i.putExtra("com.mivorio.dev540217.app737912.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio258196_track_types);
        i.putExtra("com.mivorio.dev540217.app737912.PlaylistManager.extra.FILENAME", PLAYLIST_FILE);
        // Asks the manager to write the expanded list to PLAYLIST_FILE itself, which is why the
        // EXPANDED branch of the receiver does not call savePlaylist.
        i.putExtra("com.mivorio.dev540217.app737912.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(i);
        // Animation ends when the receiver gets PLAYLIST_EXPANDED or an ERROR carrying
        // ERROR_EXPANDING.
        startRefreshAnimation();
    }

    private void savePlaylist() {
        // Save the playlist
        Intent i = new Intent(
            "com.mivorio.dev540217.app737912.Audio258196.PlaylistManager.action.SAVE",
            null, this, Audio258196_PlaylistManager.class);
        i.putExtra("com.mivorio.dev540217.app737912.PlaylistManager.extra.FILENAME", PLAYLIST_FILE);
        // The list to save goes through the same static slot as the expansion skeleton, and it is
        // set before the SAVE request starts.
        Audio258196_PlaylistManager.setCurrentPlaylist(playlist);
        startService(i);
    }

    private boolean canWriteSettings() {
        boolean result = true;
        // Below API 23 (M) there is no runtime write-settings check, so the method returns true.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            result = Settings.System.canWrite(this);
        }
        return result;
    }

    private void requestSettingsPermission(final int requestCode, final int index) {
        // The request is stored before the dialog so onActivityResult can resume it after the
        // settings screen returns.
        pendingRequestCode = requestCode;
        pendingRequestItem = index;
        showConfirmDialog(getString(R.string.write_settings_permission_request),
            new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    switch (which) {
                        case DialogInterface.BUTTON_POSITIVE:
                            // OK opens the system screen that grants write-settings to this
                            // package; its return arrives in onActivityResult with code 50.
                            Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                            intent.setData(Uri.parse("package:com.mivorio.dev540217.app737912"));
                            startActivityForResult(intent, REQUEST_CODE_WRITE_SETTINGS);
                            break;
                        case DialogInterface.BUTTON_NEGATIVE:
                            pendingRequestCode = -1;
                            pendingRequestItem = -1;
                            break;
                        default:
                            // Cancel, any other button and dismissal all drop the pending request.
                            pendingRequestCode = -1;
                            pendingRequestItem = -1;
                            break;
                    }
                }
            },
            new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialog) {
                    pendingRequestCode = -1;
                    pendingRequestItem = -1;
                }
            }
        );
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // After the settings screen, a granted write permission continues with the storage
        // permission for the stored request; a refusal drops it.
        if (requestCode == REQUEST_CODE_WRITE_SETTINGS) {
            if (canWriteSettings()) {
                if (pendingRequestCode != -1 && pendingRequestItem != -1) {
                    requestStoragePermission(pendingRequestCode, pendingRequestItem);
                }
            } else {
                pendingRequestCode = -1;
                pendingRequestItem = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Codes 1 to 3 map to the ringtone, notification and alarm types, and only a grant in the
        // first result slot applies the sound.
        switch (requestCode) {
            case REQUEST_CODE_RINGTONE:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(pendingRequestItem, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case REQUEST_CODE_NOTIFICATION:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(pendingRequestItem, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case REQUEST_CODE_ALARM:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(pendingRequestItem, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        // The pending request is cleared after every result, including codes handed to super.
        pendingRequestCode = -1;
        pendingRequestItem = -1;
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        boolean result = true;
        // The item id carries the playlist index and the group id carries the action, as set up in
        // onCreateTrackContextMenu.
        int position = item.getItemId();
        // An id of -1 has no row index and goes to super.
        if (position != -1) {
            switch (item.getGroupId()) {
                case REQUEST_CODE_RINGTONE:
                    // Each sound entry re-checks its flag and then asks for permissions in order:
                    // write-settings first if missing, then storage, which ends in setRingtone.
                    if (ringtoneAllowed) {
                        if (canWriteSettings()) {
                            requestStoragePermission(REQUEST_CODE_RINGTONE, position);
                        } else {
                            requestSettingsPermission(REQUEST_CODE_RINGTONE, position);
                        }
                    }
                    break;
                case REQUEST_CODE_NOTIFICATION:
                    if (notificationAllowed) {
                        if (canWriteSettings()) {
                            requestStoragePermission(REQUEST_CODE_NOTIFICATION, position);
                        } else {
                            requestSettingsPermission(REQUEST_CODE_NOTIFICATION, position);
                        }
                    }
                    break;
                case REQUEST_CODE_ALARM:
                    if (alarmAllowed) {
                        if (canWriteSettings()) {
                            requestStoragePermission(REQUEST_CODE_ALARM, position);
                        } else {
                            requestSettingsPermission(REQUEST_CODE_ALARM, position);
                        }
                    }
                    break;
                // Share builds a text from the selected row with describeItem; if that text is
                // empty, the app name fills the listening_to format instead.
                case 4:
                    if (shareAllowed) {
                        Intent send = null;
                        if (playlist != null) {
                            AudioItem audioItem = playlist.getItem(position);
                            if (audioItem != null) {
                                String desc = describeItem(audioItem);
                                if (desc.length() == 0) {
                                    desc = getString(R.string.listening_to,
                                        AppInfo.getAppName(this, appNameResId));
                                }
                                send = new Intent(Intent.ACTION_SEND);
                                send.setType("text/plain");
                                send.putExtra(Intent.EXTRA_TEXT, desc);
                            } else {
                                Toast.makeText(
                                    this,
                                    R.string.error_could_not_get_selected_item,
                                    Toast.LENGTH_LONG).show();
                            }
                        } else {
                            Toast.makeText(this, R.string.error_no_playlist,
                                Toast.LENGTH_LONG).show();
                        }
                        if (send != null) {
                            startActivity(send);
                        }
                    }
                    break;
                // Only records the item and shows the progress dialog; onPrepareDialog for dialog
                // 3 starts the actual fetch.
                case 6:
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(position);
                        if (audioItem != null) {
                            pendingTrackItem = audioItem;
                            showDialog(DIALOG_RETRIEVING_TRACK_INFO);
                        }
                    }
                    break;
                // Download-and-play: a direct call when the cache service is bound, otherwise a
                // DOWNLOAD intent with AUTOPLAY true. The downloadable and non-live checks from
                // the menu are repeated because the list may have changed.
                case 11:
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(position);
                        if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                            // Cache and autoplay the audio item when downloaded
                            if (audioCacheService != null) {
                                audioCacheService.startDownload(audioItem.uri,
                                    false, true);
                            } else {
                                Intent download = new Intent(
                                    "com.mivorio.dev540217.app737912.AudioCache.action.DOWNLOAD",
                                    null,
                                    getApplicationContext(), AudioCacheService.class);
                                download.putExtra("com.mivorio.dev540217.app737912.extra.FROM_URI", audioItem.uri);
                                download.putExtra("com.mivorio.dev540217.app737912.extra.AUTOPLAY", true);
                                startService(download);
                            }
                        }
                    }
                    break;
                // Download without play takes the same two routes as group 11 with autoplay false.
                case 12:
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(position);
                        if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                            // Cache the audio item without autoplay
                            if (audioCacheService != null) {
                                audioCacheService.startDownload(audioItem.uri, false, false);
                            } else {
                                Intent download = new Intent(
                                    "com.mivorio.dev540217.app737912.AudioCache.action.DOWNLOAD",
                                    null,
                                    getApplicationContext(), AudioCacheService.class);
                                download.putExtra("com.mivorio.dev540217.app737912.extra.FROM_URI", audioItem.uri);
                                download.putExtra("com.mivorio.dev540217.app737912.extra.AUTOPLAY", false);
                                startService(download);
                            }
                        }
                    }
                    break;
                // Cancelling needs the bound cache service; there is no intent fallback here.
                case 13:
                    if (playlist != null && audioCacheService != null) {
                        AudioItem audioItem = playlist.getItem(position);
                        if (audioItem != null) {
                            audioCacheService.cancelDownload(audioItem.uri);
                        }
                    }
                    break;
                // Play and resume both go through playTrackAt, which hands this list to the
                // service and starts the chosen index.
                case 14:
                    playTrackAt(position);
                    break;
                case 15:
                    playTrackAt(position);
                    break;
                // Pause and stop act only when the service holds this list and the row is its
                // current track, so an entry from an outdated menu cannot stop a different track.
                case 16:
                    if (audioService != null && playlist != null) {
                        if (playlist.isSameList(audioService.getPlaylist())) {
                            if (playlist.isCurrentIndex(position)) {
                                audioService.startPosition = 0;
                                audioService.setAutoPlay(false);
                                Intent pause = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                                startService(pause);
                            }
                        }
                    }
                    break;
                case 17:
                    if (audioService != null && playlist != null) {
                        if (playlist.isSameList(audioService.getPlaylist())) {
                            if (playlist.isCurrentIndex(position)) {
                                audioService.startPosition = 0;
                                audioService.setAutoPlay(false);
                                Intent stop = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                                startService(stop);
                            }
                        }
                    }
                    break;
                // Restart on the current track seeks to 0 and zeroes the saved progress; on any
                // other row it only zeroes the progress, which needs the bound cache service.
                case 18:
                    if (audioService != null && playlist != null) {
                        boolean refresh;
                        if (playlist.isSameList(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
                            audioService.startPosition = 0;
                            audioService.setAutoPlay(false);
                            audioService.seekTo(0);
                            if (audioCacheService != null) {
                                audioCacheService.setProgress(playlist.getUri(position), 0);
                            }
                            refresh = true;
                        } else if (audioCacheService != null) {
                            audioCacheService.setProgress(playlist.getUri(position), 0);
                            refresh = true;
                        } else {
                            refresh = false;
                        }
                        // Redraws the rows so the progress display of the restarted track resets.
                        if (refresh) {
                            // Refresh the list
                            RecyclerView.Adapter listAdapter = recyclerView.getAdapter();
                            if (listAdapter != null) {
                                listAdapter.notifyDataSetChanged();
                            }
                        }
                    }
                    break;
                // Deletes the cached file by a direct call when bound, otherwise with a DELETE
                // intent to the cache service.
                case 19:
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(position);
                        if (audioItem != null) {
                            if (audioCacheService != null) {
                                audioCacheService.deleteFile(
                                    audioItem.uri);
                            } else {
                                Intent delete = new Intent(
                                    "com.mivorio.dev540217.app737912.AudioCache.action.DELETE",
                                    null, getApplicationContext(), AudioCacheService.class);
                                delete.putExtra("com.mivorio.dev540217.app737912.extra.FROM_URI", audioItem.uri);
                                startService(delete);
                            }
                        }
                    }
                    break;
                default:
                    result = super.onContextItemSelected(item);
            }
        } else {
            result = super.onContextItemSelected(item);
        }
        return result;
    }

    /**
     * Records the request first, because the rationale dialog and the permission callback read the
     * pending fields instead of these arguments.
     */
    private void requestStoragePermission(int requestCode, int index) {
        pendingRequestCode = requestCode;
        pendingRequestItem = index;
        if (android.support.v4.content.ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)
        != PackageManager.PERMISSION_GRANTED) {
            // When Android wants a rationale, a confirm dialog runs first, and OK asks for the
            // permission with the stored code; otherwise the permission is asked for directly.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showConfirmDialog(getString(R.string.file_save_permission_request),
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            switch (which) {
                                case DialogInterface.BUTTON_POSITIVE:
                                    ActivityCompat.requestPermissions(
                                        Audio258196.this,
                                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                        pendingRequestCode);
                                    break;
                                case DialogInterface.BUTTON_NEGATIVE:
                                    pendingRequestCode = -1;
                                    pendingRequestItem = -1;
                                    break;
                                default:
                                    pendingRequestCode = -1;
                                    pendingRequestItem = -1;
                                    break;
                            }
                        }
                    },
                    new DialogInterface.OnCancelListener() {
                        @Override
                        public void onCancel(DialogInterface dialog) {
                            pendingRequestCode = -1;
                            pendingRequestItem = -1;
                        }
                    }
                );
            } else {
                // The result comes back to onRequestPermissionsResult with this code, which then
                // calls setRingtone.
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, requestCode);
            }
        } else {
            // With the permission already held, the sound is applied at once and the pending
            // request is cleared.
            switch (requestCode) {
                case REQUEST_CODE_RINGTONE:
                    setRingtone(index, RingtoneManager.TYPE_RINGTONE);
                    break;
                case REQUEST_CODE_NOTIFICATION:
                    setRingtone(index, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case REQUEST_CODE_ALARM:
                    setRingtone(index, RingtoneManager.TYPE_ALARM);
                    break;
                default:
                    break;
            }
            pendingRequestCode = -1;
            pendingRequestItem = -1;
        }
    }

    private void setRingtone(int index, int ringtoneType) {
        // The sound needs mounted external storage; if it is missing, the toast names the sound
        // type with getRingtoneTypeLabel.
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            if (playlist != null) {
                AudioItem audioItem;
                // An out-of-range index is treated like a missing item and reported with an error
                // toast.
                if (playlist.isValidIndex(index)) {
                    audioItem = playlist.getItem(index);
                } else {
                    audioItem = null;
                }
                if (audioItem != null) {
                    // Live streams cannot become sounds, and the ringtone type additionally needs
                    // a phone radio; each refusal shows its own toast.
                    if (audioItem.type.isLiveStream()) {
                        Toast.makeText(this,
                            getString(R.string.unable_to_set_live_stream, getRingtoneTypeLabel(ringtoneType)),
                            Toast.LENGTH_LONG).show();
                    } else if (!hasTelephonyService() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    } else {
                        // SetRingtoneService gets the item, the playlist folder and the sound
                        // type; its outcome is broadcast with the actions SetRingtoneReceiver
                        // listens for.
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
            Toast.makeText(this,
                getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeLabel(ringtoneType)),
                Toast.LENGTH_LONG).show();
        }
    }

    @Override // implements View.OnClickListener
    public void onClick(View v) {
        if (v != null) {
            switch (v.getId()) {
                // Play hands this list to the service each time, so pressing it switches the
                // service to this list even if another was playing; without a playlist the track
                // index sent is 0.
                case R.id.play:
                    if (audioService != null) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                        Intent play = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                        play.putExtra("com.mivorio.dev540217.app737912.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
                        play.putExtra("com.mivorio.dev540217.app737912.extra.PLAYER_TYPE", 0);
                        startService(play);
                    }
                    break;
                case R.id.pause:
                    if (audioService != null) {
                        Intent pause = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                        startService(pause);
                    }
                    break;
                case R.id.stop:
                    if (audioService != null) {
                        Intent stop = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                        startService(stop);
                    }
                    break;
                case R.id.prev:
                    // When the service holds this list, it moves to the previous track; otherwise
                    // only the local selection moves and the list redraws, and nothing plays.
                    if (isPlayingCurrentPlaylist()) {
                        Intent previous = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
                        startService(previous);
                    } else {
                        if (playlist != null) {
                            playlist.previous();
                            // Refresh the list
                            RecyclerView.Adapter listAdapter = recyclerView.getAdapter();
                            if (listAdapter != null) {
                                listAdapter.notifyDataSetChanged();
                            }
                        } else {
                            Toast.makeText(this, R.string.error_no_playlist,
                                Toast.LENGTH_LONG).show();
                        }
                    }
                    break;
                case R.id.next:
                    // Next follows the same split as previous, with a MANUAL advance of the local
                    // list when the service is not playing it.
                    if (isPlayingCurrentPlaylist()) {
                        Intent next = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                        startService(next);
                    } else {
                        if (playlist != null) {
                            playlist.advance(Playlist.AdvanceReason.MANUAL);
                            // Refresh the list
                            RecyclerView.Adapter listAdapter = recyclerView.getAdapter();
                            if (listAdapter != null) {
                                listAdapter.notifyDataSetChanged();
                            }
                        } else {
                            Toast.makeText(this, R.string.error_no_playlist,
                                Toast.LENGTH_LONG).show();
                        }
                    }
                    break;
                case R.id.indicator_shuffle:
                    Playlist.ShuffleMode shuffleMode = loadShuffleMode();
                    // Toggles between SEQUENTIAL and SHUFFLE, based on the stored mode rather than
                    // the playlist's field.
                    if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
                        setShuffleMode(Playlist.ShuffleMode.SHUFFLE,
                            getString(R.string.audio_shuffle_is_on));
                    } else {
                        setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL,
                            getString(R.string.audio_shuffle_is_off));
                    }
                    break;
                case R.id.indicator_repeat:
                    Playlist.RepeatMode repeatMode = loadRepeatMode();
                    // Cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF, with a toast naming
                    // the new mode.
                    switch (repeatMode) {
                        case OFF:
                            setRepeatMode(Playlist.RepeatMode.ONE_TRACK,
                                getString(R.string.repeating_current_song));
                            break;
                        case ONE_TRACK:
                            setRepeatMode(Playlist.RepeatMode.ALL_TRACKS,
                                getString(R.string.repeating_all_songs));
                            break;
                        case ALL_TRACKS:
                            setRepeatMode(Playlist.RepeatMode.OFF,
                                getString(R.string.repeat_is_off));
                            break;
                        default:
                            break;
                    }
                    break;
                default:
                    break;
            }
        }
    }

    private void savePlaybackState() {
        if (layoutManager != null) {
            // Returns -1 when no row is fully visible (an empty list, or a row taller than the
            // view), which is stored as 0.
            int firstVisibleItem = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (firstVisibleItem == -1) {
                firstVisibleItem = 0;
            }

            SharedPreferences settings = getPreferences(Context.MODE_PRIVATE);
            if (settings != null) {
                SharedPreferences.Editor editor = settings.edit();
                if (editor != null) {
                    editor.putInt(PREF_LIST_INDEX, firstVisibleItem);
                    if (playlist != null) {
                        // The player state is stored by enum name; the current index may be -1
                        // when nothing is selected.
                        editor.putString(PREF_PLAYER_STATE, playlist.playerState.name());
                        editor.putInt(PREF_CURRENT_TRACK, playlist.getCurrentIndex());
                    }
                    // commit writes synchronously, so the values are on disk before onPause
                    // returns.
                    editor.commit();
                }
            }
        }
    }

    private void setTrackTitle(String title) {
        // statusText keeps the last title even when no view exists; it is saved across recreation
        // and compared by AudioServiceReceiver to decide what to blank.
        statusText = title;
        if (this.trackTitleView == null) {
            this.trackTitleView = (TextView) this.findViewById(R.id.track_title);
        }
        if (this.trackTitleView != null) {
            this.trackTitleView.setText(title);
        }
    }

    private void setCurrentTime(String time) {
        // Time views are looked up lazily and cached; a layout without them makes these calls
        // no-ops.
        if (this.currentTimeView == null) {
            this.currentTimeView = (TextView) this.findViewById(R.id.time_current);
        }
        if (this.currentTimeView != null) {
            this.currentTimeView.setText(time);
        }
    }

    private void setTotalTime(String time) {
        if (this.totalTimeView == null) {
            this.totalTimeView = (TextView) this.findViewById(R.id.time_total);
        }
        if (this.totalTimeView != null) {
            this.totalTimeView.setText(time);
        }
    }

    private void showToast(String s) {
        if (s != null && s.length() > 0) {
            // Null or empty messages show nothing.
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(s);
                toast.show();
            }
        }
    }

    private String getRingtoneTypeLabel(int ringtoneType) {
        String label;
        switch (ringtoneType) {
            case RingtoneManager.TYPE_RINGTONE:
                label = getString(R.string.ringtone);
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                label = getString(R.string.notification_sound);
                break;
            case RingtoneManager.TYPE_ALARM:
                label = getString(R.string.alarm_sound);
                break;
            // Only the three RingtoneManager types used by the menu are accepted; any other value
            // throws.
            default:
                throw new IllegalArgumentException("Invalid type: " + ringtoneType);
        }
        return label;
    }

    /**
     * Start or resume playback at the specified track index.
     *
     * @param index the zero-based track index to play.
     */
    private void playTrackAt(int index) {
        // The local selection is set first, so the adapter highlights the row even when the
        // service is not yet connected.
        if (playlist != null) {
            playlist.setCurrentIndex(index);
        }
        // The item comes from the adapter, so without an attached adapter or a bound service
        // nothing is sent.
        PlaylistAdapter listAdapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem audioItem = listAdapter != null ? listAdapter.getItem(index) : null;
        if (audioItem != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.startPosition = 0;
            audioService.setAutoPlay(false);
            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("com.mivorio.dev540217.app737912.extra.TRACK_INDEX", index);
            startService(intent);
            // Clearing the cached title view makes updateProgressControls reload the title from
            // the service.
            trackTitleView = null;
            // If the service is not yet bound, it is bound with the same intent and the connection
            // callback refreshes the controls; otherwise they refresh at once.
            if (!serviceBound) {
                bindRequested = true;
                bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
            } else {
                updateProgressControls();
            }
        }
    }

    private void updateProgressControls() {
        // The seek bar is looked up again on every call, because onStop nulls it.
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null) {
            // Enabled only while the service holds this list; otherwise the bar is disabled and
            // left unchanged.
            if (audioService != null && isPlayingCurrentPlaylist()) {
                seekBar.setEnabled(true);
                if (audioService.hasTrack()) {
                    // The bar's range is the track duration, and its progress is the position in
                    // the same units, formatted by TimeFormatter for the labels.
                    seekBar.setMax(audioService.getDuration());
                    if (trackTitleView == null) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }
                    int position = audioService.getCurrentPosition();
                    // A position of -1 means it is not known, shown as 0:00.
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
                    // Starts the one-second poller only while playing; progressUpdater reposts
                    // itself for as long as playback continues.
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, DateUtils.SECOND_IN_MILLIS);
                    }
                } else {
                    seekBar.setProgress(0);
                }
                // A new listener replaces the old one on each call; only user drags seek, and only
                // while the service still holds this list, though the time label follows the drag
                // in either case.
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        if (fromUser && audioService != null) {
                            if (isPlayingCurrentPlaylist()) {
                                audioService.seekTo(progress);
                            }
                            setCurrentTime(TimeFormatter.format(progress));
                        }
                    }

                    @Override public void onStartTrackingTouch(SeekBar seekBar) {
                    }

                    @Override public void onStopTrackingTouch(SeekBar seekBar) {
                    }
                });

                // Play/pause visibility is refreshed here as well, since this runs after
                // connection and on the Playing broadcast.
                updatePlayPauseButtons(audioService.isPlaying());
            } else {
                seekBar.setEnabled(false);
            }
        }
    }

    private void resetSeekBar() {
        // Falls back to a lookup because onStop clears the cached bar.
        if (seekBar == null) {
            seekBar = (SeekBar) findViewById(R.id.seekbar);
        }
        if (seekBar != null) {
            seekBar.setProgress(0);
        }
        setCurrentTime("0:00");
    }

    private void startBlinking() {
        // blinkTask flips the elapsed-time view's visibility on each run; startBlinking is used
        // for the paused state.
        if (blinkTask != null) {
            blinkTask.start();
        }
    }

    private void stopBlinking() {
        // Forces the time view visible on stop, so blinking never leaves it hidden midway.
        if (blinkTask != null && currentTimeView != null) {
            blinkTask.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Both indicators follow the stored preferences, not the service's modes.
     */
    private void updateModeIndicators() {
        updateShuffleIndicator(loadShuffleMode());
        updateRepeatIndicator(loadRepeatMode());
    }

    private void startRefreshAnimation() {
        // Expanding the refresh item's action view is the animation; without a menu yet, the flag
        // defers it to onCreateOptionsMenu.
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
            progressActionPending = false;
        } else {
            progressActionPending = true;
        }
    }

    private void stopRefreshAnimation() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        // The deferred flag is cleared even when there is no menu, so a cancelled refresh does not
        // start later.
        progressActionPending = false;
    }

    private void updatePlayPauseButtons(boolean isPlaying) {
        // Pause is shown only when playing and the service holds this list; the two buttons are
        // always set to opposite visibility.
        boolean showPause = isPlaying && isPlayingCurrentPlaylist();
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (showPause) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (showPause) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    private boolean isPlayingCurrentPlaylist() {
        // Checks only that the service holds the same list as this activity, not whether it is
        // playing; it also guarantees audioService is non-null.
        return audioService != null && playlist != null
            && playlist.isSameList(audioService.getPlaylist());
    }

    private boolean isCachedFileOnDisk(String uri) {
        // Returns false when the cache service is unbound or the uri is empty; otherwise it checks
        // the cache service's path for this uri on disk.
        return audioCacheService != null && uri != null && uri.length() > 0
            && new File(audioCacheService.getPath(uri)).exists();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater menuInflater = getMenuInflater();
        menuInflater.inflate(R.menu.audio_list_options_menu, menu);
        // When sharing is allowed, the share item always shows in the action bar with its icon;
        // otherwise it is removed from the menu.
        if (shareActionAllowed) {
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
        // The refresh item exists only when needRefreshAction is set. Keeping the reference lets
        // startRefreshAnimation animate it, and an animation requested before the menu existed starts
        // here.
        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (progressActionPending) {
                startRefreshAnimation();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(menuInflater, menu, false);
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;
        switch (id) {
            // The inflated view is kept in trackInfoView so onPrepareDialog can fill it and
            // onSaveInstanceState can read its scroll offset.
            case DIALOG_TRACK_INFO:
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                dialog = new android.support.v7.app.AlertDialog.Builder(this)
                    .setTitle(R.string.audio_context_menu_track_info)
                    .setView(trackInfoView)
                    .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                        // OK and cancel both clear showingTrackInfo, so a later recreation does
                        // not reopen the dialog.
                        @Override public void onClick(DialogInterface dialog, int which) {
                            showingTrackInfo = false;
                        }
                    })
                    .setOnCancelListener(new DialogInterface.OnCancelListener() {
                        @Override public void onCancel(DialogInterface dialog) {
                            showingTrackInfo = false;
                        }
                    })
                    .create();
                break;
            case DIALOG_RETRIEVING_TRACK_INFO:
                // Cancelling the progress dialog stops the fetch, drops the pending item and
                // removes the dialog so the next request builds a fresh one.
                ProgressDialog progressDialog = new ProgressDialog(this);
                dialog = progressDialog;
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override public void onCancel(DialogInterface dialog) {
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            pendingTrackItem = null;
                            removeDialog(DIALOG_RETRIEVING_TRACK_INFO);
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
        super.onPrepareDialog(id, dialog);
        // Dialog 2 is filled from the trackInfo fields only while showingTrackInfo is set; each
        // section below shows its heading, divider and text only when its field is non-empty, and
        // hides all three otherwise.
        if (id == DIALOG_TRACK_INFO) {
            if (showingTrackInfo) {
                if (trackInfoView != null) {
                    TextView textView = (TextView) trackInfoView.findViewById(R.id.title_text);
                    if (textView != null) {
                        // An empty title shows the track_has_no_title text instead of a blank
                        // line.
                        if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
                            textView.setText(trackInfoTitle);
                        } else {
                            textView.setText(getString(R.string.track_has_no_title));
                        }
                    }
                    View headingView = trackInfoView.findViewById(R.id.artist_heading);
                    View lineView = trackInfoView.findViewById(R.id.artist_line);
                    textView = (TextView) trackInfoView.findViewById(R.id.artist_text);
                    if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                        if (headingView != null) {
                            headingView.setVisibility(View.VISIBLE);
                        }
                        if (lineView != null) {
                            lineView.setVisibility(View.VISIBLE);
                        }
                        if (textView != null) {
                            textView.setText(trackInfoArtist);
                            textView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (headingView != null) {
                            headingView.setVisibility(View.GONE);
                        }
                        if (lineView != null) {
                            lineView.setVisibility(View.GONE);
                        }
                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }

                    headingView = trackInfoView.findViewById(R.id.album_heading);
                    lineView = trackInfoView.findViewById(R.id.album_line);
                    textView = (TextView) trackInfoView.findViewById(R.id.album_text);
                    if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                        if (headingView != null) {
                            headingView.setVisibility(View.VISIBLE);
                        }
                        if (lineView != null) {
                            lineView.setVisibility(View.VISIBLE);
                        }
                        if (textView != null) {
                            textView.setText(trackInfoAlbum);
                            textView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (headingView != null) {
                            headingView.setVisibility(View.GONE);
                        }
                        if (lineView != null) {
                            lineView.setVisibility(View.GONE);
                        }
                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }

                    headingView = trackInfoView.findViewById(R.id.year_heading);
                    lineView = trackInfoView.findViewById(R.id.year_line);
                    textView = (TextView) trackInfoView.findViewById(R.id.year_text);
                    if (trackInfoYear != null && trackInfoYear.length() > 0) {
                        if (headingView != null) {
                            headingView.setVisibility(View.VISIBLE);
                        }
                        if (lineView != null) {
                            lineView.setVisibility(View.VISIBLE);
                        }
                        if (textView != null) {
                            textView.setText(trackInfoYear);
                            textView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (headingView != null) {
                            headingView.setVisibility(View.GONE);
                        }
                        if (lineView != null) {
                            lineView.setVisibility(View.GONE);
                        }
                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }

                    headingView = trackInfoView.findViewById(R.id.shoutcast_heading);
                    lineView = trackInfoView.findViewById(R.id.shoutcast_line);
                    textView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                    if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                        if (headingView != null) {
                            headingView.setVisibility(View.VISIBLE);
                        }
                        if (lineView != null) {
                            lineView.setVisibility(View.VISIBLE);
                        }
                        if (textView != null) {
                            textView.setText(trackInfoShoutcast);
                            textView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (headingView != null) {
                            headingView.setVisibility(View.GONE);
                        }
                        if (lineView != null) {
                            lineView.setVisibility(View.GONE);
                        }
                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }

                    headingView = trackInfoView.findViewById(R.id.description_heading);
                    lineView = trackInfoView.findViewById(R.id.description_line);
                    textView = (TextView) trackInfoView.findViewById(R.id.description_text);
                    if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                        if (headingView != null) {
                            headingView.setVisibility(View.VISIBLE);
                        }
                        if (lineView != null) {
                            lineView.setVisibility(View.VISIBLE);
                        }
                        if (textView != null) {
                            textView.setText(trackInfoDescription);
                            textView.setVisibility(View.VISIBLE);
                            // The saved scroll offset is applied in a posted runnable, after
                            // layout has measured the text; it is restored only when a description
                            // is shown.
                            final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                            if (scrollView != null) {
                                scrollView.post(new Runnable() {
                                    @Override public void run() {
                                        scrollView.scrollTo(0, trackInfoScrollY);
                                    }
                                });
                            }
                        }
                    } else {
                        if (headingView != null) {
                            headingView.setVisibility(View.GONE);
                        }
                        if (lineView != null) {
                            lineView.setVisibility(View.GONE);
                        }
                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }
                }
            }
        } else if (id == DIALOG_RETRIEVING_TRACK_INFO) {
            // Dialog 3 starts the fetch for pendingTrackItem: a live stream reads its status page,
            // an asset or file reads its tags.
            final AudioItem audioItem = pendingTrackItem;
            if (audioItem != null) {
                if (audioItem.type.isLiveStream()) {
                    // A stream whose last fetch failed is not fetched again; empty info is shown
                    // straight away.
                    if (isDifferentFromLastHtml(audioItem.uri)) {
                        // Read the stream's status page for the track info
                        pendingTrackItem = audioItem;
                        CacheInfoTask cacheInfoTask = new CacheInfoTask(
                            new CacheInfoTask.FetchListener() {
                                @Override public void onResult(TrackInfo2 info) {
                                    showTrackInfo(audioItem, info);
                                }
                                // Only the two codes checked here record the uri as failed; other
                                // errors leave lastBadHtml unchanged.
                                @Override public void onError(String url, int code) { if (code == -1 || code == -3) lastBadHtml = url; }
                            });
                        trackInfoTask = cacheInfoTask;
                        cacheInfoTask.execute(new String[]{audioItem.uri});
                    } else {
                        showTrackInfo(audioItem, TrackInfo2.empty());
                    }
                } else {
                    // The TrackInfoCallback is shared by both task kinds and shows dialog 2 when
                    // the tags arrive.
                    pendingTrackItem = audioItem;
                    InfoCallback listener = new TrackInfoCallback(this, audioItem);
                    // Get the track info from the asset or stream, as appropriate
                    if (audioItem.isAsset()) {
                        AssetTrackInfoTask assetTask = new AssetTrackInfoTask(listener);
                        trackInfoTask = assetTask;
                        try {
                            String assetName = audioItem.uri;
                            String folder = playlist.folder;
                            // Assets live under the playlist folder when one is set, so a track
                            // "a.mp3" in folder "f" opens as "f/a.mp3".
                            if (folder != null
                                && !"".equals(folder)) {
                                assetName = folder + "/" + assetName;
                            }
                            // openFd throws IOException when the asset is missing, which is
                            // handled below.
                            assetTask.execute(new AssetFileDescriptor[]{getAssets().openFd(assetName)});
                        } catch (IOException ex) {
                            ex.printStackTrace();
                            trackInfoTask = null;
                            pendingTrackItem = null;
                            if (uiHandler != null) {
                                // Posted, so it runs after onPrepareDialog returns; it removes the
                                // progress dialog and shows the dialog with only title and
                                // description.
                                uiHandler.post(new Runnable() {
                                    @Override public void run() {
                                        removeDialog(DIALOG_RETRIEVING_TRACK_INFO);
                                        showTrackInfo(audioItem,
                                            TrackInfo2.empty());
                                    }
                                });
                            }
                        }
                    } else {
                        FileTrackInfoTask fileTask = new FileTrackInfoTask(listener);
                        trackInfoTask = fileTask;
                        fileTask.execute(new String[]{audioItem.uri});
                    }
                }
            } else {
                // With no pending item (for example after a restore that lost it), the progress
                // dialog is simply removed.
                if (uiHandler != null) {
                    uiHandler.post(new Runnable() {
                        @Override public void run() {
                            removeDialog(DIALOG_RETRIEVING_TRACK_INFO);
                        }
                    });
                }
            }
        }
    }

    // The steps the track-info helpers (ShowTrackInfoRunnable, TrackInfoCallback) take around
    // filling the fields.
    /** The fetch has ended: no task or item is pending any more. */
    void resetTrackInfoState() {
        trackInfoTask = null;
        pendingTrackItem = null;
    }

    /** A freshly filled dialog opens at the top. */
    void prepareTrackInfoDisplay() {
        trackInfoScrollY = 0;
    }

    /** Drops dialog 2, so the next showDialog(2) builds it afresh and fills it from the fields. */
    void refreshTrackInfoMenu() {
        removeDialog(DIALOG_TRACK_INFO);
    }

    private boolean isDifferentFromLastHtml(String uri) {
        // A null uri returns false, which makes the caller show empty info instead of fetching.
        boolean result = false;
        if (uri != null) {
            result = !uri.equals(lastBadHtml);
        }
        return result;
    }

    void showTrackInfo(final AudioItem audioItem, final TrackInfo2 trackInfo) {
        // Task and item are cleared on the calling thread; the dialog work is posted to the UI
        // thread.
        trackInfoTask = null;
        pendingTrackItem = null;
        if (uiHandler != null) {
            uiHandler.post(new Runnable() {
                @Override public void run() {
                    removeDialog(DIALOG_RETRIEVING_TRACK_INFO);
                    String newline = System.getProperty("line.separator");
                    // Empty info is recognised by identity with TrackInfo2.empty(), so only that
                    // shared instance counts as empty.
                    if (trackInfo != null && trackInfo != TrackInfo2.empty()) {
                        // With a song title, the title becomes the item title, a blank line and
                        // the song, for example "Station", a blank line, then "Song".
                        if (trackInfo.getSongTitle().length() > 0) {
                            trackInfoTitle = audioItem.title + newline + newline + trackInfo.getSongTitle();
                        } else {
                            trackInfoTitle = audioItem.title;
                        }
                        // The stream status text stacks five lines: online or offline (online for
                        // any non-zero status), current and unique listeners, peak, maximum and
                        // bitrate.
                        trackInfoShoutcast = (trackInfo.status != 0
                            ? getString(R.string.metadata_status_online)
                            : getString(R.string.metadata_status_offline)) + newline
                            + getString(R.string.metadata_current_listeners,
                                trackInfo.currentListeners, trackInfo.uniqueListeners) + newline
                            + getString(R.string.metadata_peak_listeners,
                                trackInfo.peakListeners) + newline
                            + getString(R.string.metadata_max_listeners,
                                trackInfo.maxListeners) + newline
                            + getString(R.string.metadata_bitrate,
                                trackInfo.bitrate);
                    } else {
                        trackInfoTitle = audioItem.title;
                        trackInfoShoutcast = "";
                    }
                    // A stream's page has no tags, so artist, album and year are cleared here; a
                    // local track's tags go through TrackInfoCallback.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = audioItem.description;
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    // onPrepareDialog refills the views from these fields on every show, so
                    // reusing an existing dialog 2 still shows the new values.
                    showDialog(DIALOG_TRACK_INFO);
                }
            });
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem menuItem) {
        boolean handled = false;
        switch (menuItem.getItemId()) {
            // Share text prefers the service's now-playing text unless it equals the no_track
            // text, adds the uri for url items, then falls back to the local current item, and
            // finally to the app name.
            case R.id.share: {
                Intent send = null;
                String desc = "";
                if (audioService != null && audioService.hasTrack()) {
                    String s = audioService.getNowPlayingText();
                    if (s != null && s.length() > 0) {
                        String nothingStr = getString(R.string.no_track);
                        if (!s.equals(nothingStr)) {
                            desc = getString(R.string.listening_to, s);
                        }
                    }
                    AudioItem aItem = audioService.getCurrentItem();
                    if (aItem != null && aItem.isUrl()) {
                        if (desc.length() > 0) {
                            desc = desc + " ";
                        }
                        desc = desc + aItem.uri;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    // Reached only when the service has no track, using describeItem on the local
                    // selection.
                    AudioItem aItem = playlist.getCurrentItem();
                    desc = describeItem(aItem);
                }
                // An empty description falls back to the listening_to text with the app name.
                if (desc.length() == 0) {
                    desc = getString(R.string.listening_to,
                        AppInfo.getAppName(this, appNameResId));
                }
                send = new Intent(Intent.ACTION_SEND);
                send.setType("text/plain");
                send.putExtra(Intent.EXTRA_TEXT, desc);
                startActivity(send);
                handled = true;
                break;
            }
            case R.id.refresh: {
                // Save current playback state, then expand and load an updated playlist:
                savePlaybackState();
                // The refresh animation starts inside expandPlaylist.
                expandPlaylist();
                handled = true;
                break;
            }
            case R.id.stop: {
                if (audioService != null) {
                    Intent stop = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(stop);
                }
                handled = true;
                break;
            }
            // handled stays false for both shuffle items, so they also reach
            // super.onOptionsItemSelected.
            case R.id.shuffle_mode_on: {
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;
            }
            case R.id.shuffle_mode_off: {
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;
            }
            // The repeat items change the mode only when a playlist exists; otherwise they fall
            // through to super.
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
            // This item shows the no_current_track toast whatever the state.
            case R.id.goto_current_track: {
                Toast.makeText(this, R.string.no_current_track,
                    Toast.LENGTH_LONG).show();
                handled = true;
                break;
            }
        }

        if (!handled) {
            handled = super.onOptionsItemSelected(menuItem);
        }
        return handled;
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Each time the menu opens, the radio item matching the stored mode is checked.
        MenuItem menuItem = menu.findItem(R.id.shuffle_mode);
        if (menuItem != null) {
            SubMenu subMenu = menuItem.getSubMenu();
            if (subMenu != null) {
                int id;
                Playlist.ShuffleMode mode = loadShuffleMode();
                if (mode == Playlist.ShuffleMode.SEQUENTIAL) {
                    id = R.id.shuffle_mode_off;
                } else {
                    id = R.id.shuffle_mode_on;
                }
                menuItem = subMenu.findItem(id);
                if (menuItem != null) {
                    menuItem.setChecked(true);
                }
            }
        }
        menuItem = menu.findItem(R.id.repeat_mode);
        if (menuItem != null) {
            SubMenu subMenu = menuItem.getSubMenu();
            if (subMenu != null) {
                int id;
                Playlist.RepeatMode mode = loadRepeatMode();
                // Anything other than ONE_TRACK or ALL_TRACKS checks the OFF item.
                switch (mode) {
                    case OFF:
                        id = R.id.repeat_mode_off;
                        break;
                    case ONE_TRACK:
                        id = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        id = R.id.repeat_mode_all;
                        break;
                    default:
                        id = R.id.repeat_mode_off;
                }
                MenuItem item = subMenu.findItem(id);
                if (item != null) {
                    item.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String toastMessage) {
        // The local list takes the mode and reshuffles when it becomes SHUFFLE.
        if (playlist != null) {
            playlist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }
        Playlist remote = null;
        if (audioService != null) {
            remote = audioService.getPlaylist();
        }
        // The service's list is reshuffled only when its order differs from the local one or there
        // is no local list. After onServiceConnected both fields can point to the same object, and
        // this check keeps it from being shuffled twice.
        if (remote != null) {
            remote.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                if (playlist == null || !remote.hasSameOrder(playlist)) {
                    remote.shuffle();
                }
            }
        }
        updateShuffleIndicator(shuffleMode);
        // The mode is stored by enum name under PLAYLIST_MODE, the key that loadShuffleMode reads.
        SharedPreferences settings = getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE);
        if (settings != null) {
            SharedPreferences.Editor editor = settings.edit();
            if (editor != null) {
                editor.putString(PREF_PLAYLIST_MODE, shuffleMode.name());
                editor.commit();
            }
        }
        if (toastMessage != null && toastMessage.length() > 0) {
            showToast(toastMessage);
        }
    }

    private Playlist.ShuffleMode loadShuffleMode() {
        Playlist.ShuffleMode playlistMode = null;
        SharedPreferences settings = getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE);
        if (settings != null) {
            // Enum.valueOf throws on an unknown stored name instead of returning null, so the
            // fallback chain below is reached only when no preferences object is returned.
            playlistMode = Playlist.ShuffleMode.valueOf(settings.getString(
                PREF_PLAYLIST_MODE, Playlist.ShuffleMode.SEQUENTIAL.name()));
        }
        // Fallback order: local playlist, then the service, then SEQUENTIAL.
        if (playlistMode == null) {
            if (playlist != null) {
                playlistMode = playlist.shuffleMode;
            } else {
                if (audioService != null) {
                    playlistMode = audioService.getShuffleMode();
                } else {
                    playlistMode = Playlist.ShuffleMode.SEQUENTIAL;
                }
            }
        }
        return playlistMode;
    }

    private void updateShuffleIndicator(Playlist.ShuffleMode shuffleMode) {
        ImageButton img = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (img != null) {
            switch (shuffleMode) {
                case SEQUENTIAL:
                    img.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    img.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
                // SHUFFLE keeps the current drawable and switches to the active color; other modes
                // reset the drawable and dim it.
                case SHUFFLE:
                    img.setColorFilter(controlColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    img.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    img.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    private void setRepeatMode(Playlist.RepeatMode repeatMode, String toastMessage) {
        // The service gets the mode through its setter, the local list through its field, and the
        // preferences through PREF_REPEAT_MODE.
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }
        updateRepeatIndicator(repeatMode);
        SharedPreferences settings = getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE);
        if (settings != null) {
            SharedPreferences.Editor editor = settings.edit();
            if (editor != null) {
                editor.putString(PREF_REPEAT_MODE, repeatMode.name());
                editor.commit();
            }
        }
        if (toastMessage != null && toastMessage.length() > 0) {
            showToast(toastMessage);
        }
    }

    private Playlist.RepeatMode loadRepeatMode() {
        Playlist.RepeatMode playlistMode = null;
        SharedPreferences settings = getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE);
        if (settings != null) {
            // Same lookup as loadShuffleMode, with OFF as the default when nothing is stored.
            playlistMode = Playlist.RepeatMode.valueOf(settings.getString(PREF_REPEAT_MODE, Playlist.RepeatMode.OFF.name()));
        }
        if (playlistMode == null) {
            if (playlist != null) {
                playlistMode = playlist.repeatMode;
            } else {
                if (audioService != null) {
                    playlistMode = audioService.getRepeatMode();
                } else {
                    playlistMode = Playlist.RepeatMode.OFF;
                }
            }
        }
        return playlistMode;
    }

    private void updateRepeatIndicator(Playlist.RepeatMode repeatMode) {
        ImageView img = (ImageView) findViewById(R.id.indicator_repeat);
        if (img != null) {
            switch (repeatMode) {
                case OFF:
                    img.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    img.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
                // Only ONE_TRACK uses the repeat-one icon; ALL_TRACKS uses the plain icon in the
                // active color and OFF the plain icon dimmed.
                case ONE_TRACK:
                    img.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    img.setColorFilter(controlColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ALL_TRACKS:
                    img.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    img.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                    img.setColorFilter(controlColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    img.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    img.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * Hand the newly loaded playlist to the audio service, keeping the service's current track
     * selected when the service was playing the same list.
     */
    private void transferPlaylist(Playlist newPlaylist) {
        // Nothing happens without a bound service or a new list; a service that holds no list
        // simply receives the new one.
        if (audioService != null && newPlaylist != null) {
            Playlist remotePlaylist = audioService.getPlaylist();
            if (remotePlaylist != null) {
                Playlist.sync();
                // When the service's list does not match this activity's list, it is replaced only
                // if it is the same list as the new one; otherwise it returns and the service
                // keeps playing its own list.
                if (!remotePlaylist.matches(playlist)) {
                    if (!remotePlaylist.isSameList(newPlaylist)) {
                        return;
                    }
                    // The service's current index is kept if its item is still the item the
                    // service is playing. Otherwise the playing item is searched in the new list,
                    // first as an item and then by uri; for example, a track playing at index 4
                    // that moved to 5 after expansion is found at 5.
                    int currentTrack = remotePlaylist.getCurrentIndex();
                    if (currentTrack == -1
                        || !AudioItem.areSame(remotePlaylist.getItem(currentTrack), audioService.getCurrentItem())) {
                        // Find the playing track in the new list, by item and then by file name
                        AudioItem nowPlaying = audioService.getCurrentItem();
                        if (nowPlaying != null) {
                            currentTrack = newPlaylist.indexOf(nowPlaying);
                            if (currentTrack == -1) {
                                currentTrack = newPlaylist.indexOfUri(nowPlaying.uri);
                            }
                        } else {
                            currentTrack = -1;
                        }
                    }
                    // An index that is not found (-1) leaves the new list's selection as it was.
                    if (newPlaylist.isValidIndex(currentTrack)) {
                        newPlaylist.setCurrentIndex(currentTrack);
                    }
                }
                // The new list takes over the service's player state so its rows show the right
                // play, pause or stop status.
                newPlaylist.playerState = audioService.getState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.startPosition = 0;
        }
    }

    /**
     * Polls the position once a second; it stops reposting when playback is not running, the
     * service is gone or onStop has nulled the seek bar.
     */
    private final Runnable progressUpdater = new Runnable() {
        @Override public void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int position = audioService.getCurrentPosition();
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setCurrentTime(TimeFormatter.format(position));
                    } else {
                        seekBar.setProgress(position);
                        setCurrentTime("0:00");
                    }
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, DateUtils.SECOND_IN_MILLIS);
                    }
                }
            }
        }
    };

    /**
     * Runs when the player service binds: it takes the service instance, refreshes the controls
     * and then reconciles the playlists.
     */
    private ServiceConnection playerConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName componentName, IBinder binder) {
            // The service object is reached through the binder's serviceRef.
            audioService = (AudioService) ((ServiceBinder) binder).serviceRef.get();
            serviceBound = true;
            updateProgressControls();
            // A service that is already paused starts the elapsed-time blink at once.
            if (audioService.getState() == AudioService.PlayerState.Paused) {
                startBlinking();
            }
            if (playlist != null && audioService != null) {
                Playlist remote = audioService.getPlaylist();
                // When the service already holds a non-empty copy of this list, the activity
                // adopts the service's instance, so both share index and order. A service with no
                // list gets this one, and a service with a different list is left alone.
                if (remote != null && remote.size() != 0) {
                    if (playlist.isSameList(remote)) {
                        playlist = remote;
                        audioService.startPosition = 0;
                        audioService.setAutoPlay(false);
                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(remote);
                        }
                    }
                } else {
                    // Only the playlist is handed over here; nothing starts playing.
                    audioService.setPlaylist(playlist);
                    audioService.startPosition = 0;
                    audioService.setAutoPlay(false);
                }
                if (refreshPending) {
                    playTrackAt(0);
                    refreshPending = false;
                }
            }
            // The indicators are refreshed after connecting, because loadShuffleMode and
            // loadRepeatMode may consult the service.
            updateModeIndicators();
        }

        // Only the flag is cleared; audioService still points to the last instance until
        // onDestroy.
        @Override
        public void onServiceDisconnected(ComponentName componentName) {
            serviceBound = false;
        }
    };

    /**
     * On connection, the cache service queues a save to CACHE_FILE and a CacheRefreshTask
     * reconciles the cache states with the list.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName componentName, IBinder binder) {
            audioCacheService = (AudioCacheService) ((ServiceBinder) binder).serviceRef.get();
            cacheServiceBound = true;
            // The task reads the activity's fields from its background thread, so its activity
            // reference is set before execute.
            audioCacheService.queueSave(CACHE_FILE);
            cacheRefreshTask = new CacheRefreshTask();
            cacheRefreshTask.activity = Audio258196.this;
            cacheRefreshTask.execute();
        }

        @Override
        public void onServiceDisconnected(ComponentName componentName) {
            cacheServiceBound = false;
        }
    };

    /**
     * Each run flips the elapsed-time view between visible and invisible; stopBlinking restores
     * visibility.
     */
    private BlinkController blinkTask = new BlinkController(new Runnable() {
        @Override public void run() {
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
     * Every broadcast is ignored unless the service holds this list, so messages about another
     * list never touch these controls.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (isPlayingCurrentPlaylist()) {

                if ("com.mivorio.dev540217.app737912.broadcast.STATE_CHANGED".equals(action)) {
                    String stateValue = intent.getStringExtra("com.mivorio.dev540217.app737912.extra.STATE");
                    // The state extra is parsed with valueOf, so it must be one of the PlayerState
                    // names.
                    switch (AudioService.PlayerState.valueOf(stateValue)) {
                        // Preparing shows the new title and the pause button, stops any blink and
                        // resets the position to 0:00.
                        case Preparing:
                            if (audioService != null) {
                                setTrackTitle(audioService.getNowPlayingText());
                            }
                            updatePlayPauseButtons(true);
                            stopBlinking();
                            if (seekBar != null) {
                                seekBar.setProgress(0);
                            }
                            setCurrentTime("0:00");
                            break;
                        // Stopped resets the bar and shows play; the title is blanked unless it
                        // already shows the no_track text.
                        case Stopped:
                            resetSeekBar();
                            updatePlayPauseButtons(false);
                            stopBlinking();
                            if (statusText != null
                                && !statusText.equals(getString(R.string.no_track))) {
                                setTrackTitle("");
                            }
                            break;
                        // Playing re-reads the controls, which also restarts the one-second
                        // poller.
                        case Playing:
                            updateProgressControls();
                            updatePlayPauseButtons(true);
                            stopBlinking();
                            break;
                        // Paused shows play and blinks the elapsed time.
                        case Paused:
                            updatePlayPauseButtons(false);
                            // Blink the elapsed time while paused
                            startBlinking();
                            break;
                        default:
                            break;
                    }
                    // Make sure the list view updates its state too
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    // Every state change redraws the rows so their status icons follow.
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else if ("com.mivorio.dev540217.app737912.broadcast.POSITION_CHANGED".equals(action)) {
                    // The service is telling us the current playback position
                    if (seekBar != null) {
                        // A missing position extra is treated as 0.
                        int position = intent.getIntExtra(
                            "com.mivorio.dev540217.app737912.extra.SEEK_POSITION", 0);
                        seekBar.setProgress(position);
                        setCurrentTime(TimeFormatter.format(position));
                    }
                } else if ("com.mivorio.dev540217.app737912.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                    // Empty text shows the no_track string. While stopped, new text is blanked
                    // unless the title currently shows no_track: with status "" the result stays
                    // "", but with status no_track the new text appears.
                    String nothingStr = getString(R.string.no_track);
                    String nowStr = intent.getStringExtra(
                        "com.mivorio.dev540217.app737912.extra.NOW_PLAYING_TEXT");
                    if (nowStr == null || nowStr.length() == 0) {
                        nowStr = nothingStr;
                    } else {
                        if (audioService != null) {
                            AudioService.PlayerState playerState = audioService.getState();
                            if (playerState == AudioService.PlayerState.Stopped) {
                                // Check for text that should be suppressed
                                if (statusText != null) {
                                    if (!statusText.equals(nothingStr)) {
                                        nowStr = "";
                                    }
                                }
                            }
                        }
                    }
                    setTrackTitle(nowStr);
                } else if (!"com.mivorio.dev540217.app737912.broadcast.TRACK_CHANGED".equals(action)
                        && "com.mivorio.dev540217.app737912.broadcast.ERROR".equals(action)) {
                    // Error broadcasts show their message in the title line; a missing message
                    // leaves the title unchanged.
                    String errorStatus = intent.getStringExtra(
                        "com.mivorio.dev540217.app737912.extra.ERROR_MESSAGE");
                    if (errorStatus != null) {
                        setTrackTitle(errorStatus);
                    }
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

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * Reacts to the manager's answers: a loaded or expanded list replaces the local one, a load
     * refusal triggers an expansion, and errors end the refresh animation.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            boolean isSameList;
            Playlist.RepeatMode repeatMode;
            Playlist.ShuffleMode shuffleMode;
            if ("com.mivorio.dev540217.app737912.Audio258196.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Computed before the local list is replaced, so it compares the service's list
                // with the old local list; it is also true when the service has no list, and false
                // with no service.
                isSameList = audioService != null && (audioService.getPlaylist() == null
                    || audioService.getPlaylist().isSameList(playlist));
                // The stored modes override whatever the loaded list carries.
                repeatMode = loadRepeatMode();
                shuffleMode = loadShuffleMode();

                // The manager passes the result through its static current-playlist slot, not
                // through the intent.
                Playlist newPlaylist = Audio258196_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    // After the handover, the view is refreshed and the indicators updated, and
                    // the list is saved again with the applied modes.
                    transferPlaylist(playlist);
                    refreshPlaylistView();
                    updateModeIndicators();
                    savePlaylist();
                    // When the service had been on the old local list, it is given the new list
                    // directly, even if transferPlaylist returned early.
                    if (isSameList) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }
                    updateProgressControls();
                    // Blinking resumes if the service is paused on this list after the reload.
                    if (audioService != null && isPlayingCurrentPlaylist()
                        && audioService.getState() == AudioService.PlayerState.Paused) {
                        startBlinking();
                    }
                }
            } else if ("com.mivorio.dev540217.app737912.Audio258196.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // Expand and load an updated playlist:
                expandPlaylist();
            } else if ("com.mivorio.dev540217.app737912.Audio258196.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Same sequence as LOADED, except there is no save here, because EXPAND asked the
                // manager to save, and the animation ends even when no list came back.
                isSameList = audioService != null && (audioService.getPlaylist() == null
                    || audioService.getPlaylist().isSameList(playlist));
                repeatMode = loadRepeatMode();
                shuffleMode = loadShuffleMode();

                Playlist newPlaylist = Audio258196_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    transferPlaylist(playlist);
                    refreshPlaylistView();
                    updateModeIndicators();
                    if (isSameList) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }
                }
                stopRefreshAnimation();
            } else if ("com.mivorio.dev540217.app737912.Audio258196.PlaylistManager.broadcast.ERROR".equals(action)) {
                String statusStr = intent.getStringExtra(
                    "com.mivorio.dev540217.app737912.PlaylistManager.extra.STATUS");
                if (statusStr != null) {
                    // The status extra is parsed with valueOf; only ERROR_EXPANDING ends the
                    // refresh animation, other statuses are ignored.
                    PlaylistStatus status = PlaylistStatus.valueOf(statusStr);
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

    /**
     * Attaches the adapter the first time, passing this activity as context and as both listeners;
     * later calls only swap the list.
     */
    private void refreshPlaylistView() {
        if (recyclerView != null) {
            if (recyclerView.getAdapter() == null) {
                recyclerView.setAdapter(new PlaylistAdapter(
                    this, this, this, playlist, R.layout.audio_list_row_audio258196));
            } else {
                PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.setPlaylist(playlist);
                }
            }
            // Scrolls to the first visible row saved in savePlaybackState, or to row 0 when
            // nothing is stored.
            SharedPreferences settings = getPreferences(Context.MODE_PRIVATE);
            if (settings != null) {
                int firstVisibleItem = settings.getInt(PREF_LIST_INDEX, 0);
                if (layoutManager != null) {
                    layoutManager.scrollToPosition(firstVisibleItem);
                }
            }
            // With refreshPending set, track 0 starts if the service is stopped, or paused on
            // another list; the flag is cleared either way.
            if (refreshPending && playlist != null && audioService != null) {
                boolean isSameList = playlist
                    .isSameList(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !isSameList)) {
                    playTrackAt(0);
                }
                refreshPending = false;
            }
        }
    }

    /**
     * Reports a phone radio unless the TelephonyManager reports PHONE_TYPE_NONE; with no
     * TelephonyManager it returns true.
     */
    private boolean hasTelephonyService() {
        boolean result = true;
        TelephonyManager manager = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
        if (manager != null) {
            result = manager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
        }
        return result;
    }

    /**
     * Reconciles the cache service's records with the playlist off the UI thread and returns
     * whether anything changed, so onPostExecute can redraw the list.
     */
    final class CacheRefreshTask extends AsyncTask {
        Audio258196 activity;

        @Override
        protected final Object doInBackground(Object[] params) {
            boolean modified = false;
            if (activity.playlist != null && activity.audioCacheService != null) {
                // With caching disabled (verify false), every cached flag of a known item is
                // cleared, because the disk check is skipped; with it enabled, the flag survives
                // only if the file exists.
                boolean verify = CachePolicy.isCachingEnabled(),
                    resume = CachePolicy.isAutoDownloadEnabled();
                if (activity.audioService != null) {
                    // nowPlaying is AudioItem.empty() when the service holds another list, so no
                    // row counts as playing.
                    boolean isCurrentList = activity.playlist
                        .isSameList(activity.audioService.getPlaylist());
                    AudioItem nowPlaying = isCurrentList
                        ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    int itemCount = activity.playlist.size();
                    // The loop checks isCancelled on each row, so onStop's cancel ends it early.
                    for (int i = 0; i < itemCount && !isCancelled(); i++) {
                        AudioItem audioItem = activity.playlist.getItem(i);
                        if (audioItem != null) {
                            String audioUri = audioItem.uri;
                            boolean isNowPlaying = audioItem.isSameAs(nowPlaying);
                            if (activity.audioCacheService.contains(audioUri)) {
                                // The item is read once; the updates below go through the
                                // service's setters, not through this object.
                                CacheItem cacheItem = activity.audioCacheService.getItem(audioUri);
                                // Drop the cached flag when its file can't be confirmed on disk
                                if (cacheItem.cached && !(verify && activity.isCachedFileOnDisk(audioUri))) {
                                    activity.audioCacheService.setCached(
                                        audioUri, false);
                                    modified = true;
                                }
                                CacheItem.CacheState state = cacheItem.state;
                                // With auto-download enabled, queued entries that are still
                                // downloadable and not live restart their download without
                                // autoplay.
                                if (resume && state == CacheItem.CacheState.QUEUED) {
                                    if (audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                                        activity.audioCacheService.startDownload(
                                            audioItem.uri, false, false);
                                    }
                                } else if (state == CacheItem.CacheState.PLAYING
                                    || state == CacheItem.CacheState.STREAMING) {
                                    // A PLAYING or STREAMING record on any row other than the
                                    // service's current track is reset to STOPPED.
                                    if (!isCurrentList || !isNowPlaying) {
                                        activity.audioCacheService.setStatus(audioUri,
                                            CacheItem.CacheState.STOPPED);
                                        modified = true;
                                    }
                                }
                            }
                            // The current track's record follows the service: STREAMING or PLAYING
                            // while playing, PAUSED while paused. modified is set even when the
                            // stored state already matched.
                            if (isCurrentList && isNowPlaying) {
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        activity.audioCacheService.setStatus(audioUri,
                                            CacheItem.CacheState.STREAMING);
                                        modified = true;
                                    } else {
                                        activity.audioCacheService.setStatus(audioUri,
                                            CacheItem.CacheState.PLAYING);
                                        modified = true;
                                    }
                                } else if (activity.audioService.isPaused()) {
                                    activity.audioCacheService.setStatus(audioUri,
                                        CacheItem.CacheState.PAUSED);
                                    modified = true;
                                }
                            }
                        }
                    }
                } else {
                    // Without a player service, only the cached-flag check runs.
                    int itemCount = activity.playlist.size();
                    for (int i = 0; i < itemCount && !isCancelled(); i++) {
                        AudioItem audioItem = activity.playlist.getItem(i);
                        if (audioItem != null) {
                            String audioUri = audioItem.uri;
                            if (activity.audioCacheService.contains(audioUri)
                                && activity.audioCacheService.getItem(audioUri).cached
                                && !(verify && activity.isCachedFileOnDisk(audioUri))) {
                                activity.audioCacheService.setCached(
                                    audioUri, false);
                                modified = true;
                            }
                        }
                    }
                }
            }
            // The boolean travels back as the task's Object result.
            return new Boolean(modified);
        }

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final void onPostExecute(Object result) {
            Boolean modified = (Boolean) result;
            // The list is redrawn only when the task was not cancelled and at least one record
            // changed.
            if (!isCancelled() && modified && activity.recyclerView != null) {
                // Refresh the list
                RecyclerView.Adapter listAdapter = activity.recyclerView.getAdapter();
                if (listAdapter != null) {
                    listAdapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * One listener serves both OK and Cancel and tells them apart by the button code; back or an
     * outside tap goes to cancelListener.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener clickListener, DialogInterface.OnCancelListener cancelListener) {
        android.support.v7.app.AlertDialog.Builder builder;
        builder = new android.support.v7.app.AlertDialog.Builder(this);
        builder.setMessage(message).setPositiveButton(android.R.string.ok, clickListener).setNegativeButton(android.R.string.cancel, clickListener).setOnCancelListener(cancelListener);
        builder.create().show();
    }

    /**
     * Shows dialog 2 with only the item's title and description, clearing the tag and stream
     * fields.
     */
    static final class ShowTrackInfoRunnable
        implements Runnable
    {

        final Audio258196 activity;

        ShowTrackInfoRunnable(Audio258196 activity, AudioItem audioItem)
        {
            this.activity = activity;
            this.audioItem = audioItem;
        }

        final AudioItem audioItem;

        /**
         * Dialog 2 is removed before the fields are set, so the showDialog call at the end builds
         * it afresh.
         */
        @Override
        public final void run()
        {
            activity.removeDialog(DIALOG_RETRIEVING_TRACK_INFO);
            activity.resetTrackInfoState();
            activity.refreshTrackInfoMenu();
            activity.trackInfoTitle = audioItem.title;
            activity.trackInfoArtist = "";
            activity.trackInfoAlbum = "";
            activity.trackInfoYear = "";
            activity.trackInfoShoutcast = "";
            activity.trackInfoDescription = audioItem.description;
            activity.prepareTrackInfoDisplay();
            activity.showingTrackInfo = true;
            activity.showDialog(DIALOG_TRACK_INFO);
        }
    }

    /**
     * Receives the tags read by the asset and file tasks, fills the dialog fields from them and
     * shows dialog 2.
     */
    static final class TrackInfoCallback
        implements InfoCallback
    {

        final Audio258196 activity;

        TrackInfoCallback(Audio258196 activity, AudioItem audioItem)
        {
            this.activity = activity;
            this.audioItem = audioItem;
        }

        final AudioItem audioItem;

        @Override
        public final void onInfoLoaded(TrackInfo trackinfo)
        {
            // The progress dialog is removed and the fetch state cleared before the fields change.
            activity.removeDialog(DIALOG_RETRIEVING_TRACK_INFO);
            activity.resetTrackInfoState();
            activity.trackInfoTitle = audioItem.title;
            // A null result still opens the dialog, with empty artist, album and year.
            if(trackinfo != null)
            {
                activity.trackInfoArtist = trackinfo.artist;
                activity.trackInfoAlbum = trackinfo.album;
                activity.trackInfoYear = trackinfo.year;
            } else
            {
                activity.trackInfoArtist = "";
                activity.trackInfoAlbum = "";
                activity.trackInfoYear = "";
            }
            activity.trackInfoShoutcast = "";
            activity.trackInfoDescription = audioItem.description;
            activity.prepareTrackInfoDisplay();
            activity.showingTrackInfo = true;
            // Dialog 2 is dropped before being shown, so it is rebuilt with the new fields.
            activity.refreshTrackInfoMenu();
            activity.showDialog(DIALOG_TRACK_INFO);
        }
    }
}
