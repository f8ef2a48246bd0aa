/*
 * Holds one ad server reply as a mutable bean. It carries a numeric status code, an error code and
 * message, and the ad payload as a JSONObject, each filled through a setter and read back through
 * a getter.
 */
package com.mitetix.admixerssp.common.core;

import org.json.JSONObject;

/**
 * <p>애드믹서 광고 응답 및 결과 모델 클래스</p>
 */
public class AdResponse {

    /**
     * 애드믹서 서버의 응답 상태코드
     */
    private int statusCode;
    /**
     * 애드믹서 광고 서버로부터 내려온 결과 에러코드
     */
    private String errorCode;
    /**
     * 애드믹서 광고 서버로부터 내려온 결과 에러메시지
     */
    private String errorMsg;
    /**
     * 애드믹서 광고 서버로부터 내려온 광고 응답
     */
    private JSONObject body;

    /**
     * 애드믹서 서버의 응답 상태코드 접근자
     *
     * @return 애드믹서 서버의 응답 상태코드
     */
    public int getStatusCode() {
        return statusCode;
    }

    /**
     * 애드믹서 서버의 응답 상태코드 설정자
     *
     * @param statusCode 애드믹서 서버의 응답 상태코드
     */
    public void setStatusCode(int statusCode) {
        this.statusCode = statusCode;
    }

    /**
     * The error code has a setter but no getter in this class, so toString is the only place that
     * reads it back.
     */
    public void setErrorCode(String errorCode) {
        this.errorCode = errorCode;
    }

    /**
     * 애드믹서 광고 서버로부터 내려온 결과 또는 에러메시지 접근자
     *
     * @return 애드믹서 광고 서버로부터 내려온 결과 또는 에러메시지
     */
    public String getErrorMsg() {
        return errorMsg;
    }

    /**
     * 애드믹서 광고 서버로부터 내려온 결과 또는 에러메시지 설정자
     *
     * @param errorMsg 애드믹서 광고 서버로부터 내려온 결과 또는 에러메시지
     */
    public void setErrorMsg(String errorMsg) {
        this.errorMsg = errorMsg;
    }


    /**
     * 애드믹서 광고 서버로부터 내려온 광고 응답 접근자
     *
     * @return 애드믹서 광고 응답 정보
     */
    public JSONObject getBody() {
        return body;
    }

    /**
     * 애드믹서 광고 서버로부터 내려온 광고 응답 설정자
     *
     * @param body 애드믹서 광고 응답 정보
     */
    public void setBody(JSONObject body) {
        this.body = body;
    }

    /**
     * statusCode is left out of this text. errorMsg and body are wrapped in single quotes, and a
     * null field prints as "null" through string concatenation.
     */
    @Override
    public String toString() {
        return "AdResponse{" +
              "errorCode=" + errorCode +
              ", errorMsg='" + errorMsg + '\'' +
              ", body='" + body + '\'' +
              '}';
    }
}
