/*
 * Runs each request on the IntentService worker thread: it reads the track, folder and sound type
 * from the extras, picks the matching public directory, copies the bytes there from assets or the
 * network, then registers the file with the media store and sets it as the default. Any
 * IOException or RuntimeException along the way only changes which action is broadcast, so exactly
 * one local broadcast with CATEGORY_DEFAULT goes out per request.
 */
package com.talveno.taalim;

import android.app.IntentService;
import android.content.ContentValues;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.net.URLConnection;

/**
 * Copies a track to the public folder for ringtones, notification sounds or alarms, adds it to the
 * media store as that kind of sound and makes it the default one, then broadcasts RINGTONE_SET,
 * or ERROR when it cannot.
 */
public class SetRingtoneService extends IntentService {
    public SetRingtoneService() {
        super("SetRingtoneService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        AudioItem item = intent.getParcelableExtra("com.talveno.taalim.SetRingtoneService.AUDIO_ITEM");
        String folder = intent.getStringExtra("com.talveno.taalim.SetRingtoneService.AUDIO_FOLDER");
        // A request without a type is treated as a ringtone.
        int type = intent.getIntExtra("com.talveno.taalim.SetRingtoneService.RINGTONE_TYPE",
                RingtoneManager.TYPE_RINGTONE);
        String action = "com.talveno.taalim.SetRingtoneService.RINGTONE_SET";
        try {
            // Any type other than alarm or notification falls through to the ringtones folder.
            String directory = type == RingtoneManager.TYPE_ALARM ? Environment.DIRECTORY_ALARMS :
                    type == RingtoneManager.TYPE_NOTIFICATION ? Environment.DIRECTORY_NOTIFICATIONS :
                            Environment.DIRECTORY_RINGTONES;
            String name = item.url.substring(item.url.lastIndexOf('/') + 1).replaceAll("[?#].*$", "");
            File file = new File(Environment.getExternalStoragePublicDirectory(directory), name);
            // Creates the public folder when it is missing; if that fails, opening the file throws
            // and the error broadcast follows.
            file.getParentFile().mkdirs();
            // For asset tracks the url is an asset path, placed under the folder extra when one is
            // given.
            String assetName = folder != null && folder.length() > 0 ? folder + "/" + item.url : item.url;
            try (InputStream in = item.isAsset() ? getAssets().open(assetName) : new URL(item.url).openStream();
                 OutputStream out = new FileOutputStream(file)) {
                byte[] buffer = new byte[8192];
                // Copies 8 KB at a time until read returns no bytes.
                for (int n; (n = in.read(buffer)) > 0; ) {
                    out.write(buffer, 0, n);
                }
            }
            String mimeType = URLConnection.guessContentTypeFromName(name);
            ContentValues values = new ContentValues();
            values.put(MediaStore.MediaColumns.DATA, file.getAbsolutePath());
            values.put(MediaStore.MediaColumns.TITLE, item.title);
            // Falls back to a generic audio type when the name's extension is unknown.
            values.put(MediaStore.MediaColumns.MIME_TYPE, mimeType != null ? mimeType : "audio/*");
            values.put(MediaStore.Audio.Media.IS_RINGTONE, type == RingtoneManager.TYPE_RINGTONE);
            values.put(MediaStore.Audio.Media.IS_NOTIFICATION, type == RingtoneManager.TYPE_NOTIFICATION);
            values.put(MediaStore.Audio.Media.IS_ALARM, type == RingtoneManager.TYPE_ALARM);
            values.put(MediaStore.Audio.Media.IS_MUSIC, false);
            // Picks the internal or external audio table from the file's path.
            Uri contentUri = MediaStore.Audio.Media.getContentUriForPath(file.getAbsolutePath());
            // A copy made before is replaced in the media store too
            getContentResolver().delete(contentUri, MediaStore.MediaColumns.DATA + "=?",
                    new String[]{file.getAbsolutePath()});
            Uri uri = getContentResolver().insert(contentUri, values);
            // A null Uri becomes an IOException so it reaches the same error broadcast.
            if (uri == null) {
                throw new IOException("The media store did not take " + file);
            }
            RingtoneManager.setActualDefaultRingtoneUri(this, type, uri);
        } catch (IOException | RuntimeException e) {
            e.printStackTrace();
            action = "com.talveno.taalim.SetRingtoneService.ERROR";
        }
        LocalBroadcastManager.getInstance(this).sendBroadcast(
                new Intent(action).addCategory(Intent.CATEGORY_DEFAULT));
    }
}
