/*
 * Holds one ad event as an immutable record, stamped with the system clock when it is built. A
 * null adapter name becomes "SDK", and a null message or extra text becomes empty, so every string
 * field is non-null. toJsonObject writes the same keys that AdEventLogger reads back when it loads
 * stored logs.
 */
package com.mitetix.admixerssp.common.debug;

import androidx.annotation.Keep;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import org.json.JSONObject;

@Keep
public class AdEventLog {
   public final long timestamp;
   @NonNull
   public final String adUnitId;
   @NonNull
   public final String adFormat;
   @NonNull
   public final String adapterName;
   @NonNull
   public final String eventType;
   public final int errorCode;
   @NonNull
   public final String errorMessage;
   @NonNull
   public final String extraData;

   public AdEventLog(@NonNull String adUnitId, @NonNull String adFormat, @Nullable String adapterName, @NonNull String eventType, int errorCode, @Nullable String errorMessage, @Nullable String extraData) {
      this.timestamp = System.currentTimeMillis();
      this.adUnitId = adUnitId;
      this.adFormat = adFormat;
      this.adapterName = adapterName == null ? "SDK" : adapterName;
      this.eventType = eventType;
      this.errorCode = errorCode;
      this.errorMessage = errorMessage == null ? "" : errorMessage;
      this.extraData = extraData == null ? "" : extraData;
   }

   @NonNull
   public String getFormattedTime() {
      // Formats in the device's default locale and time zone, and builds a new formatter on each
      // call instead of sharing one.
      return (new SimpleDateFormat("HH:mm:ss.SSS", Locale.getDefault())).format(new Date(this.timestamp));
   }

   @NonNull
   public JSONObject toJsonObject() {
      JSONObject json = new JSONObject();

      // Any exception is swallowed, and the object is returned with whatever keys were already
      // put.
      try {
         json.put("timestamp", this.timestamp);
         json.put("adUnitId", this.adUnitId);
         json.put("adFormat", this.adFormat);
         json.put("adapterName", this.adapterName);
         json.put("eventType", this.eventType);
         json.put("errorCode", this.errorCode);
         json.put("errorMessage", this.errorMessage);
         json.put("extraData", this.extraData);
      } catch (Exception e) {
      }

      return json;
   }

   @Override
   @NonNull
   public String toString() {
      // Gives one line such as "[time] [SDK] eventType - adUnitId (Err:0)", formatted with the
      // default locale.
      return String.format("[%s] [%s] %s - %s (Err:%d)", this.getFormattedTime(), this.adapterName, this.eventType, this.adUnitId, this.errorCode);
   }
}
