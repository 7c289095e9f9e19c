/*
 * Robolectric tests that drive playback through the real activity's buttons, list rows, menu, seek
 * bar and notification, then check AudioService's state and the activity's views. launch sets the
 * media info, installs Host, sets up the activity and then fetches the service, so a fresh launch
 * is already playing the first track. Each UI helper follows its action with Host.run. idle
 * advances the main looper's clock, so track ends and timers happen without real waiting.
 */
package com.tordenex.mayada.hanawi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.IOException;
import java.time.Duration;
import java.util.List;

/**
 * AudioService driven from the launched activity, with the service bound as the app binds it.
 * Every track is 10 s long unless a test registers other media info for its address.
 */
@RunWith(RobolectricTestRunner.class)
public class AudioServiceTest {

    /**
     * The address of track 2, Remote Song; tests attach errors or a prepare delay to it through
     * ShadowMediaPlayer.
     */
    private static final String REMOTE = "http://example.org/audio/remote_song.mp3";

    private ActivityController<Audio540484> controller;
    private Audio540484 activity;
    private AudioService service;

    @Before
    public void launch() {
        // MediaInfo(10000, 0) gives every source a 10 s duration and no prepare delay.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(10000, 0));
        Host.install();
        // setup takes the activity through create, start and resume before the service is fetched.
        controller = Robolectric.buildActivity(Audio540484.class).setup();
        activity = controller.get();
        Host.run();
        service = Host.service(AudioService.class);
    }

    @Test
    public void freshLaunchPlaysFirstTrack() {
        assertEquals(AudioService.PlaybackState.Playing, service.getPlaybackState());
        assertEquals("First Tone", text(R.id.track_title));
        // 10000 ms shows as 0:10.
        assertEquals("0:10", text(R.id.time_total));
        assertEquals(View.GONE, activity.findViewById(R.id.play).getVisibility());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.pause).getVisibility());
        // The bar can lag the player, so its progress is bounded by 2000 below and by the
        // service's position above.
        idle(3000);
        int progress = seekBar().getProgress();
        assertTrue(progress >= 2000 && progress <= service.getPosition());
        assertEquals(TimeFormatter.formatTime(progress), text(R.id.time_current));
    }

    @Test
    public void tappedRowPlaysAndPlayButtonPlaysCurrentTrack() {
        row(1).performClick();
        Host.run();
        assertPlaying(1, "Second Tone");
        // After a stop, the play button starts the same current track, not the first one.
        stopFromMenu();
        click(R.id.play);
        assertPlaying(1, "Second Tone");
    }

    @Test
    public void pauseResumeAndStop() {
        idle(2000);
        click(R.id.pause);
        int pausedAt = service.getPosition();
        assertEquals(AudioService.PlaybackState.Paused, service.getPlaybackState());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.play).getVisibility());
        idle(500);
        // While paused, the current time blinks: it is hidden after 500 ms and shown again after
        // another 500 ms.
        assertEquals(View.INVISIBLE, activity.findViewById(R.id.time_current).getVisibility());
        idle(500);
        assertEquals(View.VISIBLE, activity.findViewById(R.id.time_current).getVisibility());
        idle(3000);
        click(R.id.play);
        assertEquals(AudioService.PlaybackState.Playing, service.getPlaybackState());
        // Resuming continues from the paused spot: the 3 s spent paused did not move it, within 1
        // s.
        assertTrue(service.getPosition() >= pausedAt && service.getPosition() < pausedAt + 1000);

        click(R.id.stop);
        assertStopped();
        // Play after a stop starts again at track 0, the current track here.
        click(R.id.play);
        assertPlaying(0, "First Tone");
        stopFromMenu();
        assertStopped();
    }

    @Test
    public void nextAndPreviousMovePlayback() {
        click(R.id.next);
        assertPlaying(1, "Second Tone");
        click(R.id.prev);
        click(R.id.prev);
        // Two steps back from track 1 wrap past 0 to the last track, 3.
        assertPlaying(3, "Live Radio");
        // While stopped they move the current track only, and the list shows the move.
        click(R.id.stop);
        click(R.id.prev);
        assertEquals(2, service.getPlaylist().getCurrentIndex());
        // The activated row marks the current track.
        assertTrue(row(2).isActivated());
        assertFalse(row(3).isActivated());
        click(R.id.play);
        assertPlaying(2, "Remote Song");
    }

    @Test
    public void draggingSeekBarSeeks() {
        SeekBar bar = seekBar();
        int y = bar.getHeight() / 2;
        // The drag runs at half height, from the left padding edge to the middle of the bar.
        touch(bar, MotionEvent.ACTION_DOWN, bar.getPaddingLeft(), y);
        touch(bar, MotionEvent.ACTION_MOVE, bar.getWidth() / 2, y);
        touch(bar, MotionEvent.ACTION_UP, bar.getWidth() / 2, y);
        Host.run();
        int progress = bar.getProgress();
        // Half the bar is about 5 s of the 10 s track, so the bounds are loose around that middle.
        assertTrue(progress > 2000 && progress < 8000);
        // On release the service seeks to exactly the bar's progress.
        assertEquals(progress, service.getPosition());
        assertEquals(TimeFormatter.formatTime(progress), text(R.id.time_current));
    }

    @Test
    public void repeatAndShuffleDecideTheNextTrack() {
        click(R.id.indicator_repeat); // ONE_TRACK
        // A full 10 s ends track 0, and repeat one restarts it, so the position is back near 0.
        idle(10000);
        assertPlaying(0, "First Tone");
        assertTrue(service.getPosition() < 1000);

        click(R.id.indicator_repeat); // ALL_TRACKS
        row(3).performClick();
        Host.run();
        // From the last track, repeat all wraps to track 0.
        idle(10000);
        assertPlaying(0, "First Tone");

        click(R.id.indicator_shuffle);
        List<Integer> order = service.getPlaylist().shuffledItems;
        // The expected track is the one after 0 in the shuffled order, with wrap-around; for
        // example, in [2, 0, 3, 1] index 0 is at position 1, so the next is order.get(2) = 3.
        int expected = order.get((order.indexOf(0) + 1) % order.size());
        idle(10000);
        assertEquals(expected, service.getPlaylist().getCurrentIndex());
        assertEquals(AudioService.PlaybackState.Playing, service.getPlaybackState());
    }

    @Test
    public void repeatOffStopsAfterTheLastTrack() {
        // With repeat off, the end of the first track moves on to track 1.
        idle(10000);
        assertPlaying(1, "Second Tone");
        row(3).performClick();
        Host.run();
        // After the last track ends, playback stops and the index stays at 3.
        idle(10000);
        assertStopped();
        assertEquals(3, service.getPlaylist().getCurrentIndex());
    }

    @Test
    public void trackThatCannotBeOpenedShowsError() {
        // Setting REMOTE as the data source throws, so the track fails before it plays.
        ShadowMediaPlayer.addException(DataSource.toDataSource(REMOTE), new IOException("refused"));
        row(2).performClick();
        Host.run();
        assertEquals(AudioService.PlaybackState.Stopped, service.getPlaybackState());
        assertEquals("Unable to play Remote Song", text(R.id.track_title));
    }

    @Test
    public void playerErrorStopsWithoutMovingOn() {
        ShadowMediaPlayer.MediaInfo info = new ShadowMediaPlayer.MediaInfo(10000, 0);
        // An error with what 1 and extra 0 is raised 2000 ms into playback.
        info.scheduleErrorAtOffset(2000, 1, 0);
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(REMOTE), info);
        row(2).performClick();
        Host.run();
        idle(2000);
        assertEquals(AudioService.PlaybackState.Stopped, service.getPlaybackState());
        // The index stays at 2, so the error did not advance playback to track 3.
        assertEquals(2, service.getPlaylist().getCurrentIndex());
        assertEquals("Unable to play Remote Song", text(R.id.track_title));
    }

    @Test
    public void remoteTrackIsPreparedAsynchronously() {
        // A 500 ms prepare delay keeps the player in Preparing until idle(500).
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(REMOTE),
                new ShadowMediaPlayer.MediaInfo(10000, 500));
        row(2).performClick();
        Host.run();
        assertEquals(AudioService.PlaybackState.Preparing, service.getPlaybackState());
        assertTrue(service.isStreaming());
        assertFalse(service.isLoaded());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.pause).getVisibility());
        idle(500);
        assertPlaying(2, "Remote Song");
    }

    @Test
    public void notificationWhilePlayingOpensActivityWithoutAutoPlay() {
        Notification notification = shadowOf(service).getLastForegroundNotification();
        assertEquals(R.id.audio_playback_notification, shadowOf(service).getLastForegroundNotificationId());
        assertEquals("First Tone", notification.extras.getString(Notification.EXTRA_TITLE));
        click(R.id.pause);
        // Pause leaves the foreground but keeps the notification; only the stop below removes it.
        assertTrue(shadowOf(service).isForegroundStopped());
        assertFalse(shadowOf(service).getNotificationShouldRemoved());
        stopFromMenu();
        assertTrue(shadowOf(service).getNotificationShouldRemoved());

        // The saved intent inside the content PendingIntent is what a tap would launch.
        Intent tap = shadowOf(notification.contentIntent).getSavedIntent();
        assertTrue(tap.getBooleanExtra("fromNotification", false));
        Robolectric.buildActivity(Audio540484.class, tap).setup();
        Host.run();
        // The launch from the notification does not start playback, so the service stays Stopped.
        assertEquals(AudioService.PlaybackState.Stopped, service.getPlaybackState());
    }

    @Test
    public void reloadedPlaylistTakesOverTheCurrentTrack() throws InterruptedException {
        click(R.id.next);
        Playlist.Builder builder = new Playlist.Builder(activity);
        builder.id = service.getPlaylist().id;
        // Second Tone, the current track, sits at index 1 of the new list, which keeps the same
        // id.
        builder.addTracks(new String[] {REMOTE, "second_tone.wav"},
                new String[] {"Remote Song", "Second Tone"}, null, new String[] {"file", "asset"});
        final Playlist reloaded = builder.build();
        // playlistLoaded is called from another thread, and join makes sure it has returned before
        // Host.run.
        Thread manager = new Thread(() -> AudioService.playlistLoaded(reloaded));
        manager.start();
        manager.join();
        Host.run();
        assertSame(reloaded, service.getPlaylist());
        assertEquals(1, reloaded.getCurrentIndex());
        // The reloaded list goes on playing the same track at its new index.
        assertEquals(AudioService.PlaybackState.Playing, reloaded.playbackState);

        // A refresh that ends after the activity stopped reaches the service through the manager.
        shadowOf(activity).clickMenuItem(R.id.refresh);
        // The refresh ends after pause and stop, so the service must get its playlist through the
        // manager.
        controller.pause().stop();
        Host.run();
        assertSame(Audio540484_PlaylistManager.getCurrentPlaylist(), service.getPlaylist());
    }

    private void assertPlaying(int index, String title) {
        assertEquals(AudioService.PlaybackState.Playing, service.getPlaybackState());
        assertEquals(index, service.getPlaylist().getCurrentIndex());
        assertEquals(title, text(R.id.track_title));
    }

    private void assertStopped() {
        assertEquals(AudioService.PlaybackState.Stopped, service.getPlaybackState());
        assertEquals("0:00", text(R.id.time_current));
        // A stopped player shows 0:00 and the no_track string as its title.
        assertEquals(activity.getString(R.string.no_track), text(R.id.track_title));
    }

    private void click(int id) {
        activity.findViewById(id).performClick();
        Host.run();
    }

    private void stopFromMenu() {
        shadowOf(activity).clickMenuItem(R.id.stop);
        Host.run();
    }

    private void idle(long millis) {
        // Advances the main looper's clock, which runs the timers due in that span, and then calls
        // Host.run.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
        Host.run();
    }

    private View row(int index) {
        RecyclerView list = (RecyclerView)activity.findViewById(R.id.recycler);
        // The holder exists only for rows the RecyclerView has laid out; for any other row it is
        // null.
        return list.findViewHolderForAdapterPosition(index).itemView;
    }

    private SeekBar seekBar() {
        return (SeekBar)activity.findViewById(R.id.seekbar);
    }

    private String text(int id) {
        return ((TextView)activity.findViewById(id)).getText().toString();
    }

    private static void touch(View view, int action, float x, float y) {
        long now = SystemClock.uptimeMillis();
        // Builds a single event with both its down time and event time set to now, dispatches it,
        // and returns it to the pool.
        MotionEvent event = MotionEvent.obtain(now, now, action, x, y, 0);
        view.dispatchTouchEvent(event);
        event.recycle();
    }
}
