/*
 * In-memory CacheStore keyed by track URI: the setters create entries on demand through item(),
 * the getters fall back to CacheItem.empty() without adding entries, and setStatus notifies the
 * single status listener. The map travels between components as a Parcelable and is stored on disk
 * via toJson and fromJson; both forms carry status, saved, filePath, progress and playbackPosition
 * for each key.
 */
package com.mivorio.dev27966.app213835;

import android.content.Context;
import android.os.Parcel;
import android.os.Parcelable;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.util.HashMap;
import java.util.Iterator;

/**
 * A CacheStore in memory: track URI -> CacheItem. Its files go in the "audio_cache" folder of the
 * app's storage. The status listener is not parcelled.
 */
public class AudioCacheMap implements CacheStore, Parcelable
{
	public static final AudioCacheMap EMPTY = new AudioCacheMap();

	private final HashMap<String, CacheItem> items = new HashMap<String, CacheItem>();
	/**
	 * Resolved lazily by getCacheDirectory; an empty value counts as not yet resolved and is tried
	 * again.
	 */
	private String directory;
	private StatusListener statusListener;

	public AudioCacheMap()
	{
	}

	/**
	 * Returns the item of the key, creating it when unknown.
	 */
	private CacheItem item(String key)
	{
		CacheItem item = items.get(key);
		if (item == null)
		{
			item = new CacheItem();
			items.put(key, item);
		}
		return item;
	}

	@Override
	public CacheItem getItem(String key)
	{
		final CacheItem item = items.get(key);
		// Unknown keys get CacheItem.empty() and are not added, so reads never grow the map,
		// unlike the setters.
		return item != null ? item : CacheItem.empty();
	}

	@Override
	public String getCacheDirectory()
	{
		if (directory == null || directory.length() == 0)
		{
			final Context context = ConnectivityUtils.getContext();
			// Without a Context the directory stays empty, and the next call tries again because
			// the check above treats empty as unset.
			directory = context == null ? "" : new File(context.getFilesDir(), "audio_cache").getPath();
		}
		return directory;
	}

	@Override
	public void setStatusListener(StatusListener listener)
	{
		statusListener = listener;
	}

	@Override
	public void setProgress(String key, int progress)
	{
		item(key).progress = progress;
	}

	@Override
	public void setProgressStatus(String key, int progress, CacheItem.Status status)
	{
		setProgress(key, progress);
		setStatus(key, status);
	}

	@Override
	public void setStatus(String key, CacheItem.Status status)
	{
		item(key).status = status;
		// The listener runs after the status is stored, so it can read the new value back through
		// getStatus.
		if (statusListener != null) statusListener.onStatusChanged(key, status);
	}

	@Override
	public void setFilePath(String key, String filepath)
	{
		item(key).filePath = filepath;
	}

	@Override
	public void setSaved(String key, boolean saved)
	{
		item(key).saved = saved;
	}

	@Override
	public void setPlaybackPosition(String key, int position)
	{
		// Unlike the other setters, a position for an unknown key is dropped instead of creating
		// an entry.
		final CacheItem item = items.get(key);
		if (item != null) item.playbackPosition = position;
	}

	@Override
	public boolean contains(String key)
	{
		// True for any key a setter has touched, even one not saved; isCached checks the saved
		// flag instead.
		return items.containsKey(key);
	}

	@Override
	public boolean isCached(String key)
	{
		return getItem(key).saved;
	}

	@Override
	public CacheItem.Status getStatus(String key)
	{
		return getItem(key).status;
	}

	@Override
	public String getFilePath(String key)
	{
		return getItem(key).filePath;
	}

	/**
	 * The hash of the URI, then its last path segment with unsafe characters replaced, so the
	 * extension is kept and two URIs ending alike get different names.
	 */
	@Override
	public String getFileName(String key)
	{
		String name = key.replaceFirst("[?#].*$", "");
		name = name.substring(name.lastIndexOf('/') + 1).replaceAll("[^A-Za-z0-9._-]", "_");
		return Integer.toHexString(key.hashCode()) + "_" + name;
	}

	@Override
	public String createFilePath(String key)
	{
		return new File(getCacheDirectory(), getFileName(key)).getPath();
	}

	/**
	 * The items as JSON, for the cache index file.
	 */
	String toJson() throws JSONException
	{
		final JSONObject json = new JSONObject();
		for (String key : items.keySet())
		{
			final CacheItem item = items.get(key);
			json.put(key, new JSONObject()
					.put("status", item.status.name())
					.put("saved", item.saved)
					.put("filePath", item.filePath)
					.put("progress", item.progress)
					.put("playbackPosition", item.playbackPosition));
		}
		return json.toString();
	}

	static AudioCacheMap fromJson(String text) throws JSONException
	{
		final AudioCacheMap map = new AudioCacheMap();
		final JSONObject json = new JSONObject(text);
		final Iterator<String> keys = json.keys();
		while (keys.hasNext())
		{
			final String key = keys.next();
			// A missing field or wrong type throws JSONException; a status name unknown to
			// CacheItem.Status makes valueOf throw IllegalArgumentException.
			final JSONObject object = json.getJSONObject(key);
			final CacheItem item = map.item(key);
			item.status = CacheItem.Status.valueOf(object.getString("status"));
			item.saved = object.getBoolean("saved");
			item.filePath = object.getString("filePath");
			item.progress = object.getInt("progress");
			item.playbackPosition = object.getInt("playbackPosition");
		}
		return map;
	}

	@Override
	public int describeContents()
	{
		return 0;
	}

	@Override
	public void writeToParcel(Parcel out, int flags)
	{
		// The directory is resolved before writing, so the receiving map keeps the sender's path
		// instead of resolving it again; the count comes next so createFromParcel knows how many
		// key records follow, each in the order read there.
		out.writeString(getCacheDirectory());
		out.writeInt(items.size());
		for (String key : items.keySet())
		{
			final CacheItem item = items.get(key);
			out.writeString(key);
			out.writeString(item.status.name());
			out.writeInt(item.saved ? 1 : 0);
			out.writeString(item.filePath);
			out.writeInt(item.progress);
			out.writeInt(item.playbackPosition);
		}
	}

	public static final Parcelable.Creator<AudioCacheMap> CREATOR = new Parcelable.Creator<AudioCacheMap>()
	{
		@Override
		public AudioCacheMap createFromParcel(Parcel in)
		{
			final AudioCacheMap map = new AudioCacheMap();
			map.directory = in.readString();
			for (int count = in.readInt(); count > 0; count--)
			{
				final CacheItem item = map.item(in.readString());
				item.status = CacheItem.Status.valueOf(in.readString());
				item.saved = in.readInt() != 0;
				item.filePath = in.readString();
				item.progress = in.readInt();
				item.playbackPosition = in.readInt();
			}
			return map;
		}

		@Override
		public AudioCacheMap[] newArray(int size)
		{
			return new AudioCacheMap[size];
		}
	};
}
