/*
 * Provides one process-wide AdMixer, created when this class is first initialized.
 */
package com.mitetix.admixerssp.common;

public abstract class SharedMixer {

    public static final AdMixer mixer = new AdMixer();
}
