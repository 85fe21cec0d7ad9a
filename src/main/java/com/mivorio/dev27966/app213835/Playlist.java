/*
 * Holds the tracks of one screen together with the current track and the play, repeat and save
 * modes. The constructor is private, so a playlist comes only from PlaylistExpander.build or from
 * a PlaylistFile load. PlaylistExpander takes four parallel string arrays, fetches any M3U entries
 * over HTTP and builds once. PlaylistFile wraps the playlist's JSON with a save time and reads it
 * back. next and previous walk either item order or a shuffled permutation and move currentIndex
 * as they go. Nothing here takes a lock, so validateState lets callers assert they are on the main
 * thread; only the builders' state fields are shared with other threads.
 */
package com.mivorio.dev27966.app213835;

import android.content.Context;
import android.content.res.Resources;
import android.os.Looper;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;
import java.util.concurrent.atomic.AtomicReferenceFieldUpdater;

/**
 * The tracks of one screen with a current index, a play order and the modes the player follows.
 * PlaylistExpander builds it from the resource arrays; PlaylistFile saves and loads it as JSON in
 * app storage.
 */
public class Playlist {

    /**
     * Chooses the order next and previous follow: item order, or the permutation stored in order.
     */
    public enum PlaylistMode { SEQUENTIAL, SHUFFLE }

    /**
     * OFF stops at either end, ONE_TRACK repeats the current track only on AUTOMATIC advances, and
     * ALL_TRACKS wraps around at both ends.
     */
    public enum RepeatMode { OFF, ONE_TRACK, ALL_TRACKS }

    /**
     * Copied by the expander and written to and read from the JSON; nothing in this class acts on
     * it.
     */
    public enum SaveMode { MANUAL, AUTOMATIC }

    /**
     * MANUAL: the user asked for the next track; AUTOMATIC: the player reached the end of one.
     */
    public enum AdvanceMode { MANUAL, AUTOMATIC }

    /**
     * Compared by matches to tell copies of one playlist from other playlists; build falls back to
     * the name when no id was given.
     */
    public String id;
    public String name;
    /**
     * Asset folder of the ASSET items: the part of name before '/', or "".
     */
    public String folder;
    /**
     * The class name of the context that made the expander unless set otherwise; kept in the JSON.
     */
    public String ownerClassName;
    public PlaylistMode playlistMode = PlaylistMode.SEQUENTIAL;
    public RepeatMode repeatMode = RepeatMode.OFF;
    public SaveMode saveMode = SaveMode.MANUAL;
    /**
     * Not written by toJson, so a loaded playlist always starts as Stopped.
     */
    public AudioService.PlaybackState playerState = AudioService.PlaybackState.Stopped;
    /**
     * Index into items of the current track, -1 for none. setCurrentIndex does not check it, so an
     * out-of-range value makes getCurrentItem return null and isCurrentIndex false.
     */
    int currentIndex = -1;
    // Carried over by the managers when they expand a playlist, and kept in the saved file.
    public int currentPosition;
    public long lastModified;
    public boolean live;
    public String sourceUrl;
    public String imageUrl;
    public int version;
    public String creator;
    public String description;
    public long createdMillis;
    public long maxAgeMillis;
    public String category;

    /**
     * Filled only while building or loading; nothing in this class removes or reorders items
     * afterwards.
     */
    private final List<AudioItem> items = new ArrayList<AudioItem>();
    /**
     * The SHUFFLE play order, a permutation of the item indexes; null until shuffled.
     */
    private int[] order;

    /**
     * For a name of "rock/live" folder becomes "rock"; only the first slash counts, so "a/b/c"
     * gives "a".
     */
    private Playlist(String id, String name) {
        this.id = id;
        this.name = name;
        int slash = name != null ? name.indexOf('/') : -1;
        folder = slash >= 0 ? name.substring(0, slash) : "";
    }

    public int size() {
        return items.size();
    }

    public boolean isValidIndex(int index) {
        return index >= 0 && index < items.size();
    }

    /**
     * Out-of-range rows, -1 included, give null instead of throwing, so callers can pass
     * currentIndex unchecked.
     */
    public AudioItem getItem(int row) {
        return isValidIndex(row) ? items.get(row) : null;
    }

    public int getCurrentIndex() {
        return currentIndex;
    }

    public void setCurrentIndex(int index) {
        currentIndex = index;
    }

    public AudioItem getCurrentItem() {
        return getItem(currentIndex);
    }

    public String getUri(int row) {
        AudioItem item = getItem(row);
        return item != null ? item.uri : null;
    }

    /**
     * The range check keeps a row of -1 from matching when there is no current track and
     * currentIndex is also -1.
     */
    public boolean isCurrentIndex(int row) {
        return isValidIndex(row) && row == currentIndex;
    }

    /**
     * Returns the first match by AudioItem.isSameAs, or -1; later duplicates are never found.
     */
    public int indexOf(AudioItem item) {
        for (int i = 0; i < items.size(); i++) {
            if (items.get(i).isSameAs(item)) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Exact string comparison; a null uri never matches, so it gives -1.
     */
    public int indexOfUri(String uri) {
        for (int i = 0; i < items.size(); i++) {
            if (uri != null && uri.equals(items.get(i).uri)) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Draws a new random play order, followed by next and previous in SHUFFLE mode.
     */
    public void shuffle() {
        // Collections.shuffle needs a list, so the indexes are boxed, shuffled and copied back
        // into order. An empty playlist gets an empty order.
        List<Integer> indexes = new ArrayList<Integer>();
        for (int i = 0; i < items.size(); i++) {
            indexes.add(i);
        }
        Collections.shuffle(indexes);
        order = new int[indexes.size()];
        for (int i = 0; i < order.length; i++) {
            order[i] = indexes.get(i);
        }
    }

    /**
     * Arrays.equals counts two null arrays as equal, so two playlists that were never shuffled
     * have the same order.
     */
    public boolean hasSameOrder(Playlist other) {
        return other != null && Arrays.equals(order, other.order);
    }

    /**
     * Moves the current index to the next track of the play order and returns it, or returns -1
     * and leaves the index when there is none. With ONE_TRACK an AUTOMATIC advance stays on the
     * track; only ALL_TRACKS wraps from the last track to the first.
     */
    public int next(AdvanceMode mode) {
        // Only an AUTOMATIC advance repeats: with ONE_TRACK a MANUAL next still moves on, and
        // without a valid current track it falls through to step.
        if (mode == AdvanceMode.AUTOMATIC && repeatMode == RepeatMode.ONE_TRACK && isValidIndex(currentIndex)) {
            return currentIndex;
        }
        return step(1);
    }

    /**
     * Like next(MANUAL), backwards.
     */
    public int previous() {
        return step(-1);
    }

    /**
     * Finds where currentIndex sits in the play order, moves delta places and applies the repeat
     * mode. Example with 3 items in SEQUENTIAL order and current 2: step(1) reaches position 3,
     * past the end, so it returns -1 with OFF and (3+3)%3 = 0 with ALL_TRACKS. From current 0,
     * step(-1) reaches -1, which wraps to (-1+3)%3 = 2.
     */
    private int step(int delta) {
        int[] playOrder = playOrder();
        if (playOrder.length == 0) {
            return -1;
        }
        int position = -1;
        // The play order is a permutation, so at most one position matches and the loop needs no
        // break.
        for (int i = 0; i < playOrder.length; i++) {
            if (playOrder[i] == currentIndex) {
                position = i;
            }
        }
        // Without a current track both directions start at the beginning of the order.
        position = position < 0 ? 0 : position + delta;
        if (position < 0 || position >= playOrder.length) {
            if (repeatMode != RepeatMode.ALL_TRACKS) {
                return -1;
            }
            // Adding the length first keeps the result non-negative when position is -1.
            position = (position + playOrder.length) % playOrder.length;
        }
        currentIndex = playOrder[position];
        return currentIndex;
    }

    /**
     * SHUFFLE reuses the stored permutation and draws a new one only when there is none or the
     * item count changed, so the shuffled order stays stable between calls. SEQUENTIAL builds
     * 0..size-1 afresh each time.
     */
    private int[] playOrder() {
        if (playlistMode == PlaylistMode.SHUFFLE) {
            if (order == null || order.length != items.size()) {
                shuffle();
            }
            return order;
        }
        int[] sequence = new int[items.size()];
        for (int i = 0; i < sequence.length; i++) {
            sequence[i] = i;
        }
        return sequence;
    }

    /**
     * Identity: the very same object.
     */
    public boolean isSame(Object other) {
        return this == other;
    }

    /**
     * The same playlist, possibly another copy of it: the same id.
     */
    public boolean matches(Playlist other) {
        // A null id matches nothing, not even another null id.
        return other != null && id != null && id.equals(other.id);
    }

    /**
     * Playlists are shared by the screens and the player service without locks, so they may only
     * be compared and changed on the main thread.
     */
    public static void validateState() {
        // Looper.myLooper() is null on a thread without a looper, so such threads fail the check
        // too.
        if (Looper.myLooper() != Looper.getMainLooper()) {
            throw new IllegalStateException("Playlists are used on the main thread only");
        }
    }

    /**
     * True when any track of the arrays is an M3U list that expands into tracks.
     */
    public static boolean isExpandable(Context context, int typesRes, int filesRes) {
        // Only the types array decides; files merely bounds the loop, which stops at the shorter
        // of the two arrays.
        Resources res = context.getResources();
        String[] types = res.getStringArray(typesRes);
        String[] files = res.getStringArray(filesRes);
        for (int i = 0; i < types.length && i < files.length; i++) {
            if (AudioItem.TrackType.parse(types[i]) == AudioItem.TrackType.M3U) {
                return true;
            }
        }
        return false;
    }

    /**
     * Writes every field except playerState and the shuffle order, so a loaded SHUFFLE playlist
     * draws a new order on its first next or previous. Enums are stored by name.
     */
    private JSONObject toJson() throws JSONException {
        JSONObject json = new JSONObject();
        json.put("id", id);
        json.put("name", name);
        json.put("folder", folder);
        json.put("ownerClassName", ownerClassName);
        json.put("playlistMode", playlistMode.name());
        json.put("repeatMode", repeatMode.name());
        json.put("saveMode", saveMode.name());
        json.put("currentIndex", currentIndex);
        json.put("currentPosition", currentPosition);
        json.put("lastModified", lastModified);
        json.put("live", live);
        json.put("sourceUrl", sourceUrl);
        json.put("imageUrl", imageUrl);
        json.put("version", version);
        json.put("creator", creator);
        json.put("description", description);
        json.put("createdMillis", createdMillis);
        json.put("maxAgeMillis", maxAgeMillis);
        json.put("category", category);
        JSONArray array = new JSONArray();
        for (AudioItem item : items) {
            JSONObject entry = new JSONObject();
            entry.put("uri", item.uri);
            entry.put("title", item.title);
            entry.put("description", item.description);
            entry.put("trackType", item.trackType.name());
            entry.put("artist", item.artist);
            entry.put("album", item.album);
            entry.put("year", item.year);
            array.put(entry);
        }
        json.put("items", array);
        return json;
    }

    /**
     * Reads the keys toJson writes. A missing required key throws JSONException and an unknown
     * enum name throws IllegalArgumentException; PlaylistFile.load turns both into an IOException.
     * currentIndex is taken as stored, without a range check.
     */
    private static Playlist fromJson(JSONObject json) throws JSONException {
        Playlist playlist = new Playlist(string(json, "id"), string(json, "name"));
        // Read with getString, so unlike the other strings a missing folder key fails the whole
        // load instead of giving null.
        playlist.folder = json.getString("folder");
        playlist.ownerClassName = string(json, "ownerClassName");
        playlist.playlistMode = PlaylistMode.valueOf(json.getString("playlistMode"));
        playlist.repeatMode = RepeatMode.valueOf(json.getString("repeatMode"));
        playlist.saveMode = SaveMode.valueOf(json.getString("saveMode"));
        playlist.currentIndex = json.getInt("currentIndex");
        playlist.currentPosition = json.getInt("currentPosition");
        playlist.lastModified = json.getLong("lastModified");
        playlist.live = json.getBoolean("live");
        playlist.sourceUrl = string(json, "sourceUrl");
        playlist.imageUrl = string(json, "imageUrl");
        playlist.version = json.getInt("version");
        playlist.creator = string(json, "creator");
        playlist.description = string(json, "description");
        playlist.createdMillis = json.getLong("createdMillis");
        playlist.maxAgeMillis = json.getLong("maxAgeMillis");
        playlist.category = string(json, "category");
        JSONArray array = json.getJSONArray("items");
        for (int i = 0; i < array.length(); i++) {
            JSONObject entry = array.getJSONObject(i);
            AudioItem item = new AudioItem(string(entry, "uri"), string(entry, "title"),
                    string(entry, "description"), AudioItem.TrackType.valueOf(entry.getString("trackType")));
            item.artist = string(entry, "artist");
            item.album = string(entry, "album");
            item.year = string(entry, "year");
            playlist.items.add(item);
        }
        return playlist;
    }

    /**
     * A null string is left out of the JSON, so a missing key reads back as null.
     */
    private static String string(JSONObject json, String key) {
        // isNull is true both for a missing key and for JSONObject.NULL, so either one reads back
        // as null instead of as optString's default.
        return json.isNull(key) ? null : json.optString(key);
    }

    /**
     * Builds a playlist from four parallel arrays (files, titles, descriptions, track types). An
     * M3U entry is fetched over HTTP and replaced by its entries; a list that cannot be fetched is
     * left out. cancel() may be called from another thread, and build() then returns null.
     */
    public static class PlaylistExpander {
        /**
         * Moves PENDING to RUNNING to FINISHED, or to CANCELLED from any state. Every step except
         * cancel is a compareAndSet, so build runs at most once.
         */
        private enum State { PENDING, RUNNING, FINISHED, CANCELLED }

        /**
         * Applied to both connecting and reading for each M3U list.
         */
        private static final int TIMEOUT_MILLIS = 5000;

        /**
         * These fields are copied into the playlist by build, so they must be set before it is
         * called.
         */
        public String id;
        public String name;
        public SaveMode saveMode = SaveMode.MANUAL;
        public PlaylistMode playlistMode = PlaylistMode.SEQUENTIAL;
        public RepeatMode repeatMode = RepeatMode.OFF;
        public String ownerClassName;
        /**
         * Package-private; build keeps it only when it is a valid index of the built playlist.
         */
        int currentIndex = -1;
        public int currentPosition;
        public long lastModified;
        public boolean live;
        public String sourceUrl;
        public String imageUrl;
        public int version;
        public String creator;
        public String description;
        public long createdMillis;
        public long maxAgeMillis;
        public String category;

        /**
         * Parallel arrays, where entry i of each describes row i; they stay empty until expand or
         * addTracks sets them.
         */
        private String[] files = new String[0];
        private String[] titles = new String[0];
        private String[] descriptions = new String[0];
        private String[] types = new String[0];
        private final AtomicReference<State> state = new AtomicReference<State>(State.PENDING);

        /**
         * The owner defaults to the class of the given context.
         */
        public PlaylistExpander(Context context) {
            // Leaves id and name null, so the built playlist has a null id, which matches nothing,
            // and an empty folder.
            ownerClassName = context.getClass().getName();
        }

        public PlaylistExpander(String id, String name) {
            this.id = id;
            this.name = name;
        }

        /**
         * Resolves the four string-array resource ids and hands them to expand; an unknown id
         * throws Resources.NotFoundException.
         */
        public PlaylistExpander addTracks(Context context, int filesRes, int titlesRes, int descriptionsRes, int typesRes) {
            Resources res = context.getResources();
            return expand(res.getStringArray(filesRes), res.getStringArray(titlesRes),
                    res.getStringArray(descriptionsRes), res.getStringArray(typesRes));
        }

        /**
         * Keeps the given arrays themselves and replaces any set earlier; only build reads them.
         * Returns this so calls can be chained.
         */
        public PlaylistExpander expand(String[] files, String[] titles, String[] descriptions, String[] types) {
            this.files = files;
            this.titles = titles;
            this.descriptions = descriptions;
            this.types = types;
            return this;
        }

        /**
         * Runs once, on the calling thread (network only for M3U entries). The id is the name when
         * none was given, and the current index the first track when the given one is not valid.
         */
        public Playlist build() {
            // A second call, or a call after cancel, finds the state no longer PENDING and returns
            // null.
            if (!state.compareAndSet(State.PENDING, State.RUNNING)) {
                return null;
            }
            // Falls back to the name as id, so two playlists built from the same name match each
            // other.
            Playlist playlist = new Playlist(id != null ? id : name, name);
            playlist.ownerClassName = ownerClassName;
            playlist.saveMode = saveMode;
            playlist.playlistMode = playlistMode;
            playlist.repeatMode = repeatMode;
            playlist.currentPosition = currentPosition;
            playlist.lastModified = lastModified;
            playlist.live = live;
            playlist.sourceUrl = sourceUrl;
            playlist.imageUrl = imageUrl;
            playlist.version = version;
            playlist.creator = creator;
            playlist.description = description;
            playlist.createdMillis = createdMillis;
            playlist.maxAgeMillis = maxAgeMillis;
            playlist.category = category;
            // files sets the row count; when titles, descriptions or types are shorter, at returns
            // an empty string for the missing entries.
            for (int i = 0; i < files.length; i++) {
                AudioItem.TrackType type = AudioItem.TrackType.parse(at(types, i));
                if (type == AudioItem.TrackType.M3U) {
                    // The M3U row's own title is not used: each fetched track gets the row's
                    // description and its own #EXTINF title. A list that fails to fetch is dropped
                    // without notice.
                    List<AudioItem> entries = fetchM3u(files[i], at(descriptions, i));
                    if (entries != null) {
                        playlist.items.addAll(entries);
                    }
                } else {
                    playlist.items.add(new AudioItem(files[i], at(titles, i), at(descriptions, i), type));
                }
                // Checked after each row, so a cancel during a slow M3U fetch takes effect only
                // once that fetch returns or times out.
                if (isCancelled()) {
                    return null;
                }
            }
            // Example: a given index of 5 with 3 tracks becomes 0, and with no tracks at all it
            // becomes -1.
            playlist.currentIndex = playlist.isValidIndex(currentIndex) ? currentIndex : (playlist.size() > 0 ? 0 : -1);
            // This fails when cancel came after the last check, so a cancelled build never hands
            // out its playlist.
            return state.compareAndSet(State.RUNNING, State.FINISHED) ? playlist : null;
        }

        /**
         * An unconditional set that also overrides FINISHED, so isCancelled turns true even after
         * a successful build.
         */
        public void cancel() {
            state.set(State.CANCELLED);
        }

        public boolean isCancelled() {
            return state.get() == State.CANCELLED;
        }

        public boolean isPending() {
            return state.get() == State.PENDING;
        }

        public boolean isRunning() {
            return state.get() == State.RUNNING;
        }

        /**
         * Gives an empty string for a null array or a missing entry, so the parallel arrays may
         * differ in length.
         */
        private static String at(String[] array, int index) {
            return array != null && index < array.length ? array[index] : "";
        }

        /**
         * The entries of the M3U list at url (#EXTINF titles, URL lines relative to the list), or
         * null when it cannot be fetched.
         */
        private static List<AudioItem> fetchM3u(String url, String description) {
            // Any response code other than 200 gives null, as does any IOException.
            HttpURLConnection connection = null;
            try {
                URL base = new URL(url);
                connection = (HttpURLConnection) base.openConnection();
                connection.setConnectTimeout(TIMEOUT_MILLIS);
                connection.setReadTimeout(TIMEOUT_MILLIS);
                if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                    return null;
                }
                List<AudioItem> entries = new ArrayList<AudioItem>();
                BufferedReader reader = new BufferedReader(new InputStreamReader(connection.getInputStream(), "UTF-8"));
                try {
                    String title = null;
                    for (String line = reader.readLine(); line != null; line = reader.readLine()) {
                        line = line.trim();
                        // An #EXTINF line titles the next URL line with the text after its first
                        // comma; "#EXTINF:123,Song" gives "Song". Without a comma no title is
                        // kept.
                        if (line.startsWith("#EXTINF:")) {
                            int comma = line.indexOf(',');
                            title = comma >= 0 ? line.substring(comma + 1).trim() : null;
                        } else if (line.length() > 0 && !line.startsWith("#")) {
                            // Relative lines resolve against the list's own URL, so a line "b.mp3"
                            // in a list at .../dir/list.m3u becomes .../dir/b.mp3.
                            String uri = new URL(base, line).toString();
                            entries.add(new AudioItem(uri, title != null ? title : uri, description, AudioItem.TrackType.FILE));
                            // Reset so that a title applies to one track only; a URL line with no
                            // #EXTINF before it uses its own URL as title.
                            title = null;
                        }
                    }
                } finally {
                    reader.close();
                }
                return entries;
            } catch (IOException e) {
                e.printStackTrace();
                return null;
            } finally {
                if (connection != null) {
                    connection.disconnect();
                }
            }
        }
    }

    /**
     * The playlist as a JSON file in app storage, with the time it was saved. Another thread may
     * set state to CANCELLED; a load then ends without a playlist.
     */
    public static class PlaylistFile {
        /**
         * Each PlaylistFile serves one load or one save, since both start only from PENDING.
         */
        public enum LoaderState { PENDING, RUNNING, FINISHED, FAILED, CANCELLED }

        /**
         * Gives the volatile state field compareAndSet without an AtomicReference; newUpdater
         * requires state to stay a volatile instance field.
         */
        private static final AtomicReferenceFieldUpdater<PlaylistFile, LoaderState> STATE =
                AtomicReferenceFieldUpdater.newUpdater(PlaylistFile.class, LoaderState.class, "state");

        /**
         * Public, so another thread can write CANCELLED to it directly; every other change goes
         * through STATE.
         */
        public volatile LoaderState state = LoaderState.PENDING;
        /**
         * When the playlist was saved, in epoch milliseconds.
         */
        public long timestamp;
        /**
         * Set by the constructor for a save, or by load; getPlaylist reads it.
         */
        private Playlist playlist;

        public PlaylistFile() {
        }

        public PlaylistFile(Playlist playlist) {
            this.playlist = playlist;
        }

        /**
         * Throws FileNotFoundException when the file is missing and IOException when it cannot be
         * read or parsed.
         */
        public void load(Context context, String filename) throws IOException {
            // A PlaylistFile that was already used or cancelled returns without reading or
            // throwing.
            if (!STATE.compareAndSet(this, LoaderState.PENDING, LoaderState.RUNNING)) {
                return;
            }
            try {
                // The whole file is read into memory before parsing. The cancel check follows this
                // step, which is the slow one.
                JSONObject json = new JSONObject(read(context.openFileInput(filename)));
                if (isCancelled()) {
                    return;
                }
                timestamp = json.getLong("timestamp");
                playlist = fromJson(json.getJSONObject("playlist"));
                // This fails if a cancel arrived during parsing; the playlist is then kept, but
                // getPlaylist hides it.
                STATE.compareAndSet(this, LoaderState.RUNNING, LoaderState.FINISHED);
            } catch (JSONException | IllegalArgumentException e) {
                // Reached for malformed JSON, a missing key or an unknown enum name in fromJson;
                // each is rethrown as an IOException with its cause attached.
                STATE.compareAndSet(this, LoaderState.RUNNING, LoaderState.FAILED);
                throw new IOException("Unreadable playlist file " + filename, e);
            } catch (IOException e) {
                // Includes FileNotFoundException for a missing file. The compareAndSet does
                // nothing if a cancel came first.
                STATE.compareAndSet(this, LoaderState.RUNNING, LoaderState.FAILED);
                throw e;
            }
        }

        /**
         * Writes the playlist given to the constructor with the current time as its timestamp.
         */
        public void save(Context context, String filename) throws IOException {
            // Unlike load, a used or cancelled PlaylistFile makes save throw, so the caller always
            // learns that the file was not written.
            if (!STATE.compareAndSet(this, LoaderState.PENDING, LoaderState.RUNNING)) {
                throw new IOException("Playlist file " + filename + " not saved: " + state);
            }
            try {
                if (playlist == null) {
                    throw new IOException("No playlist to save in " + filename);
                }
                // The same value goes into the file and, once the write succeeds, into timestamp,
                // so the two agree.
                long now = System.currentTimeMillis();
                JSONObject json = new JSONObject();
                json.put("timestamp", now);
                json.put("playlist", playlist.toJson());
                // MODE_PRIVATE replaces any existing file of that name.
                OutputStream out = context.openFileOutput(filename, Context.MODE_PRIVATE);
                try {
                    out.write(json.toString().getBytes("UTF-8"));
                } finally {
                    out.close();
                }
                // Set only after the stream closed without error, so a failed save leaves
                // timestamp unchanged.
                timestamp = now;
                STATE.compareAndSet(this, LoaderState.RUNNING, LoaderState.FINISHED);
            } catch (JSONException e) {
                STATE.compareAndSet(this, LoaderState.RUNNING, LoaderState.FAILED);
                throw new IOException("Playlist not written to " + filename, e);
            } catch (IOException e) {
                STATE.compareAndSet(this, LoaderState.RUNNING, LoaderState.FAILED);
                throw e;
            }
        }

        /**
         * The loaded playlist, or the one given to the constructor; null after a cancel.
         */
        public Playlist getPlaylist(Context context) {
            // Checks only for cancellation: after a FAILED load it returns whatever was set
            // before, which is null for a file made with the no-argument constructor.
            return isCancelled() ? null : playlist;
        }

        public boolean isCancelled() {
            return state == LoaderState.CANCELLED;
        }

        public boolean hasFailed() {
            return state == LoaderState.FAILED;
        }

        public boolean isPending() {
            return state == LoaderState.PENDING;
        }

        public boolean isRunning() {
            return state == LoaderState.RUNNING;
        }

        /** All of in as UTF-8 text, closing it; the cache loader reads its index file with it too. */
        static String read(InputStream in) throws IOException {
            try {
                ByteArrayOutputStream bytes = new ByteArrayOutputStream();
                byte[] buffer = new byte[8192];
                // Reads in 8 KB chunks until read returns -1, and decodes only once all bytes are
                // in, so a multi-byte character is never split.
                for (int count = in.read(buffer); count != -1; count = in.read(buffer)) {
                    bytes.write(buffer, 0, count);
                }
                return bytes.toString("UTF-8");
            } finally {
                in.close();
            }
        }
    }
}
