package com.mitetix.admixerssp.common.command;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.mitetix.admixerssp.common.AdMixerLog;
import com.mitetix.admixerssp.support.CommandCallback;
import com.mitetix.admixerssp.support.TaskExecutor;

import java.lang.ref.WeakReference;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Base command implementation with common functionality
 *
 * - Global executor provided by TaskExecutor.getFixedPool()
 * - Shared main-thread Handler
 * - Central shutdown hooks via shutdown()/reset()
 */
public abstract class BaseCommand implements Command {

    // ---------------------------------------------------------------------
    // Global Resources
    // ---------------------------------------------------------------------
    /**
     * Global shared {@link ExecutorService} instance.
     *
     * @return a fixed-size thread pool
     */
    public static ExecutorService getExecutor() {
        return TaskExecutor.getFixedPool(); // fixed pool
    }

    public static Handler getMainHandler() { return handler; }
    public static final AtomicInteger messageIdCounter = new AtomicInteger(1);

    /**
     * Every message on this handler must carry a BaseCommand or null in obj, or the cast throws.
     * Returning false lets the Handler's own handleMessage run afterwards.
     */
    protected static final Handler handler = new Handler(Looper.getMainLooper(), msg -> {
        BaseCommand command = (BaseCommand) msg.obj;
        if (command != null) {
            command.handleMessage(msg);
        }
        return false;
    });

    // Shutting-down flag to block new submissions during teardown
    public static volatile boolean sShuttingDown = false;

    /**
     * Shutdown sequence:
     * - Mark shutting-down to prevent new task submissions
     * - Remove pending messages and callbacks
     */
    public static void shutdown() {
        // The flag is set before the queue is cleared, so worker tasks that check it afterwards
        // skip posting.
        sShuttingDown = true;
        if (handler != null) {
            // A null token removes every pending message and callback on this shared handler,
            // including those of other commands.
            handler.removeCallbacksAndMessages(null);
        }
    }

    /**
     * Reset submission flag.
     */
    public static void reset() {
        // Only clears the flag. Messages removed by shutdown() are not restored, and commands
        // refused meanwhile are not re-run.
        sShuttingDown = false;
    }

    protected WeakReference<CommandCallback> onCommandCompletedListenerRef;
    protected Object data;
    protected int tag = 0;
    protected boolean cancelled = false;
    protected int threadPriority = -1;
    protected int handlerMessageId;

    /**
     * Default executor resolver; subclasses can override if they need special pools/timers.
     */
    public ExecutorService resolveExecutor() {
        // Fixed pool by default
        return TaskExecutor.getFixedPool();
    }

    // ---------------------------------------------------------------------
    // Command lifecycle
    // ---------------------------------------------------------------------

    @Override
    public void execute() {
        if (sShuttingDown) {
            // Shutting down; refuse new tasks
            return;
        }
        // Each execute() takes a fresh ID from a counter shared by all commands.
        handlerMessageId = getMessageId();

        // Submit work to the resolved executor safely
        try {
            resolveExecutor().execute(() -> {
                // Shutdown may begin between submission and the task starting on a pool thread.
                if (sShuttingDown) return; // double-check
                Thread currentThread = Thread.currentThread();
                int oldThreadPriority = currentThread.getPriority();

                // -1 keeps the pool thread's priority. Any change is undone in finally because
                // pool threads are reused by other tasks.
                if (threadPriority != -1) {
                    currentThread.setPriority(threadPriority);
                }

                try {
                    handleCommand();
                } finally {
                    if (threadPriority != -1 && currentThread.getPriority() != oldThreadPriority) {
                        currentThread.setPriority(oldThreadPriority);
                    }
                }
            });
        } catch (RejectedExecutionException rex) {
            // Executor may already be shut down
            AdMixerLog.w("BaseCommand", "Command rejected during executor shutdown.");
        }
    }

    // ---------------------------------------------------------------------
    // Abstracts / Hooks for concrete commands
    // ---------------------------------------------------------------------
    public void handleCommand() {
        // By default this posts the command to the main thread, where handleMessage notifies the
        // listener. An override must post or notify itself.
        if (sShuttingDown || cancelled) return;
        // Main-thread handling
        handler.sendMessage(handler.obtainMessage(handlerMessageId, this));
    }

    /**
     * Handle message on main thread
     */
    public void handleMessage(Message msg) {
        // A cancel between posting and delivery suppresses the callback.
        if (cancelled) return;
        notifyCompletionListener();
    }

    /**
     * Notify completion listener on main thread
     */
    public synchronized void notifyCompletionListener() {
        if (onCommandCompletedListenerRef != null) {
            CommandCallback listener = onCommandCompletedListenerRef.get();
            onCommandCompletedListenerRef.clear();
            onCommandCompletedListenerRef = null;
            if (listener != null) {
                listener.onComplete(this);
            }
        }
    }

    // ---------------------------------------------------------------------
    // Helpers
    // ---------------------------------------------------------------------
    public final void setThreadPriority(int threadPriority) {
        this.threadPriority = threadPriority;
    }

    public int getMessageId() {
        return messageIdCounter.getAndIncrement();
    }

    @Override
    public final void setData(Object data) {
        this.data = data;
    }

    @Override
    public final Object getData() {
        return data;
    }

    @Override
    public final int getTag() {
        return tag;
    }

    @Override
    public final void setTag(int tag) {
        this.tag = tag;
    }

    @Override
    public void cancel() {
        synchronized (this) {
            // Dropping the listener means a completion already posted finds nothing to notify.
            cancelled = true;
            if (onCommandCompletedListenerRef != null) {
                onCommandCompletedListenerRef.clear();
                onCommandCompletedListenerRef = null;
            }
        }
    }
}
