/*
 * Maps the integer player state codes 1 to 10 to upper-case names, for example 5 to
 * "FIRST_QUARTILE", for logging or display.
 */
package com.mitetix.admixerssp.support;

public abstract class AdPlayerState {
    public static String getStateName(int state) {
        switch (state) {
            case 1:
                return "IDLE";
            case 2:
                return "PREPARING";
            case 3:
                return "PLAYING";
            case 4:
                return "PAUSED";
            case 5:
                return "FIRST_QUARTILE";
            case 6:
                return "MID_POINT";
            case 7:
                return "THIRD_QUARTILE";
            case 8:
                return "COMPLETED";
            case 9:
                return "SKIPPED";
            case 10:
                return "ERROR";
        }
        // Any code outside 1 to 10, such as 0, yields the four-letter string "null", not a null
        // reference.
        return "null";
    }
}
