/*
 * An IntentService that handles its queued intents one at a time on a worker thread, each naming a
 * url and a target path. A CANCEL intent is seen twice: in onStartCommand on the main thread it
 * records its time in the shared cancels map at once, and when its turn comes in the queue it
 * clears that entry again. Downloads poll isCancelled before connecting and after each read. Every
 * outcome goes out as a local broadcast that copies the request's extras, so receivers can tell
 * which request it concerns.
 */
package com.talveno.taalim;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Downloads one url to a file per intent, in turn, and reports DOWNLOADING, PROGRESS, then
 * DOWNLOADED, CANCELLED or ERROR, each broadcast carrying the request's extras. A CANCEL stops the
 * downloads of its url that were asked for before it.
 */
public class FileDownloader extends IntentService {
    static final String ACTION_CANCEL = "com.talveno.taalim.FileDownloader.action.CANCEL";
    private static final String EXTRA_FROM_URI = "com.talveno.taalim.extra.FROM_URI";
    private static final String EXTRA_TIMESTAMP = "com.talveno.taalim.extra.TIMESTAMP";
    /**
     * 64 KiB; with 8192-byte reads, a PROGRESS broadcast goes out about once every eight full
     * reads.
     */
    private static final long PROGRESS_STEP = 64 * 1024;

    /**
     * The time of the last cancel for each url.
     */
    private static final Map<String, Long> cancels = new ConcurrentHashMap<>();

    public FileDownloader() {
        super("FileDownloader");
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A cancel takes effect now; queued behind the download, it would come too late
        if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
            String fromUri = intent.getStringExtra(EXTRA_FROM_URI);
            if (fromUri != null) {
                // A missing timestamp counts as now, so the cancel stops every download of this
                // url asked for up to this moment.
                cancels.put(fromUri, intent.getLongExtra(EXTRA_TIMESTAMP, System.currentTimeMillis()));
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String fromUri = intent.getStringExtra(EXTRA_FROM_URI);
        if (fromUri == null) {
            return;
        }
        if (ACTION_CANCEL.equals(intent.getAction())) {
            // Every download asked for before this cancel has run by now
            cancels.remove(fromUri, intent.getLongExtra(EXTRA_TIMESTAMP, 0));
            return;
        }
        String toPath = intent.getStringExtra("com.talveno.taalim.extra.TO_PATH");
        File file = new File(toPath);
        // Bytes go to a .part file and are renamed into place only when complete, so this code
        // never leaves a partial download under toPath, which the exists check below relies on.
        File partFile = new File(toPath + ".part");
        broadcast(intent, "com.talveno.taalim.FileDownloader.broadcast.DOWNLOADING", null);
        try {
            // A cancel recorded while this intent waited in the queue stops it before any
            // connection is made.
            if (isCancelled(intent)) {
                broadcast(intent, "com.talveno.taalim.FileDownloader.broadcast.CANCELLED", null);
                return;
            }
            // Without OVERWRITE, an existing file is reported as DOWNLOADED without contacting the
            // server.
            if (file.exists() && !intent.getBooleanExtra("com.talveno.taalim.extra.OVERWRITE", false)) {
                broadcast(intent, "com.talveno.taalim.FileDownloader.broadcast.DOWNLOADED", null);
                return;
            }
            HttpURLConnection connection = (HttpURLConnection) new URL(fromUri).openConnection();
            String accept = intent.getStringExtra("com.talveno.taalim.extra.ACCEPT_HEADER");
            if (accept != null) {
                connection.setRequestProperty("Accept", accept);
            }
            // Both limits are 15 seconds; a timeout surfaces as an IOException and ends in the
            // ERROR branch below.
            connection.setConnectTimeout(15000);
            connection.setReadTimeout(15000);
            try {
                int code = connection.getResponseCode();
                if (code != HttpURLConnection.HTTP_OK) {
                    broadcast(intent, "com.talveno.taalim.FileDownloader.broadcast.ERROR", "HTTP " + code + " from " + fromUri);
                    return;
                }
                String mimeType = connection.getContentType();
                ArrayList<String> unacceptable = intent.getStringArrayListExtra(
                        "com.talveno.taalim.extra.UNACCEPTABLE_MIME_TYPES");
                // Only the media type before any parameters is compared, in lower case:
                // Audio/MPEG; charset=x is looked up as audio/mpeg, so the list's entries must be
                // lower case to match.
                if (mimeType != null && unacceptable != null
                        && unacceptable.contains(mimeType.split(";")[0].trim().toLowerCase())) {
                    broadcast(intent, "com.talveno.taalim.FileDownloader.broadcast.ERROR", mimeType + " is not audio: " + fromUri);
                    return;
                }
                // getContentLengthLong gives -1 when the server sends no length, and that -1 is
                // passed on as TOTAL_BYTES.
                long total = connection.getContentLengthLong();
                long done = 0;
                long reported = 0;
                // Creates the cache folder if needed, since FileOutputStream fails when the parent
                // folder is missing.
                partFile.getParentFile().mkdirs();
                try (InputStream in = connection.getInputStream();
                     OutputStream out = new FileOutputStream(partFile)) {
                    byte[] buffer = new byte[8192];
                    // The loop ends when read returns -1 at the end of the stream. A cancel breaks
                    // out before the chunk just read is written, and the try-with-resources then
                    // closes both streams before the check below.
                    for (int n; (n = in.read(buffer)) > 0; ) {
                        if (isCancelled(intent)) {
                            break;
                        }
                        out.write(buffer, 0, n);
                        done += n;
                        // Example: with 8192-byte reads, done reaches 65536 on the eighth read,
                        // which is broadcast and becomes reported; the next broadcast comes at
                        // 131072.
                        if (done - reported >= PROGRESS_STEP) {
                            reported = done;
                            broadcastProgress(intent, done, total);
                        }
                    }
                }
                // Checked again because a cancel can also arrive after the last read; the partial
                // file is then discarded.
                if (isCancelled(intent)) {
                    partFile.delete();
                    broadcast(intent, "com.talveno.taalim.FileDownloader.broadcast.CANCELLED", null);
                    return;
                }
                // Always reports the final byte count, which the step check may have skipped, for
                // example a 100000-byte file last reported at 65536.
                broadcastProgress(intent, done, total);
                // The old file is removed first because renameTo may fail when the target exists;
                // this point is reached only with OVERWRITE set or no file present.
                file.delete();
                if (!partFile.renameTo(file)) {
                    throw new IOException("Unable to write " + toPath);
                }
                broadcast(intent, "com.talveno.taalim.FileDownloader.broadcast.DOWNLOADED", null);
            } finally {
                connection.disconnect();
            }
        } catch (IOException e) {
            // Any IO failure, whether in the connection, a timeout or the rename, discards the
            // partial file and reports the exception's text.
            partFile.delete();
            broadcast(intent, "com.talveno.taalim.FileDownloader.broadcast.ERROR", e.toString());
        }
    }

    private static boolean isCancelled(Intent intent) {
        Long cancelTime = cancels.get(intent.getStringExtra(EXTRA_FROM_URI));
        // A download counts as cancelled when its url's last cancel is at or after the request's
        // time. Example: a request stamped 1000 is stopped by a cancel at 1000 or 1500 but not by
        // one at 900, and a request without a timestamp counts as 0, so any cancel stops it.
        return cancelTime != null && cancelTime >= intent.getLongExtra(EXTRA_TIMESTAMP, 0);
    }

    private void broadcastProgress(Intent request, long done, long total) {
        Intent intent = new Intent("com.talveno.taalim.FileDownloader.broadcast.PROGRESS")
                .putExtras(request)
                .putExtra("com.talveno.taalim.extra.PROGRESS_BYTES", done)
                .putExtra("com.talveno.taalim.extra.TOTAL_BYTES", total);
        // CATEGORY_DEFAULT is added to every broadcast, so a receiver's IntentFilter must list
        // that category to match.
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent.addCategory(Intent.CATEGORY_DEFAULT));
    }

    private void broadcast(Intent request, String action, String errorMessage) {
        Intent intent = new Intent(action).putExtras(request);
        if (errorMessage != null) {
            intent.putExtra("com.talveno.taalim.extra.ERROR_MESSAGE", errorMessage);
        }
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent.addCategory(Intent.CATEGORY_DEFAULT));
    }
}
