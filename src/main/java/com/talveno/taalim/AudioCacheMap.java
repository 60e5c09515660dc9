/*
 * Keeps per-url cache items in a concurrent map so that services and screens on different threads
 * can read and update them. Reads never return null: an unknown url yields CacheItem.empty(),
 * while setters create the item on first use through edit. statusListener hears every setStatus.
 * save and load share one binary layout: a count, then for each item the url, file name, status
 * name, cached flag and progress. Both sides must keep that same order.
 */
package com.talveno.taalim;

import android.content.Context;
import android.os.Environment;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The audio cache's items by track url, with the files downloaded for them in one cache folder.
 * It is read and written whole by AudioCacheLoader and AudioCacheSaver.
 */
public class AudioCacheMap {
    public interface DeleteListener {
        void onDeleteResult(String fromUri, String toPath, boolean deleted);
    }

    /**
     * A placeholder for no map, never changed.
     */
    public static final AudioCacheMap EMPTY = new AudioCacheMap(null);

    DeleteListener deleteListener;
    CacheListener.StatusCallback statusListener;
    /**
     * ConcurrentHashMap rejects null keys, so the getters test fromUri for null first; the setters
     * do not, and a null url there throws NullPointerException.
     */
    private final Map<String, CacheItem> items = new ConcurrentHashMap<>();

    public AudioCacheMap(DeleteListener deleteListener) {
        this.deleteListener = deleteListener;
    }

    public boolean hasItem(String fromUri) {
        return fromUri != null && items.containsKey(fromUri);
    }

    /**
     * The item for fromUri, or CacheItem.empty() when there is none.
     */
    public CacheItem getItem(String fromUri) {
        CacheItem item = fromUri != null ? items.get(fromUri) : null;
        return item != null ? item : CacheItem.empty();
    }

    public CacheItem.Status getState(String fromUri) {
        return getItem(fromUri).state;
    }

    public boolean isCached(String fromUri) {
        return getItem(fromUri).flagged;
    }

    /**
     * The downloaded file's path, or "" when the item has no file.
     */
    public String getPath(String fromUri) {
        String fileName = getItem(fromUri).fileName;
        // The stored file name is joined to the folder at read time, for example name
        // "1a2b_talk.mp3" gives getFolder() + "/1a2b_talk.mp3"; an empty name gives "" rather than
        // the folder itself.
        return fileName.length() > 0 ? new File(getFolder(), fileName).getPath() : "";
    }

    public void setPath(String fromUri, String path) {
        // Only the last name segment of path is kept, so getPath always resolves it inside
        // getFolder(), whatever directory path named.
        edit(fromUri).fileName = new File(path).getName();
    }

    public void setCached(String fromUri, boolean cached) {
        edit(fromUri).flagged = cached;
    }

    public void setProgress(String fromUri, int progress) {
        edit(fromUri).progress = progress;
    }

    public void setStatus(String fromUri, CacheItem.Status status) {
        // The listener is called after the item changes, so it can read the new status back
        // through getState.
        edit(fromUri).state = status;
        if (statusListener != null) {
            statusListener.onStatusChanged(fromUri, status);
        }
    }

    /**
     * Creates and stores an item on first use, so every setter can assume one exists for its url.
     */
    private CacheItem edit(String fromUri) {
        CacheItem item = items.get(fromUri);
        if (item == null) {
            item = new CacheItem();
            items.put(fromUri, item);
        }
        return item;
    }

    /**
     * The app's cache folder on external storage.
     */
    public String getFolder() {
        return new File(Environment.getExternalStorageDirectory(),
                "Android/data/com.talveno.taalim/files/audio_cache").getPath();
    }

    /**
     * A path in the cache folder for fromUri: its url's hash, then the last part of its path.
     */
    public String createPath(String fromUri) {
        // Example: a url ending in /audio/My Talk.mp3?x=1 loses its query to give My Talk.mp3,
        // then the space becomes an underscore, giving My_Talk.mp3; the hex hash of the full url
        // is put in front so two urls with the same file name get different paths.
        String name = fromUri.replaceAll("[?#].*$", "");
        name = name.substring(name.lastIndexOf('/') + 1).replaceAll("[^A-Za-z0-9._-]", "_");
        return new File(getFolder(), Integer.toHexString(fromUri.hashCode()) + "_" + name).getPath();
    }

    /**
     * Takes every item of other, replacing this map's item for the same url.
     */
    public void mergeFrom(AudioCacheMap other) {
        // The same CacheItem objects end up in both maps rather than copies, so later edits
        // through either map show in the other.
        items.putAll(other.items);
    }

    /**
     * Writes the map to fileName in the app's files, through a temporary file so that a failed
     * write leaves the old one whole.
     */
    void save(Context context, String fileName) throws IOException {
        // The copy fixes the set of entries to write, since the concurrent map may change
        // meanwhile and the count written first must match the entries that follow it.
        Map<String, CacheItem> snapshot = new HashMap<>(items);
        try (DataOutputStream out = new DataOutputStream(new BufferedOutputStream(
                context.openFileOutput(fileName + ".tmp", Context.MODE_PRIVATE)))) {
            out.writeInt(snapshot.size());
            for (Map.Entry<String, CacheItem> entry : snapshot.entrySet()) {
                CacheItem item = entry.getValue();
                out.writeUTF(entry.getKey());
                out.writeUTF(item.fileName);
                out.writeUTF(item.state.name());
                out.writeBoolean(item.flagged);
                out.writeInt(item.progress);
            }
        }
        // The rename runs only after try-with-resources has closed the stream, so the temporary
        // file is fully written before it replaces the old one.
        if (!context.getFileStreamPath(fileName + ".tmp").renameTo(context.getFileStreamPath(fileName))) {
            throw new IOException("Unable to replace " + fileName);
        }
    }

    /**
     * Reads the map saved as fileName in the app's files; a missing file throws
     * FileNotFoundException.
     */
    static AudioCacheMap load(Context context, String fileName) throws IOException {
        AudioCacheMap map = new AudioCacheMap(null);
        try (DataInputStream in = new DataInputStream(new BufferedInputStream(
                context.openFileInput(fileName)))) {
            // A count of zero or less reads as an empty map; a file cut short throws EOFException,
            // an IOException, from the next read.
            for (int count = in.readInt(); count > 0; count--) {
                CacheItem item = map.edit(in.readUTF());
                item.fileName = in.readUTF();
                // An unknown status name makes valueOf throw IllegalArgumentException, which is
                // rewrapped below so callers only ever see IOException.
                item.state = CacheItem.Status.valueOf(in.readUTF());
                item.flagged = in.readBoolean();
                item.progress = in.readInt();
            }
        } catch (IllegalArgumentException e) {
            throw new IOException("Bad cache file " + fileName, e);
        }
        return map;
    }
}
