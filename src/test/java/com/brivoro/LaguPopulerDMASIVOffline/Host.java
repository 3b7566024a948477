/*
 * Host must be built before the services run, because only broadcasts sent after its receiver is
 * registered are recorded. A test hands intents to start(), which runs one service synchronously.
 * run() then idles the main looper to deliver queued broadcasts and starts, one after another,
 * each service the app queued with startService. The record is read in arrival order through
 * actions() and last(). serve() stands apart as a static local HTTP fixture.
 */
package com.brivoro.LaguPopulerDMASIVOffline;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.IntentService;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import com.sun.net.httpserver.HttpServer;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.io.IOException;
import java.io.OutputStream;
import java.lang.reflect.Method;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.List;

/**
 * Plays Android's part for the app's services under Robolectric: starts each service that was
 * started, runs IntentServices' work on this thread, delivers local broadcasts and records those
 * that the app sends out. Also serves audio over HTTP on 127.0.0.1.
 */
final class Host {
    static final String CACHE = "com.brivoro.LaguPopulerDMASIVOffline.AudioCache.broadcast.";
    static final String PLAYLISTS = Audioplayer_1599983767_fa04522182_PlaylistManager.getActionPrefix() + "broadcast.";
    static final String EXTRA = "com.brivoro.LaguPopulerDMASIVOffline.extra.";

    final Application app = RuntimeEnvironment.getApplication();
    final List<Intent> broadcasts = new ArrayList<>();

    Host() {
        // Runs each AsyncTask on the thread that executes it, so work a service hands to an
        // AsyncTask has finished when start() returns.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        IntentFilter filter = new IntentFilter();
        // An intent matches only if the filter holds every category the intent carries, so
        // broadcasts tagged with the default category are still recorded.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        for (String name : new String[] {"DOWNLOADING", "DOWNLOADED", "ALREADY_IN_CACHE", "DELETED", "SAVED", "LOADED",
                "STATUS_CHANGE", "ERROR", "CANCELLED"}) {
            filter.addAction(CACHE + name);
        }
        for (String name : new String[] {"PLAYLIST_LOADED", "PLAYLIST_NOT_LOADED", "PLAYLIST_EXPANDED", "PLAYLIST_SAVED", "ERROR"}) {
            filter.addAction(PLAYLISTS + name);
        }
        // LocalBroadcastManager delivers through the main looper, so this receiver sees a
        // broadcast only once the looper is idled, as run() does.
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                broadcasts.add(intent);
            }
        }, filter);
    }

    /** Starts every service that has been started, until none is left, delivering broadcasts. */
    void run() {
        shadowOf(Looper.getMainLooper()).idle();
        for (Intent next; (next = shadowOf(app).getNextStartedService()) != null; ) {
            start(next);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    /** Builds the IntentService the intent names and does its work on this thread. */
    @SuppressWarnings("unchecked")
    <T extends IntentService> T start(Intent intent) {
        try {
            // The intent must name an explicit component, because the service class is loaded from
            // it by name.
            Class<T> type = (Class<T>) Class.forName(intent.getComponent().getClassName());
            ServiceController<T> controller = Robolectric.buildService(type, intent).create();
            // getDeclaredMethod finds onHandleIntent only where the service class itself declares
            // it, not an inherited one. create() ran only onCreate, so onStartCommand is never
            // called on this path.
            Method work = type.getDeclaredMethod("onHandleIntent", Intent.class);
            work.setAccessible(true);
            // An exception inside onHandleIntent arrives wrapped in InvocationTargetException and
            // is rethrown below as AssertionError. In that case destroy() is skipped.
            work.invoke(controller.get(), intent);
            controller.destroy();
            return controller.get();
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    /**
     * Returns, in arrival order, the actions of recorded broadcasts under the prefix with the
     * prefix cut off. For example, PLAYLISTS + "PLAYLIST_SAVED" becomes "PLAYLIST_SAVED".
     */
    List<String> actions(String prefix) {
        List<String> actions = new ArrayList<>();
        for (Intent intent : broadcasts) {
            if (intent.getAction().startsWith(prefix)) {
                actions.add(intent.getAction().substring(prefix.length()));
            }
        }
        return actions;
    }

    /**
     * Scans from the newest end, so it returns the latest broadcast with exactly this full action,
     * or null when none was recorded.
     */
    Intent last(String action) {
        for (int i = broadcasts.size() - 1; i >= 0; i--) {
            if (broadcasts.get(i).getAction().equals(action)) {
                return broadcasts.get(i);
            }
        }
        return null;
    }

    /**
     * Serves /NAME.mp3 as audio/mpeg, /NAME.html as text/html, and 404 for anything else.
     */
    static HttpServer serve(byte[] audio) throws IOException {
        // Port 0 lets the system choose a free port, which is read back from the returned server's
        // address. The caller owns the started server and must stop it.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            String path = exchange.getRequestURI().getPath();
            int code = path.endsWith(".mp3") || path.endsWith(".html") ? 200 : 404;
            exchange.getResponseHeaders().set("Content-Type", path.endsWith(".html") ? "text/html; charset=utf-8" : "audio/mpeg");
            // Both .mp3 and .html return the same audio bytes. A length of -1 tells the server
            // that a 404 has no body, and closing the body stream ends the exchange.
            exchange.sendResponseHeaders(code, code == 200 ? audio.length : -1);
            try (OutputStream out = exchange.getResponseBody()) {
                if (code == 200) {
                    out.write(audio);
                }
            }
        });
        server.start();
        return server;
    }
}
