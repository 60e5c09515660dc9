/*
 * Plays tracks in the background on one MediaPlayer. Start intents carry PLAY, PAUSE, STOP, PREV
 * and NEXT, and bound screens call the public methods through ServiceBinder. Every state change
 * goes through setState, which copies the state onto the playlist and broadcasts STATE_CHANGED. A
 * PLAY for a playlist the service does not hold sends the caller's load intent and waits until
 * playlistLoaded or playlistExpanded hands that playlist over through the static instance.
 * Playlist.advance and previous choose the tracks that follow.
 */
package com.talveno.taalim;

import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.IOException;

/**
 * Plays one playlist at a time on a MediaPlayer, for every screen that binds to it, and tells them
 * what it does through local broadcasts.
 */
public class AudioService extends Service implements MediaPlayer.OnPreparedListener,
        MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener {
    public enum State { Stopped, Preparing, Playing, Paused }

    static final String ACTION_PLAY = "com.talveno.taalim.audio.action.PLAY";
    static final String ACTION_PAUSE = "com.talveno.taalim.audio.action.PAUSE";
    static final String ACTION_STOP = "com.talveno.taalim.audio.action.STOP";
    static final String ACTION_PREV = "com.talveno.taalim.audio.action.PREV";
    static final String ACTION_NEXT = "com.talveno.taalim.audio.action.NEXT";
    static final String EXTRA_TRACK_INDEX = "com.talveno.taalim.extra.TRACK_INDEX";
    static final String EXTRA_PLAYER_TYPE = "com.talveno.taalim.extra.PLAYER_TYPE";
    static final String EXTRA_PLAYLIST_ID = "com.talveno.taalim.extra.PLAYLIST_ID";
    static final String EXTRA_PLAYLIST_LOAD_INTENT = "com.talveno.taalim.extra.PLAYLIST_LOAD_INTENT";
    /**
     * The audio cache whose downloaded copies are played instead of their urls.
     */
    private static final String SHARED_CACHE_FILENAME = "audio_cache.dat";

    /**
     * The running service, which playlistLoaded and playlistExpanded hand their playlist to.
     */
    private static AudioService instance;

    /**
     * The track to play when a requested playlist arrives.
     */
    public int startIndex;
    private Playlist playlist;
    /**
     * Whether an awaited playlist starts playing as soon as it arrives; set by a PLAY for another
     * playlist and by setAutoPlay.
     */
    private boolean autoPlay;
    /**
     * Id of the playlist a PLAY intent asked for; only a playlist with this id is taken, and it is
     * cleared on arrival or when the load intent turns out cancelled.
     */
    private String pendingPlaylistId;
    private State state = State.Stopped;
    private MediaPlayer player;
    private AudioItem currentItem;
    /**
     * Set in play only when the item's url itself is handed to the player; read through
     * isStreaming.
     */
    private boolean streaming;
    private int playerType;
    private LocalBroadcastManager broadcaster;

    @Override
    public void onCreate() {
        super.onCreate();
        broadcaster = LocalBroadcastManager.getInstance(this);
        // Static handle used by playlistReady; it is cleared in onDestroy, so playlists arriving
        // after that are dropped.
        instance = this;
    }

    @Override
    public void onDestroy() {
        releasePlayer();
        instance = null;
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Each bind returns a ServiceBinder built around this service, giving bound screens its
        // public methods in this process.
        return new ServiceBinder<>(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A null intent or an action not listed below does nothing but return.
        String action = intent != null ? intent.getAction() : null;
        if (ACTION_PLAY.equals(action)) {
            // -1 means no track was named: a paused track then resumes, and otherwise playback
            // starts at startIndex.
            int index = intent.getIntExtra(EXTRA_TRACK_INDEX, -1);
            playerType = intent.getIntExtra(EXTRA_PLAYER_TYPE, playerType);
            String playlistId = intent.getStringExtra(EXTRA_PLAYLIST_ID);
            // A PLAY with no playlist id, or with the id already held, acts on the current
            // playlist instead.
            if (playlistId != null && (playlist == null || !playlistId.equals(playlist.id))) {
                // Another playlist: have it loaded, and play it when it arrives
                pendingPlaylistId = playlistId;
                // A negative index becomes 0, so a new playlist asked for without a track index
                // starts at its first track.
                startIndex = Math.max(index, 0);
                autoPlay = true;
                PendingIntent loadIntent = intent.getParcelableExtra(EXTRA_PLAYLIST_LOAD_INTENT);
                if (loadIntent != null) {
                    try {
                        loadIntent.send();
                    } catch (PendingIntent.CanceledException e) {
                        // With the load cancelled, clearing the id means no later playlist is
                        // taken for this request; the current playlist and state stay as they
                        // were.
                        pendingPlaylistId = null;
                    }
                }
            } else if (state == State.Paused
                    && (index < 0 || currentItem.equals(playlist.getItem(index)))) {
                // Reached only when paused and either no index was given or the index names the
                // paused track, so the existing player just continues.
                player.start();
                setState(State.Playing);
            } else {
                // Otherwise playback restarts from scratch, also for another track of a paused
                // playlist: paused on track 2, a PLAY with index 4 plays track 4.
                play(index >= 0 ? index : startIndex);
            }
        } else if (ACTION_PAUSE.equals(action)) {
            if (state == State.Playing) {
                player.pause();
                setState(State.Paused);
            }
        } else if (ACTION_STOP.equals(action)) {
            stop();
        } else if (ACTION_PREV.equals(action)) {
            if (playlist != null) {
                // previous and advance return the index to play next; play stops the service when
                // isPlayable rejects that index.
                play(playlist.previous());
            }
        } else if (ACTION_NEXT.equals(action)) {
            if (playlist != null) {
                play(playlist.advance(Playlist.AdvanceReason.MANUAL));
            }
        }
        // The service is not restarted after being killed, so an interrupted playlist has to be
        // requested again.
        return START_NOT_STICKY;
    }

    static void playlistLoaded(Playlist playlist) {
        playlistReady(playlist);
    }

    static void playlistExpanded(Playlist playlist) {
        playlistReady(playlist);
    }

    /**
     * Runs on the main thread: a playlist that a PLAY intent asked for replaces the service's own,
     * and plays from startIndex when autoplay is on.
     */
    private static void playlistReady(final Playlist readyPlaylist) {
        // Posted to the main looper so that these fields are updated on the same thread as
        // onStartCommand and the player callbacks, which also use them.
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                // instance is read inside the runnable, so a service destroyed before it runs is
                // seen as null and the playlist is dropped.
                AudioService service = instance;
                // A playlist nobody asked for is ignored, and so is one for an older request that
                // a newer PLAY has replaced with a different id.
                if (service != null && readyPlaylist != null && readyPlaylist.id != null
                        && readyPlaylist.id.equals(service.pendingPlaylistId)) {
                    service.pendingPlaylistId = null;
                    service.playlist = readyPlaylist;
                    if (service.autoPlay) {
                        service.play(service.startIndex);
                    }
                }
            }
        });
    }

    /**
     * Plays the playlist's track at index: a bundled asset from the playlist's folder, the
     * downloaded copy in the shared audio cache, or else the url itself.
     */
    private void play(int index) {
        // The old player is released first, so at most one MediaPlayer exists, even when the index
        // then turns out not to be playable.
        releasePlayer();
        if (playlist == null || !playlist.isPlayable(index)) {
            setState(State.Stopped);
            return;
        }
        playlist.setCurrentIndex(index);
        currentItem = playlist.getItem(index);
        player = new MediaPlayer();
        player.setAudioStreamType(AudioManager.STREAM_MUSIC);
        player.setOnPreparedListener(this);
        player.setOnCompletionListener(this);
        player.setOnErrorListener(this);
        try {
            String cachedPath = getCachedPath(currentItem.url);
            streaming = false;
            if (currentItem.isAsset()) {
                String assetName = currentItem.url;
                // Example: folder "lesson1" and url "intro.mp3" open the asset lesson1/intro.mp3;
                // with an empty folder, intro.mp3 is opened from the assets root.
                if (playlist.folder != null && playlist.folder.length() > 0) {
                    assetName = playlist.folder + "/" + assetName;
                }
                AssetFileDescriptor fd = getAssets().openFd(assetName);
                player.setDataSource(fd.getFileDescriptor(), fd.getStartOffset(), fd.getLength());
                // The descriptor can be closed once setDataSource has returned, since the player
                // keeps what it needs from it.
                fd.close();
            } else if (cachedPath != null) {
                // A remote item whose cached file still exists plays from that file and does not
                // count as streaming.
                player.setDataSource(cachedPath);
            } else {
                streaming = true;
                player.setDataSource(currentItem.url);
            }
            // Preparing and the title are broadcast before prepareAsync, so screens show the new
            // track while it loads; onPrepared then moves the state to Playing.
            setState(State.Preparing);
            broadcast(new Intent("com.talveno.taalim.broadcast.NOW_PLAYING_TEXT_CHANGED")
                    .putExtra("com.talveno.taalim.extra.NOW_PLAYING_TEXT", currentItem.title));
            broadcast(new Intent("com.talveno.taalim.broadcast.TRACK_CHANGED"));
            player.prepareAsync();
        } catch (IOException | RuntimeException e) {
            // An unreadable asset, a bad path or url, or a player in the wrong state all end here:
            // the service stops and broadcasts the message.
            fail(e.toString());
        }
    }

    private String getCachedPath(String url) {
        AudioCacheMap cache = AudioCacheService.getCacheMap(SHARED_CACHE_FILENAME);
        // Both the cached flag and the file must hold: a flagged item whose file was deleted falls
        // back to its url, and so does every item when the shared cache is not registered.
        if (cache != null && cache.isCached(url)) {
            String path = cache.getPath(url);
            if (new File(path).exists()) {
                return path;
            }
        }
        return null;
    }

    @Override
    public void onPrepared(MediaPlayer mediaPlayer) {
        mediaPlayer.start();
        setState(State.Playing);
    }

    /**
     * Goes on as the repeat and shuffle modes say, or stops at the end of the list.
     */
    @Override
    public void onCompletion(MediaPlayer mediaPlayer) {
        // Only a negative index stops here; any other index goes to play, which itself stops when
        // that track is not playable.
        int next = playlist.advance(Playlist.AdvanceReason.COMPLETED);
        if (next >= 0) {
            play(next);
        } else {
            stop();
        }
    }

    @Override
    public boolean onError(MediaPlayer mediaPlayer, int what, int extra) {
        fail("MediaPlayer error " + what + " (" + extra + ")");
        // Returning true marks the error as handled, so MediaPlayer does not also call
        // onCompletion.
        return true;
    }

    /**
     * Stops, then says why, so that the message stays on the screens' controls.
     */
    private void fail(String message) {
        stop();
        broadcast(new Intent("com.talveno.taalim.broadcast.ERROR")
                .putExtra("com.talveno.taalim.extra.ERROR_MESSAGE", message));
    }

    private void stop() {
        releasePlayer();
        setState(State.Stopped);
    }

    private void releasePlayer() {
        if (player != null) {
            player.release();
            player = null;
        }
    }

    private void setState(State newState) {
        state = newState;
        if (playlist != null) {
            // Copying the state onto the playlist lets code holding the Playlist object read it
            // without the service.
            playlist.playerState = newState;
        }
        // Every state broadcast carries the player type from the last PLAY intent, so receivers
        // can tell which player it concerns.
        broadcast(new Intent("com.talveno.taalim.broadcast.STATE_CHANGED")
                .putExtra("com.talveno.taalim.extra.STATE", newState.name())
                .putExtra("com.talveno.taalim.extra.PLAYER_TYPE", playerType));
    }

    private void broadcast(Intent intent) {
        // Receivers must list CATEGORY_DEFAULT in their filters, because every category on an
        // intent has to appear in the filter for it to match.
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcaster.sendBroadcast(intent);
    }

    public void seekTo(int millisecs) {
        // Seeks only with a prepared player; when Stopped or Preparing, the call does nothing and
        // broadcasts nothing.
        if (state == State.Playing || state == State.Paused) {
            player.seekTo(millisecs);
            broadcast(new Intent("com.talveno.taalim.broadcast.POSITION_CHANGED")
                    .putExtra("com.talveno.taalim.extra.SEEK_POSITION", millisecs));
        }
    }

    public Playlist getPlaylist() {
        return playlist;
    }

    public void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
    }

    public void setAutoPlay(boolean autoPlay) {
        this.autoPlay = autoPlay;
    }

    public State getState() {
        return state;
    }

    public AudioItem getCurrentItem() {
        return currentItem;
    }

    public String getTitle() {
        return hasTrack() ? currentItem.title : getString(R.string.no_track);
    }

    public boolean hasTrack() {
        return state != State.Stopped && currentItem != null;
    }

    /**
     * In milliseconds, or -1 when no track is playing or paused.
     */
    public int getDuration() {
        // -1 also covers Preparing, when the player exists but may not know its duration yet.
        return state == State.Playing || state == State.Paused ? player.getDuration() : -1;
    }

    /**
     * In milliseconds, or -1 when no track is playing or paused.
     */
    public int getPosition() {
        return state == State.Playing || state == State.Paused ? player.getCurrentPosition() : -1;
    }

    public boolean isPlaying() {
        return state == State.Playing;
    }

    public boolean isPaused() {
        return state == State.Paused;
    }

    /**
     * True unless the service holds a paused track, which a new request should not cut off.
     */
    public boolean isActive() {
        // Stopped and Preparing count as active too; only Paused returns false.
        return state != State.Paused;
    }

    /**
     * True while a track plays from the network rather than from the device.
     */
    public boolean isStreaming() {
        // streaming keeps its last value after a stop, so the state check is what makes a stopped
        // service report false.
        return streaming && state != State.Stopped;
    }

    public void setRepeatMode(Playlist.RepeatMode repeatMode) {
        // With no playlist the mode is dropped, and getRepeatMode then reports OFF.
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }
    }

    public Playlist.RepeatMode getRepeatMode() {
        return playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
    }

    public Playlist.ShuffleMode getShuffleMode() {
        return playlist != null ? playlist.shuffleMode : Playlist.ShuffleMode.SEQUENTIAL;
    }

    public String getPlayAction() {
        return ACTION_PLAY;
    }

    public String getPauseAction() {
        return ACTION_PAUSE;
    }

    public String getStopAction() {
        return ACTION_STOP;
    }

    public String getPrevAction() {
        return ACTION_PREV;
    }

    public String getNextAction() {
        return ACTION_NEXT;
    }
}
