/*
 * Turns each load request into exactly one local broadcast. It reads the file name and merge flag,
 * picks a result action, and copies all of the request's extras onto the reply so receivers can
 * match it to what they asked for. IntentService handles requests one at a time on its worker
 * thread.
 */
package com.talveno.taalim;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Reads an audio cache file and registers its map with AudioCacheService under the file's name,
 * then broadcasts LOADED, FILE_NOT_FOUND or ERROR with the request's extras. A file to merge that
 * was already found missing is not looked for again.
 */
public class AudioCacheLoader extends IntentService {
    public AudioCacheLoader() {
        super("AudioCacheLoader");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String fileName = intent.getStringExtra("com.talveno.taalim.extra.FILENAME");
        boolean merge = intent.getBooleanExtra("com.talveno.taalim.extra.MERGE_AND_DELETE", false);
        // LOADED is the default and is kept only when the map is read whole and registered.
        String result = "com.talveno.taalim.AudioCacheLoader.broadcast.LOADED";
        if (fileName == null || fileName.length() == 0) {
            result = "com.talveno.taalim.AudioCacheLoader.broadcast.ERROR";
        } else if (merge && AudioCacheService.isMarkedNotFound(this, fileName)) {
            // Only merge requests consult the not-found mark; a plain load tries to read the file
            // every time.
            result = "com.talveno.taalim.AudioCacheLoader.broadcast.FILE_NOT_FOUND";
        } else {
            try {
                // registerCacheMap runs only after load returns a complete map, so a failed read
                // leaves whatever was registered under this name untouched.
                AudioCacheService.registerCacheMap(fileName, AudioCacheMap.load(this, fileName));
            } catch (FileNotFoundException e) {
                // A missing file is reported apart from other read errors; a malformed file
                // reaches the IOException branch, because load rewraps it that way.
                result = "com.talveno.taalim.AudioCacheLoader.broadcast.FILE_NOT_FOUND";
            } catch (IOException e) {
                result = "com.talveno.taalim.AudioCacheLoader.broadcast.ERROR";
            }
        }
        LocalBroadcastManager.getInstance(this).sendBroadcast(
                new Intent(result).putExtras(intent).addCategory(Intent.CATEGORY_DEFAULT));
    }
}
