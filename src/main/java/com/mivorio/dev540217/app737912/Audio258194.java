/*
 * Runs an audio player screen that lists a playlist built from resource arrays, binds to a
 * playback service and a cache service, and mirrors their state in the controls, seek bar and list
 * rows. The playlist is either built directly in onCreate or loaded and expanded by a separate
 * playlist manager service. Broadcasts from that manager reach PlaylistManagerReceiver, which
 * replaces the playlist field and hands the new list to the playback service. Playback broadcasts
 * drive the title, buttons, seek bar and blinking time, while buttons and menus send action
 * intents back to the service. Shuffle and repeat modes live in shared preferences; onStart binds
 * and registers, and onStop undoes it.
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
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.AlertDialog;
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
 * Acts as the click listener for the control buttons and as the row click and row context-menu
 * listener of its PlaylistAdapter; most playback actions reach the player only when
 * isPlayingCurrentPlaylist finds the service holding the same list as this screen.
 */
public class Audio258194 extends MivorioActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener
{
    /**
     * Static, so one helper is shared by every instance of this screen; it is used only by
     * isParentReachable.
     */
    private static MivorioActivity.ParentNavigationHelper helper = new MivorioActivity.ParentNavigationHelper();

    /**
     * Stays -1 until onCreate reads the rotation of the default display, and keeps -1 if no
     * display is returned.
     */
    private int displayRotation = -1;
    /**
     * Set true when the system asks for a non-configuration instance, and reset to false in
     * onPause.
     */
    private boolean retainingInstance;
    protected RecyclerView recyclerView;
    /**
     * Also read by savePlaylistState for the first fully visible row and by refreshPlaylistAdapter
     * to scroll back to that row.
     */
    protected LinearLayoutManager layoutManager;
    /**
     * True when the track arrays need the playlist manager to expand them; it chooses between the
     * manager path and direct building in onCreate, and gates the save in onStop and the reload in
     * onRestart.
     */
    private boolean playlistExpandable;
    /**
     * When true, the next service connection or adapter refresh starts track 0; onCreate clears
     * it, and each of those two places clears it after acting.
     */
    private boolean pendingPlaylistRefresh;
    /**
     * The refresh item of the options menu, or null before the menu exists or when
     * needsRefreshAction removed it; its action view is expanded while the manager expands the
     * playlist.
     */
    private MenuItem refreshMenuItem;
    /**
     * Remembers a request to show refresh progress made while refreshMenuItem was still null, so
     * onCreateOptionsMenu can apply it later; it is also saved across recreation.
     */
    private boolean refreshPending;
    /**
     * Whether the refresh item stays in the options menu; onCreate sets it for expandable
     * playlists.
     */
    private boolean needsRefreshAction;
    /**
     * The last text given to setTrackTitle, kept even while the title view is absent so it can be
     * saved and shown again after recreation.
     */
    private String statusText;
    /**
     * Content view of dialog 2; onSaveInstanceState reads the scroll offset of its scroll view.
     */
    private View trackInfoView;
    /**
     * True while dialog 2 is meant to be on screen; cleared by its OK button or by cancelling, and
     * saved so that on recreation onCreate asks for a maximum playlist age of zero.
     */
    boolean showingTrackInfo;
    /**
     * Vertical scroll offset of the info dialog, applied after layout when the description is
     * shown and reset to 0 whenever new info is filled in.
     */
    int scrollY;
    /**
     * Text fields shown by dialog 2, filled before showDialog(2) and read in onPrepareDialog; an
     * empty or null field hides its heading, line and text.
     */
    String trackTitle;
    String trackAlbum;
    String trackArtist;
    String trackYear;
    String trackShoutcast;
    String trackDescription;
    /**
     * The item whose info dialog 3 is fetching; non-null only during a fetch and saved across
     * recreation, which makes onCreate ask for a maximum playlist age of zero.
     */
    AudioItem pendingItem;
    /**
     * The running info fetch, cancelled when dialog 3 is cancelled or the activity is destroyed.
     */
    TrackInfoTask infoTask;
    /**
     * URL of the last stream whose info fetch returned null, so isNewTrackHtml skips fetching it
     * again; it is written from the stream fetch callback and read when dialog 3 is prepared.
     */
    volatile String lastBadHtml;

    /**
     * The list this screen shows; it is built in onCreate, replaced by the manager's loaded or
     * expanded list, or swapped for the service's own object when that holds the same list.
     */
    private Playlist playlist;
    /**
     * Set on connection and cleared only in onDestroy, so after onServiceDisconnected it still
     * points at the last service while serviceBound is false.
     */
    private AudioService audioService;
    private boolean serviceBound = false;
    /**
     * Passed to AppInfo.getAppName when share text falls back to the app name; this screen keeps
     * it at -1.
     */
    int appNameResId = -1;
    private AudioCacheService cacheService;
    private boolean cacheBound;
    private CacheSyncTask cacheSyncTask;
    /**
     * Gates for the ringtone, notification and alarm context entries and their handlers: while
     * false, the entries are not added and a selection of those groups does nothing.
     */
    private boolean ringtoneAllowed = false;
    private boolean notificationAllowed = false;
    private boolean alarmAllowed = false;
    /**
     * Share entries are offered in the row menu and handled while this is true.
     */
    private boolean shareAllowed = true;
    /**
     * Decides in onCreateOptionsMenu whether the share item is shown as an action or removed.
     */
    private boolean showShareAction = true;

    /**
     * seekBar is looked up again by each updateSeekBar call and cleared in onStop; the time views
     * are looked up on first use.
     */
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    /**
     * Visibility the blink runnable applies on its next tick.
     */
    private boolean blinkVisible = false;
    private TextView trackTitleView;
    /**
     * Play and pause occupy the same place: updatePlayPauseButtons shows one of them and hides the
     * other.
     */
    private ImageButton playButton;
    private ImageButton pauseButton;

    /**
     * The context action waiting on a permission, 1 for ringtone, 2 for notification and 3 for
     * alarm, with the row it came from; both are -1 while nothing waits.
     */
    private int pendingRequestCode = -1;
    private int pendingTrackIndex = -1;

    /**
     * Replaced in onStart by the stored player type.
     */
    private PlayerType playerType = PlayerType.STREAM;
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    private Toast toast = null;
    /**
     * Background color from the toolbar swatch, applied to the music controls.
     */
    private int toolbarColor;
    /**
     * A mostly opaque white used until setPrimaryColor derives colors from the theme or swatch;
     * primary tints playback controls and active modes, secondary tints inactive modes.
     */
    private int primaryColor = 0xDFFFFFFF;
    private int secondaryColor = 0xDFFFFFFF;

    /**
     * Set when bindService is called and before the connection arrives, so onStart does not bind
     * twice and onStop still unbinds a binding that has not connected yet.
     */
    private boolean serviceStarting = false;

    /**
     * Created with the activity on the main thread, so its posts run there; fetch callbacks post
     * through it before touching dialogs and fields.
     */
    private final Handler handler = new Handler();

    /**
     * Connection to the playback service; on connect it settles which playlist object both sides
     * use before updating the controls.
     */
    private ServiceConnection playerConnection = new ServiceConnection()
    {
        @Override
        public void onServiceConnected(ComponentName componentName, IBinder iBinder)
        {
            ServiceBinder binder = (ServiceBinder)iBinder;
            // The binder carries a reference to the service object, which is cast to this app's
            // playback service class.
            audioService = (AudioService)binder.serviceRef.get();
            serviceBound = true;

            // Runs first so the seek bar, times, title and buttons reflect the service before any
            // playlist change.
            updateSeekBar();

            // A service that is already paused starts the blinking time display at once, as a
            // Paused broadcast would.
            if (audioService.getState() == AudioService.PlayerState.Paused)
            {
                if (blinkTimer != null)
                {
                    blinkTimer.start();
                }
            }

            if (playlist != null && audioService != null)
            {
                Playlist pl = audioService.getPlaylist();
                // A service with no list or an empty one takes this screen's playlist without
                // starting playback.
                if (pl == null || pl.size() == 0)
                {
                    // Hand our playlist to the service
                    audioService.setPlaylist(playlist);
                    audioService.startPosition = 0;
                    audioService.setAutoPlay(false);
                }
                else
                {
                    Playlist newPlaylist = pl;
                    // When the service holds the same list, this screen adopts the service's
                    // object, so the current index and player state in the rows are the service's;
                    // a different list is left with the service untouched.
                    if (playlist.isSameList(newPlaylist))
                    {
                        playlist = newPlaylist;
                        audioService.startPosition = 0;
                        audioService.setAutoPlay(false);
                        PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
                        if (adapter != null)
                        {
                            adapter.setPlaylist(newPlaylist);
                        }
                    }
                }

                // Track 0 starts only here, after the connection, since playTrackAt does nothing
                // without a service.
                if (pendingPlaylistRefresh)
                {
                    playTrackAt(0);
                    pendingPlaylistRefresh = false;
                }
            }

            // Both indicators are redrawn from the stored modes.
            updateShuffleIndicator(getShuffleMode());
            updateRepeatIndicator(getRepeatMode());
        }

        @Override
        public void onServiceDisconnected(ComponentName componentName)
        {
            // Only the flag changes; audioService keeps its last value.
            serviceBound = false;
        }
    };

    /**
     * Connection to the cache service; each connection starts a new CacheSyncTask, which onStop
     * cancels.
     */
    private ServiceConnection cacheConnection = new ServiceConnection()
    {
        @Override
        public void onServiceConnected(ComponentName componentName, IBinder iBinder)
        {
            ServiceBinder binder = (ServiceBinder)iBinder;
            cacheService = (AudioCacheService)binder.serviceRef.get();
            cacheBound = true;
            // Switches the cache service to this screen's own cache file, saving the one it had.
            cacheService.queueSave("Audio258194_cache.dat");
            // The task reads this activity's fields from its background thread, so it is given the
            // activity before execute.
            cacheSyncTask = new CacheSyncTask();
            cacheSyncTask.activity = Audio258194.this;
            cacheSyncTask.execute();
        }

        @Override
        public void onServiceDisconnected(ComponentName componentName)
        {
            cacheBound = false;
        }
    };

    // Toggles the current time view while playback is paused
    private BlinkController blinkTimer = new BlinkController(new Runnable()
    {
        @Override
        public void run()
        {
            // Each tick applies blinkVisible and then flips it, so the current time view
            // alternates between shown and hidden.
            if (currentTimeView != null)
            {
                if (blinkVisible)
                {
                    currentTimeView.setVisibility(View.VISIBLE);
                }
                else
                {
                    currentTimeView.setVisibility(View.INVISIBLE);
                }
                blinkVisible = !blinkVisible;
            }
        }
    });

    /**
     * Receives playback service broadcasts; every one is ignored unless the service is playing
     * this screen's list.
     */
    public class AudioServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            if (isPlayingCurrentPlaylist())
            {
                if ("com.mivorio.dev540217.app737912.broadcast.STATE_CHANGED".equals(action))
                {
                    String stateString = intent.getStringExtra("com.mivorio.dev540217.app737912.extra.STATE");
                    // valueOf throws if the extra is null or names no PlayerState, so the service
                    // has to send a valid state name.
                    AudioService.PlayerState state = AudioService.PlayerState.valueOf(stateString);
                    switch (state)
                    {
                        // A new track is preparing: the title comes from the service, pause is
                        // shown, blinking stops with the time visible, and progress goes back to
                        // 0:00.
                        case Preparing:
                            if (Audio258194.this.audioService != null)
                            {
                                setTrackTitle(Audio258194.this.audioService.getNowPlayingText());
                            }
                            updatePlayPauseButtons(true);
                            if (blinkTimer != null && currentTimeView != null)
                            {
                                blinkTimer.stop();
                                currentTimeView.setVisibility(View.VISIBLE);
                            }
                            if (seekBar != null)
                            {
                                seekBar.setProgress(0);
                            }
                            setCurrentTime("0:00");
                            break;

                        case Playing:
                            // Playing refreshes the seek bar, which also schedules the one-second
                            // progress loop.
                            updateSeekBar();
                            updatePlayPauseButtons(true);
                            if (blinkTimer != null && currentTimeView != null)
                            {
                                blinkTimer.stop();
                                currentTimeView.setVisibility(View.VISIBLE);
                            }
                            break;

                        case Paused:
                            // Paused shows play and starts blinking the current time.
                            updatePlayPauseButtons(false);
                            if (blinkTimer != null)
                            {
                                blinkTimer.start();
                            }
                            break;

                        case Stopped:
                            // The seek bar may have been cleared by onStop, so it is looked up
                            // again before resetting.
                            if (seekBar == null)
                            {
                                seekBar = (SeekBar)findViewById(R.id.seekbar);
                            }
                            if (seekBar != null)
                            {
                                seekBar.setProgress(0);
                            }
                            setCurrentTime("0:00");
                            updatePlayPauseButtons(false);
                            if (blinkTimer != null && currentTimeView != null)
                            {
                                blinkTimer.stop();
                                currentTimeView.setVisibility(View.VISIBLE);
                            }
                            String noTrack = getString(R.string.no_track);
                            // A stopped player blanks the title unless it shows the no-track text;
                            // for example a song title becomes empty, while the no-track text
                            // stays.
                            if (statusText != null && !statusText.equals(noTrack))
                            {
                                setTrackTitle("");
                            }
                            break;

                        default:
                            break;
                    }
                    // Rows are redrawn after every state change so they show which track plays and
                    // how.
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null)
                    {
                        adapter.notifyDataSetChanged();
                    }
                }
                else if ("com.mivorio.dev540217.app737912.broadcast.POSITION_CHANGED".equals(action))
                {
                    if (seekBar != null)
                    {
                        // The position goes straight into the seek bar, whose maximum is the
                        // service duration, so both use the same unit that TimeFormatter formats.
                        int position = intent.getIntExtra("com.mivorio.dev540217.app737912.extra.SEEK_POSITION", 0);
                        seekBar.setProgress(position);
                        setCurrentTime(TimeFormatter.format(position));
                    }
                }
                else if ("com.mivorio.dev540217.app737912.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
                {
                    String nowPlaying = intent.getStringExtra("com.mivorio.dev540217.app737912.extra.NOW_PLAYING_TEXT");
                    // An empty or null text shows the no-track string; a non-empty text arriving
                    // while the player is stopped is blanked unless the title currently reads the
                    // no-track string.
                    if (nowPlaying == null || nowPlaying.length() == 0)
                    {
                        nowPlaying = getString(R.string.no_track);
                    }
                    else if (Audio258194.this.audioService != null)
                    {
                        if (Audio258194.this.audioService.getState() == AudioService.PlayerState.Stopped)
                        {
                            String noTrack = getString(R.string.no_track);
                            if (statusText != null && !statusText.equals(noTrack))
                            {
                                nowPlaying = "";
                            }
                        }
                    }
                    setTrackTitle(nowPlaying);
                }
                else if (!"com.mivorio.dev540217.app737912.broadcast.TRACK_CHANGED".equals(action)
                        && "com.mivorio.dev540217.app737912.broadcast.ERROR".equals(action))
                {
                    // Only ERROR broadcasts reach this branch, and TRACK_CHANGED matches none of
                    // the branches above; a null message leaves the title as it is.
                    String errorMessage = intent.getStringExtra("com.mivorio.dev540217.app737912.extra.ERROR_MESSAGE");
                    if (errorMessage != null)
                    {
                        setTrackTitle(errorMessage);
                    }
                }
            }
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            if ("com.mivorio.dev540217.app737912.SetRingtoneService.RINGTONE_SET".equals(action))
            {
            }
            else if ("com.mivorio.dev540217.app737912.SetRingtoneService.ERROR".equals(action))
            {
            }
        }
    }

    /**
     * Receives results from the playlist manager service, which hands lists over through its
     * static current playlist rather than inside the intent.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            if ("com.mivorio.dev540217.app737912.Audio258194.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
            {
                // Computed before the field is replaced, because the isSameList test must compare
                // against the playlist that was loaded before this broadcast. A service with no
                // playlist counts as following this list.
                boolean hadEquivalentPlaylist = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSameList(playlist));
                // The modes are read from preferences before the swap, so the new list takes the
                // user's current shuffle and repeat settings rather than whatever it was saved
                // with.
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist newPlaylist = Audio258194_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null)
                {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    // The service is synced before the adapter refresh, so the rows show the index
                    // and player state copied from the player.
                    syncServicePlaylist(playlist);
                    refreshPlaylistAdapter();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());
                    // A freshly loaded list is written back through the manager at once.
                    savePlaylist();

                    // Hands the new list to the service even when syncServicePlaylist returned
                    // early for it.
                    if (hadEquivalentPlaylist)
                    {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }

                    // Refreshes the controls, then starts blinking if the player is paused on this
                    // list.
                    updateSeekBar();

                    if (audioService != null)
                    {
                        if (isPlayingCurrentPlaylist())
                        {
                            if (audioService.getState() == AudioService.PlayerState.Paused)
                            {
                                if (blinkTimer != null)
                                {
                                    blinkTimer.start();
                                }
                            }
                        }
                    }
                }
            }
            else if ("com.mivorio.dev540217.app737912.Audio258194.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
            {
                // Nothing could be loaded, so the list is expanded from the resource arrays
                // instead.
                expandPlaylist();
            }
            else if ("com.mivorio.dev540217.app737912.Audio258194.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
            {
                // Mirrors the loaded case, except that nothing is saved here, because the expand
                // request asks the manager to save afterwards, and the refresh progress is hidden
                // even when no list arrived.
                boolean hadEquivalentPlaylist = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSameList(playlist));
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist newPlaylist = Audio258194_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null)
                {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    refreshPlaylistAdapter();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());

                    if (hadEquivalentPlaylist)
                    {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }
                }
                hideRefreshItem();
            }
            else if ("com.mivorio.dev540217.app737912.Audio258194.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action))
            {
            }
            else if ("com.mivorio.dev540217.app737912.Audio258194.PlaylistManager.broadcast.ERROR".equals(action))
            {
                // valueOf throws on a name that is no PlaylistStatus; only an expansion error
                // collapses the refresh progress, other errors leave it showing.
                String statusName = intent.getStringExtra("com.mivorio.dev540217.app737912.PlaylistManager.extra.STATUS");
                if (statusName != null)
                {
                    PlaylistStatus status = PlaylistStatus.valueOf(statusName);
                    switch (status)
                    {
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

    public class AudioCacheServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
        }
    }

    // Hands the newly loaded playlist to the service, keeping its current track
    private void syncServicePlaylist(Playlist newPlaylist)
    {
        // A service with no list just receives the new one. Otherwise, when the service's list is
        // neither matched by this screen's list nor the same list as the new one, it belongs
        // elsewhere and is left alone.
        if (audioService != null && newPlaylist != null)
        {
            Playlist pl = audioService.getPlaylist();
            if (pl != null)
            {
                Playlist.sync();
                // Index carry-over is skipped when matches reports the service list as the
                // activity's playlist object. The player state is copied either way.
                if (!pl.matches(playlist))
                {
                    if (!pl.isSameList(newPlaylist))
                    {
                        return;
                    }
                    // Finds where the service's current track sits in the new list: the service's
                    // own index is kept when it still points at that track, else the item is
                    // searched by identity and then by URI. For example, a track playing at index
                    // 3 that sits at index 5 after a reload makes the new list current at 5.
                    int index = pl.getCurrentIndex();
                    if (index == -1 || !AudioItem.areSame(pl.getItem(index), audioService.getCurrentItem()))
                    {
                        AudioItem item = audioService.getCurrentItem();
                        if (item != null)
                        {
                            index = newPlaylist.indexOf(item);
                            if (index == -1)
                            {
                                index = newPlaylist.indexOfUri(item.uri);
                            }
                        }
                        else
                        {
                            // No current item gives -1, and an index is applied only when
                            // isValidIndex accepts it.
                            index = -1;
                        }
                    }
                    if (newPlaylist.isValidIndex(index))
                    {
                        newPlaylist.setCurrentIndex(index);
                    }
                }
                // The player state is copied so rows can show playing or paused for the current
                // track.
                newPlaylist.playerState = audioService.getState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.startPosition = 0;
        }
    }

    @Override
    public void onClick(View view)
    {
        if (view != null)
        {
            int id = view.getId();
            if (id == R.id.play)
            {
                // Play takes the player over with this list, starting at its current index, or at
                // 0 when there is no list.
                if (audioService != null)
                {
                    audioService.setPlaylist(playlist);
                    audioService.startPosition = 0;
                    Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    int position = playlist != null ? playlist.getCurrentIndex() : 0;
                    intent.putExtra("com.mivorio.dev540217.app737912.extra.TRACK_INDEX", position);
                    intent.putExtra("com.mivorio.dev540217.app737912.extra.PLAYER_TYPE", 0);
                    startService(intent);
                }
            }
            else if (id == R.id.pause)
            {
                // Pause and stop are sent to the service whatever list it is playing.
                if (audioService != null)
                {
                    Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(intent);
                }
            }
            else if (id == R.id.stop)
            {
                if (audioService != null)
                {
                    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
            }
            else if (id == R.id.prev)
            {
                // With the player on this list, previous and next go to the service; otherwise
                // they only move the selection in this list and redraw, without playing anything.
                if (isPlayingCurrentPlaylist())
                {
                    Intent intent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                else
                {
                    if (playlist != null)
                    {
                        playlist.previous();
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null)
                        {
                            adapter.notifyDataSetChanged();
                        }
                    }
                    else
                    {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
            }
            else if (id == R.id.next)
            {
                if (isPlayingCurrentPlaylist())
                {
                    Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                else
                {
                    if (playlist != null)
                    {
                        playlist.advance(Playlist.AdvanceReason.MANUAL);
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null)
                        {
                            adapter.notifyDataSetChanged();
                        }
                    }
                    else
                    {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
            }
            else if (id == R.id.indicator_shuffle)
            {
                // Shuffle toggles: SEQUENTIAL turns on SHUFFLE, any other mode returns to
                // SEQUENTIAL, each with a toast.
                Playlist.ShuffleMode mode = getShuffleMode();
                if (mode == Playlist.ShuffleMode.SEQUENTIAL)
                {
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                }
                else
                {
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
            }
            else if (id == R.id.indicator_repeat)
            {
                // Repeat cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF, with a toast at each
                // step.
                Playlist.RepeatMode repeatMode = getRepeatMode();
                switch (repeatMode)
                {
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
    public final void onItemClick(int i)
    {
        // Negative positions are ignored; any other row is played through playTrackAt.
        if (i >= 0)
        {
            playTrackAt(i);
        }
    }

    /**
     * Derives and applies the control colors. -1 takes the primary color from the toolbar theme,
     * and without a toolbar theme primaryColor keeps its previous value. The secondary color
     * starts as the primary and is replaced by the theme's secondary for that primary when a
     * toolbar theme exists. Controls absent from the layout are skipped.
     */
    private void setPrimaryColor(int color)
    {
        if (color == -1)
        {
            int themeId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
            if (themeId != 0)
            {
                primaryColor = ThemeUtils.getPrimaryColor(ThemeUtils.createThemedContext(this, themeId));
            }
        }
        else
        {
            primaryColor = color;
        }
        secondaryColor = primaryColor;
        int toolbarThemeId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
        if (toolbarThemeId != 0x00000000)
        {
            secondaryColor = ThemeUtils.getSecondaryColor(ThemeUtils.createThemedContext(this, toolbarThemeId), primaryColor);
        }
        // Playback buttons, the title and the time texts take the primary color; the shuffle and
        // repeat indicators take the secondary one.
        ImageView imageView = (ImageView)findViewById(R.id.play);
        if (imageView != null)
        {
            imageView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }
        imageView = (ImageView)findViewById(R.id.pause);
        if (imageView != null)
        {
            imageView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }
        TextView textView = (TextView)findViewById(R.id.track_title);
        if (textView != null)
        {
            textView.setTextColor(primaryColor);
        }
        textView = (TextView)findViewById(R.id.time_current);
        if (textView != null)
        {
            textView.setTextColor(primaryColor);
        }
        imageView = (ImageView)findViewById(R.id.prev);
        if (imageView != null)
        {
            imageView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }
        imageView = (ImageView)findViewById(R.id.next);
        if (imageView != null)
        {
            imageView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }
        imageView = (ImageView)findViewById(R.id.indicator_shuffle);
        if (imageView != null)
        {
            imageView.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
        }
        imageView = (ImageView)findViewById(R.id.indicator_repeat);
        if (imageView != null)
        {
            imageView.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
        }
        textView = (TextView)findViewById(R.id.time_total);
        if (textView != null)
        {
            textView.setTextColor(primaryColor);
        }
    }


    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        // Code 50 is the write-settings screen opened by requestWriteSettingsPermission; its
        // result code is not consulted, because canWriteSettings asks the system directly. When
        // granted, the waiting action goes on to the storage check; otherwise it is dropped.
        if (requestCode == 50)
        {
            if (canWriteSettings())
            {
                if (pendingRequestCode != -1 && pendingTrackIndex != -1)
                {
                    checkStoragePermission(pendingRequestCode, pendingTrackIndex);
                }
            }
            else
            {
                pendingRequestCode = -1;
                pendingTrackIndex = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }


    @Override
    public String[] getParentClassNamesArray()
    {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isToolbarEnabled()
    {
        return true;
    }

    @Override
    protected boolean isParentReachable()
    {
        // The parent counts as reachable when the shared helper finds it for the given key.
        return helper.isReachable(this, "material");
    }

    @Override
    protected boolean isDetailActivity()
    {
        return false;
    }

    @Override
    protected String getActivityTitleForAnalytics()
    {
        return getString(R.string.Audio258194_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics()
    {
        return "Audio";
    }

    @Override
    protected boolean getHandleCustomWindowColor()
    {
        return false;
    }

    @Override
    protected void setContentView()
    {
        setContentView(R.layout.audio_main);
    }

    @Override
    public void onBackPressed()
    {
        super.onBackPressed();
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setToolbarTitle(R.string.Audio258194_activity_title);

        // The music controls are inflated from a stub before any control is looked up.
        ViewStub stub = (ViewStub)findViewById(R.id.music_controls);
        if (stub != null)
        {
            stub.setLayoutResource(R.layout.music_controls);
            // The inflated controls keep the id they have in their own
            // layout.
            stub.setInflatedId(View.NO_ID);
            View inflatedView = stub.inflate();
            // If inflation yields no view, the stub is hidden.
            if (inflatedView == null)
            {
                stub.setVisibility(View.GONE);
            }
        }
        // Play and pause are cached in fields for updatePlayPauseButtons; the other buttons only
        // get this activity as click listener.
        if (playButton == null)
        {
            playButton = (ImageButton)findViewById(R.id.play);
        }
        if (playButton != null)
        {
            playButton.setOnClickListener(this);
        }
        if (pauseButton == null)
        {
            pauseButton = (ImageButton)findViewById(R.id.pause);
        }
        if (pauseButton != null)
        {
            pauseButton.setOnClickListener(this);
        }
        ImageButton button = (ImageButton)findViewById(R.id.prev);
        if (button != null)
        {
            button.setOnClickListener(this);
        }
        button = (ImageButton)findViewById(R.id.next);
        if (button != null)
        {
            button.setOnClickListener(this);
        }
        button = (ImageButton)findViewById(R.id.indicator_shuffle);
        if (button != null)
        {
            button.setOnClickListener(this);
        }
        button = (ImageButton)findViewById(R.id.indicator_repeat);
        if (button != null)
        {
            button.setOnClickListener(this);
        }

        // Used without a null test here and in playTrackAt, the service receiver and
        // onServiceConnected, so the layout has to supply R.id.recycler.
        recyclerView = (RecyclerView)findViewById(R.id.recycler);
        // Tells RecyclerView that adapter changes do not change its own size, which lets it skip a
        // layout pass on such changes.
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        boolean refreshingTrackInfo = false;
        // On recreation the track info fields, title text and refresh flags are restored from the
        // keys onSaveInstanceState wrote.
        if (savedInstanceState != null)
        {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            pendingItem = (AudioItem)savedInstanceState.getParcelable("GettingTrackInfo");
            // A saved pendingItem means an info fetch was running when the state was saved.
            refreshingTrackInfo = pendingItem != null;
            trackTitle = savedInstanceState.getString("TrackInfoTitle");
            trackAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackArtist = savedInstanceState.getString("TrackInfoArtist");
            trackYear = savedInstanceState.getString("TrackInfoYear");
            trackShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackDescription = savedInstanceState.getString("TrackInfoDescription");
            scrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null)
            {
                setTrackTitle(statusText);
            }
            refreshPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needsRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }
        pendingPlaylistRefresh = false;
        // When the manager is not busy, this screen picks its source itself; when it is, the
        // running load or expansion reports through playlistReceiver once onStart registers it.
        if (!Audio258194_PlaylistManager.isLoadingOrExpanding(this))
        {
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio258194_track_types, R.array.Audio258194_track_files);
            if (playlistExpandable)
            {
                needsRefreshAction = true;
                // 24 hours in milliseconds is 86,400,000. A showing or pending info dialog asks
                // for a maximum age of zero instead.
                long maxAge = 24 * 60 * 60 * 1000; // 24 hours
                if (showingTrackInfo || refreshingTrackInfo)
                {
                    maxAge = 0;
                }
                loadPlaylist(maxAge);
            }
            else
            {
                // If it's not expandable, just build it directly
                Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
                // Non-expandable lists are built synchronously from the four resource arrays, with
                // the stored modes and this class as owner, and shown at once.
                builder.path = "Audio258194/playlist_737912_540217_258194";
                Playlist.PlaylistBuilder loaded = builder.addTracks(this, R.array.Audio258194_track_files, R.array.Audio258194_track_titles, R.array.Audio258194_track_descriptions, R.array.Audio258194_track_types);
                loaded.sourceMode = Playlist.PlaylistSourceMode.AUTOMATIC;
                loaded.shuffleMode = getShuffleMode();
                loaded.repeatMode = getRepeatMode();
                loaded.ownerClassName = getClass().getName();
                playlist = loaded.build();
                refreshPlaylistAdapter();
            }
        }
        else
        {
            // A fresh start while the manager is busy still works out whether the refresh item
            // belongs in the menu; a recreated screen keeps the restored values.
            if (savedInstanceState == null)
            {
                playlistExpandable = Playlist.isExpandable(this, R.array.Audio258194_track_types, R.array.Audio258194_track_files);
                needsRefreshAction = playlistExpandable;
            }
            // Refresh progress shows while the manager expands; before the menu exists this only
            // sets refreshPending.
            if (Audio258194_PlaylistManager.isExpanding(this))
            {
                showRefreshItem();
            }
        }
        // Volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        LinearLayout contentAd = (LinearLayout)findViewById(R.id.contentAdLayout);
        AdManager.loadAds(this, contentAd);

        WindowManager windowManager = (WindowManager)getSystemService(Context.WINDOW_SERVICE);
        Display display = windowManager.getDefaultDisplay();
        if (display != null)
        {
            displayRotation = display.getRotation();
        }

        // Starts with theme colors; onToolbarSwatchReady applies the swatch colors later.
        setPrimaryColor(-1);
    }


    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);
        // With showShareAction the share item is always shown in the toolbar with its own icon;
        // otherwise it is removed.
        if (showShareAction)
        {
            MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null)
            {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (shareItem != null)
                {
                    shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        }
        else
        {
            menu.removeItem(R.id.share);
        }
        // The refresh item is kept so showRefreshItem and hideRefreshItem can expand and collapse
        // its action view, and a request made before the menu existed is applied now.
        if (needsRefreshAction)
        {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (refreshPending)
            {
                showRefreshItem();
            }
        }
        else
        {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        boolean handled = false;
        switch (item.getItemId())
        {
            case R.id.stop:
                // Stop from the menu goes to the service whatever list it plays.
                if (this.audioService != null)
                {
                    Intent stopIntent = new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass());
                    startService(stopIntent);
                }
                handled = true;
                break;

            case R.id.share:
                // Share text comes from the service when it has a track: its now-playing text
                // inside the listening_to string unless empty or the no-track text, then the
                // stream URI for URL items. Without a service track it is built from this list's
                // current item. For example, a stream titled Song gives listening_to of Song, a
                // space and the URI.
                String title = "";
                if (audioService != null && audioService.hasTrack())
                {
                    String playingText = audioService.getNowPlayingText();
                    if (playingText != null && playingText.length() > 0 && !playingText.equals(getString(R.string.no_track)))
                    {
                        title = getString(R.string.listening_to, playingText);
                    }
                    AudioItem item1 = audioService.getCurrentItem();
                    if (item1 != null)
                    {
                        if (item1.isUrl())
                        {
                            // Add stream URL to message text
                            if (title.length() > 0)
                            {
                                title += " ";
                            }
                            title += item1.uri;
                        }
                    }
                }
                else if (playlist != null && playlist.getCurrentIndex() != -1)
                {
                    title = buildNowPlayingText(playlist.getCurrentItem());
                }
                String text = title;
                // Nothing to share falls back to listening_to with the app name.
                if (text.length() == 0)
                {
                    String shareTitle = AppInfo.getAppName(this, appNameResId);
                    text = getString(R.string.listening_to, shareTitle);
                }
                Intent shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(Intent.EXTRA_TEXT, text);
                startActivity(shareIntent);
                handled = true;
                break;

            case R.id.refresh:
                // Saves the scroll position and current track before re-expanding the list.
                savePlaylistState();

                expandPlaylist();

                handled = true;
                break;

            case R.id.shuffle_mode_on:
                // These two set no handled flag, so the superclass also sees the selection; no
                // toast is shown.
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;

            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;

            case R.id.repeat_mode_off:
                // Repeat changes from the menu need a playlist; without one the item falls through
                // to the superclass.
                if (playlist != null)
                {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                }
                break;

            case R.id.repeat_mode_single:
                if (playlist != null)
                {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                }
                break;

            case R.id.repeat_mode_all:
                if (playlist != null)
                {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }
                break;

            case R.id.goto_current_track:
                // This menu entry only reports that there is no current track.
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;

            default:
                break;
        }
        return handled || super.onOptionsItemSelected(item);
    }

    @Override
    public boolean onContextItemSelected(MenuItem item)
    {
        // Rows add their entries with the track index as item id and the action as group id, as
        // onCreateTrackContextMenu shows.
        int index = item.getItemId();
        if (index == -1)
        {
            return super.onContextItemSelected(item);
        }
        switch (item.getGroupId())
        {
            // Groups 1, 2 and 3 set the track as ringtone, notification or alarm sound. Each needs
            // the write-settings grant first on API 23 and later, then storage permission, and the
            // group number travels on as the request code.
            case 1:
                if (ringtoneAllowed)
                {
                    if (canWriteSettings())
                    {
                        checkStoragePermission(1, index);
                    }
                    else
                    {
                        requestWriteSettingsPermission(1, index);
                    }
                }
                break;
            case 2:
                if (notificationAllowed)
                {
                    if (canWriteSettings())
                    {
                        checkStoragePermission(2, index);
                    }
                    else
                    {
                        requestWriteSettingsPermission(2, index);
                    }
                }
                break;
            case 3:
                if (alarmAllowed)
                {
                    if (canWriteSettings())
                    {
                        checkStoragePermission(3, index);
                    }
                    else
                    {
                        requestWriteSettingsPermission(3, index);
                    }
                }
                break;
            case 4:
                // Shares text built for the chosen track, falling back to the app name, or toasts
                // when the item or playlist is absent.
                if (shareAllowed)
                {
                    Intent intent = null;
                    if (playlist != null)
                    {
                        AudioItem item1 = playlist.getItem(index);
                        if (item1 != null)
                        {
                            String nowPlaying = buildNowPlayingText(item1);
                            if (nowPlaying.length() == 0)
                            {
                                String iconName = AppInfo.getAppName(this, appNameResId);
                                nowPlaying = getString(R.string.listening_to, iconName);
                            }
                            intent = new Intent(Intent.ACTION_SEND);
                            intent.setType("text/plain");
                            intent.putExtra(Intent.EXTRA_TEXT, nowPlaying);
                        }
                        else
                        {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                    }
                    else
                    {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    if (intent != null)
                    {
                        startActivity(intent);
                    }
                }
                break;
            case 6:
                // Track info: the item is parked in pendingItem and dialog 3 opens; its
                // preparation in onPrepareDialog starts the fetch.
                if (this.playlist != null)
                {
                    AudioItem item1 = this.playlist.getItem(index);
                    if (item1 != null)
                    {
                        this.pendingItem = item1;
                        showDialog(3);
                    }
                }
                break;
            case 11:
                // Group 11 downloads and plays, group 12 only downloads; the third argument of
                // startDownload matches the autoplay extra of the intent sent when the cache
                // service is not bound. Live streams are not downloaded.
                if (playlist != null)
                {
                    AudioItem item1 = playlist.getItem(index);
                    if (item1 != null && item1.isDownloadable())
                    {
                        boolean isRemoteFile = !item1.type.isLiveStream();
                        if (isRemoteFile)
                        {
                            if (cacheService != null)
                            {
                                cacheService.startDownload(item1.uri, false, true);
                            }
                            else
                            {
                                Intent cacheIntent = new Intent("com.mivorio.dev540217.app737912.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                cacheIntent.putExtra("com.mivorio.dev540217.app737912.extra.FROM_URI", item1.uri);
                                cacheIntent.putExtra("com.mivorio.dev540217.app737912.extra.AUTOPLAY", true);
                                startService(cacheIntent);
                            }
                        }
                    }
                }
                break;
            case 12:
                if (playlist != null)
                {
                    AudioItem item1 = playlist.getItem(index);
                    if (item1 != null && item1.isDownloadable())
                    {
                        boolean isRemoteFile = !item1.type.isLiveStream();
                        if (isRemoteFile)
                        {
                            if (cacheService != null)
                            {
                                cacheService.startDownload(item1.uri, false, false);
                            }
                            else
                            {
                                Intent cacheIntent = new Intent("com.mivorio.dev540217.app737912.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                cacheIntent.putExtra("com.mivorio.dev540217.app737912.extra.FROM_URI", item1.uri);
                                cacheIntent.putExtra("com.mivorio.dev540217.app737912.extra.AUTOPLAY", false);
                                startService(cacheIntent);
                            }
                        }
                    }
                }
                break;
            case 13:
                // Cancelling needs a bound cache service; otherwise nothing happens.
                if (playlist != null && cacheService != null)
                {
                    AudioItem item1 = playlist.getItem(index);
                    if (item1 != null)
                    {
                        cacheService.cancelDownload(item1.uri);
                    }
                }
                break;
            case 14:
                // Play (14) and resume (15) both start the track through playTrackAt with its
                // index.
                playTrackAt(index);

                break;
            case 15:
                playTrackAt(index);

                break;
            case 16:
                // Pause and stop act only when the row is the current track of the list the
                // service plays.
                if (audioService != null && playlist != null)
                {
                    boolean isCurrentList = playlist.isSameList(audioService.getPlaylist());
                    if (isCurrentList && playlist.isCurrentIndex(index))
                    {
                        audioService.startPosition = 0;
                        audioService.setAutoPlay(false);
                        Intent pauseIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                        startService(pauseIntent);
                    }
                }
                break;
            case 17:
                if (audioService != null && playlist != null)
                {
                    boolean isCurrentList = playlist.isSameList(audioService.getPlaylist());
                    if (isCurrentList && playlist.isCurrentIndex(index))
                    {
                        audioService.startPosition = 0;
                        audioService.setAutoPlay(false);
                        Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                        startService(stopIntent);
                    }
                }
                break;
            case 18:
                // Restart: for the current track the player seeks to 0 and the saved progress is
                // cleared; for another track only the saved progress is cleared, which needs the
                // cache service. Rows are redrawn when anything changed.
                if (audioService != null && playlist != null)
                {
                    boolean changed = false;
                    boolean isCurrentList = playlist.isSameList(audioService.getPlaylist());
                    if (isCurrentList && playlist.isCurrentIndex(index))
                    {
                        audioService.startPosition = 0;
                        audioService.setAutoPlay(false);
                        audioService.seekTo(0);
                        if (cacheService != null)
                        {
                            cacheService.setProgress(playlist.getUri(index), 0);
                        }
                        changed = true;
                    }
                    else if (cacheService != null)
                    {
                        cacheService.setProgress(playlist.getUri(index), 0);
                        changed = true;
                    }
                    if (changed)
                    {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null)
                        {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                break;
            case 19:
                // Deletes the cached file, directly when bound and through a DELETE intent
                // otherwise.
                if (this.playlist != null)
                {
                    AudioItem item1 = this.playlist.getItem(index);
                    if (item1 != null)
                    {
                        if (cacheService != null)
                        {
                            cacheService.deleteFile(item1.uri);
                        }
                        else
                        {
                            Intent cacheIntent = new Intent("com.mivorio.dev540217.app737912.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                            cacheIntent.putExtra("com.mivorio.dev540217.app737912.extra.FROM_URI", item1.uri);
                            startService(cacheIntent);
                        }
                    }
                }
                break;
            default:
                return super.onContextItemSelected(item);
        }

        // Every handled group reports true, even when its gate flag blocked the action.
        return true;
    }

    @Override
    public final void onCreateTrackContextMenu(ContextMenu menu, int index)
    {
        // Entries are built only for a valid row. Each uses the action as group and the row index
        // as item id, so onContextItemSelected can recover both. The ringtone entry also needs a
        // phone radio.
        if (playlist != null && playlist.isValidIndex(index))
        {
            AudioItem item = playlist.getItem(index);
            if (item != null)
            {
                menu.setHeaderTitle(item.title);
                menu.add(6, index, 0, R.string.audio_context_menu_track_info);
                addCacheAndPlaybackEntries(menu, item, index);
            }
            else
            {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            if (ringtoneAllowed && hasPhoneService())
            {
                menu.add(1, index, 0, R.string.audio_context_menu_ringtone);
            }
            if (notificationAllowed)
            {
                menu.add(2, index, 0, R.string.audio_context_menu_notification_sound);
            }
            if (alarmAllowed)
            {
                menu.add(3, index, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (shareAllowed)
            {
                menu.add(4, index, 0, R.string.audio_context_menu_share);
            }
        }
    }

    /**
     * The entries of groups 11 to 19 that apply to the row: download while a downloadable track
     * is not cached and not downloading, cancel while it downloads, play, pause, stop and restart
     * by what the player does with the row, restart also for a saved position, delete when cached.
     */
    private void addCacheAndPlaybackEntries(ContextMenu menu, AudioItem item, int index)
    {
        // The row is current only when the service plays this list and the row is its current
        // index.
        boolean current = isPlayingCurrentPlaylist() && playlist.isCurrentIndex(index);
        boolean playing = current && audioService.isPlaying();
        boolean paused = current && audioService.isPaused();
        // Without the cache service or an entry for the URI, CacheItem.empty() is used for the
        // cache tests.
        CacheItem cacheItem = cacheService != null && cacheService.contains(item.uri) ? cacheService.getItem(item.uri) : CacheItem.empty();
        if (item.isDownloadable() && !item.type.isLiveStream() && !cacheItem.cached
                && cacheItem.state != CacheItem.CacheState.QUEUED && cacheItem.state != CacheItem.CacheState.DOWNLOADING)
        {
            menu.add(11, index, 0, R.string.audio_context_menu_download_and_play);
            menu.add(12, index, 0, R.string.audio_context_menu_download);
        }
        if (cacheItem.state == CacheItem.CacheState.DOWNLOADING)
        {
            menu.add(13, index, 0, R.string.audio_context_menu_cancel_download);
        }
        if (playing)
        {
            menu.add(16, index, 0, R.string.audio_context_menu_pause);
        }
        else
        {
            // Example: a paused current track that is cached and not downloading gets resume,
            // stop, restart and delete; a row that is not current, not cached, not downloadable
            // and has no saved progress gets only play.
            menu.add(paused ? 15 : 14, index, 0, paused ? R.string.audio_context_menu_resume : R.string.audio_context_menu_play);
        }
        if (playing || paused)
        {
            menu.add(17, index, 0, R.string.audio_context_menu_stop);
        }
        if (playing || paused || cacheItem.progress > 0)
        {
            menu.add(18, index, 0, R.string.audio_context_menu_restart);
        }
        if (cacheItem.cached)
        {
            menu.add(19, index, 0, R.string.audio_context_menu_delete_cached);
        }
    }

    @Override
    protected void onPause()
    {
        super.onPause();
        // Leaving the screen stores the top row and current track so refreshPlaylistAdapter can
        // scroll back.
        savePlaylistState();
        retainingInstance = false;
    }

    @Override
    protected void onUserLeaveHint()
    {
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance()
    {
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState)
    {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    public void onSaveInstanceState(Bundle outState)
    {
        super.onSaveInstanceState(outState);

        // The item being fetched is saved so a recreated screen knows a fetch was running.
        if (pendingItem != null)
        {
            outState.putParcelable("GettingTrackInfo", pendingItem);
        }
        outState.putString("LastBad7Html", lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The scroll offset is read only while dialog 2 shows; otherwise the key is absent and
        // onCreate restores 0.
        if (showingTrackInfo && this.trackInfoView != null)
        {
            View scrollview = this.trackInfoView.findViewById(R.id.scrollview);
            if (scrollview != null)
            {
                scrollY = scrollview.getScrollY();
                outState.putInt("TrackInfoScrollY", scrollY);
            }
        }
        outState.putString("TrackInfoTitle", trackTitle);
        outState.putString("TrackInfoAlbum", trackAlbum);
        outState.putString("TrackInfoArtist", trackArtist);
        outState.putString("TrackInfoYear", trackYear);
        outState.putString("TrackInfoShoutcast", trackShoutcast);
        outState.putString("TrackInfoDescription", trackDescription);
        outState.putBoolean("StartProgressWhenActionReady", refreshPending);
        outState.putBoolean("NeedRefreshAction", needsRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    @Override
    protected void onResume()
    {
        super.onResume();
    }

    @Override
    protected void onRestart()
    {
        super.onRestart();

        // Only manager-backed lists are refreshed on return: an expanded list is expanded again, a
        // saved one is reloaded with a 24-hour maximum age, and any other status leaves the list
        // as it is.
        if (playlistExpandable)
        {
            AdManager.onRestart();
            PlaylistStatus status = Audio258194_PlaylistManager.getStatus(this);
            if (status == PlaylistStatus.EXPANDED)
            {
                expandPlaylist();
            }
            else if (status == PlaylistStatus.SAVED)
            {
                // Check that the cached version is still valid
                loadPlaylist(24*60*60*1000); // 24 hours
            }
        }
    }

    @Override
    protected void onStart()
    {
        super.onStart();
        // The stored player type is read on each start.
        playerType = PodcastPreferences.getPlayerType(this);

        // The playback service is bound with its START action; serviceStarting blocks a second
        // bind until onStop.
        if (!serviceBound && !serviceStarting)
        {
            serviceStarting = true;
            Intent serviceIntent = new Intent("com.mivorio.dev540217.app737912.audio.action.START", null, this, AudioService.class);
            serviceIntent.putExtra("com.mivorio.dev540217.app737912.extra.PLAYER_TYPE", 0);
            bindService(serviceIntent, playerConnection, Context.BIND_AUTO_CREATE);
        }
        if (!cacheBound)
        {
            // cacheBound takes bindService's result, true once the bind was requested, before the
            // connection arrives; the callback sets it again.
            cacheBound = bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
        }
        // Receivers are created and registered once per start; onStop unregisters and clears them,
        // so the next start registers again.
        if (audioServiceReceiver == null)
        {
            IntentFilter filter = new IntentFilter("com.mivorio.dev540217.app737912.broadcast.STATE_CHANGED");
            filter.addAction("com.mivorio.dev540217.app737912.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.mivorio.dev540217.app737912.broadcast.POSITION_CHANGED");
            filter.addAction("com.mivorio.dev540217.app737912.broadcast.TRACK_CHANGED");
            filter.addAction("com.mivorio.dev540217.app737912.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null)
            {
                registerReceiver(audioServiceReceiver, filter);
            }
        }
        if (ringtoneReceiver == null)
        {
            IntentFilter filter = new IntentFilter("com.mivorio.dev540217.app737912.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.mivorio.dev540217.app737912.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null)
            {
                registerReceiver(ringtoneReceiver, filter);
            }
        }
        if (playlistReceiver == null)
        {
            IntentFilter filter = new IntentFilter("com.mivorio.dev540217.app737912.Audio258194.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.mivorio.dev540217.app737912.Audio258194.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.mivorio.dev540217.app737912.Audio258194.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.mivorio.dev540217.app737912.Audio258194.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.mivorio.dev540217.app737912.Audio258194.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null)
            {
                registerReceiver(playlistReceiver, filter);
            }
        }

        updateSeekBar();
    }

    /**
     * Refreshes seek bar, times, title and buttons from the service. Controls are enabled only
     * while the service plays this list; the duration sets the maximum and a position of -1 shows
     * 0:00. While playing, the one-second progress loop is scheduled.
     */
    private void updateSeekBar()
    {
        // Looked up again on every call because onStop clears the field.
        seekBar = (SeekBar)this.findViewById(R.id.seekbar);
        if (seekBar != null)
        {
            if (audioService != null && isPlayingCurrentPlaylist())
            {
                seekBar.setEnabled(true);
                if (audioService.hasTrack())
                {
                    seekBar.setMax(audioService.getDuration());
                    // The title comes from the service only while the title view has not been
                    // looked up, as after onStop or playTrackAt.
                    if (trackTitleView == null)
                    {
                        setTrackTitle(audioService.getNowPlayingText());
                    }
                    int position = audioService.getCurrentPosition();
                    if (position != -1)
                    {
                        seekBar.setProgress(position);
                        setCurrentTime(TimeFormatter.format(position));
                    }
                    else
                    {
                        seekBar.setProgress(0);
                        setCurrentTime("0:00");
                    }
                    // A duration of -1 shows 0:00 as total time.
                    int duration = audioService.getDuration();
                    if (duration != -1)
                    {
                        setTotalTime(TimeFormatter.format(duration));
                    }
                    else
                    {
                        setTotalTime("0:00");
                    }
                    if (audioService.isPlaying())
                    {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                }
                else
                {
                    seekBar.setProgress(0);
                }
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()
                {
                    @Override
                    public void onStartTrackingTouch(SeekBar seekBar) {}
                    @Override
                    public void onStopTrackingTouch(SeekBar seekBar) {}
                    @Override
                    public void onProgressChanged(SeekBar seekBar, int i, boolean fromUser)
                    {
                        // Only drags by the user seek; progress set by code also reaches this
                        // listener and is ignored. The service is asked to seek only if it still
                        // plays this list at drag time, while the time text follows the drag
                        // either way.
                        if (fromUser)
                        {
                            if (audioService != null)
                            {
                                if (isPlayingCurrentPlaylist())
                                {
                                    audioService.seekTo(i);
                                }
                                setCurrentTime(TimeFormatter.format(i));
                            }
                        }
                    }
                });
                updatePlayPauseButtons(audioService.isPlaying());
            }
            else
            {
                seekBar.setEnabled(false);
            }
        }
    }

    /**
     * Moves the seek bar and time once a second while the service plays, rescheduling itself each
     * time; it ends once playback stops, and updateSeekBar starts it again.
     */
    private Runnable progressUpdater = new Runnable()
    {
        @Override
        public void run()
        {
            if (audioService != null)
            {
                if (seekBar != null)
                {
                    int currentPos = audioService.getCurrentPosition();
                    if (currentPos != -1)
                    {
                        seekBar.setProgress(currentPos);
                        setCurrentTime(TimeFormatter.format(currentPos));
                    }
                    else
                    {
                        seekBar.setProgress(currentPos);
                        setCurrentTime("0:00");
                    }
                    if (audioService.isPlaying())
                    {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                }
            }
        }
    };

    private void updatePlayPauseButtons(boolean playing)
    {
        // Pause shows only when the service plays and the list is this screen's; otherwise play
        // shows.
        boolean showPause = playing && isPlayingCurrentPlaylist();
        if (playButton == null)
        {
            playButton = (ImageButton)findViewById(R.id.play);
        }
        if (playButton != null)
        {
            if (showPause)
            {
                playButton.setVisibility(View.GONE);
            }
            else
            {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null)
        {
            pauseButton = (ImageButton)findViewById(R.id.pause);
        }
        if (pauseButton != null)
        {
            if (showPause)
            {
                pauseButton.setVisibility(View.VISIBLE);
            }
            else
            {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Names the sound type for error toasts; any type other than ringtone, notification or alarm
     * throws IllegalArgumentException.
     */
    private String getSoundTypeName(int type)
    {
        String result;
        switch (type)
        {
            case RingtoneManager.TYPE_RINGTONE:
                result = this.getString(R.string.ringtone);
                break;

            case RingtoneManager.TYPE_NOTIFICATION:
                result = this.getString(R.string.notification_sound);
                break;

            case RingtoneManager.TYPE_ALARM:
                result = this.getString(R.string.alarm_sound);
                break;

            default:
                throw new IllegalArgumentException("Invalid type: " + type);
        }

        return result;
    }

    private void setTrackTitle(String title)
    {
        // Stores the text before showing it, so the text survives even when the title view is
        // absent.
        statusText = title;
        if (trackTitleView == null)
        {
            trackTitleView = (TextView)findViewById(R.id.track_title);
        }
        if (trackTitleView != null)
        {
            trackTitleView.setText(title);
        }
    }

    private void setTotalTime(String totalTime)
    {
        if (totalTimeView == null)
        {
            totalTimeView = (TextView)findViewById(R.id.time_total);
        }
        if (totalTimeView != null)
        {
            totalTimeView.setText(totalTime);
        }
    }

    private void setCurrentTime(String currentTime)
    {
        // The view is looked up once and reused; it is also the view the blink runnable toggles.
        if (currentTimeView == null)
        {
            currentTimeView = (TextView)findViewById(R.id.time_current);
        }
        if (currentTimeView != null)
        {
            currentTimeView.setText(currentTime);
        }
    }


    @Override
    protected void onStop()
    {

        super.onStop();

        // Expandable lists are saved on stop unless the manager is already saving or expanding
        // them.
        if (playlistExpandable && !Audio258194_PlaylistManager.isSavingOrExpanding(this))
        {
            savePlaylist();
        }
        // The cache sync is cancelled so its loop ends early and its result is not applied.
        if (cacheSyncTask != null)
        {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }
        // Unbinds a pending binding as well as a completed one; the next onStart binds afresh.
        if (serviceBound || serviceStarting)
        {
            unbindService(playerConnection);
            serviceBound = false;
            serviceStarting = false;
        }
        if (cacheBound)
        {
            unbindService(cacheConnection);
            cacheBound = false;
        }
        if (audioServiceReceiver != null)
        {
            unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }
        if (ringtoneReceiver != null)
        {
            unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }
        if (playlistReceiver != null)
        {
            unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }
        // Cached views are dropped so they are looked up again after a restart.
        trackTitleView = null;
        seekBar = null;

        hideRefreshItem();
    }

    @Override
    protected void onDestroy()
    {
        super.onDestroy();
        // A running info fetch is cancelled and the pending item dropped.
        if (infoTask != null)
        {
            infoTask.cancel(true);
            infoTask = null;
        }
        pendingItem = null;
        audioService = null;
    }

    @Override
    protected Dialog onCreateDialog(int id)
    {
        // Dialog 2 shows the track info and dialog 3 an indeterminate progress while the info is
        // fetched; other ids go to the superclass.
        Dialog dialog;
        AlertDialog.Builder builder;
        switch (id)
        {
            case 2:
            {
                // Create dialog for track metadata info
                LayoutInflater layoutInflater = LayoutInflater.from(this);
                // The inflated view is kept in trackInfoView so onPrepareDialog can fill it and
                // the scroll offset can be saved.
                trackInfoView = layoutInflater.inflate(R.layout.audio_track_info, null);

                builder = new AlertDialog.Builder(this).setTitle(R.string.audio_context_menu_track_info).setView(trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
                {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i)
                    {
                        // OK and cancel both clear showingTrackInfo.
                        showingTrackInfo = false;
                    }
                }).setOnCancelListener(new DialogInterface.OnCancelListener()
                {
                    @Override
                    public void onCancel(DialogInterface dialogInterface)
                    {
                        showingTrackInfo = false;
                    }
                });
                dialog = builder.create();
                break;
            }
            case 3:
            {
                ProgressDialog dialog1 = new ProgressDialog(this);
                dialog = dialog1;
                dialog1.setMessage(getString(R.string.getting_track_info));
                dialog1.setIndeterminate(true);
                dialog1.setOnCancelListener(new DialogInterface.OnCancelListener()
                {
                    @Override
                    public void onCancel(DialogInterface dialogInterface)
                    {
                        // Cancelling stops a running fetch and removes dialog 3 so it is built
                        // anew next time; with no fetch running the dialog just closes.
                        if (infoTask != null)
                        {
                            infoTask.cancel(true);
                            infoTask = null;
                            pendingItem = null;
                            removeDialog(3);
                        }
                    }
                });
                break;
            }
            default:
            {
                dialog = super.onCreateDialog(id);
                break;
            }
        }
        return dialog;
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog)
    {
        super.onPrepareDialog(id, dialog);
        if (id == 2)
        {
            // Fills dialog 2 from the fields each time it is shown, and only while
            // showingTrackInfo is set.
            if (showingTrackInfo && trackInfoView != null)
            {
                TextView textView;
                textView = (TextView)trackInfoView.findViewById(R.id.title_text);
                if (textView != null)
                {
                    // An empty or null title shows the no-title text.
                    if (trackTitle != null && trackTitle.length() > 0)
                    {
                        textView.setText(trackTitle);
                    }
                    else
                    {
                        textView.setText(getString(R.string.track_has_no_title));
                    }
                }
                View header;
                View separator;
                header = trackInfoView.findViewById(R.id.artist_heading);
                separator = trackInfoView.findViewById(R.id.artist_line);
                textView = (TextView)trackInfoView.findViewById(R.id.artist_text);
                // Artist, album, year, stream details and description follow one pattern: a
                // non-empty value shows heading, line and text, while an empty or null one hides
                // all three.
                if (trackArtist != null && trackArtist.length() > 0)
                {
                    if (header != null)
                    {
                        header.setVisibility(View.VISIBLE);
                    }
                    if (separator != null)
                    {
                        separator.setVisibility(View.VISIBLE);
                    }
                    if (textView != null)
                    {
                        textView.setText(trackArtist);
                        textView.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    if (header != null)
                    {
                        header.setVisibility(View.GONE);
                    }
                    if (separator != null)
                    {
                        separator.setVisibility(View.GONE);
                    }
                    if (textView != null)
                    {
                        textView.setVisibility(View.GONE);
                    }
                }
                header = trackInfoView.findViewById(R.id.album_heading);
                separator = trackInfoView.findViewById(R.id.album_line);
                textView = (TextView)trackInfoView.findViewById(R.id.album_text);
                if (trackAlbum != null && trackAlbum.length() > 0)
                {
                    if (header != null)
                    {
                        header.setVisibility(View.VISIBLE);
                    }
                    if (separator != null)
                    {
                        separator.setVisibility(View.VISIBLE);
                    }
                    if (textView != null)
                    {
                        textView.setText(trackAlbum);
                        textView.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    if (header != null)
                    {
                        header.setVisibility(View.GONE);
                    }
                    if (separator != null)
                    {
                        separator.setVisibility(View.GONE);
                    }
                    if (textView != null)
                    {
                        textView.setVisibility(View.GONE);
                    }
                }
                header = trackInfoView.findViewById(R.id.year_heading);
                separator = trackInfoView.findViewById(R.id.year_line);
                textView = (TextView)trackInfoView.findViewById(R.id.year_text);
                if (trackYear != null && trackYear.length() > 0)
                {
                    if (header != null)
                    {
                        header.setVisibility(View.VISIBLE);
                    }
                    if (separator != null)
                    {
                        separator.setVisibility(View.VISIBLE);
                    }
                    if (textView != null)
                    {
                        textView.setText(trackYear);
                        textView.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    if (header != null)
                    {
                        header.setVisibility(View.GONE);
                    }
                    if (separator != null)
                    {
                        separator.setVisibility(View.GONE);
                    }
                    if (textView != null)
                    {
                        textView.setVisibility(View.GONE);
                    }
                }
                header = trackInfoView.findViewById(R.id.shoutcast_heading);
                separator = trackInfoView.findViewById(R.id.shoutcast_line);
                textView = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
                if (trackShoutcast != null && trackShoutcast.length() > 0)
                {
                    if (header != null)
                    {
                        header.setVisibility(View.VISIBLE);
                    }
                    if (separator != null)
                    {
                        separator.setVisibility(View.VISIBLE);
                    }
                    if (textView != null)
                    {
                        textView.setText(trackShoutcast);
                        textView.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    if (header != null)
                    {
                        header.setVisibility(View.GONE);
                    }
                    if (separator != null)
                    {
                        separator.setVisibility(View.GONE);
                    }
                    if (textView != null)
                    {
                        textView.setVisibility(View.GONE);
                    }
                }
                header = trackInfoView.findViewById(R.id.description_heading);
                separator = trackInfoView.findViewById(R.id.description_line);
                textView = (TextView)trackInfoView.findViewById(R.id.description_text);
                if (trackDescription != null && trackDescription.length() > 0)
                {
                    if (header != null)
                    {
                        header.setVisibility(View.VISIBLE);
                    }
                    if (separator != null)
                    {
                        separator.setVisibility(View.VISIBLE);
                    }
                    if (textView != null)
                    {
                        textView.setText(trackDescription);
                        textView.setVisibility(View.VISIBLE);
                        // The saved scroll offset is applied after the next layout pass, once the
                        // description text has its size.
                        final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null)
                        {
                            scrollView.post(new Runnable()
                            {
                                @Override
                                public void run()
                                {
                                    scrollView.scrollTo(0, scrollY);
                                }
                            });
                        }
                    }
                }
                else
                {
                    if (header != null)
                    {
                        header.setVisibility(View.GONE);
                    }
                    if (separator != null)
                    {
                        separator.setVisibility(View.GONE);
                    }
                    if (textView != null)
                    {
                        textView.setVisibility(View.GONE);
                    }
                }
            }
        }
        else if (id == 3)
        {
            // Preparing dialog 3 starts the fetch for pendingItem; with no item the dialog is
            // removed at once.
            final AudioItem item = pendingItem;
            if (item != null)
            {
                // Live streams fetch stream details from the network, unless the same URL failed
                // last time, in which case empty info is shown.
                if (item.type.isLiveStream())
                {
                    if (isNewTrackHtml(item.uri))
                    {
                        pendingItem = item;
                        CacheInfoTask.FetchListener callback = new CacheInfoTask.FetchListener()
                        {
                            @Override
                            public void onError(String url, int code) {}
                            @Override
                            public void onResult(TrackInfo2 info)
                            {
                                // A null result marks the URL so later requests skip the fetch.
                                if (info == null)
                                {
                                    lastBadHtml = item.uri;
                                }
                                showTrackInfo(item, info);
                            }
                        };
                        CacheInfoTask task = new CacheInfoTask(callback);
                        infoTask = task;
                        task.execute(new String[]{item.uri});
                    }
                    else
                    {
                        showTrackInfo(item, TrackInfo2.empty());
                    }
                }
                else
                {
                    // Other items read tag info from the asset or file; the result arrives through
                    // InfoCallback, which posts to the main thread before touching dialogs and
                    // fields.
                    pendingItem = item;
                    InfoCallback callback = new InfoCallback()
                    {
                        @Override
                        public void onInfoLoaded(TrackInfo info)
                        {
                            final String title = info.title, artist = info.artist, album = info.album, year = info.year;
                            infoTask = null;
                            pendingItem = null;
                            if (handler != null)
                            {
                                handler.post(new Runnable()
                                {
                                    @Override
                                    public void run()
                                    {
                                        // Dismiss the 'Getting Info' dialog
                                        removeDialog(3);
                                        // A tag title wins over the playlist title when non-empty;
                                        // stream details are cleared and the description comes
                                        // from the playlist item.
                                        trackTitle = title != null && title.length() > 0 ? title : item.title;
                                        trackArtist = artist;
                                        trackAlbum = album;
                                        trackYear = year;
                                        trackShoutcast = "";
                                        trackDescription = item.description;
                                        scrollY = 0;
                                        showingTrackInfo = true;
                                        showDialog(2);
                                    }
                                });
                            }
                        }
                    };
                    if (item.isAsset())
                    {
                        AssetTrackInfoTask task = new AssetTrackInfoTask(callback);
                        infoTask = task;
                        try
                        {
                            String fileName = item.uri;
                            String folder = playlist.folder;
                            // Asset paths are prefixed by the playlist folder: folder music and
                            // file a.mp3 give music/a.mp3, while a null or empty folder leaves
                            // a.mp3.
                            String path = folder != null && !"".equals(folder) ? folder + "/" + fileName : fileName;
                            // openFd throws IOException when the asset cannot be opened as a
                            // descriptor.
                            task.execute(new AssetFileDescriptor[]{getAssets().openFd(path)});
                        }
                        catch (IOException e)
                        {
                            // On failure the dialog still opens, with the item's own title and
                            // description.
                            e.printStackTrace();
                            infoTask = null;
                            pendingItem = null;
                            if (handler != null)
                            {
                                handler.post(new Runnable()
                                {
                                    @Override
                                    public void run()
                                    {
                                        showTrackInfo(item, TrackInfo2.empty());
                                    }
                                });
                            }
                        }
                    }
                    else
                    {
                        // Items that are not assets are read from their URI path.
                        FileTrackInfoTask task = new FileTrackInfoTask(callback);
                        infoTask = task;
                        task.execute(new String[]{item.uri});
                    }
                }
            }
            else
            {
                if (handler != null)
                {
                    handler.post(new Runnable()
                    {
                        @Override
                        public void run()
                        {
                            removeDialog(3);
                        }
                    });
                }
            }
        }
    }

    /**
     * Ends a fetch and shows dialog 2 from the main thread. Real stream info puts the song title
     * after a blank line under the item title and builds a block of status, listeners, peak,
     * maximum and bitrate lines; otherwise the item title alone is shown. Artist, album and year
     * are cleared, and the description comes from the item.
     */
    void showTrackInfo(final AudioItem item, final TrackInfo2 trackInfo)
    {
        infoTask = null;
        pendingItem = null;

        if (handler != null)
        {
            handler.post(new Runnable()
            {
                @Override
                public void run()
                {
                    // Dismiss the 'Getting Info' dialog
                    removeDialog(3);

                    // The != test is a reference comparison with the object TrackInfo2.empty()
                    // returns.
                    if (trackInfo != null && trackInfo != TrackInfo2.empty())
                    {
                        // Lines are joined with the platform line separator, so a title becomes
                        // the item title, a blank line and the song title.
                        String nl = System.getProperty("line.separator");
                        String title = item.title;
                        if (trackInfo.getSongTitle().length() > 0)
                        {
                            title += nl + nl + trackInfo.getSongTitle();
                        }
                        trackTitle = title;
                        String status = getString(R.string.metadata_status_online);
                        // A status of 0 reads as offline, any other value as online.
                        if (trackInfo.status == 0)
                        {
                            status = getString(R.string.metadata_status_offline);
                        }
                        // Current and unique listeners share one string; peak, maximum and bitrate
                        // get one line each.
                        String listeners = getString(R.string.metadata_current_listeners, trackInfo.currentListeners, trackInfo.uniqueListeners);
                        String peakListeners = getString(R.string.metadata_peak_listeners, trackInfo.peakListeners);
                        String maxListeners = getString(R.string.metadata_max_listeners, trackInfo.maxListeners);
                        String bitrate = getString(R.string.metadata_bitrate, trackInfo.bitrate);
                        String shoutcastInfo = status;
                        shoutcastInfo += nl + listeners;
                        shoutcastInfo += nl + peakListeners;
                        shoutcastInfo += nl + maxListeners;
                        shoutcastInfo += nl + bitrate;
                        trackShoutcast = shoutcastInfo;
                    }
                    else
                    {
                        trackTitle = item.title;
                        trackShoutcast = "";
                    }
                    trackArtist = "";
                    trackAlbum = "";
                    trackYear = "";
                    trackDescription = item.description;
                    scrollY = 0;
                    showingTrackInfo = true;
                    showDialog(2);
                }
            });
        }
    }

    // The steps the track-info helpers (InfoListener, ShowInfoTask) take around filling the fields.
    /** The fetch has ended: no task or item is pending any more. */
    void resetTrackInfo()
    {
        infoTask = null;
        pendingItem = null;
    }

    /** A freshly filled dialog opens at the top. */
    void refreshTrackViews()
    {
        scrollY = 0;
    }

    /** Drops dialog 2, so the next showDialog(2) builds it afresh and fills it from the fields. */
    void prepareTrackInfo()
    {
        removeDialog(2);
    }

    private boolean isNewTrackHtml(String url)
    {
        // Only the last failing URL is remembered: after A fails and then B fails, A is fetched
        // again. A null URL is not fetched.
        return url != null && !url.equals(lastBadHtml);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu)
    {
        // Checks the submenu entries matching the stored shuffle and repeat modes before the menu
        // opens; a shuffle mode other than SEQUENTIAL checks the on entry, and an unknown repeat
        // mode checks off.
        MenuItem item = menu.findItem(R.id.shuffle_mode);
        if (item != null)
        {
            SubMenu submenu = item.getSubMenu();
            if (submenu != null)
            {
                Playlist.ShuffleMode mode = getShuffleMode();
                int id = R.id.shuffle_mode_on;
                if (mode == Playlist.ShuffleMode.SEQUENTIAL)
                {
                    id = R.id.shuffle_mode_off;
                }
                item = submenu.findItem(id);
                if (item != null)
                {
                    item.setChecked(true);
                }
            }
        }
        item = menu.findItem(R.id.repeat_mode);
        if (item != null)
        {
            SubMenu subMenu = item.getSubMenu();
            if (subMenu != null)
            {
                Playlist.RepeatMode mode = getRepeatMode();
                int id;
                switch (mode)
                {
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
                        break;
                }
                item = subMenu.findItem(id);
                if (item != null)
                {
                    item.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    private boolean isPlayingCurrentPlaylist()
    {
        boolean playingCurrentPlaylist = false;
        // True only when both a service and a playlist exist and the service's list is the same
        // list by isSameList; much of the screen's behaviour hangs on this test.
        if (audioService != null && playlist != null)
        {
            playingCurrentPlaylist = playlist.isSameList(this.audioService.getPlaylist());
        }
        return playingCurrentPlaylist;
    }

    private void loadPlaylist(long maxAge)
    {
        // Asks the manager to load the saved list file with a maximum age of maxAge milliseconds;
        // the answer comes back as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED.
        Intent intent = new Intent("com.mivorio.dev540217.app737912.Audio258194.PlaylistManager.action.LOAD", null, this, Audio258194_PlaylistManager.class);
        String name = "Audio258194_playlist.json";
        intent.putExtra("com.mivorio.dev540217.app737912.PlaylistManager.extra.FILENAME", name);
        intent.putExtra("com.mivorio.dev540217.app737912.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
        startService(intent);
    }

    private void savePlaylist()
    {
        Intent intent = new Intent("com.mivorio.dev540217.app737912.Audio258194.PlaylistManager.action.SAVE", null, this, Audio258194_PlaylistManager.class);
        String name = "Audio258194_playlist.json";
        intent.putExtra("com.mivorio.dev540217.app737912.PlaylistManager.extra.FILENAME", name);
        // The intent carries only the file name, so the list is handed to the manager through its
        // static current playlist before the service starts.
        Audio258194_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    private void expandPlaylist()
    {
        // Seeds the manager's current playlist with a list built without tracks, carrying path,
        // modes and owner, then asks the manager to fill it from the four resource arrays and save
        // it. Refresh progress shows until PLAYLIST_EXPANDED or an expansion error arrives.
        Intent intent = new Intent("com.mivorio.dev540217.app737912.Audio258194.PlaylistManager.action.EXPAND", null, this.getApplicationContext(), Audio258194_PlaylistManager.class);
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
        builder.path = "Audio258194/playlist_737912_540217_258194";
        builder.sourceMode = Playlist.PlaylistSourceMode.AUTOMATIC;
        builder.shuffleMode = getShuffleMode();
        builder.repeatMode = getRepeatMode();
        builder.ownerClassName = getClass().getName();
        Audio258194_PlaylistManager.setCurrentPlaylist(builder.build());

        intent.putExtra("com.mivorio.dev540217.app737912.PlaylistManager.extra.FILES_RES_ID", R.array.Audio258194_track_files);
        intent.putExtra("com.mivorio.dev540217.app737912.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio258194_track_titles);
        intent.putExtra("com.mivorio.dev540217.app737912.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio258194_track_descriptions);
        intent.putExtra("com.mivorio.dev540217.app737912.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio258194_track_types);
        String name = "Audio258194_playlist.json";
        intent.putExtra("com.mivorio.dev540217.app737912.PlaylistManager.extra.FILENAME", name);
        intent.putExtra("com.mivorio.dev540217.app737912.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);

        showRefreshItem();
    }

    private void setShuffleMode(Playlist.ShuffleMode mode, String m)
    {
        // Shuffle mode is set on this screen's list, which is reshuffled when turning shuffle on.
        if (playlist != null)
        {
            playlist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE)
            {
                playlist.shuffle();
            }
        }
        Playlist pl = null;
        if (audioService != null)
        {
            pl = audioService.getPlaylist();
        }
        if (pl != null)
        {
            pl.shuffleMode = mode;
            // The service's list is reshuffled only when its order differs from this list's, so a
            // service list already in this order keeps it; with no list here the service list is
            // reshuffled whenever shuffle turns on.
            if (mode == Playlist.ShuffleMode.SHUFFLE && (playlist != null ? !pl.hasSameOrder(playlist) : true))
            {
                pl.shuffle();
            }
        }
        updateShuffleIndicator(mode);

        // The mode is stored synchronously by commit, so getShuffleMode reads it back at once.
        SharedPreferences prefs = this.getSharedPreferences("com.mivorio.dev540217.app737912.AudioActivity", Context.MODE_PRIVATE);
        if (prefs != null)
        {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null)
            {
                editor.putString("PLAYLIST_MODE", mode.name());
                editor.commit();
            }
        }

        if (m != null && m.length() > 0)
        {
            showToast(m);
        }
    }

    private void setRepeatMode(Playlist.RepeatMode mode, String m)
    {
        // Repeat mode goes to the service, this list, the indicator and preferences in turn, with
        // a toast only for a non-empty message.
        if (audioService != null)
        {
            audioService.setRepeatMode(mode);
        }
        if (playlist != null)
        {
            playlist.repeatMode = mode;
        }
        updateRepeatIndicator(mode);

        SharedPreferences prefs = this.getSharedPreferences("com.mivorio.dev540217.app737912.AudioActivity", Context.MODE_PRIVATE);
        if (prefs != null)
        {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null)
            {
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }

        if (m != null && m.length() > 0)
        {
            showToast(m);
        }
    }

    private void updateShuffleIndicator(Playlist.ShuffleMode mode)
    {
        // Sequential and unknown modes show the shuffle icon in the secondary color; SHUFFLE only
        // tints the current icon with the primary color.
        ImageButton img = (ImageButton)findViewById(R.id.indicator_shuffle);
        if (img != null)
        {
            switch (mode)
            {
                case SEQUENTIAL:
                    img.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    img.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                    break;

                case SHUFFLE:
                    img.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
                    break;

                default:
                    img.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    img.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    private Playlist.ShuffleMode getShuffleMode()
    {
        // Reads the stored mode, SEQUENTIAL by default; valueOf throws on a stored name that is no
        // mode. The fallback to the list, the service and SEQUENTIAL runs only when no preferences
        // object is returned.
        Playlist.ShuffleMode mode = null;
        SharedPreferences prefs = this.getSharedPreferences("com.mivorio.dev540217.app737912.AudioActivity", Context.MODE_PRIVATE);
        if (prefs != null)
        {
            String modeName = prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name());
            mode = Playlist.ShuffleMode.valueOf(modeName);
        }
        if (mode == null)
        {
            if (playlist != null)
            {
                mode = playlist.shuffleMode;
            }
            else if (audioService != null)
            {
                mode = audioService.getShuffleMode();
            }
            else
            {
                mode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return mode;
    }

    private void updateRepeatIndicator(Playlist.RepeatMode mode)
    {
        // OFF and unknown modes show the repeat icon in the secondary color; ONE_TRACK shows the
        // repeat-one icon and ALL_TRACKS the repeat icon, both ending in the primary color.
        ImageView img = (ImageView)findViewById(R.id.indicator_repeat);
        if (img != null)
        {
            switch (mode)
            {
                case OFF:
                    img.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    img.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                    break;

                case ONE_TRACK:
                    img.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    img.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
                    break;

                case ALL_TRACKS:
                    img.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    img.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                    img.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
                    break;

                default:
                    img.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    img.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    private Playlist.RepeatMode getRepeatMode()
    {
        // Same scheme as getShuffleMode, with key REPEAT_MODE and default OFF.
        Playlist.RepeatMode mode = null;
        SharedPreferences prefs = this.getSharedPreferences("com.mivorio.dev540217.app737912.AudioActivity", Context.MODE_PRIVATE);
        if (prefs != null)
        {
            String modeName = prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name());
            mode = Playlist.RepeatMode.valueOf(modeName);
        }
        if (mode == null)
        {
            if (playlist != null)
            {
                mode = playlist.repeatMode;
            }
            else if (audioService != null)
            {
                mode = audioService.getRepeatMode();
            }
            else
            {
                mode = Playlist.RepeatMode.OFF;
            }
        }
        return mode;
    }

    private void refreshPlaylistAdapter()
    {
        // Creates the adapter on the first call, with this activity as both row listeners and this
        // screen's row layout, and later only swaps its playlist; then scrolls to the saved row
        // and handles a pending refresh.
        if (recyclerView != null)
        {
            if (recyclerView.getAdapter() == null)
            {
                recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio258194));
            }
            else
            {
                PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
                if (adapter != null)
                {
                    adapter.setPlaylist(playlist);
                }
            }
            // Restore the saved topmost list item
            SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
            if (prefs != null)
            {
                // These preferences are private to this activity, separate from the shared file
                // holding the modes; the default row is 0.
                int listIndex = prefs.getInt("listIndex", 0);
                if (layoutManager != null)
                {
                    layoutManager.scrollToPosition(listIndex);
                }
            }
            // A pending refresh plays track 0 when the player is stopped, or paused on another
            // list; a player playing anything or paused on this list is left alone, and the flag
            // is cleared either way.
            if (pendingPlaylistRefresh && playlist != null && audioService != null)
            {
                boolean isCurrentList = playlist.isSameList(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !isCurrentList))
                {
                    playTrackAt(0);
                }
                pendingPlaylistRefresh = false;
            }
        }
    }

    private void showRefreshItem()
    {
        // Expands the refresh action view when the menu item exists; otherwise records the request
        // for onCreateOptionsMenu.
        if (refreshMenuItem != null)
        {
            MenuItemCompat.expandActionView(refreshMenuItem);
            refreshPending = false;
        }
        else
        {
            refreshPending = true;
        }
    }

    private void hideRefreshItem()
    {
        // Clears any recorded request whether or not the item exists.
        if (refreshMenuItem != null)
        {
            MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        refreshPending = false;
    }

    private void showToast(String m)
    {
        // One Toast object is created on first use and reused for every later message.
        if (m != null && m.length() > 0)
        {
            if (toast == null)
            {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null)
            {
                toast.setText(m);
                toast.show();
            }
        }
    }

    /**
     * An rgb of -1 means no toolbar color, so the controls background is left alone. textColor
     * is passed on, and -1 there makes setPrimaryColor use the theme.
     */
    @Override
    protected void onToolbarSwatchReady(int rgb, int textColor)
    {
        if (rgb != -1)
        {
            toolbarColor = rgb;
            LinearLayout musicControls = (LinearLayout) findViewById(R.id.music_controls);
            if (musicControls != null)
            {
                musicControls.setBackgroundColor(toolbarColor);
            }
        }
        setPrimaryColor(textColor);
    }

    private void savePlaylistState()
    {
        // Stores the first fully visible row, 0 when none is fully visible, and with a playlist
        // also its player state and current index.
        if (layoutManager != null)
        {
            int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (listIndex == -1)
            {
                listIndex = 0;
            }
            SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
            if (prefs != null)
            {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null)
                {
                    editor.putInt("listIndex", listIndex);
                    if (playlist != null)
                    {
                        editor.putString("playerState", playlist.playerState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    private void playTrackAt(int position)
    {
        // Selects the row, then starts it in the service with this list. The item is read from the
        // adapter, so nothing plays for a row the adapter lacks or without a service. Clearing
        // trackTitleView lets the next updateSeekBar take the title from the service; when not yet
        // bound, the play intent itself is used to bind.
        if (playlist != null)
        {
            playlist.setCurrentIndex(position);
        }
        PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
        AudioItem item = adapter != null ? adapter.getItem(position) : null;
        if (item != null)
        {
            if (audioService != null)
            {
                audioService.setPlaylist(playlist);
                audioService.startPosition = 0;
                audioService.setAutoPlay(false);
                Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                intent.putExtra("com.mivorio.dev540217.app737912.extra.TRACK_INDEX", position);
                startService(intent);
                trackTitleView = null;
                if (!serviceBound)
                {
                    serviceStarting = true;
                    bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
                }
                else
                {
                    updateSeekBar();
                }
            }
        }
    }

    private boolean hasPhoneService()
    {
        // Devices without a TelephonyManager count as having a phone; only PHONE_TYPE_NONE counts
        // as none.
        boolean result = true;
        TelephonyManager telephonyService = null;
        telephonyService = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
        if (telephonyService != null)
        {
            result = telephonyService.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
        }
        return result;
    }

    private boolean canWriteSettings()
    {
        // Before API 23 there is no per-app write-settings grant, so the answer is true.
        boolean result = true;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
        {
            result = Settings.System.canWrite(this);
        }
        return result;
    }

    private void requestWriteSettingsPermission(int requestCode, int position)
    {
        // Track the original request until we receive the result
        // from the settings dialog
        pendingRequestCode = requestCode;
        // Remembers the action and row, then asks in a dialog whether to open the system screen
        // for this app's package; OK opens it with request code 50, handled in onActivityResult,
        // while cancel or dismiss forget the request.
        pendingTrackIndex = position;

        String message;
        message = getString(R.string.write_settings_permission_request);
        showConfirmDialog(message, new DialogInterface.OnClickListener()
        {
            @Override
            public void onClick(DialogInterface d, int which)
            {
                switch (which)
                {
                    case DialogInterface.BUTTON_POSITIVE:
                    {
                        Intent requestIntent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        Uri packageUri = Uri.parse("package:com.mivorio.dev540217.app737912");
                        requestIntent.setData(packageUri);
                        startActivityForResult(requestIntent, 50);
                        break;
                    }
                    case DialogInterface.BUTTON_NEGATIVE:
                    default:
                    {
                        // Forget the pending request
                        pendingRequestCode = -1;
                        pendingTrackIndex = -1;
                        break;
                    }
                }
            }
        }, new DialogInterface.OnCancelListener()
        {
            @Override
            public void onCancel(DialogInterface dialogInterface)
            {
                pendingRequestCode = -1;
                pendingTrackIndex = -1;
            }
        });
    }

    private void checkStoragePermission(int requestCode, int position)
    {
        // Records the action and row. Without storage permission it either explains first or asks
        // directly, with the action number as request code handled in onRequestPermissionsResult;
        // with permission it sets the sound now and clears the record.
        pendingRequestCode = requestCode;
        pendingTrackIndex = position;
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED)
        {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE))
            {
                // Show an explanation before asking again
                String message;
                message = getString(R.string.file_save_permission_request);
                showConfirmDialog(message, new DialogInterface.OnClickListener()
                {
                    @Override
                    public void onClick(DialogInterface d, int which)
                    {
                        switch (which)
                        {
                            case DialogInterface.BUTTON_POSITIVE:
                            {
                                String permission = Manifest.permission.WRITE_EXTERNAL_STORAGE;
                                // The request code is read from the field at click time.
                                ActivityCompat.requestPermissions(Audio258194.this, new String[] {permission}, pendingRequestCode);
                                break;
                            }
                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                            {
                                // Don't ask for permission to write to external storage
                                pendingRequestCode = -1;
                                pendingTrackIndex = -1;
                                break;
                            }
                        }
                    }
                }, new DialogInterface.OnCancelListener()
                {
                    @Override
                    public void onCancel(DialogInterface dialogInterface)
                    {
                        pendingRequestCode = -1;
                        pendingTrackIndex = -1;
                    }
                });
            }
            else
            {
                // No explanation needed, we can request the permission.
                String permission = Manifest.permission.WRITE_EXTERNAL_STORAGE;
                ActivityCompat.requestPermissions(this, new String[] {permission}, requestCode);
            }
        }
        else
        {
            // Permission has already been granted so repeat the request
            switch (requestCode)
            {
                case 1:
                    setAsSound(position, RingtoneManager.TYPE_RINGTONE);
                    break;
                case 2:
                    setAsSound(position, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case 3:
                    setAsSound(position, RingtoneManager.TYPE_ALARM);
                    break;
                default:
                    break;
            }
            pendingRequestCode = -1;
            pendingTrackIndex = -1;
        }
    }

    private void showConfirmDialog(String message, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener)
    {
        // OK and cancel share one listener, which tells them apart by the button constant;
        // dismissing goes to the cancel listener.
        AlertDialog.Builder builder = new AlertDialog.Builder(this)
        .setMessage(message)
        .setPositiveButton(android.R.string.ok, listener)
        .setNegativeButton(android.R.string.cancel, listener)
        .setOnCancelListener(cancelListener);
        builder.create().show();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
    {
        // Codes 1 to 3 map to ringtone, notification and alarm and use the row stored in
        // pendingTrackIndex; the record is cleared for every code, granted or not.
        switch (requestCode)
        {
            case 1:
            {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                {
                    // Permission was granted, repeat the selection
                    setAsSound(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            }
            case 2:
            {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                {
                    // Permission was granted, repeat the selection
                    setAsSound(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            }
            case 3:
            {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                {
                    // Permission was granted, repeat the selection
                    setAsSound(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            }
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        pendingRequestCode = -1;
        pendingTrackIndex = -1;
    }

    /**
     * Sets the track at position as ringtone, notification or alarm sound through
     * SetRingtoneService. It needs mounted external storage, a playlist and a valid index; live
     * streams, and ringtones on devices without a phone radio, are refused with a toast. The item,
     * playlist folder and type go to the service, which reports back by broadcast.
     */
    private void setAsSound(int position, int type)
    {
        String status = Environment.getExternalStorageState();
        if (Environment.MEDIA_MOUNTED.equals(status))
        {
            if (this.playlist != null)
            {
                AudioItem audioItem = null;
                if (playlist.isValidIndex(position))
                {
                    audioItem = playlist.getItem(position);
                }
                if (audioItem != null)
                {
                    if (audioItem.type.isLiveStream())
                    {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getSoundTypeName(type)), Toast.LENGTH_LONG).show();
                    }
                    else
                    {
                        if (!hasPhoneService() && type == RingtoneManager.TYPE_RINGTONE)
                        {
                            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        }
                        else
                        {
                            Intent ringtone = new Intent(this, SetRingtoneService.class);
                            ringtone.putExtra("com.mivorio.dev540217.app737912.SetRingtoneService.AUDIO_ITEM", audioItem);
                            ringtone.putExtra("com.mivorio.dev540217.app737912.SetRingtoneService.AUDIO_FOLDER", this.playlist.folder);
                            ringtone.putExtra("com.mivorio.dev540217.app737912.SetRingtoneService.RINGTONE_TYPE", type);
                            startService(ringtone);
                        }
                    }
                }
                else
                {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            }
            else
            {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        }
        else
        {
            // No external storage found.  Display an error message.
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(type)), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Builds the listening_to text for an item: the title with any of artist, album and year in
     * parentheses, then the URI for URL items. For example title Song, artist A, no album and year
     * 1999 give Song (A, 1999), and album B alone gives Song (B). With no title the URI is used,
     * and with neither the text inside listening_to is empty.
     */
    private String buildNowPlayingText(AudioItem audioItem)
    {
        String nowPlaying = "";
        if (audioItem != null)
        {
            String title = audioItem.title;
            if (title != null && title.length() > 0)
            {
                nowPlaying = title;
                String creator = audioItem.artist;
                String album = audioItem.album;
                String year = audioItem.year;
                boolean hasCreator = creator != null && creator.length() > 0;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasYear = year != null && year.length() > 0;
                if (hasCreator || hasAlbum || hasYear)
                {
                    // Build a creator string using any combination of
                    // artist/album/year we have.
                    nowPlaying += " (";
                    if (hasCreator)
                    {
                        nowPlaying += creator;
                        if (hasAlbum)
                        {
                            nowPlaying += ", " + album;
                        }
                        if (hasYear)
                        {
                            nowPlaying += ", " + year;
                        }
                    }
                    else if (hasAlbum)
                    {
                        nowPlaying += album;
                        if (hasYear)
                        {
                            nowPlaying += ", " + year;
                        }
                    }
                    else if (hasYear)
                    {
                        nowPlaying += year;
                    }
                    nowPlaying += ")";
                }
                if (audioItem.isUrl())
                {
                    // Add stream URL to message text
                    if (nowPlaying.length() > 0)
                    {
                        nowPlaying += " ";
                    }
                    nowPlaying += audioItem.uri;
                }
            }
            else
            {
                String uri = audioItem.uri;
                if (uri != null && uri.length() > 0)
                {
                    nowPlaying = audioItem.uri;
                }
            }
        }
        return getString(R.string.listening_to, nowPlaying);
    }

    /**
     * Reconciles the cache service's entries for this list with the files on disk and the player's
     * state, on a background thread that reads the activity's fields; onPostExecute redraws the
     * list when anything changed.
     */
    final class CacheSyncTask extends AsyncTask<Void, Void, Boolean>
    {
        Audio258194 activity;

        @Override
        protected final Boolean doInBackground(Void... params)
        {
            boolean changed = false;

            // Needs both a playlist and a bound cache service; otherwise it reports no change.
            if (activity.playlist != null && activity.cacheService != null)
            {
                boolean cacheEnabled = CachePolicy.isCachingEnabled();
                boolean autoDownload = CachePolicy.isAutoDownloadEnabled();

                if (activity.audioService != null)
                {
                    boolean isCurrentPlaylist = activity.playlist.isSameList(activity.audioService.getPlaylist());
                    // When the service plays another list, tracks are compared with
                    // AudioItem.empty() instead of its current item.
                    AudioItem nowPlaying = isCurrentPlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    int count = activity.playlist.size();
                    // The loop ends early once onStop cancels the task.
                    for (int i = 0; i < count && !isCancelled(); i++)
                    {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null)
                        {
                            String fromUri = item.uri;
                            boolean isCurrentTrack = item.isSameAs(nowPlaying);
                            if (activity.cacheService.contains(fromUri))
                            {
                                CacheItem cacheStatus = activity.cacheService.getItem(fromUri);
                                if (cacheStatus.cached)
                                {
                                    boolean fileExists = false;
                                    // With caching disabled fileExists stays false, so each entry
                                    // marked cached is set uncached.
                                    if (cacheEnabled && activity.cacheService != null)
                                    {
                                        if (fromUri != null && fromUri.length() > 0)
                                        {
                                            String toPath = activity.cacheService.getPath(fromUri);
                                            File f = new File(toPath);
                                            fileExists = f.exists();
                                        }
                                    }
                                    // Drop cache entries whose file is gone
                                    if (!fileExists)
                                    {
                                        activity.cacheService.setCached(fromUri, false);
                                        changed = true;
                                    }
                                }

                                CacheItem.CacheState state = cacheStatus.state;
                                // With auto-download on, queued downloadable non-stream tracks are
                                // started; a PLAYING or STREAMING entry that is not the current
                                // track of this list is set to STOPPED.
                                if (autoDownload && state == CacheItem.CacheState.QUEUED)
                                {
                                    if (item.isDownloadable() && !item.type.isLiveStream())
                                    {
                                        activity.cacheService.startDownload(item.uri, false, false);
                                    }
                                }
                                else if (state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING)
                                {
                                    if (!isCurrentPlaylist || !isCurrentTrack)
                                    {
                                        activity.cacheService.setStatus(fromUri, CacheItem.CacheState.STOPPED);
                                        changed = true;
                                    }
                                }
                            }
                            // The current track's status is written on every run, STREAMING or
                            // PLAYING while playing and PAUSED while paused, and each write counts
                            // as a change, so the list is redrawn.
                            if (isCurrentPlaylist && isCurrentTrack)
                            {
                                // Update playing track status
                                if (activity.audioService.isPlaying())
                                {
                                    if (activity.audioService.isStreaming())
                                    {
                                        activity.cacheService.setStatus(fromUri, CacheItem.CacheState.STREAMING);
                                        changed = true;
                                    }
                                    else
                                    {
                                        activity.cacheService.setStatus(fromUri, CacheItem.CacheState.PLAYING);
                                        changed = true;
                                    }
                                }
                                else
                                {
                                    if (activity.audioService.isPaused())
                                    {
                                        activity.cacheService.setStatus(fromUri, CacheItem.CacheState.PAUSED);
                                        changed = true;
                                    }
                                }
                            }
                        }
                    }
                }
                else
                {
                    // Without a player only the file check runs.
                    int count = activity.playlist.size();
                    for (int i = 0; i < count && !isCancelled(); i++)
                    {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null)
                        {
                            String uri = item.uri;
                            if (activity.cacheService.contains(uri))
                            {
                                CacheItem cacheItem = activity.cacheService.getItem(uri);
                                if (cacheItem.cached)
                                {
                                    boolean fileExists = false;
                                    if (cacheEnabled && activity.cacheService != null)
                                    {
                                        if (uri != null && uri.length() > 0)
                                        {
                                            String fullPath = activity.cacheService.getPath(uri);
                                            File f = new File(fullPath);
                                            fileExists = f.exists();
                                        }
                                    }
                                    // Drop cache entries whose file is gone
                                    if (!fileExists)
                                    {
                                        activity.cacheService.setCached(uri, false);
                                        changed = true;
                                    }
                                }
                            }
                        }
                    }
                }
            }
            return changed;
        }


        @Override
        protected final void onCancelled()
        {
        }

        @Override
        protected final void onPostExecute(Boolean result)
        {
            // Runs on the main thread; a cancelled task or a run with no changes leaves the list
            // alone.
            if (!isCancelled() && result.booleanValue())
            {
                if (activity.recyclerView != null)
                {
                    RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                    if (adapter != null)
                    {
                        adapter.notifyDataSetChanged();
                    }
                }
            }
        }
    }
}
