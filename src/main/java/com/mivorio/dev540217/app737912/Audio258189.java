/*
 * Shows one playlist of audio tracks and controls its playback through a bound AudioService, while
 * a bound AudioCacheService keeps download and cache state. The list is either built straight from
 * resource arrays or, when Playlist.isExpandable says so, loaded, expanded and saved by
 * Audio258189_PlaylistManager, whose answers come back as broadcasts to PlaylistManagerReceiver.
 * onStart binds both services and registers three receivers; onStop saves the list, cancels the
 * cache scan, unbinds and unregisters. Player broadcasts reach AudioServiceReceiver, which updates
 * the seek bar, title, play and pause buttons and the paused-time blink, but only while the
 * service holds this screen's list. Row context menus lead to setting system sounds through a
 * chain of permission steps, sharing, a track-info dialog filled by background tasks, and cache
 * actions, while shuffle and repeat modes live in a shared preferences file.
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
 * Acts as click listener for the six control buttons wired in onCreate, and as the adapter's
 * row-click and row-context-menu listener, so one instance receives taps from both the controls
 * bar and the list.
 */
public class Audio258189 extends MivorioActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {
    /**
     * The reconciliation scan started when the cache service connects; onStop cancels it and drops
     * the reference.
     */
    private CacheStatusTask cacheStatusTask;
    /**
     * Passed to AppInfo.getAppName when share text would otherwise be empty; nothing here changes
     * it from -1.
     */
    int appNameResId;
    private int toolbarColor;
    /**
     * The system-sound request kind (1 ringtone, 2 notification, 3 alarm) and the playlist index
     * that wait on a permission answer. Both are -1 when nothing waits; onActivityResult resumes
     * only when both differ from -1, and every refusal, cancel or permission result resets them.
     */
    private int pendingPermission;
    private int pendingItemIndex;
    /**
     * Set from the binder when the player connects and cleared only in onDestroy; most methods
     * test it for null because it is missing until the first connection.
     */
    private AudioService audioService;
    private PlayerType streamMode;
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    private Toast toast;
    /**
     * Both start at a fixed value and are overwritten by applyThemeColors once a swatch colour or
     * toolbar theme is found. The shuffle and repeat indicators use textColor for an active mode
     * and accentColor for an inactive one.
     */
    private int textColor;
    private int accentColor;
    /**
     * The last text given to setTrackTitle, kept even when the view is missing, saved as
     * StatusText, and compared with the no_track string to decide whether a stop or a new
     * now-playing text blanks the title.
     */
    private String statusText;
    private Playlist playlist;
    /**
     * serviceBinding is raised before bindService so onStart does not bind twice while a
     * connection is still pending; onStop unbinds when either flag is set and lowers both.
     */
    private boolean serviceBound;
    private boolean serviceBinding;
    private AudioCacheService audioCacheService;
    /**
     * Holds bindService's return from onStart and is raised again on connection; onStop unbinds
     * only while it is true.
     */
    private boolean cacheBound;
    /**
     * These flags gate both the context-menu entries and their handlers; the three sound flags
     * start false and the two share flags true, and nothing here changes them.
     */
    private boolean ringtoneEnabled;
    private boolean notificationEnabled;
    private boolean alarmEnabled;
    private boolean shareEnabled;
    private boolean shareMenuEnabled;
    /**
     * Which visibility the next blink tick applies; flipped on every tick.
     */
    private boolean blinkVisible;
    /**
     * Created with the activity, so its posts run on the thread that constructed it; used to move
     * dialog changes out of callbacks onto that thread.
     */
    private final Handler uiHandler = new Handler();
    private int displayRotation;
    /**
     * Views are looked up lazily and cached. onStop drops seekBar and trackTitleView so they are
     * found again on the next start, and playTrackAt drops trackTitleView so the next
     * updateSeekBar rewrites the title.
     */
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView trackTitleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    /**
     * Whether the list comes through the playlist manager. It decides loading in onCreate, saving
     * in onStop and reloading in onRestart, and survives recreation through the saved state.
     */
    private boolean playlistExpandable;
    /**
     * When true, the next service connection starts track 0, or refreshList does so if the player
     * is stopped or paused on another list; either path lowers it.
     */
    private boolean playlistRefreshPending;
    /**
     * Raised when the activity is retained across a configuration change and lowered in onPause.
     */
    private boolean configChanging;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * refreshMenuItem exists only after onCreateOptionsMenu keeps the refresh entry;
     * refreshAnimating remembers a requested animation until then, and refreshNeeded decides
     * whether the entry is kept at all.
     */
    private MenuItem refreshMenuItem;
    private boolean refreshAnimating;
    private boolean refreshNeeded;
    /**
     * True while the info dialog is meant to be open: set by showTrackInfo, cleared by the
     * dialog's OK and cancel, and saved so that onPrepareDialog still fills the dialog after
     * recreation.
     */
    boolean showingTrackInfo;
    /**
     * Runs when the player binds: it takes the service, refreshes the seek bar, starts the blink
     * for a paused player, then reconciles the two playlists before the mode indicators are
     * redrawn.
     */
    private ServiceConnection playerConnection = new ServiceConnection() {
        public final void onServiceConnected(ComponentName componentname, IBinder ibinder) {
            audioService = (AudioService) ((ServiceBinder) ibinder).serviceRef.get();
            serviceBound = true;
            updateSeekBar();
            if (audioService.getState() == AudioService.PlayerState.Paused) {
                startBlinking();
            }
            // A service list that isSameList as this one replaces the activity's object, so both
            // share one instance; an empty or missing service list receives this one; a different
            // non-empty list is left alone and the activity keeps its own.
            if (playlist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();
                if (servicePlaylist != null && servicePlaylist.size() != 0) {
                    if (playlist.isSameList(servicePlaylist)) {
                        playlist = servicePlaylist;
                        // Each hand-over of a playlist to the service resets startPosition to 0, and
                        // most also turn auto-play off. This keeps the service from starting a
                        // track on its own because of the new list.
                        audioService.startPosition = 0;
                        audioService.setAutoPlay(false);
                        // The adapter is pointed at the shared instance so the rows draw from the
                        // same object as the player.
                        PlaylistAdapter playlistadapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (playlistadapter != null)
                            playlistadapter.setPlaylist(servicePlaylist);
                    }
                } else {
                    audioService.setPlaylist(playlist);
                    audioService.startPosition = 0;
                    audioService.setAutoPlay(false);
                }
                // A pending first play starts here, once the service is available, since
                // playTrackAt sends nothing without a service.
                if (playlistRefreshPending) {
                    playTrackAt(0);
                    playlistRefreshPending = false;
                }
            }
            updateModeIndicators();
        }

        public final void onServiceDisconnected(ComponentName componentname) {
            serviceBound = false;
        }
    };
    private ServiceConnection cacheConnection = new ServiceConnection() {
        public final void onServiceConnected(ComponentName componentname, IBinder ibinder) {
            audioCacheService = (AudioCacheService) ((ServiceBinder) ibinder).serviceRef.get();
            cacheBound = true;
            // Switches the cache service to this screen's own cache file, saving the one it had.
            audioCacheService.queueSave("Audio258189_cache.dat");
            // A new scan starts on every connection; activity is assigned before execute because
            // doInBackground reads the activity's fields through it.
            cacheStatusTask = new CacheStatusTask();
            cacheStatusTask.activity = Audio258189.this;
            cacheStatusTask.execute();
        }

        public final void onServiceDisconnected(ComponentName componentname) {
            cacheBound = false;
        }
    };
    // Blinks the current time while playback is paused.
    private BlinkController progressBlinker = new BlinkController(new Runnable() {
        // Toggles the current-time label on each tick of the BlinkController. INVISIBLE is
        // used rather than GONE so the label keeps its space and the row does not shift while
        // blinking.
        public final void run() {
            if (currentTimeView != null) {
                if (blinkVisible)
                    currentTimeView.setVisibility(View.VISIBLE);
                else
                    currentTimeView.setVisibility(View.INVISIBLE);
                blinkVisible = !blinkVisible;
            }
        }
    });
    /**
     * Refreshes the bar and current time from the service once a second. Each run schedules the
     * next only while the service reports playing, so pausing or stopping ends the chain and a
     * later updateSeekBar starts a new one.
     */
    private Runnable progressUpdater = new Runnable() {
        public final void run() {
            if (audioService != null && seekBar != null) {
                int currentPosition = audioService.getCurrentPosition();
                // getCurrentPosition() returns -1 when there is no position. The bar then receives
                // -1, which SeekBar clamps to 0, and the label reads 0:00.
                if (currentPosition != -1) {
                    seekBar.setProgress(currentPosition);
                    setCurrentTime(TimeFormatter.format(currentPosition));
                } else {
                    seekBar.setProgress(currentPosition);
                    setCurrentTime("0:00");
                }
                if (audioService.isPlaying())
                    seekBar.postDelayed(progressUpdater, 1000L);
            }
        }
    };
    /**
     * The item whose info is being fetched; non-null means a fetch is pending. It is saved as
     * GettingTrackInfo so a recreated activity knows one was under way.
     */
    AudioItem trackInfoItem;
    /**
     * The running info fetch, cancelled when the progress dialog is cancelled and in onDestroy.
     */
    TrackInfoTask trackInfoTask;
    /**
     * URL of the last stream whose info fetch reported an error; volatile, so a write made on one
     * thread is seen on the others. isNewBadHtml uses it to skip fetching that URL again.
     */
    volatile String lastBadHtml;
    /**
     * Scroll offset of the info dialog, saved with the instance state and applied when the
     * description is shown.
     */
    int trackInfoScrollY;
    /**
     * Texts shown in dialog 2, filled by fillTrackInfo or the tag listener and saved in the
     * instance state so the dialog can be refilled after recreation.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * The inflated content of dialog 2, kept so onPrepareDialog and onSaveInstanceState can reach
     * its views.
     */
    private View trackInfoView;
    /**
     * Static, so one helper serves every instance; isParentReachable asks it.
     */
    private static MivorioActivity.ParentNavigationHelper navigationHelper = new MivorioActivity.ParentNavigationHelper();

    public Audio258189() {
        // pendingPermission and pendingItemIndex start at -1, the value the permission steps treat
        // as nothing pending.
        appNameResId = -1;
        pendingPermission = -1;
        pendingItemIndex = -1;
        streamMode = PlayerType.STREAM;
        toast = null;
        // Fixed start values, overwritten by applyThemeColors when it finds a swatch colour or a
        // toolbar theme.
        textColor = -536870913;
        accentColor = -536870913;
        serviceBound = false;
        serviceBinding = false;
        ringtoneEnabled = false;
        notificationEnabled = false;
        alarmEnabled = false;
        shareEnabled = true;
        shareMenuEnabled = true;
        blinkVisible = false;
        displayRotation = -1;
    }

    /**
     * Builds share text for one item, wrapped in the listening_to string. Example: title "Song",
     * album "Live", no artist and year "1999" give "Song (Live, 1999)". If the item isUrl(), a
     * space and the URL follow. With no title the URL alone is used. A null item, or one with
     * neither title nor URL, puts an empty string into the template.
     */
    private String describeItem(AudioItem audioitem) {
        String text;
        if (audioitem != null) {
            text = audioitem.title;
            if (text != null && text.length() > 0) {
                String album = audioitem.album;
                String artist = audioitem.artist;
                String year = audioitem.year;
                boolean hasAlbum;
                boolean hasArtist;
                boolean hasYear;
                if (album != null && album.length() > 0)
                    hasAlbum = true;
                else
                    hasAlbum = false;
                if (artist != null && artist.length() > 0)
                    hasArtist = true;
                else
                    hasArtist = false;
                if (year != null && year.length() > 0)
                    hasYear = true;
                else
                    hasYear = false;
                // Parts join in the order album, artist, year, and the first present part has no
                // leading comma. Example: no album, artist "Band" and year "2001" give "Song
                // (Band, 2001)".
                if (hasAlbum || hasArtist || hasYear) {
                    String withDetails = text + " (";
                    if (hasAlbum) {
                        withDetails = withDetails + album;
                        if (hasArtist)
                            withDetails = withDetails + ", " + artist;
                        if (hasYear)
                            withDetails = withDetails + ", " + year;
                    } else if (hasArtist) {
                        withDetails = withDetails + artist;
                        if (hasYear)
                            withDetails = withDetails + ", " + year;
                    } else if (hasYear)
                        withDetails = withDetails + year;
                    text = withDetails + ")";
                }
                if (audioitem.isUrl()) {
                    if (text.length() > 0)
                        text = text + " ";
                    text = text + audioitem.uri;
                }
            } else {
                String url = audioitem.uri;
                if (url != null && url.length() > 0)
                    text = audioitem.uri;
                else
                    text = "";
            }
        } else {
            text = "";
        }
        return getString(R.string.listening_to, text);
    }

    /**
     * Second step of setting a track as a system sound, after WRITE_SETTINGS is settled.
     * requestCode is the request kind (1 ringtone, 2 notification, 3 alarm) and doubles as the
     * permission request code; index is the playlist index. Both are stored first because the
     * answer arrives later, in a dialog callback or in onRequestPermissionsResult.
     */
    private void ensureStoragePermission(int requestCode, int index) {
        this.pendingPermission = requestCode;
        this.pendingItemIndex = index;
        // A result other than PERMISSION_GRANTED leads to a runtime request.
        if (android.support.v4.content.ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            // When the system says a rationale is due, a confirm dialog comes first: OK issues the
            // request with pendingPermission as its code, while Cancel, back or an outside touch
            // clear the pending pair.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showConfirmDialog(getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                ActivityCompat.requestPermissions(Audio258189.this,
                                        new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE }, pendingPermission);
                                break;
                            default:
                                pendingPermission = -1;
                                pendingItemIndex = -1;
                                break;
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        pendingPermission = -1;
                        pendingItemIndex = -1;
                    }
                });
            } else {
                // Without a rationale the request goes out at once, and onRequestPermissionsResult
                // receives the answer under the same code.
                ActivityCompat.requestPermissions(this, new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE }, requestCode);
            }
        } else {
            // Already granted, so the kind maps to a RingtoneManager type at once. Kind 3 becomes
            // TYPE_ALARM, whose value is 4, so kind and type differ there; an unknown kind does
            // nothing.
            switch (requestCode) {
                default:
                    break;
                case 1:
                    setAsSound(index, RingtoneManager.TYPE_RINGTONE);
                    break;
                case 2:
                    setAsSound(index, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case 3:
                    setAsSound(index, RingtoneManager.TYPE_ALARM);
                    break;
            }
            // The action finished here, so nothing remains pending.
            pendingPermission = -1;
            pendingItemIndex = -1;
        }
    }

    /**
     * Asks the manager to load the saved playlist file. maxAgeMillis is the maximum age in
     * milliseconds; callers pass 86400000 (24 hours) or 0.
     */
    private void loadPlaylist(long maxAgeMillis) {
        // The manager runs as a started service; PlaylistManagerReceiver handles its
        // PLAYLIST_LOADED and PLAYLIST_NOT_LOADED broadcasts, the second of which leads to
        // expandPlaylist.
        Intent localIntent = new Intent("com.mivorio.dev540217.app737912.Audio258189.PlaylistManager.action.LOAD", null, this, Audio258189_PlaylistManager.class);
        // The same file name is passed when saving and expanding, so load, save and expand all
        // work on one file.
        localIntent.putExtra("com.mivorio.dev540217.app737912.PlaylistManager.extra.FILENAME", "Audio258189_playlist.json");
        localIntent.putExtra("com.mivorio.dev540217.app737912.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        startService(localIntent);
    }

    /**
     * Fills the fields shown by dialog 2. An info object that is TrackInfo2.empty(), compared by
     * reference, is handled like null: the item's title and no server block. A stream's page has
     * no tags, so artist, album and year are cleared here; a local track's tags go through
     * Audio258189InfoListener.
     */
    private void fillTrackInfo(AudioItem item, TrackInfo2 info) {
        if (info != null && info != TrackInfo2.empty()) {
            // The platform line separator splits the station title from the song. Example: item
            // title "Radio" and song "Tune" give "Radio", two separators, then "Tune"; an empty
            // song title leaves just "Radio".
            String property = System.getProperty("line.separator");
            if (info.getSongTitle().length() > 0) {
                trackInfoTitle = item.title + property + property + info.getSongTitle();
            } else {
                trackInfoTitle = item.title;
            }
            // A non-zero status reads as online; the listener, peak, maximum and bitrate lines
            // follow, each on its own line, with no trailing separator.
            trackInfoShoutcast = new StringBuilder()
                    .append(info.status != 0
                            ? getString(R.string.metadata_status_online)
                            : getString(R.string.metadata_status_offline))
                    .append(property)
                    .append(getString(R.string.metadata_current_listeners,
                            info.currentListeners, info.uniqueListeners)).append(property)
                    .append(getString(R.string.metadata_peak_listeners,
                            info.peakListeners)).append(property)
                    .append(getString(R.string.metadata_max_listeners,
                            info.maxListeners)).append(property)
                    .append(getString(R.string.metadata_bitrate,
                            info.bitrate)).toString();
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
     * Clears the pending task and item at once, then posts the dialog steps through uiHandler so
     * they run on the activity's thread whatever thread calls this. Those steps remove the
     * progress dialog, fill the fields, reset the scroll, mark the dialog as showing and open it.
     */
    void showTrackInfo(final AudioItem item, final TrackInfo2 info) {
        trackInfoTask = null;
        trackInfoItem = null;
        if (uiHandler != null) {
            uiHandler.post(new Runnable() {
                @Override
                public final void run() {
                    removeDialog(3);
                    fillTrackInfo(item, info);
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(2);
                }
            });
        }
    }

    // The steps the track-info helpers (Audio258189InfoListener, Audio258189ShowInfoTask) take
    // around filling the fields.
    /** The fetch has ended: no task or item is pending any more. */
    void clearTrackInfoFields() {
        trackInfoTask = null;
        trackInfoItem = null;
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
     * SEQUENTIAL and any other mode reset the icon and tint it with accentColor; SHUFFLE only
     * changes the tint to textColor and keeps the icon already shown.
     */
    private void updateShuffleIndicator(Playlist.ShuffleMode shuffleMode) {
        ImageButton button = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (button != null) {
            switch (shuffleMode) {
                case SEQUENTIAL:
                    button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    button.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                    break;
                case SHUFFLE:
                    button.setColorFilter(textColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    button.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * Applies the mode to both the activity's list and the service's list, then updates the
     * button, persists the mode and toasts message. A null or empty message shows no
     * toast.
     */
    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String message) {
        if (this.playlist != null) {
            this.playlist.shuffleMode = shuffleMode;
            // Switching to SHUFFLE reorders the activity's list; switching back to SEQUENTIAL only
            // changes the mode field here.
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE)
                this.playlist.shuffle();
        }
        Playlist servicePlaylist = null;
        if (this.audioService != null)
            servicePlaylist = this.audioService.getPlaylist();
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = shuffleMode;
            // With an activity list present, the service's list is shuffled only when hasSameOrder
            // reports a different order, so a shared object already shuffled above is not shuffled
            // a second time.
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE && (this.playlist == null || !servicePlaylist.hasSameOrder(this.playlist)))
                servicePlaylist.shuffle();
        }
        updateShuffleIndicator(shuffleMode);
        // The mode goes to the shared preferences file that getShuffleMode reads first, so the
        // choice survives restarts; commit writes synchronously before the toast.
        SharedPreferences localSharedPreferences = getSharedPreferences("com.mivorio.dev540217.app737912.AudioActivity", Context.MODE_PRIVATE);
        if (localSharedPreferences != null) {
            SharedPreferences.Editor localEditor = localSharedPreferences.edit();
            if (localEditor != null) {
                localEditor.putString("PLAYLIST_MODE", shuffleMode.name());
                localEditor.commit();
            }
        }
        if (message != null && message.length() > 0)
            showToast(message);
    }

    /**
     * OFF and unknown modes use the plain repeat icon in accentColor; ONE_TRACK switches to the
     * repeat-one icon and ALL_TRACKS to the plain icon, both ending in textColor.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode repeatMode) {
        ImageView view = (ImageView) findViewById(R.id.indicator_repeat);
        if (view != null) {
            switch (repeatMode) {
                case OFF:
                    view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    view.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ONE_TRACK:
                    view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    view.setColorFilter(textColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ALL_TRACKS:
                    view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    view.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                    view.setColorFilter(textColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    view.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * The service is told before the list field; then the button, the REPEAT_MODE preference and
     * the toast follow. A null message, as from the options menu, skips the toast.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String message) {
        if (this.audioService != null)
            this.audioService.setRepeatMode(repeatMode);
        if (this.playlist != null)
            this.playlist.repeatMode = repeatMode;
        updateRepeatIndicator(repeatMode);
        SharedPreferences localSharedPreferences = getSharedPreferences("com.mivorio.dev540217.app737912.AudioActivity", Context.MODE_PRIVATE);
        if (localSharedPreferences != null) {
            SharedPreferences.Editor localEditor = localSharedPreferences.edit();
            if (localEditor != null) {
                localEditor.putString("REPEAT_MODE", repeatMode.name());
                localEditor.commit();
            }
        }
        if (message != null && message.length() > 0)
            showToast(message);
    }

    /**
     * One listener handles both buttons, so callers tell OK from Cancel by the which argument;
     * back and an outside touch reach only cancelListener.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener clickListener, DialogInterface.OnCancelListener cancelListener) {
        new android.support.v7.app.AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, clickListener).setNegativeButton(android.R.string.cancel, clickListener).setOnCancelListener(cancelListener).create().show();
    }

    /**
     * Shows exactly one of play and pause. Pause appears only when isPlaying is true and the
     * service holds this screen's playlist, so playback started elsewhere leaves the play button
     * here.
     */
    private void updatePlayPauseButtons(boolean isPlaying) {
        boolean playing = isPlaying && isPlayingCurrentPlaylist();
        if (this.playButton == null)
            this.playButton = ((ImageButton) findViewById(R.id.play));
        if (this.playButton != null) {
            if (playing)
                this.playButton.setVisibility(View.GONE);
            else
                this.playButton.setVisibility(View.VISIBLE);
        }
        if (this.pauseButton == null)
            this.pauseButton = ((ImageButton) findViewById(R.id.pause));
        if (this.pauseButton != null) {
            if (playing)
                this.pauseButton.setVisibility(View.VISIBLE);
            else
                this.pauseButton.setVisibility(View.GONE);
        }
    }

    /**
     * True only when the cache service is bound, the URL is non-empty and the file the service
     * maps it to exists. CacheStatusTask calls this from its background thread.
     */
    boolean isCachedFileOnDisk(String url) {
        return audioCacheService != null && url != null && url.length() > 0
                && new File(audioCacheService.getPath(url)).exists();
    }

    /**
     * False for a null URL and for the URL whose last fetch failed, so dialog 3 shows empty info
     * for that stream instead of fetching again.
     */
    private boolean isNewBadHtml(String url) {
        return (url != null) && (!url.equals(this.lastBadHtml));
    }

    /**
     * Used when system settings are not writable. OK opens the system write-settings screen for
     * this package under request code 50, and onActivityResult continues the chain with the stored
     * kind and index; Cancel, back or an outside touch clear them.
     */
    private void requestSettingsPermission(int requestCode, int index) {
        this.pendingPermission = requestCode;
        this.pendingItemIndex = index;
        showConfirmDialog(getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener() {
            @Override
            public final void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE:
                        Intent localIntent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        localIntent.setData(Uri.parse("package:com.mivorio.dev540217.app737912"));
                        startActivityForResult(localIntent, 50);
                        break;
                    default:
                        pendingPermission = -1;
                        pendingItemIndex = -1;
                        break;
                }
            }
        }, new DialogInterface.OnCancelListener() {
            @Override
            public final void onCancel(DialogInterface dialog) {
                pendingPermission = -1;
                pendingItemIndex = -1;
            }
        });
    }

    // Brings the activity's playlist in line with the one held by the service and hands it over.
    private void mergeWithServicePlaylist(Playlist newPlaylist) {
        if (audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.sync();
                // A service list that matches this screen's current list leaves the new list's own
                // index. Otherwise the new list must be the same list as the service's, or nothing
                // is handed over and the service keeps its list.
                if (!servicePlaylist.matches(playlist)) {
                    if (!servicePlaylist.isSameList(newPlaylist)) {
                        return;
                    }
                    // The service's index is used only when its item is the item the service is
                    // playing; otherwise the playing item is looked up in the new list, first as
                    // an item and then by URI, giving -1 when nothing is playing or found.
                    int index = servicePlaylist.getCurrentIndex();
                    if (index == -1 || !AudioItem.areSame(servicePlaylist.getItem(index), audioService.getCurrentItem())) {
                        AudioItem item = audioService.getCurrentItem();
                        if (item != null) {
                            index = newPlaylist.indexOf(item);
                            if (index == -1)
                                index = newPlaylist.indexOfUri(item.uri);
                        } else {
                            index = -1;
                        }
                    }
                    // An index of -1 or out of range leaves the new list's current index as it
                    // was.
                    if (newPlaylist.isValidIndex(index))
                        newPlaylist.setCurrentIndex(index);
                }
                // The player state is copied so the new list carries the service's playing, paused
                // or stopped state.
                newPlaylist.playerState = audioService.getState();
            }
            // Reached when the service had no list, a matching one or the same list; the new list
            // replaces it with the start position reset.
            audioService.setPlaylist(newPlaylist);
            audioService.startPosition = 0;
        }
    }

    /**
     * A single Toast is reused, so a quick series of messages replaces the text instead of
     * queueing toasts one after another. Null or empty text shows nothing.
     */
    private void showToast(String text) {
        if ((text != null) && (text.length() > 0)) {
            if (this.toast == null)
                this.toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            if (this.toast != null) {
                this.toast.setText(text);
                this.toast.show();
            }
        }
    }

    /**
     * color is the text colour from the toolbar swatch, or -1 to take it from the toolbar
     * theme. accentColor starts as textColor and is then replaced by the theme's secondary colour,
     * a lookup that is given textColor, so textColor has to be settled first.
     */
    private void applyThemeColors(int color) {
        if (color == -1) {
            // A toolbar theme id of 0 leaves textColor unchanged.
            int themeResId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
            if (themeResId != 0)
                this.textColor = ThemeUtils.getPrimaryColor(ThemeUtils.createThemedContext(this, themeResId));
        } else {
            this.textColor = color;
        }
        this.accentColor = this.textColor;
        int themeResId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
        if (themeResId != 0)
            this.accentColor = ThemeUtils.getSecondaryColor(ThemeUtils.createThemedContext(this, themeResId), this.textColor);
        // The playback controls, the title and both time labels take textColor; the two mode
        // indicators take accentColor until updateShuffleIndicator or updateRepeatIndicator tint
        // them again.
        ImageView playView = (ImageView) findViewById(R.id.play);
        if (playView != null)
            playView.setColorFilter(this.textColor, PorterDuff.Mode.SRC_IN);
        ImageView pauseView = (ImageView) findViewById(R.id.pause);
        if (pauseView != null)
            pauseView.setColorFilter(this.textColor, PorterDuff.Mode.SRC_IN);
        TextView titleView = (TextView) findViewById(R.id.track_title);
        if (titleView != null)
            titleView.setTextColor(this.textColor);
        TextView currentView = (TextView) findViewById(R.id.time_current);
        if (currentView != null)
            currentView.setTextColor(this.textColor);
        ImageView prevView = (ImageView) findViewById(R.id.prev);
        if (prevView != null)
            prevView.setColorFilter(this.textColor, PorterDuff.Mode.SRC_IN);
        ImageView nextView = (ImageView) findViewById(R.id.next);
        if (nextView != null)
            nextView.setColorFilter(this.textColor, PorterDuff.Mode.SRC_IN);
        ImageView shuffleView = (ImageView) findViewById(R.id.indicator_shuffle);
        if (shuffleView != null)
            shuffleView.setColorFilter(this.accentColor, PorterDuff.Mode.SRC_IN);
        ImageView repeatView = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeatView != null)
            repeatView.setColorFilter(this.accentColor, PorterDuff.Mode.SRC_IN);
        TextView totalView = (TextView) findViewById(R.id.time_total);
        if (totalView != null)
            totalView.setTextColor(this.textColor);
    }

    /**
     * index is a playlist index and type a sound type (1 ringtone, 2 notification, 4
     * alarm). Any other type makes getSoundTypeName throw IllegalArgumentException on the paths
     * that name the type. The checks run in order: external storage mounted, playlist present,
     * item found, not a live stream, and for ringtones a cellular phone. SetRingtoneService does
     * the actual work.
     */
    private void setAsSound(int index, int type) {
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            if (this.playlist != null) {
                AudioItem localAudioItem = null;
                if (this.playlist.isValidIndex(index))
                    localAudioItem = this.playlist.getItem(index);
                // A null item, including one from an invalid index, ends with the
                // could-not-get-item toast.
                if (localAudioItem != null)
                    if (localAudioItem.type.isLiveStream()) {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream,
                                getSoundTypeName(type)), Toast.LENGTH_LONG).show();
                    } else if ((!hasCellularPhone()) && (type == RingtoneManager.TYPE_RINGTONE)) {
                        // Ringtones are refused on devices that report no phone type; notification
                        // and alarm sounds skip this check.
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    } else {
                        // SetRingtoneService receives the item, the list's folder and the type;
                        // its RINGTONE_SET or ERROR broadcast reaches SetRingtoneReceiver.
                        Intent localIntent = new Intent(this, SetRingtoneService.class);
                        localIntent.putExtra("com.mivorio.dev540217.app737912.SetRingtoneService.AUDIO_ITEM", localAudioItem);
                        localIntent.putExtra("com.mivorio.dev540217.app737912.SetRingtoneService.AUDIO_FOLDER", this.playlist.folder);
                        localIntent.putExtra("com.mivorio.dev540217.app737912.SetRingtoneService.RINGTONE_TYPE", type);
                        startService(localIntent);
                    }
                else
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage,
                    getSoundTypeName(type)), Toast.LENGTH_LONG).show();
    }

    private void setTotalTime(String time) {
        if (this.totalTimeView == null)
            this.totalTimeView = ((TextView) findViewById(R.id.time_total));
        if (this.totalTimeView != null)
            this.totalTimeView.setText(time);
    }

    /**
     * Plays the track at index through the service. The activity's list index is set first,
     * even when no service is bound. Nothing is sent when the adapter has no item at that position
     * or the service is null.
     */
    private void playTrackAt(int index) {
        if (this.playlist != null)
            this.playlist.setCurrentIndex(index);
        // The item is checked through the adapter, so an index with no adapter row sends nothing
        // even though the list's index has already moved.
        PlaylistAdapter localPlaylistAdapter = (PlaylistAdapter) this.recyclerView.getAdapter();
        AudioItem localAudioItem = null;
        if (localPlaylistAdapter != null)
            localAudioItem = localPlaylistAdapter.getItem(index);
        if ((localAudioItem != null) && (this.audioService != null)) {
            // The play action carries TRACK_INDEX, and startService keeps the service started
            // apart from the binding.
            this.audioService.setPlaylist(this.playlist);
            this.audioService.startPosition = 0;
            this.audioService.setAutoPlay(false);
            Intent localIntent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
            localIntent.putExtra("com.mivorio.dev540217.app737912.extra.TRACK_INDEX", index);
            startService(localIntent);
            // Dropping the cached title view makes the next updateSeekBar rewrite the title from
            // the service's now-playing text.
            this.trackTitleView = null;
            // When not yet bound, the same intent binds the service and the connection callback
            // refreshes the screen; when bound, the seek bar is refreshed now.
            if (!this.serviceBound) {
                this.serviceBinding = true;
                bindService(localIntent, this.playerConnection, Context.BIND_AUTO_CREATE);
            } else {
                updateSeekBar();
            }
        }
    }

    private void setCurrentTime(String time) {
        if (this.currentTimeView == null)
            this.currentTimeView = ((TextView) findViewById(R.id.time_current));
        if (this.currentTimeView != null)
            this.currentTimeView.setText(time);
    }

    /**
     * Maps RingtoneManager.TYPE_RINGTONE, TYPE_NOTIFICATION and TYPE_ALARM to their labels; any
     * other value throws IllegalArgumentException naming it.
     */
    private String getSoundTypeName(int type) {
        switch (type) {
            case RingtoneManager.TYPE_RINGTONE:
                return getString(R.string.ringtone);
            case RingtoneManager.TYPE_NOTIFICATION:
                return getString(R.string.notification_sound);
            case RingtoneManager.TYPE_ALARM:
                return getString(R.string.alarm_sound);
            default:
                throw new IllegalArgumentException("Invalid type: " + type);
        }
    }

    /**
     * statusText is set before the view lookup, so the text is saved and restored even when the
     * view is missing.
     */
    private void setTrackTitle(String title) {
        this.statusText = title;
        if (this.trackTitleView == null)
            this.trackTitleView = ((TextView) findViewById(R.id.track_title));
        if (this.trackTitleView != null)
            this.trackTitleView.setText(title);
    }

    /**
     * Asks the manager to rebuild the list from the resource arrays. A list built without tracks,
     * carrying path, source mode, current modes and owner class, is stored as the manager's
     * current playlist before the intent starts, and the manager saves the result to the shared
     * file. PLAYLIST_EXPANDED, or an ERROR with ERROR_EXPANDING, stops the refresh animation
     * started here.
     */
    private void expandPlaylist() {
        Intent localIntent = new Intent("com.mivorio.dev540217.app737912.Audio258189.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio258189_PlaylistManager.class);
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
        builder.path = "Audio258189/playlist_737912_540217_258189";
        builder.sourceMode = Playlist.PlaylistSourceMode.AUTOMATIC;
        builder.shuffleMode = getShuffleMode();
        builder.repeatMode = getRepeatMode();
        builder.ownerClassName = getClass().getName();
        Audio258189_PlaylistManager.setCurrentPlaylist(builder.build());
        localIntent.putExtra("com.mivorio.dev540217.app737912.PlaylistManager.extra.FILES_RES_ID", R.array.Audio258189_track_files);
        localIntent.putExtra("com.mivorio.dev540217.app737912.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio258189_track_titles);
        localIntent.putExtra("com.mivorio.dev540217.app737912.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio258189_track_descriptions);
        localIntent.putExtra("com.mivorio.dev540217.app737912.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio258189_track_types);
        localIntent.putExtra("com.mivorio.dev540217.app737912.PlaylistManager.extra.FILENAME", "Audio258189_playlist.json");
        localIntent.putExtra("com.mivorio.dev540217.app737912.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(localIntent);
        startRefreshAnimation();
    }

    /**
     * Creates the adapter on first use and afterwards swaps its playlist, then scrolls to the row
     * stored under listIndex by savePlaylistState, 0 when none was stored.
     */
    private void refreshList() {
        if (recyclerView != null) {
            if (recyclerView.getAdapter() == null) {
                this.recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio258189));
            } else {
                PlaylistAdapter localPlaylistAdapter = (PlaylistAdapter) this.recyclerView.getAdapter();
                if (localPlaylistAdapter != null)
                    localPlaylistAdapter.setPlaylist(playlist);
            }
            SharedPreferences localSharedPreferences = getPreferences(Context.MODE_PRIVATE);
            if (localSharedPreferences != null) {
                int index = localSharedPreferences.getInt("listIndex", 0);
                if (layoutManager != null) {
                    layoutManager.scrollToPosition(index);
                }
            }
            // A pending first play interrupts nothing: it starts track 0 only when the player is
            // stopped, or paused on a different list, and the flag drops either way.
            if ((playlistRefreshPending) && (playlist != null) && (audioService != null)) {
                boolean samePlaylist = playlist.isSameList(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !samePlaylist))
                    playTrackAt(0);
                playlistRefreshPending = false;
            }
        }
    }

    /**
     * Reads REPEAT_MODE from the shared file with OFF as default. valueOf throws
     * IllegalArgumentException for a stored name that is not a mode, and because getString returns
     * the default for a missing key, the list, service and OFF fallbacks apply only when the
     * preferences object is null.
     */
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode localRepeatMode = null;
        SharedPreferences localSharedPreferences = getSharedPreferences("com.mivorio.dev540217.app737912.AudioActivity", Context.MODE_PRIVATE);
        if (localSharedPreferences != null)
            localRepeatMode = Playlist.RepeatMode.valueOf(localSharedPreferences.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
        if (localRepeatMode == null)
            if (this.playlist != null)
                localRepeatMode = this.playlist.repeatMode;
            else if (this.audioService != null)
                localRepeatMode = this.audioService.getRepeatMode();
            else
                localRepeatMode = Playlist.RepeatMode.OFF;
        return localRepeatMode;
    }

    /**
     * Same scheme as getRepeatMode, using PLAYLIST_MODE with SEQUENTIAL as the default.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode localShuffleMode = null;
        SharedPreferences localSharedPreferences = getSharedPreferences("com.mivorio.dev540217.app737912.AudioActivity", Context.MODE_PRIVATE);
        if (localSharedPreferences != null)
            localShuffleMode = Playlist.ShuffleMode.valueOf(localSharedPreferences.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
        if (localShuffleMode == null)
            if (this.playlist != null)
                localShuffleMode = this.playlist.shuffleMode;
            else if (this.audioService != null)
                localShuffleMode = this.audioService.getShuffleMode();
            else
                localShuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
        return localShuffleMode;
    }

    /**
     * Stores the first fully visible row, or 0 when none is fully visible, in this activity's own
     * preferences, separate from the shared mode file; the list's player state and current index
     * are stored beside it when a list exists.
     */
    private void savePlaylistState() {
        if (layoutManager != null) {
            int index = this.layoutManager.findFirstCompletelyVisibleItemPosition();
            if (index == -1)
                index = 0;
            SharedPreferences sharedpreferences = getPreferences(Context.MODE_PRIVATE);
            if (sharedpreferences != null) {
                SharedPreferences.Editor editor = sharedpreferences.edit();
                if (editor != null) {
                    editor.putInt("listIndex", index);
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
     * True whenever the service holds this screen's list by isSameList, whether it is playing,
     * paused or stopped.
     */
    private boolean isPlayingCurrentPlaylist() {
        return (audioService != null) && (playlist != null) && (playlist.isSameList(audioService.getPlaylist()));
    }

    /**
     * Before Android 6.0 writing system settings needs no runtime grant, so it counts as allowed.
     */
    private boolean canWriteSettings() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
            return Settings.System.canWrite(this);
        return true;
    }

    /**
     * The label is forced visible after stopping, since the blink may have stopped while it was
     * hidden.
     */
    private void stopBlinking() {
        if (progressBlinker != null && currentTimeView != null) {
            progressBlinker.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * A missing TelephonyManager is treated as a phone.
     */
    private boolean hasCellularPhone() {
        TelephonyManager telephonymanager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        return telephonymanager == null || telephonymanager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * Expands the refresh item's action view when the menu exists; otherwise refreshAnimating
     * remembers the request and onCreateOptionsMenu starts it later.
     */
    private void startRefreshAnimation() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
            refreshAnimating = false;
        } else {
            refreshAnimating = true;
        }
    }

    private void stopRefreshAnimation() {
        if (refreshMenuItem != null)
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
        refreshAnimating = false;
    }

    /**
     * Also used when playback stops, returning the bar and the label to zero.
     */
    private void resetSeekBar() {
        if (seekBar == null)
            seekBar = ((SeekBar) findViewById(R.id.seekbar));
        if (seekBar != null)
            seekBar.setProgress(0);
        setCurrentTime("0:00");
    }

    /**
     * Looks the bar up afresh on every call. The bar is enabled only while the service holds this
     * screen's list; then max becomes the duration, the title is written only when the view is not
     * yet cached, and position and total time fall back to 0:00 when the service reports -1.
     */
    private void updateSeekBar() {
        this.seekBar = ((SeekBar) findViewById(R.id.seekbar));
        if (this.seekBar != null)
            if ((this.audioService != null) && (isPlayingCurrentPlaylist())) {
                this.seekBar.setEnabled(true);
                if (this.audioService.hasTrack()) {
                    this.seekBar.setMax(this.audioService.getDuration());
                    if (this.trackTitleView == null)
                        setTrackTitle(this.audioService.getNowPlayingText());
                    int currentPosition = this.audioService.getCurrentPosition();
                    if (currentPosition != -1) {
                        this.seekBar.setProgress(currentPosition);
                        setCurrentTime(TimeFormatter.format(currentPosition));
                    } else {
                        this.seekBar.setProgress(0);
                        setCurrentTime("0:00");
                    }
                    int duration = this.audioService.getDuration();
                    if (duration != -1) {
                        setTotalTime(TimeFormatter.format(duration));
                    } else {
                        setTotalTime("0:00");
                    }
                    // Starts the once-a-second progressUpdater when the service is playing.
                    if (this.audioService.isPlaying())
                        this.seekBar.postDelayed(this.progressUpdater, 1000L);

                } else {
                    this.seekBar.setProgress(0);
                }
                // Only user drags matter: they seek the service when it still holds this list, and
                // the label follows the thumb either way.
                this.seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public final void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        if ((fromUser) && (audioService != null)) {
                            if (isPlayingCurrentPlaylist())
                                audioService.seekTo(progress);
                            setCurrentTime(TimeFormatter.format(progress));
                        }
                    }

                    @Override
                    public final void onStartTrackingTouch(SeekBar seekBar) {
                    }

                    @Override
                    public final void onStopTrackingTouch(SeekBar seekBar) {
                    }
                });
                // Runs only in the enabled branch, so the buttons are left alone while the service
                // holds another list.
                updatePlayPauseButtons(audioService.isPlaying());
            } else {
                this.seekBar.setEnabled(false);
            }
    }

    /**
     * The manager saves whatever list it holds as current, so this list is stored there before
     * SAVE starts; the PLAYLIST_SAVED answer gets no handling.
     */
    private void savePlaylist() {
        Intent localIntent = new Intent("com.mivorio.dev540217.app737912.Audio258189.PlaylistManager.action.SAVE", null, this, Audio258189_PlaylistManager.class);
        localIntent.putExtra("com.mivorio.dev540217.app737912.PlaylistManager.extra.FILENAME", "Audio258189_playlist.json");
        Audio258189_PlaylistManager.setCurrentPlaylist(this.playlist);
        startService(localIntent);
    }

    private void startBlinking() {
        if (progressBlinker != null)
            progressBlinker.start();
    }

    private void updateModeIndicators() {
        updateShuffleIndicator(getShuffleMode());
        updateRepeatIndicator(getRepeatMode());
    }

    /**
     * Negative indexes are ignored; any other row starts playback through the service.
     */
    @Override
    public final void onItemClick(int index) {
        if (index >= 0) {
            playTrackAt(index);
        }
    }

    /**
     * The group id names the action and the item id carries the playlist index, which
     * onContextItemSelected reads back from getItemId. A row whose item is null still gets the
     * sound and share entries but no info, cache or playback entries.
     */
    @Override
    public final void onCreateTrackContextMenu(ContextMenu menu, int index) {
        if (this.playlist != null && this.playlist.isValidIndex(index)) {
            AudioItem localAudioItem = this.playlist.getItem(index);
            if (localAudioItem != null) {
                menu.setHeaderTitle(localAudioItem.title);
                menu.add(6, index, 0, R.string.audio_context_menu_track_info);
                addCacheAndPlaybackEntries(menu, localAudioItem, index);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            // The ringtone entry also needs a phone; the notification and alarm entries depend
            // only on their flags.
            if (this.ringtoneEnabled && hasCellularPhone())
                menu.add(1, index, 0, R.string.audio_context_menu_ringtone);
            if (this.notificationEnabled)
                menu.add(2, index, 0, R.string.audio_context_menu_notification_sound);
            if (this.alarmEnabled)
                menu.add(3, index, 0, R.string.audio_context_menu_alarm_sound);
            if (this.shareEnabled)
                menu.add(4, index, 0, R.string.audio_context_menu_share);
        }
    }

    /**
     * The entries of groups 11 to 19 that apply to the row: download while a downloadable track
     * has no cached file and no download, cancel while it downloads, play, pause, stop and restart
     * by what the player does with the row, restart also for a saved position, delete when cached.
     */
    private void addCacheAndPlaybackEntries(ContextMenu menu, AudioItem item, int index) {
        // A row is current only when the service holds this list and the row is its current index;
        // playing and paused both derive from that.
        boolean current = isPlayingCurrentPlaylist() && playlist.isCurrentIndex(index);
        boolean playing = current && audioService.isPlaying();
        boolean paused = current && audioService.isPaused();
        // URIs the cache does not know use CacheItem.empty().
        CacheItem cacheItem = audioCacheService != null && audioCacheService.contains(item.uri) ? audioCacheService.getItem(item.uri) : CacheItem.empty();
        boolean cached = isCachedFileOnDisk(item.uri);
        if (item.isDownloadable() && !item.type.isLiveStream() && !cached
                && cacheItem.state != CacheItem.CacheState.QUEUED && cacheItem.state != CacheItem.CacheState.DOWNLOADING) {
            menu.add(11, index, 0, R.string.audio_context_menu_download_and_play);
            menu.add(12, index, 0, R.string.audio_context_menu_download);
        }
        if (cacheItem.state == CacheItem.CacheState.DOWNLOADING)
            menu.add(13, index, 0, R.string.audio_context_menu_cancel_download);
        // Playing gives pause (group 16); otherwise resume (group 15) when paused and play (group
        // 14) when not, both handled by playTrackAt.
        if (playing)
            menu.add(16, index, 0, R.string.audio_context_menu_pause);
        else
            menu.add(paused ? 15 : 14, index, 0, paused ? R.string.audio_context_menu_resume : R.string.audio_context_menu_play);
        if (playing || paused)
            menu.add(17, index, 0, R.string.audio_context_menu_stop);
        // Restart also appears for a row that is not current but has saved progress above zero.
        if (playing || paused || cacheItem.progress > 0)
            menu.add(18, index, 0, R.string.audio_context_menu_restart);
        if (cached)
            menu.add(19, index, 0, R.string.audio_context_menu_delete_cached);
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio258189_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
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
        return navigationHelper.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        // Request code 50 marks a return from the write-settings screen. The result code is not
        // consulted; canWriteSettings is checked again, and when it passes with a request stored
        // the storage step follows, otherwise the stored pair is cleared. super runs for every
        // code.
        if (requestCode == 50) {
            if (canWriteSettings()) {
                if (pendingPermission != -1 && pendingItemIndex != -1)
                    ensureStoragePermission(pendingPermission, pendingItemIndex);
            } else {
                pendingPermission = -1;
                pendingItemIndex = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, intent);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public void onClick(View view) {
        if (view != null) {
            int id = view.getId();
            // Play hands the list to the service and plays its current index, 0 without a list;
            // unlike playTrackAt it does not change auto-play, and it does nothing before the
            // service connects.
            if (id == R.id.play) {
                if (this.audioService != null) {
                    this.audioService.setPlaylist(this.playlist);
                    this.audioService.startPosition = 0;
                    Intent localIntent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
                    localIntent.putExtra("com.mivorio.dev540217.app737912.extra.TRACK_INDEX",
                            this.playlist != null ? this.playlist.getCurrentIndex() : 0);
                    localIntent.putExtra("com.mivorio.dev540217.app737912.extra.PLAYER_TYPE", 0);
                    startService(localIntent);
                }
            } else if (id == R.id.pause) {
                if (this.audioService != null)
                    startService(new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass()));
            } else if (id == R.id.stop) {
                if (this.audioService != null)
                    startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
            } else if (id == R.id.prev) {
                // Previous and next go to the service only while it holds this list; otherwise
                // only the list's pointer moves and the rows redraw, with no playback.
                if (isPlayingCurrentPlaylist()) {
                    startService(new Intent(this.audioService.getPreviousAction(), null, this, this.audioService.getClass()));
                } else if (this.playlist != null) {
                    playlist.previous();
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null)
                        adapter.notifyDataSetChanged();
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (id == R.id.next) {
                if (isPlayingCurrentPlaylist()) {
                    startService(new Intent(this.audioService.getNextAction(), null, this, this.audioService.getClass()));
                } else if (this.playlist != null) {
                    playlist.advance(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null)
                        adapter.notifyDataSetChanged();
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (id == R.id.indicator_shuffle) {
                // Toggles between SEQUENTIAL and SHUFFLE; any mode other than SEQUENTIAL turns
                // shuffle off.
                if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                } else {
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
            } else if (id == R.id.indicator_repeat) {
                Playlist.RepeatMode repeatmode = getRepeatMode();
                // Cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF, with a toast for each step.
                switch (repeatmode) {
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

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setToolbarTitle(R.string.Audio258189_activity_title);
        ViewStub viewstub = (ViewStub) findViewById(R.id.music_controls);
        if (viewstub != null) {
            // The controls layout is inflated into the stub. An inflated id of View.NO_ID
            // lets the inflated root keep the id from its layout.
            viewstub.setLayoutResource(R.layout.music_controls);
            viewstub.setInflatedId(View.NO_ID);
            if (viewstub.inflate() == null)
                viewstub.setVisibility(View.GONE);
        }
        // The six control buttons are wired to onClick; any missing from the layout is skipped.
        if (playButton == null)
            playButton = (ImageButton) findViewById(R.id.play);
        if (playButton != null)
            playButton.setOnClickListener(this);
        if (pauseButton == null)
            pauseButton = (ImageButton) findViewById(R.id.pause);
        if (pauseButton != null)
            pauseButton.setOnClickListener(this);
        ImageButton prevButton = (ImageButton) findViewById(R.id.prev);
        if (prevButton != null)
            prevButton.setOnClickListener(this);
        ImageButton nextButton = (ImageButton) findViewById(R.id.next);
        if (nextButton != null)
            nextButton.setOnClickListener(this);
        ImageButton shuffleButton = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null)
            shuffleButton.setOnClickListener(this);
        ImageButton repeatButton = (ImageButton) findViewById(R.id.indicator_repeat);
        if (repeatButton != null)
            repeatButton.setOnClickListener(this);
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);
        boolean restoringTrackInfo;
        // restoringTrackInfo is true when the restored state had the info dialog open or a
        // track-info fetch in progress.
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            restoringTrackInfo = showingTrackInfo;
            // Key names here must match those written in onSaveInstanceState, including
            // LastBad7Html.
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            trackInfoItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            if (trackInfoItem != null)
                restoringTrackInfo = true;
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            // The saved title is shown at once, before the service connects.
            if (statusText != null)
                setTrackTitle(statusText);
            refreshAnimating = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            refreshNeeded = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        } else {
            restoringTrackInfo = false;
        }
        this.playlistRefreshPending = false;
        // With no manager job already running, the list source is chosen: an expandable list is
        // loaded from the saved file with the 24-hour limit, or 0 when a track-info dialog or
        // fetch is being restored; otherwise the list is built here from the resource arrays and
        // shown at once.
        if (!Audio258189_PlaylistManager.isLoadingOrExpanding(this)) {
            this.playlistExpandable = Playlist.isExpandable(this, R.array.Audio258189_track_types,
                    R.array.Audio258189_track_files);
            if (this.playlistExpandable) {
                // refreshNeeded keeps the refresh entry in the menu for expandable lists.
                this.refreshNeeded = true;
                loadPlaylist(!this.showingTrackInfo && !restoringTrackInfo ? 86400000L : 0L);
            } else {
                Playlist.PlaylistBuilder playlistbuilder = new Playlist.PlaylistBuilder(this);
                playlistbuilder.path = "Audio258189/playlist_737912_540217_258189";
                playlistbuilder = playlistbuilder.addTracks(this, R.array.Audio258189_track_files, R.array.Audio258189_track_titles, R.array.Audio258189_track_descriptions, R.array.Audio258189_track_types);
                playlistbuilder.sourceMode = Playlist.PlaylistSourceMode.AUTOMATIC;
                playlistbuilder.shuffleMode = getShuffleMode();
                playlistbuilder.repeatMode = getRepeatMode();
                playlistbuilder.ownerClassName = getClass().getName();
                playlist = playlistbuilder.build();
                refreshList();
            }
        } else {
            // A manager job is already running, as after recreation during a load: a fresh start
            // works out expandability itself, a restore keeps the saved values, and a running
            // expansion restarts the animation.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this, R.array.Audio258189_track_types, R.array.Audio258189_track_files);
                refreshNeeded = playlistExpandable;
            }
            if (Audio258189_PlaylistManager.isExpanding(this))
                startRefreshAnimation();
        }
        // The volume keys adjust music volume on this screen.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        AdManager.loadAds(this, (LinearLayout) findViewById(R.id.contentAdLayout));
        Display d = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (d != null)
            displayRotation = d.getRotation();
        // -1 takes the text colour from the toolbar theme; onToolbarSwatchReady may later apply
        // colours from the swatch.
        applyThemeColors(-1);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater localMenuInflater = getMenuInflater();
        localMenuInflater.inflate(R.menu.audio_list_options_menu, menu);
        // With sharing on, the share entry always shows as an action with the share icon;
        // otherwise it is removed.
        if (shareMenuEnabled) {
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
        // The refresh entry stays only when refreshNeeded; a remembered animation request starts
        // once the item exists.
        if (refreshNeeded) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (refreshAnimating)
                startRefreshAnimation();
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(localMenuInflater, menu, false);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled;
        switch (item.getItemId()) {
            default:
                handled = false;
                break;
            // Share text prefers the service's now-playing text, skipped when empty or equal to
            // no_track, plus the URL for URL items; this is used whenever the service has a track,
            // even one from another list. Without a track the current row is described, and an
            // empty result falls back to the app name.
            case R.id.share:
                String shareText = "";
                if ((audioService != null) && (audioService.hasTrack())) {
                    String nowPlayingText = audioService.getNowPlayingText();
                    if ((nowPlayingText != null) && (nowPlayingText.length() > 0) && (!nowPlayingText.equals(getString(R.string.no_track)))) {
                        shareText = getString(R.string.listening_to, nowPlayingText);
                    }
                    AudioItem currentItem = audioService.getCurrentItem();
                    if ((currentItem != null) && (currentItem.isUrl())) {
                        if (shareText.length() > 0)
                            shareText = shareText + " ";
                        shareText = shareText + currentItem.uri;
                    }
                } else if ((playlist != null) && (playlist.getCurrentIndex() != -1)) {
                    shareText = describeItem(playlist.getCurrentItem());
                }
                if (shareText.length() == 0)
                    shareText = getString(R.string.listening_to, AppInfo.getAppName(this, appNameResId));
                Intent localIntent = new Intent(Intent.ACTION_SEND);
                localIntent.setType("text/plain");
                localIntent.putExtra(Intent.EXTRA_TEXT, shareText);
                startActivity(localIntent);
                handled = true;
                break;
            // This entry only reports that there is no current track.
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
            // The scroll position is saved before the list is rebuilt so refreshList can restore
            // it.
            case R.id.refresh:
                savePlaylistState();
                expandPlaylist();
                handled = true;
                break;
            // The shuffle entries leave handled false, so the base class also receives them.
            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                handled = false;
                break;
            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                handled = false;
                break;
            // Repeat entries act and count as handled only when a list exists; without one nothing
            // changes and the base class receives the item.
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                    break;
                }
                handled = false;
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                    break;
                }
                handled = false;
                break;
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                    break;
                }
                handled = false;
                break;
            // Stop counts as handled even before the service connects.
            case R.id.stop:
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
                handled = true;
                break;
        }
        if (!handled)
            return super.onOptionsItemSelected(item);
        return true;
    }

    @Override
    protected void onPause() {
        super.onPause();
        // The list's scroll position and state are saved on every pause.
        savePlaylistState();
        configChanging = false;
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Checks the shuffle and repeat submenu entries that match the stored modes, so the menu
        // reflects changes made through the indicator buttons.
        MenuItem item = menu.findItem(R.id.shuffle_mode);
        if (item != null) {
            SubMenu subMenu = item.getSubMenu();
            if (subMenu != null) {
                MenuItem checkedItem = subMenu.findItem(getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL
                        ? R.id.shuffle_mode_off
                        : R.id.shuffle_mode_on);
                if (checkedItem != null)
                    checkedItem.setChecked(true);
            }
        }
        MenuItem repeatItem = menu.findItem(R.id.repeat_mode);
        if (repeatItem != null) {
            SubMenu subMenu = repeatItem.getSubMenu();
            if (subMenu != null) {
                Playlist.RepeatMode repeatmode = getRepeatMode();
                int itemId;
                switch (repeatmode) {
                    case OFF:
                        itemId = R.id.repeat_mode_off;
                        break;
                    case ONE_TRACK:
                        itemId = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        itemId = R.id.repeat_mode_all;
                        break;
                    default:
                        itemId = R.id.repeat_mode_off;
                        break;
                }
                MenuItem checkedItem = subMenu.findItem(itemId);
                if (checkedItem != null)
                    checkedItem.setChecked(true);
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // The item id is the playlist index set in onCreateTrackContextMenu; -1 sends the item to
        // the base class, as does any group not listed below.
        int index = item.getItemId();
        boolean result;
        if (index != -1) {
            result = true;
            switch (item.getGroupId()) {
                default:
                    return super.onContextItemSelected(item);

                // Sound groups 1 to 3 start the permission chain: with settings writable it goes
                // straight to the storage check, otherwise the write-settings screen comes first.
                case 1:
                    if (ringtoneEnabled)
                        if (canWriteSettings()) {
                            ensureStoragePermission(1, index);
                        } else {
                            requestSettingsPermission(1, index);
                        }
                    break;
                case 2:
                    if (notificationEnabled)
                        if (canWriteSettings()) {
                            ensureStoragePermission(2, index);
                        } else {
                            requestSettingsPermission(2, index);
                        }
                    break;
                case 3:
                    if (alarmEnabled)
                        if (canWriteSettings()) {
                            ensureStoragePermission(3, index);
                        } else {
                            requestSettingsPermission(3, index);
                        }
                    break;
                case 4:
                    if (shareEnabled) {
                        Intent intent;
                        // Builds the share text from this row's item with describeItem, the same
                        // text the share menu uses for a current row.
                        if (playlist != null) {
                            AudioItem audioItem = playlist.getItem(index);
                            if (audioItem != null) {
                                String description = describeItem(audioItem);
                                String text = description.length() == 0
                                        ? getString(R.string.listening_to, AppInfo.getAppName(this, appNameResId)) : description;
                                intent = new Intent(Intent.ACTION_SEND);
                                intent.setType("text/plain");
                                intent.putExtra(Intent.EXTRA_TEXT, text);
                            } else {
                                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                                intent = null;
                            }
                        } else {
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                            intent = null;
                        }
                        if (intent != null)
                            startActivity(intent);
                    }
                    break;

                // The row's item is stored and the progress dialog opened; onPrepareDialog starts
                // the fetch for it.
                case 6:
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(index);
                        if (audioItem != null) {
                            trackInfoItem = audioItem;
                            showDialog(3);
                        }
                    }
                    break;

                // Groups 11 and 12 differ only in auto-play after download. The bound service is
                // called directly; before it connects, a DOWNLOAD intent carrying the URI and the
                // auto-play flag starts it instead.
                case 11:
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(index);
                        if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                            if (audioCacheService != null)
                                audioCacheService.startDownload(audioItem.uri, false, true);
                            else {
                                Intent intent = new Intent("com.mivorio.dev540217.app737912.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.mivorio.dev540217.app737912.extra.FROM_URI", audioItem.uri);
                                intent.putExtra("com.mivorio.dev540217.app737912.extra.AUTOPLAY", true);
                                startService(intent);
                            }
                        }
                    }
                    break;

                case 12:
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(index);
                        if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                            if (audioCacheService != null)
                                audioCacheService.startDownload(audioItem.uri, false, false);
                            else {
                                Intent intent = new Intent("com.mivorio.dev540217.app737912.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.mivorio.dev540217.app737912.extra.FROM_URI", audioItem.uri);
                                intent.putExtra("com.mivorio.dev540217.app737912.extra.AUTOPLAY", false);
                                startService(intent);
                            }
                        }
                    }
                    break;

                // Cancelling needs the bound cache service; without it nothing happens.
                case 13:
                    if (playlist != null && audioCacheService != null) {
                        AudioItem audioItem = playlist.getItem(index);
                        if (audioItem != null)
                            audioCacheService.cancelDownload(audioItem.uri);
                    }
                    break;

                // Play and resume both go through playTrackAt, which sends the play action with
                // this index.
                case 14:
                    playTrackAt(index);
                    break;

                case 15:
                    playTrackAt(index);
                    break;

                // Pause here, and stop below, act only when the row is the service's current track
                // in this list.
                case 16:
                    if (audioService != null && playlist != null && playlist.isSameList(audioService.getPlaylist()) && playlist.isCurrentIndex(index)) {
                        audioService.startPosition = 0;
                        audioService.setAutoPlay(false);
                        startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                    }
                    break;

                case 17:
                    if (audioService != null && playlist != null && playlist.isSameList(audioService.getPlaylist()) && playlist.isCurrentIndex(index)) {
                        audioService.startPosition = 0;
                        audioService.setAutoPlay(false);
                        startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                    }
                    break;

                // Restart on the current track seeks the player to 0 and clears the stored
                // progress; on another row only the stored progress is cleared, which needs the
                // cache service. The rows redraw when something changed.
                case 18:
                    if (audioService != null && playlist != null) {
                        boolean changed;
                        if (playlist.isSameList(audioService.getPlaylist()) && playlist.isCurrentIndex(index)) {
                            audioService.startPosition = 0;
                            audioService.setAutoPlay(false);
                            audioService.seekTo(0);
                            if (audioCacheService != null)
                                audioCacheService.setProgress(playlist.getUri(index), 0);
                            changed = true;
                        } else if (audioCacheService != null) {
                            audioCacheService.setProgress(playlist.getUri(index), 0);
                            changed = true;
                        } else {
                            changed = false;
                        }
                        if (changed) {
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null)
                                adapter.notifyDataSetChanged();
                        }
                    }
                    break;

                // Delete goes to the bound service or, before it connects, through a DELETE
                // intent.
                case 19:
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(index);
                        if (audioItem != null)
                            if (audioCacheService != null) {
                                audioCacheService.deleteFile(audioItem.uri);
                            } else {
                                Intent intent = new Intent("com.mivorio.dev540217.app737912.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.mivorio.dev540217.app737912.extra.FROM_URI", audioItem.uri);
                                startService(intent);
                            }
                    }
                    break;
            }
        } else {
            result = super.onContextItemSelected(item);
        }
        return result;
    }

    /**
     * Dialog 2 shows the track info held in the fields and dialog 3 the progress while it is
     * fetched; the Activity keeps each built dialog until removeDialog discards it.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;
        switch (id) {
            default:
                dialog = super.onCreateDialog(id);
                break;

            case 2:
                // The view is kept so onPrepareDialog can fill it each time the dialog is shown.
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                dialog = new android.support.v7.app.AlertDialog.Builder(this)
                        .setTitle(R.string.audio_context_menu_track_info)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            // OK and cancel both clear showingTrackInfo so the dialog is not
                            // refilled after recreation.
                            public final void onClick(DialogInterface di, int which) {
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            public final void onCancel(DialogInterface di) {
                                showingTrackInfo = false;
                            }
                        })
                        .create();
                break;

            case 3:
                ProgressDialog progressdialog = new ProgressDialog(this);
                dialog = progressdialog;
                progressdialog.setMessage(getString(R.string.getting_track_info));
                progressdialog.setIndeterminate(true);
                // Cancelling interrupts the fetch and removes the dialog; with no task running the
                // cancel only closes it.
                progressdialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface di) {
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            trackInfoItem = null;
                            removeDialog(3);
                        }
                    }
                });
                break;
        }

        return dialog;
    }

    /**
     * Cancels a running fetch and drops the item and service references.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        trackInfoItem = null;
        audioService = null;
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        if (id == 2) {
            // Filled only while the dialog is meant to show. The title falls back to
            // track_has_no_title, and each of the artist, album, year, server and description
            // sections shows its heading, line and text only when its string is non-empty, hiding
            // all three otherwise.
            if (showingTrackInfo && trackInfoView != null) {
                TextView titleText = (TextView) trackInfoView.findViewById(R.id.title_text);
                if (titleText != null) {
                    if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
                        titleText.setText(trackInfoTitle);
                    } else {
                        titleText.setText(getString(R.string.track_has_no_title));
                    }
                }
                View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                View artistLine = trackInfoView.findViewById(R.id.artist_line);
                TextView artistText = (TextView) trackInfoView.findViewById(R.id.artist_text);
                if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(View.VISIBLE);
                    }
                    if (artistLine != null) {
                        artistLine.setVisibility(View.VISIBLE);
                    }
                    if (artistText != null) {
                        artistText.setText(trackInfoArtist);
                        artistText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(View.GONE);
                    }
                    if (artistLine != null) {
                        artistLine.setVisibility(View.GONE);
                    }
                    if (artistText != null) {
                        artistText.setVisibility(View.GONE);
                    }
                }
                View albumHeading = trackInfoView.findViewById(R.id.album_heading);
                View albumLine = trackInfoView.findViewById(R.id.album_line);
                TextView albumText = (TextView) trackInfoView.findViewById(R.id.album_text);
                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                    if (albumHeading != null) {
                        albumHeading.setVisibility(View.VISIBLE);
                    }
                    if (albumLine != null) {
                        albumLine.setVisibility(View.VISIBLE);
                    }
                    if (albumText != null) {
                        albumText.setText(trackInfoAlbum);
                        albumText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (albumHeading != null) {
                        albumHeading.setVisibility(View.GONE);
                    }
                    if (albumLine != null) {
                        albumLine.setVisibility(View.GONE);
                    }
                    if (albumText != null) {
                        albumText.setVisibility(View.GONE);
                    }
                }
                View yearHeading = trackInfoView.findViewById(R.id.year_heading);
                View yearLine = trackInfoView.findViewById(R.id.year_line);
                TextView yearText = (TextView) trackInfoView.findViewById(R.id.year_text);
                if (trackInfoYear != null && trackInfoYear.length() > 0) {
                    if (yearHeading != null) {
                        yearHeading.setVisibility(View.VISIBLE);
                    }
                    if (yearLine != null) {
                        yearLine.setVisibility(View.VISIBLE);
                    }
                    if (yearText != null) {
                        yearText.setText(trackInfoYear);
                        yearText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (yearHeading != null) {
                        yearHeading.setVisibility(View.GONE);
                    }
                    if (yearLine != null) {
                        yearLine.setVisibility(View.GONE);
                    }
                    if (yearText != null) {
                        yearText.setVisibility(View.GONE);
                    }
                }
                View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                TextView shoutcastText = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                    if (shoutcastHeading != null) {
                        shoutcastHeading.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastLine != null) {
                        shoutcastLine.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastText != null) {
                        shoutcastText.setText(trackInfoShoutcast);
                        shoutcastText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (shoutcastHeading != null) {
                        shoutcastHeading.setVisibility(View.GONE);
                    }
                    if (shoutcastLine != null) {
                        shoutcastLine.setVisibility(View.GONE);
                    }
                    if (shoutcastText != null) {
                        shoutcastText.setVisibility(View.GONE);
                    }
                }
                View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
                View descriptionLine = trackInfoView.findViewById(R.id.description_line);
                TextView descriptionText = (TextView) trackInfoView.findViewById(R.id.description_text);
                if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                    if (descriptionHeading != null) {
                        descriptionHeading.setVisibility(View.VISIBLE);
                    }
                    if (descriptionLine != null) {
                        descriptionLine.setVisibility(View.VISIBLE);
                    }
                    if (descriptionText != null) {
                        descriptionText.setText(trackInfoDescription);
                        descriptionText.setVisibility(View.VISIBLE);
                        // The saved scroll offset is applied after layout through post, and only
                        // when a description is shown.
                        final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            scrollView.post(new Runnable() {
                                public final void run() {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }
                } else {
                    if (descriptionHeading != null) {
                        descriptionHeading.setVisibility(View.GONE);
                    }
                    if (descriptionLine != null) {
                        descriptionLine.setVisibility(View.GONE);
                    }
                    if (descriptionText != null) {
                        descriptionText.setVisibility(View.GONE);
                    }
                }
            }
        } else if (id == 3) {
            // Each prepare of dialog 3 starts a new fetch for trackInfoItem. Streams go through
            // CacheInfoTask, whose result comes back through showTrackInfo; local tracks go through
            // AssetTrackInfoTask or FileTrackInfoTask, whose tags Audio258189InfoListener shows.
            final AudioItem audioitem = trackInfoItem;
            if (audioitem != null) {
                if (audioitem.type.isLiveStream()) {
                    // A stream URL whose fetch last failed gets empty info at once, which shows
                    // only the item's title and description.
                    if (isNewBadHtml(audioitem.uri)) {
                        trackInfoItem = audioitem;
                        // Results go through showTrackInfo; an error records the URL so the next
                        // request for it skips the fetch.
                        CacheInfoTask.FetchListener fetchListener = new CacheInfoTask.FetchListener() {
                            @Override
                            public final void onResult(TrackInfo2 info) {
                                showTrackInfo(audioitem, info);
                            }

                            @Override
                            public final void onError(String url, int code) {
                                lastBadHtml = url;
                            }
                        };
                        CacheInfoTask cacheinfotask = new CacheInfoTask(fetchListener);
                        trackInfoTask = cacheinfotask;
                        cacheinfotask.execute(new String[] { audioitem.uri });
                    } else {
                        showTrackInfo(audioitem, TrackInfo2.empty());
                    }
                } else {
                    trackInfoItem = audioitem;
                    InfoCallback tagListener = new Audio258189InfoListener(this, audioitem);
                    if (audioitem.isAsset()) {
                        AssetTrackInfoTask assettrackinfotask = new AssetTrackInfoTask(tagListener);
                        trackInfoTask = assettrackinfotask;
                        try {
                            String assetName = audioitem.uri;
                            // Asset names are relative to the list's folder. Example: folder
                            // "songs" and URI "a.mp3" open "songs/a.mp3"; a null or empty folder
                            // uses the URI alone.
                            String folder = playlist.folder;
                            if (folder != null && !"".equals(folder)) {
                                assetName = folder + "/" + assetName;
                            }
                            assettrackinfotask.execute(new AssetFileDescriptor[] {
                                    getAssets().openFd(assetName)
                            });
                        } catch (IOException ioexception) {
                            // openFd throws for a missing asset or one that cannot be opened as a
                            // descriptor; the pending fetch is cleared and, on the activity's
                            // thread, the progress dialog goes and a toast names the file.
                            ioexception.printStackTrace();
                            trackInfoTask = null;
                            trackInfoItem = null;
                            if (uiHandler != null)
                                uiHandler.post(new Runnable() {
                                    public final void run() {
                                        removeDialog(3);
                                        Toast.makeText(Audio258189.this, getString(R.string.unable_to_get_file_info, audioitem.uri), Toast.LENGTH_LONG).show();
                                    }
                                });
                        }
                    } else {
                        // Other local items pass their URI to FileTrackInfoTask.
                        FileTrackInfoTask filetrackinfotask = new FileTrackInfoTask(tagListener);
                        trackInfoTask = filetrackinfotask;
                        filetrackinfotask.execute(new String[] {
                                audioitem.uri
                        });
                    }
                }
            } else if (uiHandler != null) {
                // With no item to fetch, the progress dialog is removed and an error toast shown.
                uiHandler.post(new Runnable() {
                    public final void run() {
                        removeDialog(3);
                        Toast.makeText(Audio258189.this, getString(R.string.unable_to_get_stream_info), Toast.LENGTH_LONG).show();
                    }
                });
            }
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Codes 1 to 3 are the sound kinds used as request codes in ensureStoragePermission; only
        // the first result is read, since one permission was asked. The stored pair is cleared
        // after every answer, including codes passed to the base class.
        switch (requestCode) {
            case 1:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                    setAsSound(pendingItemIndex, RingtoneManager.TYPE_RINGTONE);
                break;
            case 2:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                    setAsSound(pendingItemIndex, RingtoneManager.TYPE_NOTIFICATION);
                break;
            case 3:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                    setAsSound(pendingItemIndex, RingtoneManager.TYPE_ALARM);
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        pendingPermission = -1;
        pendingItemIndex = -1;
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        // Only managed lists reload: an expanded list is expanded again, a saved one is loaded
        // with the 24-hour limit, and any other status does nothing.
        if (playlistExpandable) {
            AdManager.onRestart();
            PlaylistStatus status = Audio258189_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                loadPlaylist(86400000L);
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle bundle) {
        super.onRestoreInstanceState(bundle);
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        configChanging = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(Bundle bundle) {
        super.onSaveInstanceState(bundle);
        // The item is saved only while a fetch is pending; onCreate treats its presence as a
        // track-info fetch to restore.
        if (trackInfoItem != null)
            bundle.putParcelable("GettingTrackInfo", trackInfoItem);
        bundle.putString("LastBad7Html", lastBadHtml);
        bundle.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The scroll offset is read from the live view only while the dialog is showing; otherwise
        // no offset is saved and onCreate restores 0.
        if (showingTrackInfo && trackInfoView != null) {
            View view = trackInfoView.findViewById(R.id.scrollview);
            if (view != null) {
                trackInfoScrollY = view.getScrollY();
                bundle.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        bundle.putString("TrackInfoTitle", trackInfoTitle);
        bundle.putString("TrackInfoAlbum", trackInfoAlbum);
        bundle.putString("TrackInfoArtist", trackInfoArtist);
        bundle.putString("TrackInfoYear", trackInfoYear);
        bundle.putString("TrackInfoShoutcast", trackInfoShoutcast);
        bundle.putString("TrackInfoDescription", trackInfoDescription);
        bundle.putBoolean("StartProgressWhenActionReady", refreshAnimating);
        bundle.putBoolean("NeedRefreshAction", refreshNeeded);
        bundle.putBoolean("PlaylistIsExpandable", playlistExpandable);
        bundle.putString("StatusText", statusText);
    }

    @Override
    protected void onStart() {
        super.onStart();
        // The player type preference is read on every start.
        streamMode = PodcastPreferences.getPlayerType(this);
        // The player is bound with its START action and player type 0 unless a bind is done or
        // pending; the connection callback finishes the setup.
        if (!serviceBound && !serviceBinding) {
            serviceBinding = true;
            Intent localIntent = new Intent("com.mivorio.dev540217.app737912.audio.action.START", null, this, AudioService.class);
            localIntent.putExtra("com.mivorio.dev540217.app737912.extra.PLAYER_TYPE", 0);
            bindService(localIntent, this.playerConnection, Context.BIND_AUTO_CREATE);
        }
        // cacheBound takes bindService's return, so a bind that fails is tried again on the next
        // start.
        if (!cacheBound)
            cacheBound = bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
        IntentFilter localIntentFilter;
        // Each receiver is registered once and stays until onStop unregisters and clears it.
        if (audioServiceReceiver == null) {
            localIntentFilter = new IntentFilter("com.mivorio.dev540217.app737912.broadcast.STATE_CHANGED");
            localIntentFilter.addAction("com.mivorio.dev540217.app737912.broadcast.NOW_PLAYING_TEXT_CHANGED");
            localIntentFilter.addAction("com.mivorio.dev540217.app737912.broadcast.POSITION_CHANGED");
            localIntentFilter.addAction("com.mivorio.dev540217.app737912.broadcast.TRACK_CHANGED");
            localIntentFilter.addAction("com.mivorio.dev540217.app737912.broadcast.ERROR");
            localIntentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null)
                registerReceiver(audioServiceReceiver, localIntentFilter);
        }
        if (setRingtoneReceiver == null) {
            localIntentFilter = new IntentFilter("com.mivorio.dev540217.app737912.SetRingtoneService.RINGTONE_SET");
            localIntentFilter.addAction("com.mivorio.dev540217.app737912.SetRingtoneService.ERROR");
            localIntentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null)
                registerReceiver(setRingtoneReceiver, localIntentFilter);
        }
        if (playlistManagerReceiver == null) {
            localIntentFilter = new IntentFilter("com.mivorio.dev540217.app737912.Audio258189.PlaylistManager.broadcast.PLAYLIST_LOADED");
            localIntentFilter.addAction("com.mivorio.dev540217.app737912.Audio258189.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            localIntentFilter.addAction("com.mivorio.dev540217.app737912.Audio258189.PlaylistManager.broadcast.PLAYLIST_SAVED");
            localIntentFilter.addAction("com.mivorio.dev540217.app737912.Audio258189.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            localIntentFilter.addAction("com.mivorio.dev540217.app737912.Audio258189.PlaylistManager.broadcast.ERROR");
            localIntentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null)
                registerReceiver(playlistManagerReceiver, localIntentFilter);
        }
        // With no service yet, or one holding another list, the bar is disabled until the
        // connection callback calls this again.
        updateSeekBar();
    }

    @Override
    protected void onStop() {
        super.onStop();
        // A managed list is saved on every stop unless the manager is already saving or expanding.
        if (playlistExpandable && !Audio258189_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }

        if (cacheStatusTask != null) {
            cacheStatusTask.cancel(true);
            cacheStatusTask = null;
        }

        // Unbinding also runs while a bind is still pending, so that pending bind is released too.
        if (serviceBound || serviceBinding) {
            unbindService(playerConnection);
            serviceBound = false;
            serviceBinding = false;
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
        this.trackTitleView = null;
        this.seekBar = null;
        stopRefreshAnimation();
    }

    /**
     * rgb is the background colour for the controls bar, or -1 for none. textColor is the text
     * colour and goes to applyThemeColors, where -1 means use the theme.
     */
    @Override
    protected void onToolbarSwatchReady(int rgb, int textColor) {
        // -1 leaves the controls bar background as it is.
        if (rgb != -1) {
            toolbarColor = rgb;
            LinearLayout linearlayout = (LinearLayout) findViewById(R.id.music_controls);
            if (linearlayout != null)
                linearlayout.setBackgroundColor(toolbarColor);
        }
        applyThemeColors(textColor);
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
            if (!"com.mivorio.dev540217.app737912.SetRingtoneService.RINGTONE_SET".equals(action)) {
            }
        }
    }

    /**
     * Applies manager results: a loaded or expanded list replaces this screen's list, a missing
     * saved list triggers expansion, and an expansion error stops the animation; PLAYLIST_SAVED
     * falls through with no action.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            boolean playingCurrentList = true;
            if ("com.mivorio.dev540217.app737912.Audio258189.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // playingCurrentList stays true only when a service exists and holds either no
                // playlist or this same playlist. Only then is the loaded list also pushed to the
                // service below. Because playingCurrentList is false whenever audioService is null,
                // the later use of audioService is guarded by it.
                if (audioService == null
                        || audioService.getPlaylist() != null && !audioService.getPlaylist().isSameList(playlist))
                    playingCurrentList = false;
                // Modes come from preferences and replace those stored in the loaded list.
                Playlist.RepeatMode repeatmode = getRepeatMode();
                Playlist.ShuffleMode shufflemode = getShuffleMode();
                Playlist loadedList = Audio258189_PlaylistManager.getCurrentPlaylist();
                if (loadedList != null) {
                    playlist = loadedList;
                    playlist.repeatMode = repeatmode;
                    playlist.shuffleMode = shufflemode;
                    // The loaded list is merged with the service's state, shown, and saved back to
                    // the file, then pushed to the service when the check above allowed it.
                    mergeWithServicePlaylist(playlist);
                    refreshList();
                    updateModeIndicators();
                    savePlaylist();
                    if (playingCurrentList) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }
                    // Redraws the bar and, when the service is paused on this list, restarts the
                    // blink.
                    updateSeekBar();
                    if (audioService != null && isPlayingCurrentPlaylist()
                            && audioService.getState() == AudioService.PlayerState.Paused) {
                        startBlinking();
                    }
                }
            } else if ("com.mivorio.dev540217.app737912.Audio258189.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED"
                    .equals(action)) {
                // No saved list to load, so the list is rebuilt from the resource arrays.
                expandPlaylist();
            } else if ("com.mivorio.dev540217.app737912.Audio258189.PlaylistManager.broadcast.PLAYLIST_EXPANDED"
                    .equals(action)) {
                // Same steps as a load, except the expanded list is not saved here and the
                // animation stops even when no list came back.
                if (audioService == null
                        || audioService.getPlaylist() != null && !audioService.getPlaylist().isSameList(playlist))
                    playingCurrentList = false;
                Playlist.RepeatMode repeatmode = getRepeatMode();
                Playlist.ShuffleMode shufflemode = getShuffleMode();
                Playlist loadedList = Audio258189_PlaylistManager.getCurrentPlaylist();
                if (loadedList != null) {
                    playlist = loadedList;
                    playlist.repeatMode = repeatmode;
                    playlist.shuffleMode = shufflemode;
                    mergeWithServicePlaylist(playlist);
                    refreshList();
                    updateModeIndicators();
                    if (playingCurrentList) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }
                }
                stopRefreshAnimation();
            } else if (!"com.mivorio.dev540217.app737912.Audio258189.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
                    && "com.mivorio.dev540217.app737912.Audio258189.PlaylistManager.broadcast.ERROR".equals(action)) {
                // The STATUS extra names a PlaylistStatus, and valueOf throws for any other name;
                // only ERROR_EXPANDING has an effect.
                String status = intent.getStringExtra("com.mivorio.dev540217.app737912.PlaylistManager.extra.STATUS");
                if (status != null) {
                    PlaylistStatus playlistStatus = PlaylistStatus.valueOf(status);
                    switch (playlistStatus) {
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

    /**
     * Player broadcasts are ignored unless the service holds this screen's list.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (isPlayingCurrentPlaylist()) {
                if ("com.mivorio.dev540217.app737912.broadcast.STATE_CHANGED".equals(action)) {
                    // The STATE extra must name an AudioService.PlayerState; a missing or unknown
                    // name makes valueOf throw.
                    String state = intent.getStringExtra("com.mivorio.dev540217.app737912.extra.STATE");
                    switch (AudioService.PlayerState.valueOf(state)) {
                        // Preparing shows the pause button and resets the position before playback
                        // starts.
                        case Preparing:
                            if (audioService != null)
                                setTrackTitle(audioService.getNowPlayingText());
                            updatePlayPauseButtons(true);
                            stopBlinking();
                            if (seekBar != null)
                                seekBar.setProgress(0);
                            setCurrentTime("0:00");
                            break;

                        // Stopped resets the bar, shows play, stops the blink and blanks the title
                        // unless it already reads no_track.
                        case Stopped:
                            resetSeekBar();
                            updatePlayPauseButtons(false);
                            stopBlinking();
                            if (statusText != null && !statusText.equals(getString(R.string.no_track)))
                                setTrackTitle("");
                            break;

                        // Playing refreshes the bar, which restarts progressUpdater.
                        case Playing:
                            updateSeekBar();
                            updatePlayPauseButtons(true);
                            stopBlinking();
                            break;

                        case Paused:
                            updatePlayPauseButtons(false);
                            startBlinking();
                            break;

                        default:
                            break;
                    }
                    // The rows redraw after every state change so they pick up the player's new
                    // state.
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null)
                        adapter.notifyDataSetChanged();
                } else if ("com.mivorio.dev540217.app737912.broadcast.POSITION_CHANGED".equals(action)) {
                    if (seekBar != null) {
                        // A missing SEEK_POSITION extra reads as 0.
                        int position = intent.getIntExtra("com.mivorio.dev540217.app737912.extra.SEEK_POSITION", 0);
                        seekBar.setProgress(position);
                        setCurrentTime(TimeFormatter.format(position));
                    }
                } else if ("com.mivorio.dev540217.app737912.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                    String nowPlayingText = intent.getStringExtra("com.mivorio.dev540217.app737912.extra.NOW_PLAYING_TEXT");
                    // Empty text becomes no_track; while the player is stopped, other text is
                    // blanked unless the title already reads no_track.
                    if (nowPlayingText == null || nowPlayingText.length() == 0)
                        nowPlayingText = getString(R.string.no_track);
                    else if (audioService != null && audioService.getState() == AudioService.PlayerState.Stopped && statusText != null && !statusText.equals(getString(R.string.no_track)))
                        nowPlayingText = "";
                    setTrackTitle(nowPlayingText);
                } else if (!"com.mivorio.dev540217.app737912.broadcast.TRACK_CHANGED".equals(action)
                        && "com.mivorio.dev540217.app737912.broadcast.ERROR".equals(action)) {
                    // TRACK_CHANGED has no effect; ERROR puts its message in the title.
                    String errorMessage = intent.getStringExtra("com.mivorio.dev540217.app737912.extra.ERROR_MESSAGE");
                    if (errorMessage != null)
                        setTrackTitle(errorMessage);
                }
            }
        }
    }

    /**
     * Reconciles the cache records with the files on disk and with the player's state, on a
     * background thread, once per cache connection; activity must be set before execute.
     */
    final class CacheStatusTask extends AsyncTask {
        Audio258189 activity;

        @Override
        protected final Object doInBackground(Object params[]) {
            boolean changed;
            if (activity.playlist != null && activity.audioCacheService != null) {
                // The cache policy is read once per run.
                boolean cachingEnabled = CachePolicy.isCachingEnabled();
                boolean autoDownload = CachePolicy.isAutoDownloadEnabled();
                if (activity.audioService != null) {
                    boolean playingCurrentList = activity.playlist.isSameList(activity.audioService.getPlaylist());
                    AudioItem currentItem;
                    // When the service plays another list, rows are compared with
                    // AudioItem.empty() instead of its current item.
                    if (playingCurrentList)
                        currentItem = activity.audioService.getCurrentItem();
                    else
                        currentItem = AudioItem.empty();
                    int count = activity.playlist.size();
                    changed = false;
                    // isCancelled is checked before each row, so onStop's cancel ends the scan
                    // between rows.
                    for (int j = 0; j < count && !isCancelled(); j++) {
                        AudioItem audioItem = activity.playlist.getItem(j);
                        if (audioItem != null) {
                            String uri = audioItem.uri;
                            boolean isPlayingCurrentItem = audioItem.isSameAs(currentItem);
                            if (activity.audioCacheService.contains(uri)) {
                                CacheItem cacheItem = activity.audioCacheService.getItem(uri);
                                // A record marked cached loses the mark when caching is off or its
                                // file is gone. Example: caching on and the file deleted give
                                // setCached(uri, false) and a redraw.
                                if (cacheItem.cached && !(cachingEnabled && activity.isCachedFileOnDisk(uri))) {
                                    activity.audioCacheService.setCached(uri, false);
                                    changed = true;
                                }
                                CacheItem.CacheState state = cacheItem.state;
                                // With auto-download on, a queued downloadable track that is not a
                                // live stream starts downloading.
                                if (autoDownload && state == CacheItem.CacheState.QUEUED) {
                                    if (audioItem.isDownloadable() && !audioItem.type.isLiveStream())
                                        activity.audioCacheService.startDownload(audioItem.uri, false, false);
                                } else if ((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING) && (!playingCurrentList || !isPlayingCurrentItem)) {
                                    // A PLAYING or STREAMING record for a row the player is not on
                                    // becomes STOPPED.
                                    activity.audioCacheService.setStatus(uri, CacheItem.CacheState.STOPPED);
                                    changed = true;
                                }
                            }
                            // The player's current row is marked STREAMING or PLAYING while
                            // playing and PAUSED while paused; each such mark counts as a change.
                            if (playingCurrentList && isPlayingCurrentItem) {
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        activity.audioCacheService.setStatus(uri, CacheItem.CacheState.STREAMING);
                                        changed = true;
                                    } else {
                                        activity.audioCacheService.setStatus(uri, CacheItem.CacheState.PLAYING);
                                        changed = true;
                                    }
                                } else if (activity.audioService.isPaused()) {
                                    activity.audioCacheService.setStatus(uri, CacheItem.CacheState.PAUSED);
                                    changed = true;
                                }
                            }
                        }
                    }
                } else {
                    // Without a player only the cached marks are checked.
                    int count = activity.playlist.size();
                    changed = false;
                    for (int j = 0; j < count && !isCancelled(); j++) {
                        AudioItem audioItem = activity.playlist.getItem(j);
                        if (audioItem != null) {
                            String uri = audioItem.uri;
                            if (activity.audioCacheService.contains(uri) && activity.audioCacheService.getItem(uri).cached
                                    && !(cachingEnabled && activity.isCachedFileOnDisk(uri))) {
                                activity.audioCacheService.setCached(uri, false);
                                changed = true;
                            }
                        }
                    }
                }
            } else {
                changed = false;
            }
            return new Boolean(changed);
        }

        @Override
        protected final void onCancelled() {
        }

        /**
         * Runs on the UI thread and redraws the rows only when the scan was not cancelled and
         * changed something.
         */
        @Override
        protected final void onPostExecute(Object obj) {
            Boolean changed = (Boolean) obj;
            if (!isCancelled() && changed.booleanValue() && activity.recyclerView != null) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null)
                    adapter.notifyDataSetChanged();
            }
        }
    }
}
