/*
 * Exercises Playlist and AudioItem on Audio258188's four tracks, built from resource arrays.
 * Covers moving through the list under each repeat mode and under shuffle, identity and ordering
 * comparisons, lookup by content and by URI, track kinds read from the type array, and parceling.
 * Also checks a remote playlist entry that cannot be fetched.
 */
package com.mivorio.dev540217.app737912;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.os.Parcel;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.HashSet;
import java.util.Set;

@RunWith(RobolectricTestRunner.class)
public class PlaylistTest {
    private final Application app = RuntimeEnvironment.getApplication();

    /** Screen 188's four tracks, built as a screen builds a list that is not expandable. */
    private Playlist build(String id) {
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(app).addTracks(app, R.array.Audio258188_track_files,
                R.array.Audio258188_track_titles, R.array.Audio258188_track_descriptions, R.array.Audio258188_track_types);
        // The path set here becomes the playlist's id, which the identity checks compare: "a"
        // against "b".
        builder.path = id;
        return builder.build();
    }

    @Test
    public void advanceAndPreviousFollowTheRepeatMode() {
        Playlist playlist = build("a");
        assertEquals(0, playlist.getCurrentIndex());
        // With the default repeat mode, previous at index 0 and advance at index 3 return false
        // and leave the index where it was.
        assertFalse(playlist.previous());
        playlist.setCurrentIndex(3);
        assertFalse(playlist.advance(Playlist.AdvanceReason.MANUAL));
        assertEquals(3, playlist.getCurrentIndex());

        // ONE_TRACK still lets previous and a manual advance move: 3 goes back to 2, then forward
        // to 3, and a further advance at the end fails.
        playlist.repeatMode = Playlist.RepeatMode.ONE_TRACK;
        assertTrue(playlist.previous());
        assertEquals(2, playlist.getCurrentIndex());
        assertTrue(playlist.advance(Playlist.AdvanceReason.MANUAL));
        assertFalse(playlist.advance(Playlist.AdvanceReason.MANUAL));

        // ALL_TRACKS wraps in both directions: 3 advances to 0, and 0 goes back to 3.
        playlist.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
        assertTrue(playlist.advance(Playlist.AdvanceReason.MANUAL));
        assertEquals(0, playlist.getCurrentIndex());
        assertTrue(playlist.previous());
        assertEquals(3, playlist.getCurrentIndex());
    }

    @Test
    public void shuffleFollowsItsPlayOrderFromTheCurrentTrack() {
        Playlist playlist = build("a");
        String firstUri = playlist.getUri(0);
        playlist.shuffleMode = Playlist.ShuffleMode.SHUFFLE;
        playlist.setCurrentIndex(2);
        // Shuffling leaves the item order as it was (getUri(0) is unchanged) and builds a play
        // order that starts at the current index, 2.
        playlist.shuffle();
        assertEquals(firstUri, playlist.getUri(0));
        int[] played = new int[4];
        played[0] = 2;
        Set<Integer> seen = new HashSet<Integer>();
        seen.add(2);
        // Three manual advances visit the other three indexes once each, so four distinct indexes
        // are seen.
        for (int i = 1; i < 4; i++) {
            assertTrue(playlist.advance(Playlist.AdvanceReason.MANUAL));
            played[i] = playlist.getCurrentIndex();
            seen.add(played[i]);
        }
        assertEquals(4, seen.size());
        // Without repeat, the end of the play order stops advance, and previous returns to the
        // third track played.
        assertFalse(playlist.advance(Playlist.AdvanceReason.MANUAL));
        assertTrue(playlist.previous());
        assertEquals(played[2], playlist.getCurrentIndex());
        playlist.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
        // With ALL_TRACKS, advancing from the last track played wraps to the first in the play
        // order, index 2.
        playlist.setCurrentIndex(played[3]);
        assertTrue(playlist.advance(Playlist.AdvanceReason.MANUAL));
        assertEquals(2, playlist.getCurrentIndex());
    }

    @Test
    public void samePlaylistIsTheSameIdAndMatchesOnlyItself() {
        // All three lists have the same tracks; "other" differs only in its id, which is enough to
        // fail isSameList and hasSameOrder, while matches accepts only the very same object.
        Playlist playlist = build("a"), rebuilt = build("a"), other = build("b");
        assertTrue(playlist.isSameList(rebuilt));
        assertFalse(playlist.isSameList(other));
        assertFalse(playlist.isSameList(null));
        assertTrue(playlist.matches(playlist));
        assertFalse(playlist.matches(rebuilt));
        assertTrue(playlist.hasSameOrder(rebuilt));
        assertFalse(playlist.hasSameOrder(other));
        assertTrue(playlist.isCurrentIndex(0));
        assertFalse(playlist.isCurrentIndex(1));
        assertEquals(null, playlist.getItem(4));
        // An index past the end or before the start gives null; "empty" is only an id, and that
        // list still holds four tracks.
        assertEquals(null, build("empty").getItem(-1));
    }

    @Test
    public void mergeLooksItemsUpByContentThenByUri() {
        Playlist playlist = build("a");
        // The item comes from a separate build, so indexOf finds it by content, not identity; once
        // the title is renamed only indexOfUri still finds it.
        AudioItem item = build("a").getItem(2);
        assertEquals(2, playlist.indexOf(item));
        item.title = "Renamed";
        assertEquals(-1, playlist.indexOf(item));
        assertEquals(2, playlist.indexOfUri(item.uri));
        assertEquals(-1, playlist.indexOf(AudioItem.empty()));
        // areSame treats two nulls as the same and a single null as different.
        assertTrue(AudioItem.areSame(null, null));
        assertFalse(AudioItem.areSame(item, null));
        assertFalse(AudioItem.areSame(null, item));
    }

    @Test
    public void itemKindsComeFromTheTrackTypes() {
        Playlist playlist = build("a");
        // Kinds follow the type array: item 0 is an asset, item 2 is downloadable but not a URL,
        // and item 3 is a live stream and a URL.
        assertTrue(playlist.getItem(0).isAsset());
        assertTrue(playlist.getItem(2).isDownloadable());
        assertFalse(playlist.getItem(2).isUrl());
        assertTrue(playlist.getItem(3).type.isLiveStream());
        assertTrue(playlist.getItem(3).isUrl());
        // Audio258189's arrays count as expandable and Audio258188's do not.
        assertTrue(Playlist.isExpandable(app, R.array.Audio258189_track_types, R.array.Audio258189_track_files));
        assertFalse(Playlist.isExpandable(app, R.array.Audio258188_track_types, R.array.Audio258188_track_files));
        Parcel parcel = Parcel.obtain();
        AudioItem item = playlist.getItem(3);
        // A year is set before the round trip, and the copy read back must still be the same as
        // the original.
        item.year = "2024";
        parcel.writeParcelable(item, 0);
        parcel.setDataPosition(0);
        assertTrue(item.isSameAs(parcel.readParcelable(AudioItem.class.getClassLoader())));
    }

    @Test
    public void aRemotePlaylistThatCannotBeReadIsLeftOut() throws Exception {
        try (LocalHttpServer server = new LocalHttpServer().serve("/missing.m3u", 404, "text/plain", new byte[0])) {
            // The middle entry is a playlist whose URL answers 404; it is left out, so two tracks
            // remain and track_b.wav moves up to index 1.
            Playlist playlist = new Playlist.PlaylistBuilder("a", "A").addTracks(new String[] {"track_a.wav", server.url("/missing.m3u"), "track_b.wav"},
                    new String[] {"A", "More", "B"}, new String[] {"", "", ""}, new String[] {"asset", "playlist", "asset"}).build();
            assertEquals(2, playlist.size());
            assertEquals("track_b.wav", playlist.getUri(1));
        }
    }
}
