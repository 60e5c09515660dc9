/*
 * Tests the Audio437670 screen's track-info context item through Robolectric, checking the dialog
 * it fills. The dialog gets tags for a bundled asset from MediaMetadataRetriever, or statistics
 * for a live stream from a local HttpServer. Each test starts the server and writes a saved
 * playlist if it needs them. It builds a TestHost before the activity so the screen's binds reach
 * its services, and runs the queued service starts after setup. AsyncTask work either runs inline
 * or is held in a list, so a test can recreate the activity or cancel the progress dialog before a
 * fetch completes.
 */
package com.talveno.taalim;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import static org.robolectric.util.reflector.Reflector.reflector;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.media.MediaMetadataRetriever;
import android.os.Bundle;
import android.view.View;
import android.widget.ScrollView;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.reflector.Direct;
import org.robolectric.util.reflector.ForType;

import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = TrackInfoTest.ManagedDialogs.class)
public class TrackInfoTest {
    /**
     * Lets Android's own managed-dialog code run: ShadowActivity keeps dialogs in a map of its
     * own, whose removeDialog does not dismiss and whose dialogs do not survive a recreation.
     */
    @Implements(Activity.class)
    public static class ManagedDialogs extends ShadowActivity {
        @Implementation
        protected boolean showDialog(int id, Bundle args) {
            return reflector(Real.class, realActivity).showDialog(id, args);
        }

        @Implementation
        protected void removeDialog(int id) {
            reflector(Real.class, realActivity).removeDialog(id);
        }

        /**
         * Reflector interface onto Activity, used only to reach the real showDialog and
         * removeDialog.
         */
        @ForType(Activity.class)
        public interface Real {
            @Direct
            boolean showDialog(int id, Bundle args);

            @Direct
            void removeDialog(int id);
        }
    }

    /**
     * Null until startServer runs; a test that stops it early also sets it to null so stopServer
     * does not stop it twice.
     */
    private HttpServer server;
    private String url;
    /**
     * Counts requests for /7.html, so a test can tell whether a statistics fetch reached the
     * server.
     */
    private final AtomicInteger hits = new AtomicInteger();
    /**
     * Set on the server's handler thread and read on the test thread, hence volatile; holds the
     * User-Agent of the latest request.
     */
    private volatile String userAgent;

    @After
    public void stopServer() {
        if (server != null) {
            // A delay of 0 stops the server at once without waiting for open exchanges.
            server.stop(0);
        }
    }

    @Test
    public void bundledTrackShowsItsTags() throws Exception {
        // AsyncTask work runs inline, so the dialog is filled by the time askTrackInfo returns.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        tagAssets();
        TestHost host = new TestHost();
        Audio437670 activity = Robolectric.buildActivity(Audio437670.class).setup().get();
        host.runStartedServices();

        // No saved playlist is written, so row 0 is from the screen's own list. The title and
        // description are not among the tags set, so they come from the screen, while artist,
        // album and year come from tagAssets.
        askTrackInfo(activity, 0);
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        assertEquals("Morning Tone", text(dialog, R.id.title_text));
        assertEquals("Ann", text(dialog, R.id.artist_text));
        assertEquals("Dawn", text(dialog, R.id.album_text));
        assertEquals("2001", text(dialog, R.id.year_text));
        assertEquals("A bright rising tone", text(dialog, R.id.description_text));
        // A bundled track has no stream statistics, so that section stays hidden.
        assertEquals(View.GONE, dialog.findViewById(R.id.shoutcast_heading).getVisibility());
    }

    @Test
    public void liveStreamShowsServerStatistics() throws Exception {
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        // The next test sends the same comma list without the HTML wrapper, and both fill the
        // dialog the same way.
        startServer(200, "<html><body>5,1,9,100,4,128,Night Song</body></html>");
        TestHost host = savedPlaylist("LIVE");
        ActivityController<Audio437670> controller = Robolectric.buildActivity(Audio437670.class).setup();
        host.runStartedServices();

        askTrackInfo(controller.get(), 0);
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        // The screen sent a browser-style User-Agent with its statistics request.
        assertTrue(userAgent.startsWith("Mozilla/"));
        // The playlist row's title, a blank line, then the last field of the server's list.
        assertEquals("Radio\n\nNight Song", text(dialog, R.id.title_text));
        // From 5,1,9,100,4,128,Night Song the dialog shows 5 listeners, 9 peak, 100 max, 4 unique
        // and 128 kbps.
        assertEquals("Stream is online\nListeners: 5 (4 unique)\nPeak listeners: 9\n"
                + "Max listeners: 100\nBitrate: 128 kbps", text(dialog, R.id.shoutcast_text));
        assertEquals(View.GONE, dialog.findViewById(R.id.artist_heading).getVisibility());
        assertEquals(View.VISIBLE, dialog.findViewById(R.id.description_text).getVisibility());
    }

    /** The info dialog and its scroll position, then a pending fetch, outlive a recreation. */
    @Test
    public void dialogAndPendingFetchComeBackAfterRecreation() throws Exception {
        startServer(200, "5,1,9,100,4,128,Night Song");
        TestHost host = savedPlaylist("LIVE");
        ActivityController<Audio437670> controller = Robolectric.buildActivity(Audio437670.class).setup();
        host.runStartedServices();
        List<Runnable> queued = new ArrayList<>();
        // From here AsyncTask work is only added to queued, and it runs when runQueued is called.
        ShadowPausedAsyncTask.overrideExecutor(queued::add);

        askTrackInfo(controller.get(), 0);
        // The held statistics fetch runs now, so the info dialog is showing before it is scrolled.
        runQueued(queued);
        ScrollView scroll = (ScrollView) ShadowDialog.getLatestDialog().findViewById(R.id.scrollview);
        scroll.scrollTo(0, 40);
        controller.recreate();
        // Recreation goes through Activity's own managed-dialog save and restore, which
        // ManagedDialogs leaves in place; idling delivers what the new activity posts.
        TestHost.idleMain();
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        assertEquals("Radio\n\nNight Song", text(dialog, R.id.title_text));
        assertEquals(40, dialog.findViewById(R.id.scrollview).getScrollY());
        // button1 is the dialog's positive button; its click closes the dialog before the next
        // case starts.
        dialog.findViewById(android.R.id.button1).performClick();
        host.runStartedServices();

        // The saved playlist is still loading when the fetch restarts.
        tagAssets();
        // Row 1 is the bundled Morning Tone row; its fetch stays in queued across the recreation
        // below.
        askTrackInfo(controller.get(), 1);
        controller.recreate();
        TestHost.idleMain();
        dialog = ShadowDialog.getLatestDialog();
        // While that fetch is held, the recreated screen shows a ProgressDialog again.
        assertTrue(dialog instanceof ProgressDialog && dialog.isShowing());
        runQueued(queued);
        // The held fetch completes into the new activity's dialog, with the artist set by
        // tagAssets.
        assertEquals("Ann", text(ShadowDialog.getLatestDialog(), R.id.artist_text));
    }

    /**
     * A stream whose server gives no statistics is marked failed and not asked again; one that
     * cannot be reached shows its title only; a cancelled fetch shows nothing.
     */
    @Test
    public void liveStreamFailures() throws Exception {
        // Every statistics request gets 404 with an empty body.
        startServer(404, "");
        TestHost host = savedPlaylist("LIVE");
        ActivityController<Audio437670> controller = Robolectric.buildActivity(Audio437670.class).setup();
        host.runStartedServices();
        List<Runnable> queued = new ArrayList<>();
        ShadowPausedAsyncTask.overrideExecutor(queued::add);

        askTrackInfo(controller.get(), 0);
        Dialog progress = ShadowDialog.getLatestDialog();
        // The progress dialog is cancelled before the held fetch runs; hits staying 0 below shows
        // that cancelling stopped the request.
        progress.cancel();
        TestHost.idleMain();
        runQueued(queued);
        assertFalse(progress.isShowing());
        assertEquals(0, hits.get());

        // Inline from here, so each ask completes during askTrackInfo.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        askTrackInfo(controller.get(), 0);
        // The 404 request is the first hit, and it leaves no dialog showing.
        assertEquals(1, hits.get());
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
        // The failed mark outlives the recreation: the next ask sends no request, so hits stays 1,
        // and the dialog shows the title with the statistics hidden.
        controller.recreate();
        host.runStartedServices();
        askTrackInfo(controller.get(), 0);
        assertEquals(1, hits.get());
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertEquals("Radio", text(dialog, R.id.title_text));
        assertEquals(View.GONE, dialog.findViewById(R.id.shoutcast_text).getVisibility());
        dialog.cancel();

        // With the server stopped, the stream's host cannot be reached; it is nulled so stopServer
        // skips it.
        server.stop(0);
        server = null;
        controller = Robolectric.buildActivity(Audio437670.class).setup();
        host.runStartedServices();
        askTrackInfo(controller.get(), 0);
        assertEquals("Radio", text(ShadowDialog.getLatestDialog(), R.id.title_text));
    }

    /** A file whose tags cannot be read removes the progress dialog and tells the user. */
    @Test
    public void unreadableFileTellsTheUser() throws Exception {
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        // The server is started only so savedPlaylist can put its port in the REMOTE row's URL.
        startServer(404, "");
        TestHost host = savedPlaylist("REMOTE");
        // The retriever throws for that URL, so reading the tags of row 0 fails.
        ShadowMediaMetadataRetriever.addException(DataSource.toDataSource(url),
                new IllegalArgumentException("unreachable"));
        ActivityController<Audio437670> controller = Robolectric.buildActivity(Audio437670.class).setup();
        host.runStartedServices();

        askTrackInfo(controller.get(), 0);
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
        assertEquals("Unable to get the track info", ShadowToast.getTextOfLatestToast());
    }

    private void startServer(int code, String body) throws Exception {
        // Port 0 lets the system choose a free port, which savedPlaylist reads back.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        // The playlist URL ends in /stream, yet only /7.html is handled; the hit counts show that
        // the screen asks this path of the stream's host.
        server.createContext("/7.html", exchange -> {
            hits.incrementAndGet();
            userAgent = exchange.getRequestHeaders().getFirst("User-Agent");
            // The bodies are ASCII, so ISO-8859-1 gives one byte per char and bytes.length is the
            // content length.
            byte[] bytes = body.getBytes(StandardCharsets.ISO_8859_1);
            // HttpServer takes -1 as no body, which the 404 responses need; 0 would mean a chunked
            // body.
            exchange.sendResponseHeaders(code, bytes.length > 0 ? bytes.length : -1);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(bytes);
            }
        });
        server.start();
    }

    /**
     * Saves a playlist of a row of the given source and a bundled track, as the screen saves it,
     * so the screen loads it on start.
     */
    private TestHost savedPlaylist(String source) throws Exception {
        // Must follow startServer, because it reads the server's port.
        url = "http://127.0.0.1:" + server.getAddress().getPort() + "/stream";
        String json = ("{'timestamp':" + System.currentTimeMillis() + ",'id':'Audio437670/playlist_862774_367906_437670',"
                + "'source':'RESOURCE','shuffleMode':'SEQUENTIAL','expandMode':'AUTOMATIC','repeatMode':'OFF',"
                + "'currentIndex':-1,'tracks':[{'title':'Radio','description':'" + "Talk and music\\n".repeat(60)
                + "','url':'" + url + "','source':'" + source + "'},"
                + "{'title':'Morning Tone','description':'','url':'morning_tone.wav','source':'ASSET'}]}")
                .replace('\'', '"');
        // Mode 0 is MODE_PRIVATE, which replaces any file left by an earlier test.
        try (OutputStream out = RuntimeEnvironment.getApplication()
                .openFileOutput("Audio437670_playlist.json", 0)) {
            out.write(json.getBytes(StandardCharsets.UTF_8));
        }
        // Built after the file is written and before the activity, so the services are ready for
        // the screen's binds.
        return new TestHost();
    }

    /** Gives every bundled track the same tags. */
    private static void tagAssets() {
        // Every file descriptor, at any offset, maps to the data source "asset", so the tags below
        // apply to any bundled track the retriever opens.
        DataSource.setFileDescriptorTransform((fd, offset) -> "asset");
        DataSource asset = DataSource.toDataSource("asset");
        ShadowMediaMetadataRetriever.addMetadata(asset, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Ann");
        ShadowMediaMetadataRetriever.addMetadata(asset, MediaMetadataRetriever.METADATA_KEY_ALBUM, "Dawn");
        ShadowMediaMetadataRetriever.addMetadata(asset, MediaMetadataRetriever.METADATA_KEY_YEAR, "2001");
    }

    private static void askTrackInfo(Audio437670 activity, int position) {
        RoboMenuItem item = new RoboMenuItem(position);
        // The screen handles group 6 as the track-info item and takes the item id as the playlist
        // row.
        item.setGroupId(6);
        activity.onContextItemSelected(item);
        // Idling delivers the dialogs and results the screen posts to the main thread.
        TestHost.idleMain();
    }

    private static void runQueued(List<Runnable> queued) {
        // Tasks run from the front; one may queue more while it runs, and the loop continues until
        // the list is empty.
        while (!queued.isEmpty()) {
            queued.remove(0).run();
        }
        TestHost.idleMain();
    }

    private static String text(Dialog dialog, int id) {
        // Each id must name a TextView in the dialog, or the cast fails.
        return ((TextView) dialog.findViewById(id)).getText().toString();
    }
}
