/*
 * Drives the shared AudioService through the playlist screens as a user would: rows are tapped,
 * buttons clicked and menu items picked, and each step is followed by Host.pump() before the
 * player's state and the screen's views are checked. Every test begins with Host.setUp() and reads
 * the player from Host.player(), so every screen opened in a test acts on that one instance, and
 * Host.stopServer() runs after each test. Time moves only when idle() advances the main looper's
 * clock. That is how the elapsed-time text, the blink while paused and the end of a track are
 * reached without real waiting.
 */
package com.mivorio.dev27966.app213835;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.support.v7.view.menu.MenuBuilder;
import android.support.v7.widget.RecyclerView;
import android.view.Menu;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;

import com.mivorio.dev27966.app213835.AudioService.PlaybackState;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

import java.io.IOException;
import java.time.Duration;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

/**
 * The player as a user drives it from the playlist screens.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "h1000dp") // every row laid out
public class PlayerScreenTest {

    /**
     * The player the screens act on, read once per test; the assertions check its state, position,
     * playlist and modes directly rather than through the views.
     */
    private AudioService player;

    @Before
    public void setUp() {
        Host.setUp();
        // Read only after Host.setUp() has run, so each test gets the player of its own fresh
        // setup.
        player = Host.player();
    }

    @After
    public void tearDown() {
        Host.stopServer();
    }

    @Test
    public void controlsDriveThePlayerAndTheScreenFollows() {
        // Tapping row 0 of Audio20700 must start playback, swap play for pause, title the screen
        // with the screen's number in brackets and show 0:05 as the total for this track.
        Audio20700 screen = Host.open(Audio20700.class);
        tapRow(screen, 0);
        assertEquals(PlaybackState.Playing, player.getState());
        assertOnlyShowing(screen, R.id.pause, R.id.play);
        assertEquals("Tone A (20700)", text(screen, R.id.track_title));
        assertEquals("0:05", text(screen, R.id.time_total));
        // Two seconds of main-looper time are enough for the elapsed text to read 0:02, so the
        // screen's clock advances with looper callbacks.
        idle(2000);
        assertEquals("0:02", text(screen, R.id.time_current));

        SeekBar bar = (SeekBar) screen.findViewById(R.id.seekbar);
        // Calls the bar's listener directly with fromUser true, as a drag would; progress is in
        // milliseconds, so 4000 seeks to 4 s and the elapsed text reads 0:04.
        shadowOf(bar).getOnSeekBarChangeListener().onProgressChanged(bar, 4000, true);
        Host.pump();
        assertEquals(4000, player.getCurrentPosition());
        assertEquals("0:04", text(screen, R.id.time_current));

        // Pausing swaps the buttons and makes the elapsed text blink: 500 ms later it is
        // INVISIBLE, after another 500 ms VISIBLE again.
        click(screen, R.id.pause);
        assertEquals(PlaybackState.Paused, player.getState());
        int pausedAt = player.getCurrentPosition();
        assertOnlyShowing(screen, R.id.play, R.id.pause);
        View elapsed = screen.findViewById(R.id.time_current);
        idle(500);
        assertEquals(View.INVISIBLE, elapsed.getVisibility());
        idle(500);
        assertEquals(View.VISIBLE, elapsed.getVisibility());
        // A third 500 ms passes before play, yet resuming must start near the paused position,
        // within assertNear's 500 ms margin.
        idle(500);
        click(screen, R.id.play);
        assertEquals(PlaybackState.Playing, player.getState());
        assertNear("resumed where it paused", pausedAt, player.getCurrentPosition());
        idle(500);
        // Half a second after play the text is still VISIBLE, at the point where the blink would
        // have hidden it.
        assertEquals("blinking ends on play", View.VISIBLE, elapsed.getVisibility());

        // next and prev each move one track; starting from Tone A, they go to Tone B and come
        // back.
        click(screen, R.id.next);
        assertEquals("Tone B (20700)", text(screen, R.id.track_title));
        click(screen, R.id.prev);
        assertEquals("Tone A (20700)", text(screen, R.id.track_title));
        // The stop item is in the options menu, so the test builds one and hands the item to
        // onOptionsItemSelected; stopping must reset the title to no_track, the elapsed text to
        // 0:00 and show play again.
        screen.onOptionsItemSelected(menu(screen).findItem(R.id.stop));
        Host.pump();
        assertEquals(PlaybackState.Stopped, player.getState());
        assertEquals(screen.getString(R.string.no_track), text(screen, R.id.track_title));
        assertEquals("0:00", text(screen, R.id.time_current));
        assertOnlyShowing(screen, R.id.play, R.id.pause);
    }

    @Test
    public void aTapOnAnotherScreenPlaysItsOwnTrackOverAPausedOneOfTheSameName() {
        // Both screens' first track is Tone A, differing only in the number in brackets. After
        // pausing on Audio20700, a tap on Audio20703 must play its own track, not resume the
        // paused one, and the now-playing text tells the two apart.
        Audio20700 first = Host.open(Audio20700.class);
        tapRow(first, 0);
        click(first, R.id.pause);
        Audio20703 second = Host.open(Audio20703.class);
        tapRow(second, 0);
        assertEquals(PlaybackState.Playing, player.getState());
        assertEquals("Tone A (20703)", player.getNowPlayingText());
    }

    /** A screen stopped before the player answers its bind lets the bind go. */
    @Test
    public void aScreenStoppedWhileBindingLeavesNoBinding() {
        // For each screen type, create and start must open exactly one binding, and a stop before
        // any pump must leave zero.
        for (Class<? extends Activity> type : Arrays.asList(Audio20680.class, Audio20700.class,
                Audio20701.class, Audio20702.class, Audio20703.class)) {
            ActivityController<? extends Activity> controller = Robolectric.buildActivity(type).create().start();
            assertEquals(type.getSimpleName(), 1, shadowOf(Host.app()).getBoundServiceConnections().size());
            controller.stop();
            assertEquals(type.getSimpleName(), 0, shadowOf(Host.app()).getBoundServiceConnections().size());
            // The pump and destroy finish off this screen before the next type is counted.
            Host.pump();
            controller.destroy();
        }
    }

    @Test
    public void aTrackThatFailsToLoadShowsItsErrorInTheTitle() {
        // The URL given is row 2's remote file, whose load this test expects to fail: the player
        // stays Stopped and the title carries the error with the track's title.
        Host.fail("http://localhost:8765/files/remote1.wav");
        Audio20702 screen = Host.open(Audio20702.class);
        tapRow(screen, 2);
        assertEquals(PlaybackState.Stopped, player.getState());
        assertEquals("Unable to play Remote file (20702)", text(screen, R.id.track_title));
        assertOnlyShowing(screen, R.id.play, R.id.pause);
    }

    @Test
    public void endOfTrackMovesOnAsRepeatAndShuffleSay() {
        Audio20703 screen = Host.open(Audio20703.class);
        // Row 3 is the last of this screen's four tracks; with repeat off, one DURATION past its
        // start leaves the player Stopped.
        tapRow(screen, 3);
        finishTrack();
        assertEquals("repeat off stops after the last track", PlaybackState.Stopped, player.getState());

        // Each click on the repeat indicator steps the mode and announces it in a toast, first
        // repeating the current song, then all songs.
        click(screen, R.id.indicator_repeat);
        assertEquals(screen.getString(R.string.repeating_current_song), ShadowToast.getTextOfLatestToast());
        // With repeat one, finishing row 1 restarts it: the index stays 1 and the position is back
        // within 500 ms of zero.
        tapRow(screen, 1);
        finishTrack();
        assertEquals(1, player.getPlaylist().getCurrentIndex());
        assertNear("the same track starts again", 0, player.getCurrentPosition());

        click(screen, R.id.indicator_repeat);
        assertEquals(screen.getString(R.string.repeating_all_songs), ShadowToast.getTextOfLatestToast());
        // With repeat all, finishing the last row wraps to index 0 and keeps playing.
        tapRow(screen, 3);
        finishTrack();
        assertEquals("repeat all wraps", 0, player.getPlaylist().getCurrentIndex());
        assertEquals(PlaybackState.Playing, player.getState());

        click(screen, R.id.indicator_shuffle);
        assertEquals(screen.getString(R.string.audio_shuffle_is_on), ShadowToast.getTextOfLatestToast());
        assertEquals(Playlist.PlaylistMode.SHUFFLE, player.getPlaylistMode());
        // Records the index before each of four finishes under shuffle (repeat all is still on, so
        // play goes on); four distinct indexes means every track came up once.
        Set<Integer> played = new HashSet<>();
        for (int i = 0; i < 4; i++) {
            played.add(player.getPlaylist().getCurrentIndex());
            finishTrack();
        }
        assertEquals("each track once per shuffled round", 4, played.size());
    }

    @Test
    public void menuPicksReachThePlayerAndStaySetAfterReopening() throws IOException {
        Host.startServer();
        ActivityController<Audio20701> first = Robolectric.buildActivity(Audio20701.class).setup();
        Host.pump();
        Audio20701 screen = first.get();
        // A track is playing before the menu picks are made, so the modes are set while the player
        // is active.
        tapRow(screen, 0);
        Menu menu = menu(screen);
        screen.onOptionsItemSelected(menu.findItem(R.id.shuffle_mode_on));
        screen.onOptionsItemSelected(menu.findItem(R.id.repeat_mode_single));
        assertEquals(Playlist.PlaylistMode.SHUFFLE, player.getPlaylistMode());
        assertEquals(Playlist.RepeatMode.ONE_TRACK, player.getRepeatMode());
        // The first screen is paused, stopped and destroyed, so the checked states read below
        // cannot come from that screen.
        first.pause().stop().destroy();
        Host.pump();

        Audio20701 reopened = Host.open(Audio20701.class);
        menu = menu(reopened);
        // The checked states are read only after onPrepareOptionsMenu has run on the fresh menu.
        reopened.onPrepareOptionsMenu(menu);
        assertTrue(menu.findItem(R.id.shuffle_mode_on).isChecked());
        assertTrue(menu.findItem(R.id.repeat_mode_single).isChecked());
    }

    @Test
    public void interstitialPausesAndResumesOnlyTheTrackItPaused() {
        Audio20700 screen = Host.open(Audio20700.class);
        // Row 1 is Tone B. The user pauses it, and the interstitial's pause and resume must then
        // leave it paused, because the interstitial did not pause it.
        tapRow(screen, 1);
        click(screen, R.id.pause);
        InterstitialHelperBase.pauseAudioIfPlaying(screen);
        Host.pump();
        InterstitialHelperBase.resumeAudioIfPaused();
        Host.pump();
        assertEquals("a pause the user made stays", PlaybackState.Paused, player.getState());

        // Once it is playing again, the interstitial's pause takes effect and its resume restarts
        // the same track, Tone B.
        click(screen, R.id.play);
        InterstitialHelperBase.pauseAudioIfPlaying(screen);
        Host.pump();
        assertEquals(PlaybackState.Paused, player.getState());
        InterstitialHelperBase.resumeAudioIfPaused();
        Host.pump();
        assertEquals(PlaybackState.Playing, player.getState());
        assertEquals("Tone B (20700)", player.getNowPlayingText());
    }

    /**
     * Clicks the row's item view as a tap would, then pumps so the player and screen catch up;
     * findViewHolderForAdapterPosition finds only laid-out rows, which the h1000dp qualifier makes
     * every row.
     */
    private static void tapRow(Activity screen, int row) {
        RecyclerView list = (RecyclerView) screen.findViewById(R.id.recycler);
        list.findViewHolderForAdapterPosition(row).itemView.performClick();
        Host.pump();
    }

    private static void click(Activity screen, int id) {
        screen.findViewById(id).performClick();
        Host.pump();
    }

    /**
     * Each call builds a new support MenuBuilder and has the screen fill it, so checked states
     * must be read on the same menu that was prepared.
     */
    private static Menu menu(Activity screen) {
        Menu menu = new MenuBuilder(screen);
        screen.onCreateOptionsMenu(menu);
        return menu;
    }

    private static String text(Activity screen, int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    /**
     * Checks a pair of toggling buttons: the first VISIBLE, the second GONE rather than merely
     * INVISIBLE.
     */
    private static void assertOnlyShowing(Activity screen, int shown, int hidden) {
        assertEquals(View.VISIBLE, screen.findViewById(shown).getVisibility());
        assertEquals(View.GONE, screen.findViewById(hidden).getVisibility());
    }

    /** The UI's frames move the clock on a little between two steps. */
    private static void assertNear(String message, int expected, int actual) {
        // For expected 4000, actual values from 4000 to 4499 pass; the message carries the actual
        // value for a failure.
        assertTrue(message + ": " + actual, actual >= expected && actual < expected + 500);
    }

    private static void idle(long millis) {
        // Advances the main looper's clock and runs every task that falls due in that span,
        // repeating UI updates included.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    private static void finishTrack() {
        // One DURATION of looper time carries a track to its end; the pump then lets the player
        // act on the completion.
        idle(Host.DURATION);
        Host.pump();
    }
}
