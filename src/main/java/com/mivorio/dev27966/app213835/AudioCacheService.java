/*
 * Keeps an in-memory audio cache and answers every CacheStore call by delegating to it, while
 * coordinating the work done by other services: downloads go to FileDownloader, persistence to
 * AudioCacheSaver and AudioCacheLoader, and deletions to a FileDeleteTask. Requests leave through
 * startService intents, and results come back as broadcasts that three inner receivers handle
 * after onCreate registers them. Those receivers update the cache and then rebroadcast
 * AudioCache.* events. The fields loadedFile, savingFile, loadingFile and pendingFile are shared
 * by the receivers and methods, and they chain a switchCache request into save-then-load.
 * onDestroy unregisters the receivers, saves the loaded cache and sets the cache to null, after
 * which the delegates return neutral defaults.
 */
package com.mivorio.dev27966.app213835;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;

import java.io.File;
import java.util.ArrayList;

/**
 * Manages the Audio Cache
 */
public class AudioCacheService extends Service implements CacheStore
{
	/**
	 * This class is the <code>BroadcastReceiver</code> 
	 * subclass that handles events broadcast by 
	 * <code>FileDownloader</code>.
	 */
	public class FileDownloaderReceiver extends BroadcastReceiver
	{
		/**
		 * The <code>BroadcastReceiver</code> calls this method when it receives
		 * a broadcast intent. Updates the cache for downloading, downloaded,
		 * cancelled and error broadcasts of <code>FileDownloader</code>.
		 */
		@Override
		public void onReceive(Context context, Intent intent)
		{
			// Every branch first requires a non-empty FROM_URI that is already a key in the cache,
			// so a broadcast about an unknown URI is ignored without any rebroadcast.
			String action = intent.getAction();
			if ("com.mivorio.dev27966.app213835.FileDownloader.broadcast.DOWNLOADING".equals(action))
			{
				final String FromUri = intent.getStringExtra("com.mivorio.dev27966.app213835.extra.FROM_URI");
				if (FromUri != null && FromUri.length() > 0 && cache.contains(FromUri))
				{
					final String ToPath = intent.getStringExtra("com.mivorio.dev27966.app213835.extra.TO_PATH");
					// The status is updated before the DOWNLOADING rebroadcast, so anything
					// reacting to that rebroadcast and querying the cache already sees
					// DOWNLOADING.
					cache.setStatus(FromUri, CacheItem.Status.DOWNLOADING);
					broadcastDownloading(FromUri, ToPath);
				}
			}
			
			if ("com.mivorio.dev27966.app213835.FileDownloader.broadcast.DOWNLOADED".equals(action))
			{
				final String FromUri = intent.getStringExtra("com.mivorio.dev27966.app213835.extra.FROM_URI");
				if (FromUri != null && FromUri.length() > 0 && cache.contains(FromUri))
				{
					final String ToPath = intent.getStringExtra("com.mivorio.dev27966.app213835.extra.TO_PATH");
					// The item is flagged as saved ahead of the DOWNLOADED status. The autoplay
					// flag is read from the downloader's broadcast, defaults to false when absent,
					// and is passed on in the DOWNLOADED rebroadcast.
					cache.setSaved(FromUri, true);
					cache.setStatus(FromUri, CacheItem.Status.DOWNLOADED);
					final boolean autoplay = intent.getBooleanExtra("com.mivorio.dev27966.app213835.extra.AUTOPLAY", false);
					broadcastDownload(FromUri, ToPath, autoplay);
				}
			}
			else if ("com.mivorio.dev27966.app213835.FileDownloader.broadcast.CANCELLED".equals(action))
			{
				final String FromUri = intent.getStringExtra("com.mivorio.dev27966.app213835.extra.FROM_URI");
				if (FromUri != null && FromUri.length() > 0 && cache.contains(FromUri))
				{
					// A cancellation only changes the item's status, and no AudioCache CANCELLED
					// broadcast is sent here; that action is used for saver and loader results.
					cache.setStatus(FromUri, CacheItem.Status.CANCELLED);
				}
			}
			else if ("com.mivorio.dev27966.app213835.FileDownloader.broadcast.ERROR".equals(action))
			{
				final String FromUri = intent.getStringExtra("com.mivorio.dev27966.app213835.extra.FROM_URI");
				if (FromUri != null && FromUri.length() > 0 && cache.contains(FromUri))
				{
					cache.setStatus(FromUri, CacheItem.Status.ERROR);
					
					// With a non-empty message, the ERROR rebroadcast carries both the message and
					// the URI. Without one, broadcastError sends an ERROR with an empty FILE and
					// no message.
					final String message = intent.getStringExtra("com.mivorio.dev27966.app213835.extra.ERROR_MESSAGE");
					if (message != null && message.length() > 0)
					{
						Intent errorIntent = new Intent();
						errorIntent.setAction("com.mivorio.dev27966.app213835.AudioCache.broadcast.ERROR");
						errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
						errorIntent.putExtra("com.mivorio.dev27966.app213835.extra.ERROR_MESSAGE", message);
						errorIntent.putExtra("com.mivorio.dev27966.app213835.extra.FILE", FromUri);
						sendBroadcast(errorIntent);
					}
					else
					{
						broadcastError();
					}
				}
			}
		}
	}
		
	/**
	 * This class is the <code>BroadcastReceiver</code> 
	 * subclass that handles <code>AudioCacheSaver</code> events.
	 */
	public class AudioCacheSaverReceiver extends BroadcastReceiver
	{
		/**
		 * The <code>BroadcastReceiver</code> calls this method when it receives
		 * a broadcast intent. After a save finishes, a pending cache file is loaded.
		 */
		@Override
		public void onReceive(Context context, Intent intent)
		{
			// Only a result whose FILENAME equals savingFile is handled, so results for any other
			// filename change nothing. SAVED, CANCELLED and ERROR all clear the save state and
			// then load a file queued by switchCache, so a switch still goes ahead after a failed
			// or cancelled save.
			String action = intent.getAction();
			if ("com.mivorio.dev27966.app213835.AudioCacheSaver.broadcast.SAVED".equals(action))
			{
				final String filename = intent.getStringExtra("com.mivorio.dev27966.app213835.extra.FILENAME");
				if (filename != null && filename.equals(savingFile))
				{
					broadcastSaved(filename);
					saving = false;
					savingFile = "";
					if (pendingFile != null && pendingFile.length() > 0)
					{
						// loadCache clears pendingFile itself when it starts that load; the next
						// line clears it in every case, including when loadCache skips because
						// that file is already loading.
						loadCache(pendingFile);
						pendingFile = "";
					}
				}
			}
			else if ("com.mivorio.dev27966.app213835.AudioCacheSaver.broadcast.CANCELLED".equals(action))
			{
				final String filename = intent.getStringExtra("com.mivorio.dev27966.app213835.extra.FILENAME");
				if (filename != null && filename.equals(savingFile))
				{
					broadcastCancelled(filename);
					saving = false;
					savingFile = "";
					if (pendingFile != null && pendingFile.length() > 0)
					{
						loadCache(pendingFile);
						pendingFile = "";
					}
				}
			}
			else if ("com.mivorio.dev27966.app213835.AudioCacheSaver.broadcast.ERROR".equals(action))
			{
				final String filename = intent.getStringExtra("com.mivorio.dev27966.app213835.extra.FILENAME");
				if (filename != null && filename.equals(savingFile))
				{
					broadcastError();
					saving = false;
					savingFile = "";
					if (pendingFile != null && pendingFile.length() > 0)
					{
						loadCache(pendingFile);
						pendingFile = "";
					}
				}
			}
		}
	}
		
	/**
	 * This class is the <code>BroadcastReceiver</code> 
	 * subclass that handles <code>AudioCacheLoader</code> events.
	 */
	public class AudioCacheLoaderReceiver extends BroadcastReceiver
	{
		/**
		 * The <code>BroadcastReceiver</code> calls this method when it receives
		 * a broadcast intent. A loaded cache replaces the current one.
		 */
		@Override
		public void onReceive(Context context, Intent intent)
		{
			// Only a result whose FILENAME equals loadingFile is handled. On LOADED, the parcelled
			// AudioCacheMap replaces the cache outright, so changes held in the previous map are
			// lost unless they were saved before, as switchCache arranges.
			String action = intent.getAction();
			if ("com.mivorio.dev27966.app213835.AudioCacheLoader.broadcast.LOADED".equals(action))
			{
				final String filename = intent.getStringExtra("com.mivorio.dev27966.app213835.extra.FILENAME");
				if (filename != null && filename.equals(loadingFile))
				{
					// loadedFile names the file that switchCache compares against and that
					// onDestroy saves to.
					loadedFile = filename;
					cache = (AudioCacheMap)intent.getParcelableExtra("com.mivorio.dev27966.app213835.extra.AUDIO_CACHE");
					if (filename.equals(pendingFile)) pendingFile = "";
					
					// The freshly loaded map has no listener, so the same forwarding listener as
					// in onCreate is attached again. Without it, status changes would stop
					// reaching broadcastStatus and statusListener after a load.
					cache.setStatusListener(new CacheStore.StatusListener()
					{
						@Override
						public void onStatusChanged(String key, CacheItem.Status status)
						{
							broadcastStatus(key, status);
							if (statusListener != null)
							{
								statusListener.onStatusChanged(key, status);
							}
						}
					});
					
					broadcastLoaded(filename);
					loading = false;
					loadingFile = "";
				}
			}
			else if ("com.mivorio.dev27966.app213835.AudioCacheLoader.broadcast.CANCELLED".equals(action))
			{
				final String filename = intent.getStringExtra("com.mivorio.dev27966.app213835.extra.FILENAME");
				if (filename != null && filename.equals(loadingFile))
				{
					// A cancelled or failed load leaves the cache and loadedFile as they were;
					// only the loading state is cleared.
					broadcastCancelled(filename);
					loading = false;
					loadingFile = "";
				}
			}
			else if ("com.mivorio.dev27966.app213835.AudioCacheLoader.broadcast.ERROR".equals(action))
			{
				final String filename = intent.getStringExtra("com.mivorio.dev27966.app213835.extra.FILENAME");
				if (filename != null && filename.equals(loadingFile))
				{
					broadcastError();
					loading = false;
					loadingFile = "";
				}
			}
		}
	}

	/**
	 * Filename of the cache currently held in memory; it stays empty until a load succeeds, and
	 * while it is empty onDestroy saves nothing.
	 */
	private String loadedFile = "";
	/**
	 * Filename of the save in progress, or empty when idle; saveCache and the saver receiver
	 * compare against it.
	 */
	private String savingFile;
	/**
	 * Filename of the load in progress, or empty when idle; loadCache refuses to start a second
	 * load of the same name.
	 */
	private String loadingFile;
	/**
	 * File requested through switchCache that is loaded once the current save reports SAVED,
	 * CANCELLED or ERROR.
	 */
	private String pendingFile = "";
	private boolean saving;
	private boolean loading;
	/**
	 * Replaced by each loaded map and set to null in onDestroy, which is why every delegate checks
	 * it for null.
	 */
	private CacheStore cache = new AudioCacheMap();
	/**
	 * Single external listener, invoked from the forwarding listener rather than set on the map,
	 * so it survives cache replacement.
	 */
	private StatusListener statusListener;
	private final Handler handler = new Handler();
	/**
	 * Non-null exactly while registered; onCreate registers only when a receiver is null, and
	 * onDestroy unregisters it and sets it to null.
	 */
	private FileDownloaderReceiver downloadReceiver;
	private AudioCacheSaverReceiver saveReceiver;
	private AudioCacheLoaderReceiver loadReceiver;

	/**
	 * From API 33 the receivers are registered as RECEIVER_NOT_EXPORTED, so they get only
	 * broadcasts sent from within the app; older versions use the overload without flags.
	 */
	private void registerAppReceiver(BroadcastReceiver receiver, IntentFilter filter)
	{
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU)
		{
			registerReceiver(receiver, filter, Context.RECEIVER_NOT_EXPORTED);
		}
		else
		{
			registerReceiver(receiver, filter);
		}
	}

	/**
	 * Ignores an empty filename, a null cache, or a save already running under the same name. A
	 * save under a different name still starts and takes over savingFile, so the receiver ignores
	 * the earlier save's result. The cast requires the cache to be an AudioCacheMap.
	 */
	private void saveCache(String filename)
	{
		if (filename == null || filename.length() <= 0) return;
		if (cache == null || filename.equals(savingFile)) return;
		final Intent intent = new Intent(this, AudioCacheSaver.class);
		intent.putExtra("com.mivorio.dev27966.app213835.extra.AUDIO_CACHE", (AudioCacheMap)cache);
		intent.putExtra("com.mivorio.dev27966.app213835.extra.FILENAME", filename);
		saving = true;
		savingFile = filename;
		startService(intent);
	}

	/**
	 * The delegates from here on forward to the cache and, when it is null after onDestroy, return
	 * CacheItem.empty(), an empty string, false or Status.NONE instead.
	 */
	@Override
	public final CacheItem getItem(String key)
	{
		if (cache != null) return cache.getItem(key);
		return CacheItem.empty();
	}

	@Override
	public final String getCacheDirectory()
	{
		if (cache != null) return cache.getCacheDirectory();
		return "";
	}


	/**
	 * Only stored here; the forwarding listener attached in onCreate and after each load is what
	 * calls it.
	 */
	@Override
	public final void setStatusListener(StatusListener listener)
	{
		statusListener = listener;
	}

	@Override
	public final void setProgress(String FromUri, int progress)
	{
		if (cache != null) cache.setProgress(FromUri, progress);
	}

	@Override
	public final void setProgressStatus(String FromUri, int progress, CacheItem.Status status)
	{
		if (cache != null) cache.setProgressStatus(FromUri, progress, status);
	}

	@Override
	public final void setStatus(String FromUri, CacheItem.Status status)
	{
		if (cache != null) cache.setStatus(FromUri, status);
	}

	@Override
	public final void setFilePath(String FromUri, String filepath)
	{
		if (cache != null) cache.setFilePath(FromUri, filepath);
	}

	@Override
	public final void setSaved(String FromUri, boolean saved)
	{
		if (cache != null) cache.setSaved(FromUri, saved);
	}

	@Override
	public final boolean contains(String key)
	{
		if (cache != null) return cache.contains(key);
		return false;
	}

	@Override
	public final boolean isCached(String key)
	{
		if (cache != null) return cache.isCached(key);
		return false;
	}

	@Override
	public final CacheItem.Status getStatus(String key)
	{
		if (cache != null) return cache.getStatus(key);
		return CacheItem.Status.NONE;
	}

	@Override
	public final String getFilePath(String fromUri)
	{
		if (cache != null) return cache.getFilePath(fromUri);
		return "";
	}

	@Override
	public final String getFileName(String fromUri)
	{
		if (cache != null) return cache.getFileName(fromUri);
		return "";
	}

	@Override
	public final String createFilePath(String FromUri)
	{
		if (cache != null) return cache.createFilePath(FromUri);
		return "";
	}

	@Override
	public final void setPlaybackPosition(String uri, int position)
	{
		if (cache != null) cache.setPlaybackPosition(uri, position);
	}

	/**
	 * Returns true when the file is already on disk or a download was started, and false for a
	 * null cache, an empty URI or no connectivity. Example: with overwrite false and a cached item
	 * whose file exists, it sets READY and sends ALREADY_IN_CACHE without needing the network. If
	 * the file is gone, it falls through and downloads again.
	 */
	public final boolean startDownload(String FromUri, boolean overwrite, boolean autoplay)
	{
		if (cache == null || FromUri == null || FromUri.length() <= 0) return false;

		if (!overwrite && cache.isCached(FromUri))
		{
			final String ToPath = cache.getFilePath(FromUri);
			if (new File(ToPath).exists())
			{
				//File has already been downloaded, inform receivers and return.
				cache.setStatus(FromUri, CacheItem.Status.READY);
				broadcastAlreadyInCache(FromUri, ToPath, autoplay);
				return true;
			}
		}

		if (ConnectivityUtils.isAvailable())
		{
			// QUEUED is set before the downloader is started, and cancelDownload leaves QUEUED
			// items alone.
			cache.setStatus(FromUri, CacheItem.Status.QUEUED);
			final File folder = new File(cache.getCacheDirectory());
			// The result of mkdirs is ignored, since it also returns false when the directory
			// already exists.
			folder.mkdirs();
			// The new path is stored in the cache first; TO_PATH below reads it back through
			// getFilePath.
			final String ToPath = cache.createFilePath(FromUri);
			cache.setFilePath(FromUri, ToPath);
			final Intent intent = new Intent(this, FileDownloader.class);
			intent.putExtra("com.mivorio.dev27966.app213835.extra.FROM_URI", FromUri);
			intent.putExtra("com.mivorio.dev27966.app213835.extra.TO_PATH", cache.getFilePath(FromUri));
			intent.putExtra("com.mivorio.dev27966.app213835.extra.ACCEPT_HEADER", "audio/*");
			intent.putExtra("com.mivorio.dev27966.app213835.extra.AUTOPLAY", autoplay);
			intent.putExtra("com.mivorio.dev27966.app213835.extra.OVERWRITE", overwrite);
			final ArrayList<String> mimeTypes = new ArrayList<String>();
			mimeTypes.add("text/html");
			intent.putStringArrayListExtra("com.mivorio.dev27966.app213835.extra.UNACCEPTABLE_MIME_TYPES", mimeTypes);
			startService(intent);
			return true;
		}
		return false;
	}

	/**
	 * Only an item in DOWNLOADING gets a CANCEL action sent to FileDownloader. QUEUED and every
	 * other status return without effect, and the outcome arrives later as a CANCELLED broadcast
	 * handled by FileDownloaderReceiver.
	 */
	public final void cancelDownload(String FromUri)
	{
		if (cache == null || FromUri == null || FromUri.length() <= 0) return;
		final CacheItem.Status status = cache.getStatus(FromUri);
		if (status == CacheItem.Status.QUEUED)
		{
			return;
		}
		else if (status == CacheItem.Status.DOWNLOADING)
		{
			final Intent intent = new Intent("com.mivorio.dev27966.app213835.FileDownloader.action.CANCEL", null, getApplicationContext(), FileDownloader.class);
			intent.putExtra("com.mivorio.dev27966.app213835.extra.FROM_URI", FromUri);
			startService(intent);
		}
	}

	/**
	 * Connectivity is required even though deletion is local. Returns false when offline, for an
	 * empty URI or for an uncached item, and true otherwise, including when the stored path is
	 * empty and nothing is done. A file missing on disk only resets the entry, with no DELETED
	 * broadcast.
	 */
	public final boolean deleteCachedFile(final String FromUri)
	{
		if (cache == null || FromUri == null || FromUri.length() <= 0) return false;

		if (ConnectivityUtils.isAvailable())
		{
			if (!cache.isCached(FromUri))
			{
				return false;
			}
			else
			{
				final String path = cache.getFilePath(FromUri);
				if (path != null && path.length() > 0)
				{
					if (new File(path).exists())
					{
						// Deletion runs in FileDeleteTask's background work, so this method
						// returns true before the file is gone; the cache is updated only in the
						// callback.
						new FileDeleteTask(new FileDeleteTask.DeleteListener()
						{
							@Override
							public void onDeleteFinished(boolean deleted)
							{
								if (deleted)
								{
									cache.setSaved(FromUri, false);
									cache.setStatus(FromUri, CacheItem.Status.READY);
									broadcastDeleted(FromUri, path);
								}
								else
								{
									// A failed deletion sends an ERROR carrying the path-formatted
									// message and the URI, and the cache entry is left unchanged.
									final String message = getString(R.string.unable_to_delete_file, path);
									broadcastFileError(message, FromUri);
								}
							}
						}).execute(path);
					}
					else
					{
						cache.setSaved(FromUri, false);
						cache.setStatus(FromUri, CacheItem.Status.READY);
					}
				}
			}
		}
		else
		{
			return false;
		}
		return true;
	}

	/**
	 * Every AudioCache broadcast adds CATEGORY_DEFAULT, so a receiving filter must list that
	 * category to match. The status travels as the enum's name string.
	 */
	final void broadcastStatus(String key, CacheItem.Status status)
	{
		final Intent intent = new Intent();
		intent.setAction("com.mivorio.dev27966.app213835.AudioCache.broadcast.STATUS_CHANGE");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.mivorio.dev27966.app213835.extra.STATUS", status.name());
		intent.putExtra("com.mivorio.dev27966.app213835.extra.FILE", key);
		sendBroadcast(intent);
	}

	/**
	 * Generic error with an empty FILE and no ERROR_MESSAGE, used when no message is available.
	 */
	final void broadcastError()
	{
		Intent intent = new Intent();
		intent.setAction("com.mivorio.dev27966.app213835.AudioCache.broadcast.ERROR");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.mivorio.dev27966.app213835.extra.FILE", "");
		sendBroadcast(intent);
	}

	final void broadcastFileError(String message, String file)
	{
		Intent intent = new Intent();
		intent.setAction("com.mivorio.dev27966.app213835.AudioCache.broadcast.ERROR");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.mivorio.dev27966.app213835.extra.ERROR_MESSAGE", message);
		intent.putExtra("com.mivorio.dev27966.app213835.extra.FILE", file);
		sendBroadcast(intent);
	}

	final void broadcastDownloading(String FromUri, String path)
	{
		Intent intent = new Intent();
		intent.setAction("com.mivorio.dev27966.app213835.AudioCache.broadcast.DOWNLOADING");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.mivorio.dev27966.app213835.extra.FROM_URI", FromUri);
		intent.putExtra("com.mivorio.dev27966.app213835.extra.TO_PATH", path);
		sendBroadcast(intent);
	}

	/**
	 * Carries the same three extras as ALREADY_IN_CACHE: source URI, local path and autoplay.
	 */
	final void broadcastDownload(String FromUri, String path, boolean autoplay)
	{
		Intent intent = new Intent();
		intent.setAction("com.mivorio.dev27966.app213835.AudioCache.broadcast.DOWNLOADED");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.mivorio.dev27966.app213835.extra.FROM_URI", FromUri);
		intent.putExtra("com.mivorio.dev27966.app213835.extra.TO_PATH", path);
		intent.putExtra("com.mivorio.dev27966.app213835.extra.AUTOPLAY", autoplay);
		sendBroadcast(intent);
	}

	final void broadcastDeleted(String FromUri, String path)
	{
		Intent intent = new Intent();
		intent.setAction("com.mivorio.dev27966.app213835.AudioCache.broadcast.DELETED");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.mivorio.dev27966.app213835.extra.FROM_URI", FromUri);
		intent.putExtra("com.mivorio.dev27966.app213835.extra.TO_PATH", path);
		sendBroadcast(intent);
	}

	final void broadcastSaved(String filename)
	{
		Intent intent = new Intent();
		intent.setAction("com.mivorio.dev27966.app213835.AudioCache.broadcast.SAVED");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.mivorio.dev27966.app213835.extra.FILENAME", filename);
		sendBroadcast(intent);
	}

	final void broadcastLoaded(String filename)
	{
		Intent intent = new Intent();
		intent.setAction("com.mivorio.dev27966.app213835.AudioCache.broadcast.LOADED");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.mivorio.dev27966.app213835.extra.FILENAME", filename);
		sendBroadcast(intent);
	}

	/**
	 * Shared by saver and loader cancellations; the broadcast carries only FILENAME and does not
	 * say which operation was cancelled.
	 */
	final void broadcastCancelled(String filename)
	{
		Intent intent = new Intent();
		intent.setAction("com.mivorio.dev27966.app213835.AudioCache.broadcast.CANCELLED");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.mivorio.dev27966.app213835.extra.FILENAME", filename);
		sendBroadcast(intent);
	}

	final void broadcastAlreadyInCache(String FromUri, String filepath, boolean autoplay)
	{
		Intent intent = new Intent();
		intent.setAction("com.mivorio.dev27966.app213835.AudioCache.broadcast.ALREADY_IN_CACHE");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.mivorio.dev27966.app213835.extra.FROM_URI", FromUri);
		intent.putExtra("com.mivorio.dev27966.app213835.extra.TO_PATH", filepath);
		intent.putExtra("com.mivorio.dev27966.app213835.extra.AUTOPLAY", autoplay);
		sendBroadcast(intent);
	}

	/**
	 * Skips a request for the file already loading but does not check for a save in progress;
	 * switchCache avoids overlap by loading only from the saver receiver. Clears pendingFile when
	 * it is the file being loaded.
	 */
	final void loadCache(String filename)
	{
		if (filename != null && filename.length() > 0 && cache != null && !filename.equals(loadingFile))
		{
			final Intent intent = new Intent(this, AudioCacheLoader.class);
			intent.putExtra("com.mivorio.dev27966.app213835.extra.FILENAME", filename);
			loading = true;
			loadingFile = filename;
			startService(intent);
			if (filename.equals(pendingFile)) pendingFile = "";
		}
	}

	/**
	 * The filename must be non-null. Example: with loadedFile "a.dat", switchCache("b.dat") sets
	 * pendingFile to b and saves a. The SAVED result for a then calls loadCache(b), and LOADED
	 * sets loadedFile to b. When nothing is loaded yet, the file is loaded directly. Asking for
	 * the loaded file clears any pending switch.
	 */
	public final void switchCache(final String filename)
	{
		if (filename.length() <= 0) return;

		if (loadedFile == null || loadedFile.length() == 0)
		{
			loadCache(filename);
		}
		else if (!filename.equals(loadedFile))
		{
			// Save the current cache first; the pending file is loaded once saving ends.
			pendingFile = filename;
			saveCache(loadedFile);
		}
		else
		{
			pendingFile = "";
		}
	}

	@Override
	public IBinder onBind(Intent intent)
	{
		// Bound clients get a LocalBinder holding this service, so they can call its public
		// methods directly in-process.
		return new LocalBinder<AudioCacheService>(this);
	}

	@Override
	public void onCreate()
	{
		// A null cache or one equal to AudioCacheMap.EMPTY is replaced by a new map before the
		// listener is attached.
		if (cache == null || cache == AudioCacheMap.EMPTY)
		{
			cache = new AudioCacheMap();
		}

		cache.setStatusListener(new CacheStore.StatusListener()
		{
			@Override
			public void onStatusChanged(String key, CacheItem.Status status)
			{
				broadcastStatus(key, status);
				if (statusListener != null)
				{
					statusListener.onStatusChanged(key, status);
				}
			}
		});

		if (downloadReceiver == null)
		{
			IntentFilter intentToReceiveFilter = new IntentFilter("com.mivorio.dev27966.app213835.FileDownloader.broadcast.DOWNLOADED");
			intentToReceiveFilter.addAction("com.mivorio.dev27966.app213835.FileDownloader.broadcast.DOWNLOADING");
			intentToReceiveFilter.addAction("com.mivorio.dev27966.app213835.FileDownloader.broadcast.CANCELLED");
			intentToReceiveFilter.addAction("com.mivorio.dev27966.app213835.FileDownloader.broadcast.ERROR");
			intentToReceiveFilter.addCategory(Intent.CATEGORY_DEFAULT);

			downloadReceiver = new FileDownloaderReceiver();
			if (downloadReceiver != null)
			{
				registerAppReceiver(downloadReceiver, intentToReceiveFilter);
			}
		}

		if (saveReceiver == null)
		{
			IntentFilter intentToReceiveFilter = new IntentFilter("com.mivorio.dev27966.app213835.AudioCacheSaver.broadcast.SAVED");
			intentToReceiveFilter.addAction("com.mivorio.dev27966.app213835.AudioCacheSaver.broadcast.CANCELLED");
			intentToReceiveFilter.addAction("com.mivorio.dev27966.app213835.AudioCacheSaver.broadcast.ERROR");
			intentToReceiveFilter.addCategory(Intent.CATEGORY_DEFAULT);

			saveReceiver = new AudioCacheSaverReceiver();
			if (saveReceiver != null)
			{
				registerAppReceiver(saveReceiver, intentToReceiveFilter);
				// Clearing the save state at registration makes sure no save filename is matched
				// before one is actually started.
				saving = false;
				savingFile = "";
			}
		}

		if (loadReceiver == null)
		{
			IntentFilter intentToReceiveFilter = new IntentFilter("com.mivorio.dev27966.app213835.AudioCacheLoader.broadcast.LOADED");
			intentToReceiveFilter.addAction("com.mivorio.dev27966.app213835.AudioCacheLoader.broadcast.CANCELLED");
			intentToReceiveFilter.addAction("com.mivorio.dev27966.app213835.AudioCacheLoader.broadcast.ERROR");
			intentToReceiveFilter.addCategory(Intent.CATEGORY_DEFAULT);

			loadReceiver = new AudioCacheLoaderReceiver();
			if (loadReceiver != null)
			{
				registerAppReceiver(loadReceiver, intentToReceiveFilter);
				loading = false;
				loadingFile = "";
			}
		}
	}

	@Override
	public void onDestroy()
	{
		if (downloadReceiver != null)
		{
			unregisterReceiver(downloadReceiver);
			downloadReceiver = null;
		}
		if (saveReceiver != null)
		{
			unregisterReceiver(saveReceiver);
			saveReceiver = null;
			// The save state is cleared before saveCache(loadedFile) below, so that call is not
			// rejected as a duplicate of a save still running under the same name.
			saving = false;
			savingFile = "";
		}
		if (loadReceiver != null)
		{
			unregisterReceiver(loadReceiver);
			loadReceiver = null;
			loading = false;
			loadingFile = "";
		}

		// With an empty loadedFile, saveCache returns at once, so a service that never loaded a
		// cache saves nothing on destruction.
		saveCache(loadedFile);

		if (cache != null) cache.setStatusListener(null);

		// From here on, every delegate returns its neutral default.
		cache = null;
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
		// Dispatches on the action; START and SET_ITEM only start the service. SAVE_CACHE and
		// LOAD_CACHE fall back to the default cache filename when FILENAME is empty or absent.
		String action = intent.getAction();
		if (action.equals("com.mivorio.dev27966.app213835.AudioCache.action.START"))
		{

		}
		else if (action.equals("com.mivorio.dev27966.app213835.AudioCache.action.SAVE_CACHE"))
		{
			String filename = intent.getStringExtra("com.mivorio.dev27966.app213835.extra.FILENAME");
			if (filename == null || filename.length() == 0)
			{
				filename = "com.mivorio.dev27966.app213835_cache.dat";
			}
			saveCache(filename);
		}
		else if (action.equals("com.mivorio.dev27966.app213835.AudioCache.action.LOAD_CACHE"))
		{
			String filename = intent.getStringExtra("com.mivorio.dev27966.app213835.extra.FILENAME");
			if (filename == null || filename.length() == 0)
			{
				filename = "com.mivorio.dev27966.app213835_cache.dat";
			}
			loadCache(filename);
		}
		else if (action.equals("com.mivorio.dev27966.app213835.AudioCache.action.SET_ITEM"))
		{

		}
		else if (action.equals("com.mivorio.dev27966.app213835.AudioCache.action.DOWNLOAD"))
		{
			final String FromUri = intent.getStringExtra("com.mivorio.dev27966.app213835.extra.FROM_URI");
			final boolean overwrite = intent.getBooleanExtra("com.mivorio.dev27966.app213835.extra.OVERWRITE", false);
			final boolean autoplay = intent.getBooleanExtra("com.mivorio.dev27966.app213835.extra.AUTOPLAY", false);
			// The return value is discarded, so a caller using the DOWNLOAD action learns of an
			// outcome only from the broadcasts.
			startDownload(FromUri, overwrite, autoplay);
		}
		else if (action.equals("com.mivorio.dev27966.app213835.AudioCache.action.DELETE"))
		{
			final String fromUri = intent.getStringExtra("com.mivorio.dev27966.app213835.extra.FROM_URI");
			deleteCachedFile(fromUri);
		}

		// START_NOT_STICKY means the system does not recreate the service after killing it unless
		// start intents are still pending.
		return START_NOT_STICKY;
	}

	@Override
	public boolean onUnbind(Intent intent){
		// Returning true asks the system to call onRebind when clients bind again after all have
		// unbound.
		return true;
	}
}
