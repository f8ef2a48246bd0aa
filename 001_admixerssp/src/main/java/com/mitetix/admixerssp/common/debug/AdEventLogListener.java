package com.mitetix.admixerssp.common.debug;

/**
 * Set through AdEventLogger.setListener; gets each event as it is recorded.
 */
public interface AdEventLogListener {
   void onLogAdded(AdEventLog log);
}
