package com.tordenex.mayada.hanawi;

import android.os.AsyncTask;

/**
 * The common base of the track info loaders, so the activity holds any of them in one field and
 * stops it with cancel(true). A cancelled loader delivers no result.
 */
abstract class TrackInfoTask<Params, Result> extends AsyncTask<Params, Void, Result> {

    /**
     * Receives the tags a metadata loader read, on the main thread; null when none could be read.
     */
    interface TaskDelegate {
        void taskCompletionResult(MediaMetadata metadata);
    }
}
