/*
 * Lists the tracks of one playlist and controls their playback by sending intents to an audio
 * service and binding to it. The playlist is either built directly from resource arrays or loaded
 * and expanded by a playlist manager service, which reports back through broadcasts that
 * PlaylistManagerReceiver handles. Each new list is then reconciled with the playlist the audio
 * service holds. onStart binds the service and registers the broadcast receivers, and onStop
 * saves, unbinds and unregisters them. Setting a track as a device sound goes through a
 * write-settings step, then a storage permission step, then setAsSound, with the track position
 * carried in pendingRequestType. Track info is fetched through two managed dialogs: preparing the
 * progress dialog starts a metadata task, and showTrackInfo replaces that dialog with the info
 * dialog.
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
 * Activity that lists the tracks of a playlist and controls their playback through the audio service.
 */
public class Audio20700 extends MivorioActivity
    implements View.OnClickListener, PlaylistAdapter.OnTrackSelectedListener, PlaylistAdapter.OnTrackMenuListener {
  // preferences shared by the audio activities
  private static final String PREFS_GROUP_NAME = "com.mivorio.dev27966.app213835.AudioActivity";
  /**
   * Both keys live in the PREFS_GROUP_NAME file and hold enum constant names. getShuffleMode and
   * getRepeatMode read them back with valueOf, so any stored text must match a constant of
   * Playlist.PlaylistMode or Playlist.RepeatMode exactly, or valueOf throws
   * IllegalArgumentException.
   */
  private static final String PLAYLIST_MODE_PREFS_KEY = "PLAYLIST_MODE";
  private static final String REPEAT_MODE_PREFS_KEY = "REPEAT_MODE";

  // intent action used to start the audio service
  private static final String ACTION_START = "com.mivorio.dev27966.app213835.audio.action.START";

  // request codes of the permission flow
  private static final int DIALOG_RINGTONE_PERMISSION = 1;
  /**
   * These request codes are passed to the permission APIs and are also switched on in
   * requestStoragePermission and onRequestPermissionsResult, where each one picks the
   * RingtoneManager sound type that setAsSound will apply.
   */
  private static final int DIALOG_NOTIFICATION_PERMISSION = 2;
  private static final int DIALOG_ALARM_PERMISSION = 3;
  /**
   * Request code for the system write-settings screen started in requestWriteSettingsPermission;
   * onActivityResult matches it to resume the pending sound request.
   */
  private static final int REQUEST_CODE_WRITE_SETTINGS_PERMISSION = 50;

  // managed dialogs
  static final int DIALOG_TRACK_INFO = 2;
  /**
   * Managed dialog ids for showDialog, onCreateDialog and onPrepareDialog. They reuse the numbers
   * 2 and 3 of the permission codes above, but the two sets are only ever passed to different
   * APIs, so they never collide.
   */
  static final int DIALOG_RETRIEVING_TRACK_INFO = 3;

  // context menu groups
  private static final int MENU_GROUP_AS_RINGTONE = 1;
  private static final int MENU_GROUP_AS_NOTIFICATION = 2;
  private static final int MENU_GROUP_AS_ALARM = 3;
  private static final int MENU_GROUP_SHARE_TRACK = 4;
  /**
   * The context menu group id picks the action in onContextItemSelected, and the item id carries
   * the track's position in the playlist. onCreateTrackContextMenu adds the info, sound and share
   * groups.
   */
  private static final int MENU_GROUP_SHOW_TRACK_INFO = 6;
  private static final int MENU_GROUP_DOWNLOAD_AND_PLAY = 11;
  private static final int MENU_GROUP_DOWNLOAD = 12;
  private static final int MENU_GROUP_CANCEL_DOWNLOAD = 13;
  private static final int MENU_GROUP_LISTEN_TRACK = 14;
  private static final int MENU_GROUP_PLAY_TRACK = 15;
  private static final int MENU_GROUP_PAUSE_TRACK = 16;
  private static final int MENU_GROUP_STOP_TRACK = 17;
  private static final int MENU_GROUP_RESET_TRACK = 18;
  private static final int MENU_GROUP_DELETE_DOWNLOAD = 19;

  // statics
  private static boolean firstRun = true;
  // static so that the check only needs to be created once per process
  private static MivorioActivity.ParentChecker parentChecker = new MivorioActivity.ParentChecker();

  // color for the music controls background
  private int toolbarColor;

  // the current title text
  private String statusText;

  // service
  private AudioService audioService;

  // listen for notifications from the audio service
  private AudioServiceReceiver audioServiceReceiver;

  // cache service
  private boolean cacheServiceBound;
  /**
   * Set when cacheConnection connects and read by the download, reset and delete actions. When it
   * is null, those actions send intents to AudioCacheService instead of calling it directly.
   */
  private AudioCacheService cacheService;

  /**
   * Each receiver is created and registered in onStart only while its field is null, and it is
   * unregistered and nulled in onStop. A null field therefore means the receiver is not
   * registered.
   */
  private SetRingtoneReceiver ringtoneReceiver;
  /**
   * Receives the loaded, not-loaded, saved, expanded and error broadcasts of the playlist manager
   * for this activity.
   */
  private PlaylistManagerReceiver playlistReceiver;

  // move some code off the UI thread
  private CacheSyncTask cacheSyncTask;

  // track info dialog state
  private View trackInfoView;
  /**
   * Vertical scroll offset of the track info dialog. onSaveInstanceState reads it from the live
   * view, onCreate restores it, and onPrepareDialog applies it to the scroll view after layout.
   */
  int trackInfoScrollY;
  /**
   * Text for the track info dialog. In onPrepareDialog a null or empty value hides its heading,
   * divider line and text, and only the title has a fallback string.
   */
  String trackInfoTitle;
  String trackInfoAlbum;
  String trackInfoArtist;
  String trackInfoYear;
  String trackInfoShoutcast;
  String trackInfoDescription;
  /**
   * The item whose info is being looked up. It is set before the progress dialog is shown,
   * consumed by onPrepareDialog, and cleared by showTrackInfo, by cancelling the dialog, or by a
   * missing asset. It is saved as "GettingTrackInfo" so a pending lookup survives recreation.
   */
  AudioItem pendingTrackItem;

  // retrieve info about the current track
  MetadataTask metadataTask;
  /**
   * Compared by isNotLastBad before a live stream lookup. It is volatile so a value written on a
   * worker thread is seen by the main thread, and it is carried across recreation under the key
   * "LastBad7Html".
   */
  volatile String lastBadUrl;

  /**
   * True when the resource arrays call for the playlist manager. It gates reloading in onRestart
   * and saving in onStop, and it is saved in the instance state.
   */
  private boolean playlistExpandable;
  /**
   * When true, the next service connection or refreshAdapter call may start the list at track 0.
   * onCreate clears it.
   */
  private boolean refreshPending;
  /**
   * Set by onRetainCustomNonConfigurationInstance during a configuration change and cleared again
   * in onPause.
   */
  private boolean retainingConfig;

  // list of tracks
  protected RecyclerView recyclerView;
  protected LinearLayoutManager layoutManager;       // lay out list items on a vertical axis

  // menu items
  private MenuItem refreshMenuItem;
  /**
   * True when the refresh spinner was requested before refreshMenuItem existed;
   * onCreateOptionsMenu applies it once the item is found.
   */
  private boolean progressWhenReady;
  /**
   * Whether the options menu keeps the refresh item. It is set for expandable playlists and saved
   * across recreation.
   */
  private boolean needRefreshAction;

  /**
   * True from showTrackInfo until the info dialog's OK button or cancel. onPrepareDialog fills the
   * dialog only while it is set, and onCreate uses it to choose the age limit passed to
   * loadPlaylist.
   */
  boolean showingTrackInfo;

  // playlist etc
  private Playlist playlist;
  /**
   * Cleared when the cache service disconnects.
   */
  private CacheStore pendingDownload;

  // views
  private SeekBar seekBar;
  private TextView currentTimeView;                 // elapsed time of the current track
  /**
   * Looked up lazily on first use and then reused.
   */
  private TextView totalTimeView;
  /**
   * Set to null in onStop and after playTrackAt starts a track. updateSeekBar treats a null value
   * as a cue to reload the title from the service.
   */
  private TextView trackTitleView;

  // play and pause buttons
  private ImageButton playButton;
  /**
   * Looked up lazily. updatePlayPauseButtons keeps exactly one of the play and pause buttons
   * visible whenever both exist.
   */
  private ImageButton pauseButton;

  /**
   * -1 means the id has not been read yet; onCreate fills it from AppInfo. Share actions use it
   * for their fallback text.
   */
  int appNameId = -1;

  // state of a pending permission request
  private int pendingRequestCode = -1;
  /**
   * pendingRequestType holds the track position chosen in the context menu, not a sound type. -1
   * in both fields means no request is pending, and both fields are saved across recreation.
   */
  private int pendingRequestType = -1;

  // service type the user selected
  private PlayerType streamType = PlayerType.STREAM;

  /**
   * One Toast is created lazily and reused, so a new message replaces the text of the last one.
   */
  private Toast toast = null;

  // for color tinting of play/pause/next etc buttons
  private int selectedColor = -536870913;
  /**
   * Both colors start equal and are replaced by applyThemeColors, which onCreate and
   * onToolbarSwatchReady call; the indicators use them as their on and off tints.
   */
  private int unselectedColor = -536870913;

  // bind the music service
  private boolean audioBound = false;
  /**
   * Set as soon as bindService is called, before any connection arrives. It stops onStart from
   * binding twice and lets onStop unbind a connection that has not completed yet.
   */
  private boolean bindRequested = false;

  // enable or disable the context menu actions
  private boolean ringtoneMenuEnabled = true;
  /**
   * Each flag is checked both when the context menu is built and again when one of its items is
   * handled.
   */
  private boolean notificationMenuEnabled = true;
  private boolean alarmMenuEnabled = true;
  private boolean shareMenuEnabled = true;

  // the Share button appears in the main UI
  private boolean shareActionEnabled = true;

  // blinker
  private boolean blinkOn = false;

  // handlers
  private final Handler handler = new Handler();

  // rotation of the display at creation
  private int displayRotation = -1;

  /**
   * Service connection for playback.
   */
  private ServiceConnection audioConnection = new ServiceConnection() {

    // Adopts the service's playlist if it matches this one; otherwise it hands this activity's
    // playlist to the service, then refreshes the seek bar and the mode indicators.
    @Override
    public final void onServiceConnected(ComponentName name, IBinder service) {
      // The binder is a LocalBinder, and its serviceRef field yields the service instance used for
      // every later direct call.
      audioService = (AudioService) ((LocalBinder) service).serviceRef.get();

      // flag
      audioBound = true;

      // update the seek bar
      updateSeekBar();

      // is the service paused?
      if (audioService.getState() == AudioService.PlaybackState.Paused) {
        // A service that is already paused when the connection arrives starts the blinking of the
        // elapsed time, as a Paused broadcast would.
        if (blinkHelper != null) {
          blinkHelper.start();
        }
      }

      // audioService was assigned just above, so in practice this checks that a playlist exists.
      // Without one the service's playlist is left untouched.
      if (playlist != null && audioService != null) {
        // was there a playlist already in effect?
        Playlist servicePlaylist = audioService.getPlaylist();
        // A non-empty service playlist is taken over only if it matches this one. If it belongs to
        // another list, the service keeps it, and neither playlist is replaced.
        if (servicePlaylist != null && servicePlaylist.size() != 0) {
          // is it the same one as the current one?
          if (playlist.matches(servicePlaylist)) {
            // use the service items
            playlist = servicePlaylist;
            // The error count and cached-file use are reset whenever the service's playlist is
            // taken over or replaced, the same as in playTrackAt.
            audioService.errorCount = 0;
            // Cached-file use is switched off whenever the service gets a playlist from here, the
            // same as in playTrackAt.
            audioService.setUseCache(false);

            // tell the list adapter
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            // The adapter is pointed at the service's list object, so the rows reflect the
            // service's current index and order.
            if (adapter != null) {
              adapter.setPlaylist(servicePlaylist);
            }
          }
        } else {
          // tell the audio service
          audioService.setPlaylist(playlist);
          // A null or empty service playlist is replaced by this one, with the service's error
          // count and cache use reset.
          audioService.errorCount = 0;
          audioService.setUseCache(false);
        }

        // if this is a fresh start of the playlist
        if (refreshPending) {
          // A pending fresh start plays the first track once the service is available and then
          // clears the flag, so it happens only once.
          playTrackAt(0);
          refreshPending = false;
        }
      }

      // reflect in the UI which mode is in effect
      updateShuffleIndicator(getShuffleMode());
      // The indicators show the modes stored in preferences, which getShuffleMode and
      // getRepeatMode read.
      updateRepeatIndicator(getRepeatMode());
    }

    @Override
    public final void onServiceDisconnected(ComponentName name) {
      // Only the flag changes; audioService keeps its last reference until onDestroy clears it.
      audioBound = false;
    }
  };

  /**
   * Service connection for caching.
   */
  private ServiceConnection cacheConnection = new ServiceConnection() {

    @Override
    public final void onServiceConnected(ComponentName name, IBinder service) {
      // Same binder pattern as the audio connection. switchCache then loads the cache metadata
      // file of this activity.
      cacheService = (AudioCacheService) ((LocalBinder) service).serviceRef.get();

      // flag
      cacheServiceBound = true;

      // load the file containing the cache metadata
      cacheService.switchCache("Audio20700_cache.dat");
    }

    @Override
    public final void onServiceDisconnected(ComponentName name) {
      // Clearing pendingDownload on disconnect keeps a stale download reference from outliving the
      // service.
      cacheServiceBound = false;
      pendingDownload = null;
    }
  };

  // blink the elapsed time while paused
  private BlinkTimer blinkHelper = new BlinkTimer(new Runnable() {
    @Override
    public final void run() {
      // The view may not be inflated yet, so each tick checks for it.
      if (currentTimeView != null) {
        // Each run flips the visibility. With blinkOn false the time is hidden and blinkOn becomes
        // true, so the next run shows it again; the interval comes from BlinkTimer.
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
   * Updates the seek bar and elapsed time once a second while playing.
   */
  private Runnable progressUpdater = new Runnable() {

    @Override
    public final void run() {
      // Runs on the main thread through seekBar.postDelayed. Each run reposts itself 1000 ms later
      // only while the service reports playing, so the loop stops by itself on pause or stop.
      if (audioService != null) {
        if (seekBar != null) {
          // tell the seek bar where everything is at
          int currentPosition = audioService.getCurrentPosition();
          // -1 means the service has no position; the elapsed text then resets to 0:00.
          if (currentPosition != -1) {
            seekBar.setProgress(currentPosition);
            setCurrentTimeText(TimeFormatter.format(currentPosition));
          } else {
            seekBar.setProgress(currentPosition);
            setCurrentTimeText("0:00");
          }

          // continue?
          if (audioService.isPlaying()) {
            // The next update is queued on the seek bar's handler, which onStop no longer reaches
            // once seekBar is set to null.
            seekBar.postDelayed(progressUpdater, 1000L);
          }
        }
      }
    }
  };

  /**
   * Derive the listening text from a list item.
   *
   * @param audioItem A list item.
   * @return Text to use as the listening text.
   */
  private String buildListeningText(AudioItem audioItem) {
    // Builds "title (artist, album, year)", skipping missing parts, and for remote items appends
    // the URI. Example: title "Song", artist "A", no album, year "1999" gives "Song (A, 1999)"; if
    // the item is remote, " " and its URI follow. An empty title falls back to the URI alone,
    // without the remote suffix.
    String trackInfo;

    // A null item gives an empty string, which callers replace with the app name.
    if (audioItem != null) {
      trackInfo = audioItem.title;
      if (trackInfo != null && trackInfo.length() > 0) {
        String artist = audioItem.artist;
        String album = audioItem.album;
        String year = audioItem.year;
        boolean hasArtist = artist != null && artist.length() > 0;
        boolean hasAlbum = album != null && album.length() > 0;
        boolean hasYear = year != null && year.length() > 0;
        // The bracket is added only when at least one of artist, album or year is present, so a
        // title with none stays bare.
        if (hasArtist || hasAlbum || hasYear) {
          // put the info in brackets after the title
          String title = trackInfo + " (";
          // The first present part has no leading comma and each later one gets ", ". For example,
          // album "X" with year "2001" and no artist gives "(X, 2001)".
          if (hasArtist) {
            title += artist;
            if (hasAlbum) {
              title += ", " + album;
            }
            if (hasYear) {
              title += ", " + year;
            }
          } else if (hasAlbum) {
            title += album;
            if (hasYear) {
              title += ", " + year;
            }
          } else if (hasYear) {
            title += year;
          }
          trackInfo = title + ")";
        }

        // Only remote items get their URI appended, so a share can carry the stream link.
        if (audioItem.isRemote()) {
          if (trackInfo.length() > 0) {
            trackInfo += " ";
          }
          trackInfo += audioItem.uri;
        }
      } else {
        // Without a title the URI is the whole text, and with neither the text stays empty.
        String uri = audioItem.uri;
        if (uri != null && uri.length() > 0) {
          trackInfo = audioItem.uri;
        } else {
          trackInfo = "";
        }
      }
    } else {
      // no current track
      trackInfo = "";
    }

    // An empty track text stays empty, so the caller falls back to the app name.
    return trackInfo.length() > 0 ? getString(R.string.listening_to, trackInfo) : trackInfo;
  }

  /**
   * Ask for the storage permission (if needed) and then set the sound.
   */
  private void requestStoragePermission(int requestCode, int requestType) {
    // remember the callback state
    pendingRequestCode = requestCode;
    // Both values are kept in fields because the rationale dialog and the system permission result
    // arrive later, in other callbacks.
    pendingRequestType = requestType;
    // When the permission is already granted, the sound is set at once below; otherwise the
    // request continues asynchronously.
    if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)
        != PackageManager.PERMISSION_GRANTED) {
      // If the user denied the permission before, the rationale dialog comes first and its OK
      // button makes the actual request.
      if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
        // explain before asking again
        showPermissionDialog(getString(R.string.file_save_permission_request),
            new DialogInterface.OnClickListener() {
              @Override
              public final void onClick(DialogInterface dialog, int which) {
                // Cancel and any other button clear the pending state, so a later permission
                // result finds nothing to apply.
                switch (which) {
                  case DialogInterface.BUTTON_NEGATIVE:
                    pendingRequestCode = -1;
                    pendingRequestType = -1;
                    break;
                  case DialogInterface.BUTTON_POSITIVE:
                    // The request code is read back from the field, which still holds the value
                    // stored when this method started.
                    ActivityCompat.requestPermissions(Audio20700.this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingRequestCode);
                    break;
                  default:
                    pendingRequestCode = -1;
                    pendingRequestType = -1;
                    break;
                }
              }
            },
            new DialogInterface.OnCancelListener() {
              @Override
              public final void onCancel(DialogInterface dialog) {
                pendingRequestCode = -1;
                pendingRequestType = -1;
              }
            });
      } else {
        // do the normal permission request
        ActivityCompat.requestPermissions(this,
            new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, requestCode);
      }
    } else {
      // already granted
      switch (requestCode) {
        // The request code selects the sound type and requestType is the track position. Example:
        // DIALOG_ALARM_PERMISSION with position 4 calls setAsSound(4, TYPE_ALARM).
        case DIALOG_RINGTONE_PERMISSION:
          setAsSound(requestType, RingtoneManager.TYPE_RINGTONE);
          break;
        case DIALOG_NOTIFICATION_PERMISSION:
          setAsSound(requestType, RingtoneManager.TYPE_NOTIFICATION);
          break;
        case DIALOG_ALARM_PERMISSION:
          setAsSound(requestType, RingtoneManager.TYPE_ALARM);
          break;
        default:
          break;
      }
      // The state is cleared here only on the granted path; the other paths clear it in their
      // callbacks or in onRequestPermissionsResult.
      pendingRequestCode = -1;
      pendingRequestType = -1;
    }
  }

  /**
   * Tell the playlist manager to load the playlist from persistent storage.
   * @param maxAgeInMilliseconds How old the saved playlist file can be.
   */
  private void loadPlaylist(long maxAgeInMilliseconds) {
    // The action string is specific to this activity's playlist manager, and the class target
    // makes the intent explicit.
    Intent intent = new Intent("com.mivorio.dev27966.app213835.Audio20700.PlaylistManager.action.LOAD", null, this,
        Audio20700_PlaylistManager.class);

    // the file used
    intent.putExtra("com.mivorio.dev27966.app213835.PlaylistManager.extra.FILENAME", "Audio20700_playlist.json");

    // how old can the playlist file be
    intent.putExtra("com.mivorio.dev27966.app213835.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeInMilliseconds);

    // The manager's result arrives as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast, which
    // PlaylistManagerReceiver handles; a not-loaded result starts an expansion instead.
    startService(intent);
  }

  /**
   * Show the track info dialog for an item.
   *
   * @param pendingItem The audio item.
   * @param metadata Retrieved data or null.
   */
  void showTrackInfo(final AudioItem pendingItem, final ItemResult metadata) {
    // The lookup is finished, so the fields are cleared at once; onSaveInstanceState then stops
    // saving a pending item.
    metadataTask = null;
    pendingTrackItem = null;

    // run on main (UI) thread
    if (handler != null) {
      // The handler was created on the main thread along with the activity, so the posted body can
      // touch views and dialogs even when this method is called from a task callback.
      handler.post(new Runnable() {
        @Override
        public final void run() {
          // remove the progress dialog
          removeDialog(DIALOG_RETRIEVING_TRACK_INFO);

          // The platform line separator joins the lines of the dialog text.
          String nl = System.getProperty("line.separator");

          // did this track have any metadata?
          if (metadata != null && metadata != ItemResult.empty()) {
            // The song title from the metadata, if any, goes below the item title after a blank
            // line. Example: "Radio One", two separators, then "Artist - Tune".
            if (metadata.getSongTitle().length() > 0) {
              // Metadata that is the shared ItemResult.empty() object counts as no metadata, just
              // like null.
              trackInfoTitle = pendingItem.title + nl + nl + metadata.getSongTitle();
            } else {
              trackInfoTitle = pendingItem.title;
            }

            // Builds a multi-line block: online or offline status, current and unique listeners,
            // peak listeners, maximum listeners and bitrate, each taken from its metadata field.
            trackInfoShoutcast = (metadata.status != 0 ? getString(R.string.metadata_status_online)
                : getString(R.string.metadata_status_offline)) + nl +
                getString(R.string.metadata_current_listeners, metadata.currentListeners, metadata.uniqueListeners) + nl +
                getString(R.string.metadata_peak_listeners, metadata.peakListeners) + nl +
                getString(R.string.metadata_max_listeners, metadata.maxListeners) + nl +
                getString(R.string.metadata_bitrate, metadata.bitrate);
          } else {
            // Without metadata, only the item title and the description are shown, because the
            // stream section stays empty and is hidden.
            trackInfoTitle = pendingItem.title;
            trackInfoShoutcast = "";
          }
          // Artist, album and year are cleared here and not filled, so onPrepareDialog hides those
          // sections.
          trackInfoArtist = "";
          trackInfoAlbum = "";
          trackInfoYear = "";
          trackInfoDescription = pendingItem.description;

          // dialog state
          trackInfoScrollY = 0;
          // The flag is set before showDialog because onPrepareDialog fills the view only while it
          // is true.
          showingTrackInfo = true;

          // display
          showDialog(DIALOG_TRACK_INFO);

          isNotLastBad(pendingItem.uri);
        }
      });
    }
  }

  /**
   * Determine if the URL differs from the one that last returned bad HTML.
   *
   * @param url The stream URL.
   * @return True if the URL is not null and is not the last bad one.
   */
  private boolean isNotLastBad(String url) {
    // False for a null url and for the url held in lastBadUrl. True for any other url.
    boolean newHtml = false;
    if (url != null) {
      if (!url.equals(lastBadUrl)) {
        newHtml = true;
      }
    }
    return newHtml;
  }

  /**
   * Dialog to explain a permission request and get a response.
   *
   * @param message Text to display.
   * @param onClickListener Callback for the buttons.
   * @param onCancelListener Callback for dismiss by user.
   */
  private void showPermissionDialog(String message, DialogInterface.OnClickListener onClickListener,
                                    DialogInterface.OnCancelListener onCancelListener) {
    // Both buttons share one click listener, which tells them apart by the `which` argument;
    // dismissing with back or a touch outside goes to the cancel listener.
    new AlertDialog.Builder(this)
        .setMessage(message)
        .setPositiveButton(android.R.string.ok, onClickListener)
        .setNegativeButton(android.R.string.cancel, onClickListener)
        .setOnCancelListener(onCancelListener)
        .create()
        .show();
  }

  /**
   * Show either the play or the pause button.
   *
   * @param isPlaying Whether to show the pause button.
   */
  private void updatePlayPauseButtons(boolean isPlaying) {
    // The pause button is shown only if the caller reports playing and the service's playlist
    // matches this one; any other case shows play.
    if (isPlaying && isCurrentPlaylistPlaying()) {
      isPlaying = true;
    } else {
      isPlaying = false;
    }

    // Lazy lookup: the view is found once and reused.
    if (playButton == null) {
      playButton = (ImageButton) findViewById(R.id.play);
    }
    if (playButton != null) {
      // The two buttons share one slot, so one is GONE whenever the other is VISIBLE.
      if (isPlaying) {
        playButton.setVisibility(View.GONE);
      } else {
        playButton.setVisibility(View.VISIBLE);
      }
    }

    if (pauseButton == null) {
      pauseButton = (ImageButton) findViewById(R.id.pause);
    }
    if (pauseButton != null) {
      if (isPlaying) {
        pauseButton.setVisibility(View.VISIBLE);
      } else {
        pauseButton.setVisibility(View.GONE);
      }
    }
  }

  /**
   * Change the order in which songs play: sequential or shuffled.
   */
  private void setPlaylistMode(Playlist.PlaylistMode playlistMode, String message) {
    // Setting SHUFFLE reshuffles the local list each time, even if it was already shuffled.
    if (playlist != null) {
      playlist.playlistMode = playlistMode;
      if (playlistMode == Playlist.PlaylistMode.SHUFFLE) {
        playlist.shuffle();
      }
    }

    // and the service
    Playlist servicePlaylist;
    // Without a bound service, only the local playlist, the indicator and the preference change.
    if (audioService != null) {
      servicePlaylist = audioService.getPlaylist();
    } else {
      servicePlaylist = null;
    }
    // The service's list gets the same mode.
    if (servicePlaylist != null) {
      servicePlaylist.playlistMode = playlistMode;
      if (playlistMode == Playlist.PlaylistMode.SHUFFLE) {
        // shuffle unless the service playlist matches the current one
        if (playlist == null || !servicePlaylist.hasSameOrder(playlist)) {
          // The service list is reshuffled only if there is no local list or hasSameOrder reports
          // the two orders differ.
          servicePlaylist.shuffle();
        }
      }
    }

    // and the UI
    updateShuffleIndicator(playlistMode);

    // The mode name is stored so that getShuffleMode returns it, and later callers such as
    // onServiceConnected use it.
    SharedPreferences pref =
        getSharedPreferences(PREFS_GROUP_NAME, Context.MODE_PRIVATE);
    if (pref != null) {
      SharedPreferences.Editor prefEditor = pref.edit();
      if (prefEditor != null) {
        // commit writes synchronously, so the next getShuffleMode call reads the new value.
        prefEditor.putString(PLAYLIST_MODE_PREFS_KEY, playlistMode.name());
        prefEditor.commit();
      }
    }

    // tell user
    if (message != null && message.length() > 0) {
      // Menu callers pass null for the message and get no toast; the on-screen shuffle button
      // passes text.
      showToast(message);
    }
  }

  /**
   * Show shuffle mode in the UI.
   *
   * @param playlistMode Either SEQUENTIAL or SHUFFLE.
   */
  private void updateShuffleIndicator(Playlist.PlaylistMode playlistMode) {
    // Looked up on each call, so it works before and after the controls are inflated.
    ImageButton shuffleIndicator = (ImageButton) findViewById(R.id.indicator_shuffle);
    if (shuffleIndicator != null) {
      // SEQUENTIAL and any other mode show the shuffle icon in the inactive tint.
      switch (playlistMode) {
        case SEQUENTIAL:
          shuffleIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
          shuffleIndicator.setColorFilter(unselectedColor, PorterDuff.Mode.SRC_IN);
          break;
        // SHUFFLE only changes the tint and keeps the drawable that is already set.
        case SHUFFLE:
          shuffleIndicator.setColorFilter(selectedColor, PorterDuff.Mode.SRC_IN);
          break;
        default:
          shuffleIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
          shuffleIndicator.setColorFilter(unselectedColor, PorterDuff.Mode.SRC_IN);
          break;
      }
    }
  }

  /**
   * Change the repeat mode: off, single, or all.
   */
  private void setRepeatMode(Playlist.RepeatMode pMode, String message) {
    // The service gets the mode directly, and the local list gets it as a field.
    if (audioService != null) {
      audioService.setRepeatMode(pMode);
    }
    // With no playlist yet, only the service, the indicator and the preference are updated.
    if (playlist != null) {
      playlist.repeatMode = pMode;
    }

    // and the UI
    updateRepeatIndicator(pMode);

    // save state
    SharedPreferences pref =
        getSharedPreferences(PREFS_GROUP_NAME, Context.MODE_PRIVATE);
    // Stored under REPEAT_MODE_PREFS_KEY so getRepeatMode reads it back; commit makes the write
    // synchronous.
    if (pref != null) {
      SharedPreferences.Editor prefEditor = pref.edit();
      if (prefEditor != null) {
        prefEditor.putString(REPEAT_MODE_PREFS_KEY, pMode.name());
        prefEditor.commit();
      }
    }

    // tell user
    if (message != null && message.length() > 0) {
      showToast(message);
    }
  }

  /**
   * Show repeat mode in the UI.
   *
   * @param pMode The repeat mode.
   */
  private void updateRepeatIndicator(Playlist.RepeatMode pMode) {
    // The repeat indicator is an ImageView here but is registered as an ImageButton in onCreate;
    // ImageButton extends ImageView, so both casts succeed.
    ImageView repeatIndicator = (ImageView) findViewById(R.id.indicator_repeat);
    if (repeatIndicator != null) {
      // OFF and any unknown mode use the plain repeat icon in the inactive tint.
      switch (pMode) {
        case OFF:
          repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
          repeatIndicator.setColorFilter(unselectedColor, PorterDuff.Mode.SRC_IN);
          break;
        // ONE_TRACK switches to the repeat-one icon so the mode is visible without a toast.
        case ONE_TRACK:
          // use the repeat one icon
          repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
          repeatIndicator.setColorFilter(selectedColor, PorterDuff.Mode.SRC_IN);
          break;
        case ALL_TRACKS:
          repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
          repeatIndicator.setColorFilter(ThemeUtils.getColor(this, R.attr.colorPrimary));
          repeatIndicator.setColorFilter(selectedColor, PorterDuff.Mode.SRC_IN);
          break;
        default:
          repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
          repeatIndicator.setColorFilter(unselectedColor, PorterDuff.Mode.SRC_IN);
          break;
      }
    }
  }

  /**
   * Show a message in a reused toast.
   *
   * @param message Text to show.
   */
  private void showToast(String message) {
    // Empty or null messages show nothing.
    if (message != null && message.length() > 0) {
      // Created once with empty text and then only updated, so quick successive messages replace
      // each other.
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
   * Ask the user to allow this app to modify the system settings.
   */
  private void requestWriteSettingsPermission(int requestCode, int requestType) {
    // remember the callback state
    pendingRequestCode = requestCode;
    // As in requestStoragePermission, the code and position are kept for onActivityResult to
    // resume with.
    pendingRequestType = requestType;
    // On OK, the system screen for modifying settings opens for this package; the result is
    // checked in onActivityResult.
    showPermissionDialog(getString(R.string.write_settings_permission_request),
        new DialogInterface.OnClickListener() {
          @Override
          public final void onClick(DialogInterface dialog, int which) {
            switch (which) {
              case DialogInterface.BUTTON_NEGATIVE:
                pendingRequestCode = -1;
                pendingRequestType = -1;
                break;
              case DialogInterface.BUTTON_POSITIVE:
                Intent permissionsIntent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                // A "package:" URI with this app's package name opens the settings page of this
                // app directly.
                permissionsIntent.setData(Uri.parse("package:com.mivorio.dev27966.app213835"));
                // The system screen's result comes back to onActivityResult under
                // REQUEST_CODE_WRITE_SETTINGS_PERMISSION.
                startActivityForResult(permissionsIntent, REQUEST_CODE_WRITE_SETTINGS_PERMISSION);
                break;
              default:
                pendingRequestCode = -1;
                pendingRequestType = -1;
                break;
            }
          }
        },
        new DialogInterface.OnCancelListener() {
          @Override
          public final void onCancel(DialogInterface dialog) {
            pendingRequestCode = -1;
            pendingRequestType = -1;
          }
        });
  }

  /**
   * Apply the color, or the one of the toolbar theme, to the music controls.
   *
   * @param themeColorARGB A color, or -1 to use the toolbar theme.
   */
  private void applyThemeColors(int themeColorARGB) {
    // -1 means no explicit color: the selected color comes from the text color of the toolbar
    // theme.
    if (themeColorARGB == -1) {
      // get the toolbar style
      int theme = ThemeUtils.getResourceId(this, R.attr.toolbar_theme);
      // If the theme attribute is missing (0), selectedColor keeps its previous value.
      if (theme != 0) {
        // The text color is read from a context themed with the toolbar style, so the controls
        // match the toolbar text.
        selectedColor = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, theme));
      }
    } else {
      // An explicit color from the toolbar swatch wins over the theme.
      selectedColor = themeColorARGB;
    }

    // compute contrast
    unselectedColor = selectedColor;
    // The inactive color defaults to the selected one and is derived from the toolbar theme when
    // that theme exists.
    int theme = ThemeUtils.getResourceId(this, R.attr.toolbar_theme);
    if (theme != 0) {
      // getInactiveColor derives the dimmed tint from the selected color within the toolbar theme.
      unselectedColor = ThemeUtils.getInactiveColor(ThemeUtils.getThemedContext(this, theme), selectedColor);
    }

    // Play, pause, previous and next, together with the title and both time labels, all get the
    // selected color.
    ImageView playImage = (ImageView) findViewById(R.id.play);
    if (playImage != null) {
      playImage.setColorFilter(selectedColor, PorterDuff.Mode.SRC_IN);
    }
    ImageView pauseImage = (ImageView) findViewById(R.id.pause);
    if (pauseImage != null) {
      pauseImage.setColorFilter(selectedColor, PorterDuff.Mode.SRC_IN);
    }

    TextView mainText = (TextView) findViewById(R.id.track_title);
    if (mainText != null) {
      mainText.setTextColor(selectedColor);
    }

    mainText = (TextView) findViewById(R.id.time_current);
    if (mainText != null) {
      mainText.setTextColor(selectedColor);
    }

    ImageView prevImage = (ImageView) findViewById(R.id.prev);
    if (prevImage != null) {
      prevImage.setColorFilter(selectedColor, PorterDuff.Mode.SRC_IN);
    }
    ImageView nextImage = (ImageView) findViewById(R.id.next);
    if (nextImage != null) {
      nextImage.setColorFilter(selectedColor, PorterDuff.Mode.SRC_IN);
    }

    // initial shuffle state
    ImageView imageView = (ImageView) findViewById(R.id.indicator_shuffle);
    // Both indicators are reset to the inactive tint here, and updateShuffleIndicator and
    // updateRepeatIndicator later apply the real mode.
    if (imageView != null) {
      imageView.setColorFilter(unselectedColor, PorterDuff.Mode.SRC_IN);
    }

    // initial repeat state
    imageView = (ImageView) findViewById(R.id.indicator_repeat);
    if (imageView != null) {
      imageView.setColorFilter(unselectedColor, PorterDuff.Mode.SRC_IN);
    }

    mainText = (TextView) findViewById(R.id.time_total);
    if (mainText != null) {
      mainText.setTextColor(selectedColor);
    }
  }

  /**
   * Set a track as a device sound.
   *
   * @param trackIndex Where in the playlist the desired track resides.
   * @param soundType   One of the types of device sounds such as
   *                    RingtoneManager.TYPE_RINGTONE.
   */
  private void setAsSound(int trackIndex, int soundType) {
    // Checks in order: storage mounted, a playlist, a valid index, a non-live track, and phone
    // service for ringtones. The first check that fails shows a long toast.
    if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
      // Without a playlist, an error toast is shown and nothing is sent.
      if (playlist != null) {
        AudioItem audioItem;
        // An index outside the playlist counts as no item and gives the "could not get selected
        // item" toast.
        if (playlist.isValidIndex(trackIndex)) {
          audioItem = playlist.getItem(trackIndex);
        } else {
          audioItem = null;
        }
        // A null item at a valid index also gives the "could not get selected item" toast.
        if (audioItem != null) {
          // live streams cannot be used
          if (audioItem.trackType.isLiveStream()) {
            // A live stream cannot become a device sound; the toast names the sound type through
            // getSoundTypeName.
            Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getSoundTypeName(soundType)),
                Toast.LENGTH_LONG).show();
          } else if (!hasPhoneService() && soundType == RingtoneManager.TYPE_RINGTONE) {
            // Only ringtones need phone service. On a device that reports PHONE_TYPE_NONE,
            // TYPE_RINGTONE shows this toast, while notification and alarm sounds still go
            // through.
            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
          } else {
            // create an intent to pass the information
            Intent intent = new Intent(this, SetRingtoneService.class);
            // The item, the playlist folder and the sound type travel as extras; the outcome comes
            // back as a broadcast to SetRingtoneReceiver.
            intent.putExtra("com.mivorio.dev27966.app213835.SetRingtoneService.AUDIO_ITEM", audioItem);
            intent.putExtra("com.mivorio.dev27966.app213835.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
            intent.putExtra("com.mivorio.dev27966.app213835.SetRingtoneService.RINGTONE_TYPE", soundType);
            // The work runs in SetRingtoneService, so this activity does not wait for it.
            startService(intent);
          }
        } else {
          Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
        }
      } else {
        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
      }
    } else {
      Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage,
          getSoundTypeName(soundType)), Toast.LENGTH_LONG).show();
    }
  }

  /**
   * Total play time display.
   */
  private void setTotalTimeText(String totalTimeText) {
    // Lazy lookup: the view is found once and reused.
    if (totalTimeView == null) {
      totalTimeView = (TextView) findViewById(R.id.time_total);
    }
    if (totalTimeView != null) {
      totalTimeView.setText(totalTimeText);
    }
  }

  /**
   * Ask the audio service to play a track.
   *
   * @param trackIndex Which track in the playlist to play.
   */
  private void playTrackAt(int trackIndex) {
    // Sets the local current index first, so the list rows show the selection even if no service
    // is bound.
    if (playlist != null) {
      // The index is set without a range check here; the adapter lookup below decides whether
      // anything plays.
      playlist.setCurrentIndex(trackIndex);
    }

    AudioItem selectedItem = null;
    // The item comes from the adapter, which shares the playlist object passed to it.
    PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
    if (adapter != null) {
      selectedItem = (AudioItem) adapter.getItem(trackIndex);
    }

    // Without a selected item or a bound service, only the local index changes and nothing plays.
    if (selectedItem != null && audioService != null) {
      // tell the audio service which playlist is playing
      audioService.setPlaylist(playlist);
      // The error count is reset each time playback starts from a list action.
      audioService.errorCount = 0;
      // Cached-file use is switched off whenever playback is started from here.
      audioService.setUseCache(false);

      // start playing
      Intent playIntent = new Intent(audioService.getActionPlay(), null, this, audioService.getClass());
      // The service reads the track index from this extra to pick the track in the playlist it was
      // just given.
      playIntent.putExtra("com.mivorio.dev27966.app213835.extra.TRACK_INDEX", trackIndex);
      // startService keeps the service running on its own, apart from this activity's binding.
      startService(playIntent);

      // Nulling the view makes the next updateSeekBar reload the title from the service's
      // now-playing text.
      trackTitleView = null;

      // bind in case it is needed
      if (!audioBound) {
        // The same play intent is used to bind; the flag stops onStart and later calls from
        // binding again before the connection arrives.
        bindRequested = true;
        bindService(playIntent, audioConnection, Context.BIND_AUTO_CREATE);
      } else {
        // Already bound: the seek bar and times are refreshed at once.
        updateSeekBar();
      }
    }
  }

  /**
   * Elapsed time display.
   *
   * @param currentTimeText Time that has elapsed so far in the current track.
   */
  private void setCurrentTimeText(String currentTimeText) {
    // Lazy lookup: the view is found once and reused; the blink timer also uses this field.
    if (currentTimeView == null) {
      currentTimeView = (TextView) findViewById(R.id.time_current);
    }
    if (currentTimeView != null) {
      currentTimeView.setText(currentTimeText);
    }
  }

  /**
   * Event name for analytics.
   */
  private static String getEventName() {
    // Returns "audio_event": the lower-cased type name plus a suffix.
    return ("Audio".toLowerCase() + "_event");
  }

  /**
   * User-presentable name of a sound type.
   *
   * @param soundType One of the types of device sounds such as RingtoneManager.TYPE_RINGTONE.
   * @return The localized name.
   */
  private String getSoundTypeName(int soundType) {
    String name;
    // Maps the three RingtoneManager types to their display names.
    switch (soundType) {
      case RingtoneManager.TYPE_RINGTONE:
        name = getString(R.string.ringtone);
        break;
      case RingtoneManager.TYPE_NOTIFICATION:
        name = getString(R.string.notification_sound);
        break;
      case RingtoneManager.TYPE_ALARM:
        name = getString(R.string.alarm_sound);
        break;
      default:
        // Any other type throws IllegalArgumentException. setAsSound passes only the three
        // constants above.
        throw new IllegalArgumentException("Invalid type: " + soundType);
    }
    return name;
  }

  /**
   * Set the track title text of the music controls.
   *
   * @param titleText The text.
   */
  private void setTrackTitle(String titleText) {
    // remember across recreation
    statusText = titleText;

    // statusText is stored before the view lookup so that it is saved in onSaveInstanceState even
    // if the view is not there yet.
    if (trackTitleView == null) {
      trackTitleView = (TextView) findViewById(R.id.track_title);
    }
    if (trackTitleView != null) {
      trackTitleView.setText(titleText);
    }
  }

  /**
   * Tell the playlist manager to expand the playlist of this activity.
   */
  private void startPlaylistExpand() {
    // Uses the application context so the intent does not hold this activity.
    Intent intent =
        new Intent("com.mivorio.dev27966.app213835.Audio20700.PlaylistManager.action.EXPAND", null,
            getApplicationContext(), Audio20700_PlaylistManager.class);

    // The bare playlist is published through the manager's static holder before the service
    // starts, so the manager can fill it.
    Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
    // This name must equal the one set in onCreate, or Playlist.matches between the built and the
    // expanded forms of the list may fail.
    expander.name = "Audio20700/playlist_213835_27966_20700";
    expander.saveMode = Playlist.SaveMode.AUTOMATIC;
    expander.playlistMode = getShuffleMode();
    expander.repeatMode = getRepeatMode();
    expander.ownerClassName = getClass().getName();
    // The modes come from preferences, so the expanded list keeps the user's shuffle and repeat
    // choices.
    Audio20700_PlaylistManager.setCurrentPlaylist(expander.build());

    // the resources of the tracks
    intent.putExtra("com.mivorio.dev27966.app213835.PlaylistManager.extra.FILES_RES_ID", R.array.Audio20700_track_files);
    // The manager receives resource ids, not data, and reads the arrays of files, titles,
    // descriptions and types itself.
    intent.putExtra("com.mivorio.dev27966.app213835.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio20700_track_titles);
    intent.putExtra("com.mivorio.dev27966.app213835.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
        R.array.Audio20700_track_descriptions);
    intent.putExtra("com.mivorio.dev27966.app213835.PlaylistManager.extra.TRACK_TYPES_RES_ID",
        R.array.Audio20700_track_types);

    // the file used
    intent.putExtra("com.mivorio.dev27966.app213835.PlaylistManager.extra.FILENAME", "Audio20700_playlist.json");

    // save the expanded playlist to disk
    intent.putExtra("com.mivorio.dev27966.app213835.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

    // The result comes back as PLAYLIST_EXPANDED or ERROR, and both stop the spinner in
    // PlaylistManagerReceiver.
    startService(intent);

    // start the spinner
    showRefreshItem();
  }

  /**
   * Give the current playlist to the list.
   */
  void refreshAdapter() {
    // Called once the playlist exists: from onCreate for resource lists and from
    // PlaylistManagerReceiver for loaded or expanded lists.
    if (recyclerView != null) {
      // The first call creates the adapter with this activity as both the selection and the menu
      // listener; later calls only swap in the new playlist.
      if (recyclerView.getAdapter() == null) {
        recyclerView.setAdapter(
            new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio20700));
      } else {
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        if (adapter != null) {
          adapter.setPlaylist(playlist);
        }
      }

      // restore the scroll position
      SharedPreferences state = getPreferences(Context.MODE_PRIVATE);
      // Scrolls back to the first fully visible row that savePlaylistState stored under
      // "listIndex", or to row 0 if none was stored.
      if (state != null) {
        int scrollToIndex = state.getInt("listIndex", 0);
        if (layoutManager != null) {
          layoutManager.scrollToPosition(scrollToIndex);
        }
      }

      // new list? new track
      if (refreshPending && playlist != null && audioService != null) {
        // Playback restarts at track 0 only if the service is stopped, or paused on a different
        // playlist. A paused service on this same list keeps its track.
        boolean serviceIsCurrentPlaylist = playlist.matches(audioService.getPlaylist());
        if (audioService.isStopped() || (audioService.isPaused() && !serviceIsCurrentPlaylist)) {
          playTrackAt(0);
        }
        // Cleared even when nothing was played, so a fresh start is tried only once.
        refreshPending = false;
      }
    }
  }

  /**
   * Get the current repeat mode.
   *
   * @return The stored mode, or one from the playlist or the audio service.
   */
  private Playlist.RepeatMode getRepeatMode() {
    // The preference read defaults to OFF, so whenever preferences are available it yields a mode.
    // The playlist and service fallbacks apply only if getSharedPreferences returns null.
    Playlist.RepeatMode pMode = null;

    SharedPreferences pref =
        getSharedPreferences(PREFS_GROUP_NAME, Context.MODE_PRIVATE);
    if (pref != null) {
      // valueOf throws IllegalArgumentException if the stored text is not a RepeatMode name.
      pMode = Playlist.RepeatMode.valueOf(
          pref.getString(REPEAT_MODE_PREFS_KEY, Playlist.RepeatMode.OFF.name()));
    }

    if (pMode == null) {
      if (playlist != null) {
        pMode = playlist.repeatMode;
      } else if (audioService != null) {
        pMode = audioService.getRepeatMode();
      } else {
        pMode = Playlist.RepeatMode.OFF;
      }
    }
    return pMode;
  }

  /**
   * Get the current playlist order mode.
   *
   * @return The stored mode, or one from the playlist or the audio service.
   */
  private Playlist.PlaylistMode getShuffleMode() {
    // Same order as getRepeatMode: the stored preference with SEQUENTIAL as its default, then the
    // playlist, then the service.
    Playlist.PlaylistMode pMode = null;

    SharedPreferences pref =
        getSharedPreferences(PREFS_GROUP_NAME, Context.MODE_PRIVATE);
    if (pref != null) {
      // valueOf throws IllegalArgumentException if the stored text is not a PlaylistMode name.
      pMode = Playlist.PlaylistMode.valueOf(
          pref.getString(PLAYLIST_MODE_PREFS_KEY, Playlist.PlaylistMode.SEQUENTIAL.name()));
    }

    if (pMode == null) {
      if (playlist != null) {
        pMode = playlist.playlistMode;
      } else if (audioService != null) {
        pMode = audioService.getPlaylistMode();
      } else {
        pMode = Playlist.PlaylistMode.SEQUENTIAL;
      }
    }
    return pMode;
  }

  /**
   * Save the list position and the player state.
   */
  private void savePlaylistState() {
    // Without a layout manager, nothing is saved, not even the player state.
    if (layoutManager != null) {
      // Only a fully visible row counts, so a row cut off at the top is not restored as the first
      // one.
      int firstVisiblePosition = layoutManager.findFirstCompletelyVisibleItemPosition();

      // no completely visible item
      if (firstVisiblePosition == -1) {
        // -1 means no row is completely visible, for example when one row is taller than the
        // screen, so row 0 is stored instead.
        firstVisiblePosition = 0;
      }
      SharedPreferences state = getPreferences(Context.MODE_PRIVATE);
      if (state != null) {
        SharedPreferences.Editor stateEditor = state.edit();
        if (stateEditor != null) {
          // Stored in the activity's own preferences, which refreshAdapter reads back.
          stateEditor.putInt("listIndex", firstVisiblePosition);
          if (playlist != null) {
            // The player state is stored as its enum name, with the current index beside it.
            stateEditor.putString("playerState", playlist.playerState.name());
            stateEditor.putInt("currentTrack", playlist.getCurrentIndex());
          }
          // commit writes synchronously, before onPause returns.
          stateEditor.commit();
        }
      }
    }
  }

  /**
   * Determine if the audio service is playing this playlist.
   */
  private boolean isCurrentPlaylistPlaying() {
    // True whenever the service holds a playlist that matches this one, whether it is playing,
    // paused or stopped. Every "is this activity's playlist active" check in this class relies on
    // this.
    return (audioService != null && playlist != null && playlist.matches(audioService.getPlaylist()));
  }

  /**
   * Whether this app may modify the system settings.
   */
  private boolean canWriteSettings() {
    // Before Android M the permission did not exist, so the check passes; from M on,
    // Settings.System.canWrite decides.
    return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? Settings.System.canWrite(this) : true;
  }

  /**
   * Is the device a phone?
   *
   * @return True unless the device reports no phone type.
   */
  private boolean hasPhoneService() {
    // Defaults to true, so a missing TelephonyManager still counts as a phone.
    boolean hasPhone = true;
    TelephonyManager theTM = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
    if (theTM != null) {
      // Only PHONE_TYPE_NONE counts as no phone; GSM, CDMA and SIP devices keep the ringtone
      // option.
      if (theTM.getPhoneType() == TelephonyManager.PHONE_TYPE_NONE) {
        hasPhone = false;
      }
    }
    return hasPhone;
  }

  /**
   * Show the progress on the refresh item, or remember to do so once it exists.
   */
  private void showRefreshItem() {
    // With the menu item present, its action view becomes the progress layout; otherwise the
    // request is kept for onCreateOptionsMenu.
    if (refreshMenuItem != null) {
      MenuItemCompat.setActionView(refreshMenuItem, R.layout.refresh_progress);
      progressWhenReady = false;
    } else {
      // The flag is also saved in the instance state, so a spinner requested before recreation
      // shows again once the menu is rebuilt.
      progressWhenReady = true;
    }
  }

  /**
   * Revert the refresh item.
   */
  void hideRefreshItem() {
    // Removing the action view brings back the normal refresh icon.
    if (refreshMenuItem != null) {
      MenuItemCompat.setActionView(refreshMenuItem, (View) null);
    }
    // Cleared even without a menu item, so a deferred spinner does not show up later.
    progressWhenReady = false;
  }

  /**
   * A new track-info dialog starts at the top.
   */
  void resetTrackInfoScroll() {
    // Called so that a newly shown info dialog starts at the top instead of at a restored offset.
    trackInfoScrollY = 0;
  }

  /**
   * Update the seek bar and the times from the audio service.
   */
  private void updateSeekBar() {
    // Looked up again on every call, because onStop sets seekBar to null.
    seekBar = (SeekBar) findViewById(R.id.seekbar);
    if (seekBar != null) {
      // The seek bar is enabled only while the service holds this activity's playlist; otherwise
      // it is disabled and its progress is left as it was.
      if (audioService != null && isCurrentPlaylistPlaying()) {
        seekBar.setEnabled(true);

        // Before the track is prepared, only the progress resets; the maximum and the total time
        // keep their old values.
        if (!audioService.isPrepared()) {
          seekBar.setProgress(0);
        } else {
          // The maximum is the track duration in the service's units, which TimeFormatter also
          // formats, so progress and text agree.
          seekBar.setMax(audioService.getDuration());

          // A null title view, as after playTrackAt or onStop, triggers a reload of the
          // now-playing text.
          if (trackTitleView == null) {
            setTrackTitle(audioService.getNowPlayingText());
          }

          // -1 means no position; the seek bar and the elapsed text both show zero.
          int currentPosition = audioService.getCurrentPosition();
          if (currentPosition != -1) {
            seekBar.setProgress(currentPosition);
            setCurrentTimeText(TimeFormatter.format(currentPosition));
          } else {
            seekBar.setProgress(0);
            setCurrentTimeText("0:00");
          }

          // A duration of -1 shows "0:00" as the total time.
          int totalDuration = audioService.getDuration();
          if (totalDuration != -1) {
            setTotalTimeText(TimeFormatter.format(totalDuration));
          } else {
            setTotalTimeText("0:00");
          }

          // start the progress updates
          if (audioService.isPlaying()) {
            // The one-second updater starts only while playing; it stops itself once playback
            // stops.
            seekBar.postDelayed(progressUpdater, 1000L);
          }
        }

        // seek bar user touch
        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
          // A new listener replaces the old one on each call.
          @Override
          public final void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
            // Only user drags seek; changes set by the code itself arrive with fromUser false and
            // are ignored.
            if (fromUser && audioService != null) {
              // Seeking needs the service to hold this playlist; otherwise the drag only changes
              // the displayed time.
              if (isCurrentPlaylistPlaying()) {
                audioService.seekTo(progress);
              }
              // The elapsed label follows the thumb during a drag.
              setCurrentTimeText(TimeFormatter.format(progress));
            }
          }

          @Override
          public final void onStartTrackingTouch(SeekBar seekBar) {
          }

          @Override
          public final void onStopTrackingTouch(SeekBar seekBar) {
          }
        });

        // Play and pause are synced with the service's current state on each refresh.
        updatePlayPauseButtons(audioService.isPlaying());
      } else {
        // Disabled while no service is bound or the service plays another list, so drags cannot
        // seek another playlist's track.
        seekBar.setEnabled(false);
      }
    }
  }

  /**
   * Tell the playlist manager to save the playlist.
   */
  private void savePlaylistFile() {
    // The manager writes the playlist to this file, the same one that loadPlaylist and
    // startPlaylistExpand name.
    Intent intent = new Intent("com.mivorio.dev27966.app213835.Audio20700.PlaylistManager.action.SAVE", null, this,
        Audio20700_PlaylistManager.class);
    intent.putExtra("com.mivorio.dev27966.app213835.PlaylistManager.extra.FILENAME", "Audio20700_playlist.json");

    // The playlist is handed over through the manager's static holder, not as an intent extra.
    Audio20700_PlaylistManager.setCurrentPlaylist(playlist);

    startService(intent);
  }

  /**
   * Sync the audio service with a loaded playlist.
   *
   * @param loadedPlaylist The playlist that was loaded or expanded.
   */
  private void syncServicePlaylist(Playlist loadedPlaylist) {
    // Does nothing unless both the service and a loaded playlist exist.
    if (audioService != null && loadedPlaylist != null) {
      // A service without a playlist skips the matching and takes the loaded list directly at the
      // end.
      Playlist servicePlaylist = audioService.getPlaylist();
      if (servicePlaylist != null) {
        // A static check run before the playlist comparisons.
        Playlist.validateState();
        // If the service holds the very playlist this activity shows, the index search is skipped
        // and only the player state is copied.
        if (!servicePlaylist.isSame(playlist)) {
          // A service busy with another list is left alone: the early return skips the state copy
          // and the hand-over.
          if (!servicePlaylist.matches(loadedPlaylist)) {
            return;
          }
          // keep the track that the service is on
          int index = servicePlaylist.getCurrentIndex();
          // The service's own index is kept only if it points at the item the service is actually
          // on. Example: index 3 holding another item than the current one leads to a search of
          // the loaded list for that item.
          if (index == -1 || !AudioItem.areSame(servicePlaylist.getItem(index), audioService.getCurrentItem())) {
            AudioItem item = audioService.getCurrentItem();
            if (item != null) {
              // The item is searched by identity first and then by URI. For example, if the
              // current item's URI sits at position 5 of the loaded list, the loaded list's
              // current index becomes 5.
              index = loadedPlaylist.indexOf(item);
              if (index == -1) {
                // The URI fallback finds the track even when the loaded list holds different item
                // objects.
                index = loadedPlaylist.indexOfUri(item.uri);
              }
            } else {
              index = -1;
            }
          }
          // An index of -1, or one outside the loaded list, leaves the loaded list's current index
          // as it was.
          if (loadedPlaylist.isValidIndex(index)) {
            loadedPlaylist.setCurrentIndex(index);
          }
        }
        // The loaded list takes over the service's playback state, so the rows show playing or
        // paused correctly.
        loadedPlaylist.playerState = audioService.getState();
      }
      // Reached both after the matching above and when the service had no playlist at all. In
      // either case the service takes the loaded list, with its error count reset to 0.
      audioService.setPlaylist(loadedPlaylist);
      // The error count is reset along with the hand-over, but the cache setting is left as it was
      // here.
      audioService.errorCount = 0;
    }
  }

  /**
   * Clicked on an item in the list.
   *
   * @param adapterPosition Index in the adapter's playlist that was clicked.
   */
  @Override
  public final void onTrackSelected(int adapterPosition) {
    // Negative positions, such as a row that has just been removed, are ignored.
    if (adapterPosition >= 0) {
      playTrackAt(adapterPosition);

      // event for analytics
      getEventName();
      getActivityTitleForAnalytics();
    }
  }

  /**
   * Set up the audio track's context menu.
   *
   * @param menu     Android context menu container.
   * @param position Index in the adapter's playlist.
   */
  @Override
  public final void onCreateTrackContextMenu(ContextMenu menu, int position) {
    // The item id of each entry is the position, so onContextItemSelected knows the track without
    // keeping a reference.
    if (playlist != null && playlist.isValidIndex(position)) {
      AudioItem track = playlist.getItem(position);
      if (track != null) {
        menu.setHeaderTitle(track.title);
        // The info entry is added only when the track exists; a null track gets a generic header
        // and no info entry.
        menu.add(MENU_GROUP_SHOW_TRACK_INFO, position, 0, R.string.audio_context_menu_track_info);
      } else {
        menu.setHeaderTitle(R.string.audio_context_menu_title);
      }
      // The ringtone entry also requires phone service, as in setAsSound.
      if (ringtoneMenuEnabled && hasPhoneService()) {
        menu.add(MENU_GROUP_AS_RINGTONE, position, 0, R.string.audio_context_menu_ringtone);
      }
      if (notificationMenuEnabled) {
        menu.add(MENU_GROUP_AS_NOTIFICATION, position, 0, R.string.audio_context_menu_notification_sound);
      }
      if (alarmMenuEnabled) {
        menu.add(MENU_GROUP_AS_ALARM, position, 0, R.string.audio_context_menu_alarm_sound);
      }
      if (shareMenuEnabled) {
        menu.add(MENU_GROUP_SHARE_TRACK, position, 0, R.string.audio_context_menu_share);
      }
    }
  }

  @Override
  protected String getActivityTitleForAnalytics() {
    // The activity title resource doubles as the analytics title.
    return getString(R.string.Audio20700_activity_title);
  }

  @Override
  protected String getActivityTypeForAnalytics() {
    return "Audio";
  }

  @Override
  protected boolean getHandleCustomWindowColor() {
    return false;
  }

  /**
   * Obtain the class names of the parent activities.
   *
   * @return An Android string array from resources.
   */
  @Override
  public String[] getParentClassNamesArray() {
    // Class names of the possible parent activities, read from a string array resource.
    return getResources().getStringArray(R.array.activity_000_classes);
  }

  @Override
  protected boolean isDetailActivity() {
    return false;
  }

  @Override
  protected boolean isParentReachable() {
    // A single static checker serves every instance of this activity.
    return parentChecker.isReachable(this, "material");
  }

  @Override
  protected boolean isToolbarEnabled() {
    return true;
  }

  @Override
  protected void onActivityResult(int requestCode, int resultCode, Intent data) {
    switch (requestCode) {
      case REQUEST_CODE_WRITE_SETTINGS_PERMISSION:
        // On return from the settings screen, permission is read directly, because that screen's
        // result code does not say whether it was granted.
        if (canWriteSettings()) {
          // continue with the pending request
          if (pendingRequestCode != -1 && pendingRequestType != -1) {
            // Continues with the storage step using the saved code and position; that step calls
            // setAsSound once storage is granted.
            requestStoragePermission(pendingRequestCode, pendingRequestType);
          }
        } else {
          // user denied
          pendingRequestCode = -1;
          // Denial clears the pending state so later results apply nothing.
          pendingRequestType = -1;
        }
        break;
    }
    super.onActivityResult(requestCode, resultCode, data);
  }

  @Override
  public void onBackPressed() {
    // Only the default back behavior; playback continues in the started service.
    super.onBackPressed();
  }

  /**
   * Handle a click from a music control button.
   *
   * @param view Object clicked.
   */
  @Override
  public void onClick(View view) {
    // Dispatches the music control buttons by view id; every action except prev and next needs the
    // service to be bound.
    if (view != null) {
      switch (view.getId()) {
        // Play hands this playlist to the service and replays its current index, which is 0 if no
        // playlist exists.
        case R.id.play:
          if (audioService != null) {
            // tell the audio service which playlist is playing
            audioService.setPlaylist(playlist);
            // The error count is reset on play; cache use is not changed on this path.
            audioService.errorCount = 0;

            // start playing request
            Intent playIntent = new Intent(audioService.getActionPlay(), null, this, audioService.getClass());

            // replay the current index, if any
            playIntent.putExtra("com.mivorio.dev27966.app213835.extra.TRACK_INDEX",
                (playlist != null ? playlist.getCurrentIndex() : 0));
            // Player type 0 is sent here as in onStart's start intent.
            playIntent.putExtra("com.mivorio.dev27966.app213835.extra.PLAYER_TYPE", 0);

            // The service gets the play request as a started command; the resulting state arrives
            // as a STATE_CHANGED broadcast.
            startService(playIntent);

            // event for analytics
            getEventName();
            getActivityTitleForAnalytics();
          }
          break;
        // Pause and stop send their actions whatever playlist the service holds.
        case R.id.pause:
          if (audioService != null) {
            Intent pauseIntent = new Intent(audioService.getActionPause(), null, this, audioService.getClass());
            startService(pauseIntent);
          }
          break;
        // The stop id is handled both here and in onOptionsItemSelected, with the same action.
        case R.id.stop:
          if (audioService != null) {
            Intent stopIntent = new Intent(audioService.getActionStop(), null, this, audioService.getClass());
            startService(stopIntent);
          }
          break;
        // Previous and next drive the service only when it holds this playlist; otherwise they
        // just move the list selection locally.
        case R.id.prev:
          // if the audio service is playing this playlist
          if (isCurrentPlaylistPlaying()) {
            // isCurrentPlaylistPlaying has already checked audioService for null.
            Intent prevIntent = new Intent(audioService.getActionPrevious(), null, this, audioService.getClass());
            startService(prevIntent);
          } else if (playlist != null) {
            // just move the selection in the list
            playlist.previous();
            // Redraws every row because the selection moved and the old and new rows both change.
            RecyclerView.Adapter adapter = recyclerView.getAdapter();
            if (adapter != null) {
              adapter.notifyDataSetChanged();
            }
          } else {
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
          }
          break;
        // MANUAL advance mode is passed for a user step through the list.
        case R.id.next:
          // if the audio service is playing this playlist
          if (isCurrentPlaylistPlaying()) {
            Intent nextIntent = new Intent(audioService.getActionNext(), null, this, audioService.getClass());
            startService(nextIntent);
          } else if (playlist != null) {
            // just move the selection in the list
            playlist.next(Playlist.AdvanceMode.MANUAL);
            RecyclerView.Adapter adapter = recyclerView.getAdapter();
            if (adapter != null) {
              adapter.notifyDataSetChanged();
            }
          } else {
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
          }
          break;
        // The button toggles between the two modes, and the toast reports the new one.
        case R.id.indicator_shuffle:
          // only on or off
          if (getShuffleMode() == Playlist.PlaylistMode.SEQUENTIAL) {
            // The check reads the stored mode, not the playlist field, so the preference decides
            // the toggle.
            setPlaylistMode(Playlist.PlaylistMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
          } else {
            setPlaylistMode(Playlist.PlaylistMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
          }
          break;

        // The button cycles OFF, then ONE_TRACK, then ALL_TRACKS, then OFF again, each with its
        // own toast.
        case R.id.indicator_repeat:
          // cycle through off, single and all
          switch (getRepeatMode()) {
            // Any other stored mode leaves the repeat mode unchanged.
            case OFF:
              setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
              break;
            case ONE_TRACK:
              setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
              break;
            case ALL_TRACKS:
              setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
              break;
            default:
              break;
          }
          break;
      }
    }
  }

  /**
   * Called for any of the context menu items.
   *
   * @param item Android menu item that was clicked.
   */
  @Override
  public boolean onContextItemSelected(MenuItem item) {
    // Position -1 and unknown groups go to super; every handled group returns true.
    boolean applied;

    // the item id is the track position
    int position = item.getItemId();
    // Every entry added by onCreateTrackContextMenu uses the position as its item id, so -1 marks
    // an item that did not come from the track menu.
    if (position != -1) {
      // The group id picks the action and the item id gives the track.
      switch (item.getGroupId()) {
        // Setting a sound is a chain: write-settings permission if needed, then the storage
        // permission, then setAsSound. The position travels along as requestType.
        case MENU_GROUP_AS_RINGTONE:
          if (ringtoneMenuEnabled) {
            // With write access already granted, the settings screen step is skipped.
            if (canWriteSettings()) {
              requestStoragePermission(DIALOG_RINGTONE_PERMISSION, position);
            } else {
              requestWriteSettingsPermission(DIALOG_RINGTONE_PERMISSION, position);
            }
          }
          break;
        case MENU_GROUP_AS_NOTIFICATION:
          if (notificationMenuEnabled) {
            if (canWriteSettings()) {
              requestStoragePermission(DIALOG_NOTIFICATION_PERMISSION, position);
            } else {
              requestWriteSettingsPermission(DIALOG_NOTIFICATION_PERMISSION, position);
            }
          }
          break;
        case MENU_GROUP_AS_ALARM:
          if (alarmMenuEnabled) {
            if (canWriteSettings()) {
              requestStoragePermission(DIALOG_ALARM_PERMISSION, position);
            } else {
              requestWriteSettingsPermission(DIALOG_ALARM_PERMISSION, position);
            }
          }
          break;
        // Shares a text line built from the track, falling back to the app name.
        case MENU_GROUP_SHARE_TRACK:
          if (shareMenuEnabled) {
            Intent intent;
            if (playlist != null) {
              AudioItem selectedItem = playlist.getItem(position);
              if (selectedItem != null) {
                // buildListeningText returns an empty string for an item with neither title nor
                // URI.
                String listeningText = buildListeningText(selectedItem);
                // An empty listening text falls back to the app name.
                if (listeningText.length() == 0) {
                  // The fallback names the app with the same template used for tracks.
                  listeningText = getString(R.string.listening_to, AppInfo.getAppName(this, appNameId));
                }
                // A plain-text send intent lets the user pick any sharing app.
                intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, listeningText);
              } else {
                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                intent = null;
              }
            } else {
              Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
              intent = null;
            }
            if (intent != null) {
              startActivity(intent);
            }
          }
          break;
        // Info lookup is started indirectly, by showing the progress dialog.
        case MENU_GROUP_SHOW_TRACK_INFO:
          if (playlist != null) {
            // getItem is called without an index check here; a null result does nothing.
            AudioItem selectedItem = playlist.getItem(position);
            if (selectedItem != null) {
              selectedItem.trackType.isLiveStream();
              // the info is retrieved when the progress dialog is prepared
              pendingTrackItem = selectedItem;
              // Showing the dialog runs onPrepareDialog, which reads pendingTrackItem and starts
              // the matching metadata task.
              showDialog(DIALOG_RETRIEVING_TRACK_INFO);
            }
          }
          break;
        // Downloads a non-live, downloadable track and asks for playback once it is done.
        case MENU_GROUP_DOWNLOAD_AND_PLAY:
          if (playlist != null) {
            AudioItem audioItem = playlist.getItem(position);
            // Live streams and items that are not downloadable are skipped without a message.
            if (audioItem != null && audioItem.isDownloadable() && !audioItem.trackType.isLiveStream()) {
              // With a bound cache service, the call is direct; otherwise an intent starts the
              // service with the same URI and autoplay flag.
              if (cacheService != null) {
                cacheService.startDownload(audioItem.uri, false, true);
              } else {
                Intent cacheIntent =
                    new Intent("com.mivorio.dev27966.app213835.AudioCache.action.DOWNLOAD", null,
                        getApplicationContext(), AudioCacheService.class);
                cacheIntent.putExtra("com.mivorio.dev27966.app213835.extra.FROM_URI", audioItem.uri);
                cacheIntent.putExtra("com.mivorio.dev27966.app213835.extra.AUTOPLAY", true);
                startService(cacheIntent);
              }

              // event for analytics
              getEventName();
              getActivityTitleForAnalytics();
            }
          }
          break;
        // Same as download-and-play, but the autoplay flag is false.
        case MENU_GROUP_DOWNLOAD:
          if (playlist != null) {
            AudioItem audioItem = playlist.getItem(position);
            if (audioItem != null && audioItem.isDownloadable() && !audioItem.trackType.isLiveStream()) {
              if (cacheService != null) {
                cacheService.startDownload(audioItem.uri, false, false);
              } else {
                Intent cacheIntent =
                    new Intent("com.mivorio.dev27966.app213835.AudioCache.action.DOWNLOAD", null,
                        getApplicationContext(), AudioCacheService.class);
                cacheIntent.putExtra("com.mivorio.dev27966.app213835.extra.FROM_URI", audioItem.uri);
                cacheIntent.putExtra("com.mivorio.dev27966.app213835.extra.AUTOPLAY", false);
                startService(cacheIntent);
              }
            }
          }
          break;
        // Cancelling needs the bound cache service, because there is no intent fallback here.
        case MENU_GROUP_CANCEL_DOWNLOAD:
          if (playlist != null && cacheService != null) {
            AudioItem audioItem = playlist.getItem(position);
            if (audioItem != null) {
              cacheService.cancelDownload(audioItem.uri);
            }
          }
          break;
        // The listen and play groups both start the track at this position.
        case MENU_GROUP_LISTEN_TRACK:
          playTrackAt(position);

          // event for analytics
          getEventName();
          getActivityTitleForAnalytics();
          break;
        case MENU_GROUP_PLAY_TRACK:
          playTrackAt(position);

          // event for analytics
          getEventName();
          getActivityTitleForAnalytics();
          break;
        // Pause, stop and reset act on the service only when this list is playing and the position
        // is its current track.
        case MENU_GROUP_PAUSE_TRACK:
          // pause the track if it is the current one
          if (audioService != null && playlist != null) {
            // A different track, or another list, leaves the service untouched.
            if (isCurrentPlaylistPlaying() && playlist.isCurrentIndex(position)) {
              audioService.errorCount = 0;
              audioService.setUseCache(false);
              Intent pauseIntent =
                  new Intent(audioService.getActionPause(), null, this, audioService.getClass());
              startService(pauseIntent);
            }
          }
          break;
        // Like pause, but the stop action goes to the service.
        case MENU_GROUP_STOP_TRACK:
          // stop the track if it is the current one
          if (audioService != null && playlist != null) {
            if (isCurrentPlaylistPlaying() && playlist.isCurrentIndex(position)) {
              audioService.errorCount = 0;
              audioService.setUseCache(false);
              Intent stopIntent = new Intent(audioService.getActionStop(), null, this, audioService.getClass());
              startService(stopIntent);
            }
          }
          break;
        // Reset rewinds the current track to 0 and clears the cached playback position of the
        // track; either change redraws the list.
        case MENU_GROUP_RESET_TRACK:
          // reset the track to the start
          if (audioService != null && playlist != null) {
            boolean updateView;
            // The current track gets a real seek; other tracks only get their cached position
            // cleared.
            if (isCurrentPlaylistPlaying() && playlist.isCurrentIndex(position)) {
              audioService.errorCount = 0;
              audioService.setUseCache(false);
              audioService.seekTo(0);

              if (cacheService != null) {
                // The cached resume position is set to 0 as well, so a cached copy does not resume
                // from the old spot.
                cacheService.setPlaybackPosition(playlist.getUri(position), 0);
              }
              updateView = true;
            } else if (cacheService != null) {
              cacheService.setPlaybackPosition(playlist.getUri(position), 0);
              updateView = true;
            } else {
              // Neither playing nor cached: there is nothing to reset and no redraw.
              updateView = false;
            }
            if (updateView) {
              // Redraws all rows so the position and state indicators update.
              RecyclerView.Adapter adapter = recyclerView.getAdapter();
              if (adapter != null) {
                adapter.notifyDataSetChanged();
              }
            }
          }
          break;
        // Deletes the cached copy, directly or through a DELETE intent when the cache service is
        // not bound.
        case MENU_GROUP_DELETE_DOWNLOAD:
          if (playlist != null) {
            AudioItem audioItem = playlist.getItem(position);
            if (audioItem != null) {
              if (cacheService != null) {
                cacheService.deleteCachedFile(audioItem.uri);
              } else {
                Intent cacheIntent =
                    new Intent("com.mivorio.dev27966.app213835.AudioCache.action.DELETE", null,
                        getApplicationContext(), AudioCacheService.class);
                cacheIntent.putExtra("com.mivorio.dev27966.app213835.extra.FROM_URI", audioItem.uri);
                startService(cacheIntent);
              }
            }
          }
          break;
        // Unknown groups return super's result at once and skip the applied flag.
        default:
          return super.onContextItemSelected(item);
      }
      // Every handled group reports the item as consumed, even if its action did nothing.
      applied = true;
    } else {
      applied = super.onContextItemSelected(item);
    }

    return applied;
  }

  @Override
  public void onCreate(Bundle savedInstanceState) {
    // The order matters: the music controls and listeners come first, then the list, the restored
    // state, and finally the playlist, which may call refreshAdapter and needs recyclerView in
    // place.
    super.onCreate(savedInstanceState);

    setToolbarTitle(R.string.Audio20700_activity_title);

    // the music controls
    ViewStub viewStub = (ViewStub) findViewById(R.id.music_controls);
    // The music controls layout is inflated into the stub; if inflation returns null, the stub is
    // hidden.
    if (viewStub != null) {
      viewStub.setLayoutResource(R.layout.music_controls);
      // With NO_ID, the inflated root keeps the id from its own layout instead of
      // taking the stub's id.
      viewStub.setInflatedId(View.NO_ID);
      if (viewStub.inflate() == null) {
        viewStub.setVisibility(View.GONE);
      }
    }

    // the play button
    if (playButton == null) {
      // The buttons are looked up after the stub is inflated, because they live in the controls
      // layout.
      playButton = (ImageButton) findViewById(R.id.play);
    }
    if (playButton != null) {
      playButton.setOnClickListener(this);
    }

    // the pause button
    if (pauseButton == null) {
      pauseButton = (ImageButton) findViewById(R.id.pause);
    }
    if (pauseButton != null) {
      pauseButton.setOnClickListener(this);
    }

    ImageButton controlButton = (ImageButton) findViewById(R.id.prev);
    if (controlButton != null) {
      controlButton.setOnClickListener(this);
    }

    controlButton = (ImageButton) findViewById(R.id.next);
    if (controlButton != null) {
      controlButton.setOnClickListener(this);
    }

    controlButton = (ImageButton) findViewById(R.id.indicator_shuffle);
    if (controlButton != null) {
      controlButton.setOnClickListener(this);
    }
    controlButton = (ImageButton) findViewById(R.id.indicator_repeat);
    if (controlButton != null) {
      controlButton.setOnClickListener(this);
    }

    // configure the list
    recyclerView = (RecyclerView) findViewById(R.id.recycler);
    // Rows do not change the list's size, so fixed size skips relayout of the RecyclerView on item
    // changes.
    recyclerView.setHasFixedSize(true);
    layoutManager = new LinearLayoutManager(this);
    recyclerView.setLayoutManager(layoutManager);

    // -1 means not set yet, and the app name id is then read once.
    if (appNameId == -1) {
      // Read once and kept for the share fallbacks.
      appNameId = AppInfo.getAppNameId(this);
    }

    // restore the track info state
    boolean restoringTrackInfo;
    // Restores the dialog, permission, title and refresh state saved in onSaveInstanceState, under
    // the same keys.
    if (savedInstanceState != null) {
      showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
      lastBadUrl = savedInstanceState.getString("LastBad7Html");
      pendingRequestCode = savedInstanceState.getInt("PendingRequestCode", -1);
      pendingRequestType = savedInstanceState.getInt("PendingRequestType", -1);
      pendingTrackItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
      // a pending lookup counts as showing the track info
      restoringTrackInfo = pendingTrackItem != null ? true : showingTrackInfo;
      // A pending lookup counts as showing track info, so the saved playlist is reloaded with age
      // 0 instead of up to one day.
      trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
      trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
      trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
      trackInfoYear = savedInstanceState.getString("TrackInfoYear");
      trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
      trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
      trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

      // The saved title is shown at once, before any service broadcast arrives.
      statusText = savedInstanceState.getString("StatusText");
      if (statusText != null) {
        setTrackTitle(statusText);
      }

      progressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
      needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
      playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
    } else {
      restoringTrackInfo = false;
    }

    // A freshly created activity never starts playback on its own.
    refreshPending = false;

    // If the manager is busy with this playlist, nothing is started; its broadcast will deliver
    // the list later.
    if (!Audio20700_PlaylistManager.isLoadingOrExpanding(this)) {
      playlistExpandable = Playlist.isExpandable(this, R.array.Audio20700_track_types, R.array.Audio20700_track_files);

      // An expandable list is loaded from the saved file, accepting one up to 86,400,000 ms (24
      // hours) old, or only age 0 when track info is being restored.
      if (playlistExpandable) {
        needRefreshAction = true;

        // a saved playlist up to one day old is used, unless track info is being restored
        loadPlaylist(!showingTrackInfo && !restoringTrackInfo ? 86400000L : 0L);
      } else {
        // build the playlist from the resources
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        // The playlist id must match the one used in startPlaylistExpand, or Playlist.matches checks
        // between the two forms of the list may fail.
        expander.name = "Audio20700/playlist_213835_27966_20700";
        // A non-expandable list is built synchronously from the four resource arrays and shown at
        // once.
        expander = expander.addTracks(this, R.array.Audio20700_track_files, R.array.Audio20700_track_titles,
            R.array.Audio20700_track_descriptions, R.array.Audio20700_track_types);
        expander.saveMode = Playlist.SaveMode.AUTOMATIC;
        expander.playlistMode = getShuffleMode();
        expander.repeatMode = getRepeatMode();
        expander.ownerClassName = getClass().getName();
        playlist = expander.build();
        refreshAdapter();
      }
    } else {
      // The flags are computed only on a fresh start; after recreation, the restored values stay.
      if (savedInstanceState == null) {
        needRefreshAction = playlistExpandable =
            Playlist.isExpandable(this, R.array.Audio20700_track_types, R.array.Audio20700_track_files);
      }

      // show during manager work
      if (Audio20700_PlaylistManager.isExpanding(this)) {
        // While the manager is expanding, the spinner shows, or is deferred until the menu exists.
        showRefreshItem();
      }
    }

    // The hardware volume keys adjust the music stream while this activity is in front.
    setVolumeControlStream(AudioManager.STREAM_MUSIC);

    // The ad is placed in the content layout's ad container.
    AdHelper.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));

    // The rotation at creation is kept in displayRotation.
    Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
    if (display != null) {
      displayRotation = display.getRotation();
    }

    // initial color for text and drawables
    applyThemeColors(-1);
  }

  @Override
  protected Dialog onCreateDialog(int id) {
    Dialog dialog;
    // The info dialog view is kept in trackInfoView so that onPrepareDialog and
    // onSaveInstanceState can reach its children.
    switch (id) {
      case DIALOG_TRACK_INFO:
        // The layout is inflated without a parent because the AlertDialog hosts it.
        trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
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
      case DIALOG_RETRIEVING_TRACK_INFO:
        // An indeterminate progress dialog covers the time the metadata task takes.
        ProgressDialog pdialog = new ProgressDialog(this);
        dialog = pdialog;
        pdialog.setMessage(getString(R.string.getting_track_info));
        pdialog.setIndeterminate(true);
        // Cancelling stops the running task and removes the dialog, so the next request builds it
        // anew.
        pdialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
          @Override
          public final void onCancel(DialogInterface dialogInterface) {
            if (metadataTask != null) {
              metadataTask.cancel(true);
              metadataTask = null;
              pendingTrackItem = null;
              removeDialog(DIALOG_RETRIEVING_TRACK_INFO);
            }
          }
        });
        break;
      default:
        dialog = super.onCreateDialog(id);
        break;
    }

    return dialog;
  }

  @Override
  public boolean onCreateOptionsMenu(Menu menu) {
    MenuInflater mi = getMenuInflater();
    mi.inflate(R.menu.audio_list_options_menu, menu);

    // The share item is forced into the action bar with its own icon.
    if (shareActionEnabled) {
      MenuItem item = menu.findItem(R.id.share);
      if (item != null) {
        item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
        if (item != null) {
          item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
          item.setIcon(R.drawable.ic_share_black_24dp);
        }
      }
    } else {
      menu.removeItem(R.id.share);
    }

    // The refresh item is kept only for expandable lists; otherwise it is removed and the field is
    // nulled so showRefreshItem defers.
    if (needRefreshAction) {
      refreshMenuItem = menu.findItem(R.id.refresh);

      // show the progress requested before the menu existed
      if (progressWhenReady) {
        showRefreshItem();
      }
    } else {
      refreshMenuItem = null;
      menu.removeItem(R.id.refresh);
    }

    return super.onCreateOptionsMenu(mi, menu, false);
  }

  @Override
  protected void onDestroy() {
    super.onDestroy();

    // A task still running is cancelled so its callback does not reach a destroyed activity.
    if (metadataTask != null) {
      metadataTask.cancel(true);
      metadataTask = null;
    }
    pendingTrackItem = null;
    audioService = null;
  }

  @Override
  public boolean onOptionsItemSelected(MenuItem item) {
    boolean applied;

    // Handled items return true; unhandled ones go on to super.
    switch (item.getItemId()) {
      // This item only shows a toast.
      case R.id.goto_current_track:
        Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
        applied = true;
        break;
      case R.id.refresh:
        // keep the list state and expand the playlist again
        savePlaylistState();
        // The list position is saved first so refreshAdapter can restore it once the expanded list
        // arrives.
        startPlaylistExpand();

        // event for analytics
        getEventName();
        getActivityTitleForAnalytics();

        applied = true;
        break;
      case R.id.repeat_mode_all:
        if (playlist != null) {
          setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
          applied = true;
        } else {
          applied = false;
        }
        break;
      case R.id.repeat_mode_off:
        if (playlist != null) {
          setRepeatMode(Playlist.RepeatMode.OFF, null);
          applied = true;
        } else {
          applied = false;
        }
        break;
      case R.id.repeat_mode_single:
        if (playlist != null) {
          setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
          applied = true;
        } else {
          applied = false;
        }
        break;
      case R.id.share:
        String listeningText = "";
        // Prefers the service's now-playing text when a track is prepared, skipping the
        // placeholder "no track" text.
        if (audioService != null && audioService.isPrepared()) {
          String trackTitle = audioService.getNowPlayingText();
          if (trackTitle != null && trackTitle.length() > 0
              && !trackTitle.equals(getString(R.string.no_track))) {
            listeningText = getString(R.string.listening_to, trackTitle);
          }

          // As in buildListeningText, a remote item gets its URI appended after a space.
          AudioItem currentItem = audioService.getCurrentItem();
          if (currentItem != null && currentItem.isRemote()) {
            if (listeningText.length() > 0) {
              listeningText += " ";
            }
            listeningText += currentItem.uri;
          }
        } else if (playlist != null && playlist.getCurrentIndex() != -1) {
          // Without a prepared service, the text comes from the local current item, if there is
          // one.
          listeningText = buildListeningText(playlist.getCurrentItem());
        }
        // With no track text, the share falls back to the app name.
        if (listeningText.length() == 0) {
          // With no track text at all, the app name is shared instead.
          listeningText = getString(R.string.listening_to, AppInfo.getAppName(this, appNameId));
        }

        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType("text/plain");
        intent.putExtra(Intent.EXTRA_TEXT, listeningText);
        startActivity(intent);

        applied = true;
        break;
      case R.id.shuffle_mode_off:
        // Shuffle changes from the menu show no toast; applied stays false, so super also receives
        // the item.
        setPlaylistMode(Playlist.PlaylistMode.SEQUENTIAL, null);
        applied = false;
        break;
      case R.id.shuffle_mode_on:
        setPlaylistMode(Playlist.PlaylistMode.SHUFFLE, null);
        applied = false;
        break;
      case R.id.stop:
        if (audioService != null) {
          Intent stopIntent = new Intent(audioService.getActionStop(), null, this, audioService.getClass());
          startService(stopIntent);
        }
        applied = true;
        break;
      default:
        applied = false;
        break;
    }

    // Super is asked only when the item was not handled here.
    return applied || super.onOptionsItemSelected(item);
  }

  @Override
  protected void onPause() {
    super.onPause();

    // The list position and player state are saved on each pause, so refreshAdapter can restore
    // them.
    savePlaylistState();

    retainingConfig = false;
  }

  @Override
  protected void onPrepareDialog(int id, Dialog dialog) {
    super.onPrepareDialog(id, dialog);

    // The info dialog is filled from the trackInfo fields; the progress dialog starts the lookup.
    if (id == DIALOG_TRACK_INFO) {
      // The fields are applied only while the dialog is meant to show and its view exists.
      if (showingTrackInfo && trackInfoView != null) {
        TextView mainText;

        // title
        mainText = (TextView) trackInfoView.findViewById(R.id.title_text);
        // A missing or empty title shows the "no title" string instead.
        if (mainText != null) {
          if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
            mainText.setText(trackInfoTitle);
          } else {
            mainText.setText(getString(R.string.track_has_no_title));
          }
        }

        // artist
        View heading = trackInfoView.findViewById(R.id.artist_heading);
        View line = trackInfoView.findViewById(R.id.artist_line);
        mainText = (TextView) trackInfoView.findViewById(R.id.artist_text);
        // Each optional section hides its heading, divider and text together when its value is
        // empty, so no empty heading is left.
        if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
          if (heading != null) {
            heading.setVisibility(View.VISIBLE);
          }
          if (line != null) {
            line.setVisibility(View.VISIBLE);
          }
          if (mainText != null) {
            mainText.setText(trackInfoArtist);
            mainText.setVisibility(View.VISIBLE);
          }
        } else {
          if (heading != null) {
            heading.setVisibility(View.GONE);
          }
          if (line != null) {
            line.setVisibility(View.GONE);
          }
          if (mainText != null) {
            mainText.setVisibility(View.GONE);
          }
        }

        // album
        heading = trackInfoView.findViewById(R.id.album_heading);
        line = trackInfoView.findViewById(R.id.album_line);
        mainText = (TextView) trackInfoView.findViewById(R.id.album_text);
        if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
          if (heading != null) {
            heading.setVisibility(View.VISIBLE);
          }
          if (line != null) {
            line.setVisibility(View.VISIBLE);
          }
          if (mainText != null) {
            mainText.setText(trackInfoAlbum);
            mainText.setVisibility(View.VISIBLE);
          }
        } else {
          if (heading != null) {
            heading.setVisibility(View.GONE);
          }
          if (line != null) {
            line.setVisibility(View.GONE);
          }
          if (mainText != null) {
            mainText.setVisibility(View.GONE);
          }
        }

        // year
        heading = trackInfoView.findViewById(R.id.year_heading);
        line = trackInfoView.findViewById(R.id.year_line);
        mainText = (TextView) trackInfoView.findViewById(R.id.year_text);
        if (trackInfoYear != null && trackInfoYear.length() > 0) {
          if (heading != null) {
            heading.setVisibility(View.VISIBLE);
          }
          if (line != null) {
            line.setVisibility(View.VISIBLE);
          }
          if (mainText != null) {
            mainText.setText(trackInfoYear);
            mainText.setVisibility(View.VISIBLE);
          }
        } else {
          if (heading != null) {
            heading.setVisibility(View.GONE);
          }
          if (line != null) {
            line.setVisibility(View.GONE);
          }
          if (mainText != null) {
            mainText.setVisibility(View.GONE);
          }
        }

        // shoutcast (Internet radio stream)
        heading = trackInfoView.findViewById(R.id.shoutcast_heading);
        line = trackInfoView.findViewById(R.id.shoutcast_line);
        mainText = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
        if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
          if (heading != null) {
            heading.setVisibility(View.VISIBLE);
          }
          if (line != null) {
            line.setVisibility(View.VISIBLE);
          }
          if (mainText != null) {
            mainText.setText(trackInfoShoutcast);
            mainText.setVisibility(View.VISIBLE);
          }
        } else {
          if (heading != null) {
            heading.setVisibility(View.GONE);
          }
          if (line != null) {
            line.setVisibility(View.GONE);
          }
          if (mainText != null) {
            mainText.setVisibility(View.GONE);
          }
        }

        // description
        heading = trackInfoView.findViewById(R.id.description_heading);
        line = trackInfoView.findViewById(R.id.description_line);
        mainText = (TextView) trackInfoView.findViewById(R.id.description_text);
        // Only the description section restores the scroll offset, because it holds the long text.
        if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
          if (heading != null) {
            heading.setVisibility(View.VISIBLE);
          }
          if (line != null) {
            line.setVisibility(View.VISIBLE);
          }
          if (mainText != null) {
            mainText.setText(trackInfoDescription);
            mainText.setVisibility(View.VISIBLE);

            // restore the scroll position
            final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
            // The scroll runs in a post, after layout, when the scroll view knows its content
            // height.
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
          if (line != null) {
            line.setVisibility(View.GONE);
          }
          if (mainText != null) {
            mainText.setVisibility(View.GONE);
          }
        }
      }
    } else if (id == DIALOG_RETRIEVING_TRACK_INFO) {
      // The item is captured because the fields may change before the task finishes.
      final AudioItem item = pendingTrackItem;
      // Live streams query the stream server unless the URL is the last bad one; assets and remote
      // files read tags.
      if (item != null) {
        // Live streams query the stream server. isNotLastBad is false for a null uri or for the
        // uri held in lastBadUrl, and then the dialog shows an empty result instead of repeating
        // the request.
        if (item.trackType.isLiveStream()) {
          // get online metadata from the stream server
          if (isNotLastBad(item.uri)) {
            // Assigning the same item again keeps it pending while the task runs.
            pendingTrackItem = item;

            // do the I/O off the main thread
            OnlineInfoTask streamTask = new OnlineInfoTask(new Audio20700_StreamInfoListener(this, item), new Audio20700_StreamInfoFailure(this));
            // The task is kept so that cancel and onDestroy can stop it.
            metadataTask = streamTask;
            streamTask.execute(new String[]{item.uri});
          } else {
            // same URL as the last failure
            showTrackInfo(item, ItemResult.empty());
          }
        } else {
          // Non-live items are looked up through a tag listener that delivers to showTrackInfo.
          pendingTrackItem = item;
          MetadataReceiver listener = new Audio20700_TagInfoReceiver(this, item);
          // An asset is opened from the playlist folder when one is set. Example: folder "music"
          // and URI "a.mp3" give "music/a.mp3".
          if (item.isAsset()) {
            // get metadata from the file in the assets
            MetadataRetrieverTask retrieverTask = new MetadataRetrieverTask(listener);
            metadataTask = retrieverTask;
            try {
              String uri = item.uri;
              String folder = playlist.folder;
              // An empty or null folder uses the URI as the path.
              String path = folder != null && !"".equals(folder) ? folder + "/" + uri : uri;
              retrieverTask.execute(new AssetFileDescriptor[]{getAssets().openFd(path)});
            } catch (IOException ioe) {
              // If the asset cannot be opened, the lookup state is cleared and the dialog is shown
              // with the title and description only, so the progress dialog does not stay up.
              ioe.printStackTrace();
              // If the asset cannot be opened, the lookup state is cleared so a recreated activity
              // does not retry it.
              metadataTask = null;
              pendingTrackItem = null;

              if (handler != null) {
                // The handler posts a runnable that reports the missing asset for this item.
                handler.post(new Audio20700_MissingAssetInfo(this, item));
              }
            }
          } else {
            // get metadata from the remote file
            FileInfoTask fileInfoTask = new FileInfoTask(listener);
            // Remote files are read by URI off the main thread.
            metadataTask = fileInfoTask;
            fileInfoTask.execute(new String[]{item.uri});
          }
        }
      } else if (handler != null) {
        // A progress dialog with no pending item, such as one restored without a saved item, is
        // dismissed in a post, since this runs during the dialog's preparation.
        handler.post(new Runnable() {
          @Override
          public void run() {
            removeDialog(DIALOG_RETRIEVING_TRACK_INFO);
            showingTrackInfo = false;
          }
        });
      }
    }
  }

  @Override
  public boolean onPrepareOptionsMenu(Menu menu) {
    MenuItem item = menu.findItem(R.id.shuffle_mode);
    if (item != null) {
      SubMenu subMenu = item.getSubMenu();
      if (subMenu != null) {
        // check the current order
        Playlist.PlaylistMode shuffleMode = getShuffleMode();
        // Checks the submenu entry of the stored shuffle mode, so the radio state matches the
        // preference.
        int itemId = (shuffleMode == Playlist.PlaylistMode.SEQUENTIAL)
            ? R.id.shuffle_mode_off : R.id.shuffle_mode_on;
        item = subMenu.findItem(itemId);
        if (item != null) {
          item.setChecked(true);
        }
      }
    }

    MenuItem repeatModeItem = menu.findItem(R.id.repeat_mode);
    if (repeatModeItem != null) {
      SubMenu repeatModeSubMenu = repeatModeItem.getSubMenu();
      if (repeatModeSubMenu != null) {
        int itemId;

        // check the current repeat mode
        switch (getRepeatMode()) {
          // Checks the submenu entry of the stored repeat mode; an unknown mode checks "off".
          case OFF:
            itemId = R.id.repeat_mode_off;
            break;
          case ONE_TRACK:
            itemId = R.id.repeat_mode_single;
            break;
          case ALL_TRACKS:
            itemId = R.id.repeat_mode_all;
            break;
          default:
            itemId = R.id.repeat_mode_off;
            break;
        }
        item = repeatModeSubMenu.findItem(itemId);
        if (item != null) {
          item.setChecked(true);
        }
      }
    }

    return super.onPrepareOptionsMenu(menu);
  }

  @Override
  public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
    // The request code gives the sound type and pendingRequestType gives the track position.
    switch (requestCode) {
      case DIALOG_RINGTONE_PERMISSION:
        // A denied or empty result sets nothing.
        if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
          setAsSound(pendingRequestType, RingtoneManager.TYPE_RINGTONE);
        }
        break;
      case DIALOG_NOTIFICATION_PERMISSION:
        if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
          setAsSound(pendingRequestType, RingtoneManager.TYPE_NOTIFICATION);
        }
        break;
      case DIALOG_ALARM_PERMISSION:
        if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
          setAsSound(pendingRequestType, RingtoneManager.TYPE_ALARM);
        }
        break;
      default:
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        break;
    }

    // always reset
    pendingRequestCode = -1;
    // Cleared after every result, granted or not, so stale positions are not reused.
    pendingRequestType = -1;
  }

  /**
   * Reload or expand the playlist, depending on the manager's status.
   */
  @Override
  protected void onRestart() {
    super.onRestart();

    // Only expandable lists are refreshed on restart; resource lists stay as they are.
    if (playlistExpandable) {
      AdHelper.refresh();

      // The manager's last status decides: an expanded list is expanded again, and a saved one is
      // reloaded if it is up to 24 hours old.
      PlaylistStatus playlistStatus = Audio20700_PlaylistManager.readStatus(this);
      if (playlistStatus == PlaylistStatus.EXPANDED) {
        startPlaylistExpand();
      } else if (playlistStatus == PlaylistStatus.SAVED) {
        // 1000 * 60 * 60 * 24 = 86,400,000 ms, the same one-day limit that onCreate uses.
        loadPlaylist(1000L * 60 * 60 * 24);
      }
    }
  }

  @Override
  protected void onRestoreInstanceState(Bundle savedInstanceState) {
    super.onRestoreInstanceState(savedInstanceState);
  }

  @Override
  protected void onResume() {
    super.onResume();
  }

  @Override
  public Object onRetainCustomNonConfigurationInstance() {
    // Marks a configuration change in progress; onPause clears the mark again.
    retainingConfig = true;
    return super.onRetainCustomNonConfigurationInstance();
  }

  @Override
  public void onSaveInstanceState(Bundle outState) {
    super.onSaveInstanceState(outState);

    // Saved only when a lookup is pending; onCreate reads null otherwise.
    if (pendingTrackItem != null) {
      outState.putParcelable("GettingTrackInfo", pendingTrackItem);
    }
    // These keys must match the ones read in onCreate, or the values come back as defaults.
    outState.putString("LastBad7Html", lastBadUrl);
    outState.putInt("PendingRequestCode", pendingRequestCode);
    outState.putInt("PendingRequestType", pendingRequestType);

    outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
    if (showingTrackInfo && trackInfoView != null) {
      View scrollView = trackInfoView.findViewById(R.id.scrollview);
      if (scrollView != null) {
        // The offset is read from the live scroll view so a rotation keeps the reading position.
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

    // the refresh action state
    outState.putBoolean("StartProgressWhenActionReady", progressWhenReady);
    outState.putBoolean("NeedRefreshAction", needRefreshAction);
    outState.putBoolean("PlaylistIsExpandable", playlistExpandable);

    // text displayed
    outState.putString("StatusText", statusText);
  }

  @Override
  protected void onStart() {
    super.onStart();

    // The player type is read from preferences on each start.
    streamType = PodcastPreferences.getPlayerType(this);

    // bind to the audio service
    if (!audioBound && !bindRequested) {
      // Binds only once: the flag blocks repeats until onStop or the connection resets it.
      bindRequested = true;

      // The start intent targets AudioService directly; BIND_AUTO_CREATE creates the service if
      // needed.
      Intent startIntent = new Intent(ACTION_START, null, this, AudioService.class);
      startIntent.putExtra("com.mivorio.dev27966.app213835.extra.PLAYER_TYPE", 0);
      bindService(startIntent, audioConnection, Context.BIND_AUTO_CREATE);
    }
    if (audioServiceReceiver == null) {
      // The audio service broadcasts state, text, position, track and error changes, all handled
      // by AudioServiceReceiver.
      IntentFilter intentFilter = new IntentFilter("com.mivorio.dev27966.app213835.broadcast.STATE_CHANGED");
      intentFilter.addAction("com.mivorio.dev27966.app213835.broadcast.NOW_PLAYING_TEXT_CHANGED");
      intentFilter.addAction("com.mivorio.dev27966.app213835.broadcast.POSITION_CHANGED");
      intentFilter.addAction("com.mivorio.dev27966.app213835.broadcast.TRACK_CHANGED");
      intentFilter.addAction("com.mivorio.dev27966.app213835.broadcast.ERROR");
      intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
      audioServiceReceiver = new AudioServiceReceiver();
      if (audioServiceReceiver != null) {
        registerReceiver(audioServiceReceiver, intentFilter);
      }
    }
    if (ringtoneReceiver == null) {
      // The ringtone service reports success or an error.
      IntentFilter intentFilter =
          new IntentFilter("com.mivorio.dev27966.app213835.SetRingtoneService.RINGTONE_SET");
      intentFilter.addAction("com.mivorio.dev27966.app213835.SetRingtoneService.ERROR");
      intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
      ringtoneReceiver = new SetRingtoneReceiver();
      if (ringtoneReceiver != null) {
        registerReceiver(ringtoneReceiver, intentFilter);
      }
    }
    if (playlistReceiver == null) {
      // The playlist manager reports loaded, not loaded, saved, expanded and error results.
      IntentFilter intentFilter =
          new IntentFilter("com.mivorio.dev27966.app213835.Audio20700.PlaylistManager.broadcast.PLAYLIST_LOADED");
      intentFilter.addAction("com.mivorio.dev27966.app213835.Audio20700.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
      intentFilter.addAction("com.mivorio.dev27966.app213835.Audio20700.PlaylistManager.broadcast.PLAYLIST_SAVED");
      intentFilter.addAction("com.mivorio.dev27966.app213835.Audio20700.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
      intentFilter.addAction("com.mivorio.dev27966.app213835.Audio20700.PlaylistManager.broadcast.ERROR");
      intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
      playlistReceiver = new PlaylistManagerReceiver();
      if (playlistReceiver != null) {
        registerReceiver(playlistReceiver, intentFilter);
      }
    }

    // Runs before the connection arrives, so the seek bar starts disabled until onServiceConnected
    // calls this again.
    updateSeekBar();
  }

  @Override
  protected void onStop() {
    super.onStop();

    // save the playlist unless the manager is busy with it
    if (playlistExpandable && !Audio20700_PlaylistManager.isSavingOrExpanding(this)) {
      // Saved only when the manager is not already saving or expanding, so two writes do not
      // overlap.
      savePlaylistFile();
    }

    // A running sync task is cancelled; its loop checks isCancelled between items.
    if (cacheSyncTask != null) {
      cacheSyncTask.cancel(true);
      cacheSyncTask = null;
    }

    // Unbinds even if the connection never completed, because bindRequested covers that case.
    if (audioBound || bindRequested) {
      unbindService(audioConnection);
      audioBound = false;
      bindRequested = false;
    }

    if (audioServiceReceiver != null) {
      unregisterReceiver(audioServiceReceiver);
      audioServiceReceiver = null;
    }
    if (ringtoneReceiver != null) {
      unregisterReceiver(ringtoneReceiver);
      ringtoneReceiver = null;
    }
    if (playlistReceiver != null) {
      unregisterReceiver(playlistReceiver);
      playlistReceiver = null;
    }

    // The view references are dropped so the next start looks them up again, and the null title
    // view triggers a title reload.
    trackTitleView = null;
    seekBar = null;

    // spinner state
    hideRefreshItem();
  }

  /**
   * Apply the toolbar swatch colors to the music controls.
   *
   * @param swatchColorARGB   Background color, or -1 for none.
   * @param navigationButtonsRGB Color for the control buttons.
   */
  @Override
  protected void onToolbarSwatchReady(int swatchColorARGB, int navigationButtonsRGB) {
    // -1 means no swatch: the background stays and only the control colors are applied.
    if (swatchColorARGB != -1) {
      toolbarColor = swatchColorARGB;

      LinearLayout controlUi = (LinearLayout) findViewById(R.id.music_controls);
      if (controlUi != null) {
        controlUi.setBackgroundColor(toolbarColor);
      }
    }
    // The button color goes through applyThemeColors, where -1 falls back to the toolbar theme.
    applyThemeColors(navigationButtonsRGB);
  }

  @Override
  protected void onUserLeaveHint() {
  }

  @Override
  protected void setContentView() {
    // All views of this activity come from this layout, including the music controls stub.
    setContentView(R.layout.audio_main);
  }

  /**
   * Receives the results of setting a ringtone.
   */
  public class SetRingtoneReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
      // Both results are received but show nothing to the user.
      String action = intent.getAction();
      if ("com.mivorio.dev27966.app213835.SetRingtoneService.RINGTONE_SET".equals(action)) {
        // no feedback is shown
      } else if ("com.mivorio.dev27966.app213835.SetRingtoneService.ERROR".equals(action)) {
        // no feedback is shown
      }
    }
  }

  /**
   * Message that the playlist has been loaded, expanded or saved.
   */
  public class PlaylistManagerReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
      // Dispatches the manager's broadcasts by action string.
      String action = intent.getAction();
      if ("com.mivorio.dev27966.app213835.Audio20700.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
        // does the service use this playlist?
        boolean updateService = (audioService != null && (audioService.getPlaylist() == null
            || audioService.getPlaylist().matches(playlist)));

        // The modes are read from preferences before the list is replaced, so the user's choices
        // override the modes stored in the file.
        Playlist.RepeatMode repeatMode = getRepeatMode();
        Playlist.PlaylistMode shuffleMode = getShuffleMode();
        // The loaded list is taken from the manager's static holder, not from the intent.
        Playlist loadedPlaylist = Audio20700_PlaylistManager.getCurrentPlaylist();

        if (loadedPlaylist != null) {
          // A null holder leaves the current list untouched.
          playlist = loadedPlaylist;

          // keep the user's modes
          playlist.repeatMode = repeatMode;
          // updateService was computed above, against the previous playlist, before this
          // replacement.
          playlist.playlistMode = shuffleMode;

          // Syncing first lets the service keep its current track before the adapter shows the
          // list.
          syncServicePlaylist(playlist);
          refreshAdapter();

          updateShuffleIndicator(getShuffleMode());
          updateRepeatIndicator(getRepeatMode());

          // The loaded list is saved back right away through the manager.
          savePlaylistFile();

          // The service takes the list if it had none or was using a matching one.
          if (updateService) {
            audioService.setPlaylist(playlist);
            audioService.errorCount = 0;
          }
          // The seek bar is refreshed for the new list.
          updateSeekBar();
          // A paused service on this list restarts the blinking of the elapsed time.
          if (audioService != null && isCurrentPlaylistPlaying()
              && audioService.getState() == AudioService.PlaybackState.Paused) {
            // keep the paused indicator
            if (blinkHelper != null) {
              blinkHelper.start();
            }
          }
        }
      } else if ("com.mivorio.dev27966.app213835.Audio20700.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED"
          .equals(action)) {
        // create the playlist from the resources
        startPlaylistExpand();
      } else if ("com.mivorio.dev27966.app213835.Audio20700.PlaylistManager.broadcast.PLAYLIST_EXPANDED"
          .equals(action)) {
        // does the service use this playlist?
        boolean updateService = (audioService != null && (audioService.getPlaylist() == null
            || audioService.getPlaylist().matches(playlist)));

        // Same flow as the loaded case, without saving, and it ends by hiding the spinner.
        Playlist.RepeatMode repeatMode = getRepeatMode();
        Playlist.PlaylistMode shuffleMode = getShuffleMode();
        Playlist expandedPlaylist = Audio20700_PlaylistManager.getCurrentPlaylist();

        if (expandedPlaylist != null) {
          // The expanded list replaces the current one, with the user's modes applied.
          playlist = expandedPlaylist;

          // keep the user's modes
          playlist.repeatMode = repeatMode;
          playlist.playlistMode = shuffleMode;

          syncServicePlaylist(playlist);
          refreshAdapter();

          updateShuffleIndicator(getShuffleMode());
          updateRepeatIndicator(getRepeatMode());

          // As above, the service takes the list if it had none or was using a matching one.
          if (updateService) {
            audioService.setPlaylist(playlist);
            audioService.errorCount = 0;
          }
        }

        // The spinner is hidden even if the manager's holder was null.
        hideRefreshItem();
      } else if ("com.mivorio.dev27966.app213835.Audio20700.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
        // nothing to do
      } else if ("com.mivorio.dev27966.app213835.Audio20700.PlaylistManager.broadcast.ERROR".equals(action)) {
        // The status extra holds a PlaylistStatus name; valueOf throws if it holds anything else.
        String code = intent.getStringExtra("com.mivorio.dev27966.app213835.PlaylistManager.extra.STATUS");
        if (code != null) {
          // Only an expansion error needs handling here, because only expansion shows the spinner.
          PlaylistStatus status = PlaylistStatus.valueOf(code);
          switch (status) {
            case ERROR_EXPANDING:
              hideRefreshItem();
              break;
            default:
              break;
          }
        }
      }
    }
  }

  /**
   * Receives notifications from the audio cache service.
   */
  public class AudioCacheServiceReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
    }
  }

  /**
   * Receives notifications from the audio service.
   */
  public class AudioServiceReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
      // Broadcasts are ignored unless the service holds this activity's playlist.
      String action = intent.getAction();

      // only reflect in the UI if the current playlist is playing
      if (isCurrentPlaylistPlaying()) {
        // The STATE extra carries a PlaybackState name.
        if ("com.mivorio.dev27966.app213835.broadcast.STATE_CHANGED".equals(action)) {
          String state = intent.getStringExtra("com.mivorio.dev27966.app213835.extra.STATE");
          intent.getIntExtra("com.mivorio.dev27966.app213835.extra.PLAYER_TYPE", 0);
          // Each state sets the buttons, the blinking and the title; afterwards the whole list is
          // redrawn.
          switch (AudioService.PlaybackState.valueOf(state)) {
            // Preparing shows the pause button, stops the blinking and resets the elapsed time.
            case Preparing:
              if (audioService != null) {
                setTrackTitle(audioService.getNowPlayingText());
              }

              updatePlayPauseButtons(true);

              // stop blinking
              if (blinkHelper != null && currentTimeView != null) {
                blinkHelper.stop();
                currentTimeView.setVisibility(View.VISIBLE);
              }

              if (seekBar != null) {
                seekBar.setProgress(0);
              }
              setCurrentTimeText("0:00");
              break;
            // Stopped resets the position and shows play.
            case Stopped:
              // reset the seek bar
              if (seekBar == null) {
                seekBar = (SeekBar) findViewById(R.id.seekbar);
              }
              if (seekBar != null) {
                seekBar.setProgress(0);
              }
              setCurrentTimeText("0:00");

              updatePlayPauseButtons(false);

              // stop blinking
              if (blinkHelper != null && currentTimeView != null) {
                blinkHelper.stop();
                currentTimeView.setVisibility(View.VISIBLE);
              }

              // The title is cleared unless it already shows the "no track" text.
              if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                setTrackTitle("");
              }
              break;
            // Playing restarts the seek bar updates and stops the blinking.
            case Playing:
              updateSeekBar();

              updatePlayPauseButtons(true);

              // stop blinking
              if (blinkHelper != null && currentTimeView != null) {
                blinkHelper.stop();
                currentTimeView.setVisibility(View.VISIBLE);
              }
              break;
            // Paused shows play and makes the elapsed time blink.
            case Paused:
              updatePlayPauseButtons(false);

              // blink the elapsed time
              if (blinkHelper != null) {
                blinkHelper.start();
              }
              break;
            default:
              break;
          }

          // Redraws every row so the playing marker follows the new state.
          RecyclerView.Adapter adapter = recyclerView.getAdapter();
          if (adapter != null) {
            adapter.notifyDataSetChanged();
          }
        } else if ("com.mivorio.dev27966.app213835.broadcast.POSITION_CHANGED".equals(action)) {
          if (seekBar != null) {
            // Missing extras give position 0.
            int position = intent.getIntExtra("com.mivorio.dev27966.app213835.extra.SEEK_POSITION", 0);
            seekBar.setProgress(position);
            setCurrentTimeText(TimeFormatter.format(position));
          }
        } else if ("com.mivorio.dev27966.app213835.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
          // The extra carries the raw now-playing text.
          String rawIcyMetadata = intent.getStringExtra("com.mivorio.dev27966.app213835.extra.NOW_PLAYING_TEXT");

          String cleanText;
          // Empty text shows "no track". A stopped service clears the title unless it already
          // shows "no track", and otherwise the text is shown as it arrived.
          if (rawIcyMetadata == null || rawIcyMetadata.length() == 0) {
            cleanText = getString(R.string.no_track);
          } else if (audioService != null
              && audioService.getState() == AudioService.PlaybackState.Stopped
              && statusText != null && !statusText.equals(getString(R.string.no_track))) {
            cleanText = "";
          } else {
            cleanText = rawIcyMetadata;
          }
          // setTrackTitle also stores the text in statusText for recreation.
          setTrackTitle(cleanText);
        } else if ("com.mivorio.dev27966.app213835.broadcast.TRACK_CHANGED".equals(action)) {
          // nothing to do
        } else if ("com.mivorio.dev27966.app213835.broadcast.ERROR".equals(action)) {
          // A non-null error message replaces the title.
          String errorMessage = intent.getStringExtra("com.mivorio.dev27966.app213835.extra.ERROR_MESSAGE");
          if (errorMessage != null) {
            setTrackTitle(errorMessage);
          }
        }
      }
    }
  }

  /**
   * Brings the cache state of the playlist items in line with the settings and the audio service.
   */
  final class CacheSyncTask extends AsyncTask {
    /**
     * The activity whose playlist and services the task reads.
     */
    Audio20700 activity;

    @Override
    protected final Object doInBackground(Object[] objects) {
      // The task returns whether any cache entry changed, so onPostExecute redraws only when
      // needed.
      boolean playlistWasUpdated;

      // Without a playlist or a cache service, there is nothing to sync.
      if (activity.playlist != null && activity.cacheService != null) {
        // Whether the cache may keep whole items, and whether queued downloads may start.
        boolean okCacheEntireItem = ConnectivityUtils.isCacheUsable();
        boolean okCacheNextTrack = ConnectivityUtils.isDownloadAllowed();

        // With a bound service, playing state is mirrored too; without one, only saved flags are
        // checked.
        if (activity.audioService != null) {
          // Checks whether this playlist is the one the service is playing.
          boolean showingCurrentPlaying = activity.playlist.matches(activity.audioService.getPlaylist());
          // When another list is playing, AudioItem.empty() is compared instead of the service's
          // item.
          AudioItem currentItem = showingCurrentPlaying ? activity.audioService.getCurrentItem() : AudioItem.empty();

          int count = activity.playlist.size();
          playlistWasUpdated = false;
          // Stops between items once the task is cancelled.
          for (int i = 0; i < count && !isCancelled(); i++) {
            AudioItem item = activity.playlist.getItem(i);
            if (item != null) {
              String uri = item.uri;
              // Checks whether this row holds the service's current item.
              boolean currentItemIsPlaying = item.isSameAs(currentItem);

              // Only items already in the cache get these checks.
              if (activity.cacheService.contains(uri)) {
                CacheItem cacheItem = activity.cacheService.getItem(uri);
                // drop cached entries that may not be kept or whose file is gone
                if (cacheItem.saved && !(okCacheEntireItem && activity.cacheService != null && uri != null
                    && uri.length() > 0 && new File(activity.cacheService.getFilePath(uri)).exists())) {
                  // A saved entry is unmarked if caching is not usable or its file no longer
                  // exists.
                  activity.cacheService.setSaved(uri, false);
                  playlistWasUpdated = true;
                }

                // Queued items start downloading when downloads are allowed; live streams and
                // items that are not downloadable stay queued.
                CacheItem.Status cacheItemStatus = cacheItem.status;
                // Download start for queued entries; the play state checks below are skipped for
                // them.
                if (okCacheNextTrack && cacheItemStatus == CacheItem.Status.QUEUED) {
                  if (item.isDownloadable() && !item.trackType.isLiveStream()) {
                    activity.cacheService.startDownload(item.uri, false, false);
                  }
                } else if ((cacheItemStatus == CacheItem.Status.PLAYING
                    || cacheItemStatus == CacheItem.Status.STREAMING)
                    && (!showingCurrentPlaying || !currentItemIsPlaying)) {
                  // A PLAYING or STREAMING mark on any item other than the one currently playing
                  // is reset to STOPPED.
                  activity.cacheService.setStatus(uri, CacheItem.Status.STOPPED);
                  playlistWasUpdated = true;
                }
              }

              // show the player state of the current item
              if (showingCurrentPlaying && currentItemIsPlaying) {
                // The current item gets STREAMING or PLAYING while playing, or PAUSED while
                // paused.
                if (activity.audioService.isPlaying()) {
                  if (activity.audioService.isStreaming()) {
                    activity.cacheService.setStatus(uri, CacheItem.Status.STREAMING);
                    playlistWasUpdated = true;
                  } else {
                    activity.cacheService.setStatus(uri, CacheItem.Status.PLAYING);
                    playlistWasUpdated = true;
                  }
                } else if (activity.audioService.isPaused()) {
                  activity.cacheService.setStatus(uri, CacheItem.Status.PAUSED);
                  playlistWasUpdated = true;
                }
              }
            }
          }
        } else {
          // only drop cached entries that may not be kept or whose file is gone
          int count = activity.playlist.size();
          // Same saved-flag check as above, without the play state updates.
          playlistWasUpdated = false;
          // Checks isCancelled between items.
          for (int i = 0; i < count && !isCancelled(); i++) {
            AudioItem item = activity.playlist.getItem(i);
            if (item != null) {
              String uri = item.uri;
              // contains is checked first so that getItem is reached only for cached URIs.
              if (activity.cacheService.contains(uri) && activity.cacheService.getItem(uri).saved
                  && !(okCacheEntireItem && activity.cacheService != null && uri != null && uri.length() > 0
                  && new File(activity.cacheService.getFilePath(uri)).exists())) {
                activity.cacheService.setSaved(uri, false);
                playlistWasUpdated = true;
              }
            }
          }
        }
      } else {
        // With nothing to sync, the result is false and no redraw follows.
        playlistWasUpdated = false;
      }

      // The result is boxed for the raw AsyncTask signature.
      return new Boolean(playlistWasUpdated);
    }

    /**
     * A cancelled task updates nothing.
     */
    @Override
    protected final void onCancelled() {
    }

    @Override
    protected final void onPostExecute(Object result) {
      Boolean playlistWasUpdated = (Boolean) result;
      // Redraws only if the task was not cancelled, something changed, and the list still exists.
      if (!isCancelled() && playlistWasUpdated && activity.recyclerView != null) {
        RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
        if (adapter != null) {
          adapter.notifyDataSetChanged();
        }
      }
    }
  }

}
