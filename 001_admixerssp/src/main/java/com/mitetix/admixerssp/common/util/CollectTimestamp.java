package com.mitetix.admixerssp.common.util;

/**
 * Reads a VAST time offset ("hh:mm:ss(.mmm)", "mm:ss" or plain seconds) as whole seconds.
 */
public final class CollectTimestamp {

    private CollectTimestamp() {
    }

    /**
     * "00:00:05" gives 5, "01:02:03.5" gives 3723, "2:30" gives 150 and "12.7" gives 12. A
     * percentage or unreadable text gives -1.
     */
    public static int toSeconds(String offset) {
        if (offset == null || offset.trim().isEmpty() || offset.trim().endsWith("%")) {
            return -1;
        }
        try {
            String[] parts = offset.trim().split(":");
            int seconds = 0;
            for (int i = 0; i < parts.length - 1; i++) {
                seconds = seconds * 60 + Integer.parseInt(parts[i].trim());
            }
            return seconds * 60 + (int) Float.parseFloat(parts[parts.length - 1].trim());
        } catch (NumberFormatException e) {
            return -1;
        }
    }
}
