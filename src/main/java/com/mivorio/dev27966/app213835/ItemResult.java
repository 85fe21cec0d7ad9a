/*
 * Holds one parsed statistics line as immutable values, with one shared EMPTY instance meaning no
 * data. OnlineInfoTask builds instances from the seven comma-separated fields of the page.
 */
package com.mivorio.dev27966.app213835;

/**
 * A live stream server's SHOUTCAST statistics, as read from its /7.html page.
 */
public final class ItemResult {

    /**
     * Created once and returned by every call to empty().
     */
    private static final ItemResult EMPTY = new ItemResult(0, 0, 0, 0, 0, 0, "");

    public final int currentListeners;
    public final int status;
    public final int peakListeners;
    public final int maxListeners;
    public final int uniqueListeners;
    public final int bitrate;
    private final String songTitle;

    /**
     * The values in the order of the /7.html body.
     */
    public ItemResult(int currentListeners, int status, int peakListeners, int maxListeners,
            int uniqueListeners, int bitrate, String songTitle) {
        this.currentListeners = currentListeners;
        this.status = status;
        this.peakListeners = peakListeners;
        this.maxListeners = maxListeners;
        this.uniqueListeners = uniqueListeners;
        this.bitrate = bitrate;
        // A null title is stored as an empty string, so getSongTitle never returns null.
        this.songTitle = songTitle != null ? songTitle : "";
    }

    /**
     * "No data": the screens compare a result with this instance by identity.
     */
    public static ItemResult empty() {
        return EMPTY;
    }

    /**
     * The song title the server reports, or an empty string.
     */
    public String getSongTitle() {
        return songTitle;
    }
}
