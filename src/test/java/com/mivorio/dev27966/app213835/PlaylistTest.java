/*
 * Tests Playlist and the per-screen managers directly, without any screen. Playlists are built
 * with PlaylistExpander from parallel arrays of uris, titles, descriptions and types, then moved
 * through with next and previous under each repeat, advance and shuffle mode, where -1 means there
 * is no track to move to. PlaylistFile saves and reads the JSON copy, and LOAD and EXPAND intents
 * are delivered to the managers while the broadcasts they send are read back from Robolectric's
 * record. describe() turns a playlist into one string per item, so whole playlists compare in a
 * single assertion.
 */
package com.mivorio.dev27966.app213835;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.IntentService;
import android.content.Intent;

import com.mivorio.dev27966.app213835.Playlist.AdvanceMode;
import com.mivorio.dev27966.app213835.Playlist.RepeatMode;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.IntentServiceController;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;

/**
 * The rules the playlist jobs rest on: moving through a playlist, its saved JSON copy and the
 * managers' LOAD answers, and expanding an M3U track that cannot be fetched.
 */
@RunWith(RobolectricTestRunner.class)
public class PlaylistTest {
    private static final String PACKAGE = "com.mivorio.dev27966.app213835.";
    /**
     * Extra keys share one prefix for every screen, for example ...PlaylistManager.extra.STATUS,
     * while actions carry the screen name.
     */
    private static final String EXTRA = PACKAGE + "PlaylistManager.extra.";
    /**
     * One day in milliseconds, 24 × 60 × 60 × 1000.
     */
    private static final long DAY = 86400000L;

    @Before
    public void setUp() {
        Host.setUp();
    }

    @After
    public void tearDown() {
        Host.stopServer();
    }

    @Test
    public void nextAndPreviousFollowTheRepeatAndAdvanceModes() {
        // Three tracks with index 0 current. The modes are switched on the same object, so each
        // block starts at the index the previous one left.
        Playlist playlist = playlist(3);
        assertEquals(0, playlist.getCurrentIndex());
        // OFF: no step past either end, and the index stays.
        assertEquals(-1, playlist.previous());
        assertEquals(1, playlist.next(AdvanceMode.AUTOMATIC));
        assertEquals(2, playlist.next(AdvanceMode.MANUAL));
        assertEquals(-1, playlist.next(AdvanceMode.AUTOMATIC));
        assertEquals(2, playlist.getCurrentIndex());
        // ONE_TRACK: the player's own advance stays; the user's moves, but does not wrap.
        playlist.repeatMode = RepeatMode.ONE_TRACK;
        assertEquals(2, playlist.next(AdvanceMode.AUTOMATIC));
        assertEquals(-1, playlist.next(AdvanceMode.MANUAL));
        assertEquals(1, playlist.previous());
        // ALL_TRACKS wraps both ways.
        playlist.repeatMode = RepeatMode.ALL_TRACKS;
        assertEquals(2, playlist.next(AdvanceMode.AUTOMATIC));
        assertEquals(0, playlist.next(AdvanceMode.AUTOMATIC));
        assertEquals(2, playlist.previous());
    }

    @Test
    public void shuffleOrderIsFollowedByNextAndPrevious() {
        Playlist playlist = playlist(12);
        playlist.playlistMode = Playlist.PlaylistMode.SHUFFLE;
        // shuffle() fixes an order; an index of -1 makes the first next() return that order's
        // first track.
        playlist.shuffle();
        playlist.setCurrentIndex(-1);
        List<Integer> walk = new ArrayList<Integer>();
        for (int index = playlist.next(AdvanceMode.MANUAL); index != -1; index = playlist.next(AdvanceMode.MANUAL)) {
            walk.add(index);
        }
        assertEquals("every track once", 12, new HashSet<Integer>(walk).size());
        assertEquals(12, walk.size());
        // A shuffle of twelve comes out in list order with chance 1 in 12!, so this check is all
        // but certain to hold.
        assertNotEquals(Arrays.asList(0, 1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11), walk);
        // From the walk's last track, previous retraces the order through positions 10 down to 0,
        // then gives -1 at the start under repeat OFF; with ALL_TRACKS it wraps to the last,
        // walk[11].
        for (int i = 10; i >= 0; i--) {
            assertEquals(walk.get(i).intValue(), playlist.previous());
        }
        assertEquals(-1, playlist.previous());
        playlist.repeatMode = RepeatMode.ALL_TRACKS;
        assertEquals(walk.get(11).intValue(), playlist.previous());
    }

    @Test
    public void savedFileReadsBackTheSamePlaylist() throws Exception {
        // Three tracks of three types; one gets an artist and another loses its description, so a
        // set field and a null field both go through the file.
        Playlist playlist = new Playlist.PlaylistExpander("id1", "Audio20680/list").expand(
                new String[] {"tone_a.wav", "http://localhost:8765/files/remote1.wav", "http://localhost:8765/live"},
                new String[] {"A", "File", "Live"}, new String[] {"a", "f", "l"},
                new String[] {"asset", "file", "stream"}).build();
        playlist.getItem(1).artist = "Artist";
        playlist.getItem(2).description = null;
        playlist.setCurrentIndex(2);
        playlist.repeatMode = RepeatMode.ALL_TRACKS;
        playlist.playlistMode = Playlist.PlaylistMode.SHUFFLE;
        Playlist.PlaylistFile saved = new Playlist.PlaylistFile(playlist);
        saved.save(Host.app(), "round.json");

        Playlist.PlaylistFile file = new Playlist.PlaylistFile();
        file.load(Host.app(), "round.json");
        Playlist loaded = file.getPlaylist(Host.app());
        // The timestamp is read back from the file, so it matches the one taken when the copy was
        // made.
        assertEquals(saved.timestamp, file.timestamp);
        // The folder, Audio20680, is the part of the name before the slash.
        assertEquals(Arrays.asList("id1", "Audio20680/list", "Audio20680", 2, RepeatMode.ALL_TRACKS,
                Playlist.PlaylistMode.SHUFFLE), Arrays.asList(loaded.id, loaded.name, loaded.folder,
                loaded.getCurrentIndex(), loaded.repeatMode, loaded.playlistMode));
        assertEquals(describe(playlist), describe(loaded));
    }

    /** LOAD through each manager: a copy older than the max age is STALE, a younger one FRESH. */
    @Test
    public void managerLoadTellsFreshFromStaleAndUnreadable() throws Exception {
        for (String n : Arrays.asList("Audio20680", "Audio20701")) {
            String filename = n + "_playlist.json";
            // A two-track copy is saved, then its timestamp is rewritten to one day and one hour
            // ago.
            new Playlist.PlaylistFile(playlist(2)).save(Host.app(), filename);
            File file = new File(Host.app().getFilesDir(), filename);
            JSONObject json = new JSONObject(new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8));
            write(file, json.put("timestamp", System.currentTimeMillis() - DAY - 3600000L).toString());

            // With no max age extra, a copy 25 hours old is STALE; with 2 × DAY the same copy is
            // FRESH, the answer is PLAYLIST_LOADED and the manager's current playlist matches what
            // was saved.
            assertEquals("STALE", load(n, filename, null).getStringExtra(EXTRA + "STATUS"));
            assertEquals(PlaylistStatus.STALE, status(n));
            Intent answer = load(n, filename, 2 * DAY);
            assertEquals(PlaylistStatus.FRESH, status(n));
            assertEquals(PACKAGE + n + ".PlaylistManager.broadcast.PLAYLIST_LOADED", answer.getAction());
            assertEquals(describe(playlist(2)), describe(current(n)));

            // Cut to its first 40 characters, the JSON no longer parses, and the answer is
            // ERROR_LOADING even within the max age.
            write(file, json.toString().substring(0, 40));
            assertEquals("ERROR_LOADING", load(n, filename, DAY).getStringExtra(EXTRA + "STATUS"));
        }
    }

    /** An EXPAND that a manager takes after a CANCEL ends cancelled, and says so once. */
    @Test
    public void managerExpandAfterACancelReportsTheCancelOnce() throws Exception {
        for (String n : Arrays.asList("Audio20680", "Audio20700", "Audio20701", "Audio20702", "Audio20703")) {
            // Every screen's manager, fixed lists included, gets a saved copy and a LOAD before
            // the cancel is tried.
            new Playlist.PlaylistFile(playlist(2)).save(Host.app(), n + "_playlist.json");
            load(n, n + "_playlist.json", 0L);
            Intent expand = new Intent(PACKAGE + n + ".PlaylistManager.action.EXPAND").setClassName(Host.app(),
                    PACKAGE + n + "_PlaylistManager");
            @SuppressWarnings("unchecked")
            IntentServiceController<?> manager = Robolectric.buildIntentService(
                    (Class<? extends IntentService>) Class.forName(PACKAGE + n + "_PlaylistManager"), expand).create();
            // The CANCEL goes straight to onStartCommand, so it arrives before handleIntent runs
            // the EXPAND the service was built with.
            manager.get().onStartCommand(new Intent(PACKAGE + n + ".PlaylistManager.action.CANCEL"), 0, 1);
            // The broadcast count is taken here, so exactly one new broadcast,
            // CANCELLED_EXPANDING, must follow the EXPAND.
            int sent = shadowOf(Host.app()).getBroadcastIntents().size();
            manager.handleIntent();
            List<Intent> answers = shadowOf(Host.app()).getBroadcastIntents();
            assertEquals(n, sent + 1, answers.size());
            assertEquals(n, "CANCELLED_EXPANDING", answers.get(sent).getStringExtra(EXTRA + "STATUS"));
        }
    }

    @Test
    public void anM3uThatCannotBeFetchedIsLeftOutAndTheOtherTracksKept() throws Exception {
        Host.startServer();
        // The m3u at missing.m3u cannot be fetched, so only the asset and stream tracks remain,
        // with types upper-cased, and index 0 is current. The trailing empty field shows the
        // artist is empty, not null.
        Playlist playlist = new Playlist.PlaylistExpander("id", "Audio20680/list").expand(
                new String[] {"tone_a.wav", "http://localhost:8765/files/missing.m3u", "http://localhost:8765/live"},
                new String[] {"A", "List", "Live"}, new String[] {"a", "m", "l"},
                new String[] {"asset", "m3u", "stream"}).build();
        assertEquals(Arrays.asList("ASSET|tone_a.wav|A|a|", "STREAM|http://localhost:8765/live|Live|l|"),
                describe(playlist));
        assertEquals(0, playlist.getCurrentIndex());
    }

    /** Asset tracks t0, t1, ... in a playlist of screen Audio20680. */
    private static Playlist playlist(int size) {
        // For size 2, uris, titles and descriptions are all t0 and t1, and both types are asset.
        String[] files = new String[size];
        for (int i = 0; i < size; i++) {
            files[i] = "t" + i;
        }
        String[] types = new String[size];
        Arrays.fill(types, "asset");
        return new Playlist.PlaylistExpander("id", "Audio20680/list").expand(files, files, files, types).build();
    }

    private static List<String> describe(Playlist playlist) {
        List<String> items = new ArrayList<String>();
        for (int i = 0; i < playlist.size(); i++) {
            AudioItem item = playlist.getItem(i);
            // A null field prints as "null", so null and empty stay distinct when playlists are
            // compared.
            items.add(item.trackType + "|" + item.uri + "|" + item.title + "|" + item.description + "|" + item.artist);
        }
        return items;
    }

    private static void write(File file, String text) throws Exception {
        // Overwrites the whole file, replacing what PlaylistFile saved.
        OutputStream out = new FileOutputStream(file);
        out.write(text.getBytes(StandardCharsets.UTF_8));
        out.close();
    }

    /** Delivers a LOAD to screen n's manager and returns the broadcast it answers with. */
    private static Intent load(String n, String filename, Long maxAgeMillis) {
        Intent intent = new Intent(PACKAGE + n + ".PlaylistManager.action.LOAD").setClassName(Host.app(),
                PACKAGE + n + "_PlaylistManager");
        intent.putExtra(EXTRA + "FILENAME", filename);
        // A null maxAgeMillis leaves the extra out, so the manager's own default applies.
        if (maxAgeMillis != null) {
            intent.putExtra(EXTRA + "MAX_AGE_MILLISECS", maxAgeMillis.longValue());
        }
        Host.deliver(intent);
        // The last broadcast after the delivery is taken as the manager's answer.
        List<Intent> sent = shadowOf(Host.app()).getBroadcastIntents();
        return sent.get(sent.size() - 1);
    }

    private static PlaylistStatus status(String n) {
        // Only the two M3U screens have a status here; any name but Audio20680 reads Audio20701's
        // manager.
        return n.equals("Audio20680") ? Audio20680_PlaylistManager.getStatus(Host.app())
                : Audio20701_PlaylistManager.getStatus(Host.app());
    }

    private static Playlist current(String n) {
        // As with status, any name but Audio20680 reads Audio20701's current playlist.
        return n.equals("Audio20680") ? Audio20680_PlaylistManager.getCurrentPlaylist()
                : Audio20701_PlaylistManager.getCurrentPlaylist();
    }
}
