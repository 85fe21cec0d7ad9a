/*
 * Runs playlist load, expand and save requests one at a time on a worker thread and reports each
 * outcome through broadcast intents. Each step records its progress in a status field that is
 * mirrored into private SharedPreferences, so other components can read it through the static
 * getStatus helpers without binding. A loaded or expanded playlist goes into a static field shared
 * across the process, and an expand works on whatever that field holds, optionally saving the
 * result afterwards. A CANCEL intent is handled in onStartCommand on the main thread, so it can
 * mark the current loader or expander cancelled while the worker is still busy.
 */
package com.mivorio.dev27966.app213835;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * An {@link IntentService} subclass for handling asynchronous task requests in
 * a service on a separate handler thread.
 */
public class Audio20701_PlaylistManager extends IntentService {

    /**
     * IntentService uses this name for its worker thread.
     */
    public Audio20701_PlaylistManager() {
        super("Audio20701_PlaylistManager");
    }


    /**
     * Shared by every instance in the process and replaced after a successful load or expand;
     * EXPAND and SAVE requests take it as their input.
     */
    private static Playlist currentPlaylist;
    /**
     * Holds the PlaylistFile of the latest load or save, so onDestroy and onStartCommand can mark
     * it cancelled from the main thread while the worker uses it.
     */
    private volatile Playlist.PlaylistFile loader;
    /**
     * Holds the expander of the latest expand, so cancellation can reach it from another thread.
     */
    private volatile Playlist.PlaylistExpander expander;
    /**
     * Last value passed to setStatus; broadcast extras and onDestroy read it.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Set by a CANCEL request in onStartCommand; nothing in this class clears it, so it stays true
     * for the rest of this instance's life.
     */
    private volatile boolean cancelled;
    /**
     * Set once a manager starts in this process, so a LOADING or EXPANDING status stored by a
     * process that ended mid-request is not taken for work in progress.
     */
    private static volatile boolean started;


    /**
     * Reads the status stored by setStatus, so other components can query progress without
     * binding. Returns UNKNOWN when nothing is stored, or no manager has started in this process.
     * valueOf throws if a stored name no longer matches a PlaylistStatus constant.
     */
    static PlaylistStatus getStatus(ContextWrapper context) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences sp = context.getSharedPreferences(
                "com.mivorio.dev27966.app213835.Audio20701.PlaylistManager",
                Context.MODE_PRIVATE);
        if (started && sp != null && sp.contains("STATUS")) {
            status = PlaylistStatus.valueOf(sp.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
        }
        return status;
    }

    /**
     * EXPANDING counts as loading here and as saving in isSavingOrExpanding, since an expand may be
     * followed by a save in the same request.
     */
    static boolean isLoadingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = getStatus(context);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isExpanding(ContextWrapper context) {
        PlaylistStatus status = getStatus(context);
        return status == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = getStatus(context);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }
    /**
     * Replaces the playlist that the next EXPAND or SAVE request will use.
     */
    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Marks the process as having a live manager, so getStatus starts trusting stored values.
        started = true;
    }

    @Override
    public void onDestroy() {
        // Don't set the load state to cancelled while the playlist is being saved
        if (status != PlaylistStatus.SAVING) {
            // Only a loader that is still pending or running is marked; a finished loader keeps
            // its final state.
            if (loader != null && (loader.isPending() || loader.isRunning())) {
                loader.state = Playlist.PlaylistFile.LoaderState.CANCELLED;
            }
        }
        // The expander is cancelled whatever the status, but only while it is still pending or
        // running.
        if (expander != null && (expander.isPending() || expander.isRunning())) {
            expander.cancel();
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // A null intent is ignored.
        if (intent != null) {
            final String action = intent.getAction();
            if ("com.mivorio.dev27966.app213835.Audio20701.PlaylistManager.action.LOAD".equals(action)) {
                // Set before the extras are read, so getStatus reports LOADING as soon as the
                // request starts.
                setStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra("com.mivorio.dev27966.app213835.PlaylistManager.extra.FILENAME");
                // The default maximum age is one day: 24*60*60*1000 = 86,400,000 ms.
                final long maxAgeMilliSecs = intent.getLongExtra("com.mivorio.dev27966.app213835.PlaylistManager.extra.MAX_AGE_MILLISECS", 24L*60L*60L*1000L);
                if (filename != null && !"".equals(filename)) {
                    Playlist playlist = loadPlaylist(filename, maxAgeMilliSecs);
                    // Cancellation is checked first, so even a loaded playlist is discarded once
                    // CANCEL has arrived.
                    if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    }
                    else if (playlist != null) {
                        if (playlist != null) {
                            Intent bcastIntent = new Intent();
                            bcastIntent.setAction("com.mivorio.dev27966.app213835.Audio20701.PlaylistManager.broadcast.PLAYLIST_LOADED");
                            bcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // The shared playlist is replaced before the broadcast, so receivers
                            // can read it through getCurrentPlaylist; the status stays FRESH, as
                            // set by loadPlaylist.
                            currentPlaylist = playlist;
                            bcastIntent.putExtra("com.mivorio.dev27966.app213835.PlaylistManager.extra.FILENAME", filename);
                            sendBroadcast(bcastIntent);
                        }
                    }
                    else {
                        // The extra carries whatever loadPlaylist left: STALE, NOT_FOUND or
                        // ERROR_LOADING, or still LOADING when the loader failed without throwing.
                        Intent bcastIntent = new Intent();
                        bcastIntent.setAction("com.mivorio.dev27966.app213835.Audio20701.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
                        bcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        bcastIntent.putExtra("com.mivorio.dev27966.app213835.PlaylistManager.extra.STATUS", status.name());
                        bcastIntent.putExtra("com.mivorio.dev27966.app213835.PlaylistManager.extra.FILENAME", filename);
                        sendBroadcast(bcastIntent);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                }
            }
            else if ("com.mivorio.dev27966.app213835.Audio20701.PlaylistManager.action.EXPAND".equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                // Takes a snapshot of the shared field, so a later setCurrentPlaylist does not
                // change the source mid-expand.
                Playlist playlistToExpand = currentPlaylist;
                if (playlistToExpand != null) {
                    // Kept for the error broadcasts after the expander has run.
                    final String originalPlaylistId = playlistToExpand.id;

                    // The four resource ids default to 0, so callers are expected to supply all of
                    // them.
                    final int filesResId = intent.getIntExtra("com.mivorio.dev27966.app213835.PlaylistManager.extra.FILES_RES_ID", 0);
                    final int titlesResId = intent.getIntExtra("com.mivorio.dev27966.app213835.PlaylistManager.extra.TITLES_RES_ID", 0);
                    final int descriptionsResId = intent.getIntExtra("com.mivorio.dev27966.app213835.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
                    final int trackTypesResId = intent.getIntExtra("com.mivorio.dev27966.app213835.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
                    final String saveFilename = intent.getStringExtra("com.mivorio.dev27966.app213835.PlaylistManager.extra.FILENAME");
                    // A missing filename passes the empty-string test (null is not ""), so with
                    // the flag set the later save reports ERROR_SAVING.
                    final boolean shouldSaveAfterExpanding = !"".equals(saveFilename) && intent.getBooleanExtra(
                            "com.mivorio.dev27966.app213835.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
                    Playlist playlist = null;
                    // A CANCEL that arrived before this request started skips the expand entirely.
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistToExpand.id);
                    }
                    else {
                        Resources res = getResources();
                        // The expander gets the id and name here; the remaining metadata is copied
                        // onto it next.
                        expander = res != null ?
                            new Playlist.PlaylistExpander(playlistToExpand.id, playlistToExpand.name) : null;
                        if (expander != null) {
                            expander.version = playlistToExpand.version;
                            expander.creator = playlistToExpand.creator;
                            expander.description = playlistToExpand.description;
                            expander.imageUrl = playlistToExpand.imageUrl;
                            final String[] nodeFiles = res.getStringArray(filesResId);
                            final String[] nodeTitles = res.getStringArray(titlesResId);
                            final String[] nodeDescriptions = res.getStringArray(descriptionsResId);
                            final String[] nodeTrackTypes = res.getStringArray(trackTypesResId);
                            // expand returns the expander to keep using, so the field is
                            // reassigned before build.
                            expander = expander.expand(nodeFiles, nodeTitles, nodeDescriptions, nodeTrackTypes);
                            playlist = expander.build();
                        }
                    }
                    // A cancel that arrives while expanding discards the built playlist.
                    if (this.expander != null && this.expander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, originalPlaylistId);
                    }
                    else if (playlist != null) {
                        // EXPANDED is set before the optional save, which then moves the status to
                        // SAVING and then to SAVED or ERROR_SAVING.
                        setStatus(PlaylistStatus.EXPANDED);
                        if (playlist != null) {
                            Intent bcastIntent = new Intent();
                            bcastIntent.setAction("com.mivorio.dev27966.app213835.Audio20701.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
                            bcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            currentPlaylist = playlist;
                            bcastIntent.putExtra("com.mivorio.dev27966.app213835.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
                            sendBroadcast(bcastIntent);
                        }
                        if (shouldSaveAfterExpanding) {
                            savePlaylist(playlist, saveFilename);
                        }
                    }
                    else if (!cancelled) {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, originalPlaylistId);
                    }
                } else {
                    // No current playlist exists to expand, so the error carries neither a
                    // filename nor an id.
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            }
            else if ("com.mivorio.dev27966.app213835.Audio20701.PlaylistManager.action.SAVE".equals(action)) {
                setStatus(PlaylistStatus.SAVING);
                final String saveFilename = intent.getStringExtra("com.mivorio.dev27966.app213835.PlaylistManager.extra.FILENAME");
                // Saves whatever the shared field holds; if it is null, savePlaylist reports
                // ERROR_SAVING.
                savePlaylist(currentPlaylist, saveFilename);
            }
            else if ("com.mivorio.dev27966.app213835.Audio20701.PlaylistManager.action.CANCEL".equals(action)) {
                // cancelling is handled in onStartCommand
            }
        }
    }

    /**
     * Returns a playlist only when the file loads and is fresh; every other outcome returns null
     * and leaves its reason in status.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillisecs) {
        long currentTimeMillis = -1;
        Playlist playlist = null;

        // Assigned to the field before loading, so a CANCEL can reach the loader while load runs.
        loader = new Playlist.PlaylistFile();
        if (loader != null) {
            try {
                currentTimeMillis = System.currentTimeMillis();
                loader.load(this, filename);
                // load can return with the loader cancelled or failed without throwing; then null
                // is returned and the status stays LOADING.
                if (!loader.isCancelled() && !loader.hasFailed()) {
                    long modTimeMillisecs = loader.timestamp;
                    // Example: now 1,000,000 and timestamp 900,000 give an age of 100,000, within
                    // 86,400,000, so the result is FRESH. A timestamp in the future gives a
                    // negative age and counts as stale, and a maxAge of 0 or less turns the check
                    // off.
                    long ageMillisecs = currentTimeMillis - modTimeMillisecs;
                    if (maxAgeMillisecs > 0 && (ageMillisecs < 0 || ageMillisecs > maxAgeMillisecs)) {
                        // Playlist was loaded, but date-stamp is outside allowable age range
                        setStatus(PlaylistStatus.STALE);
                    } else {
                        playlist = loader.getPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                    }
                }
            } catch (FileNotFoundException e) {
                // This catch must come before the IOException catch, since FileNotFoundException
                // is a subclass of IOException.
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }

        return playlist;
    }

    /**
     * Writes the playlist to the file and reports SAVED or ERROR_SAVING; a null playlist or an
     * empty filename fails before any I/O.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        if (playlist == null || filename == null || "".equals(filename)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
            return;
        }
        setStatus(PlaylistStatus.SAVING);
        // Replacing the field lets CANCEL reach the save too; while the status is SAVING,
        // onDestroy leaves this loader's state alone.
        loader = new Playlist.PlaylistFile(playlist);
        if (loader != null) {
            try {
                loader.save(this, filename);
                // SAVED is set only when save returns without throwing.
                setStatus(PlaylistStatus.SAVED);
                Intent bcastIntent = new Intent();
                bcastIntent.setAction("com.mivorio.dev27966.app213835.Audio20701.PlaylistManager.broadcast.PLAYLIST_SAVED");
                bcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                bcastIntent.putExtra("com.mivorio.dev27966.app213835.PlaylistManager.extra.FILENAME", filename);
                sendBroadcast(bcastIntent);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_SAVING);
                broadcastError(filename, null);
            }
        }
    }

    private static SharedPreferences.Editor openPrefs(ContextWrapper context) {
        // Uses the same preference file that getStatus reads.
        String prefName = "com.mivorio.dev27966.app213835.Audio20701.PlaylistManager";
        SharedPreferences sp = context.getSharedPreferences(prefName, Context.MODE_PRIVATE);
        SharedPreferences.Editor spEditor = sp != null ? sp.edit() : null;
        return spEditor;
    }

    private void setStatus(PlaylistStatus status) {
        // The field is set first, so broadcasts sent after this call carry the new status.
        this.status = status;
        SharedPreferences.Editor spEditor = Audio20701_PlaylistManager.openPrefs(this);
        if (spEditor != null) {
            final String key = "STATUS";
            spEditor.putString(key, status.name());
            // commit writes synchronously, so a getStatus call that follows sees the new value.
            spEditor.commit();
        }
    }

    private void broadcastError(String filename, String playlistId) {
        // The broadcast always carries the current status; the filename and playlist id are added
        // only when they are non-null.
        Intent bcastIntent = new Intent();
        bcastIntent.setAction("com.mivorio.dev27966.app213835.Audio20701.PlaylistManager.broadcast.ERROR");
        bcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        bcastIntent.putExtra("com.mivorio.dev27966.app213835.PlaylistManager.extra.STATUS", status.name());
        if (filename != null) {
            bcastIntent.putExtra("com.mivorio.dev27966.app213835.PlaylistManager.extra.FILENAME", filename);
        }
        if (playlistId != null) {
            bcastIntent.putExtra("com.mivorio.dev27966.app213835.PlaylistManager.extra.PLAYLIST_ID", playlistId);
        }
        sendBroadcast(bcastIntent);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            String action = intent.getAction();
            if ("com.mivorio.dev27966.app213835.Audio20701.PlaylistManager.action.CANCEL".equals(action)) {
                cancelled = true;
                if (loader != null) {
                    loader.state = Playlist.PlaylistFile.LoaderState.CANCELLED;
                }
                if (expander != null) {
                    expander.cancel();
                }
                // stopSelf asks the system to stop the service, which leads to onDestroy and its
                // own cancellation of the loader and expander.
                stopSelf();
            }
        }
        // The CANCEL intent is still passed on and queued, and onHandleIntent then ignores it.
        return super.onStartCommand(intent, flags, startId);
    }
}
