package com.tordenex.mayada.hanawi;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public class AudioCacheService extends Service implements AudioCacheApi {

    static final String BROADCAST_ALREADY_IN_CACHE
            = "com.tordenex.mayada.hanawi.AudioCache.broadcast.ALREADY_IN_CACHE";
    static final String BROADCAST_CANCELLED
            = "com.tordenex.mayada.hanawi.AudioCache.broadcast.CANCELLED";
    static final String BROADCAST_DELETED
            = "com.tordenex.mayada.hanawi.AudioCache.broadcast.DELETED";
    static final String BROADCAST_DOWNLOADED
            = "com.tordenex.mayada.hanawi.AudioCache.broadcast.DOWNLOADED";
    static final String BROADCAST_DOWNLOADING
            = "com.tordenex.mayada.hanawi.AudioCache.broadcast.DOWNLOADING";
    static final String BROADCAST_ERROR
            = "com.tordenex.mayada.hanawi.AudioCache.broadcast.ERROR";
    static final String BROADCAST_LOADED
            = "com.tordenex.mayada.hanawi.AudioCache.broadcast.LOADED";
    static final String BROADCAST_SAVED
            = "com.tordenex.mayada.hanawi.AudioCache.broadcast.SAVED";
    static final String BROADCAST_STATUS_CHANGE
            = "com.tordenex.mayada.hanawi.AudioCache.broadcast.STATUS_CHANGE";

    /**
     * "" means no cache file is current.
     */
    String currentFilename = "";
    LocalBroadcastManager localBroadcastManager;

    /** Default maximum cache size */
    static int defaultCacheSize() { return 1024; }

    // Object lifetime
    private NotificationCompat.Builder notificationBuilder;
    private NotificationManager notificationManager;
    /**
     * Static, so these maps outlive the service instance that created them.
     */
    private static Map<String, AudioCacheMap> cacheMaps;

    // Action handling
    private Set<String> pendingDownloads;
    /**
     * A load waiting for the running save to end; "" when none.
     */
    private String queuedFilename = "";
    private long lastSaveTime;
    private long lastChangeTime;
    private String loadingFilename;
    private String savingFilename;
    private int activeDownloads;

    // Other broadcast receivers
    private AudioCacheLoaderReceiver loaderReceiver;
    private AudioCacheSaverReceiver saverReceiver;
    private AudioCacheUpdaterReceiver updaterReceiver;
    private FileDownloaderReceiver downloaderReceiver;

    /* Listener for the progress of the downloads */
    private StatusListener listener;

    /* Notify callback when file is deleted */
    private AudioCacheMap.DeleteCallback deleteCallback
            = new AudioCacheMap.DeleteCallback() {
        @Override
        public void onDeleted(String fromUri,
                              String toPath,
                              boolean success) {
            // Called by the cache map after it removes an item's file.
            if (success) {
                broadcastDeleted(fromUri, toPath);
            } else {
                broadcastErrorMessage(fromUri, getString(R.string.unable_to_delete_file, toPath));
            }
        }
    };

    /* Listener for status changes */
    private StatusListener statusListener = new StatusListener() {
        @Override
        public void onStatusChanged(String fromUri,
                                    CacheItem.CacheState newStatus) {
            // Any status change makes hasUnsavedChanges true until the next completed save.
            lastChangeTime = System.currentTimeMillis();
            // Transmit via broadcast
            Intent intent = new Intent();
            intent.setAction(BROADCAST_STATUS_CHANGE);
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            // The status travels as the enum constant's name.
            intent.putExtra("com.tordenex.mayada.hanawi.extra.STATUS", newStatus.name());
            intent.putExtra("com.tordenex.mayada.hanawi.extra.FILE", fromUri);
            localBroadcastManager.sendBroadcast(intent);
            // Also relay directly to the listener
            if (listener != null) {
                listener.onStatusChanged(fromUri, newStatus);
            }
        }
    };

    // In-memory cache, initially read-only
    AudioCacheMap cacheMap = new AudioCacheMap(AudioCacheService.defaultCacheSize(),
            deleteCallback);

    /**
     * Updater finished its work, notify the activity and read head
     *
     */
    public class AudioCacheUpdaterReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // Attempt to save
            if ("com.tordenex.mayada.hanawi.AudioCacheUpdater.broadcast.SAVED".equals(action)) {
                String fromUri = intent.getStringExtra("com.tordenex.mayada.hanawi.extra.KEY");
                if ((fromUri != null) && (fromUri.length() > 0)) {
                    String toPath = intent.getStringExtra("com.tordenex.mayada.hanawi.extra.PATH");
                    boolean autoplay = intent.getBooleanExtra(
                            "com.tordenex.mayada.hanawi.extra.AUTOPLAY",
                            false);
                    if (autoplay) {
                        PendingIntent autoplayIntent = intent.getParcelableExtra(
                                "com.tordenex.mayada.hanawi.extra.AUTOPLAY_INTENT");
                        if (autoplayIntent != null) {
                            // A cancelled PendingIntent only skips autoplay; the save is still
                            // reported.
                            try { autoplayIntent.send(); } catch (PendingIntent.CanceledException e) {}
                        }
                    }
                    // If this was a background save, remove the notification
                    if (isPending(fromUri)) {
                        removePendingDownload(fromUri);
                        broadcastDownloaded(fromUri, toPath);
                        decrementActiveDownloads();
                    } else {
                        broadcastDownloaded(fromUri, toPath);
                    }
                }
            } else
            // Attempt to cancel
            if ("com.tordenex.mayada.hanawi.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {
                String fromUri = intent.getStringExtra("com.tordenex.mayada.hanawi.extra.KEY");
                if ((fromUri != null) && (fromUri.length() > 0)) {
                    // If this was a background save, remove the notification
                    if (isPending(fromUri)) {
                        removePendingDownload(fromUri);
                        decrementActiveDownloads();
                    }
                }
            } else
            // Attempt to error
            if ("com.tordenex.mayada.hanawi.AudioCacheUpdater.broadcast.ERROR".equals(action)) {
                String fromUri = intent.getStringExtra("com.tordenex.mayada.hanawi.extra.KEY");
                if ((fromUri != null) && (fromUri.length() > 0)) {
                    // If this was a background save, remove the notification
                    if (isPending(fromUri)) {
                        removePendingDownload(fromUri);
                        decrementActiveDownloads();
                    }
                }
            }
        }

    }

    /**
     * Intercept broadcasts related to file downloads as they happen. Update the cache item and
     * update the notification as events occur.
     *
     */
    public class FileDownloaderReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // Is this for the current cache?
            String filename = intent.getStringExtra("com.tordenex.mayada.hanawi.extra.AUDIO_CACHE_FILENAME");
            // Downloads carry the cache filename that was current when they were enqueued. If the
            // current file changed meanwhile, the result is handled as a background download. A
            // download enqueued while currentFilename was empty carries an empty name, which still
            // matches here while it stays empty.
            boolean isCurrentCache = (filename != null) &&
                    filename.equals(currentFilename);
            if ("com.tordenex.mayada.hanawi.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
                String fromUri = intent.getStringExtra("com.tordenex.mayada.hanawi.extra.FROM_URI");
                if ((fromUri != null) && (fromUri.length() > 0)) {
                    // Results for the current cache always update the map. Results for another
                    // cache file touch the current map only when it already reports the item as
                    // ready.
                    boolean update = isCurrentCache || cacheMap.isItemReady(fromUri);
                    if (update) {
                        String toPath = intent.getStringExtra("com.tordenex.mayada.hanawi.extra.TO_PATH");
                        cacheMap.setStatus(fromUri, CacheItem.CacheState.DOWNLOADING);
                        addPendingDownload(fromUri);
                        broadcastDownloading(fromUri, toPath);
                    }
                }
            }
            if ("com.tordenex.mayada.hanawi.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
                String fromUri = intent.getStringExtra("com.tordenex.mayada.hanawi.extra.FROM_URI");
                if ((fromUri != null) && (fromUri.length() > 0)) {
                    boolean update = isCurrentCache || cacheMap.isItemReady(fromUri);
                    if (update) {
                        String toPath = intent.getStringExtra("com.tordenex.mayada.hanawi.extra.TO_PATH");
                        cacheMap.setCached(fromUri, true);
                        cacheMap.setStatus(fromUri, CacheItem.CacheState.DOWNLOADED);
                        boolean autoplay = intent.getBooleanExtra(
                                "com.tordenex.mayada.hanawi.extra.AUTOPLAY",
                                false);
                        // A background download for a cache file autoplays and broadcasts once
                        // the updater has saved it.
                        boolean background = !isCurrentCache && (filename != null) && !filename.isEmpty();
                        if (autoplay && !background) {
                            PendingIntent autoplayIntent = intent.getParcelableExtra(
                                    "com.tordenex.mayada.hanawi.extra.AUTOPLAY_INTENT");
                            if (autoplayIntent != null) {
                                try { autoplayIntent.send(); } catch (PendingIntent.CanceledException e) {}
                            }
                        }
                        // Read before removePendingDownload, because afterwards isPending is false
                        // for this uri and the active count would never be decremented. A result
                        // for the current cache always counts, even if the uri was never added
                        // here.
                        boolean wasPending = isCurrentCache || isPending(fromUri);
                        removePendingDownload(fromUri);
                        if (!background) {
                            broadcastDownloaded(fromUri, toPath);
                        }
                        if (wasPending) {
                            decrementActiveDownloads();
                        }
                    }
                    // If this is a background download, persist it to the cache file
                    if (!isCurrentCache) {
                        String toPath = intent.getStringExtra("com.tordenex.mayada.hanawi.extra.TO_PATH");
                        enqueueSetDownloaded(filename, fromUri, toPath, intent);
                    }
                }
            } else if ("com.tordenex.mayada.hanawi.FileDownloader.broadcast.PROGRESS".equals(action)) {
                String fromUri = intent.getStringExtra("com.tordenex.mayada.hanawi.extra.FROM_URI");
                if ((fromUri != null) && (fromUri.length() > 0)) {
                    boolean update = isCurrentCache || cacheMap.isItemReady(fromUri);
                    if (update) {
                        long currSize = intent.getLongExtra(
                                "com.tordenex.mayada.hanawi.extra.PROGRESS_BYTES",
                                0);
                        long maxSize = intent.getLongExtra(
                                "com.tordenex.mayada.hanawi.extra.TOTAL_BYTES",
                                0);
                        String toPath = intent.getStringExtra("com.tordenex.mayada.hanawi.extra.TO_PATH");
                        // Shows only the last path segment, for example "/sdcard/Music/a.mp3"
                        // becomes "a.mp3".
                        String from = toPath != null ? fileNameOf(toPath) : "";
                        Notification notification = getNotificationBuilder()
                                .setContentText(from)
                                .setProgress((int)maxSize, (int)currSize, false)
                                .build();
                        // Uses the same id as startForeground, so the progress replaces the
                        // foreground notification instead of adding one.
                        notificationManager.notify(R.id.audio_download_notification, notification);
                    }
                }
            } else if ("com.tordenex.mayada.hanawi.FileDownloader.broadcast.CANCELLED".equals(action)) {
                String fromUri = intent.getStringExtra("com.tordenex.mayada.hanawi.extra.FROM_URI");
                if ((fromUri != null) && (fromUri.length() > 0)) {
                    boolean update = isCurrentCache || cacheMap.isItemReady(fromUri);
                    if (update) {
                        cacheMap.setStatus(fromUri, CacheItem.CacheState.CANCELLED);
                        if (isCurrentCache || isPending(fromUri)) {
                            removePendingDownload(fromUri);
                            decrementActiveDownloads();
                        }
                    }
                }
            } else if ("com.tordenex.mayada.hanawi.FileDownloader.broadcast.ERROR".equals(action)) {
                String fromUri = intent.getStringExtra("com.tordenex.mayada.hanawi.extra.FROM_URI");
                if ((fromUri != null) && (fromUri.length() > 0)) {
                    boolean update = isCurrentCache || cacheMap.isItemReady(fromUri);
                    if (update) {
                        cacheMap.setStatus(fromUri, CacheItem.CacheState.ERROR);
                        String errorMessage = intent.getStringExtra("com.tordenex.mayada.hanawi.extra.ERROR_MESSAGE");
                        if ((errorMessage != null) && (errorMessage.length() > 0)) {
                            Intent errorIntent = new Intent();
                            errorIntent.setAction(BROADCAST_ERROR);
                            errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // Here the FILE extra carries the downloader's message rather than a
                            // uri, unlike broadcastErrorMessage.
                            errorIntent.putExtra("com.tordenex.mayada.hanawi.extra.FILE", errorMessage);
                            localBroadcastManager.sendBroadcast(errorIntent);
                        } else {
                            broadcastError();
                        }
                        if (isCurrentCache || isPending(fromUri)) {
                            removePendingDownload(fromUri);
                            decrementActiveDownloads();
                        }
                    }
                }
            }
        }

    }

    /**
     * When the current cache is saved, check for a subsequent cache pending load; if one exists
     * and no other loads are pending, fire off the loading of the next cache. Otherwise just
     * notify the activity of the save via broadcast.
     *
     */
    public class AudioCacheSaverReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.tordenex.mayada.hanawi.AudioCacheSaver.broadcast.SAVED".equals(action)) {
                String filename = intent.getStringExtra("com.tordenex.mayada.hanawi.extra.FILENAME");
                // Only the result for the save in flight is acted on. Clearing savingFilename lets
                // startSaver accept the same file again.
                if ((filename != null) && (filename.equals(savingFilename))) {
                    // Mark the save
                    lastSaveTime = System.currentTimeMillis();
                    // Broadcast the save
                    broadcastSaved(filename);
                    savingFilename = "";
                    // Load the next cache?
                    if ((queuedFilename != null) && (queuedFilename.length() > 0)) {
                        startLoader(queuedFilename);
                        queuedFilename = "";
                    }
                }
            } else if ("com.tordenex.mayada.hanawi.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
                String filename = intent.getStringExtra("com.tordenex.mayada.hanawi.extra.FILENAME");
                if ((filename != null) && (filename.equals(savingFilename))) {
                    // Notify the activity of cancel
                    broadcastCancelled(filename);
                    savingFilename = "";
                    // Load the next cache?
                    if ((queuedFilename != null) && (queuedFilename.length() > 0)) {
                        startLoader(queuedFilename);
                        queuedFilename = "";
                    }
                }
            } else if ("com.tordenex.mayada.hanawi.AudioCacheSaver.broadcast.ERROR".equals(action)) {
                String filename = intent.getStringExtra("com.tordenex.mayada.hanawi.extra.FILENAME");
                if ((filename != null) && (filename.equals(savingFilename))) {
                    // Notify the activity of error
                    broadcastError();
                    savingFilename = "";
                    // Load the next cache?
                    if ((queuedFilename != null) && (queuedFilename.length() > 0)) {
                        startLoader(queuedFilename);
                        queuedFilename = "";
                    }
                }
            }
        }

    }

    /**
     * After the next cache is loaded, change the current cache and notify the activity
     *
     */
    public class AudioCacheLoaderReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.tordenex.mayada.hanawi.AudioCacheLoader.broadcast.LOADED".equals(action)) {
                String filename = intent.getStringExtra("com.tordenex.mayada.hanawi.extra.FILENAME");
                if ((filename != null) && (filename.length() > 0)) {
                    boolean deleteOnLoad = intent.getBooleanExtra(
                            "com.tordenex.mayada.hanawi.extra.MERGE_AND_DELETE",
                            false);
                    // MERGE_AND_DELETE loads fold a background cache file into the current cache
                    // and then delete that file. Nothing is broadcast when no in-memory map exists
                    // for it.
                    if (deleteOnLoad) {
                        // Merge the loaded cache into the current one
                        if (mergeAndDelete(filename)) {
                            lastChangeTime = System.currentTimeMillis();
                            broadcastLoaded(filename);
                        }
                    } else {
                        // A plain load is applied only when it is for the current file. A load
                        // for any other file stays registered under its name and only ends here.
                        if (filename.equals(currentFilename)) {
                            openCache(filename, true); // merge current cache with loaded cache!
                            if (filename.equals(queuedFilename)) {
                                queuedFilename = "";
                            }
                            lastChangeTime = System.currentTimeMillis();
                            broadcastLoaded(filename);
                            loadingFilename = "";
                        } else if (filename.equals(loadingFilename)) {
                            loadingFilename = "";
                        }
                    }
                }
            } else if ("com.tordenex.mayada.hanawi.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
                String filename = intent.getStringExtra("com.tordenex.mayada.hanawi.extra.FILENAME");
                if ((filename != null) && (filename.equals(loadingFilename))) {
                    broadcastCancelled(filename);
                    loadingFilename = "";
                }
            } else if ("com.tordenex.mayada.hanawi.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {
                String filename = intent.getStringExtra("com.tordenex.mayada.hanawi.extra.FILENAME");
                boolean deleteOnLoad = intent.getBooleanExtra(
                        "com.tordenex.mayada.hanawi.extra.MERGE_AND_DELETE",
                        false);
                // A missing file on the merge path is remembered in preferences. On the plain
                // path, an error is broadcast only for the load being tracked.
                if (deleteOnLoad) {
                    markNotFound(AudioCacheService.this, filename);
                } else {
                    if ((filename != null) && (filename.equals(loadingFilename))) {
                        broadcastError();
                        loadingFilename = "";
                    }
                }
            } else if ("com.tordenex.mayada.hanawi.AudioCacheLoader.broadcast.ERROR".equals(action)) {
                String filename = intent.getStringExtra("com.tordenex.mayada.hanawi.extra.FILENAME");
                boolean deleteOnLoad = intent.getBooleanExtra(
                        "com.tordenex.mayada.hanawi.extra.MERGE_AND_DELETE",
                        false);
                // Errors from merge-and-delete loads are dropped silently. Only the tracked plain
                // load reports an error.
                if (!deleteOnLoad) {
                    if ((filename != null) && (filename.equals(loadingFilename))) {
                        broadcastError();
                        loadingFilename = "";
                    }
                }
            }
        }

    }

    @Override
    public void onCreate() {
        super.onCreate();

        // Instance initializers
        localBroadcastManager = LocalBroadcastManager.getInstance(this);
        ConnectivityChecker.init(this);
        notificationManager = (NotificationManager)getSystemService(Context.NOTIFICATION_SERVICE);

        // Create the channel for notifications
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel notificationChannel
                    = new NotificationChannel("audio_cache",
                                              getString(R.string.audio_manager_notification_channel),
                                              NotificationManager.IMPORTANCE_LOW);
            // Low importance, hidden on the lock screen, no badge, lights or vibration: progress
            // updates stay quiet.
            notificationChannel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            notificationChannel.setShowBadge(false);
            notificationChannel.enableLights(false);
            notificationChannel.enableVibration(false);
            notificationManager.createNotificationChannel(notificationChannel);
        }

        // Create the in-memory cache map on creation
        if ((cacheMap == null) || (cacheMap == AudioCacheMap.EMPTY)) {
            cacheMap = new AudioCacheMap(defaultCacheSize(), deleteCallback);
        }
        cacheMap.statusListener = statusListener;

        // Register broadcast receivers
        if (downloaderReceiver == null) {
            IntentFilter filter = new IntentFilter("com.tordenex.mayada.hanawi.FileDownloader.broadcast.DOWNLOADED");
            filter.addAction("com.tordenex.mayada.hanawi.FileDownloader.broadcast.DOWNLOADING");
            filter.addAction("com.tordenex.mayada.hanawi.FileDownloader.broadcast.PROGRESS");
            filter.addAction("com.tordenex.mayada.hanawi.FileDownloader.broadcast.CANCELLED");
            filter.addAction("com.tordenex.mayada.hanawi.FileDownloader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            downloaderReceiver = new FileDownloaderReceiver();
            localBroadcastManager.registerReceiver(downloaderReceiver, filter);
        }
        if (saverReceiver == null) {
            IntentFilter filter = new IntentFilter("com.tordenex.mayada.hanawi.AudioCacheSaver.broadcast.SAVED");
            filter.addAction("com.tordenex.mayada.hanawi.AudioCacheSaver.broadcast.CANCELLED");
            filter.addAction("com.tordenex.mayada.hanawi.AudioCacheSaver.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            saverReceiver = new AudioCacheSaverReceiver();
            localBroadcastManager.registerReceiver(saverReceiver, filter);
            // Cleared so a leftover name cannot block startSaver.
            savingFilename = "";
        }
        if (loaderReceiver == null) {
            IntentFilter filter = new IntentFilter("com.tordenex.mayada.hanawi.AudioCacheLoader.broadcast.LOADED");
            filter.addAction("com.tordenex.mayada.hanawi.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
            filter.addAction("com.tordenex.mayada.hanawi.AudioCacheLoader.broadcast.CANCELLED");
            filter.addAction("com.tordenex.mayada.hanawi.AudioCacheLoader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            loaderReceiver = new AudioCacheLoaderReceiver();
            localBroadcastManager.registerReceiver(loaderReceiver, filter);
            // Cleared so a leftover name cannot block startLoader.
            loadingFilename = "";
        }
        if (updaterReceiver == null) {
            IntentFilter filter = new IntentFilter("com.tordenex.mayada.hanawi.AudioCacheUpdater.broadcast.SAVED");
            filter.addAction("com.tordenex.mayada.hanawi.AudioCacheUpdater.broadcast.CANCELLED");
            filter.addAction("com.tordenex.mayada.hanawi.AudioCacheUpdater.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            updaterReceiver = new AudioCacheUpdaterReceiver();
            localBroadcastManager.registerReceiver(updaterReceiver, filter);
        }
    }

    @Override
    public void onDestroy() {
        // Unregister broadcast receivers
        if (downloaderReceiver != null) {
            localBroadcastManager.unregisterReceiver(downloaderReceiver);
            downloaderReceiver = null;
        }
        if (saverReceiver != null) {
            localBroadcastManager.unregisterReceiver(saverReceiver);
            saverReceiver = null;
            savingFilename = "";
        }
        if (loaderReceiver != null) {
            localBroadcastManager.unregisterReceiver(loaderReceiver);
            loaderReceiver = null;
            loadingFilename = "";
        }
        if (updaterReceiver != null) {
            localBroadcastManager.unregisterReceiver(updaterReceiver);
            updaterReceiver = null;
        }

        // Cleanup
        saveIfChanged();
        // The map may stay reachable through the static cacheMaps after this service is gone.
        // Detaching the callbacks keeps later status or delete events from reaching a destroyed
        // service.
        if (cacheMap != null) {
            cacheMap.statusListener = null;
            cacheMap.deleteCallback = null;
        }
        cacheMap = null;

        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        String action = intent.getAction();
        if (action.equals("com.tordenex.mayada.hanawi.AudioCache.action.START")) {
            // Nothing to do
        } else if (action.equals("com.tordenex.mayada.hanawi.AudioCache.action.SAVE_CACHE")) {
            String filename = intent.getStringExtra("com.tordenex.mayada.hanawi.extra.FILENAME");
            // An empty or missing FILENAME falls back to the current cache file. If both are
            // empty, startSaver ignores the request.
            if (((filename == null) || (filename.length() == 0)) && (currentFilename != null) && (currentFilename.length() > 0)) {
                filename = currentFilename;
            }
            boolean ifChanged = intent.getBooleanExtra("com.tordenex.mayada.hanawi.extra.ONLY_IF_CHANGED", false);
            // With ONLY_IF_CHANGED the save is skipped unless a change is newer than the last
            // save.
            if (!ifChanged || hasUnsavedChanges()) {
                saveCache(filename);
            }
        } else if (action.equals("com.tordenex.mayada.hanawi.AudioCache.action.LOAD_CACHE")) {
            String filename = intent.getStringExtra("com.tordenex.mayada.hanawi.extra.FILENAME");
            // Same fallback as for saving. startLoader ignores an empty name.
            if (((filename == null) || (filename.length() == 0)) && (currentFilename != null) && (currentFilename.length() > 0)) {
                filename = currentFilename;
            }
            startLoader(filename);
        } else if (action.equals("com.tordenex.mayada.hanawi.AudioCache.action.SET_ITEM")) {
            // do nothing
        } else if (action.equals("com.tordenex.mayada.hanawi.AudioCache.action.DOWNLOAD")) {
            String fromUri = intent.getStringExtra("com.tordenex.mayada.hanawi.extra.FROM_URI");
            boolean overwrite = intent.getBooleanExtra("com.tordenex.mayada.hanawi.extra.OVERWRITE", false);
            boolean autoplay = intent.getBooleanExtra("com.tordenex.mayada.hanawi.extra.AUTOPLAY", false);
            PendingIntent autoplayIntent = intent.getParcelableExtra("com.tordenex.mayada.hanawi.extra.AUTOPLAY_INTENT");
            enqueueDownload(fromUri, overwrite, autoplay, autoplayIntent);
        } else if (action.equals("com.tordenex.mayada.hanawi.AudioCache.action.DELETE")) {
            String filename = intent.getStringExtra("com.tordenex.mayada.hanawi.extra.FROM_URI");
            deleteItem(filename);
        }
        // START_NOT_STICKY: after being killed, the system does not restart the service with a
        // null intent.
        return Service.START_NOT_STICKY;
    }

    // This method must be overridden to support Bound Services
    @Override
    public IBinder onBind(Intent intent) {
        return new ServiceBinder<>(this);
    }

    /**
     * Returning true makes the system call onRebind for later clients.
     */
    @Override
    public boolean onUnbind(Intent intent) {
        // The system calls onRebind for clients that bind later.
        return true;
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        super.onTaskRemoved(rootIntent);

        // Keep running in the background
    }

    /**
     * When an item is deleted, remove it from the cache
     *
     * @param filename The uri of the item to delete
     */
    public boolean deleteItem(final String filename) {
        // Deletion is refused while offline, and for items not marked cached; both return false.
        if ((cacheMap != null) &&
                (filename != null) &&
                (filename.length() > 0) &&
                ConnectivityChecker.isConnected() &&
                (cacheMap.isCached(filename))) {
            final String path = cacheMap.getItemPath(filename);
            if ((path != null) && (path.length() > 0)) {
                File file = new File(path);
                // A file already missing from disk only resets the item flags, and nothing is
                // broadcast.
                if (file.exists()) {
                    FileDeleteTask task = new FileDeleteTask(new FileDeleteTask.DeleteResultListener() {
                        @Override
                        public void onResult(boolean success) {
                            if (success) {
                                cacheMap.setCached(filename, false);
                                cacheMap.setStatus(filename, CacheItem.CacheState.READY);
                                broadcastDeleted(filename, path);
                            } else {
                                broadcastErrorMessage(filename, getString(R.string.unable_to_delete_file, path));
                            }
                        }
                    });
                    task.execute(path);
                } else {
                    cacheMap.setCached(filename, false);
                    cacheMap.setStatus(filename, CacheItem.CacheState.READY);
                }
            }
            // True means the request was accepted. The outcome of the file deletion arrives later
            // as a DELETED or ERROR broadcast.
            return true;
        } else {
            return false;
        }
    }

    /**
     * When an item is requested, enqueue a download for the item.
     *
     * @param uri The media uri of the music file to download
     * @param overwrite If false, a file that is already in the cache is not downloaded again
     * @return True if the item is already pending, already in the cache or its download was
     *         started; false otherwise
     */
    @Override
    public boolean enqueueDownload(final String uri,
                                   final boolean overwrite,
                                   final boolean autoplay,
                                   final PendingIntent autoplayIntent) {
        // Already pending? Then do nothing
        if (isPending(uri)) {
            return true;
        }
        // Use the current cache
        AudioCacheMap localCache = cacheMap;
        // Cannot request a download if there is no online cache
        if ((localCache == null) || (uri == null) || (uri.length() == 0)) {
            return false;
        }
        // If the uri is cached and we are not to overwrite, alert the user of this fact
        if (!overwrite && localCache.isCached(uri)) {
            String path = localCache.getItemPath(uri);
            File file = new File(path);
            if (file.exists()) {
                localCache.setStatus(uri, CacheItem.CacheState.READY);
                broadcastAlreadyInCache(uri, path);
                return true;
            }
        }
        // Fail if there is no connectivity
        if (!ConnectivityChecker.isConnected()) {
            return false;
        }
        // Notify the user that a download job is occurring
        Notification notification = getNotificationBuilder()
                .setContentText("")
                .build();
        // Counts one active download and enters the foreground with the shared notification.
        showForegroundNotification(notification);
        // Update the cache item
        localCache.setStatus(uri, CacheItem.CacheState.QUEUED);
        // Download the uri and save it to the cache
        File path = new File(localCache.getCacheDirectory());
        path.mkdirs();
        // Save this file
        String saveFile = localCache.makeFileName(uri);
        localCache.setFileName(uri, saveFile);
        // Enqueue the system download
        Intent intent = new Intent(AudioCacheService.this, FileDownloader.class);
        intent.putExtra("com.tordenex.mayada.hanawi.extra.FROM_URI", uri);
        intent.putExtra("com.tordenex.mayada.hanawi.extra.TO_PATH", localCache.getItemPath(uri));
        intent.putExtra("com.tordenex.mayada.hanawi.extra.ACCEPT_HEADER", "audio/*");
        intent.putExtra("com.tordenex.mayada.hanawi.extra.AUTOPLAY", autoplay);
        // Lets FileDownloaderReceiver tell whether a result belongs to the cache that was current
        // at enqueue time.
        intent.putExtra("com.tordenex.mayada.hanawi.extra.AUDIO_CACHE_FILENAME", currentFilename);
        intent.putExtra("com.tordenex.mayada.hanawi.extra.TIMESTAMP", System.currentTimeMillis());
        if (autoplayIntent != null) {
            intent.putExtra("com.tordenex.mayada.hanawi.extra.AUTOPLAY_INTENT", autoplayIntent);
        }
        // The caller's overwrite flag is consumed by the already-in-cache check above. The
        // downloader always receives false.
        intent.putExtra("com.tordenex.mayada.hanawi.extra.OVERWRITE", false);
        // Reject responses that use HTML mime-types
        ArrayList<String> unacceptable = new ArrayList<>();
        unacceptable.add("text/html");
        intent.putStringArrayListExtra("com.tordenex.mayada.hanawi.extra.UNACCEPTABLE_MIME_TYPES", unacceptable);
        startService(intent);
        // Add this uri to the background downloads pending
        addPendingDownload(uri);
        // Return user of success
        return true;
    }

    /**
     * Enqueue a download for the item without overwriting and without autoplay.
     *
     * @param uri The media uri of the music file to download
     * @return The result of enqueueDownload
     */
    @Override
    public boolean downloadItem(String uri) {
        return enqueueDownload(uri, false, false, null);
    }

    /**
     * Return the directory of the current cache
     *
     * @return The cache directory; otherwise, "".
     */
    public String getCacheDirectory() {
        if (cacheMap != null) {
            return cacheMap.getCacheDirectory();
        }
        return "";
    }

    /**
     * The path a cached file of the given name has in the cache directory
     *
     * @param name The name of the cached file
     * @return The path of the file, whether or not it exists
     */
    public String getCacheFilePath(String name) {
        return new File(getCacheDirectory(), name).getPath();
    }

    /**
     * When an item's cached path is requested, return that path, if it exists
     *
     * @param uri The media uri of the music file whose file we want
     * @return Path of the downloaded file on the local file system, if it exists; otherwise, "".
     */
    @Override
    public String getItemPath(String uri) {
        if (cacheMap != null) {
            return cacheMap.getItemPath(uri);
        } else {
            return "";
        }
    }

    /**
     * When an item's name is requested, return the name of the downloaded file, if it exists
     *
     * @param uri The media uri of the music file whose name we want
     * @return The name of the downloaded file on the local file system, if it exists; otherwise, "".
     */
    @Override
    public String getItemName(String uri) {
        if (cacheMap != null) {
            return cacheMap.getItemName(uri);
        } else {
            return "";
        }
    }

    /**
     * When an item is requested, determine if it is already downloaded to the cache
     *
     * @param uri The media uri of the music file to check for
     * @return True if the item is cached; false otherwise or when there is no cache.
     */
    @Override
    public boolean isCached(String uri) {
        if (cacheMap != null) {
            return cacheMap.isCached(uri);
        } else {
            return false;
        }
    }

    /**
     * Ask the current cache whether the item is ready
     *
     * @param uri The media uri of the music file to check for
     * @return The answer of the current cache; false when there is no cache.
     */
    @Override
    public boolean isItemReady(String uri) {
        if (cacheMap != null) {
            return cacheMap.isItemReady(uri);
        } else {
            return false;
        }
    }

    /**
     * This method returns the cache item matching this uri. If there is no cache, an empty
     * cache item is returned.
     *
     * @param uri The media uri of the music file to return
     * @return A cache item that represents the music file
     */
    @Override
    public CacheItem getItem(String uri) {
        if (cacheMap != null) {
            return cacheMap.getItem(uri);
        } else {
            return CacheItem.empty();
        }
    }

    /**
     * Set the status of a cached item
     *
     * @param filename The uri of the item
     * @param newStatus The new status of the item
     */
    @Override
    public void setItemStatus(String filename, CacheItem.CacheState newStatus) {
        // Save the status change to the cached item
        if (cacheMap != null) {
            cacheMap.setStatus(filename, newStatus);
        }
    }

    /**
     * Update a cached item
     *
     * @param filename The uri of the item
     * @param expires The value passed on to the cache item
     * @param newStatus The new status of the item
     */
    @Override
    public void updateItem(String filename, int expires, CacheItem.CacheState newStatus) {
        // Save the status change to the cached item
        if (cacheMap != null) {
            cacheMap.update(filename, expires, newStatus);
        }
    }

    /**
     * Set the cached flag of an item
     *
     * @param filename The uri of the item
     * @param value The flag passed on to the cache item
     */
    @Override
    public void setItemKeep(String filename, boolean value) {
        // Save the status change to the cached item
        if (cacheMap != null) {
            cacheMap.setCached(filename, value);
        }
    }

    /**
     * When an item's priority is requested to be changed, set it
     *
     * @param filename The uri of the item
     * @param priority The new priority
     */
    @Override
    public void setItemPriority(String filename, int priority) {
        // Save the status change to the cached item
        if (cacheMap != null) {
            cacheMap.setPriority(filename, priority);
        }
    }

    /**
     * When the cache is requested to be saved, start the saver
     *
     * @param file The filename of the cache file
     */
    void saveCache(String file) {
        startSaver(file, cacheMap);
    }

    /**
     * Make the cache of the given file the current one; when it is not in memory yet, start the
     * loader
     *
     * @param file The filename of the cache file to open
     * @param merge Whether to merge the previous current cache into the opened one
     */
    void openCache(String file, boolean merge) {
        // No in-memory map for this file: a fresh empty map becomes current and is registered
        // under the name, and the loader is started. Its LOADED result calls back here with merge
        // set and finds this same map.
        AudioCacheMap newCache = getCacheMap(file);
        if (newCache == null) {
            cacheMap = new AudioCacheMap(defaultCacheSize(), deleteCallback);
            cacheMap.statusListener = statusListener;
            putCacheMap(file, cacheMap);
            startLoader(file);
        } else {
            newCache.deleteCallback = deleteCallback;
            newCache.statusListener = statusListener;
            // Merging needs two distinct maps. The map being opened absorbs the entries of the one
            // it replaces.
            if (merge && (cacheMap != null) && (newCache != cacheMap)) {
                newCache.mergeFrom(cacheMap);
            }
            cacheMap = newCache;
        }
        // Set last. The loader receiver applies a plain LOADED result only when its filename
        // equals this value.
        currentFilename = file;
    }

    /**
     * Stop using the cache of the given file when it is the current one: a new empty map becomes
     * current and the closed map no longer reports to this service. The closed map stays
     * registered under its name, so a save still running can read it and downloads finished for
     * it are written into it through the updater.
     *
     * @param file The filename of the cache file to close
     */
    void closeCache(String file) {
        if ((file != null) && (file.length() > 0) && file.equals(currentFilename)) {
            if (cacheMap != null) {
                cacheMap.statusListener = null;
                cacheMap.deleteCallback = null;
            }
            cacheMap = new AudioCacheMap(defaultCacheSize(), deleteCallback);
            cacheMap.statusListener = statusListener;
            currentFilename = "";
        }
    }

    /**
     * Whether the service's loader is reading the given cache file.
     *
     * @param service The cache service; null reports false
     * @param filename The cache filename
     */
    static boolean isCacheLoading(AudioCacheService service, String filename) {
        return (service != null) && (filename != null) && (filename.length() > 0)
                && filename.equals(service.loadingFilename);
    }

    /**
     * Ask the updater to mark the item as downloaded in the given cache file.
     *
     * @param fromUri The source uri of the file
     * @param toPath The destination path where the file was downloaded
     * @param filename The cache filename to update
     * @param intent if defined, its extras are copied into the request
     */
    private void enqueueSetDownloaded(String filename, String fromUri, String toPath, Intent intent) {
        if ((filename != null) && !filename.isEmpty() &&
            (fromUri != null) && !fromUri.isEmpty() &&
            (toPath != null) && !toPath.isEmpty()) {
            // Update the background cache map in file, asynchronously
            Intent updateFileIntent = new Intent("com.tordenex.mayada.hanawi.AudioCacheUpdater.action.SET_DOWNLOADED", null,
                    getApplicationContext(), AudioCacheUpdater.class);
            if (intent != null) {
                // The original extras are copied first, so the explicit FILENAME, KEY and PATH
                // below override them. AUTOPLAY and AUTOPLAY_INTENT travel on to the updater,
                // whose SAVED result fires autoplay.
                updateFileIntent.putExtras(intent.getExtras());
            }
            updateFileIntent.putExtra("com.tordenex.mayada.hanawi.extra.AUDIO_CACHE_FILENAME", filename);
            updateFileIntent.putExtra("com.tordenex.mayada.hanawi.extra.KEY", fromUri);
            updateFileIntent.putExtra("com.tordenex.mayada.hanawi.extra.PATH", toPath);
            // On API 26 and later, a service started this way must call startForeground soon after
            // starting.
            ContextCompat.startForegroundService(this, updateFileIntent);
        }
    }

    /**
     * Store the in-memory cache map for a filename; a null cache map removes the entry.
     *
     * @param filename The filename to which the file is saved
     * @param newCache A cache map to save to this filename
     */
    static public void putCacheMap(String filename,
                                   AudioCacheMap newCache) {
        // Null or empty filenames are ignored. A null map removes the entry instead of storing
        // null.
        if ((filename != null) && (filename.length() > 0)) {
            if (cacheMaps == null) {
                // Created lazily and static, so maps survive across service instances and are
                // shared with code that reaches them by filename.
                cacheMaps = new ConcurrentHashMap<String, AudioCacheMap>();
            }
            if (newCache != null) {
                cacheMaps.put(filename, newCache);
            } else {
                cacheMaps.remove(filename);
            }
        }
    }

    /**
     * Get the in-memory cache map that represents the file.
     *
     * @param filename The filename to read
     * @return A cache map for this filename; or null if the cache map has yet to be set
     */
    static public AudioCacheMap getCacheMap(String filename) {
        if ((filename != null) && (filename.length() > 0) && (cacheMaps != null)) {
            return cacheMaps.get(filename);
        } else {
            return null;
        }
    }

    /**
     * Check whether a cache file was recorded as not found on disk
     *
     * @param context The application context
     * @param filename The cache filename
     */
    static boolean wasNotFound(Context context, String filename) {
        boolean notFound = false;
        // The filename must not be null here; an empty name reports false.
        if (filename.length() > 0) {
            SharedPreferences storage = context.getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
            if (storage != null) {
                // Example: filename "cache1" is stored under the key "notfound_cache1".
                String key = "notfound_" + filename;
                notFound = storage.getBoolean(key, false);
            }
        }
        return notFound;
    }

    /**
     * Record that a cache file was not found on disk
     *
     * @param context The application context
     * @param filename The cache filename
     */
    static private void markNotFound(Context context, String filename) {
        if ((filename != null) && (filename.length() > 0)) {
            SharedPreferences storage = context.getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
            if (storage != null) {
                SharedPreferences.Editor editor = storage.edit();
                if (editor != null) {
                    String key = "notfound_" + filename;
                    editor.putBoolean(key, true);
                    // apply writes asynchronously, so the flag can be read back immediately from
                    // the same preferences object.
                    editor.apply();
                }
            }
        }
    }

    /**
     * Merge the contents of this cache file into the current cache, then delete it
     *
     * @param filename The cache filename to merge
     * @return True if an in-memory cache map existed for the file and was merged
     */
    private boolean mergeAndDelete(String filename) {
        // Check for filename legality; you cannot merge_and_delete the current cache
        if ((filename == null) || (filename.length() == 0) || filename.equals(currentFilename)) {
            // A file cannot be merged into itself. The current cache is always refused.
            return false;
        }
        // Merge and delete only if a cache map exists for this file
        AudioCacheMap queuedCache = getCacheMap(filename);
        if (queuedCache != null) {
            queuedCache.deleteCallback = deleteCallback;
            queuedCache.statusListener = statusListener;
            if ((queuedCache != cacheMap) && (cacheMap != null)) {
                // The background map absorbs the current entries and then becomes the current
                // map. It is registered under currentFilename, and its own filename entry is
                // dropped further down.
                queuedCache.mergeFrom(cacheMap); // try to merge the background cache into the existing cache
            }
            cacheMap = queuedCache; // update the current cache
            // The merged map now also stands for the current file's entry.
            putCacheMap(currentFilename, cacheMap); // update the current cache
            // The cache filename names a file in the app's private files directory. Its deletion
            // runs in the background and the result is ignored.
            File file = getFileStreamPath(filename);
            final String path = file.getAbsolutePath();
            if (file.exists()) {
                // Create a background task to delete the file from disk
                FileDeleteTask task = new FileDeleteTask(new FileDeleteTask.DeleteResultListener() {
                    @Override
                    public void onResult(boolean success) {
                        // Do nothing...
                    }
                });
                task.execute(path);
            }
            // Remember that this cache file no longer exists
            markNotFound(AudioCacheService.this, filename);
            // Remove the reference in memory
            if ((filename != null) && (filename.length() > 0) && (cacheMaps != null)) {
                // Drops the background file's in-memory map now that its entries live in the
                // current map.
                cacheMaps.remove(filename);
            }
            return true;
        }
        return false;
    }

    /**
     * Save the cache to disk if it has changed since last saved
     */
    private void saveIfChanged() {
        if (hasUnsavedChanges()) {
            saveCache(currentFilename);
        }
    }

    /**
     * Start a loader to load the next state of the cache
     *
     * @param filename The cache filename
     */
    void startLoader(String filename) {
        // A load already in flight for the same file is not started twice. loadingFilename is set
        // before the loader starts so the loader receiver can match its result.
        if ((filename != null) && (filename.length() > 0) && (!filename.equals(loadingFilename))) {
            Intent intent = new Intent(AudioCacheService.this, AudioCacheLoader.class);
            intent.putExtra("com.tordenex.mayada.hanawi.extra.FILENAME", filename);
            loadingFilename = filename;
            startService(intent);
            // If this was our queued filename, remove it
            if (filename.equals(queuedFilename)) {
                // A queued load that starts here is no longer waiting behind a save.
                queuedFilename = "";
            }
        }
    }

    /**
     * Start a saver to save the current state of the cache
     *
     * @param filename The cache filename
     * @param cache The cache to save
     */
    private void startSaver(String filename, AudioCacheMap cache) {
        // A second save of a file whose save is still running is ignored. The map is registered
        // under the filename before the saver starts, so the saver can fetch it by name.
        if ((filename != null) && (filename.length() > 0) && (cache != null) && (!filename.equals(savingFilename))) {
            Intent intent = new Intent(AudioCacheService.this, AudioCacheSaver.class);
            putCacheMap(filename, cache);
            intent.putExtra("com.tordenex.mayada.hanawi.extra.FILENAME", filename);
            savingFilename = filename;
            ContextCompat.startForegroundService(this, intent);
        }
    }

    /**
     * Call the listener whenever a new cache file is successfully loaded
     *
     * @param path The path to the cache file
     */
    void broadcastLoaded(String path) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_LOADED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.tordenex.mayada.hanawi.extra.FILENAME", path);
        localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * Broadcast that a file was downloaded
     *
     * @param fromUri The source uri of the file
     * @param toPath The destination path where the file was downloaded
     */
    void broadcastDownloaded(String fromUri, String toPath) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_DOWNLOADED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.tordenex.mayada.hanawi.extra.FROM_URI", fromUri);
        intent.putExtra("com.tordenex.mayada.hanawi.extra.TO_PATH", toPath);
        localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * Call the listener whenever a cache file is successfully saved
     *
     * @param path The path to the cache file
     */
    void broadcastSaved(String path) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_SAVED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.tordenex.mayada.hanawi.extra.FILENAME", path);
        localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * Call the listener whenever a cache load or save is cancelled
     *
     * @param filename The path of the cache file
     */
    void broadcastCancelled(String filename) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_CANCELLED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.tordenex.mayada.hanawi.extra.FILENAME", filename);
        localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * Broadcast an error without a message
     */
    void broadcastError() {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // FILE is an empty string when there is no message to report.
        intent.putExtra("com.tordenex.mayada.hanawi.extra.FILE", "");
        localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * Broadcast an error with a message
     *
     * @param fromUri The uri of the item
     * @param message The error message
     */
    void broadcastErrorMessage(String fromUri, String message) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.tordenex.mayada.hanawi.extra.ERROR_MESSAGE", message);
        intent.putExtra("com.tordenex.mayada.hanawi.extra.FILE", fromUri);
        localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * Broadcast that a file is being downloaded
     *
     * @param fromUri The source uri of the file
     * @param toPath The destination path where the file is downloaded
     */
    void broadcastDownloading(String fromUri, String toPath) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_DOWNLOADING);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.tordenex.mayada.hanawi.extra.FROM_URI", fromUri);
        intent.putExtra("com.tordenex.mayada.hanawi.extra.TO_PATH", toPath);
        localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * When the file is already in the cache broadcast the fact
     *
     * @param fromUri The source uri of the file
     * @param toPath The path where the file already resides locally
     */
    private void broadcastAlreadyInCache(String fromUri, String toPath) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_ALREADY_IN_CACHE);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.tordenex.mayada.hanawi.extra.FROM_URI", fromUri);
        intent.putExtra("com.tordenex.mayada.hanawi.extra.TO_PATH", toPath);
        localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * When the file is deleted broadcast the fact
     *
     * @param fromUri The source uri of the file
     * @param toPath The path where the file resided locally
     */
    void broadcastDeleted(String fromUri, String toPath) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_DELETED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.tordenex.mayada.hanawi.extra.FROM_URI", fromUri);
        intent.putExtra("com.tordenex.mayada.hanawi.extra.TO_PATH", toPath);
        localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * Null-safe for both the set and the uri.
     */
    final boolean isPending(String fromUri) {
        return (pendingDownloads != null) && (fromUri != null) && pendingDownloads.contains(fromUri);
    }

    private void addPendingDownload(String fromUri) {
        if (pendingDownloads == null) {
            pendingDownloads = new ArraySet<>();
        }
        pendingDownloads.add(fromUri);
    }

    private void removePendingDownload(String fromUri) {
        if (pendingDownloads != null) {
            pendingDownloads.remove(fromUri);
            // The set is dropped when empty; isPending treats null as nothing pending.
            if (pendingDownloads.isEmpty()) {
                pendingDownloads = null;
            }
        }
    }

    private void showForegroundNotification(Notification notification) {
        // Each foreground start counts as one active download. The service leaves the foreground
        // only after decrementActiveDownloads brings this back to zero.
        activeDownloads++;
        startForeground(R.id.audio_download_notification, notification);
    }

    /**
     * Pairs with showForegroundNotification, which adds one for each foreground start. When the
     * count reaches zero it is clamped there, so an extra decrement cannot carry a negative count
     * into the next batch. The cache is then saved if it changed, and the foreground notification
     * is removed.
     */
    private void decrementActiveDownloads() {
        activeDownloads--;
        if (activeDownloads <= 0) {
            activeDownloads = 0;
            // Saved before leaving the foreground, while the service is still in it.
            saveIfChanged();
            // true also removes the download notification.
            stopForeground(true);
        }
    }

    private static String fileNameOf(String path) {
        if (path == null) { return ""; }
        String filename = path;
        // A forward slash is looked for first, and a backslash only when there is none. For
        // example "x\\y/z.mp3" gives "z.mp3", "x\\z.mp3" gives "z.mp3", and "z.mp3" is returned
        // unchanged.
        int index = filename.lastIndexOf('/');
        if (index < 0) { index = filename.lastIndexOf('\\'); }
        if (index >= 0) {
            filename = filename.substring(index + 1);
        }
        return filename;
    }

    private NotificationCompat.Builder getNotificationBuilder() {
        if (notificationBuilder == null) {
            notificationBuilder
                    = new NotificationCompat
                    .Builder(getApplicationContext(), "audio_cache")
                    .setContentTitle(getString(R.string.status_downloading))
                    .setCategory(NotificationCompat.CATEGORY_SERVICE)
                    .setSmallIcon(android.R.drawable.stat_sys_download)
                    .setTicker("")
                    .setOnlyAlertOnce(true)
                    .setOngoing(true)
                    .setShowWhen(false);
        }
        return notificationBuilder;
    }

    private boolean hasUnsavedChanges() {
        // Both times start at 0, so a fresh service with no status change reports nothing to save.
        // lastChangeTime is set by the status listener and by successful loads. lastSaveTime is
        // set only when the saver reports SAVED for the file being saved.
        return (lastChangeTime > lastSaveTime);
    }

}
