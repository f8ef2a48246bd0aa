/*
 * Turns an ad's info into a display type code and uses that code to choose how many seconds the ad
 * shows. forAdInfo returns 1 for null info. Otherwise it returns 3 for a reward video type, 2 when
 * isInterstitial returns 1, and 1 for anything else. resolveDisplayDuration then combines that
 * code, the info's close delay and a parsed duration string, with -1 meaning no duration.
 */
package com.mitetix.admixerssp.common.core;

public final class AdDisplayType {
   public final int adType;

   public AdDisplayType(int adType) {
      this.adType = adType;
   }

   public static AdDisplayType forAdInfo(AXAdInfo info) {
      if (info == null) {
         return new AdDisplayType(1);
      } else {
         String videoType = info.getVideoType();
         // The reward check runs first, so an interstitial with the reward video type still gets
         // 3.
         if (videoType != null && videoType.equals(String.valueOf(AXAdInfo.VideoAdType.Reward.ordinal()))) {
            return new AdDisplayType(3);
         } else {
            return info.isInterstitial() == 1 ? new AdDisplayType(2) : new AdDisplayType(1);
         }
      }
   }

   public final boolean isDefaultType() {
      return this.adType == 1;
   }

   public final int resolveDisplayDuration(AXAdInfo info, String duration) {
      int seconds = -1;
      // seconds stays -1 for null, empty, percentage or unparsable input; a bare number such as
      // "12.9" truncates to 12.
      if (duration != null && !duration.isEmpty()) {
         try {
            if (!duration.contains(":")) {
               if (!duration.endsWith("%")) {
                  seconds = (int)Float.parseFloat(duration);
               }
            } else {
               // "hh:mm:ss" or "mm:ss"
               String[] parts = duration.split(":");
               int hours = 0;
               int minutes = 0;
               int secs = 0;
               // Example: "1:02:03.5" gives 1*3600 + 2*60 + 3 = 3723. Any other part count leaves
               // all three at 0, so the result is 0. A parse failure skips the sum and keeps -1.
               if (parts.length == 3) {
                  hours = Integer.parseInt(parts[0].trim());
                  minutes = Integer.parseInt(parts[1].trim());
                  secs = (int)Float.parseFloat(parts[2].trim());
               } else if (parts.length == 2) {
                  minutes = Integer.parseInt(parts[0].trim());
                  secs = (int)Float.parseFloat(parts[1].trim());
               }

               seconds = hours * 3600 + minutes * 60 + secs;
            }
         } catch (Exception e) {
         }
      }

      int closeDelay = info != null ? info.getCloseDelay() : -1;
      int type = this.adType;
      int result;
      // Type 2 takes a positive close delay first, then a parsed value of zero or more, then 5.
      // Type 1 returns the parsed value unchanged, which can be -1.
      if (type == 3) {
         result = -1;
      } else if (type == 2) {
         if (closeDelay > 0) {
            result = closeDelay;
         } else if (seconds >= 0) {
            result = seconds;
         } else {
            result = 5;
         }
      } else if (this.isDefaultType()) {
         result = seconds;
      } else {
         result = -1;
      }

      return result;
   }
}
