/*
 * Keeps one CacheItem per remote URI, holding its local path, cached flag, state, progress and
 * byte count. Setters create the entry on first use, while getters never add one. The same six
 * fields in the same order make up both the file format of writeTo/readFrom and the Parcel format,
 * so a field added to one writer must be added to the other and to both readers. setStatus is the
 * only call that notifies the listener.
 */
package com.mivorio.dev540217.app737912;

import android.os.Parcel;
import android.os.Parcelable;
import android.webkit.URLUtil;

import com.mivorio.dev540217.app737912.CacheItem.CacheState;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

/**
 * The cache index: remote URI to CacheItem. It travels as a Parcelable between AudioCacheService,
 * AudioCacheSaver and AudioCacheLoader, and is stored in a file by writeTo/readFrom. The screens'
 * sync tasks call it from a worker thread while the service's receivers change it on the main
 * thread, so every access is synchronized. The listener is not stored.
 */
public class AudioCacheMap implements CacheLoader, Parcelable {
    /**
     * This is one shared instance, and its setters still add entries, so writing to it changes it
     * for every holder.
     */
    public static final AudioCacheMap EMPTY = new AudioCacheMap();

    /**
     * The map has no Context, so AudioCacheService hands in its Context's cache directory when it
     * is created; the app's own cache directory needs no storage permission and is always there.
     */
    static String cacheDir = "";

    private final Map<String, CacheItem> items = new HashMap<String, CacheItem>();
    private CacheListener listener;

    /**
     * Unsynchronized get-or-create. Callers hold the lock, except readFrom and createFromParcel,
     * which work on a map no other thread can reach yet.
     */
    private CacheItem item(String fromUri) {
        CacheItem item = items.get(fromUri);
        if (item == null) {
            item = new CacheItem();
            items.put(fromUri, item);
        }
        return item;
    }

    @Override
    public synchronized CacheItem getItem(String fromUri) {
        CacheItem item = items.get(fromUri);
        // A URI with no entry yields CacheItem.empty(), so isCached, getStatus and getPath read
        // from that instead of adding an entry.
        return (item != null) ? item : CacheItem.empty();
    }

    @Override
    public String getCacheDirectory() {
        return cacheDir;
    }

    @Override
    public synchronized void setListener(CacheListener listener) {
        this.listener = listener;
    }

    @Override
    public synchronized void setProgress(String fromUri, int progress) {
        item(fromUri).progress = progress;
    }

    @Override
    public synchronized void setStatusAt(String fromUri, int cachedBytes, CacheState status) {
        item(fromUri).cachedBytes = cachedBytes;
        // The byte count is stored before setStatus, so a listener that reads the item from there
        // already sees the new count.
        setStatus(fromUri, status);
    }

    @Override
    public synchronized void setStatus(String fromUri, CacheState status) {
        item(fromUri).state = status;
        if (listener != null)
            listener.onStatusChanged(fromUri, status);
    }

    @Override
    public synchronized void setPath(String fromUri, String toPath) {
        item(fromUri).path = toPath;
    }

    @Override
    public synchronized void setCached(String fromUri, boolean cached) {
        item(fromUri).cached = cached;
    }

    @Override
    public synchronized boolean contains(String fromUri) {
        return items.containsKey(fromUri);
    }

    @Override
    public synchronized boolean isCached(String fromUri) {
        return getItem(fromUri).cached;
    }

    @Override
    public synchronized CacheState getStatus(String fromUri) {
        return getItem(fromUri).state;
    }

    @Override
    public synchronized String getPath(String fromUri) {
        return getItem(fromUri).path;
    }

    /** The URI's hash keeps apart tracks of the same name at different addresses. */
    @Override
    public String getFileName(String fromUri) {
        if (fromUri == null || fromUri.length() == 0)
            return "";
        // For example, a URI ending in /song.mp3 whose hashCode is 255 gives "ff-song.mp3". A
        // negative hash prints as eight hex digits, because toHexString treats it as unsigned.
        return Integer.toHexString(fromUri.hashCode()) + "-" + URLUtil.guessFileName(fromUri, null, null);
    }

    @Override
    public String generatePath(String fromUri) {
        // With cacheDir "/data/cache" and the name above, this gives "/data/cache/ff-song.mp3". A
        // null or empty URI gives the directory followed by a bare slash.
        return cacheDir + "/" + getFileName(fromUri);
    }

    /** Writes the entries to a cache index file. */
    public synchronized void writeTo(DataOutputStream out) throws IOException {
        // The count comes first so readFrom knows how many records follow. writeUTF and name()
        // throw on null, so each item's path and state must be set before writing.
        out.writeInt(items.size());
        for (Map.Entry<String, CacheItem> entry : items.entrySet()) {
            CacheItem item = entry.getValue();
            out.writeUTF(entry.getKey());
            out.writeUTF(item.path);
            out.writeBoolean(item.cached);
            out.writeUTF(item.state.name());
            out.writeInt(item.progress);
            out.writeInt(item.cachedBytes);
        }
    }

    /** Reads a cache index file written by writeTo; a damaged file throws IOException. */
    public static AudioCacheMap readFrom(DataInputStream in) throws IOException {
        AudioCacheMap map = new AudioCacheMap();
        try {
            // A count of zero or less reads no entries, and a truncated file ends in EOFException,
            // which is an IOException.
            for (int i = in.readInt(); i > 0; i--) {
                CacheItem item = map.item(in.readUTF());
                item.path = in.readUTF();
                item.cached = in.readBoolean();
                item.state = CacheState.valueOf(in.readUTF());
                item.progress = in.readInt();
                item.cachedBytes = in.readInt();
            }
        } catch (IllegalArgumentException ex) {
            throw new IOException(ex);
        }
        return map;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public synchronized void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(items.size());
        for (Map.Entry<String, CacheItem> entry : items.entrySet()) {
            CacheItem item = entry.getValue();
            dest.writeString(entry.getKey());
            dest.writeString(item.path);
            dest.writeInt(item.cached ? 1 : 0);
            dest.writeString(item.state.name());
            dest.writeInt(item.progress);
            dest.writeInt(item.cachedBytes);
        }
    }

    public static final Parcelable.Creator<AudioCacheMap> CREATOR = new Parcelable.Creator<AudioCacheMap>() {
        @Override
        public AudioCacheMap createFromParcel(Parcel in) {
            AudioCacheMap map = new AudioCacheMap();
            for (int i = in.readInt(); i > 0; i--) {
                CacheItem item = map.item(in.readString());
                item.path = in.readString();
                item.cached = in.readInt() != 0;
                item.state = CacheState.valueOf(in.readString());
                item.progress = in.readInt();
                item.cachedBytes = in.readInt();
            }
            return map;
        }

        @Override
        public AudioCacheMap[] newArray(int size) {
            return new AudioCacheMap[size];
        }
    };
}
