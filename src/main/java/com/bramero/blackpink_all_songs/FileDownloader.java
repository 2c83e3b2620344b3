/*
 * Performs one HTTP download per request on the IntentService worker. onHandleIntent announces
 * DOWNLOADING, and download checks the target file, the response code and the content type. It
 * then streams the body to the file, sending PROGRESS at most every quarter second, and
 * onHandleIntent ends with DOWNLOADED or ERROR. Every broadcast goes through broadcast, which
 * copies all the request's extras, so receivers can match each reply to its request. Refusals
 * return a message and leave the file alone; an IOException deletes the target file.
 */
package com.bramero.blackpink_all_songs;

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

/**
 * Downloads FROM_URI over HTTP or HTTPS to TO_PATH, one request at a time. Every reply carries the
 * request's extras, so the receiver finds FROM_URI, TO_PATH, AUDIO_CACHE_FILENAME, AUTOPLAY and
 * the rest in it.
 */
public class FileDownloader extends IntentService {
    /**
     * Throttle for PROGRESS broadcasts; one final PROGRESS is always sent after the body is
     * written.
     */
    private static final long PROGRESS_INTERVAL_MILLIS = 250;

    public FileDownloader() {
        super(FileDownloader.class.getSimpleName());
    }

    private void broadcast(Intent request, String action, Intent reply) {
        reply.setAction("com.bramero.blackpink_all_songs.FileDownloader.broadcast." + action);
        reply.addCategory(Intent.CATEGORY_DEFAULT);
        // The request's extras are added after the reply's own, so a key present in both takes the
        // request's value.
        reply.putExtras(request);
        LocalBroadcastManager.getInstance(this).sendBroadcast(reply);
    }

    private void broadcastProgress(Intent request, long progressBytes, long totalBytes) {
        Intent reply = new Intent();
        reply.putExtra("com.bramero.blackpink_all_songs.extra.PROGRESS_BYTES", progressBytes);
        reply.putExtra("com.bramero.blackpink_all_songs.extra.TOTAL_BYTES", totalBytes);
        broadcast(request, "PROGRESS", reply);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String fromUri = intent.getStringExtra("com.bramero.blackpink_all_songs.extra.FROM_URI");
        // TO_PATH must be present: new File throws NullPointerException on null, before anything
        // is broadcast.
        File file = new File(intent.getStringExtra("com.bramero.blackpink_all_songs.extra.TO_PATH"));
        broadcast(intent, "DOWNLOADING", new Intent());
        String error;
        try {
            error = download(intent, fromUri, file);
        } catch (IOException e) {
            error = e.toString();
            // A partly written file is removed so it is not taken for a complete download.
            file.delete();
        }
        if (error == null) {
            broadcast(intent, "DOWNLOADED", new Intent());
        } else {
            Intent reply = new Intent();
            reply.putExtra("com.bramero.blackpink_all_songs.extra.ERROR_MESSAGE", error);
            broadcast(intent, "ERROR", reply);
        }
    }

    /**
     * Returns null when the body was written to the file, else why nothing was written.
     */
    private String download(Intent intent, String fromUri, File file) throws IOException {
        // Without OVERWRITE, an existing file is kept and reported as an error before any
        // connection is made.
        if (file.exists() && !intent.getBooleanExtra("com.bramero.blackpink_all_songs.extra.OVERWRITE", false)) {
            return "File exists: " + file;
        }
        HttpURLConnection connection = (HttpURLConnection) new URL(fromUri).openConnection();
        try {
            String accept = intent.getStringExtra("com.bramero.blackpink_all_songs.extra.ACCEPT_HEADER");
            if (accept != null) {
                connection.setRequestProperty("Accept", accept);
            }
            int code = connection.getResponseCode();
            // Any status outside 200–299, including a redirect that was not followed, is an error;
            // 404 gives "HTTP 404 <uri>".
            if (code < 200 || code >= 300) {
                return "HTTP " + code + " " + fromUri;
            }
            String contentType = connection.getContentType();
            // Parameters are cut off and the case is folded, so "Text/HTML; charset=utf-8" is
            // checked as "text/html". The list must therefore hold lower-case types.
            String mimeType = contentType == null ? "" : contentType.split(";")[0].trim().toLowerCase();
            ArrayList<String> unacceptable = intent.getStringArrayListExtra("com.bramero.blackpink_all_songs.extra.UNACCEPTABLE_MIME_TYPES");
            if (unacceptable != null && unacceptable.contains(mimeType)) {
                return "Unacceptable content type " + mimeType + " " + fromUri;
            }
            // getContentLength gives -1 when the length is unknown, and receivers get that -1 as
            // TOTAL_BYTES.
            long totalBytes = connection.getContentLength();
            long progressBytes = 0;
            // Starting at 0 means the first chunk always sends progress.
            long progressAt = 0;
            InputStream in = connection.getInputStream();
            OutputStream out = new FileOutputStream(file);
            try {
                byte[] buffer = new byte[16384];
                int count;
                while ((count = in.read(buffer)) > 0) {
                    out.write(buffer, 0, count);
                    progressBytes += count;
                    long now = System.currentTimeMillis();
                    if (now - progressAt >= PROGRESS_INTERVAL_MILLIS) {
                        progressAt = now;
                        broadcastProgress(intent, progressBytes, totalBytes);
                    }
                }
            } finally {
                // The output closes first, so the file is complete before the final progress
                // broadcast and the DOWNLOADED reply.
                out.close();
                in.close();
            }
            broadcastProgress(intent, progressBytes, totalBytes);
            return null;
        } finally {
            // Runs on every return, including the early error messages.
            connection.disconnect();
        }
    }
}
