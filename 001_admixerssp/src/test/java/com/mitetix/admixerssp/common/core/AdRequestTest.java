/*
 * Checks that two request bodies come out as JSON that follows one convention: an error report
 * built from ErrorReportInfo through AdRequestPayload, and an ad request built with
 * AdRequest.Builder. In both, a fullscreen flag of 1 is written as fullscreen_type "basic", and
 * the data field is form-URL-encoded, so a space becomes + and = becomes %3D.
 */
package com.mitetix.admixerssp.common.core;

import static org.junit.Assert.assertEquals;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AdRequestTest {

    /** The error report's body, and a request of a fullscreen banner, with and without data, are valid JSON. */
    @Test
    public void requestBodiesAreJsonWithTheirDataAndFullscreenType() throws Exception {
        ErrorReportInfo info = new ErrorReportInfo("stub-media-key", "banner-1");
        info.adFormat = "banner";
        info.isInterstitial = 1;
        info.errorInfo = "No fill";
        JSONObject report = new JSONObject(new AdRequestPayload(info).toJson());
        assertEquals("No+fill", report.getString("data"));
        assertEquals("basic", report.getString("fullscreen_type"));

        AdRequest.Builder request = new AdRequest.Builder("stub-media-key", "banner-1").setAdFormat("banner").setFullscreen(1);
        assertEquals("basic", new JSONObject(request.build().toJson()).getString("fullscreen_type"));
        assertEquals("a%3Db", new JSONObject(request.setData("a=b").build().toJson()).getString("data"));
    }
}
