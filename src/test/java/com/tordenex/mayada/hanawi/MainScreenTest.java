/*
 * Drives the app's main activity under Robolectric and checks what its screen shows and how its
 * controls, menus and service bindings behave. Each test starts from setUp, which resets Host so
 * services from an earlier test are destroyed and the audio and cache services can be bound again,
 * and gives every media source a fixed length. Tests launch the activity, call Host.run so started
 * intents reach the services and the loopers go idle, then read state from views or, by
 * reflection, from the activity's playlist field. The static helpers playlist, menu, contextMenu
 * and itemOfGroup are also used by PlaylistTest.
 */
package com.tordenex.mayada.hanawi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.ResolveInfo;
import android.graphics.Color;
import android.graphics.PorterDuffColorFilter;
import android.graphics.drawable.ColorDrawable;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.telephony.TelephonyManager;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.android.internal.view.menu.ContextMenuBuilder;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class MainScreenTest {

    @Before
    public void setUp() {
        // Must run before any activity is built: it destroys services left by the previous test
        // and registers the binders, so without it bindService would find nothing to connect to.
        Host.install();
        // Every data source the shadow media player prepares reports a duration of 187000 ms (3
        // minutes 7 seconds), so preparing any track succeeds with the same length whatever its
        // file or URI.
        ShadowMediaPlayer.setMediaInfoProvider(new ShadowMediaPlayer.MediaInfoProvider() {
            @Override
            public ShadowMediaPlayer.MediaInfo get(DataSource source) {
                return new ShadowMediaPlayer.MediaInfo(187000, 0);
            }
        });
    }

    /**
     * Starts the app as Android does, from the manifest's launcher activity, and prints its screen.
     */
    @Test
    public void launchShowsPlaylistAndControls() throws Exception {
        // Resolves the launcher activity through the package manager as the system would, so the
        // test follows the manifest instead of naming the class directly.
        Intent launch = RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage("com.tordenex.mayada.hanawi");
        ResolveInfo info = RuntimeEnvironment.getApplication().getPackageManager().resolveActivity(launch, 0);
        Class<? extends Activity> cls = Class.forName(info.activityInfo.name).asSubclass(Activity.class);
        // setup drives the activity through create, start, resume and visible; the cast throws
        // ClassCastException if the manifest's launcher is any class other than Audio540484.
        Audio540484 activity = (Audio540484)Robolectric.buildActivity(cls, launch).setup().get();
        // before the play request reaches the service
        assertEquals("0:00", text(activity, R.id.time_current));
        assertEquals(activity.getString(R.string.no_track), text(activity, R.id.track_title));
        assertEquals("Audio", activity.getSupportActionBar().getTitle());
        RecyclerView list = activity.findViewById(R.id.recycler);
        String[] titles = activity.getResources().getStringArray(R.array.Audio540484_track_titles);
        // The adapter holds one row per string in the titles array, and the loop checks each
        // child's title in order, which needs every row to be laid out as a child of the list.
        assertEquals(titles.length, list.getAdapter().getItemCount());
        for (int i = 0; i < titles.length; i++) {
            assertEquals(titles[i], ((TextView)list.getChildAt(i).findViewById(R.id.item_title)).getText());
        }
        // the toolbar's colors: primary behind the controls, the toolbar theme's text on them
        View controls = activity.findViewById(R.id.music_controls);
        // The cast needs the controls' background to be a plain ColorDrawable; any other drawable
        // type fails here with ClassCastException rather than with an assertion message.
        assertEquals(activity.getResources().getColor(R.color.primary),
                ((ColorDrawable)controls.getBackground()).getColor());
        assertEquals(Color.WHITE, ((TextView)activity.findViewById(R.id.track_title)).getCurrentTextColor());
        // Compared against a freshly built white SRC_IN filter, so the play icon must be tinted
        // with exactly that color and mode.
        assertEquals(new PorterDuffColorFilter(Color.WHITE, android.graphics.PorterDuff.Mode.SRC_IN),
                ((ImageView)activity.findViewById(R.id.play)).getColorFilter());

        // Lets the play request reach the service and the workers finish before the screen is
        // dumped, so the printed text reflects the state after the service answered.
        Host.run();
        StringBuilder screen = new StringBuilder();
        // The dump is only printed for inspection; nothing here is asserted on it.
        dump(activity.getWindow().getDecorView(), screen);
        System.out.println(screen);
    }

    @Test
    public void shuffleToggleIsStoredAndShownAgain() {
        ActivityController<Audio540484> controller = launch();
        Audio540484 activity = controller.get();
        // Turning shuffle on must both show the toast and set the activity's playlist mode to
        // SHUFFLE.
        activity.findViewById(R.id.indicator_shuffle).performClick();
        assertEquals(activity.getString(R.string.audio_shuffle_is_on), ShadowToast.getTextOfLatestToast());
        assertEquals(Playlist.ShuffleMode.SHUFFLE, playlist(activity).shuffleMode);
        ImageView toggle = activity.findViewById(R.id.indicator_shuffle);
        // The play button's tint is taken as the active color, so the shuffle indicator is
        // expected to carry the same tint once shuffle is on.
        int active = ((PorterDuffColorFilter)((ImageView)activity.findViewById(R.id.play)).getColorFilter()).getColor();
        assertEquals(new PorterDuffColorFilter(active, android.graphics.PorterDuff.Mode.SRC_IN), toggle.getColorFilter());

        // recreate destroys and rebuilds the activity; Host.run lets the new instance bind and
        // load again, after which the checked menu item shows the stored shuffle mode survived.
        activity = controller.recreate().get();
        Host.run();
        Menu menu = menu(activity);
        assertTrue(menu.findItem(R.id.shuffle_mode_on).isChecked());
        shadowOf(activity).clickMenuItem(R.id.shuffle_mode_off);
        assertEquals(Playlist.ShuffleMode.SEQUENTIAL, playlist(activity).shuffleMode);
        // From SEQUENTIAL the first click turns shuffle on and the second turns it off, so the
        // latest toast must be the off message.
        activity.findViewById(R.id.indicator_shuffle).performClick();
        activity.findViewById(R.id.indicator_shuffle).performClick();
        assertEquals(activity.getString(R.string.audio_shuffle_is_off), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void repeatButtonCyclesAndSubmenuSetsMode() {
        Audio540484 activity = launch().get();
        ImageView toggle = activity.findViewById(R.id.indicator_repeat);
        // The three arrays are parallel: click i must produce toasts[i], icons[i] and modes[i].
        // Starting from OFF the button cycles ONE_TRACK, ALL_TRACKS, OFF; both ALL_TRACKS and OFF
        // use the same icon.
        int[] toasts = {R.string.repeating_current_song, R.string.repeating_all_songs, R.string.repeat_is_off};
        int[] icons = {R.drawable.ic_repeat_one_black_24dp, R.drawable.ic_repeat_black_24dp,
                R.drawable.ic_repeat_black_24dp};
        Playlist.RepeatMode[] modes = {Playlist.RepeatMode.ONE_TRACK, Playlist.RepeatMode.ALL_TRACKS,
                Playlist.RepeatMode.OFF};
        for (int i = 0; i < 3; i++) {
            toggle.performClick();
            assertEquals(activity.getString(toasts[i]), ShadowToast.getTextOfLatestToast());
            assertEquals(icons[i], shadowOf(toggle.getDrawable()).getCreatedFromResId());
            assertEquals(modes[i], playlist(activity).repeatMode);
            // The mode must also reach the AudioService, read here from Host's instance rather
            // than through the activity.
            assertEquals(modes[i], Host.service(AudioService.class).getRepeatMode());
        }
        shadowOf(activity).clickMenuItem(R.id.repeat_mode_all);
        Menu menu = menu(activity);
        // Called by hand so the menu's check marks are refreshed for the mode just chosen before
        // they are read.
        activity.onPrepareOptionsMenu(menu);
        assertTrue(menu.findItem(R.id.repeat_mode_all).isChecked());
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, playlist(activity).repeatMode);
    }

    @Test
    public void shareSendsWhatIsPlayingAndTheTrackFromItsMenu() {
        Audio540484 activity = launch().get();
        shadowOf(activity).clickMenuItem(R.id.share);
        Intent sent = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, sent.getAction());
        // With nothing chosen yet, the shared text names the title of the first track in the list.
        assertEquals("Listening to First Tone", sent.getStringExtra(Intent.EXTRA_TEXT));

        // The group 4 item of row 2's context menu shares that row's track, and the expected text
        // then carries the track's URI after its title.
        ContextMenuBuilder menu = contextMenu(activity, 2);
        activity.onContextItemSelected(itemOfGroup(menu, 4));
        sent = shadowOf(activity).getNextStartedActivity();
        assertEquals("Listening to Remote Song http://example.org/audio/remote_song.mp3",
                sent.getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void contextMenuOffersTrackActionsAndRingtoneOnlyWithTelephony() {
        Audio540484 activity = launch().get();
        // Row 1's menu has that row's title as header and five items, one in each of groups 1 to 4
        // and group 6, all with item id 1, so items are told apart by group rather than by id.
        ContextMenuBuilder menu = contextMenu(activity, 1);
        assertEquals("Second Tone", menu.getHeaderTitle());
        assertEquals(5, menu.size());
        for (int group = 1; group <= 4; group++) {
            assertEquals(1, itemOfGroup(menu, group).getItemId());
        }
        assertEquals(1, itemOfGroup(menu, 6).getItemId());

        TelephonyManager telephony = (TelephonyManager)activity.getSystemService(Context.TELEPHONY_SERVICE);
        // With phone type NONE the group 1 item is left out, leaving four, in line with the test's
        // name that the ringtone action needs telephony.
        shadowOf(telephony).setPhoneType(TelephonyManager.PHONE_TYPE_NONE);
        menu = contextMenu(activity, 1);
        assertNull(itemOfGroup(menu, 1));
        assertEquals(4, menu.size());

        shadowOf(activity).clickMenuItem(R.id.goto_current_track);
        // Before any track has been played, going to the current track only shows the
        // no-current-track toast.
        assertEquals(activity.getString(R.string.no_current_track), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void nextAndPreviousMoveOnlyTheListWhenTheServicePlaysAnotherPlaylist() {
        // A one-track playlist unrelated to the activity's is set on the service before launch, so
        // the service plays another playlist when the activity opens from the notification.
        Playlist other = new Playlist.Builder("other", Playlist.Builder.Source.RESOURCES)
                .addTracks(new String[] {"x.wav"}, new String[] {"X"}, new String[] {""},
                        new String[] {"asset"}).build();
        Host.service(AudioService.class).setPlaylist(other);
        Intent fromNotification = new Intent(RuntimeEnvironment.getApplication(), Audio540484.class)
                .putExtra("fromNotification", true);
        Audio540484 activity = Robolectric.buildActivity(Audio540484.class, fromNotification).setup().get();
        Host.run();
        RecyclerView list = activity.findViewById(R.id.recycler);
        activity.findViewById(R.id.next).performClick();
        // Idles the main looper so list updates posted by the click are applied before activation
        // is checked.
        shadowOf(android.os.Looper.getMainLooper()).idle();
        assertEquals(0, playlist(activity).getCurrentIndex());
        assertTrue(list.getChildAt(0).isActivated());
        activity.findViewById(R.id.prev).performClick();
        shadowOf(android.os.Looper.getMainLooper()).idle();
        // From index 0, previous wraps to 3, the last of the list's four rows, and only that row
        // stays activated.
        assertEquals(3, playlist(activity).getCurrentIndex());
        assertTrue(list.getChildAt(3).isActivated());
        assertFalse(list.getChildAt(0).isActivated());
        assertSame(other, Host.service(AudioService.class).getPlaylist());
        // The service keeps the other playlist and no start intent is queued, so next and previous
        // never reached the service.
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedService());
    }

    @Test
    public void launchOpensTheSharedCacheAndClearsKeptEntriesWithoutFile() {
        String uri = "http://example.org/audio/remote_song.mp3";
        // Registers, before launch, a map that marks the remote URI as cached in a file that does
        // not exist, under the shared cache name the service opens.
        AudioCacheMap map = new AudioCacheMap(10, null);
        map.setFileName(uri, "gone.mp3");
        map.setCached(uri, true);
        AudioCacheService.putCacheMap("audio_cache.dat", map);
        ActivityController<Audio540484> controller = launch();
        final AudioCacheService cache = Host.service(AudioCacheService.class);
        assertEquals("audio_cache.dat", cache.currentFilename);
        assertSame(map, cache.cacheMap);
        // The stale entry is cleared on another thread, so the test polls through Host.await,
        // which runs the host until isCached turns false or fails after 10 seconds.
        Host.await(new Host.Condition() {
            @Override
            public boolean holds() {
                return !cache.isCached("http://example.org/audio/remote_song.mp3");
            }
        });
        AudioCacheService.putCacheMap("audio_cache.dat", null);

        // connections whose services went away are still unbound at stop, and bound again at start
        ShadowApplication app = shadowOf(RuntimeEnvironment.getApplication());
        // Copied because the shadow's list changes as connections are unbound and bound again; the
        // two expected are the audio and cache connections.
        List<ServiceConnection> connections = new ArrayList<>(app.getBoundServiceConnections());
        assertEquals(2, connections.size());
        for (ServiceConnection connection : connections) {
            // Simulates both services going away; the stop below must still unbind these
            // connections, and start must bind them again.
            connection.onServiceDisconnected(null);
        }
        controller.pause().stop();
        assertTrue(app.getUnboundServiceConnections().containsAll(connections));
        controller.start();
        assertTrue(app.getBoundServiceConnections().containsAll(connections));
    }

    private static ActivityController<Audio540484> launch() {
        // Host.run after setup delivers the start requests made during launch, so callers see the
        // activity with its services answered.
        ActivityController<Audio540484> controller = Robolectric.buildActivity(Audio540484.class).setup();
        Host.run();
        return controller;
    }

    static Playlist playlist(Audio540484 activity) {
        // Reads the activity's private field named playlist by reflection, so renaming that field
        // breaks every test using this helper.
        return ReflectionHelpers.getField(activity, "playlist");
    }

    /** The options menu as the action bar shows it. */
    static Menu menu(Audio540484 activity) {
        // The menu lives on the Toolbar with id action_bar, so this helper returns the items the
        // action bar shows, with their checked state.
        return ((Toolbar)activity.findViewById(R.id.action_bar)).getMenu();
    }

    /** The context menu that a long press on the row opens. */
    static ContextMenuBuilder contextMenu(Audio540484 activity, int row) {
        // Lets the row view fill a new ContextMenuBuilder as a long press would; row is a child
        // index, so only rows already laid out can be used.
        ContextMenuBuilder menu = new ContextMenuBuilder(activity);
        ((RecyclerView)activity.findViewById(R.id.recycler)).getChildAt(row).createContextMenu(menu);
        return menu;
    }

    /**
     * Returns the first item in the group, or null when the group is absent, which tests use to
     * check that an action was left out.
     */
    static android.view.MenuItem itemOfGroup(Menu menu, int group) {
        for (int i = 0; i < menu.size(); i++) {
            if (menu.getItem(i).getGroupId() == group) {
                return menu.getItem(i);
            }
        }
        return null;
    }

    private static String text(Activity activity, int id) {
        return ((TextView)activity.findViewById(id)).getText().toString();
    }

    private static void dump(View view, StringBuilder out) {
        // An invisible view is skipped together with all its children.
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        // A text view with empty text falls through to its content description, printed in
        // brackets; a view with neither adds nothing but is still descended into.
        if (view instanceof TextView && ((TextView)view).getText().length() > 0) {
            out.append(((TextView)view).getText()).append('\n');
        } else if (view.getContentDescription() != null) {
            out.append('[').append(view.getContentDescription()).append("]\n");
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup)view).getChildCount(); i++) {
                dump(((ViewGroup)view).getChildAt(i), out);
            }
        }
    }
}
