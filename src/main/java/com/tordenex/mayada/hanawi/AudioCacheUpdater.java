package com.tordenex.mayada.hanawi;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * SET_DOWNLOADED marks KEY as downloaded at PATH in the cache file AUDIO_CACHE_FILENAME: in the
 * map held in memory for that file, else in the map read from it (a new one when the file is
 * missing), and writes the file. The answer carries all the extras of the request. Started with
 * startForegroundService, it enters the foreground as each request arrives.
 */
public class AudioCacheUpdater extends IntentService {

    /**
     * Set in onDestroy on the main thread; an update not yet made then is cancelled.
     */
    private volatile boolean destroyed;

    public AudioCacheUpdater() {
        super("AudioCacheUpdater");
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        startForeground(R.id.audio_cache_update_notification,
                AudioCacheSaver.savingNotification(this));
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if ((intent == null) || !"com.tordenex.mayada.hanawi.AudioCacheUpdater.action.SET_DOWNLOADED"
                .equals(intent.getAction())) {
            stopForeground(true);
            return;
        }
        String filename = intent.getStringExtra("com.tordenex.mayada.hanawi.extra.AUDIO_CACHE_FILENAME");
        String key = intent.getStringExtra("com.tordenex.mayada.hanawi.extra.KEY");
        String path = intent.getStringExtra("com.tordenex.mayada.hanawi.extra.PATH");
        String result;
        try {
            AudioCacheMap map = AudioCacheService.getCacheMap(filename);
            if (map == null) {
                try {
                    map = AudioCacheMap.load(this, filename, AudioCacheService.defaultCacheSize());
                } catch (FileNotFoundException e) {
                    map = new AudioCacheMap(AudioCacheService.defaultCacheSize(), null);
                }
            }
            if (destroyed) {
                result = "CANCELLED";
            } else {
                map.setFileName(key, new File(path).getName());
                map.setCached(key, true);
                map.setStatus(key, CacheItem.CacheState.DOWNLOADED);
                map.save(this, filename);
                result = "SAVED";
            }
        } catch (IOException e) {
            result = "ERROR";
        }
        Intent answer = new Intent("com.tordenex.mayada.hanawi.AudioCacheUpdater.broadcast." + result);
        answer.addCategory(Intent.CATEGORY_DEFAULT);
        answer.putExtras(intent);
        LocalBroadcastManager.getInstance(this).sendBroadcast(answer);
        stopForeground(true);
    }

    @Override
    public void onDestroy() {
        destroyed = true;
        super.onDestroy();
    }
}
