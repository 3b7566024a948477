/*
 * Tests the playlist service's EXPAND, LOAD, SAVE and CANCEL intents, and the status it stores, by
 * running each intent through Host and reading the last broadcast it recorded. Each test starts
 * with a fresh Host and no current playlist. Most first install a one-track playlist whose place
 * an expansion or load must keep.
 */
package com.brivoro.LaguPopulerDMASIVOffline;

import static com.brivoro.LaguPopulerDMASIVOffline.Host.PLAYLISTS;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.content.Intent;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;


@RunWith(RobolectricTestRunner.class)
public class PlaylistManagerTest {
    private static final String ACTION = Audioplayer_1599983767_fa04522182_PlaylistManager.getActionPrefix() + "action.";
    private static final String EXTRA = "com.brivoro.LaguPopulerDMASIVOffline.PlaylistManager.extra.";

    private Host host;

    @Before
    public void setUp() {
        host = new Host();
        // Both playlist references are static. Clearing them gives every test a start with no
        // current playlist, which expandAndSaveWithoutWhatTheyNeedGiveErrors relies on.
        Audioplayer_1599983767_fa04522182_PlaylistManager.setCurrentPlaylist(null);
        AudioService.playlist = null;
    }

    private Intent intent(String action) {
        // The intent names an explicit component because Host.start loads the service class from
        // it.
        return new Intent(ACTION + action, null, host.app, Audioplayer_1599983767_fa04522182_PlaylistManager.class);
    }

    /**
     * Runs the intent and every service it starts, then returns the last recorded broadcast's
     * action without the PLAYLISTS prefix, such as "PLAYLIST_SAVED". It throws if nothing was
     * broadcast.
     */
    private String run(Intent intent) {
        host.start(intent);
        host.run();
        return host.broadcasts.get(host.broadcasts.size() - 1).getAction().substring(PLAYLISTS.length());
    }

    /**
     * Reads the STATUS extra of the newest broadcast, so it must follow the run() whose result it
     * describes.
     */
    private String status() {
        return host.broadcasts.get(host.broadcasts.size() - 1).getStringExtra(EXTRA + "STATUS");
    }

    /**
     * All four resource arrays plus SAVE_AFTER_EXPANDING are set, so a full run ends in
     * PLAYLIST_SAVED after PLAYLIST_EXPANDED.
     */
    private Intent expand(String filename) {
        return intent("EXPAND").putExtra(EXTRA + "FILES_RES_ID", R.array.playlist_files)
                .putExtra(EXTRA + "TITLES_RES_ID", R.array.playlist_titles)
                .putExtra(EXTRA + "DESCRIPTIONS_RES_ID", R.array.playlist_descriptions)
                .putExtra(EXTRA + "TRACK_TYPES_RES_ID", R.array.playlist_track_types)
                .putExtra(EXTRA + "FILENAME", filename).putExtra(EXTRA + "SAVE_AFTER_EXPANDING", true);
    }

    private void startWithFirstPlaylist() {
        Playlist first = new Playlist.PlaylistExpander("mix", "Mix").addTracks(
                new String[] {"intro.mp3"}, new String[] {"Intro"}, new String[] {"Opening"}, new String[] {"audio"}).build();
        // Track index 1 at position 1500 with shuffle on: the expansion and load tests check that
        // these values survive, while the tracks themselves come from the resource arrays.
        first.currentTrack = 1;
        first.currentPosition = 1500;
        first.shuffle = true;
        Audioplayer_1599983767_fa04522182_PlaylistManager.setCurrentPlaylist(first);
    }

    @Test
    public void expandFillsPlaylistFromResourcesKeepsPlaceAndSaves() {
        startWithFirstPlaylist();
        assertEquals("PLAYLIST_SAVED", run(expand("mix.json")));

        assertTrue(host.actions(PLAYLISTS).contains("PLAYLIST_EXPANDED"));
        Playlist expanded = Audioplayer_1599983767_fa04522182_PlaylistManager.getCurrentPlaylist();
        assertEquals("mix", expanded.id);
        // assertSame checks that the player's static playlist is this very object, not an equal
        // copy.
        assertSame(expanded, AudioService.playlist);
        assertEquals("Track 2", expanded.tracks.get(1).title);
        assertEquals(1, expanded.currentTrack);
        assertEquals(1500, expanded.currentPosition);
        assertTrue(expanded.shuffle);
        assertFalse(expanded.repeat);
        assertTrue(host.app.getFileStreamPath("mix.json").exists());
        assertEquals(PlaylistStatus.SAVED, Audioplayer_1599983767_fa04522182_PlaylistManager.readStatus(host.app));
    }

    @Test
    public void loadReadsSavedPlaylistAndTellsThePlayer() {
        startWithFirstPlaylist();
        run(expand("load.json"));
        // Dropping the current playlist makes the LOAD below take its tracks from load.json, not
        // from memory.
        Audioplayer_1599983767_fa04522182_PlaylistManager.setCurrentPlaylist(null);

        assertEquals("PLAYLIST_LOADED", run(Audioplayer_1599983767_fa04522182_PlaylistManager.createLoadIntent(host.app, "load.json")));
        Playlist loaded = Audioplayer_1599983767_fa04522182_PlaylistManager.getCurrentPlaylist();
        assertEquals("mix", host.broadcasts.get(host.broadcasts.size() - 1).getStringExtra(EXTRA + "PLAYLIST_ID"));
        assertEquals("track2.mp3", loaded.tracks.get(1).file);
        assertEquals(1500, loaded.currentPosition);
        assertSame(loaded, AudioService.playlist);
        // Loading leaves the stored status FRESH, where saving after an expansion left it SAVED.
        assertEquals(PlaylistStatus.FRESH, Audioplayer_1599983767_fa04522182_PlaylistManager.readStatus(host.app));
    }

    @Test
    public void saveWritesCurrentPlaylist() {
        startWithFirstPlaylist();
        assertEquals("PLAYLIST_SAVED", run(intent("SAVE").putExtra(EXTRA + "FILENAME", "saved.json")));
        assertTrue(host.app.getFileStreamPath("saved.json").exists());
    }

    @Test
    public void loadFailuresReportWhy() {
        assertEquals("PLAYLIST_NOT_LOADED", run(intent("LOAD").putExtra(EXTRA + "FILENAME", "absent.json")));
        assertEquals("NOT_FOUND", status());

        startWithFirstPlaylist();
        run(intent("SAVE").putExtra(EXTRA + "FILENAME", "old.json"));
        // Backdates the saved file by two days (2 × 86,400,000 ms). The LOAD below then reports
        // STALE instead of loading it.
        assertTrue(host.app.getFileStreamPath("old.json").setLastModified(System.currentTimeMillis() - 2 * 86400000L));
        assertEquals("PLAYLIST_NOT_LOADED", run(intent("LOAD").putExtra(EXTRA + "FILENAME", "old.json")));
        assertEquals("STALE", status());

        // A LOAD with no FILENAME extra ends in ERROR rather than PLAYLIST_NOT_LOADED.
        assertEquals("ERROR", run(intent("LOAD")));
        assertEquals("ERROR_LOADING", status());
    }

    @Test
    public void expandAndSaveWithoutWhatTheyNeedGiveErrors() {
        // No current playlist is set here, and without one the expansion fails despite having its
        // resource ids.
        assertEquals("ERROR", run(expand("none.json")));
        assertEquals("ERROR_EXPANDING", status());

        startWithFirstPlaylist();
        assertEquals("ERROR", run(intent("SAVE")));
        assertEquals("ERROR_SAVING", status());
    }

    @Test
    public void cancelMarksLaterWorkCancelled() {
        // The service is built once and called directly, not through Host.start, which would build
        // a new service for each intent. This way the CANCEL and the LOAD reach the same instance.
        Audioplayer_1599983767_fa04522182_PlaylistManager manager =
                Robolectric.buildService(Audioplayer_1599983767_fa04522182_PlaylistManager.class).create().get();
        manager.onStartCommand(intent("CANCEL"), 0, 1);
        manager.onHandleIntent(intent("LOAD").putExtra(EXTRA + "FILENAME", "any.json"));
        // Delivers the broadcast the LOAD sent, so status() can read it.
        host.run();
        assertEquals("CANCELLED_LOADING", status());
    }

    @Test
    public void statusIsReadByOtherComponents() {
        assertEquals(PlaylistStatus.UNKNOWN, Audioplayer_1599983767_fa04522182_PlaylistManager.readStatus(host.app));
        startWithFirstPlaylist();
        run(expand("status.json"));
        assertFalse(Audioplayer_1599983767_fa04522182_PlaylistManager.isSavingOrExpanding(host.app));
        try {
            // Reflection wraps the exception thrown in onHandleIntent, and Host.start rethrows it
            // as AssertionError. Catching it leaves the stored status at whatever the service set
            // before it stopped.
            host.start(intent("EXPAND"));
        } catch (AssertionError stoppedMidway) {
            // No resource ids: the expansion stops at getStringArray while EXPANDING.
        }
        assertTrue(Audioplayer_1599983767_fa04522182_PlaylistManager.isExpanding(host.app));
        assertTrue(Audioplayer_1599983767_fa04522182_PlaylistManager.isLoadingOrExpanding(host.app));
        assertTrue(Audioplayer_1599983767_fa04522182_PlaylistManager.isSavingOrExpanding(host.app));
    }
}
