/*
 * Drives the app's set-as-sound flow end to end on Robolectric: a context-menu pick on a playlist
 * row copies the track into the matching public folder, records it in a test content provider
 * standing in for the media store, makes it the default sound, and reports through a local
 * broadcast. Each test starts with storage mounted, a launched activity and both rights granted,
 * then withdraws one piece to reach a refusal path. The broadcast receiver registered in setUp
 * feeds the shared broadcasts list that awaitBroadcasts polls and nothingSet checks. Remote tracks
 * are served from a loopback HttpServer that tearDown stops.
 */
package com.tordenex.mayada.hanawi;

import static android.media.RingtoneManager.TYPE_ALARM;
import static android.media.RingtoneManager.TYPE_NOTIFICATION;
import static android.media.RingtoneManager.TYPE_RINGTONE;
import static com.tordenex.mayada.hanawi.TrackInfoTest.item;
import static com.tordenex.mayada.hanawi.TrackInfoTest.select;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AppOpsManager;
import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.os.Process;
import android.provider.MediaStore;
import android.provider.Settings;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AlertDialog;
import android.telephony.TelephonyManager;

import com.android.internal.view.menu.ContextMenuBuilder;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;

@RunWith(RobolectricTestRunner.class)
public class SetRingtoneTest {

    private static final String STORAGE = Manifest.permission.WRITE_EXTERNAL_STORAGE;
    /**
     * Action the service broadcasts once a sound is set; ERROR below is its failure action, and
     * both are caught by the receiver registered in setUp.
     */
    private static final String SET = "com.tordenex.mayada.hanawi.SetRingtoneService.RINGTONE_SET";
    private static final String ERROR = "com.tordenex.mayada.hanawi.SetRingtoneService.ERROR";

    /**
     * The media store's part of the host: keeps the inserted rows, or refuses them.
     */
    public static class MediaStoreHost extends ContentProvider {
        /**
         * Every insert is kept, even a refused one, so a row's id is its 1-based position here,
         * the rule defaultRow relies on.
         */
        final List<ContentValues> rows = new ArrayList<>();
        boolean refuse;

        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            rows.add(values);
            // Example: the first insert stores at index 0 and returns the table uri with id 1.
            // With refuse set the row is still kept but null goes back, which the service must
            // treat as failure.
            return refuse ? null : ContentUris.withAppendedId(uri, rows.size());
        }

        @Override
        public int delete(Uri uri, String selection, String[] args) {
            return 0;
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args,
                String order) {
            return null;
        }

        @Override
        public String getType(Uri uri) {
            return null;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] args) {
            return 0;
        }
    }

    private Application app;
    private Audio540484 activity;
    private MediaStoreHost mediaStore;
    private HttpServer server;
    private final List<String> broadcasts = new ArrayList<>();

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        // Storage must read as mounted before the activity launches.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        Host.install();
        // Registers the provider under the media store authority so the app's inserts land in
        // mediaStore.rows.
        mediaStore = Robolectric.setupContentProvider(MediaStoreHost.class, MediaStore.AUTHORITY);
        activity = TrackInfoTest.launch().get();
        // Both rights granted unless a test withdraws one.
        allowWriteSettings(true);
        shadowOf(app).grantPermissions(STORAGE);
        IntentFilter filter = new IntentFilter(SET);
        filter.addAction(ERROR);
        // The category is added because the service's broadcasts carry CATEGORY_DEFAULT, and an
        // intent with a category only matches a filter that lists it.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // Only the action is kept, in arrival order, so tests compare broadcasts.get(i)
                // against SET or ERROR.
                broadcasts.add(intent.getAction());
            }
        }, filter);
    }

    @After
    public void tearDown() {
        if (server != null) {
            // A delay of 0 closes the listening socket at once, so no server outlives its test.
            server.stop(0);
        }
    }

    private void allowWriteSettings(boolean allowed) {
        // Write-settings is an app op, not a runtime permission, so it is toggled through
        // AppOpsManager for this app's uid and package; MODE_ERRORED makes the check fail.
        shadowOf((AppOpsManager)app.getSystemService(Context.APP_OPS_SERVICE)).setMode(
                AppOpsManager.OPSTR_WRITE_SETTINGS, Process.myUid(), app.getPackageName(),
                allowed ? AppOpsManager.MODE_ALLOWED : AppOpsManager.MODE_ERRORED);
    }

    private void awaitBroadcasts(final int count) {
        Host.await(new Host.Condition() {
            @Override
            public boolean holds() {
                // Equality, not at least, so an extra broadcast makes the wait fail rather than
                // pass silently.
                return broadcasts.size() == count;
            }
        });
    }

    private static void confirm() {
        ((AlertDialog)ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE)
                .performClick();
        // Lets the work queued by the click run before the test looks at its outcome.
        Host.run();
    }

    /**
     * The media store row that the default sound of that type names.
     */
    private ContentValues defaultRow(int type) {
        Uri uri = RingtoneManager.getActualDefaultRingtoneUri(app, type);
        // The default uri's id maps back to the row stored by MediaStoreHost.insert: id 3 gives
        // rows.get(2). Null when no default of that type was ever set.
        return uri == null ? null : mediaStore.rows.get((int)ContentUris.parseId(uri) - 1);
    }

    private static byte[] read(InputStream in) throws IOException {
        // Try-with-resources closes the caller's stream even when a read fails.
        try (InputStream input = in) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            // Copies 4096 bytes at a time until read returns -1 at end of stream.
            for (int n; (n = input.read(buffer)) != -1; ) {
                out.write(buffer, 0, n);
            }
            return out.toByteArray();
        }
    }

    private void nothingSet() {
        assertTrue(broadcasts.isEmpty());
        // All three types are checked, so a sound set under the wrong type is also caught.
        assertNull(RingtoneManager.getActualDefaultRingtoneUri(app, TYPE_RINGTONE));
        assertNull(RingtoneManager.getActualDefaultRingtoneUri(app, TYPE_NOTIFICATION));
        assertNull(RingtoneManager.getActualDefaultRingtoneUri(app, TYPE_ALARM));
    }

    @Test
    public void bothRightsSetEachSound() throws IOException {
        byte[] asset = read(app.getAssets().open("audio/first_tone.wav"));
        int[] types = {TYPE_RINGTONE, TYPE_NOTIFICATION, TYPE_ALARM};
        String[] folders = {Environment.DIRECTORY_RINGTONES, Environment.DIRECTORY_NOTIFICATIONS,
                Environment.DIRECTORY_ALARMS};
        String[] flags = {MediaStore.Audio.Media.IS_RINGTONE, MediaStore.Audio.Media.IS_NOTIFICATION,
                MediaStore.Audio.Media.IS_ALARM};

        for (int i = 0; i < 3; i++) {
            // Menu groups 1, 2 and 3 map to ringtone, notification and alarm, matching types[i].
            // Row 0 is the bundled first tone.
            select(activity, i + 1, 0);
            // Broadcasts accumulate across iterations, so after the i-th pick the list holds i + 1
            // entries.
            awaitBroadcasts(i + 1);
            assertEquals(SET, broadcasts.get(i));
            File copy = new File(Environment.getExternalStoragePublicDirectory(folders[i]),
                    "first_tone.wav");
            assertArrayEquals(asset, read(new FileInputStream(copy)));
            ContentValues row = defaultRow(types[i]);
            assertEquals(copy.getAbsolutePath(), row.getAsString(MediaStore.MediaColumns.DATA));
            assertEquals("First Tone", row.getAsString(MediaStore.MediaColumns.TITLE));
            // Only the flag of the chosen type is true: for i = 1, IS_RINGTONE and IS_ALARM are
            // false and IS_NOTIFICATION is true.
            for (int j = 0; j < 3; j++) {
                assertEquals(i == j, row.getAsBoolean(flags[j]));
            }
            assertFalse(row.getAsBoolean(MediaStore.Audio.Media.IS_MUSIC));
        }
    }

    @Test
    public void writeSettingsRightAskedThroughSystemScreen() {
        allowWriteSettings(false);
        ShadowActivity screen = shadowOf(activity);

        select(activity, 2, 0);
        // A dialog explains the request before the system settings screen is opened.
        confirm();
        Intent settings = screen.getNextStartedActivityForResult().intent;
        assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS, settings.getAction());
        // A cancelled return from settings, with the right still withdrawn, must set nothing.
        screen.receiveResult(settings, Activity.RESULT_CANCELED, null);
        Host.run();
        nothingSet();

        select(activity, 2, 0);
        confirm();
        settings = screen.getNextStartedActivityForResult().intent;
        // The right is granted before the result arrives, because the app re-checks it on return
        // rather than trusting the result code.
        allowWriteSettings(true);
        screen.receiveResult(settings, Activity.RESULT_OK, null);
        awaitBroadcasts(1);
        assertEquals(SET, broadcasts.get(0));
        assertTrue(defaultRow(TYPE_NOTIFICATION).getAsBoolean(MediaStore.Audio.Media.IS_NOTIFICATION));
    }

    /**
     * Answers the app's storage permission request as Android's permission screen does.
     */
    private void answerStorageRequest(boolean grant) {
        // Robolectric routes requestPermissions through startActivityForResult, so the request is
        // read from the next started activity.
        Intent request = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertArrayEquals(new String[] {STORAGE},
                request.getStringArrayExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES));
        if (grant) {
            // Granted before the answer is delivered, so a permission check made while handling
            // the result already sees it.
            shadowOf(app).grantPermissions(STORAGE);
        }
        Intent answer = new Intent()
                .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES, new String[] {STORAGE})
                .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_RESULTS, new int[] {grant
                        ? PackageManager.PERMISSION_GRANTED : PackageManager.PERMISSION_DENIED});
        shadowOf(activity).receiveResult(request, Activity.RESULT_OK, answer);
        // Runs the work that the permission result triggers.
        Host.run();
    }

    @Test
    public void storagePermissionAskedThenRefusedOrGranted() {
        shadowOf(app).denyPermissions(STORAGE);
        // The first ask has no rationale, so no confirm step precedes the answer.
        select(activity, 3, 0);
        answerStorageRequest(false);
        nothingSet();

        // Asked again, Android wants the reason shown first.
        shadowOf(app.getPackageManager()).setShouldShowRequestPermissionRationale(STORAGE, true);
        select(activity, 3, 0);
        confirm();
        answerStorageRequest(true);
        awaitBroadcasts(1);
        assertTrue(defaultRow(TYPE_ALARM).getAsBoolean(MediaStore.Audio.Media.IS_ALARM));
    }

    @Test
    public void liveStreamMissingStorageAndNoTelephonyAreRefused() {
        // Row 3 is the live stream, which cannot be saved as a sound, so a toast refuses at once.
        select(activity, 2, 3);
        assertEquals(activity.getString(R.string.unable_to_set_live_stream,
                activity.getString(R.string.notification_sound)), ShadowToast.getTextOfLatestToast());

        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_UNMOUNTED);
        select(activity, 3, 0);
        assertEquals(activity.getString(R.string.unable_to_set_no_external_storage,
                activity.getString(R.string.alarm_sound)), ShadowToast.getTextOfLatestToast());
        // Restored so the menus built below are not refused for storage.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);

        // A menu opened while the device could still make calls.
        ContextMenuBuilder menu = TrackInfoTest.menu(activity, 0);
        shadowOf((TelephonyManager)activity.getSystemService(Context.TELEPHONY_SERVICE))
                .setPhoneType(TelephonyManager.PHONE_TYPE_NONE);
        ContextMenuBuilder now = TrackInfoTest.menu(activity, 0);
        for (int i = 0; i < now.size(); i++) {
            // A menu built after the phone type became NONE offers no ringtone entry.
            assertNotEquals(1, now.getItem(i).getGroupId());
        }
        // The stale entry must still be refused at pick time with the no-telephony toast.
        TrackInfoTest.pick(activity, menu, 1);
        assertEquals(activity.getString(R.string.unable_to_set_ringtone_on_wifi),
                ShadowToast.getTextOfLatestToast());
        nothingSet();
    }

    /**
     * Serves a file on loopback at the remote track's address.
     */
    private void serve(int code, byte[] body) throws IOException {
        // A latch of 0 lets the handler answer at once.
        server = TrackInfoTest.serve("/song.mp3", code, body, new CountDownLatch(0));
        // Row 2 is the remote track. Its uri is pointed at the server's ephemeral port, so the
        // file name song.mp3 is taken from this path.
        item(activity, 2).uri = "http://127.0.0.1:" + server.getAddress().getPort() + "/song.mp3";
    }

    @Test
    public void remoteFileIsDownloaded() throws IOException {
        byte[] song = "ID3 remote song bytes".getBytes("UTF-8");
        serve(200, song);
        select(activity, 2, 2);
        awaitBroadcasts(1);
        assertEquals(SET, broadcasts.get(0));
        File copy = new File(Environment.getExternalStoragePublicDirectory(
                Environment.DIRECTORY_NOTIFICATIONS), "song.mp3");
        assertArrayEquals(song, read(new FileInputStream(copy)));
        // The title comes from the playlist item, not from the downloaded bytes.
        assertEquals("Remote Song", defaultRow(TYPE_NOTIFICATION).getAsString(
                MediaStore.MediaColumns.TITLE));
    }

    @Test
    public void failedDownloadBroadcastsError() throws IOException {
        serve(404, "not found".getBytes("UTF-8"));
        select(activity, 3, 2);
        awaitBroadcasts(1);
        assertEquals(ERROR, broadcasts.get(0));
        // A failed download leaves no partial copy behind and no default set.
        assertFalse(new File(Environment.getExternalStoragePublicDirectory(
                Environment.DIRECTORY_ALARMS), "song.mp3").exists());
        assertNull(RingtoneManager.getActualDefaultRingtoneUri(app, TYPE_ALARM));
    }

    @Test
    public void refusedMediaStoreRecordBroadcastsError() {
        mediaStore.refuse = true;
        select(activity, 1, 1);
        awaitBroadcasts(1);
        assertEquals(ERROR, broadcasts.get(0));
        assertNull(RingtoneManager.getActualDefaultRingtoneUri(app, TYPE_RINGTONE));
    }
}
