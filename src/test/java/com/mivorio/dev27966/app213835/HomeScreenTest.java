/*
 * Opens the launcher Activity000 and checks its ListView entries, the activity each entry starts
 * and the rows each started screen shows, then compares a.events, a.properties and a.sessions
 * after every screen is opened. The server is started and stopped around each test, and Host.pump
 * delivers the services the screens start so that their track lists fill.
 */
package com.mivorio.dev27966.app213835;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Resources;
import android.support.v7.widget.RecyclerView;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.flurry.android.a;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/**
 * The start: the launcher's home screen and the screens it opens; analytics.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "h1000dp") // every row laid out
public class HomeScreenTest {

    /**
     * Order matters: it must match the home list, whose position i is clicked and compared with
     * entry i.
     */
    private static final List<Class<? extends Activity>> SCREENS = Arrays.asList(Audio20680.class,
            Audio20700.class, Audio20701.class, Audio20702.class, Audio20703.class);

    @Before
    public void setUp() throws IOException {
        Host.setUp();
        Host.startServer();
        // These fields are static, so they are cleared here to keep one test's counts out of the
        // next.
        a.events.clear();
        a.properties.clear();
        a.sessions = 0;
        a.a((com.flurry.android.b) null);
    }

    @After
    public void tearDown() {
        Host.stopServer();
    }

    @Test
    public void homeListsThePlaylistsAndTheStoreLinkAndEachEntryOpensItsScreenWithItsTracks() {
        Activity000 home = Host.open(Activity000.class);
        ListView list = list(home);
        List<String> entries = new ArrayList<String>();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            entries.add((String) list.getAdapter().getItem(i));
        }
        List<String> expected = new ArrayList<String>();
        for (Class<? extends Activity> screen : SCREENS) {
            expected.add(string(home, screen.getSimpleName() + "_activity_title"));
        }
        // The store entry comes last and is left out of the click loop below.
        expected.add(home.getString(R.string.Market211131_title));
        assertEquals(expected, entries);

        for (int i = 0; i < SCREENS.size(); i++) {
            list.performItemClick(list.getChildAt(i), i, i);
            Intent intent = shadowOf(home).getNextStartedActivity();
            assertEquals(SCREENS.get(i).getName(), intent.getComponent().getClassName());
            // Building the screen from the recorded intent passes on whatever extras the home
            // screen put in it; pump then delivers the services it starts so the recycler fills.
            Activity screen = Robolectric.buildActivity(SCREENS.get(i), intent).setup().get();
            Host.pump();
            assertEquals(tracks(screen), rows(screen));
        }
    }

    @Test
    public void analyticsRecordsTheLaunchTheSessionAndEachScreensPageView() {
        Host.open(Activity000.class);
        for (Class<? extends Activity> screen : SCREENS) {
            Host.open(screen);
        }
        String app = "package_name=" + Host.app().getPackageName();
        List<String> expected = new ArrayList<String>();
        expected.add("app_launch {" + app + "}");
        expected.add("page_view {" + app + "}");
        // One page_view per screen carries activity_type=Audio, while the home screen's own
        // page_view has only the package name.
        expected.addAll(Collections.nCopies(SCREENS.size(), "page_view {activity_type=Audio, " + app + "}"));
        assertEquals(expected, a.events);
        assertEquals(Host.app().getPackageName(), a.properties.get("package_name"));
        // The home screen plus the five screens gives SCREENS.size() + 1 = 6.
        assertEquals("a session for each screen started", SCREENS.size() + 1, a.sessions);
    }

    static ListView list(Activity000 home) {
        // The list is taken as the first child of the content frame, which assumes the home screen
        // sets the ListView as its whole content.
        return (ListView) ((ViewGroup) home.findViewById(android.R.id.content)).getChildAt(0);
    }

    private static String string(Activity context, String name) {
        return context.getString(context.getResources().getIdentifier(name, "string", context.getPackageName()));
    }

    /** The screen's track titles from its arrays, a remote list replaced by its entries' titles. */
    private static List<String> tracks(Activity screen) {
        Resources res = screen.getResources();
        String name = screen.getClass().getSimpleName();
        // Titles and types are parallel arrays named after the screen class, so entry i of each
        // describes the same track.
        String[] titles = res.getStringArray(res.getIdentifier(name + "_track_titles", "array", screen.getPackageName()));
        String[] types = res.getStringArray(res.getIdentifier(name + "_track_types", "array", screen.getPackageName()));
        List<String> tracks = new ArrayList<String>();
        for (int i = 0; i < titles.length; i++) {
            // An m3u entry is replaced by the two titles the remote playlist is expected to list,
            // in that order.
            if (types[i].equals("m3u")) {
                tracks.addAll(Arrays.asList("Remote Tone Two", "Remote Tone Three"));
            } else {
                tracks.add(titles[i]);
            }
        }
        return tracks;
    }

    private static List<String> rows(Activity screen) {
        RecyclerView list = (RecyclerView) screen.findViewById(R.id.recycler);
        List<String> rows = new ArrayList<String>();
        // Only children the RecyclerView has laid out are read, so rows beyond the visible area
        // would be missing.
        for (int i = 0; i < list.getChildCount(); i++) {
            rows.add(((TextView) list.getChildAt(i).findViewById(R.id.row_title)).getText().toString());
        }
        return rows;
    }
}
