/*
 * IntentService that loads the audio cache index on its worker thread: the FILENAME extra names a
 * file in app storage, AudioCacheMap.fromJson parses its text, and the outcome is broadcast as
 * LOADED with the map or ERROR without it.
 */
package com.mivorio.dev27966.app213835;

import android.app.IntentService;
import android.content.Intent;

import org.json.JSONException;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Reads the cache index file FILENAME from app storage and broadcasts LOADED with FILENAME and the
 * AUDIO_CACHE map, or ERROR with FILENAME. A missing file (first run) loads as an empty map.
 */
public class AudioCacheLoader extends IntentService
{
	private static final String PREFIX = "com.mivorio.dev27966.app213835.";

	public AudioCacheLoader()
	{
		super("AudioCacheLoader");
	}

	@Override
	protected void onHandleIntent(Intent intent)
	{
		if (intent == null) return;
		final String filename = intent.getStringExtra(PREFIX + "extra.FILENAME");
		AudioCacheMap cache = null;
		// A null or empty FILENAME skips loading and leaves cache null, so ERROR is broadcast.
		if (filename != null && filename.length() > 0)
		{
			try
			{
				cache = AudioCacheMap.fromJson(Playlist.PlaylistFile.read(openFileInput(filename)));
			}
			catch (FileNotFoundException e)
			{
				// FileNotFoundException is caught before IOException, its superclass, so a missing
				// file becomes an empty LOADED map rather than an error; a read or parse failure
				// leaves cache null.
				cache = new AudioCacheMap();
			}
			catch (IOException e)
			{
			}
			catch (JSONException e)
			{
			}
		}
		final Intent broadcastIntent = new Intent(PREFIX + "AudioCacheLoader.broadcast." + (cache != null ? "LOADED" : "ERROR"));
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastIntent.putExtra(PREFIX + "extra.FILENAME", filename);
		if (cache != null) broadcastIntent.putExtra(PREFIX + "extra.AUDIO_CACHE", cache);
		sendBroadcast(broadcastIntent);
	}
}
