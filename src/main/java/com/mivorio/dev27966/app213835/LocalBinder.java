/*
 * Keeps the service behind a WeakReference, so clients call serviceRef.get() and must handle null.
 */
package com.mivorio.dev27966.app213835;

import android.os.Binder;

import java.lang.ref.WeakReference;

/**
 * Hands a bound client the service instance itself (same process only).
 */
public class LocalBinder<T> extends Binder
{
	public final WeakReference<T> serviceRef;

	public LocalBinder(T service)
	{
		serviceRef = new WeakReference<T>(service);
	}
}
