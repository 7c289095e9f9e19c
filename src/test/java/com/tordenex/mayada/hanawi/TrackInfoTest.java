/*
 * Checks the track-info dialog and supplies the shared helpers that SetRingtoneTest also imports:
 * launching the manifest's launcher activity, building and picking a playlist row's context menu,
 * reaching a row's AudioItem, and starting a loopback HTTP server. Rows 0 and 1 are bundled tones,
 * row 2 a remote file and row 3 a live stream. Menu group 6 opens info: a progress dialog shows
 * while the tags or stream status load, then an alert dialog replaces it. Tags come from
 * Robolectric's metadata retriever shadow, and live-stream status from a page on the stream's
 * server.
 */
package com.tordenex.mayada.hanawi;

import static android.media.MediaMetadataRetriever.METADATA_KEY_ALBUM;
import static android.media.MediaMetadataRetriever.METADATA_KEY_ARTIST;
import static android.media.MediaMetadataRetriever.METADATA_KEY_TITLE;
import static android.media.MediaMetadataRetriever.METADATA_KEY_YEAR;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.os.AsyncTask;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.widget.TextView;

import com.android.internal.view.menu.ContextMenuBuilder;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.util.DataSource;

import java.io.FileDescriptor;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.util.concurrent.CountDownLatch;

@RunWith(RobolectricTestRunner.class)
public class TrackInfoTest {

    /**
     * Multi-line dialog fields are joined with the platform line separator, so expected text is
     * built with it.
     */
    private static final String SEP = System.getProperty("line.separator");

    private ActivityController<Audio540484> controller;
    private Audio540484 activity;
    private HttpServer server;

    @Before
    public void setUp() {
        Host.install();
        controller = launch();
        activity = controller.get();
    }

    @After
    public void tearDown() {
        if (server != null) {
            server.stop(0);
        }
    }

    /**
     * Launches the manifest's launcher activity, as Android does.
     */
    static ActivityController<Audio540484> launch() {
        // Resolved through the package manager, so the test follows whatever activity the manifest
        // marks as launcher.
        Intent launch = RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage("com.tordenex.mayada.hanawi");
        ActivityController<Audio540484> controller =
                Robolectric.buildActivity(Audio540484.class, launch).setup();
        Host.run();
        return controller;
    }

    /**
     * The context menu a long press on the playlist row opens.
     */
    static ContextMenuBuilder menu(Audio540484 activity, int index) {
        RecyclerView list = activity.findViewById(R.id.recycler);
        ContextMenuBuilder menu = new ContextMenuBuilder(activity);
        // The row must be laid out at that position; otherwise the view holder is null and this
        // throws.
        list.findViewHolderForAdapterPosition(index).itemView.createContextMenu(menu);
        return menu;
    }

    /**
     * Picks the menu's entry of that group, as the window does for a context menu.
     */
    static void pick(Audio540484 activity, ContextMenuBuilder menu, int group) {
        for (int i = 0; i < menu.size(); i++) {
            MenuItem item = menu.getItem(i);
            // The first item of the group is picked; items of the same group after it are never
            // reached.
            if (item.getGroupId() == group) {
                // Goes through onMenuItemSelected with the context-menu feature, as the window
                // dispatches a context-menu choice.
                activity.onMenuItemSelected(Window.FEATURE_CONTEXT_MENU, item);
                Host.run();
                return;
            }
        }
        // Reached only when no item has that group, which is how a test learns an entry was left
        // out.
        fail("no entry of group " + group);
    }

    static void select(Audio540484 activity, int group, int index) {
        pick(activity, menu(activity, index), group);
    }

    static AudioItem item(Audio540484 activity, int index) {
        RecyclerView list = activity.findViewById(R.id.recycler);
        return ((PlaylistAdapter)list.getAdapter()).getItemAt(index);
    }

    private Dialog showInfo(int index) {
        select(activity, 6, index);
        Host.await(new Host.Condition() {
            @Override
            public boolean holds() {
                // The progress dialog shows first, so the wait is for an AlertDialog that is
                // showing.
                return ShadowDialog.getLatestDialog() instanceof AlertDialog
                        && ShadowDialog.getLatestDialog().isShowing();
            }
        });
        return ShadowDialog.getLatestDialog();
    }

    private static String text(Dialog dialog, int id) {
        TextView view = dialog.findViewById(id);
        // A hidden field reads as null, so assertNull means the line is not shown.
        return view.getVisibility() == View.VISIBLE ? view.getText().toString() : null;
    }

    /**
     * Starts a loopback server answering path with code and body, once hold is released.
     */
    static HttpServer serve(String path, final int code, final byte[] body,
            final CountDownLatch hold) throws IOException {
        // Port 0 makes the system choose a free port, which callers read back from getAddress.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext(path, new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                try {
                    // Holding here keeps the request open, so a test can act while the app is
                    // still loading.
                    hold.await();
                } catch (InterruptedException e) {
                    // An interrupted wait returns without any response.
                    return;
                }
                exchange.sendResponseHeaders(code, body.length);
                try (OutputStream out = exchange.getResponseBody()) {
                    out.write(body);
                }
            }
        });
        server.start();
        return server;
    }

    /**
     * Serves the stream's status page and points the live track at the server.
     */
    private void serveStatus(int code, String page, CountDownLatch hold) throws IOException {
        server = serve("/7.html", code, page.getBytes("UTF-8"), hold);
        // The item points at /live while the page is served at /7.html, so the status request only
        // succeeds on that path of the same host and port.
        item(activity, 3).uri = "http://127.0.0.1:" + server.getAddress().getPort() + "/live";
    }

    @Test
    public void bundledTrackShowsAssetTags() throws IOException {
        // Maps an asset's descriptor to a key built from its offset, so the key registered below
        // matches the one the app's retriever builds from the same asset.
        DataSource.setFileDescriptorTransform(new DataSource.FileDescriptorTransform() {
            @Override
            public String toString(FileDescriptor fd, long offset) {
                return "asset@" + offset;
            }
        });
        AssetFileDescriptor asset = activity.getAssets().openFd("audio/first_tone.wav");
        DataSource source = DataSource.toDataSource(asset.getFileDescriptor(),
                asset.getStartOffset(), asset.getLength());
        asset.close();
        // The empty title is set so the dialog must fall back to the item's own title, First Tone.
        ShadowMediaMetadataRetriever.addMetadata(source, METADATA_KEY_TITLE, "");
        ShadowMediaMetadataRetriever.addMetadata(source, METADATA_KEY_ARTIST, "Tone Maker");
        ShadowMediaMetadataRetriever.addMetadata(source, METADATA_KEY_ALBUM, "Test Tones");

        Dialog dialog = showInfo(0);

        assertEquals("First Tone", text(dialog, R.id.title_text));
        assertEquals("Tone Maker", text(dialog, R.id.artist_text));
        assertEquals("Test Tones", text(dialog, R.id.album_text));
        // With no year tag the whole year row is hidden, heading and line included.
        assertEquals(View.GONE, dialog.findViewById(R.id.year_heading).getVisibility());
        assertEquals(View.GONE, dialog.findViewById(R.id.year_line).getVisibility());
        assertNull(text(dialog, R.id.year_text));
        assertNull(text(dialog, R.id.shoutcast_text));
        assertEquals("A short tone bundled with the app.", text(dialog, R.id.description_text));
    }

    @Test
    public void remoteFileShowsItsTags() {
        String uri = "http://example.org/audio/remote_song.mp3";
        // Metadata is keyed on the remote track's uri string, as the app passes it to the
        // retriever.
        ShadowMediaMetadataRetriever.addMetadata(uri, METADATA_KEY_TITLE, "Real Song");
        ShadowMediaMetadataRetriever.addMetadata(uri, METADATA_KEY_ARTIST, "Some Band");
        ShadowMediaMetadataRetriever.addMetadata(uri, METADATA_KEY_YEAR, "1999");

        Dialog dialog = showInfo(2);

        assertEquals("Real Song", text(dialog, R.id.title_text));
        assertEquals("Some Band", text(dialog, R.id.artist_text));
        assertNull(text(dialog, R.id.album_text));
        assertEquals("1999", text(dialog, R.id.year_text));
        assertEquals("A song downloaded from a server.", text(dialog, R.id.description_text));
    }

    @Test
    public void liveStreamShowsServerStatus() throws IOException {
        // The body's comma fields are read as 12 current listeners, status 1 (online), peak 40,
        // max 100, 9 for the second current-listeners figure and bitrate 128. The rest is the
        // song, whose own comma is kept and whose &amp; is decoded to &.
        serveStatus(200, "<HTML><meta http-equiv=\"Pragma\" content=\"no-cache\"></head><body>"
                + "12,1,40,100,9,128,Band, The &amp; Co - Song</body></html>", new CountDownLatch(0));

        Dialog dialog = showInfo(3);

        // The song follows the item title after a blank line.
        assertEquals("Live Radio" + SEP + SEP + "Band, The & Co - Song", text(dialog, R.id.title_text));
        assertEquals(activity.getString(R.string.metadata_status_online) + SEP
                + activity.getString(R.string.metadata_current_listeners, 12, 9) + SEP
                + activity.getString(R.string.metadata_peak_listeners, 40) + SEP
                + activity.getString(R.string.metadata_max_listeners, 100) + SEP
                + activity.getString(R.string.metadata_bitrate, 128), text(dialog, R.id.shoutcast_text));
        assertEquals("A live radio stream.", text(dialog, R.id.description_text));
    }

    @Test
    public void silentStreamServerShowsItemOnly() throws IOException {
        // The port is bound then closed, so a connection to it is refused and the dialog falls
        // back to the item alone.
        ServerSocket closed = new ServerSocket(0, 0, InetAddress.getByName("127.0.0.1"));
        item(activity, 3).uri = "http://127.0.0.1:" + closed.getLocalPort() + "/live";
        closed.close();

        Dialog dialog = showInfo(3);

        assertEquals("Live Radio", text(dialog, R.id.title_text));
        assertNull(text(dialog, R.id.shoutcast_text));
        assertEquals("A live radio stream.", text(dialog, R.id.description_text));
    }

    @Test
    public void pageThatIsNotStatusShowsNoStreamData() throws IOException {
        // A page without the comma-separated status fields yields no stream data.
        serveStatus(200, "<html><body><h1>Icecast status</h1></body></html>", new CountDownLatch(0));

        Dialog dialog = showInfo(3);

        assertEquals("Live Radio", text(dialog, R.id.title_text));
        assertNull(text(dialog, R.id.shoutcast_text));
    }

    @Test
    public void cancellingProgressStopsLoader() throws Exception {
        // A held latch keeps the server silent, so the progress dialog is still up when cancelled.
        CountDownLatch hold = new CountDownLatch(1);
        serveStatus(200, "1,1,1,1,1,64,Song", hold);
        select(activity, 6, 3);
        Dialog progress = ShadowDialog.getLatestDialog();
        assertTrue(progress instanceof ProgressDialog && progress.isShowing());
        TrackInfoTask loader = activity.trackInfoLoader;

        progress.cancel();
        Host.run();
        // Releasing the server after the cancel lets the loader finish on its own, so the test can
        // see whether a late result is ignored.
        hold.countDown();
        Host.await(new Host.Condition() {
            @Override
            public boolean holds() {
                return loader.getStatus() == AsyncTask.Status.FINISHED;
            }
        });

        assertTrue(loader.isCancelled());
        assertFalse(progress.isShowing());
        // No new dialog appeared after the loader finished.
        assertSame(progress, ShadowDialog.getLatestDialog());
    }

    @Test
    public void recreatedActivityShowsInfoAgainUntilClosed() {
        Dialog dialog = showInfo(1);
        assertEquals("Second Tone", text(dialog, R.id.title_text));

        // The recreated activity restores the info from its saved state. Android then shows its
        // managed dialog again, which Robolectric leaves out: showDialog does that part here.
        controller.recreate();
        Host.run();
        Audio540484 recreated = controller.get();
        assertTrue(recreated != activity && recreated.showingTrackInfo);
        // 2 is the id the activity uses for its track-info managed dialog.
        recreated.showDialog(2);
        dialog = ShadowDialog.getLatestDialog();
        assertEquals("Second Tone", text(dialog, R.id.title_text));
        assertEquals("A lower tone bundled with the app.", text(dialog, R.id.description_text));

        ((AlertDialog)dialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Host.run();
        controller.recreate();
        Host.run();
        assertFalse(controller.get().showingTrackInfo);
    }
}
