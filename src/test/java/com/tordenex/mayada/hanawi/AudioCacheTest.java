/*
 * Robolectric tests of the audio cache: AudioCacheService driven by intents and by direct calls,
 * FileDownloader's cancel, and AudioCacheMap's eviction, naming and merging. setUp starts a local
 * HTTP server with three paths, installs Host and takes the service from it. It then registers a
 * local broadcast receiver that collects every cache result intent into received. A test starts a
 * job and then waits in Host.await until find sees the matching result action. On a PROGRESS
 * broadcast the receiver does not store the intent; it records the download notification as it
 * stands at that moment.
 */
package com.tordenex.mayada.hanawi;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.support.v4.content.LocalBroadcastManager;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Executors;

/**
 * AudioCacheService's jobs, started as the activity starts them: intents to the service, or calls
 * on the bound service. Files come from a server on 127.0.0.1 inside the test.
 */
@RunWith(RobolectricTestRunner.class)
public class AudioCacheTest {

    /**
     * The app's action, broadcast and extra names are all built by appending to this prefix.
     */
    private static final String PREFIX = "com.tordenex.mayada.hanawi.";
    /**
     * 20000 zero bytes served as the song; the cached file and the progress maximum are compared
     * against it.
     */
    private static final byte[] SONG = new byte[20000];

    /**
     * Result broadcasts in the order they arrive, filled by the receiver from setUp and searched
     * by find.
     */
    private final List<Intent> received = new ArrayList<>();
    private Application app;
    private HttpServer server;
    private String base;
    private String song;
    private AudioCacheService cache;
    /**
     * The notification is gone once a download ends, so it is captured while PROGRESS broadcasts
     * still arrive.
     */
    private Notification progressNotification;

    @Before
    public void setUp() throws IOException {
        app = RuntimeEnvironment.getApplication();
        // Port 0 lets the system pick a free port, which is read back into base below.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        // A thread pool lets /slow.mp3 keep streaming while other requests are served.
        server.setExecutor(Executors.newCachedThreadPool());
        server.createContext("/song.mp3", exchange -> reply(exchange, "audio/mpeg", SONG));
        // The type is mixed case with a charset, yet the ERROR extra is expected to contain
        // lowercase text/html.
        server.createContext("/page.mp3", exchange ->
                reply(exchange, "Text/HTML; charset=utf-8", "<html></html>".getBytes()));
        // 1 MB in 8 KB pieces, one every 20 ms: still running when the test cancels it.
        server.createContext("/slow.mp3", exchange -> {
            exchange.getResponseHeaders().set("Content-Type", "audio/mpeg");
            // The full length of 128 * 8192 = 1048576 bytes is declared up front, and the 128
            // pieces at 20 ms each take at least about 2.56 s.
            exchange.sendResponseHeaders(200, 128 * 8192);
            try (OutputStream out = exchange.getResponseBody()) {
                for (int i = 0; i < 128; i++) {
                    out.write(new byte[8192]);
                    out.flush();
                    Thread.sleep(20);
                }
            } catch (IOException | InterruptedException e) {
                // the downloader hung up
            }
        });
        server.start();
        base = "http://127.0.0.1:" + server.getAddress().getPort() + "/";
        song = base + "song.mp3";

        Host.install();
        // The service the intents below reach, so its state can be read directly.
        cache = Host.service(AudioCacheService.class);
        // Also registered after the service's receiver, so a PROGRESS finds the service's notification.
        IntentFilter filter = new IntentFilter(PREFIX + "FileDownloader.broadcast.PROGRESS");
        for (String result : new String[] {"ALREADY_IN_CACHE", "DELETED", "DOWNLOADED",
                "DOWNLOADING", "ERROR", "LOADED", "SAVED"}) {
            filter.addAction(PREFIX + "AudioCache.broadcast." + result);
        }
        // An intent matches a filter only if the filter holds every category the intent carries,
        // so broadcasts marked CATEGORY_DEFAULT still match.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // PROGRESS is not a result: the notification is read at once, while the download
                // still shows it.
                if (intent.getAction().endsWith("PROGRESS")) {
                    progressNotification = downloadNotification();
                } else {
                    received.add(intent);
                }
            }
        }, filter);
    }

    @After
    public void tearDown() {
        // stop(0) closes the server without waiting for open exchanges, such as a /slow.mp3 that
        // is still sending.
        server.stop(0);
    }

    @Test
    public void downloadLandsInCacheAndAutoplays() throws IOException {
        // The service is expected to fire this broadcast PendingIntent on completion, and its send
        // appears in the shadow's broadcast list.
        PendingIntent autoplay = PendingIntent.getBroadcast(app, 0,
                new Intent(PREFIX + "test.PLAY"), PendingIntent.FLAG_IMMUTABLE);
        Intent intent = action("DOWNLOAD", song);
        intent.putExtra(PREFIX + "extra.AUTOPLAY", true);
        intent.putExtra(PREFIX + "extra.AUTOPLAY_INTENT", autoplay);
        app.startService(intent);
        await("DOWNLOADED");

        File file = new File(cache.getItemPath(song));
        // The item's file must lie directly in the service's cache directory.
        assertEquals(cache.getCacheDirectory(), file.getParent());
        assertArrayEquals(SONG, Files.readAllBytes(file.toPath()));
        assertEquals(CacheItem.CacheState.DOWNLOADED, cache.getItem(song).state);
        assertTrue(cache.isCached(song));
        assertNotNull(find("DOWNLOADING"));
        // The first broadcast the app sent is the autoplay intent, so it fired once the download
        // was done.
        assertEquals(PREFIX + "test.PLAY", shadowOf(app).getBroadcastIntents().get(0).getAction());
        // The progress maximum equals the 20000 bytes of SONG, so the progress was sized to the
        // whole file.
        assertEquals(SONG.length, progressNotification.extras.getInt(Notification.EXTRA_PROGRESS_MAX));
        // After the download the service has left the foreground, and the next line shows its
        // notification was removed.
        assertTrue(shadowOf(cache).isForegroundStopped());
        assertNull(downloadNotification());

        // A second DOWNLOAD of a URI that is already cached answers ALREADY_IN_CACHE instead of
        // fetching the file again.
        app.startService(action("DOWNLOAD", song));
        await("ALREADY_IN_CACHE");
        // nothing to download: the service stays out of the foreground
        assertTrue(shadowOf(cache).isForegroundStopped());
    }

    @Test
    public void offlineQueuesNothingAndHtmlIsRefused() {
        ConnectivityManager connectivity =
                (ConnectivityManager)app.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo online = connectivity.getActiveNetworkInfo();
        // Reports a disconnected network, so the DOWNLOAD below finds the device offline.
        shadowOf(connectivity).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(
                NetworkInfo.DetailedState.DISCONNECTED, ConnectivityManager.TYPE_WIFI, 0, true,
                NetworkInfo.State.DISCONNECTED));
        app.startService(action("DOWNLOAD", song));
        // No result broadcast comes to wait for, so the check follows directly after Host.run.
        Host.run();
        assertFalse(cache.isItemReady(song));

        // Restoring the original network lets the next download reach the server.
        shadowOf(connectivity).setActiveNetworkInfo(online);
        app.startService(action("DOWNLOAD", base + "page.mp3"));
        await("ERROR");
        assertEquals(CacheItem.CacheState.ERROR, cache.getItem(base + "page.mp3").state);
        assertTrue(find("ERROR").getStringExtra(PREFIX + "extra.FILE").contains("text/html"));
    }

    @Test
    public void deleteRemovesDownloadedFile() {
        app.startService(action("DOWNLOAD", song));
        await("DOWNLOADED");
        // The path is kept so that the file's absence can be checked after the delete.
        String path = cache.getItemPath(song);

        app.startService(action("DELETE", song));
        await("DELETED");
        assertFalse(new File(path).exists());
        assertFalse(cache.isCached(song));
    }

    @Test
    public void savedCacheLoadsInNewServiceAndMergesSecondFile() throws IOException {
        cache.openCache("main.dat", false);
        cache.setItemStatus("u1", CacheItem.CacheState.STOPPED);
        cache.setItemStatus("u2", CacheItem.CacheState.ERROR);
        // SAVE_CACHE writes the open map to the file named in FILENAME, and SAVED reports that the
        // write is done.
        Intent save = new Intent(PREFIX + "AudioCache.action.SAVE_CACHE", null, app,
                AudioCacheService.class);
        save.putExtra(PREFIX + "extra.FILENAME", "main.dat");
        app.startService(save);
        await("SAVED");
        // A map built apart from the service, with a size limit of 10 and no callback, saved to
        // its own file for the merge below.
        AudioCacheMap side = new AudioCacheMap(10, null);
        side.setStatus("u3", CacheItem.CacheState.DOWNLOADED);
        side.setCached("u3", true);
        side.save(app, "side.dat");

        // A new process: the old service is gone and nothing is in memory.
        Host.install();
        Host.run();
        // Clearing the static map for main.dat makes the new service read the file from disk.
        AudioCacheService.putCacheMap("main.dat", null);
        cache = Host.service(AudioCacheService.class);
        // Drops the earlier SAVED, so await sees only results from the new service.
        received.clear();
        cache.openCache("main.dat", false);
        // LOADED marks the file as read; the states saved earlier come back unchanged.
        await("LOADED");
        assertEquals(CacheItem.CacheState.STOPPED, cache.getItem("u1").state);
        assertEquals(CacheItem.CacheState.ERROR, cache.getItem("u2").state);

        // As the activity merges its own cache file into the shared one.
        Intent merge = new Intent(cache, AudioCacheLoader.class);
        merge.putExtra(PREFIX + "extra.FILENAME", "side.dat");
        // MERGE_AND_DELETE merges the file into the service's map and then removes it, so the test
        // waits for the file to disappear.
        merge.putExtra(PREFIX + "extra.MERGE_AND_DELETE", true);
        cache.startService(merge);
        Host.await(() -> !app.getFileStreamPath("side.dat").exists());
        assertTrue(cache.isCached("u3"));
        // Items already in the map keep their state through the merge.
        assertEquals(CacheItem.CacheState.STOPPED, cache.getItem("u1").state);

        // A load of a file that is not the current one ends too, so the file loads again later.
        side.save(app, "other.dat");
        Intent load = new Intent(PREFIX + "AudioCache.action.LOAD_CACHE", null, app, AudioCacheService.class);
        load.putExtra(PREFIX + "extra.FILENAME", "other.dat");
        app.startService(load);
        // The static map for other.dat appears once that load has run.
        Host.await(() -> AudioCacheService.getCacheMap("other.dat") != null);
        side.setStatus("u4", CacheItem.CacheState.DOWNLOADED);
        // The file now also holds u4, and a second LOAD_CACHE must read it again, which shows the
        // first load has ended.
        side.save(app, "other.dat");
        app.startService(load);
        Host.await(() -> AudioCacheService.getCacheMap("other.dat").isItemReady("u4"));
    }

    @Test
    public void cancelDuringDownloadRemovesPartialFile() throws InterruptedException {
        final String uri = base + "slow.mp3";
        // A direct call on the bound service, as the activity makes it.
        cache.downloadItem(uri);
        Host.deliver();
        File file = new File(cache.getItemPath(uri));
        // Polls up to 10000 times at 1 ms, about 10 s, until bytes reach the disk, so the cancel
        // arrives while the download is running.
        for (int i = 0; (i < 10000) && (file.length() == 0); i++) {
            Thread.sleep(1);
        }
        // the activity's cancel, while the download runs on the worker
        Intent cancel = new Intent(PREFIX + "FileDownloader.action.CANCEL", null, app, FileDownloader.class);
        cancel.putExtra(PREFIX + "extra.FROM_URI", uri);
        cancel.putExtra(PREFIX + "extra.TIMESTAMP", System.currentTimeMillis());
        // Names the cache file the download belongs to, taken from the service's currentFilename.
        cancel.putExtra(PREFIX + "extra.AUDIO_CACHE_FILENAME", cache.currentFilename);
        app.startService(cancel);
        Host.deliver();
        // The test waits for the CANCELLED state first, and only then checks that the partial file
        // is gone.
        Host.await(() -> cache.getItem(uri).state == CacheItem.CacheState.CANCELLED);
        assertFalse(file.exists());
    }

    @Test
    public void downloadForClosedCacheIsWrittenIntoItsFile() throws IOException {
        cache.openCache("old.dat", false);
        // The download starts against the map for old.dat.
        cache.downloadItem(song);
        // The activity switches files before the download has finished.
        cache.closeCache("old.dat");
        cache.openCache("new.dat", false);
        // The test waits on the broadcast and not on a state, because the map now open does not
        // hold the song.
        Host.await(() -> find("DOWNLOADED") != null);

        // Loading old.dat from disk shows that the finished download was recorded in the file it
        // was started for.
        AudioCacheMap old = AudioCacheMap.load(app, "old.dat", 10);
        assertEquals(CacheItem.CacheState.DOWNLOADED, old.getState(song));
        assertTrue(old.isCached(song));
        assertTrue(new File(old.getItemPath(song)).exists());
        // The map for new.dat never receives the item.
        assertFalse(cache.isItemReady(song));
    }

    @Test
    public void fullMapDropsLowestPriorityOldestFirstAndDeletesKeptFile() throws IOException {
        final List<String> deleted = new ArrayList<>();
        // The limit is 2 items, and the callback logs each removed file as "uri path success".
        AudioCacheMap map = new AudioCacheMap(2, (fromUri, toPath, success) ->
                deleted.add(fromUri + " " + toPath + " " + success));
        map.setStatus("a", CacheItem.CacheState.DOWNLOADED);
        map.setFileName("a", "a.mp3");
        // a is DOWNLOADED and kept, with a real file on disk.
        map.setCached("a", true);
        File file = new File(map.getItemPath("a"));
        file.getParentFile().mkdirs();
        assertTrue(file.createNewFile());
        map.setStatus("b", CacheItem.CacheState.READY);
        map.setPriority("b", 0);

        // c is a third item over the limit of 2, so b, the lowest priority, is dropped; b had no
        // file, so the callback is not called.
        map.setStatus("c", CacheItem.CacheState.READY);
        assertFalse(map.isItemReady("b"));
        assertTrue(deleted.isEmpty());
        // d overflows again, and a, the oldest left, goes: its kept file is deleted and the
        // callback reports it with true.
        map.setStatus("d", CacheItem.CacheState.READY);
        assertFalse(file.exists());
        assertEquals("a " + file.getPath() + " true", deleted.get(0));
    }

    @Test
    public void fileNamesAreSafeAndUnique() {
        AudioCacheMap map = new AudioCacheMap(10, null);
        map.setFileName("http://h/x/song.mp3", "song.mp3");
        // A name already used by the same URI is returned unchanged.
        assertEquals("song.mp3", map.makeFileName("http://h/x/song.mp3"));
        // The same name from another URI gets the suffix -1 before the extension.
        map.setFileName("http://h/y/song.mp3", map.makeFileName("http://h/y/song.mp3"));
        assertEquals("song-1.mp3", map.getItemName("http://h/y/song.mp3"));
        // The query string is not part of the name, and the next free suffix is -2.
        assertEquals("song-2.mp3", map.makeFileName("http://h/z/song.mp3?a=1"));
        // %20 and %3F decode to a space and ?, and each is replaced by _.
        assertEquals("my_song_.mp3", map.makeFileName("http://h/my%20song%3F.mp3"));
    }

    @Test
    public void mergeTakesMissingItemsAndOnlyKeptOverUnkept() {
        AudioCacheMap map = new AudioCacheMap(10, null);
        map.setStatus("x", CacheItem.CacheState.DOWNLOADED);
        map.setCached("x", true);
        map.setStatus("y", CacheItem.CacheState.ERROR);
        map.setStatus("w", CacheItem.CacheState.STOPPED);
        AudioCacheMap other = new AudioCacheMap(10, null);
        other.setStatus("x", CacheItem.CacheState.NONE);
        other.setStatus("w", CacheItem.CacheState.NONE);
        other.setStatus("y", CacheItem.CacheState.DOWNLOADED);
        other.setCached("y", true);
        other.setStatus("z", CacheItem.CacheState.QUEUED);

        // x is kept in the map and stays DOWNLOADED; w is unkept on both sides and keeps the map's
        // STOPPED; y is kept in other and replaces the map's unkept ERROR; z is missing from the
        // map and is copied in.
        map.mergeFrom(other);
        assertEquals(CacheItem.CacheState.DOWNLOADED, map.getState("x"));
        assertEquals(CacheItem.CacheState.STOPPED, map.getState("w"));
        assertEquals(CacheItem.CacheState.DOWNLOADED, map.getState("y"));
        assertTrue(map.isCached("y"));
        assertEquals(CacheItem.CacheState.QUEUED, map.getState("z"));
    }

    /**
     * Looks up the download notification by its id in the shadow NotificationManager; it is null
     * when that notification is not posted.
     */
    private Notification downloadNotification() {
        return shadowOf((NotificationManager)app.getSystemService(Context.NOTIFICATION_SERVICE))
                .getNotification(R.id.audio_download_notification);
    }

    /**
     * An explicit intent to AudioCacheService for an AudioCache action, with the URI in FROM_URI.
     */
    private Intent action(String action, String uri) {
        Intent intent = new Intent(PREFIX + "AudioCache.action." + action, null, app,
                AudioCacheService.class);
        intent.putExtra(PREFIX + "extra.FROM_URI", uri);
        return intent;
    }

    private void await(String result) {
        Host.await(() -> find(result) != null);
    }

    /**
     * Returns the first received intent whose action is this result's full name, or null.
     */
    private Intent find(String result) {
        for (Intent intent : received) {
            if ((PREFIX + "AudioCache.broadcast." + result).equals(intent.getAction())) {
                return intent;
            }
        }
        return null;
    }

    /**
     * Sends one complete response with the given type and a fixed length equal to the body's
     * length.
     */
    private static void reply(HttpExchange exchange, String type, byte[] body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(200, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }
}
