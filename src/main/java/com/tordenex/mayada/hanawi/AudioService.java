package com.tordenex.mayada.hanawi;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;

/**
 * Plays the items of a playlist with a MediaPlayer. Clients bind to it with the START action and
 * drive it with the PLAY, PAUSE, STOP, PREVIOUS and NEXT actions; every change of the playback
 * state is broadcast locally. While a track plays the service runs in the foreground.
 */
public class AudioService extends Service implements MediaPlayer.OnPreparedListener,
        MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener {

    /**
     * The activity calls valueOf() on the names that STATE_CHANGED carries.
     */
    public enum PlaybackState { Stopped, Preparing, Playing, Paused }

    static final String ACTION_START = "com.tordenex.mayada.hanawi.audio.action.START";
    static final String ACTION_PLAY = "com.tordenex.mayada.hanawi.audio.action.PLAY";
    static final String ACTION_PAUSE = "com.tordenex.mayada.hanawi.audio.action.PAUSE";
    static final String ACTION_STOP = "com.tordenex.mayada.hanawi.audio.action.STOP";
    static final String ACTION_PREVIOUS = "com.tordenex.mayada.hanawi.audio.action.PREVIOUS";
    static final String ACTION_NEXT = "com.tordenex.mayada.hanawi.audio.action.NEXT";

    static final String BROADCAST_STATE_CHANGED
            = "com.tordenex.mayada.hanawi.broadcast.STATE_CHANGED";
    static final String BROADCAST_NOW_PLAYING_TEXT_CHANGED
            = "com.tordenex.mayada.hanawi.broadcast.NOW_PLAYING_TEXT_CHANGED";
    static final String BROADCAST_TRACK_CHANGED
            = "com.tordenex.mayada.hanawi.broadcast.TRACK_CHANGED";
    static final String BROADCAST_POSITION_CHANGED
            = "com.tordenex.mayada.hanawi.broadcast.POSITION_CHANGED";
    static final String BROADCAST_ERROR = "com.tordenex.mayada.hanawi.broadcast.ERROR";

    private static final String NOTIFICATION_CHANNEL = "audio_playback";

    /**
     * The service that is alive, if any; only touched on the main thread.
     */
    private static AudioService runningService;

    /**
     * Index that a PLAY intent without a TRACK_INDEX plays.
     */
    public int startIndex;

    private Playlist playlist;
    private boolean autoPlay;
    private PlaybackState playbackState = PlaybackState.Stopped;
    private int playerType;
    private boolean active;

    private LocalBroadcastManager localBroadcastManager;
    private MediaPlayer player;
    /** The item whose source the player holds; null without a player. */
    private AudioItem loadedItem;
    /** True once the player's track is prepared and started. */
    private boolean prepared;
    /** True when the player's track is a remote file or a live stream. */
    private boolean streaming;

    @Override
    public void onCreate() {
        super.onCreate();
        localBroadcastManager = LocalBroadcastManager.getInstance(this);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel = new NotificationChannel(NOTIFICATION_CHANNEL,
                    getString(R.string.audio_playback_notification_channel),
                    NotificationManager.IMPORTANCE_LOW);
            ((NotificationManager)getSystemService(Context.NOTIFICATION_SERVICE))
                    .createNotificationChannel(channel);
        }
        active = true;
        runningService = this;
    }

    @Override
    public void onDestroy() {
        if (runningService == this) {
            runningService = null;
        }
        active = false;
        releasePlayer();
        if (playbackState != PlaybackState.Stopped) {
            setState(PlaybackState.Stopped);
        }
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        playerType = intent.getIntExtra("com.tordenex.mayada.hanawi.extra.PLAYER_TYPE", playerType);
        return new ServiceBinder<>(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        String action = intent != null ? intent.getAction() : null;
        if (action == null) {
            return START_NOT_STICKY;
        }
        playerType = intent.getIntExtra("com.tordenex.mayada.hanawi.extra.PLAYER_TYPE", playerType);
        if (ACTION_PLAY.equals(action)) {
            int index = intent.getIntExtra("com.tordenex.mayada.hanawi.extra.TRACK_INDEX", startIndex);
            if (playlist == null || !playlist.isValidIndex(index)) {
                index = 0;
            }
            AudioItem item = playlist != null ? playlist.getItem(index) : null;
            // PLAY on the paused track resumes it; any other track starts from the beginning.
            if (playbackState == PlaybackState.Paused && item != null && item.equals(loadedItem)) {
                player.start();
                setState(PlaybackState.Playing);
            } else {
                play(index);
            }
        } else if (ACTION_PAUSE.equals(action)) {
            if (playbackState == PlaybackState.Playing) {
                player.pause();
                setState(PlaybackState.Paused);
            }
        } else if (ACTION_STOP.equals(action)) {
            stop();
        } else if (ACTION_PREVIOUS.equals(action) || ACTION_NEXT.equals(action)) {
            if (playlist != null) {
                boolean wasOn = playbackState == PlaybackState.Playing
                        || playbackState == PlaybackState.Preparing;
                int oldIndex = playlist.getCurrentIndex();
                if (ACTION_PREVIOUS.equals(action)) {
                    playlist.previous();
                } else {
                    playlist.advance(Playlist.AdvanceReason.MANUAL);
                }
                trackMoved(oldIndex);
                if (wasOn) {
                    play(playlist.getCurrentIndex());
                } else {
                    // The screen redraws its list on a state change, so it shows the new track.
                    setState(playbackState);
                }
            }
        }
        // START (the bind intent) starts nothing.
        return START_NOT_STICKY;
    }

    String getPlayAction() {
        return ACTION_PLAY;
    }

    String getPauseAction() {
        return ACTION_PAUSE;
    }

    String getStopAction() {
        return ACTION_STOP;
    }

    String getPreviousAction() {
        return ACTION_PREVIOUS;
    }

    String getNextAction() {
        return ACTION_NEXT;
    }

    /**
     * Opens the playlist's item at the index and starts it: a bundled item and a local file are
     * prepared here, a remote address is prepared asynchronously and starts in onPrepared().
     */
    private void play(int index) {
        AudioItem item = playlist != null ? playlist.getItem(index) : null;
        if (item == null) {
            return;
        }
        int oldIndex = playlist.getCurrentIndex();
        playlist.setCurrentIndex(index);
        trackMoved(oldIndex);
        releasePlayer();
        loadedItem = item;
        player = new MediaPlayer();
        player.setAudioStreamType(AudioManager.STREAM_MUSIC);
        player.setOnPreparedListener(this);
        player.setOnCompletionListener(this);
        player.setOnErrorListener(this);
        try {
            if (item.isAsset()) {
                String folder = playlist.audioFolder;
                String path = folder == null || folder.length() == 0 ? item.uri
                        : folder + "/" + item.uri;
                AssetFileDescriptor fd = getAssets().openFd(path);
                try {
                    player.setDataSource(fd.getFileDescriptor(), fd.getStartOffset(),
                            fd.getLength());
                } finally {
                    fd.close();
                }
                player.prepare();
                onPrepared(player);
            } else if (item.isShareable()) {
                player.setDataSource(item.uri);
                streaming = true;
                setState(PlaybackState.Preparing);
                player.prepareAsync();
            } else {
                player.setDataSource(AudioItem.normalizeUri(item.uri));
                player.prepare();
                onPrepared(player);
            }
        } catch (IOException | RuntimeException e) {
            fail();
        }
    }

    /**
     * Starts the prepared track. It runs right after a synchronous prepare() and again when the
     * player reports the preparation, so it starts a player only once.
     */
    @Override
    public void onPrepared(MediaPlayer mp) {
        if (mp != player || prepared) {
            return;
        }
        prepared = true;
        mp.start();
        setState(PlaybackState.Playing);
        broadcastNowPlayingText(getCurrentTitle());
    }

    /**
     * The next track per the playlist's repeat and shuffle modes plays; after the last one, with
     * repeat off, playback stops.
     */
    @Override
    public void onCompletion(MediaPlayer mp) {
        if (mp != player) {
            return;
        }
        int oldIndex = playlist != null ? playlist.getCurrentIndex() : -1;
        if (playlist != null && playlist.advance(Playlist.AdvanceReason.TRACK_COMPLETED)) {
            trackMoved(oldIndex);
            play(playlist.getCurrentIndex());
        } else {
            stop();
        }
    }

    /**
     * Handled here, so the player does not also report a completion.
     */
    @Override
    public boolean onError(MediaPlayer mp, int what, int extra) {
        if (mp == player) {
            fail();
        }
        return true;
    }

    /**
     * Stops playback after the loaded track could not be opened or played, and reports it.
     */
    private void fail() {
        AudioItem item = loadedItem;
        releasePlayer();
        setState(PlaybackState.Stopped);
        String name = item.title != null && item.title.length() > 0 ? item.title : item.uri;
        Intent intent = newBroadcast(BROADCAST_ERROR);
        intent.putExtra("com.tordenex.mayada.hanawi.extra.ERROR_MESSAGE",
                getString(R.string.error_unable_to_play, name));
        localBroadcastManager.sendBroadcast(intent);
    }

    private void stop() {
        releasePlayer();
        setState(PlaybackState.Stopped);
        // An empty text tells the activity that no track is playing.
        broadcastNowPlayingText("");
    }

    private void releasePlayer() {
        if (player != null) {
            player.release();
            player = null;
        }
        loadedItem = null;
        prepared = false;
        streaming = false;
    }

    /**
     * Updates the state, the playlist's copy of it and the foreground notification, then
     * broadcasts it.
     */
    private void setState(PlaybackState state) {
        playbackState = state;
        if (playlist != null) {
            playlist.playbackState = state;
        }
        if (state == PlaybackState.Playing) {
            startForeground(R.id.audio_playback_notification, buildNotification());
        } else if (state == PlaybackState.Paused) {
            stopForeground(false);
        } else if (state == PlaybackState.Stopped) {
            stopForeground(true);
        }
        Intent intent = newBroadcast(BROADCAST_STATE_CHANGED);
        intent.putExtra("com.tordenex.mayada.hanawi.extra.STATE", state.name());
        intent.putExtra("com.tordenex.mayada.hanawi.extra.PLAYER_TYPE", playerType);
        localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * Broadcasts TRACK_CHANGED when the playlist's current track is no longer the one at oldIndex.
     */
    private void trackMoved(int oldIndex) {
        if (playlist.getCurrentIndex() != oldIndex) {
            localBroadcastManager.sendBroadcast(newBroadcast(BROADCAST_TRACK_CHANGED));
        }
    }

    private void broadcastNowPlayingText(String text) {
        Intent intent = newBroadcast(BROADCAST_NOW_PLAYING_TEXT_CHANGED);
        intent.putExtra("com.tordenex.mayada.hanawi.extra.NOW_PLAYING_TEXT", text);
        localBroadcastManager.sendBroadcast(intent);
    }

    private static Intent newBroadcast(String action) {
        Intent intent = new Intent(action);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        return intent;
    }

    /**
     * The playback notification: the title of the track; a tap opens the activity, which then
     * starts no auto-play.
     */
    private Notification buildNotification() {
        Intent intent = new Intent(this, Audio540484.class);
        intent.putExtra("fromNotification", true);
        int flags = PendingIntent.FLAG_UPDATE_CURRENT;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            flags |= PendingIntent.FLAG_IMMUTABLE;
        }
        return new NotificationCompat.Builder(getApplicationContext(), NOTIFICATION_CHANNEL)
                .setSmallIcon(android.R.drawable.ic_media_play)
                .setContentTitle(getCurrentTitle())
                .setContentIntent(PendingIntent.getActivity(this, 0, intent, flags))
                .setCategory(NotificationCompat.CATEGORY_SERVICE)
                .setOngoing(true)
                .setOnlyAlertOnce(true)
                .setShowWhen(false)
                .build();
    }

    /**
     * The item the player holds, else the playlist's current item; null without either.
     */
    AudioItem getCurrentItem() {
        if (loadedItem != null) {
            return loadedItem;
        }
        return playlist != null ? playlist.getCurrentItem() : null;
    }

    String getCurrentTitle() {
        AudioItem item = getCurrentItem();
        return item != null && item.title != null ? item.title : "";
    }

    PlaybackState getPlaybackState() {
        return playbackState;
    }

    Playlist getPlaylist() {
        return playlist;
    }

    /**
     * With auto-play on, a new playlist starts playing at startIndex unless a track already plays.
     */
    void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
        if (autoPlay && playlist != null && playbackState != PlaybackState.Playing
                && playbackState != PlaybackState.Preparing) {
            play(startIndex);
        }
    }

    void setAutoPlay(boolean autoPlay) {
        this.autoPlay = autoPlay;
    }

    /**
     * Moves the loaded track to the position and broadcasts it; nothing happens without one.
     */
    void seekTo(int millis) {
        if (isLoaded()) {
            player.seekTo(millis);
            Intent intent = newBroadcast(BROADCAST_POSITION_CHANGED);
            intent.putExtra("com.tordenex.mayada.hanawi.extra.SEEK_POSITION", millis);
            localBroadcastManager.sendBroadcast(intent);
        }
    }

    /**
     * True when a track is prepared: playing or paused.
     */
    boolean isLoaded() {
        return player != null && prepared;
    }

    /**
     * @return the loaded track's length in milliseconds, or -1
     */
    int getDuration() {
        return isLoaded() ? player.getDuration() : -1;
    }

    /**
     * @return the loaded track's position in milliseconds, or -1
     */
    int getPosition() {
        return isLoaded() ? player.getCurrentPosition() : -1;
    }

    boolean isPlaying() {
        return playbackState == PlaybackState.Playing;
    }

    boolean isPaused() {
        return playbackState == PlaybackState.Paused;
    }

    boolean isStreaming() {
        return player != null && streaming;
    }

    /**
     * True while the service is alive, from onCreate() until onDestroy().
     */
    boolean isActive() {
        return active;
    }

    Playlist.ShuffleMode getShuffleMode() {
        return playlist != null ? playlist.shuffleMode : Playlist.ShuffleMode.SEQUENTIAL;
    }

    Playlist.RepeatMode getRepeatMode() {
        return playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
    }

    void setRepeatMode(Playlist.RepeatMode mode) {
        if (playlist != null) {
            playlist.repeatMode = mode;
        }
    }

    /**
     * The playlist manager has loaded a saved copy of a playlist. Called on its worker thread.
     */
    static void playlistLoaded(Playlist p) {
        takeOverOnMainThread(p);
    }

    /**
     * The playlist manager has expanded a playlist. Called on its worker thread.
     */
    static void playlistExpanded(Playlist p) {
        takeOverOnMainThread(p);
    }

    /**
     * When the running service plays the same playlist (by id and owner) as another instance, p
     * takes over its current track and playback state and becomes the service's playlist.
     */
    private static void takeOverOnMainThread(final Playlist p) {
        if (p == null) {
            return;
        }
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                AudioService service = runningService;
                if (service == null || service.playlist == null || service.playlist == p
                        || !service.playlist.isSamePlaylist(p)) {
                    return;
                }
                AudioItem current = service.getCurrentItem();
                int index = -1;
                if (current != null) {
                    // Looked for by equals() first, then by address ignoring case.
                    for (int i = 0; i < p.size() && index == -1; i++) {
                        if (current.equals(p.getItem(i))) {
                            index = i;
                        }
                    }
                    for (int i = 0; i < p.size() && index == -1 && current.uri != null; i++) {
                        if (current.uri.equalsIgnoreCase(p.getUri(i))) {
                            index = i;
                        }
                    }
                }
                if (index != -1) {
                    p.setCurrentIndex(index);
                    // The loaded track is now p's item, so PLAY on it still resumes.
                    if (service.loadedItem != null) {
                        service.loadedItem = p.getItem(index);
                    }
                }
                p.playbackState = service.playbackState;
                service.playlist = p;
            }
        });
    }
}
