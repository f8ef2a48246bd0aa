/*
 * Single-method callback that receives a command once it has completed.
 */
package com.mitetix.admixerssp.support;

import com.mitetix.admixerssp.common.command.Command;

public interface CommandCallback {
    void onComplete(Command cmd);
}
