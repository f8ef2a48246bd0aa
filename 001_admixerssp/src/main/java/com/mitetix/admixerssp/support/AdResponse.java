/*
 * Plain mutable holder for one response: an error code, a message and a JSON body; toString
 * reports only whether the body exists, never its contents.
 */
package com.mitetix.admixerssp.support;

import org.json.JSONObject;

public final class AdResponse {
    public int errorCode;
    public String errorMsg;
    public JSONObject body;

    @Override
    public final String toString() {
        return "AdResponse{" +
                "errorCode=" + errorCode +
                ", errorMsg='" + errorMsg + '\'' +
                ", body=" + (body != null ? "exists" : "null") +
                '}';
    }
}
