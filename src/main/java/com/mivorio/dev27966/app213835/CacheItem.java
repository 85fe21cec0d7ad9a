/*
 * Holds one track URI's cache record: its download status, whether and where its file is saved,
 * download progress and playback position. A new item has status NONE and an empty path.
 */
package com.mivorio.dev27966.app213835;

/**
 * The cache record of one track URI.
 */
public class CacheItem
{
	public enum Status
	{
		NONE, QUEUED, DOWNLOADING, DOWNLOADED, CANCELLED, ERROR, READY, STOPPED, STREAMING, PLAYING, PAUSED
	}

	public Status status = Status.NONE;
	/**
	 * True when the file at filePath holds the whole download.
	 */
	public boolean saved;
	public String filePath = "";
	public int progress;
	/**
	 * Milliseconds into the track.
	 */
	public int playbackPosition;

	/**
	 * A new item, not in any cache.
	 */
	public static CacheItem empty()
	{
		return new CacheItem();
	}
}
