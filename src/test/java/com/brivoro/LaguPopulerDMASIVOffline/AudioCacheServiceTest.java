/*
 * Exercises the audio cache service under Robolectric against a local HTTP server that serves
 * AUDIO. Each test gets a fresh server and a created service whose instance is taken from its
 * binder, so tests can both start it with intents and call its methods directly. After each
 * request a test calls host.run before asserting. It then checks the broadcast actions recorded by
 * host, the cache items, and the files in private storage or the cache folder.
 */
package com.brivoro.LaguPopulerDMASIVOffline;

import static com.brivoro.LaguPopulerDMASIVOffline.Host.CACHE;
import static com.brivoro.LaguPopulerDMASIVOffline.Host.EXTRA;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.Intent;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest {
    /**
     * These are the bytes the server serves, and downloaded files are compared against them byte
     * for byte.
     */
    private static final byte[] AUDIO = "ID3 not really audio".getBytes(StandardCharsets.US_ASCII);
    private static final String ACTION = "com.brivoro.LaguPopulerDMASIVOffline.AudioCache.action.";

    private HttpServer server;
    private Host host;
    private ServiceController<AudioCacheService> controller;
    private AudioCacheService service;

    @Before
    public void setUp() throws IOException {
        server = Host.serve(AUDIO);
        host = new Host();
        controller = Robolectric.buildService(AudioCacheService.class).create();
        // Calling onBind on the created service reaches the same instance that onStartCommand
        // drives, rather than a separate client connection.
        ServiceBinder<?> binder = (ServiceBinder<?>) controller.get().onBind(new Intent(host.app, AudioCacheService.class));
        service = (AudioCacheService) binder.getService();
    }

    @After
    public void tearDown() {
        controller.destroy();
        server.stop(0);
    }

    /**
     * The port is read from the running server, so each test's URIs point at that server.
     */
    private String url(String path) {
        return "http://127.0.0.1:" + server.getAddress().getPort() + path;
    }

    /**
     * Extras come as name, value pairs: send("DELETE", "FROM_URI", uri) puts uri under EXTRA +
     * "FROM_URI", and an odd count throws at extras[i + 1]. onStartCommand is called directly with
     * start id 1, then host.run follows.
     */
    private void send(String action, String... extras) {
        Intent intent = new Intent(ACTION + action, null, host.app, AudioCacheService.class);
        for (int i = 0; i < extras.length; i += 2) {
            intent.putExtra(EXTRA + extras[i], extras[i + 1]);
        }
        service.onStartCommand(intent, 0, 1);
        host.run();
    }

    /**
     * Overwrites the file with one line in the tab-separated form that AudioCacheMap.readFrom
     * parses. DOWNLOADED and true make the item pinned with a path, which is what isFileCached
     * counts as cached.
     */
    private void writeCacheFile(String name, String key, String path) throws IOException {
        try (FileOutputStream out = host.app.openFileOutput(name, 0)) {
            out.write((key + "\t" + path + "\tDOWNLOADED\ttrue\n").getBytes(StandardCharsets.UTF_8));
        }
    }

    @Test
    public void downloadFetchesTrackPinsItAndAutoplays() throws IOException {
        String uri = url("/song.mp3");
        // The PendingIntent names an activity, so finding a started activity afterwards shows that
        // AUTOPLAY fired it.
        PendingIntent autoplay = PendingIntent.getActivity(host.app, 0, new Intent(host.app, Activity.class), PendingIntent.FLAG_IMMUTABLE);
        Intent intent = new Intent(ACTION + "DOWNLOAD", null, host.app, AudioCacheService.class)
                .putExtra(EXTRA + "FROM_URI", uri).putExtra(EXTRA + "AUTOPLAY", true).putExtra(EXTRA + "AUTOPLAY_INTENT", autoplay);
        service.onStartCommand(intent, 0, 1);
        host.run();

        assertEquals(Arrays.asList("STATUS_CHANGE", "STATUS_CHANGE", "DOWNLOADING", "STATUS_CHANGE", "DOWNLOADED"), host.actions(CACHE));
        CacheItem item = service.getItem(uri);
        assertEquals(CacheItem.Status.DOWNLOADED, item.status);
        assertTrue(item.pinned);
        assertEquals(item.path, host.last(CACHE + "DOWNLOADED").getStringExtra(EXTRA + "TO_PATH"));
        assertArrayEquals(AUDIO, Files.readAllBytes(new File(item.path).toPath()));
        assertNotNull(shadowOf(host.app).getNextStartedActivity());
    }

    @Test
    public void cachedUriWithItsFileIsNotDownloadedAgain() {
        String uri = url("/again.mp3");
        service.download(uri);
        host.run();
        // Clearing the record leaves only the second request's broadcasts for the assertion below.
        host.broadcasts.clear();

        assertTrue(service.download(uri));
        // No service start is recorded, so the second request did not start another fetch.
        assertNull(shadowOf(host.app).getNextStartedService());
        host.run();
        assertEquals(Arrays.asList("STATUS_CHANGE", "ALREADY_IN_CACHE"), host.actions(CACHE));
        assertEquals(CacheItem.Status.READY, service.getItem(uri).status);
        assertTrue("download notification removed", shadowOf(controller.get()).isForegroundStopped());
    }

    @Test
    public void failedFetchesGiveErrorAndLeaveNoFile() {
        // Both URIs are expected to fail. Each must end with ERROR as the last broadcast, an ERROR
        // item status, and no file at the item's path.
        for (String uri : new String[] {url("/missing.ogg"), url("/page.html")}) {
            service.download(uri);
            host.run();
            assertEquals(CACHE + "ERROR", host.broadcasts.get(host.broadcasts.size() - 1).getAction());
            assertEquals(CacheItem.Status.ERROR, service.getItem(uri).status);
            assertFalse(new File(service.getFilePath(uri)).exists());
        }
    }

    @Test
    public void deleteRemovesFileAndUnpinsItem() {
        String uri = url("/gone.mp3");
        service.download(uri);
        host.run();
        String path = service.getFilePath(uri);

        send("DELETE", "FROM_URI", uri);

        assertEquals(path, host.last(CACHE + "DELETED").getStringExtra(EXTRA + "TO_PATH"));
        assertFalse(new File(path).exists());
        assertFalse(service.getItem(uri).pinned);
        assertEquals(CacheItem.Status.READY, service.getItem(uri).status);
        assertFalse(service.isCached(uri));
    }

    /**
     * setStatus counts as a change, so ONLY_IF_CHANGED still writes the file. The expected line
     * has two tabs in a row because the item has no path yet, and ends in false because nothing
     * pinned it.
     */
    @Test
    public void saveCacheWritesRegisteredMapToPrivateFile() throws IOException {
        service.setStatus("http://x/a.mp3", CacheItem.Status.QUEUED);
        service.onStartCommand(new Intent(ACTION + "SAVE_CACHE").putExtra(EXTRA + "FILENAME", "saved_cache")
                .putExtra(EXTRA + "ONLY_IF_CHANGED", true), 0, 1);
        host.run();

        assertEquals("saved_cache", host.last(CACHE + "SAVED").getStringExtra(EXTRA + "FILENAME"));
        String text = new String(Files.readAllBytes(host.app.getFileStreamPath("saved_cache").toPath()), StandardCharsets.UTF_8);
        assertTrue(text, text.startsWith("http://x/a.mp3\t\tQUEUED\tfalse"));
    }

    /**
     * With nothing changed since creation, ONLY_IF_CHANGED leaves no file and sends no broadcast
     * at all.
     */
    @Test
    public void saveCacheOnlyIfChangedSkipsAnUnchangedCache() {
        service.onStartCommand(new Intent(ACTION + "SAVE_CACHE").putExtra(EXTRA + "FILENAME", "unchanged")
                .putExtra(EXTRA + "ONLY_IF_CHANGED", true), 0, 1);
        host.run();
        assertFalse(host.app.getFileStreamPath("unchanged").exists());
        assertTrue(host.actions(CACHE).isEmpty());
    }

    @Test
    public void selectAndLoadCacheFileReadItsItems() throws IOException {
        writeCacheFile("opened", "http://x/one.mp3", "/music/one.mp3");
        service.selectCache("opened", false);
        host.run();
        assertEquals(Arrays.asList("LOADED"), host.actions(CACHE));
        assertTrue(service.isCached("http://x/one.mp3"));

        // Rewriting the same file and sending LOAD_CACHE must pick up the new line. The map
        // registered under the file name must also be the very object the service uses.
        writeCacheFile("opened", "http://x/two.mp3", "/music/two.mp3");
        send("LOAD_CACHE", "FILENAME", "opened");
        assertEquals("/music/two.mp3", service.getFilePath("http://x/two.mp3"));
        assertSame(AudioCacheService.getCache("opened"), service.cacheMap);
    }

    @Test
    public void loadingMissingCacheFileGivesError() {
        service.selectCache("never_saved", false);
        host.run();
        assertEquals(Arrays.asList("ERROR"), host.actions(CACHE));
    }

    @Test
    public void mergeJoinsOtherCacheFileAndDeletesIt() throws IOException {
        service.selectCache("merged_into", false);
        service.setPinned("http://x/mine.mp3", true);
        writeCacheFile("merged_from", "http://x/theirs.mp3", "/music/theirs.mp3");

        // Starts the loader itself with MERGE_AND_DELETE. The test expects the other file's items
        // to be merged into the selected cache, its registration removed and its file deleted,
        // while the selected file keeps its registration.
        host.start(new Intent(host.app, AudioCacheLoader.class).putExtra(EXTRA + "FILENAME", "merged_from")
                .putExtra(EXTRA + "MERGE_AND_DELETE", true));
        host.run();

        assertEquals("merged_from", host.last(CACHE + "LOADED").getStringExtra(EXTRA + "FILENAME"));
        assertTrue(service.hasItem("http://x/mine.mp3"));
        assertTrue(service.isCached("http://x/theirs.mp3"));
        assertSame(service.cacheMap, AudioCacheService.getCache("merged_into"));
        assertNull(AudioCacheService.getCache("merged_from"));
        assertFalse(host.app.getFileStreamPath("merged_from").exists());
    }

    @Test
    public void downloadForAnotherCacheFileIsRecordedInThatFile() throws IOException {
        String uri = url("/elsewhere.mp3");
        service.selectCache("first_cache", false);
        service.download(uri);
        // The cache is switched before host.run carries out the download. The result must
        // therefore go to first_cache on disk and not to the items of second_cache.
        service.selectCache("second_cache", false);
        host.run();

        Intent downloaded = host.last(CACHE + "DOWNLOADED");
        assertEquals(uri, downloaded.getStringExtra(EXTRA + "FROM_URI"));
        assertFalse(service.hasItem(uri));
        String text = new String(Files.readAllBytes(host.app.getFileStreamPath("first_cache").toPath()), StandardCharsets.UTF_8);
        // The file must hold exactly one line in the writeTo format: the key, the path from the
        // DOWNLOADED broadcast, DOWNLOADED, and pinned true.
        assertEquals(uri + "\t" + downloaded.getStringExtra(EXTRA + "TO_PATH") + "\tDOWNLOADED\ttrue\n", text);
    }

    @Test
    public void boundClientReadsAndSetsItems() {
        String key = "http://x/bound.mp3";
        service.setProgress(key, 40, CacheItem.Status.DOWNLOADING);
        service.setPinned(key, true);
        host.run();
        assertEquals("DOWNLOADING", host.last(CACHE + "STATUS_CHANGE").getStringExtra(EXTRA + "STATUS"));
        assertTrue(service.hasItem(key));
        // The item is pinned but has an empty path, and AudioCacheMap needs both before a key
        // counts as cached.
        assertFalse("no path yet", service.isCached(key));
        assertEquals(40, service.getItem(key).progress);

        // Setting a path on the service's own map is enough for isCached, even though no file is
        // created there.
        service.cacheMap.setPath(key, service.getCacheDirectory() + "/bound.mp3");
        assertTrue(service.isCached(key));
        assertEquals("bound.mp3", service.getFileName(key));
        // An unknown key gives a default item with READY status, matching what CacheItem.empty
        // builds.
        assertEquals(CacheItem.Status.READY, service.getItem("http://x/unknown.mp3").status);
    }
}
