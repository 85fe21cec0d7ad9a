/*
 * Answers whether the cache may download and store files. getContext finds the application by
 * reflection, getManager gets the connectivity service from it, and the checks combine connection
 * state, metering and writable storage. Every check reports false when no context can be found.
 */
package com.mivorio.dev27966.app213835;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

/**
 * Network and storage checks for the download cache. No Context is passed in: the application
 * context is the process's current application.
 */
public final class ConnectivityUtils
{
	private ConnectivityUtils()
	{
	}

	/**
	 * The application of this process, or null before it exists.
	 */
	static Context getContext()
	{
		try
		{
			// Any failure while looking up or invoking the method yields null.
			return (Context)Class.forName("android.app.ActivityThread").getMethod("currentApplication").invoke(null);
		}
		catch (Exception e)
		{
			return null;
		}
	}

	private static ConnectivityManager getManager()
	{
		final Context context = getContext();
		return context == null ? null : (ConnectivityManager)context.getSystemService(Context.CONNECTIVITY_SERVICE);
	}

	/**
	 * True when a network connection is up.
	 */
	public static boolean isAvailable()
	{
		final ConnectivityManager manager = getManager();
		final NetworkInfo info = manager == null ? null : manager.getActiveNetworkInfo();
		return info != null && info.isConnected();
	}

	/**
	 * True when the app's storage, which holds the cache folder, can be written.
	 */
	public static boolean isCacheUsable()
	{
		final Context context = getContext();
		return context != null && context.getFilesDir().canWrite();
	}

	/**
	 * True when queued tracks may be downloaded on their own: a connection is up and not metered.
	 */
	public static boolean isDownloadAllowed()
	{
		// The metered check runs only after isAvailable has found a manager with a connected
		// network.
		return isAvailable() && !getManager().isActiveNetworkMetered();
	}
}
