/*
 * Keeps the table of cached audio items for one current cache file, starts downloads through
 * FileDownloader, and hands loading and saving of that table to AudioCacheLoader and
 * AudioCacheSaver, which report back by local broadcast. Its receivers turn those reports into
 * item status changes and the service's own AudioCache broadcasts. A static registry maps cache
 * file names to tables, and startSave registers a table under a name before passing only that name
 * to the saver. The service goes foreground when a download starts, counts started downloads in
 * activeDownloads, and tracks their URIs in pendingDownloads. When the last one ends, it saves the
 * table if it changed since the last save and leaves the foreground.
 */
package com.talveno.taalim;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Acts both as a started service, driven by the actions in onStartCommand, and as a bound one,
 * whose public methods let clients queue downloads and read or change items of the current table.
 */
public class AudioCacheService extends Service implements CacheListener {
    /**
     * Built once by getNotificationBuilder and reused, so the start notification and later
     * progress updates share one builder and its channel and flags.
     */
    private NotificationCompat.Builder notificationBuilder;
    private NotificationManager notificationManager;
    /**
     * Number of downloads that put the service in the foreground. download adds one, and the
     * receivers take one off when a pending download ends. It is clamped at zero, and reaching
     * zero triggers saveIfChanged and stopForeground.
     */
    private int activeDownloads;
    /**
     * Static and shared by every instance and by the static getCacheMap, keyed by cache file name;
     * created on first registration as a ConcurrentHashMap.
     */
    private static Map<String,AudioCacheMap> cacheMaps;
    private FileDownloaderReceiver downloaderReceiver;
    /**
     * URIs with a download in flight. It is null whenever it would be empty, which is why every
     * user checks for null first.
     */
    private Set<String> pendingDownloads;
    private AudioCacheSaverReceiver saverReceiver;
    private AudioCacheLoaderReceiver loaderReceiver;
    /**
     * Name of the load in progress, or "" when idle. loadFile drops a second request for the same
     * name, and the loader receiver ignores CANCELLED and ERROR reports for other names.
     */
    private String loadingFileName;
    /**
     * Name of the save in progress, or "" when idle. startSave drops a second save of the same
     * name, and the saver receiver acts only on reports carrying this name.
     */
    private String savingFileName;
    /**
     * Name of the file whose table is cacheMap. Broadcasts from the loader and downloader are
     * compared against it to decide whether they belong to the current table.
     */
    String currentFileName = "";
    /**
     * A load deferred until the running save ends; each saver outcome starts it and clears it.
     */
    private String pendingFileName = "";
    private AudioCacheUpdaterReceiver updaterReceiver;
    LocalBroadcastManager broadcaster;


    /**
     * Millisecond clock time of the last SAVED report for savingFileName, compared with
     * lastChangeTime by hasUnsavedChanges.
     */
    private long lastSaveTime;
    /**
     * Set on every status change of the current table and after a load or merge, so the next
     * saveIfChanged writes the table.
     */
    private long lastChangeTime;

    public AudioCacheService() {
    }

    /**
     * A null or empty name is ignored, a null table removes the entry, and any other table
     * replaces whatever was registered under that name. For example, registerCacheMap("a", null)
     * unregisters "a".
     */
    public static void registerCacheMap(String fileName, AudioCacheMap audioCacheMap) {
        if (fileName != null && fileName.length() > 0) {
            if (AudioCacheService.cacheMaps == null) {
                AudioCacheService.cacheMaps = new ConcurrentHashMap<>();
            }
            if (AudioCacheService.cacheMaps != null) {
                if (audioCacheMap != null) {
                    AudioCacheService.cacheMaps.put(fileName, audioCacheMap);
                } else {
                    AudioCacheService.cacheMaps.remove(fileName);
                }
            }
        }
    }
    /**
     * Reads the "notfound_" + fileName flag from the service's private preferences and returns
     * false for an empty name or a missing key. fileName must not be null, since its length is
     * read before any check.
     */
    static boolean isMarkedNotFound(Context context, String fileName) {
        boolean ret = false;
        if (fileName.length() > 0) {
            SharedPreferences prefs =
                    context.getSharedPreferences("AudioCacheService",
                            Context.MODE_PRIVATE);
            if (prefs != null) {
                ret = prefs.getBoolean("notfound_" + fileName, false);
            }
        }
        return ret;

    }
    /**
     * Sets the same "notfound_" + fileName flag to true; apply writes it asynchronously. Null or
     * empty names are ignored.
     */
    private static void markNotFound(Context context, String fileName) {
        if (fileName != null && fileName.length() > 0) {
            SharedPreferences prefs =
                    context.getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor =
                        prefs.edit();
                if (editor != null) {
                    editor.putBoolean("notfound_" + fileName, true);
                    editor.apply();
                }
            }
        }
    }

    /**
     * Writes the current table under currentFileName only when it changed since the last
     * successful save. startSave still skips an empty name, a null table and a save of that name
     * already running.
     */
    private void saveIfChanged() {
        if (hasUnsavedChanges()) {
            startSave(currentFileName, cacheMap);
        }
    }

    /**
     * Strictly greater, so a change stamped in the same millisecond as the save counts as saved.
     */
    private boolean hasUnsavedChanges() {
        return (lastChangeTime > lastSaveTime);
    }
    /**
     * Channel id "audio_cache" matches the channel onCreate creates on Android O and later.
     * Ongoing and alert-once, so repeated progress updates replace the notification silently.
     */
    private NotificationCompat.Builder getNotificationBuilder() {
        if (notificationBuilder == null) {
            notificationBuilder = new NotificationCompat.Builder(getApplicationContext(), "audio_cache")
                    .setContentTitle(getString(R.string.status_downloading))
                    .setCategory(NotificationCompat.CATEGORY_SERVICE)
                    .setSmallIcon(android.R.drawable.stat_sys_download)
                    .setTicker("")
                    .setOnlyAlertOnce(true)
                    .setOngoing(true)
                    .setShowWhen(false);

        }
        return notificationBuilder;
    }

    /**
     * Creates the set on first use; adding a URI that is already present leaves the set unchanged.
     */
    private void addPendingDownload(String fromUri) {
        if (pendingDownloads == null) {
            pendingDownloads = new ArraySet<String>();
        }
        pendingDownloads.add(fromUri);
    }

    /**
     * Error broadcast with an empty FILE extra and no message, sent when a load, save or download
     * fails without saying why.
     */
    final void broadcastError() {
        Intent intent = new Intent();
        intent.setAction("com.talveno.taalim.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.talveno.taalim.extra.FILE", "");
        broadcaster.sendBroadcast(intent);
    }

    /**
     * Saves the current table under the given name whether or not it changed; callers wanting the
     * changed-only rule check hasUnsavedChanges first.
     */
    final void saveFile(String fileName) {
        startSave(fileName, cacheMap);
    }

    /**
     * With no table registered for fileName, a new empty table becomes current, is registered, and
     * a load is started. When the loader's LOADED report for the current file arrives, this method
     * runs again with transfer set and takes whatever table is then registered under the name.
     */
    final void setCurrentFile(String fileName, boolean transfer) {
        AudioCacheMap replacement = getCacheMap(fileName);
        if (replacement == null) {
            cacheMap = new AudioCacheMap(mapListener);
            cacheMap.statusListener = statusListener;
            registerCacheMap(fileName, cacheMap);
            loadFile(fileName);


        } else {
            // The registered table gets this service's listeners, so its deletions and status
            // changes turn into broadcasts and mark the table as changed.
            replacement.deleteListener = mapListener;
            replacement.statusListener = statusListener;

            // With transfer, the outgoing table is passed to the replacement's mergeFrom, so
            // entries added while the load ran are not simply dropped; merging a table into itself
            // is skipped.
            if (transfer) {
                if (cacheMap != null) {
                    if (replacement != cacheMap) {
                        replacement.mergeFrom(cacheMap);
                    }
                }
            }
            cacheMap = replacement;
        }
        // Set last, after the table swap, so receivers comparing names against it already see the
        // matching table.
        currentFileName = fileName;
    }


    /**
     * Detaches the map registered under fileName from this service. It stays registered, so a
     * save already started can still reach it.
     */
    final void closeCache(String fileName) {
        AudioCacheMap map = getCacheMap(fileName);
        if (map != null) {
            // With both listeners cleared, later changes to that table no longer send broadcasts
            // or move lastChangeTime.
            map.statusListener = null;
            map.deleteListener = null;
        }
    }

    final void loadFile(String fileName) {
        // Null, empty, or the name already loading are ignored. loadingFileName is recorded before
        // the loader starts, so a repeat request is dropped until a report clears it.
        if (fileName != null && fileName.length() > 0 && (!fileName.equals(loadingFileName))) {
            Intent intent = new Intent(this, AudioCacheLoader.class);
            intent.putExtra("com.talveno.taalim.extra.FILENAME", fileName);
            loadingFileName = fileName;
            startService(intent);
            // Starting this load satisfies a deferred request for the same name, so it is not
            // started a second time after the next save.
            if (fileName.equals(pendingFileName)) {
                pendingFileName = "";
            }
        }
    }

    /**
     * Tells clients that fileName's table is now in place, whether it was loaded as the current
     * file or merged into it.
     */
    final void broadcastLoaded(String fileName) {
        Intent intent = new Intent();
        intent.setAction("com.talveno.taalim.AudioCache.broadcast.LOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.talveno.taalim.extra.FILENAME", fileName);
        broadcaster.sendBroadcast(intent);
    }

    final void broadcastCancelled(String fileName) {
        Intent intent = new Intent();
        intent.setAction("com.talveno.taalim.AudioCache.broadcast.CANCELLED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.talveno.taalim.extra.FILENAME", fileName);
        broadcaster.sendBroadcast(intent);
    }

    /**
     * The table is registered under fileName before the saver starts, because the intent carries
     * only the name. ContextCompat.startForegroundService uses startForegroundService on O and
     * later. A save of a different name can start while another runs, and it then replaces
     * savingFileName, so only the newest save's report is acted on.
     */
    private void startSave(String fileName, AudioCacheMap fromMap) {
        if (fileName != null && fileName.length() > 0 && fromMap != null && (!fileName.equals(savingFileName))) {
            Intent saveIntent = new Intent(this, AudioCacheSaver.class);
            registerCacheMap(fileName, fromMap);
            saveIntent.putExtra("com.talveno.taalim.extra.FILENAME", fileName);
            savingFileName = fileName;
            ContextCompat.startForegroundService(this, saveIntent);
        }
    }
    /**
     * Turns a table's delete result into a DELETED broadcast, or into an ERROR broadcast with a
     * formatted message naming the path.
     */
    final private AudioCacheMap.DeleteListener mapListener = new AudioCacheMap.DeleteListener() {
        @Override
        public void onDeleteResult(String fromUri, String toPath, boolean deleted) {
            if (deleted) {
                broadcastDeleted(fromUri, toPath);
            } else {
                broadcastErrorMessage(fromUri, getString(R.string.unable_to_delete_file, toPath));
            }

        }
    };

    /**
     * Must stay declared after mapListener: field initializers run in textual order, and declaring
     * it earlier would build the table with a null listener.
     */
    AudioCacheMap cacheMap = new AudioCacheMap(mapListener);

    final void broadcastDeleted(String fromUri, String toPath) {
        Intent intent = new Intent();
        intent.setAction("com.talveno.taalim.AudioCache.broadcast.DELETED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.talveno.taalim.extra.FROM_URI", fromUri);
        intent.putExtra("com.talveno.taalim.extra.TO_PATH", toPath);
        broadcaster.sendBroadcast(intent);
    }

    /**
     * Same ERROR action as broadcastError, but with the URI in FILE and a readable message.
     */
    final void broadcastErrorMessage(String fromUri, String message) {
        Intent intent = new Intent();
        intent.setAction("com.talveno.taalim.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.talveno.taalim.extra.ERROR_MESSAGE", message);
        intent.putExtra("com.talveno.taalim.extra.FILE", fromUri);
        broadcaster.sendBroadcast(intent);
    }

    /**
     * Sent for every finished download the service accepts, including ones recorded through the
     * updater.
     */
    final void broadcastDownloaded(String fromUri, String toPath) {
        Intent intent = new Intent();
        intent.setAction("com.talveno.taalim.AudioCache.broadcast.DOWNLOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.talveno.taalim.extra.FROM_URI", fromUri);
        intent.putExtra("com.talveno.taalim.extra.TO_PATH", toPath);
        broadcaster.sendBroadcast(intent);
    }

    /**
     * False for a null URI or while no download is pending.
     */
    final boolean isPending(String fromUri) {
        return ((pendingDownloads!=null) && fromUri != null && pendingDownloads.contains(fromUri));
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Each bind gets a new ServiceBinder wrapping this instance, through which clients reach
        // the public methods.
        return new ServiceBinder<>(this);
    }


    @Override
    public void onCreate() {
        super.onCreate();
        // Set first, since every broadcast and receiver registration below uses it; all traffic
        // stays local to the app.
        broadcaster = LocalBroadcastManager.getInstance(this);
        ConnectivityUtil.init(this);
        notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

        // Notifications on O and later need a channel. This one is low importance, hidden on the
        // lock screen, and has no badge, lights or vibration.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel = new NotificationChannel("audio_cache", getString(R.string.audio_manager_notification_channel), NotificationManager.IMPORTANCE_LOW);
            channel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            channel.setShowBadge(false);
            channel.enableLights(false);
            channel.enableVibration(false);
            notificationManager.createNotificationChannel(channel);
        }
        // The shared AudioCacheMap.EMPTY is swapped for a table of its own before the status
        // listener is attached to it.
        if (cacheMap == null || cacheMap == AudioCacheMap.EMPTY) {
            cacheMap = new AudioCacheMap(mapListener);
        }
        cacheMap.statusListener = statusListener;

        // Each receiver is created and registered once per instance, and onDestroy unregisters and
        // nulls it.
        if (downloaderReceiver == null) {
            final IntentFilter downloaderFilter = new IntentFilter("com.talveno.taalim.FileDownloader.broadcast.DOWNLOADED");
            downloaderFilter.addAction("com.talveno.taalim.FileDownloader.broadcast.DOWNLOADING");
            downloaderFilter.addAction("com.talveno.taalim.FileDownloader.broadcast.PROGRESS");
            downloaderFilter.addAction("com.talveno.taalim.FileDownloader.broadcast.CANCELLED");
            downloaderFilter.addAction("com.talveno.taalim.FileDownloader.broadcast.ERROR");
            downloaderFilter.addCategory(Intent.CATEGORY_DEFAULT);

            downloaderReceiver = new FileDownloaderReceiver();
            if (downloaderReceiver != null) {
                broadcaster.registerReceiver(downloaderReceiver, downloaderFilter);
            }
        }
        if (saverReceiver == null) {
            final IntentFilter saverFilter = new IntentFilter("com.talveno.taalim.AudioCacheSaver.broadcast.SAVED");
            saverFilter.addAction("com.talveno.taalim.AudioCacheSaver.broadcast.CANCELLED");
            saverFilter.addAction("com.talveno.taalim.AudioCacheSaver.broadcast.ERROR");
            saverFilter.addCategory(Intent.CATEGORY_DEFAULT);
            saverReceiver = new AudioCacheSaverReceiver();
            if (saverReceiver != null) {
                broadcaster.registerReceiver(saverReceiver, saverFilter);
                // A fresh registration starts with no save in progress, so no stale name can block
                // the first save.
                savingFileName = "";

            }

        }
        if (loaderReceiver == null) {
            final IntentFilter loaderFilter = new IntentFilter("com.talveno.taalim.AudioCacheLoader.broadcast.LOADED");
            loaderFilter.addAction("com.talveno.taalim.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
            loaderFilter.addAction("com.talveno.taalim.AudioCacheLoader.broadcast.CANCELLED");
            loaderFilter.addAction("com.talveno.taalim.AudioCacheLoader.broadcast.ERROR");
            loaderFilter.addCategory(Intent.CATEGORY_DEFAULT);
            loaderReceiver = new AudioCacheLoaderReceiver();
            if (loaderReceiver != null) {
                broadcaster.registerReceiver(loaderReceiver, loaderFilter);
                // Likewise, no stale loading name can block the first load.
                loadingFileName = "";
            }
        }
        // Hears AudioCacheUpdater, which records finished downloads in cache files other than the
        // current one.
        if (updaterReceiver == null) {
            final IntentFilter updaterFilter = new IntentFilter("com.talveno.taalim.AudioCacheUpdater.broadcast.SAVED");
            updaterFilter.addAction("com.talveno.taalim.AudioCacheUpdater.broadcast.CANCELLED");
            updaterFilter.addAction("com.talveno.taalim.AudioCacheUpdater.broadcast.ERROR");
            updaterFilter.addCategory(Intent.CATEGORY_DEFAULT);
            updaterReceiver = new AudioCacheUpdaterReceiver();
            if (updaterReceiver != null) {
                broadcaster.registerReceiver(updaterReceiver, updaterFilter);
            }
        }

    }

    @Override
    public void onDestroy() {
        // Receivers are unregistered before the final save, so the SAVED report of that save is
        // not seen by this instance and lastSaveTime stays as it was.
        if (downloaderReceiver != null) {
            broadcaster.unregisterReceiver(downloaderReceiver);
            downloaderReceiver = null;
        }

        if (saverReceiver != null) {
            broadcaster.unregisterReceiver(saverReceiver);
            saverReceiver = null;
            savingFileName = "";

        }
        if (loaderReceiver != null) {
            broadcaster.unregisterReceiver(loaderReceiver);
            loaderReceiver = null;
            loadingFileName = "";

        }
        if (updaterReceiver != null) {
            broadcaster.unregisterReceiver(updaterReceiver);
            updaterReceiver = null;
        }
        // Must run before cacheMap is nulled, because startSave skips a null table.
        saveIfChanged();
        // Detaching the listeners keeps a still-registered table from reporting into a destroyed
        // service; later calls see a null cacheMap and use their fallbacks.
        if (cacheMap != null) {
            cacheMap.statusListener = null;
            cacheMap.deleteListener = null;
        }
        cacheMap = null;
        super.onDestroy();
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // The intent and its action are dereferenced directly, so each start must carry an action.
        // START and SET_ITEM need no work, and unknown actions are ignored.
        final String action = intent.getAction();
        if (action.equals("com.talveno.taalim.AudioCache.action.START")) {

        } else if (action.equals("com.talveno.taalim.AudioCache.action.SAVE_CACHE")) {
            String filename = intent.getStringExtra("com.talveno.taalim.extra.FILENAME");
            // An empty FILENAME falls back to currentFileName. When both are empty, startSave
            // ignores the request.
            if ((filename == null || filename.length() == 0) && (currentFileName != null && currentFileName.length() > 0)) {
                filename = currentFileName;
            }
            // With ONLY_IF_CHANGED, the save is skipped unless something changed since the last
            // save. For example, a change at 1000 ms and a save at 1200 ms give false, so nothing
            // is written.
            boolean onlyIfChanged = intent.getBooleanExtra("com.talveno.taalim.extra.ONLY_IF_CHANGED", false);
            if (!onlyIfChanged || hasUnsavedChanges()) {
                saveFile(filename);
            }

        } else if (action.equals("com.talveno.taalim.AudioCache.action.LOAD_CACHE")) {
            String filename = intent.getStringExtra("com.talveno.taalim.extra.FILENAME");
            if ((filename == null || filename.length() == 0) && (currentFileName != null && currentFileName.length() > 0)) {
                filename = currentFileName;
            }
            loadFile(filename);
        } else if (action.equals("com.talveno.taalim.AudioCache.action.SET_ITEM")) {

        } else if (action.equals("com.talveno.taalim.AudioCache.action.DOWNLOAD")) {

            // The boolean result of download is dropped here; success shows up only through the
            // later broadcasts.
            download(intent.getStringExtra("com.talveno.taalim.extra.FROM_URI"),
                    intent.getBooleanExtra("com.talveno.taalim.extra.OVERWRITE", false),
                    intent.getBooleanExtra("com.talveno.taalim.extra.AUTOPLAY", false),
                    intent.getParcelableExtra("com.talveno.taalim.extra.AUTOPLAY_INTENT"));

        } else if (action.equals("com.talveno.taalim.AudioCache.action.DELETE")) {
            deleteItem(intent.getStringExtra("com.talveno.taalim.extra.FROM_URI"));
        }

        // Not sticky, so the system does not restart the service after killing it just to
        // redeliver nothing.
        return START_NOT_STICKY;
    }

    /**
     * Queues with no overwrite and no autoplay. It returns true when the URI is already pending,
     * already cached, or started.
     */
    public boolean enqueueDownload(String fromUri) {
        return download(fromUri, false, false, null);
    }

    /**
     * Acts only on reports for savingFileName. Each outcome clears it and then starts the load
     * deferred in pendingFileName, so a load never overlaps the save that preceded it.
     */
    public class AudioCacheSaverReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.talveno.taalim.AudioCacheSaver.broadcast.SAVED".equals(action)) {
                String filename = intent.getStringExtra("com.talveno.taalim.extra.FILENAME");
                if (filename != null && filename.equals(savingFileName)) {
                    // Only success moves lastSaveTime, so after a cancelled or failed save
                    // hasUnsavedChanges stays true and the next saveIfChanged tries again.
                    lastSaveTime = System.currentTimeMillis();
                    Intent savedIntent = new Intent();
                    savedIntent.setAction("com.talveno.taalim.AudioCache.broadcast.SAVED");
                    savedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    savedIntent.putExtra("com.talveno.taalim.extra.FILENAME", filename);
                    broadcaster.sendBroadcast(savedIntent);
                    savingFileName = "";
                    if (pendingFileName != null && pendingFileName.length() > 0) {
                        loadFile(pendingFileName);
                        pendingFileName = "";
                    }
                }
            } else if ("com.talveno.taalim.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
                String filename = intent.getStringExtra("com.talveno.taalim.extra.FILENAME");
                if (filename != null && filename.equals(savingFileName)) {
                    broadcastCancelled(filename);
                    savingFileName = "";
                    if (pendingFileName != null && pendingFileName.length() > 0) {
                        loadFile(pendingFileName);
                        pendingFileName = "";
                    }
                }
            } else if ("com.talveno.taalim.AudioCacheSaver.broadcast.ERROR".equals(action)) {
                String filename = intent.getStringExtra("com.talveno.taalim.extra.FILENAME");
                if (filename != null && filename.equals(savingFileName)) {
                    broadcastError();
                    savingFileName = "";
                    if (pendingFileName != null && pendingFileName.length() > 0) {
                        loadFile(pendingFileName);
                        pendingFileName = "";
                    }
                }
            }
        }
    }

    /**
     * Reports from AudioCacheUpdater carry the URI under KEY and the file under PATH. Pending URIs
     * are removed and uncounted on every outcome. A successful one is broadcast as downloaded even
     * when it was not pending.
     */
    public class AudioCacheUpdaterReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.talveno.taalim.AudioCacheUpdater.broadcast.SAVED".equals(action)) {
                String fromUri = intent.getStringExtra("com.talveno.taalim.extra.KEY");
                if (fromUri != null && fromUri.length() > 0) {
                    String toPath = intent.getStringExtra("com.talveno.taalim.extra.PATH");
                    boolean autoplay = intent.getBooleanExtra("com.talveno.taalim.extra.AUTOPLAY", false);

                    // The caller's autoplay intent is fired before the bookkeeping; one that was
                    // already cancelled is skipped.
                    if (autoplay) {
                        PendingIntent autoplayIntent = intent.getParcelableExtra("com.talveno.taalim.extra.AUTOPLAY_INTENT");
                        if (autoplayIntent != null) {
                            try {
                                autoplayIntent.send();
                            } catch (PendingIntent.CanceledException e) {
                            }
                        }
                    }

                    // Only pending URIs touch the counter, so a report for a download this service
                    // did not start cannot end the foreground state early.
                    if (isPending(fromUri)) {
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(fromUri);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }
                        broadcastDownloaded(fromUri, toPath);
                        // For example, two downloads running and one ending leaves 1 and the
                        // notification stays. The second brings it to 0, saves any changes, and
                        // stopForeground(true) also removes the notification.
                        activeDownloads -= 1;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    } else {
                        broadcastDownloaded(fromUri, toPath);
                    }
                }

            } else if ("com.talveno.taalim.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {
                String fromUri = intent.getStringExtra("com.talveno.taalim.extra.KEY");
                if (fromUri != null && fromUri.length() > 0) {
                    if (isPending(fromUri)) {
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(fromUri);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }
                        activeDownloads -= 1;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                }

            } else if ("com.talveno.taalim.AudioCacheUpdater.broadcast.ERROR".equals(action)) {
                String fromUri = intent.getStringExtra("com.talveno.taalim.extra.KEY");
                if (fromUri != null && fromUri.length() > 0) {
                    if (isPending(fromUri)) {
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(fromUri);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }
                        activeDownloads -= 1;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                }
            }
        }
    }

    /**
     * LOADED, FILE_NOT_FOUND and ERROR reports come in two modes, chosen by MERGE_AND_DELETE: a
     * merge of another file into the current table, or a load of the current file.
     */
    public class AudioCacheLoaderReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.talveno.taalim.AudioCacheLoader.broadcast.LOADED".equals(action)) {
                String filename = intent.getStringExtra("com.talveno.taalim.extra.FILENAME");
                if (filename != null && filename.length() > 0) {
                    boolean forMerge = intent.getBooleanExtra("com.talveno.taalim.extra.MERGE_AND_DELETE", false);
                    if (forMerge) {
                        // Merge the loaded map into the current one, then drop its file
                        boolean merged = false;
                        // Merging needs a name different from the current file and a table
                        // registered under it. Otherwise nothing happens and no LOADED broadcast
                        // is sent.
                        if (filename != null && filename.length() > 0 && !filename.equals(currentFileName)) {
                            AudioCacheMap newCache = getCacheMap(filename);
                            if (newCache != null) {
                                newCache.deleteListener = mapListener;
                                newCache.statusListener = statusListener;
                                // The current table's entries go into the loaded table, which then
                                // becomes current, so both files' items end up in one table.
                                if (newCache != cacheMap && cacheMap != null) {
                                    newCache.mergeFrom(cacheMap);
                                }
                                cacheMap = newCache;
                                // Re-registered under the current name so
                                // getCacheMap(currentFileName) and later saves see the merged
                                // table.
                                registerCacheMap(currentFileName, cacheMap);
                                // getFileStreamPath resolves the name inside the app's private
                                // files directory; the delete runs in a FileDeleteTask and its
                                // result is ignored.
                                File cacheFile = getFileStreamPath(filename);
                                String path = cacheFile.getAbsolutePath();

                                if (cacheFile.exists()) {
                                    FileDeleteTask deleteTask = new FileDeleteTask(new FileDeleteTask.ResultCallback() {
                                        @Override
                                        public void onResult(boolean success) {

                                        }
                                    });

                                    deleteTask.execute(path);
                                }
                                // After the merge, the source name is flagged so isMarkedNotFound
                                // reports true for it, and it is dropped from the registry.
                                markNotFound(AudioCacheService.this, filename);
                                if (filename != null && filename.length() > 0 && cacheMaps != null) {
                                    cacheMaps.remove(filename);

                                }
                                merged = true;
                            }
                        }
                        if (merged) {
                            // Marks the merged table as unsaved, so it is written under the
                            // current file at the next saveIfChanged.
                            lastChangeTime = System.currentTimeMillis();
                            broadcastLoaded(filename);
                        }
                    } else {
                        // A normal load is applied only if its file is still current; a load for a
                        // file replaced in the meantime is ignored.
                        if (filename.equals(currentFileName)) {

                            // With transfer, entries added to the placeholder table before the
                            // load finished are handed to the loaded table.
                            setCurrentFile(filename, true);

                            if (filename.equals(pendingFileName)) {
                                pendingFileName = "";
                            }
                            // Counts as a change, so the merged result is written back at the next
                            // saveIfChanged.
                            lastChangeTime = System.currentTimeMillis();

                            broadcastLoaded(filename);
                            loadingFileName = "";
                        }
                    }
                }
            } else if ("com.talveno.taalim.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
                String filename = intent.getStringExtra("com.talveno.taalim.extra.FILENAME");
                // Only the running load's cancellation is reported, and it frees loadingFileName.
                if (filename != null && filename.equals(loadingFileName)) {
                    broadcastCancelled(filename);
                    loadingFileName = "";
                }
            } else if ("com.talveno.taalim.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {
                String filename = intent.getStringExtra("com.talveno.taalim.extra.FILENAME");
                 boolean forMerge = intent.getBooleanExtra("com.talveno.taalim.extra.MERGE_AND_DELETE", false);
                 // A missing merge source is only flagged in preferences, with no error broadcast;
                 // a missing current file is reported as an error.
                 if (forMerge) {
                     markNotFound(AudioCacheService.this, filename);
                 } else if (filename != null && filename.equals(loadingFileName)) {
                    broadcastError();
                    loadingFileName = "";
                }

            } else if ("com.talveno.taalim.AudioCacheLoader.broadcast.ERROR".equals(action)) {
                String filename = intent.getStringExtra("com.talveno.taalim.extra.FILENAME");
                boolean forMerge = intent.getBooleanExtra("com.talveno.taalim.extra.MERGE_AND_DELETE", false);
                 // Errors while loading a merge source are silent; only the running normal load is
                 // reported.
                 if (!forMerge && filename != null && filename.equals(loadingFileName)) {
                    broadcastError();
                    loadingFileName = "";
                }

            }
        }
    }

    @Override
    public boolean onUnbind(Intent intent) {
        // Returning true makes the system call onRebind when clients bind again.
        return true;
    }


    @Override
    public void onTaskRemoved(Intent rootIntent) {
        super.onTaskRemoved(rootIntent);
    }

    /**
     * Returns true if the URI is already pending, already cached with its file present, or a
     * download was started. It returns false when there is no table, the URI is null or empty, or
     * there is no connectivity.
     */
    public boolean download(final String fromUri,
                            boolean overwrite,
                            boolean autoplay,
                            PendingIntent autoplayIntent) {

        if (isPending(fromUri)) {
            return true;
        }
        if (cacheMap != null && fromUri != null && fromUri.length() > 0) {
            boolean alreadyCached = false;
            // Without overwrite, a cached entry counts only if the file still exists at the
            // recorded path; a missing file falls through to a new download.
            if (!overwrite && cacheMap.isCached(fromUri)) {
                String dest = cacheMap.getPath(fromUri);
                File cacheFile = new File(dest);
                alreadyCached = cacheFile.exists();
                if (alreadyCached) {
                    // Marking the item READY and broadcasting ALREADY_IN_CACHE with the path lets
                    // clients play it without a download.
                    cacheMap.setStatus(fromUri, CacheItem.Status.READY);
                    Intent intent = new Intent();
                    intent.setAction("com.talveno.taalim.AudioCache.broadcast.ALREADY_IN_CACHE");
                    intent.addCategory(Intent.CATEGORY_DEFAULT);
                    intent.putExtra("com.talveno.taalim.extra.FROM_URI", fromUri);
                    intent.putExtra("com.talveno.taalim.extra.TO_PATH", dest);
                    broadcaster.sendBroadcast(intent);
                    return true;
                }
            }
            // Starting a download needs connectivity as reported by ConnectivityUtil, initialised
            // in onCreate.
            if (alreadyCached || ConnectivityUtil.isAvailable()) {
                cacheMap.setStatus(fromUri, CacheItem.Status.QUEUED);
                File cacheFolder = new File(cacheMap.getFolder());
                // mkdirs creates the cache folder and any parents; its result is not checked.
                cacheFolder.mkdirs();
                // A new destination is created and stored before the intent is built, because
                // TO_PATH reads it back from the table.
                String dest = cacheMap.createPath(fromUri);
                cacheMap.setPath(fromUri, dest);
                Intent downloaderIntent = new Intent(this, FileDownloader.class);
                downloaderIntent.putExtra("com.talveno.taalim.extra.FROM_URI", fromUri);
                downloaderIntent.putExtra("com.talveno.taalim.extra.TO_PATH", cacheMap.getPath(fromUri));
                downloaderIntent.putExtra("com.talveno.taalim.extra.ACCEPT_HEADER", "audio/*");
                downloaderIntent.putExtra("com.talveno.taalim.extra.AUTOPLAY", autoplay);
                // Tags the download with the requesting cache file, so the downloader receiver can
                // tell downloads for the current table from ones for a table since replaced.
                downloaderIntent.putExtra("com.talveno.taalim.extra.AUDIO_CACHE_FILENAME", currentFileName);
                downloaderIntent.putExtra("com.talveno.taalim.extra.TIMESTAMP", System.currentTimeMillis());

                if (autoplayIntent != null) {
                    downloaderIntent.putExtra("com.talveno.taalim.extra.AUTOPLAY_INTENT", autoplayIntent);
                }
                downloaderIntent.putExtra("com.talveno.taalim.extra.OVERWRITE", overwrite);
                // text/html is passed as the one unacceptable MIME type for the downloader.
                ArrayList<String> mimeTypes = new ArrayList<>();
                mimeTypes.add("text/html");
                downloaderIntent.putStringArrayListExtra("com.talveno.taalim.extra.UNACCEPTABLE_MIME_TYPES", mimeTypes);

                // Only a download that starts is counted and goes foreground: the receivers take it
                // off again when it finishes, is cancelled or fails.
                final Notification notification = getNotificationBuilder().setContentText("").build();
                // Counted before startForeground, and every started download posts the same
                // notification id, so the service stays foreground until the count returns to
                // zero.
                activeDownloads += 1;
                startForeground(R.id.audio_download_notification, notification);
                startService(downloaderIntent);
                // Marked pending after the downloader starts. The DOWNLOADING report adds the URI
                // again, which the set ignores.
                addPendingDownload(fromUri);
                return true;
            }
        }
        return false;
    }
    /**
     * Runs only with a table, a non-empty URI, connectivity and a cached entry, and otherwise
     * returns false. An empty path returns true with nothing changed. A missing file only clears
     * the cached flag, and an existing one is deleted in the background.
     */
    public boolean deleteItem(final String fromUri) {
        if (cacheMap != null &&
                fromUri != null && fromUri.length() > 0 &&
                ConnectivityUtil.isAvailable() &&
                cacheMap.isCached(fromUri)) {
            final String cachePath = cacheMap.getPath(fromUri);
            if (cachePath == null || cachePath.length() == 0) {
                return true;
            }
            File cacheFile = new File(cachePath);
            if (!cacheFile.exists()) {
                cacheMap.setCached(fromUri, false);
                cacheMap.setStatus(fromUri, CacheItem.Status.READY);
                return true;
            }
            FileDeleteTask deleteTask = new FileDeleteTask(new FileDeleteTask.ResultCallback() {
                @Override
                public void onResult(boolean success) {

                    // The callback reads the cacheMap field when it runs, so it updates whichever
                    // table is current at that time.
                    if (success) {
                        cacheMap.setCached(fromUri, false);
                        cacheMap.setStatus(fromUri, CacheItem.Status.READY);

                        broadcastDeleted(fromUri, cachePath);
                    } else {
                        broadcastErrorMessage(fromUri, getString(R.string.unable_to_delete_file, cachePath));
                    }
                }
            });

            deleteTask.execute(cachePath);
            return true;
        }
        return false;
    }

    /**
     * Each status change marks the table unsaved, broadcasts STATUS_CHANGE with the enum name, and
     * is then passed to listener when one is set.
     */
    final private CacheListener.StatusCallback statusListener = new CacheListener.StatusCallback() {

        @Override
        public void onStatusChanged(String fileName, CacheItem.Status status) {
            lastChangeTime = System.currentTimeMillis();
            Intent intent = new Intent();
            intent.setAction("com.talveno.taalim.AudioCache.broadcast.STATUS_CHANGE");
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            intent.putExtra("com.talveno.taalim.extra.STATUS", status.name());
            intent.putExtra("com.talveno.taalim.extra.FILE", fileName);
            broadcaster.sendBroadcast(intent);

            if (listener != null) {
                listener.onStatusChanged(fileName, status);
            }
        }
    };

    public class FileDownloaderReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {

            String action = intent.getAction();
            // isForCurrent is true when the download was requested for the current file. Other
            // reports are handled only if the current table already holds the URI; cacheMap must
            // not be null here.
            String fileName = intent.getStringExtra("com.talveno.taalim.extra.AUDIO_CACHE_FILENAME");
            boolean isForCurrent = (fileName !=null && fileName.equals(currentFileName));
            if ("com.talveno.taalim.FileDownloader.broadcast.DOWNLOADING".equals(action)) {

                String fromUri = intent.getStringExtra("com.talveno.taalim.extra.FROM_URI");
                // DOWNLOADING also marks the URI pending, so the later outcome branches treat it
                // as active.
                if (fromUri != null && fromUri.length() > 0 && (isForCurrent ||cacheMap.hasItem(fromUri))) {
                    String toPath = intent.getStringExtra("com.talveno.taalim.extra.TO_PATH");
                    cacheMap.setStatus(fromUri, CacheItem.Status.DOWNLOADING);
                    addPendingDownload(fromUri);
                    Intent downloadingIntent = new Intent();
                    downloadingIntent.setAction("com.talveno.taalim.AudioCache.broadcast.DOWNLOADING");
                    downloadingIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    downloadingIntent.putExtra("com.talveno.taalim.extra.FROM_URI", fromUri);
                    downloadingIntent.putExtra("com.talveno.taalim.extra.TO_PATH", toPath);
                    broadcaster.sendBroadcast(downloadingIntent);
                }
            }

            // A separate if rather than else-if; the actions differ, so only one branch runs for a
            // report.
            if ("com.talveno.taalim.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
                String fromUri = intent.getStringExtra("com.talveno.taalim.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0) {
                    if (isForCurrent || cacheMap.hasItem(fromUri)) {
                        String toPath = intent.getStringExtra("com.talveno.taalim.extra.TO_PATH");
                        // Both the cached flag and the DOWNLOADED status are set, and the status
                        // change marks the table unsaved through statusListener.
                        cacheMap.setCached(fromUri, true);
                        cacheMap.setStatus(fromUri, CacheItem.Status.DOWNLOADED);
                        boolean autoplay = intent.getBooleanExtra("com.talveno.taalim.extra.AUTOPLAY", false);
                        if (autoplay) {
                            PendingIntent autoplayIntent = intent.getParcelableExtra("com.talveno.taalim.extra.AUTOPLAY_INTENT");
                            if (autoplayIntent != null) {
                                try {
                                    autoplayIntent.send();
                                } catch (PendingIntent.CanceledException e) {
                                }
                            }
                        }

                        // Read before the URI leaves the pending set, since isPending would be
                        // false afterwards.
                        boolean wasActive = (isForCurrent || isPending(fromUri));

                        if (pendingDownloads != null) {
                            pendingDownloads.remove(fromUri);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }
                        broadcastDownloaded(fromUri, toPath);
                        if (wasActive) {
                            activeDownloads -= 1;
                            if (activeDownloads <= 0) {
                                activeDownloads = 0;
                                saveIfChanged();
                                stopForeground(true);
                            }
                        }
                    }
                    // Runs whenever the download is not for the current file, even if the block
                    // above also ran because the current table holds the URI.
                    if (!isForCurrent) {
                        // The download belongs to another cache file: let the updater record it there
                        String toPath = intent.getStringExtra("com.talveno.taalim.extra.TO_PATH");
                        if (fileName == null || fileName.isEmpty()) {
                            return;
                        }
                        if (fromUri == null || fromUri.isEmpty()) { return;}
                        if (toPath == null || toPath.isEmpty()) { return;}
                        // Passes the downloader's extras plus the file name, KEY and PATH to
                        // AudioCacheUpdater as a foreground service; its SAVED report then reaches
                        // AudioCacheUpdaterReceiver.
                        Intent i = new Intent("com.talveno.taalim.AudioCacheUpdater.action.SET_DOWNLOADED", null, AudioCacheService.this.getApplicationContext(), AudioCacheUpdater.class);
                        if (intent != null) {
                            i.putExtras(intent.getExtras());
                        }
                        i.putExtra("com.talveno.taalim.extra.AUDIO_CACHE_FILENAME", fileName);
                        i.putExtra("com.talveno.taalim.extra.KEY", fromUri);
                        i.putExtra("com.talveno.taalim.extra.PATH", toPath);
                        ContextCompat.startForegroundService(AudioCacheService.this, i);
                    }
                }
            } else if ("com.talveno.taalim.FileDownloader.broadcast.PROGRESS".equals(action)) {
                String fromUri = intent.getStringExtra("com.talveno.taalim.extra.FROM_URI");
                // Progress updates the shared notification only; the table and the counters are
                // left unchanged.
                if (fromUri != null && fromUri.length() > 0 && (isForCurrent || cacheMap.hasItem(fromUri))) {
                    long progress = intent.getLongExtra("com.talveno.taalim.extra.PROGRESS_BYTES", 0);
                    long total = intent.getLongExtra("com.talveno.taalim.extra.TOTAL_BYTES", 0);
                    String toPath = intent.getStringExtra("com.talveno.taalim.extra.TO_PATH");
                    String title = "";
                    // The title is the last path segment, split at '/' or else at '\\'. For
                    // example "/data/c/a.mp3" gives "a.mp3", and a path with neither separator is
                    // used whole.
                    if (toPath != null) {
                        title = toPath;
                        int p = toPath.lastIndexOf('/');
                        if (p < 0) {
                            p = toPath.lastIndexOf('\\');
                        }
                        if (p >= 0) {
                            title = title.substring(p + 1);
                        }

                    }
                    // Byte counts are cast to int for setProgress, so values above
                    // Integer.MAX_VALUE wrap.
                    final Notification notification = getNotificationBuilder()
                            .setContentText(title)
                            .setProgress((int) total, (int) progress, false)
                            .build();
                    // Same id as startForeground, so this replaces the foreground notification
                    // instead of adding another.
                    notificationManager.notify(R.id.audio_download_notification, notification);
                }
            } else if ("com.talveno.taalim.FileDownloader.broadcast.CANCELLED".equals(action)) {
                String fromUri = intent.getStringExtra("com.talveno.taalim.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0 && (isForCurrent || cacheMap.hasItem(fromUri))) {
                    cacheMap.setStatus(fromUri, CacheItem.Status.CANCELLED);

                    // Computed before the URI is removed from the pending set; a cancelled
                    // download that was neither current nor pending changes only its status.
                    boolean wasActive = ( isForCurrent || isPending(fromUri));
                    if (wasActive) {
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(fromUri);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }
                        activeDownloads -= 1;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                }

            } else if ("com.talveno.taalim.FileDownloader.broadcast.ERROR".equals(action)) {
                String fromUri = intent.getStringExtra("com.talveno.taalim.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0 && (isForCurrent || cacheMap.hasItem(fromUri))) {
                    cacheMap.setStatus(fromUri, CacheItem.Status.ERROR);
                    String message = intent.getStringExtra("com.talveno.taalim.extra.ERROR_MESSAGE");
                    // A non-empty ERROR_MESSAGE goes out with the URI; otherwise the generic error
                    // without one is sent.
                    if (message != null && message.length() > 0) {
                        broadcastErrorMessage(fromUri, message);
                    } else {
                        broadcastError();
                    }
                    boolean wasActive = (isForCurrent || isPending(fromUri));
                    if (wasActive) {
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(fromUri);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }
                        activeDownloads -= 1;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                }
            }

        }
    }

    /**
     * The setters and getters below act on the current table. After onDestroy, setters do nothing
     * and getters return their fallbacks.
     */
    public void setItemProgress(String fromUri, int progress) {
        if (cacheMap != null) {
            cacheMap.setProgress(fromUri, progress);
        }
    }

    public void setItemStatus(String fromUri, CacheItem.Status status) {
        if (cacheMap != null) {
            cacheMap.setStatus(fromUri, status);
        }
    }
    public void setItemFlag(String key, boolean flag) {
        if (cacheMap != null) {
            cacheMap.setCached(key, flag);
        }
    }

    /**
     * Returns CacheItem.empty() instead of null when there is no table.
     */
    public CacheItem getItem(String fromUri) {
        if (cacheMap != null) {
            return cacheMap.getItem(fromUri);
        }
        return CacheItem.empty();
    }
    /**
     * Reports whether the table has an entry for the URI, not whether its cached flag is set.
     */
    public boolean isItemDownloaded(String fromUri) {
        if (cacheMap != null) {
            return cacheMap.hasItem(fromUri);
        }

        return false;
    }
    public boolean isItemCached(String fromUri) {
        if (cacheMap != null) {
            return cacheMap.isCached(fromUri);
        }
        return false;
    }
    /**
     * Returns "" when there is no table.
     */
    public String getCachePath(String fromUri) {
        if (cacheMap != null) {
            return cacheMap.getPath(fromUri);
        }
        return "";
    }
    /**
     * Static lookup in the shared registry; returns null for a null or empty name or before
     * anything is registered.
     */
    public static AudioCacheMap getCacheMap(String fileName) {
        if (fileName != null && fileName.length() > 0 && AudioCacheService.cacheMaps != null) {
            return AudioCacheService.cacheMaps.get(fileName);
        }
        return null;
    }
    /**
     * Optional extra receiver of status changes; when null, only the broadcast is sent.
     */
    private CacheListener.StatusCallback listener;

}
