package com.tordenex.mayada.hanawi;

import android.media.MediaMetadataRetriever;

import java.io.IOException;
import java.util.HashMap;

/**
 * Reads the tags of a file track, given by its path or its remote address.
 */
class MetadataLoader extends TrackInfoTask<String, MediaMetadata> {

    private final TaskDelegate delegate;

    MetadataLoader(TaskDelegate delegate) {
        this.delegate = delegate;
    }

    @Override
    protected MediaMetadata doInBackground(String... uris) {
        String uri = uris[0];
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            if (uri.startsWith("http://") || uri.startsWith("https://")) {
                retriever.setDataSource(uri, new HashMap<String, String>());
            } else {
                // A "file://" uri names the same path.
                retriever.setDataSource(AudioItem.normalizeUri(uri));
            }
            return new MediaMetadata(retriever);
        } catch (RuntimeException e) {
            // missing or unreadable file, unreachable address
            return null;
        } finally {
            try {
                retriever.release();
            } catch (IOException e) {
                // nothing left to free
            }
        }
    }

    @Override
    protected void onPostExecute(MediaMetadata metadata) {
        delegate.taskCompletionResult(metadata);
    }
}
