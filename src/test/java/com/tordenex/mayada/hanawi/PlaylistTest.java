/*
 * Tests the playlist model, its JSON store, and the Audio540484_PlaylistManager service that
 * loads, saves, expands and cancels playlists, by starting the manager's intents through Host and
 * reading the local broadcasts it sends. setUp resets Host, clears the manager's current playlist,
 * gives each media source a 1000 ms length and registers a receiver that appends each matching
 * broadcast to broadcasts in arrival order, so tests assert on positions 0, 1 and the last. The
 * build and save helpers make small asset playlists and write them with a chosen timestamp, which
 * controls whether a load counts as fresh or stale.
 */
package com.tordenex.mayada.hanawi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.RecyclerView;
import android.view.MenuItem;
import android.widget.TextView;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class PlaylistTest {

    /**
     * Shared start of every action and broadcast name the manager uses; setUp adds the broadcast
     * suffixes to it.
     */
    private static final String PREFIX = "com.tordenex.mayada.hanawi.Audio540484.PlaylistManager.";
    /**
     * The same file the activity loads at launch and saves on stop, so files written here decide
     * what a launch shows.
     */
    private static final String FILENAME = "Audio540484_playlist.json";

    private Application app;
    /**
     * Filled by the receiver registered in setUp; tests clear it before a step whose broadcasts
     * they check by index.
     */
    private final List<Intent> broadcasts = new ArrayList<>();

    @Before
    public void setUp() {
        Host.install();
        app = RuntimeEnvironment.getApplication();
        // The manager's current playlist is static, so it is cleared here to keep one test's
        // playlist out of the next.
        Audio540484_PlaylistManager.setCurrentPlaylist(null);
        ShadowMediaPlayer.setMediaInfoProvider(new ShadowMediaPlayer.MediaInfoProvider() {
            @Override
            public ShadowMediaPlayer.MediaInfo get(DataSource source) {
                return new ShadowMediaPlayer.MediaInfo(1000, 0);
            }
        });
        IntentFilter filter = new IntentFilter();
        for (String name : new String[] {"PLAYLIST_LOADED", "PLAYLIST_NOT_LOADED", "PLAYLIST_EXPANDED",
                "PLAYLIST_SAVED", "ERROR"}) {
            filter.addAction(PREFIX + "broadcast." + name);
        }
        // An intent matches a filter only if every category it carries is listed, so DEFAULT is
        // added to let broadcasts that carry it through.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        // LocalBroadcastManager delivers through the main looper, so entries appear only once
        // Host.run or a launch idles it.
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                broadcasts.add(intent);
            }
        }, filter);
    }

    @Test
    public void firstLaunchBuildsTheListFromResourcesWithTheSavedModes() {
        // Saved before launch; with no playlist file the activity builds its four tracks from
        // resources and takes both modes from these preferences.
        app.getSharedPreferences("com.tordenex.mayada.hanawi.AudioActivity", Context.MODE_PRIVATE).edit()
                .putString("PLAYLIST_MODE", "SHUFFLE").putString("REPEAT_MODE", "ALL_TRACKS").commit();
        Audio540484 activity = launch().get();
        Playlist playlist = MainScreenTest.playlist(activity);
        assertEquals(4, playlist.size());
        assertEquals("http://example.org:8000/live", playlist.getUri(3));
        assertTrue(playlist.getItem(0).isAsset());
        assertTrue(playlist.getItem(2).canDownload());
        assertTrue(playlist.getItem(3).streamInfo.isLive());
        assertEquals(Playlist.ShuffleMode.SHUFFLE, playlist.shuffleMode);
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, playlist.repeatMode);
        // Shuffle mode also fills the shuffled order, with one entry per track.
        assertEquals(4, playlist.shuffledItems.size());
    }

    @Test
    public void saveWritesTheFileAndTheActivitySavesOnStop() throws Exception {
        Audio540484_PlaylistManager.setCurrentPlaylist(build("Saved A"));
        // The file name travels in an extra whose key is built from the manager's extra prefix.
        app.startService(new Intent(PREFIX + "action.SAVE", null, app, Audio540484_PlaylistManager.class)
                .putExtra(Audio540484_PlaylistManager.getExtraPrefix() + "extra.FILENAME", FILENAME));
        Host.run();
        assertEquals(PREFIX + "broadcast.PLAYLIST_SAVED", broadcasts.get(0).getAction());
        assertTrue(app.getFileStreamPath(FILENAME).exists());

        // a saved playlist is expandable, so the activity saves it again when it stops
        ActivityController<Audio540484> controller = launch();
        // Setting the time to 0 means a nonzero time after the stop proves the activity wrote the
        // file again.
        assertTrue(app.getFileStreamPath(FILENAME).setLastModified(0));
        broadcasts.clear();
        controller.pause().stop();
        Host.run();
        assertEquals(PREFIX + "broadcast.PLAYLIST_SAVED", broadcasts.get(broadcasts.size() - 1).getAction());
        assertNotEquals(0, app.getFileStreamPath(FILENAME).lastModified());
    }

    @Test
    public void launchShowsAFreshSavedPlaylist() throws Exception {
        // Saved with the current time, so the launch loads it and PLAYLIST_LOADED is the first
        // broadcast.
        save(build("Saved A", "Saved B"), System.currentTimeMillis());
        Audio540484 activity = launch().get();
        assertEquals(PREFIX + "broadcast.PLAYLIST_LOADED", broadcasts.get(0).getAction());
        RecyclerView list = activity.findViewById(R.id.recycler);
        assertEquals(2, list.getAdapter().getItemCount());
        assertEquals("Saved B", ((TextView)list.getChildAt(1).findViewById(R.id.item_title)).getText());
    }

    @Test
    public void aStaleSavedPlaylistIsNotLoadedAndTheActivityExpandsInstead() throws Exception {
        // The timestamp is two days old (2 × 86400000 ms), so the load reports STALE and the
        // activity expands the list from resources instead, giving four rows.
        save(build("Saved A"), System.currentTimeMillis() - 2 * 86400000L);
        Audio540484 activity = launch().get();
        Intent notLoaded = broadcasts.get(0);
        assertEquals(PREFIX + "broadcast.PLAYLIST_NOT_LOADED", notLoaded.getAction());
        assertEquals("STALE", notLoaded.getStringExtra("com.tordenex.mayada.hanawi.PlaylistManager.extra.STATUS"));
        assertEquals(PREFIX + "broadcast.PLAYLIST_EXPANDED", broadcasts.get(1).getAction());
        assertEquals(4, ((RecyclerView)activity.findViewById(R.id.recycler)).getAdapter().getItemCount());

        broadcasts.clear();
        assertTrue(app.getFileStreamPath(FILENAME).delete());
        // With the file deleted, the same load reports NOT_FOUND as its status.
        app.startService(Audio540484_PlaylistManager.createLoadIntent(app, FILENAME));
        Host.run();
        assertEquals("NOT_FOUND", broadcasts.get(0).getStringExtra(
                "com.tordenex.mayada.hanawi.PlaylistManager.extra.STATUS"));
    }

    @Test
    public void refreshExpandsFromResourcesSavesAndStopsTheProgress() throws Exception {
        save(build("Saved A"), System.currentTimeMillis());
        Audio540484 activity = launch().get();
        MenuItem refresh = MainScreenTest.menu(activity).findItem(R.id.refresh);
        broadcasts.clear();
        // Expands the refresh item's action view as a progress sign; the expand and save run only
        // in Host.run, which must send EXPANDED then SAVED and collapse the view.
        activity.onOptionsItemSelected(refresh);
        assertTrue(refresh.isActionViewExpanded());
        Host.run();
        assertEquals(PREFIX + "broadcast.PLAYLIST_EXPANDED", broadcasts.get(0).getAction());
        assertEquals(PREFIX + "broadcast.PLAYLIST_SAVED", broadcasts.get(1).getAction());
        assertFalse(refresh.isActionViewExpanded());
        assertEquals(4, ((RecyclerView)activity.findViewById(R.id.recycler)).getAdapter().getItemCount());
        JSONObject saved = new JSONObject(new String(Files.readAllBytes(app.getFileStreamPath(FILENAME).toPath()),
                StandardCharsets.UTF_8));
        assertEquals(4, saved.getJSONArray("items").length());
        assertEquals(Audio540484.class.getName(), saved.getString("ownerName"));

        // without a playlist to expand the manager reports ERROR_EXPANDING and the progress stops
        broadcasts.clear();
        // The refresh intent is only queued until Host.run, so clearing the current playlist in
        // between leaves the manager nothing to expand.
        activity.onOptionsItemSelected(refresh);
        Audio540484_PlaylistManager.setCurrentPlaylist(null);
        Host.run();
        assertEquals("ERROR_EXPANDING", broadcasts.get(0).getStringExtra(
                "com.tordenex.mayada.hanawi.PlaylistManager.extra.STATUS"));
        assertFalse(refresh.isActionViewExpanded());
    }

    @Test
    public void cancelMarksLaterLoadsCancelled() throws Exception {
        save(build("Saved A"), System.currentTimeMillis());
        // Both intents stay queued until Host.run, which delivers them in order, so the earlier
        // cancel marks the load as cancelled and it ends with an ERROR broadcast.
        app.startService(new Intent(PREFIX + "action.CANCEL", null, app, Audio540484_PlaylistManager.class));
        app.startService(Audio540484_PlaylistManager.createLoadIntent(app, FILENAME));
        Host.run();
        assertEquals(PREFIX + "broadcast.ERROR", broadcasts.get(0).getAction());
        assertEquals("CANCELLED_LOADING", broadcasts.get(0).getStringExtra(
                "com.tordenex.mayada.hanawi.PlaylistManager.extra.STATUS"));
    }

    @Test
    public void aFileThatIsNotAPlaylistFailsToLoad() throws Exception {
        try (FileOutputStream out = app.openFileOutput(FILENAME, Context.MODE_PRIVATE)) {
            // Valid JSON whose items field is a number, so loading must throw IOException and
            // leave the store in the FAILED state.
            out.write("{\"items\": 3}".getBytes(StandardCharsets.UTF_8));
        }
        Playlist.Store store = new Playlist.Store();
        try {
            store.load(app, FILENAME);
            fail();
        } catch (IOException expected) {
            assertEquals(Playlist.Store.State.FAILED, store.state);
        }
    }

    @Test
    public void advanceFollowsRepeatAndShuffleModes() {
        Playlist p = build("A", "B", "C");
        // A new playlist has no current track (-1), and a manual advance moves to index 0.
        assertEquals(-1, p.getCurrentIndex());
        assertTrue(p.advance(Playlist.AdvanceReason.MANUAL));
        assertEquals(0, p.getCurrentIndex());
        p.setCurrentIndex(2);
        // At the last index a completed track does not advance and returns false, while a manual
        // advance wraps to 0 and previous wraps back to 2.
        assertFalse(p.advance(Playlist.AdvanceReason.TRACK_COMPLETED));
        assertEquals(2, p.getCurrentIndex());
        assertTrue(p.advance(Playlist.AdvanceReason.MANUAL));
        assertEquals(0, p.getCurrentIndex());
        p.previous();
        assertEquals(2, p.getCurrentIndex());
        // ONE_TRACK keeps index 2 on completion and returns true; ALL_TRACKS wraps from 2 to 0.
        p.repeatMode = Playlist.RepeatMode.ONE_TRACK;
        assertTrue(p.advance(Playlist.AdvanceReason.TRACK_COMPLETED));
        assertEquals(2, p.getCurrentIndex());
        p.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
        assertTrue(p.advance(Playlist.AdvanceReason.TRACK_COMPLETED));
        assertEquals(0, p.getCurrentIndex());

        p.shuffleMode = Playlist.ShuffleMode.SHUFFLE;
        // With the order [2, 0, 1], index 0 sits at position 1, so advance moves to 1; previous
        // twice goes 1 to 0 to 2; index 1 is last in that order, so with repeat OFF completion
        // returns false.
        p.shuffledItems = new ArrayList<>(java.util.Arrays.asList(2, 0, 1));
        p.setCurrentIndex(0);
        p.advance(Playlist.AdvanceReason.MANUAL);
        assertEquals(1, p.getCurrentIndex());
        p.previous();
        p.previous();
        assertEquals(2, p.getCurrentIndex());
        p.repeatMode = Playlist.RepeatMode.OFF;
        p.setCurrentIndex(1);
        assertFalse(p.advance(Playlist.AdvanceReason.TRACK_COMPLETED));
    }

    @Test
    public void samePlaylistMeansSameIdAndOwner() {
        // Every build shares the same id and owner, so playlists with different tracks count as
        // the same until ownerName differs.
        Playlist a = build("A");
        Playlist b = build("B");
        assertTrue(a.isSamePlaylist(b));
        b.ownerName = "other";
        assertFalse(a.isSamePlaylist(b));
        assertFalse(a.isSamePlaylist(null));
        assertEquals(null, a.getItem(5));
        // A fresh playlist's current index is -1, yet isCurrentIndex(-1) is false, so no index
        // counts as current before a track is chosen.
        assertFalse(a.isCurrentIndex(-1));
    }

    private ActivityController<Audio540484> launch() {
        ActivityController<Audio540484> controller = Robolectric.buildActivity(Audio540484.class).setup();
        Host.run();
        return controller;
    }

    private static Playlist build(String... titles) {
        // Every playlist gets this fixed id, the RESOURCES source and the activity's class name as
        // owner, and each track uses the same asset file, so only the titles vary.
        Playlist.Builder builder = new Playlist.Builder("Audio540484/playlist_982152_853114_540484",
                Playlist.Builder.Source.RESOURCES);
        builder.ownerName = Audio540484.class.getName();
        String[] files = new String[titles.length];
        String[] types = new String[titles.length];
        for (int i = 0; i < titles.length; i++) {
            files[i] = "first_tone.wav";
            types[i] = "asset";
        }
        return builder.addTracks(files, titles, titles, types).build();
    }

    /** Saves the playlist as the manager does, with the given save time. */
    private void save(Playlist playlist, long timestamp) throws Exception {
        // Saves through Store as the manager does, then rewrites the JSON's timestamp field so a
        // test can make the file fresh or stale.
        new Playlist.Store(playlist).save(app, FILENAME);
        File file = app.getFileStreamPath(FILENAME);
        JSONObject json = new JSONObject(new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8));
        Files.write(file.toPath(), json.put("timestamp", timestamp).toString().getBytes(StandardCharsets.UTF_8));
    }
}
