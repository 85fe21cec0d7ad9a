/*
 * Bridges OnlineInfoTask callbacks to one Audio20702 screen and one AudioItem. A result is passed
 * with the item to showTrackInfo, which presents it, while an error changes nothing on screen and
 * at most records the URL.
 */
package com.mivorio.dev27966.app213835;

final class Audio20702_StreamInfoListener implements OnlineInfoTask.TaskListener {
    final Audio20702 audio;
    final AudioItem item;

    Audio20702_StreamInfoListener(Audio20702 audio, AudioItem item) {
        this.audio = audio;
        this.item = item;
    }

    @Override
    public final void onResult(ItemResult result) {
        this.audio.showTrackInfo(this.item, result);
    }

    @Override
    public final void onError(String url, int code) {
        // Codes -1 and -3 keep the stream URL on lastBadUrl. Every other code is ignored.
        switch(code) {
            case -1:
            case -3:
                this.audio.lastBadUrl = url;
            default:
        }
    }
}
