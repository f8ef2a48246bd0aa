/*
 * Lets callers look up a component by its class type; a lookup may yield null.
 */
package com.mitetix.admixerssp.di;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.RestrictTo;

/**
 * Interface for DI component providers.
 */
@RestrictTo(RestrictTo.Scope.LIBRARY_GROUP)
public interface ComponentProvider {
    @Nullable
    <T> T get(@NonNull Class<T> type);
}
