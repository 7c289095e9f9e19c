package com.tordenex.mayada.hanawi;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Reads a cache file from the app's private files, registers the map with
 * AudioCacheService.putCacheMap and answers with a broadcast echoing FILENAME and
 * MERGE_AND_DELETE.
 */
public class AudioCacheLoader extends IntentService {

    /**
     * Set in onDestroy on the main thread, read by the worker after it has read the file.
     */
    private volatile boolean destroyed;

    public AudioCacheLoader() {
        super("AudioCacheLoader");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null) {
            return;
        }
        String filename = intent.getStringExtra("com.tordenex.mayada.hanawi.extra.FILENAME");
        String result;
        try {
            AudioCacheMap map = AudioCacheMap.load(this, filename,
                    AudioCacheService.defaultCacheSize());
            if (destroyed) {
                result = "CANCELLED";
            } else {
                AudioCacheService.putCacheMap(filename, map);
                result = "LOADED";
            }
        } catch (FileNotFoundException e) {
            result = "FILE_NOT_FOUND";
        } catch (IOException e) {
            result = "ERROR";
        }
        sendResult(this, "com.tordenex.mayada.hanawi.AudioCacheLoader.broadcast." + result, intent);
    }

    /**
     * Broadcast a result echoing the request's FILENAME and MERGE_AND_DELETE; AudioCacheSaver
     * answers this way too.
     */
    static void sendResult(Context context, String action, Intent request) {
        Intent answer = new Intent(action);
        answer.addCategory(Intent.CATEGORY_DEFAULT);
        answer.putExtra("com.tordenex.mayada.hanawi.extra.FILENAME",
                request.getStringExtra("com.tordenex.mayada.hanawi.extra.FILENAME"));
        answer.putExtra("com.tordenex.mayada.hanawi.extra.MERGE_AND_DELETE", request.getBooleanExtra(
                "com.tordenex.mayada.hanawi.extra.MERGE_AND_DELETE", false));
        LocalBroadcastManager.getInstance(context).sendBroadcast(answer);
    }

    @Override
    public void onDestroy() {
        destroyed = true;
        super.onDestroy();
    }
}
