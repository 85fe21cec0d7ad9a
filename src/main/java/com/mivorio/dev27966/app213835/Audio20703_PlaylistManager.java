/*
 * Runs playlist load, expand-from-template and save requests on an IntentService worker thread,
 * and reports each outcome through broadcasts. A load reads a playlist file, rejects it as stale
 * when older than a maximum age, and publishes it as the static current playlist. An expand builds
 * a new playlist from that current playlist plus four string-array resources, and can then save
 * it; a save writes the current playlist to a file. Progress is kept both in a volatile field and
 * in SharedPreferences, so the static status queries can read it from any context. A CANCEL intent
 * is acted on in onStartCommand by flagging the in-flight loader and expander.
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
 * IntentService handles queued intents one at a time on a worker thread, while onStartCommand and
 * onDestroy run on the main thread, so the fields they share are volatile.
 */
public class Audio20703_PlaylistManager extends IntentService {

	public static final String ACTION_LOAD = 
		"com.mivorio.dev27966.app213835.Audio20703.PlaylistManager.action.LOAD";
	public static final String ACTION_EXPAND = 
		"com.mivorio.dev27966.app213835.Audio20703.PlaylistManager.action.EXPAND";
	public static final String ACTION_SAVE = 
		"com.mivorio.dev27966.app213835.Audio20703.PlaylistManager.action.SAVE";
	public static final String ACTION_CANCEL = 
		"com.mivorio.dev27966.app213835.Audio20703.PlaylistManager.action.CANCEL";

	// extra params
	public static final String EXTRA_FILENAME = 
		"com.mivorio.dev27966.app213835.PlaylistManager.extra.FILENAME";

	/**
	 * Carries the PlaylistStatus name on NOT_LOADED and ERROR broadcasts, so receivers can tell,
	 * for example, NOT_FOUND from STALE.
	 */
	public static final String EXTRA_STATUS = 
		"com.mivorio.dev27966.app213835.PlaylistManager.extra.STATUS";
	
	/**
	 * Long extra: when absent the age limit is 86,400,000 ms, and a value of zero or below
	 * disables the staleness check.
	 */
	public static final String EXTRA_MAX_AGE_MILLISECS = 
		"com.mivorio.dev27966.app213835.PlaylistManager.extra.MAX_AGE_MILLISECS";
	/**
	 * Honoured only when the filename extra is not the empty string.
	 */
	public static final String EXTRA_SAVE_AFTER_EXPANDING = 
		"com.mivorio.dev27966.app213835.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	public static final String EXTRA_FILES_RES_ID = 
		"com.mivorio.dev27966.app213835.PlaylistManager.extra.FILES_RES_ID";
	public static final String EXTRA_TITLES_RES_ID = 
		"com.mivorio.dev27966.app213835.PlaylistManager.extra.TITLES_RES_ID";
	public static final String EXTRA_DESCRIPTIONS_RES_ID = 
		"com.mivorio.dev27966.app213835.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	public static final String EXTRA_TRACK_TYPES_RES_ID = 
		"com.mivorio.dev27966.app213835.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	
	public static final String EXTRA_PLAYLIST_ID = 
		"com.mivorio.dev27966.app213835.PlaylistManager.extra.PLAYLIST_ID";
	
	// broadcasts
	public static final String BROADCAST_PLAYLIST_SAVED = 
		"com.mivorio.dev27966.app213835.Audio20703.PlaylistManager.broadcast.PLAYLIST_SAVED";
	public static final String BROADCAST_PLAYLIST_LOADED = 
		"com.mivorio.dev27966.app213835.Audio20703.PlaylistManager.broadcast.PLAYLIST_LOADED";
	public static final String BROADCAST_PLAYLIST_NOT_LOADED = 
		"com.mivorio.dev27966.app213835.Audio20703.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	public static final String BROADCAST_PLAYLIST_EXPANDED = 
		"com.mivorio.dev27966.app213835.Audio20703.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	public static final String BROADCAST_ERROR =
		"com.mivorio.dev27966.app213835.Audio20703.PlaylistManager.broadcast.ERROR";
	
	/**
	 * Static, so it outlives one service instance and other classes can read it through
	 * getCurrentPlaylist; here it is replaced only by a successful load or expand, and it is the
	 * expand template and the save source.
	 */
	private static Playlist currentPlaylist;
	
	/**
	 * In-memory copy of the status; setStatus writes both this field and the shared preference.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	
	/**
	 * The PlaylistFile currently loading or saving, held in a field so onStartCommand and
	 * onDestroy can mark it cancelled mid-operation.
	 */
	private volatile Playlist.PlaylistFile loader;
	private volatile Playlist.PlaylistExpander expander;
	/**
	 * Set by a CANCEL intent on the main thread and read by onHandleIntent between steps.
	 */
	private volatile boolean cancelled;

	private static final String SHAREDPREFS = "com.mivorio.dev27966.app213835.Audio20703.PlaylistManager";
	private static final String PREFS_STATUS = "STATUS";
	
	public Audio20703_PlaylistManager() {
		super("Audio20703_PlaylistManager");
	}
	
	static Playlist getCurrentPlaylist() {
		return Audio20703_PlaylistManager.currentPlaylist;
	}

	/**
	 * Returns the playlist only when the file loaded, was not cancelled and is fresh; otherwise
	 * returns null with status STALE, NOT_FOUND or ERROR_LOADING, or, for a cancelled or failed
	 * load that threw nothing, with the status the caller set.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillisecs) {

		Playlist loaded = null;
		
		loader = new Playlist.PlaylistFile();
		if (loader != null) {
			try {
				// Taken before load, so the time spent reading does not count toward the
				// playlist's age.
				long nowMillisecs = System.currentTimeMillis();
				loader.load(this, filename);
				if (!loader.isCancelled() && !loader.hasFailed()) {
					long elapsedMillisecs = nowMillisecs - loader.timestamp;
					// A negative elapsed time, from a timestamp in the future, also counts as
					// stale. Example: with the 86,400,000 ms default, a timestamp 90,000,000 ms
					// old is STALE and nothing is returned, while one 3,600,000 ms old is FRESH.
					if (maxAgeMillisecs > 0 && (elapsedMillisecs < 0 || elapsedMillisecs > maxAgeMillisecs)) {
						setStatus(PlaylistStatus.STALE);
					} else {
						loaded = loader.getPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
					}
				}
			} catch (FileNotFoundException e) {
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		
		return loaded;
	}
	
	/**
	 * Reads the persisted status rather than an instance field, so callers outside the service see
	 * whatever was last written; UNKNOWN if nothing has been stored.
	 */
	static PlaylistStatus getStatus(ContextWrapper ctx) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = ctx.getSharedPreferences(SHAREDPREFS, Context.MODE_PRIVATE);
		if (prefs != null && prefs.contains(PREFS_STATUS)) {
			status = PlaylistStatus.valueOf(prefs.getString(PREFS_STATUS, PlaylistStatus.UNKNOWN.name()));
		}
		return status;
		
	}
	
	static void setCurrentPlaylist(Playlist playlist) {
		Audio20703_PlaylistManager.currentPlaylist = playlist;
	}

	/**
	 * A null playlist, a null or empty filename and an IOException all end in ERROR_SAVING plus an
	 * error broadcast; only success returns early, after broadcasting SAVED.
	 */
	private void savePlaylist(Playlist playlist, String filename) {

		if (playlist != null && filename != null && !"".equals(filename)) {
			setStatus(PlaylistStatus.SAVING);
			loader = new Playlist.PlaylistFile(playlist);
			if (loader != null) {
				try {
					loader.save(this, filename);
					setStatus(PlaylistStatus.SAVED);

					// broadcast the saved playlist to any listeners
					Intent broadcastIntent = new Intent();
					broadcastIntent.setAction(BROADCAST_PLAYLIST_SAVED);
					broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
					broadcastIntent.putExtra(EXTRA_FILENAME, filename);
					sendBroadcast(broadcastIntent);				
					
					return;
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}
	
	/**
	 * commit writes synchronously, so a receiver that calls getStatus after the broadcast that
	 * follows sees the new value.
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		SharedPreferences prefs = 
				getSharedPreferences(SHAREDPREFS, Context.MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor ed = prefs.edit();
			if (ed != null) {
				ed.putString(PREFS_STATUS, status.name());
				ed.commit();
			}
		}
		
	}
	
	/**
	 * Always attaches the current status name, so callers set the failure status first; filename
	 * and playlist id are added only when non-null.
	 */
	private void broadcastError(String filename, String playlistId) {
		// broadcast the error status to any listeners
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
	
	static boolean isExpanding(ContextWrapper ctx) {
		return PlaylistStatus.EXPANDING == getStatus(ctx); 
	}
	
	static boolean isLoadingOrExpanding(ContextWrapper ctx) {
		PlaylistStatus status = getStatus(ctx);
		return PlaylistStatus.LOADING == status || 
				PlaylistStatus.EXPANDING == status; 
	}

	static boolean isSavingOrExpanding(ContextWrapper ctx) {
		PlaylistStatus status = getStatus(ctx);
		return PlaylistStatus.SAVING == status || 
				PlaylistStatus.EXPANDING == status; 
	}
	
	@Override
	public void onCreate() {
		super.onCreate();
	}

	@Override
	public void onDestroy() {
		// A pending or running loader is marked cancelled unless the status is SAVING, so an
		// in-progress save is not cancelled here.
		if (status!=PlaylistStatus.SAVING && loader != null && (loader.isPending() || loader.isRunning())) {
			loader.state = Playlist.PlaylistFile.LoaderState.CANCELLED;
		}
		if (expander != null && (expander.isPending() || expander.isRunning())) {
			expander.cancel();
		}
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {
				
				// get the filename and load the playlist
				setStatus(PlaylistStatus.LOADING);
				
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				// 24 * 60 * 60 * 1000 = 86,400,000 ms, one day, which stays within int range
				// before widening to long.
				final long maxAgeMillisecs = 
						intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 24 * 60 * 60 * 1000);

				Playlist loaded = null;
				if (filename == null || "".equals(filename)) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				} else {
					loaded = loadPlaylist(filename, maxAgeMillisecs);
					
					// if a cancellation request came in (set via CANCEL action), discard 
					if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					} else {
						if (loaded != null) {
							// broadcast the loaded playlist to any listeners
							Intent broadcastIntent = new Intent();
							broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
							broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
							// Published before the broadcast, so receivers calling
							// getCurrentPlaylist get the new playlist.
							currentPlaylist = loaded;
							broadcastIntent.putExtra(EXTRA_FILENAME, filename);
							sendBroadcast(broadcastIntent);
						} else {
							// broadcast the failed load (with its status) to any listeners
							Intent broadcastIntent = new Intent();
							broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
							broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
							// status is whatever loadPlaylist left, such as STALE or NOT_FOUND, or
							// LOADING if the loader failed without throwing.
							broadcastIntent.putExtra(EXTRA_STATUS, status.name());
							broadcastIntent.putExtra(EXTRA_FILENAME, filename);
							sendBroadcast(broadcastIntent);
						}
					} 
				}
				
			} else if (ACTION_EXPAND.equals(action)) {

				// expand from template and broadcast the expanded playlist
				setStatus(PlaylistStatus.EXPANDING);

				
				// Expansion starts from the current playlist, so a load or earlier expand must
				// have completed first; without one the request fails with ERROR_EXPANDING and no
				// ids.
				Playlist template = Audio20703_PlaylistManager.currentPlaylist;
				if (template != null) {
					String templateId = template.id;
					
					int filesResId = 
							intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					int titlesResId = 
							intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					int descripsResId = 
							intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					int trackTypesResId = 
							intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					
					String filename = 
							intent.getStringExtra(EXTRA_FILENAME);
					// An empty filename disables saving; a null one still enables it, and
					// savePlaylist then reports ERROR_SAVING.
					boolean saveAfterExpanding = 
							"".equals(filename) == false && 
							intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
					
					Playlist playlist = null;
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, template.id);
					} else {
						Resources res = getResources();
						if (res != null) {
							expander = new Playlist.PlaylistExpander(template.id, template.name);
							if (expander != null) {
								String[] fnames = res.getStringArray(filesResId);
								String[] titles = res.getStringArray(titlesResId);
								String[] descrips = res.getStringArray(descripsResId);
								String[] trackTypes = res.getStringArray(trackTypesResId);
								expander.description = template.description;
								expander.creator = template.creator;
								expander.imageUrl = template.imageUrl;
								expander.category = template.category;
								playlist = expander.expand(fnames, titles, descrips, trackTypes).build();						
							}
						}
					}	
					
					// if a cancellation request came in (set via CANCEL action), discard 
					if (expander != null && expander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, templateId);
					} else {
						if (playlist != null) {
							setStatus(PlaylistStatus.EXPANDED);

							if (playlist != null) {
								// broadcast the expanded playlist to any listeners
								Intent broadcastIntent = new Intent();
								broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
								broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
								// Replaces the template as the current playlist before
								// broadcasting, so a later SAVE intent or the save below writes
								// the expanded playlist.
								currentPlaylist = playlist;
								broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
								sendBroadcast(broadcastIntent);
							}				
							// Runs only after the EXPANDED broadcast, so listeners see EXPANDED
							// before SAVED or the save error.
							if (saveAfterExpanding) {
								savePlaylist(playlist, filename);
							}
						} else if (!cancelled) {
							setStatus(PlaylistStatus.ERROR_EXPANDING);
							broadcastError(null, templateId);
						} 
					}
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			} else if (ACTION_SAVE.equals(action)) {
				setStatus(PlaylistStatus.SAVING);
				// Saves the static current playlist, so the result is whatever the last load or
				// expand published.
				savePlaylist(currentPlaylist, intent.getStringExtra(EXTRA_FILENAME));

				
			} else if (ACTION_CANCEL.equals(action)) {
				// cancellation occurs with immediate effect so is    
				// handled from onStartCommand
			}
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			final String action = intent.getAction();
			// ensure immediate cancellation
			if (ACTION_CANCEL.equals(action)) {
				// Handled here, on the main thread before the intent is queued, so cancellation
				// takes effect while onHandleIntent is still busy with an earlier intent.
				cancelled = true;
				if (loader != null) {
					loader.state = Playlist.PlaylistFile.LoaderState.CANCELLED;
				}
				if (expander != null) {
					expander.cancel();
				}
				stopSelf();
			}			
		}
		
		// The CANCEL intent is still queued by the superclass, and onHandleIntent does nothing
		// with it.
		return super.onStartCommand(intent, flags, startId);
	}

	
}
