/*
 * Runs playlist screens through Robolectric's activity lifecycle and delivers the service intents
 * they start by hand, recording each action so a test can tell which manager jobs ran. Screens
 * with an M3U track must send LOAD, then EXPAND when no saved copy exists, show a spinner on the
 * refresh item while expanding, and write a JSON file that later openings read instead of
 * expanding again. The fixed screens start no manager at all. The helpers rebuild the expected
 * titles, form manager action names from a screen name and read the adapter's titles, giving an
 * empty list while no adapter is set.
 */
package com.mivorio.dev27966.app213835;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.support.v7.view.menu.MenuBuilder;
import android.support.v7.widget.RecyclerView;
import android.view.Menu;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.io.File;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * A playlist screen shows its tracks, as Android runs the screens and their playlist
 * managers. Audio20680 and Audio20701 hold an expandable M3U track; the others a fixed list.
 */
@RunWith(RobolectricTestRunner.class)
public class PlaylistLoadingTest {
    /**
     * Class names append the screen's simple name directly, giving for example
     * com.mivorio.dev27966.app213835.Audio20680_PlaylistManager.
     */
    private static final String PACKAGE = "com.mivorio.dev27966.app213835.";
    /**
     * The titles the expanded M3U track is expected to give, in order.
     */
    private static final List<String> M3U_ENTRIES = Arrays.asList("Remote Tone Two", "Remote Tone Three");

    @Before
    public void setUp() {
        Host.setUp();
    }

    @After
    public void tearDown() {
        Host.stopServer();
    }

    @Test
    public void fixedPlaylistsListTheirArraysWithoutTheManager() {
        for (Class<? extends Activity> type : Arrays.asList(Audio20700.class, Audio20702.class, Audio20703.class)) {
            // Strips the five-letter "Audio" prefix, so Audio20700 gives 20700 for the titles in
            // brackets.
            String n = type.getSimpleName().substring(5);
            Activity screen = Robolectric.buildActivity(type).setup().get();
            List<String> actions = pump();
            assertEquals(Arrays.asList("Tone A (" + n + ")", "Tone B (" + n + ")", "Remote file (" + n + ")",
                    "Live stream (" + n + ")"), titles(screen));
            // No delivered action may name a PlaylistManager, and the screen's menu must have no
            // refresh item.
            assertFalse(actions.toString(), actions.toString().contains("PlaylistManager"));
            assertNull(refresh(screen));
        }
    }

    @Test
    public void expandsTheM3uSavesItAndReopensFromTheFile() throws Exception {
        for (Class<? extends Activity> type : Arrays.<Class<? extends Activity>>asList(Audio20680.class, Audio20701.class)) {
            String n = type.getSimpleName();
            // Started for each type, and stopped again further down before the last opening.
            Host.startServer();
            ActivityController<? extends Activity> controller = Robolectric.buildActivity(type).setup();
            Activity screen = controller.get();
            Menu menu = menu(screen);
            // The first started service must be LOAD. Delivering it alone, before anything else
            // runs, leaves a gap where the status is NOT_FOUND, since no saved file exists yet,
            // and the spinner is showing.
            assertEquals(action(n, "LOAD"), deliverNext());
            assertEquals(PlaylistStatus.NOT_FOUND, status(n, screen));
            assertNotNull("spinner while expanding", menu.findItem(R.id.refresh).getActionView());
            // Pumping delivers the EXPAND; when it is done the spinner is gone and the two M3U
            // entries sit between the remote file and the live stream.
            assertTrue(pump().contains(action(n, "EXPAND")));
            assertNull("spinner gone", menu.findItem(R.id.refresh).getActionView());
            assertEquals(tracks(n, M3U_ENTRIES), titles(screen));
            // The expansion is saved under the screen's name in the app's files directory.
            File file = new File(Host.app().getFilesDir(), n + "_playlist.json");
            assertTrue(file.exists());
            // Back from another screen, and later opened anew with the server gone: the saved
            // copy each time, not a new expansion.
            controller.pause().stop();
            pump();
            // Restart and resume, as on coming back from another screen, must LOAD the saved file
            // and not EXPAND again.
            controller.restart().resume();
            List<String> actions = pump();
            assertTrue(actions.contains(action(n, "LOAD")));
            assertFalse(actions.contains(action(n, "EXPAND")));
            controller.pause().stop().destroy();
            pump();
            // With the server stopped, a brand-new screen can show the M3U entries only if they
            // come from the saved file.
            Host.stopServer();
            Activity again = Robolectric.buildActivity(type).setup().get();
            actions = pump();
            assertTrue(actions.contains(action(n, "LOAD")));
            assertFalse(actions.contains(action(n, "EXPAND")));
            assertEquals(tracks(n, M3U_ENTRIES), titles(again));
        }
    }

    @Test
    public void withTheServerDownTheOtherTracksShowAndRefreshExpandsLater() throws Exception {
        for (Class<? extends Activity> type : Arrays.<Class<? extends Activity>>asList(Audio20680.class, Audio20701.class)) {
            String n = type.getSimpleName();
            // No server is running, so the expansion brings in nothing: the list holds the other
            // four tracks and no spinner is left once the pump ends.
            Activity screen = Robolectric.buildActivity(type).setup().get();
            Menu menu = menu(screen);
            pump();
            assertEquals(tracks(n, new ArrayList<String>()), titles(screen));
            assertNull(menu.findItem(R.id.refresh).getActionView());

            Host.startServer();
            // Refresh is handled and shows the spinner at once; with the server now up, its EXPAND
            // brings in the entries and clears the spinner.
            assertTrue(screen.onOptionsItemSelected(menu.findItem(R.id.refresh)));
            assertNotNull(menu.findItem(R.id.refresh).getActionView());
            assertTrue(pump().contains(action(n, "EXPAND")));
            assertEquals(tracks(n, M3U_ENTRIES), titles(screen));
            assertNull(menu.findItem(R.id.refresh).getActionView());
            // Stopping it again makes the next type's first opening start with the server down as
            // well.
            Host.stopServer();
        }
    }

    /** A status stored by a process that ended while the manager worked does not hold the screen. */
    @Test
    public void aStatusLeftByAnEndedProcessDoesNotHoldTheScreen() throws Exception {
        Host.startServer();
        for (Class<? extends Activity> type : Arrays.<Class<? extends Activity>>asList(Audio20680.class, Audio20701.class)) {
            String n = type.getSimpleName();
            // The manager's static started flag is cleared through reflection, as in a new
            // process, while the stored STATUS still says an expansion is running.
            Field started = Class.forName(PACKAGE + n + "_PlaylistManager").getDeclaredField("started");
            started.setAccessible(true);
            started.set(null, false); // a new process
            Host.app().getSharedPreferences(PACKAGE + n + ".PlaylistManager", Context.MODE_PRIVATE).edit()
                    .putString("STATUS", "EXPANDING").commit();
            Activity screen = Robolectric.buildActivity(type).setup().get();
            // The screen must still send LOAD and show the entries, so an EXPANDING status with
            // started false does not hold it.
            assertTrue(pump().contains(action(n, "LOAD")));
            assertEquals(tracks(n, M3U_ENTRIES), titles(screen));
        }
    }

    /** The screen's tracks in array order, the M3U's entries in the place of its list track. */
    private static List<String> tracks(String screen, List<String> entries) {
        // For Audio20701 with the M3U entries: Tone A (20701), Tone B (20701), Remote file
        // (20701), Remote Tone Two, Remote Tone Three, Live stream (20701).
        String n = screen.substring(5);
        List<String> titles = new ArrayList<String>(Arrays.asList("Tone A (" + n + ")", "Tone B (" + n + ")",
                "Remote file (" + n + ")"));
        titles.addAll(entries);
        titles.add("Live stream (" + n + ")");
        return titles;
    }

    private static String action(String screen, String name) {
        // Action names join the screen name with a dot, for example
        // ...Audio20680.PlaylistManager.action.LOAD, unlike the class name's underscore.
        return PACKAGE + screen + ".PlaylistManager.action." + name;
    }

    private static PlaylistStatus status(String screen, Activity context) {
        // Any name other than Audio20680 reads Audio20701's manager.
        return screen.equals("Audio20680") ? Audio20680_PlaylistManager.getStatus(context)
                : Audio20701_PlaylistManager.getStatus(context);
    }

    /** The support library's own menu: RoboMenu cannot inflate the screens' submenus. */
    private static Menu menu(Activity screen) {
        Menu menu = new MenuBuilder(screen);
        screen.onCreateOptionsMenu(menu);
        return menu;
    }

    private static Object refresh(Activity screen) {
        // Null when the screen's menu has no refresh item, as the fixed screens must give.
        return menu(screen).findItem(R.id.refresh);
    }

    private static List<String> titles(Activity screen) {
        PlaylistAdapter adapter = (PlaylistAdapter) ((RecyclerView) screen.findViewById(R.id.recycler)).getAdapter();
        List<String> titles = new ArrayList<String>();
        // The adapter is null until the screen sets one, and then an empty list is returned rather
        // than an error.
        for (int i = 0; adapter != null && i < adapter.getItemCount(); i++) {
            titles.add(adapter.getItem(i).title);
        }
        return titles;
    }

    /** Delivers the next started intent and lets the main thread run; returns its action. */
    private static String deliverNext() {
        // Idling first lets the screen start its service; idling afterwards runs whatever the
        // delivery posted to the main thread.
        shadowOf(Looper.getMainLooper()).idle();
        Intent intent = shadowOf(Host.app()).getNextStartedService();
        Host.deliver(intent);
        shadowOf(Looper.getMainLooper()).idle();
        return intent.getAction();
    }

    /** Host.pump(), keeping the actions it delivered. */
    private static List<String> pump() {
        List<String> actions = new ArrayList<String>();
        shadowOf(Looper.getMainLooper()).idle();
        // Peeks rather than takes, so the loop ends when none is left; a delivery may start
        // another service, which the loop then delivers too.
        while (shadowOf(Host.app()).peekNextStartedService() != null) {
            actions.add(deliverNext());
        }
        return actions;
    }
}
