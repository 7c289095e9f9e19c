package com.tordenex.mayada.hanawi;

import android.app.IntentService;
import android.app.Notification;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;

import java.io.IOException;

/**
 * Writes the map AudioCacheService.getCacheMap gives for FILENAME into that file of the app's
 * private files, and answers SAVED, CANCELLED or ERROR echoing FILENAME. It is started with
 * startForegroundService, so it enters the foreground as each request arrives.
 */
public class AudioCacheSaver extends IntentService {

    /**
     * Set in onDestroy on the main thread; a save not yet written then is cancelled.
     */
    private volatile boolean destroyed;

    public AudioCacheSaver() {
        super("AudioCacheSaver");
    }

    /**
     * The small notification shown while a cache file is written, on the channel that
     * AudioCacheService creates. AudioCacheUpdater shows it too.
     */
    static Notification savingNotification(Context context) {
        return new NotificationCompat.Builder(context, "audio_cache")
                .setContentTitle(context.getString(R.string.status_saving_cache))
                .setSmallIcon(android.R.drawable.stat_notify_sync)
                .setCategory(NotificationCompat.CATEGORY_SERVICE)
                .setOnlyAlertOnce(true)
                .build();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        startForeground(R.id.audio_cache_save_notification, savingNotification(this));
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null) {
            return;
        }
        String filename = intent.getStringExtra("com.tordenex.mayada.hanawi.extra.FILENAME");
        AudioCacheMap map = AudioCacheService.getCacheMap(filename);
        String result;
        if (map == null) {
            result = "ERROR";
        } else if (destroyed) {
            result = "CANCELLED";
        } else {
            try {
                map.save(this, filename);
                result = "SAVED";
            } catch (IOException e) {
                result = "ERROR";
            }
        }
        AudioCacheLoader.sendResult(this, "com.tordenex.mayada.hanawi.AudioCacheSaver.broadcast." + result,
                intent);
        stopForeground(true);
    }

    @Override
    public void onDestroy() {
        destroyed = true;
        super.onDestroy();
    }
}
