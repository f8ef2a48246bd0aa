package com.mitetix.admixerssp.common.command;

import androidx.annotation.Nullable;

/**
 * A unit of work run through execute(), cancellable, carrying a caller-set int tag and an untyped
 * payload.
 */
public interface Command {

    // Error codes
    int ERR_SUCCESS = 0;

    // Command IDs
    int CID_REQUEST_CONFIG = 1;
    int CID_RELOAD_CONFIG = 2;
    int CID_GET_AD_ID = 3;
    int CID_REQUEST_AD = 4;
    /**
     * The command IDs are plain ints and must stay distinct from each other.
     */
    int CID_REQUEST_VAST = 99;

    /**
     * Execute the command
     */
    void execute();

    /**
     * Cancel the command
     */
    void cancel();

    /**
     * Get command tag (for identification)
     */
    int getTag();

    /**
     * Set command tag
     */
    void setTag(int tag);

    /**
     * Set command data
     */
    void setData(@Nullable Object data);

    /**
     * Get command data
     */
    @Nullable
    Object getData();

    /** The older name of support.CommandCallback. */
    interface OnCommandCompletedListener extends com.mitetix.admixerssp.support.CommandCallback {
    }
}
