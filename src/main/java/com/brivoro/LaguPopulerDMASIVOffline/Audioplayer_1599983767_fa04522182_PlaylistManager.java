/*
 * Runs playlist load, expand and save jobs as an IntentService, so LOAD, EXPAND and SAVE intents
 * are handled one at a time on a worker thread, while CANCEL is acted on earlier, on the main
 * thread. A LOAD reads a PlaylistStore from a file and, if it is recent enough, makes it the
 * static current playlist. EXPAND rebuilds that current playlist with tracks taken from
 * string-array resources and can then save it. SAVE writes the current playlist to a file. Each
 * step records a PlaylistStatus both in a field and in SharedPreferences, where the static helpers
 * read it, and reports its outcome through local broadcasts that carry the filename, playlist id
 * or status name.
 */
package com.brivoro.LaguPopulerDMASIVOffline;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;
import android.text.format.DateUtils;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Playlist Manager. Runs in the background and manages playlists.
 */
public class Audioplayer_1599983767_fa04522182_PlaylistManager extends IntentService {
    /**
     * Static, so it outlives each service instance; EXPAND and SAVE work on whatever a previous
     * LOAD, EXPAND or setCurrentPlaylist left here.
     */
    private static Playlist currentPlaylist;
    /**
     * Written by onStartCommand on the main thread and read by the worker thread in
     * onHandleIntent, hence volatile; once true, later LOAD and EXPAND jobs in this instance end
     * as cancelled.
     */
    private volatile boolean cancelled;
    private LocalBroadcastManager broadcastManager;
    /**
     * Holds the last status passed to setStatus; broadcastError and the not-loaded broadcast send
     * its name.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Replaced on every load and save, so that a CANCEL or onDestroy can mark the store in use as
     * cancelled.
     */
    private volatile Playlist.PlaylistStore playlistStore;
    /**
     * Set only by EXPAND and kept so that a CANCEL or onDestroy can cancel an expansion that is
     * still running.
     */
    private volatile Playlist.PlaylistExpander expander;

    public Audioplayer_1599983767_fa04522182_PlaylistManager() {
        super("Audioplayer_1599983767_fa04522182_PlaylistManager");
    }

    /**
     * Builds a LOAD intent with a max age of 0, which loadPlaylist treats as accepting any age;
     * without that extra, onHandleIntent would use a one-day limit.
     */
    static Intent createLoadIntent(Context context, String filename) {
        Intent intent = new Intent("com.brivoro.LaguPopulerDMASIVOffline.Audioplayer_1599983767_fa04522182.PlaylistManager.action.LOAD", null, context, Audioplayer_1599983767_fa04522182_PlaylistManager.class);
        intent.putExtra("com.brivoro.LaguPopulerDMASIVOffline.PlaylistManager.extra.FILENAME", filename);
        intent.putExtra("com.brivoro.LaguPopulerDMASIVOffline.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
        return intent;
    }

    /**
     * Returns a playlist only when the store loaded, was not cancelled, did not fail and is young
     * enough; otherwise it returns null, and the reason is left in the status (STALE, NOT_FOUND or
     * ERROR_LOADING) or in the store's cancelled state.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillis) {
        this.playlistStore = new Playlist.PlaylistStore();
        Playlist playlist = null;
        try {
            long currentTimeMillis = System.currentTimeMillis();
            this.playlistStore.load(this, filename);
            if (!this.playlistStore.isCancelled() && this.playlistStore.state != Playlist.PlaylistStore.StoreState.FAILED) {
                long age = currentTimeMillis - this.playlistStore.timestamp;
                // A maxAgeMillis of 0 or less skips the age check. With the one-day default of
                // 86,400,000 ms, a store stamped 90,000,000 ms before the load started is STALE,
                // and a store stamped in the future gives a negative age and is STALE too.
                if (maxAgeMillis <= 0 || (age >= 0 && age <= maxAgeMillis)) {
                    playlist = new Playlist(this.playlistStore, this);
                    setStatus(PlaylistStatus.FRESH);
                    // AudioService receives the playlist here, before onHandleIntent runs its
                    // cancel check and before currentPlaylist is set.
                    AudioService.onPlaylistLoaded(playlist);
                } else {
                    setStatus(PlaylistStatus.STALE);
                }
            }
        } catch (FileNotFoundException e) {
            // FileNotFoundException is a subclass of IOException, so it must be caught first to
            // report NOT_FOUND instead of ERROR_LOADING.
            setStatus(PlaylistStatus.NOT_FOUND);
        } catch (IOException e) {
            e.printStackTrace();
            setStatus(PlaylistStatus.ERROR_LOADING);
        }
        return playlist;
    }

    /**
     * Reads the status that setStatus persisted, so callers can query it without a running service
     * instance; a missing key gives UNKNOWN.
     */
    static PlaylistStatus readStatus(ContextWrapper contextWrapper) {
        SharedPreferences sharedPreferences = contextWrapper.getSharedPreferences("com.brivoro.LaguPopulerDMASIVOffline.Audioplayer_1599983767_fa04522182.PlaylistManager", Context.MODE_PRIVATE);
        return (sharedPreferences == null || !sharedPreferences.contains("STATUS")) ? PlaylistStatus.UNKNOWN : PlaylistStatus.valueOf(sharedPreferences.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
    }

    public static String getActionPrefix() {
        return "com.brivoro.LaguPopulerDMASIVOffline.Audioplayer_1599983767_fa04522182.PlaylistManager.";
    }

    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    /**
     * Saves only when a playlist exists and the filename is not empty; any other input, or an
     * IOException from the store, ends in ERROR_SAVING and an error broadcast with the filename.
     * The return after success is what keeps the error path from running.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        if (playlist != null && filename != null && !"".equals(filename)) {
            setStatus(PlaylistStatus.SAVING);
            this.playlistStore = new Playlist.PlaylistStore(playlist);
            try {
                this.playlistStore.save(this, filename);
                setStatus(PlaylistStatus.SAVED);
                broadcastPlaylistSaved(filename);
                return;
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }

    /**
     * Every status change goes through here, so the field and the persisted copy stay in step;
     * commit writes synchronously on the calling thread.
     */
    private void setStatus(PlaylistStatus playlistStatus) {
        this.status = playlistStatus;
        saveStatus("STATUS", playlistStatus);
    }

    private void broadcastPlaylistSaved(String filename) {
        Intent intent = new Intent();
        intent.setAction("com.brivoro.LaguPopulerDMASIVOffline.Audioplayer_1599983767_fa04522182.PlaylistManager.broadcast.PLAYLIST_SAVED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.brivoro.LaguPopulerDMASIVOffline.PlaylistManager.extra.FILENAME", filename);
        this.broadcastManager.sendBroadcast(intent);
    }

    /**
     * Uses the same preference file name that readStatus opens.
     */
    private void saveStatus(String key, PlaylistStatus playlistStatus) {
        SharedPreferences sharedPreferences = getSharedPreferences("com.brivoro.LaguPopulerDMASIVOffline.Audioplayer_1599983767_fa04522182.PlaylistManager", Context.MODE_PRIVATE);
        if (sharedPreferences != null) {
            SharedPreferences.Editor edit = sharedPreferences.edit();
            if (edit != null) {
                edit.putString(key, playlistStatus.name());
                edit.commit();
            }
        }
    }

    /**
     * The current status name is always attached so receivers can tell which phase failed;
     * filename and playlist id are added only when they are not null.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent intent = new Intent();
        intent.setAction("com.brivoro.LaguPopulerDMASIVOffline.Audioplayer_1599983767_fa04522182.PlaylistManager.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.brivoro.LaguPopulerDMASIVOffline.PlaylistManager.extra.STATUS", this.status.name());
        if (filename != null) {
            intent.putExtra("com.brivoro.LaguPopulerDMASIVOffline.PlaylistManager.extra.FILENAME", filename);
        }
        if (playlistId != null) {
            intent.putExtra("com.brivoro.LaguPopulerDMASIVOffline.PlaylistManager.extra.PLAYLIST_ID", playlistId);
        }
        this.broadcastManager.sendBroadcast(intent);
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    /**
     * These checks read the persisted status, so they report the last status written, whether or
     * not a job is running now.
     */
    static boolean isExpanding(ContextWrapper contextWrapper) {
        return readStatus(contextWrapper) == PlaylistStatus.EXPANDING;
    }

    static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus status = readStatus(contextWrapper);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus status = readStatus(contextWrapper);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Must run before any job, because every outcome is reported through this manager.
        this.broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // When the service is destroyed, a store that is still PENDING or RUNNING is marked
        // CANCELLED unless the status is SAVING, so an unfinished save is not flagged as
        // cancelled. An expander in either state is cancelled as well.
        if (this.status != PlaylistStatus.SAVING && this.playlistStore != null && ((this.playlistStore.state == Playlist.PlaylistStore.StoreState.PENDING) || (this.playlistStore.state == Playlist.PlaylistStore.StoreState.RUNNING))) {
            this.playlistStore.state = Playlist.PlaylistStore.StoreState.CANCELLED;
        }
        if (this.expander != null && ((this.expander.state == Playlist.PlaylistExpander.ExpanderState.PENDING) || (this.expander.state == Playlist.PlaylistExpander.ExpanderState.RUNNING))) {
            this.expander.cancel();
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            String action = intent.getAction();
            if ("com.brivoro.LaguPopulerDMASIVOffline.Audioplayer_1599983767_fa04522182.PlaylistManager.action.LOAD".equals(action)) {
                // LOADING is persisted first, so isLoadingOrExpanding is true for the whole load,
                // including the empty-filename check.
                setStatus(PlaylistStatus.LOADING);
                String filename = intent.getStringExtra("com.brivoro.LaguPopulerDMASIVOffline.PlaylistManager.extra.FILENAME");
                // A missing extra means a one-day limit; createLoadIntent always passes 0.
                long maxAgeMillis = intent.getLongExtra("com.brivoro.LaguPopulerDMASIVOffline.PlaylistManager.extra.MAX_AGE_MILLISECS", DateUtils.DAY_IN_MILLIS);
                if (filename == null || "".equals(filename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                    return;
                }
                Playlist loadedPlaylist = loadPlaylist(filename, maxAgeMillis);
                // Cancellation takes priority over the result: a playlist that loaded successfully
                // is still dropped and reported as CANCELLED_LOADING if a CANCEL arrived in the
                // meantime.
                if (this.cancelled || (this.playlistStore != null && this.playlistStore.isCancelled()) || (this.expander != null && this.expander.isCancelled())) {
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(filename, null);
                } else if (loadedPlaylist != null) {
                    Intent loadedIntent = new Intent();
                    loadedIntent.setAction("com.brivoro.LaguPopulerDMASIVOffline.Audioplayer_1599983767_fa04522182.PlaylistManager.broadcast.PLAYLIST_LOADED");
                    loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    currentPlaylist = loadedPlaylist;
                    loadedIntent.putExtra("com.brivoro.LaguPopulerDMASIVOffline.PlaylistManager.extra.FILENAME", filename);
                    loadedIntent.putExtra("com.brivoro.LaguPopulerDMASIVOffline.PlaylistManager.extra.PLAYLIST_ID", loadedPlaylist.id);
                    this.broadcastManager.sendBroadcast(loadedIntent);
                } else {
                    // A null result ends here, and the status name tells why, for example STALE or
                    // NOT_FOUND.
                    Intent notLoadedIntent = new Intent();
                    notLoadedIntent.setAction("com.brivoro.LaguPopulerDMASIVOffline.Audioplayer_1599983767_fa04522182.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
                    notLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    notLoadedIntent.putExtra("com.brivoro.LaguPopulerDMASIVOffline.PlaylistManager.extra.STATUS", this.status.name());
                    notLoadedIntent.putExtra("com.brivoro.LaguPopulerDMASIVOffline.PlaylistManager.extra.FILENAME", filename);
                    this.broadcastManager.sendBroadcast(notLoadedIntent);
                }
            } else if ("com.brivoro.LaguPopulerDMASIVOffline.Audioplayer_1599983767_fa04522182.PlaylistManager.action.EXPAND".equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                // Read once, so the whole expansion works on the same playlist even if the static
                // field changes in the meantime.
                Playlist playlist = currentPlaylist;
                if (playlist != null) {
                    String playlistId = playlist.id;
                    int filesResId = intent.getIntExtra("com.brivoro.LaguPopulerDMASIVOffline.PlaylistManager.extra.FILES_RES_ID", 0);
                    int titlesResId = intent.getIntExtra("com.brivoro.LaguPopulerDMASIVOffline.PlaylistManager.extra.TITLES_RES_ID", 0);
                    int descriptionsResId = intent.getIntExtra("com.brivoro.LaguPopulerDMASIVOffline.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
                    int trackTypesResId = intent.getIntExtra("com.brivoro.LaguPopulerDMASIVOffline.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
                    String filename = intent.getStringExtra("com.brivoro.LaguPopulerDMASIVOffline.PlaylistManager.extra.FILENAME");
                    // A save after expanding needs both the SAVE_AFTER_EXPANDING flag and a
                    // filename other than the empty string.
                    boolean saveAfterExpanding = !"".equals(filename) && intent.getBooleanExtra("com.brivoro.LaguPopulerDMASIVOffline.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
                    Playlist expandedPlaylist = null;
                    if (this.cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlist.id);
                    } else {
                        Resources resources = getResources();
                        // The expander starts from the current playlist's id, name, current track,
                        // position, shuffle and repeat, then appends the four resource arrays; the
                        // playlist that build returns becomes the new current playlist below.
                        this.expander = new Playlist.PlaylistExpander(playlist.id, playlist.name);
                        this.expander.currentTrack = playlist.currentTrack;
                        this.expander.shuffle = playlist.shuffle;
                        this.expander.currentPosition = playlist.currentPosition;
                        this.expander.repeat = playlist.repeat;
                        expandedPlaylist = this.expander.addTracks(resources.getStringArray(filesResId), resources.getStringArray(titlesResId), resources.getStringArray(descriptionsResId), resources.getStringArray(trackTypesResId)).build();
                    }
                    // Checked after building because a CANCEL can cancel the expander while
                    // addTracks is running.
                    if (this.expander != null && this.expander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                    } else if (expandedPlaylist != null) {
                        setStatus(PlaylistStatus.EXPANDED);
                        // AudioService is told before the field is replaced and the broadcast is
                        // sent; a requested save runs last and sends its own SAVED or error
                        // broadcast.
                        AudioService.onPlaylistExpanded(expandedPlaylist);
                        Intent expandedIntent = new Intent();
                        expandedIntent.setAction("com.brivoro.LaguPopulerDMASIVOffline.Audioplayer_1599983767_fa04522182.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
                        expandedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        currentPlaylist = expandedPlaylist;
                        expandedIntent.putExtra("com.brivoro.LaguPopulerDMASIVOffline.PlaylistManager.extra.PLAYLIST_ID", expandedPlaylist.id);
                        this.broadcastManager.sendBroadcast(expandedIntent);
                        if (saveAfterExpanding) {
                            savePlaylist(expandedPlaylist, filename);
                        }
                    } else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                } else {
                    // Without a current playlist there is no id to attach to the error broadcast.
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            } else if ("com.brivoro.LaguPopulerDMASIVOffline.Audioplayer_1599983767_fa04522182.PlaylistManager.action.SAVE".equals(action)) {
                // SAVE uses the current playlist; if none has been set, savePlaylist reports
                // ERROR_SAVING.
                setStatus(PlaylistStatus.SAVING);
                savePlaylist(currentPlaylist, intent.getStringExtra("com.brivoro.LaguPopulerDMASIVOffline.PlaylistManager.extra.FILENAME"));
            }
            // CANCEL is handled in onStartCommand, before the intent is queued.
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Runs on the main thread before the intent is queued, so a CANCEL takes effect at once
        // instead of waiting behind the running job; it flags the service, cancels the store and
        // the expander, and asks the service to stop.
        if (intent != null) {
            String action = intent.getAction();
            if ("com.brivoro.LaguPopulerDMASIVOffline.Audioplayer_1599983767_fa04522182.PlaylistManager.action.CANCEL".equals(action)) {
                this.cancelled = true;
                if (this.playlistStore != null) {
                    this.playlistStore.state = Playlist.PlaylistStore.StoreState.CANCELLED;
                }
                if (this.expander != null) {
                    this.expander.cancel();
                }
                stopSelf();
            }
        }
        // The CANCEL intent is still passed on and queued, but onHandleIntent has no branch that
        // matches it.
        return super.onStartCommand(intent, flags, startId);
    }
}
