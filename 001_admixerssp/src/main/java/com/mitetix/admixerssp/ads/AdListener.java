/*
 * Callback for ad load results: one call on success, one on failure with an error code and extra
 * text, and one for later ad events, each tagged with an untyped network identifier.
 */
package com.mitetix.admixerssp.ads;

public interface AdListener {
    /**
     * 광고 Response 성공 시,
     * @param slotId 광고 ID
     * @param netId 광고 SDK 타입
     */
    void onReceivedAd(String slotId, Object netId);

    /**
     * 광고 Response 실패 시,
     * @param netId 광고 SDK 타입
     * @param slotId 광고 ID
     * @param errorCode 에러 코드
     * @param customs 추가정보
     */
    void onFailedToReceiveAd(Object netId, String slotId, int errorCode, String customs);

    /**
     * 광고 이벤트 발화 시,
     * @param netId 광고 SDK 타입
     * @param event 광고 이벤트 타입
     */
    void onEventAd(Object netId, AdEvent event);
}
