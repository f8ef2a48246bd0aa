/*
 * Abstract base whose subclasses carry one public, reassignable event listener reference.
 */
package com.mitetix.admixerssp.support;

public abstract class EventHolder {
    public EventListener listener;
}
