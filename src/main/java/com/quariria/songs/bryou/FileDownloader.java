/*
 * Handles each request intent in turn on the IntentService worker thread. It checks for a cancel,
 * skips the request when the target already exists, and otherwise streams an HTTP GET into a
 * ".part" file that is renamed to the target only when complete. Cancels skip the queue:
 * onStartCommand records them in cancelTimes as soon as they arrive, keyed by address. The start
 * of a download and every buffer read compare that time with the request's TIMESTAMP. Every
 * broadcast copies the request's extras and may add PROGRESS_BYTES and TOTAL_BYTES, or
 * ERROR_MESSAGE.
 */
package com.quariria.songs.bryou;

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
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Downloads an http address to a file, one download at a time, and tells of it with the
 * DOWNLOADING, PROGRESS, DOWNLOADED, CANCELLED and ERROR broadcasts, each carrying the request's
 * extras. CANCEL stops the downloads of an address that were asked for before it.
 */
public class FileDownloader extends IntentService {
    private static final String BROADCAST = "com.quariria.songs.bryou.FileDownloader.broadcast.";
    private static final String ACTION_CANCEL = "com.quariria.songs.bryou.FileDownloader.action.CANCEL";
    private static final String EXTRA = "com.quariria.songs.bryou.extra.";

    /** The time of the last cancel for each address. */
    private static final Map<String, Long> cancelTimes = new ConcurrentHashMap<String, Long>();

    private LocalBroadcastManager broadcaster;

    public FileDownloader() {
        super("FileDownloader");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcaster = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A cancel is taken at once, so that the download it stops sees it while running.
        if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
            // A cancel without a TIMESTAMP is stamped with the current time, so it stops every
            // request for that address queued before it.
            cancelTimes.put(intent.getStringExtra(EXTRA + "FROM_URI"),
                    intent.getLongExtra(EXTRA + "TIMESTAMP", System.currentTimeMillis()));
        }
        // The cancel is still queued like any other intent; onHandleIntent drops it when it comes
        // up.
        return super.onStartCommand(intent, flags, startId);
    }

    private static boolean isCancelled(String fromUri, long requestTime) {
        Long cancelTime = cancelTimes.get(fromUri);
        // A request is cancelled when a cancel for its address came at or after its own time. For
        // example, a request at 100 and a cancel at 150 make it cancelled, while a new request at
        // 200 downloads again. A request without a TIMESTAMP counts as time 0, so any recorded
        // cancel for its address stops it.
        return cancelTime != null && cancelTime >= requestTime;
    }

    private void send(Intent request, String event) {
        Intent reply = new Intent(BROADCAST + event);
        reply.addCategory(Intent.CATEGORY_DEFAULT);
        reply.putExtras(request);
        broadcaster.sendBroadcast(reply);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (ACTION_CANCEL.equals(intent.getAction())) {
            return;
        }
        String fromUri = intent.getStringExtra(EXTRA + "FROM_URI");
        long requestTime = intent.getLongExtra(EXTRA + "TIMESTAMP", 0);
        File target = new File(intent.getStringExtra(EXTRA + "TO_PATH"));
        if (isCancelled(fromUri, requestTime)) {
            send(intent, "CANCELLED");
            return;
        }
        // An existing target counts as already downloaded unless OVERWRITE is set.
        if (target.exists() && !intent.getBooleanExtra(EXTRA + "OVERWRITE", false)) {
            send(intent, "DOWNLOADED");
            return;
        }
        send(intent, "DOWNLOADING");
        // Bytes go to a side file, so an unfinished download never takes the target's name.
        File part = new File(target.getPath() + ".part");
        try {
            HttpURLConnection connection = (HttpURLConnection) new URL(fromUri).openConnection();
            String accept = intent.getStringExtra(EXTRA + "ACCEPT_HEADER");
            if (accept != null) {
                connection.setRequestProperty("Accept", accept);
            }
            try {
                // Any status other than 200 fails with the code and message in the error text.
                if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                    throw new IOException(getString(R.string.error_download_refused, fromUri,
                            connection.getResponseCode() + " " + connection.getResponseMessage()));
                }
                String type = connection.getContentType();
                ArrayList<String> unacceptable = intent.getStringArrayListExtra(EXTRA + "UNACCEPTABLE_MIME_TYPES");
                // Only the media type before any parameters is compared, lower-cased. For example,
                // "Text/HTML; charset=UTF-8" is checked as "text/html".
                if (type != null && unacceptable != null
                        && unacceptable.contains(type.split(";")[0].trim().toLowerCase(Locale.US))) {
                    throw new IOException(getString(R.string.error_download_refused, fromUri, type));
                }
                // getContentLength gives -1 when the server sends no length, and that value is
                // passed on as TOTAL_BYTES.
                long total = connection.getContentLength();
                InputStream in = connection.getInputStream();
                OutputStream out = new FileOutputStream(part);
                try {
                    byte[] buffer = new byte[16384];
                    long done = 0;
                    // The loop ends at the end of the stream or once a cancel for this request is
                    // seen; a PROGRESS broadcast follows each buffer written.
                    for (int n; (n = in.read(buffer)) > 0 && !isCancelled(fromUri, requestTime); ) {
                        out.write(buffer, 0, n);
                        done += n;
                        Intent progress = new Intent(intent);
                        progress.putExtra(EXTRA + "PROGRESS_BYTES", done);
                        progress.putExtra(EXTRA + "TOTAL_BYTES", total);
                        send(progress, "PROGRESS");
                    }
                } finally {
                    out.close();
                    in.close();
                }
            } finally {
                connection.disconnect();
            }
            // Checked again after the streams close, because the loop may have ended on a cancel;
            // the part file is then removed instead of renamed.
            if (isCancelled(fromUri, requestTime)) {
                part.delete();
                send(intent, "CANCELLED");
            } else if (part.renameTo(target)) {
                send(intent, "DOWNLOADED");
            } else {
                throw new IOException(getString(R.string.error_download_refused, fromUri, target));
            }
        } catch (IOException e) {
            // Any failure removes the part file, and the exception's message becomes the error
            // text.
            part.delete();
            Intent error = new Intent(intent);
            error.putExtra(EXTRA + "ERROR_MESSAGE", e.getMessage());
            send(error, "ERROR");
        }
    }
}
