/*
 * Shows one playlist of audio tracks in a list and drives playback through a bound AudioService,
 * with transport buttons, shuffle and repeat toggles and a seek bar. The playlist is built at once
 * from resource arrays or, when it is expandable, loaded or expanded by
 * Audio20680_PlaylistManager, whose broadcasts replace the playlist field, reconcile it with the
 * service and refresh the adapter. Service broadcasts, a one-second progress runnable and a blink
 * timer keep the controls current. Row context menus share tracks, show track info, manage
 * downloads and set sounds after write-settings and storage grants, tracked in pendingType and
 * pendingTrack.
 */
package com.mivorio.dev27966.app213835;

import android.Manifest;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.text.format.DateUtils;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;

/**
 * Acts as the click listener for the transport and mode buttons, and as the row-select and
 * row-menu listener that PlaylistAdapter calls back into, so all three callback paths end in this
 * one activity and its shared playlist field.
 */
public class Audio20680 extends MivorioActivity implements View.OnClickListener,
                                                           PlaylistAdapter.OnTrackSelectedListener,
                                                           PlaylistAdapter.OnTrackMenuListener {
    /**
     * Holds the playlist rows; many handlers call getAdapter() on it and then notifyDataSetChanged
     * after a state change, and most of them read it without a null check, so onCreate must set it
     * before anything else runs.
     */
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * True while the track-info dialog should be on screen; showTrackInfo sets it, the dialog's OK
     * and cancel handlers clear it, and onSaveInstanceState keeps it so onCreate can choose a zero
     * max age for the playlist load.
     */
    boolean showingTrackInfo;
    private static boolean firstRun = true;
    private boolean configRetained;
    /**
     * Last palette swatch passed to onToolbarSwatchReady, which also paints it on the music
     * controls background.
     */
    private int toolbarColor;
    /**
     * Stays -1 until onCreate asks AppInfo for it; share text falls back to the app name looked up
     * with this id.
     */
    int appNameId = -1;
    /**
     * The refresh action, non-null only when needRefresh was true as the menu was built;
     * showRefreshSpinner and hideRefreshSpinner swap its action view, and while it is null a
     * spinner request waits in startProgress.
     */
    private MenuItem refreshMenuItem;
    /**
     * Last text given to setTrackTitle, kept across recreation and compared with the no_track
     * string to decide whether a stop or a stopped-state text update blanks the title.
     */
    private String statusText;
    /**
     * The playlist this screen shows; it is replaced when the playlist manager reports a load or
     * expansion, or when the bound service already holds a matching playlist, and it can be null
     * until an expandable playlist arrives.
     */
    private Playlist playlist;
    /**
     * Sound type of a set-sound request waiting on a permission: 1 ringtone, 2 notification, 3
     * alarm, -1 none. The same number is used as the permission request code, and it is saved in
     * the instance state.
     */
    private int pendingType = -1;
    /**
     * Playlist position of the waiting set-sound request, or -1 when nothing waits;
     * onRequestPermissionsResult and onActivityResult read it back after the system screens
     * return.
     */
    private int pendingTrack = -1;

    /**
     * Builds share text for one track, wrapped in the listening_to string. With a title, any of
     * artist, album and year are added in brackets in that order, joined by ", ", followed by the
     * URI when it is shareable. For example, title "T", artist "A" and year "Y" with no album give
     * "T (A, Y)". A null item, or one with neither title nor URI, gives "", so the caller uses the
     * app name.
     */
    private String describeTrack(AudioItem item) {
        String name = "";
        if (item != null) {
            name = item.title;
            // A blank title falls back to the URI alone, so that branch adds no bracket part and
            // never consults isRemote.
            if (name == null || name.length() <= 0) {
                name = item.uri;
                if (name == null || name.length() <= 0) {
                    name = "";
                }  else {
                    name = item.uri;
                }
            } else { 
                String artist = item.artist;
                String album = item.album;
                String year = item.year;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasYear = year != null && year.length() > 0;
                // Worked trace: title "T", no artist, album "B", year "Y" takes the hasAlbum
                // branch and builds "T (B, Y)"; with only a year it builds "T (Y)".
                if (hasArtist || hasAlbum || hasYear) {
                    name = name + " (";
                    if (hasArtist) {
                        name = name + artist;
                        if (hasAlbum) {
                            name = name + ", " + album;
                        }
                        if (hasYear) {
                            name = name + ", " + year;
                        }
                    } else if (hasAlbum) {
                        name = name + album;
                        if (hasYear) {
                            name = name + ", " + year;
                        }
                    } else if (hasYear) {
                        name = name + year;
                    }
                    name = name + ")";
                }
                // The URI goes last, and only when isRemote() allows it, after one space.
                if (item.isRemote()) {
                    if (name.length() > 0) {
                        name = name + " ";
                    }
                    name = name + item.uri;
                }
            }
        }
        // getString formats the listening_to resource with name as its one argument; an empty name
        // skips formatting and is returned as is.
        name = name.length() > 0 ? getString(R.string.listening_to, name) : name;
        return name;
    }

    /**
     * Stores the request in pendingType and pendingTrack before anything else, because the
     * rationale dialog and onRequestPermissionsResult finish the work later, after this method has
     * returned. Type 1, 2 or 3 picks ringtone, notification or alarm and also becomes the
     * permission request code.
     */
    private void ensureStorageAndSave(int type, int track) {
        pendingType = type;
        pendingTrack = track;
        // Without WRITE_EXTERNAL_STORAGE no sound is set here; the grant arrives through
        // onRequestPermissionsResult, which reads the pending fields and calls setRingtone.
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            // When the platform says a rationale is due, an OK/Cancel dialog explains the need
            // before the system prompt opens; otherwise the system prompt opens straight away.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showConfirmDialog(getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                // pendingType is passed as the request code so
                                // onRequestPermissionsResult can map the code back to the sound
                                // type.
                                ActivityCompat.requestPermissions(Audio20680.this,
                                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingType);
                                // setRingtone will get called in onRequestPermissionsResult.
                                break;
                            // Cancel and any other button id drop the pending request, so a stale
                            // position is not reused by a later grant.
                            default:
                            case DialogInterface.BUTTON_NEGATIVE:
                                pendingType = -1;
                                pendingTrack = -1;
                                break;
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    // Dismissing the dialog with back clears the request the same way as Cancel
                    // does.
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        pendingType = -1;
                        pendingTrack = -1;
                    }
                });
            } else {
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        type);
            }
        } else {
            // Permission is already held, so the sound is set at once; a type outside 1 to 3
            // matches no case and nothing is set.
            switch (type) {
                case 1: {
                    setRingtone(track, RingtoneManager.TYPE_RINGTONE);
                }
                break;
                case 2: {
                    setRingtone(track, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
                case 3: {
                    setRingtone(track, RingtoneManager.TYPE_ALARM);
                }
                break;
            }
            // No permission request is pending, so reset this.
            pendingType = -1;
            pendingTrack = -1;
        }
    }

    /**
     * Asks the playlist manager to load the saved JSON copy of this playlist, with maxAgeMillis as
     * the age limit. The result arrives as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast.
     */
    private void startPlaylistLoad(long maxAgeMillis) {
        // Load, save and expand all name the same Audio20680_playlist.json file, so they share one
        // saved copy of the playlist.
        Intent intent = new Intent("com.mivorio.dev27966.app213835.Audio20680.PlaylistManager.action.LOAD", null,
                this, Audio20680_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev27966.app213835.PlaylistManager.extra.FILENAME", "Audio20680_playlist.json");
        intent.putExtra("com.mivorio.dev27966.app213835.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        startService(intent);
    }

    /**
     * Shows the info dialog for item using info, which may be null or ItemResult.empty() when no
     * server data exists, as when the URI equals lastBadUrl. It clears infoTask and pendingItem
     * first, so a later onSaveInstanceState no longer records a lookup in progress and recreation
     * does not restart it.
     */
    void showTrackInfo(final AudioItem item, final ItemResult info) {
        infoTask = null;
        pendingItem = null;
        if (handler != null) {
            // The Handler was created with the activity on the main thread, so posting here runs
            // the dialog calls on the UI thread whatever thread called this method.
            handler.post(new Runnable() {
                @Override
                public final void run() {
                    removeDialog(DIALOG_INFO_WAIT);
                    // The empty check compares references with ItemResult.empty(). With data, the
                    // title gains the stream's song title after a blank line, and the shoutcast
                    // text lists status, current and unique listeners, peak, maximum and bitrate,
                    // one per line.
                    if (info != null && info != ItemResult.empty()) {
                        String separator = System.getProperty("line.separator");
                        if (info.getSongTitle().length() > 0) {
                            trackInfoTitle = item.title + separator + separator + info.getSongTitle();
                        } else {
                            trackInfoTitle = item.title;
                        }
                        String status;
                        // Any non-zero status counts as online; zero shows the offline string.
                        if (info.status != 0) {
                            status = getString(R.string.metadata_status_online);
                        } else {
                            status = getString(R.string.metadata_status_offline);
                        }
                        StringBuilder shoutcast = new StringBuilder();
                        shoutcast.append(status).append(separator);
                        shoutcast.append(getString(R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners)).append(separator);
                        shoutcast.append(getString(R.string.metadata_peak_listeners, info.peakListeners)).append(separator);
                        shoutcast.append(getString(R.string.metadata_max_listeners, info.maxListeners)).append(separator);
                        shoutcast.append(getString(R.string.metadata_bitrate, info.bitrate));
                        trackInfoShoutcast = shoutcast.toString();
                    } else {
                        trackInfoTitle = item.title;
                        trackInfoShoutcast = "";
                    }
                    // Artist, album and year are blanked so onPrepareDialog hides those three
                    // sections in this dialog.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    // Each new dialog starts scrolled to the top; onSaveInstanceState overwrites
                    // this with the live offset only during recreation.
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    // showDialog reuses the managed dialog that onCreateDialog built once;
                    // onPrepareDialog copies these fields into it on each show, so the fields must
                    // be set before this call.
                    showDialog(DIALOG_TRACK_INFO);
                    isNotLastBad(item.uri);
                }
            });
        }
    }

    // Hands a newly loaded playlist to the service, keeping the current track if the
    // service is playing an equivalent playlist.
    private void syncPlaylistWithService(Playlist newPlaylist) {
        // Nothing happens without a bound service or a new playlist; at the end the service is
        // given the new list and its error count restarts.
        if (audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.validateState();
                // When the service already holds the screen's current playlist (isSame), the index
                // logic is skipped; otherwise a service playlist that does not match the new one
                // makes the method return, leaving the service on its own list.
                if (!servicePlaylist.isSame(playlist)) {
                    if (!servicePlaylist.matches(newPlaylist)) {
                        return;
                    }
                    // The service's index counts only if it still points at the item the service
                    // reports as current; otherwise the current item is looked up in the new
                    // playlist with indexOf and then by URI, giving -1 when it is absent.
                    int index = servicePlaylist.getCurrentIndex();
                    if (index == -1 || !AudioItem.areSame(servicePlaylist.getItem(index), audioService.getCurrentItem())) {
                        AudioItem current = audioService.getCurrentItem();
                        if (current != null) {
                            index = newPlaylist.indexOf(current);
                            if (index == -1) {
                                index = newPlaylist.indexOfUri(current.uri);
                            }
                        } else {
                            index = -1;
                        }
                    }
                    // An index of -1 or out of range leaves the new playlist's own current index
                    // untouched.
                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }
                // The new playlist takes the service's playback state before it replaces the
                // service's playlist, so the service does not see a state change from the swap.
                newPlaylist.playerState = audioService.getState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.errorCount = 0;
        }
    }

    /**
     * Applies a shuffle mode to the screen's playlist and to the service's, updates the button,
     * saves the mode under PLAYLISTMODE_PREF_KEY and toasts a non-empty message. getShuffleMode
     * reads that preference back, so the saved value decides the mode used by later builds and
     * toggles.
     */
    private void setPlaylistMode(Playlist.PlaylistMode mode, String message) {
        if (playlist != null) {
            playlist.playlistMode = mode;
            if (mode == Playlist.PlaylistMode.SHUFFLE) {
                playlist.shuffle();
            }
        }
        Playlist audioPlaylist = null;
        if (audioService != null) {
            audioPlaylist = audioService.getPlaylist();
        }
        if (audioPlaylist != null) {
            audioPlaylist.playlistMode = mode;
            // The service's list is reshuffled unless it already has the same order as the local
            // one just shuffled; with no local playlist the condition is true and it is
            // reshuffled.
            if (mode == Playlist.PlaylistMode.SHUFFLE &&
                    (playlist != null ? !audioPlaylist.hasSameOrder(playlist) : true )) {
                audioPlaylist.shuffle();
            }
        }
        updateShuffleIndicator(mode);
        SharedPreferences prefs = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(PLAYLISTMODE_PREF_KEY, mode.name());
                // commit writes synchronously, so the new mode is on disk before the toast appears
                // and before any later getShuffleMode call.
                editor.commit();
            }
        }
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * One listener serves both OK and Cancel, so callers switch on the button id; cancelListener
     * handles dismissal without a button, such as back.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener listener,
                DialogInterface.OnCancelListener cancelListener) {
        new AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, listener)
                .setNegativeButton(android.R.string.cancel, listener)
                .setOnCancelListener(cancelListener)
                .create()
                .show();
    }

    /**
     * A negative position is ignored; any other position starts playback of that row through
     * playTrack.
     */
    @Override
    public final void onTrackSelected(int position) {
        if (position >= 0) {
            playTrack(position);
            buildEventName();
            getActivityTitleForAnalytics();
        }
    }

    /**
     * Each entry carries the row position as its item id and the action as its group id, which
     * onContextItemSelected decodes. An invalid position or a missing playlist adds nothing, and a
     * null item gets the generic header and no info entry.
     */
    @Override
    public final void onCreateTrackContextMenu(ContextMenu menu, int position) {
        if (playlist != null && playlist.isValidIndex(position)) {
            AudioItem item = playlist.getItem(position);
            if (item != null) {
                menu.setHeaderTitle(item.title);
                menu.add(GROUP_TRACK_INFO, position, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            // The ringtone entry also needs a phone radio as reported by hasTelephony;
            // notification and alarm entries do not.
            if (ringtoneEnabled && hasTelephony()) {
                menu.add(GROUP_RINGTONE, position, 0, R.string.audio_context_menu_ringtone);
            }
            if (notificationEnabled) {
                menu.add(GROUP_NOTIFICATION_SOUND, position, 0, R.string.audio_context_menu_notification_sound);
            }
            if (alarmEnabled) {
                menu.add(GROUP_ALARM_SOUND, position, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (shareEnabled) {
                menu.add(GROUP_SHARE, position, 0, R.string.audio_context_menu_share);
            }
        }
    }

    /**
     * Tints the shuffle button with tintColor while shuffling and with inactiveTint otherwise; the
     * sequential and default cases also reset the drawable to the plain shuffle icon.
     */
    private void updateShuffleIndicator(Playlist.PlaylistMode mode) {
        ImageButton button = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (button != null) {
            switch (mode) {
                case SEQUENTIAL: {
                    button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    button.setColorFilter(inactiveTint, PorterDuff.Mode.SRC_IN);
                } break;
                case SHUFFLE: {
                    button.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
                } break;
                default: {
                    button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    button.setColorFilter(inactiveTint, PorterDuff.Mode.SRC_IN);
                }
            }
        }
    }

    /**
     * Repeat-one swaps in the repeat-one icon; OFF and ALL_TRACKS both use the plain repeat icon
     * and are told apart by tint, tintColor for all tracks and inactiveTint for off.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode mode) {
        ImageView indicator = (ImageView) findViewById(R.id.indicator_repeat);
        if (indicator != null) {
            switch (mode) {
                case OFF: {
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    indicator.setColorFilter(inactiveTint, PorterDuff.Mode.SRC_IN);
                } break;
                case ONE_TRACK: {
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    indicator.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
                } break;
                case ALL_TRACKS: {
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    indicator.setColorFilter(ThemeUtils.getColor(this, R.attr.colorPrimary));
                    indicator.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
                } break;
                default: {
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    indicator.setColorFilter(inactiveTint, PorterDuff.Mode.SRC_IN);
                }
            }
        }
    }

    /**
     * Pushes the repeat mode to the service through its setter and to the local playlist field,
     * updates the indicator, saves it under REPEATMODE_PREF_KEY with a synchronous commit and
     * toasts a non-empty message.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String message) {
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }
        if (playlist != null) {
            playlist.repeatMode = mode;
        }
        updateRepeatIndicator(mode);
        SharedPreferences prefs = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(REPEATMODE_PREF_KEY, mode.name());
                editor.commit();
            }
        }
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * Request codes 1 to 3 are the sound types that ensureStorageAndSave used; on a grant the
     * pending track is set as that sound, and a denial or an empty result array does nothing.
     * Other codes go to super.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case 1: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(pendingTrack, RingtoneManager.TYPE_RINGTONE);
                }
            } break;
            case 2: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(pendingTrack, RingtoneManager.TYPE_NOTIFICATION);
                }
            } break;
            case 3: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(pendingTrack, RingtoneManager.TYPE_ALARM);
                }
            } break;
            default: {
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
            }
        }
        // The pending request is cleared whatever the outcome, so after a denial the user must
        // pick the menu entry again to retry.
        pendingType = -1;
        pendingTrack = -1;
    }

    /**
     * Background pass over the playlist that reconciles cache entries with files on disk and with
     * what the service is playing, returning true when it changed anything so onPostExecute
     * redraws the list. The activity field must be set before execute, since doInBackground reads
     * it without a null check.
     */
    final class CacheRefreshTask extends AsyncTask {
        Audio20680 activity;

        @Override
        protected final Object doInBackground(Object[] params) {
            boolean changed = false;
            if (activity.playlist != null && activity.cacheService != null) {
                // Both connectivity flags are read once per pass rather than per row.
                boolean useCache = ConnectivityUtils.isCacheUsable();
                boolean downloadAllowed = ConnectivityUtils.isDownloadAllowed();
                if (activity.audioService != null) {
                    // The current item is taken from the service only when it plays a playlist
                    // matching this one; otherwise nowPlaying is AudioItem.empty() and isCurrent
                    // is computed against that.
                    boolean playlistPlaying = activity.playlist.matches(activity.audioService.getPlaylist());
                    AudioItem nowPlaying = (playlistPlaying ?
                            activity.audioService.getCurrentItem() : AudioItem.empty());
                    int count = activity.playlist.size();
                    // isCancelled is checked on each row, so a cancel from onStop ends the loop
                    // early.
                    for (int index = 0; index < count && !isCancelled(); index++) {
                        AudioItem item = activity.playlist.getItem(index);
                        if (item != null) {
                            String uri = item.uri;
                            boolean isCurrent = item.isSameAs(nowPlaying);
                            if (activity.cacheService.contains(uri)) {
                                CacheItem cacheItem = activity.cacheService.getItem(uri);
                                // A row marked saved is marked unsaved when the cache is not
                                // usable, its URI is empty, or its cached file is missing; the
                                // marker change sets changed.
                                if (cacheItem.saved) {
                                    boolean exists = false;
                                    if (useCache && activity.cacheService != null
                                            && uri != null && uri.length() > 0 &&  
                                            new File(activity.cacheService.getFilePath(uri)).exists()) {
                                        exists = true;
                                    }
                                    if (!exists) {
                                        activity.cacheService.setSaved(uri, false);
                                        changed = true;
                                    }
                                }
                                CacheItem.Status status = cacheItem.status;
                                // A queued row starts downloading only when downloads are allowed
                                // and the item is downloadable and not a live stream.
                                if (downloadAllowed && status == CacheItem.Status.QUEUED) {
                                    if (item.isDownloadable() && !item.trackType.isLiveStream()) {
                                        activity.cacheService.startDownload(item.uri, false, false);
                                    }
                                } else if (status == CacheItem.Status.PLAYING ||
                                        status == CacheItem.Status.STREAMING) {
                                    // A PLAYING or STREAMING mark on a row other than the one
                                    // actually playing from this playlist is reset to STOPPED.
                                    if (!playlistPlaying || !isCurrent) {
                                        activity.cacheService.setStatus(uri, CacheItem.Status.STOPPED);
                                        changed = true;
                                    }
                                }
                            }
                            // The row actually playing then takes STREAMING, PLAYING or PAUSED
                            // from the service state, and each of these writes sets changed, so a
                            // pass with a playing row reports a change.
                            if (playlistPlaying && isCurrent) {
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        activity.cacheService.setStatus(uri, CacheItem.Status.STREAMING);
                                        changed = true;
                                    } else {
                                        activity.cacheService.setStatus(uri, CacheItem.Status.PLAYING);
                                        changed = true;
                                    }
                                } else if (activity.audioService.isPaused()) {
                                    activity.cacheService.setStatus(uri, CacheItem.Status.PAUSED);
                                    changed = true;
                                }
                            }
                        }
                    }
                } else {
                    // With no service bound, only the saved-file check runs for each row.
                    int count = activity.playlist.size();
                    for (int index = 0; index < count && !isCancelled(); index++) {
                        AudioItem item = activity.playlist.getItem(index);
                        if (item != null) {
                            String uri = item.uri;
                            if (activity.cacheService.contains(uri)) {
                                CacheItem cacheItem = activity.cacheService.getItem(uri);
                                if (cacheItem.saved) {
                                    boolean exists = false;
                                    if (useCache && activity.cacheService != null
                                            && uri != null && uri.length() > 0 &&  
                                            new File(activity.cacheService.getFilePath(uri)).exists()) {
                                        exists = true;
                                    }
                                    if (!exists) {
                                        activity.cacheService.setSaved(uri, false);
                                        changed = true;
                                    }
                                }
                            }
                        }
                    }
                }
            }
            return changed;
        }

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final void onPostExecute(Object result) {
            // The result is the Boolean returned by doInBackground; a cancelled task leaves the
            // list as it is.
            Boolean changedResult = (Boolean) result;
            if (!isCancelled() && changedResult) {
                if (activity.recyclerView != null) {
                    RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
            }
        }
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    /**
     * Returning from the write-settings screen resumes the pending set-sound request at the
     * storage step when the grant was given and drops it otherwise; every request code still
     * reaches super.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == REQUEST_WRITE_SETTINGS) {
            if (canWriteSettings()) {
                // Both pending values must be set; a recreated activity gets them back from the
                // saved instance state.
                if (pendingType != -1 && pendingTrack != -1) {
                    ensureStorageAndSave(pendingType, pendingTrack);
                }
            } else {
                pendingType = -1;
                pendingTrack = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Saves the request, then asks for consent to open the system write-settings screen for this
     * package; from there control returns through onActivityResult with REQUEST_WRITE_SETTINGS,
     * which checks canWriteSettings again.
     */
    private void requestWriteSettings(int type, int track) {
        pendingType = type;
        pendingTrack = track;
        showConfirmDialog(getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener() {
            @Override
            public final void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE: {
                        // ACTION_MANAGE_WRITE_SETTINGS with the package URI opens the settings
                        // page for this app rather than the general list.
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        intent.setData(Uri.parse(APPLICATION_PACKAGE_URI));
                        startActivityForResult(intent, REQUEST_WRITE_SETTINGS);
                    } break;
                    default:
                    case DialogInterface.BUTTON_NEGATIVE: {
                        pendingType = -1;
                        pendingTrack = -1;
                    } break;
                } 
            }
        }, new DialogInterface.OnCancelListener() {
            @Override
            public final void onCancel(DialogInterface dialog) {
                pendingType = -1;
                pendingTrack = -1;
            }
        });
    }

    /**
     * Turns AudioService broadcasts into UI updates, and ignores all of them while
     * isPlaylistPlaying is false, that is when no service is bound or it plays some other
     * playlist.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (isPlaylistPlaying()) {
                if ("com.mivorio.dev27966.app213835.broadcast.STATE_CHANGED".equals(action)) {
                    String state = intent.getStringExtra("com.mivorio.dev27966.app213835.extra.STATE");
                    intent.getIntExtra("com.mivorio.dev27966.app213835.extra.PLAYER_TYPE", 0);
                    // valueOf throws for a missing or unknown state name, so the STATE extra must
                    // hold the name of a PlaybackState constant.
                    AudioService.PlaybackState playbackState = AudioService.PlaybackState.valueOf(state);
                    switch (playbackState) {
                        // Stopped resets progress and time to zero, shows the play button, ends
                        // blinking with the time visible, and blanks the title unless it already
                        // reads no_track.
                        case Stopped: {
                            // seekBar is cleared in onStop, so it is looked up again here before
                            // use.
                            if (seekBar == null) {
                                seekBar = (SeekBar) findViewById(R.id.seekbar);
                            }
                            if (seekBar != null) {
                                seekBar.setProgress(0);
                            }
                            setCurrentTime("0:00");
                            updatePlayPauseButtons(false);
                            if (blinkTimer != null && currentTimeView != null) {
                                blinkTimer.stop();
                                currentTimeView.setVisibility(View.VISIBLE);
                            }
                            if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                                setTrackTitle("");
                            }
                        } break;
                        // Paused shows the play button and starts the blink timer that toggles the
                        // current time display.
                        case Paused: {
                            updatePlayPauseButtons(false);
                            if (blinkTimer != null) {
                                blinkTimer.start();
                            }
                        } break;
                        // Playing refreshes the seek bar, which also starts the one-second
                        // progressUpdater, shows the pause button and stops any blink with the
                        // time left visible.
                        case Playing: {
                            updateSeekBar();
                            updatePlayPauseButtons(true);
                            if (blinkTimer != null && currentTimeView != null) {
                                blinkTimer.stop();
                                currentTimeView.setVisibility(View.VISIBLE);
                            }
                        } break;
                        // Preparing shows the service's now-playing text, shows the pause button
                        // ahead of playback, stops blinking and resets progress and time to zero.
                        case Preparing: {
                            if (audioService != null) {
                                String nowPlayingText = audioService.getNowPlayingText();
                                setTrackTitle(nowPlayingText);
                            }
                            updatePlayPauseButtons(true);
                            if (blinkTimer != null && currentTimeView != null) {
                                blinkTimer.stop();
                                currentTimeView.setVisibility(View.VISIBLE);
                            }
                            if (seekBar != null) {
                                seekBar.setProgress(0);
                            }
                            setCurrentTime("0:00");
                        } break;
                        default: break;
                    }
                    // Each STATE_CHANGED broadcast redraws all rows, whatever state it carried.
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else if ("com.mivorio.dev27966.app213835.broadcast.POSITION_CHANGED".equals(action)) {
                    // The position extra is in the same units as the seek bar maximum, which
                    // updateSeekBar takes from getDuration; a missing extra gives 0.
                    if (seekBar != null) {
                        int position = intent.getIntExtra("com.mivorio.dev27966.app213835.extra.SEEK_POSITION", 0);
                        seekBar.setProgress(position);
                        setCurrentTime(TimeFormatter.format(position));
                    }
                } else if ("com.mivorio.dev27966.app213835.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                    String text = intent.getStringExtra("com.mivorio.dev27966.app213835.extra.NOW_PLAYING_TEXT");
                    // An empty text shows no_track; a non-empty text is replaced by an empty title
                    // while the service is stopped and the title is not already no_track.
                    if (text == null || text.length() == 0) {
                        text = getString(R.string.no_track);
                    } else if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped &&
                            statusText != null && !statusText.equals(getString(R.string.no_track))) {
                        text = "";
                    }
                    setTrackTitle(text);
                } else if ("com.mivorio.dev27966.app213835.broadcast.TRACK_CHANGED".equals(action)) {
                } else if ("com.mivorio.dev27966.app213835.broadcast.ERROR".equals(action)) {
                    // An error message replaces the title; a broadcast without one changes
                    // nothing.
                    String error = intent.getStringExtra("com.mivorio.dev27966.app213835.extra.ERROR_MESSAGE");
                    if (error != null) {
                        setTrackTitle(error);
                    }
                }
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev27966.app213835.SetRingtoneService.RINGTONE_SET".equals(action)) {
            } else if ("com.mivorio.dev27966.app213835.SetRingtoneService.ERROR".equals(action)) {
            }
        }
    }

    /**
     * Handles the playlist manager's replies. LOADED and EXPANDED swap in the manager's current
     * playlist with the saved repeat and shuffle modes, sync it with the service and rebuild the
     * list; NOT_LOADED falls back to a fresh expansion; an ERROR with ERROR_EXPANDING stops the
     * spinner.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev27966.app213835.Audio20680.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Computed before playlist is replaced: true when the service has no playlist or
                // one matching the old list, and it then decides whether the service is moved onto
                // the new list as well.
                boolean nowPlayingPlaylist = audioService != null
                        && (audioService.getPlaylist() == null || audioService.getPlaylist().matches(playlist));
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.PlaylistMode mode = getShuffleMode();
                // The new list comes from a static holder on the manager, not from the intent
                // extras.
                Playlist loadedPlaylist = Audio20680_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.playlistMode = mode;
                    syncPlaylistWithService(playlist);
                    setupPlaylistAdapter();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());
                    // savePlaylist also puts this list back into the manager's static holder
                    // before it sends the save request.
                    savePlaylist();
                    if (nowPlayingPlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.errorCount = 0;
                    }
                    updateSeekBar();
                    // A service left paused on this playlist restarts the blinking time display
                    // for the new list.
                    if (audioService != null && isPlaylistPlaying() && audioService.getState() == AudioService.PlaybackState.Paused) {
                        if (blinkTimer != null) {
                            blinkTimer.start();
                        }
                    }
                }
            } else if ("com.mivorio.dev27966.app213835.Audio20680.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // No usable saved copy: the playlist is rebuilt from resources, and the spinner
                // shows until EXPANDED or an ERROR arrives.
                expandPlaylist();
            } else if ("com.mivorio.dev27966.app213835.Audio20680.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                boolean nowPlayingPlaylist = audioService != null
                        && (audioService.getPlaylist() == null || audioService.getPlaylist().matches(playlist));
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.PlaylistMode mode = getShuffleMode();
                Playlist loadedPlaylist = Audio20680_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.playlistMode = mode;
                    syncPlaylistWithService(playlist);
                    setupPlaylistAdapter();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());
                    if (nowPlayingPlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.errorCount = 0;
                    }
                }
                // The spinner stops whether or not a playlist came back from the expansion.
                hideRefreshSpinner();
            } else if ("com.mivorio.dev27966.app213835.Audio20680.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            } else if ("com.mivorio.dev27966.app213835.Audio20680.PlaylistManager.broadcast.ERROR".equals(action)) {
                String statusStr = intent.getStringExtra("com.mivorio.dev27966.app213835.PlaylistManager.extra.STATUS");
                if (statusStr != null) {
                    // valueOf throws for a status string that is not the name of a PlaylistStatus
                    // constant.
                    PlaylistStatus status = PlaylistStatus.valueOf(statusStr);
                    switch (status) {
                        case ERROR_EXPANDING: {
                            // Stop the spinner.
                            hideRefreshSpinner();
                        } break;
                        default: break;
                    }
                }
            }
        }
    }

    /**
     * Cancels a running metadata lookup and forgets the pending item and the service reference;
     * the service binding and the receivers are released in onStop.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (infoTask != null) {
            infoTask.cancel(true);
            infoTask = null;
        }
        pendingItem = null;
        audioService = null;
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    /**
     * A swatch of -1 means no swatch: the controls keep their background, but the icons are still
     * retinted, and applyToolbarTheme treats a textColor of -1 as a request to use the toolbar
     * theme's text color.
     */
    @Override
    protected void onToolbarSwatchReady(int swatch, int textColor) {
        if (swatch != -1) {
            toolbarColor = swatch;
            LinearLayout controlsLayout = (LinearLayout) findViewById(R.id.music_controls);
            if (controlsLayout != null) {
                controlsLayout.setBackgroundColor(toolbarColor);
            }
        }
        applyToolbarTheme(textColor);
    }

    @Override
    protected boolean isParentReachable() {
        return themeHelper.isReachable(this, "material");
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return ANALYTICS_TYPE;
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio20680_activity_title);
    }

    /**
     * Inflates the controls, wires buttons and list, and restores saved dialog, permission and
     * refresh state. It then gets the playlist in one of three ways: a load request for an
     * expandable playlist, a direct build from resource arrays, or, when the manager is already
     * busy, only the refresh flags and spinner, with the list arriving later by broadcast.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setToolbarTitle(R.string.Audio20680_activity_title);
        // NO_ID keeps the inflated root's own id, so the music_controls layout's root decides what
        // later findViewById(R.id.music_controls) calls find; a null inflation result hides the
        // stub.
        ViewStub controlsStub = (ViewStub) findViewById(R.id.music_controls);
        if (controlsStub != null) {
            controlsStub.setLayoutResource(R.layout.music_controls);
            controlsStub.setInflatedId(View.NO_ID);
            View inflated = controlsStub.inflate();
            if (inflated == null) {
                controlsStub.setVisibility(View.GONE);
            }
        }
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            playButton.setOnClickListener(this);
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }
        ImageButton button = (ImageButton) findViewById(R.id.prev);
        if (button != null) {
            button.setOnClickListener(this);
        }
        button = (ImageButton) findViewById(R.id.next);
        if (button != null) {
            button.setOnClickListener(this);
        }
        button = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (button != null) {
            button.setOnClickListener(this);
        }
        button = (ImageButton) findViewById(R.id.indicator_repeat);
        if (button != null) {
            button.setOnClickListener(this);
        }
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        // recyclerView is used without a null check, so the layout must contain R.id.recycler;
        // fixed size lets it skip re-measuring itself when rows change.
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        boolean alreadyShowingInfo = false;
        if (appNameId == -1) {
            appNameId = AppInfo.getAppNameId(this);
        }
        // Restores the fields onSaveInstanceState wrote, under the same keys; missing ints fall
        // back to -1 for the pending request and 0 for the scroll.
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            alreadyShowingInfo = showingTrackInfo;
            lastBadUrl = savedInstanceState.getString("LastBad7Html");
            pendingType = savedInstanceState.getInt("PendingType", -1);
            pendingTrack = savedInstanceState.getInt("PendingTrack", -1);
            // A lookup that was running at save time counts as showing info, so the playlist load
            // below gets a zero max age, and the restored wait dialog restarts the lookup in
            // onPrepareDialog.
            pendingItem = savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingItem != null) {
                alreadyShowingInfo = true;
            }
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            // setTrackTitle also writes statusText, so the two stay equal after the restore.
            if (statusText != null) {
                setTrackTitle(statusText);
            }
            startProgress = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefresh = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }
        refreshPending = false;
        // When the manager is idle, whether the playlist needs expanding is decided afresh from
        // the track type and file arrays.
        if (!Audio20680_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio20680_track_types, R.array.Audio20680_track_files);
            if (playlistExpandable) {
                needRefresh = true;
                // The max age is 0 while track info is showing or being restored, and one day
                // otherwise.
                startPlaylistLoad(!showingTrackInfo && !alreadyShowingInfo ? DateUtils.DAY_IN_MILLIS : 0L);
            } else {
                // A fixed playlist is built from the four resource arrays here and shown at once,
                // with automatic saving, the saved shuffle and repeat modes, and this class as
                // owner.
                Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
                builder.name = "Audio20680/playlist_213835_27966_20680";
                Playlist.PlaylistExpander loaded = builder.addTracks(this, R.array.Audio20680_track_files,
                        R.array.Audio20680_track_titles,
                        R.array.Audio20680_track_descriptions,
                        R.array.Audio20680_track_types);
                loaded.saveMode = Playlist.SaveMode.AUTOMATIC;
                loaded.playlistMode = getShuffleMode();
                loaded.repeatMode = getRepeatMode();
                loaded.ownerClassName = getClass().getName();
                playlist = loaded.build();
                setupPlaylistAdapter();
            }
        } else {
            // While the manager is busy, a fresh start recomputes both flags, but a recreation
            // keeps the restored ones; the list then arrives through PlaylistManagerReceiver,
            // registered in onStart.
            if (savedInstanceState == null) {
                needRefresh = playlistExpandable = Playlist.isExpandable(this, R.array.Audio20680_track_types, R.array.Audio20680_track_files);
            }
            if (Audio20680_PlaylistManager.isExpanding(this)) {
                showRefreshSpinner();
            }
        }

        // Hardware volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        LinearLayout adLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdHelper.loadAd(this, adLayout);
        Display display = ((WindowManager) this.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            this.rotation = display.getRotation();
        }

        // Passing -1 makes applyToolbarTheme take the tint from the toolbar theme until a palette
        // swatch arrives.
        applyToolbarTheme(-1);
    }

    /**
     * Saves scroll position and playback state on each pause, so setupPlaylistAdapter can restore
     * the scroll on the next build.
     */
    @Override
    protected void onPause() {
        super.onPause();
        savePlaybackState();
        configRetained = false;
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    /**
     * Binds AudioService and registers the three receivers; the bindRequested flag and the null
     * checks stop a second onStart from binding or registering twice, and onStop undoes all of it.
     */
    @Override
    protected void onStart() {
        super.onStart();
        playerType = PodcastPreferences.getPlayerType(this);
        // bindRequested marks a bind in flight, so a start before onServiceConnected does not bind
        // again.
        if (!serviceBound && !bindRequested) {
            bindRequested = true;
            Intent intent = new Intent("com.mivorio.dev27966.app213835.audio.action.START",
                    null, this, AudioService.class);
            intent.putExtra("com.mivorio.dev27966.app213835.extra.PLAYER_TYPE", 0);
            bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
        }
        if (audioReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev27966.app213835.broadcast.STATE_CHANGED");
            filter.addAction("com.mivorio.dev27966.app213835.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.mivorio.dev27966.app213835.broadcast.POSITION_CHANGED");
            filter.addAction("com.mivorio.dev27966.app213835.broadcast.TRACK_CHANGED");
            filter.addAction("com.mivorio.dev27966.app213835.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioReceiver = new AudioServiceReceiver();
            if (audioReceiver != null) {
                registerReceiver(audioReceiver, filter);
            }
        }
        if (ringtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev27966.app213835.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.mivorio.dev27966.app213835.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                registerReceiver(ringtoneReceiver, filter);
            }
        }
        if (playlistReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev27966.app213835.Audio20680.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.mivorio.dev27966.app213835.Audio20680.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.mivorio.dev27966.app213835.Audio20680.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.mivorio.dev27966.app213835.Audio20680.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.mivorio.dev27966.app213835.Audio20680.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                registerReceiver(playlistReceiver, filter);
            }
        }
        // The seek bar is refreshed even before the service connects; without a service playing
        // this playlist it is disabled.
        updateSeekBar();
    }

    /**
     * Saves an expandable playlist unless the manager is already saving or expanding, cancels the
     * cache task, unbinds, unregisters receivers and drops cached views, which later code looks up
     * again.
     */
    @Override
    protected void onStop() {
        super.onStop();
        if (playlistExpandable && !Audio20680_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }
        if (cacheTask != null) {
            cacheTask.cancel(true);
            cacheTask = null;
        }
        if (serviceBound || bindRequested) {
            // unbindService runs also when only a bind was requested, because a binding made by
            // bindService stays registered until unbound, whether or not onServiceConnected has
            // run.
            unbindService(serviceConnection);
            serviceBound = false;
            bindRequested = false;
        }
        if (audioReceiver != null) {
            unregisterReceiver(audioReceiver);
            audioReceiver = null;
        }
        if (ringtoneReceiver != null) {
            unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }
        if (playlistReceiver != null) {
            unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }
        // titleView and seekBar are cleared so the next updates look them up again against the
        // current layout.
        titleView = null;
        seekBar = null;
        // Hiding the spinner also clears startProgress, so a menu built after the restart does not
        // show a stale spinner.
        hideRefreshSpinner();
    }

    /**
     * tintColor colors the transport icons and time texts; inactiveTint colors shuffle and repeat
     * when off. Both start at the same value until applyToolbarTheme replaces them.
     */
    private int tintColor = -536870913;
    private int inactiveTint = -536870913;

    /**
     * With nuColor -1, tintColor comes from the text color of a context themed with the
     * toolbar_theme attribute, if the theme sets one, and otherwise stays as it was; any other
     * nuColor is used as is. inactiveTint then comes from getInactiveColor on that theme, or
     * equals tintColor when none is set. Shuffle and repeat start at inactiveTint until their
     * update methods recolor them.
     */
    private void applyToolbarTheme(int nuColor) {
        if (nuColor == -1) {
            int colorResId = ThemeUtils.getResourceId(this, R.attr.toolbar_theme);
            if (colorResId != 0) {
                tintColor = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, colorResId));
            }
        } else {
            tintColor = nuColor;
        }
        inactiveTint = tintColor;
        int colorResId = ThemeUtils.getResourceId(this, R.attr.toolbar_theme);
        if (colorResId != 0) {
            inactiveTint = ThemeUtils.getInactiveColor(ThemeUtils.getThemedContext(this, colorResId), tintColor);
        }
        ImageView image = (ImageView) findViewById(R.id.play);
        if (image != null) {
            image.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
        }
        image = (ImageView) findViewById(R.id.pause);
        if (image != null) {
            image.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
        }
        TextView text = (TextView) findViewById(R.id.track_title);
        if (text != null) {
            text.setTextColor(tintColor);
        }
        text = (TextView) findViewById(R.id.time_current);
        if (text != null) {
            text.setTextColor(tintColor);
        }
        image = (ImageView) findViewById(R.id.prev);
        if (image != null) {
            image.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
        }
        image = (ImageView) findViewById(R.id.next);
        if (image != null) {
            image.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
        }
        image = (ImageView) findViewById(R.id.indicator_shuffle);
        if (image != null) {
            image.setColorFilter(inactiveTint, PorterDuff.Mode.SRC_IN);
        }
        image = (ImageView) findViewById(R.id.indicator_repeat);
        if (image != null) {
            image.setColorFilter(inactiveTint, PorterDuff.Mode.SRC_IN);
        }
        text = (TextView) findViewById(R.id.time_total);
        if (text != null) {
            text.setTextColor(tintColor);
        }
    }

    /**
     * On return from the background, an expandable playlist refreshes its ad and reacts to the
     * manager's status: EXPANDED starts a new expansion, SAVED reloads the saved copy with a
     * one-day age limit, and other statuses do nothing.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        if (playlistExpandable) {
            AdHelper.refresh();
            PlaylistStatus status = Audio20680_PlaylistManager.getStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                startPlaylistLoad(DateUtils.DAY_IN_MILLIS);
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        configRetained = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Writes the pending request, dialog contents, refresh flags and title under the keys onCreate
     * reads. The scroll offset is read from the live dialog only while it is showing; otherwise no
     * TrackInfoScrollY is written and onCreate falls back to 0.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (pendingItem != null) {
            outState.putParcelable("GettingTrackInfo", pendingItem);
        }
        outState.putString("LastBad7Html", lastBadUrl);
        outState.putInt("PendingType", pendingType);
        outState.putInt("PendingTrack", pendingTrack);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if (showingTrackInfo && trackInfoView != null) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY(); 
                outState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        outState.putString("TrackInfoTitle", trackInfoTitle);
        outState.putString("TrackInfoAlbum", trackInfoAlbum);
        outState.putString("TrackInfoArtist", trackInfoArtist);
        outState.putString("TrackInfoYear", trackInfoYear);
        outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outState.putString("TrackInfoDescription", trackInfoDescription);
        outState.putBoolean("StartProgressWhenActionReady", startProgress);
        outState.putBoolean("NeedRefreshAction", needRefresh);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    /**
     * Builds each managed dialog once. The info dialog inflates audio_track_info into
     * trackInfoView for onPrepareDialog to fill, and closing it clears showingTrackInfo. The wait
     * dialog is an indeterminate spinner whose cancel stops the lookup and removes the dialog so
     * it is built anew next time.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;
        switch (id) {
            case DIALOG_TRACK_INFO: {
                LayoutInflater factory = LayoutInflater.from(this);
                // trackInfoView is kept so onPrepareDialog and onSaveInstanceState can reach the
                // dialog's child views.
                trackInfoView = factory.inflate(R.layout.audio_track_info, null);
                dialog = new AlertDialog.Builder(this)
                        .setTitle(R.string.track_info_dialog_title)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public final void onClick(DialogInterface dialog, int which) {
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public final void onCancel(DialogInterface dialog) {
                                showingTrackInfo = false;
                            }
                        })
                        .create();
                break;
            }
            case DIALOG_INFO_WAIT: {
                ProgressDialog progressDialog = new ProgressDialog(this);
                dialog = progressDialog;
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        // Cancel acts only while a lookup is still running; once showTrackInfo has
                        // cleared infoTask it does nothing.
                        if (infoTask != null) {
                            infoTask.cancel(true);
                            infoTask = null;
                            pendingItem = null;
                            removeDialog(DIALOG_INFO_WAIT);
                        }
                    }
                });
                break;
            }
            default: {
                dialog = super.onCreateDialog(id);
            }
        }
        return dialog;
    }

    /**
     * Runs before each show of a managed dialog. For the info dialog it copies the trackInfo
     * fields into trackInfoView; for the wait dialog it starts the lookup for pendingItem, so a
     * wait dialog restored after recreation restarts the lookup.
     */
    @Override
    protected void onPrepareDialog(int id, final Dialog dialogParam) {
        super.onPrepareDialog(id, dialogParam);
        switch (id) {
            case DIALOG_TRACK_INFO: {
                // Nothing is filled unless showingTrackInfo is set and the view exists.
                if (showingTrackInfo && trackInfoView != null) {
                    View dialogView = trackInfoView;
                    TextView textView = (TextView) dialogView.findViewById(R.id.title_text);
                    if (textView != null) {
                        // A null or empty title shows track_has_no_title instead.
                        if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
                            textView.setText(trackInfoTitle);
                        } else {
                            textView.setText(getString(R.string.track_has_no_title));
                        }
                    }
                    View heading = dialogView.findViewById(R.id.artist_heading);
                    View divider = dialogView.findViewById(R.id.artist_line);
                    textView = (TextView) dialogView.findViewById(R.id.artist_text);
                    // Artist, album, year, shoutcast and description each have a heading, a
                    // divider and a text; all three are shown when the text is non-empty and set
                    // to GONE otherwise, so empty sections take no space.
                    if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (divider != null) {
                            divider.setVisibility(View.VISIBLE);
                        }
                        if (textView != null) {
                            textView.setText(trackInfoArtist);
                            textView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (heading != null) {
                            heading.setVisibility(View.GONE);
                        }
                        if (divider != null) {
                            divider.setVisibility(View.GONE);
                        }
                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }
                    heading = dialogView.findViewById(R.id.album_heading);
                    divider = dialogView.findViewById(R.id.album_line);
                    textView = (TextView) dialogView.findViewById(R.id.album_text);
                    if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (divider != null) {
                            divider.setVisibility(View.VISIBLE);
                        }
                        if (textView != null) {
                            textView.setText(trackInfoAlbum);
                            textView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (heading != null) {
                            heading.setVisibility(View.GONE);
                        }
                        if (divider != null) {
                            divider.setVisibility(View.GONE);
                        }
                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }
                    heading = dialogView.findViewById(R.id.year_heading);
                    divider = dialogView.findViewById(R.id.year_line);
                    textView = (TextView) dialogView.findViewById(R.id.year_text);
                    if (trackInfoYear != null && trackInfoYear.length() > 0) {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (divider != null) {
                            divider.setVisibility(View.VISIBLE);
                        }
                        if (textView != null) {
                            textView.setText(trackInfoYear);
                            textView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (heading != null) {
                            heading.setVisibility(View.GONE);
                        }
                        if (divider != null) {
                            divider.setVisibility(View.GONE);
                        }
                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }
                    heading = dialogView.findViewById(R.id.shoutcast_heading);
                    divider = dialogView.findViewById(R.id.shoutcast_line);
                    textView = (TextView) dialogView.findViewById(R.id.shoutcast_text);
                    if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (divider != null) {
                            divider.setVisibility(View.VISIBLE);
                        }
                        if (textView != null) {
                            textView.setText(trackInfoShoutcast);
                            textView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (heading != null) {
                            heading.setVisibility(View.GONE);
                        }
                        if (divider != null) {
                            divider.setVisibility(View.GONE);
                        }
                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }
                    heading = dialogView.findViewById(R.id.description_heading);
                    divider = dialogView.findViewById(R.id.description_line);
                    textView = (TextView) dialogView.findViewById(R.id.description_text);
                    if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (divider != null) {
                            divider.setVisibility(View.VISIBLE);
                        }
                        if (textView != null) {
                            textView.setText(trackInfoDescription);
                            textView.setVisibility(View.VISIBLE);
                            // The saved offset is applied in a post so it runs after the new text
                            // is laid out; the scroll is restored only when a description is
                            // shown.
                            final ScrollView scrollView = (ScrollView) dialogView.findViewById(R.id.scrollview);
                            if (scrollView != null) {
                                scrollView.post(new Runnable() {
                                    @Override
                                    public final void run() {
                                        scrollView.scrollTo(0, trackInfoScrollY);
                                    }
                                });
                            }
                        }
                    } else {
                        if (heading != null) {
                            heading.setVisibility(View.GONE);
                        }
                        if (divider != null) {
                            divider.setVisibility(View.GONE);
                        }
                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }
                }
            } break;
            case DIALOG_INFO_WAIT: {
                // A null pendingItem leaves nothing to look up, so the wait dialog removes itself
                // in a post, after the current show completes.
                final AudioItem item = pendingItem;
                if (item != null) {
                    // Live streams are looked up online, unless the URI equals lastBadUrl. In
                    // that case the dialog opens straight away with no server info.
                    if (item.trackType.isLiveStream()) {
                        if (isNotLastBad(item.uri)) {
                            pendingItem = item;
                            // Stream info is fetched for item.uri; the listener and failure
                            // objects are built with this activity and the item so the outcome
                            // comes back here.
                            OnlineInfoTask task = new OnlineInfoTask(new Audio20680_StreamInfoListener(this, item), new Audio20680_StreamInfoFailure(this));
                            infoTask = task;
                            task.execute(new String[]{item.uri});
                        } else {
                            showTrackInfo(item, ItemResult.empty());
                        }
                    } else {
                        // Non-stream tracks read their tags: bundled assets through an asset file
                        // descriptor, other items through FileInfoTask with their URI string.
                        pendingItem = item;
                        final MetadataReceiver listener = new Audio20680_TagInfoReceiver(this, item);
                        if (item.isAsset()) {
                            MetadataRetrieverTask task = new MetadataRetrieverTask(listener);
                            infoTask = task;
                            try {
                                String uri = item.uri;
                                // A wait dialog restored after a rotation runs before an expandable playlist is loaded.
                                String dataDir = playlist != null ? playlist.folder : null;
                                // Example: folder "music" and uri "a.mp3" open the asset
                                // "music/a.mp3"; a null or empty folder leaves the uri as is.
                                if (dataDir != null && !"".equals(dataDir)) {
                                    uri = dataDir + "/" + uri;
                                }
                                AssetFileDescriptor afd = getAssets().openFd(uri);
                                task.execute(new AssetFileDescriptor[]{ afd });
                            } catch (IOException e) {
                                e.printStackTrace();
                                infoTask = null;
                                pendingItem = null;
                                if (handler != null) {
                                    handler.post(new Audio20680_MissingAssetInfo(this, item));
                                }
                            }
                        } else {
                            FileInfoTask task = new FileInfoTask(listener);
                            infoTask = task;
                            task.execute(new String[]{item.uri});
                        }
                    }
                } else if (handler != null) {
                    handler.post(new Runnable() {
                        @Override
                        public final void run() {
                            removeDialog(DIALOG_INFO_WAIT);
                        }
                    });
                }
            } break;
        }
    }

    /**
     * Checks the submenu entries that match the saved shuffle and repeat modes each time the menu
     * is about to show.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        boolean result = true;
        MenuItem item = menu.findItem(R.id.shuffle_mode);
        if (item != null) {
            SubMenu subMenu = item.getSubMenu();
            if (subMenu != null) {
                Playlist.PlaylistMode mode = getShuffleMode();
                // Any shuffle mode other than SEQUENTIAL checks shuffle_mode_on.
                int id = (mode == Playlist.PlaylistMode.SEQUENTIAL ?
                        R.id.shuffle_mode_off : R.id.shuffle_mode_on);
                item = subMenu.findItem(id);
                if (item != null) {
                    item.setChecked(true);
                }
            }
        }
        item = menu.findItem(R.id.repeat_mode);
        if (item != null) {
            SubMenu subMenu = item.getSubMenu();
            if (subMenu != null) {
                Playlist.RepeatMode mode = getRepeatMode();
                // Starts at off so a mode matching no case still checks an entry.
                int id = R.id.repeat_mode_off; 
                switch (mode) {
                    case OFF: {
                        id = R.id.repeat_mode_off;
                    } break;
                    case ONE_TRACK: {
                        id = R.id.repeat_mode_single;
                    } break;
                    case ALL_TRACKS: {
                        id = R.id.repeat_mode_all;
                    } break;
                }
                item = subMenu.findItem(id);
                if (item != null) {
                    item.setChecked(true);
                }
            }
        }
        result = super.onPrepareOptionsMenu(menu);
        return result;
    }

    /**
     * Inflates the options menu, pins share to the action bar with its icon when sharing is on,
     * and keeps refresh only when needRefresh is set. A spinner requested before the menu existed,
     * recorded in startProgress, is shown once refreshMenuItem is set.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        boolean result = true;
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);
        if (shareEnabled) {
            MenuItem item = menu.findItem(R.id.share);
            if (item != null) {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (item != null) {
                    item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    int shareIcon = R.drawable.ic_share_black_24dp;
                    item.setIcon(shareIcon);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }
        // needRefresh decides both whether refresh exists and whether refreshMenuItem is kept for
        // the spinner.
        if (needRefresh) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (startProgress) {
                showRefreshSpinner();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        result = super.onCreateOptionsMenu(inflater, menu, false);
        return result;
    }

    /**
     * Handles the options menu; items left unhandled, including both shuffle entries and repeat
     * entries without a playlist, fall through to super.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int itemId = item.getItemId();
        boolean handled = false;
        switch (itemId) {
            case R.id.goto_current_track: {
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
            } break;
            case R.id.share: {
                // Share text prefers the service's now-playing text plus a remote URI when the
                // service is prepared, then describeTrack of the playlist's current item, then the
                // app name.
                String text = "";
                if (audioService != null && audioService.isPrepared()) {
                    String nowPlaying = audioService.getNowPlayingText();
                    // The no_track placeholder is never shared as a title.
                    if (nowPlaying != null && nowPlaying.length() > 0 &&
                            !nowPlaying.equals(getString(R.string.no_track))) {
                        text = getString(R.string.listening_to, nowPlaying);
                    }
                    AudioItem audioItem = audioService.getCurrentItem();
                    // Example: now-playing "Song" and a remote item give the listening_to text for
                    // "Song", one space, then the item's uri.
                    if (audioItem != null && audioItem.isRemote()) {
                        if (text.length() > 0) {
                            text = text + " ";
                        }
                        text = text + audioItem.uri;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    text = describeTrack(playlist.getCurrentItem());
                }
                if (text.length() == 0) {
                    text = getString(R.string.listening_to, AppInfo.getAppName(this, appNameId));
                }
                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, text);
                startActivity(intent);
                handled = true;
            } break;
            case R.id.refresh: {
                // Scroll and state are saved before the expansion replaces the list, so
                // setupPlaylistAdapter can restore the scroll afterwards.
                savePlaybackState();
                expandPlaylist();
                buildEventName();
                getActivityTitleForAnalytics();
                handled = true;
            } break;
            case R.id.stop: {
                // Stop is sent as a start command carrying the service's stop action, not as a
                // direct call.
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getActionStop(),
                            null, this, audioService.getClass());
                    startService(intent);
                }
                handled = true;
            } break;
            // Shuffle entries call setPlaylistMode with no toast message, unlike the shuffle
            // button.
            case R.id.shuffle_mode_on: {
                setPlaylistMode(Playlist.PlaylistMode.SHUFFLE, null);
            } break;
            case R.id.shuffle_mode_off: {
                setPlaylistMode(Playlist.PlaylistMode.SEQUENTIAL, null);
            } break;
            case R.id.repeat_mode_off: {
                // Repeat changes need a playlist; without one the item goes to super.
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                }
            } break;
            case R.id.repeat_mode_single: {
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                }
            } break;
            case R.id.repeat_mode_all: {
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }
            } break;
        }
        if (!handled) {
            handled = super.onOptionsItemSelected(item);
        }
        return handled;
    }

    /**
     * The item id is the row position and the group id is the action, both set in
     * onCreateTrackContextMenu. An id of -1 goes to super. The three sound entries go through the
     * write-settings check first, then the storage permission, then setRingtone.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        boolean handled = false;
        int itemId = item.getItemId();
        if (itemId != -1) {
            handled = true;
            int groupId = item.getGroupId();
            switch (groupId) {
                case GROUP_RINGTONE: {
                    if (ringtoneEnabled) {
                        if (canWriteSettings()) {
                            ensureStorageAndSave(1, itemId);
                        } else {
                            requestWriteSettings(1, itemId);
                        }
                    }
                } break;
                case GROUP_NOTIFICATION_SOUND: {
                    if (notificationEnabled) {
                        if (canWriteSettings()) {
                            ensureStorageAndSave(2, itemId);
                        } else {
                            requestWriteSettings(2, itemId);
                        }
                    }
                } break;
                case GROUP_ALARM_SOUND: {
                    if (alarmEnabled) {
                        if (canWriteSettings()) {
                            ensureStorageAndSave(3, itemId);
                        } else {
                            requestWriteSettings(3, itemId);
                        }
                    }
                } break;
                case GROUP_SHARE: {
                    if (shareEnabled) {
                        // The intent stays null on each failure path, so a send activity starts
                        // only when an item was found.
                        Intent intent = null;
                        if (playlist != null) {
                            AudioItem audioItem = playlist.getItem(itemId);
                            if (audioItem != null) {
                                String text = describeTrack(audioItem);
                                if (text.length() == 0) {
                                    text = getString(R.string.listening_to, AppInfo.getAppName(this, appNameId));
                                }
                                intent = new Intent(Intent.ACTION_SEND);
                                intent.setType("text/plain");
                                intent.putExtra(Intent.EXTRA_TEXT, text);
                            } else {
                                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                            }
                        } else {
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }
                        if (intent != null) {
                            startActivity(intent);
                        }
                    }
                } break;
                case GROUP_TRACK_INFO: {
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(itemId);
                        if (audioItem != null) {
                            // The item reaches the wait dialog through pendingItem;
                            // onPrepareDialog then starts the right lookup for it.
                            pendingItem = audioItem;
                            showDialog(DIALOG_INFO_WAIT);
                        }
                    }
                } break;
                case GROUP_DOWNLOAD_ITEM: {
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(itemId);
                        if (audioItem != null && audioItem.isDownloadable()) {
                            boolean isLiveStream = audioItem.trackType.isLiveStream();
                            if (!isLiveStream) {
                                // With the cache service bound the download starts directly;
                                // otherwise a DOWNLOAD intent to AudioCacheService carries the
                                // URI, with AUTOPLAY true here and false for the download-only
                                // entry.
                                if (cacheService != null) {
                                    cacheService.startDownload(audioItem.uri, false, true);
                                } else {
                                    Intent intent = new Intent("com.mivorio.dev27966.app213835.AudioCache.action.DOWNLOAD",
                                            null, getApplicationContext(), AudioCacheService.class);
                                    intent.putExtra("com.mivorio.dev27966.app213835.extra.FROM_URI", audioItem.uri);
                                    intent.putExtra("com.mivorio.dev27966.app213835.extra.AUTOPLAY", true);
                                    startService(intent);
                                }
                                buildEventName();
                                getActivityTitleForAnalytics();
                            }
                        }
                    }
                } break;
                // Same path as the download entry above, but the direct call and the intent both
                // ask for no autoplay.
                case GROUP_DOWNLOAD_ONLY: {
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(itemId);
                        if (audioItem != null && audioItem.isDownloadable()) {
                            boolean isLiveStream = audioItem.trackType.isLiveStream();
                            if (!isLiveStream) {
                                if (cacheService != null) {
                                    cacheService.startDownload(audioItem.uri, false, false);
                                } else {
                                    Intent intent = new Intent("com.mivorio.dev27966.app213835.AudioCache.action.DOWNLOAD",
                                            null, getApplicationContext(), AudioCacheService.class);
                                    intent.putExtra("com.mivorio.dev27966.app213835.extra.FROM_URI", audioItem.uri);
                                    intent.putExtra("com.mivorio.dev27966.app213835.extra.AUTOPLAY", false);
                                    startService(intent);
                                }
                            }
                        }
                    }
                } break;
                case GROUP_CANCEL_DOWNLOAD: {
                    // Cancelling needs the bound cache service; there is no intent path here.
                    if (playlist != null && cacheService != null) {
                        AudioItem audioItem = playlist.getItem(itemId);
                        if (audioItem != null) {
                            cacheService.cancelDownload(audioItem.uri);
                        }
                    }
                } break;
                case GROUP_PLAY_ITEM: {
                    playTrack(itemId);
                    buildEventName();
                    getActivityTitleForAnalytics();
                } break;
                case GROUP_PLAY_TRACK: {
                    playTrack(itemId);
                    buildEventName();
                    getActivityTitleForAnalytics();
                } break;
                case GROUP_PAUSE_PLAYBACK: {
                    if (audioService != null && playlist != null) {
                        // Pause and stop act only on the row the service is playing from this
                        // playlist; other rows do nothing.
                        boolean isCurrentTrack = (playlist.matches(audioService.getPlaylist()) &&
                                playlist.isCurrentIndex(itemId));
                        if (isCurrentTrack) {
                            audioService.errorCount = 0;
                            audioService.setUseCache(false);
                            Intent intent = new Intent(audioService.getActionPause(),
                                    null, this, audioService.getClass());
                            startService(intent);
                        }
                    }
                } break;
                case GROUP_STOP_PLAYBACK: {
                    if (audioService != null && playlist != null) {
                        boolean isCurrentTrack = (playlist.matches(audioService.getPlaylist()) &&
                                playlist.isCurrentIndex(itemId));
                        if (isCurrentTrack) {
                            audioService.errorCount = 0;
                            audioService.setUseCache(false);
                            Intent intent = new Intent(audioService.getActionStop(),
                                    null, this, audioService.getClass());
                            startService(intent);
                        }
                    }
                } break;
                case GROUP_CLEAR_PLAYBACK: {
                    if (audioService != null && playlist != null) {
                        // For the current track the player rewinds to 0 and the cached position
                        // resets; for other rows only the cached position resets, which needs the
                        // cache service. The list redraws when either happened.
                        boolean clearPlayer = (playlist.matches(audioService.getPlaylist()) &&
                                playlist.isCurrentIndex(itemId));
                        boolean refresh = false;
                        if (clearPlayer) {
                            audioService.errorCount = 0;
                            audioService.setUseCache(false);
                            audioService.seekTo(0);
                            if (cacheService != null) {
                                cacheService.setPlaybackPosition(playlist.getUri(itemId), 0);
                            }
                            refresh = true;
                        } else if (cacheService != null) {
                            cacheService.setPlaybackPosition(playlist.getUri(itemId), 0);
                            refresh = true;
                        }
                        if (refresh) {
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                } break;
                case GROUP_DELETE_CACHED_FILE: {
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(itemId);
                        if (audioItem != null) {
                            // Deletion uses the bound cache service or, failing that, a DELETE
                            // intent to AudioCacheService carrying the URI.
                            if (cacheService != null) {
                                cacheService.deleteCachedFile(audioItem.uri);
                            } else {
                                Intent intent = new Intent("com.mivorio.dev27966.app213835.AudioCache.action.DELETE",
                                        null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.mivorio.dev27966.app213835.extra.FROM_URI", audioItem.uri);
                                startService(intent);
                            }
                        }
                    }
                } break;
                default: {
                    handled = super.onContextItemSelected(item);
                }
            }
        } else {
            handled = super.onContextItemSelected(item);
        }
        return handled;
    }

    /**
     * Maps a RingtoneManager type to its label for the error toasts; any other type throws
     * IllegalArgumentException.
     */
    private String getTypeLabel(int ringtoneType) {
        String label;
        switch (ringtoneType) {
            case RingtoneManager.TYPE_ALARM: {
                label = getString(R.string.alarm_sound);
            } break;
            case RingtoneManager.TYPE_NOTIFICATION: {
                label = getString(R.string.notification_sound);
            } break;
            case RingtoneManager.TYPE_RINGTONE: {
                label = getString(R.string.ringtone);
            } break;
            default: {
                throw new IllegalArgumentException("Invalid type: " + ringtoneType);
            }
        }
        return label;
    }

    /**
     * Checks in order that external storage is mounted, a playlist exists, the position is valid,
     * the item is not a live stream and, for ringtones, that a phone radio exists; each failure
     * toasts its own reason. On success SetRingtoneService gets the item, the playlist folder and
     * the type.
     */
    private void setRingtone(int position, int ringtoneType) {
        String status = Environment.getExternalStorageState();
        if (Environment.MEDIA_MOUNTED.equals(status)) {
            if (playlist != null) {
                AudioItem audioItem = null;
                if (playlist.isValidIndex(position)) {
                    audioItem = playlist.getItem(position);
                }
                if (audioItem != null) {
                    boolean isLiveStream = audioItem.trackType.isLiveStream();
                    if (!isLiveStream) {
                        // Notification and alarm sounds go ahead without telephony; only the
                        // ringtone type is refused.
                        if (!hasTelephony() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
                            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        } else {
                            Intent intent = new Intent(this, SetRingtoneService.class);
                            intent.putExtra("com.mivorio.dev27966.app213835.SetRingtoneService.AUDIO_ITEM", audioItem);
                            intent.putExtra("com.mivorio.dev27966.app213835.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                            intent.putExtra("com.mivorio.dev27966.app213835.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                            startService(intent);
                        }
                    } else {
                        Toast.makeText(this,
                                getString(R.string.unable_to_set_live_stream, getTypeLabel(ringtoneType)),
                                Toast.LENGTH_LONG).show();
                    }
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this,
                    getString(R.string.unable_to_set_no_external_storage, getTypeLabel(ringtoneType)),
                    Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Saves in the activity's own preferences the first fully visible row and, with a playlist,
     * its player state and current index. This file is separate from PREFS_NAME, which holds the
     * modes.
     */
    private void savePlaybackState() {
        if (layoutManager != null) {
            // -1 means no row is fully visible, as with an empty list, and is stored as 0.
            int visiblePosition = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (visiblePosition == -1) {
                visiblePosition = 0;
            }
            SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", visiblePosition);
                    if (playlist != null) {
                        editor.putString("playerState", playlist.playerState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    /**
     * True when a service is bound and holds a playlist matching this screen's; broadcasts, seek
     * updates and previous/next routing depend on it.
     */
    private boolean isPlaylistPlaying() {
        return (audioService != null &&
                playlist != null &&
                playlist.matches(audioService.getPlaylist()));
    }

    /**
     * Before Android M there is no separate write-settings grant, so this returns true; from M on
     * it asks Settings.System.canWrite.
     */
    private boolean canWriteSettings() {
        boolean result = true;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            result = Settings.System.canWrite(this);
        }
        return result;
    }

    /**
     * Assumes telephony unless the TelephonyManager reports PHONE_TYPE_NONE; a missing manager
     * counts as having telephony.
     */
    private boolean hasTelephony() {
        boolean result = true;
        TelephonyManager manager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        if (manager != null && manager.getPhoneType() == TelephonyManager.PHONE_TYPE_NONE) {
            result = false;
        }
        return result;
    }

    /**
     * Reads the saved repeat mode, defaulting to OFF when none is saved. The playlist, service and
     * OFF fallbacks below apply only when the preferences object is null.
     */
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode mode = null;
        SharedPreferences prefs = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        if (prefs != null) {
            String modeStr = prefs.getString(REPEATMODE_PREF_KEY,
                    Playlist.RepeatMode.OFF.name());
            // valueOf throws if the stored name is not a RepeatMode constant.
            mode = Playlist.RepeatMode.valueOf(modeStr);
        }
        if (mode == null) {
            if (playlist != null) {
                mode = playlist.repeatMode;
            } else if (audioService != null) {
                mode = audioService.getRepeatMode();
            } else {
                mode = Playlist.RepeatMode.OFF;
            }
        }
        return mode;
    }

    /**
     * Reads the saved shuffle mode, defaulting to SEQUENTIAL; valueOf throws for an unknown stored
     * name, and the later fallbacks run only when the preferences object is null.
     */
    private Playlist.PlaylistMode getShuffleMode() {
        Playlist.PlaylistMode mode = null;
        SharedPreferences prefs = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        if (prefs != null) {
            String modeStr = prefs.getString(PLAYLISTMODE_PREF_KEY,
                    Playlist.PlaylistMode.SEQUENTIAL.name());
            mode = Playlist.PlaylistMode.valueOf(modeStr);
        }
        if (mode == null) {
            if (playlist != null) {
                mode = playlist.playlistMode;
            } else if (audioService != null) {
                mode = audioService.getPlaylistMode();
            } else {
                mode = Playlist.PlaylistMode.SEQUENTIAL;
            }
        }
        return mode;
    }

    /**
     * Asks the playlist manager to rebuild the playlist from the four resource arrays and save it
     * to the JSON file afterwards; the result comes back as PLAYLIST_EXPANDED or an ERROR
     * broadcast.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.mivorio.dev27966.app213835.Audio20680.PlaylistManager.action.EXPAND", null,
                getApplicationContext(), Audio20680_PlaylistManager.class);
        Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
        builder.name = "Audio20680/playlist_213835_27966_20680";
        builder.saveMode = Playlist.SaveMode.AUTOMATIC;
        builder.playlistMode = getShuffleMode();
        builder.repeatMode = getRepeatMode();
        builder.ownerClassName = getClass().getName();
        // A playlist built with the name, save mode, saved modes and owner but without any
        // addTracks call is placed in the manager's static holder before the service starts.
        Audio20680_PlaylistManager.setCurrentPlaylist(builder.build());
        intent.putExtra("com.mivorio.dev27966.app213835.PlaylistManager.extra.FILES_RES_ID", R.array.Audio20680_track_files);
        intent.putExtra("com.mivorio.dev27966.app213835.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio20680_track_titles);
        intent.putExtra("com.mivorio.dev27966.app213835.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio20680_track_descriptions);
        intent.putExtra("com.mivorio.dev27966.app213835.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio20680_track_types);
        intent.putExtra("com.mivorio.dev27966.app213835.PlaylistManager.extra.FILENAME", "Audio20680_playlist.json");
        intent.putExtra("com.mivorio.dev27966.app213835.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        // The spinner shows at once, or waits in startProgress until the menu exists.
        showRefreshSpinner();
    }

    /**
     * Sets the current index, then, if the adapter has an item there and a service reference
     * exists, hands the playlist to the service and starts it on that index. The title view is
     * dropped so the next update finds it again.
     */
    private void playTrack(int position) {
        if (playlist != null) {
            playlist.setCurrentIndex(position);
        }
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem audioItem = adapter != null ? adapter.getItem(position) : null;
        if (audioItem != null) {
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.errorCount = 0;
                audioService.setUseCache(false);
                Intent intent = new Intent(audioService.getActionPlay(),
                        null, this, audioService.getClass());
                intent.putExtra("com.mivorio.dev27966.app213835.extra.TRACK_INDEX", position);
                startService(intent);
                titleView = null;
                // serviceBound can be false with audioService set after onServiceDisconnected,
                // which keeps the reference; the same intent is then used to bind again.
                if (!serviceBound) {
                    bindRequested = true;
                    bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
                } else {
                    updateSeekBar();
                }
            }
        }
    }

    /**
     * Creates the PlaylistAdapter on first use, passing this activity as context and both
     * listeners, or gives the existing adapter the new playlist. It then scrolls to the saved
     * listIndex.
     */
    void setupPlaylistAdapter() {  
        if (recyclerView != null) {
            if (recyclerView.getAdapter() == null) {
                recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio20680)); 
            } else {
                PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.setPlaylist(playlist);
                }
            }
            SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
            if (prefs != null) {
                int visiblePosition = prefs.getInt("listIndex", 0);
                if (layoutManager != null) {
                    layoutManager.scrollToPosition(visiblePosition);
                }
            }
            // When a refresh asked for playback, track 0 starts if the service is stopped, or
            // paused on another playlist; the request is cleared either way.
            if (refreshPending && playlist != null && audioService != null) {
                boolean nowPlayingPlaylist = playlist.matches(audioService.getPlaylist());
                boolean needPlay = false;
                if ((audioService.isStopped())) {
                    needPlay = true;
                } else if (audioService.isPaused() && !nowPlayingPlaylist) {
                    needPlay = true;
                }
                if (needPlay) {
                    playTrack(0);
                }
                refreshPending = false;
            }
        }
    }

    /**
     * Places playlist in the manager's static holder and asks the manager to write it to the JSON
     * file; the outcome arrives as PLAYLIST_SAVED or ERROR.
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.mivorio.dev27966.app213835.Audio20680.PlaylistManager.action.SAVE", null,
                this, Audio20680_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev27966.app213835.PlaylistManager.extra.FILENAME", "Audio20680_playlist.json");
        Audio20680_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    /**
     * When set, the next adapter setup or service connection plays track 0 and clears it.
     */
    private boolean refreshPending;

    /**
     * Routes the control buttons to the service or the local playlist; a null view does nothing.
     */
    @Override
    public void onClick(View view) {
        if (view != null) {
            int id = view.getId();
            if (id == R.id.play) {
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.errorCount = 0;
                    Intent intent = new Intent(audioService.getActionPlay(),
                            null, this, audioService.getClass());
                    // Play starts from the playlist's current index, or 0 with no playlist.
                    intent.putExtra("com.mivorio.dev27966.app213835.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
                    intent.putExtra("com.mivorio.dev27966.app213835.extra.PLAYER_TYPE", 0);
                    startService(intent);
                    buildEventName();
                    getActivityTitleForAnalytics();
                }
            } else if (id == R.id.pause) {
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getActionPause(),
                            null, this, audioService.getClass());
                    startService(intent);
                }
            } else if (id == R.id.stop) {
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getActionStop(),
                            null, this, audioService.getClass());
                    startService(intent);
                }
            } else if (id == R.id.prev) {
                // Previous and next go through the service when it plays this playlist; otherwise
                // they only move the local current index and redraw the rows, with no playback.
                if (isPlaylistPlaying()) {
                    Intent intent = new Intent(audioService.getActionPrevious(),
                            null, this, audioService.getClass());
                    startService(intent);
                } else if (playlist != null) {
                    playlist.previous();
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (id == R.id.next) {
                if (isPlaylistPlaying()) {
                    Intent intent = new Intent(audioService.getActionNext(),
                            null, this, audioService.getClass());
                    startService(intent);
                } else if (playlist != null) {
                    Playlist.AdvanceMode mode = Playlist.AdvanceMode.MANUAL;
                    playlist.next(mode);
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (id == R.id.indicator_shuffle) {
                // The shuffle button toggles from the saved mode, not from the playlist field, and
                // toasts the new state.
                Playlist.PlaylistMode mode = getShuffleMode();
                if (mode == Playlist.PlaylistMode.SEQUENTIAL) {
                    mode = Playlist.PlaylistMode.SHUFFLE;
                    String message = getString(R.string.audio_shuffle_is_on);
                    setPlaylistMode(mode, message);
                } else {
                    mode = Playlist.PlaylistMode.SEQUENTIAL;
                    String message = getString(R.string.audio_shuffle_is_off);
                    setPlaylistMode(mode, message);
                }
            } else if (id == R.id.indicator_repeat) {
                // The repeat button cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF,
                // toasting each new mode.
                Playlist.RepeatMode mode = getRepeatMode();
                switch (mode) {
                    case OFF: {
                        mode = Playlist.RepeatMode.ONE_TRACK;
                        String message = getString(R.string.repeating_current_song);
                        setRepeatMode(mode, message);
                    } break;
                    case ONE_TRACK: {
                        mode = Playlist.RepeatMode.ALL_TRACKS;
                        String message = getString(R.string.repeating_all_songs);
                        setRepeatMode(mode, message);
                    } break;
                    case ALL_TRACKS: {
                        mode = Playlist.RepeatMode.OFF;
                        String message = getString(R.string.repeat_is_off);
                        setRepeatMode(mode, message);
                    } break;
                    default: break;
                }
            }
        }
    }

    /**
     * Each receiver is null while unregistered; onStart creates and registers it, onStop
     * unregisters and clears it.
     */
    private AudioServiceReceiver audioReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    /**
     * Created with the activity on the main thread, so posted work runs on the UI thread.
     */
    private final Handler handler = new Handler();

    /**
     * True for a non-null URI that differs from lastBadUrl.
     */
    private boolean isNotLastBad(String uri) {
        boolean ok = false;
        if (uri != null) {
            if (!uri.equals(lastBadUrl)) {
                ok = true;
            }
        }
        return ok;
    }

    /**
     * Bound in onStart and playTrack. On connect it takes the service from the LocalBinder,
     * refreshes the seek bar and blink state, then reconciles playlists: a non-empty matching
     * service playlist replaces the local one so both share one object, while a missing or empty
     * one is given the local playlist.
     */
    private ServiceConnection serviceConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName className, IBinder service) {
            // The binder is cast to LocalBinder and its serviceRef is read, so the service must
            // run in this process.
            audioService = (AudioService) ((LocalBinder) service).serviceRef.get();
            serviceBound = true;
            updateSeekBar();
            if (audioService.getState() == AudioService.PlaybackState.Paused) {
                if (blinkTimer != null) {
                    blinkTimer.start();
                }
            }
            if (playlist != null && audioService != null) {
                Playlist audioPlaylist = audioService.getPlaylist();
                // A non-empty service playlist that does not match is left as it is, and the
                // screen keeps its own list.
                if (audioPlaylist != null && audioPlaylist.size() != 0) {
                    if (playlist.matches(audioPlaylist)) {
                        playlist = audioPlaylist;
                        audioService.errorCount = 0;
                        audioService.setUseCache(false);
                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(audioPlaylist);
                        }
                    }
                } else {
                    audioService.setPlaylist(playlist);
                    audioService.errorCount = 0;
                    audioService.setUseCache(false);
                }
                // A refresh that asked for playback starts track 0 once the service is there.
                if (refreshPending) {
                    playTrack(0);
                    refreshPending = false;
                }
            }
            updateShuffleIndicator(getShuffleMode());
            updateRepeatIndicator(getRepeatMode());
        }

        // Only the flag is cleared; audioService stays set until onDestroy.
        @Override
        public final void onServiceDisconnected(ComponentName className) {
            serviceBound = false;
        }
    };

    /**
     * Receives the AudioCacheService binder, stores the service and switches it to this screen's
     * cache file.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName className, IBinder service) {
            cacheService = (AudioCacheService) ((LocalBinder) service).serviceRef.get();
            cacheBound = true;
            // switchCache points the cache service at AUDIO_CACHE_FILE, keeping this playlist's
            // cache entries in their own file.
            cacheService.switchCache(AUDIO_CACHE_FILE);
        }

        @Override
        public final void onServiceDisconnected(ComponentName className) {
            cacheBound = false;
            cacheLink = null;
        }
    };

    /**
     * Records the text in statusText even when no title view is found, so it still reaches
     * onSaveInstanceState.
     */
    private void setTrackTitle(String nowPlayingText) {
        statusText = nowPlayingText;
        if (titleView == null) {
            titleView = (TextView) findViewById(R.id.track_title);
        }
        if (titleView != null) {
            titleView.setText(nowPlayingText);
        }
    }

    /**
     * Looks up the current-time view on first use and keeps it; onStop does not clear this one.
     */
    private void setCurrentTime(String text) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(text);
        }
    }

    private void setTotalTime(String text) {
        if (totalTimeView == null) {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(text);
        }
    }

    /**
     * serviceBound is true from onServiceConnected until onServiceDisconnected or onStop;
     * bindRequested covers the time between bindService and the connection.
     */
    private boolean serviceBound = false;
    private boolean bindRequested = false;
    private boolean playlistExpandable;
    private boolean cacheBound;
    /**
     * Cached views; null means not yet looked up or cleared by onStop, and each setter or update
     * finds them again.
     */
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView titleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private View trackInfoView;
    private int rotation = -1;

    /**
     * Looks the seek bar up again and, only when the service plays this playlist, enables it and
     * sets max and progress from the service's duration and position, shows both times, starts
     * progressUpdater if playing, installs the drag listener and sets the play and pause buttons.
     * Otherwise the bar is disabled.
     */
    private void updateSeekBar() {
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null) {
            if (audioService != null && isPlaylistPlaying()) {
                seekBar.setEnabled(true);
                if (audioService.isPrepared()) {
                    seekBar.setMax(audioService.getDuration());
                    if (titleView == null) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }
                    int position = audioService.getCurrentPosition();
                    // -1 from the service means no position, and the bar and label then show zero;
                    // a duration of -1 likewise shows 0:00.
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setCurrentTime(TimeFormatter.format(position));
                    } else {
                        seekBar.setProgress(0);
                        setCurrentTime("0:00");
                    }
                    int duration = audioService.getDuration();
                    if (duration != -1) {
                        setTotalTime(TimeFormatter.format(duration));
                    } else {
                        setTotalTime("0:00");
                    }
                    if (audioService.isPlaying()) {
                        // The first tick is posted one second out; progressUpdater then reposts
                        // itself while playing.
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                } else {
                    seekBar.setProgress(0);
                }
                SeekBar.OnSeekBarChangeListener listener = new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public final void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        // Only user drags seek; setProgress calls from the updaters also fire this
                        // callback with fromUser false and are ignored.
                        if (fromUser) {
                            if (audioService != null) {
                                // The label follows the drag even when the service plays another
                                // playlist, but the seek is sent only for this one.
                                if (isPlaylistPlaying()) {
                                    audioService.seekTo(progress);
                                }
                                String time = TimeFormatter.format(progress);
                                setCurrentTime(time);
                            }
                        }
                    }

                    @Override
                    public final void onStartTrackingTouch(SeekBar seekBar) {
                    }

                    @Override
                    public final void onStopTrackingTouch(SeekBar seekBar) {
                    }
                };
                seekBar.setOnSeekBarChangeListener(listener);
                updatePlayPauseButtons(audioService.isPlaying());
            } else {
                seekBar.setEnabled(false);
            }
        }
    }

    /**
     * Shows pause and hides play only when playing is true and the service plays this playlist;
     * each other case shows play. Both buttons are looked up lazily.
     */
    private void updatePlayPauseButtons(boolean playing) {
        final boolean isNowPlayingPlaylist = playing && isPlaylistPlaying();
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (isNowPlayingPlaylist) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (isNowPlayingPlaylist) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Request code for the write-settings screen, kept apart from the 1 to 3 codes used for the
     * storage permission.
     */
    protected static final int REQUEST_WRITE_SETTINGS = 50;
    /**
     * Ids of the two managed dialogs built in onCreateDialog and filled in onPrepareDialog.
     */
    static final int DIALOG_TRACK_INFO = 2;
    static final int DIALOG_INFO_WAIT = 3;
    private static final String CLASS_PREFIX = "Audio";
    private static final String ANALYTICS_TYPE = "Audio";
    /**
     * Context-menu group ids naming the action; the item id of each entry carries the row
     * position.
     */
    private static final int GROUP_RINGTONE = 1;
    private static final int GROUP_NOTIFICATION_SOUND = 2;
    private static final int GROUP_ALARM_SOUND = 3;
    private static final int GROUP_SHARE = 4;
    private static final int GROUP_TRACK_INFO = 6;
    private static final int GROUP_DOWNLOAD_ITEM = 11;
    private static final int GROUP_DOWNLOAD_ONLY = 12;
    private static final int GROUP_CANCEL_DOWNLOAD = 13;
    private static final int GROUP_PLAY_ITEM = 14;
    private static final int GROUP_PLAY_TRACK = 15;
    private static final int GROUP_PAUSE_PLAYBACK = 16;
    private static final int GROUP_STOP_PLAYBACK = 17;
    private static final int GROUP_CLEAR_PLAYBACK = 18;
    private static final int GROUP_DELETE_CACHED_FILE = 19;
    /**
     * Cache file that cacheConnection switches the cache service to.
     */
    private static final String AUDIO_CACHE_FILE = "Audio20680_cache.dat";
    /**
     * Preferences file for the shuffle and repeat modes, separate from the getPreferences file
     * used for scroll and playback state.
     */
    private static final String PREFS_NAME = "com.mivorio.dev27966.app213835.AudioActivity";
    private static final String PLAYLISTMODE_PREF_KEY = "PLAYLIST_MODE";
    private static final String REPEATMODE_PREF_KEY = "REPEAT_MODE";
    private static final String APPLICATION_PACKAGE_URI = "package:com.mivorio.dev27966.app213835";
    private AudioService audioService;
    private AudioCacheService cacheService;
    private PlayerType playerType = PlayerType.STREAM;
    private Toast toast = null;

    /**
     * Reuses one Toast so quick mode changes replace the shown message instead of queueing several
     * toasts.
     */
    private void showToast(String message) {
        if (message != null && message.length() > 0) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(message);
                toast.show();
            }
        }
    }

    /**
     * Lower-cases CLASS_PREFIX and appends "_event", giving "audio_event".
     */
    private static String buildEventName() {
        return (CLASS_PREFIX.toLowerCase() + "_event");
    }

    /**
     * Swaps the refresh item for a progress view when the menu exists; otherwise sets
     * startProgress so onCreateOptionsMenu shows it later.
     */
    private void showRefreshSpinner() {
        if (refreshMenuItem != null) {
            MenuItemCompat.setActionView(refreshMenuItem, R.layout.refresh_progress);
            startProgress = false;
        } else {
            startProgress = true;
        }
    }

    /**
     * A new track-info dialog starts at the top.
     */
    void resetTrackInfoScroll() {
        trackInfoScrollY = 0;
    }

    /**
     * Restores the plain refresh item and cancels any deferred spinner request.
     */
    void hideRefreshSpinner() {
        if (refreshMenuItem != null) {
            MenuItemCompat.setActionView(refreshMenuItem, (View) null);
        }
        startProgress = false;
    }

    /**
     * Survives recreation through onSaveInstanceState so a spinner requested before the menu
     * existed still appears.
     */
    private boolean startProgress;
    /**
     * True when the playlist is expandable; it keeps the refresh item in the options menu.
     */
    private boolean needRefresh;
    private CacheStore cacheLink;
    private static MivorioActivity.ParentChecker themeHelper = new MivorioActivity.ParentChecker();
    private CacheRefreshTask cacheTask;

    /**
     * Switches for the context-menu entries and sharing; each starts enabled.
     */
    private boolean ringtoneEnabled = true;
    private boolean notificationEnabled = true;
    private boolean alarmEnabled = true;
    private boolean shareEnabled = true;
    private boolean shuffleMenuEnabled = true;
    /**
     * Phase of the blink; each tick flips it.
     */
    private boolean blinkOn = false;

    /**
     * Its runnable alternates the current-time view between visible and invisible, making paused
     * playback blink; the stop paths in the receiver set the view visible again.
     */
    private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {
        @Override
        public final void run() {
            if (currentTimeView != null) {
                if (blinkOn) {
                    currentTimeView.setVisibility(View.VISIBLE);
                } else {
                    currentTimeView.setVisibility(View.INVISIBLE);
                }
                blinkOn = !blinkOn;
            }
        }
    });

    /**
     * Each run copies the service position to the bar and label and reposts itself one second
     * later while the service is playing, so the tick ends by itself when playback stops or
     * pauses.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public final void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int position = audioService.getCurrentPosition();
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setCurrentTime(TimeFormatter.format(position));
                    } else {
                        // A position of -1 goes to the bar as is, while the label shows 0:00.
                        seekBar.setProgress(position);
                        setCurrentTime("0:00");
                    }
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                }
            }
        }
    };

    /**
     * Contents of the info dialog: showTrackInfo fills them, onPrepareDialog copies them into the
     * view, and they are saved across recreation.
     */
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Track whose info is being fetched; set before showDialog(DIALOG_INFO_WAIT), cleared when the
     * lookup ends or is cancelled, and saved so a recreated wait dialog restarts the lookup.
     */
    AudioItem pendingItem;
    /**
     * The running lookup, cancelled by the wait dialog's cancel and by onDestroy.
     */
    MetadataTask infoTask;
    /**
     * URIs equal to this skip the online lookup; volatile makes a write on one thread visible to
     * others, and the value is kept in the saved instance state.
     */
    volatile String lastBadUrl;

}
