/*
 * Runs the audio cache and the playlist service end to end under Robolectric and prints what they
 * broadcast and store. The cache service is bound once and fed DOWNLOAD and SAVE_CACHE commands
 * directly. Host then runs whatever services those commands start, and afterwards runs the
 * playlist EXPAND and LOAD intents. Every recorded broadcast, each URL's cache status and path,
 * the playlist size and the two ControlsTest results are printed at the end.
 */
package com.brivoro.LaguPopulerDMASIVOffline;

import android.content.Intent;
import android.os.Bundle;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;

/**
 * The README's start: `mvn -q test -Dtest=Example -Durls=URL1,URL2`. Not a test: it plays Android
 * and the app's missing screens, drives the real services, grid and preference, and prints what
 * they do.
 */
@RunWith(RobolectricTestRunner.class)
public class Example {
    private static final String PLAYLIST_EXTRA = "com.brivoro.LaguPopulerDMASIVOffline.PlaylistManager.extra.";
    private static final String PLAYLIST_ACTION = Audioplayer_1599983767_fa04522182_PlaylistManager.getActionPrefix() + "action.";

    @Test
    public void run() {
        Host host = new Host();
        ServiceController<AudioCacheService> controller = Robolectric.buildService(AudioCacheService.class).create();
        // onBind returns a ServiceBinder, and its getService() gives the very AudioCacheService
        // instance that the commands below go to.
        AudioCacheService cache = (AudioCacheService) ((ServiceBinder<?>) controller.get().onBind(new Intent())).getService();
        cache.selectCache("audio_cache", false);
        // With no -Durls the default "" splits into one empty string, so one DOWNLOAD is still
        // sent, with an empty URL.
        String[] urls = System.getProperty("urls", "").split(",");
        for (String url : urls) {
            cache.onStartCommand(new Intent("com.brivoro.LaguPopulerDMASIVOffline.AudioCache.action.DOWNLOAD")
                    .putExtra(Host.EXTRA + "FROM_URI", url), 0, 1);
        }
        cache.onStartCommand(new Intent("com.brivoro.LaguPopulerDMASIVOffline.AudioCache.action.SAVE_CACHE")
                .putExtra(Host.EXTRA + "FILENAME", "audio_cache"), 0, 1);
        host.run();

        // A current playlist is set first, because PlaylistManagerTest shows that EXPAND ends in
        // ERROR when there is none.
        Audioplayer_1599983767_fa04522182_PlaylistManager.setCurrentPlaylist(new Playlist.PlaylistExpander("example", "Example")
                .addTracks(new String[] {"first.mp3"}, new String[] {"First"}, new String[] {"A first track"}, new String[] {"audio"}).build());
        host.start(new Intent(PLAYLIST_ACTION + "EXPAND", null, host.app, Audioplayer_1599983767_fa04522182_PlaylistManager.class)
                .putExtra(PLAYLIST_EXTRA + "FILES_RES_ID", R.array.playlist_files)
                .putExtra(PLAYLIST_EXTRA + "TITLES_RES_ID", R.array.playlist_titles)
                .putExtra(PLAYLIST_EXTRA + "DESCRIPTIONS_RES_ID", R.array.playlist_descriptions)
                .putExtra(PLAYLIST_EXTRA + "TRACK_TYPES_RES_ID", R.array.playlist_track_types)
                .putExtra(PLAYLIST_EXTRA + "FILENAME", "example.json").putExtra(PLAYLIST_EXTRA + "SAVE_AFTER_EXPANDING", true));
        // Host.start runs the expansion synchronously, so this LOAD reads the example.json that
        // EXPAND has just saved.
        host.start(Audioplayer_1599983767_fa04522182_PlaylistManager.createLoadIntent(host.app, "example.json"));
        host.run();

        for (Intent broadcast : host.broadcasts) {
            StringBuilder line = new StringBuilder(broadcast.getAction());
            Bundle extras = broadcast.getExtras();
            // A broadcast with no extras iterates an empty Bundle's key set, so only its action is
            // printed. Keys are cut after their last dot, so a key ending in .STATUS prints as
            // STATUS.
            for (String key : extras != null ? extras.keySet() : new Bundle().keySet()) {
                line.append(' ').append(key.substring(key.lastIndexOf('.') + 1)).append('=').append(extras.get(key));
            }
            System.out.println(line);
        }
        for (String url : urls) {
            System.out.println(url + ": " + cache.getItem(url).status + " " + cache.getFilePath(url));
        }
        System.out.println("Playlist tracks: " + Audioplayer_1599983767_fa04522182_PlaylistManager.getCurrentPlaylist().tracks.size());
        System.out.println("Grid span count: " + ControlsTest.laidOutSpanCount());
        System.out.println("Preference title single-line: " + ControlsTest.boundPreferenceTitle().isSingleLine());
        controller.destroy();
    }
}
