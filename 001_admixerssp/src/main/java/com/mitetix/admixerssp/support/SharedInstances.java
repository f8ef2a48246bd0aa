/*
 * Holds a single FullscreenActivityCallbacks created when this class loads, shared through a
 * static field.
 */
package com.mitetix.admixerssp.support;

public abstract class SharedInstances {
    public static final FullscreenActivityCallbacks fullscreenCallbacks = new FullscreenActivityCallbacks();
}
