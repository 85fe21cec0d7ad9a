/*
 * Handles download requests one at a time on the IntentService worker thread. onStartCommand sees
 * each request on the main thread as it arrives. The two threads share currentUri and cancelled:
 * the worker sets both when a download starts and clears currentUri when it ends, and a matching
 * CANCEL sets cancelled, which the copy loop checks between reads. Every outcome is a broadcast
 * whose action is PREFIX + "FileDownloader.broadcast." followed by the result name.
 */
package com.mivorio.dev27966.app213835;

import android.app.IntentService;
import android.content.Intent;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Locale;

/**
 * Downloads FROM_URI to TO_PATH, one request at a time, and broadcasts DOWNLOADING, then
 * DOWNLOADED, CANCELLED or ERROR. The file is written beside TO_PATH and moved there only when
 * complete, so a refused, failed or cancelled download keeps no file. A CANCEL action with the
 * FROM_URI of the running download stops it.
 */
public class FileDownloader extends IntentService
{
	private static final String PREFIX = "com.mivorio.dev27966.app213835.";
	private static final String ACTION_CANCEL = PREFIX + "FileDownloader.action.CANCEL";
	private static final String EXTRA_FROM_URI = PREFIX + "extra.FROM_URI";

	/**
	 * The URI being downloaded, null between downloads.
	 */
	private volatile String currentUri;
	/**
	 * Written on the main thread and read by the worker. It is reset at the start of every
	 * download, so an earlier cancel cannot stop a new download.
	 */
	private volatile boolean cancelled;

	public FileDownloader()
	{
		super("FileDownloader");
	}

	private void broadcast(String name, String fromUri, String toPath, Boolean autoplay, String message)
	{
		// Optional extras are added only when they are given, so receivers must allow them to be
		// absent.
		final Intent intent = new Intent(PREFIX + "FileDownloader.broadcast." + name);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_FROM_URI, fromUri);
		if (toPath != null) intent.putExtra(PREFIX + "extra.TO_PATH", toPath);
		if (autoplay != null) intent.putExtra(PREFIX + "extra.AUTOPLAY", autoplay.booleanValue());
		if (message != null) intent.putExtra(PREFIX + "extra.ERROR_MESSAGE", message);
		sendBroadcast(intent);
	}

	@Override
	protected void onHandleIntent(Intent intent)
	{
		// CANCEL was handled in onStartCommand.
		if (intent == null || intent.getAction() != null) return;
		final String fromUri = intent.getStringExtra(EXTRA_FROM_URI);
		final String toPath = intent.getStringExtra(PREFIX + "extra.TO_PATH");
		final String accept = intent.getStringExtra(PREFIX + "extra.ACCEPT_HEADER");
		final boolean autoplay = intent.getBooleanExtra(PREFIX + "extra.AUTOPLAY", false);
		final boolean overwrite = intent.getBooleanExtra(PREFIX + "extra.OVERWRITE", false);
		final ArrayList<String> refused = intent.getStringArrayListExtra(PREFIX + "extra.UNACCEPTABLE_MIME_TYPES");
		// A request without a source or a target is dropped silently, with no broadcast.
		if (fromUri == null || fromUri.length() == 0 || toPath == null || toPath.length() == 0) return;

		final File target = new File(toPath);
		// An existing file counts as done: DOWNLOADED is sent without any network request, unless
		// OVERWRITE is set.
		if (!overwrite && target.exists())
		{
			broadcast("DOWNLOADED", fromUri, toPath, autoplay, null);
			return;
		}

		final File part = new File(toPath + ".part");
		// cancelled is cleared before currentUri is set, so the reset cannot wipe out a CANCEL
		// that was matched to this URI.
		cancelled = false;
		currentUri = fromUri;
		HttpURLConnection connection = null;
		try
		{
			connection = (HttpURLConnection)new URL(fromUri).openConnection();
			connection.setConnectTimeout(15000);
			connection.setReadTimeout(30000);
			if (accept != null) connection.setRequestProperty("Accept", accept);
			final int code = connection.getResponseCode();
			// Any status other than 200 is reported as an error before any file is created.
			if (code != HttpURLConnection.HTTP_OK)
			{
				broadcast("ERROR", fromUri, null, null, "HTTP " + code + " for " + fromUri);
				return;
			}
			String type = connection.getContentType();
			// The media type is taken without parameters and lower-cased to match the refused
			// list; for example, "Audio/MPEG; charset=x" becomes "audio/mpeg". A missing type
			// becomes empty.
			type = type == null ? "" : type.split(";")[0].trim().toLowerCase(Locale.US);
			if (refused != null && refused.contains(type))
			{
				broadcast("ERROR", fromUri, null, null, "Unacceptable content type " + type + " for " + fromUri);
				return;
			}

			broadcast("DOWNLOADING", fromUri, toPath, null, null);
			final InputStream in = connection.getInputStream();
			final OutputStream out = new FileOutputStream(part);
			try
			{
				final byte[] buffer = new byte[8192];
				int count;
				// cancelled is checked before each read, so a cancel takes effect within one
				// 8192-byte buffer or one blocked read.
				while (!cancelled && (count = in.read(buffer)) != -1)
				{
					out.write(buffer, 0, count);
				}
			}
			finally
			{
				// Both streams are closed before the part file is renamed or deleted.
				out.close();
				in.close();
			}
			// Cancellation is checked first, so a cancel that arrives after the last read still
			// discards the complete file.
			if (cancelled)
			{
				part.delete();
				broadcast("CANCELLED", fromUri, null, null, null);
			}
			else if (part.renameTo(target))
			{
				broadcast("DOWNLOADED", fromUri, toPath, autoplay, null);
			}
			else
			{
				// After a failed rename, neither a partial file nor a moved file is left behind.
				part.delete();
				broadcast("ERROR", fromUri, null, null, "Unable to write " + toPath);
			}
		}
		catch (IOException e)
		{
			part.delete();
			// An I/O error after a cancel is still reported as CANCELLED, with no message.
			broadcast(cancelled ? "CANCELLED" : "ERROR", fromUri, null, null, cancelled ? null : e.toString());
		}
		finally
		{
			if (connection != null) connection.disconnect();
			// This also runs on every return inside try, so a later CANCEL for this URI no longer
			// matches.
			currentUri = null;
		}
	}

	/**
	 * Runs on the main thread as each request arrives, so a CANCEL reaches the running download;
	 * it is still queued and then ignored in onHandleIntent, so the service stops as usual.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
		if (intent != null && ACTION_CANCEL.equals(intent.getAction()))
		{
			final String fromUri = intent.getStringExtra(EXTRA_FROM_URI);
			// A cancel for any other URI, including one still queued, is ignored, and that request
			// will still run.
			if (fromUri != null && fromUri.equals(currentUri)) cancelled = true;
		}
		// super queues the intent and keeps the service alive until the queue has drained.
		return super.onStartCommand(intent, flags, startId);
	}
}
