/*
 * Keeps a playlist's tracks, its current track and the modes that decide where previous and
 * advance go next. currentIndex always names a position in tracks, never a position in play order.
 * playOrder gives 0..n-1 when sequential and the stored trackOrder when shuffled, and previous and
 * advance look currentIndex up in it and step from there. Builder assembles a new playlist,
 * Expander fills a Builder from resource arrays and can be cancelled from another thread, and
 * PlaylistFile writes a playlist as JSON that the Playlist(PlaylistFile, Context) constructor
 * turns back into one.
 */
package com.talveno.taalim;

import android.content.Context;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * A list of tracks with its play order, current track and the shuffle and repeat modes that move
 * through it. The screen and AudioService may share one instance.
 */
public class Playlist {
    public enum RepeatMode { OFF, ONE_TRACK, ALL_TRACKS }

    public enum ShuffleMode { SEQUENTIAL, SHUFFLE }

    public enum ExpandMode { AUTOMATIC }

    /**
     * MANUAL is a user's skip, which always moves on; COMPLETED is the end of a track, which
     * follows the repeat mode.
     */
    public enum AdvanceReason { MANUAL, COMPLETED }

    public String name;
    public String id;
    public Builder.Source source;
    /**
     * The asset folder of the tracks.
     */
    public String folder;
    public String defaultFolder;
    public String fallbackFolder;
    public String secondaryFolder;
    public String customFolder;
    /**
     * Under SHUFFLE, play follows trackOrder. That order is kept when switching back to
     * SEQUENTIAL, so switching again resumes it unless the track count has changed.
     */
    public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
    public ExpandMode expandMode = ExpandMode.AUTOMATIC;
    public RepeatMode repeatMode = RepeatMode.OFF;
    public String className;
    /**
     * size and the other index helpers treat a null tracks as an empty list.
     */
    public List<AudioItem> tracks = new ArrayList<>();
    /**
     * Track indexes in shuffled play order; null until the list is shuffled.
     */
    public List<Integer> trackOrder;
    public AudioService.State playerState = AudioService.State.Stopped;
    /**
     * A track index into tracks, or -1 for no current track; setCurrentIndex ignores out-of-range
     * values, and advance and previous set it from play order.
     */
    private int currentIndex = -1;

    Playlist() {
    }

    /**
     * Restores the playlist that file holds.
     */
    Playlist(PlaylistFile file, Context context) throws IOException {
        // Builder(context) supplies the fallbacks: the screen class's simple name as name, audio
        // as default folder and an empty fallback folder.
        Builder defaults = new Builder(context);
        try {
            JSONObject json = file.json;
            name = json.optString("name", defaults.name);
            // id, source, the three modes, tracks, currentIndex and each track's four fields are
            // required. A missing key throws JSONException, and an unknown enum name makes valueOf
            // throw IllegalArgumentException; both are rethrown below as IOException.
            id = json.getString("id");
            source = Builder.Source.valueOf(json.getString("source"));
            folder = json.optString("folder", defaults.defaultFolder);
            defaultFolder = json.optString("defaultFolder", defaults.defaultFolder);
            fallbackFolder = json.optString("fallbackFolder", defaults.fallbackFolder);
            // write leaves out a key whose value is null, since JSONObject.put with null removes
            // the mapping, so these null fields come back through the optString fallback.
            secondaryFolder = json.optString("secondaryFolder", null);
            customFolder = json.optString("customFolder", null);
            shuffleMode = ShuffleMode.valueOf(json.getString("shuffleMode"));
            expandMode = ExpandMode.valueOf(json.getString("expandMode"));
            repeatMode = RepeatMode.valueOf(json.getString("repeatMode"));
            className = json.optString("className", null);
            JSONArray items = json.getJSONArray("tracks");
            for (int i = 0; i < items.length(); i++) {
                JSONObject item = items.getJSONObject(i);
                tracks.add(new AudioItem(item.getString("title"), item.getString("description"),
                        item.getString("url"), AudioItem.Source.valueOf(item.getString("source"))));
            }
            JSONArray order = json.optJSONArray("trackOrder");
            // An absent trackOrder stays null, and one whose length no longer matches the tracks
            // is replaced by a fresh shuffle the first time shuffled play needs it.
            if (order != null) {
                trackOrder = new ArrayList<>();
                for (int i = 0; i < order.length(); i++) {
                    trackOrder.add(order.getInt(i));
                }
            }
            // Set directly, without setCurrentIndex's range check; a stored -1 restores no current
            // track.
            currentIndex = json.getInt("currentIndex");
        } catch (JSONException | IllegalArgumentException e) {
            throw new IOException("Bad playlist file", e);
        }
    }

    /**
     * Nothing needs readying: a playlist keeps all its state in its fields, which are compared as
     * they are.
     */
    static void prepare() {
    }

    /**
     * Whether the screen keeps its playlist saved, as its class's simple name plus
     * "_playlist.json". The audio list screen does, even before the file is first written: its
     * load then finds no file, and the playlist is expanded from the resource arrays and saved.
     */
    static boolean hasSavedPlaylist(Context context) {
        // True only for Audio437670 or a subclass of it.
        return context instanceof Audio437670;
    }

    public int size() {
        return tracks == null ? 0 : tracks.size();
    }

    public boolean isValidIndex(int index) {
        return index >= 0 && index < size();
    }

    public AudioItem getItem(int index) {
        return isValidIndex(index) ? tracks.get(index) : null;
    }

    public int currentIndex() {
        return currentIndex;
    }

    public void setCurrentIndex(int index) {
        if (isValidIndex(index)) {
            currentIndex = index;
        }
    }

    public AudioItem getCurrentItem() {
        return getItem(currentIndex);
    }

    public String getTrackUrl(int index) {
        AudioItem item = getItem(index);
        return item != null ? item.url : null;
    }

    public boolean isPlayable(int index) {
        // A track without a url, or with an empty one, is not playable, and neither is an invalid
        // index.
        String url = getTrackUrl(index);
        return url != null && url.length() > 0;
    }

    /**
     * Two playlists match when they carry the same id.
     */
    public boolean matches(Playlist other) {
        // A null id never matches, not even another null id.
        return other != null && id != null && id.equals(other.id);
    }

    public void shuffle() {
        // Rebuilds the order from 0..size()-1 and shuffles it with Collections.shuffle.
        // currentIndex is left as it was, so the current track keeps playing at whatever position
        // it lands on.
        trackOrder = new ArrayList<>();
        for (int i = 0; i < size(); i++) {
            trackOrder.add(i);
        }
        Collections.shuffle(trackOrder);
    }

    /**
     * Under SHUFFLE, returns the stored trackOrder itself, reshuffling first when it is missing or
     * its length differs from size(), for example after tracks grew from 5 to 6. Otherwise it
     * builds a new list 0..size()-1 on each call.
     */
    private List<Integer> playOrder() {
        if (shuffleMode == ShuffleMode.SHUFFLE) {
            if (trackOrder == null || trackOrder.size() != size()) {
                shuffle();
            }
            return trackOrder;
        }
        List<Integer> order = new ArrayList<>();
        for (int i = 0; i < size(); i++) {
            order.add(i);
        }
        return order;
    }

    /**
     * Moves to the track before the current one in play order, wrapping round to the last.
     * Returns the new index, or -1 for an empty list.
     */
    public int previous() {
        List<Integer> order = playOrder();
        if (order.isEmpty()) {
            return -1;
        }
        // indexOf gives -1 when currentIndex is -1 or not in the order, and that, like position 0,
        // wraps to the last entry. Example: with order [2, 0, 1], current 2 moves to 1 and current
        // 0 moves to 2.
        int position = order.indexOf(currentIndex);
        currentIndex = order.get(position <= 0 ? order.size() - 1 : position - 1);
        return currentIndex;
    }

    /**
     * Moves to the next track in play order. A finished track repeats under ONE_TRACK, and the
     * end of the list wraps round under ALL_TRACKS or a manual skip; otherwise it returns -1 and
     * the current track stays.
     */
    public int advance(AdvanceReason reason) {
        List<Integer> order = playOrder();
        if (order.isEmpty()) {
            return -1;
        }
        // Only a track that finished under ONE_TRACK stays put; a manual skip moves on even then.
        if (reason == AdvanceReason.COMPLETED && repeatMode == RepeatMode.ONE_TRACK
                && isValidIndex(currentIndex)) {
            return currentIndex;
        }
        // A currentIndex not in the order gives indexOf -1, so play starts at the first entry.
        // Example: with order [2, 0, 1] and current 1, position is 3; a COMPLETED track under OFF
        // returns -1 and leaves current at 1, and anything else wraps to track 2.
        int position = order.indexOf(currentIndex) + 1;
        if (position >= order.size()) {
            if (reason == AdvanceReason.COMPLETED && repeatMode == RepeatMode.OFF) {
                return -1;
            }
            position = 0;
        }
        currentIndex = order.get(position);
        return currentIndex;
    }

    /**
     * Makes a playlist from its ids, modes and the four track arrays of a playlist resource.
     */
    public static class Builder {
        public enum Source { RESOURCE }

        public String playlistId;
        public String name;
        public Source source = Source.RESOURCE;
        public ExpandMode expandMode = ExpandMode.AUTOMATIC;
        public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
        public RepeatMode repeatMode = RepeatMode.OFF;
        public String className;
        public String folder;
        public String defaultFolder = "audio";
        public String fallbackFolder = "";
        private final List<AudioItem> tracks = new ArrayList<>();

        /**
         * Leaves name null; Expander uses this form and sets name itself.
         */
        Builder() {
        }

        public Builder(Context context) {
            name = context.getClass().getSimpleName();
        }

        /**
         * Adds a track for each file; a missing title, description or type is taken as empty,
         * empty and ASSET.
         */
        public Builder setResources(String[] files, String[] titles, String[] descriptions,
                                    String[] types) {
            // files sets the track count, and shorter titles, descriptions or types arrays are
            // padded as above; for example, three files with two titles give the third track an
            // empty title.
            for (int i = 0; i < files.length; i++) {
                addTrack(files, titles, descriptions, types, i);
            }
            return this;
        }

        void addTrack(String[] files, String[] titles, String[] descriptions, String[] types,
                      int i) {
            // An unknown type name makes AudioItem.Source.valueOf throw IllegalArgumentException,
            // which is not caught here.
            tracks.add(new AudioItem(
                    i < titles.length ? titles[i] : "",
                    i < descriptions.length ? descriptions[i] : "",
                    files[i],
                    i < types.length ? AudioItem.Source.valueOf(types[i]) : AudioItem.Source.ASSET));
        }

        public Playlist build() {
            Playlist playlist = new Playlist();
            playlist.id = playlistId;
            playlist.name = name;
            playlist.source = source;
            playlist.defaultFolder = defaultFolder;
            playlist.fallbackFolder = fallbackFolder;
            // A null folder falls back to defaultFolder; secondaryFolder and customFolder are not
            // set here and stay null.
            playlist.folder = folder != null ? folder : defaultFolder;
            playlist.expandMode = expandMode;
            playlist.shuffleMode = shuffleMode;
            playlist.repeatMode = repeatMode;
            playlist.className = className;
            // The playlist gets its own list holding the builder's AudioItem objects, and
            // currentIndex stays -1 until it is set.
            playlist.tracks.addAll(tracks);
            // A shuffled playlist gets its order here, so its trackOrder is never null after
            // build.
            if (shuffleMode == ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
            return playlist;
        }
    }

    /**
     * Builds a playlist from a resource's track arrays, on the playlist manager's worker thread.
     */
    public static class Expander {
        public enum State { PENDING, RUNNING, DONE, CANCELLED }

        /**
         * volatile so that a cancel() from another thread is seen by the expand loop, which checks
         * it before each track.
         */
        public volatile State state = State.PENDING;
        public String defaultFolder;
        public String fallbackFolder;
        public String secondaryFolder;
        public String customFolder;
        private final String id;
        private final String name;

        public Expander(String id, String name) {
            this.id = id;
            this.name = name;
        }

        /**
         * The tracks live in the first folder that is set: the custom, default, secondary, then
         * fallback one. A cancel stops adding tracks.
         */
        public Builder expand(String[] files, String[] titles, String[] descriptions,
                              String[] types) {
            state = State.RUNNING;
            Builder builder = new Builder();
            builder.playlistId = id;
            builder.name = name;
            // These overwrite the Builder's own defaults, so a null defaultFolder here gives the
            // built playlist a null defaultFolder.
            builder.defaultFolder = defaultFolder;
            builder.fallbackFolder = fallbackFolder;
            // Example: custom null, default empty and secondary x picks x; if none is set,
            // builder.folder stays null and build falls back to defaultFolder.
            for (String folder : new String[]{customFolder, defaultFolder, secondaryFolder, fallbackFolder}) {
                if (folder != null && folder.length() > 0) {
                    builder.folder = folder;
                    break;
                }
            }
            // After a cancel, the builder is returned holding the tracks added so far, and state
            // stays CANCELLED rather than DONE.
            for (int i = 0; i < files.length && !isCancelled(); i++) {
                builder.addTrack(files, titles, descriptions, types, i);
            }
            if (!isCancelled()) {
                state = State.DONE;
            }
            return builder;
        }

        public void cancel() {
            state = State.CANCELLED;
        }

        public boolean isCancelled() {
            return state == State.CANCELLED;
        }
    }

    /**
     * A playlist saved as JSON in the app's files, with the time it was written.
     */
    public static class PlaylistFile {
        public enum State { PENDING, RUNNING, DONE, FAILED, CANCELLED }

        /**
         * volatile because load checks it between chunks, so setting it to CANCELLED from another
         * thread stops a read in progress.
         */
        public volatile State state = State.PENDING;
        public long timestamp;
        /**
         * The parsed file, filled by load and read by the Playlist constructor that restores it.
         */
        JSONObject json;
        /**
         * Set only by the one-argument constructor, so write needs a PlaylistFile made that way.
         */
        private Playlist playlist;

        public PlaylistFile() {
        }

        public PlaylistFile(Playlist playlist) {
            this.playlist = playlist;
        }

        public boolean isCancelled() {
            return state == State.CANCELLED;
        }

        /**
         * Reads filename from the app's files. A missing file throws FileNotFoundException; a file
         * that is not a playlist leaves the state FAILED.
         */
        public void load(Context context, String filename) throws IOException {
            state = State.RUNNING;
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            try (InputStream in = context.openFileInput(filename)) {
                byte[] buffer = new byte[8192];
                for (int n; (n = in.read(buffer)) > 0 && !isCancelled(); ) {
                    bytes.write(buffer, 0, n);
                }
            } catch (IOException e) {
                state = State.FAILED;
                throw e;
            }
            // A cancelled load returns with the bytes read so far discarded and timestamp
            // unchanged.
            if (isCancelled()) {
                return;
            }
            try {
                json = new JSONObject(new String(bytes.toByteArray(), StandardCharsets.UTF_8));
                // A file whose text is not a JSON object, or has no numeric timestamp, ends FAILED
                // without throwing.
                timestamp = json.getLong("timestamp");
                state = State.DONE;
            } catch (JSONException e) {
                state = State.FAILED;
            }
        }

        /**
         * Writes the playlist, stamped with the current time.
         */
        public void write(DataOutputStream out) throws IOException {
            try {
                JSONObject json = new JSONObject();
                // Keys match those the Playlist constructor reads; timestamp is the time of
                // writing, which load reads back.
                json.put("timestamp", System.currentTimeMillis());
                json.put("name", playlist.name);
                json.put("id", playlist.id);
                json.put("source", playlist.source.name());
                json.put("folder", playlist.folder);
                json.put("defaultFolder", playlist.defaultFolder);
                json.put("fallbackFolder", playlist.fallbackFolder);
                json.put("secondaryFolder", playlist.secondaryFolder);
                json.put("customFolder", playlist.customFolder);
                json.put("shuffleMode", playlist.shuffleMode.name());
                json.put("expandMode", playlist.expandMode.name());
                json.put("repeatMode", playlist.repeatMode.name());
                json.put("className", playlist.className);
                // The raw field is written, -1 included; PlaylistFile can read it directly because
                // it is nested in Playlist.
                json.put("currentIndex", playlist.currentIndex);
                JSONArray tracks = new JSONArray();
                for (AudioItem item : playlist.tracks) {
                    tracks.put(new JSONObject()
                            .put("title", item.title)
                            .put("description", item.description)
                            .put("url", item.url)
                            .put("source", item.source.name()));
                }
                json.put("tracks", tracks);
                // Left out when null, so a playlist that was never shuffled reads back with a null
                // trackOrder.
                if (playlist.trackOrder != null) {
                    json.put("trackOrder", new JSONArray(playlist.trackOrder));
                }
                // Only the JSON bytes are written, with no length prefix; load reads the whole
                // file back as one JSON text.
                out.write(json.toString().getBytes(StandardCharsets.UTF_8));
            } catch (JSONException e) {
                throw new IOException(e);
            }
        }
    }
}
