package com.tordenex.mayada.hanawi;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;

import java.io.IOException;

/**
 * Reads the tags of a track bundled in the assets through its file descriptor, and closes the
 * descriptor.
 */
class AssetMetadataLoader extends TrackInfoTask<AssetFileDescriptor, MediaMetadata> {

    private final TaskDelegate delegate;

    AssetMetadataLoader(TaskDelegate delegate) {
        this.delegate = delegate;
    }

    @Override
    protected MediaMetadata doInBackground(AssetFileDescriptor... files) {
        AssetFileDescriptor file = files[0];
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            retriever.setDataSource(file.getFileDescriptor(), file.getStartOffset(),
                    file.getLength());
            return new MediaMetadata(retriever);
        } catch (RuntimeException e) {
            // not a media file the retriever can read
            return null;
        } finally {
            try {
                retriever.release();
            } catch (IOException e) {
                // nothing left to free
            }
            try {
                file.close();
            } catch (IOException e) {
                // already closed
            }
        }
    }

    @Override
    protected void onPostExecute(MediaMetadata metadata) {
        delegate.taskCompletionResult(metadata);
    }
}
