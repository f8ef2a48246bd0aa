/*
 * Keeps one process-wide list of ad event records, newest first and capped at 500, and mirrors it
 * into SharedPreferences as a JSON array. init keeps the application context and appends the
 * stored records; before init, logged records stay in memory only. Each log call inserts at the
 * front, rewrites the stored array, then notifies the listener, all on the caller's thread.
 * getLogs returns a copy.
 */
package com.mitetix.admixerssp.common.debug;

import android.content.Context;

import androidx.annotation.Keep;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

@Keep
public class AdEventLogger {
   private static final String KEY_LOGS = "event_logs";
   private static final int MAX_LOG_COUNT = 500;
   private static final String PREF_NAME = "AdMixerDebugLogs";
   private static AdEventLogger instance;
   /**
    * The wrapper locks single calls only, so insert-then-trim and the persist loop lock the list
    * explicitly.
    */
   private final List<AdEventLog> logs = Collections.synchronizedList(new ArrayList());
   private AdEventLogListener listener;
   private boolean isInitialized = false;
   private Context mAppContext;

   private AdEventLogger() {
   }

   public static synchronized AdEventLogger getInstance() {
      if (instance == null) {
         instance = new AdEventLogger();
      }

      return instance;
   }

   private void addLog(AdEventLog log) {
      synchronized(this.logs) {
         // The newest entry goes in front. While the list passes 500, tail entries are dropped, so
         // an add never leaves more than 500, even after init loaded a stored list.
         this.logs.add(0, log);
         while (this.logs.size() > MAX_LOG_COUNT) {
            this.logs.remove(this.logs.size() - 1);
         }
      }

      // Skipped before init, so earlier records are first saved by the next add after init.
      if (this.mAppContext != null) {
         this.persist(this.mAppContext);
      }

      // Called outside the list lock; passing null to setListener stops the callbacks.
      if (this.listener != null) {
         this.listener.onLogAdded(log);
      }
   }

   private void loadLogs(Context context) {
      // Mode 0 is private. The stored order is newest first and appending keeps that order, so
      // records logged before init stay ahead of the loaded ones.
      String stored = context.getSharedPreferences(PREF_NAME, 0).getString(KEY_LOGS, null);
      if (stored != null) {
         try {
            JSONArray array = new JSONArray(stored);

            for(int i = 0; i < array.length(); ++i) {
               JSONObject item = array.getJSONObject(i);
               // A missing required key or bad JSON stops loading at that item and keeps the
               // records added so far.
               this.logs.add(new AdEventLog(item.getString("adUnitId"), item.getString("adFormat"), item.optString("adapterName"), item.getString("eventType"), item.getInt("errorCode"), item.optString("errorMessage"), item.optString("extraData")));
            }
         } catch (Exception e) {
         }

      }
   }

   public void init(Context context) {
      // Later calls do nothing, even with another Context.
      if (!this.isInitialized) {
         this.mAppContext = context.getApplicationContext();
         this.loadLogs(this.mAppContext);
         this.isInitialized = true;
      }

   }

   public void setListener(AdEventLogListener listener) {
      this.listener = listener;
   }

   public void log(@NonNull String adUnitId, @NonNull String adFormat, @Nullable String adapterName, @NonNull String eventType, int errorCode, @Nullable String errorMessage) {
      this.addLog(new AdEventLog(adUnitId, adFormat, adapterName, eventType, errorCode, errorMessage, null));
   }

   public List<AdEventLog> getLogs() {
      return new ArrayList(this.logs);
   }

   public void clear(Context context) {
      this.logs.clear();
      // apply writes the removal asynchronously.
      context.getSharedPreferences(PREF_NAME, 0).edit().remove(KEY_LOGS).apply();
   }

   public void persist(Context context) {
      try {
         JSONArray array = new JSONArray();
         synchronized(this.logs) {
            // Caps the output at 500 even when a load has left more in memory than any add has
            // trimmed yet.
            int count = Math.min(this.logs.size(), MAX_LOG_COUNT);

            for(int i = 0; i < count; ++i) {
               array.put(this.logs.get(i).toJsonObject());
            }
         }

         context.getSharedPreferences(PREF_NAME, 0).edit().putString(KEY_LOGS, array.toString()).apply();
      } catch (Exception e) {
      }

   }
}
