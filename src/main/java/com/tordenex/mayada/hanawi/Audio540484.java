/*
 * Runs a screen that plays a playlist and sends play, pause, stop, seek and skip requests to a
 * bound AudioService as intents. The playlist is built from resource arrays or loaded from a saved
 * JSON file. onStart binds the audio and cache services and registers local broadcast receivers,
 * and onStop undoes all of it; audioService and cacheService stay null until the ServiceConnection
 * callbacks run. The receivers push playback state, position, titles and playlist-manager results
 * back into the views. The playlist manager service loads, expands and saves the playlist, and the
 * two sides pass it through a static current-playlist slot. A CacheSyncTask matches cache entries
 * to the files on disk, context-menu actions set sounds, share, download or delete tracks after
 * permission checks, and dialog and spinner state is kept in the saved-instance bundle.
 */
package com.tordenex.mayada.hanawi;

import android.app.Dialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;

/**
* Main activity for Audio540484
* */
public class Audio540484 extends AndromoActivity implements View.OnClickListener,
        PlaylistAdapter.OnPlaylistItemClickListener, PlaylistAdapter.ContextMenuListener {

    /**
    * A broadcast receiver to handle the broadcast messages sent by the audio
    * service.
    */
    public class AudioServiceReceiver extends BroadcastReceiver {
        /**
         * Handles the five audio-service actions registered in onStart. STATE_CHANGED resets or
         * refreshes the seek bar, time text, title and play/pause buttons for the new state, then
         * redraws the list. POSITION_CHANGED moves the seek bar. NOW_PLAYING_TEXT_CHANGED and
         * ERROR replace the title text.
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            // The service can be playing another activity's playlist. Its broadcasts would then
            // describe tracks this screen does not show, so all of them are ignored unless the
            // service holds a playlist that isSamePlaylist() matches.
            if (!isPlayingCurrentPlaylist()) return; // not our audio service

            if ("com.tordenex.mayada.hanawi.broadcast.STATE_CHANGED".equals(action)) {
                // state changed
                String stateName = intent.getStringExtra("com.tordenex.mayada.hanawi.extra.STATE");
                // Enum.valueOf throws NullPointerException if the STATE extra is missing, and
                // IllegalArgumentException if the name is not a PlaybackState constant, so the
                // sender must always supply a valid name.
                AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateName);
                switch (state) {
                    case Stopped:
                    {
                        // onStop sets seekBar to null, so a broadcast that arrives later looks the
                        // view up again before resetting it to zero.
                        if (seekBar == null) {
                            seekBar = findViewById(R.id.seekbar);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        updatePlayPauseButtons(false);
                        stopBlinking();

                        // The title is blanked only when it shows a real track name. If it already
                        // shows the no-track text, or statusText was never set, it is left as is,
                        // so a stopped player with nothing loaded keeps saying so.
                        if (statusText != null &&
                            !statusText.equals(getString(R.string.no_track))) {

                            setTrackTitleText("");
                        }
                        break;
                    }
                    case Preparing:
                    {
                        // While preparing, the service already knows which track comes next, so
                        // its title is shown straight away. The buttons switch to pause, because
                        // updatePlayPauseButtons(true) shows the pause button whenever the service
                        // holds this playlist.
                        if (audioService != null) {
                            setTrackTitleText(audioService.getCurrentTitle());
                        }
                        updatePlayPauseButtons(true);
                        stopBlinking();
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        break;
                    }
                    case Playing:
                        // updatePlaybackUi reads duration and position from the service and
                        // schedules progressUpdater, so the seek bar keeps moving once playback
                        // has really started.
                        updatePlaybackUi();
                        updatePlayPauseButtons(true);
                        stopBlinking();
                        break;
                    case Paused:
                    {
                        updatePlayPauseButtons(false);
                        // A paused track is marked by blinking the current-time text. The Stopped,
                        // Preparing and Playing cases call stopBlinking, so only Paused leaves it
                        // blinking.
                        startBlinking(); // resume blinking
                        break;
                    }
                    default:
                        break;
                }
                // Runs for every state change, because each playlist row shows an icon that
                // depends on the playback state.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged(); // playlist item icons may have changed
                }
            }
            else if ("com.tordenex.mayada.hanawi.broadcast.POSITION_CHANGED".equals(action)) {
                // time has changed
                if (seekBar != null) {
                    // The position uses the same units as the seek bar maximum, which
                    // updatePlaybackUi sets from audioService.getDuration(), so it can be given to
                    // setProgress directly.
                    int pos = intent.getIntExtra("com.tordenex.mayada.hanawi.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(pos);
                    setCurrentTimeText(TimeFormatter.formatTime(pos));
                }
            }
            else if ("com.tordenex.mayada.hanawi.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                // now playing text changed
                String text = intent.getStringExtra("com.tordenex.mayada.hanawi.extra.NOW_PLAYING_TEXT");
                // A null or empty text becomes the no-track string. Otherwise, when the service
                // reports Stopped and the title already shows a real name, the new text is
                // replaced by "" so a stopped player shows no stale title. For example, stopped
                // with title "Song A" gives an empty title, while stopped with the no-track text
                // keeps the incoming text.
                if (text == null || text.length() == 0) {
                    text = getString(R.string.no_track);
                }
                else if (audioService != null) {
                    if (audioService.getPlaybackState() == AudioService.PlaybackState.Stopped) {
                        if (statusText != null &&
                            !statusText.equals(getString(R.string.no_track))) {

                            text = "";
                        }
                    }
                }
                setTrackTitleText(text);
            }
            else if ("com.tordenex.mayada.hanawi.broadcast.TRACK_CHANGED".equals(action)) {
                // track has changed
            }
            else if ("com.tordenex.mayada.hanawi.broadcast.ERROR".equals(action)) {
                // An error message takes the place of the track title. A missing message leaves
                // the title unchanged.
                String errorMessage = intent.getStringExtra("com.tordenex.mayada.hanawi.extra.ERROR_MESSAGE");
                if (errorMessage != null) {
                    setTrackTitleText(errorMessage);
                }
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {

        /**
         * Registered in onStart for the two set-ringtone actions; neither branch changes the
         * screen.
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.tordenex.mayada.hanawi.SetRingtoneService.RINGTONE_SET".equals(action)) {
                // do nothing
            }
            else if ("com.tordenex.mayada.hanawi.SetRingtoneService.ERROR".equals(action)) {
                // do nothing
            }
        }
    }

    public class PlaylistManagerReceiver extends BroadcastReceiver {
        /**
         * Reacts to the playlist manager service. A loaded or expanded playlist replaces this one
         * and is handed to the audio service. NOT_LOADED starts an expansion from resources, and
         * an expansion error ends the refresh spinner.
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.tordenex.mayada.hanawi.Audio540484.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // playlist was loaded
                boolean startPlaying = false;
                if (audioService != null) {
                    // check for loading a new playlist
                    Playlist servicePlaylist = audioService.getPlaylist();
                    if (servicePlaylist == null || servicePlaylist.isSamePlaylist(playlist)) {
                        startPlaying = true; // loaded the same playlist that was playing
                    }
                }
                // The modes are resolved before the field is replaced, so the user's saved shuffle
                // and repeat settings are carried onto the newly loaded playlist rather than taken
                // from its file.
                Playlist.RepeatMode repeatMode = resolveRepeatMode();
                Playlist.ShuffleMode shuffleMode = resolvePlaylistMode();
                // get the loaded playlist
                Playlist p = Audio540484_PlaylistManager.getCurrentPlaylist();
                if (p != null) {
                    playlist = p;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    // Adopts the service's current track index and playback state into the new
                    // playlist when the service holds the same playlist, then installs it in the
                    // service.
                    setCurrentPlaylistInService(playlist);
                    refreshPlaylistAdapter();
                    updateShuffleIndicator(resolvePlaylistMode());
                    updateRepeatIndicator(resolveRepeatMode());
                    // The manager's SAVE writes the playlist with the repeat and shuffle modes
                    // just applied, so the next load starts from them.
                    savePlaylist(); // we need to save otherwise the repeat/shuffle modes
                                    // will not be set
                    if (startPlaying) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                    updatePlaybackUi();

                    // The service's playlist changed just above, so a paused track would otherwise
                    // lose its blinking time display.
                    if (audioService != null && isPlayingCurrentPlaylist() &&
                            audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {

                        startBlinking(); // resume blinking
                    }
                }
            }
            else if ("com.tordenex.mayada.hanawi.Audio540484.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // playlist was not loaded, ie., the playlist was not yet saved
                expandPlaylist();
            }
            else if ("com.tordenex.mayada.hanawi.Audio540484.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // playlist was expanded
                boolean startPlaying = false;
                // This branch mirrors the PLAYLIST_LOADED branch, without saving. The manager
                // saves after expanding because expandPlaylist sends SAVE_AFTER_EXPANDING.
                if (audioService != null) {
                    // check for expanding a new playlist
                    Playlist servicePlaylist = audioService.getPlaylist();
                    if (servicePlaylist == null || servicePlaylist.isSamePlaylist(playlist)) {
                        startPlaying = true; // loaded the same playlist that was playing
                    }
                }

                Playlist.RepeatMode repeatMode = resolveRepeatMode();
                Playlist.ShuffleMode shuffleMode = resolvePlaylistMode();
                // get the expanded playlist
                Playlist p = Audio540484_PlaylistManager.getCurrentPlaylist();
                if (p != null) {
                    playlist = p;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    setCurrentPlaylistInService(playlist);
                    refreshPlaylistAdapter();
                    updateShuffleIndicator(resolvePlaylistMode());
                    updateRepeatIndicator(resolveRepeatMode());
                    if (startPlaying) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                }
                // Ends the refresh spinner started by expandPlaylist(). It runs even when
                // getCurrentPlaylist() returned null.
                hideRefreshAction();
            }
            else if ("com.tordenex.mayada.hanawi.Audio540484.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
                // playlist was saved
            }
            else if ("com.tordenex.mayada.hanawi.Audio540484.PlaylistManager.broadcast.ERROR".equals(action)) {
                // an error has occurred
                String status = intent.getStringExtra("com.tordenex.mayada.hanawi.PlaylistManager.extra.STATUS");
                if (status != null) {
                    // valueOf throws IllegalArgumentException for a name that is not a
                    // PlaylistManagerStatus constant. Only ERROR_EXPANDING has a reaction: it ends the
                    // spinner started by expandPlaylist().
                    switch (PlaylistManagerStatus.valueOf(status)) {
                        case ERROR_EXPANDING: {
                            hideRefreshAction();
                            break;
                        }
                        default:
                        {
                            // do nothing
                            break;
                        }
                    }
                }
            }
        }
    }

    /**
    * The default file name for the audio cache.
    */
    private static final String CACHE_FILENAME = "audio_cache.dat";

    /**
     * Walks the playlist on a worker thread and matches each cache entry to reality. A kept entry
     * whose file is gone loses its keep flag, and a DOWNLOADED entry either gains the flag or
     * falls back to NONE. With auto-download allowed, queued items are downloaded. Items still
     * marked PLAYING or STREAMING but no longer current become STOPPED, and the current item gets
     * PLAYING, STREAMING or PAUSED from the service. The Boolean result tells onPostExecute
     * whether to redraw the list.
     */
    final class CacheSyncTask extends AsyncTask {

        /**
         * Must be assigned before execute(); doInBackground reads the activity's playlist,
         * cacheService and audioService through it.
         */
        Audio540484 activity;

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final Object doInBackground(Object[] objects) {
            // Becomes true as soon as any cache entry's keep flag or state is changed. A cancelled
            // run returns the value gathered so far.
            boolean updated = false;
            if (activity.playlist != null && activity.cacheService != null) {
                final String ES_STATE = Environment.getExternalStorageState();
                // A read-only mount counts as available because the task only checks whether files
                // exist. Any other storage state makes every fileExists false, which clears keep
                // flags and resets DOWNLOADED items to NONE.
                final boolean EXTERNAL_STORAGE_AVAILABLE = Environment.MEDIA_MOUNTED.equals(ES_STATE) ||
                        Environment.MEDIA_MOUNTED_READ_ONLY.equals(ES_STATE);

                // Read once per run, so a change in connectivity during the loop does not take
                // effect until the next sync.
                final boolean AUTO_DOWNLOAD = ConnectivityChecker.isAutoDownloadAllowed();

                if (activity.audioService != null) {
                    AudioItem serviceItem;
                    // get the audio track that is currently playing
                    boolean areSamePlaylist = activity.playlist.
                            isSamePlaylist(activity.audioService.getPlaylist());
                    // When the service plays another playlist, an empty AudioItem stands in for
                    // its track. Its uri makes sameUri false, so no item here is treated as
                    // playing.
                    if (areSamePlaylist) {
                        serviceItem = activity.audioService.getCurrentItem();
                    } else {
                        serviceItem = AudioItem.empty();
                    }
                    // iterate through the playlist to get each item
                    int size = activity.playlist.size();
                    // The size is taken once. The loop reads items by index and exits early when
                    // the task is cancelled, which onStop does.
                    for (int i = 0; i < size; ++i) {
                        // Checked on every item so a cancel from onStop ends the walk promptly,
                        // returning the updates already made.
                        if (isCancelled()) return updated;

                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String uri = item.uri;
                            boolean sameUri = false;
                            // URIs are compared after AudioItem.normalizeUri and without case, so
                            // two spellings of the same address still count as the current track.
                            if (serviceItem != null &&
                                item.uri != null && serviceItem.uri != null) {

                                String path1 = AudioItem.normalizeUri(item.uri);
                                String path2 = AudioItem.normalizeUri(serviceItem.uri);
                                sameUri = path1.equalsIgnoreCase(path2);
                            }

                            // check the state of the cached item
                            if (activity.cacheService.isItemReady(uri)) {
                                // getItem is called only after isItemReady(uri) returned true.
                                CacheItem cacheItem = activity.cacheService.getItem(uri);
                                // A kept item should have its file on disk. If storage is
                                // unavailable or the file is missing, the flag is cleared so the
                                // item is no longer shown as stored.
                                if (cacheItem.keep) {
                                    // the following would check that the file exists
                                    boolean fileExists = EXTERNAL_STORAGE_AVAILABLE &&
                                            isCacheFileAvailable(activity,
                                                    cacheItem.name);

                                    // Example: a kept entry whose file name is empty fails
                                    // isCacheFileAvailable, so the flag is cleared and updated
                                    // becomes true.
                                    if (!fileExists) {
                                        // make sure the keep-flag is removed
                                        activity.cacheService.setItemKeep(uri, false);
                                        updated = true;
                                    }
                                } else {
                                    // not marked to be kept
                                    if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                        // the following would check that the file exists
                                        boolean fileExists = EXTERNAL_STORAGE_AVAILABLE &&
                                                isCacheFileAvailable(activity,
                                                        cacheItem.name);

                                        if (fileExists) {
                                            // file exists, set to be kept
                                            activity.cacheService.setItemKeep(uri, true);
                                        } else {
                                            // file doesn't exist, switch back to default state
                                            // (not downloaded)
                                            activity.cacheService.setItemStatus(uri,
                                                    CacheItem.CacheState.NONE);
                                        }
                                        // Both outcomes change the entry, so either one needs a
                                        // redraw.
                                        updated = true;
                                    }
                                }
                                CacheItem.CacheState state = cacheItem.state;
                                // Only QUEUED items start downloading here, and only when
                                // auto-download is allowed. Each queued item in the playlist is
                                // handed to downloadItem in the same pass.
                                if (AUTO_DOWNLOAD && state == CacheItem.CacheState.QUEUED) {
                                    // auto-download is allowed so start next download from queue
                                    if (item.canDownload() && !item.streamInfo.isLive()) {
                                        // Live streams and items for which canDownload() is false
                                        // stay queued.
                                        activity.cacheService.downloadItem(item.uri);
                                    }
                                } else if (state == CacheItem.CacheState.PLAYING ||
                                        state == CacheItem.CacheState.STREAMING) {
                                    // state is playing or streaming
                                    if (!areSamePlaylist || !sameUri) {
                                        // no longer playing or streaming
                                        activity.cacheService.setItemStatus(uri,
                                                CacheItem.CacheState.STOPPED);
                                        // Resets an item that was left marked PLAYING or STREAMING
                                        // but is no longer the current track, or whose playlist
                                        // the service no longer plays.
                                        updated = true;
                                    }
                                }
                            }
                            // if this is the track that is playing, make sure the cache
                            // state is correct
                            if (areSamePlaylist && sameUri) {
                                // This runs even if the entry was not ready above, so the current
                                // track always ends up marked with the service's present state.
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        // streaming (remote file) is playing
                                        activity.cacheService.setItemStatus(uri,
                                                CacheItem.CacheState.STREAMING);
                                    } else {
                                        // local file is playing
                                        activity.cacheService.setItemStatus(uri,
                                                CacheItem.CacheState.PLAYING);
                                    }
                                    updated = true;
                                } else if (activity.audioService.isPaused()) {
                                    // paused
                                    activity.cacheService.setItemStatus(uri,
                                            CacheItem.CacheState.PAUSED);
                                    // A stopped or loading current track is left in whatever state
                                    // the cache already holds.
                                    updated = true;
                                }
                            }
                        }
                    }
                } else {
                    // service not available so check whether any file has been downloaded and
                    // mark the cache item as to be kept if it is no longer kept but the cache
                    // file exists
                    int size = activity.playlist.size();
                    // Without a bound audio service nothing can be playing, so only the keep-flag
                    // and file checks run.
                    for (int i = 0; i < size; ++i) {
                        if (isCancelled()) return updated;

                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String uri = item.uri;
                            // check the state of the cached item
                            if (activity.cacheService.isItemReady(uri)) {
                                CacheItem cacheItem = activity.cacheService.getItem(uri);
                                if (cacheItem.keep) {
                                    // the following would check that the file exists
                                    boolean fileExists = EXTERNAL_STORAGE_AVAILABLE &&
                                            isCacheFileAvailable(activity,
                                                    cacheItem.name);

                                    if (!fileExists) {
                                        // make sure the keep-flag is removed
                                        activity.cacheService.setItemKeep(uri, false);
                                        updated = true;
                                    }
                                } else {
                                    // not marked to be kept
                                    if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                        // the following would check that the file exists
                                        boolean fileExists = EXTERNAL_STORAGE_AVAILABLE &&
                                                isCacheFileAvailable(activity,
                                                        cacheItem.name);

                                        if (fileExists) {
                                            // file exists, set to be kept
                                            activity.cacheService.setItemKeep(uri, true);
                                        } else {
                                            // file doesn't exist, switch back to default state
                                            // (not downloaded)
                                            activity.cacheService.setItemStatus(uri,
                                                    CacheItem.CacheState.NONE);
                                        }
                                        updated = true;
                                    }
                                }
                            }
                        }
                    }
                }
            }

            // A non-null Boolean is always returned, so the unboxing in onPostExecute cannot see
            // null.
            return updated;
        }

        @Override
        protected final void onPostExecute(Object result) {
            Boolean updated = (Boolean)result;
            // A cancelled task skips the redraw; the next sync makes its own decision.
            if (isCancelled()) return; // cancelled, exit

            // Skips the redraw when nothing changed, so an idle sync costs no list rebind.
            if (updated && activity.recyclerView != null) {
                // at least one state changed so refresh recycler view
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * One helper shared by every instance; isParentReachable asks it with this activity and the
     * "material" key.
     */
    private static AndromoActivity.ParentHelper parentHelper = new AndromoActivity.ParentHelper();

    /**
     * Position of this class in the activity_000_classes array, found in onCreate. It stays -1
     * when the class is not listed, and it names the activity in share text.
     */
    int activityIndex = -1;
    // set from an intent that may have been sent to the activity
    // (e.g., the app widget)
    private int autoPlayTrack = -1;
    /**
     * Set in onCreate only for a fresh launch that did not come from the notification. The service
     * connection or refreshPlaylistAdapter then plays track 0 once and clears it.
     */
    private boolean pendingAutoPlay;

    private boolean retainedInstance;

    /**
     * Set from the dominant toolbar colour in onToolbarSwatchReady and used as the music-controls
     * background.
     */
    private int toolbarColor;

    protected LinearLayoutManager layoutManager;
    protected RecyclerView recyclerView;

    private ImageButton playButton;
    private ImageButton pauseButton;

    private SeekBar seekBar;

    private TextView trackTitleView;
    /**
     * Mirrors the title view's text even while the view is detached. It is saved across recreation
     * and compared with the no-track string to decide whether a real title is showing.
     */
    private String statusText;

    private TextView currentTimeView;

    private TextView totalTimeView;

    private AudioService audioService;
    /**
     * On connect, keeps a reference to the service, refreshes the controls, and makes the
     * service's playlist and the activity's playlist agree. An empty service receives the
     * activity's playlist; a matching one replaces it, since the service copy may be newer. Then
     * it runs any pending auto-play and syncs the shuffle and repeat indicators.
     */
    private ServiceConnection playerConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName componentName, IBinder binder) {
            // connected to the audio service so get a reference
            audioService = (AudioService)((ServiceBinder)binder).serviceRef.get();
            // serviceBinding is not cleared here. onStop unbinds when either flag is set, so an
            // unfinished bind is undone as well.
            serviceBound = true;
            updatePlaybackUi();

            // A track paused before the activity was recreated resumes blinking as soon as the
            // connection is back.
            if (audioService != null && isPlayingCurrentPlaylist() &&
                audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {

                startBlinking(); // resume blinking
            }

            // pass the current playlist to the service
            if (playlist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();
                // Installs the playlist only when the service has none or an empty one. A
                // different non-empty playlist in the service is left alone, so another screen's
                // playback keeps going.
                if (servicePlaylist == null || servicePlaylist.size() == 0) {
                    // service does not have a playlist so set the current playlist
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;
                    audioService.setAutoPlay(false);
                } else if (playlist.isSamePlaylist(servicePlaylist)) {
                    // service has the same playlist, so use the service's playlist instead as it
                    // may contain more up-to-date data
                    playlist = servicePlaylist;
                    // startIndex 0 and auto-play off mean handing over the playlist does not start
                    // playback by itself; only the explicit requests below do.
                    audioService.startIndex = 0;
                    audioService.setAutoPlay(false);
                    PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.setPlaylist(servicePlaylist);
                    }
                }

                // An explicit track from the launching intent takes precedence over the default
                // auto-play of track 0. Both are cleared so a reconnect does not play again.
                if (autoPlayTrack >= 0) {
                    playTrackAt(autoPlayTrack);
                    autoPlayTrack = -1;
                    pendingAutoPlay = false;
                }
                else if (pendingAutoPlay) {
                    playTrackAt(0);
                    pendingAutoPlay = false;
                }
            }

            updateShuffleIndicator(resolvePlaylistMode());
            updateRepeatIndicator(resolveRepeatMode());
        }

        @Override
        public void onServiceDisconnected(ComponentName componentName) {
            // Only serviceBound is cleared, so the next onStart does not bind again while
            // serviceBinding is still set; onStop unbinds either way.
            serviceBound = false;
        }
    };
    private boolean serviceBound = false;
    private boolean serviceBinding = false;
    private AudioServiceReceiver audioServiceReceiver;

    private AudioCacheService cacheService;
    /**
     * On connect, makes the shared cache file the open one, saving and closing any other open
     * cache first. It then starts AudioCacheLoader to merge this activity's own cache file into
     * it, and runs a CacheSyncTask to bring playlist entries in line with the files.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName componentName, IBinder binder) {
            // connected to the cache service so get a reference
            cacheService = (AudioCacheService)((ServiceBinder)binder).serviceRef.get();
            cacheBound = true;
            // open the cache here
            if (cacheService.cacheMap != null) {
                // Nothing is reopened when the shared cache is already the current file.
                if (!CACHE_FILENAME.equals(cacheService.currentFilename)) {
                    // No file open yet; openCache is called with true in this branch and with
                    // false in the other two.
                    if (cacheService.currentFilename == null || cacheService.currentFilename.length() <= 0) {
                        cacheService.openCache(CACHE_FILENAME, true);
                    } else {
                        // save and close the currently open cache before switching
                        cacheService.saveCache(cacheService.currentFilename);
                        // The other cache is saved before closing so its changes are kept when the
                        // shared file replaces it.
                        cacheService.closeCache(cacheService.currentFilename);
                        cacheService.openCache(CACHE_FILENAME, false);
                    }
                }
            } else {
                cacheService.openCache(CACHE_FILENAME, false);
            }
            // merge the activity specific cache into the shared cache
            String activityCacheFilename = "Audio540484_cache.dat";
            // Skipped while that file is already loading or is the current file, so one merge runs
            // at a time.
            if (!AudioCacheService.isCacheLoading(cacheService, activityCacheFilename)
                    && !activityCacheFilename.equals(cacheService.currentFilename)) {
                Intent intent = new Intent(cacheService, AudioCacheLoader.class);
                intent.putExtra("com.tordenex.mayada.hanawi.extra.FILENAME", activityCacheFilename);
                intent.putExtra("com.tordenex.mayada.hanawi.extra.MERGE_AND_DELETE", true);
                cacheService.startService(intent);
            }
            // bring the playlist's cache entries in line with the files
            syncTask = new CacheSyncTask();
            // The task reads cacheService and audioService through this reference; onStop cancels
            // it.
            syncTask.activity = Audio540484.this;
            syncTask.execute();
        }

        @Override
        public void onServiceDisconnected(ComponentName componentName) {
            cacheBound = false;
            // The next onStart binds again only because cacheBound is now false and cacheBinding
            // stays as it was.
            cacheSession = null;
        }
    };
    private boolean cacheBound = false;
    private boolean cacheBinding = false;

    /**
     * All receivers here are registered locally through this manager, so they only get broadcasts
     * sent inside the app process.
     */
    private LocalBroadcastManager broadcastManager;

    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;

    /**
     * Only the latest sync is kept, and onStop cancels it.
     */
    private CacheSyncTask syncTask;

    /**
     * Exists only after onCreateOptionsMenu and only when needRefreshAction is set. With null,
     * showRefreshAction defers the spinner instead of expanding it.
     */
    private MenuItem refreshItem;
    /**
     * Records a refresh request made before the menu existed; onCreateOptionsMenu expands the
     * spinner when it finds this set. It is saved across recreation.
     */
    private boolean startProgressWhenReady;
    private boolean needRefreshAction;
    /**
     * True when a saved playlist file exists. onStop then saves the playlist and onRestart reloads
     * or re-expands it.
     */
    private boolean playlistExpandable;
    private int lastRotation = -1;
    private View trackInfoView;
    boolean showingTrackInfo;
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * The track whose info is loading. It is kept in the bundle so a recreated activity restarts
     * the load when dialog 3 is prepared again.
     */
    AudioItem gettingTrackInfoItem;
    TrackInfoTask trackInfoLoader;
    /**
     * The last live-stream address whose info load gave back the empty result, so the same failing
     * request is not repeated.
     */
    volatile String lastBadHtml;

    /**
     * These flags decide which context-menu entries onCreatePlaylistItemMenu adds and whether
     * onContextItemSelected acts on them.
     */
    private static boolean enabled = true;
    private boolean ringtoneEnabled = true;
    private boolean notificationEnabled = true;
    private boolean alarmEnabled = true;
    private boolean shareEnabled = true;
    private boolean shareMenuVisible = true;

    private boolean blinkVisible = false;
    /**
     * Each run flips the current-time view between visible and invisible. startBlinking schedules
     * it, and stopBlinking stops it and forces the view visible.
     */
    private BlinkScheduler blinker = new BlinkScheduler(new Runnable() {
        @Override
        public void run() {
            // toggle visibility of text view to effect blinking
            if (currentTimeView != null) {
                currentTimeView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
                blinkVisible = !blinkVisible;
            }
        }
    });

    /**
    * Used for posting track info updates to the UI thread.
    */
    private final Handler handler = new Handler();

    /**
     * Request code for the system write-settings screen, matched in onActivityResult.
     */
    private static final int REQUEST_WRITE_SETTINGS_PERMISSION = 50;

    /**
     * Only the return from the write-settings screen is handled here; every other result goes
     * straight to the superclass.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch (requestCode) {
            case REQUEST_WRITE_SETTINGS_PERMISSION:
                if (canWriteSettings()) {
                    // Resumes the set-sound request saved by requestWriteSettingsPermission, now
                    // that system settings may be written. If permission is still denied, the
                    // saved request is dropped.
                    if (pendingRequestCode != -1 && pendingItemIndex != -1) {
                        requestSaveWithPermission(pendingRequestCode, pendingItemIndex);
                    }
                }
                else {
                    pendingRequestCode = -1;
                    pendingItemIndex = -1;
                }
                break;
            default:
                // do nothing
                break;
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Buttons that act on the current track send intents to the service. Previous and next move
     * the service only when it plays this playlist; otherwise they move the local cursor and
     * redraw the list. The shuffle and repeat indicators cycle their modes.
     */
    @Override
    public void onClick(View v) {
        if (v != null) {
            int id = v.getId();
            if (id == R.id.play) {
                if (audioService != null) {
                    // Installs the playlist before playing, so play always starts this screen's
                    // playlist even if the service held another one.
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;

                    Intent intent = new Intent(audioService.getPlayAction(), null,
                        this, audioService.getClass());
                    // Starts from the playlist's current index, which previous/next may have moved
                    // while the service played something else.
                    intent.putExtra("com.tordenex.mayada.hanawi.extra.TRACK_INDEX",
                        playlist != null ? playlist.getCurrentIndex() : 0);
                    intent.putExtra("com.tordenex.mayada.hanawi.extra.PLAYER_TYPE", 0);
                    startService(intent);

                    getAnalyticsEventName();
                    getActivityTitleForAnalytics();
                }
            }
            else if (id == R.id.pause) {
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getPauseAction(), null,
                        this, audioService.getClass());
                    startService(intent);
                }
            }
            else if (id == R.id.stop) {
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(), null,
                        this, audioService.getClass());
                    startService(intent);
                }
            }
            else if (id == R.id.prev) {
                // When the service holds this playlist, previous goes through it so playback
                // follows. Otherwise only the list's highlighted position moves.
                if (isPlayingCurrentPlaylist()) {
                    Intent intent = new Intent(audioService.getPreviousAction(), null,
                        this, audioService.getClass());
                    startService(intent);
                }
                else if (playlist != null) {
                    playlist.previous();
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
                else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }
            else if (id == R.id.next) {
                if (isPlayingCurrentPlaylist()) {
                    Intent intent = new Intent(audioService.getNextAction(), null,
                        this, audioService.getClass());
                    startService(intent);
                }
                else if (playlist != null) {
                    playlist.advance(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
                else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }
            else if (id == R.id.indicator_shuffle) {
                // Any mode other than SEQUENTIAL is treated as shuffle and switches back to
                // SEQUENTIAL.
                if (resolvePlaylistMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                    setPlaylistMode(Playlist.ShuffleMode.SHUFFLE,
                        getString(R.string.audio_shuffle_is_on));
                }
                else { // SHUFFLE
                    setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL,
                        getString(R.string.audio_shuffle_is_off));
                }
            }
            else if (id == R.id.indicator_repeat) {
                Playlist.RepeatMode repeatMode = resolveRepeatMode();
                // Each tap moves OFF to ONE_TRACK to ALL_TRACKS and back to OFF, with a toast for
                // the new state.
                switch (repeatMode) {
                    case OFF: {
                        setRepeatMode(Playlist.RepeatMode.ONE_TRACK,
                            getString(R.string.repeating_current_song));
                        break;
                    }
                    case ONE_TRACK: {
                        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS,
                            getString(R.string.repeating_all_songs));
                        break;
                    }
                    case ALL_TRACKS: {
                        setRepeatMode(Playlist.RepeatMode.OFF,
                            getString(R.string.repeat_is_off));
                        break;
                    }
                    default:
                        break;
                }
            }
        }
    }

    /**
     * The menu item's group id selects the action, and its item id carries the playlist index, as
     * added in onCreatePlaylistItemMenu. Sound-setting groups go through the write-settings and
     * storage permission chain; the rest act on the item, the service or the cache service.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        int itemId = item.getItemId();
        // Items with id -1 carry no track index and go straight to the superclass.
        if (itemId != -1) {
            int groupId = item.getGroupId();
            switch (groupId) {
                // Groups 1, 2 and 3 differ only in the request code, which later selects the
                // ringtone, notification or alarm type in startSetRingtone.
                case 1:
                {
                    if (ringtoneEnabled) {
                        // Changing system sounds needs the write-settings right first; the storage
                        // permission is requested after it.
                        if (canWriteSettings()) {
                            requestSaveWithPermission(REQUEST_WRITE_EXTERNAL_STORAGE_RINGTONE, itemId);
                        }
                        else {
                            requestWriteSettingsPermission(REQUEST_WRITE_EXTERNAL_STORAGE_RINGTONE, itemId);
                        }
                    }
                    break;
                }
                case 2:
                {
                    if (notificationEnabled) {
                        if (canWriteSettings()) {
                            requestSaveWithPermission(REQUEST_WRITE_EXTERNAL_STORAGE_NOTIFICATION, itemId);
                        }
                        else {
                            requestWriteSettingsPermission(REQUEST_WRITE_EXTERNAL_STORAGE_NOTIFICATION, itemId);
                        }
                    }
                    break;
                }
                case 3:
                {
                    if (alarmEnabled) {
                        if (canWriteSettings()) {
                            requestSaveWithPermission(REQUEST_WRITE_EXTERNAL_STORAGE_ALARM, itemId);
                        }
                        else {
                            requestWriteSettingsPermission(REQUEST_WRITE_EXTERNAL_STORAGE_ALARM, itemId);
                        }
                    }
                    break;
                }
                case 4:
                {
                    if (shareEnabled) {
                        Intent shareIntent = null;
                        if (playlist != null) {
                            AudioItem audioItem = playlist.getItem(itemId);
                            if (audioItem != null) {
                                String description = describeNowPlaying(audioItem);
                                // Falls back to a listening-to line naming this activity when the
                                // item gives no description. describeNowPlaying wraps even an
                                // empty text in the listening_to string, so this mainly applies
                                // when that string comes out empty.
                                final String shareText =
                                    description.length() == 0 ?
                                    getString(R.string.listening_to,
                                    ActivityNames.getNameAt(this, activityIndex)) :
                                    description;

                                shareIntent = new Intent(Intent.ACTION_SEND);
                                shareIntent.setType("text/plain");
                                shareIntent.putExtra(Intent.EXTRA_TEXT, shareText);
                            } else {
                                Toast.makeText(this,
                                    R.string.error_could_not_get_selected_item,
                                    Toast.LENGTH_LONG).show();
                            }
                        }
                        else {
                            Toast.makeText(this, R.string.error_no_playlist,
                                Toast.LENGTH_LONG).show();
                        }

                        if (shareIntent != null) {
                            startActivity(shareIntent);
                        }
                    }
                    break;
                }
                case 6:
                {
                    // show track info
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(itemId);
                        if (audioItem != null) {
                            // Remembered first because dialog 3's preparation reads this field to
                            // start the matching loader.
                            gettingTrackInfoItem = audioItem;
                            showDialog(3);
                        }
                    }
                    break;
                }
                case 11: {
                    // download and play when done
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(itemId);
                        if (audioItem != null && audioItem.canDownload() && !audioItem.streamInfo.isLive()) {
                            // Each pending intent gets a fresh request code so separate downloads
                            // do not share one PendingIntent.
                            int requestCode = RequestCodes.nextCode();
                            String downloadTitle = audioItem.title;
                            Intent playIntent = new Intent("com.tordenex.mayada.hanawi.audio.action.PLAY",
                                null, this, AudioService.class);
                            playIntent.putExtra("com.tordenex.mayada.hanawi.extra.TRACK_INDEX", itemId);
                            playIntent.putExtra("com.tordenex.mayada.hanawi.extra.PLAYER_TYPE", 0);
                            if (playlist != null) {
                                playIntent.putExtra("com.tordenex.mayada.hanawi.extra.PLAYLIST_ID",
                                    playlist.id);
                            }
                            playIntent.putExtra("com.tordenex.mayada.hanawi.extra.PLAYLIST_MANAGER_PREFIX",
                                Audio540484_PlaylistManager.getExtraPrefix());
                            if (downloadTitle != null && !downloadTitle.isEmpty()) {
                                playIntent.putExtra("com.tordenex.mayada.hanawi.extra.TITLE", downloadTitle);
                            }
                            String filename = "Audio540484_playlist.json";
                            Intent loadIntent =
                                    Audio540484_PlaylistManager.createLoadIntent(this, filename);
                            // A second pending intent, with its own request code, carries a load
                            // of the saved playlist file along with the play request.
                            playIntent.putExtra("com.tordenex.mayada.hanawi.extra.PLAYLIST_LOAD_INTENT",
                                PendingIntent.getService(this, RequestCodes.nextCode(), loadIntent, 0));
                            // The play request fires only after the download finishes. The queue
                            // call uses the bound cache service when there is one, or sends a
                            // DOWNLOAD intent with the same pending intent.
                            PendingIntent autoplayIntent = PendingIntent.getService(this, requestCode,
                                playIntent, 0);
                            if (autoplayIntent != null) {
                                if (cacheService != null) {
                                    cacheService.enqueueDownload(audioItem.uri, false,
                                        true, autoplayIntent);
                                } else {
                                    Intent downloadIntent = new Intent("com.tordenex.mayada.hanawi.AudioCache.action.DOWNLOAD",
                                        null, getApplicationContext(), AudioCacheService.class);
                                    downloadIntent.putExtra("com.tordenex.mayada.hanawi.extra.FROM_URI",
                                        audioItem.uri);
                                    downloadIntent.putExtra("com.tordenex.mayada.hanawi.extra.AUTOPLAY",
                                        true);
                                    downloadIntent.putExtra("com.tordenex.mayada.hanawi.extra.AUTOPLAY_INTENT",
                                        autoplayIntent);
                                    startService(downloadIntent);
                                }
                                getAnalyticsEventName();
                                getActivityTitleForAnalytics();
                            } else {
                                Toast.makeText(this,
                                    R.string.error_unable_to_start_audio_service,
                                    Toast.LENGTH_LONG).show();
                            }
                        }
                    }
                    break;
                }
                case 12: {
                    // download in the background
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(itemId);
                        if (audioItem != null && audioItem.canDownload() && !audioItem.streamInfo.isLive()) {
                            // Without a bound cache service, the download is requested by intent
                            // with auto-play off; with one, the item is queued directly.
                            if (cacheService == null) {
                                Intent intent = new Intent("com.tordenex.mayada.hanawi.AudioCache.action.DOWNLOAD",
                                        null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.tordenex.mayada.hanawi.extra.FROM_URI",
                                        audioItem.uri);
                                intent.putExtra("com.tordenex.mayada.hanawi.extra.AUTOPLAY",
                                        false);
                                startService(intent);
                            } else {
                                cacheService.downloadItem(audioItem.uri);
                            }
                        }
                    }
                    break;
                }
                case 13: {
                    // cancel download
                    if (playlist != null && cacheService != null) {
                        AudioItem audioItem = playlist.getItem(itemId);
                        if (audioItem != null) {
                            String uri = audioItem.uri;
                            // Only QUEUED or DOWNLOADING items can be cancelled. The request goes
                            // to FileDownloader with a timestamp and the cache file name so it
                            // reaches the right cache.
                            if (cacheService.cacheMap != null && uri != null && uri.length() > 0) {
                                CacheItem.CacheState state = cacheService.cacheMap.getState(uri);
                                if (state == CacheItem.CacheState.QUEUED
                                        || state == CacheItem.CacheState.DOWNLOADING) {
                                    Intent cancelIntent = new Intent(
                                            "com.tordenex.mayada.hanawi.FileDownloader.action.CANCEL",
                                            null, cacheService.getApplicationContext(), FileDownloader.class);
                                    cancelIntent.putExtra("com.tordenex.mayada.hanawi.extra.FROM_URI", uri);
                                    cancelIntent.putExtra("com.tordenex.mayada.hanawi.extra.TIMESTAMP",
                                            System.currentTimeMillis());
                                    cancelIntent.putExtra("com.tordenex.mayada.hanawi.extra.AUDIO_CACHE_FILENAME",
                                            cacheService.currentFilename);
                                    cacheService.startService(cancelIntent);
                                }
                            }
                        }
                    }
                    break;
                }
                // Groups 14 and 15 both play the selected track.
                case 15:
                case 14:
                {
                    playTrackAt(itemId);
                    getAnalyticsEventName();
                    getActivityTitleForAnalytics();
                    break;
                }
                case 16:
                {
                    // pause
                    if (audioService != null && playlist != null) {
                        boolean areSamePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                        // Pause applies only when the service plays this playlist and the selected
                        // row is its current track; pausing from any other row does nothing.
                        if (areSamePlaylist && playlist.isCurrentIndex(itemId)) {
                            audioService.startIndex = 0;
                            audioService.setAutoPlay(false);
                            Intent intent = new Intent(audioService.getPauseAction(), null,
                                this, audioService.getClass());
                            startService(intent);
                        }
                    }
                    break;
                }
                case 17:
                {
                    // stop
                    if (audioService != null && playlist != null) {
                        boolean areSamePlaylist =
                            playlist.isSamePlaylist(audioService.getPlaylist());
                        if (areSamePlaylist && playlist.isCurrentIndex(itemId)) {
                            audioService.startIndex = 0;
                            audioService.setAutoPlay(false);
                            Intent intent = new Intent(audioService.getStopAction(), null,
                                this, audioService.getClass());
                            startService(intent);
                        }
                    }
                    break;
                }
                case 18:
                {
                    // reset
                    if (audioService != null && playlist != null) {
                        boolean areSamePlaylist =
                            playlist.isSamePlaylist(audioService.getPlaylist());
                        boolean dataChanged = false;
                        // Resetting the playing track also seeks it to 0. For any other track only
                        // its cache priority is zeroed, and that needs the cache service.
                        if (areSamePlaylist && playlist.isCurrentIndex(itemId)) {
                            audioService.startIndex = 0;
                            audioService.setAutoPlay(false);
                            audioService.seekTo(0); // reset playback state
                            if (cacheService != null) {
                                cacheService.setItemPriority(playlist.getUri(itemId), 0);
                            }
                            dataChanged = true;
                        }
                        else if (cacheService != null) {
                            cacheService.setItemPriority(playlist.getUri(itemId), 0);
                            dataChanged = true;
                        }
                        // Redraws only when something changed.
                        if (dataChanged) {
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                    break;
                }
                case 19: {
                    // delete the local file
                    if (playlist != null) {
                        // Deletes the cached file through the bound cache service, or with a
                        // DELETE intent when the service is not bound.
                        AudioItem audioItem = playlist.getItem(itemId);
                        if (audioItem != null) {
                            if (cacheService == null) {
                                Intent intent = new Intent("com.tordenex.mayada.hanawi.AudioCache.action.DELETE",
                                        null, getApplicationContext(),
                                        AudioCacheService.class);
                                intent.putExtra("com.tordenex.mayada.hanawi.extra.FROM_URI", audioItem.uri);
                                startService(intent);
                            } else {
                                cacheService.deleteItem(audioItem.uri);
                            }
                        }
                    }
                    break;
                }
                default:
                    // An unknown group goes to the superclass; any handled group returns true even
                    // when its guards skipped the action.
                    return super.onContextItemSelected(item);
            }
            return true;
        }
        return super.onContextItemSelected(item);
    }

    /**
     * Builds the controls and list, works out this activity's index, restores dialog and spinner
     * state from the bundle, and reads auto-play extras from the intent. It then either requests a
     * load of the saved playlist, builds the playlist from resource arrays, or leaves the playlist
     * to a load or expansion already in progress.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        broadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Audio540484_activity_title);

        // The music controls are inflated from a ViewStub; if inflation yields nothing, the stub
        // is hidden.
        ViewStub stub = findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.music_controls);
            stub.setInflatedId(View.NO_ID);
            if (stub.inflate() == null) {
                stub.setVisibility(View.GONE);
            }
        }

        if (playButton == null) {
            playButton = findViewById(R.id.play);
        }
        if (playButton != null) {
            playButton.setOnClickListener(this);
        }
        if (pauseButton == null) {
            pauseButton = findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }

        ImageButton prevButton = findViewById(R.id.prev);
        if (prevButton != null) {
            prevButton.setOnClickListener(this);
        }
        ImageButton nextButton = findViewById(R.id.next);
        if (nextButton != null) {
            nextButton.setOnClickListener(this);
        }
        ImageButton shuffleToggle = findViewById(R.id.indicator_shuffle);
        if (shuffleToggle != null) {
            shuffleToggle.setOnClickListener(this);
        }
        ImageButton repeatToggle = findViewById(R.id.indicator_repeat);
        if (repeatToggle != null) {
            repeatToggle.setOnClickListener(this);
        }

        // recyclerView is assumed present in audio_main; later code calls it without null checks.
        recyclerView = findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);

        // use a linear layout manager
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // Example: with package prefix "com.tordenex.mayada.hanawi." and this class listed third
        // in the array, the loop finds index 2. When no entry matches, the index stays -1.
        if (activityIndex == -1) {
            // find the index of this activity among all activity classes
            String[] classNames = getResources().getStringArray(R.array.activity_000_classes);
            String className = getClass().getName();
            String prefix = getPackageName() + ".";
            int index = -1;
            for (int i = 0; i < classNames.length; i++) {
                if (className.equals(prefix + classNames[i])) {
                    index = i;
                    break;
                }
            }
            activityIndex = index;
        }

        // These keys must match the ones written in onSaveInstanceState() character for character,
        // including the value of LAST_BAD_HTML.
        final String TRACK_INFO_TITLE = "TrackInfoTitle";
        final String TRACK_INFO_ALBUM = "TrackInfoAlbum";
        final String TRACK_INFO_ARTIST = "TrackInfoArtist";
        final String TRACK_INFO_YEAR = "TrackInfoYear";
        final String TRACK_INFO_SHOUTCAST = "TrackInfoShoutcast";
        final String TRACK_INFO_DESC = "TrackInfoDescription";
        final String GETTING_TRACK_INFO = "GettingTrackInfo";
        final String SHOWING_TRACK_INFO = "ShowingTrackInfo";
        final String LAST_BAD_HTML = "LastBad7Html";
        final String TRACK_INFO_SCROLL_Y = "TrackInfoScrollY";
        boolean showingOrGettingTrackInfo = false;
        // A bundle is present only on recreation; a fresh start keeps the defaults.
        if (savedInstanceState != null) {
            showingOrGettingTrackInfo = savedInstanceState.getBoolean(SHOWING_TRACK_INFO);
            showingTrackInfo = showingOrGettingTrackInfo;
            lastBadHtml = savedInstanceState.getString(LAST_BAD_HTML);
            gettingTrackInfoItem = savedInstanceState.getParcelable(GETTING_TRACK_INFO);
            // A track whose info was still loading also counts, so the saved playlist is loaded
            // with a maximum age of 0 below.
            if (gettingTrackInfoItem != null) {
                showingOrGettingTrackInfo = true;
            }
            trackInfoTitle = savedInstanceState.getString(TRACK_INFO_TITLE);
            trackInfoAlbum = savedInstanceState.getString(TRACK_INFO_ALBUM);
            trackInfoArtist = savedInstanceState.getString(TRACK_INFO_ARTIST);
            trackInfoYear = savedInstanceState.getString(TRACK_INFO_YEAR);
            trackInfoShoutcast = savedInstanceState.getString(TRACK_INFO_SHOUTCAST);
            trackInfoDescription = savedInstanceState.getString(TRACK_INFO_DESC);
            trackInfoScrollY = savedInstanceState.getInt(TRACK_INFO_SCROLL_Y, 0);

            // Restores the title text at once; it is shown before the service reconnects.
            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null) {
                setTrackTitleText(statusText);
            }

            final String START_PROGRESS = "StartProgressWhenActionReady";
            startProgressWhenReady = savedInstanceState.getBoolean(START_PROGRESS);
            final String NEED_REFRESH = "NeedRefreshAction";
            needRefreshAction = savedInstanceState.getBoolean(NEED_REFRESH);
            final String PLAYLIST_EXPANDABLE = "PlaylistIsExpandable";
            playlistExpandable = savedInstanceState.getBoolean(PLAYLIST_EXPANDABLE);
        }

        Intent intent = getIntent();
        boolean fromNotification = false;
        if (intent != null) {
            // AutoPlayTrack -1 means no track was requested. fromNotification blocks the default
            // auto-play so opening from the notification does not restart playback.
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            fromNotification = intent.getBooleanExtra("fromNotification", false);
        }
        // the auto-play, if there is one, is done during a service connection
        pendingAutoPlay = savedInstanceState == null && !fromNotification;

        // When the manager is busy, starting another load or building a playlist here would race
        // with it, so that branch only restores the spinner.
        if (!Audio540484_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.hasSavedPlaylist(this);
            if (playlistExpandable) {
                // refresh expandable playlists
                needRefreshAction = true;
                // load saved playlist
                final long MAX_AGE = !showingTrackInfo && !showingOrGettingTrackInfo ? 86400000L : 0L;
                // 86400000 ms is 24 hours. The maximum age drops to 0 when track info was showing
                // or loading before recreation.
                loadPlaylistIfStale(MAX_AGE);
            }
            else {
                // No saved playlist yet: the playlist is built from the four resource arrays, with
                // modes taken from user preferences.
                Playlist.Builder builder = new Playlist.Builder(this);
                builder.id = "Audio540484/playlist_982152_853114_540484";
                builder.source = Playlist.Builder.Source.RESOURCES;
                Resources resources = getResources();
                builder.setResources(
                        resources.getStringArray(R.array.Audio540484_track_files),
                        resources.getStringArray(R.array.Audio540484_track_titles),
                        resources.getStringArray(R.array.Audio540484_track_descriptions),
                        resources.getStringArray(R.array.Audio540484_track_types));
                builder.expandMode = Playlist.ExpandMode.AUTOMATIC;
                builder.shuffleMode = resolvePlaylistMode();
                builder.repeatMode = resolveRepeatMode();
                builder.ownerName = getClass().getName();
                playlist = builder.build();
                refreshPlaylistAdapter();
            }
        }
        else {
            // A fresh start still has to know whether a saved playlist exists, so onStop and
            // onRestart treat it as expandable.
            if (savedInstanceState == null) {
                // not showing refresh for playlist that is expanding, but still needs to check
                // existence of saved playlist
                playlistExpandable = Playlist.hasSavedPlaylist(this);
                needRefreshAction = playlistExpandable;
            }
            // check whether it is expanding
            if (Audio540484_PlaylistManager.isExpanding(this)) {
                // Restores the spinner for an expansion that is still running; its
                // PLAYLIST_EXPANDED or error broadcast hides it again.
                showRefreshAction();
            }
        }

        // Hardware volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        LinearLayout layout = findViewById(R.id.contentAdLayout);
        AdManager.attach(this, layout);

        // lastRotation is taken from the default display's current rotation.
        Display display = ((WindowManager)getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            lastRotation = display.getRotation();
        }

        // -1 makes applyThemeColors use the toolbar theme's colour until onToolbarSwatchReady
        // supplies one.
        applyThemeColors(-1);
    }

    /**
     * Dialog 2 shows track info in an inflated view that onPrepareDialog fills. Dialog 3 is a
     * progress dialog whose cancel stops the loader.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        switch (id) {
            case 2:
            {
                // inflate custom view
                LayoutInflater inflater = LayoutInflater.from(this);
                trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
                AlertDialog.Builder builder = new AlertDialog.Builder(this);
                builder.setTitle(R.string.track_info_dialog_title);
                return builder.setView(trackInfoView).
                        setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    // OK and cancel both clear the flag, so the dialog is not
                                    // rebuilt after a recreation.
                                    showingTrackInfo = false;
                                }
                        }).setOnCancelListener(
                            new DialogInterface.OnCancelListener() {
                                @Override
                                public void onCancel(DialogInterface dialog) {
                                    showingTrackInfo = false;
                                }
                        }).create();
            }
            case 3:
            {
                // onPrepareDialog starts the actual load each time this dialog is shown.
                ProgressDialog dialog = new ProgressDialog(this);
                dialog.setMessage(getString(R.string.getting_track_info));
                dialog.setIndeterminate(true);
                dialog.setOnCancelListener(
                    new DialogInterface.OnCancelListener() {
                        @Override
                        public void onCancel(DialogInterface dialog) {
                            // The dialog is removed, not just dismissed, so the next showDialog(3)
                            // calls onPrepareDialog again and starts a fresh load.
                            if (trackInfoLoader != null) {
                                trackInfoLoader.cancel(true);
                                trackInfoLoader = null;
                                gettingTrackInfoItem = null;
                                removeDialog(3);
                            }
                        }
                    });
                return dialog;
            }
            default:
                return super.onCreateDialog(id);
        }
    }

    /**
     * The share item is pinned to the toolbar or removed. The refresh item exists only for
     * expandable playlists, and a spinner requested before the menu was built is started here.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);

        if (shareMenuVisible) {
            MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null) {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                shareItem.setIcon(R.drawable.ic_share_black_24dp);
            }
        }
        else {
            menu.removeItem(R.id.share);
        }

        // The item is kept so showRefreshAction and hideRefreshAction can expand and collapse its
        // action view.
        if (needRefreshAction) {
            refreshItem = menu.findItem(R.id.refresh);
            if (startProgressWhenReady) {
                showRefreshAction();
            }
        } else {
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, true);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        LinearLayout layout = findViewById(R.id.contentAdLayout);
        AdManager.attach(this, layout);
    }

    /**
     * Cancels any track-info load and drops the service reference. The binding itself is released
     * in onStop.
     */
    @Override
    public void onDestroy() {
        if (trackInfoLoader != null) {
            trackInfoLoader.cancel(true);
            trackInfoLoader = null;
        }
        gettingTrackInfoItem = null;
        audioService = null;
        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean processed = false;

        switch (item.getItemId()) {
            // Always shows the no-current-track toast.
            case R.id.goto_current_track:
            {
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                processed = true;
                break;
            }
            case R.id.refresh:
            {
                // The scroll position is saved first because the expanded playlist replaces the
                // adapter data and refreshPlaylistAdapter restores it from preferences.
                saveListState();
                expandPlaylist();
                getAnalyticsEventName();
                getActivityTitleForAnalytics();
                processed = true;
                break;
            }
            case R.id.stop:
            {
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(), null,
                        this, audioService.getClass());
                    startService(intent);
                }
                processed = true;
                break;
            }
            case R.id.share:
            {
                String description = "";
                // Prefers the service's loaded track: "listening to" plus its title, then the uri
                // when shareable. With no loaded track, the playlist's current item is described
                // instead.
                if (audioService != null && audioService.isLoaded()) {
                    String nowPlaying = audioService.getCurrentTitle();
                    if (nowPlaying != null && nowPlaying.length() > 0 &&
                        !nowPlaying.equals(getString(R.string.no_track))) {
                        description = getString(R.string.listening_to, nowPlaying);
                    }

                    AudioItem audioItem = audioService.getCurrentItem();
                    // A space separates the title text from the uri only when both are present.
                    if (audioItem != null && audioItem.isShareable()) {
                        if (description.length() > 0) {
                            description += " ";
                        }
                        description += audioItem.uri;
                    }
                }
                else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    // playlist.getCurrentIndex() of -1 means no current item, and the text stays
                    // empty.
                    description = describeNowPlaying(playlist.getCurrentItem());
                }

                // An empty description falls back to a listening-to line naming this activity from
                // its index.
                final String shareText =
                        description.length() == 0 ?
                        getString(R.string.listening_to,
                        ActivityNames.getNameAt(this, activityIndex)) :
                        description;

                Intent shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(Intent.EXTRA_TEXT, shareText);
                startActivity(shareIntent);
                processed = true;
                break;
            }
            // Repeat-mode menu entries act only when a playlist exists; otherwise they fall
            // through to the superclass.
            case R.id.repeat_mode_off: {
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    processed = true;
                }
                break;
            }
            case R.id.repeat_mode_all: {
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    processed = true;
                }
                break;
            }
            case R.id.repeat_mode_single: {
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    processed = true;
                }
                break;
            }
            case R.id.shuffle_mode_off: {
                setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;
            }
            case R.id.shuffle_mode_on: {
                setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;
            }
            default:
                break;
        }

        if (!processed) {
            return super.onOptionsItemSelected(item);
        } else {
            return true;
        }
    }

    /**
     * Saves the list scroll position, player state and current track to preferences each time the
     * activity leaves the foreground.
     */
    @Override
    public void onPause() {
        super.onPause();
        saveListState();
        retainedInstance = false;
    }

    /**
     * Dialog 2 is filled from the trackInfo fields, with each empty section's heading, line and
     * text hidden. Preparing dialog 3 starts the loader for gettingTrackInfoItem. Live streams use
     * StreamInfoLoader, assets an asset loader, and other items MetadataLoader. Every path ends by
     * swapping dialog 3 for dialog 2.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        if (id == 2) {
            // trackInfoView is created only by onCreateDialog(2), so there is nothing to fill
            // before that.
            if (!showingTrackInfo || trackInfoView == null) return;

            final TextView titleText = trackInfoView.findViewById(R.id.title_text);
            if (titleText != null) {
                // An empty or missing title shows the no-title string instead.
                String title = trackInfoTitle != null && trackInfoTitle.length() > 0 ?
                    trackInfoTitle :
                    getString(R.string.track_has_no_title);
                titleText.setText(title);
            }

            View heading = trackInfoView.findViewById(R.id.artist_heading);
            View line = trackInfoView.findViewById(R.id.artist_line);
            final TextView artistText = trackInfoView.findViewById(R.id.artist_text);

            // The same show-or-hide pattern repeats for artist, album, year, stream status and
            // description.
            if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                if (heading != null) {
                    heading.setVisibility(View.VISIBLE);
                }
                if (line != null) {
                    line.setVisibility(View.VISIBLE);
                }
                if (artistText != null) {
                    artistText.setText(trackInfoArtist);
                    artistText.setVisibility(View.VISIBLE);
                }
            } else {
                if (heading != null) {
                    heading.setVisibility(View.GONE);
                }
                if (line != null) {
                    line.setVisibility(View.GONE);
                }
                if (artistText != null) {
                    artistText.setVisibility(View.GONE);
                }
            }

            heading = trackInfoView.findViewById(R.id.album_heading);
            line = trackInfoView.findViewById(R.id.album_line);
            final TextView albumText = trackInfoView.findViewById(R.id.album_text);

            if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                if (heading != null) {
                    heading.setVisibility(View.VISIBLE);
                }
                if (line != null) {
                    line.setVisibility(View.VISIBLE);
                }
                if (albumText != null) {
                    albumText.setText(trackInfoAlbum);
                    albumText.setVisibility(View.VISIBLE);
                }
            } else {
                if (heading != null) {
                    heading.setVisibility(View.GONE);
                }
                if (line != null) {
                    line.setVisibility(View.GONE);
                }
                if (albumText != null) {
                    albumText.setVisibility(View.GONE);
                }
            }

            heading = trackInfoView.findViewById(R.id.year_heading);
            line = trackInfoView.findViewById(R.id.year_line);
            final TextView yearText = trackInfoView.findViewById(R.id.year_text);

            if (trackInfoYear != null && trackInfoYear.length() > 0) {
                if (heading != null) {
                    heading.setVisibility(View.VISIBLE);
                }
                if (line != null) {
                    line.setVisibility(View.VISIBLE);
                }
                if (yearText != null) {
                    yearText.setText(trackInfoYear);
                    yearText.setVisibility(View.VISIBLE);
                }
            } else {
                if (heading != null) {
                    heading.setVisibility(View.GONE);
                }
                if (line != null) {
                    line.setVisibility(View.GONE);
                }
                if (yearText != null) {
                    yearText.setVisibility(View.GONE);
                }
            }

            heading = trackInfoView.findViewById(R.id.shoutcast_heading);
            line = trackInfoView.findViewById(R.id.shoutcast_line);
            final TextView shoutcastText = trackInfoView.findViewById(R.id.shoutcast_text);

            if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                if (heading != null) {
                    heading.setVisibility(View.VISIBLE);
                }
                if (line != null) {
                    line.setVisibility(View.VISIBLE);
                }
                if (shoutcastText != null) {
                    shoutcastText.setText(trackInfoShoutcast);
                    shoutcastText.setVisibility(View.VISIBLE);
                }
            } else {
                if (heading != null) {
                    heading.setVisibility(View.GONE);
                }
                if (line != null) {
                    line.setVisibility(View.GONE);
                }
                if (shoutcastText != null) {
                    shoutcastText.setVisibility(View.GONE);
                }
            }

            heading = trackInfoView.findViewById(R.id.description_heading);
            line = trackInfoView.findViewById(R.id.description_line);
            final TextView descText = trackInfoView.findViewById(R.id.description_text);

            if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                if (heading != null) {
                    heading.setVisibility(View.VISIBLE);
                }
                if (line != null) {
                    line.setVisibility(View.VISIBLE);
                }
                if (descText != null) {
                    descText.setText(trackInfoDescription);
                    descText.setVisibility(View.VISIBLE);

                    final ScrollView scroll = trackInfoView.findViewById(R.id.scrollview);
                    if (scroll != null) {
                        // Posted because the scroll view has not laid out its new text yet;
                        // scrolling at once would be clamped. trackInfoScrollY comes from the
                        // saved bundle or 0 for a new dialog.
                        scroll.post(new Runnable() {
                            @Override
                            public void run() {
                                scroll.scrollTo(0, trackInfoScrollY);
                            }
                        });
                    }
                }
            } else {
                if (heading != null) {
                    heading.setVisibility(View.GONE);
                }
                if (line != null) {
                    line.setVisibility(View.GONE);
                }
                if (descText != null) {
                    descText.setVisibility(View.GONE);
                }
            }
        }
        else if (id == 3) {
            // "get track info" dialog is loading
            final AudioItem item = gettingTrackInfoItem;
            // A null item means nothing is loading, for example after a recreation with no load
            // pending, and the progress dialog is removed.
            if (item != null) {
                // Live streams have no file metadata, so the stream's server info is requested
                // instead.
                if (item.streamInfo.isLive()) {
                    // create a stream info loader
                    if (isDifferentFromLastHtml(item.uri)) {
                        // A uri that equals lastBadHtml, or is null, is not requested again; the
                        // dialog opens with the item's own data.
                        gettingTrackInfoItem = item;
                        StreamInfoLoader.TaskDelegate delegate =
                            new StreamInfoLoader.TaskDelegate() {

                                @Override
                                public void taskCompletionResult(StreamInfo result) {
                                    showTrackInfo(item, result);
                                }
                            };
                        StreamInfoLoader loader = new StreamInfoLoader(delegate);
                        trackInfoLoader = loader;
                        loader.execute(item.uri);
                    }
                    else {
                        // do not repeat an unreliable request
                        showTrackInfo(item, StreamInfo.empty());
                    }
                }
                else {
                    // use metadata loader to load metadata
                    gettingTrackInfoItem = item;
                    // Called with the loaded metadata, or null. Missing fields become empty
                    // strings and an empty title falls back to the item's own title. The item's
                    // own description is always used, and the result dialog then replaces the
                    // progress dialog.
                    TrackInfoTask.TaskDelegate delegate = new TrackInfoTask.TaskDelegate() {
                        @Override
                        public void taskCompletionResult(MediaMetadata metadata) {
                            trackInfoLoader = null;
                            gettingTrackInfoItem = null;

                            String title = "";
                            String album = "";
                            String artist = "";
                            String year = "";
                            if (metadata != null) {
                                if (metadata.title != null) {
                                    title = metadata.title;
                                }
                                if (metadata.album != null) {
                                    album = metadata.album;
                                }
                                if (metadata.artist != null) {
                                    artist = metadata.artist;
                                }
                                if (metadata.year != null) {
                                    year = metadata.year;
                                }
                            }
                            if (title.length() == 0) {
                                title = item.title;
                            }
                            trackInfoTitle = title;
                            trackInfoAlbum = album;
                            trackInfoArtist = artist;
                            trackInfoYear = year;
                            trackInfoShoutcast = "";
                            trackInfoDescription = item.description;
                            trackInfoScrollY = 0;
                            removeDialog(3);
                            showingTrackInfo = true;
                            showDialog(2);
                        }
                    };
                    if (item.isAsset()) {
                        // item is an asset, use an asset loader
                        AssetMetadataLoader loader = new AssetMetadataLoader(delegate);
                        trackInfoLoader = loader;
                        try {
                            String uri = item.uri;
                            String audioFolder = playlist.audioFolder;
                            // Example: audioFolder "audio" and uri "a.mp3" open "audio/a.mp3"; a
                            // null or empty folder opens the uri as given.
                            String path = audioFolder != null && !"".equals(audioFolder) ?
                                    audioFolder + "/" + uri : uri;
                            // openFd fails with IOException when the asset is missing or cannot be
                            // opened as a file descriptor, which leads to the fallback below.
                            loader.execute(getAssets().openFd(path));
                        } catch (IOException e) {
                            // file not found
                            e.printStackTrace();
                            // On failure the item's own title and description are shown. The swap
                            // is posted so it runs after this onPrepareDialog call returns.
                            trackInfoLoader = null;
                            gettingTrackInfoItem = null;
                            if (handler != null) {
                                handler.post(
                                    new Runnable() {
                                        @Override
                                        public void run() {
                                            trackInfoTitle = item.title;
                                            trackInfoAlbum = "";
                                            trackInfoArtist = "";
                                            trackInfoYear = "";
                                            trackInfoShoutcast = "";
                                            trackInfoDescription = item.description;
                                            trackInfoScrollY = 0;
                                            removeDialog(3);
                                            showingTrackInfo = true;
                                            showDialog(2); // use the item's original metadata
                                        }
                                });
                            }
                        }
                    }
                    else {
                        MetadataLoader loader = new MetadataLoader(delegate);
                        trackInfoLoader = loader;
                        loader.execute(item.uri);
                    }
                }
            }
            else {
                // Posted for the same reason, so the dialog being prepared is not removed during
                // its own preparation.
                if (handler != null) {
                    handler.post(
                        new Runnable() {
                            @Override
                            public void run() {
                                removeDialog(3);
                            }
                    });
                }
            }
        }
    }

    /**
     * Checks the submenu entries that match the resolved shuffle and repeat modes. Any repeat mode
     * other than ONE_TRACK and ALL_TRACKS checks the off entry.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem shuffleMenu = menu.findItem(R.id.shuffle_mode);
        if (shuffleMenu != null) {
            SubMenu submenu = shuffleMenu.getSubMenu();
            if (submenu != null) {
                Playlist.ShuffleMode shuffleMode = resolvePlaylistMode();

                int menuId = shuffleMode == Playlist.ShuffleMode.SEQUENTIAL ?
                        R.id.shuffle_mode_off : R.id.shuffle_mode_on;

                MenuItem item = submenu.findItem(menuId);
                if (item != null) {
                    item.setChecked(true);
                }
            }
        }

        MenuItem repeatMenu = menu.findItem(R.id.repeat_mode);
        if (repeatMenu != null) {
            SubMenu submenu = repeatMenu.getSubMenu();
            if (submenu != null) {
                Playlist.RepeatMode repeatMode = resolveRepeatMode();
                int menuId = R.id.repeat_mode_off;
                switch (repeatMode) {
                    case ONE_TRACK: {
                        menuId = R.id.repeat_mode_single;
                        break;
                    }
                    case ALL_TRACKS: {
                        menuId = R.id.repeat_mode_all;
                        break;
                    }
                    default:
                        break;
                }

                MenuItem item = submenu.findItem(menuId);
                if (item != null) {
                    item.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Request codes for the storage permission prompt, one per sound type, so
     * onRequestPermissionsResult knows which type to set.
     */
    private static final int REQUEST_WRITE_EXTERNAL_STORAGE_RINGTONE = 1;
    private static final int REQUEST_WRITE_EXTERNAL_STORAGE_NOTIFICATION = 2;
    private static final int REQUEST_WRITE_EXTERNAL_STORAGE_ALARM = 3;

    /**
     * The request and row waiting on a permission answer; -1 in both means none. They are set
     * before each prompt and cleared when it ends.
     */
    private int pendingRequestCode = -1;
    private int pendingItemIndex = -1;

    /**
     * A grant for one of the three sound codes sets the pending row as that sound; a denial does
     * nothing. Other codes go to the superclass.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[],
        int[] grantResults) {

        switch (requestCode) {
            case REQUEST_WRITE_EXTERNAL_STORAGE_RINGTONE: {
                // An empty result array, which Android gives when the request was interrupted, is
                // treated as a denial.
                if (grantResults.length > 0
                    && grantResults[0] == PackageManager.PERMISSION_GRANTED) {

                    startSetRingtone(pendingItemIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            }
            case REQUEST_WRITE_EXTERNAL_STORAGE_NOTIFICATION: {
                if (grantResults.length > 0
                    && grantResults[0] == PackageManager.PERMISSION_GRANTED) {

                    startSetRingtone(pendingItemIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            }
            case REQUEST_WRITE_EXTERNAL_STORAGE_ALARM: {
                if (grantResults.length > 0
                    && grantResults[0] == PackageManager.PERMISSION_GRANTED) {

                    startSetRingtone(pendingItemIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            }
            default: {
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
            }
        }
        // Cleared after every answer, granted or not, so a later settings return cannot replay it.
        pendingRequestCode = -1;
        pendingItemIndex = -1;
    }

    /**
     * For expandable playlists, coming back from the background refreshes the ad and checks the
     * manager's last status. EXPANDED expands the playlist again; SAVED loads it if the file is
     * older than 24 hours.
     */
    @Override
    protected void onRestart() {
        super.onRestart();

        if (playlistExpandable) {
            // refresh ad for playlists that are expandable
            AdManager.refresh();
            // check expanding status
            PlaylistManagerStatus status = Audio540484_PlaylistManager.readStatus(this);
            if (status == PlaylistManagerStatus.EXPANDED) {
                expandPlaylist();
            }
            else if (status == PlaylistManagerStatus.SAVED) {
                // 24 * 3600 * 1000 = 86,400,000 ms, the same age limit onCreate uses.
                final long MAX_AGE = 24 * 3600 * 1000;
                loadPlaylistIfStale(MAX_AGE);
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    /**
     * retainedInstance is set here and cleared in onPause.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainedInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Writes the dialog, spinner and title state under the same keys onCreate reads, so both sets
     * of constants must change together.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        final String TRACK_INFO_TITLE = "TrackInfoTitle";
        final String TRACK_INFO_ALBUM = "TrackInfoAlbum";
        final String TRACK_INFO_ARTIST = "TrackInfoArtist";
        final String TRACK_INFO_YEAR = "TrackInfoYear";
        final String TRACK_INFO_SHOUTCAST = "TrackInfoShoutcast";
        final String TRACK_INFO_DESC = "TrackInfoDescription";
        final String GETTING_TRACK_INFO = "GettingTrackInfo";
        final String SHOWING_TRACK_INFO = "ShowingTrackInfo";
        final String LAST_BAD_HTML = "LastBad7Html";
        final String TRACK_INFO_SCROLL_Y = "TrackInfoScrollY";

        // Only a track still loading is stored; when the key is absent, onCreate's getParcelable
        // returns null.
        if (gettingTrackInfoItem != null) {
            outState.putParcelable(GETTING_TRACK_INFO, gettingTrackInfoItem);
        }
        outState.putString(LAST_BAD_HTML, lastBadHtml);
        outState.putBoolean(SHOWING_TRACK_INFO, showingTrackInfo);
        // The scroll offset is read from the live dialog only while it is showing; otherwise the
        // last stored trackInfoScrollY is not written.
        if (showingTrackInfo) {
            if (trackInfoView != null) {
                View scrollView = trackInfoView.findViewById(R.id.scrollview);
                if (scrollView != null) {
                    int y = scrollView.getScrollY();
                    trackInfoScrollY = y;
                    outState.putInt(TRACK_INFO_SCROLL_Y, y);
                }
            }
        }

        outState.putString(TRACK_INFO_TITLE, trackInfoTitle);
        outState.putString(TRACK_INFO_ALBUM, trackInfoAlbum);
        outState.putString(TRACK_INFO_ARTIST, trackInfoArtist);
        outState.putString(TRACK_INFO_YEAR, trackInfoYear);
        outState.putString(TRACK_INFO_SHOUTCAST, trackInfoShoutcast);
        outState.putString(TRACK_INFO_DESC, trackInfoDescription);

        final String START_PROGRESS = "StartProgressWhenActionReady";
        outState.putBoolean(START_PROGRESS, startProgressWhenReady);
        final String NEED_REFRESH = "NeedRefreshAction";
        outState.putBoolean(NEED_REFRESH, needRefreshAction);
        final String PLAYLIST_EXPANDABLE = "PlaylistIsExpandable";
        outState.putBoolean(PLAYLIST_EXPANDABLE, playlistExpandable);

        outState.putString("StatusText", statusText);
    }

    /**
     * Binds the audio and cache services and registers the three local receivers. onStop() undoes
     * each of them, so the pairs must stay matched.
     */
    @Override
    public void onStart() {
        super.onStart();

        // playerType is read from the podcast preferences each time the activity starts.
        playerType = PodcastPreferences.getPlayerType(this);

        // Both flags are checked so a bind still under way is not started twice.
        if (!serviceBound && !serviceBinding) {
            // bind the service to get callbacks from it
            serviceBinding = true;
            Intent intent = new Intent("com.tordenex.mayada.hanawi.audio.action.START", null,
                    this, AudioService.class);
            intent.putExtra("com.tordenex.mayada.hanawi.extra.PLAYER_TYPE", 0);
            bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
        }

        if (!cacheBound && !cacheBinding) {
            cacheBinding = true;
            bindService(new Intent(this, AudioCacheService.class), cacheConnection,
                    Context.BIND_AUTO_CREATE);
        }

        // Each receiver is created only while its field is null; onStop unregisters it and sets it
        // back to null, so start and stop pairs stay matched.
        if (audioServiceReceiver == null) {
            // create a broadcast receiver to get messages from the service
            IntentFilter filter = new IntentFilter("com.tordenex.mayada.hanawi.broadcast.STATE_CHANGED");
            filter.addAction("com.tordenex.mayada.hanawi.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.tordenex.mayada.hanawi.broadcast.POSITION_CHANGED");
            filter.addAction("com.tordenex.mayada.hanawi.broadcast.TRACK_CHANGED");
            filter.addAction("com.tordenex.mayada.hanawi.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            // register the receiver
            audioServiceReceiver = new AudioServiceReceiver();
            broadcastManager.registerReceiver(audioServiceReceiver, filter);
        }

        if (ringtoneReceiver == null) {
            // create a broadcast receiver to get messages from the set ringtone service
            IntentFilter filter = new IntentFilter("com.tordenex.mayada.hanawi.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.tordenex.mayada.hanawi.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            // register the receiver
            ringtoneReceiver = new SetRingtoneReceiver();
            broadcastManager.registerReceiver(ringtoneReceiver, filter);
        }

        if (playlistReceiver == null) {
            // create a broadcast receiver to get messages from the playlist manager service
            IntentFilter filter = new IntentFilter("com.tordenex.mayada.hanawi.Audio540484.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.tordenex.mayada.hanawi.Audio540484.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.tordenex.mayada.hanawi.Audio540484.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.tordenex.mayada.hanawi.Audio540484.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.tordenex.mayada.hanawi.Audio540484.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            // register the receiver
            playlistReceiver = new PlaylistManagerReceiver();
            broadcastManager.registerReceiver(playlistReceiver, filter);
        }

        // update playback UI based on audio service status
        updatePlaybackUi();
    }

    /**
     * Saves an expandable playlist unless the manager is already saving or expanding. It then
     * cancels the cache sync, releases both bindings and all three receivers, drops cached views
     * and collapses the refresh spinner.
     */
    @Override
    public void onStop() {
        super.onStop();
        // Saving at stop lets the next onCreate or onRestart load the playlist from file instead
        // of rebuilding it.
        if (playlistExpandable) {
            // save expandable playlists
            if (!Audio540484_PlaylistManager.isSavingOrExpanding(this)) {
                savePlaylist();
            }
        }

        if (syncTask != null) {
            syncTask.cancel(true);
            syncTask = null;
        }

        // A binding still pending, or one whose service disconnected, is unbound too.
        if (cacheBound || cacheBinding) {
            unbindService(cacheConnection);
            cacheBound = false;
            cacheBinding = false;
        }

        // unbind audio service
        if (serviceBound || serviceBinding) {
            // Unbinding does not null audioService; the receivers are gone and onStart binds
            // again.
            unbindService(playerConnection);
            serviceBound = false;
            serviceBinding = false;
        }

        if (audioServiceReceiver != null) {
            broadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }

        if (ringtoneReceiver != null) {
            broadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }

        if (playlistReceiver != null) {
            broadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }

        // These views are looked up again when next used, so the activity holds no stale
        // references across a stop.
        trackTitleView = null;
        seekBar = null;

        // hideRefreshAction also clears startProgressWhenReady.
        hideRefreshAction();
    }

    /**
    * Finalizes initialization of theme colors.
    */
    @Override
    protected void onToolbarSwatchReady(int dominantColor, int foregroundColor) {
        // -1 means no dominant colour was found, so the controls keep their background and only
        // the foreground colours are applied.
        if (dominantColor != -1) {
            // set the music controls background to the dominant color
            toolbarColor = dominantColor;
            LinearLayout controls = findViewById(R.id.music_controls);
            if (controls != null) {
                controls.setBackgroundColor(toolbarColor);
            }
        }
        applyThemeColors(foregroundColor);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected void setContentView() {
        // set content view
        setContentView(R.layout.audio_main);
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio540484_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isParentReachable() {
        return parentHelper.isParentReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    /**
    * Checks whether the given cache file exists.
    */
    private static boolean isCacheFileAvailable(Audio540484 activity, String filename) {
        // False when the cache service is not bound or the name is null or empty; otherwise true
        // only if the file at the service's cache path exists.
        return activity.cacheService != null && filename != null && filename.length() > 0
                && new File(activity.cacheService.getCacheFilePath(filename)).exists();
    }

    /**
    * Gets an analytics event name that is suitable for distinguishing between
    * apps.
    */
    private static String getAnalyticsEventName() {
        String appName = "Audio";
        String eventName = appName.toLowerCase() + "_event";
        return eventName;
    }

    /**
     * Negative indices are ignored; a tapped row starts playing that track.
     */
    @Override
    public final void onPlaylistItemSelected(int itemIndex) {
        // start playing
        if (itemIndex < 0) return;

        playTrackAt(itemIndex);

        getAnalyticsEventName();
        getActivityTitleForAnalytics();
    }

    /**
    * Creates the context menu for a playlist item.
    */
    @Override
    public final void onCreatePlaylistItemMenu(ContextMenu menu, int itemIndex) {
        // No menu is built for a missing playlist or an out-of-range index.
        if (playlist == null ||
            !playlist.isValidIndex(itemIndex)) return;

        AudioItem item = playlist.getItem(itemIndex);
        if (item != null) {
            menu.setHeaderTitle(item.title);
            // Each entry's group id picks its action in onContextItemSelected, and its item id
            // carries the row index back.
            menu.add(6, itemIndex, 0, R.string.audio_context_menu_track_info);
        } else {
            menu.setHeaderTitle(R.string.audio_context_menu_title);
        }
        // The ringtone entry is offered only on devices with telephony; notification and alarm
        // entries need only their flags.
        if (ringtoneEnabled && hasTelephony()) {
            menu.add(1, itemIndex, 0, R.string.audio_context_menu_ringtone);
        }
        if (notificationEnabled) {
            menu.add(2, itemIndex, 0, R.string.audio_context_menu_notification_sound);
        }
        if (alarmEnabled) {
            menu.add(3, itemIndex, 0, R.string.audio_context_menu_alarm_sound);
        }
        if (shareEnabled) {
            menu.add(4, itemIndex, 0, R.string.audio_context_menu_share);
        }
    }

    /**
    * Displays text to the user.
    */
    protected void showToast(String text) {
        if (text != null && text.length() > 0) {
            // One Toast is created and reused, so a new message replaces the one on screen instead
            // of queueing behind it.
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(text);
                toast.show();
            }
        }
    }

    /**
     * Starting colours until applyThemeColors runs from onCreate.
     */
    private int activeColor = -536870913;
    private int inactiveColor = -536870913;

    /**
    * Applies the given theme color or the normal theme color if color is
    * -1.
    */
    private void applyThemeColors(int color) {
        // -1 means use the toolbar theme's colour; the theme lookup returning 0 leaves activeColor
        // as it was.
        if (color == -1) {
            // obtain normal theme color
            int theme = ThemeUtils.resolveAttrId(this, R.attr.toolbar_theme);
            if (theme != 0) {
                activeColor = ThemeUtils.themeColorOf(ThemeUtils.obtainTheme(this, theme));
            }
        }
        else {
            // set specified color
            activeColor = color;
        }
        // Inactive defaults to the active colour and is replaced by a theme-derived colour when
        // the toolbar theme resolves. The shuffle and repeat indicators use it for their off
        // state.
        inactiveColor = activeColor;
        int theme = ThemeUtils.resolveAttrId(this, R.attr.toolbar_theme);
        if (theme != 0) {
            inactiveColor = ThemeUtils.derivedColor(ThemeUtils.obtainTheme(this, theme), activeColor);
        }
        ImageView imageView = findViewById(R.id.play);
        if (imageView != null) {
            imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        imageView = findViewById(R.id.pause);
        if (imageView != null) {
            imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        TextView textView = findViewById(R.id.track_title);
        if (textView != null) {
            textView.setTextColor(activeColor);
        }
        textView = findViewById(R.id.time_current);
        if (textView != null) {
            textView.setTextColor(activeColor);
        }

        // set foreground color of music controls
        ImageView prevButton = findViewById(R.id.prev);
        if (prevButton != null) {
            prevButton.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView nextButton = findViewById(R.id.next);
        if (nextButton != null) {
            nextButton.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView shuffleToggle = findViewById(R.id.indicator_shuffle);
        if (shuffleToggle != null) {
            shuffleToggle.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView repeatToggle = findViewById(R.id.indicator_repeat);
        if (repeatToggle != null) {
            repeatToggle.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }
        textView = findViewById(R.id.time_total);
        if (textView != null) {
            textView.setTextColor(activeColor);
        }
    }

    private Toast toast = null;

    /**
     * Builds "title (album, artist, year)", leaving out empty parts, adds the uri for shareable
     * items, and wraps the result in the listening_to string. Without a title, the uri alone is
     * used. A null item gives that string with empty text.
     */
    private String describeNowPlaying(AudioItem item) {
        String text = "";
        if (item != null) {
            String title = item.title;
            String album = item.album;
            String artist = item.artist;
            String year = item.year;
            if (title != null && title.length() > 0) {
                boolean includeAlbum = album != null && album.length() > 0;
                boolean includeArtist = artist != null && artist.length() > 0;
                boolean includeYear = year != null && year.length() > 0;
                // Example: title "Song", no album, artist "Band", year "1999" gives "Song (Band,
                // 1999)". With only the year it gives "Song (1999)", and with none of them just
                // "Song".
                if (includeAlbum || includeArtist || includeYear) {
                    text = title + " (";
                    if (includeAlbum) {
                        text += album;
                        if (includeArtist) {
                            text += ", " + artist;
                        }
                        if (includeYear) {
                            text += ", " + year;
                        }
                    } else {
                        if (includeArtist) {
                            text += artist;
                            if (includeYear) {
                                text += ", " + year;
                            }
                        } else if (includeYear) {
                            text += year;
                        }
                    }
                    text += ")";
                } else {
                    text = title;
                }

                // Shareable items add their uri after a space, so the shared text links the track.
                if (item.isShareable()) {
                    // include the item uri in the title
                    if (text.length() > 0) {
                        text += " ";
                    }
                    text += item.uri;
                }
            } else {
                String uri = item.uri;
                if (uri != null && uri.length() > 0) {
                    text = item.uri;
                }
            }
        }

        return getString(R.string.listening_to, text);
    }

    /**
     * The pause button shows only when playing is true and the service holds this playlist;
     * otherwise play shows. Both views are looked up lazily because onStop does not keep them.
     */
    private void updatePlayPauseButtons(boolean playing) {
        boolean addPauseButton = playing && isPlayingCurrentPlaylist();
        if (playButton == null) {
            playButton = findViewById(R.id.play);
        }
        if (playButton != null) {
            if (addPauseButton) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (addPauseButton) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    private void updatePlaybackUi() {
        // Looked up on every call because onStop clears the field.
        seekBar = findViewById(R.id.seekbar);
        if (seekBar != null) {
            // When the service plays this playlist, the seek bar mirrors it. Otherwise the
            // controls are reset to zero with the no-track title and the list is redrawn.
            if (audioService != null && isPlayingCurrentPlaylist()) {
                seekBar.setEnabled(true);
                if (audioService.isLoaded()) {
                    int duration = audioService.getDuration();
                    seekBar.setMax(duration);
                    // The service title is written only when no real title is showing, so a title
                    // set by a broadcast is not overwritten.
                    if (trackTitleView == null || statusText == null ||
                        statusText.equals(getString(R.string.no_track))) {

                        String nowPlayingText = audioService.getCurrentTitle();
                        setTrackTitleText(nowPlayingText);
                    }

                    int currentTime = audioService.getPosition();
                    String timeText = null;
                    // A position of -1 means no position yet, shown as 0:00; a duration of -1 is
                    // shown the same way.
                    if (currentTime != -1) {
                        seekBar.setProgress(currentTime);
                        timeText = TimeFormatter.formatTime(currentTime);
                    } else {
                        seekBar.setProgress(0);
                        timeText = "0:00";
                    }
                    setCurrentTimeText(timeText);

                    duration = audioService.getDuration();
                    String durationText = null;
                    if (duration != -1) {
                        durationText = TimeFormatter.formatTime(duration);
                    } else {
                        durationText = "0:00";
                    }
                    setTotalTimeText(durationText);

                    // Starts the once-a-second progress loop, which reschedules itself while the
                    // service keeps playing.
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                } else {
                    seekBar.setProgress(0);
                }
                // add listener after progress is updated
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        // Only user drags seek the service, and only when it plays this playlist.
                        // Progress set from code is ignored, so broadcasts cannot trigger a seek.
                        if (fromUser && audioService != null) {
                            // User moved the seekbar
                            if (isPlayingCurrentPlaylist()) {
                                audioService.seekTo(progress);
                            }
                            String text = TimeFormatter.formatTime(progress);
                            setCurrentTimeText(text);
                        }
                    }
                    @Override
                    public void onStartTrackingTouch(SeekBar seekBar) {
                    }
                    @Override
                    public void onStopTrackingTouch(SeekBar seekBar) {
                    }
                });
                // audioService is non-null here because this branch needs it.
                updatePlayPauseButtons(audioService.isPlaying());
            } else {
                seekBar.setEnabled(false);
                seekBar.setProgress(0);
                updatePlayPauseButtons(false);
                setCurrentTimeText("0:00");
                setTotalTimeText("0:00");
                setTrackTitleText(getString(R.string.no_track));
                stopBlinking();

                // playlist goes to stopped state
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    private void setCurrentTimeText(String text) {
        if (currentTimeView == null) {
            currentTimeView = findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(text);
        }
    }

    private void setTotalTimeText(String text) {
        if (totalTimeView == null) {
            totalTimeView = findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(text);
        }
    }

    private void setTrackTitleText(String text) {
        // The text is stored even when the view is not found, so onSaveInstanceState and later
        // comparisons still see it.
        statusText = text;
        if (trackTitleView == null) {
            trackTitleView = findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(text);
        }
    }

    /**
     * Polls the service position every 1000 ms while it is playing and stops rescheduling once it
     * pauses or stops.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int currentTime = audioService.getPosition();
                    String timeText = null;
                    // -1 means the track restarted; setProgress gets -1 here, which SeekBar clamps
                    // to its minimum.
                    if (currentTime != -1) {
                        seekBar.setProgress(currentTime);
                        timeText = TimeFormatter.formatTime(currentTime);
                    } else {
                        // track restarted
                        seekBar.setProgress(currentTime);
                        timeText = "0:00";
                    }
                    setCurrentTimeText(timeText);
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(this, 1000); // keep updating until stopped or paused
                    }
                }
            }
        }
    };

    private void savePlaylist() {
        Intent intent = new Intent("com.tordenex.mayada.hanawi.Audio540484.PlaylistManager.action.SAVE", null,
            this, Audio540484_PlaylistManager.class);
        String filename = "Audio540484_playlist.json";
        intent.putExtra("com.tordenex.mayada.hanawi.PlaylistManager.extra.FILENAME", filename);
        // The playlist is put in the manager's static slot before the SAVE intent is sent, so it
        // is in place when the service handles the intent.
        Audio540484_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    /**
    * Asks the playlist manager to load the saved playlist if it is older than
    * the given age.
    */
    private void loadPlaylistIfStale(long maxAgeMillis) {
        // The manager loads the file only when it is older than maxAgeMillis and answers with
        // PLAYLIST_LOADED or PLAYLIST_NOT_LOADED, which PlaylistManagerReceiver handles.
        Intent intent = new Intent("com.tordenex.mayada.hanawi.Audio540484.PlaylistManager.action.LOAD", null,
            this, Audio540484_PlaylistManager.class);
        intent.putExtra("com.tordenex.mayada.hanawi.PlaylistManager.extra.FILENAME", "Audio540484_playlist.json");
        intent.putExtra("com.tordenex.mayada.hanawi.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        startService(intent);
    }

    /**
    * Restores the scroll position of the playlist items.
    */
    private void restoreListScrollPosition() {
        SharedPreferences pref = getPreferences(Context.MODE_PRIVATE);
        if (pref != null) {
            // Reads the index saved by saveListState; it is 0 when nothing was saved.
            int index = pref.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(index);
            }
        }
    }

    /**
     * Checks the storage permission. When granted, it sets the sound at once. When denied before,
     * it explains first and asks on OK. Otherwise it asks directly, and onRequestPermissionsResult
     * continues with the same request code.
     */
    private void requestSaveWithPermission(final int requestCode, final int itemIndex) {

        // Stored first because both the rationale dialog and onRequestPermissionsResult read the
        // pending values later.
        pendingRequestCode = requestCode;
        pendingItemIndex = itemIndex;
        String permission = android.Manifest.permission.WRITE_EXTERNAL_STORAGE;
        if (ContextCompat.checkSelfPermission(this, permission)
            != PackageManager.PERMISSION_GRANTED) {

            // permission has not been granted
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, permission)) {
                // explain why the permission is needed before asking again
                showConfirmDialog(getString(R.string.file_save_permission_request),
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int button) {
                            // Negative or any other button drops the pending request. Positive
                            // asks for the permission using the stored request code.
                            switch (button) {
                                case DialogInterface.BUTTON_NEGATIVE:
                                    pendingRequestCode = -1;
                                    pendingItemIndex = -1;
                                    break;
                                case DialogInterface.BUTTON_POSITIVE:
                                    ActivityCompat.requestPermissions(Audio540484.this,
                                        new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                        pendingRequestCode);
                                    break;
                                default:
                                    pendingRequestCode = -1;
                                    pendingItemIndex = -1;
                                    break;
                            }
                        }
                    },
                    new DialogInterface.OnCancelListener() {
                        @Override
                        public void onCancel(DialogInterface dialog) {
                            pendingRequestCode = -1;
                            pendingItemIndex = -1;
                        }
                    });
            }
            else {
                // The request code is the sound type's code, so the result callback knows which
                // sound to set.
                ActivityCompat.requestPermissions(this,
                    new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE},
                    requestCode);
            }
        }
        else {
            // permission has been granted, continue as usual
            switch (requestCode) {
                // Already granted: the type is set now and the pending request is cleared below.
                case REQUEST_WRITE_EXTERNAL_STORAGE_RINGTONE: {
                    startSetRingtone(itemIndex, RingtoneManager.TYPE_RINGTONE);
                    break;
                }
                case REQUEST_WRITE_EXTERNAL_STORAGE_NOTIFICATION: {
                    startSetRingtone(itemIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                }
                case REQUEST_WRITE_EXTERNAL_STORAGE_ALARM: {
                    startSetRingtone(itemIndex, RingtoneManager.TYPE_ALARM);
                    break;
                }
                default:
                    break;
            }
            pendingRequestCode = -1;
            pendingItemIndex = -1;
        }
    }

    /**
    * Asks the user to allow changing system settings before setting a sound.
    */
    private void requestWriteSettingsPermission(int requestCode, int itemIndex) {
        // Stores the request, then offers to open the system write-settings screen. Its return
        // reaches onActivityResult with REQUEST_WRITE_SETTINGS_PERMISSION, which resumes the
        // stored request if the right was granted.
        pendingRequestCode = requestCode;
        pendingItemIndex = itemIndex;
        showConfirmDialog(getString(R.string.write_settings_permission_request),
            new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int button) {
                    switch (button) {
                        case DialogInterface.BUTTON_NEGATIVE:
                            pendingRequestCode = -1;
                            pendingItemIndex = -1;
                            break;
                        case DialogInterface.BUTTON_POSITIVE:
                        {
                            // The data uri names this app's package so the settings screen opens
                            // for it.
                            Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                            intent.setData(Uri.parse("package:com.tordenex.mayada.hanawi"));
                            startActivityForResult(intent, REQUEST_WRITE_SETTINGS_PERMISSION);
                            break;
                        }
                        default:
                            pendingRequestCode = -1;
                            pendingItemIndex = -1;
                            break;
                    }
                }
            },
            new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialog) {
                    pendingRequestCode = -1;
                    pendingItemIndex = -1;
                }
            });
    }

    /**
     * The same listener handles OK and cancel, telling them apart by the button argument;
     * dismissing by back or outside goes to cancelListener.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener listener,
        DialogInterface.OnCancelListener cancelListener) {
        new AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, listener)
                .setNegativeButton(android.R.string.cancel, listener)
                .setOnCancelListener(cancelListener).create().show();
    }

    /**
    * Starts the service that sets the selected track as ringtone, notification
    * or alarm sound.
    */
    private void startSetRingtone(int itemIndex, int ringtoneType) {
        // Checks in order: storage mounted, playlist present, valid item, not a live stream, and
        // telephony for ringtones. Each failure shows its own toast and returns.
        if (isExternalStorageMounted()) {
            if (playlist != null) {
                // An invalid index gives null, so a stale row index shows the could-not-get-item
                // toast instead of throwing.
                AudioItem item = playlist.isValidIndex(itemIndex) ? playlist.getItem(itemIndex) : null;
                if (item != null) {
                    if (item.streamInfo.isLive()) {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream,
                            getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
                        return;
                    }
                    // Devices without telephony cannot take a ringtone, but notification and alarm
                    // sounds still go ahead.
                    if (!hasTelephony() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi,
                            Toast.LENGTH_LONG).show();
                        return;
                    }
                    Intent intent = new Intent(this, SetRingtoneService.class);
                    // The item and the playlist's audio folder are passed so the service can
                    // locate the file; results come back as broadcasts to SetRingtoneReceiver.
                    intent.putExtra("com.tordenex.mayada.hanawi.SetRingtoneService.AUDIO_ITEM", item);
                    intent.putExtra("com.tordenex.mayada.hanawi.SetRingtoneService.AUDIO_FOLDER",
                        playlist.audioFolder);
                    intent.putExtra("com.tordenex.mayada.hanawi.SetRingtoneService.RINGTONE_TYPE",
                        ringtoneType);
                    startService(intent);
                    return;
                }
                Toast.makeText(this, R.string.error_could_not_get_selected_item,
                    Toast.LENGTH_LONG).show();
                return;
            }
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            return;
        }
        Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage,
            getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
    }

    private String getRingtoneTypeName(int ringtoneType) {
        int resId;
        // Only the ringtone, notification and alarm types are named; any other type throws
        // IllegalArgumentException.
        if (ringtoneType != RingtoneManager.TYPE_ALARM) {
            switch (ringtoneType) {
                case RingtoneManager.TYPE_RINGTONE:
                    resId = R.string.ringtone;
                    break;
                case RingtoneManager.TYPE_NOTIFICATION:
                    resId = R.string.notification_sound;
                    break;
                default:
                    throw new IllegalArgumentException("Invalid type: " + ringtoneType);
            }
        } else {
            resId = R.string.alarm_sound;
        }
        return getString(resId);
    }

    /**
    * Saves the current scroll position of the list of playlist items.
    */
    private void saveListState() {
        if (layoutManager != null) {
            int firstItemIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
            // findFirstCompletelyVisibleItemPosition returns -1 when no row is fully visible, and
            // that is stored as 0.
            int index = firstItemIndex == -1 ? 0 : firstItemIndex;
            SharedPreferences pref = getPreferences(Context.MODE_PRIVATE);
            if (pref != null) {
                SharedPreferences.Editor editor = pref.edit();
                if (editor != null) {
                    editor.putInt("listIndex", index);
                    if (playlist != null) {
                        String playerState = playlist.playbackState.name();
                        editor.putString("playerState", playerState);
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    // commit() writes synchronously, so the values are on disk before onPause
                    // returns.
                    editor.commit();
                }
            }
        }
    }

    private Playlist playlist;

    private AudioCacheApi cacheSession;

    /**
     * Defaults to STREAM and is replaced from preferences in onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;

    /**
     * Creates the adapter on first use or gives the existing one the new playlist, then restores
     * the scroll position. With the service bound, it runs a pending auto-play, but only when the
     * service is active or paused on another playlist. The auto-play request is cleared either
     * way.
     */
    protected void refreshPlaylistAdapter() {
        if (recyclerView == null) return; // activity not initialized yet

        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist));
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }

        restoreListScrollPosition();
        if (playlist != null && audioService != null) {
            if (autoPlayTrack >= 0) {
                boolean areSamePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                // A service paused on this same playlist is not restarted by auto-play, so a
                // user's pause survives a reload.
                if (audioService.isActive() ||
                    (audioService.isPaused() && !areSamePlaylist)) {

                    playTrackAt(autoPlayTrack);
                }
                autoPlayTrack = -1;
                pendingAutoPlay = false;
            }
            else if (pendingAutoPlay) {
                boolean areSamePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isActive() ||
                    (audioService.isPaused() && !areSamePlaylist)) {

                    playTrackAt(0);
                }
                pendingAutoPlay = false;
            }
        }
    }

    /**
     * Hands the playlist to the service. When the service's playlist differs from the activity's
     * field but isSamePlaylist still matches, the service's current track is located in the new
     * list first. It tries the service's index, then an equal item, then a case-insensitive uri
     * match. A service playing an unrelated playlist is left untouched.
     */
    private void setCurrentPlaylistInService(Playlist playlist) {
        if (audioService != null && playlist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.prepareUpdate();
                // check whether the service holds a playlist equal to the current one
                Playlist current = this.playlist;
                // Both callers pass the field itself, so current and the playlist argument are the
                // same object here. Equality is decided field by field through ObjectUtils.equal.
                boolean samePlaylist = true;
                if (current != servicePlaylist) {
                    if (current instanceof Playlist) {
                        if (!ObjectUtils.equal(servicePlaylist.ownerName, current.ownerName)
                                || !ObjectUtils.equal(servicePlaylist.id, current.id)
                                || !ObjectUtils.equal(servicePlaylist.expandMode, current.expandMode)
                                || !ObjectUtils.equal(servicePlaylist.audioFolder, current.audioFolder)
                                || !ObjectUtils.equal(servicePlaylist.shuffleMode, current.shuffleMode)
                                || !ObjectUtils.equal(servicePlaylist.source, current.source)
                                || !ObjectUtils.equal(servicePlaylist.repeatMode, current.repeatMode)
                                || !ObjectUtils.equal(servicePlaylist.position, current.position)
                                || !ObjectUtils.equal(servicePlaylist.items, current.items)
                                || !ObjectUtils.equal(servicePlaylist.shuffledItems, current.shuffledItems)) {
                            samePlaylist = false;
                        }
                    } else {
                        samePlaylist = false;
                    }
                }
                if (!samePlaylist) {
                    // Returns without handing over the playlist, so another screen's playback is
                    // not replaced.
                    if (!servicePlaylist.isSamePlaylist(playlist)) {
                        return;
                    }
                    // find the index of the track the service is playing
                    int index = servicePlaylist.getCurrentIndex();
                    // The service index is trusted only when the item at that index is the one the
                    // service is playing.
                    if (index == -1 || !AudioItem.areEqual(servicePlaylist.getItem(index),
                            audioService.getCurrentItem())) {
                        AudioItem currentItem = audioService.getCurrentItem();
                        index = -1;
                        if (currentItem != null) {
                            if (playlist.items != null) {
                                int size = playlist.items.size();
                                for (int i = 0; i < size; i++) {
                                    if (currentItem.equals(playlist.items.get(i))) {
                                        index = i;
                                        break;
                                    }
                                }
                            }
                            if (index == -1) {
                                String uri = currentItem.uri;
                                if (playlist.items != null && uri != null) {
                                    int size = playlist.items.size();
                                    for (int i = 0; i < size; i++) {
                                        if (uri.equalsIgnoreCase(playlist.items.get(i).uri)) {
                                            index = i;
                                            break;
                                        }
                                    }
                                }
                            }
                        }
                    }
                    // When nothing matched, index stays -1 and the playlist keeps its own current
                    // index.
                    if (playlist.isValidIndex(index)) {
                        playlist.setCurrentIndex(index);
                    }
                }
                // The playback state is copied whenever the service had a playlist, so row icons
                // match the service.
                playlist.playbackState = audioService.getPlaybackState();
            }
            // Also runs when the service had no playlist; startIndex 0 matches the other hand-over
            // sites.
            audioService.setPlaylist(playlist);
            audioService.startIndex = 0;
        }
    }

    /**
     * Sets the current index and asks the service to play that track. If the service is not bound,
     * the same intent binds it; the rest of the update then waits for the connection callback.
     */
    private void playTrackAt(int trackIndex) {
        if (playlist != null) {
            playlist.setCurrentIndex(trackIndex);
        }
        // The item is taken from the adapter, and a null result, such as a bad index, plays
        // nothing.
        PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
        AudioItem item = adapter != null ? adapter.getItemAt(trackIndex) : null;
        if (item != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.startIndex = 0;
            audioService.setAutoPlay(false);

            Intent intent = new Intent(audioService.getPlayAction(), null,
                this, audioService.getClass());
            intent.putExtra("com.tordenex.mayada.hanawi.extra.TRACK_INDEX", trackIndex);
            startService(intent);
            // Cleared so the next title update looks up the view afresh.
            trackTitleView = null;
            if (!serviceBound) { // service not bound, bind it
                serviceBinding = true;
                bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
                return;
            }
            updatePlaybackUi();
        }
    }

    /**
     * Puts a bare playlist with id, modes and owner in the manager's static slot, then asks the
     * manager to fill it from the four resource arrays and save it to the JSON file. The refresh
     * spinner runs until PLAYLIST_EXPANDED or an ERROR_EXPANDING broadcast.
     */
    private void expandPlaylist() {
        Intent expandIntent = new Intent("com.tordenex.mayada.hanawi.Audio540484.PlaylistManager.action.EXPAND", null,
            getApplicationContext(), Audio540484_PlaylistManager.class);

        Playlist.Builder builder = new Playlist.Builder(this);

        builder.id = "Audio540484/playlist_982152_853114_540484";

        builder.expandMode = Playlist.ExpandMode.AUTOMATIC;
        builder.shuffleMode = resolvePlaylistMode();
        builder.repeatMode = resolveRepeatMode();
        // record the name of the activity class that owns this playlist
        builder.ownerName = getClass().getName();

        // Set before startService so the manager finds this playlist when it handles EXPAND.
        Audio540484_PlaylistManager.setCurrentPlaylist(builder.build());

        expandIntent.putExtra(
            "com.tordenex.mayada.hanawi.PlaylistManager.extra.FILES_RES_ID", R.array.Audio540484_track_files);

        expandIntent.putExtra(
            "com.tordenex.mayada.hanawi.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio540484_track_titles);

        expandIntent.putExtra(
            "com.tordenex.mayada.hanawi.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio540484_track_descriptions);

        expandIntent.putExtra(
            "com.tordenex.mayada.hanawi.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio540484_track_types);

        String SAVED_FILENAME = "Audio540484_playlist.json";
        expandIntent.putExtra(
            "com.tordenex.mayada.hanawi.PlaylistManager.extra.FILENAME", SAVED_FILENAME);
        final boolean SAVE_PLAYLIST = true;

        expandIntent.putExtra(
            "com.tordenex.mayada.hanawi.PlaylistManager.extra.SAVE_AFTER_EXPANDING",
            SAVE_PLAYLIST);

        startService(expandIntent);

        // With no menu yet, this only records that the spinner should start when the menu is
        // created.
        showRefreshAction();
    }

    /**
    * Updates the view to be consistent with the current playlist mode setting.
    */
    private void updateShuffleIndicator(Playlist.ShuffleMode mode) {
        ImageView toggle = findViewById(R.id.indicator_shuffle);
        if (toggle != null) {
            // SHUFFLE only recolours and keeps the current drawable; the other cases reset the
            // drawable and use the inactive colour.
            switch (mode) {
                case SEQUENTIAL: {
                    toggle.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    toggle.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
                }
                case SHUFFLE: {
                    toggle.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                    break;
                }
                default: {
                    toggle.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    toggle.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
                }
            }
        }
    }

    /**
    * Updates the view to be consistent with the current repeat mode setting.
    */
    private void updateRepeatIndicator(Playlist.RepeatMode mode) {
        ImageView toggle = findViewById(R.id.indicator_repeat);
        if (toggle != null) {
            // Both repeat modes use the active colour; ONE_TRACK also switches to the repeat-one
            // drawable.
            switch (mode) {
                case OFF:
                    toggle.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    toggle.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ONE_TRACK:
                    toggle.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    toggle.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ALL_TRACKS:
                    toggle.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    toggle.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    toggle.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    toggle.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
    * Gets the shuffle mode from the user's settings, else from the playlist,
    * else from the audio service, else {@link Playlist.ShuffleMode#SEQUENTIAL}.
    */
    private Playlist.ShuffleMode resolvePlaylistMode() {

        // check user preference
        Playlist.ShuffleMode mode = loadSavedPlaylistMode();
        // loadSavedPlaylistMode supplies SEQUENTIAL as its default, so it returns null only when
        // getAppPreferences does. The playlist and service fallbacks apply only then.
        if (mode == null) {
            if (playlist != null) {
                // get the mode from the playlist
                mode = playlist.shuffleMode;
            }
            else if (audioService != null) {
                // get the mode from the audio service
                mode = audioService.getShuffleMode();
            }
            else {
                // otherwise get the default mode of sequential
                mode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }

        return mode;
    }

    /**
    * Gets the repeat mode from the user's settings, else from the playlist,
    * else from the audio service, else {@link Playlist.RepeatMode#OFF}.
    */
    private Playlist.RepeatMode resolveRepeatMode() {
        // Same order as resolvePlaylistMode; the saved lookup supplies OFF as its default.
        Playlist.RepeatMode mode = loadSavedRepeatMode();
        if (mode == null) {
            if (playlist != null) {
                mode = playlist.repeatMode;
            }
            else if (audioService != null) {
                mode = audioService.getRepeatMode();
            }
            else {
                mode = Playlist.RepeatMode.OFF;
            }
        }

        return mode;
    }

    /**
     * Keys in the shared audio preferences file; the stored values are enum names read back with
     * valueOf.
     */
    private static final String PREFERENCE_PLAYLIST_MODE = "PLAYLIST_MODE";
    private static final String PREFERENCE_REPEAT_MODE = "REPEAT_MODE";

    private SharedPreferences getAppPreferences() {
        return getSharedPreferences("com.tordenex.mayada.hanawi.AudioActivity", MODE_PRIVATE);
    }

    private Playlist.ShuffleMode loadSavedPlaylistMode()
    {
        SharedPreferences preferences =
            getAppPreferences();
        // A stored string that is not a ShuffleMode name makes valueOf throw
        // IllegalArgumentException.
        return preferences != null ?
            Playlist.ShuffleMode.valueOf(preferences.getString(PREFERENCE_PLAYLIST_MODE,
                Playlist.ShuffleMode.SEQUENTIAL.name())) : null;
    }

    private Playlist.RepeatMode loadSavedRepeatMode()
    {
        SharedPreferences preferences =
            getAppPreferences();
        return preferences != null ?
            Playlist.RepeatMode.valueOf(preferences.getString(PREFERENCE_REPEAT_MODE,
                Playlist.RepeatMode.OFF.name())) : null;
    }

    /**
     * Applies the mode to the local playlist and the service's playlist, updates the indicator,
     * saves the choice and shows the optional toast. Turning shuffle on reshuffles the local
     * playlist each time.
     */
    private void setPlaylistMode(Playlist.ShuffleMode mode, String text) {
        if (playlist != null) {
            playlist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }

        Playlist servicePlaylist = null;
        if (audioService != null) {
            servicePlaylist = audioService.getPlaylist();
        }
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = mode;
            // The service gets a copy of the local shuffled order when its list is empty or the
            // same length, so both shuffle alike. Example: 10 shuffled local items and 10 service
            // items are copied; with 12 service items it shuffles on its own.
            if (mode == Playlist.ShuffleMode.SHUFFLE &&
                playlist != null &&
                playlist.shuffledItems != null &&
                (servicePlaylist.items == null ||
                servicePlaylist.items.size() == 0 ||
                playlist.shuffledItems.size() == servicePlaylist.
                items.size())) {

                // restore the ordering of shuffled items
                servicePlaylist.shuffledItems = new ArrayList<>(playlist.shuffledItems);
            }
            else if (mode == Playlist.ShuffleMode.SHUFFLE) {
                servicePlaylist.shuffle();
            }
        }
        updateShuffleIndicator(mode);

        // save mode into preferences
        SharedPreferences preferences =
            getAppPreferences();
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString(PREFERENCE_PLAYLIST_MODE, mode.name());

                editor.commit();
            }
        }

        if (text != null && text.length() > 0) {
            showToast(text);
        }
    }

    /**
     * Sets the repeat mode on the service and the local playlist, updates the indicator, saves the
     * choice as an enum name and shows the optional toast.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String text) {
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }
        if (playlist != null) {
            playlist.repeatMode = mode;
        }
        updateRepeatIndicator(mode);

        // save mode into preferences
        SharedPreferences preferences =
            getAppPreferences();
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString(PREFERENCE_REPEAT_MODE, mode.name());

                editor.commit();
            }
        }

        if (text != null && text.length() > 0) {
            showToast(text);
        }
    }

    /**
    * Checks whether the given address differs from the last one that failed.
    */
    private boolean isDifferentFromLastHtml(final String uri) {
        // A null uri counts as not different, so no request is made for it.
        return uri != null &&
            !uri.equals(lastBadHtml);
    }

    /**
    * Shows the no-track text as the title when no track is loaded.
    */
    void closeTitlesIfNoTrack() {
        // Without a loaded track in the service, the title shows the no-track string.
        if (audioService == null || !audioService.isLoaded()) {
            setTrackTitleText(getString(R.string.no_track));
        }
    }

    /**
    * Saves the list position and the current track.
    */
    void saveState() {
        saveListState();
    }

    /**
    * Brings the now-playing title, times and buttons up to date with the service.
    */
    void updateMediaButtonClientMetaData() {
        updatePlaybackUi();
    }

    /**
    * Shows the track info dialog with the given stream information.
    */
    void showTrackInfo(final AudioItem item, final StreamInfo info) {
        // Clears the load markers at once, then posts the dialog swap to the handler's thread.
        trackInfoLoader = null;
        gettingTrackInfoItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    // The progress dialog is removed before the info dialog is shown, so only one
                    // of them is ever shown.
                    removeDialog(3);
                    setTrackInfo(item, info);
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(2);
                    // A failed request is remembered, so it is not repeated.
                    if (info == StreamInfo.empty() && isDifferentFromLastHtml(item.uri)) {
                        lastBadHtml = item.uri;
                    }
                }
            });
        }
    }

    /**
    * Fills the track info fields from an item and its stream information.
    */
    private void setTrackInfo(AudioItem item, StreamInfo info) {
        String shoutcastText;
        // Compared by reference with StreamInfo.empty(), the value passed when a repeat request is
        // skipped; null is handled the same way.
        if (info != null && info != StreamInfo.empty()) {
            String separator = System.getProperty("line.separator");
            // Example: item title "Radio" and song "Tune" give "Radio", a blank line, then "Tune";
            // an empty song title leaves just "Radio".
            trackInfoTitle = info.getSongTitle().length() > 0 ?
                item.title + separator + separator + info.getSongTitle() : item.title;
            // One line each for online or offline status, current and unique listeners, peak,
            // maximum and bitrate.
            shoutcastText = new StringBuilder()
                .append(getString(info.serverStatus != 0 ? R.string.metadata_status_online
                    : R.string.metadata_status_offline)).append(separator)
                .append(getString(R.string.metadata_current_listeners,
                    info.currentListeners, info.uniqueListeners))
                .append(separator)
                .append(getString(R.string.metadata_peak_listeners,
                    info.peakListeners)).append(separator)
                .append(getString(R.string.metadata_max_listeners,
                    info.maxListeners)).append(separator)
                .append(getString(R.string.metadata_bitrate, info.bitrate))
                .toString();
        } else {
            trackInfoTitle = item.title;
            shoutcastText = "";
        }
        trackInfoShoutcast = shoutcastText;
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoDescription = item.description;
    }

    /**
     * True only when the service is bound and its playlist matches this one by isSamePlaylist;
     * playback broadcasts and controls depend on it.
     */
    private boolean isPlayingCurrentPlaylist() {
        return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
    }

    private boolean canWriteSettings() {
        // Before Android M there is no separate write-settings right, so it counts as granted.
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? Settings.System.canWrite(this) : true;
    }

    private boolean hasTelephony() {
        TelephonyManager telephonyManager = (TelephonyManager)getSystemService(TELEPHONY_SERVICE);
        // A missing telephony manager counts as having telephony; only PHONE_TYPE_NONE blocks
        // ringtones.
        return telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    private static boolean isExternalStorageMounted() {
        // Unlike the cache sync, a read-only mount does not count here, because setting a sound
        // needs a writable volume.
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    private void showRefreshAction() {
        if (refreshItem != null) {
            MenuItemCompat.expandActionView(refreshItem);
            // Expanding the refresh item's action view shows the spinner; without the item, the
            // request waits in startProgressWhenReady.
            startProgressWhenReady = false;
        } else {
            // show the progress once the menu item exists
            startProgressWhenReady = true;
        }
    }

    private void hideRefreshAction() {
        if (refreshItem != null) {
            MenuItemCompat.collapseActionView(refreshItem);
        }
        // Also drops any deferred request, so a menu created later does not start a spinner that
        // is no longer wanted.
        startProgressWhenReady = false;
    }

    /**
    * Stops blinking the current time and leaves it visible.
    */
    private void stopBlinking() {
        // Without the time view, nothing happens and any scheduled blink is not stopped.
        if (blinker != null && currentTimeView != null) {
            blinker.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
    * Starts blinking the current time, unless it is blinking already.
    */
    private void startBlinking() {
        if (blinker != null) {
            // The scheduled flag prevents a second post, which would toggle the view twice per
            // period.
            if (!blinker.scheduled) {
                blinker.handler.postDelayed(blinker.task, blinker.delayMillis);
                blinker.scheduled = true;
            }
        }
    }
}
