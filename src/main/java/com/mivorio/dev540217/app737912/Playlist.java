/*
 * Holds a fixed list of audio items, a current index and a play order, and steps through them
 * under the shuffle and repeat modes. PlaylistBuilder collects items from resource arrays,
 * optionally fetching each remote M3U entry over HTTP and putting its entries in its place.
 * build() then creates the Playlist, shuffling it when asked. PlaylistLoader writes one Playlist
 * to a private JSON file and reads one back; the play order isn't stored, so a shuffled list gets
 * a new order on load. The builder and loader expose started, finished and cancelled flags so
 * another thread can poll their progress.
 */
package com.mivorio.dev540217.app737912;

import android.content.Context;
import android.content.res.Resources;
import android.util.Log;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Reader;
import java.io.Writer;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

/**
 * An ordered list of tracks with a current index. Under SHUFFLE the tracks are played in a play
 * order that shuffle() makes; the items keep their indices. A screen and the AudioService share
 * one object: the methods that change the current index or the order lock Playlist.class, so a
 * thread that calls sync() first sees what the service's thread changed.
 */
public class Playlist {
    public enum ShuffleMode { SEQUENTIAL, SHUFFLE }

    public enum RepeatMode { OFF, ONE_TRACK, ALL_TRACKS }

    public enum PlaylistSourceMode { AUTOMATIC }

    public enum AdvanceReason { MANUAL }

    private static final String TAG = "Playlist";

    /** The key, e.g. "Audio258189/playlist_737912_540217_258189"; a rebuilt list keeps it. */
    public String id;
    public String title;
    public String description;
    /** The asset folder: an asset opens as folder + "/" + uri, or uri alone when this is empty. */
    public String folder = "";
    public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
    public RepeatMode repeatMode = RepeatMode.OFF;
    public volatile AudioService.PlayerState playerState = AudioService.PlayerState.Stopped;
    /**
     * The constructor copies the given list, so later changes to the builder's list don't reach
     * the playlist.
     */
    private final List<AudioItem> items;
    /**
     * A permutation of 0..size-1 in which entry k is the item index played k-th under SHUFFLE. It
     * starts in index order, and only shuffle() reorders it.
     */
    private final List<Integer> order = new ArrayList<Integer>();
    /**
     * -1 when the list is empty, otherwise an item index. This holds under SHUFFLE too, where step
     * looks up its position in order.
     */
    private int currentIndex;

    private Playlist(String id, List<AudioItem> items) {
        this.id = id;
        this.items = new ArrayList<AudioItem>(items);
        for (int i = 0; i < items.size(); i++) order.add(i);
        currentIndex = items.isEmpty() ? -1 : 0;
    }

    /** Takes the lock the changing methods take: what another thread changed is seen after it. */
    public static synchronized void sync() {
    }

    public int size() { return items.size(); }

    /** The item at index, or null for a bad index. */
    public AudioItem getItem(int index) { return isValidIndex(index) ? items.get(index) : null; }

    /** The index of the current track, -1 for none. */
    public int getCurrentIndex() { return currentIndex; }

    public AudioItem getCurrentItem() { return getItem(currentIndex); }

    /**
     * The index is stored as given, without isValidIndex, and getCurrentItem returns null for one
     * out of range.
     */
    public void setCurrentIndex(int index) {
        synchronized (Playlist.class) {
            currentIndex = index;
        }
    }

    public boolean isValidIndex(int index) { return index >= 0 && index < items.size(); }

    /** True for the row of the current track. */
    public boolean isCurrentIndex(int index) { return isValidIndex(index) && index == currentIndex; }

    public String getUri(int index) { return isValidIndex(index) ? items.get(index).uri : null; }

    /** The index of the first item that isSameAs item, -1 if none. */
    public int indexOf(AudioItem item) {
        // Matching is whatever AudioItem.isSameAs decides, and the lowest index wins when several
        // items qualify.
        for (int i = 0; i < items.size(); i++) if (items.get(i).isSameAs(item)) return i;
        return -1;
    }

    /** The index of the first item at uri, -1 if none. */
    public int indexOfUri(String uri) {
        // uri.equals compares exact strings, so a different case or a trailing slash counts as
        // another uri.
        for (int i = 0; i < items.size(); i++) if (items.get(i).uri.equals(uri)) return i;
        return -1;
    }

    /** The same playlist: the same id, whichever object or build holds it. False for null. */
    public boolean isSameList(Playlist other) { return other != null && id != null && id.equals(other.id); }

    /** True only for this very object. */
    public boolean matches(Object other) { return this == other; }

    /** True when other is this object, or the same playlist in the same play order. */
    public boolean hasSameOrder(Playlist other) {
        // Two copies built without shuffling both hold 0..size-1 and match. After shuffling, each
        // copy's random order must be identical for them to match.
        return other == this || (isSameList(other) && order.equals(other.order));
    }

    /** Makes a new random play order that starts with the current track. */
    public void shuffle() {
        synchronized (Playlist.class) {
            // Example: order [0,1,2,3] with current 2 might shuffle to [3,2,0,1]. Removing the
            // value 2 and putting it first gives [2,3,0,1], so the track now playing keeps its
            // place and the rest follow in random order.
            Collections.shuffle(order);
            // Integer.valueOf makes remove look for the value, not the position. With currentIndex
            // -1 nothing is removed and the shuffled order stands as it is.
            if (order.remove(Integer.valueOf(currentIndex))) order.add(0, currentIndex);
        }
    }

    /**
     * Steps to the next track: the next index under SEQUENTIAL, the next of the play order under
     * SHUFFLE. Past the last track ALL_TRACKS wraps to the first; OFF and ONE_TRACK stay on the
     * last (a manual step moves on under ONE_TRACK; replaying a track that ended is the player's
     * part). With no current track it goes to the first. Returns false when it stayed.
     */
    public boolean advance(AdvanceReason reason) { return step(1); }

    /** Steps back like advance: ALL_TRACKS wraps to the last track, OFF and ONE_TRACK stay on the first. */
    public boolean previous() { return step(-1); }

    private boolean step(int delta) {
        synchronized (Playlist.class) {
            int size = items.size();
            boolean shuffled = shuffleMode == ShuffleMode.SHUFFLE;
            // Under SHUFFLE the position is where the current item sits in order; under SEQUENTIAL
            // it is the index itself. Either way -1 means no current track.
            int position = shuffled ? order.indexOf(currentIndex) : (isValidIndex(currentIndex) ? currentIndex : -1);
            // With no current track the step goes to position 0, whatever the direction.
            int next = position < 0 ? 0 : position + delta;
            // Example with 3 items: current 2 stepping +1 gives 3, so under OFF or ONE_TRACK this
            // returns false and the index stays 2. An empty list always returns false, even under
            // ALL_TRACKS.
            if (size == 0 || ((next < 0 || next >= size) && repeatMode != RepeatMode.ALL_TRACKS)) return false;
            // Adding size before the modulo also wraps backwards: position -1 becomes (-1+3)%3 =
            // 2, and position 3 becomes 0.
            next = (next + size) % size;
            // Under SHUFFLE the new position is mapped back to an item index through order.
            currentIndex = shuffled ? order.get(next) : next;
            return true;
        }
    }

    /** True when a track of the arrays is a remote playlist, which the manager's EXPAND replaces by its entries. */
    public static boolean isExpandable(Context context, int typesRes, int filesRes) {
        Resources resources = context.getResources();
        String[] types = resources.getStringArray(typesRes), files = resources.getStringArray(filesRes);
        // Only indices present in both arrays are checked, and a type string that names no
        // AudioItem.Type makes typeOf throw.
        for (int i = 0; i < types.length && i < files.length; i++) if (typeOf(types[i]) == AudioItem.Type.PLAYLIST) return true;
        return false;
    }

    /**
     * Trimmed and upper-cased with Locale.US, so " playlist" reads as PLAYLIST under any device
     * locale. A name that is not a Type constant throws IllegalArgumentException.
     */
    static AudioItem.Type typeOf(String trackType) { return AudioItem.Type.valueOf(trackType.trim().toUpperCase(Locale.US)); }

    /**
     * Builds a playlist: a screen's from its resource arrays, a manager's from the same arrays with
     * each remote playlist entry (an M3U file at an http URL) replaced by its entries. cancel() may
     * come from another thread; the builder stops at the next entry or line.
     */
    public static class PlaylistBuilder {
        public String path;
        public String title;
        public String description;
        public PlaylistSourceMode sourceMode = PlaylistSourceMode.AUTOMATIC;
        public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
        public RepeatMode repeatMode = RepeatMode.OFF;
        public AudioService.PlayerState playerState = AudioService.PlayerState.Stopped;
        public String ownerClassName;
        private final List<AudioItem> items = new ArrayList<AudioItem>();
        /**
         * volatile because cancel() and the state queries may run on a different thread from add.
         */
        private volatile boolean started, finished, cancelled;

        /**
         * This constructor leaves path and title null. They are public fields, and path becomes
         * the playlist id in build().
         */
        public PlaylistBuilder(Context context) {
        }

        public PlaylistBuilder(String id, String title) {
            path = id;
            this.title = title;
        }

        /** Adds the tracks of the four resource arrays as they stand, without the network. */
        public PlaylistBuilder addTracks(Context context, int files, int titles, int descriptions, int types) {
            Resources resources = context.getResources();
            return add(resources.getStringArray(files), resources.getStringArray(titles),
                    resources.getStringArray(descriptions), resources.getStringArray(types), false);
        }

        /** Adds the tracks, each playlist entry by the entries it holds; one that can't be read is left out. */
        public PlaylistBuilder addTracks(String[] files, String[] titles, String[] descriptions, String[] types) {
            return add(files, titles, descriptions, types, true);
        }

        private PlaylistBuilder add(String[] files, String[] titles, String[] descriptions, String[] types, boolean expand) {
            started = true;
            // cancelled is checked before each entry, so a cancel stops the loop between entries.
            // The loop runs over files' length, so the other arrays must be at least as long.
            for (int i = 0; i < files.length && !cancelled; i++) {
                AudioItem.Type type = typeOf(types[i]);
                // Without expand, and for every non-playlist type, the entry is added as it
                // stands, title and description included.
                if (!expand || type != AudioItem.Type.PLAYLIST) {
                    items.add(new AudioItem(files[i], titles[i], descriptions[i], type));
                } else try {
                    // The playlist entry's own title is dropped. Its entries take their titles
                    // from the M3U file and share its description.
                    addEntries(files[i], descriptions[i]);
                } catch (IOException e) {
                    // A playlist that can't be fetched or read is logged and skipped. The entries
                    // around it are still added, as are any entries addEntries added before it
                    // failed.
                    Log.w(TAG, "Left out the playlist " + files[i], e);
                }
            }
            finished = true;
            return this;
        }

        /** An "#EXTINF:seconds,title" line names the next URL; -1 seconds marks a live stream. */
        private void addEntries(String url, String description) throws IOException {
            // Fetched with 15 s connect and read timeouts and the platform's User-Agent. A 4xx or
            // 5xx status throws here.
            HttpURLConnection connection = HttpDownloadUtils.openConnection(url, "audio/x-mpegurl", null, 15000, 15000);
            try (BufferedReader in = new BufferedReader(new InputStreamReader(connection.getInputStream(), "UTF-8"))) {
                String title = null;
                boolean live = false;
                // The read stops between lines once cancelled is set. title and live carry an
                // #EXTINF line over to the URL line that follows it.
                for (String line; !cancelled && (line = in.readLine()) != null; ) {
                    line = line.trim();
                    if (line.startsWith("#EXTINF:")) {
                        int comma = line.indexOf(',');
                        // The duration after "#EXTINF:" decides the type: "#EXTINF:-1,Radio" marks
                        // a stream and "#EXTINF:215,Song" a file.
                        live = line.substring(8).trim().startsWith("-");
                        // Everything after the first comma is the title, so "#EXTINF:-1,News,
                        // Weather" gives "News, Weather".
                        title = comma < 0 ? null : line.substring(comma + 1).trim();
                    } else if (line.length() > 0 && !line.startsWith("#")) {
                        String uri = new URL(new URL(url), line).toString();
                        AudioItem.Type type = live ? AudioItem.Type.STREAM : AudioItem.Type.FILE;
                        // A URL line without a preceding #EXTINF gets the line itself as its
                        // title.
                        items.add(new AudioItem(uri, title != null ? title : line, description, type));
                        // Resetting keeps one #EXTINF from labelling more than the next URL.
                        title = null;
                        live = false;
                    }
                }
            } finally {
                connection.disconnect();
            }
        }

        public Playlist build() {
            Playlist playlist = new Playlist(path, items);
            playlist.title = title;
            playlist.description = description;
            playlist.shuffleMode = shuffleMode;
            playlist.repeatMode = repeatMode;
            playlist.playerState = playerState;
            // A SHUFFLE build shuffles at once. The current index is then 0, or -1 for no items,
            // so the first track stays first in the play order.
            if (shuffleMode == ShuffleMode.SHUFFLE) playlist.shuffle();
            return playlist;
        }

        public void cancel() { cancelled = true; }

        public boolean isCancelled() { return cancelled; }

        public boolean isPending() { return !started && !cancelled; }

        public boolean isRunning() { return started && !finished; }
    }

    /**
     * Reads and writes a playlist as a JSON file in the app's private files, by bare file name. A
     * file that holds no playlist leaves the loader failed; setting cancelMode stops a read.
     */
    public static class PlaylistLoader {
        public enum CancelMode { CANCEL }

        /**
         * Any non-null value counts as cancelled.
         */
        public volatile CancelMode cancelMode;
        /** When the file was saved, in ms since the epoch. */
        public long timestamp;
        private Playlist playlist;
        private volatile boolean started, finished;
        /**
         * Set only for a file whose content isn't the JSON expected. A missing file or a read
         * error throws instead.
         */
        private boolean failed;

        public PlaylistLoader() {
        }

        public PlaylistLoader(Playlist playlist) {
            this.playlist = playlist;
        }

        /** Throws FileNotFoundException when there is no such file. */
        public void load(Context context, String name) throws IOException {
            started = true;
            // openFileInput throws FileNotFoundException for an absent file, and that exception
            // reaches the caller.
            try (Reader in = new InputStreamReader(context.openFileInput(name), "UTF-8")) {
                StringBuilder text = new StringBuilder();
                char[] buffer = new char[4096];
                // cancelMode is checked before each 4096-char read, so a cancel stops the read
                // within one chunk. The file is parsed only if no cancel came; otherwise playlist
                // keeps its earlier value and failed stays false.
                for (int count; !isCancelled() && (count = in.read(buffer)) > 0; ) text.append(buffer, 0, count);
                if (!isCancelled()) playlist = fromJson(new JSONObject(text.toString()));
            } catch (JSONException e) {
                Log.w(TAG, "No playlist in " + name, e);
                failed = true;
            } finally {
                // finished is set on every exit, so isRunning turns false after a failure or a
                // cancel too.
                finished = true;
            }
        }

        private Playlist fromJson(JSONObject json) throws JSONException {
            List<AudioItem> items = new ArrayList<AudioItem>();
            // items, type, shuffleMode, repeatMode, currentIndex and timestamp are required. The
            // other keys fall back to null, or to "" for folder.
            JSONArray array = json.getJSONArray("items");
            for (int i = 0; i < array.length(); i++) {
                JSONObject entry = array.getJSONObject(i);
                // optString with a null default returns null for an absent key.
                AudioItem item = new AudioItem(entry.getString("uri"), entry.optString("title", null),
                        entry.optString("description", null), AudioItem.Type.valueOf(entry.getString("type")));
                item.album = entry.optString("album", null);
                item.artist = entry.optString("artist", null);
                item.year = entry.optString("year", null);
                items.add(item);
            }
            Playlist loaded = new Playlist(json.optString("id", null), items);
            loaded.title = json.optString("title", null);
            loaded.description = json.optString("description", null);
            loaded.folder = json.optString("folder", "");
            loaded.shuffleMode = ShuffleMode.valueOf(json.getString("shuffleMode"));
            loaded.repeatMode = RepeatMode.valueOf(json.getString("repeatMode"));
            // The saved index is put back directly, bypassing setCurrentIndex and its lock, while
            // the loaded object is not yet shared.
            loaded.currentIndex = json.getInt("currentIndex");
            // The play order isn't saved, so a SHUFFLE playlist gets a new random order here with
            // its saved current track first.
            if (loaded.shuffleMode == ShuffleMode.SHUFFLE) loaded.shuffle();
            // timestamp is set on the loader, not the playlist, and only when parsing gets this
            // far.
            timestamp = json.getLong("timestamp");
            return loaded;
        }

        /** The playlist that load read. */
        public Playlist toPlaylist(Context context) { return playlist; }

        /** Writes the playlist with the current time as its timestamp. */
        public void save(Context context, String name) throws IOException {
            started = true;
            // MODE_PRIVATE replaces any earlier file of that name.
            try (Writer out = new OutputStreamWriter(context.openFileOutput(name, Context.MODE_PRIVATE), "UTF-8")) {
                // The time is taken once the file is open, before any JSON is written.
                timestamp = System.currentTimeMillis();
                JSONArray items = new JSONArray();
                for (AudioItem item : playlist.items) {
                    // Putting a null value into a JSONObject leaves its key out. That is why
                    // fromJson reads title, album and the like with optString and a null default.
                    items.put(new JSONObject().put("uri", item.uri).put("type", item.type.name()).put("title", item.title)
                            .put("description", item.description).put("album", item.album).put("artist", item.artist)
                            .put("year", item.year));
                }
                out.write(new JSONObject().put("id", playlist.id).put("title", playlist.title)
                        .put("description", playlist.description).put("folder", playlist.folder)
                        .put("shuffleMode", playlist.shuffleMode.name()).put("repeatMode", playlist.repeatMode.name())
                        .put("currentIndex", playlist.currentIndex).put("timestamp", timestamp).put("items", items).toString());
            } catch (JSONException e) {
                // JSON errors are wrapped so that callers handle a single exception type.
                throw new IOException(e);
            } finally {
                finished = true;
            }
        }

        public boolean isCancelled() { return cancelMode != null; }

        public boolean isFailed() { return failed; }

        /**
         * Only a loader that has never begun a load or save is pending; cancelMode has no effect
         * on this.
         */
        public boolean isPending() { return !started; }

        /**
         * True from the start of a load or save until it returns or throws.
         */
        public boolean isRunning() { return started && !finished; }
    }
}
