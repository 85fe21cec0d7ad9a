/*
 * Runs the same chrome checks over each of the five playlist screens in SCREENS, with Host's
 * server started before every test. Menus are rebuilt through the helper functions rather than
 * shown in a window: menu runs onCreateOptionsMenu and onPrepareOptionsMenu on a fresh
 * MenuBuilder, and rowMenuItem builds a row's context menu the way a long press would. Each item
 * is then passed straight to the screen's handler. The share test chains screens, so each next
 * screen sees the track the previous one started on Host.player().
 */
package com.mivorio.dev27966.app213835;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AppOpsManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Process;
import android.provider.Settings;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.view.menu.MenuBuilder;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.android.internal.view.menu.ContextMenuBuilder;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.IOException;
import java.util.Arrays;
import java.util.List;

/**
 * Each playlist screen's chrome: action bar, options menu, share, stop, confirm
 * dialogs; and the ad area.
 */
@RunWith(RobolectricTestRunner.class)
public class ScreenChromeTest {

    /**
     * Order matters: the share test opens SCREENS.get((i + 1) % size) as the other screen, so the
     * last one wraps to Audio20680.
     */
    private static final List<Class<? extends AppCompatActivity>> SCREENS = Arrays.asList(Audio20680.class,
            Audio20700.class, Audio20701.class, Audio20702.class, Audio20703.class);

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
    public void eachScreenShowsItsTitleItsMenuNoAdAndUpLeadsHome() {
        for (Class<? extends AppCompatActivity> type : SCREENS) {
            String name = type.getSimpleName();
            AppCompatActivity screen = Host.open(type);
            ActionBar bar = screen.getSupportActionBar();
            // The title resource is looked up by the class's simple name, so Audio20700 needs a
            // string named Audio20700_activity_title.
            assertEquals(screen.getString(screen.getResources().getIdentifier(name + "_activity_title", "string",
                    screen.getPackageName())), bar.getTitle());
            assertTrue(name, (bar.getDisplayOptions() & ActionBar.DISPLAY_HOME_AS_UP) != 0);
            assertEquals(name, 0, ((ViewGroup) screen.findViewById(R.id.contentAdLayout)).getChildCount());

            Menu menu = menu(screen);
            for (int id : new int[]{R.id.share, R.id.goto_current_track, R.id.stop, R.id.shuffle_mode, R.id.repeat_mode}) {
                assertNotNull(name, menu.findItem(id));
            }
            // Only Audio20680 and Audio20701 may offer refresh; the rest must lack it.
            assertEquals(name + " refresh", type == Audio20680.class || type == Audio20701.class,
                    menu.findItem(R.id.refresh) != null);
            // The first round turns shuffle on with repeat all, the second shuffle off with repeat
            // single; checking a freshly prepared menu proves the state was kept rather than just
            // the clicked item.
            for (int[] choice : new int[][]{{R.id.shuffle_mode_on, R.id.repeat_mode_all},
                    {R.id.shuffle_mode_off, R.id.repeat_mode_single}}) {
                screen.onOptionsItemSelected(menu.findItem(choice[0]));
                screen.onOptionsItemSelected(menu.findItem(choice[1]));
                Menu reopened = menu(screen);
                assertTrue(name, reopened.findItem(choice[0]).isChecked());
                assertTrue(name, reopened.findItem(choice[1]).isChecked());
            }

            screen.onOptionsItemSelected(menu.findItem(R.id.goto_current_track));
            // Nothing is playing yet, so jumping to the current track must give the
            // no_current_track toast.
            assertEquals(screen.getString(R.string.no_current_track), ShadowToast.getTextOfLatestToast());

            // Up must be handled, start Activity000 and finish the screen.
            assertTrue(screen.onOptionsItemSelected(new RoboMenuItem(android.R.id.home)));
            assertEquals(Activity000.class.getName(),
                    shadowOf(screen).getNextStartedActivity().getComponent().getClassName());
            assertTrue(name, screen.isFinishing());
        }
    }

    @Test
    public void shareSendsWhatIsPlayingOrTheCurrentTrackOrTheAppNameAndStopStops() {
        for (int i = 0; i < SCREENS.size(); i++) {
            Class<? extends AppCompatActivity> type = SCREENS.get(i);
            // Dropping the five-letter "Audio" prefix leaves the number, so Audio20700 gives
            // "20700", which appears in track titles.
            String n = type.getSimpleName().substring(5);
            // Built directly instead of through Host.open so the share text can be read before any
            // pumping.
            AppCompatActivity screen = Robolectric.buildActivity(type).setup().get();
            if (type == Audio20680.class || type == Audio20701.class) {
                // While the manager has not delivered the playlist yet there is no current track.
                assertEquals("Listening to Audio Playlists", share(screen));
            }
            Host.pump();
            // After pumping, the first track is current, so the share text names it.
            assertEquals("Listening to Tone A (" + n + ")", share(screen));
            // Row 2 is the remote track, and clicking it must start the player.
            row(screen, 2).performClick();
            Host.pump();
            assertTrue(Host.player().isPlaying());

            // Another screen shares what plays rather than its own current track, and stops it.
            AppCompatActivity other = Host.open(SCREENS.get((i + 1) % SCREENS.size()));
            // The shared text names the remote track and its URL on localhost port 8765.
            assertEquals("Listening to Remote file (" + n + ") http://localhost:8765/files/remote1.wav",
                    share(other));
            other.onOptionsItemSelected(menu(other).findItem(R.id.stop));
            Host.pump();
            assertTrue(other.getClass().getSimpleName(), Host.player().isStopped());
        }
        // The row menu's share (its other screens' twin is in PlaylistListTest).
        Audio20680 screen = Host.open(Audio20680.class);
        // The row menu shares that row's own track, Tone B at row 1.
        screen.onContextItemSelected(rowMenuItem(screen, 1, R.string.audio_context_menu_share));
        assertEquals("Listening to Tone B (20680)",
                shadowOf(Host.app()).getNextStartedActivity().getStringExtra(Intent.EXTRA_TEXT));
    }

    /** Audio20700's request is in RingtoneTest; the other screens ask through their own code. */
    @Test
    public void writeSettingsRequestDialogButtonsWork() {
        AppOpsManager ops = (AppOpsManager) Host.app().getSystemService(Context.APP_OPS_SERVICE);
        // Errored for the whole test, so every screen must ask before setting a sound.
        shadowOf(ops).setMode(AppOpsManager.OPSTR_WRITE_SETTINGS, Process.myUid(), Host.app().getPackageName(),
                AppOpsManager.MODE_ERRORED);
        for (Class<? extends AppCompatActivity> type : SCREENS) {
            if (type == Audio20700.class) {
                continue;
            }
            AppCompatActivity screen = Host.open(type);
            AlertDialog dialog = askNotificationSound(screen);
            dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
            Host.pump();
            assertFalse(dialog.isShowing());
            // A negative answer closes the dialog and starts nothing.
            assertEquals(null, shadowOf(screen).getNextStartedActivityForResult());

            askNotificationSound(screen).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
            Host.pump();
            // A positive answer opens the settings screen for this app's package.
            Intent settings = shadowOf(screen).getNextStartedActivityForResult().intent;
            assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS, settings.getAction());
            assertEquals("package:" + screen.getPackageName(), settings.getDataString());
        }
    }

    private static AlertDialog askNotificationSound(AppCompatActivity screen) {
        screen.onContextItemSelected(rowMenuItem(screen, 0, R.string.audio_context_menu_notification_sound));
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        assertEquals(screen.getString(R.string.write_settings_permission_request),
                ((TextView) dialog.findViewById(android.R.id.message)).getText().toString());
        return dialog;
    }

    /** The options menu as AppCompat builds it, prepared. */
    private static Menu menu(AppCompatActivity screen) {
        // A fresh menu each call, so checked states reflect the screen's current state.
        Menu menu = new MenuBuilder(screen);
        screen.onCreateOptionsMenu(menu);
        screen.onPrepareOptionsMenu(menu);
        return menu;
    }

    private static String share(AppCompatActivity screen) {
        // share requires the item to be handled and an ACTION_SEND to have started, and returns
        // its text.
        assertTrue(screen.onOptionsItemSelected(menu(screen).findItem(R.id.share)));
        Intent intent = shadowOf(screen).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, intent.getAction());
        return intent.getStringExtra(Intent.EXTRA_TEXT);
    }

    private static View row(AppCompatActivity screen, int position) {
        // The row must already be laid out, or the view holder is null.
        return ((RecyclerView) screen.findViewById(R.id.recycler)).findViewHolderForAdapterPosition(position).itemView;
    }

    /** The row's context menu entry with this title, as the long press builds it. */
    private static MenuItem rowMenuItem(AppCompatActivity screen, int position, int title) {
        // Builds the menu a long press would, then picks the item by its resolved title, failing
        // with an AssertionError naming the title if none matches.
        ContextMenu menu = new ContextMenuBuilder(screen);
        row(screen, position).createContextMenu(menu);
        for (int i = 0; i < menu.size(); i++) {
            if (menu.getItem(i).getTitle().toString().equals(screen.getString(title))) {
                return menu.getItem(i);
            }
        }
        throw new AssertionError("no " + screen.getString(title));
    }
}
