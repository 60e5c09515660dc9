/*
 * Runs as a LoaderTask on a stream URL: load asks the same server for its statistics page and
 * returns a TrackInfo, or null when the server answers other than 200 or the body does not parse.
 * IOExceptions from connecting or reading propagate out of load rather than being caught here.
 */
package com.talveno.taalim;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

/**
 * Reads a live stream's statistics from its SHOUTcast server's 7.html page, whose body is
 * "current listeners,status,peak listeners,max listeners,unique listeners,bitrate,song title".
 * A server without that page gives no info; a network failure is an error.
 */
public class ShoutcastInfoLoader extends LoaderTask<String> {
    /**
     * Takes a stream's info, or the reason it could not be had: -1 when the server has no
     * statistics page, -2 when the network failed, -3 when the page is not statistics.
     */
    public interface Listener {
        void onLoadError(String url, int error);

        void onTrackInfo(TrackInfo info);
    }

    public ShoutcastInfoLoader(LoaderCallback callback) {
        super(callback);
    }

    @Override
    protected Object load(String streamUrl) throws IOException {
        URL url = new URL(streamUrl);
        // Keeps protocol, host and port and drops the stream's path and query; a URL without a
        // port gives -1, which means the protocol's default.
        HttpURLConnection connection = (HttpURLConnection) new URL(url.getProtocol(), url.getHost(),
                url.getPort(), "/7.html").openConnection();
        // The server sends its stream, not the page, to a client that is not a browser
        connection.setRequestProperty("User-Agent", "Mozilla/5.0");
        // Each timeout is 15 seconds, so a silent server ends the load with an exception instead
        // of hanging.
        connection.setConnectTimeout(15000);
        connection.setReadTimeout(15000);
        try {
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                return null;
            }
            ByteArrayOutputStream page = new ByteArrayOutputStream();
            try (InputStream in = connection.getInputStream()) {
                byte[] buffer = new byte[1024];
                // Stops at end of stream, on cancellation, or once 8192 bytes or more are held;
                // since the check comes before each 1 KB read, the page never exceeds 9215 bytes.
                for (int n; page.size() < 8192 && (n = in.read(buffer)) > 0 && !isCancelled(); ) {
                    page.write(buffer, 0, n);
                }
            }
            // ISO-8859-1 maps each byte to one char, so decoding never fails.
            return parse(new String(page.toByteArray(), StandardCharsets.ISO_8859_1));
        } finally {
            connection.disconnect();
        }
    }

    private static TrackInfo parse(String page) {
        // Tags are stripped first; the limit of 7 keeps commas in the title, e.g.
        // 12,1,40,100,30,128,Song, Live gives "Song, Live" as the seventh field.
        String[] fields = page.replaceAll("<[^>]*>", "").trim().split(",", 7);
        if (fields.length < 7) {
            return null;
        }
        TrackInfo info = new TrackInfo();
        try {
            info.currentListeners = Integer.parseInt(fields[0].trim());
            info.online = Integer.parseInt(fields[1].trim());
            info.peakListeners = Integer.parseInt(fields[2].trim());
            info.maxListeners = Integer.parseInt(fields[3].trim());
            info.uniqueListeners = Integer.parseInt(fields[4].trim());
            info.bitrate = Integer.parseInt(fields[5].trim());
        } catch (NumberFormatException e) {
            return null;
        }
        info.description = fields[6].trim();
        return info;
    }
}
