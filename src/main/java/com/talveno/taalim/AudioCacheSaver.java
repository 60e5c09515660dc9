/*
 * Writes a registered AudioCacheMap in the background. The request names a file, the map
 * registered under that name with AudioCacheService is saved to it, and the outcome is broadcast
 * locally. onStartCommand puts the service in the foreground before each request is queued, and
 * onDestroy removes the notification once the queue has emptied. AudioCacheUpdater reuses the
 * static startForeground helper.
 */
package com.talveno.taalim;

import android.app.IntentService;
import android.app.Service;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;

/**
 * Writes the audio cache map registered under a file's name to that file, then broadcasts SAVED
 * or ERROR with the file's name. It runs in the foreground, as it is started.
 */
public class AudioCacheSaver extends IntentService {
    public AudioCacheSaver() {
        super("AudioCacheSaver");
    }

    /**
     * Puts a service started with startForegroundService in the foreground, on the audio cache's
     * notification channel.
     */
    static void startForeground(Service service) {
        // The notification id is a fixed resource id, so the saver and the updater share a single
        // notification; on Android 8 and later it appears only if the "audio_cache" channel has
        // been created.
        service.startForeground(R.id.audio_cache_file_notification,
                new NotificationCompat.Builder(service, "audio_cache")
                        .setSmallIcon(android.R.drawable.stat_sys_download_done)
                        .setContentTitle(service.getString(R.string.audio_manager_notification_channel))
                        .build());
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Called on every start, before the request reaches the worker thread, because a service
        // started with startForegroundService must call startForeground promptly.
        startForeground(this);
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    public void onDestroy() {
        stopForeground(true);
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String fileName = intent.getStringExtra("com.talveno.taalim.extra.FILENAME");
        AudioCacheMap map = AudioCacheService.getCacheMap(fileName);
        // ERROR is the default and covers both a name with no registered map and a failed write.
        String result = "com.talveno.taalim.AudioCacheSaver.broadcast.ERROR";
        if (map != null) {
            try {
                map.save(this, fileName);
                result = "com.talveno.taalim.AudioCacheSaver.broadcast.SAVED";
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        // Only the file name is sent back, whereas the loader and the updater copy every extra of
        // the request.
        LocalBroadcastManager.getInstance(this).sendBroadcast(new Intent(result)
                .putExtra("com.talveno.taalim.extra.FILENAME", fileName)
                .addCategory(Intent.CATEGORY_DEFAULT));
    }
}
