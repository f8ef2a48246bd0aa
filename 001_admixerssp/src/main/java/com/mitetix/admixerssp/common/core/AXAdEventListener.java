/*
 * Callback contract that receives a source object, an event name string, and an optional integer
 * code and info object.
 */
package com.mitetix.admixerssp.common.core;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

public interface AXAdEventListener {
    void responseAXEvent(@NonNull Object object, @NonNull String event, @Nullable Integer code, @Nullable Object info);
}
