/*
 * Base for classes that forward events to a single EventListener; every dispatch does nothing
 * until setListener has stored a non-null listener.
 */
package com.mitetix.admixerssp.common.core;

import com.mitetix.admixerssp.support.EventListener;

/**
 * <h1>Event notification class </h1>
 * This Class is a base class of the event occurence.
 * <p>
 * Events are forwarded to the registered listener, if any.
 */
abstract class EventDispatcher {

    protected EventListener listener;

    public void setListener(EventListener listener) {

        this.listener = listener;
    }

    public void dispatchEvent(int controlCode, int type, int reason, Object msg) {

        if (this.listener == null) {
            return;
        }
        this.listener.handleSingleEvent(controlCode, type, reason, msg);
    }

    /**
     * Short form that passes reason 0 and a null message to the listener.
     */
    public void dispatchEvent(int controlCode, int type) {

        if (this.listener == null) {
            return;
        }
        this.listener.handleSingleEvent(controlCode, type, 0, null);
    }
}
