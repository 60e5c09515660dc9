/*
 * Runs playlist loading, expanding and saving on a background worker thread, one queued intent at
 * a time, and reports each outcome through local broadcasts. A load reads a playlist file and
 * checks its age. If accepted, the playlist becomes the static current playlist and AudioService
 * is told of it. An expand builds a new playlist from the current one plus four string-array
 * resources, and can then save it; a save writes the current playlist to a private app file. Every
 * step records a status both in the instance and in shared preferences, so the static query
 * methods can read progress without a service instance. Cancel intents are seen on the main thread
 * in onStartCommand, which flags the running file or expander; the worker checks those flags after
 * its work returns.
 */
package com.talveno.taalim;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.BufferedOutputStream;
import java.io.DataOutputStream;
import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio437670_PlaylistManager extends IntentService {
    private static final String ACTION_PREFIX = "com.talveno.taalim.Audio437670.PlaylistManager.";
    private static final String PREFERENCES_NAME = "com.talveno.taalim.Audio437670.PlaylistManager";
    static final String ACTION_LOAD_PLAYLIST = "com.talveno.taalim.Audio437670.PlaylistManager.action.LOAD";
    static final String ACTION_EXPAND_PLAYLIST = "com.talveno.taalim.Audio437670.PlaylistManager.action.EXPAND";
    static final String ACTION_SAVE_PLAYLIST = "com.talveno.taalim.Audio437670.PlaylistManager.action.SAVE";
    static final String ACTION_CANCEL_LOADING_OR_EXPANDING_OR_SAVING_PLAYLIST = "com.talveno.taalim.Audio437670.PlaylistManager.action.CANCEL";
    static final String BROADCAST_PLAYLIST_LOADED = "com.talveno.taalim.Audio437670.PlaylistManager.broadcast.PLAYLIST_LOADED";
    static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.talveno.taalim.Audio437670.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    static final String BROADCAST_PLAYLIST_SAVED = "com.talveno.taalim.Audio437670.PlaylistManager.broadcast.PLAYLIST_SAVED";
    static final String BROADCAST_PLAYLIST_EXPANDED = "com.talveno.taalim.Audio437670.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    static final String BROADCAST_ERROR = "com.talveno.taalim.Audio437670.PlaylistManager.broadcast.ERROR";
    static final String EXTRA_FILENAME = "com.talveno.taalim.PlaylistManager.extra.FILENAME";
    static final String EXTRA_SAVE_AFTER_EXPANDING = "com.talveno.taalim.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    static final String EXTRA_FILES_RES_ID = "com.talveno.taalim.PlaylistManager.extra.FILES_RES_ID";
    static final String EXTRA_TITLES_RES_ID = "com.talveno.taalim.PlaylistManager.extra.TITLES_RES_ID";
    static final String EXTRA_DESCRIPTIONS_RES_ID = "com.talveno.taalim.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    static final String EXTRA_TRACK_TYPES_RES_ID = "com.talveno.taalim.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    static final String EXTRA_PLAYLIST_ID = "com.talveno.taalim.PlaylistManager.extra.PLAYLIST_ID";
    static final String EXTRA_STATUS = "com.talveno.taalim.PlaylistManager.extra.STATUS";
    static final String EXTRA_MAX_AGE_MILLISECS = "com.talveno.taalim.PlaylistManager.extra.MAX_AGE_MILLISECS";
    /**
     * Used when a load intent lacks the extra, and by the screen's own loads. createLoadIntent
     * always passes 0, which turns the age check off.
     */
    static final long DEFAULT_PLAYLIST_MAX_AGE_MILLISECS = 86400000L; // 1 day

    /**
     * Static, so it outlives any one service instance and is shared with callers. Load and expand
     * replace it on success, setCurrentPlaylist sets it from outside, and a save action writes
     * whatever it holds at that moment.
     */
    private static Playlist currentPlaylist = null;

    /**
     * In-memory copy of the last status passed to setStatus; broadcasts read it to fill
     * EXTRA_STATUS. Volatile because onDestroy reads it on the main thread while the worker writes
     * it.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Set on the main thread by a cancel intent and read on the worker thread. Nothing in this
     * class clears it, so it stays true for the rest of this service instance.
     */
    private volatile boolean cancelled;
    /**
     * Replaced by every load and save, so a cancel only reaches the file operation most recently
     * started.
     */
    private volatile Playlist.PlaylistFile playlistFile;
    private volatile Playlist.Expander expander;
    private LocalBroadcastManager broadcaster;

    public Audio437670_PlaylistManager() {
        super("Audio437670_PlaylistManager");
    }

    public static String getActionPrefix() {
        return ACTION_PREFIX;
    }

    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    /**
     * Reads the persisted status rather than the instance field, so it works from any component
     * even when the service is not running. It returns UNKNOWN when nothing has been stored yet.
     * valueOf throws IllegalArgumentException if the stored text is not an enum constant name.
     */
    static PlaylistStatus getStatus(ContextWrapper contextWrapper) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;

        SharedPreferences sharedPreferences =
                contextWrapper.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
        if (sharedPreferences != null && sharedPreferences.contains("STATUS")) {
            status = PlaylistStatus.valueOf(
                    sharedPreferences.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
        }

        return status;
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    static boolean isExpanding(ContextWrapper contextWrapper) {
        return getStatus(contextWrapper).equals(PlaylistStatus.EXPANDING);
    }

    static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus status = getStatus(contextWrapper);
        return status.equals(PlaylistStatus.LOADING) || status.equals(PlaylistStatus.EXPANDING);
    }

    static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus status = getStatus(contextWrapper);
        return status.equals(PlaylistStatus.SAVING) || status.equals(PlaylistStatus.EXPANDING);
    }

    /**
     * The max age of 0 makes loadPlaylist accept the file however old its timestamp is.
     */
    static Intent createLoadIntent(Context context, String filename) {
        Intent intent = new Intent(ACTION_LOAD_PLAYLIST, null, context, Audio437670_PlaylistManager.class);
        intent.putExtra(Audio437670_PlaylistManager.EXTRA_FILENAME, filename);
        intent.putExtra(Audio437670_PlaylistManager.EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcaster = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // onStartCommand runs on the main thread before the intent is queued, so a cancel takes
        // effect at once instead of waiting behind the work it is meant to stop.
        if (intent != null) {
            String action = intent.getAction();
            if (ACTION_CANCEL_LOADING_OR_EXPANDING_OR_SAVING_PLAYLIST.equals(action)) {
                cancelled = true;
                // The state is written directly so that a load polling it can notice the cancel
                // while it runs.
                if (playlistFile != null) {
                    playlistFile.state = Playlist.PlaylistFile.State.CANCELLED;
                }
                if (expander != null) {
                    expander.cancel();
                }
                stopSelf();
            }
        }
        // The cancel intent is still passed on and queued; onHandleIntent then handles it as a
        // no-op.
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    public void onDestroy() {
        // An in-progress save is left untouched, so destroying the service does not mark a
        // half-written file as cancelled. Only PENDING or RUNNING files are cancelled, which
        // leaves DONE or FAILED outcomes as they are.
        if (this.status != PlaylistStatus.SAVING) {
            if (playlistFile != null) {
                if (playlistFile.state == Playlist.PlaylistFile.State.PENDING || playlistFile.state
                        == Playlist.PlaylistFile.State.RUNNING) {
                    playlistFile.state = Playlist.PlaylistFile.State.CANCELLED;
                }
            }
        }

        if (expander != null
                && (expander.state == Playlist.Expander.State.PENDING
                || expander.state == Playlist.Expander.State.RUNNING)) {
            expander.cancel();
        }

        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD_PLAYLIST.equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // With no extra the default of one day applies; createLoadIntent always sends 0
                // instead.
                long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS,
                        DEFAULT_PLAYLIST_MAX_AGE_MILLISECS);
                // An empty or missing name fails before any file access, and the error broadcast
                // then carries only the status.
                if (filename == null || "".equals(filename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                    return;
                }
                Playlist loadedPlaylist = loadPlaylist(filename, maxAgeMillis);
                // Checked even when a playlist came back, so a cancel during loading wins over
                // success. A cancelled expander left from an earlier expand in this same instance
                // also counts here.
                if (cancelled || (playlistFile != null && playlistFile.isCancelled())
                        || (expander != null && expander.isCancelled())) {
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(filename, null);
                    return;
                }
                if (loadedPlaylist != null) {
                    if (loadedPlaylist != null) {
                        Intent outIntent = new Intent();
                        outIntent.setAction(BROADCAST_PLAYLIST_LOADED);
                        outIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // Published before the broadcast is sent, so receivers can call
                        // getCurrentPlaylist straight away.
                        currentPlaylist = loadedPlaylist;
                        outIntent.putExtra(EXTRA_FILENAME, filename);
                        outIntent.putExtra(EXTRA_PLAYLIST_ID, loadedPlaylist.id);
                        broadcaster.sendBroadcast(outIntent);
                    }
                    return;
                }
                // Status holds the reason set by loadPlaylist (STALE, NOT_FOUND or ERROR_LOADING).
                Intent outIntent = new Intent();
                outIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                outIntent.addCategory(Intent.CATEGORY_DEFAULT);
                // The status name here is the reason loadPlaylist recorded, or LOADING if the file
                // ended in neither success nor FAILED, such as when it was cancelled.
                outIntent.putExtra(EXTRA_STATUS, status.name());
                outIntent.putExtra(EXTRA_FILENAME, filename);
                broadcaster.sendBroadcast(outIntent);
                return;
            }

            if (ACTION_EXPAND_PLAYLIST.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                // Read once into a local so that the whole expand works from one base playlist.
                final Playlist basePlaylist = currentPlaylist;
                if (basePlaylist != null) {
                    String basePlaylistId = basePlaylist.id;
                    // All four resource ids must be supplied. The default 0 names no resource, so
                    // getStringArray would throw Resources.NotFoundException.
                    int playlistFilesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    int playlistTitlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    int playlistDescriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID,
                            0);
                    int playlistTrackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID,
                            0);
                    String filename = intent.getStringExtra(EXTRA_FILENAME);
                    // "".equals(null) is false, so a missing filename still passes this test;
                    // savePlaylist then rejects it and broadcasts ERROR_SAVING.
                    boolean saveAfterExpanding = !"".equals(filename)
                            && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);


                    Playlist expandedPlaylist = null;
                    // A cancel already received before expanding begins skips reading the
                    // resources entirely.
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, basePlaylist.id);
                        return;
                    } else if (basePlaylist != null) {
                        Resources resources = getResources();
                        if (resources != null) {
                            // Stored in the field before expanding so that onStartCommand and
                            // onDestroy can cancel it mid-run.
                            this.expander = new Playlist.Expander(basePlaylist.id, basePlaylist.name);
                            if (this.expander != null) {
                                String[] files = resources.getStringArray(playlistFilesResId);
                                String[] titles = resources.getStringArray(playlistTitlesResId);
                                String[] descriptions =
                                        resources.getStringArray(playlistDescriptionsResId);

                                String[] trackTypes =
                                        resources.getStringArray(playlistTrackTypesResId);

                                // The four folder settings are copied from the base playlist so
                                // the expanded playlist resolves its files in the same places.
                                this.expander.defaultFolder = basePlaylist.defaultFolder;
                                this.expander.fallbackFolder = basePlaylist.fallbackFolder;
                                this.expander.secondaryFolder = basePlaylist.secondaryFolder;
                                this.expander.customFolder = basePlaylist.customFolder;

                                expandedPlaylist = this.expander
                                        .expand(files, titles, descriptions, trackTypes)
                                        .build();
                            }
                        }
                    }

                    // Cancellation is tested before the result, so a cancelled expander counts as
                    // cancelled even if it still built a playlist.
                    if (this.expander != null && this.expander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, basePlaylistId);
                    } else if (expandedPlaylist != null) {
                        setStatus(PlaylistStatus.EXPANDED);
                        // AudioService is told before the broadcast and before currentPlaylist
                        // changes.
                        AudioService.playlistExpanded(expandedPlaylist);
                        if (expandedPlaylist != null) {
                            Intent outIntent = new Intent();
                            outIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
                            outIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            currentPlaylist = expandedPlaylist;
                            outIntent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
                            broadcaster.sendBroadcast(outIntent);
                        }

                        if (saveAfterExpanding) {
                            // The save runs on this worker thread right after the expand, before
                            // any other queued intent.
                            savePlaylist(expandedPlaylist, filename);
                        }
                    } else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, basePlaylistId);
                    }
                    return;
                }
                // Reached when there is no current playlist, for example when no load has
                // succeeded yet.
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null, null);
                return;
            }
            if (ACTION_SAVE_PLAYLIST.equals(action)) {
                setStatus(PlaylistStatus.SAVING);
                // Saves the shared current playlist; a null playlist or filename ends in
                // ERROR_SAVING.
                savePlaylist(currentPlaylist, intent.getStringExtra(EXTRA_FILENAME));
                return;
            }
            if (ACTION_CANCEL_LOADING_OR_EXPANDING_OR_SAVING_PLAYLIST.equals(action)) {
            }
        }
    }

    private Playlist loadPlaylist(String filename, long maxAgeMillis) {
        playlistFile = new Playlist.PlaylistFile();
        if (playlistFile == null) {
            return null;
        }
        Playlist playlist = null;
        try {
            // Taken before reading, so the age measures from when the load began. Example:
            // maxAgeMillis 86400000 and a timestamp 1000 ms before now gives age 1000, which is
            // accepted as FRESH; a timestamp later than now gives a negative age and STALE.
            long now = System.currentTimeMillis();

            playlistFile.load(this, filename);
            // A cancelled load sets no new status, so it stays LOADING, and the caller reports it
            // as cancelled.
            if (!playlistFile.isCancelled() &&
                    !(playlistFile.state == Playlist.PlaylistFile.State.FAILED)) {
                long age = now - playlistFile.timestamp;
                if (maxAgeMillis <= 0 || (age >= 0 && age <= maxAgeMillis)) {
                    playlist = new Playlist(playlistFile, this);
                    setStatus(PlaylistStatus.FRESH);
                    AudioService.playlistLoaded(playlist);
                } else {
                    setStatus(PlaylistStatus.STALE);
                }
            } else if (playlistFile.state == Playlist.PlaylistFile.State.FAILED) {
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        } catch (FileNotFoundException e) {
            setStatus(PlaylistStatus.NOT_FOUND);
        } catch (IOException e) {
            e.printStackTrace();
            setStatus(PlaylistStatus.ERROR_LOADING);
        }
        // Null unless the file was read and its age accepted.
        return playlist;
    }

    private void savePlaylist(Playlist playlist, String filename) {
        if (playlist != null) {
            if (filename != null && !"".equals(filename)) {
                setStatus(PlaylistStatus.SAVING);
                // Replacing the field lets a cancel or onDestroy see this save; onDestroy leaves
                // it alone while status is SAVING.
                playlistFile = new Playlist.PlaylistFile(playlist);
                if (playlistFile == null) {
                    return;
                }
                try {
                    playlistFile.state = Playlist.PlaylistFile.State.RUNNING;
                    DataOutputStream out = null;
                    try {
                        out = new DataOutputStream(
                                new BufferedOutputStream(openFileOutput(filename, Context.MODE_PRIVATE)));
                        playlistFile.write(out);
                        playlistFile.state = Playlist.PlaylistFile.State.DONE;
                    } catch (IOException e) {
                        playlistFile.state = Playlist.PlaylistFile.State.FAILED;
                        throw e;
                    } finally {
                        // Flush is attempted before close, and close still runs if flush throws.
                        // An exception from either one also reaches the outer catch.
                        if (out != null) {
                            try {
                                out.flush();
                            } finally {
                                out.close();
                            }
                        }
                    }

                    setStatus(PlaylistStatus.SAVED);
                    Intent intent = new Intent();
                    intent.setAction(BROADCAST_PLAYLIST_SAVED);
                    intent.addCategory(Intent.CATEGORY_DEFAULT);
                    intent.putExtra(Audio437670_PlaylistManager.EXTRA_FILENAME, filename);
                    broadcaster.sendBroadcast(intent);
                    return;
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        // Shared failure path: null playlist, empty or null filename, or an I/O error.
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }

    /**
     * The field changes first, then the preferences. commit writes synchronously, so getStatus
     * called from another component right afterwards sees the new value.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;

        SharedPreferences sharedPreferences =
                getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
        if (sharedPreferences != null) {
            SharedPreferences.Editor editor = sharedPreferences.edit();
            if (editor != null) {
                editor.putString("STATUS", status.name());
                editor.commit();
            }
        }
    }

    /**
     * Always carries the current status name; the filename and playlist id are added only when
     * given, so receivers must allow for either to be absent.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
            intent.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        broadcaster.sendBroadcast(intent);
    }
}
