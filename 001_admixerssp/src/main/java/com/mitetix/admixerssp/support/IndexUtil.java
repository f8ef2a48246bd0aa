package com.mitetix.admixerssp.support;

/**
 * Index helpers for the one-based codes used by the video player.
 */
public final class IndexUtil {
    private IndexUtil() {
    }

    /**
     * One-based code to zero-based index: AdPlayerState 1..10 gives 0..9, so PLAYING (3) is 2.
     */
    public static int zeroBased(int oneBased) {
        return oneBased - 1;
    }
}
