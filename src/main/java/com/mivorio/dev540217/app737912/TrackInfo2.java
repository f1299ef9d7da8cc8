/*
 * Holds one reading of a live server's status page, one field per comma-separated value in the
 * page's order. For example, "12,1,30,100,25,128,Song" gives 12 current, status 1, peak 30, max
 * 100, 25 unique, 128 kbit/s and title "Song".
 */
package com.mivorio.dev540217.app737912;

/**
 * A live stream server's status, as the shoutcast-style /7.html page at the server's root gives
 * it: CURRENT,STATUS,PEAK,MAX,UNIQUE,BITRATE,SONGTITLE.
 */
public class TrackInfo2 {
    /**
     * A real reply of all zeros is a separate object, so only an identity check against EMPTY
     * tells "no status" apart from it.
     */
    private static final TrackInfo2 EMPTY = new TrackInfo2(0, 0, 0, 0, 0, 0, "");

    public final int currentListeners;
    /** 1 while a source feeds the server (shown as online), 0 when none does. */
    public final int status;
    public final int peakListeners;
    public final int maxListeners;
    public final int uniqueListeners;
    /** In kbit/s. */
    public final int bitrate;
    private final String songTitle;

    TrackInfo2(int currentListeners, int status, int peakListeners, int maxListeners, int uniqueListeners, int bitrate, String songTitle) {
        this.currentListeners = currentListeners;
        this.status = status;
        this.peakListeners = peakListeners;
        this.maxListeners = maxListeners;
        this.uniqueListeners = uniqueListeners;
        this.bitrate = bitrate;
        // A null title is stored as "", which keeps getSongTitle from ever returning null.
        this.songTitle = songTitle == null ? "" : songTitle;
    }

    /** Never null; "" when the server names no song. */
    public String getSongTitle() {
        return songTitle;
    }

    /** "No status": one shared instance, which callers tell apart by identity. */
    public static TrackInfo2 empty() {
        return EMPTY;
    }
}
