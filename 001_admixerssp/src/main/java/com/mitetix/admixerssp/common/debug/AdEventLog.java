package com.mitetix.admixerssp.common.debug;

import androidx.annotation.Keep;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import org.json.JSONObject;

/**
 * Debug event stamped with its creation time. A null adapter becomes "SDK"; a null message or
 * extra becomes "".
 */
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
      String resolvedAdapterName;
      if (adapterName == null) {
         resolvedAdapterName = "SDK";
      } else {
         resolvedAdapterName = adapterName;
      }

      this.adapterName = resolvedAdapterName;
      this.eventType = eventType;
      this.errorCode = errorCode;
      String resolvedErrorMessage;
      if (errorMessage == null) {
         resolvedErrorMessage = "";
      } else {
         resolvedErrorMessage = errorMessage;
      }

      this.errorMessage = resolvedErrorMessage;
      String resolvedExtraData;
      if (extraData == null) {
         resolvedExtraData = "";
      } else {
         resolvedExtraData = extraData;
      }

      this.extraData = resolvedExtraData;
   }

   @NonNull
   public String getFormattedTime() {
      // A new formatter is made on each call because SimpleDateFormat is not thread-safe. It shows
      // local time of day only.
      return (new SimpleDateFormat("HH:mm:ss.SSS", Locale.getDefault())).format(new Date(this.timestamp));
   }

   @NonNull
   public JSONObject toJsonObject() {
      JSONObject json = new JSONObject();

      // A failing put stops the remaining keys from being added. The partial object is still
      // returned.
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
      String formattedTime = this.getFormattedTime();
      String adapterName = this.adapterName;
      String eventType = this.eventType;
      String adUnitId = this.adUnitId;
      Integer errorCode = this.errorCode;
      // Only the numeric code is shown. errorMessage and extraData appear only in the JSON form.
      return String.format("[%s] [%s] %s - %s (Err:%d)", formattedTime, adapterName, eventType, adUnitId, errorCode);
   }
}
