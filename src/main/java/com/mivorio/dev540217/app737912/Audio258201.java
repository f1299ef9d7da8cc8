/*
 * Shows a playlist of audio tracks and controls its playback through a bound AudioService, keeps
 * per-track download state through a bound AudioCacheService, and loads, expands and saves the
 * playlist through Audio258201_PlaylistManager. That manager is started as a service, and its
 * answers come back as broadcasts. onCreate either builds the playlist from resource arrays at
 * once or asks the manager to load it. onStart binds both services and registers three receivers,
 * and onStop saves the playlist, unbinds and unregisters them. When PLAYLIST_LOADED or
 * PLAYLIST_EXPANDED arrives, the new playlist replaces the field and is synced into the service.
 * Shuffle and repeat modes are stored in shared preferences and copied into both the local and the
 * service playlist. Context menu group ids route each row action to sound setting (behind a
 * write-settings and storage permission chain), sharing, the track info dialogs, caching and
 * playback.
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
 * The activity is its own click listener for the control buttons and passes itself to
 * PlaylistAdapter as the click and context-menu listener (see bindPlaylistAdapter). All fields
 * below are touched on the main thread, except the reads and cache writes made by CacheSyncTask in
 * the background and lastBadHtml.
 */
public class Audio258201 extends MivorioActivity implements View.OnClickListener,
        PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {

    /**
     * Name of the shared preferences file that holds the shuffle and repeat modes. It is a
     * different store from getPreferences(MODE_PRIVATE), which savePlaybackState and
     * bindPlaylistAdapter use for listIndex, playerState and currentTrack.
     */
    private static final String PREF_ACTIVITY = "com.mivorio.dev540217.app737912.AudioActivity";
    /**
     * This key holds the shuffle mode.
     */
    private static final String PREF_SHUFFLE_MODE = "PLAYLIST_MODE";
    /**
     * Both mode keys hold enum constant names written with name() and read back with valueOf, so a
     * stored string that is not a constant of that enum makes the load methods throw
     * IllegalArgumentException.
     */
    private static final String PREF_REPEAT = "REPEAT_MODE";

    /**
     * Shared by every instance of the activity; isParentReachable is its only user and asks it
     * with the "material" argument.
     */
    private static MivorioActivity.ParentNavigationHelper sParentChecker = new MivorioActivity.ParentNavigationHelper();
    /**
     * Set only in onToolbarSwatchReady, and only when the swatch passed in is not -1; it then
     * colors the music controls background.
     */
    private int swatchColor;
    /**
     * The last text given to setTrackTitle, kept even when the title view is missing; it is saved
     * in instance state and compared against the no_track string by the service receiver.
     */
    private String statusText;
    /**
     * Taken from the binder in onServiceConnected and set to null only in onDestroy, so it stays
     * null until the first connection; nearly every method checks it before use.
     */
    private AudioService audioService;
    /**
     * Created and registered in onStart only when null, and unregistered and set back to null in
     * onStop, so there is never more than one registration at a time.
     */
    private AudioServiceReceiver audioServiceReceiver;
    /**
     * Set from bindService's return value in onStart and again in onServiceConnected; onStop
     * unbinds cacheConnection whenever this is true.
     */
    private boolean cacheBound;
    private AudioCacheService cacheService;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    /**
     * The sync run started on each cache service connection; onStop cancels it and drops the
     * reference.
     */
    private CacheSyncTask cacheSyncTask;
    /**
     * Inflated in onCreateDialog(2); onPrepareDialog fills it and onSaveInstanceState reads its
     * scroll position.
     */
    private View trackInfoView;
    /**
     * Scroll offset of the info dialog; it is saved in instance state, restored in onCreate and
     * set back to 0 whenever new info is filled in.
     */
    int trackInfoScrollY;
    /**
     * The trackInfo strings feed onPrepareDialog(2), where a null or empty value hides that
     * section's heading, divider and text; they are written by setTrackInfoFields or by the tag
     * callback, and survive recreation through the instance state bundle.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Item whose info is being fetched: set by context menu group 6 just before showDialog(3),
     * read in onPrepareDialog(3), and cleared when the result arrives or the fetch is cancelled.
     * It is saved as a parcelable so a recreated activity knows a fetch was pending.
     */
    AudioItem gettingTrackItem;
    /**
     * The running fetch for the info dialog; cancelling the progress dialog and onDestroy both
     * cancel it with interruption allowed.
     */
    TrackInfoTask trackInfoTask;
    /**
     * Set by the live-stream fetch listener on error codes -1 and -3; volatile makes that write
     * visible to other threads. While it equals a stream's uri, isNewBadHtml returns false and the
     * info dialog opens without fetching that uri again.
     */
    volatile String lastBadHtml;
    /**
     * Decided by Playlist.isExpandable over the track types and files arrays: when true the
     * playlist goes through the manager (load, expand, save), otherwise onCreate builds it
     * directly and the manager is never asked.
     */
    private boolean playlistExpandable;
    /**
     * When true, the first track is played once both the service and the adapter are ready, and
     * then the flag is cleared; onCreate resets it to false.
     */
    private boolean pendingPlayback;
    private boolean retainingInstance;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * The refresh action item, whose expanded action view serves as the progress indicator; null
     * until onCreateOptionsMenu finds it, and null when refreshNeeded is false.
     */
    private MenuItem refreshMenuItem;
    /**
     * Remembers a progress request made before the menu existed; onCreateOptionsMenu starts the
     * indicator once refreshMenuItem is found. It is saved in instance state.
     */
    private boolean progressPending;
    /**
     * Decides whether onCreateOptionsMenu keeps or removes the refresh item; it is set when the
     * playlist is expandable.
     */
    private boolean refreshNeeded;
    /**
     * True while the info dialog (id 2) should show its contents; its OK and cancel handlers set
     * it back to false, and onPrepareDialog fills the view only while it is true.
     */
    boolean showingTrackInfo;
    private Playlist playlist;
    /**
     * View references are looked up lazily through findViewById and cached. onStop clears seekBar
     * and trackTitleView so they are found again after a restart, and playTrackAt clears
     * trackTitleView so updateProgressUi reloads the title from the service.
     */
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView trackTitleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    /**
     * Passed to AppInfo.getAppName when a share message needs a fallback text.
     */
    int appNameResId = -1;
    /**
     * -1 means no pending request. Values 1, 2 and 3 stand for ringtone, notification and alarm;
     * they match the context menu groups and are also used as the permission request codes, and
     * pendingTrackIndex holds the row to act on once permission is granted.
     */
    private int pendingPermissionType = -1;
    private int pendingTrackIndex = -1;
    /**
     * Re-read from PodcastPreferences on each onStart.
     */
    private PlayerType streamMode = PlayerType.STREAM;
    private Toast toast = null;
    /**
     * Both colors keep this default until applyToolbarColor replaces them; activeColor tints the
     * controls and the active indicators, inactiveColor tints the indicators that are off.
     */
    private int activeColor = 0xdfffffff;
    private int inactiveColor = 0xdfffffff;
    /**
     * serviceBound is true between onServiceConnected and onServiceDisconnected or onStop.
     * bindRequested marks a bindService call still waiting to connect, so onStart and playTrackAt
     * do not bind twice. onStop unbinds if either flag is set.
     */
    private boolean serviceBound = false;
    private boolean bindRequested = false;
    private boolean ringtoneMenuEnabled = false;
    private boolean notificationMenuEnabled = false;
    private boolean alarmMenuEnabled = false;
    private boolean shareMenuEnabled = true;
    private boolean shareActionEnabled = true;
    private boolean blinkOn = false;
    /**
     * Created with the activity, so it posts to the main thread; fetch callbacks use it to remove
     * and show dialogs from whatever thread they run on.
     */
    private final Handler handler = new Handler();
    /**
     * Display rotation recorded in onCreate.
     */
    private int lastRotation = -1;

    /**
     * Runs after a bindService from onStart or playTrackAt connects; it takes the service,
     * refreshes the progress UI and reconciles the two playlists.
     */
    private ServiceConnection audioConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName className, IBinder service) {
            // The binder must be a ServiceBinder whose serviceRef yields an AudioService; anything
            // else throws ClassCastException here.
            audioService = (AudioService) ((ServiceBinder) service).serviceRef.get();
            serviceBound = true;
            updateProgressUi();
            // A paused player resumes blinking the current time when the activity comes back.
            if (audioService.getState() == AudioService.PlayerState.Paused) {
                blinkCurrentTime();
            }
            // The service keeps the list it already plays if it is the same list; if its list is
            // null or empty it receives ours. In both cases startPosition is 0 and autoplay is
            // off, so nothing starts playing here by itself.
            if ((playlist != null) && (audioService != null)) {
                Playlist servicePlaylist = audioService.getPlaylist();
                if ((servicePlaylist != null) && (servicePlaylist.size() != 0)) {
                    if (playlist.isSameList(servicePlaylist)) {
                        // Same playlist in another instance: keep the one from the service.
                        playlist = servicePlaylist;
                        audioService.startPosition = 0;
                        audioService.setAutoPlay(false);
                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(servicePlaylist);
                        }
                    }
                } else {
                    // The service had no list or an empty one, so ours is handed over without
                    // starting playback.
                    audioService.setPlaylist(playlist);
                    audioService.startPosition = 0;
                    audioService.setAutoPlay(false);
                }
                // A play request made before the service was bound is carried out now, at row 0.
                if (pendingPlayback) {
                    playTrackAt(0);
                    pendingPlayback = false;
                }
            }
            // Runs after the playlists are reconciled, so the indicators match the stored modes.
            updateModeIndicators();
        }

        @Override
        public final void onServiceDisconnected(ComponentName className) {
            // Only the flag is cleared; audioService keeps its old reference until onDestroy.
            serviceBound = false;
        }
    };

    /**
     * On each cache connection, the cache is queued for saving under a fixed filename and a new
     * CacheSyncTask aligns row states with the player and with the files on disk.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName className, IBinder service) {
            cacheService = (AudioCacheService) ((ServiceBinder) service).serviceRef.get();
            cacheBound = true;
            // The file name given here is passed to queueSave as a plain argument; what the
            // service does with it is up to the service.
            cacheService.queueSave("Audio258201_cache.dat");
            // activity must be set before execute, because doInBackground reads it at once.
            cacheSyncTask = new CacheSyncTask();
            cacheSyncTask.activity = Audio258201.this;
            cacheSyncTask.execute();
        }

        @Override
        public final void onServiceDisconnected(ComponentName className) {
            cacheBound = false;
        }
    };

    // Toggles the visibility of the current time while playback is paused.
    private BlinkController blinker = new BlinkController(new Runnable() {
        @Override
        public final void run() {
            // Each run flips the time view between visible and invisible, so a paused time blinks;
            // stopBlink stops the controller and forces the view visible again.
            if (currentTimeView != null) {
                if (blinkOn) {
                    currentTimeView.setVisibility(View.VISIBLE);
                } else {
                    currentTimeView.setVisibility(View.INVISIBLE);
                }
                blinkOn = !blinkOn;
            }
        }
    });

    /**
     * Updates the bar and the time text once, then posts itself again after 1000 ms only while the
     * service reports isPlaying; pausing or stopping ends the chain until updateProgressUi posts
     * it again.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public final void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int position = audioService.getCurrentPosition();
                    // A position of -1 means the service has none, and the text shows 0:00 instead
                    // of a formatted value.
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
     * Fills the info dialog fields for a live stream. Example: item title "Radio" with song title
     * "Hit" gives "Radio", two line separators, then "Hit". The stream statistics become the
     * shoutcast section, one value per line.
     */
    private void setTrackInfoFields(AudioItem item, TrackInfo2 info) {
        // The != against TrackInfo2.empty() compares references, so only that exact object counts
        // as having no info; an equal but separate object is still formatted.
        if ((info != null) && (info != TrackInfo2.empty())) {
            String lineSeparator = System.getProperty("line.separator");
            if (info.getSongTitle().length() > 0) {
                trackInfoTitle = item.title + lineSeparator + lineSeparator + info.getSongTitle();
            } else {
                trackInfoTitle = item.title;
            }
            // A non-zero status reads as online. Listener counts and bitrate each go on
            // their own line.
            trackInfoShoutcast = new StringBuilder()
                    .append((info.status != 0)
                            ? getString(R.string.metadata_status_online)
                            : getString(R.string.metadata_status_offline))
                    .append(lineSeparator)
                    .append(getString(R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners))
                    .append(lineSeparator)
                    .append(getString(R.string.metadata_peak_listeners, info.peakListeners)).append(lineSeparator)
                    .append(getString(R.string.metadata_max_listeners, info.maxListeners)).append(lineSeparator)
                    .append(getString(R.string.metadata_bitrate, info.bitrate)).toString();
        } else {
            trackInfoTitle = item.title;
            trackInfoShoutcast = "";
        }
        // Streams carry no tag data, so artist, album and year are cleared, which hides those
        // sections; the description always comes from the item.
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoDescription = item.description;
    }

    /**
     * True only when the cache service is bound, the uri is non-empty and a file exists at the
     * path the cache service gives for that uri.
     */
    private boolean isCachedFileAvailable(String uri) {
        return (cacheService != null) && (uri != null) && (uri.length() > 0)
                && new File(cacheService.getPath(uri)).exists();
    }

    /**
     * Called with a freshly loaded or expanded playlist, after the caller has already stored it in
     * playlist. It carries the service's current track over into the new list, then hands the list
     * to the service without a start offset.
     */
    private void syncPlaylist(Playlist newPlaylist) {
        if ((audioService != null) && (newPlaylist != null)) {
            Playlist serviceList = audioService.getPlaylist();
            if (serviceList != null) {
                Playlist.sync();
                // Because the callers have already set playlist to newPlaylist, this compares the
                // service's list with the new one; only when they don't match is the current index
                // searched.
                if (!serviceList.matches(playlist)) {
                    if (!serviceList.isSameList(newPlaylist)) {
                        // The service is playing a different list: the new playlist is not given
                        // to the service at all.
                        return;
                    }
                    // The service's index is trusted only when it points at the item the service
                    // reports as current. Otherwise the index is searched in the new list, first
                    // by item and then by uri. Example: service index 3, but the current item sits
                    // at 5 in the new list, so index 5 is used.
                    int serviceIndex = serviceList.getCurrentIndex();
                    if ((serviceIndex == -1)
                            || !AudioItem.areSame(serviceList.getItem(serviceIndex), audioService.getCurrentItem())) {
                        AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null) {
                            serviceIndex = newPlaylist.indexOf(currentItem);
                            if (serviceIndex == -1) {
                                serviceIndex = newPlaylist.indexOfUri(currentItem.uri);
                            }
                        } else {
                            serviceIndex = -1;
                        }
                    }
                    // An index of -1, or one outside the new list, leaves the new list's own
                    // current index as it was.
                    if (newPlaylist.isValidIndex(serviceIndex)) {
                        newPlaylist.setCurrentIndex(serviceIndex);
                    }
                }
                // Copies the player state so that savePlaybackState stores what the service is
                // actually doing.
                newPlaylist.playerState = audioService.getState();
            }
            // Also reached when the service has no list yet, in which case the new list is handed
            // over unchanged.
            audioService.setPlaylist(newPlaylist);
            audioService.startPosition = 0;
        }
    }

    /**
     * Forces the time visible after stopping, so a blink stopped mid-cycle never leaves the time
     * hidden.
     */
    private void stopBlink() {
        if ((blinker != null) && (currentTimeView != null)) {
            blinker.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    private void blinkCurrentTime() {
        if (blinker != null) {
            blinker.start();
        }
    }

    /**
     * Used when the player stops: the bar goes back to 0 and the time text to 0:00, with the bar
     * looked up again if onStop cleared it.
     */
    private void resetSeekBar() {
        if (seekBar == null) {
            seekBar = (SeekBar) findViewById(R.id.seekbar);
        }
        if (seekBar != null) {
            seekBar.setProgress(0);
        }
        setCurrentTimeText("0:00");
    }

    /**
     * Both indicators follow the stored modes, not the playlist fields.
     */
    private void updateModeIndicators() {
        updateShuffleIndicator(loadShuffleMode());
        updateRepeatIndicator(loadRepeatMode());
    }

    /**
     * Builds the share text for a row. Example: title "Song", artist "Ann", no album, year "1999"
     * gives "Song (Ann, 1999)". URL items get the uri appended, an item without a title uses its
     * uri alone, and the result is wrapped in the listening_to string.
     */
    private String formatTrackLabel(AudioItem item) {
        String title;
        if (item != null) {
            title = item.title;
            if ((title != null) && (title.length() > 0)) {
                String artist = item.artist;
                String album = item.album;
                String year = item.year;
                boolean hasArtist = (artist != null) && (artist.length() > 0);
                boolean hasAlbum = (album != null) && (album.length() > 0);
                boolean hasYear = (year != null) && (year.length() > 0);
                // Only the fields that are present go inside the parentheses, separated by ", ";
                // with none of them present, no parentheses are added.
                if (hasArtist || hasAlbum || hasYear) {
                    title += " (";
                    if (hasArtist) {
                        title += artist;
                        if (hasAlbum) {
                            title += ", " + album;
                        }
                        if (hasYear) {
                            title += ", " + year;
                        }
                    } else if (hasAlbum) {
                        title += album;
                        if (hasYear) {
                            title += ", " + year;
                        }
                    } else if (hasYear) {
                        title += year;
                    }
                    title += ")";
                }
                // Title is non-empty in this branch, so the uri is always separated from it by one
                // space.
                if (item.isUrl()) {
                    if (title.length() > 0) {
                        title += " ";
                    }
                    title += item.uri;
                }
            } else {
                String urlLabel = item.uri;
                if ((urlLabel != null) && (urlLabel.length() > 0)) {
                    title = item.uri;
                } else {
                    title = "";
                }
            }
        } else {
            title = "";
        }
        // The empty title cases (null item, or no title and no uri) still produce the listening_to
        // text around an empty string.
        return getString(R.string.listening_to, title);
    }

    /**
     * Runs the final step of the sound-setting chain. It records type and index, asks for storage
     * permission if needed and shows a rationale first when the system wants one; when permission
     * is already granted it sets the sound at once and clears the pending values. Type doubles as
     * the permission request code handled in onRequestPermissionsResult.
     */
    private void requestStoragePermissionThenSet(int type, int index) {
        pendingPermissionType = type;
        pendingTrackIndex = index;
        // The permission result arrives later in onRequestPermissionsResult, which reads
        // pendingTrackIndex rather than the arguments, so the fields must be set before this
        // point.
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED) {
            // Permission is not granted; explain first if the system asks for it.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showConfirmDialog(getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int which) {
                        // OK and Cancel share this listener (see showConfirmDialog), so the button
                        // id decides whether to request the permission or drop the pending values.
                        switch (which) {
                            case DialogInterface.BUTTON_NEGATIVE:
                                pendingPermissionType = -1;
                                pendingTrackIndex = -1;
                                break;
                            case DialogInterface.BUTTON_POSITIVE:
                                // The request code is the pending type (1, 2 or 3), which is how
                                // onRequestPermissionsResult knows which sound to set.
                                ActivityCompat.requestPermissions(Audio258201.this,
                                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                        pendingPermissionType);
                                break;
                            default:
                                pendingPermissionType = -1;
                                pendingTrackIndex = -1;
                                break;
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        pendingPermissionType = -1;
                        pendingTrackIndex = -1;
                    }
                });
            } else {
                // No explanation needed, we can request the permission.
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        type);
            }
        } else {
            // Permission is granted
            switch (type) {
                // Each type maps to a RingtoneManager constant; any other type sets nothing but
                // still clears the pending values.
                case 1:
                    setAsSound(index, RingtoneManager.TYPE_RINGTONE);
                    break;
                case 2:
                    setAsSound(index, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case 3:
                    setAsSound(index, RingtoneManager.TYPE_ALARM);
                    break;
                default:
                    break;
            }
            // The pending values are cleared only after setAsSound runs, so they cover just this
            // request.
            pendingPermissionType = -1;
            pendingTrackIndex = -1;
        }
    }

    /**
     * Asks the playlist manager to load the playlist from its json file, passing the maximum cache
     * age in milliseconds. onCreate passes 86,400,000 (24 × 60 × 60 × 1000, one day), or 0 when
     * dialog state is being restored. The receiver handles PLAYLIST_LOADED, and answers
     * PLAYLIST_NOT_LOADED by expanding.
     */
    private void loadPlaylist(long maxCacheAgeMilliseconds) {
        final String playlistFilename = "Audio258201_playlist.json";
        Intent intent = new Intent("com.mivorio.dev540217.app737912.Audio258201.PlaylistManager.action.LOAD", null,
                this, Audio258201_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev540217.app737912.PlaylistManager.extra.FILENAME", playlistFilename);
        intent.putExtra("com.mivorio.dev540217.app737912.PlaylistManager.extra.MAX_AGE_MILLISECS",
                maxCacheAgeMilliseconds);
        startService(intent);
    }

    /**
     * Final step of a live-stream fetch, and of an asset that failed to open. The pending task and
     * item are cleared at once; the dialog work is posted because showDialog and removeDialog must
     * run on the main thread, even when the caller is a background callback.
     */
    void showTrackInfo(final AudioItem item, final TrackInfo2 info) {
        trackInfoTask = null;
        gettingTrackItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public final void run() {
                    // The progress dialog is removed, not just dismissed, so the next
                    // showDialog(3) builds it afresh and calls onPrepareDialog, which starts a new
                    // fetch.
                    removeDialog(3);
                    setTrackInfoFields(item, info);
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(2);
                }
            });
        }
    }

    // The steps the track-info helpers (Audio258201InfoListener, Audio258201ShowInfoTask) take
    // around filling the fields.
    /** The fetch has ended: no task or item is pending any more. */
    void clearTrackInfoFields() {
        trackInfoTask = null;
        gettingTrackItem = null;
    }

    /** A freshly filled dialog opens at the top. */
    void updateTrackInfoViews() {
        trackInfoScrollY = 0;
    }

    /** Drops dialog 2, so the next showDialog(2) builds it afresh and fills it from the fields. */
    void prepareTrackInfoDialog() {
        removeDialog(2);
    }

    /**
     * SHUFFLE only retints the current drawable; every other mode also resets the drawable and
     * uses the inactive color.
     */
    private void updateShuffleIndicator(Playlist.ShuffleMode mode) {
        ImageButton shuffleIndicator = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleIndicator != null) {
            switch (mode) {
                case SHUFFLE:
                    shuffleIndicator.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                    break;
                case SEQUENTIAL:
                default:
                    shuffleIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleIndicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * Applies the mode to the local and the service playlist, updates the indicator, stores the
     * mode name and shows the toast if there is one. Menu items pass a null toast and only the
     * indicator button passes text.
     */
    private void setShuffleMode(Playlist.ShuffleMode newMode, String toastMessage) {
        if (playlist != null) {
            playlist.shuffleMode = newMode;
            if (newMode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }
        Playlist servicePlaylist;
        if (audioService != null) {
            servicePlaylist = audioService.getPlaylist();
        } else {
            servicePlaylist = null;
        }
        // The service's list is shuffled only when its order differs from the local one. If both
        // fields hold the same object, the local shuffle above already reordered it, and a second
        // shuffle is skipped.
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = newMode;
            if ((newMode == Playlist.ShuffleMode.SHUFFLE)
                    && ((playlist == null) || !servicePlaylist.hasSameOrder(playlist))) {
                servicePlaylist.shuffle();
            }
        }
        updateShuffleIndicator(newMode);
        // commit writes synchronously on the calling thread; its boolean result is not checked.
        SharedPreferences prefs = getSharedPreferences(PREF_ACTIVITY, Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(PREF_SHUFFLE_MODE, newMode.name());
                editor.commit();
            }
        }
        if ((toastMessage != null) && (toastMessage.length() > 0)) {
            showToast(toastMessage);
        }
    }

    /**
     * ONE_TRACK has its own drawable; ALL_TRACKS and OFF share the repeat drawable and differ only
     * in color.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode mode) {
        ImageView repeatIndicator = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeatIndicator != null) {
            switch (mode) {
                case ALL_TRACKS:
                    repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    // The later SRC_IN filter replaces this one, so the ALL_TRACKS icon shows
                    // activeColor.
                    repeatIndicator.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                    repeatIndicator.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ONE_TRACK:
                    repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    repeatIndicator.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                    break;
                case OFF:
                default:
                    repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIndicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * Unlike shuffle, the service gets the mode through setRepeatMode rather than a field, and no
     * list is reordered; the mode name is stored under PREF_REPEAT.
     */
    private void setRepeatMode(Playlist.RepeatMode newMode, String toastMessage) {
        if (audioService != null) {
            audioService.setRepeatMode(newMode);
        }
        if (playlist != null) {
            playlist.repeatMode = newMode;
        }
        updateRepeatIndicator(newMode);
        SharedPreferences prefs = getSharedPreferences(PREF_ACTIVITY, Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(PREF_REPEAT, newMode.name());
                editor.commit();
            }
        }
        if ((toastMessage != null) && (toastMessage.length() > 0)) {
            showToast(toastMessage);
        }
    }

    /**
     * The same click listener serves both buttons and tells them apart by the button id; back or
     * an outside touch goes to the cancel listener instead.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener clickListener,
            DialogInterface.OnCancelListener cancelListener) {
        new android.support.v7.app.AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, clickListener).setNegativeButton(android.R.string.cancel, clickListener).setOnCancelListener(cancelListener).create().show();
    }

    /**
     * Exactly one of play and pause is visible. Pause shows only when playback is on and the
     * service is on this activity's list, so another screen's playback shows play here.
     */
    private void updatePlayPauseButtons(boolean isPlaying) {
        boolean playing = isPlaying && isPlayingThisPlaylist();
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
     * Returns false for a null url or for the uri that last failed, so such a stream opens an
     * empty info dialog instead of being fetched again.
     */
    private boolean isNewBadHtml(String url) {
        return !((url == null) || url.equals(lastBadHtml));
    }

    /**
     * First step of the sound-setting chain when the app can't write system settings. OK opens the
     * system write-settings screen with request code 50; onActivityResult then goes on to the
     * storage step if permission was granted. Cancel or back clears the pending values.
     */
    private void requestWriteSettingsThenSet(int type, int index) {
        pendingPermissionType = type;
        pendingTrackIndex = index;
        showConfirmDialog(getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener() {
            @Override
            public final void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_NEGATIVE:
                        pendingPermissionType = -1;
                        pendingTrackIndex = -1;
                        break;
                    case DialogInterface.BUTTON_POSITIVE:
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        intent.setData(Uri.parse("package:com.mivorio.dev540217.app737912"));
                        // Request code 50 is the one onActivityResult checks; the pending type and
                        // index stay set until that result arrives.
                        startActivityForResult(intent, 50);
                        break;
                    default:
                        pendingPermissionType = -1;
                        pendingTrackIndex = -1;
                        break;
                }
            }
        }, new DialogInterface.OnCancelListener() {
            @Override
            public final void onCancel(DialogInterface dialog) {
                pendingPermissionType = -1;
                pendingTrackIndex = -1;
            }
        });
    }

    /**
     * A single Toast is reused and its text replaced, so rapid taps update one toast instead of
     * queuing several; empty or null text shows nothing.
     */
    private void showToast(String text) {
        if ((text != null) && (text.length() > 0)) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(text);
                toast.show();
            }
        }
    }

    /**
     * A color of -1 means the active color comes from the toolbar theme's primary color, keeping
     * the default if the theme attribute doesn't resolve. The inactive color starts equal to the
     * active one and is replaced by the theme's secondary color when the theme resolves.
     */
    private void applyToolbarColor(int color) {
        if (color == -1) {
            int toolbarTheme = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
            if (toolbarTheme != 0) {
                activeColor = ThemeUtils.getPrimaryColor(ThemeUtils.createThemedContext(this, toolbarTheme));
            }
        } else {
            activeColor = color;
        }
        // Indicators receive the inactive color here; updateModeIndicators later retints whichever
        // one is on.
        inactiveColor = activeColor;
        int toolbarTheme = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
        if (toolbarTheme != 0) {
            inactiveColor = ThemeUtils.getSecondaryColor(ThemeUtils.createThemedContext(this, toolbarTheme), activeColor);
        }
        ImageView playIcon = (ImageView) findViewById(R.id.play);
        if (playIcon != null) {
            playIcon.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView pauseIcon = (ImageView) findViewById(R.id.pause);
        if (pauseIcon != null) {
            pauseIcon.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        TextView titleText = (TextView) findViewById(R.id.track_title);
        if (titleText != null) {
            titleText.setTextColor(activeColor);
        }
        TextView currentTimeText = (TextView) findViewById(R.id.time_current);
        if (currentTimeText != null) {
            currentTimeText.setTextColor(activeColor);
        }
        ImageView prevIcon = (ImageView) findViewById(R.id.prev);
        if (prevIcon != null) {
            prevIcon.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView nextIcon = (ImageView) findViewById(R.id.next);
        if (nextIcon != null) {
            nextIcon.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView shuffleIcon = (ImageView) findViewById(R.id.indicator_shuffle);
        if (shuffleIcon != null) {
            shuffleIcon.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView repeatIcon = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeatIcon != null) {
            repeatIcon.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }
        TextView totalTimeText = (TextView) findViewById(R.id.time_total);
        if (totalTimeText != null) {
            totalTimeText.setTextColor(activeColor);
        }
    }

    /**
     * Checks run in this order: external storage mounted, a playlist, a valid index, not a live
     * stream, and phone hardware for ringtones only. Each failure shows its own toast. On success,
     * SetRingtoneService is started with the item, the playlist folder and the RingtoneManager
     * type; its reply comes back as a broadcast to SetRingtoneReceiver.
     */
    private void setAsSound(int index, int type) {
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            if (playlist != null) {
                AudioItem itemToSet;
                if (playlist.isValidIndex(index)) {
                    itemToSet = playlist.getItem(index);
                } else {
                    itemToSet = null;
                }
                if (itemToSet != null) {
                    // Live streams can't be set; getSoundTypeName names the sound in the message
                    // and throws for a type other than the three RingtoneManager constants.
                    if (itemToSet.type.isLiveStream()) {
                        Toast.makeText(this,
                                getString(R.string.unable_to_set_live_stream, getSoundTypeName(type)),
                                Toast.LENGTH_LONG).show();
                    } else if (!hasPhoneHardware() && (type == RingtoneManager.TYPE_RINGTONE)) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    } else {
                        // The playlist folder goes along with the item, so the service can find
                        // files that live under it.
                        Intent intent = new Intent(this, SetRingtoneService.class);
                        intent.putExtra("com.mivorio.dev540217.app737912.SetRingtoneService.AUDIO_ITEM", itemToSet);
                        intent.putExtra("com.mivorio.dev540217.app737912.SetRingtoneService.AUDIO_FOLDER",
                                playlist.folder);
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
            Toast.makeText(this,
                    getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(type)),
                    Toast.LENGTH_LONG).show();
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

    /**
     * Sets the local current index, hands the playlist to the service and starts the play action
     * with TRACK_INDEX. When the service isn't bound yet it is bound with the same intent, and the
     * UI updates in onServiceConnected. The track is read from the adapter, so rows shown are what
     * can be played, and recyclerView must already exist.
     */
    private void playTrackAt(int index) {
        if (playlist != null) {
            playlist.setCurrentIndex(index);
        }
        // A null adapter, or an index the adapter returns no item for, makes this a no-op apart
        // from the local current index.
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem track = (adapter != null) ? adapter.getItem(index) : null;
        if ((track != null) && (audioService != null)) {
            audioService.setPlaylist(playlist);
            audioService.startPosition = 0;
            audioService.setAutoPlay(false);
            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("com.mivorio.dev540217.app737912.extra.TRACK_INDEX", index);
            startService(intent);
            // Cleared so updateProgressUi sets the title again from the service's now-playing
            // text.
            trackTitleView = null;
            // Binding only when no bind is in progress avoids a second connection; once connected,
            // onServiceConnected refreshes the UI itself.
            if (!serviceBound) {
                bindRequested = true;
                bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
            } else {
                updateProgressUi();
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

    /**
     * Only the three RingtoneManager types used by setAsSound are accepted; any other value throws
     * IllegalArgumentException.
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

    /**
     * statusText is updated even when the view can't be found, so the text is still saved in
     * instance state.
     */
    private void setTrackTitle(String title) {
        statusText = title;
        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(title);
        }
    }

    /**
     * Asks the manager to rebuild the playlist from the resource arrays. The builder gets path,
     * stored modes and owner class name but no tracks, and is passed through the manager's static
     * setter, while the intent carries the array ids. The json filename and SAVE_AFTER_EXPANDING
     * go with it, and refresh progress starts; the receiver stops it on PLAYLIST_EXPANDED or an
     * ERROR_EXPANDING status.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.mivorio.dev540217.app737912.Audio258201.PlaylistManager.action.EXPAND", null,
                getApplicationContext(), Audio258201_PlaylistManager.class);
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
        builder.path = "Audio258201/playlist_737912_540217_258201";
        builder.sourceMode = Playlist.PlaylistSourceMode.AUTOMATIC;
        builder.shuffleMode = loadShuffleMode();
        builder.repeatMode = loadRepeatMode();
        builder.ownerClassName = getClass().getName();
        Audio258201_PlaylistManager.setCurrentPlaylist(builder.build());
        intent.putExtra("com.mivorio.dev540217.app737912.PlaylistManager.extra.FILES_RES_ID",
                R.array.Audio258201_track_files);
        intent.putExtra("com.mivorio.dev540217.app737912.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Audio258201_track_titles);
        intent.putExtra("com.mivorio.dev540217.app737912.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Audio258201_track_descriptions);
        intent.putExtra("com.mivorio.dev540217.app737912.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Audio258201_track_types);
        intent.putExtra("com.mivorio.dev540217.app737912.PlaylistManager.extra.FILENAME", "Audio258201_playlist.json");
        intent.putExtra("com.mivorio.dev540217.app737912.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        startRefreshProgress();
    }

    /**
     * Creates the adapter once and afterwards only swaps its playlist, then scrolls to the row
     * saved by savePlaybackState. A pending play starts at row 0 only when the service is stopped,
     * or paused on another list, so a track paused on this list is not restarted.
     */
    private void bindPlaylistAdapter() {
        if (recyclerView != null) {
            if (recyclerView.getAdapter() == null) {
                recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist,
                        R.layout.audio_list_row_audio258201));
            } else {
                PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.setPlaylist(playlist);
                }
            }
            // Defaults to row 0 when no position has been saved.
            SharedPreferences preferences = getPreferences(MODE_PRIVATE);
            if (preferences != null) {
                int listIndex = preferences.getInt("listIndex", 0);
                if (layoutManager != null) {
                    layoutManager.scrollToPosition(listIndex);
                }
            }
            if (pendingPlayback && (playlist != null) && (audioService != null)) {
                boolean playlistMatched = playlist.isSameList(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !playlistMatched)) {
                    playTrackAt(0);
                }
                pendingPlayback = false;
            }
        }
    }

    /**
     * The stored name wins, with OFF as the default when nothing is stored. The fallback to the
     * playlist, then the service, then OFF applies only when the preferences object is null.
     */
    private Playlist.RepeatMode loadRepeatMode() {
        Playlist.RepeatMode mode = null;
        SharedPreferences prefs = getSharedPreferences(PREF_ACTIVITY, Context.MODE_PRIVATE);
        if (prefs != null) {
            mode = Playlist.RepeatMode.valueOf(prefs.getString(PREF_REPEAT, Playlist.RepeatMode.OFF.name()));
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

    /**
     * Same lookup as loadRepeatMode: the stored name first, with SEQUENTIAL as the default, and
     * the playlist or service only when the preferences object is null.
     */
    private Playlist.ShuffleMode loadShuffleMode() {
        Playlist.ShuffleMode result = null;
        SharedPreferences prefs = getSharedPreferences(PREF_ACTIVITY, Context.MODE_PRIVATE);
        if (prefs != null) {
            result = Playlist.ShuffleMode.valueOf(
                    prefs.getString(PREF_SHUFFLE_MODE, Playlist.ShuffleMode.SEQUENTIAL.name()));
        }
        if (result == null) {
            if (playlist != null) {
                result = playlist.shuffleMode;
            } else if (audioService != null) {
                result = audioService.getShuffleMode();
            } else {
                result = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return result;
    }

    /**
     * Saves the first fully visible row, the playlist's player state and its current index in the
     * activity's own preferences. NO_POSITION (for example an empty list) is stored as row 0, and
     * nothing is saved before layoutManager exists.
     */
    private void savePlaybackState() {
        if (layoutManager != null) {
            int firstIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (firstIndex == RecyclerView.NO_POSITION) {
                firstIndex = 0;
            }
            SharedPreferences preferences = getPreferences(MODE_PRIVATE);
            if (preferences != null) {
                SharedPreferences.Editor editor = preferences.edit();
                if (editor != null) {
                    editor.putInt("listIndex", firstIndex);
                    if (playlist != null) {
                        editor.putString("playerState", playlist.playerState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    /**
     * True only when both service and playlist exist and isSameList matches them. Many UI paths
     * use this to ignore a service that is playing another screen's list.
     */
    private boolean isPlayingThisPlaylist() {
        return (audioService != null) && (playlist != null) && playlist.isSameList(audioService.getPlaylist());
    }

    /**
     * Settings.System.canWrite exists from API 23 (M); on older versions writing settings is
     * treated as allowed without asking.
     */
    private boolean canWriteSettings() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return Settings.System.canWrite(this);
        } else {
            return true;
        }
    }

    /**
     * A missing TelephonyManager counts as having a phone; only PHONE_TYPE_NONE blocks ringtones.
     */
    private boolean hasPhoneHardware() {
        TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        return (telephonyManager == null) || (telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
    }

    /**
     * When the menu item doesn't exist yet, the request is only remembered in progressPending.
     */
    private void startRefreshProgress() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
            progressPending = false;
        } else {
            progressPending = true;
        }
    }

    /**
     * Clears progressPending as well, so a later menu creation doesn't restart the indicator.
     */
    private void stopRefreshProgress() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        progressPending = false;
    }

    /**
     * Rebuilds the player controls from the service. The bar is enabled only while the service is
     * on this list; its max, position and times come from the service, and the progress chain
     * starts if playing. A new seek listener is installed on every call. Otherwise the bar is
     * disabled and left as is.
     */
    private void updateProgressUi() {
        // The bar is looked up on every call, because onStop clears the field.
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null) {
            if ((audioService != null) && isPlayingThisPlaylist()) {
                seekBar.setEnabled(true);
                // A service without a track leaves the bar at 0 and the times unchanged.
                if (audioService.hasTrack()) {
                    seekBar.setMax(audioService.getDuration());
                    if (trackTitleView == null) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }
                    int currentPosition = audioService.getCurrentPosition();
                    // -1 from the service means no position yet and is shown as 0:00.
                    if (currentPosition != -1) {
                        seekBar.setProgress(currentPosition);
                        setCurrentTimeText(TimeFormatter.format(currentPosition));
                    } else {
                        seekBar.setProgress(0);
                        setCurrentTimeText("0:00");
                    }
                    // The bar max above uses the raw duration, while the text shows 0:00 for -1.
                    int duration = audioService.getDuration();
                    if (duration != -1) {
                        setTotalTimeText(TimeFormatter.format(duration));
                    } else {
                        setTotalTimeText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000L);
                    }
                } else {
                    seekBar.setProgress(0);
                }
                // Only user drags seek, and only while the service is still on this list; the time
                // text follows the thumb in either case.
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public final void onProgressChanged(SeekBar bar, int progress, boolean fromUser) {
                        if (fromUser && (audioService != null)) {
                            if (isPlayingThisPlaylist()) {
                                audioService.seekTo(progress);
                            }
                            setCurrentTimeText(TimeFormatter.format(progress));
                        }
                    }

                    @Override
                    public final void onStartTrackingTouch(SeekBar bar) {
                    }

                    @Override
                    public final void onStopTrackingTouch(SeekBar bar) {
                    }
                });
                updatePlayPauseButtons(audioService.isPlaying());
            } else {
                // A bar disabled here still keeps its last progress and listener.
                seekBar.setEnabled(false);
            }
        }
    }

    /**
     * The playlist is passed through the manager's static setter before the SAVE intent starts, so
     * the manager reads the current list when it runs.
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.mivorio.dev540217.app737912.Audio258201.PlaylistManager.action.SAVE", null,
                this, Audio258201_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev540217.app737912.PlaylistManager.extra.FILENAME", "Audio258201_playlist.json");
        Audio258201_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    /**
     * Negative indexes, such as a row that is no longer bound, are ignored.
     */
    @Override
    public final void onItemClick(int index) {
        if (index >= 0) {
            playTrackAt(index);
        }
    }

    /**
     * The group id of each entry encodes the action and the item id carries the row index;
     * onContextItemSelected reads both back. Groups 1 to 4 set sounds or share, 6 opens track
     * info, and 11 to 19 are added by addCacheAndPlaybackEntries. An invalid index yields an empty
     * menu.
     */
    @Override
    public final void onCreateTrackContextMenu(ContextMenu menu, int index) {
        if ((playlist != null) && playlist.isValidIndex(index)) {
            AudioItem trackItem = playlist.getItem(index);
            if (trackItem != null) {
                menu.setHeaderTitle(trackItem.title);
                // The info, cache and playback entries appear only when the row has an item; the
                // sound and share entries are added either way.
                menu.add(6, index, 0, R.string.audio_context_menu_track_info);
                addCacheAndPlaybackEntries(menu, trackItem, index);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            // Ringtone is offered only on devices with telephony, matching the check setAsSound
            // makes again.
            if (ringtoneMenuEnabled && hasPhoneHardware()) {
                menu.add(1, index, 0, R.string.audio_context_menu_ringtone);
            }
            if (notificationMenuEnabled) {
                menu.add(2, index, 0, R.string.audio_context_menu_notification_sound);
            }
            if (alarmMenuEnabled) {
                menu.add(3, index, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (shareMenuEnabled) {
                menu.add(4, index, 0, R.string.audio_context_menu_share);
            }
        }
    }

    /**
     * The entries of groups 11 to 19 that apply to the row: download while a downloadable track
     * has no cached file and no download, cancel while it downloads, play, pause, stop and restart
     * by what the player does with the row, restart also for a saved position, delete when cached.
     */
    private void addCacheAndPlaybackEntries(ContextMenu menu, AudioItem item, int index) {
        // audioService is dereferenced only through current, which short-circuits when the service
        // is absent or on another list.
        boolean current = isPlayingThisPlaylist() && playlist.isCurrentIndex(index);
        boolean playing = current && audioService.isPlaying();
        boolean paused = current && audioService.isPaused();
        // CacheItem.empty() keeps the state and progress reads below free of null checks when the
        // cache service is unbound or doesn't track the uri.
        CacheItem cacheItem = cacheService != null && cacheService.contains(item.uri) ? cacheService.getItem(item.uri) : CacheItem.empty();
        boolean cached = isCachedFileAvailable(item.uri);
        // Download is offered only when a downloadable, non-stream track has no cached file and is
        // neither queued nor downloading.
        if (item.isDownloadable() && !item.type.isLiveStream() && !cached
                && cacheItem.state != CacheItem.CacheState.QUEUED && cacheItem.state != CacheItem.CacheState.DOWNLOADING) {
            menu.add(11, index, 0, R.string.audio_context_menu_download_and_play);
            menu.add(12, index, 0, R.string.audio_context_menu_download);
        }
        if (cacheItem.state == CacheItem.CacheState.DOWNLOADING) {
            menu.add(13, index, 0, R.string.audio_context_menu_cancel_download);
        }
        // Exactly one of pause, resume or play is added. Example: the current row while paused
        // gets group 15 (resume); a row that isn't current gets 14 (play).
        if (playing) {
            menu.add(16, index, 0, R.string.audio_context_menu_pause);
        } else {
            menu.add(paused ? 15 : 14, index, 0, paused ? R.string.audio_context_menu_resume : R.string.audio_context_menu_play);
        }
        if (playing || paused) {
            menu.add(17, index, 0, R.string.audio_context_menu_stop);
        }
        // Restart also appears for a row that isn't playing but has a saved cache progress above
        // 0.
        if (playing || paused || cacheItem.progress > 0) {
            menu.add(18, index, 0, R.string.audio_context_menu_restart);
        }
        if (cached) {
            menu.add(19, index, 0, R.string.audio_context_menu_delete_cached);
        }
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio258201_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    /**
     * Parent activity class names come from a string array resource.
     */
    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    /**
     * Delegates to the shared static helper with the "material" key.
     */
    @Override
    protected boolean isParentReachable() {
        return sParentChecker.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    /**
     * Code 50 is the return from the write-settings screen. If writing is now allowed and a
     * request is still pending, the chain goes on to the storage permission step; otherwise the
     * pending values are dropped.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == 50) {
            if (canWriteSettings()) {
                if ((pendingPermissionType != -1) && (pendingTrackIndex != -1)) {
                    requestStoragePermissionThenSet(pendingPermissionType, pendingTrackIndex);
                }
            } else {
                pendingPermissionType = -1;
                pendingTrackIndex = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Handles the control buttons. Play and pause go to the service as start intents. Previous and
     * next drive the service when it plays this list; otherwise they move only the local cursor
     * and redraw the rows. Shuffle toggles the stored mode, and repeat cycles OFF, ONE_TRACK,
     * ALL_TRACKS, then back to OFF.
     */
    @Override
    public void onClick(View view) {
        if (view != null) {
            final int id = view.getId();
            if (id == R.id.play) {
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.startPosition = 0;
                    Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    // The local current index decides which track plays, falling back to 0 without
                    // a playlist.
                    intent.putExtra("com.mivorio.dev540217.app737912.extra.TRACK_INDEX",
                            (playlist != null) ? playlist.getCurrentIndex() : 0);
                    // The same player type value that onStart uses when binding.
                    intent.putExtra("com.mivorio.dev540217.app737912.extra.PLAYER_TYPE", 0);
                    startService(intent);
                }
            } else if (id == R.id.pause) {
                if (audioService != null) {
                    startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                }
            } else if (id == R.id.stop) {
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
            } else if (id == R.id.prev) {
                // Without a service on this list, previous only moves the local current index;
                // nothing plays until play is pressed.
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
            } else if (id == R.id.next) {
                if (isPlayingThisPlaylist()) {
                    startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
                } else if (playlist != null) {
                    playlist.advance(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (id == R.id.indicator_shuffle) {
                // The stored mode, not the playlist field, decides the toggle, so the button stays
                // in step with the menu check marks.
                if (loadShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                } else {
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
            } else if (id == R.id.indicator_repeat) {
                // Example: with ONE_TRACK stored, a tap moves to ALL_TRACKS and shows the
                // repeating_all_songs toast.
                Playlist.RepeatMode mode = loadRepeatMode();
                switch (mode) {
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
            }
        }
    }

    /**
     * Item ids are row indexes from onCreateTrackContextMenu; an id of -1 goes straight to super.
     * A handled group returns true even when its checks fail and nothing happens, while an unknown
     * group returns super's answer.
     */
    @Override
    public boolean onContextItemSelected(MenuItem menuItem) {
        boolean consumed;
        int index = menuItem.getItemId();
        if (index != -1) {
            // Groups 1 to 3 first make sure the app can write system settings, then go on to the
            // storage permission; each is ignored when its menu flag is off.
            switch (menuItem.getGroupId()) {
                case 1:
                    if (ringtoneMenuEnabled) {
                        if (canWriteSettings()) {
                            requestStoragePermissionThenSet(1, index);
                        } else {
                            requestWriteSettingsThenSet(1, index);
                        }
                    }
                    break;
                case 2:
                    if (notificationMenuEnabled) {
                        if (canWriteSettings()) {
                            requestStoragePermissionThenSet(2, index);
                        } else {
                            requestWriteSettingsThenSet(2, index);
                        }
                    }
                    break;
                case 3:
                    if (alarmMenuEnabled) {
                        if (canWriteSettings()) {
                            requestStoragePermissionThenSet(3, index);
                        } else {
                            requestWriteSettingsThenSet(3, index);
                        }
                    }
                    break;
                // Shares the row's formatted label as plain text through the system chooser,
                // falling back to the app name when the label is empty.
                case 4:
                    if (shareMenuEnabled) {
                        Intent intent;
                        if (playlist != null) {
                            AudioItem shareItem = playlist.getItem(index);
                            if (shareItem != null) {
                                String statusMessage = formatTrackLabel(shareItem);
                                if (statusMessage.length() == 0) {
                                    statusMessage = getString(R.string.listening_to,
                                            AppInfo.getAppName(this, appNameResId));
                                }
                                intent = new Intent(Intent.ACTION_SEND);
                                intent.setType("text/plain");
                                intent.putExtra(Intent.EXTRA_TEXT, statusMessage);
                            } else {
                                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                                intent = null;
                            }
                        } else {
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                            intent = null;
                        }
                        if (intent != null) {
                            startActivity(intent);
                        }
                    }
                    break;
                case 6:
                    // Show full info for track
                    if (playlist != null) {
                        AudioItem trackItem = playlist.getItem(index);
                        if (trackItem != null) {
                            // The fetch itself starts in onPrepareDialog(3), which reads
                            // gettingTrackItem, so it must be set before showDialog.
                            gettingTrackItem = trackItem;
                            showDialog(3);
                        }
                    }
                    break;
                // Both download groups go through the bound cache service when it is there;
                // otherwise they start AudioCacheService with a DOWNLOAD intent. Group 11 passes
                // true as the last argument and AUTOPLAY true, group 12 passes false for both.
                case 11:
                    // Cache and play
                    if (playlist != null) {
                        AudioItem cachePlayItem = playlist.getItem(index);
                        if ((cachePlayItem != null) && cachePlayItem.isDownloadable()
                                && !cachePlayItem.type.isLiveStream()) {
                            if (cacheService != null) {
                                cacheService.startDownload(cachePlayItem.uri, false, true);
                            } else {
                                Intent cacheIntent = new Intent("com.mivorio.dev540217.app737912.AudioCache.action.DOWNLOAD",
                                        null, getApplicationContext(), AudioCacheService.class);
                                cacheIntent.putExtra("com.mivorio.dev540217.app737912.extra.FROM_URI", cachePlayItem.uri);
                                cacheIntent.putExtra("com.mivorio.dev540217.app737912.extra.AUTOPLAY", true);
                                startService(cacheIntent);
                            }
                        }
                    }
                    break;
                case 12:
                    if (playlist != null) {
                        AudioItem downloadItem = playlist.getItem(index);
                        if ((downloadItem != null) && downloadItem.isDownloadable() && !downloadItem.type.isLiveStream()) {
                            if (cacheService != null) {
                                cacheService.startDownload(downloadItem.uri, false, false);
                            } else {
                                Intent cacheIntent = new Intent("com.mivorio.dev540217.app737912.AudioCache.action.DOWNLOAD",
                                        null, getApplicationContext(), AudioCacheService.class);
                                cacheIntent.putExtra("com.mivorio.dev540217.app737912.extra.FROM_URI", downloadItem.uri);
                                cacheIntent.putExtra("com.mivorio.dev540217.app737912.extra.AUTOPLAY", false);
                                startService(cacheIntent);
                            }
                        }
                    }
                    break;
                // Cancel works only through a bound cache service; without one, nothing is sent.
                case 13:
                    if ((playlist != null) && (cacheService != null)) {
                        AudioItem audioItem = playlist.getItem(index);
                        if (audioItem != null) {
                            cacheService.cancelDownload(audioItem.uri);
                        }
                    }
                    break;
                // Play and resume both go through playTrackAt, so resuming sends the play action
                // with the row index.
                case 14:
                    playTrackAt(index);
                    break;
                case 15:
                    playTrackAt(index);
                    break;
                // Pause and stop act only on the current row of the list the service plays, with
                // startPosition 0 and autoplay off.
                case 16:
                    if ((audioService != null) && (playlist != null)
                            && playlist.isSameList(audioService.getPlaylist()) && playlist.isCurrentIndex(index)) {
                        audioService.startPosition = 0;
                        audioService.setAutoPlay(false);
                        startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                    }
                    break;
                case 17:
                    if ((audioService != null) && (playlist != null)
                            && playlist.isSameList(audioService.getPlaylist()) && playlist.isCurrentIndex(index)) {
                        audioService.startPosition = 0;
                        audioService.setAutoPlay(false);
                        startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                    }
                    break;
                case 18:
                    if ((audioService != null) && (playlist != null)) {
                        boolean refreshing;
                        // For the current track, playback restarts at 0 and the saved position is
                        // reset. For any other row, only the saved position is reset.
                        if (playlist.isSameList(audioService.getPlaylist()) && playlist.isCurrentIndex(index)) {
                            audioService.startPosition = 0;
                            audioService.setAutoPlay(false);
                            audioService.seekTo(0);
                            if (cacheService != null) {
                                cacheService.setProgress(playlist.getUri(index), 0);
                            }
                            refreshing = true;
                        } else if (cacheService != null) {
                            cacheService.setProgress(playlist.getUri(index), 0);
                            refreshing = true;
                        } else {
                            refreshing = false;
                        }
                        // The rows are redrawn so the restart and resume entries, and any progress
                        // shown, reflect the reset position.
                        if (refreshing) {
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                    break;
                case 19:
                    // Delete from cache
                    if (playlist != null) {
                        AudioItem deleteItem = playlist.getItem(index);
                        if (deleteItem != null) {
                            if (cacheService != null) {
                                cacheService.deleteFile(deleteItem.uri);
                            } else {
                                Intent deleteIntent = new Intent("com.mivorio.dev540217.app737912.AudioCache.action.DELETE",
                                        null, getApplicationContext(), AudioCacheService.class);
                                deleteIntent.putExtra("com.mivorio.dev540217.app737912.extra.FROM_URI", deleteItem.uri);
                                startService(deleteIntent);
                            }
                        }
                    }
                    break;
                // Unknown groups return super's answer directly, skipping the consumed assignment
                // below.
                default:
                    return super.onContextItemSelected(menuItem);
            }
            consumed = true;
        } else {
            consumed = super.onContextItemSelected(menuItem);
        }
        return consumed;
    }

    /**
     * Sets up the controls, the list and any saved dialog state, then gets a playlist one of three
     * ways: by asking the manager to load it (expandable), by building it from resource arrays, or
     * by waiting for a load the manager already has running. Services are bound later, in onStart.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setToolbarTitle(R.string.Audio258201_activity_title);
        // The music controls are inflated into the stub; View.NO_ID keeps the inflated layout's
        // own id, so R.id.music_controls still finds it in onToolbarSwatchReady.
        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.music_controls);
            stub.setInflatedId(View.NO_ID);
            if (stub.inflate() == null) {
                stub.setVisibility(View.GONE);
            }
        }
        // Only play and pause are kept in fields; the other buttons are wired once and then looked
        // up again where needed.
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
        // recyclerView is assumed to be in the layout; later code such as playTrackAt dereferences
        // it without a check.
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);
        boolean doRefresh;
        // The bundle keys match those written in onSaveInstanceState exactly, including the
        // "LastBad7Html" spelling; renaming one side loses that value on recreation.
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            gettingTrackItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            // A pending fetch or an open info dialog forces a fresh playlist load (max age 0)
            // below.
            doRefresh = (gettingTrackItem != null) || showingTrackInfo;
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null) {
                setTrackTitle(statusText);
            }
            progressPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            refreshNeeded = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        } else {
            doRefresh = false;
        }
        // A pending play from an earlier instance is never carried over.
        pendingPlayback = false;
        // When the manager isn't loading already, this instance decides how the playlist is made.
        // Expandable lists are loaded with a one-day cache limit, or 0 when dialog state was
        // restored; other lists are built here from the resource arrays and shown at once.
        if (!Audio258201_PlaylistManager.isLoading(this)) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio258201_track_types,
                    R.array.Audio258201_track_files);
            if (playlistExpandable) {
                refreshNeeded = true;
                loadPlaylist((!showingTrackInfo && !doRefresh) ? 24 * 60 * 60 * 1000L : 0L);
            } else {
                // A non-expandable list takes its tracks straight from the resource arrays and
                // never goes through the manager, so its broadcasts don't apply.
                Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
                builder.path = "Audio258201/playlist_737912_540217_258201";
                builder = builder.addTracks(this, R.array.Audio258201_track_files,
                        R.array.Audio258201_track_titles, R.array.Audio258201_track_descriptions,
                        R.array.Audio258201_track_types);
                builder.sourceMode = Playlist.PlaylistSourceMode.AUTOMATIC;
                builder.shuffleMode = loadShuffleMode();
                builder.repeatMode = loadRepeatMode();
                builder.ownerClassName = getClass().getName();
                playlist = builder.build();
                bindPlaylistAdapter();
            }
        } else {
            // A load is already running, so this instance waits for the manager's broadcast; the
            // expandable flags are computed only on a fresh start, since a restored bundle already
            // holds them.
            if (savedInstanceState == null) {
                refreshNeeded = playlistExpandable = Playlist.isExpandable(this, R.array.Audio258201_track_types,
                        R.array.Audio258201_track_files);
            }
            // An expand in progress restarts the refresh indicator, or defers it until the menu
            // exists.
            if (Audio258201_PlaylistManager.isExpanding(this)) {
                startRefreshProgress();
            }
        }
        // Volume keys on this screen adjust the music stream.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        AdManager.loadAds(this, (LinearLayout) findViewById(R.id.contentAdLayout));
        Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            lastRotation = display.getRotation();
        }
        // -1 takes the colors from the toolbar theme; onToolbarSwatchReady may replace them later.
        applyToolbarColor(-1);
    }

    /**
     * Dialog 2 is the track info dialog and dialog 3 the progress dialog shown while info is
     * fetched. Android builds each once and reuses it until removeDialog, so contents are filled
     * in onPrepareDialog, and callers remove a dialog when it must start fresh.
     */
    @Override
    protected Dialog onCreateDialog(int dialogId) {
        Dialog dialog;
        switch (dialogId) {
            case 2:
                // The view is kept in a field so onPrepareDialog and onSaveInstanceState can reach
                // its children.
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                dialog = new android.support.v7.app.AlertDialog.Builder(this)
                        .setTitle(R.string.audio_context_menu_track_info)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public final void onClick(DialogInterface dialogInterface, int which) {
                                // Both closing paths clear the flag, so a recreated activity
                                // doesn't reopen the dialog.
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public final void onCancel(DialogInterface dialogInterface) {
                                showingTrackInfo = false;
                            }
                        })
                        .create();
                break;
            case 3:
                ProgressDialog progress = new ProgressDialog(this);
                dialog = progress;
                progress.setMessage(getString(R.string.getting_track_info));
                progress.setIndeterminate(true);
                progress.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialogInterface) {
                        // Cancelling stops the fetch and removes the dialog, so the next info
                        // request builds a new progress dialog and starts a new fetch.
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            gettingTrackItem = null;
                            removeDialog(3);
                        }
                    }
                });
                break;
            default:
                dialog = super.onCreateDialog(dialogId);
                break;
        }
        return dialog;
    }

    /**
     * The share item is forced into the action bar when sharing is enabled, and removed otherwise.
     * The refresh item is kept only when refreshNeeded; a deferred progress request starts now
     * that the item exists.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);
        if (shareActionEnabled) {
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
        if (refreshNeeded) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (progressPending) {
                startRefreshProgress();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        // Calls MivorioActivity's three-argument overload rather than Activity's own
        // onCreateOptionsMenu.
        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    /**
     * Cancels a running fetch so its callback doesn't open dialogs on a destroyed activity, and
     * drops the service reference.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        gettingTrackItem = null;
        audioService = null;
    }

    /**
     * Share builds its text from the service's now-playing text when a track is loaded, appending
     * the uri for URL items. Without a loaded track it uses the local current item's label, and it
     * falls back to the app name. Shuffle items return false, so super also handles them; repeat
     * items need a playlist to count as consumed.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem menuItem) {
        boolean consumed;
        switch (menuItem.getItemId()) {
            case R.id.share: {
                String statusMessage = "";
                // The service's now-playing text is used even when the service is on another list.
                if ((audioService != null) && audioService.hasTrack()) {
                    String title = audioService.getNowPlayingText();
                    // The no_track placeholder is not shared as a title.
                    if ((title != null) && (title.length() > 0) && !title.equals(getString(R.string.no_track))) {
                        statusMessage = getString(R.string.listening_to, title);
                    }
                    AudioItem trackItem = audioService.getCurrentItem();
                    if ((trackItem != null) && trackItem.isUrl()) {
                        if (statusMessage.length() > 0) {
                            statusMessage += " ";
                        }
                        statusMessage += trackItem.uri;
                    }
                } else if ((playlist != null) && (playlist.getCurrentIndex() != -1)) {
                    // Used only when the service has no track and the local list has a current
                    // row.
                    statusMessage = formatTrackLabel(playlist.getCurrentItem());
                }
                if (statusMessage.length() == 0) {
                    statusMessage = getString(R.string.listening_to, AppInfo.getAppName(this, appNameResId));
                }
                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, statusMessage);
                startActivity(intent);
                consumed = true;
                break;
            }
            case R.id.stop:
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
                consumed = true;
                break;
            case R.id.refresh:
                savePlaybackState();
                expandPlaylist();
                consumed = true;
                break;
            // These return false after acting, so the super call at the end still runs for them.
            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                consumed = false;
                break;
            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                consumed = false;
                break;
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    consumed = true;
                } else {
                    consumed = false;
                }
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    consumed = true;
                } else {
                    consumed = false;
                }
                break;
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    consumed = true;
                } else {
                    consumed = false;
                }
                break;
            // This item only shows the no_current_track toast, whatever the playlist state.
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                consumed = true;
                break;
            default:
                consumed = false;
                break;
        }
        return consumed || super.onOptionsItemSelected(menuItem);
    }

    /**
     * Saves the scroll row and player state on every pause, so bindPlaylistAdapter can restore
     * them even if the process is killed.
     */
    @Override
    protected void onPause() {
        super.onPause();
        savePlaybackState();
        retainingInstance = false;
    }

    /**
     * For dialog 2 it shows each section only when its field has text and restores the scroll
     * offset. For dialog 3 it starts the fetch: streams through CacheInfoTask, assets and files by
     * reading their tags. The results go through showTrackInfo or tagListener, which remove dialog
     * 3 and show dialog 2.
     */
    @Override
    protected void onPrepareDialog(int dialogId, Dialog dialog) {
        super.onPrepareDialog(dialogId, dialog);
        // The view is filled only while showingTrackInfo is true; a stale prepare after the dialog
        // was closed leaves the old contents.
        if (dialogId == 2) {
            if (showingTrackInfo && (trackInfoView != null)) {
                TextView titleView = (TextView) trackInfoView.findViewById(R.id.title_text);
                if (titleView != null) {
                    // An empty title shows the track_has_no_title text instead of a blank line.
                    if ((trackInfoTitle != null) && (trackInfoTitle.length() > 0)) {
                        titleView.setText(trackInfoTitle);
                    } else {
                        titleView.setText(getString(R.string.track_has_no_title));
                    }
                }
                View heading = trackInfoView.findViewById(R.id.artist_heading);
                View line = trackInfoView.findViewById(R.id.artist_line);
                TextView contentView = (TextView) trackInfoView.findViewById(R.id.artist_text);
                // Each of the five sections follows the same rule: the heading, divider and text
                // are VISIBLE when the field has text, and GONE when it is null or empty.
                if ((trackInfoArtist != null) && (trackInfoArtist.length() > 0)) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (contentView != null) {
                        contentView.setText(trackInfoArtist);
                        contentView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (contentView != null) {
                        contentView.setVisibility(View.GONE);
                    }
                }
                heading = trackInfoView.findViewById(R.id.album_heading);
                line = trackInfoView.findViewById(R.id.album_line);
                contentView = (TextView) trackInfoView.findViewById(R.id.album_text);
                if ((trackInfoAlbum != null) && (trackInfoAlbum.length() > 0)) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (contentView != null) {
                        contentView.setText(trackInfoAlbum);
                        contentView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (contentView != null) {
                        contentView.setVisibility(View.GONE);
                    }
                }
                heading = trackInfoView.findViewById(R.id.year_heading);
                line = trackInfoView.findViewById(R.id.year_line);
                contentView = (TextView) trackInfoView.findViewById(R.id.year_text);
                if ((trackInfoYear != null) && (trackInfoYear.length() > 0)) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (contentView != null) {
                        contentView.setText(trackInfoYear);
                        contentView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (contentView != null) {
                        contentView.setVisibility(View.GONE);
                    }
                }
                heading = trackInfoView.findViewById(R.id.shoutcast_heading);
                line = trackInfoView.findViewById(R.id.shoutcast_line);
                contentView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                if ((trackInfoShoutcast != null) && (trackInfoShoutcast.length() > 0)) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (contentView != null) {
                        contentView.setText(trackInfoShoutcast);
                        contentView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (contentView != null) {
                        contentView.setVisibility(View.GONE);
                    }
                }
                heading = trackInfoView.findViewById(R.id.description_heading);
                line = trackInfoView.findViewById(R.id.description_line);
                contentView = (TextView) trackInfoView.findViewById(R.id.description_text);
                if ((trackInfoDescription != null) && (trackInfoDescription.length() > 0)) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (contentView != null) {
                        contentView.setText(trackInfoDescription);
                        contentView.setVisibility(View.VISIBLE);
                        // The scroll is posted so it runs after layout, when the ScrollView knows
                        // its content height; it is restored only when a description is shown.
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
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (contentView != null) {
                        contentView.setVisibility(View.GONE);
                    }
                }
            }
        } else if (dialogId == 3) {
            // A local copy so the callbacks below keep the item even after gettingTrackItem is
            // cleared.
            final AudioItem item = gettingTrackItem;
            if (item != null) {
                // Live streams are queried over the network for stream statistics; other items are
                // read for their tag fields.
                if (item.type.isLiveStream()) {
                    // A uri that failed last time skips the fetch and goes straight to an empty
                    // info dialog.
                    if (isNewBadHtml(item.uri)) {
                        gettingTrackItem = item;
                        CacheInfoTask.FetchListener fetchListener = new CacheInfoTask.FetchListener() {
                            @Override
                            public void onResult(TrackInfo2 info) {
                                showTrackInfo(item, info);
                            }

                            @Override
                            public void onError(String url, int code) {
                                // Only codes -1 and -3 record the url as bad; other errors leave
                                // it free to retry, and no dialog is shown from here.
                                if (code == -1 || code == -3) lastBadHtml = url;
                            }
                        };
                        // The task is stored so the progress dialog's cancel handler and onDestroy
                        // can stop it.
                        CacheInfoTask fetchTask = new CacheInfoTask(fetchListener);
                        trackInfoTask = fetchTask;
                        fetchTask.execute(new String[]{item.uri});
                    } else {
                        showTrackInfo(item, TrackInfo2.empty());
                    }
                } else {
                    gettingTrackItem = item;
                    // Runs when tags are read. The title falls back to the item's title when the
                    // tag has none, the stream section is cleared, and the description comes from
                    // the item; the dialog swap is posted to the main thread.
                    InfoCallback tagListener = new InfoCallback() {
                        @Override
                        public void onInfoLoaded(TrackInfo info) {
                            final String title = info.title, artist = info.artist, album = info.album, year = info.year;
                            trackInfoTask = null;
                            gettingTrackItem = null;
                            if (handler != null) {
                                handler.post(new Runnable() {
                                    @Override
                                    public final void run() {
                                        removeDialog(3);
                                        trackInfoTitle = ((title != null) && (title.length() > 0)) ? title : item.title;
                                        trackInfoArtist = artist;
                                        trackInfoAlbum = album;
                                        trackInfoYear = year;
                                        trackInfoShoutcast = "";
                                        trackInfoDescription = item.description;
                                        trackInfoScrollY = 0;
                                        showingTrackInfo = true;
                                        showDialog(2);
                                    }
                                });
                            }
                        }
                    };
                    // Assets are opened through the asset manager under the playlist folder.
                    // Example: folder "sounds" and uri "a.mp3" give "sounds/a.mp3"; a null or
                    // empty folder uses the uri alone.
                    if (item.isAsset()) {
                        AssetTrackInfoTask assetTask = new AssetTrackInfoTask(tagListener);
                        trackInfoTask = assetTask;
                        try {
                            String filename = item.uri;
                            String soundFolder = playlist.folder;
                            String path = ((soundFolder != null) && !"".equals(soundFolder))
                                    ? soundFolder + "/" + filename : filename;
                            assetTask.execute(new AssetFileDescriptor[]{getAssets().openFd(path)});
                        } catch (IOException e) {
                            // A failed open still ends in an info dialog, built from the item
                            // alone, so the progress dialog doesn't stay open.
                            e.printStackTrace();
                            trackInfoTask = null;
                            gettingTrackItem = null;
                            if (handler != null) {
                                handler.post(new Runnable() {
                                    @Override
                                    public final void run() {
                                        showTrackInfo(item, TrackInfo2.empty());
                                    }
                                });
                            }
                        }
                    } else {
                        // Non-asset items are passed to the file task by uri.
                        FileTrackInfoTask fileTask = new FileTrackInfoTask(tagListener);
                        trackInfoTask = fileTask;
                        fileTask.execute(new String[]{item.uri});
                    }
                }
            } else if (handler != null) {
                // With no pending item, for instance after the fetch result arrived before a
                // prepare, the progress dialog is simply removed.
                handler.post(new Runnable() {
                    @Override
                    public final void run() {
                        removeDialog(3);
                    }
                });
            }
        }
    }

    /**
     * Checks the submenu items that match the stored modes each time the menu opens, so the check
     * marks follow changes made with the indicator buttons.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem menuItem = menu.findItem(R.id.shuffle_mode);
        if (menuItem != null) {
            SubMenu subMenu = menuItem.getSubMenu();
            if (subMenu != null) {
                // Any mode other than SEQUENTIAL checks the shuffle-on item.
                MenuItem shuffleItem = subMenu.findItem((loadShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL)
                        ? R.id.shuffle_mode_off
                        : R.id.shuffle_mode_on);
                if (shuffleItem != null) {
                    shuffleItem.setChecked(true);
                }
            }
        }
        MenuItem repeatMenuItem = menu.findItem(R.id.repeat_mode);
        if (repeatMenuItem != null) {
            SubMenu subMenu = repeatMenuItem.getSubMenu();
            if (subMenu != null) {
                // An unknown mode falls to the repeat-off item.
                Playlist.RepeatMode repeatMode = loadRepeatMode();
                int repeatId;
                switch (repeatMode) {
                    case ALL_TRACKS:
                        repeatId = R.id.repeat_mode_all;
                        break;
                    case ONE_TRACK:
                        repeatId = R.id.repeat_mode_single;
                        break;
                    case OFF:
                    default:
                        repeatId = R.id.repeat_mode_off;
                        break;
                }
                MenuItem repeatItem = subMenu.findItem(repeatId);
                if (repeatItem != null) {
                    repeatItem.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Codes 1 to 3 come from requestStoragePermissionThenSet and set the matching sound for
     * pendingTrackIndex when the first result is granted; a denial sets nothing.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case 1:
                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    // Permission to access the file was granted, set the ringtone.
                    setAsSound(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case 2:
                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    // Permission to access the file was granted, set the notification sound.
                    setAsSound(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case 3:
                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    // Permission to access the file was granted, set the alarm sound.
                    setAsSound(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        // Pending values are cleared after every result, granted or not, including codes passed to
        // super.
        pendingPermissionType = -1;
        pendingTrackIndex = -1;
    }

    /**
     * Only expandable playlists are reloaded on restart, based on the status the manager saved:
     * EXPANDED expands again, and SAVED loads with a one-day cache limit.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        if (playlistExpandable) {
            AdManager.onRestart();
            PlaylistStatus status = Audio258201_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                loadPlaylist(24 * 60 * 60 * 1000L);
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    /**
     * Records that a retained instance was requested; onPause resets the flag.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Saves the fetch and dialog state read back in onCreate. The scroll offset is taken from the
     * live view only while the dialog is showing; otherwise the key is left out and onCreate's
     * default of 0 applies.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Omitted when no fetch is pending, so onCreate reads null back.
        if (gettingTrackItem != null) {
            outState.putParcelable("GettingTrackInfo", gettingTrackItem);
        }
        outState.putString("LastBad7Html", lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if (showingTrackInfo && (trackInfoView != null)) {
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
        outState.putBoolean("StartProgressWhenActionReady", progressPending);
        outState.putBoolean("NeedRefreshAction", refreshNeeded);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    /**
     * Binds the audio service once per start, binds the cache service, and registers the three
     * receivers if absent. The bindings connect asynchronously, so on a first start audioService
     * is still null at updateProgressUi and the bar stays disabled until onServiceConnected
     * updates it.
     */
    @Override
    protected void onStart() {
        super.onStart();
        // Refreshed on each start, so a preference changed on another screen applies when the user
        // returns.
        streamMode = PodcastPreferences.getPlayerType(this);
        // bindRequested stops a second bind when playTrackAt already requested one.
        if (!serviceBound && !bindRequested) {
            bindRequested = true;
            Intent intent = new Intent("com.mivorio.dev540217.app737912.audio.action.START", null,
                    this, AudioService.class);
            intent.putExtra("com.mivorio.dev540217.app737912.extra.PLAYER_TYPE", 0);
            bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
        }
        // bindService returns false when the service can't be bound, leaving cacheBound false so
        // the next start tries again.
        if (!cacheBound) {
            cacheBound = bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
        }
        // All three receivers are registered here and unregistered in onStop, so broadcasts arrive
        // only while the activity is started.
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
            IntentFilter filter = new IntentFilter(
                    "com.mivorio.dev540217.app737912.Audio258201.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.mivorio.dev540217.app737912.Audio258201.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.mivorio.dev540217.app737912.Audio258201.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.mivorio.dev540217.app737912.Audio258201.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.mivorio.dev540217.app737912.Audio258201.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                registerReceiver(playlistReceiver, filter);
            }
        }
        // Disables or refreshes the bar from whatever service reference exists right now.
        updateProgressUi();
    }

    /**
     * Saves an expandable playlist unless the manager is already saving, cancels the cache sync,
     * unbinds both services, unregisters the receivers and drops cached views. Each resource is
     * released only if held, matching what onStart acquired.
     */
    @Override
    protected void onStop() {
        super.onStop();
        // Skipping the save while one is running avoids starting a second save of the same file.
        if (playlistExpandable && !Audio258201_PlaylistManager.isSaving(this)) {
            savePlaylist();
        }
        // The task checks isCancelled between rows, so it stops early instead of writing states
        // after the activity has left.
        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }
        // A bind still waiting for its connection must be undone as well, since bindService was
        // already called with this connection.
        if (serviceBound || bindRequested) {
            unbindService(audioConnection);
            serviceBound = false;
            bindRequested = false;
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
        // These views are looked up again after a restart.
        trackTitleView = null;
        seekBar = null;
        stopRefreshProgress();
    }

    /**
     * The swatch colors the music controls background and the text color tints the controls; a
     * swatch of -1 leaves the background alone, and a text color of -1 makes applyToolbarColor use
     * the theme.
     */
    @Override
    protected void onToolbarSwatchReady(int swatchRgb, int textColor) {
        if (swatchRgb != -1) {
            swatchColor = swatchRgb;
            LinearLayout playerControls = (LinearLayout) findViewById(R.id.music_controls);
            if (playerControls != null) {
                playerControls.setBackgroundColor(swatchColor);
            }
        }
        applyToolbarColor(textColor);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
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

    /**
     * Receives the manager's replies. LOADED and EXPANDED install the manager's playlist with the
     * stored modes, sync it into the service and refresh the UI; LOADED also saves it and resumes
     * the paused-time blink. NOT_LOADED starts an expand, and an ERROR status of ERROR_EXPANDING
     * stops the refresh indicator.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev540217.app737912.Audio258201.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Checked before the field is replaced, against the old playlist: true when the
                // service has no list or has the same list as this screen.
                boolean hadEquivalentPlaylist = (audioService != null)
                        && ((audioService.getPlaylist() == null) || audioService.getPlaylist().isSameList(playlist));
                Playlist.RepeatMode repeatMode = loadRepeatMode();
                Playlist.ShuffleMode shuffleMode = loadShuffleMode();
                // The manager hands the list over through its static holder, not through the
                // intent.
                Playlist newPlaylist = Audio258201_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    // syncPlaylist moves the service's current track into the new list before the
                    // adapter binds to it.
                    syncPlaylist(playlist);
                    bindPlaylistAdapter();
                    updateModeIndicators();
                    savePlaylist();
                    // Only a service that held no list or an equivalent list is moved onto the new
                    // object, so another screen's playback is left alone.
                    if (hadEquivalentPlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }
                    // Runs after the service has the new list, so isPlayingThisPlaylist can match.
                    updateProgressUi();
                    if ((audioService != null) && isPlayingThisPlaylist()
                            && (audioService.getState() == AudioService.PlayerState.Paused)) {
                        blinkCurrentTime();
                    }
                }
            } else if ("com.mivorio.dev540217.app737912.Audio258201.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED"
                    .equals(action)) {
                // A failed load falls back to rebuilding the list from resources.
                expandPlaylist();
            } else if ("com.mivorio.dev540217.app737912.Audio258201.PlaylistManager.broadcast.PLAYLIST_EXPANDED"
                    .equals(action)) {
                // Same steps as LOADED, without the save and the blink.
                boolean hadEquivalentPlaylist = (audioService != null)
                        && ((audioService.getPlaylist() == null) || audioService.getPlaylist().isSameList(playlist));
                Playlist.RepeatMode repeatMode = loadRepeatMode();
                Playlist.ShuffleMode shuffleMode = loadShuffleMode();
                Playlist newPlaylist = Audio258201_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncPlaylist(playlist);
                    bindPlaylistAdapter();
                    updateModeIndicators();
                    if (hadEquivalentPlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }
                }
                // Expanding has ended, so the indicator stops even when no playlist came back.
                stopRefreshProgress();
            } else if (!"com.mivorio.dev540217.app737912.Audio258201.PlaylistManager.broadcast.PLAYLIST_SAVED"
                    .equals(action)
                    && "com.mivorio.dev540217.app737912.Audio258201.PlaylistManager.broadcast.ERROR".equals(action)) {
                // Only the ERROR action gets here. The STATUS extra must be a PlaylistStatus name,
                // since valueOf throws otherwise; a missing extra is ignored.
                String statusName = intent.getStringExtra("com.mivorio.dev540217.app737912.PlaylistManager.extra.STATUS");
                if (statusName != null) {
                    PlaylistStatus status = PlaylistStatus.valueOf(statusName);
                    switch (status) {
                        case ERROR_EXPANDING:
                            stopRefreshProgress();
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
     * Turns the player's broadcasts into UI updates, but only while the service plays this
     * activity's list; broadcasts about another list are ignored.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (isPlayingThisPlaylist()) {
                if ("com.mivorio.dev540217.app737912.broadcast.STATE_CHANGED".equals(action)) {
                    String stateString = intent.getStringExtra("com.mivorio.dev540217.app737912.extra.STATE");
                    // The STATE extra must hold an AudioService.PlayerState constant name; valueOf
                    // throws for anything else.
                    switch (AudioService.PlayerState.valueOf(stateString)) {
                        // Preparing shows the new title and the pause button and resets the time,
                        // so the old track's position doesn't linger.
                        case Preparing:
                            if (audioService != null) {
                                setTrackTitle(audioService.getNowPlayingText());
                            }
                            updatePlayPauseButtons(true);
                            stopBlink();
                            if (seekBar != null) {
                                seekBar.setProgress(0);
                            }
                            setCurrentTimeText("0:00");
                            break;
                        // Stopped resets the bar and clears the title, unless the title already
                        // shows no_track.
                        case Stopped:
                            resetSeekBar();
                            updatePlayPauseButtons(false);
                            stopBlink();
                            if ((statusText != null) && !statusText.equals(getString(R.string.no_track))) {
                                setTrackTitle("");
                            }
                            break;
                        // Playing goes through updateProgressUi, which sets the bar max and starts
                        // the one-second progress chain.
                        case Playing:
                            updateProgressUi();
                            updatePlayPauseButtons(true);
                            stopBlink();
                            break;
                        // Paused keeps the position and blinks the time.
                        case Paused:
                            updatePlayPauseButtons(false);
                            blinkCurrentTime();
                            break;
                        default:
                            break;
                    }
                    // Every state change redraws the rows so per-row play and pause marks follow
                    // the player.
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else if ("com.mivorio.dev540217.app737912.broadcast.POSITION_CHANGED".equals(action)) {
                    if (seekBar != null) {
                        int position = intent.getIntExtra("com.mivorio.dev540217.app737912.extra.SEEK_POSITION", 0);
                        seekBar.setProgress(position);
                        setCurrentTimeText(TimeFormatter.format(position));
                    }
                } else if ("com.mivorio.dev540217.app737912.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                    // An empty or missing text shows no_track. A text that arrives while the
                    // player is stopped is blanked, unless the title already shows no_track.
                    String trackText = intent.getStringExtra("com.mivorio.dev540217.app737912.extra.NOW_PLAYING_TEXT");
                    if ((trackText != null) && (trackText.length() != 0)) {
                        if ((audioService != null) && (audioService.getState() == AudioService.PlayerState.Stopped)
                                && (statusText != null) && !statusText.equals(getString(R.string.no_track))) {
                            trackText = "";
                        }
                    } else {
                        trackText = getString(R.string.no_track);
                    }
                    setTrackTitle(trackText);
                } else if (!"com.mivorio.dev540217.app737912.broadcast.TRACK_CHANGED".equals(action)
                        && "com.mivorio.dev540217.app737912.broadcast.ERROR".equals(action)) {
                    // Only the ERROR action gets here; a non-null message replaces the title.
                    String errorMessage = intent.getStringExtra("com.mivorio.dev540217.app737912.extra.ERROR_MESSAGE");
                    if (errorMessage != null) {
                        setTrackTitle(errorMessage);
                    }
                }
            }
        }
    }

    // Brings the cache states of the playlist items in line with the player and the files on disk.
    final class CacheSyncTask extends AsyncTask {
        /**
         * Set by the cache connection before execute; doInBackground reads the activity's playlist
         * and services from the background thread through it.
         */
        Audio258201 activity;

        /**
         * Walks the rows and corrects their cache records. A cached flag is cleared when the file
         * check fails; queued downloads are restarted when auto download is on; a stale PLAYING or
         * STREAMING mark on a row that isn't current is set to STOPPED; the current row gets
         * STREAMING, PLAYING or PAUSED from the service. The result tells whether anything was
         * written.
         */
        @Override
        protected final Object doInBackground(Object[] params) {
            boolean resetNeeded;
            // Nothing is checked until both the playlist and the cache service are present.
            if ((activity.playlist != null) && (activity.cacheService != null)) {
                // With caching disabled, the file check below counts as failed, so every cached
                // flag is cleared.
                boolean checkExists = CachePolicy.isCachingEnabled();
                boolean retryQueued = CachePolicy.isAutoDownloadEnabled();
                if (activity.audioService != null) {
                    boolean sameList = activity.playlist.isSameList(activity.audioService.getPlaylist());
                    AudioItem serviceItem = sameList ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    int itemCount = activity.playlist.size();
                    resetNeeded = false;
                    // The cancel check in the loop lets onStop end a long walk between rows.
                    for (int i = 0; (i < itemCount) && !isCancelled(); i++) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String uri = item.uri;
                            boolean itemMatch = item.isSameAs(serviceItem);
                            if (activity.cacheService.contains(uri)) {
                                CacheItem cacheItem = activity.cacheService.getItem(uri);
                                // Example: a row marked cached whose file is gone, with caching
                                // enabled, has its cached flag set to false and triggers a redraw.
                                if (cacheItem.cached && !(checkExists && activity.isCachedFileAvailable(uri))) {
                                    activity.cacheService.setCached(uri, false);
                                    resetNeeded = true;
                                }
                                CacheItem.CacheState cacheState = cacheItem.state;
                                // A queued download is restarted only for downloadable, non-stream
                                // items, and only when auto download is on.
                                if (retryQueued && (cacheState == CacheItem.CacheState.QUEUED)) {
                                    if (item.isDownloadable() && !item.type.isLiveStream()) {
                                        activity.cacheService.startDownload(item.uri, false, false);
                                    }
                                } else if (((cacheState == CacheItem.CacheState.PLAYING)
                                        || (cacheState == CacheItem.CacheState.STREAMING))
                                        && (!sameList || !itemMatch)) {
                                    // When the service plays another list, sameList is false, so
                                    // any PLAYING or STREAMING mark left in this list is reset.
                                    activity.cacheService.setStatus(uri, CacheItem.CacheState.STOPPED);
                                    resetNeeded = true;
                                }
                            }
                            // When the service is on another list, serviceItem is
                            // AudioItem.empty(), and the sameList check keeps every row from being
                            // marked current.
                            if (sameList && itemMatch) {
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        activity.cacheService.setStatus(uri, CacheItem.CacheState.STREAMING);
                                        resetNeeded = true;
                                    } else {
                                        activity.cacheService.setStatus(uri, CacheItem.CacheState.PLAYING);
                                        resetNeeded = true;
                                    }
                                } else if (activity.audioService.isPaused()) {
                                    activity.cacheService.setStatus(uri, CacheItem.CacheState.PAUSED);
                                    resetNeeded = true;
                                }
                            }
                        }
                    }
                } else {
                    // Without a bound player only the cached flags are checked; play states are
                    // left as they are.
                    int itemCount = activity.playlist.size();
                    resetNeeded = false;
                    for (int i = 0; (i < itemCount) && !isCancelled(); i++) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String uri = item.uri;
                            if (activity.cacheService.contains(uri) && activity.cacheService.getItem(uri).cached
                                    && !(checkExists && activity.isCachedFileAvailable(uri))) {
                                activity.cacheService.setCached(uri, false);
                                resetNeeded = true;
                            }
                        }
                    }
                }
            } else {
                resetNeeded = false;
            }
            // Boxed as a Boolean because the raw AsyncTask hands results to onPostExecute as
            // Object.
            return new Boolean(resetNeeded);
        }

        @Override
        protected final void onCancelled() {
        }

        /**
         * Runs on the main thread and redraws the rows only when the walk changed something and
         * wasn't cancelled.
         */
        @Override
        protected final void onPostExecute(Object result) {
            Boolean resetNeeded = (Boolean) result;
            if (!isCancelled() && resetNeeded && (activity.recyclerView != null)) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }
}
