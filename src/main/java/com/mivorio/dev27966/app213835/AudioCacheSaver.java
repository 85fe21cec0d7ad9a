/*
 * IntentService that saves an AudioCacheMap passed as a Parcelable extra: the map is turned into
 * UTF-8 JSON and written over the FILENAME file in private app storage, then SAVED or ERROR is
 * broadcast with the file name but not the map.
 */
package com.mivorio.dev27966.app213835;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;

import org.json.JSONException;

import java.io.IOException;
import java.io.OutputStream;

/**
 * Writes the AUDIO_CACHE map as JSON to the file FILENAME in app storage and broadcasts SAVED or
 * ERROR with FILENAME.
 */
public class AudioCacheSaver extends IntentService
{
	private static final String PREFIX = "com.mivorio.dev27966.app213835.";

	public AudioCacheSaver()
	{
		super("AudioCacheSaver");
	}

	@Override
	protected void onHandleIntent(Intent intent)
	{
		if (intent == null) return;
		final String filename = intent.getStringExtra(PREFIX + "extra.FILENAME");
		final AudioCacheMap cache = intent.getParcelableExtra(PREFIX + "extra.AUDIO_CACHE");
		String result = "ERROR";
		if (filename != null && filename.length() > 0 && cache != null)
		{
			try
			{
				// The JSON is built before the file is opened, so a JSONException leaves any
				// existing file untouched instead of truncated.
				final byte[] data = cache.toJson().getBytes("UTF-8");
				final OutputStream out = openFileOutput(filename, Context.MODE_PRIVATE);
				try
				{
					out.write(data);
				}
				finally
				{
					// Closed even when write fails; result then stays ERROR because the
					// IOException skips the SAVED assignment.
					out.close();
				}
				result = "SAVED";
			}
			catch (IOException e)
			{
			}
			catch (JSONException e)
			{
			}
		}
		final Intent broadcastIntent = new Intent(PREFIX + "AudioCacheSaver.broadcast." + result);
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastIntent.putExtra(PREFIX + "extra.FILENAME", filename);
		sendBroadcast(broadcastIntent);
	}
}
