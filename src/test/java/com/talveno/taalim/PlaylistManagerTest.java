/*
 * Exercises Audio437670_PlaylistManager, the service that loads, expands, saves and cancels the
 * Audio437670 screen's playlist file, both on its own and as the screen drives it. Tests prepare a
 * saved file with a chosen age, or a stored status, before building the screen; then they run the
 * started services and read back the local broadcasts, the file on disk, the shown rows and the
 * refresh item's progress view. record() turns each broadcast into "ACTION STATUS", so the order
 * and outcome of the manager's work can be compared as one string. The status kept in the
 * manager's preferences decides whether the screen loads, expands or waits, and tests set it to
 * reach each path.
 */
package com.talveno.taalim;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.RecyclerView;
import android.view.MenuItem;
import android.widget.TextView;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.util.ReflectionHelpers;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

/**
 * The screen's saved playlist: loaded, expanded, saved and cancelled through the playlist manager.
 */
@RunWith(RobolectricTestRunner.class)
public class PlaylistManagerTest {
    /**
     * Name of the screen's playlist file in the app's private files directory.
     */
    private static final String FILE = "Audio437670_playlist.json";
    /**
     * Common start of the manager's action and broadcast names, followed by "action." or
     * "broadcast." and a name.
     */
    private static final String PREFIX = "com.talveno.taalim.Audio437670.PlaylistManager.";
    /**
     * One day in milliseconds, the maximum age the screen asks for when it loads the file.
     */
    private static final long DAY = 86400000L;
    private final Application app = RuntimeEnvironment.getApplication();

    /** Saves a one-track playlist of the screen, written ageMillis ago, as the app writes it. */
    private void saveFile(long ageMillis) throws Exception {
        // Built without a context so that only the resources given below end up in the playlist.
        Playlist.Builder builder = new Playlist.Builder();
        builder.playlistId = "Audio437670/playlist_862774_367906_437670";
        // ALL_TRACKS here lets a test see whether the screen's own repeat mode replaces the one in
        // the file.
        builder.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
        builder.setResources(new String[]{"chime.wav"}, new String[]{"Saved Chime"},
                new String[]{""}, new String[]{"ASSET"});
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        new Playlist.PlaylistFile(builder.build()).write(new DataOutputStream(bytes));
        JSONObject json = new JSONObject(bytes.toString("UTF-8"));
        // Moves the written timestamp back by ageMillis, so a file that is two hours or more than
        // a day old can be made without waiting; a zero age leaves it fresh.
        json.put("timestamp", json.getLong("timestamp") - ageMillis);
        try (FileOutputStream out = app.openFileOutput(FILE, Context.MODE_PRIVATE)) {
            out.write(json.toString().getBytes(StandardCharsets.UTF_8));
        }
    }

    private static JSONObject savedFile(Context context) throws Exception {
        // Reads back the whole file as JSON, so tests can count its tracks or read its modes.
        return new JSONObject(new String(Files.readAllBytes(context.getFileStreamPath(FILE).toPath()),
                StandardCharsets.UTF_8));
    }

    private static String firstTitle(Audio437670 activity, int rows) {
        RecyclerView list = activity.findViewById(R.id.recycler);
        // Checks the row count first, then lays the list out so that row 0 exists as a child view.
        assertEquals(rows, list.getAdapter().getItemCount());
        list.measure(0, 0);
        list.layout(0, 0, 480, 800);
        return ((TextView) list.getChildAt(0).findViewById(R.id.row_title)).getText().toString();
    }

    private static MenuItem refresh(Audio437670 activity) {
        // Looks the item up in the current options menu on each call rather than keeping it.
        return shadowOf(activity).getOptionsMenu().findItem(R.id.refresh);
    }

    /** Records the manager's broadcasts as "ACTION STATUS". */
    private List<String> record() {
        List<String> got = new ArrayList<>();
        IntentFilter filter = new IntentFilter();
        for (String name : new String[]{"PLAYLIST_LOADED", "PLAYLIST_NOT_LOADED", "PLAYLIST_SAVED",
                "PLAYLIST_EXPANDED", "ERROR"}) {
            filter.addAction(PREFIX + "broadcast." + name);
        }
        // CATEGORY_DEFAULT is added to the filter because the filter has to match every category
        // the manager's broadcasts carry.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // Cuts off the prefix and the 10 characters of "broadcast.", so a LOADED broadcast
                // with no status extra becomes "PLAYLIST_LOADED null".
                got.add(intent.getAction().substring(PREFIX.length() + 10) + " "
                        + intent.getStringExtra(Audio437670_PlaylistManager.EXTRA_STATUS));
            }
        }, filter);
        return got;
    }

    /** Leaves the status as the manager would have left it. */
    private void setStatus(PlaylistStatus status) {
        // Written with commit so the value is on disk before the screen or manager reads it next.
        app.getSharedPreferences("com.talveno.taalim.Audio437670.PlaylistManager", Context.MODE_PRIVATE)
                .edit().putString("STATUS", status.name()).commit();
    }

    private Intent managerIntent(String action) {
        // Explicit intent for the manager; callers add extras or leave them out to reach error
        // cases.
        return new Intent(PREFIX + "action." + action, null, app, Audio437670_PlaylistManager.class);
    }

    @Test
    public void firstLaunchExpandsAndSavesTheArraysAndTheNextLaunchLoadsTheFile() throws Exception {
        TestHost host = new TestHost();
        List<String> got = record();
        ActivityController<Audio437670> first = Robolectric.buildActivity(Audio437670.class).setup();
        host.runStartedServices();
        // With no file, the load reports NOT_FOUND, then the arrays are expanded and the result
        // saved.
        assertEquals("[PLAYLIST_NOT_LOADED NOT_FOUND, PLAYLIST_EXPANDED null, PLAYLIST_SAVED null]",
                got.toString());
        assertEquals("Morning Tone", firstTitle(first.get(), 3));
        assertNotNull(refresh(first.get()));
        assertEquals(3, savedFile(app).getJSONArray("tracks").length());

        // Taking the first screen down runs its stop-time work, so a file exists before the second
        // launch.
        first.pause().stop().destroy();
        host.runStartedServices();
        got.clear();
        Audio437670 next = Robolectric.buildActivity(Audio437670.class).setup().get();
        host.runStartedServices();
        // A file is found this time, so the second launch loads it and then saves it, with no
        // expansion.
        assertEquals("[PLAYLIST_LOADED null, PLAYLIST_SAVED null]", got.toString());
        assertEquals("Morning Tone", firstTitle(next, 3));
        assertNotNull(refresh(next));
    }

    @Test
    public void savedPlaylistIsLoadedWithTheScreensModesSavedOnStopAndRenewedOnRestart() throws Exception {
        // Two hours old, well inside the one-day limit, so the file is loaded rather than
        // expanded.
        saveFile(2 * 3600000L);
        TestHost host = new TestHost();
        ActivityController<Audio437670> controller = Robolectric.buildActivity(Audio437670.class).setup();
        Audio437670 activity = controller.get();
        TestHost.idleMain();
        // Peeks instead of taking the load, so it still runs when the services are run below.
        Intent load = host.shadowApplication.peekNextStartedService();
        assertEquals(PREFIX + "action.LOAD", load.getAction());
        assertEquals(DAY, load.getLongExtra(Audio437670_PlaylistManager.EXTRA_MAX_AGE_MILLISECS, 0));
        // Loading shows no progress on the refresh item; only expansion does.
        assertFalse(refresh(activity).isActionViewExpanded());

        host.runStartedServices();
        assertEquals("Saved Chime", firstTitle(activity, 1));

        controller.pause().stop();
        host.runStartedServices();
        JSONObject saved = savedFile(activity);
        // The file held ALL_TRACKS, but the save on stop writes the screen's repeat mode, OFF.
        assertEquals("OFF", saved.getString("repeatMode"));
        assertEquals(1, saved.getJSONArray("tracks").length());
        assertEquals(PlaylistStatus.SAVED, Audio437670_PlaylistManager.getStatus(activity));

        List<String> got = record();
        // Coming back to the screen loads the file again and saves it once more.
        controller.restart().resume();
        host.runStartedServices();
        assertEquals("[PLAYLIST_LOADED null, PLAYLIST_SAVED null]", got.toString());

        // After an expansion that was not saved, it expands again.
        controller.pause().stop();
        host.runStartedServices();
        // A status of EXPANDED left by an earlier run makes the screen expand again rather than
        // load.
        setStatus(PlaylistStatus.EXPANDED);
        got.clear();
        controller.restart().resume();
        host.runStartedServices();
        assertEquals("[PLAYLIST_EXPANDED null, PLAYLIST_SAVED null]", got.toString());
    }

    @Test
    public void refreshExpandsTheArraysWhileItsProgressRunsAndSaves() throws Exception {
        // A fresh file, so the first launch loads the single saved track.
        saveFile(0);
        TestHost host = new TestHost();
        Audio437670 activity = Robolectric.buildActivity(Audio437670.class).setup().get();
        host.runStartedServices();
        assertEquals("Saved Chime", firstTitle(activity, 1));

        activity.onOptionsItemSelected(refresh(activity));
        // The progress view is up as soon as refresh is chosen and before the expansion has run.
        assertTrue(refresh(activity).isActionViewExpanded());
        host.runStartedServices();
        // Once the expansion has run and been saved, the progress view is collapsed again.
        assertFalse(refresh(activity).isActionViewExpanded());
        assertEquals("Morning Tone", firstTitle(activity, 3));
        assertEquals(3, savedFile(activity).getJSONArray("tracks").length());
        assertEquals(PlaylistStatus.SAVED, Audio437670_PlaylistManager.getStatus(activity));
    }

    @Test
    public void staleOrMissingFileIsExpandedInstead() throws Exception {
        // One minute past the one-day limit, so the load reports STALE and the arrays are
        // expanded.
        saveFile(DAY + 60000L);
        TestHost host = new TestHost();
        List<String> got = record();
        Audio437670 activity = Robolectric.buildActivity(Audio437670.class).setup().get();
        host.runStartedServices();
        assertEquals("[PLAYLIST_NOT_LOADED STALE, PLAYLIST_EXPANDED null, PLAYLIST_SAVED null]",
                got.toString());
        assertEquals("Morning Tone", firstTitle(activity, 3));

        // The load that AudioService asks for when the file has gone.
        got.clear();
        assertTrue(activity.deleteFile(FILE));
        // Sends a load straight to the manager with the file removed, as AudioService would.
        activity.startService(Audio437670_PlaylistManager.createLoadIntent(activity, FILE));
        host.runStartedServices();
        assertEquals("[PLAYLIST_NOT_LOADED NOT_FOUND, PLAYLIST_EXPANDED null, PLAYLIST_SAVED null]",
                got.toString());
        // The expansion that follows the failed load writes the file again.
        assertTrue(activity.getFileStreamPath(FILE).exists());
    }

    @Test
    public void missingNamesPlaylistsAndUnreadableFilesAreErrors() throws Exception {
        TestHost host = new TestHost();
        List<String> got = record();
        // Three starts are queued before any runs, so the broadcasts come in the order they were
        // started: a load with no file name, a save with no playlist, and an expansion with no
        // extras.
        app.startService(managerIntent("LOAD"));
        Audio437670_PlaylistManager.setCurrentPlaylist(null);
        app.startService(managerIntent("SAVE").putExtra(Audio437670_PlaylistManager.EXTRA_FILENAME, FILE));
        app.startService(managerIntent("EXPAND"));
        host.runStartedServices();
        assertEquals("[ERROR ERROR_LOADING, ERROR ERROR_SAVING, ERROR ERROR_EXPANDING]", got.toString());

        Audio437670_PlaylistManager.setCurrentPlaylist(new Playlist.Builder(app).build());
        // A save with a playlist but no file name still fails with ERROR_SAVING.
        app.startService(managerIntent("SAVE"));
        try (FileOutputStream out = app.openFileOutput(FILE, Context.MODE_PRIVATE)) {
            out.write("not a playlist".getBytes(StandardCharsets.UTF_8));
        }
        // The file holds text that is not a playlist, so the load reports PLAYLIST_NOT_LOADED with
        // ERROR_LOADING instead of a plain ERROR broadcast.
        app.startService(Audio437670_PlaylistManager.createLoadIntent(app, FILE));
        got.clear();
        host.runStartedServices();
        assertEquals("[ERROR ERROR_SAVING, PLAYLIST_NOT_LOADED ERROR_LOADING]", got.toString());
        // Nothing is left loading, so the screen goes on to expand the playlist.
        assertFalse(Audio437670_PlaylistManager.isLoadingOrExpanding(app));
        Audio437670 activity = Robolectric.buildActivity(Audio437670.class).setup().get();
        host.runStartedServices();
        // The screen then expands the arrays, so all three rows are shown.
        assertEquals("Morning Tone", firstTitle(activity, 3));
    }

    @Test
    public void cancelStopsTheScreensRefreshAndQueuedLoad() throws Exception {
        saveFile(0);
        TestHost host = new TestHost();
        Audio437670 activity = Robolectric.buildActivity(Audio437670.class).setup().get();
        host.runStartedServices();
        activity.onOptionsItemSelected(refresh(activity));
        // Taking the expansion off the queue keeps the host from running it; it is handed to a
        // separate manager below, after CANCEL.
        Intent expand = host.shadowApplication.getNextStartedService();
        List<String> got = record();

        Audio437670_PlaylistManager manager =
                Robolectric.buildService(Audio437670_PlaylistManager.class).create().get();
        manager.onStartCommand(managerIntent("CANCEL"), 0, 1);
        manager.onStartCommand(expand, 0, 2);
        manager.onStartCommand(Audio437670_PlaylistManager.createLoadIntent(app, FILE), 0, 3);
        // Runs the starts queued on the manager's own looper, read from its mServiceLooper field,
        // and then the main looper's posts.
        shadowOf((Looper) ReflectionHelpers.getField(manager, "mServiceLooper")).idle();
        TestHost.idleMain();
        // Both the expansion and the load queued after CANCEL report being cancelled, and neither
        // does its work.
        assertEquals("[ERROR CANCELLED_EXPANDING, ERROR CANCELLED_LOADING]", got.toString());
        assertFalse(refresh(activity).isActionViewExpanded());
        // The screen keeps its loaded single track, and the file still holds that one track.
        assertEquals("Saved Chime", firstTitle(activity, 1));
        assertEquals(1, savedFile(activity).getJSONArray("tracks").length());
    }

    @Test
    public void screenWaitsForAnExpansionUnderWayAndShowsItsProgress() throws Exception {
        saveFile(0);
        // Leaves a status saying an expansion is under way, while a fresh file is also present.
        setStatus(PlaylistStatus.EXPANDING);
        TestHost host = new TestHost();
        ActivityController<Audio437670> controller = Robolectric.buildActivity(Audio437670.class).setup();
        TestHost.idleMain();
        // The screen shows the progress of the expansion it is waiting for.
        assertTrue(refresh(controller.get()).isActionViewExpanded());
        // Neither a load on create nor a save on stop is started over it.
        controller.pause().stop();
        host.runStartedServices();
        // The stored status is left as it was, because nothing was started over it.
        assertEquals(PlaylistStatus.EXPANDING, Audio437670_PlaylistManager.getStatus(app));
    }
}
