/*
 * A command that completes after a delay. execute posts a message carrying this command on the
 * shared BaseCommand handler, and when a message with its id is handled, the weakly held
 * completion listener is notified.
 */
package com.mitetix.admixerssp.support;

import android.os.Message;

import com.mitetix.admixerssp.common.command.BaseCommand;

import java.lang.ref.WeakReference;

public final class DelayedCommand extends BaseCommand {
    public int messageId;
    public final int delayMillis;

    public DelayedCommand(final int delayMillis, final CommandCallback listener) {
        this.delayMillis = delayMillis;
        this.onCommandCompletedListenerRef = new WeakReference<>(listener);
    }

    @Override
    public final void execute() {
        this.messageId = this.getMessageId();
        // A delay of zero or less still goes through the message queue, so completion is not
        // reported inside execute.
        if (this.delayMillis > 0) {
            BaseCommand.handler.sendMessageDelayed(BaseCommand.handler.obtainMessage(this.messageId, this), this.delayMillis);
        }
        else {
            BaseCommand.handler.sendMessage(BaseCommand.handler.obtainMessage(this.messageId, this));
        }
    }

    @Override
    public final void handleMessage(final Message msg) {
        if (msg.what == this.messageId) {
            this.notifyCompletionListener();
        }
        else {
            super.handleMessage(msg);
        }
    }

    @Override
    public final void cancel() {
        // Removes every pending message with this id on the shared handler, whatever command it
        // carries.
        BaseCommand.handler.removeMessages(this.messageId);
    }
}
