package com.mitetix.admixerssp.ads;

import androidx.annotation.NonNull;

/**
 * An enumeration representing various events that can occur for an advertisement.
 * Each event corresponds to a specific string value for identification.
 */
public enum AdEvent {
    /**
     * The ad has been clicked by the user.
     */
    CLICK("CLICK"),

    /**
     * The ad has been closed or dismissed by the user.
     */
    CLOSE("CLOSE"),

    /**
     * The ad has been displayed.
     */
    DISPLAYED("DISPLAYED"),

    /**
     * The video ad has played to completion.
     */
    COMPLETE("COMPLETE"),

    /**
     * The user has skipped the video ad.
     */
    SKIPPED("SKIPPED"),

    /**
     * The user has earned a reward from the ad.
     */
    EARNEDREWARD("EARNEDREWARD");

    /** The string representation of the event. */
    public final String eventName;

    /**
     * Constructor for the AdEvent enum.
     *
     * @param eventName The string name of the event.
     */
    AdEvent(String eventName) {
        // Each constant's eventName matches its constant name, so toString() gives the same text
        // as name(), for example "EARNEDREWARD".
        this.eventName = eventName;
    }

    /**
     * Returns a string representation of the ad event.
     * This is the name of the event (e.g., "CLICK", "CLOSE").
     *
     * @return The string representation of the event.
     */
    @NonNull
    @Override
    public String toString() {
        // String.valueOf only guards against a null name, and no constant has one.
        return String.valueOf(this.eventName);
    }
}
