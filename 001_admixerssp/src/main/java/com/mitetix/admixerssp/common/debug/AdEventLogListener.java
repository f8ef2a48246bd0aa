package com.mitetix.admixerssp.common.debug;

/**
 * Has no methods. setListener takes it.
 */
public interface AdEventLogListener {
}
