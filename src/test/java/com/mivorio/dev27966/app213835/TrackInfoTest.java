/*
 * Drives the "Track info" action from a playlist row's context menu on several screens under
 * Robolectric, and checks the dialogs and toasts it ends in. Each test opens a screen and
 * long-presses a row by its title through askTrackInfo, which picks the menu entry in group 6. The
 * test then idles the main looper so the lookup's outcome reaches the screen, and section reads
 * each part of the info dialog, treating hidden text as null. Tests that must act while a lookup
 * is pending swap the AsyncTask executor for a list, then run the held lookups by hand after a
 * cancel or a rotation. onlineLookupReportsWhyItFailed skips the screens and runs OnlineInfoTask
 * against throwaway JDK servers to check its error codes.
 */
package com.mivorio.dev27966.app213835;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.MenuItem;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.mivorio.standin.RadioServer;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

/** "Track info" from a row's context menu, through the screens. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "h1000dp")
public class TrackInfoTest {

    /**
     * Expected multi-line texts are joined with the platform line separator, so they compare equal
     * to dialog text built with the same separator.
     */
    private static final String NL = System.getProperty("line.separator");

    @Before
    public void setUp() {
        // Host.stopServer runs right after Host.setUp, so only a test that calls Host.startServer
        // itself has a server at localhost:8765; the 20703 lookup is expected to fail without one.
        Host.setUp();
        Host.stopServer();
    }

    @After
    public void tearDown() {
        // Stopping again after every test, failed ones included, keeps a started server from
        // answering lookups in the next test.
        Host.stopServer();
    }

    @Test
    public void bundledTrackShowsItsTags() throws Exception {
        // The retriever is keyed by the asset's slice of the resource file, not by the descriptor object.
        DataSource.setFileDescriptorTransform((fd, offset) -> "asset@" + offset);
        // The asset is opened only for the descriptor, offset and length that identify its slice;
        // with the transform above only the offset reaches the key, so this metadata is found
        // whatever descriptor object the retriever is given.
        AssetFileDescriptor afd = Host.app().getAssets().openFd("Audio20680/tone_a.wav");
        DataSource source = DataSource.toDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ARTIST, "The Oscillators");
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ALBUM, "Sine Waves");
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_YEAR, "1999");
        Audio20680 screen = Host.open(Audio20680.class);

        askTrackInfo(screen, "Tone A (20680)");
        // Nothing has run the main looper yet, so the lookup's outcome has not arrived and the
        // latest dialog is still the progress dialog shown for the wait.
        Dialog wait = ShadowDialog.getLatestDialog();
        assertTrue(wait instanceof ProgressDialog && wait.isShowing());
        // Running the looper's pending work delivers the finished lookup, which closes the wait
        // dialog and opens the info dialog.
        idle();

        Dialog info = infoDialog();
        assertFalse(wait.isShowing());
        assertEquals("Tone A (20680)", section(info, R.id.title_text, 0));
        assertEquals("The Oscillators", section(info, R.id.artist_text, R.id.artist_heading));
        assertEquals("Sine Waves", section(info, R.id.album_text, R.id.album_heading));
        assertEquals("1999", section(info, R.id.year_text, R.id.year_heading));
        // Without server statistics the SHOUTCAST section and its heading stay hidden.
        assertNull(section(info, R.id.shoutcast_text, R.id.shoutcast_heading));
        assertEquals("A 440 Hz tone, for 20680", section(info, R.id.description_text, R.id.description_heading));
    }

    @Test
    public void liveStreamShowsServerStats() throws Exception {
        Host.startServer();
        HttpURLConnection listener = (HttpURLConnection) new URL("http://localhost:8765/live").openConnection();
        try {
            InputStream in = listener.getInputStream();
            // Reading one byte makes this connection a counted listener before the screen asks for
            // statistics, which is why every count below is 1; the connection stays open until the
            // finally block.
            assertTrue(in.read() >= 0);
            Audio20701 screen = Host.open(Audio20701.class);

            askTrackInfo(screen, "Live stream (20701)");
            idle();

            Dialog info = infoDialog();
            // The song title holds a comma, the separator of the /7.html values.
            assertEquals("Live stream (20701)" + NL + NL + RadioServer.SONG_TITLE, section(info, R.id.title_text, 0));
            // Built from the server's /7.html values: STATUS 1 gives "Online", then current and
            // unique listeners, peak, MAX_LISTENERS 32 and BITRATE 64, giving for example "Max
            // listeners: 32" and "Bitrate: 64 kbps".
            assertEquals("Online" + NL + "Listeners: 1 (1 unique)" + NL + "Peak listeners: 1" + NL
                    + "Max listeners: " + RadioServer.MAX_LISTENERS + NL + "Bitrate: " + RadioServer.BITRATE + " kbps",
                    section(info, R.id.shoutcast_text, R.id.shoutcast_heading));
            // No retriever metadata was registered for the stream, so the tag sections stay
            // hidden.
            assertNull(section(info, R.id.artist_text, R.id.artist_heading));
            assertNull(section(info, R.id.album_text, R.id.album_heading));
            assertNull(section(info, R.id.year_text, R.id.year_heading));
            assertEquals("The local server's live stream, for 20701",
                    section(info, R.id.description_text, R.id.description_heading));
        } finally {
            // Disconnecting ends this listener, so the server's next write to it fails and it
            // stops being counted.
            listener.disconnect();
        }
    }

    @Test
    public void failedLookupSaysSoAndIsNotAskedAgain() {
        Audio20703 screen = Host.open(Audio20703.class);

        askTrackInfo(screen, "Live stream (20703)");
        Dialog wait = ShadowDialog.getLatestDialog();
        idle();
        assertFalse(wait.isShowing());
        // The failure closes the wait dialog, shows the toast and opens no other dialog, so the
        // latest dialog is still the wait dialog.
        assertEquals(screen.getString(R.string.unable_to_get_track_info), ShadowToast.getTextOfLatestToast());
        assertTrue(ShadowDialog.getLatestDialog() == wait);

        ShadowToast.reset();
        // The second ask of the same row ends in the info dialog with no toast and no statistics
        // section, so the failed stream URL is not looked up again.
        askTrackInfo(screen, "Live stream (20703)");
        idle();
        Dialog info = infoDialog();
        assertNull(ShadowToast.getLatestToast());
        assertEquals("Live stream (20703)", section(info, R.id.title_text, 0));
        assertNull(section(info, R.id.shoutcast_text, R.id.shoutcast_heading));
        assertNotNull(section(info, R.id.description_text, R.id.description_heading));
    }

    @Test
    public void cancellingTheWaitCancelsTheLookup() {
        List<Runnable> held = new ArrayList<>();
        Audio20700 screen = Host.open(Audio20700.class);
        // Installed after the screen is open, so its startup work runs normally and only lookups
        // started from here on are queued in held instead of running.
        ShadowPausedAsyncTask.overrideExecutor(held::add);

        askTrackInfo(screen, "Remote file (20700)");
        Dialog wait = ShadowDialog.getLatestDialog();
        // The task is read now because metadataTask is null once the wait is cancelled, as
        // asserted below.
        AsyncTask<?, ?, ?> task = (AsyncTask<?, ?, ?>) screen.metadataTask;
        assertTrue(wait.isShowing());
        wait.cancel();
        idle();
        // The held bodies run only after the cancel; AsyncTask calls onCancelled instead of
        // onPostExecute for a cancelled task, so neither an info dialog nor a toast may appear.
        for (Runnable lookup : held) {
            lookup.run();
        }
        idle();

        assertTrue(task.isCancelled());
        assertNull(screen.metadataTask);
        assertFalse(wait.isShowing());
        assertTrue(ShadowDialog.getLatestDialog() == wait);
        assertNull(ShadowToast.getLatestToast());
    }

    @Test
    public void infoDialogSurvivesRotation() {
        // Remote files are keyed by their URL string, so no descriptor transform is needed.
        ShadowMediaMetadataRetriever.addMetadata("http://localhost:8765/files/remote1.wav",
                MediaMetadataRetriever.METADATA_KEY_ARTIST, "Remote Artist");
        // A controller is kept so the same activity can be recreated by rotate.
        ActivityController<Audio20702> controller = Robolectric.buildActivity(Audio20702.class).setup();
        Host.pump();
        askTrackInfo(controller.get(), "Remote file (20702)");
        idle();
        assertEquals("Remote Artist", section(infoDialog(), R.id.artist_text, R.id.artist_heading));

        rotate(controller);

        Dialog info = infoDialog();
        // After recreate, controller.get() is the new instance, and the info dialog must belong to
        // it and still show the title, artist and description.
        assertTrue(info.getOwnerActivity() == controller.get());
        assertEquals("Remote file (20702)", section(info, R.id.title_text, 0));
        assertEquals("Remote Artist", section(info, R.id.artist_text, R.id.artist_heading));
        assertEquals("A sound file on the local server, for 20702",
                section(info, R.id.description_text, R.id.description_heading));
    }

    /** The restored wait dialog restarts the lookup before the expandable playlist is loaded again. */
    @Test
    public void lookupRunningAtRotationEndsInTheNewScreen() {
        List<Runnable> held = new ArrayList<>();
        ActivityController<Audio20701> controller = Robolectric.buildActivity(Audio20701.class).setup();
        Host.pump();
        // Set after setup so the screen's loading runs normally; the lookup asked for next, and
        // the one restarted by the new screen, are both held in the same list.
        ShadowPausedAsyncTask.overrideExecutor(held::add);
        askTrackInfo(controller.get(), "Tone B (20701)");
        // Kept now because after rotate controller.get() returns the new activity, with its own
        // task.
        AsyncTask<?, ?, ?> first = (AsyncTask<?, ?, ?>) controller.get().trackInfoTask;

        rotate(controller);
        // By the time the held lookups run, the first one has been cancelled, so the dialog that
        // appears must come from the new screen's lookup.
        for (Runnable lookup : held) {
            lookup.run();
        }
        idle();

        assertTrue(first.isCancelled());
        Dialog info = infoDialog();
        assertTrue(info.getOwnerActivity() == controller.get());
        assertEquals("Tone B (20701)", section(info, R.id.title_text, 0));
    }

    /** The reasons a server lookup fails, which decide whether the stream URL is remembered as bad. */
    @Test
    public void onlineLookupReportsWhyItFailed() throws Exception {
        // Port 0 lets the system choose a free port for each throwaway server.
        HttpServer notStats = HttpServer.create(new InetSocketAddress("localhost", 0), 0);
        // This server answers /7.html with a page that holds no statistics line.
        notStats.createContext("/7.html", exchange -> {
            byte[] page = "<html><body>It works!</body></html>".getBytes("UTF-8");
            exchange.sendResponseHeaders(200, page.length);
            exchange.getResponseBody().write(page);
            exchange.close();
        });
        // noPage has no contexts, so the JDK server answers every path, /7.html included, with
        // 404.
        HttpServer noPage = HttpServer.create(new InetSocketAddress("localhost", 0), 0);
        notStats.start();
        noPage.start();
        try {
            // A page without statistics gives -3, a 404 gives -1, and a URL with no scheme gives
            // -2.
            assertEquals(-3, failure("http://localhost:" + notStats.getAddress().getPort() + "/live"));
            assertEquals(-1, failure("http://localhost:" + noPage.getAddress().getPort() + "/live"));
            assertEquals(-2, failure("localhost/live"));
        } finally {
            notStats.stop(0);
            noPage.stop(0);
        }
    }

    /** Runs an online lookup that must fail and returns its error code; the failure runnable runs too. */
    private static int failure(String url) {
        // One-element arrays let the anonymous listener and the lambda store results, since
        // captured locals must be effectively final.
        int[] code = {0};
        boolean[] failed = {false};
        new OnlineInfoTask(new OnlineInfoTask.TaskListener() {
            @Override
            public void onResult(ItemResult r) {
                fail(url);
            }

            @Override
            public void onError(String badUrl, int error) {
                assertEquals(url, badUrl);
                code[0] = error;
            }
        }, () -> failed[0] = true).execute(url);
        idle();
        assertTrue(failed[0]);
        return code[0];
    }

    private static void rotate(ActivityController<?> controller) {
        // "+land" adds landscape to the current qualifiers and keeps h1000dp from @Config;
        // recreate then tears down and rebuilds the activity as a configuration change would, so
        // saved state and restored dialogs are exercised.
        RuntimeEnvironment.setQualifiers("+land");
        controller.recreate();
        Host.pump();
    }

    /** Long-presses the row with this title and picks "Track info" (group 6, item id = row) in its menu. */
    private static void askTrackInfo(Activity screen, String title) {
        RecyclerView list = (RecyclerView) screen.findViewById(R.id.recycler);
        // Only rows attached as children are searched, so the row must be laid out on screen; the
        // tall h1000dp screen gives the list room.
        for (int i = 0; i < list.getChildCount(); i++) {
            View row = list.getChildAt(i);
            if (title.contentEquals(((TextView) row.findViewById(R.id.row_title)).getText())) {
                // The long press shows the context menu, which Robolectric keeps as the latest
                // AlertDialog.
                assertTrue(row.performLongClick());
                AlertDialog menu = ShadowAlertDialog.getLatestAlertDialog();
                ListView entries = menu.getListView();
                for (int j = 0; j < entries.getAdapter().getCount(); j++) {
                    MenuItem entry = (MenuItem) entries.getAdapter().getItem(j);
                    // The entry is found by its group, not by its label, and its item id must
                    // equal the row's adapter position.
                    if (entry.getGroupId() == 6) {
                        assertEquals(list.getChildAdapterPosition(row), entry.getItemId());
                        shadowOf(menu).clickOnItem(j);
                        return;
                    }
                }
                fail("no Track info entry");
            }
        }
        fail("no row " + title);
    }

    private static void idle() {
        // Runs every task already due on the main looper, which is where lookup results and dialog
        // changes are delivered.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static Dialog infoDialog() {
        // The dialog must be showing and hold the scroll view, which tells the info dialog apart
        // from the wait dialog and the context menu.
        Dialog info = ShadowDialog.getLatestDialog();
        assertTrue(info.isShowing());
        assertNotNull(info.findViewById(R.id.scrollview));
        return info;
    }

    /** A section's text, or null when it is hidden (its heading with it). */
    private static String section(Dialog dialog, int textId, int headingId) {
        TextView text = (TextView) dialog.findViewById(textId);
        // Any visibility other than VISIBLE, GONE or INVISIBLE, counts as hidden.
        boolean shown = text.getVisibility() == View.VISIBLE;
        // When a heading exists, it must be shown exactly when its text is; 0 skips this check for
        // the title.
        if (headingId != 0) {
            assertEquals(shown, dialog.findViewById(headingId).getVisibility() == View.VISIBLE);
        }
        return shown ? text.getText().toString() : null;
    }
}
