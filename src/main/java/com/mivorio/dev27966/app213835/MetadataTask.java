/*
 * Lets screens cancel any lookup through one type, whichever task runs it.
 */
package com.mivorio.dev27966.app213835;

/**
 * A running track-info lookup, kept by the screens so they can cancel it. AsyncTask's own
 * cancel(boolean) implements it.
 */
public interface MetadataTask {
    boolean cancel(boolean mayInterruptIfRunning);
}
