/*
 * Declares per-key access to the cache records. Each setter updates one field of the CacheItem
 * stored under a track URI, and the getters read fields back, with an unknown key giving an empty
 * result. A StatusListener, when one is set, hears about every status change.
 */
package com.mivorio.dev27966.app213835;

/**
 * The download cache: one CacheItem per track URI, kept under a cache folder.
 */
public interface CacheStore
{
	/**
	 * Told of every status set on an item.
	 */
	interface StatusListener
	{
		void onStatusChanged(String key, CacheItem.Status status);
	}

	/**
	 * Returns the item of the key, or an empty item when the key is unknown.
	 */
	CacheItem getItem(String key);
	/**
	 * The cache folder inside which createFilePath builds its paths.
	 */
	String getCacheDirectory();
	/**
	 * A null listener stops the notifications.
	 */
	void setStatusListener(StatusListener listener);
	void setProgress(String key, int progress);
	void setProgressStatus(String key, int progress, CacheItem.Status status);
	void setStatus(String key, CacheItem.Status status);
	void setFilePath(String key, String filepath);
	void setSaved(String key, boolean saved);
	/**
	 * Sets the stored playback position (ms) of a known item; an unknown key is ignored.
	 */
	void setPlaybackPosition(String key, int position);
	/**
	 * Tells whether the key has an item. getItem still returns an empty item when it does not.
	 */
	boolean contains(String key);
	/**
	 * True when the item's file has been saved in the cache.
	 */
	boolean isCached(String key);
	/**
	 * NONE for an unknown key.
	 */
	CacheItem.Status getStatus(String key);
	/**
	 * The path stored for the item, or an empty string.
	 */
	String getFilePath(String key);
	/**
	 * The name the cache gives the file of the key.
	 */
	String getFileName(String key);
	/**
	 * The path of the file of the key inside the cache folder.
	 */
	String createFilePath(String key);
}
