/*
 * Mutable per-network ad configuration record holding identity, priority, ad unit, size and key
 * data, plus counters updated while networks are being picked. Every field is public and also
 * reachable through plain getters and setters, so callers may use either path. Only adSerial and
 * selectedCount are AtomicIntegers, giving atomic reads and increments; the other fields carry no
 * synchronization. Parsed key-value pairs go in through addParsedKey and come out through
 * getParsedKeys as a read-only view.
 */
package com.mitetix.admixerssp.domain.model;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

public class AdNetworkInfo {

    public int id;
    public int uid;
    public int priority;
    public String name;
    public String adUnitId;
    public String keyInfo;
    /**
     * Raw HashMap holding key/value strings; getParsedKeys and addParsedKey treat it as a
     * String-to-String map.
     */
    public final HashMap parsedKeys = new HashMap();
    // SDK 고유 Ad Serial (AtomicInteger 사용 — 다중 스레드 안전)
    public final AtomicInteger adSerial = new AtomicInteger(0);
    public boolean disabled = false;  // 비활성화 여부
    /**
     * Working ratio kept beside originalPortion, so changing it leaves the server-supplied value
     * untouched.
     */
    public double rollingPortion;  // 현재 비율
    public double originalPortion;  // 서버 원본 비율
    public final AtomicInteger selectedCount = new AtomicInteger(0);  // 선정된 횟수
    /**
     * Starts at 1 until a setter or a direct field write changes it.
     */
    public int networkReqType = 1;  // 네트워크 요청 방식
    public int houseAdsUse;  // 자사 광고 사용 여부
    public int width;        // 광고 너비
    public int height;       // 광고 높이
    public int interstitial;  // 전면형 타입

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public int getUid() {
        return uid;
    }

    public void setUid(int uid) {
        this.uid = uid;
    }

    public int getPriority() {
        return priority;
    }

    public void setPriority(int priority) {
        this.priority = priority;
    }

    @Nullable
    public String getName() {
        return name;
    }

    public void setName(@Nullable String name) {
        this.name = name;
    }

    @Nullable
    public String getAdUnitId() {
        return adUnitId;
    }

    public void setAdUnitId(@Nullable String adUnitId) {
        this.adUnitId = adUnitId;
    }

    @Nullable
    public String getKeyInfo() {
        return keyInfo;
    }

    public void setKeyInfo(@Nullable String keyInfo) {
        this.keyInfo = keyInfo;
    }

    @NonNull
    public Map<String, String> getParsedKeys() {
        // Returns an unmodifiable view over the live map, so later addParsedKey calls show up in
        // it while callers cannot write through it.
        return Collections.unmodifiableMap(parsedKeys);
    }

    public void addParsedKey(@Nullable String key, @Nullable String value) {
        // A pair with a null key or a null value is dropped silently; a repeated key overwrites
        // the earlier value.
        if (key != null && value != null) {
            parsedKeys.put(key, value);
        }
    }

    /**
     * SDK 전용 고유 Ad Serial 반환
     */
    public int getAdSerial() {
        return adSerial.get();
    }

    public void setAdSerial(int serial) {
        this.adSerial.set(serial);
    }

    public void incrementAdSerial() {
        // Atomic increment, so concurrent calls each advance the serial by exactly one, e.g. two
        // calls starting from 0 leave 2.
        this.adSerial.incrementAndGet();
    }

    public boolean isDisabled() { return disabled; }
    public void setDisabled(boolean disabled) { this.disabled = disabled; }

    /** 현재 비율 */
    public double getRollingPortion() { return rollingPortion; }
    public void setRollingPortion(double portion) { this.rollingPortion = portion; }

    /** 서버가 내려준 원본 비율 */
    public double getOriginalPortion() { return originalPortion; }
    public void setOriginalPortion(double portion) { this.originalPortion = portion; }

    /** 누적 선정 횟수 */
    public int getSelectedCount() { return selectedCount.get(); }
    /**
     * Overwrites the count outright, unlike incrementSelectedCount, which adds one atomically.
     */
    public void setSelectedCount(int count) { this.selectedCount.set(count); }
    public void incrementSelectedCount() { this.selectedCount.incrementAndGet(); }

    /** 네트워크 요청 방식 */
    public int getNetworkReqType() { return networkReqType; }
    public void setNetworkReqType(int type) { this.networkReqType = type; }

    /** 자사 광고 사용 여부 */
    public int getHouseAdsUse() { return houseAdsUse; }
    public void setHouseAdsUse(int houseAdsUse) { this.houseAdsUse = houseAdsUse; }

    /** 광고 너비 */
    public int getWidth() { return width; }
    public void setWidth(int width) { this.width = width; }

    /** 광고 높이 */
    public int getHeight() { return height; }
    public void setHeight(int height) { this.height = height; }

    /** 전면형 타입 */
    public int getInterstitial() { return interstitial; }
    public void setInterstitial(int interstitial) { this.interstitial = interstitial; }
}
