/*
 * Foreground intent service for SET_DOWNLOADED. Given a cache file name, a url key and the
 * downloaded path, it marks that item cached and DOWNLOADED and writes the file. When a map is
 * registered in AudioCacheService under that name, that map is edited, so its users see the change
 * at once. Otherwise the file is read, or a new map is started, and only the file changes. Any
 * other action just broadcasts ERROR.
 */
package com.talveno.taalim;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Records a finished download in the audio cache file it belongs to, when that is not the one in
 * use, then broadcasts SAVED or ERROR with the request's extras. It runs in the foreground, as it
 * is started.
 */
public class AudioCacheUpdater extends IntentService {
    public AudioCacheUpdater() {
        super("AudioCacheUpdater");
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        AudioCacheSaver.startForeground(this);
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    public void onDestroy() {
        stopForeground(true);
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String fileName = intent.getStringExtra("com.talveno.taalim.extra.AUDIO_CACHE_FILENAME");
        String key = intent.getStringExtra("com.talveno.taalim.extra.KEY");
        String path = intent.getStringExtra("com.talveno.taalim.extra.PATH");
        String result = "com.talveno.taalim.AudioCacheUpdater.broadcast.ERROR";
        if ("com.talveno.taalim.AudioCacheUpdater.action.SET_DOWNLOADED".equals(intent.getAction())) {
            try {
                // The map in use under that name, else the file's, else a new one
                AudioCacheMap map = AudioCacheService.getCacheMap(fileName);
                if (map == null) {
                    try {
                        // A missing file starts an empty map, so the first download recorded for a
                        // file creates it; a malformed file fails the whole request as ERROR.
                        map = AudioCacheMap.load(this, fileName);
                    } catch (FileNotFoundException e) {
                        map = new AudioCacheMap(null);
                    }
                }
                // setStatus comes last, so a status listener on a map in use already sees the new
                // path and cached flag when it is called.
                map.setPath(key, path);
                map.setCached(key, true);
                map.setStatus(key, CacheItem.Status.DOWNLOADED);
                // A failed save is caught below and reported as ERROR, but a map in use keeps the
                // change in memory either way.
                map.save(this, fileName);
                result = "com.talveno.taalim.AudioCacheUpdater.broadcast.SAVED";
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        LocalBroadcastManager.getInstance(this).sendBroadcast(
                new Intent(result).putExtras(intent).addCategory(Intent.CATEGORY_DEFAULT));
    }
}
