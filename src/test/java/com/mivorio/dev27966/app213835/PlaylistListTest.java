/*
 * Checks what each playlist screen's RecyclerView shows and what its rows do. Expected rows are
 * rebuilt from the screen's own string arrays, which are found through the class's simple name,
 * and compared with the title and description of every laid-out child. A tap on row 1 must play
 * that index and move the row mark there. A long press opens an AlertDialog whose entries and
 * share intent are checked, and the phone type is switched off partway through to show that one
 * entry depends on it. The server is started before every test.
 */
package com.mivorio.dev27966.app213835;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.view.View;
import android.widget.ListAdapter;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Each playlist screen's track list and its row menu.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "h1000dp") // every row laid out
public class PlaylistListTest {

    @Before
    public void setUp() throws IOException {
        Host.setUp();
        Host.startServer();
    }

    @After
    public void tearDown() {
        Host.stopServer();
    }

    @Test
    public void everyScreenListsItsTracksAndMarksTheOneItPlays() {
        List<Class<? extends Activity>> screens = Arrays.asList(Audio20680.class, Audio20700.class,
                Audio20701.class, Audio20702.class, Audio20703.class);
        for (Class<? extends Activity> type : screens) {
            Activity screen = Host.open(type);
            RecyclerView list = (RecyclerView) screen.findViewById(R.id.recycler);
            // Rows compare as "title | description" strings, so one assertEquals reports every row
            // that differs.
            assertEquals(type.getSimpleName(), expectedRows(screen, type.getSimpleName()), rows(list));

            list.findViewHolderForAdapterPosition(1).itemView.performClick();
            Host.pump();
            assertEquals(1, Host.player().getPlaylist().getCurrentIndex());
            assertEquals(AudioService.PlaybackState.Playing, Host.player().getState());
            // Only the tapped row's mark is VISIBLE; the others are INVISIBLE, keeping their
            // space. Walking the children covers every row because the tall qualifier lays them
            // all out.
            for (int i = 0; i < list.getChildCount(); i++) {
                View row = list.getChildAt(i);
                assertEquals(type.getSimpleName() + " row " + i, i == 1 ? View.VISIBLE : View.INVISIBLE,
                        row.findViewById(R.id.row_mark).getVisibility());
            }
        }
    }

    @Test
    public void longPressOffersTheRowMenuAndItsEntryActsOnThatRow() {
        Audio20701 screen = Host.open(Audio20701.class);
        // Row 1 is Tone B; its dialog is titled with the track and lists five entries, with share
        // last at position 4.
        AlertDialog menu = longPress(screen, 1);
        assertEquals("Tone B (20701)", shadowOf(menu).getTitle());
        assertEquals(entries(screen, R.string.audio_context_menu_track_info, R.string.audio_context_menu_ringtone,
                R.string.audio_context_menu_notification_sound, R.string.audio_context_menu_alarm_sound,
                R.string.audio_context_menu_share), entries(menu));
        // Clicking share must start an ACTION_SEND whose text is "Listening to" followed by the
        // title.
        shadowOf(menu).clickOnItem(4);
        Intent share = shadowOf(Host.app()).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertEquals("Listening to Tone B (20701)", share.getStringExtra(Intent.EXTRA_TEXT));

        // No phone, no ringtone entry.
        shadowOf((TelephonyManager) Host.app().getSystemService(Context.TELEPHONY_SERVICE))
                .setPhoneType(TelephonyManager.PHONE_TYPE_NONE);
        // The shorter list of four entries moves share from position 4 to 3.
        Audio20700 other = Host.open(Audio20700.class);
        menu = longPress(other, 2);
        assertEquals(entries(other, R.string.audio_context_menu_track_info,
                R.string.audio_context_menu_notification_sound, R.string.audio_context_menu_alarm_sound,
                R.string.audio_context_menu_share), entries(menu));
        shadowOf(menu).clickOnItem(3);
        // Row 2 is a remote file, and its share text adds the track's URL after the title.
        share = shadowOf(Host.app()).getNextStartedActivity();
        assertEquals("Listening to Remote file (20700) http://localhost:8765/files/remote1.wav",
                share.getStringExtra(Intent.EXTRA_TEXT));
    }

    /** Title and description of each track in the arrays; a remote list gives its entries' titles. */
    private static List<String> expectedRows(Activity screen, String name) {
        Resources res = screen.getResources();
        // Arrays are looked up by name: for Audio20701 these are Audio20701_track_titles,
        // _track_descriptions and _track_types, all indexed alike.
        String[] titles = res.getStringArray(res.getIdentifier(name + "_track_titles", "array", screen.getPackageName()));
        String[] descriptions = res.getStringArray(res.getIdentifier(name + "_track_descriptions", "array", screen.getPackageName()));
        String[] types = res.getStringArray(res.getIdentifier(name + "_track_types", "array", screen.getPackageName()));
        List<String> rows = new ArrayList<>();
        for (int i = 0; i < titles.length; i++) {
            // An m3u entry adds two rows, the fetched list's titles, in place of its own title;
            // both carry the m3u entry's description.
            if (types[i].equals("m3u")) {
                rows.add("Remote Tone Two | " + descriptions[i]);
                rows.add("Remote Tone Three | " + descriptions[i]);
            } else {
                rows.add(titles[i] + " | " + descriptions[i]);
            }
        }
        return rows;
    }

    /**
     * Reads the laid-out children in order, so it matches expectedRows only when every row is
     * bound.
     */
    private static List<String> rows(RecyclerView list) {
        List<String> rows = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) {
            View row = list.getChildAt(i);
            rows.add(((TextView) row.findViewById(R.id.row_title)).getText() + " | "
                    + ((TextView) row.findViewById(R.id.row_description)).getText());
        }
        return rows;
    }

    private static AlertDialog longPress(Activity screen, int row) {
        RecyclerView list = (RecyclerView) screen.findViewById(R.id.recycler);
        list.findViewHolderForAdapterPosition(row).itemView.performLongClick();
        // The long click shows a dialog, taken as the latest one Robolectric recorded.
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    /**
     * Reads the text of each entry in the dialog's list adapter.
     */
    private static List<String> entries(AlertDialog menu) {
        ListAdapter adapter = menu.getListView().getAdapter();
        List<String> entries = new ArrayList<>();
        for (int i = 0; i < adapter.getCount(); i++) {
            entries.add(adapter.getItem(i).toString());
        }
        return entries;
    }

    private static List<String> entries(Activity screen, int... ids) {
        List<String> entries = new ArrayList<>();
        for (int id : ids) {
            entries.add(screen.getString(id));
        }
        return entries;
    }
}
