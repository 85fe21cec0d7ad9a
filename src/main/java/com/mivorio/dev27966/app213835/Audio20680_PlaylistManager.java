package com.mivorio.dev27966.app213835;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.text.format.DateUtils;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Handles LOAD, EXPAND and SAVE one at a time on the IntentService worker thread. Progress is
 * persisted as STATUS in shared preferences so other components can poll it through getStatus, and
 * results are announced by broadcasts.
 */
public class Audio20680_PlaylistManager extends IntentService {
	/**
	 * Static, so the playlist outlives this service instance and is shared with callers through
	 * the static accessors.
	 */
	private static Playlist currentPlaylist;
	/**
	 * Volatile because onStartCommand and onDestroy read these on the main thread while the worker
	 * thread replaces them.
	 */
	private volatile Playlist.PlaylistFile loader;
	private volatile Playlist.PlaylistExpander expander;
	/**
	 * Set only by a CANCEL request and never cleared; the instance stops itself right after.
	 */
	private volatile boolean cancelled;
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Set once a manager starts in this process, so a LOADING or EXPANDING status stored by a
	 * process that ended mid-request is not taken for work in progress.
	 */
	private static volatile boolean started;
	
	public Audio20680_PlaylistManager()
	{
		super("Audio20680_PlaylistManager");
	}
	
	static Playlist getCurrentPlaylist()
	{
		return currentPlaylist;
	}
	
	/**
	 * Returns null when the load is cancelled, fails, or the file is stale, missing or unreadable.
	 * A max age of zero or less disables the age check. On cancel or failure the status is left as
	 * it was.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillis)
	{
		Playlist playlist = null;
		loader = new Playlist.PlaylistFile();
		if (loader != null)
		{
			try {
				long start = System.currentTimeMillis();
				// Load the playlist contents
				loader.load(this, filename);
				if (!(loader.isCancelled() || loader.hasFailed()))
				{
					// Work out how old the playlist is
					long age = start - loader.timestamp;
					// If we have specified a max age and the file is too old, ignore it 
					if (maxAgeMillis > 0 && (age < 0 || age > maxAgeMillis))
					{
						// A timestamp later than the load start (negative age) also counts as
						// stale. Example: max age 24 h and a file written 25 h before loading
						// began gives STALE.
						setStatus(PlaylistStatus.STALE);
					} else
					{
						playlist = loader.getPlaylist(this);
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
		return playlist;
	}
	
	/**
	 * The status is stored by enum name, so renaming a PlaylistStatus constant makes an older
	 * stored value throw in valueOf. UNKNOWN is returned when nothing was stored yet, or no
	 * manager has started in this process.
	 */
	static PlaylistStatus getStatus(ContextWrapper cw)
	{
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = cw.getSharedPreferences("com.mivorio.dev27966.app213835.Audio20680.PlaylistManager", Context.MODE_PRIVATE);
		if (started && prefs != null && prefs.contains("STATUS"))
		{
		    String statusValue = prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name());
			status = PlaylistStatus.valueOf(statusValue);
		}
		return status;
	}
	
	static void setCurrentPlaylist(Playlist p)
	{
		currentPlaylist = p;
	}
	
	/**
	 * A null playlist or a null or empty filename ends in ERROR_SAVING plus an error broadcast.
	 * Success ends in SAVED plus PLAYLIST_SAVED carrying the filename.
	 */
	private void savePlaylist(Playlist playlist, String outputFilename)
	{
		if (playlist != null && outputFilename != null && !"".equals(outputFilename))
		{
			setStatus(PlaylistStatus.SAVING);
			// Save the playlist
			loader = new Playlist.PlaylistFile(playlist);
			if (loader != null)
			{
				try
				{
					loader.save(this, outputFilename);
					setStatus(PlaylistStatus.SAVED);
					Intent broadcastIntent = new Intent();
					broadcastIntent.setAction("com.mivorio.dev27966.app213835.Audio20680.PlaylistManager.broadcast.PLAYLIST_SAVED");
					broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		            broadcastIntent.putExtra("com.mivorio.dev27966.app213835.PlaylistManager.extra.FILENAME", outputFilename);
					sendBroadcast(broadcastIntent);
					// Done
					return;
				} catch (IOException e)
				{
					e.printStackTrace();
				}						
			} else
			{
				return;
			}
		}
		// If we make it here, there was an error saving the playlist, no matter what it was.
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(outputFilename, null);
	}
	
	/**
	 * The field is updated first because broadcasts read it. commit writes synchronously, so a
	 * getStatus call made after this returns sees the new value.
	 */
	private void setStatus(PlaylistStatus status)
	{
		this.status = status;
		SharedPreferences prefs = getSharedPreferences("com.mivorio.dev27966.app213835.Audio20680.PlaylistManager", Context.MODE_PRIVATE);
		if (prefs != null)
		{
		    SharedPreferences.Editor editor = prefs.edit();
		    if (editor != null)
		    {
		    	editor.putString("STATUS", status.name());
		    	editor.commit();
		    }
		}
	}
	
	/**
	 * The broadcast carries the current status name, so setStatus must be called before this.
	 */
	private void broadcastError(String filename, String playlistId)
	{
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction("com.mivorio.dev27966.app213835.Audio20680.PlaylistManager.broadcast.ERROR");
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra("com.mivorio.dev27966.app213835.PlaylistManager.extra.STATUS", status.name());
		if (filename != null)
		{
        	broadcastIntent.putExtra("com.mivorio.dev27966.app213835.PlaylistManager.extra.FILENAME", filename);
		}
		if (playlistId != null)
		{
        	broadcastIntent.putExtra("com.mivorio.dev27966.app213835.PlaylistManager.extra.PLAYLIST_ID", playlistId);
		}
		sendBroadcast(broadcastIntent);
	}
	
	static boolean isExpanding(ContextWrapper cw)
	{
		return getStatus(cw) == PlaylistStatus.EXPANDING;
	}
	
	static boolean isLoadingOrExpanding(ContextWrapper cw)
	{
		PlaylistStatus status = getStatus(cw);
		return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
	}
	
	static boolean isSavingOrExpanding(ContextWrapper cw)
	{
		PlaylistStatus status = getStatus(cw);
		return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
	}
	
	/* (non-Javadoc)
	 * @see android.app.Service#onCreate()
	 */
	@Override
	public void onCreate() {
		super.onCreate();
		started = true;
	}
	
	/**
	 * The loader is not marked cancelled while status is SAVING, so a save in progress is not
	 * flagged as cancelled by teardown.
	 */
	@Override
	public void onDestroy()
	{
		// If loading is active
		if (status != PlaylistStatus.SAVING && loader != null && (loader.isPending() || loader.isRunning()))
		{
			loader.state = Playlist.PlaylistFile.LoaderState.CANCELLED;
		}
		// If the expander is running...
		if (expander != null && (expander.isPending() || expander.isRunning()))
		{
			expander.cancel();
		}
		// Do base clean up
		super.onDestroy();
	}
	
	/* (non-Javadoc)
	 * @see android.app.IntentService#onHandleIntent(android.content.Intent)
	 */
	@Override
	protected void onHandleIntent(Intent intent)
	{
		if (intent != null)
		{
			String action = intent.getAction();
			if ("com.mivorio.dev27966.app213835.Audio20680.PlaylistManager.action.LOAD".equals(action))
			{
				setStatus(PlaylistStatus.LOADING);
				String filename = intent.getStringExtra("com.mivorio.dev27966.app213835.PlaylistManager.extra.FILENAME");
				// Max age defaults to 24 hours
				long maxAgeMillis = intent.getLongExtra("com.mivorio.dev27966.app213835.PlaylistManager.extra.MAX_AGE_MILLISECS", DateUtils.DAY_IN_MILLIS);
				if (filename != null && !"".equals(filename))
				{
					// Cancellation is checked before the result, so a playlist that finished
					// loading after CANCEL arrived is still discarded.
					Playlist playlist = loadPlaylist(filename, maxAgeMillis);
					// Check whether loading was cancelled
					if (cancelled || ((loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())))
					{
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					} else if (playlist != null)
					{
						if (playlist != null)
						{
							// Broadcast loaded intent
							Intent broadcastIntent = new Intent();
							broadcastIntent.setAction("com.mivorio.dev27966.app213835.Audio20680.PlaylistManager.broadcast.PLAYLIST_LOADED");
							broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);

							// Keep the loaded playlist
							currentPlaylist = playlist;
				            broadcastIntent.putExtra("com.mivorio.dev27966.app213835.PlaylistManager.extra.FILENAME", filename);
							// currentPlaylist is assigned first, so receivers calling
							// getCurrentPlaylist get the new playlist.
							sendBroadcast(broadcastIntent);
						}
					} else
					{
						// Broadcast not-loaded intent
						Intent broadcastIntent = new Intent();
						// The status tells receivers why: STALE, NOT_FOUND, ERROR_LOADING, or
						// still LOADING when the loader reported failure.
						broadcastIntent.setAction("com.mivorio.dev27966.app213835.Audio20680.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
						broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
			            broadcastIntent.putExtra("com.mivorio.dev27966.app213835.PlaylistManager.extra.STATUS", status.name());
						broadcastIntent.putExtra("com.mivorio.dev27966.app213835.PlaylistManager.extra.FILENAME", filename);
						sendBroadcast(broadcastIntent);
					}
					// Done
				} else
				{
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				}
			} else if ("com.mivorio.dev27966.app213835.Audio20680.PlaylistManager.action.EXPAND".equals(action))
			{
				setStatus(PlaylistStatus.EXPANDING);
				Playlist expandedPlaylist = null;
				String filename = null;
				boolean autoSave = false;
				// Get a reference to the current playlist
				Playlist toExpand = currentPlaylist;
				if (toExpand == null)
				{
					// Nothing to expand
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				} else
				{
					// Cache the current playlist Id
					String currentPlayListId = toExpand.id;
					// Get the resource Ids we will need for expansion
					int filesResId = intent.getIntExtra("com.mivorio.dev27966.app213835.PlaylistManager.extra.FILES_RES_ID", 0);
					int titlesResId = intent.getIntExtra("com.mivorio.dev27966.app213835.PlaylistManager.extra.TITLES_RES_ID", 0);
					int descriptionsResId = intent.getIntExtra("com.mivorio.dev27966.app213835.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
					int tracktypesResId = intent.getIntExtra("com.mivorio.dev27966.app213835.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
					filename = intent.getStringExtra("com.mivorio.dev27966.app213835.PlaylistManager.extra.FILENAME");
					// A missing filename is null, not "", so autoSave can still be true;
					// savePlaylist then reports ERROR_SAVING.
					autoSave = !("".equals(filename)) && intent.getBooleanExtra("com.mivorio.dev27966.app213835.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
					// Cancelled ?
					if (cancelled)
					{
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, toExpand.id);
					} else if (toExpand != null)
					{
						// Load the playlist definitions from resources
						Resources res = getResources();
						if (res != null)
						{
							expander = new Playlist.PlaylistExpander(toExpand.id, toExpand.name);
							if (expander != null)
							{
								String[] fileArray = res.getStringArray(filesResId);
								String[] titleArray = res.getStringArray(titlesResId);
								String[] descriptionArray = res.getStringArray(descriptionsResId);
								String[] trackTypesArray = res.getStringArray(tracktypesResId);
								// Associate the current playlist properties with the expander
								expander.playlistMode = toExpand.playlistMode;
								expander.currentIndex = toExpand.currentIndex;
								expander.repeatMode = toExpand.repeatMode;
								expander.currentPosition = toExpand.currentPosition;
								// Runs on this worker thread; a CANCEL arriving meanwhile reaches
								// the expander through cancel() on the main thread.
								expandedPlaylist = expander.expand(fileArray, titleArray, descriptionArray, trackTypesArray).build();
							}
						}
					}
					// Cancelled ?
					if (expander != null && expander.isCancelled())
					{
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, currentPlayListId);
					} else if (expandedPlaylist != null)
					{
						setStatus(PlaylistStatus.EXPANDED);
						// Broadcast expanded intent
						if (expandedPlaylist != null)
						{
							Intent broadcastIntent = new Intent();
							broadcastIntent.setAction("com.mivorio.dev27966.app213835.Audio20680.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
							broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);

							// Keep the expanded playlist
							currentPlaylist = expandedPlaylist;
				            broadcastIntent.putExtra("com.mivorio.dev27966.app213835.PlaylistManager.extra.PLAYLIST_ID", expandedPlaylist.id);
							sendBroadcast(broadcastIntent);
						}
						if (autoSave)
						{
							// Saving starts only after the EXPANDED broadcast, moving status on to
							// SAVING and then SAVED or ERROR_SAVING.
							savePlaylist(expandedPlaylist, filename);
						}
					} else if (!cancelled)
					{
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, currentPlayListId);
					}
				}
			} else if ("com.mivorio.dev27966.app213835.Audio20680.PlaylistManager.action.SAVE".equals(action))
			{
				 // savePlaylist sets SAVING again for valid input. With no current playlist the
				 // status goes straight to ERROR_SAVING.
				 setStatus(PlaylistStatus.SAVING);
				 String filename = intent.getStringExtra("com.mivorio.dev27966.app213835.PlaylistManager.extra.FILENAME");
				 savePlaylist(currentPlaylist, filename);
			 } else if ("com.mivorio.dev27966.app213835.Audio20680.PlaylistManager.action.CANCEL".equals(action))
			{
					// Ignore, cancelling is handled in onStartCommand
			 }
		}
	}
	
	/**
	 * Runs on the main thread as each request arrives. CANCEL is handled here because
	 * onHandleIntent would only see it after the running job finished.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// If we were asked to cancel
		if (intent != null && "com.mivorio.dev27966.app213835.Audio20680.PlaylistManager.action.CANCEL".equals(intent.getAction()))
		{
			// Flag the current operation as cancelled
			cancelled = true; 
			// Cancel the loader if it is currently active
			if (loader != null) loader.state = Playlist.PlaylistFile.LoaderState.CANCELLED;
			// If we are expanding, then cancel the expansion process
			if (expander != null) expander.cancel();
			// Stop now
            stopSelf();
		}
		// CANCEL is still handed on and queued, then ignored in onHandleIntent.
		return super.onStartCommand(intent, flags, startId);
	}
}
