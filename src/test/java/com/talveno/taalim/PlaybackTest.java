/*
 * Drives the Audio437670 screen and the AudioService it starts through Robolectric, checking
 * playback, controls, modes, playlist hand-over, errors and sharing. Each test begins from
 * openScreen, which gives every media source a fixed duration, builds the screen and runs the
 * services it started. Nearly every action is followed by host.runStartedServices(), so commands
 * queued for AudioService are handled before the assertions read the service's state or the
 * screen's views. Time is advanced by idling the main looper, which runs the delayed progress
 * updates and track completions.
 */
package com.talveno.taalim;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.PendingIntent;
import android.content.Intent;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.Menu;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;

import java.time.Duration;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class PlaybackTest {
    /**
     * Owns the started-service queue and exposes the running AudioService and the shadow
     * application; it is created before the activity is built.
     */
    private TestHost host;
    private Audio437670 activity;
    /**
     * The track list; openScreen gives it a size so its rows exist as child views.
     */
    private RecyclerView list;

    @Before
    public void openScreen() throws Exception {
        // Every track lasts 3 s and is ready at once
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(3000, 0));
        host = new TestHost();
        // The host must already exist at this point so that the services the screen starts on
        // creation can be run by it on the next line.
        activity = Robolectric.buildActivity(Audio437670.class).setup().get();
        host.runStartedServices();
        list = activity.findViewById(R.id.recycler);
        // Without a measure and layout pass the RecyclerView creates no children and getChildAt
        // returns null; 480 by 800 leaves room for all three rows.
        list.measure(0, 0);
        list.layout(0, 0, 480, 800);
    }

    private String text(int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /**
     * Runs the started services after the click, because the controls act by sending commands to
     * the service.
     */
    private void click(int id) throws Exception {
        activity.findViewById(id).performClick();
        host.runStartedServices();
    }

    /**
     * Rows are addressed by child index, which matches track position only while all rows fit on
     * screen.
     */
    private void tapRow(int position) throws Exception {
        list.getChildAt(position).performClick();
        host.runStartedServices();
    }

    /**
     * Moves the main looper's clock forward and runs everything posted for that span, including
     * the screen's progress updates and the player's completion.
     */
    private void elapse(int millisecs) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millisecs));
    }

    @Test
    public void tappingARowPlaysItsTrack() throws Exception {
        tapRow(1);
        assertEquals("Evening Tone", host.audioService.getCurrentItem().title);
        assertTrue(host.audioService.isPlaying());
        assertEquals("Evening Tone", text(R.id.track_title));
        // The 3000 ms duration is shown as minutes and seconds, so 3000 ms reads "0:03".
        assertEquals("0:03", text(R.id.time_total));
        assertEquals(View.VISIBLE, activity.findViewById(R.id.pause).getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.play).getVisibility());
        elapse(1000);
        assertEquals("0:01", text(R.id.time_current));
        int progress = ((SeekBar) activity.findViewById(R.id.seekbar)).getProgress();
        // The seek bar counts milliseconds; after 1000 ms the sampled position can fall anywhere
        // from 1000 up to, but not including, 2000.
        assertTrue(progress >= 1000 && progress < 2000);
    }

    @Test
    public void controlsPauseResumeStopAndSkip() throws Exception {
        tapRow(0);
        click(R.id.pause);
        assertTrue(host.audioService.isPaused());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.play).getVisibility());
        click(R.id.play);
        assertTrue(host.audioService.isPlaying());
        // Resuming keeps the same track rather than moving on.
        assertEquals("Morning Tone", host.audioService.getCurrentItem().title);

        click(R.id.next);
        assertEquals("Evening Tone", host.audioService.getCurrentItem().title);
        click(R.id.prev);
        assertEquals("Morning Tone", host.audioService.getCurrentItem().title);

        // Stop is an options-menu item, not a view, so the handler is called directly and the
        // services are run by hand.
        activity.onOptionsItemSelected(shadowOf(activity).getOptionsMenu().findItem(R.id.stop));
        host.runStartedServices();
        assertEquals(AudioService.State.Stopped, host.audioService.getState());
        assertEquals("0:00", text(R.id.time_current));
        assertEquals(View.VISIBLE, activity.findViewById(R.id.play).getVisibility());
    }

    @Test
    public void tappingAnotherRowWhilePausedPlaysThatRowAndPlayResumesWhereItWas() throws Exception {
        tapRow(0);
        click(R.id.pause);
        tapRow(1);
        assertTrue(host.audioService.isPlaying());
        assertEquals("Evening Tone", host.audioService.getCurrentItem().title);
        assertEquals("Evening Tone", text(R.id.track_title));
        // The new row starts near its beginning instead of taking over the position the paused
        // track had reached.
        assertTrue(host.audioService.getPosition() < 500);

        elapse(1000);
        click(R.id.pause);
        int pausedAt = host.audioService.getPosition();
        click(R.id.play);
        assertTrue(host.audioService.isPlaying());
        assertEquals("Evening Tone", host.audioService.getCurrentItem().title);
        // The position read after resuming must not fall behind the one read at the pause.
        assertTrue(pausedAt >= 1000 && host.audioService.getPosition() >= pausedAt);
    }

    @Test
    public void skippingWhileTheServicePlaysAnotherListOnlyMovesTheSelection() throws Exception {
        // A one-track list handed to the service so that it plays a different playlist from the
        // one the screen shows.
        Playlist other = new Playlist.Builder(activity).setResources(new String[]{"chime.wav"},
                new String[]{"Other"}, new String[]{""}, new String[]{"ASSET"}).build();
        host.audioService.setPlaylist(other);
        click(R.id.next);
        click(R.id.next);
        // No command reached the service, so skipping only moved the screen's selection.
        assertNull(host.shadowApplication.peekNextStartedService());
        assertNull(host.audioService.getCurrentItem());
        // After two skips the selection sits on row 1, and one step back returns it to row 0.
        assertTrue(list.getChildAt(1).isActivated());
        assertFalse(list.getChildAt(0).isActivated());
        click(R.id.prev);
        assertTrue(list.getChildAt(0).isActivated());
    }

    @Test
    public void draggingTheSeekBarSeeks() throws Exception {
        tapRow(0);
        SeekBar seekBar = activity.findViewById(R.id.seekbar);
        // Passing fromUser as true makes the call look like a drag by the user rather than a
        // progress update from playback.
        shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, 2000, true);
        TestHost.idleMain();
        // The seek lands on exactly the dragged value, 2000 ms, which reads "0:02".
        assertEquals(2000, host.audioService.getPosition());
        assertEquals("0:02", text(R.id.time_current));
    }

    @Test
    public void shuffleAndRepeatModesAreKeptShownAndFollowedByTheService() throws Exception {
        tapRow(0);
        click(R.id.indicator_shuffle);
        assertEquals("Shuffle is on", ShadowToast.getTextOfLatestToast());
        Playlist played = host.audioService.getPlaylist();
        assertEquals(Playlist.ShuffleMode.SHUFFLE, played.shuffleMode);
        // The shuffled order covers all three tracks of the list.
        assertEquals(3, played.trackOrder.size());
        // Shuffle mode is kept by name in the screen's preferences, read here with mode 0.
        assertEquals("SHUFFLE", activity.getSharedPreferences("com.talveno.taalim.AudioActivity", 0)
                .getString("PLAYLIST_MODE", null));

        // From OFF, each tap of the repeat indicator steps to the next mode and toasts it:
        // ONE_TRACK, ALL_TRACKS, then back to OFF.
        String[] toasts = {"Repeating current song", "Repeating all songs", "Repeat is off"};
        Playlist.RepeatMode[] modes = {Playlist.RepeatMode.ONE_TRACK, Playlist.RepeatMode.ALL_TRACKS,
                Playlist.RepeatMode.OFF};
        for (int i = 0; i < 3; i++) {
            click(R.id.indicator_repeat);
            assertEquals(toasts[i], ShadowToast.getTextOfLatestToast());
            assertEquals(modes[i], host.audioService.getRepeatMode());
        }

        Menu menu = shadowOf(activity).getOptionsMenu();
        activity.onOptionsItemSelected(menu.findItem(R.id.repeat_mode_single));
        activity.onOptionsItemSelected(menu.findItem(R.id.shuffle_mode_off));
        // Preparing the menu again brings its checked items in line with the modes just chosen.
        activity.onPrepareOptionsMenu(menu);
        assertTrue(menu.findItem(R.id.repeat_mode_single).isChecked());
        assertTrue(menu.findItem(R.id.shuffle_mode_off).isChecked());
        // Choices made from the menu reach the service and the playlist just as the indicator taps
        // do.
        assertEquals(Playlist.RepeatMode.ONE_TRACK, host.audioService.getRepeatMode());
        assertEquals(Playlist.ShuffleMode.SEQUENTIAL, played.shuffleMode);
    }

    @Test
    public void aFinishedTrackGoesOnAsTheRepeatModeSays() throws Exception {
        tapRow(2);
        // 3100 ms covers the 3000 ms track plus a margin for its completion to be handled; row 2
        // is the last of three.
        elapse(3100);
        // Repeat off: the last track ends the list
        assertEquals(AudioService.State.Stopped, host.audioService.getState());

        activity.onOptionsItemSelected(shadowOf(activity).getOptionsMenu().findItem(R.id.repeat_mode_all));
        // The stopped service is started again on the last row, this time with ALL_TRACKS in
        // force.
        tapRow(2);
        elapse(3100);
        // With ALL_TRACKS the end of the last track wraps around to the first row.
        assertEquals("Morning Tone", host.audioService.getCurrentItem().title);

        activity.onOptionsItemSelected(shadowOf(activity).getOptionsMenu().findItem(R.id.repeat_mode_single));
        // With ONE_TRACK the track that just ended starts over, so the title stays the same and
        // playback goes on.
        elapse(3100);
        assertEquals("Morning Tone", host.audioService.getCurrentItem().title);
        assertTrue(host.audioService.isPlaying());
    }

    @Test
    public void playingAnotherPlaylistHasItLoadedFirst() throws Exception {
        Playlist other = new Playlist.Builder(activity).setResources(new String[]{"chime.wav"},
                new String[]{"Other"}, new String[]{""}, new String[]{"ASSET"}).build();
        // The id set here is what the PLAY command names, so the service's current list, with a
        // different id, does not match it.
        other.id = "other";
        Audio437670_PlaylistManager.setCurrentPlaylist(other);
        // The SAVE action writes the current playlist to other.json, which the load intent below
        // reads back.
        activity.startService(new Intent("com.talveno.taalim.Audio437670.PlaylistManager.action.SAVE",
                null, activity, Audio437670_PlaylistManager.class)
                .putExtra("com.talveno.taalim.PlaylistManager.extra.FILENAME", "other.json"));
        // The PLAY command carries a track index, the id of the wanted playlist and a pending
        // service intent that loads it; the service is expected to use that intent because its own
        // list has another id.
        Intent play = new Intent("com.talveno.taalim.audio.action.PLAY", null, activity, AudioService.class)
                .putExtra("com.talveno.taalim.extra.TRACK_INDEX", 0)
                .putExtra("com.talveno.taalim.extra.PLAYLIST_ID", "other")
                .putExtra("com.talveno.taalim.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(activity, 1,
                        Audio437670_PlaylistManager.createLoadIntent(activity, "other.json"), 0));
        activity.startService(play);
        host.runStartedServices();
        // The loaded list, not the screen's, is now the service's, and its only track is playing.
        assertEquals("other", host.audioService.getPlaylist().id);
        assertEquals("Other", host.audioService.getCurrentItem().title);
        assertTrue(host.audioService.isPlaying());
    }

    @Test
    public void playingThisPlaylistWithNoSavedFileHasItExpandedFirst() throws Exception {
        Playlist other = new Playlist.Builder(activity).build();
        // The service is left with a list built without resources, while the PLAY below names the
        // screen's playlist id and carries a load intent for the screen's file.
        host.audioService.setPlaylist(other);
        activity.startService(new Intent("com.talveno.taalim.audio.action.PLAY", null, activity, AudioService.class)
                .putExtra("com.talveno.taalim.extra.TRACK_INDEX", 2)
                .putExtra("com.talveno.taalim.extra.PLAYLIST_ID", "Audio437670/playlist_862774_367906_437670")
                .putExtra("com.talveno.taalim.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(activity, 1,
                        Audio437670_PlaylistManager.createLoadIntent(activity, "Audio437670_playlist.json"), 0)));
        host.runStartedServices();
        // Index 2 resolves to "Chime", the third of the screen's tracks.
        assertEquals("Chime", host.audioService.getCurrentItem().title);
        assertTrue(host.audioService.isPlaying());
    }

    @Test
    public void aTrackThatCannotPlayShowsTheError() throws Exception {
        // With no media info for any source, the player cannot prepare the track.
        ShadowMediaPlayer.setMediaInfoProvider(source -> null);
        tapRow(0);
        assertEquals(AudioService.State.Stopped, host.audioService.getState());
        // The screen shows the failure in the title view, naming the exception class.
        assertTrue(text(R.id.track_title).contains("IllegalArgumentException"));
    }

    private String shareText() {
        // Takes the started activity off the queue, so each call reads the share made just before
        // it.
        Intent share = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, share.getAction());
        return share.getStringExtra(Intent.EXTRA_TEXT);
    }

    @Test
    public void sharingTellsWhatIsPlayingOrChosen() throws Exception {
        Menu menu = shadowOf(activity).getOptionsMenu();
        activity.onOptionsItemSelected(menu.findItem(R.id.share));
        // Before any track has been chosen, the share text names "Audio".
        assertEquals("Listening to Audio", shareText());

        tapRow(1);
        activity.onOptionsItemSelected(menu.findItem(R.id.share));
        assertEquals("Listening to Evening Tone", shareText());

        activity.onOptionsItemSelected(menu.findItem(R.id.stop));
        host.runStartedServices();
        activity.onOptionsItemSelected(menu.findItem(R.id.share));
        // After a stop the share still names the last track played.
        assertEquals("Listening to Evening Tone", shareText());

        // A context-menu item whose id is the row position and whose group, 4 here, makes it a
        // share; row 2 is "Chime".
        RoboMenuItem row = new RoboMenuItem(2);
        row.setGroupId(4);
        activity.onContextItemSelected(row);
        assertEquals("Listening to Chime", shareText());
    }
}
