package com.brivoro.LaguPopulerDMASIVOffline;

/**
 * The player's side of the playlists: it learns each playlist that the PlaylistManager loads or
 * expands, and plays from the one it learned last.
 */
final class AudioService {
    /**
     * Volatile, so a playlist stored on one thread is seen by readers on others.
     */
    static volatile Playlist playlist;

    private AudioService() {
    }

    static void onPlaylistLoaded(Playlist playlist) {
        AudioService.playlist = playlist;
    }

    static void onPlaylistExpanded(Playlist playlist) {
        AudioService.playlist = playlist;
    }
}
