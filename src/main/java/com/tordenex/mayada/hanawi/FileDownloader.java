/*
 * Downloads one file per queued request on the IntentService worker thread and reports each stage
 * as a local broadcast whose action is BROADCAST plus a result name: CANCELLED, DOWNLOADING,
 * PROGRESS, ERROR or DOWNLOADED. Cancels arrive through onStartCommand on the main thread and are
 * recorded by uri in the shared cancels map. The worker checks that map before connecting and
 * after every read. A request stops only for a cancel stamped at or after its own TIMESTAMP, so a
 * cancel of an earlier download leaves a later request for the same uri running.
 */
package com.tordenex.mayada.hanawi;

import android.app.IntentService;
import android.app.PendingIntent;
import android.content.Intent;
import android.os.SystemClock;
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
 * Downloads FROM_URI to TO_PATH over HTTP(S), one request at a time on the worker thread. Every
 * broadcast echoes FROM_URI, TO_PATH, AUDIO_CACHE_FILENAME, AUTOPLAY and AUTOPLAY_INTENT. The
 * CANCEL action is handled in onStartCommand, so it reaches a download that is queued or running.
 */
public class FileDownloader extends IntentService {

    private static final String ACTION_CANCEL = "com.tordenex.mayada.hanawi.FileDownloader.action.CANCEL";
    /**
     * Prefix of every answer's action; answer appends the result, giving actions such as the
     * prefix followed by DOWNLOADED.
     */
    private static final String BROADCAST = "com.tordenex.mayada.hanawi.FileDownloader.broadcast.";
    /** Least time between two PROGRESS broadcasts; the last one is always sent. */
    private static final long PROGRESS_INTERVAL_MS = 250;

    /**
     * Uri -> time of its latest cancel. Written on the main thread, read by the worker.
     */
    private final Map<String, Long> cancels = new ConcurrentHashMap<>();

    public FileDownloader() {
        super("FileDownloader");
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if ((intent != null) && ACTION_CANCEL.equals(intent.getAction())) {
            String fromUri = intent.getStringExtra("com.tordenex.mayada.hanawi.extra.FROM_URI");
            if (fromUri != null) {
                // A cancel without TIMESTAMP counts as made now, so it stops every request for
                // this uri stamped up to this moment.
                long time = intent.getLongExtra("com.tordenex.mayada.hanawi.extra.TIMESTAMP",
                        System.currentTimeMillis());
                Long previous = cancels.get(fromUri);
                // Keeps the newest cancel time per uri, so an older cancel that arrives later
                // cannot narrow the range of requests already cancelled.
                cancels.put(fromUri, (previous != null) ? Math.max(previous, time) : time);
            }
        }
        // CANCEL is still queued, and onHandleIntent ignores it.
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if ((intent == null) || ACTION_CANCEL.equals(intent.getAction())) {
            return;
        }
        String fromUri = intent.getStringExtra("com.tordenex.mayada.hanawi.extra.FROM_URI");
        String toPath = intent.getStringExtra("com.tordenex.mayada.hanawi.extra.TO_PATH");
        // A missing TIMESTAMP reads as 0, which any recorded cancel for this uri covers.
        long timestamp = intent.getLongExtra("com.tordenex.mayada.hanawi.extra.TIMESTAMP", 0);
        // Checked before any network work, so a request cancelled while still queued never
        // connects and only reports CANCELLED.
        if (isCancelled(fromUri, timestamp)) {
            send(intent, "CANCELLED");
            return;
        }
        send(intent, "DOWNLOADING");
        File file = new File(toPath);
        HttpURLConnection connection = null;
        try {
            // A url that is not HTTP(S) makes this cast throw ClassCastException, which the
            // RuntimeException catch below turns into an ERROR broadcast.
            connection = (HttpURLConnection)new URL(fromUri).openConnection();
            connection.setConnectTimeout(15000);
            connection.setReadTimeout(30000);
            String accept = intent.getStringExtra("com.tordenex.mayada.hanawi.extra.ACCEPT_HEADER");
            if (accept != null) {
                connection.setRequestProperty("Accept", accept);
            }
            int code = connection.getResponseCode();
            // Any status outside 2xx, for example 404, is reported as "HTTP 404" before the output
            // file is opened.
            if ((code < 200) || (code > 299)) {
                sendError(intent, fromUri, "HTTP " + code);
                return;
            }
            // "text/html; charset=utf-8" is compared as "text/html".
            String type = connection.getContentType();
            // A missing Content-Type becomes "", which only an empty entry in the refused list
            // would match.
            type = (type != null) ? type.split(";")[0].trim().toLowerCase(Locale.ROOT) : "";
            ArrayList<String> unacceptable = intent.getStringArrayListExtra(
                    "com.tordenex.mayada.hanawi.extra.UNACCEPTABLE_MIME_TYPES");
            if (unacceptable != null) {
                for (String refused : unacceptable) {
                    if (refused.equalsIgnoreCase(type)) {
                        sendError(intent, fromUri, type);
                        return;
                    }
                }
            }
            // An unknown length of -1 is sent as 0 in TOTAL_BYTES.
            long total = Math.max(connection.getContentLengthLong(), 0);
            File parent = file.getParentFile();
            if (parent != null) {
                // The result of mkdirs is not checked; if the folder is still missing,
                // FileOutputStream throws and the catch below reports the error.
                parent.mkdirs();
            }
            long done = 0;
            // Starting at 0 lets the first chunk broadcast progress at once, because
            // elapsedRealtime counts from boot.
            long lastProgress = 0;
            InputStream in = connection.getInputStream();
            OutputStream out = new FileOutputStream(file);
            try {
                byte[] buffer = new byte[8192];
                for (int n; (n = in.read(buffer)) >= 0; ) {
                    // Checked after each read of up to 8 KB, so a cancel takes effect within one
                    // read; the partial file is closed before it is deleted.
                    if (isCancelled(fromUri, timestamp)) {
                        out.close();
                        file.delete();
                        send(intent, "CANCELLED");
                        return;
                    }
                    out.write(buffer, 0, n);
                    done += n;
                    long now = SystemClock.elapsedRealtime();
                    // Throttles PROGRESS: with reads every 100 ms starting at t=1000, broadcasts
                    // go out at 1000, 1300, 1600 and so on.
                    if (now - lastProgress >= PROGRESS_INTERVAL_MS) {
                        lastProgress = now;
                        sendProgress(intent, done, total);
                    }
                }
            } finally {
                in.close();
                out.close();
            }
            // The final count is sent even when the throttle skipped the last chunk, so receivers
            // always see the full byte count.
            sendProgress(intent, done, total);
            send(intent, "DOWNLOADED");
        } catch (IOException | RuntimeException e) {
            // Drops any partial file on failure; when the connect fails, no file exists and the
            // delete just returns false.
            file.delete();
            // getMessage may return null; String.valueOf turns that into "null" for the formatted
            // message.
            sendError(intent, fromUri, String.valueOf(e.getMessage()));
        } finally {
            if (connection != null) {
                // Runs on every exit from the try, including the early returns for a bad status, a
                // refused type and a cancel.
                connection.disconnect();
            }
        }
    }

    /**
     * A download is cancelled by a cancel of its uri that is not older than the download.
     */
    private boolean isCancelled(String fromUri, long timestamp) {
        // A request with a null uri is never treated as cancelled.
        Long cancelTime = (fromUri != null) ? cancels.get(fromUri) : null;
        // A cancel at 1000 stops requests stamped 1000 or earlier, while a request stamped 1001
        // goes on.
        return (cancelTime != null) && (timestamp <= cancelTime);
    }

    private void sendProgress(Intent request, long done, long total) {
        Intent intent = answer(request, "PROGRESS");
        intent.putExtra("com.tordenex.mayada.hanawi.extra.PROGRESS_BYTES", done);
        intent.putExtra("com.tordenex.mayada.hanawi.extra.TOTAL_BYTES", total);
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }

    private void sendError(Intent request, String fromUri, String reason) {
        Intent intent = answer(request, "ERROR");
        intent.putExtra("com.tordenex.mayada.hanawi.extra.ERROR_MESSAGE",
                getString(R.string.download_failed, fromUri, reason));
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }

    private void send(Intent request, String result) {
        LocalBroadcastManager.getInstance(this).sendBroadcast(answer(request, result));
    }

    /**
     * Copies the request's identifying extras into every answer, so receivers can match each
     * broadcast to the request it belongs to.
     */
    private Intent answer(Intent request, String result) {
        Intent intent = new Intent(BROADCAST + result);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.tordenex.mayada.hanawi.extra.FROM_URI",
                request.getStringExtra("com.tordenex.mayada.hanawi.extra.FROM_URI"));
        intent.putExtra("com.tordenex.mayada.hanawi.extra.TO_PATH",
                request.getStringExtra("com.tordenex.mayada.hanawi.extra.TO_PATH"));
        intent.putExtra("com.tordenex.mayada.hanawi.extra.AUDIO_CACHE_FILENAME",
                request.getStringExtra("com.tordenex.mayada.hanawi.extra.AUDIO_CACHE_FILENAME"));
        intent.putExtra("com.tordenex.mayada.hanawi.extra.AUTOPLAY",
                request.getBooleanExtra("com.tordenex.mayada.hanawi.extra.AUTOPLAY", false));
        PendingIntent autoplayIntent = request.getParcelableExtra(
                "com.tordenex.mayada.hanawi.extra.AUTOPLAY_INTENT");
        intent.putExtra("com.tordenex.mayada.hanawi.extra.AUTOPLAY_INTENT", autoplayIntent);
        return intent;
    }
}
