/*
 * Deletes one file on AsyncTask's worker thread and passes the result of File.delete to an
 * optional listener on the main thread. Only the first path is used.
 */
package com.mivorio.dev27966.app213835;

import android.os.AsyncTask;

import java.io.File;

/**
 * Deletes the file at the given path in the background and tells the listener on the main thread.
 */
public class FileDeleteTask extends AsyncTask<String, Void, Boolean>
{
	public interface DeleteListener
	{
		void onDeleteFinished(boolean deleted);
	}

	private final DeleteListener listener;

	public FileDeleteTask(DeleteListener listener)
	{
		this.listener = listener;
	}

	@Override
	protected Boolean doInBackground(String... paths)
	{
		// Returns false when no path is given, when the path is null, or when File.delete fails,
		// for example because the file is missing.
		return paths.length > 0 && paths[0] != null && new File(paths[0]).delete();
	}

	@Override
	protected void onPostExecute(Boolean deleted)
	{
		if (listener != null) listener.onDeleteFinished(deleted);
	}
}
