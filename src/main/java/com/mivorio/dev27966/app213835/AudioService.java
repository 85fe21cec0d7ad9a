/*
 * Drives one MediaPlayer through a playlist that a screen sets with setPlaylist. onStartCommand
 * turns command intents into play, pause, stop and skip calls. playIndex builds a new player for
 * each track, and that player's prepare, completion and error callbacks come back into this class.
 * The playback state lives in one field, and setState copies it into the current playlist's
 * playerState and broadcasts it together with the current item and its now-playing text. Every
 * play and skip path returns early while playlist is null, so setPlaylist has to come first.
 */
package com.mivorio.dev27966.app213835;

import android.app.Service;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.media.MediaPlayer;
import android.os.IBinder;

import java.io.IOException;

/**
 * Plays the playlist a screen hands it with one MediaPlayer per track. Commands arrive as
 * started intents (the actions below); screens bind through LocalBinder to read its state.
 * Every state change is broadcast (STATE_CHANGED, then NOW_PLAYING_TEXT_CHANGED).
 */
public class AudioService extends Service implements MediaPlayer.OnPreparedListener,
        MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener {

    /**
     * Preparing lasts from prepareAsync until onPrepared. Only Playing and Paused have a player
     * that can report position or duration, or seek.
     */
    public enum PlaybackState {
        Stopped, Paused, Playing, Preparing
    }

    private static final String ACTION_PLAY = "com.mivorio.dev27966.app213835.audio.action.PLAY";
    private static final String ACTION_PAUSE = "com.mivorio.dev27966.app213835.audio.action.PAUSE";
    private static final String ACTION_STOP = "com.mivorio.dev27966.app213835.audio.action.STOP";
    private static final String ACTION_NEXT = "com.mivorio.dev27966.app213835.audio.action.NEXT";
    private static final String ACTION_PREVIOUS = "com.mivorio.dev27966.app213835.audio.action.PREVIOUS";
    private static final String ACTION_PAUSE_IF_PLAYING = "com.mivorio.dev27966.app213835.audio.action.PAUSE_IF_PLAYING";
    private static final String ACTION_PLAY_IF_PAUSED = "com.mivorio.dev27966.app213835.audio.action.PLAY_IF_PAUSED";

    private static final String BROADCAST_STATE_CHANGED = "com.mivorio.dev27966.app213835.broadcast.STATE_CHANGED";
    private static final String BROADCAST_POSITION_CHANGED = "com.mivorio.dev27966.app213835.broadcast.POSITION_CHANGED";
    private static final String BROADCAST_NOW_PLAYING_TEXT_CHANGED = "com.mivorio.dev27966.app213835.broadcast.NOW_PLAYING_TEXT_CHANGED";
    private static final String BROADCAST_TRACK_CHANGED = "com.mivorio.dev27966.app213835.broadcast.TRACK_CHANGED";
    private static final String BROADCAST_ERROR = "com.mivorio.dev27966.app213835.broadcast.ERROR";

    private static final String EXTRA_TRACK_INDEX = "com.mivorio.dev27966.app213835.extra.TRACK_INDEX";
    private static final String EXTRA_AUDIO_ITEM = "com.mivorio.dev27966.app213835.extra.AUDIO_ITEM";
    private static final String EXTRA_PLAYER_TYPE = "com.mivorio.dev27966.app213835.extra.PLAYER_TYPE";
    private static final String EXTRA_STATE = "com.mivorio.dev27966.app213835.extra.STATE";
    private static final String EXTRA_CURRENT_ITEM = "com.mivorio.dev27966.app213835.extra.CURRENT_ITEM";
    private static final String EXTRA_SEEK_POSITION = "com.mivorio.dev27966.app213835.extra.SEEK_POSITION";
    private static final String EXTRA_NOW_PLAYING_TEXT = "com.mivorio.dev27966.app213835.extra.NOW_PLAYING_TEXT";
    private static final String EXTRA_ERROR_MESSAGE = "com.mivorio.dev27966.app213835.extra.ERROR_MESSAGE";

    /**
     * Counts playback errors; the screens reset it to 0 when they hand over a playlist.
     */
    public int errorCount;

    /**
     * Null between tracks and after stop or release. playIndex creates a new one for every track.
     */
    private MediaPlayer player;
    private Playlist playlist;
    /**
     * The item and playlist last started by playIndex. play compares against them to choose
     * between resuming and restarting.
     */
    private AudioItem currentItem;
    private Playlist currentPlaylist;
    private PlaybackState state = PlaybackState.Stopped;
    /**
     * Taken from any command that carries PLAYER_TYPE and echoed in every STATE_CHANGED broadcast.
     * When the extra is absent, the previous value is kept.
     */
    private int playerType;

    @Override
    public IBinder onBind(Intent intent) {
        // Each bind gets a new LocalBinder, which holds this service only through a weak
        // reference.
        return new LocalBinder<AudioService>(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A null intent, or one without an action, does nothing but return.
        String action = intent != null ? intent.getAction() : null;
        if (action != null) {
            playerType = intent.getIntExtra(EXTRA_PLAYER_TYPE, playerType);
            if (ACTION_PLAY.equals(action)) {
                // The index is -1 when none is given, and play then falls back to the first track.
                play(intent.getIntExtra(EXTRA_TRACK_INDEX, -1));
            } else if (ACTION_PAUSE.equals(action)) {
                pause();
            } else if (ACTION_STOP.equals(action)) {
                stop();
            } else if (ACTION_NEXT.equals(action)) {
                if (playlist != null) {
                    // next gives -1 when there is nowhere to go, and playIndex then leaves
                    // playback as it is.
                    playIndex(playlist.next(Playlist.AdvanceMode.MANUAL));
                }
            } else if (ACTION_PREVIOUS.equals(action)) {
                if (playlist != null) {
                    playIndex(playlist.previous());
                }
            } else if (ACTION_PAUSE_IF_PLAYING.equals(action)) {
                if (state == PlaybackState.Playing) {
                    pause();
                }
            } else if (ACTION_PLAY_IF_PAUSED.equals(action)) {
                // Only the item that was paused for the interstitial is resumed.
                AudioItem item = intent.getParcelableExtra(EXTRA_AUDIO_ITEM);
                if (state == PlaybackState.Paused && AudioItem.areSame(item, currentItem)) {
                    resume();
                }
            }
            // The START action (sent with the bind) needs nothing.
        }
        // Not sticky: after killing the service, the system does not recreate it unless new
        // commands are pending.
        return START_NOT_STICKY;
    }

    @Override
    public void onDestroy() {
        // Frees the native player so that it does not outlive the service.
        releasePlayer();
        super.onDestroy();
    }

    /**
     * Plays the track at index, or the first one when index is not valid. A paused track of the
     * same playlist is resumed rather than restarted.
     */
    private void play(int index) {
        if (playlist == null) {
            return;
        }
        // Example: with three tracks, an index of -1 or 3 becomes 0.
        if (!playlist.isValidIndex(index)) {
            index = 0;
        }
        AudioItem item = playlist.getItem(index);
        if (item == null) {
            return;
        }
        // A track resumes only when it is this exact paused item of this same playlist. Any other
        // case starts the track over from its beginning.
        if (state == PlaybackState.Paused && playlist.matches(currentPlaylist) && AudioItem.areSame(item, currentItem)) {
            resume();
        } else {
            playIndex(index);
        }
    }

    /**
     * Starts the track at index from the beginning; -1 (no such track) leaves things as they are.
     */
    private void playIndex(int index) {
        AudioItem item = playlist.getItem(index);
        if (item == null) {
            return;
        }
        playlist.setCurrentIndex(index);
        releasePlayer();
        currentItem = item;
        currentPlaylist = playlist;
        // TRACK_CHANGED goes out before the new player exists, so listeners see the new item while
        // the state is still the old one.
        sendBroadcast(newBroadcast(BROADCAST_TRACK_CHANGED));
        player = new MediaPlayer();
        player.setOnPreparedListener(this);
        player.setOnCompletionListener(this);
        player.setOnErrorListener(this);
        try {
            if (item.isAsset()) {
                // Assets are opened by a folder-relative path; for example, folder "music" and uri
                // "a.mp3" give "music/a.mp3". The descriptor may be closed once setDataSource has
                // returned.
                AssetFileDescriptor afd = getAssets().openFd(playlist.folder + "/" + item.uri);
                player.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
                afd.close();
            } else {
                player.setDataSource(item.uri);
            }
        } catch (IOException e) {
            // An unreadable source ends in fail(), which counts the error and calls stop, and stop
            // releases the player just created.
            fail();
            return;
        }
        // Preparing is broadcast before prepareAsync. onPrepared later starts playback and moves
        // the state to Playing.
        setState(PlaybackState.Preparing);
        player.prepareAsync();
    }

    private void pause() {
        if (state == PlaybackState.Playing) {
            // The state check keeps pause from touching a player that is preparing or already
            // gone.
            player.pause();
            setState(PlaybackState.Paused);
        }
    }

    private void resume() {
        if (state == PlaybackState.Paused) {
            player.start();
            setState(PlaybackState.Playing);
        }
    }

    private void stop() {
        releasePlayer();
        // Stopped is broadcast even when nothing was playing.
        setState(PlaybackState.Stopped);
    }

    private void releasePlayer() {
        if (player != null) {
            player.release();
            player = null;
        }
    }

    /**
     * Stops, then reports the error last so the screens' title shows it.
     */
    private void fail() {
        errorCount++;
        // stop keeps currentItem, so the message below names the track that failed.
        stop();
        Intent intent = newBroadcast(BROADCAST_ERROR);
        intent.putExtra(EXTRA_ERROR_MESSAGE, getString(R.string.unable_to_play, currentItem != null ? currentItem.title : ""));
        sendBroadcast(intent);
    }

    private void setState(PlaybackState newState) {
        state = newState;
        // Copies the state into the playlist, as setPlaylist does when a playlist is handed over.
        if (playlist != null) {
            playlist.playerState = newState;
        }
        Intent intent = newBroadcast(BROADCAST_STATE_CHANGED);
        intent.putExtra(EXTRA_STATE, newState.name());
        intent.putExtra(EXTRA_PLAYER_TYPE, playerType);
        intent.putExtra(EXTRA_CURRENT_ITEM, currentItem);
        sendBroadcast(intent);
        // Sent after STATE_CHANGED and derived from the new state, so a Stopped state always comes
        // with empty text.
        intent = newBroadcast(BROADCAST_NOW_PLAYING_TEXT_CHANGED);
        intent.putExtra(EXTRA_NOW_PLAYING_TEXT, getNowPlayingText());
        sendBroadcast(intent);
    }

    private static Intent newBroadcast(String action) {
        Intent intent = new Intent(action);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        return intent;
    }

    @Override
    public void onPrepared(MediaPlayer mp) {
        // Starting the player here is the only path from Preparing to Playing.
        mp.start();
        setState(PlaybackState.Playing);
    }

    /**
     * Moves on as the playlist's repeat and shuffle modes say; stops after the last track.
     */
    @Override
    public void onCompletion(MediaPlayer mp) {
        // AUTOMATIC lets the playlist apply its repeat and shuffle modes. A result of -1, or
        // having no playlist, ends playback.
        int index = playlist != null ? playlist.next(Playlist.AdvanceMode.AUTOMATIC) : -1;
        if (index == -1) {
            stop();
        } else {
            playIndex(index);
        }
    }

    @Override
    public boolean onError(MediaPlayer mp, int what, int extra) {
        fail();
        // Returning true marks the error as handled, so MediaPlayer does not also call
        // onCompletion, which would advance to the next track.
        return true;
    }

    /**
     * The action strings are private, so screens build their command intents from these getters.
     */
    public String getActionPlay() {
        return ACTION_PLAY;
    }

    public String getActionPause() {
        return ACTION_PAUSE;
    }

    public String getActionStop() {
        return ACTION_STOP;
    }

    public String getActionPrevious() {
        return ACTION_PREVIOUS;
    }

    public String getActionNext() {
        return ACTION_NEXT;
    }

    public Playlist getPlaylist() {
        return playlist;
    }

    public void setPlaylist(Playlist playlist) {
        // A new playlist takes on the current state at once. The player keeps its current track
        // until a command arrives.
        this.playlist = playlist;
        if (playlist != null) {
            playlist.playerState = state;
        }
    }

    /**
     * The track last started, kept after it stops; null before the first one.
     */
    public AudioItem getCurrentItem() {
        return currentItem;
    }

    public String getNowPlayingText() {
        // The text is empty while stopped, even though currentItem is kept.
        return (state != PlaybackState.Stopped && currentItem != null) ? currentItem.title : "";
    }

    public PlaybackState getState() {
        return state;
    }

    public boolean isPlaying() {
        return state == PlaybackState.Playing;
    }

    public boolean isPaused() {
        return state == PlaybackState.Paused;
    }

    public boolean isStopped() {
        return state == PlaybackState.Stopped;
    }

    public boolean isPrepared() {
        // Preparing is excluded because the player is not ready for position, duration or seek at
        // that point.
        return state == PlaybackState.Playing || state == PlaybackState.Paused;
    }

    public boolean isStreaming() {
        return currentItem != null && currentItem.trackType.isLiveStream();
    }

    /**
     * In milliseconds; -1 when no track is prepared.
     */
    public int getCurrentPosition() {
        // The guard ensures that a null player, or one still preparing, is never asked.
        return isPrepared() ? player.getCurrentPosition() : -1;
    }

    /**
     * In milliseconds; -1 when no track is prepared (MediaPlayer also gives -1 for a live stream).
     */
    public int getDuration() {
        return isPrepared() ? player.getDuration() : -1;
    }

    public void seekTo(int position) {
        if (isPrepared()) {
            // POSITION_CHANGED reports the requested position, not one read back from the player.
            player.seekTo(position);
            Intent intent = newBroadcast(BROADCAST_POSITION_CHANGED);
            intent.putExtra(EXTRA_SEEK_POSITION, position);
            sendBroadcast(intent);
        }
    }

    /**
     * Playback never reads from the download cache: no screen binds the cache service, and every
     * screen passes false.
     */
    public void setUseCache(boolean useCache) {
    }

    public Playlist.PlaylistMode getPlaylistMode() {
        // Without a playlist the defaults are sequential order here and no repeat in
        // getRepeatMode.
        return playlist != null ? playlist.playlistMode : Playlist.PlaylistMode.SEQUENTIAL;
    }

    public Playlist.RepeatMode getRepeatMode() {
        return playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
    }

    public void setRepeatMode(Playlist.RepeatMode mode) {
        if (playlist != null) {
            // Without a playlist the mode is dropped, not kept for later.
            playlist.repeatMode = mode;
        }
    }
}
