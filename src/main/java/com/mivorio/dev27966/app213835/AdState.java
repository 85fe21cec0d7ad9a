/*
 * Plain int codes 0 to 3 for the timing of a pending action; the private constructor keeps the
 * class a holder for constants only.
 */
package com.mivorio.dev27966.app213835;

/** When an interstitial runs its pending action: before or after showing, on completion, or also on cancel. */
public final class AdState {
    public static final int BEFORE_SHOW = 0;
    public static final int AFTER_SHOW = 1;
    public static final int ON_COMPLETE = 2;
    public static final int ON_COMPLETE_OR_CANCEL = 3;

    private AdState() {
    }
}
