package com.tordenex.mayada.hanawi;

import android.text.Html;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Asks a live stream's server for its SHOUTcast-style status page "/7.html", whose body is
 * "currentlisteners,serverstatus,peaklisteners,maxlisteners,uniquelisteners,bitrate,songtitle"
 * inside HTML tags. An unreachable server, an error status or a page that is not that data gives
 * StreamInfo.empty().
 */
class StreamInfoLoader extends TrackInfoTask<String, StreamInfo> {

    /**
     * Receives the stream's status on the main thread.
     */
    interface TaskDelegate {
        void taskCompletionResult(StreamInfo result);
    }

    /**
     * Receives a stream's status, or an error message with its code.
     */
    interface Listener {
        void onStreamInfo(StreamInfo streamInfo);

        void onError(String message, int errorCode);
    }

    private static final int TIMEOUT_MILLIS = 5000;
    /**
     * The status page is one short line. Anything longer is not that page: a server that ignores
     * the request may be sending its audio.
     */
    private static final int MAX_PAGE_BYTES = 4096;

    private final TaskDelegate delegate;

    StreamInfoLoader(TaskDelegate delegate) {
        this.delegate = delegate;
    }

    @Override
    protected StreamInfo doInBackground(String... streamUris) {
        HttpURLConnection connection = null;
        try {
            // The page sits at the server's root: same scheme, host and port as the stream.
            URL stream = new URL(streamUris[0]);
            URL page = new URL(stream.getProtocol(), stream.getHost(), stream.getPort(), "/7.html");
            connection = (HttpURLConnection)page.openConnection();
            connection.setConnectTimeout(TIMEOUT_MILLIS);
            connection.setReadTimeout(TIMEOUT_MILLIS);
            // SHOUTcast servers send the status page to browsers only; other clients get the audio.
            connection.setRequestProperty("User-Agent", "Mozilla/5.0");
            int code = connection.getResponseCode();
            if (code < 200 || code >= 300) {
                return StreamInfo.empty();
            }
            ByteArrayOutputStream body = new ByteArrayOutputStream();
            try (InputStream in = connection.getInputStream()) {
                byte[] buffer = new byte[1024];
                for (int n; body.size() < MAX_PAGE_BYTES && (n = in.read(buffer)) != -1; ) {
                    body.write(buffer, 0, n);
                }
            }
            return parse(body.toString("UTF-8"));
        } catch (IOException | IllegalArgumentException e) {
            // unreachable server, bad address
            return StreamInfo.empty();
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    /**
     * Strips the tags and entities from the page and reads its seven fields. The song title is the
     * rest of the line, so it may hold commas.
     */
    @SuppressWarnings("deprecation")
    private static StreamInfo parse(String page) {
        String[] fields = Html.fromHtml(page).toString().trim().split(",", 7);
        if (fields.length < 7) {
            return StreamInfo.empty();
        }
        StreamInfo info = new StreamInfo(true);
        try {
            info.currentListeners = Integer.parseInt(fields[0].trim());
            info.serverStatus = Integer.parseInt(fields[1].trim());
            info.peakListeners = Integer.parseInt(fields[2].trim());
            info.maxListeners = Integer.parseInt(fields[3].trim());
            info.uniqueListeners = Integer.parseInt(fields[4].trim());
            info.bitrate = Integer.parseInt(fields[5].trim());
        } catch (NumberFormatException e) {
            return StreamInfo.empty();
        }
        info.songTitle = fields[6].trim();
        return info;
    }

    @Override
    protected void onPostExecute(StreamInfo result) {
        delegate.taskCompletionResult(result);
    }
}
