/*
 * Receives one event as an int type, two int parameters and an attachment object.
 */
package com.mitetix.admixerssp.support;

public interface EventListener {
    void handleSingleEvent(int eventType, int param1, int param2, Object attachment);
}
