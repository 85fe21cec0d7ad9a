package com.mivorio.dev27966.app213835;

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

public class Audio20701 extends MivorioActivity
    implements View.OnClickListener, PlaylistAdapter.OnTrackSelectedListener, PlaylistAdapter.OnTrackMenuListener {
  /**
   * Dialog ids passed to showDialog; onCreateDialog builds each dialog once and onPrepareDialog
   * refreshes it every time it is shown.
   */
  static final int SHOW_TRACK_INFO = 2;
  static final int GETTING_TRACK_INFO = 3;
  /**
   * These codes serve at once as pendingRequestType values and as runtime-permission request
   * codes; dialog ids and these request codes travel through separate callbacks, so sharing the
   * value 2 with SHOW_TRACK_INFO does not mix them up.
   */
  private static final int PERMISSION_SET_RINGTONE = 1;
  private static final int PERMISSION_SET_NOTIFICATION = 2;
  private static final int PERMISSION_SET_ALARM = 3;
  /**
   * Request code for the system write-settings screen, matched in onActivityResult; it lies
   * outside 1 to 3 so it is never taken for a sound type.
   */
  private static final int PERMISSION_MODIFY_SETTINGS = 50;

  private static boolean isFirstLaunch = true;
  /**
   * One checker shared by every instance of this activity and consulted in isParentReachable.
   */
  private static MivorioActivity.ParentChecker parentChecker = new MivorioActivity.ParentChecker();

  /**
   * Lower-cases "Audio" and appends the suffix, giving "audio_event".
   */
  private static String getEventName() {
    return "Audio".toLowerCase() + "_event";
  }

  /**
   * An inner class, so it reads and updates the activity's fields directly; it is registered in
   * onStart for five player actions and unregistered in onStop, so it only runs while the activity
   * is started.
   */
  public class AudioServiceReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
      String action = intent.getAction();
      // Broadcasts arriving while the service plays another list, or while there is no service or
      // playlist, are dropped so they cannot overwrite this screen's controls.
      if (!isPlayingCurrentPlaylist()) {
        return;
      }

      if ("com.mivorio.dev27966.app213835.broadcast.STATE_CHANGED".equals(action)) {
        String stateName = intent.getStringExtra("com.mivorio.dev27966.app213835.extra.STATE");
        intent.getIntExtra("com.mivorio.dev27966.app213835.extra.PLAYER_TYPE", 0);
        // The state extra must hold the exact name of a PlaybackState constant, because
        // Enum.valueOf throws on any other string, including null.
        switch (AudioService.PlaybackState.valueOf(stateName)) {
          // A new track is loading: the title is taken from the service, the pause button shown,
          // the time display made steady and the progress reset to zero until Playing arrives.
          case Preparing:
            if (audioService != null) {
              setTrackTitle(audioService.getNowPlayingText());
            }

            updatePlayPauseButtons(true);
            stopBlinking();
            if (seekBar != null) {
              seekBar.setProgress(0);
            }
            setCurrentTimeText("0:00");
            break;
          // On stop the bar and time return to zero; the title is blanked, but the no_track
          // placeholder stays if it is what was last shown.
          case Stopped:
            resetProgress();
            updatePlayPauseButtons(false);
            stopBlinking();
            if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
              setTrackTitle("");
            }
            break;
          // Playing re-reads duration and position through updateSeekBar, which also schedules
          // progressUpdater for the per-second refresh.
          case Playing:
            updateSeekBar();
            updatePlayPauseButtons(true);
            stopBlinking();
            break;
          // Paused leaves the bar where it is and makes the current time blink until another state
          // stops it.
          case Paused:
            updatePlayPauseButtons(false);
            startBlinking();
            break;
          default:
            break;
        }

        // Rows are redrawn after every state change so the list follows the new player state.
        RecyclerView.Adapter adapter = recyclerView.getAdapter();
        if (adapter != null) {
          adapter.notifyDataSetChanged();
        }
      }
      else if ("com.mivorio.dev27966.app213835.broadcast.POSITION_CHANGED".equals(action)) {
        if (seekBar != null) {
          // The position is applied in the same units the bar's max was set in from getDuration
          // and formatted for the time label; with no seek bar the whole update is skipped.
          int position = intent.getIntExtra("com.mivorio.dev27966.app213835.extra.SEEK_POSITION", 0);
          seekBar.setProgress(position);
          setCurrentTimeText(TimeFormatter.format(position));
        }
      }
      else if ("com.mivorio.dev27966.app213835.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
        String nowPlayingText =
            intent.getStringExtra("com.mivorio.dev27966.app213835.extra.NOW_PLAYING_TEXT");
        // Missing or empty text becomes the no_track placeholder. Otherwise, when the player is
        // stopped and the placeholder is not showing, the text is replaced by an empty title, so a
        // stopped player does not keep showing a track name.
        if (nowPlayingText == null || nowPlayingText.length() == 0) {
          nowPlayingText = getString(R.string.no_track);
        }
        else if (audioService != null &&
                 audioService.getState() == AudioService.PlaybackState.Stopped &&
                 statusText != null &&
                 !statusText.equals(getString(R.string.no_track))) {
          nowPlayingText = "";
        }
        setTrackTitle(nowPlayingText);
      }
      else if ("com.mivorio.dev27966.app213835.broadcast.TRACK_CHANGED".equals(action)) {
      }
      else if ("com.mivorio.dev27966.app213835.broadcast.ERROR".equals(action)) {
        // A null message leaves the current title in place.
        String errorMessage =
            intent.getStringExtra("com.mivorio.dev27966.app213835.extra.ERROR_MESSAGE");
        if (errorMessage != null) {
          setTrackTitle(errorMessage);
        }
      }

    }
  }

  public class SetRingtoneReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
      String action = intent.getAction();
      if ("com.mivorio.dev27966.app213835.SetRingtoneService.RINGTONE_SET".equals(action)) {
      }
      else if ("com.mivorio.dev27966.app213835.SetRingtoneService.ERROR".equals(action)) {
      }
    }
  }

  public class AudioCacheServiceReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
    }
  }

  /**
   * Handles the answers to load, expand, save and error requests sent to the playlist manager. The
   * playlist itself is not carried in the intent; it is read back from
   * Audio20701_PlaylistManager.getCurrentPlaylist.
   */
  public class PlaylistManagerReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
      String action = intent.getAction();

      if ("com.mivorio.dev27966.app213835.Audio20701.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
        // Decided against the list shown before the replacement: true when the service has no list
        // or its list matches the old one, and false whenever no service is bound.
        boolean playingThisList = false;
        if (audioService != null) {
          Playlist currentPlaylist = audioService.getPlaylist();
          playingThisList =
              (currentPlaylist == null || currentPlaylist.matches(playlist));
        }
        // Modes saved in preferences win over the modes stored with the loaded list.
        Playlist.RepeatMode newRepeatMode = getSavedRepeatMode();
        Playlist.PlaylistMode newShuffleMode = getSavedShuffleMode();

        Playlist playlistFromFile = Audio20701_PlaylistManager.getCurrentPlaylist();
        if (playlistFromFile != null) {
          playlist = playlistFromFile;
          playlist.repeatMode = newRepeatMode;
          playlist.playlistMode = newShuffleMode;

          // The hand-over to the service comes before setupTrackList so the track the service is
          // on is marked in the new list before the adapter shows it.
          syncServicePlaylist(playlist);

          setupTrackList();
          updateModeIndicators();

          // The freshly loaded list is written back through the manager under the shared file
          // name.
          savePlaylistService();
          // playingThisList can only be true when audioService was non-null above, so the service
          // is present here.
          if (playingThisList) {
            audioService.setPlaylist(playlist);
            audioService.errorCount = 0;
          }

          // Run after the service holds the new list, because updateSeekBar enables the bar only
          // when isPlayingCurrentPlaylist is true.
          updateSeekBar();

          // If we're playing and paused, then pulse the indicator.
          if (audioService != null &&
              isPlayingCurrentPlaylist() &&
              audioService.getState() == AudioService.PlaybackState.Paused) {
            startBlinking();
          }
        }
      }
      else if ("com.mivorio.dev27966.app213835.Audio20701.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
        // The manager could not supply a stored list, so one is expanded from the resources
        // instead; its result arrives later as PLAYLIST_EXPANDED.
        expandPlaylist();
      }
      else if ("com.mivorio.dev27966.app213835.Audio20701.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
        // Same replacement steps as for a loaded list, but without a save here, since the expand
        // request already asked the manager to save afterwards.
        boolean playingThisList = false;
        if (audioService != null) {
          Playlist currentPlaylist = audioService.getPlaylist();
          playingThisList =
              (currentPlaylist == null || currentPlaylist.matches(playlist));
        }
        Playlist.RepeatMode newRepeatMode = getSavedRepeatMode();
        Playlist.PlaylistMode newShuffleMode = getSavedShuffleMode();

        Playlist playlistFromFile = Audio20701_PlaylistManager.getCurrentPlaylist();
        if (playlistFromFile != null) {
          playlist = playlistFromFile;
          playlist.repeatMode = newRepeatMode;
          playlist.playlistMode = newShuffleMode;

          syncServicePlaylist(playlist);

          setupTrackList();
          updateModeIndicators();

          if (playingThisList) {
            audioService.setPlaylist(playlist);
            audioService.errorCount = 0;
          }
        }

        // The spinner stops whether or not an expanded list came back.
        stopRefreshAnimation();
      }
      else if ("com.mivorio.dev27966.app213835.Audio20701.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
      }
      else if ("com.mivorio.dev27966.app213835.Audio20701.PlaylistManager.broadcast.ERROR".equals(action)) {
        // The status extra must name a PlaylistStatus constant; only ERROR_EXPANDING stops the
        // spinner, and other errors leave the screen as it is.
        String stringStatus = intent.getStringExtra("com.mivorio.dev27966.app213835.PlaylistManager.extra.STATUS");
        if (stringStatus != null) {
          PlaylistStatus status = PlaylistStatus.valueOf(stringStatus);
          switch (status) {
            case ERROR_EXPANDING:
              stopRefreshAnimation();
              break;
            default:
              break;
          }
        }
      }
    }
  }

  /**
   * Background pass that reconciles the cache service's record for each playlist item with what
   * exists on disk and with what the player is doing. The activity field must be set before
   * execute, since doInBackground uses it without a check; onStop cancels the task with
   * cancel(true).
   */
  final class CacheSyncTask extends AsyncTask {
    Audio20701 activity;

    /**
     * Returns TRUE only when some record changed, so onPostExecute redraws the list only then;
     * with no playlist or no cache service it returns FALSE without touching anything.
     */
    @Override
    protected final Object doInBackground(Object[] params) {
      boolean updatedPlaylist;

      if (activity.playlist != null && activity.cacheService != null) {
        boolean wifiAvailable = ConnectivityUtils.isCacheUsable();
        boolean autoDownload = ConnectivityUtils.isDownloadAllowed();

        if (activity.audioService != null) {
          // When the service plays another list, currentItem is AudioItem.empty() rather than
          // null, so the isSameAs checks below always have an object to compare with.
          boolean playingThisList = activity.playlist.matches(activity.audioService.getPlaylist());
          AudioItem currentItem = playingThisList
              ? activity.audioService.getCurrentItem()
              : AudioItem.empty();
          int count = activity.playlist.size();
          updatedPlaylist = false;
          // isCancelled is checked before each item so a cancel takes effect between items.
          for (int i = 0; i < count && !isCancelled(); i++) {
            AudioItem audioItem = activity.playlist.getItem(i);
            if (audioItem != null) {
              String fromUri = audioItem.uri;
              boolean itemIsCurrent = audioItem.isSameAs(currentItem);

              if (activity.cacheService.contains(fromUri)) {
                CacheItem cacheItem = activity.cacheService.getItem(fromUri);

                // A saved item stays saved only while its file can be used.
                if (cacheItem.saved && !(wifiAvailable && activity.cachedFileExists(fromUri))) {
                  // Example: a saved item while the cache is not usable, or whose cached file is
                  // gone, is marked unsaved and the change flag is raised.
                  activity.cacheService.setSaved(fromUri, false);
                  updatedPlaylist = true;
                }

                // Queued items start downloading only when downloading is allowed, the item is
                // downloadable and it is not a live stream. A PLAYING or STREAMING mark on any
                // item other than the service's current one, or on every item when the service
                // plays another list, is reset to STOPPED.
                CacheItem.Status status = cacheItem.status;
                if (autoDownload && status == CacheItem.Status.QUEUED) {
                  // Start download
                  if (audioItem.isDownloadable() && !audioItem.trackType.isLiveStream()) {
                    activity.cacheService.startDownload(audioItem.uri, false, false);
                  }
                }
                else if ((status == CacheItem.Status.PLAYING ||
                    status == CacheItem.Status.STREAMING) &&
                    (!playingThisList || !itemIsCurrent)) {
                  // Set to stopped
                  activity.cacheService.setStatus
                      (fromUri, CacheItem.Status.STOPPED);
                  updatedPlaylist = true;
                }
              }

              // This runs after the reset above, so the current item's record ends as STREAMING,
              // PLAYING or PAUSED from the live player, and is left unchanged when the player is
              // neither playing nor paused.
              if (playingThisList && itemIsCurrent) {
                if (activity.audioService.isPlaying()) {
                  if (activity.audioService.isStreaming()) {
                    // Streaming
                    activity.cacheService.setStatus
                        (fromUri, CacheItem.Status.STREAMING);
                    updatedPlaylist = true;
                  }
                  else {
                    // Playing
                    activity.cacheService.setStatus
                        (fromUri, CacheItem.Status.PLAYING);
                    updatedPlaylist = true;
                  }
                }
                else if (activity.audioService.isPaused()) {
                  // Is playing the current list, current item and it is paused
                  activity.cacheService.setStatus
                      (fromUri, CacheItem.Status.PAUSED);
                  updatedPlaylist = true;
                }
              }
            }
          }
        }
        else {
          // Without a bound player only the saved flags are reconciled; play statuses are left as
          // they are.
          int count = activity.playlist.size();
          updatedPlaylist = false;
          for (int i = 0; i < count && !isCancelled(); i++) {
            AudioItem audioItem = activity.playlist.getItem(i);
            if (audioItem != null) {
              String fromUri = audioItem.uri;
              if (activity.cacheService.contains(fromUri) &&
                  activity.cacheService.getItem(fromUri).saved &&
                  !(wifiAvailable && activity.cachedFileExists(fromUri))) {
                activity.cacheService.setSaved(fromUri, false);
                updatedPlaylist = true;
              }
            }
          }
        }
      }
      else {
        updatedPlaylist = false;
      }

      // Boxed because the raw AsyncTask signature returns Object; every path assigns
      // updatedPlaylist before this point.
      return new Boolean(updatedPlaylist);
    }

    @Override
    protected final void onCancelled() {
    }

    @Override
    protected final void onPostExecute(Object result) {
      // The cast holds because doInBackground returns a Boolean on every path.
      Boolean updatedPlaylist = (Boolean)result;
      // Also skipped when the list view no longer exists.
      if (!isCancelled() && updatedPlaylist && activity.recyclerView != null) {
        RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
        if (adapter != null) {
          adapter.notifyDataSetChanged();
        }
      }
    }
  }

  @Override
  protected boolean getHandleCustomWindowColor() {
    return false;
  }

  private AudioServiceReceiver audioServiceReceiver;
  private SetRingtoneReceiver setRingtoneReceiver;
  private PlaylistManagerReceiver playlistManagerReceiver;
  /**
   * Set and cleared by cacheConnection.
   */
  private boolean cacheBound;
  private AudioCacheService cacheService;
  /**
   * Cancelled and dropped in onStop.
   */
  private CacheSyncTask cacheSyncTask;
  /**
   * Inflated once in onCreateDialog, filled in onPrepareDialog and read in onSaveInstanceState for
   * the scroll position.
   */
  private View trackInfoView;
  /**
   * Scroll offset of the track-info dialog, saved across recreation and applied after the dialog
   * has laid out.
   */
  int trackInfoScrollY;
  /**
   * These texts feed the track-info dialog; an empty or null one hides its heading, line and text,
   * and all are saved in the instance state so the dialog can be rebuilt after recreation.
   */
  String trackInfoTitle;
  String trackInfoAlbum;
  String trackInfoArtist;
  String trackInfoYear;
  String trackInfoShoutcast;
  String trackInfoDescription;
  /**
   * Item whose details are being fetched; while non-null it is saved as a parcelable and, after
   * recreation, marks a fetch that onPrepareDialog starts again.
   */
  AudioItem pendingTrackInfoItem;
  /**
   * The running fetch, cancelled when the wait dialog is cancelled or the activity is destroyed,
   * and cleared once results arrive.
   */
  MetadataTask trackInfoTask;
  /**
   * Address compared in isNotLastBad; volatile makes a write from any thread visible to the checks
   * made here.
   */
  volatile String lastBadUrl;
  /**
   * True when the list is stored and expanded by the playlist manager instead of being built in
   * onCreate; it decides the refresh action, the reload in onRestart and the save in onStop.
   */
  private boolean playlistExpandable;
  /**
   * When true, the next service connection or setupTrackList starts playback at track 0 and then
   * resets it.
   */
  private boolean needsPlaylistRefresh;
  /**
   * Set while the activity hands over a retained instance for a configuration change and reset in
   * onPause.
   */
  private boolean retainingConfig;
  protected RecyclerView recyclerView;
  protected LinearLayoutManager layoutManager;
  /**
   * Non-null only when the options menu kept the refresh item.
   */
  private MenuItem refreshMenuItem;
  /**
   * Remembers a spinner request made before the menu existed; onCreateOptionsMenu starts it once
   * the item is there.
   */
  private boolean startProgressWhenReady;
  /**
   * Whether the options menu keeps the refresh item; saved and restored with the instance state.
   */
  private boolean needRefreshAction;
  /**
   * True while the track-info dialog is meant to be open; its OK and cancel handlers clear it.
   */
  boolean showingTrackInfo;
  private Playlist playlist;  // the current playlist.
  private CacheStore cacheStore;

  private SeekBar seekBar;
  private TextView currentTimeView;
  private TextView totalTimeView;
  private TextView trackTitleView;
  /**
   * Last text given to setTrackTitle, kept even when the title view is missing so it can be saved
   * and compared with the no_track placeholder.
   */
  private String statusText;

  private ImageButton playButton;
  private ImageButton pauseButton;

  /**
   * -1 until onCreate looks up the app name resource.
   */
  int appNameId = -1;
  private int toolbarColor;

  /**
   * These flags gate the context-menu entries and the share action; a disabled entry is left out
   * of the menu and ignored if selected.
   */
  private boolean ringtoneEnabled = true;
  private boolean notificationEnabled = true;
  private boolean alarmEnabled = true;
  private boolean shareEnabled = true;
  private boolean showShareAction = true;

  @Override
  protected void setContentView() {
    setContentView(R.layout.audio_main);
  }

  @Override
  protected String getActivityTitleForAnalytics() {
    return getString(R.string.Audio20701_activity_title);
  }

  @Override
  protected String getActivityTypeForAnalytics() {
    return "Audio";
  }

  @Override
  protected boolean isParentReachable() {
    return parentChecker.isReachable(this, "material");
  }

  @Override
  public void onBackPressed() {
    super.onBackPressed();
  }

  /**
   * Order matters: controls are inflated and wired, the list view set up and saved state restored
   * before the playlist is loaded or built, because that choice reads the restored flags.
   */
  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setToolbarTitle(R.string.Audio20701_activity_title);

    // An inflated id of -1 is View.NO_ID, so the inflated view keeps the id its own layout gives
    // it instead of taking a new one.
    ViewStub viewStub = (ViewStub)findViewById(R.id.music_controls);
    if (viewStub != null) {
      viewStub.setLayoutResource(R.layout.music_controls);
      viewStub.setInflatedId(-1);
      View expanded = viewStub.inflate();
      if (expanded == null) {
        viewStub.setVisibility(View.GONE);
      }
    }

    // Play and pause are kept in fields because updatePlayPauseButtons switches their visibility;
    // the other controls only need the click listener.
    if (playButton == null) {
      playButton = (ImageButton)findViewById(R.id.play);
    }
    if (playButton != null) {
      playButton.setOnClickListener(this);
    }

    if (pauseButton == null) {
      pauseButton = (ImageButton)findViewById(R.id.pause);
    }
    if (pauseButton != null) {
      pauseButton.setOnClickListener(this);
    }

    ImageButton button = (ImageButton)findViewById(R.id.prev);
    if (button != null) {
      button.setOnClickListener(this);
    }

    button = (ImageButton)findViewById(R.id.next);
    if (button != null) {
      button.setOnClickListener(this);
    }

    button = (ImageButton)findViewById(R.id.indicator_shuffle);
    if (button != null) {
      button.setOnClickListener(this);
    }

    button = (ImageButton)findViewById(R.id.indicator_repeat);
    if (button != null) {
      button.setOnClickListener(this);
    }

    // The layout must contain the list; unlike the buttons it is used without a null check.
    recyclerView = (RecyclerView)findViewById(R.id.recycler);
    recyclerView.setHasFixedSize(true);
    layoutManager = new LinearLayoutManager(this);
    recyclerView.setLayoutManager(layoutManager);

    boolean gettingTrackInfo = false;
    if (appNameId == -1) {
      appNameId = AppInfo.getAppNameId(this);
    }

    // Keys match those written in onSaveInstanceState; the pending request and track index are
    // restored so a permission answer delivered after recreation still finds its track.
    if (savedInstanceState != null) {
      showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
      lastBadUrl = savedInstanceState.getString("LastBad7Html");
      pendingRequestType = savedInstanceState.getInt("PendingRequestType", -1);
      pendingTrackIndex = savedInstanceState.getInt("PendingSoundType", -1);
      pendingTrackInfoItem = (AudioItem)savedInstanceState.getParcelable("GettingTrackInfo");
      // A saved item means the wait dialog was up, which also decides the maximum cache age passed
      // below.
      gettingTrackInfo  = (pendingTrackInfoItem != null);
      trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
      trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
      trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
      trackInfoYear = savedInstanceState.getString("TrackInfoYear");
      trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
      trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
      trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
      statusText = savedInstanceState.getString("StatusText");
      if (statusText != null) {
        setTrackTitle(statusText);
      }
      startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
      needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
      playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
    }
    // Reset on every creation; it is not part of the saved state.
    needsPlaylistRefresh = false;

    // If the manager is already busy for this screen no new request is sent; its broadcast will
    // deliver the list.
    if (!Audio20701_PlaylistManager.isLoadingOrExpanding(this)) {
      // If expandable then the playlist manager loads it. Otherwise it is
      // built here.
      playlistExpandable =
        Playlist.isExpandable(this,
                   R.array.Audio20701_track_types,
                   R.array.Audio20701_track_files);
      if (playlistExpandable) {
        // Without saved track info state the cache is used no matter how old
        // it is. Otherwise it is only used if it is not older than a day.
        long maxAgeMillisecs =
          (!showingTrackInfo && !gettingTrackInfo)
            ? 86400000L
            : 0L;

        // An expandable list always offers the refresh action; the list itself arrives later by
        // broadcast.
        needRefreshAction = true;
        // Example: a fresh start with no dialog state passes 86400000, while a restored wait or
        // info dialog passes 0.
        loadPlaylist(maxAgeMillisecs);
      }
      else {
        // A fixed list is built here at once from the four parallel resource arrays, with the
        // saved modes and this class as owner.
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.name = "Audio20701/playlist_213835_27966_20701";

        Playlist.PlaylistExpander config =
          expander.addTracks(
            this,
            R.array.Audio20701_track_files,
            R.array.Audio20701_track_titles,
            R.array.Audio20701_track_descriptions,
            R.array.Audio20701_track_types);
        config.saveMode = Playlist.SaveMode.AUTOMATIC;
        config.playlistMode = getSavedShuffleMode();
        config.repeatMode = getSavedRepeatMode();
        config.ownerClassName = getClass().getName();
        // setupTrackList needs the built list, since it hands it to the adapter.
        playlist = config.build();

        setupTrackList();
      }
    }
    else {
      // On recreation the restored flags already hold these values, so they are only computed on a
      // fresh start.
      if (savedInstanceState == null) {
        playlistExpandable =
          Playlist.isExpandable(this,
                     R.array.Audio20701_track_types,
                     R.array.Audio20701_track_files);
        needRefreshAction = playlistExpandable;
      }

      if (Audio20701_PlaylistManager.isExpanding(this)) {
        // If the menu does not exist yet, startRefreshAnimation only records the request for
        // onCreateOptionsMenu.
        startRefreshAnimation();
      }
    }

    // Volume keys on this screen change the music stream.
    setVolumeControlStream(AudioManager.STREAM_MUSIC);

    AdHelper.loadAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));

    Display defaultDisplay =
        ((WindowManager)getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
    if (defaultDisplay != null) {
      displayRotation = defaultDisplay.getRotation();
    }

    // -1 means no text color is known yet, so applyToolbarColors takes it from the toolbar theme.
    applyToolbarColors(-1);
  }

  @Override
  protected boolean isToolbarEnabled() {
    return true;
  }

  /**
   * A background of -1 means none was supplied and the music bar keeps its color; the text color
   * is always applied, with -1 again meaning the theme's.
   */
  @Override
  protected void onToolbarSwatchReady(int backgroundColor, int textColor) {
    if (backgroundColor != -1) {
      toolbarColor = backgroundColor;

      LinearLayout musicLayout = (LinearLayout)findViewById(R.id.music_controls);
      if (musicLayout != null) {
        musicLayout.setBackgroundColor(toolbarColor);
      }

    }

    applyToolbarColors(textColor);
  }

  @Override
  public String[] getParentClassNamesArray() {
    return getResources().getStringArray(R.array.activity_000_classes);
  }

  @Override
  protected boolean isDetailActivity() {
    return false;
  }

  /**
   * refreshMenuItem is only set here, so a spinner requested earlier through
   * startProgressWhenReady starts now that the item exists.
   */
  @Override
  public boolean onCreateOptionsMenu(Menu menu) {
    MenuInflater inflater = getMenuInflater();
    inflater.inflate(R.menu.audio_list_options_menu, menu);

    // When sharing is off the item is removed rather than hidden.
    if (showShareAction) {
      MenuItem share = menu.findItem(R.id.share);
      if (share != null) {
        share.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
        if (share != null) {
          share.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
          share.setIcon(R.drawable.ic_share_black_24dp);
        }
      }
    }
    else {
      menu.removeItem(R.id.share);
    }

    if (needRefreshAction) {
      refreshMenuItem = menu.findItem(R.id.refresh);
      if (startProgressWhenReady) {
        startRefreshAnimation();
      }
    }
    else {
      refreshMenuItem = null;
      menu.removeItem(R.id.refresh);
    }

    return super.onCreateOptionsMenu(inflater, menu, false);
  }

  @Override
  public boolean onOptionsItemSelected(MenuItem item) {
    boolean handled = false;

    switch (item.getItemId()) {
      // This screen always reports that there is no current track.
      case R.id.goto_current_track:
        Toast.makeText(this, R.string.no_current_track,
                       Toast.LENGTH_LONG).show();
        handled = true;
        break;

      case R.id.refresh:
        // Scroll position and player state are saved before the list is expanded again; the new
        // list arrives as PLAYLIST_EXPANDED.
        savePlaylistState();
        expandPlaylist();

        getEventName();
        getActivityTitleForAnalytics();
        handled = true;
        break;

      case R.id.repeat_mode_all:
        // Without a playlist the item is left unhandled and passed on to super.
        if (playlist != null) {
          setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
          handled = true;
        }
        break;

      case R.id.repeat_mode_off:
        if (playlist != null) {
          setRepeatMode(Playlist.RepeatMode.OFF, null);
          handled = true;
        }
        break;

      case R.id.repeat_mode_single:
        if (playlist != null) {
          setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
          handled = true;
        }
        break;

      case R.id.share:
        {
          // The text comes from the live player when it is prepared, from the list's current item
          // otherwise, and falls back to the app name. Example: now playing "Song" from a remote
          // item gives the listening_to text for "Song", a space and the item's URI; unlike
          // describeItem, the URI here stays outside the listening_to wrapper.
          String message = "";
          if (audioService != null && audioService.isPrepared()) {

            String trackTitle = audioService.getNowPlayingText();
            if (trackTitle != null && trackTitle.length() > 0 &&
                !trackTitle.equals(getString(R.string.no_track))) {
              message =
                  getString(R.string.listening_to, trackTitle);
            }

            AudioItem currentTrack = audioService.getCurrentItem();
            if (currentTrack != null && currentTrack.isRemote()) {
              if (message.length() > 0) {
                message += " ";
              }
              message += currentTrack.uri;
            }
          }
          else if (playlist != null && playlist.getCurrentIndex() != -1) {
            // A current index of -1 means no track is selected, so this branch is skipped and the
            // app-name fallback applies.
            message = describeItem(playlist.getCurrentItem());
          }

          if (message.length() == 0) {
            message =
              getString(R.string.listening_to,
                        AppInfo.getAppName(this, appNameId));
          }

          Intent share = new Intent(Intent.ACTION_SEND);
          share.setType("text/plain");
          share.putExtra(Intent.EXTRA_TEXT, message);
          startActivity(share);

          handled = true;
        }
        break;

      // handled stays false for the two shuffle items, so they also reach
      // super.onOptionsItemSelected.
      case R.id.shuffle_mode_off:
        setShuffleMode(Playlist.PlaylistMode.SEQUENTIAL, null);
        break;

      case R.id.shuffle_mode_on:
        setShuffleMode(Playlist.PlaylistMode.SHUFFLE, null);
        break;

      case R.id.stop:
        // The stop command is sent as an intent to the service's own class rather than as a direct
        // call.
        if (audioService != null) {
          Intent intent = new Intent(audioService.getActionStop(), null,
                                     this, audioService.getClass());
          startService(intent);
        }
        handled = true;
        break;
      default:
        break;
    }

    return handled || super.onOptionsItemSelected(item);
  }

  /**
   * Returning from the system write-settings screen: if writing is now allowed the stored request
   * resumes with the storage check, otherwise it is dropped. Every request code is also passed to
   * super.
   */
  @Override
  protected void onActivityResult(int requestCode, int resultCode, Intent data) {
    if (requestCode == PERMISSION_MODIFY_SETTINGS) {
      if (canWriteSettings()) {
        // Both values must still be set; -1 in either means the request was cleared meanwhile.
        if (pendingRequestType != -1 && pendingTrackIndex != -1) {
          setSoundWithPermission(pendingRequestType, pendingTrackIndex);
        }
      }
      else {
        pendingRequestType = -1;
        pendingTrackIndex = -1;
      }
    }

    super.onActivityResult(requestCode, resultCode, data);
  }

  /**
   * Checks the submenu entries that match the modes saved in preferences, so the menu reflects
   * them even when no playlist is loaded; an unknown repeat mode checks the off entry.
   */
  @Override
  public boolean onPrepareOptionsMenu(Menu menu) {
    MenuItem shuffleMenu = menu.findItem(R.id.shuffle_mode);
    if (shuffleMenu != null) {
      SubMenu subMenu = shuffleMenu.getSubMenu();
      if (subMenu != null) {
        MenuItem soughtItem =
          subMenu.findItem(getSavedShuffleMode() == Playlist.PlaylistMode.SEQUENTIAL
                           ? R.id.shuffle_mode_off
                           : R.id.shuffle_mode_on);
        if (soughtItem != null) {
          soughtItem.setChecked(true);
        }
      }
    }

    MenuItem repeatMenu = menu.findItem(R.id.repeat_mode);
    if (repeatMenu != null) {
      SubMenu repeatMenuSub = repeatMenu.getSubMenu();
      if (repeatMenuSub != null) {
        int resourceId;
        Playlist.RepeatMode repeatMode = getSavedRepeatMode();
        switch (repeatMode) {
          case OFF:
            resourceId = R.id.repeat_mode_off;
            break;
          case ONE_TRACK:
            resourceId = R.id.repeat_mode_single;
            break;
          case ALL_TRACKS:
            resourceId = R.id.repeat_mode_all;
            break;
          default:
            resourceId = R.id.repeat_mode_off;
            break;
        }

        MenuItem item = repeatMenuSub.findItem(resourceId);
        if (item != null) {
          item.setChecked(true);
        }
      }
    }

    return super.onPrepareOptionsMenu(menu);
  }

  @Override
  public void onRequestPermissionsResult(int requestCode,
      String[] permissions, int[] grantResults) {
    // requestCode is the PERMISSION_SET_* value that setSoundWithPermission passed, and
    // pendingTrackIndex holds the track index captured then.
    switch (requestCode) {
      case PERMISSION_SET_RINGTONE: {
        // Only the first result is read, since each request asks for a single permission; an empty
        // array counts as a refusal.
        if (grantResults.length > 0 &&
            grantResults[0] == PackageManager.PERMISSION_GRANTED) {

          setAsSound(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
        }
        break;
      }
      case PERMISSION_SET_NOTIFICATION: {
        if (grantResults.length > 0 &&
            grantResults[0] == PackageManager.PERMISSION_GRANTED) {

          setAsSound(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
        }
        break;
      }
      case PERMISSION_SET_ALARM: {
        if (grantResults.length > 0 &&
            grantResults[0] == PackageManager.PERMISSION_GRANTED) {

          setAsSound(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
        }
        break;
      }
      default:
        super.onRequestPermissionsResult
            (requestCode, permissions, grantResults);
        break;
    }

    // Cleared on every path, including codes handed to super.
    pendingRequestType = -1;
    pendingTrackIndex = -1;
  }

  /**
   * The item id carries the track position and the group id the action, matching the menu.add
   * calls in onCreateTrackContextMenu; an id of -1 goes to super.
   */
  @Override
  public boolean onContextItemSelected(MenuItem item) {
    int index = item.getItemId();

    boolean success;
    if (index != -1) {
      switch (item.getGroupId()) {
        // With settings writable the storage step runs at once; otherwise the user is first sent
        // to the write-settings screen and the request resumes in onActivityResult. A disabled
        // entry is consumed without action.
        case 1:   // set ringtone
          if (ringtoneEnabled) {
            if (canWriteSettings()) {
              setSoundWithPermission(PERMISSION_SET_RINGTONE, index);
              break;
            }
            requestWriteSettingsPermission(PERMISSION_SET_RINGTONE, index);
          }
          break;
        case 2:   // set notification
          if (notificationEnabled) {
            if (canWriteSettings()) {
              setSoundWithPermission(PERMISSION_SET_NOTIFICATION, index);
              break;
            }
            requestWriteSettingsPermission(PERMISSION_SET_NOTIFICATION, index);
          }
          break;
        case 3:   // set alarm
          if (alarmEnabled) {
            if (canWriteSettings()) {
              setSoundWithPermission(PERMISSION_SET_ALARM, index);
              break;
            }
            requestWriteSettingsPermission(PERMISSION_SET_ALARM, index);
          }
          break;
        case 4:   // share
          if (shareEnabled) {
            Intent intent;

            if (playlist != null) {
              AudioItem audioItem = playlist.getItem(index);
              if (audioItem != null) {

                // An empty description falls back to the app name.
                String message = describeItem(audioItem);
                if (message.length() == 0) {
                  message =
                      getString(R.string.listening_to, AppInfo.getAppName(this, appNameId));
                }

                intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, message);
              }
              else {
                Toast.makeText(this,
                               R.string.error_could_not_get_selected_item,
                               Toast.LENGTH_LONG).show();
                intent = null;
              }
            }
            else {
              Toast toast =
                  Toast.makeText(this, R.string.error_no_playlist,
                                 Toast.LENGTH_LONG);
              toast.show();
              intent = null;
            }

            if (intent != null) {
              startActivity(intent);
            }
          }
          break;
        // The wait dialog's prepare step starts the fetch for pendingTrackInfoItem, so the item
        // must be set before showDialog.
        case 6: // Track Info
          if (playlist != null) {
            AudioItem soughtItem = playlist.getItem(index);
            if (soughtItem != null) {
              soughtItem.trackType.isLiveStream();
              pendingTrackInfoItem = soughtItem;
              showDialog(GETTING_TRACK_INFO);
            }
          }
          break;
        // Live streams and non-downloadable items are ignored. The bound cache service is used
        // when there is one; otherwise AudioCacheService is started with a DOWNLOAD intent
        // carrying the URI, with the autoplay argument and extra true here and false for entry 12.
        case 11: // Download and play
          if (playlist != null) {
            AudioItem soughtItem = playlist.getItem(index);
            if (soughtItem != null && soughtItem.isDownloadable() &&
                !soughtItem.trackType.isLiveStream()) {
              if (cacheService != null) {
                cacheService.startDownload(soughtItem.uri, false, true);
              }
              else {
                Intent intent =
                  new Intent("com.mivorio.dev27966.app213835.AudioCache.action.DOWNLOAD", null,
                             getApplicationContext(),
                             AudioCacheService.class);
                intent.putExtra("com.mivorio.dev27966.app213835.extra.FROM_URI", soughtItem.uri);
                intent.putExtra("com.mivorio.dev27966.app213835.extra.AUTOPLAY", true);
                startService(intent);
              }
              getEventName();
              getActivityTitleForAnalytics();
            }
          }
          break;
        // The break inside the branch leaves the switch once the bound service has the request;
        // otherwise the intent path below runs.
        case 12: // Download to save file
          if (playlist != null) {
            AudioItem soughtItem = playlist.getItem(index);
            if (soughtItem != null && soughtItem.isDownloadable() &&
                !soughtItem.trackType.isLiveStream()) {
              if (cacheService != null) {
                cacheService.startDownload(soughtItem.uri, false, false);
                break;
              }
              Intent intent =
                new Intent("com.mivorio.dev27966.app213835.AudioCache.action.DOWNLOAD", null,
                           getApplicationContext(),
                           AudioCacheService.class);
              intent.putExtra("com.mivorio.dev27966.app213835.extra.FROM_URI", soughtItem.uri);
              intent.putExtra("com.mivorio.dev27966.app213835.extra.AUTOPLAY", false);
              startService(intent);
            }
          }
          break;
        case 13: // Cancel pending download
          // Cancelling needs a bound cache service; without one the entry does nothing.
          if (playlist != null && cacheService != null) {
            AudioItem soughtItem = playlist.getItem(index);
            if (soughtItem != null) {
              cacheService.cancelDownload(soughtItem.uri);
            }
          }
          break;
        case 14: // Play
          // Entries 14 and 15 both start the selected track.
          playTrackAt(index);
          getEventName();
          getActivityTitleForAnalytics();
          break;
        case 15: // Play
          playTrackAt(index);
          getEventName();
          getActivityTitleForAnalytics();
          break;
        case 16: // Pause
          // Acts only when the service plays this list and the chosen row is its current track, so
          // a pause on any other row is ignored.
          if (audioService != null && playlist != null &&
              playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(index)) {
            audioService.errorCount = 0;
            audioService.setUseCache(false);
            startService(new Intent(audioService.getActionPause(), null,
                                    this, audioService.getClass()));
          }
          break;
        case 17: // Stop
          if (audioService != null && playlist != null &&
              playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(index)) {
            audioService.errorCount = 0;
            audioService.setUseCache(false);
            startService(new Intent(audioService.getActionStop(), null,
                                    this, audioService.getClass()));
          }
          break;
        case 18: // Reset
          // For the current track the player seeks to 0 and the stored position is reset as well;
          // for another track only the stored position is reset, which needs the cache service.
          // Rows are redrawn only when something was reset.
          if (audioService != null && playlist != null) {
            boolean positionReset;
            if (playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(index)) {
              audioService.errorCount = 0;
              audioService.setUseCache(false);
              audioService.seekTo(0);
              if (cacheService != null) {
                cacheService.setPlaybackPosition(playlist.getUri(index), 0);
              }
              positionReset = true;
            }
            else if (cacheService != null) {
              cacheService.setPlaybackPosition(playlist.getUri(index), 0);
              positionReset = true;
            }
            else {
              positionReset = false;
            }

            if (positionReset) {
              RecyclerView.Adapter adapter =
                recyclerView.getAdapter();
              if (adapter != null) {
                adapter.notifyDataSetChanged();
              }
            }
          }
          break;
        case 19: // Delete
          if (playlist != null) {
            AudioItem soughtItem = playlist.getItem(index);
            if (soughtItem != null) {
              if (cacheService != null) {
                // The break leaves the switch once the bound service has the request; otherwise a
                // DELETE intent goes to AudioCacheService.
                cacheService.deleteCachedFile(soughtItem.uri);
                break;
              }
              Intent intent =
                new Intent("com.mivorio.dev27966.app213835.AudioCache.action.DELETE", null,
                           getApplicationContext(),
                           AudioCacheService.class);
              intent.putExtra("com.mivorio.dev27966.app213835.extra.FROM_URI", soughtItem.uri);
              startService(intent);
            }
          }
          break;
        default:
          // Unknown groups return super's answer directly, skipping the success flag.
          return super.onContextItemSelected(item);
      }
      success = true;
    }
    else {
      success = super.onContextItemSelected(item);
    }

    return success;
  }

  @Override
  public final void onTrackSelected(int position) {
    // A negative position, such as RecyclerView.NO_POSITION, is ignored.
    if (position >= 0) {
      playTrackAt(position);
      getEventName();
      getActivityTitleForAnalytics();
    }
  }

  @Override
  public final void onCreateTrackContextMenu(ContextMenu menu, int position) {
    // Group ids here are the ones onContextItemSelected switches on, and each item id is the row
    // position so the handler knows which track was chosen.
    if (playlist != null && playlist.isValidIndex(position)) {
      AudioItem audioItem = playlist.getItem(position);
      if (audioItem != null) {
        menu.setHeaderTitle(audioItem.title);
        menu.add(6, position, 0,
                 R.string.audio_context_menu_track_info);
      }
      else {
        menu.setHeaderTitle(R.string.audio_context_menu_title);
      }

      // The ringtone entry also needs telephony, as reported by hasTelephony.
      if (ringtoneEnabled && hasTelephony()) {
        menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
      }

      if (notificationEnabled) {
        menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
      }

      if (alarmEnabled) {
        menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
      }

      if (shareEnabled) {
        menu.add(4, position, 0, R.string.audio_context_menu_share);
      }
    }
  }

  /**
   * Each dialog is built once and then reused by the managed-dialog machinery until removeDialog
   * drops it.
   */
  @Override
  protected Dialog onCreateDialog(int id) {
    Dialog result;

    switch (id) {
      // The view is kept in trackInfoView and refilled by onPrepareDialog on every show. OK and
      // cancel both clear showingTrackInfo so the dialog is not reopened after recreation.
      case SHOW_TRACK_INFO:
      {
        LayoutInflater inflater = LayoutInflater.from(this);
        trackInfoView = inflater.inflate(R.layout.audio_track_info,
                                         null);
        result = new AlertDialog.Builder(this)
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
      }
        break;
      case GETTING_TRACK_INFO:
      {
        // Indeterminate wait dialog; cancelling it stops the fetch and removes the dialog so the
        // next request builds a fresh one.
        ProgressDialog progressDialog = new ProgressDialog(this);
        result = progressDialog;
        progressDialog.setMessage(
            getString(R.string.getting_track_info));
        progressDialog.setIndeterminate(true);
        progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
          @Override
          public final void onCancel(DialogInterface dialog) {
            // With no running task the cancel only dismisses the dialog.
            if (trackInfoTask != null) {
              trackInfoTask.cancel(true);
              trackInfoTask = null;
              pendingTrackInfoItem = null;
              removeDialog(GETTING_TRACK_INFO);
            }
          }
        });
      }
        break;
      default:
        result = super.onCreateDialog(id);
        break;
    }

    return result;
  }

  @Override
  protected void onPrepareDialog(int id, Dialog dialog) {
    super.onPrepareDialog(id, dialog);

    // Each section is shown only when its text is non-empty; an empty title shows
    // track_has_no_title instead.
    switch (id) {
      case SHOW_TRACK_INFO:
      if (showingTrackInfo && trackInfoView != null) {
        TextView tv =
          (TextView)trackInfoView.findViewById(R.id.title_text);
        if (tv != null) {
          if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
            tv.setText(trackInfoTitle);
          }
          else {
            tv.setText(getString(R.string.track_has_no_title));
          }
        }

        View artistHeading =
          trackInfoView.findViewById(R.id.artist_heading);
        View artistLine =
          trackInfoView.findViewById(R.id.artist_line);
        TextView artistText =
          (TextView)trackInfoView.findViewById(R.id.artist_text);
        if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
          if (artistHeading != null) {
            artistHeading.setVisibility(View.VISIBLE);
          }
          if (artistLine != null) {
            artistLine.setVisibility(View.VISIBLE);
          }
          if (artistText != null) {
            artistText.setText(trackInfoArtist);
            artistText.setVisibility(View.VISIBLE);
          }
        }
        else {
          if (artistHeading != null) {
            artistHeading.setVisibility(View.GONE);
          }
          if (artistLine != null) {
            artistLine.setVisibility(View.GONE);
          }
          if (artistText != null) {
            artistText.setVisibility(View.GONE);
          }
        }

        View albumHeading =
          trackInfoView.findViewById(R.id.album_heading);
        View albumLine =
          trackInfoView.findViewById(R.id.album_line);
        TextView albumText =
          (TextView)trackInfoView.findViewById(R.id.album_text);
        if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
          if (albumHeading != null) {
            albumHeading.setVisibility(View.VISIBLE);
          }
          if (albumLine != null) {
            albumLine.setVisibility(View.VISIBLE);
          }
          if (albumText != null) {
            albumText.setText(trackInfoAlbum);
            albumText.setVisibility(View.VISIBLE);
          }
        }
        else {
          if (albumHeading != null) {
            albumHeading.setVisibility(View.GONE);
          }
          if (albumLine != null) {
            albumLine.setVisibility(View.GONE);
          }
          if (albumText != null) {
            albumText.setVisibility(View.GONE);
          }
        }

        View yearHeading =
          trackInfoView.findViewById(R.id.year_heading);
        View yearLine =
          trackInfoView.findViewById(R.id.year_line);
        TextView yearText =
          (TextView)trackInfoView.findViewById(R.id.year_text);
        if (trackInfoYear != null && trackInfoYear.length() > 0) {
          if (yearHeading != null) {
            yearHeading.setVisibility(View.VISIBLE);
          }
          if (yearLine != null) {
            yearLine.setVisibility(View.VISIBLE);
          }
          if (yearText != null) {
            yearText.setText(trackInfoYear);
            yearText.setVisibility(View.VISIBLE);
          }
        }
        else {
          if (yearHeading != null) {
            yearHeading.setVisibility(View.GONE);
          }
          if (yearLine != null) {
            yearLine.setVisibility(View.GONE);
          }
          if (yearText != null) {
            yearText.setVisibility(View.GONE);
          }
        }

        View shoutcastHeading =
          trackInfoView.findViewById(R.id.shoutcast_heading);
        View shoutcastLine =
          trackInfoView.findViewById(R.id.shoutcast_line);
        TextView shoutcastText =
          (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
        if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
          if (shoutcastHeading != null) {
            shoutcastHeading.setVisibility(View.VISIBLE);
          }
          if (shoutcastLine != null) {
            shoutcastLine.setVisibility(View.VISIBLE);
          }
          if (shoutcastText != null) {
            shoutcastText.setText(trackInfoShoutcast);
            shoutcastText.setVisibility(View.VISIBLE);
          }
        }
        else {
          if (shoutcastHeading != null) {
            shoutcastHeading.setVisibility(View.GONE);
          }
          if (shoutcastLine != null) {
            shoutcastLine.setVisibility(View.GONE);
          }
          if (shoutcastText != null) {
            shoutcastText.setVisibility(View.GONE);
          }
        }

        View descriptionHeading =
          trackInfoView.findViewById(R.id.description_heading);
        View descriptionLine =
          trackInfoView.findViewById(R.id.description_line);
        TextView descriptionText =
          (TextView)trackInfoView.findViewById(R.id.description_text);
        if (trackInfoDescription != null &&
            trackInfoDescription.length() > 0) {
          if (descriptionHeading != null) {
            descriptionHeading.setVisibility(View.VISIBLE);
          }
          if (descriptionLine != null) {
            descriptionLine.setVisibility(View.VISIBLE);
          }
          if (descriptionText != null) {
            descriptionText.setText(trackInfoDescription);
            descriptionText.setVisibility(View.VISIBLE);

            final ScrollView scrollView =
              (ScrollView)trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
              // The scroll is posted so it runs after the new text has been laid out; scrolling at
              // once could find no content height to scroll into.
              scrollView.post(new Runnable() {
                @Override
                public final void run() {
                  scrollView.scrollTo(0, trackInfoScrollY);
                }
              });
            }
          }
        }
        else {
          if (descriptionHeading != null) {
            descriptionHeading.setVisibility(View.GONE);
          }
          if (descriptionLine != null) {
            descriptionLine.setVisibility(View.GONE);
          }
          if (descriptionText != null) {
            descriptionText.setVisibility(View.GONE);
          }
        }
      }
      break;
    case GETTING_TRACK_INFO:
      // Preparing this dialog is what starts the fetch, so a dialog restored after recreation
      // fetches again for the restored item.
      final AudioItem trackInfoItem = pendingTrackInfoItem;
      if (trackInfoItem != null) {
        if (trackInfoItem.trackType.isLiveStream()) {
          // isNotLastBad is false for a null address or for lastBadUrl; then the server is not
          // asked and empty info is shown at once.
          if (isNotLastBad(trackInfoItem.uri)) {
            // Ask the stream server for its status.
            pendingTrackInfoItem = trackInfoItem;
            OnlineInfoTask onlineTask = new OnlineInfoTask(new Audio20701_StreamInfoListener(this, trackInfoItem),
                                                           new Audio20701_StreamInfoFailure(this));
            trackInfoTask = onlineTask;
            onlineTask.execute(new String[] {trackInfoItem.uri});
          }
          else {
            // The server gave no usable status for this address last time.
            onTrackInfoLoaded(trackInfoItem, ItemResult.empty());
          }
        }
        else {
          // Read the track's own metadata.
          pendingTrackInfoItem = trackInfoItem;
          MetadataReceiver listener = new Audio20701_TagInfoReceiver(this, trackInfoItem);

          // Assets are opened by path; example: folder "audio" and file "a.mp3" give
          // "audio/a.mp3", while an empty or null folder uses the file name alone.
          if (trackInfoItem.isAsset()) {
            MetadataRetrieverTask retrieverTask = new MetadataRetrieverTask(listener);
            trackInfoTask = retrieverTask;
            try {
              String fromUri = trackInfoItem.uri;
              // A wait dialog restored after a rotation runs before an expandable playlist is loaded.
              String audioFolder = playlist != null ? playlist.folder : null;
              String trackPath = (audioFolder != null && !"".equals(audioFolder))
                  ? audioFolder + "/" + fromUri
                  : fromUri;

              // openFd throws IOException when the asset cannot be opened as a file descriptor,
              // which the catch below turns into a posted message.
              retrieverTask.execute(new AssetFileDescriptor[] {getAssets().openFd(trackPath)});
            }
            catch (IOException e) {
              e.printStackTrace();
              trackInfoTask = null;
              pendingTrackInfoItem = null;

              // The dialog is posted rather than done inside the prepare call of the same dialog.
              if (handler != null) {
                handler.post(new Audio20701_MissingAssetInfo(this, trackInfoItem));
              }
            }
          }
          else {
            // Other items are read from their URI by a file task that reports to the same
            // receiver.
            FileInfoTask fileTask = new FileInfoTask(listener);
            trackInfoTask = fileTask;
            fileTask.execute(new String[] {trackInfoItem.uri});
          }
        }
      }
      else if (handler != null) {
        // No item to fetch; the wait dialog is removed from a posted task rather than inside its
        // own prepare call.
        handler.post(new Runnable() {
          @Override
          public final void run() {
            removeDialog(GETTING_TRACK_INFO);
          }
        });
      }
      break;
    default:
      break;
    }
  }

  /**
   * Clears the task and pending item first so a recreation after this point does not fetch again.
   * Dialog work is posted to the handler, which belongs to the thread that created the activity,
   * so it runs there whatever thread calls this.
   */
  void onTrackInfoLoaded
      (final AudioItem trackInfoItem, final ItemResult shoutcast) {
    trackInfoTask = null;
    pendingTrackInfoItem = null;

    if (handler != null) {
      handler.post(new Runnable() {
        @Override
        public final void run() {
          removeDialog(GETTING_TRACK_INFO);
          // The fields are filled before showDialog because onPrepareDialog reads them.
          populateTrackInfo(trackInfoItem, shoutcast);
          trackInfoScrollY = 0;

          showingTrackInfo = true;
          showDialog(SHOW_TRACK_INFO);
          isNotLastBad(trackInfoItem.uri);
        }
      });
    }
  }

  /**
   * Example: title "Radio" with song "Tune" gives "Radio", two line breaks and "Tune"; an empty
   * song title keeps the item title alone. Artist, album and year are always cleared, so only
   * title, stream status and description appear.
   */
  private void populateTrackInfo(AudioItem trackInfoItem, ItemResult shoutcast) {
    // Compared by reference with ItemResult.empty(), the value passed when the server is skipped.
    if (shoutcast != null && shoutcast != ItemResult.empty()) {
      String newLine = System.getProperty("line.separator");

      if (shoutcast.getSongTitle().length() > 0) {
        trackInfoTitle =
            trackInfoItem.title + newLine + newLine + shoutcast.getSongTitle();
      }
      else {
        trackInfoTitle = trackInfoItem.title;
      }

      // Any non-zero status counts as online.
      String status =
        (shoutcast.status != 0)
            ? getString(R.string.metadata_status_online)
            : getString(R.string.metadata_status_offline);

      // Five lines: status, current and unique listeners, peak, maximum and bitrate, each
      // formatted by its string resource.
      trackInfoShoutcast =
        status + newLine +
        getString(R.string.metadata_current_listeners,
                  shoutcast.currentListeners,
                  shoutcast.uniqueListeners) + newLine +
        getString(R.string.metadata_peak_listeners,
                  shoutcast.peakListeners) + newLine +
        getString(R.string.metadata_max_listeners,
                  shoutcast.maxListeners) + newLine +
        getString(R.string.metadata_bitrate,
                  shoutcast.bitrate);
    }
    else {
      trackInfoTitle = trackInfoItem.title;
      trackInfoShoutcast = "";
    }

    trackInfoArtist = "";
    trackInfoAlbum = "";
    trackInfoYear = "";
    trackInfoDescription = trackInfoItem.description;
  }

  /**
   * bindingStarted stops a second bind before the first connects; each receiver is created only
   * when its field is null, so onStart never registers one twice.
   */
  @Override
  protected void onStart() {
    super.onStart();

    // The player type is read again on every start.
    playerType = PodcastPreferences.getPlayerType(this);

    if (!serviceBound && !bindingStarted) {
      bindingStarted = true;

      Intent startServiceIntent =
        new Intent("com.mivorio.dev27966.app213835.audio.action.START", null, this, AudioService.class);
      startServiceIntent.putExtra("com.mivorio.dev27966.app213835.extra.PLAYER_TYPE", 0);
      bindService(startServiceIntent,
                  serviceConnection,
                  Context.BIND_AUTO_CREATE);
    }

    if (audioServiceReceiver == null) {
      IntentFilter filter = new IntentFilter
          ("com.mivorio.dev27966.app213835.broadcast.STATE_CHANGED");
      filter.addAction("com.mivorio.dev27966.app213835.broadcast.NOW_PLAYING_TEXT_CHANGED");
      filter.addAction("com.mivorio.dev27966.app213835.broadcast.POSITION_CHANGED");
      filter.addAction("com.mivorio.dev27966.app213835.broadcast.TRACK_CHANGED");
      filter.addAction("com.mivorio.dev27966.app213835.broadcast.ERROR");
      filter.addCategory(Intent.CATEGORY_DEFAULT);

      audioServiceReceiver = new AudioServiceReceiver();
      if (audioServiceReceiver != null) {
        registerReceiver(audioServiceReceiver, filter);
      }
    }

    if (setRingtoneReceiver == null) {
      IntentFilter filter = new IntentFilter
          ("com.mivorio.dev27966.app213835.SetRingtoneService.RINGTONE_SET");
      filter.addAction("com.mivorio.dev27966.app213835.SetRingtoneService.ERROR");
      filter.addCategory(Intent.CATEGORY_DEFAULT);

      setRingtoneReceiver = new SetRingtoneReceiver();
      if (setRingtoneReceiver != null) {
        registerReceiver(setRingtoneReceiver, filter);
      }
    }

    if (playlistManagerReceiver == null) {
      IntentFilter filter = new IntentFilter
          ("com.mivorio.dev27966.app213835.Audio20701.PlaylistManager.broadcast.PLAYLIST_LOADED");
      filter.addAction("com.mivorio.dev27966.app213835.Audio20701.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
      filter.addAction("com.mivorio.dev27966.app213835.Audio20701.PlaylistManager.broadcast.PLAYLIST_SAVED");
      filter.addAction("com.mivorio.dev27966.app213835.Audio20701.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
      filter.addAction("com.mivorio.dev27966.app213835.Audio20701.PlaylistManager.broadcast.ERROR");
      filter.addCategory(Intent.CATEGORY_DEFAULT);

      playlistManagerReceiver = new PlaylistManagerReceiver();
      if (playlistManagerReceiver != null) {
        registerReceiver(playlistManagerReceiver, filter);
      }
    }

    // Usually runs before the service connects, so the bar is disabled here and enabled again in
    // onServiceConnected.
    updateSeekBar();
  }

  @Override
  protected void onResume() {
    super.onResume();
  }

  @Override
  protected void onPause() {
    // Saves the scroll position and player state every time the activity leaves the foreground.
    super.onPause();
    savePlaylistState();
    retainingConfig = false;
  }

  @Override
  protected void onStop() {
    super.onStop();

    // A list the manager is already saving or expanding is not saved again.
    if (playlistExpandable && !Audio20701_PlaylistManager.isSavingOrExpanding(this)) {
      savePlaylistService();
    }

    if (cacheSyncTask != null) {
      cacheSyncTask.cancel(true);
      cacheSyncTask = null;
    }

    // Unbinding also when binding has only started releases a connection still in progress; both
    // flags reset so onStart binds again.
    if (serviceBound || bindingStarted) {
      unbindService(serviceConnection);
      serviceBound = false;
      bindingStarted = false;
    }

    if (audioServiceReceiver != null) {
      unregisterReceiver(audioServiceReceiver);
      audioServiceReceiver = null;
    }

    if (setRingtoneReceiver != null) {
      unregisterReceiver(setRingtoneReceiver);
      setRingtoneReceiver = null;
    }

    if (playlistManagerReceiver != null) {
      unregisterReceiver(playlistManagerReceiver);
      playlistManagerReceiver = null;
    }

    // Nulling seekBar also ends the progressUpdater chain, which stops reposting once it sees no
    // seek bar; both views are looked up again later.
    trackTitleView = null;
    seekBar = null;

    // Also clears startProgressWhenReady, so a spinner is not restarted after a stop.
    stopRefreshAnimation();
  }

  @Override
  protected void onDestroy() {
    super.onDestroy();

    // A running fetch is cancelled so its result is not delivered to a destroyed activity.
    if (trackInfoTask != null) {
      trackInfoTask.cancel(true);
      trackInfoTask = null;
    }

    pendingTrackInfoItem = null;
    audioService = null;
  }

  @Override
  public void onSaveInstanceState(Bundle outState) {
    super.onSaveInstanceState(outState);

    if (pendingTrackInfoItem != null) {
      outState.putParcelable("GettingTrackInfo", pendingTrackInfoItem);
    }
    outState.putString("LastBad7Html", lastBadUrl);
    outState.putInt("PendingRequestType", pendingRequestType);
    outState.putInt("PendingSoundType", pendingTrackIndex);
    outState.putBoolean("ShowingTrackInfo", showingTrackInfo);

    // The scroll offset is read from the open dialog only while it shows; otherwise the key is
    // left out and restoring gives 0.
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
    outState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
    outState.putBoolean("NeedRefreshAction", needRefreshAction);
    outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
    outState.putString("StatusText", statusText);
  }

  @Override
  protected void onRestoreInstanceState(Bundle savedInstanceState) {
    super.onRestoreInstanceState(savedInstanceState);
  }

  @Override
  public Object onRetainCustomNonConfigurationInstance() {
    // Stays true until the next onPause.
    retainingConfig = true;

    return super.onRetainCustomNonConfigurationInstance();
  }

  @Override
  protected void onRestart() {
    super.onRestart();

    // Re-load the expandable playlist in case it changed while away.
    if (playlistExpandable) {
      AdHelper.refresh();

      // A status of EXPANDED triggers a new expansion, SAVED a load with a one-day limit, and any
      // other status sends no request.
      PlaylistStatus status = Audio20701_PlaylistManager.getStatus(this);
      if (status == PlaylistStatus.EXPANDED) {
        expandPlaylist();
      }
      else if (status == PlaylistStatus.SAVED) {
        // Use the saved list unless it is older than a day.
        loadPlaylist(86400000L);
      }
    }
  }

  @Override
  protected void onUserLeaveHint() {
  }

  /**
   * The spinner starts and the result comes back as PLAYLIST_EXPANDED or an ERROR broadcast. The
   * playlist handed over through the static field carries the name, saved modes and owner, while
   * the track resources travel as array ids in the intent.
   */
  private void expandPlaylist() {
    // The playlist manager service expands the list and broadcasts when done.
    Intent expandIntent =
      new Intent("com.mivorio.dev27966.app213835.Audio20701.PlaylistManager.action.EXPAND", null,
                 getApplicationContext(),
                 Audio20701_PlaylistManager.class);

    Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
    expander.name = "Audio20701/playlist_213835_27966_20701";
    expander.saveMode = Playlist.SaveMode.AUTOMATIC;
    expander.playlistMode = getSavedShuffleMode();
    expander.repeatMode = getSavedRepeatMode();
    expander.ownerClassName = getClass().getName();

    // Hand the playlist to the manager through a static field.
    Audio20701_PlaylistManager.setCurrentPlaylist(expander.build());

    expandIntent.putExtra(
      "com.mivorio.dev27966.app213835.PlaylistManager.extra.FILES_RES_ID",
      R.array.Audio20701_track_files);
    expandIntent.putExtra(
      "com.mivorio.dev27966.app213835.PlaylistManager.extra.TITLES_RES_ID",
      R.array.Audio20701_track_titles);
    expandIntent.putExtra(
      "com.mivorio.dev27966.app213835.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
      R.array.Audio20701_track_descriptions);
    expandIntent.putExtra(
      "com.mivorio.dev27966.app213835.PlaylistManager.extra.TRACK_TYPES_RES_ID",
      R.array.Audio20701_track_types);

    // loadPlaylist and savePlaylistService use the same file name, so all three address one stored
    // list.
    expandIntent.putExtra("com.mivorio.dev27966.app213835.PlaylistManager.extra.FILENAME", "Audio20701_playlist.json");
    expandIntent.putExtra("com.mivorio.dev27966.app213835.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
    startService(expandIntent);

    startRefreshAnimation();
  }

  /**
   * The answer comes back as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED; the age limit is passed on
   * unchanged.
   */
  private void loadPlaylist(long maxAgeMillisecs) {
    Intent loadIntent =
        new Intent("com.mivorio.dev27966.app213835.Audio20701.PlaylistManager.action.LOAD", null,
                   this,
                   Audio20701_PlaylistManager.class);
    loadIntent.putExtra(
      "com.mivorio.dev27966.app213835.PlaylistManager.extra.FILENAME",
      "Audio20701_playlist.json");
    loadIntent.putExtra(
      "com.mivorio.dev27966.app213835.PlaylistManager.extra.MAX_AGE_MILLISECS",
      maxAgeMillisecs);
    startService(loadIntent);
  }

  /**
   * A new track-info dialog starts at the top.
   */
  void resetTrackInfoScroll() {
    trackInfoScrollY = 0;
  }

  /**
   * Creates the adapter on first use and afterwards only swaps its playlist, then scrolls to the
   * row saved by savePlaylistState, or 0 when none is saved.
   */
  void setupTrackList() {
    if (recyclerView != null) {
      if (recyclerView.getAdapter() == null) {
        recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist,
                                                    R.layout.audio_list_row_audio20701));
      }
      else {
        PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
        if (adapter != null) {
          adapter.setPlaylist(playlist);
        }
      }

      SharedPreferences preferences = getPreferences(Context.MODE_PRIVATE);
      if (preferences != null) {
        int listIndex = preferences.getInt("listIndex", 0);
        if (layoutManager != null) {
          layoutManager.scrollToPosition(listIndex);
        }
      }

      if (needsPlaylistRefresh && playlist != null && audioService != null) {
        boolean sameList = playlist.matches(audioService.getPlaylist());
        // && binds tighter than ||, so playback starts when the player is stopped, or when it is
        // paused on another list; example: paused on this same list gives false and nothing
        // starts.
        if (audioService.isStopped() || audioService.isPaused() && !sameList) {
          playTrackAt(0);
        }
        needsPlaylistRefresh = false;
      }
    }
  }

  /**
   * Hands newPlaylist to the service, first carrying over the track the service is on. When the
   * service's list is not the current list and also does not match newPlaylist, nothing is handed
   * over and the service keeps its own list.
   */
  private void syncServicePlaylist(Playlist newPlaylist) {
    if (audioService != null && newPlaylist != null) {
      Playlist audioServicePlaylist = audioService.getPlaylist();
      if (audioServicePlaylist != null) {
        Playlist.validateState();

        if (!audioServicePlaylist.isSame(playlist)) {
          if (!audioServicePlaylist.matches(newPlaylist)) {
            return;
          }

          // Keep the track the service is on selected in the new list.
          int trackIndex = audioServicePlaylist.getCurrentIndex();
          // The service's own index is kept when it still points at the item being played;
          // otherwise the item is looked up in the new list, first as an item and then by URI.
          // Example: index 3 still holding the playing item sets 3; index -1 with the item found
          // at 5 sets 5; an index the new list rejects leaves its current index unchanged.
          if (trackIndex == -1 ||
              !AudioItem.areSame(audioServicePlaylist.getItem(trackIndex),
                                 audioService.getCurrentItem())) {
            AudioItem audioServiceItem = audioService.getCurrentItem();
            if (audioServiceItem != null) {
              trackIndex = newPlaylist.indexOf(audioServiceItem);
              if (trackIndex == -1) {
                trackIndex = newPlaylist.indexOfUri(audioServiceItem.uri);
              }
            }
            else {
              trackIndex = -1;
            }
          }

          if (newPlaylist.isValidIndex(trackIndex)) {
            newPlaylist.setCurrentIndex(trackIndex);
          }
        }

        // The new list also takes the service's playback state, which savePlaylistState later
        // stores.
        newPlaylist.playerState = audioService.getState();
      }

      // Also reached when the service has no list yet; the error count is reset with every
      // hand-over.
      audioService.setPlaylist(newPlaylist);
      audioService.errorCount = 0;
    }
  }

  void setTrackTitle(String displayText) {
    // statusText is set before the view lookup so it is saved even when no title view exists.
    statusText = displayText;

    if (trackTitleView == null) {
      trackTitleView = (TextView)findViewById(R.id.track_title);
    }
    if (trackTitleView != null) {
      trackTitleView.setText(displayText);
    }
  }

  private void setCurrentTimeText(String seekTimeText) {
    if (currentTimeView == null) {
      currentTimeView = (TextView)findViewById(R.id.time_current);
    }
    if (currentTimeView != null) {
      currentTimeView.setText(seekTimeText);
    }
  }

  private void updatePlayPauseButtons(boolean isPlaying) {
    // The pause button shows only when playing and the service plays this list; when both buttons
    // exist exactly one of them is visible.
    boolean displayPauseButton = isPlaying && isPlayingCurrentPlaylist();

    if (playButton == null) {
      playButton = (ImageButton)findViewById(R.id.play);
    }
    if (playButton != null) {
      if (displayPauseButton) {
        playButton.setVisibility(View.GONE);
      }
      else {
        playButton.setVisibility(View.VISIBLE);
      }
    }

    if (pauseButton == null) {
      pauseButton = (ImageButton)findViewById(R.id.pause);
    }
    if (pauseButton != null) {
      if (displayPauseButton) {
        pauseButton.setVisibility(View.VISIBLE);
      }
      else {
        pauseButton.setVisibility(View.GONE);
      }
    }
  }

  /**
   * SEQUENTIAL and any other mode set the shuffle icon in activeIconColor; SHUFFLE recolors the
   * current icon with defaultIconColor.
   */
  private void updateShuffleIndicator(Playlist.PlaylistMode shuffleMode) {
    ImageButton indicatorView =
      (ImageButton)findViewById(R.id.indicator_shuffle);

    if (indicatorView != null) {
      switch (shuffleMode) {
        case SEQUENTIAL:
          indicatorView.setImageDrawable
             (getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
          indicatorView.setColorFilter(activeIconColor,
                                       PorterDuff.Mode.SRC_IN);
          break;
        case SHUFFLE:
          indicatorView.setColorFilter(
              defaultIconColor,
              PorterDuff.Mode.SRC_IN);
          break;
        default:
          indicatorView.setImageDrawable
             (getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
          indicatorView.setColorFilter
              (activeIconColor,
               PorterDuff.Mode.SRC_IN);
          break;
      }
    }
  }

  /**
   * OFF and unknown modes show the repeat icon in activeIconColor; ONE_TRACK and ALL_TRACKS use
   * defaultIconColor with the single-track or all-tracks icon.
   */
  private void updateRepeatIndicator(Playlist.RepeatMode repeatMode) {
    ImageView indicatorView =
      (ImageView)findViewById(R.id.indicator_repeat);
    if (indicatorView != null) {
      switch (repeatMode) {
        case OFF:
          indicatorView.setImageDrawable
            (getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
          indicatorView.setColorFilter(activeIconColor,
                                       PorterDuff.Mode.SRC_IN);
          break;
        case ONE_TRACK:
          indicatorView.setImageDrawable
            (getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
          indicatorView.setColorFilter(defaultIconColor,
                                       PorterDuff.Mode.SRC_IN);
          break;
        case ALL_TRACKS:
          indicatorView.setImageDrawable
              (getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
          indicatorView.setColorFilter
              (ThemeUtils.getColor(this, R.attr.colorPrimary));
          indicatorView.setColorFilter(defaultIconColor,
                                       PorterDuff.Mode.SRC_IN);
          break;
        default:
          indicatorView.setImageDrawable
            (getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
          indicatorView.setColorFilter(activeIconColor,
                                       PorterDuff.Mode.SRC_IN);
          break;
      }

    }
  }

  /**
   * The indicators follow the modes saved in preferences, not the list's own fields.
   */
  private void updateModeIndicators() {
    updateShuffleIndicator(getSavedShuffleMode());
    updateRepeatIndicator(getSavedRepeatMode());
  }

  /**
   * The same listener handles OK and Cancel, so callbacks switch on the button; dismissing by back
   * or outside tap goes to cancelCallback.
   */
  private void showConfirmDialog(String message,
                                 DialogInterface.OnClickListener callback,
                                 DialogInterface.OnCancelListener cancelCallback) {
    new AlertDialog.Builder(this)
        .setMessage(message)
        .setPositiveButton(android.R.string.ok, callback).setNegativeButton(android.R.string.cancel, callback)
        .setOnCancelListener(cancelCallback)
        .create().show();
  }

  /**
   * The request is kept in pendingRequestType and pendingTrackIndex while the permission answer is
   * awaited. requestType also serves as the permission request code, 1 to 3, and
   * onRequestPermissionsResult matches on it.
   */
  private void setSoundWithPermission(int requestType, int trackIndex) {
    pendingRequestType = requestType;
    pendingTrackIndex = trackIndex;

    // When the storage permission is missing, a rationale dialog comes first if the system asks
    // for one, and the answer arrives in onRequestPermissionsResult with requestType as code. When
    // it is held, the sound is set at once and the pending values cleared.
    if (ContextCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE")
        != PackageManager.PERMISSION_GRANTED) {
      if (ActivityCompat.shouldShowRequestPermissionRationale(this, "android.permission.WRITE_EXTERNAL_STORAGE")) {
        DialogInterface.OnClickListener okCallback =
            new DialogInterface.OnClickListener() {
              @Override
              public final void onClick(DialogInterface dialog, int whichButton) {
                switch (whichButton) {
                  case DialogInterface.BUTTON_POSITIVE:
                    // Reads pendingRequestType at click time rather than capturing requestType.
                    ActivityCompat.requestPermissions(Audio20701.this,
                        new String[] {"android.permission.WRITE_EXTERNAL_STORAGE"},
                        pendingRequestType);
                    break;
                  case DialogInterface.BUTTON_NEGATIVE:
                  default:
                    pendingRequestType = -1;
                    pendingTrackIndex = -1;
                    break;
                }
              }
            };
        DialogInterface.OnCancelListener cancelCallback =
            new DialogInterface.OnCancelListener() {
              @Override
              public final void onCancel(DialogInterface dialog) {
                pendingRequestType = -1;
                pendingTrackIndex = -1;
              }
            };

        showConfirmDialog(getString(R.string.file_save_permission_request),
                          okCallback, cancelCallback);
      }
      else {
        ActivityCompat.requestPermissions(this,
            new String[] {"android.permission.WRITE_EXTERNAL_STORAGE"},
            requestType);
      }
    }
    else {
      switch (requestType) {
        case PERMISSION_SET_RINGTONE:
          setAsSound(trackIndex, RingtoneManager.TYPE_RINGTONE);
          break;
        case PERMISSION_SET_NOTIFICATION:
          setAsSound(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
          break;
        case PERMISSION_SET_ALARM:
          setAsSound(trackIndex, RingtoneManager.TYPE_ALARM);
          break;
        default:
          break;
      }

      pendingRequestType = -1;
      pendingTrackIndex = -1;
    }
  }

  /**
   * Opens the system write-settings screen for this package with PERMISSION_MODIFY_SETTINGS, so
   * the answer comes back in onActivityResult; Cancel or back clears the pending request.
   */
  private void requestWriteSettingsPermission(final int requestType, final int trackIndex) {
    pendingRequestType = requestType;
    pendingTrackIndex = trackIndex;

    String message =
        getString(R.string.write_settings_permission_request);
    DialogInterface.OnClickListener okCallback =
        new DialogInterface.OnClickListener() {
          @Override
          public final void onClick(DialogInterface dialog, int whichButton) {
            switch (whichButton) {
              case DialogInterface.BUTTON_POSITIVE:
                Intent intent = new Intent(
                    Settings.ACTION_MANAGE_WRITE_SETTINGS);
                intent.setData(Uri.parse
                    ("package:com.mivorio.dev27966.app213835"));
                startActivityForResult(
                    intent,
                    PERMISSION_MODIFY_SETTINGS);
                break;
              case DialogInterface.BUTTON_NEGATIVE:
              default:
                pendingRequestType = -1;
                pendingTrackIndex = -1;
                break;
            }
          }
        };
    DialogInterface.OnCancelListener cancelCallback =
        new DialogInterface.OnCancelListener() {
          @Override
          public final void onCancel(DialogInterface dialog) {
            pendingRequestType = -1;
            pendingTrackIndex = -1;
          }
        };

    showConfirmDialog(message, okCallback, cancelCallback);
  }

  protected boolean isPlayingCurrentPlaylist() {
    // True only with a bound service whose list matches this screen's list; matches is called on
    // this list with the service's list as argument.
    return (audioService != null && playlist != null &&
            playlist.matches(audioService.getPlaylist()));
  }

  void savePlaylistState() {
    if (layoutManager != null) {
      // The first fully visible row is saved, and -1, meaning no row is fully visible, is stored
      // as 0; commit writes synchronously.
      int selectedIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
      if (selectedIndex == -1) {
        selectedIndex = 0;
      }
      SharedPreferences preferences = getPreferences(Context.MODE_PRIVATE);
      if (preferences != null) {
        SharedPreferences.Editor editor = preferences.edit();
        if (editor != null) {
          editor.putInt("listIndex", selectedIndex);

          if (playlist != null) {
            editor.putString("playerState",
              playlist.playerState.name());
            editor.putInt("currentTrack", playlist.getCurrentIndex());
          }

          editor.commit();
        }
      }
    }
  }

  private boolean canWriteSettings() {
    boolean canWrite = true;
    // Before API 23 no runtime check exists for writing settings, so the default true stands.
    if (android.os.Build.VERSION.SDK_INT >=
        Build.VERSION_CODES.M) {
      canWrite =
          Settings.System.canWrite(this);
    }

    return canWrite;
  }

  private boolean cachedFileExists(String fromUri) {
    // False with no cache service or a null or empty URI; otherwise checks the file at the cache
    // service's path for that URI.
    return cacheService != null && fromUri != null && fromUri.length() > 0 &&
           new File(cacheService.getFilePath(fromUri)).exists();
  }

  /**
   * Builds the share text inside listening_to. Title "Song", artist "Band" and year "1999" give
   * "Song (Band, 1999)", and a remote item adds a space and its URI. Without a title the URI is
   * used alone, and with neither the text is empty, so the caller uses the app name.
   */
  private String describeItem(AudioItem audioItem) {
    String message;

    if (audioItem != null) {
      message = audioItem.title;
      if (message != null && message.length() > 0) {
        String artist = audioItem.artist;
        String album = audioItem.album;
        String year = audioItem.year;

        boolean hasArtist = (artist != null && artist.length() > 0);
        boolean hasAlbum = (album != null && album.length() > 0);
        boolean hasYear = (year != null && year.length() > 0);

        // Details are joined in the order artist, album, year with ", "; example: only album
        // "Live" and year "1999" give "Song (Live, 1999)".
        if (hasArtist || hasAlbum || hasYear) {
          String details = message + " (";
          if (hasArtist) {
            details += artist;
            if (hasAlbum) {
              details += ", " + album;
            }
            if (hasYear) {
              details += ", " + year;
            }
          }
          else if (hasAlbum) {
            details += album;
            if (hasYear) {
              details += ", " + year;
            }
          }
          else if (hasYear) {
            details += year;
          }
          message = details + ")";
        }

        // For a remote item the URI is appended, and it ends up inside the listening_to wrapper
        // below.
        if (audioItem.isRemote()) {
          if (message.length() > 0) {
            message += " ";
          }
          message += audioItem.uri;
        }
      }
      else {
        // Without a title the URI stands alone, whether the item is remote or not.
        String fileName = audioItem.uri;
        if (fileName != null && fileName.length() > 0) {
          message = audioItem.uri;
        }
        else {
          message = "";
        }
      }
    }
    else {
      message = "";
    }

    // An empty result stays empty so the caller can substitute the app name.
    return message.length() > 0 ? getString(R.string.listening_to, message) : message;
  }

  private boolean hasTelephony() {
    TelephonyManager manager =
        (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);

    // A missing manager counts as telephony, so only a device reporting PHONE_TYPE_NONE loses the
    // ringtone entry.
    return (manager == null ||
            manager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
  }

  /**
   * Checks in turn: external storage mounted, a playlist, a valid index, not a live stream, and
   * telephony for a ringtone, showing a toast for the first that fails; otherwise
   * SetRingtoneService gets the item, the playlist folder and the RingtoneManager type.
   */
  private void setAsSound(int trackIndex, int type) {
    String state = Environment.getExternalStorageState();
    if (Environment.MEDIA_MOUNTED.equals(state)) {
      if (playlist != null) {
        AudioItem audioItem =
          playlist.isValidIndex(trackIndex)
              ? playlist.getItem(trackIndex)
              : null;
        if (audioItem != null) {
          if (audioItem.trackType.isLiveStream()) {
            String name = getSoundTypeName(type);
            String message =
                getString(R.string.unable_to_set_live_stream, name);
            Toast toast = Toast.makeText(this, message, Toast.LENGTH_LONG);
            toast.show();
          }
          else if (!hasTelephony() && type == RingtoneManager.TYPE_RINGTONE) {
            Toast toast =
                Toast.makeText(this,
                               R.string.unable_to_set_ringtone_on_wifi,
                               Toast.LENGTH_LONG);
            toast.show();
          }
          else {
            Intent intent =
              new Intent(this, SetRingtoneService.class);
            intent.putExtra("com.mivorio.dev27966.app213835.SetRingtoneService.AUDIO_ITEM", audioItem);
            intent.putExtra("com.mivorio.dev27966.app213835.SetRingtoneService.AUDIO_FOLDER",
                            playlist.folder);
            intent.putExtra("com.mivorio.dev27966.app213835.SetRingtoneService.RINGTONE_TYPE", type);
            startService(intent);
          }
        }
        else {
          Toast toast =
              Toast.makeText(this,
                             R.string.error_could_not_get_selected_item,
                             Toast.LENGTH_LONG);
          toast.show();
        }
      }
      else {
        Toast toast =
            Toast.makeText(this, R.string.error_no_playlist,
                           Toast.LENGTH_LONG);
        toast.show();
      }
    }
    else {
      String name = getSoundTypeName(type);
      String message =
          getString(R.string.unable_to_set_no_external_storage, name);
      Toast toast = Toast.makeText(this, message, Toast.LENGTH_LONG);
      toast.show();
    }
  }

  /**
   * Only the three RingtoneManager types used in this class have a name; any other value throws.
   */
  private String getSoundTypeName(int type) {
    String name;
    switch (type) {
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
        throw new IllegalArgumentException("Invalid type: " + type);
    }
    return name;
  }

  /**
   * defaultIconColor colors play, pause, previous, next and the time and title texts;
   * activeIconColor, used by the shuffle and repeat indicators, is the theme's inactive variant of
   * it, or the same color when the theme attribute is missing.
   */
  private void applyToolbarColors(int textColor) {
    if (textColor == -1) {
      // Without a given color the text color comes from the toolbar theme.
      int toolbarTheme =
          ThemeUtils.getResourceId(this, R.attr.toolbar_theme);
      // When getResourceId returns 0, defaultIconColor keeps its previous value.
      if (toolbarTheme != 0) {
        defaultIconColor =
            ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, toolbarTheme));
      }
    }
    else {
      defaultIconColor = textColor;
    }

    activeIconColor =
        defaultIconColor;

    int toolbarTheme =
        ThemeUtils.getResourceId(this, R.attr.toolbar_theme);
    if (toolbarTheme != 0) {
      activeIconColor =
        ThemeUtils.getInactiveColor(ThemeUtils.getThemedContext(this, toolbarTheme),
                                  defaultIconColor);
    }

    ImageView imageView = (ImageView)findViewById(R.id.play);
    if (imageView != null) {
      imageView.setColorFilter(defaultIconColor, PorterDuff.Mode.SRC_IN);
    }

    imageView = (ImageView)findViewById(R.id.pause);
    if (imageView != null) {
      imageView.setColorFilter(defaultIconColor, PorterDuff.Mode.SRC_IN);
    }

    TextView textView = (TextView)findViewById(R.id.track_title);
    if (textView != null) {
      textView.setTextColor(defaultIconColor);
    }

    textView = (TextView)findViewById(R.id.time_current);
    if (textView != null) {
      textView.setTextColor(defaultIconColor);
    }

    imageView = (ImageView)findViewById(R.id.prev);
    if (imageView != null) {
      imageView.setColorFilter(defaultIconColor, PorterDuff.Mode.SRC_IN);
    }

    imageView = (ImageView)findViewById(R.id.next);
    if (imageView != null) {
      imageView.setColorFilter(defaultIconColor, PorterDuff.Mode.SRC_IN);
    }

    imageView = (ImageView)findViewById(R.id.indicator_shuffle);
    if (imageView != null) {
      imageView.setColorFilter
          (activeIconColor, PorterDuff.Mode.SRC_IN);
    }

    imageView = (ImageView)findViewById(R.id.indicator_repeat);
    if (imageView != null) {
      imageView.setColorFilter(activeIconColor, PorterDuff.Mode.SRC_IN);
    }

    textView = (TextView)findViewById(R.id.time_total);
    if (textView != null) {
      textView.setTextColor(defaultIconColor);
    }
  }

  /**
   * Reads REPEAT_MODE, OFF when absent; valueOf throws on a name that is not a RepeatMode
   * constant. The fallback to the list, then the service, then OFF applies only when no
   * preferences object is returned.
   */
  private Playlist.RepeatMode getSavedRepeatMode() {
    Playlist.RepeatMode repeatMode = null;
    SharedPreferences pref =
        getSharedPreferences("com.mivorio.dev27966.app213835.AudioActivity",
                             Context.MODE_PRIVATE);
    if (pref != null) {
      String modeName =
          pref.getString(
              "REPEAT_MODE",
              Playlist.RepeatMode.OFF.name());
      repeatMode = Playlist.RepeatMode.valueOf(modeName);
    }

    if (repeatMode == null) {
      if (playlist != null) {
        repeatMode = playlist.repeatMode;
      }
      else if (audioService != null) {
        repeatMode = audioService.getRepeatMode();
      }
      else {
        repeatMode = Playlist.RepeatMode.OFF;
      }
    }

    return repeatMode;
  }

  /**
   * Same pattern for PLAYLIST_MODE, SEQUENTIAL when absent.
   */
  private Playlist.PlaylistMode getSavedShuffleMode() {
    Playlist.PlaylistMode shuffleMode = null;
    SharedPreferences pref =
        getSharedPreferences("com.mivorio.dev27966.app213835.AudioActivity",
                             Context.MODE_PRIVATE);
    if (pref != null) {
      String playlistModeName =
          pref.getString("PLAYLIST_MODE",
                         Playlist.PlaylistMode.SEQUENTIAL.name());
      shuffleMode = Playlist.PlaylistMode.valueOf(playlistModeName);
    }

    if (shuffleMode == null) {
      if (playlist != null) {
        shuffleMode = playlist.playlistMode;
      }
      else if (audioService != null) {
        shuffleMode = audioService.getPlaylistMode();
      }
      else {
        shuffleMode = Playlist.PlaylistMode.SEQUENTIAL;
      }
    }

    return shuffleMode;
  }

  private void setTotalTimeText(String trackTimeText) {
    if (totalTimeView == null) {
      totalTimeView = (TextView)findViewById(R.id.time_total);
    }
    if (totalTimeView != null) {
      totalTimeView.setText(trackTimeText);
    }
  }

  /**
   * Puts a progress view into the refresh item; before the menu exists the request is remembered
   * and started in onCreateOptionsMenu.
   */
  private void startRefreshAnimation() {
    if (refreshMenuItem != null) {
      MenuItemCompat.setActionView(refreshMenuItem, R.layout.refresh_progress);
      startProgressWhenReady = false;
    }
    else {
      startProgressWhenReady = true;
    }
  }

  void stopRefreshAnimation() {
    if (refreshMenuItem != null) {
      // Passing null restores the item's normal icon.
      MenuItemCompat.setActionView(refreshMenuItem, (View) null);
    }

    startProgressWhenReady = false;
  }

  private void startBlinking() {
    // blinkHelper's runnable flips the current-time label's visibility on each tick.
    if (blinkHelper != null) {
      blinkHelper.start();
    }
  }

  private void stopBlinking() {
    // Ends blinking with the label visible; without the label nothing is stopped.
    if (blinkHelper != null && currentTimeView != null) {
      blinkHelper.stop();
      currentTimeView.setVisibility(View.VISIBLE);
    }
  }

  private void resetProgress() {
    if (seekBar == null) {
      seekBar = (SeekBar)findViewById(R.id.seekbar);
    }
    if (seekBar != null) {
      seekBar.setProgress(0);
    }
    setCurrentTimeText("0:00");
  }

  /**
   * Updates the progress bar and current time text every second while the
   * service is playing.
   */
  private Runnable progressUpdater = new Runnable() {
    // Reschedules itself every 1000 ms while the service is playing; the chain ends when playback
    // stops, the service is gone or seekBar is null. A position of -1 goes to the bar, which
    // ProgressBar clamps to 0, and the label shows "0:00".
    @Override
    public final void run() {
      if (audioService != null) {
        if (seekBar != null) {
          int progress = audioService.getCurrentPosition();
          if (progress != -1) {
            seekBar.setProgress(progress);
            setCurrentTimeText(TimeFormatter.format(progress));
          }
          else {
            seekBar.setProgress(progress);
            setCurrentTimeText("0:00");
          }

          // Wait 1s and then update again.
          if (audioService.isPlaying()) {
            seekBar.postDelayed(progressUpdater, 1000L);
          }
        }
      }
    }
  };

  /**
   * The seek bar is looked up anew on each call. It is enabled only while the service plays this
   * list; max and position come from the prepared player, and a position or duration of -1 shows
   * "0:00".
   */
  private void updateSeekBar() {
    seekBar = (SeekBar)findViewById(R.id.seekbar);
    if (seekBar != null) {
      if (audioService != null && isPlayingCurrentPlaylist()) {
        seekBar.setEnabled(true);

        if (audioService.isPrepared()) {
          seekBar.setMax(audioService.getDuration());

          // The title is read from the service only when the view has not been looked up yet,
          // which playTrackAt forces by nulling it.
          if (trackTitleView == null) {
            setTrackTitle(audioService.getNowPlayingText());
          }

          int progress = audioService.getCurrentPosition();
          if (progress != -1) {
            seekBar.setProgress(progress);
            setCurrentTimeText(TimeFormatter.format(progress));
          }
          else {
            seekBar.setProgress(0);
            setCurrentTimeText("0:00");
          }

          int duration = audioService.getDuration();
          if (duration != -1) {
            setTotalTimeText(TimeFormatter.format(duration));
          }
          else {
            setTotalTimeText("0:00");
          }

          if (audioService.isPlaying()) {
            seekBar.postDelayed(progressUpdater, 1000L);
          }
        }
        else {
          seekBar.setProgress(0);
        }

        // User drags seek the player only when it plays this list; the time label follows the drag
        // either way.
        seekBar.setOnSeekBarChangeListener(new
                                               SeekBar.OnSeekBarChangeListener() {
          @Override
          public final void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
            if (fromUser && audioService != null) {
              if (isPlayingCurrentPlaylist()) {
                audioService.seekTo(progress);
              }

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

        // Button state follows the player whenever the bar is enabled.
        updatePlayPauseButtons(audioService.isPlaying());
      }
      else {
        seekBar.setEnabled(false);
      }
    }
  }

  private void playTrackAt(int index) {
    // The index is set on this list first so the service, which receives this list, starts at it.
    if (playlist != null) {
      playlist.setCurrentIndex(index);
    }

    PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
    AudioItem audioItem = (adapter != null)
                              ? adapter.getItem(index)
                              : null;
    // Needs an item at that row and a bound service; otherwise only the list's index changes.
    if (audioItem != null && audioService != null) {
      audioService.setPlaylist(playlist);
      audioService.errorCount = 0;
      audioService.setUseCache(false);

      Intent intent =
        new Intent(audioService.getActionPlay(), null,
                   this, audioService.getClass());
      intent.putExtra("com.mivorio.dev27966.app213835.extra.TRACK_INDEX", index);
      startService(intent);
      trackTitleView = null;

      // When the service is not bound yet the same play intent is used to bind, and the bar is
      // updated later in onServiceConnected.
      if (!serviceBound) {
        bindingStarted = true;
        bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
      }
      else {
        updateSeekBar();
      }
    }
  }

  /**
   * Same static hand-over as expandPlaylist, followed by a SAVE request for the shared file name.
   */
  private void savePlaylistService() {
    Intent savePlaylistIntent =
        new Intent("com.mivorio.dev27966.app213835.Audio20701.PlaylistManager.action.SAVE", null,
                       this,
                       Audio20701_PlaylistManager.class);
    savePlaylistIntent.putExtra(
      "com.mivorio.dev27966.app213835.PlaylistManager.extra.FILENAME",
      "Audio20701_playlist.json");

    // Hand the playlist to the manager through a static field.
    Audio20701_PlaylistManager.setCurrentPlaylist(playlist);

    startService(savePlaylistIntent);
  }

  /**
   * On connect: enable the seek bar, blink if paused, and reconcile lists. A non-empty matching
   * service list replaces this one so both hold the same object; a null or empty service list
   * receives this one; a non-matching service list is left alone.
   */
  private ServiceConnection serviceConnection = new ServiceConnection() {

    @Override
    public final void onServiceConnected(ComponentName className, IBinder binder) {
      // The binder must be a LocalBinder whose reference still holds the service, or the calls
      // below fail.
      audioService = (AudioService)((LocalBinder)binder).serviceRef.get();
      serviceBound = true;

      // This will enable/disable the seekBar.
      updateSeekBar();

      if (audioService.getState() == AudioService.PlaybackState.Paused) {
        startBlinking();
      }

      if (playlist != null && audioService != null) {
        Playlist audioServicePlaylist = audioService.getPlaylist();
        if (audioServicePlaylist != null && audioServicePlaylist.size() != 0) {
          if (playlist.matches(audioServicePlaylist)) {
            // Use the service's copy of the same list.
            playlist = audioServicePlaylist;
            audioService.errorCount = 0;
            audioService.setUseCache(false);

            PlaylistAdapter adapter =
              (PlaylistAdapter)recyclerView.getAdapter();
            if (adapter != null) {
              adapter.setPlaylist(audioServicePlaylist);
            }
          }
        }
        else {
          audioService.setPlaylist(playlist);
          audioService.errorCount = 0;
          audioService.setUseCache(false);
        }

        // The list was re-expanded; play the first track.
        if (needsPlaylistRefresh) {
          playTrackAt(0);

          needsPlaylistRefresh = false;
        }
      }

      updateModeIndicators();
    }

    @Override
    public final void onServiceDisconnected(ComponentName className) {
      serviceBound = false;
    }
  };

  /**
   * bindingStarted marks a bind in progress and serviceBound a live connection; onStop clears both
   * after unbinding.
   */
  private boolean bindingStarted = false;
  private boolean serviceBound = false;
  /**
   * -1 means nothing is pending.
   */
  private int pendingRequestType = -1;
  /**
   * Track index of a pending sound request, -1 when none.
   */
  private int pendingTrackIndex = -1;
  private int defaultIconColor = 0xDFFFFFFF;
  private int activeIconColor = 0xDFFFFFFF;
  /**
   * Replaced in onStart by the stored player type.
   */
  private PlayerType playerType =
      PlayerType.STREAM;
  /**
   * One toast is reused, so a new message replaces the text of the one on screen instead of
   * queueing behind it.
   */
  private Toast toast = null;
  private AudioService audioService;

  private void showToast(String message) {
    boolean hasMessage = (message != null && message.length() > 0);

    if (hasMessage) {
      if (toast == null) {
        toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
      }

      if (toast != null) {
        toast.setText(message);
        toast.show();
      }
    }
  }

  private boolean isNotLastBad(String uri) {
    // True for any non-null address other than lastBadUrl; null never passes.
    return (uri != null &&
            !uri.equals(lastBadUrl));
  }

  private boolean blinkVisible = false;
  /**
   * Created on the thread that constructs the activity, so posted tasks run there.
   */
  private final Handler handler = new Handler();

  /**
   * Each tick flips the label between visible and invisible; stopBlinking leaves it visible.
   */
  private BlinkTimer blinkHelper = new BlinkTimer(
      new Runnable() {
        @Override
        public final void run() {
          if (currentTimeView != null) {
            if (blinkVisible) {
              currentTimeView.setVisibility(View.VISIBLE);
            }
            else {
              currentTimeView.setVisibility(View.INVISIBLE);
            }

            blinkVisible = !blinkVisible;
          }
        }
      });

  /**
   * On connect the cache service is switched to this screen's cache file; on disconnect cacheBound
   * and cacheStore are cleared.
   */
  private ServiceConnection cacheConnection = new ServiceConnection() {

    @Override
    public final void onServiceConnected(ComponentName className, IBinder binder) {
      cacheService = (AudioCacheService)((LocalBinder)binder).serviceRef.get();
      cacheBound = true;

      cacheService.switchCache("Audio20701_cache.dat");
    }

    @Override
    public final void onServiceDisconnected(ComponentName className) {
      cacheBound = false;
      cacheStore = null;
    }
  };

  /**
   * -1 until onCreate reads the display rotation.
   */
  int displayRotation = -1;

  @Override
  public void onClick(View view) {
    if (view != null) {
      int id = view.getId();

      if (id == R.id.play) {
        // Play hands this list to the service and asks it to play the list's current index, or 0
        // without a list.
        if (audioService != null) {
          audioService.setPlaylist(playlist);
          audioService.errorCount = 0;

          Intent intent =
              new Intent(audioService.getActionPlay(), null,
                         this, audioService.getClass());
          int trackIndex =
            (playlist != null) ? playlist.getCurrentIndex() : 0;
          intent.putExtra("com.mivorio.dev27966.app213835.extra.TRACK_INDEX", trackIndex);
          intent.putExtra(
            "com.mivorio.dev27966.app213835.extra.PLAYER_TYPE",
            0);
          startService(intent);
          getEventName();
          getActivityTitleForAnalytics();
        }
      }
      else if (id == R.id.pause) {
        if (audioService != null) {
          // Pause and stop are sent whichever list the service plays.
          Intent intent = new Intent(audioService.getActionPause(), null, this, audioService.getClass());
          startService(intent);
        }
      }
      else if (id == R.id.stop) {
        if (audioService != null) {
          Intent intent =
            new Intent(audioService.getActionStop(), null,
                       this, audioService.getClass());
          startService(intent);
        }
      }
      else if (id == R.id.prev) {
        // Only pass the command to the service if it is playing this list.
        // Otherwise move within the playlist and refresh the list.
        if (isPlayingCurrentPlaylist()) {
          Intent intent =
            new Intent(audioService.getActionPrevious(), null,
                       this, audioService.getClass());
          startService(intent);
        }
        else if (playlist != null) {
          playlist.previous();
          RecyclerView.Adapter adapter = recyclerView.getAdapter();
          if (adapter != null) {
            adapter.notifyDataSetChanged();
          }
        }
        else {
          Toast toast =
              Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG);
          toast.show();
        }
      }
      else if (id == R.id.next) {
        // Only pass the command to the service if it is playing this list.
        // Otherwise move within the playlist and refresh the list.
        if (isPlayingCurrentPlaylist()) {
          Intent intent =
            new Intent(audioService.getActionNext(), null,
                       this, audioService.getClass());
          startService(intent);
        }
        else if (playlist != null) {
          playlist.next(Playlist.AdvanceMode.MANUAL);
          RecyclerView.Adapter adapter = recyclerView.getAdapter();
          if (adapter != null) {
            adapter.notifyDataSetChanged();
          }
        }
        else {
          Toast toast =
              Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG);
          toast.show();
        }
      }
      else if (id == R.id.indicator_shuffle) {
        // Toggles between SEQUENTIAL and SHUFFLE, starting from the saved mode.
        Playlist.PlaylistMode shuffleMode = getSavedShuffleMode();
        if (shuffleMode == Playlist.PlaylistMode.SEQUENTIAL) {
          setShuffleMode(Playlist.PlaylistMode.SHUFFLE,
                         getString(R.string.audio_shuffle_is_on));
        }
        else {
          setShuffleMode(Playlist.PlaylistMode.SEQUENTIAL,
                         getString(R.string.audio_shuffle_is_off));
        }
      }
      else if (id == R.id.indicator_repeat) {
        // Cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF; example: a saved ONE_TRACK becomes
        // ALL_TRACKS with the all-songs toast.
        Playlist.RepeatMode repeatMode = getSavedRepeatMode();
        String message;
        switch (repeatMode) {
          case OFF:
            message =
                getString(R.string.repeating_current_song);
            setRepeatMode(Playlist.RepeatMode.ONE_TRACK,
                          message);
            break;
          case ONE_TRACK:
            message =
                getString(R.string.repeating_all_songs);
            setRepeatMode(Playlist.RepeatMode.ALL_TRACKS,
                          message);
            break;
          case ALL_TRACKS:
            message =
                getString(R.string.repeat_is_off);
            setRepeatMode(Playlist.RepeatMode.OFF,
                          message);
            break;
          default:
            break;
        }
      }
    }
  }

  /**
   * Sets the mode on this list, shuffling it when turned on, then on the service's list; the mode
   * is saved under PLAYLIST_MODE so indicators and menus read it back, and a non-empty message is
   * shown as a toast.
   */
  private void setShuffleMode(Playlist.PlaylistMode shuffleMode,
                              String message) {
    if (playlist != null) {
      playlist.playlistMode = shuffleMode;
      if (shuffleMode == Playlist.PlaylistMode.SHUFFLE) {
        playlist.shuffle();
      }
    }

    Playlist audioPlaylist = (audioService != null)
                                 ? audioService.getPlaylist()
                                 : null;
    if (audioPlaylist != null) {
      audioPlaylist.playlistMode = shuffleMode;
      if (shuffleMode == Playlist.PlaylistMode.SHUFFLE) {
        boolean shuffle = true;
        if (playlist != null) {
          // The service's list is shuffled only when hasSameOrder says its order differs from
          // this activity's list. With no activity list it is always shuffled.
          shuffle = !audioPlaylist.hasSameOrder(playlist);
        }
        if (shuffle) {
          audioPlaylist.shuffle();
        }
      }
    }

    updateShuffleIndicator(shuffleMode);

    SharedPreferences pref =
      getSharedPreferences("com.mivorio.dev27966.app213835.AudioActivity", Context.MODE_PRIVATE);
    if (pref != null) {
      SharedPreferences.Editor editor = pref.edit();
      if (editor != null) {
        String playlistModeName = shuffleMode.name();
        editor.putString("PLAYLIST_MODE", playlistModeName);
        editor.commit();
      }
    }

    if (message != null && message.length() > 0) {
      showToast(message);
    }
  }

  /**
   * Pushes the mode to the service and to this list, updates the indicator, saves it under
   * REPEAT_MODE and shows a non-empty message.
   */
  private void setRepeatMode(Playlist.RepeatMode repeatMode, String message) {

    if (audioService != null) {
      audioService.setRepeatMode(repeatMode);
    }
    if (playlist != null) {
      playlist.repeatMode = repeatMode;
    }

    updateRepeatIndicator(repeatMode);

    SharedPreferences pref =
        getSharedPreferences("com.mivorio.dev27966.app213835.AudioActivity",
                             Context.MODE_PRIVATE);
    if (pref != null) {
      SharedPreferences.Editor editor = pref.edit();
      if (editor != null) {
        String repeatModeName = repeatMode.name();
        editor.putString("REPEAT_MODE", repeatModeName);
        editor.commit();
      }
    }

    if (message != null && message.length() > 0) {
      showToast(message);
    }
  }
}
