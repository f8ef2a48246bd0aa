/*
 * Holds one process-wide AdapterVersionManager, created when this class initializes.
 */
package com.mitetix.admixerssp.support;

public abstract class AdapterVersionHolder {
    public static final AdapterVersionManager versionManager = new AdapterVersionManager();
}
