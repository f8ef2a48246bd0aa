package com.mitetix.admixerssp.support;

import com.mitetix.admixerssp.di.ComponentProvider;

/**
 * Keeps the component provider that a view had when it was built; impression and click logs
 * resolve their use cases through it.
 */
public final class ComponentProviderHolder {
    public final ComponentProvider componentProvider;

    public ComponentProviderHolder(ComponentProvider componentProvider) {
        this.componentProvider = componentProvider;
    }
}
