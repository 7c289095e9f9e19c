/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread
 * and reports each outcome as a local broadcast. The static currentPlaylist ties the actions
 * together: load and expand replace it, while expand and save read it, so an expand needs an
 * earlier successful load. Every status change is kept in a field and also written to
 * SharedPreferences under "STATUS", which lets other components poll it through the readStatus
 * helpers. A cancel intent is acted on in onStartCommand on the main thread. That sets flags which
 * the worker checks after its load or expand returns.
 */
package com.tordenex.mayada.hanawi;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio540484_PlaylistManager
extends IntentService

{
    /**
     * Also names the SharedPreferences file that holds the status.
     */
    private static final String BASE_ACTION_NAME = "com.tordenex.mayada.hanawi.Audio540484.PlaylistManager";
    private static final String ACTION_LOAD = "com.tordenex.mayada.hanawi.Audio540484.PlaylistManager.action.LOAD";
    private static final String ACTION_EXPAND = "com.tordenex.mayada.hanawi.Audio540484.PlaylistManager.action.EXPAND";
    private static final String ACTION_SAVE = "com.tordenex.mayada.hanawi.Audio540484.PlaylistManager.action.SAVE";
    private static final String ACTION_CANCEL = "com.tordenex.mayada.hanawi.Audio540484.PlaylistManager.action.CANCEL";
    private static final String EXTRA_FILENAME = "com.tordenex.mayada.hanawi.PlaylistManager.extra.FILENAME";
    private static final String EXTRA_PLAYLIST_ID = "com.tordenex.mayada.hanawi.PlaylistManager.extra.PLAYLIST_ID";
    private static final String EXTRA_FILES_RES_ID = "com.tordenex.mayada.hanawi.PlaylistManager.extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = "com.tordenex.mayada.hanawi.PlaylistManager.extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.tordenex.mayada.hanawi.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = "com.tordenex.mayada.hanawi.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.tordenex.mayada.hanawi.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    private static final String EXTRA_STATUS = "com.tordenex.mayada.hanawi.PlaylistManager.extra.STATUS";
    private static final String EXTRA_MAX_AGE_MILLISECS = "com.tordenex.mayada.hanawi.PlaylistManager.extra.MAX_AGE_MILLISECS";
    private static final String BROADCAST_PLAYLIST_LOADED = "com.tordenex.mayada.hanawi.Audio540484.PlaylistManager.broadcast.PLAYLIST_LOADED";
    private static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.tordenex.mayada.hanawi.Audio540484.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    private static final String BROADCAST_PLAYLIST_EXPANDED = "com.tordenex.mayada.hanawi.Audio540484.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    private static final String BROADCAST_PLAYLIST_SAVED = "com.tordenex.mayada.hanawi.Audio540484.PlaylistManager.broadcast.PLAYLIST_SAVED";
    private static final String BROADCAST_ERROR = "com.tordenex.mayada.hanawi.Audio540484.PlaylistManager.broadcast.ERROR";

    /**
     * The prefix of the extra keys, which lack the "Audio540484" of the action and broadcast
     * names.
     */
    public static String getExtraPrefix()
    {
        return "com.tordenex.mayada.hanawi.PlaylistManager.";
    }

    /**
     * Static, so the playlist outlives each service instance and can be read by other classes in
     * the package.
     */
    static Playlist getCurrentPlaylist()
    {
        return currentPlaylist;
    }

    static void setCurrentPlaylist(Playlist playlist)
    {
        currentPlaylist = playlist;
    }

    public Audio540484_PlaylistManager()
    {
        super("Audio540484_PlaylistManager");
    }

    /**
     * Returns a playlist only when the load ends neither cancelled nor FAILED and is fresh enough;
     * every other path returns null. A cancelled or FAILED load leaves the status unchanged, so it
     * stays at whatever the caller set.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillis)
    {
        // Kept in a field so onStartCommand and onDestroy can cancel it from the main thread.
        loader = new Playlist.Store();

        Playlist playlist = null;
        try
        {
            // The time is taken before loading starts, so the age is measured from the start of
            // the load.
            long t = System.currentTimeMillis();
            loader.load(this, filename);
            boolean loadOK = (!loader.isCancelled() && (loader.state != Playlist.Store.State.FAILED));
            if (loadOK)
            {
                long diff = t - loader.timestamp;
                // A maxAgeMillis of 0 or less turns the check off, and a file timestamp in the
                // future counts as stale. Example: a one-day limit of 86,400,000 against a
                // timestamp 90,000,000 ms old gives STALE and null.
                if ((maxAgeMillis > 0) && ((diff < 0) || (diff > maxAgeMillis)))
                    setStatus(PlaylistManagerStatus.STALE);
                else
                {
                    playlist = new Playlist(loader, this);
                    setStatus(PlaylistManagerStatus.FRESH);
                    // AudioService is told here, before onHandleIntent sends the loaded broadcast.
                    AudioService.playlistLoaded(playlist);
                }
            }

        }
        catch (FileNotFoundException e)
        {
            setStatus(PlaylistManagerStatus.NOT_FOUND);
        }
        catch (IOException e)
        {
            e.printStackTrace();
            setStatus(PlaylistManagerStatus.ERROR_LOADING);
        }
        return playlist;
    }

    private void savePlaylist(Playlist p, String filename)
    {
        // A null or empty filename or a null playlist ends with ERROR_SAVING and an error
        // broadcast, and nothing is written.
        if ((p == null) || (filename == null) || ("".equals(filename)))
        {
            setStatus(PlaylistManagerStatus.ERROR_SAVING);
            broadcastError(filename, null);
            return;
        }

        setStatus(PlaylistManagerStatus.SAVING);
        // The save store replaces the loader field, and onDestroy leaves it alone while the status
        // is SAVING.
        loader = new Playlist.Store(p);

        try
        {
            loader.save(this, filename);
            setStatus(PlaylistManagerStatus.SAVED);
            broadcastPlaylistSaved(filename);
        }
        catch (IOException e)
        {
            e.printStackTrace();
            setStatus(PlaylistManagerStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }
    }

    private void saveStatus(String name, PlaylistManagerStatus status)
    {
        SharedPreferences sp = getSharedPreferences(BASE_ACTION_NAME, MODE_PRIVATE);
        if (sp != null)
        {
            SharedPreferences.Editor editor = sp.edit();
            if (editor != null)
            {
                editor.putString(name, status.name());
                // commit writes synchronously, so a readStatus call made after setStatus returns
                // sees the new value.
                editor.commit();
            }
        }
    }

    /**
     * Returns UNKNOWN when no status has been stored. A stored name that is not a constant of the
     * enum makes valueOf throw IllegalArgumentException.
     */
    static PlaylistManagerStatus readStatus(ContextWrapper c)
    {
        PlaylistManagerStatus s = PlaylistManagerStatus.UNKNOWN;
        SharedPreferences sp = c.getSharedPreferences(BASE_ACTION_NAME, MODE_PRIVATE);
        if ((sp != null) && sp.contains("STATUS"))
            s = PlaylistManagerStatus.valueOf(sp.getString("STATUS", PlaylistManagerStatus.UNKNOWN.name()));
        return s;
    }

    static boolean isLoadingOrExpanding(ContextWrapper c)
    {
        PlaylistManagerStatus s = readStatus(c);
        return ((s == PlaylistManagerStatus.LOADING) || (s == PlaylistManagerStatus.EXPANDING));
    }

    static boolean isExpanding(ContextWrapper c)
    {
        PlaylistManagerStatus s = readStatus(c);
        return (s == PlaylistManagerStatus.EXPANDING);
    }

    static boolean isSavingOrExpanding(ContextWrapper c)
    {
        PlaylistManagerStatus s = readStatus(c);
        return ((s == PlaylistManagerStatus.SAVING) || (s == PlaylistManagerStatus.EXPANDING));
    }

    /**
     * The maximum age of 0 turns off the staleness check; a load intent without this extra gets
     * the one-day default in onHandleIntent instead.
     */
    static Intent createLoadIntent(Context context, String filename)
    {
        Intent intent = new Intent(ACTION_LOAD, null, context, Audio540484_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    @Override
    public void onCreate()
    {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy()
    {
        // Stop any loading or expanding that is still in progress
        if ((status != PlaylistManagerStatus.SAVING) && (loader != null) && ((loader.state == Playlist.Store.State.STARTING) || (loader.state == Playlist.Store.State.RUNNING)))
            loader.state = Playlist.Store.State.CANCELLED;
        if ((expander != null) && ((expander.state == Playlist.Builder.State.STARTING) || (expander.state == Playlist.Builder.State.RUNNING)))
            expander.cancel();

        super.onDestroy();
    }

    /**
     * IntentService calls this on its single worker thread, one queued intent at a time, in
     * arrival order.
     */
    @Override
    protected void onHandleIntent(Intent intent)
    {
        if (intent == null)
            return;

        final String action = intent.getAction();
        if (ACTION_LOAD.equals(action))
        {
            setStatus(PlaylistManagerStatus.LOADING);
            String filename = intent.getStringExtra(EXTRA_FILENAME);
            // The default is 86,400,000 ms, which is one day.
            long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 1000L * 60 * 60 * 24);  //min, hour, day
            if ((filename != null) && (!"".equals(filename)))
            {
                Playlist playlist = loadPlaylist(filename, maxAgeMillis);
                // Any of three signals counts as a cancel: the service flag, the loader's own
                // state, or an expander left over from an earlier expand intent handled by this
                // instance.
                if ((!cancelled) && ((loader == null) || (!loader.isCancelled())) && ((expander == null) || (!expander.isCancelled())))
                {
                    if (playlist != null)
                    {
                        Intent bi = new Intent();
                        bi.setAction(BROADCAST_PLAYLIST_LOADED);
                        bi.addCategory(Intent.CATEGORY_DEFAULT);
                        // currentPlaylist is set before the broadcast, so receivers can already
                        // fetch it with getCurrentPlaylist.
                        currentPlaylist = playlist;
                        bi.putExtra(EXTRA_FILENAME, filename);
                        bi.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                        broadcastManager.sendBroadcast(bi);
                    }
                    else
                    {
                        final Intent i = new Intent();
                        i.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                        i.addCategory(Intent.CATEGORY_DEFAULT);
                        // The status gives the reason: STALE, NOT_FOUND, ERROR_LOADING, or LOADING
                        // when the store itself failed or was cancelled.
                        i.putExtra(EXTRA_STATUS, status.name());
                        i.putExtra(EXTRA_FILENAME, filename);
                        broadcastManager.sendBroadcast(i);
                    }

                }
                else
                {
                    setStatus(PlaylistManagerStatus.CANCELLED_LOADING);
                    broadcastError(filename, null);
                }
            }
            else
            {
                setStatus(PlaylistManagerStatus.ERROR_LOADING);
                broadcastError(filename, null);
            }
        }
        else if (ACTION_EXPAND.equals(action))
        {
            setStatus(PlaylistManagerStatus.EXPANDING);
            Playlist playlistToExpand = currentPlaylist;
            if (playlistToExpand != null)
            {
                Playlist expandedPlaylist;
                String playlistId = playlistToExpand.id;
                // Each missing id falls back to 0. Resources.getStringArray throws
                // Resources.NotFoundException for an id that does not exist, so callers must
                // supply all four array ids.
                int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                // A null filename passes the empty check, since "".equals(null) is false.
                // savePlaylist then rejects it with ERROR_SAVING.
                boolean saveAfterExpanding = ((!"".equals(filename)) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false));

                // The service flag is checked before any building starts. The expander's own
                // cancel state is checked after the build.
                if (cancelled)
                {
                    setStatus(PlaylistManagerStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playlistToExpand.id);
                    expandedPlaylist = null;
                }
                else if (playlistToExpand != null)
                {
                    Resources r = getResources();
                    if (r != null)
                    {
                        // The builder takes the current playlist's id and source, so the expanded
                        // playlist keeps the same id.
                        expander = new Playlist.Builder(playlistToExpand.id, playlistToExpand.source);
                        if (expander != null)
                        {
                            String[] files = r.getStringArray(filesResId);
                            String[] titles = r.getStringArray(titlesResId);
                            String[] descriptions = r.getStringArray(descriptionsResId);
                            String[] trackTypes = r.getStringArray(trackTypesResId);
                            // The expanded playlist keeps the source playlist's owner, options,
                            // properties, flags and attributes.
                            expander.ownerName = playlistToExpand.ownerName;
                            expander.options = playlistToExpand.options;
                            expander.properties = playlistToExpand.properties;
                            expander.flags = playlistToExpand.flags;
                            expander.attributes = playlistToExpand.attributes;
                            expandedPlaylist = expander.addTracks(files, titles, descriptions, trackTypes).build();
                        }
                        else
                        {
                            expandedPlaylist = null;
                        }

                    }
                    else
                    {
                        expandedPlaylist = null;
                    }
                }
                else
                {
                    expandedPlaylist = null;
                }
                // The cancel check comes before the result check, so a playlist built by a
                // cancelled expander is thrown away.
                if ((expander != null) && (expander.isCancelled()))
                {
                    setStatus(PlaylistManagerStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playlistId);
                }
                else if (expandedPlaylist != null)
                {
                    setStatus(PlaylistManagerStatus.EXPANDED);
                    // AudioService gets the expanded playlist before currentPlaylist switches to
                    // it.
                    AudioService.playlistExpanded(expandedPlaylist);
                    Intent bi = new Intent();
                    bi.setAction(BROADCAST_PLAYLIST_EXPANDED);
                    bi.addCategory(Intent.CATEGORY_DEFAULT);
                    currentPlaylist = expandedPlaylist;
                    bi.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
                    broadcastManager.sendBroadcast(bi);

                    // Saving happens only after the EXPANDED broadcast, so the status then moves
                    // on to SAVING and then SAVED or ERROR_SAVING.
                    if (saveAfterExpanding)
                        savePlaylist(expandedPlaylist, filename);
                }
                else
                {
                    setStatus(PlaylistManagerStatus.ERROR_EXPANDING);
                    broadcastError(null, playlistId);
                }

            }
            else
            {
                setStatus(PlaylistManagerStatus.ERROR_EXPANDING);
                broadcastError(null, null);
            }
        }
        else if (ACTION_SAVE.equals(action))
        {
            setStatus(PlaylistManagerStatus.SAVING);
            // Saves whatever currentPlaylist holds at this moment; if it is null, savePlaylist
            // reports ERROR_SAVING.
            Playlist playlistToSave = currentPlaylist;
            String filename = intent.getStringExtra(EXTRA_FILENAME);
            savePlaylist(playlistToSave, filename);
        }
        else if (ACTION_CANCEL.equals(action))
        {
            // Cancelling is handled in onStartCommand
        }
    }

    /**
     * Runs on the main thread before the intent is queued, so a cancel takes effect at once
     * instead of waiting behind queued work. The cancel intent is still passed to super and
     * queued, and onHandleIntent then does nothing with it.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        if (intent != null)
        {
            final String action = intent.getAction();
            if (ACTION_CANCEL.equals(action))
            {
                this.cancelled = true;
                if (loader != null)
                    loader.state = Playlist.Store.State.CANCELLED;
                if (expander != null)
                    expander.cancel();
                stopSelf();
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * The field feeds broadcastError and onDestroy; the preference feeds readStatus in other
     * components.
     */
    private void setStatus(PlaylistManagerStatus status)
    {
        this.status = status;
        saveStatus("STATUS", status);
    }

    /**
     * The broadcast carries the current status name, so callers set the status before calling
     * this.
     */
    private void broadcastError(String filename, String playlistId)
    {
      Intent intent = new Intent(); 
        intent.setAction(BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null)
            intent.putExtra(EXTRA_FILENAME, filename);
        if (playlistId != null)
            intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        broadcastManager.sendBroadcast(intent);
    }

    private void broadcastPlaylistSaved(String filename)
    {
      Intent intent = new Intent();
        intent.setAction(BROADCAST_PLAYLIST_SAVED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILENAME, filename);
        broadcastManager.sendBroadcast(intent);
    }

    private static Playlist currentPlaylist = null;
    /**
     * Once set, it stays true for the life of this instance, so later load and expand intents
     * handled by the same instance end as cancelled.
     */
    private volatile boolean cancelled;
    private volatile PlaylistManagerStatus status = PlaylistManagerStatus.UNKNOWN;
    private LocalBroadcastManager broadcastManager;
    /**
     * Volatile because the worker thread assigns these fields, and the main thread reads and
     * changes them in onStartCommand and onDestroy.
     */
    private volatile Playlist.Store loader;
    private volatile Playlist.Builder expander;
}
