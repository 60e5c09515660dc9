/*
 * Drives the Audio437670 screen under Robolectric against a local HttpServer. Each test opens the
 * screen with a playlist of server URLs, fires row context-menu actions by group id and row
 * position, then runs the services they started through TestHost. It checks the files on disk,
 * cache states, recorded broadcasts, the progress notification and the media player. AsyncTasks
 * run inline and the shadow media player gives every source the same length, so results are ready
 * once run() returns; only the server runs on another thread, and its slow path is held by a
 * latch.
 */
package com.talveno.taalim;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Environment;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/**
 * The audio cache from the screen, with downloads from the test's own server.
 */
@RunWith(RobolectricTestRunner.class)
public class AudioCacheTest {
    /**
     * Broadcast actions whose last intent is looked up in got; TO_PATH is the extra that holds the
     * local file path.
     */
    private static final String DOWNLOADED = "com.talveno.taalim.AudioCache.broadcast.DOWNLOADED";
    private static final String ERROR = "com.talveno.taalim.AudioCache.broadcast.ERROR";
    private static final String LOADED = "com.talveno.taalim.AudioCache.broadcast.LOADED";
    private static final String TO_PATH = "com.talveno.taalim.extra.TO_PATH";
    private final Context app = RuntimeEnvironment.getApplication();
    /**
     * Last intent per action; a later broadcast of the same action replaces the earlier one.
     */
    private final Map<String, Intent> got = new HashMap<>();
    /**
     * The download notification as it stood at the latest PROGRESS broadcast.
     */
    private Notification progress;
    /**
     * The last data source the shadow media player was asked to play.
     */
    private DataSource played;
    /**
     * Counted down once to let the server finish a slow response.
     */
    private final CountDownLatch release = new CountDownLatch(1);
    private HttpServer server;
    /**
     * Accept header of the latest request; volatile because the server thread writes it and the
     * test thread reads it.
     */
    private volatile String accept;
    private TestHost host;
    private AudioCacheService cache;
    private ActivityController<Audio437670> screen;

    @Before
    public void setUp() throws Exception {
        // 200,000 bytes; "slow" waits halfway for release, "missing" is a 404
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        // One handler serves every path; the port the system picked for port 0 is read back in
        // url().
        server.createContext("/", exchange -> {
            String path = exchange.getRequestURI().getPath();
            accept = exchange.getRequestHeaders().getFirst("Accept");
            // Only .html paths are labelled text/html, which is how page.html gets a non-audio
            // type.
            exchange.getResponseHeaders().set("Content-Type", path.endsWith(".html") ? "text/html" : "audio/mpeg");
            // The 404 response still declares and sends the full 200,000-byte body.
            exchange.sendResponseHeaders(path.contains("missing") ? 404 : 200, 200_000);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(new byte[100_000]);
                // Flushing first lets the client receive half the file before the wait.
                out.flush();
                // Waits zero seconds on other paths; slow.mp3 blocks until release is counted down
                // or 10 seconds pass.
                release.await(path.contains("slow") ? 10 : 0, TimeUnit.SECONDS);
                out.write(new byte[100_000]);
            } catch (Exception e) {
                // The client went away
            }
        });
        server.start();
        host = new TestHost();
        cache = host.cacheService;
        // Collects the downloader's PROGRESS and every cache broadcast; the filter must list
        // CATEGORY_DEFAULT, because an intent sent with that category only matches filters that
        // list it.
        IntentFilter filter = new IntentFilter("com.talveno.taalim.FileDownloader.broadcast.PROGRESS");
        for (String action : new String[]{DOWNLOADED, ERROR, LOADED,
                "com.talveno.taalim.AudioCache.broadcast.ALREADY_IN_CACHE",
                "com.talveno.taalim.AudioCache.broadcast.DELETED"}) {
            filter.addAction(action);
        }
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        NotificationManager manager = app.getSystemService(NotificationManager.class);
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                got.put(intent.getAction(), intent);
                if (intent.getAction().endsWith("PROGRESS")) {
                    // Taken at each PROGRESS, so the last one shows the final count.
                    progress = shadowOf(manager).getNotification(R.id.audio_download_notification);
                }
            }
        }, filter);
        ShadowMediaPlayer.setMediaInfoProvider(source -> {
            played = source;
            // Every source is recorded in played and given the same 1000 ms length.
            return new ShadowMediaPlayer.MediaInfo(1000, 0);
        });
        // AsyncTask work then runs on the calling thread, so loads finish inside the call.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
    }

    @After
    public void tearDown() {
        server.stop(0);
    }

    private String url(String name) {
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/" + name;
    }

    /**
     * The local path the cache assigns to a server URL.
     */
    private String path(String name) {
        return cache.getCachePath(url(name));
    }

    private CacheItem.Status state(String name) {
        return cache.getItem(url(name)).state;
    }

    /** Opens the screen, then hands it a playlist of remote tracks as the playlist manager does. */
    private void open(String... names) throws Exception {
        // Services started by the screen's setup run before the playlist arrives.
        screen = Robolectric.buildActivity(Audio437670.class).setup();
        run();
        Playlist playlist = new Playlist.Builder().build();
        playlist.id = "remote";
        for (String name : names) {
            playlist.tracks.add(new AudioItem(name, name, url(name), AudioItem.Source.REMOTE));
        }
        // The list is set in place and announced by broadcast, skipping any loading.
        Audio437670_PlaylistManager.setCurrentPlaylist(playlist);
        LocalBroadcastManager.getInstance(app).sendBroadcast(new Intent(
                "com.talveno.taalim.Audio437670.PlaylistManager.broadcast.PLAYLIST_LOADED")
                .addCategory(Intent.CATEGORY_DEFAULT));
        // Runs what the screen started in response to the new playlist.
        run();
    }

    private void run() throws Exception {
        host.runStartedServices();
    }

    /**
     * Builds the menu item with the row position as its item id and the action as its group id,
     * then idles the main looper so work the screen posted runs.
     */
    private void select(int action, int position) {
        RoboMenuItem item = new RoboMenuItem(position);
        item.setGroupId(action);
        screen.get().onContextItemSelected(item);
        TestHost.idleMain();
    }

    private Intent cacheAction(String action) {
        // Explicit intent, so only AudioCacheService receives the action.
        return new Intent(action, null, app, AudioCacheService.class);
    }

    @Test
    public void downloadThenPlayPlaysTheDownloadedCopy() throws Exception {
        open("one.mp3");
        select(11, 0);
        run();
        // The file, the DOWNLOADED broadcast and the final progress all show the full 200,000
        // bytes.
        assertEquals(200_000, new File(path("one.mp3")).length());
        assertEquals(path("one.mp3"), got.get(DOWNLOADED).getStringExtra(TO_PATH));
        assertEquals(200_000, progress.extras.getInt(Notification.EXTRA_PROGRESS));
        assertTrue(host.audioService.isPlaying());
        // Playback uses the local path, not the server URL.
        assertEquals(DataSource.toDataSource(path("one.mp3")), played);
        // Already downloaded: nothing is fetched, and the service stays out of the foreground
        select(12, 0);
        assertEquals(path("one.mp3"), got.get("com.talveno.taalim.AudioCache.broadcast.ALREADY_IN_CACHE").getStringExtra(TO_PATH));
        assertTrue(shadowOf(cache).isForegroundStopped());
    }

    @Test
    public void downloadsFollowTheRequestsHeadersAndRefusals() throws Exception {
        open("missing.mp3", "page.html", "one.mp3");
        select(12, 0);
        select(12, 1);
        select(12, 2);
        run();
        assertEquals("audio/*", accept);
        assertEquals(CacheItem.Status.ERROR, state("missing.mp3"));
        // page.html fails although the server answered 200, because its type is text/html.
        assertEquals(CacheItem.Status.ERROR, state("page.html"));
        // OVERWRITE fetches a downloaded track again
        new FileOutputStream(path("one.mp3")).close();
        app.startService(cacheAction("com.talveno.taalim.AudioCache.action.DOWNLOAD")
                .putExtra("com.talveno.taalim.extra.FROM_URI", url("one.mp3"))
                .putExtra("com.talveno.taalim.extra.OVERWRITE", true));
        run();
        assertEquals(200_000, new File(path("one.mp3")).length());
        // Offline, nothing starts and the service stays out of the foreground
        shadowOf(app.getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(null);
        select(12, 1);
        // No service is queued at all.
        assertNull(host.shadowApplication.peekNextStartedService());
        assertTrue(shadowOf(cache).isForegroundStopped());
    }

    @Test
    public void cancelStopsTheDownloadAndEndsTheCount() throws Exception {
        open("slow.mp3");
        select(12, 0);
        // The host hands the cancel to the downloader while it is still downloading
        ServiceController<FileDownloader> downloader = Robolectric.buildService(FileDownloader.class,
                host.shadowApplication.getNextStartedService()).create().startCommand(0, 1);
        select(13, 0);
        // The cancel intent reaches the same downloader as start id 2.
        downloader.withIntent(host.shadowApplication.getNextStartedService()).startCommand(0, 2);
        release.countDown();
        // The worker looper, read by reflection, is idled so the download and the cancel finish
        // before the checks.
        shadowOf((Looper) ReflectionHelpers.getField(downloader.get(), "mServiceLooper")).idle();
        run();
        assertEquals(CacheItem.Status.CANCELLED, state("slow.mp3"));
        // Neither the final file nor a .part file is left.
        assertFalse(new File(path("slow.mp3")).exists() || new File(path("slow.mp3") + ".part").exists());
        assertTrue(shadowOf(cache).isForegroundStopped());
        // A new request is not held by the old cancel
        select(12, 0);
        run();
        // Full size again, since release stays counted down and the server no longer waits.
        assertEquals(200_000, new File(path("slow.mp3")).length());
    }

    @Test
    public void deleteRemovesTheDownloadOrSaysWhyNot() throws Exception {
        open("one.mp3", "two.mp3");
        select(12, 0);
        select(12, 1);
        run();
        String one = path("one.mp3");
        String two = path("two.mp3");
        select(19, 0);
        // Both the file and the cached flag are gone.
        assertFalse(new File(one).exists() || cache.isItemCached(url("one.mp3")));
        assertEquals(one, got.get("com.talveno.taalim.AudioCache.broadcast.DELETED").getStringExtra(TO_PATH));
        // A folder with something in it cannot be deleted
        new File(two).delete();
        // A directory with a child now stands at two's path.
        new File(two, "x").mkdirs();
        select(19, 1);
        assertEquals(app.getString(R.string.unable_to_delete_file, two),
                got.get(ERROR).getStringExtra("com.talveno.taalim.extra.ERROR_MESSAGE"));
        // The failed delete leaves the entry cached.
        assertTrue(cache.isItemCached(url("two.mp3")));
    }

    @Test
    public void cacheFilesAreSavedLoadedAndUpdated() throws Exception {
        // A download starts for another screen's cache file, then this screen switches files
        cache.setCurrentFile("Other_cache.dat", false);
        // onStartCommand is called directly, so the download begins under Other_cache.dat before
        // open() switches the service to the screen's file.
        cache.onStartCommand(cacheAction("com.talveno.taalim.AudioCache.action.DOWNLOAD")
                .putExtra("com.talveno.taalim.extra.FROM_URI", url("one.mp3")), 0, 1);
        open();
        // The finished download is recorded in the file it started under, not in the current one.
        assertTrue(AudioCacheMap.load(app, "Other_cache.dat").isCached(url("one.mp3")));
        assertEquals(url("one.mp3"), got.get(DOWNLOADED).getStringExtra("com.talveno.taalim.extra.FROM_URI"));
        assertFalse(cache.isItemDownloaded(url("one.mp3")));
        // audio_cache.dat was not found
        assertTrue(got.get(ERROR) != null && got.get(LOADED) == null);

        // A status set in memory must survive a SAVE_CACHE followed by a LOAD_CACHE of
        // audio_cache.dat.
        cache.setItemStatus(url("two.mp3"), CacheItem.Status.QUEUED);
        app.startService(cacheAction("com.talveno.taalim.AudioCache.action.SAVE_CACHE"));
        app.startService(cacheAction("com.talveno.taalim.AudioCache.action.LOAD_CACHE"));
        run();
        assertEquals(CacheItem.Status.QUEUED, AudioCacheMap.load(app, "audio_cache.dat").getState(url("two.mp3")));
        assertEquals("audio_cache.dat", got.get(LOADED).getStringExtra("com.talveno.taalim.extra.FILENAME"));
    }

    @Test
    public void rowActionsPlayRestartPauseAndStop() throws Exception {
        open("one.mp3");
        select(14, 0);
        run();
        // Advancing the clock by 400 ms moves the shadow player's position past 0.
        shadowOf(Looper.getMainLooper()).idleFor(400, TimeUnit.MILLISECONDS);
        assertTrue(host.audioService.isPlaying() && host.audioService.getPosition() > 0);
        select(18, 0);
        assertEquals(0, host.audioService.getPosition());
        select(16, 0);
        run();
        assertTrue(host.audioService.isPaused());
        select(17, 0);
        run();
        assertEquals(AudioService.State.Stopped, host.audioService.getState());
    }

    @Test
    public void screenMergesItsOwnCacheAndSyncsRowsWithTheFiles() throws Exception {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // The screen's own cache file: a downloaded, its file there; b flagged, its file gone; c queued
        AudioCacheMap own = new AudioCacheMap(null);
        String a = url("a.mp3");
        String b = url("b.mp3");
        own.setPath(a, own.createPath(a));
        own.setStatus(a, CacheItem.Status.DOWNLOADED);
        own.setPath(b, own.createPath(b));
        own.setCached(b, true);
        own.setStatus(url("c.mp3"), CacheItem.Status.QUEUED);
        // The folder and a's empty file must exist for a to pass the later file check.
        new File(own.getFolder()).mkdirs();
        new File(own.createPath(a)).createNewFile();
        own.save(app, "Audio437670_cache.dat");

        open("a.mp3", "b.mp3", "c.mp3");
        // After open, the screen's own file has been merged in and removed.
        assertFalse(app.getFileStreamPath("Audio437670_cache.dat").exists());
        // b counts as downloaded until the files are checked.
        assertTrue(cache.isItemDownloaded(b));
        // Back on the screen, on a metered network, its rows are checked against the files
        screen.stop().restart();
        run();
        assertTrue(cache.isItemCached(a));
        // b loses its cached flag because its file is missing, while c stays queued.
        assertFalse(cache.isItemCached(b));
        assertEquals(CacheItem.Status.QUEUED, state("c.mp3"));
        select(15, 0);
        run();
        // a plays from its local file.
        assertEquals(DataSource.toDataSource(own.createPath(a)), played);
        // On Wi-Fi the queued download starts
        shadowOf(app.getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(
                NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, true));
        screen.stop().restart();
        run();
        // c is now fully downloaded.
        assertEquals(200_000, new File(path("c.mp3")).length());
    }
}
