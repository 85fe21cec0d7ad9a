/*
 * Handles each request on the IntentService worker thread, one at a time. It reads the AudioItem,
 * its asset folder and a RingtoneManager type from the intent, opens the track and stores it in
 * the public folder for that type. From Android Q the media store creates the entry and the bytes
 * are written through its content URI; before that the file is written directly and then
 * registered. The resulting URI becomes the default sound of that type and goes back in the
 * success broadcast with the type, so receivers can tell which default changed.
 */
package com.mivorio.dev27966.app213835;

import android.app.IntentService;
import android.content.ContentValues;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;
import android.webkit.MimeTypeMap;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Makes a track the default ringtone, notification sound or alarm. The track (a bundled asset or
 * a remote file) is copied into the public folder of its type, added to the media store and set as
 * the default of that type. The result is announced by RINGTONE_SET or ERROR broadcasts.
 */
public class SetRingtoneService extends IntentService {

	public static final String EXTRA_AUDIO_ITEM = "com.mivorio.dev27966.app213835.SetRingtoneService.AUDIO_ITEM";
	public static final String EXTRA_AUDIO_FOLDER = "com.mivorio.dev27966.app213835.SetRingtoneService.AUDIO_FOLDER";
	public static final String EXTRA_RINGTONE_TYPE = "com.mivorio.dev27966.app213835.SetRingtoneService.RINGTONE_TYPE";
	public static final String EXTRA_RINGTONE_URI = "com.mivorio.dev27966.app213835.SetRingtoneService.RINGTONE_URI";
	public static final String EXTRA_MESSAGE = "com.mivorio.dev27966.app213835.SetRingtoneService.MESSAGE";
	public static final String BROADCAST_RINGTONE_SET = "com.mivorio.dev27966.app213835.SetRingtoneService.RINGTONE_SET";
	public static final String BROADCAST_ERROR = "com.mivorio.dev27966.app213835.SetRingtoneService.ERROR";

	public SetRingtoneService() {
		super("SetRingtoneService");
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent == null) {
			return;
		}
		AudioItem item = intent.getParcelableExtra(EXTRA_AUDIO_ITEM);
		String folder = intent.getStringExtra(EXTRA_AUDIO_FOLDER);
		// A missing type reads as 0, which matches none of getDirectory's cases and so ends as an
		// invalid request.
		int type = intent.getIntExtra(EXTRA_RINGTONE_TYPE, 0);
		String directory = getDirectory(type);
		if (item == null || item.uri == null || directory == null) {
			broadcastError(type, "Invalid request");
			return;
		}
		try {
			// The last path segment names the copy, so a uri ending in /tones/bell.mp3 gives
			// bell.mp3. On the older path an existing file of that name is overwritten.
			String name = Uri.parse(item.uri).getLastPathSegment();
			// Opened first, so a missing track leaves nothing behind.
			InputStream in = open(item, folder);
			// Built before the branch because both paths insert the same values; only the location
			// columns differ.
			ContentValues values = getContentValues(item, name, type);
			Uri uri;
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
				// Scoped storage: the media store makes the file in the public folder and the track
				// is written through it.
				values.put(MediaStore.MediaColumns.RELATIVE_PATH, directory);
				uri = getContentResolver().insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, values);
				if (uri == null) {
					// copy is not reached on this path, so the open stream is closed here.
					in.close();
					throw new IOException("Could not add " + name + " to the media store");
				}
				copy(in, getContentResolver().openOutputStream(uri));
			} else {
				File file = new File(Environment.getExternalStoragePublicDirectory(directory), name);
				// Creates the public folder when it is missing; if that fails, the error surfaces
				// when FileOutputStream opens the file.
				file.getParentFile().mkdirs();
				copy(in, new FileOutputStream(file));
				// DATA and SIZE describe a file already on disk, so on this path the copy must
				// come before the insert.
				values.put(MediaStore.MediaColumns.DATA, file.getAbsolutePath());
				values.put(MediaStore.MediaColumns.SIZE, file.length());
				uri = getContentResolver().insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, values);
				if (uri == null) {
					// The media store refused the file (or there is none): the file itself still
					// works as the default sound.
					uri = Uri.fromFile(file);
				}
			}
			// Runs last, so the default changes only after the track is fully stored.
			RingtoneManager.setActualDefaultRingtoneUri(this, type, uri);
			Intent broadcastIntent = new Intent(BROADCAST_RINGTONE_SET);
			broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
			broadcastIntent.putExtra(EXTRA_RINGTONE_TYPE, type);
			// A content URI from the media store, or a file URI when the older path's insert
			// returned null.
			broadcastIntent.putExtra(EXTRA_RINGTONE_URI, uri.toString());
			sendBroadcast(broadcastIntent);
		} catch (IOException | SecurityException e) {
			// SecurityException: the app may not write settings.
			e.printStackTrace();
			broadcastError(type, e.toString());
		}
	}

	/**
	 * The public folder for a RingtoneManager type, or null for an unknown type.
	 */
	private static String getDirectory(int type) {
		switch (type) {
			case RingtoneManager.TYPE_RINGTONE:
				return Environment.DIRECTORY_RINGTONES;
			case RingtoneManager.TYPE_NOTIFICATION:
				return Environment.DIRECTORY_NOTIFICATIONS;
			case RingtoneManager.TYPE_ALARM:
				return Environment.DIRECTORY_ALARMS;
			default:
				return null;
		}
	}

	/**
	 * Opens a bundled asset (folder/uri) or a remote file fetched over HTTP.
	 */
	private InputStream open(AudioItem item, String folder) throws IOException {
		if (item.isAsset()) {
			// Assets are opened as folder/uri, so item.uri must be a path relative to the folder
			// sent in the intent.
			return getAssets().open(folder + "/" + item.uri);
		}
		HttpURLConnection connection = (HttpURLConnection) new URL(item.uri).openConnection();
		// The response code is checked before the stream is taken; on 200, copy closes the stream
		// once it is done.
		int code = connection.getResponseCode();
		if (code != HttpURLConnection.HTTP_OK) {
			connection.disconnect();
			throw new IOException("HTTP " + code + " for " + item.uri);
		}
		return connection.getInputStream();
	}

	/**
	 * Copies in to out and closes both.
	 */
	private static void copy(InputStream in, OutputStream out) throws IOException {
		try {
			byte[] buffer = new byte[8192];
			int count;
			while ((count = in.read(buffer)) != -1) {
				out.write(buffer, 0, count);
			}
		} finally {
			in.close();
			out.close();
		}
	}

	private static ContentValues getContentValues(AudioItem item, String name, int type) {
		// Looks up the MIME type from the name's extension; an unknown extension leaves the
		// MIME_TYPE column out.
		String mimeType = MimeTypeMap.getSingleton().getMimeTypeFromExtension(
				MimeTypeMap.getFileExtensionFromUrl(name));
		ContentValues values = new ContentValues();
		values.put(MediaStore.MediaColumns.DISPLAY_NAME, name);
		values.put(MediaStore.MediaColumns.TITLE, item.title);
		if (mimeType != null) {
			values.put(MediaStore.MediaColumns.MIME_TYPE, mimeType);
		}
		values.put(MediaStore.Audio.Media.ARTIST, item.artist);
		// Exactly one of the three flags is true, matching the requested type, and IS_MUSIC marks
		// the copy as not music.
		values.put(MediaStore.Audio.Media.IS_RINGTONE, type == RingtoneManager.TYPE_RINGTONE);
		values.put(MediaStore.Audio.Media.IS_NOTIFICATION, type == RingtoneManager.TYPE_NOTIFICATION);
		values.put(MediaStore.Audio.Media.IS_ALARM, type == RingtoneManager.TYPE_ALARM);
		values.put(MediaStore.Audio.Media.IS_MUSIC, false);
		return values;
	}

	/**
	 * Carries the same type extra as the success broadcast, so a receiver can match an error to
	 * its request.
	 */
	private void broadcastError(int type, String message) {
		Intent broadcastIntent = new Intent(BROADCAST_ERROR);
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastIntent.putExtra(EXTRA_RINGTONE_TYPE, type);
		broadcastIntent.putExtra(EXTRA_MESSAGE, message);
		sendBroadcast(broadcastIntent);
	}
}
