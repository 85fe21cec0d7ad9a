/*
 * Runs playlist loading, expanding and saving as queued work on the IntentService worker thread,
 * chosen by the intent action, and reports each outcome by broadcast. onHandleIntent dispatches
 * each action: load reads a named file and keeps the playlist only if it is fresh enough, expand
 * rebuilds the current playlist from four string-array resources and may then save it, and save
 * writes the current playlist to a named file. The static currentPlaylist carries results between
 * actions and to callers. Every status change is also written to private shared preferences so the
 * static helpers can read it from any context. A cancel intent is acted on in onStartCommand,
 * outside the queue, by flagging the running loader or expander.
 */
package com.mivorio.dev27966.app213835;

import android.app.IntentService;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.text.format.DateUtils;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio20700_PlaylistManager extends IntentService {

	/**
	 * Mirrors the last value passed to setStatus; volatile because onStartCommand and onDestroy
	 * read it on the main thread while onHandleIntent writes it on the worker thread.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Latest expander and file objects, kept in fields so onDestroy and the cancel path can mark
	 * work in flight as cancelled.
	 */
	private volatile Playlist.PlaylistExpander playlistExpander;
	private volatile Playlist.PlaylistFile playlistFile;
	/**
	 * Only ever set to true here, so once a cancel arrives, later load and expand actions handled
	 * by the same instance take their cancelled branches.
	 */
	private volatile boolean cancelled;

	private static final String PREFS_NAME = "com.mivorio.dev27966.app213835.Audio20700.PlaylistManager";
	private static final String PREFS_STATUS_KEY = "STATUS";

	public static final String ACTION_LOAD = "com.mivorio.dev27966.app213835.Audio20700.PlaylistManager.action.LOAD";
	public static final String ACTION_EXPAND = "com.mivorio.dev27966.app213835.Audio20700.PlaylistManager.action.EXPAND";
	public static final String ACTION_SAVE = "com.mivorio.dev27966.app213835.Audio20700.PlaylistManager.action.SAVE";
	public static final String ACTION_CANCEL = "com.mivorio.dev27966.app213835.Audio20700.PlaylistManager.action.CANCEL";
	public static final String EXTRA_FILENAME = "com.mivorio.dev27966.app213835.PlaylistManager.extra.FILENAME";
	public static final String EXTRA_MAX_AGE_MILLISECS = "com.mivorio.dev27966.app213835.PlaylistManager.extra.MAX_AGE_MILLISECS";
	public static final String EXTRA_FILES_RES_ID = "com.mivorio.dev27966.app213835.PlaylistManager.extra.FILES_RES_ID";
	public static final String EXTRA_TITLES_RES_ID = "com.mivorio.dev27966.app213835.PlaylistManager.extra.TITLES_RES_ID";
	public static final String EXTRA_DESCRIPTIONS_RES_ID = "com.mivorio.dev27966.app213835.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	public static final String EXTRA_TRACK_TYPES_RES_ID = "com.mivorio.dev27966.app213835.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	public static final String EXTRA_SAVE_AFTER_EXPANDING = "com.mivorio.dev27966.app213835.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	public static final String EXTRA_STATUS = "com.mivorio.dev27966.app213835.PlaylistManager.extra.STATUS";
	public static final String EXTRA_PLAYLIST_ID = "com.mivorio.dev27966.app213835.PlaylistManager.extra.PLAYLIST_ID";
	public static final String BROADCAST_PLAYLIST_LOADED = "com.mivorio.dev27966.app213835.Audio20700.PlaylistManager.broadcast.PLAYLIST_LOADED";
	public static final String BROADCAST_PLAYLIST_EXPANDED = "com.mivorio.dev27966.app213835.Audio20700.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	public static final String BROADCAST_PLAYLIST_SAVED = "com.mivorio.dev27966.app213835.Audio20700.PlaylistManager.broadcast.PLAYLIST_SAVED";
	public static final String BROADCAST_ERROR = "com.mivorio.dev27966.app213835.Audio20700.PlaylistManager.broadcast.ERROR";
	public static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.mivorio.dev27966.app213835.Audio20700.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";

	/**
	 * Static, so it outlives any one service instance and is the hand-off between load, expand and
	 * save actions.
	 */
	private static Playlist currentPlaylist;

	public Audio20700_PlaylistManager() {
		super("Audio20700_PlaylistManager");
	}

	/**
	 * Returns the parsed playlist only when the load ends neither cancelled nor failed and the
	 * file's timestamp is within maxAgeMillis; otherwise it returns null and status records why
	 * (STALE, NOT_FOUND or ERROR_LOADING). If the loader stops cancelled or failed without
	 * throwing, status is left as the caller set it. Example: with maxAgeMillis 86,400,000 and a
	 * file written 90,000,000 ms ago, age exceeds the limit, so status becomes STALE and null is
	 * returned.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillis) {
		Playlist playlist = null;
		
		playlistFile = new Playlist.PlaylistFile();
		if (playlistFile != null) {
			try {
				// Taken before the read, so time spent loading does not count toward the file's
				// age.
				long now = System.currentTimeMillis();
				playlistFile.load(this, filename);
				if (!(playlistFile.isCancelled() || playlistFile.hasFailed())) {
					long age = now - playlistFile.timestamp;
					// A max age of zero or less turns the check off; a negative age, meaning a
					// timestamp after now, counts as stale when a limit is set.
					if ((maxAgeMillis <= 0 || (age >= 0 && age <= maxAgeMillis))) {
						// max age not set or still within it
						playlist = playlistFile.getPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
					} else{
						setStatus(PlaylistStatus.STALE);
					}
				}
			} catch (FileNotFoundException iox) {
				// assume we havent got a file yet
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException ex) {
				ex.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		
		return playlist;
	}

	/**
	 * A null playlist or a null or empty name gives ERROR_SAVING and an error broadcast; otherwise
	 * status moves SAVING, then SAVED, and a saved broadcast carries the filename.
	 */
	private void savePlaylist(Playlist newPlaylist, String forTargetFilename) {
		if (newPlaylist == null || forTargetFilename == null || "".equals(forTargetFilename)) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(forTargetFilename, null);
		} else {
			setStatus(PlaylistStatus.SAVING);
			playlistFile = new Playlist.PlaylistFile(newPlaylist);
			if (playlistFile != null) {
				try {
					playlistFile.save(this, forTargetFilename);
					setStatus(PlaylistStatus.SAVED);
					Intent broadcastIntent = new Intent();
					broadcastIntent.setAction(BROADCAST_PLAYLIST_SAVED);
					broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
					broadcastIntent.putExtra(EXTRA_FILENAME, forTargetFilename);
					sendBroadcast(broadcastIntent);
				} catch (IOException ioex) {
					ioex.printStackTrace();
					setStatus(PlaylistStatus.ERROR_SAVING);
					broadcastError(forTargetFilename, null);
				}
			}
		}
	}

	/**
	 * The field is set before the preference write so a following broadcastError reports this
	 * status; commit writes synchronously, so a readStatus right after sees the new value.
	 */
	private void setStatus(PlaylistStatus newStatus) {
		status = newStatus;
		SharedPreferences prefs = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString(PREFS_STATUS_KEY, newStatus.name());
				editor.commit();
			}
		}
	}

	/**
	 * Carries the current status name, so callers must set the failing status first for receivers
	 * to tell which stage failed.
	 */
	private void broadcastError(String filename, String playlistId) {
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction(BROADCAST_ERROR);
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastIntent.putExtra(EXTRA_STATUS, status.name());
		if (filename != null) {
			broadcastIntent.putExtra(EXTRA_FILENAME, filename);
		}
		if (playlistId != null) {
			broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		sendBroadcast(broadcastIntent);
	}
	
	/**
	 * Falls back to UNKNOWN when nothing has been stored yet; Enum.valueOf throws
	 * IllegalArgumentException if the stored string is not a constant name.
	 */
	static PlaylistStatus readStatus(ContextWrapper context) {
		PlaylistStatus result = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
		if (prefs != null && prefs.contains(PREFS_STATUS_KEY)) {
			result = PlaylistStatus.valueOf(prefs.getString(PREFS_STATUS_KEY, PlaylistStatus.UNKNOWN.name()));
		}
		return result;
	}
	
	static boolean isExpanding(ContextWrapper context) {
		return PlaylistStatus.EXPANDING == Audio20700_PlaylistManager.readStatus(context);
	}
	
	static boolean isLoadingOrExpanding(ContextWrapper context) {
		PlaylistStatus currentStatus = Audio20700_PlaylistManager.readStatus(context);
		return (PlaylistStatus.LOADING == currentStatus || PlaylistStatus.EXPANDING == currentStatus);
	}
	
	static boolean isSavingOrExpanding(ContextWrapper context) {
		PlaylistStatus currentStatus = Audio20700_PlaylistManager.readStatus(context);
		return (PlaylistStatus.SAVING == currentStatus || PlaylistStatus.EXPANDING == currentStatus);
	}

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}
	
	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}
	
	@Override
	public void onCreate() {
		super.onCreate();
	}

	/**
	 * A save in progress is left to finish, while a pending or running load or expansion is marked
	 * cancelled.
	 */
	@Override
	public void onDestroy() {
		if (status != PlaylistStatus.SAVING) {
			// dont cancel if we're saving
			if (playlistFile != null && (playlistFile.isPending() || playlistFile.isRunning())) {
				playlistFile.state = Playlist.PlaylistFile.LoaderState.CANCELLED; // cancel
			}
		}
		if (playlistExpander != null && (playlistExpander.isPending() || playlistExpander.isRunning())) {
			playlistExpander.cancel(); //cancel
		}
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				// With no max-age extra the limit defaults to one day.
				final long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DateUtils.DAY_IN_MILLIS);
				if (filename == null || "".equals(filename)) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				} else {
					Playlist playlist = null;
					
					playlist = loadPlaylist(filename, maxAgeMillis);
					// Cancellation from any of three sources is checked after loading and outranks
					// a playlist that did load.
					if (cancelled || (playlistFile != null && playlistFile.isCancelled()) || (playlistExpander != null && playlistExpander.isCancelled())) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					} else {
						if (playlist != null) {
							if (playlist != null) {
								Intent broadcastIntent = new Intent();
								broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
								broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
								// Stored before the broadcast so receivers reading
								// getCurrentPlaylist see the new playlist.
								currentPlaylist = playlist;
								broadcastIntent.putExtra(EXTRA_FILENAME, filename);
								sendBroadcast(broadcastIntent);
							}
						} else {
							Intent broadcastIntent = new Intent();
							broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
							broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
							// The status tells receivers why nothing loaded: STALE, NOT_FOUND,
							// ERROR_LOADING, or LOADING when the loader stopped without throwing.
							broadcastIntent.putExtra(EXTRA_STATUS, status.name());
							broadcastIntent.putExtra(EXTRA_FILENAME, filename);
							sendBroadcast(broadcastIntent);
						}
					}
				}
			} else if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				Playlist playlistToExpand = Audio20700_PlaylistManager.getCurrentPlaylist();
				if (playlistToExpand != null) {
					String expandingPlaylistId = playlistToExpand.id;
					// Each resource id defaults to 0, and Resources.getStringArray throws
					// Resources.NotFoundException for an id it cannot find.
					final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					final int descrResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					final String filename = intent.getStringExtra(EXTRA_FILENAME);
					// Saving needs the extra set to true and a filename that is not empty; a null
					// filename passes this test, and savePlaylist then reports ERROR_SAVING.
					final boolean saveExpandedPlaylist = (!"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false));
					Playlist expandedPlaylist = null;
					
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistToExpand.id);
					} else if (playlistToExpand != null) {
						Resources res = getResources();
						if (res != null) {

							playlistExpander = new Playlist.PlaylistExpander(playlistToExpand.id,playlistToExpand.name);
							if (playlistExpander != null) {
								String[] files = res.getStringArray(filesResId);
								String[] titles = res.getStringArray(titlesResId);
								String[] descriptions = res.getStringArray(descrResId);
								String[] trackTypes = res.getStringArray(trackTypesResId);
								// Metadata is copied from the source playlist onto the expander
								// before expand so the built playlist keeps it.
								playlistExpander.lastModified = playlistToExpand.lastModified;
								playlistExpander.live = playlistToExpand.live;
								playlistExpander.sourceUrl = playlistToExpand.sourceUrl;
								playlistExpander.imageUrl = playlistToExpand.imageUrl;
								expandedPlaylist = playlistExpander.expand(files, titles, descriptions, trackTypes).build();
							}
						}
					}
					// A cancel that arrives while expanding discards any result built.
					if (playlistExpander != null && (playlistExpander.isCancelled())) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, expandingPlaylistId);
					} else {
						if (expandedPlaylist != null) {
							setStatus(PlaylistStatus.EXPANDED);
							if (expandedPlaylist != null) {
								Intent broadcastIntent = new Intent();
								broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
								broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
								// Replaced before the broadcast so receivers fetch the expanded
								// playlist, and so a following save writes it.
								currentPlaylist = expandedPlaylist;
								broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
								sendBroadcast(broadcastIntent);
							}
							if (saveExpandedPlaylist) {
								savePlaylist(expandedPlaylist, filename);
							}
						} else if (!cancelled) {
							setStatus(PlaylistStatus.ERROR_EXPANDING);
							broadcastError(null, expandingPlaylistId);
						}
					}
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			} else if (ACTION_SAVE.equals(action)) {
				setStatus(PlaylistStatus.SAVING);
				// Saves whatever currentPlaylist holds from an earlier load or expand; if that is
				// null, savePlaylist reports ERROR_SAVING.
				savePlaylist(Audio20700_PlaylistManager.getCurrentPlaylist(), intent.getStringExtra(EXTRA_FILENAME));
			}
			else if (ACTION_CANCEL.equals(action)) {
				// handled in onStartCommand
			}
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			String action = intent.getAction();
			if (ACTION_CANCEL.equals(action)) {
				cancelled = true; // cancel
				if (playlistFile != null) {
					playlistFile.state = Playlist.PlaylistFile.LoaderState.CANCELLED; // cancel
				}
				if (playlistExpander != null) {
					playlistExpander.cancel();
				}
				stopSelf();
			}
		}
		return super.onStartCommand(intent, flags, startId);
	}

}
