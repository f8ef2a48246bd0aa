/*
 * Parses small VAST XML documents with JSONUtils and checks the VideoAdAsset objects they produce.
 * One test resolves a wrapper by merging the parsed inline ad into it: impressions and trackers of
 * both are kept in wrapper-then-inline order, while media files, click-through and skip offset
 * come from the inline. The other test parses an ad pod and checks that the ads come back sorted
 * by their sequence attribute, and that a Viewable URL is read from a 4.1 document but not from a
 * 3.0 one.
 */
package com.mitetix.admixerssp.support;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.mitetix.admixerssp.common.videoads.VideoAdAsset;

import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class VideoVastParseTest {

    /**
     * Wraps a body in an Ad element that carries the given sequence attribute.
     */
    private static String ad(String seq, String body) {
        return "<Ad sequence=\"" + seq + "\">" + body + "</Ad>";
    }

    @Test
    public void wrapperMergeKeepsBothTrackersAndTakesTheInlineMedia() {
        VideoAdAsset wrapper = JSONUtils.parseVideoAd("<VAST version=\"3.0\">" + ad("1", "<Wrapper>"
                + "<VASTAdTagURI><![CDATA[http://h/inline]]></VASTAdTagURI><Impression>http://h/w-imp</Impression>"
                + "<Creatives><Creative><Linear><TrackingEvents><Tracking event=\"start\">http://h/w-start</Tracking>"
                + "</TrackingEvents></Linear></Creative></Creatives></Wrapper>") + "</VAST>");
        VideoAdAsset inline = JSONUtils.parseVideoAd("<VAST version=\"3.0\">" + ad("1", "<InLine>"
                + "<Impression>http://h/i-imp</Impression><Creatives><Creative><Linear skipoffset=\"00:00:05\">"
                + "<Duration>00:00:20</Duration><TrackingEvents><Tracking event=\"start\">http://h/i-start</Tracking>"
                + "</TrackingEvents><VideoClicks><ClickThrough>http://h/land</ClickThrough></VideoClicks>"
                + "<MediaFiles><MediaFile><![CDATA[http://h/v.mp4]]></MediaFile></MediaFiles></Linear></Creative>"
                + "</Creatives></InLine>") + "</VAST>");

        assertEquals("http://h/inline", wrapper.getVASTAdTagURI());
        // A wrapper has no media of its own until the inline ad is merged into it.
        assertNull(wrapper.getMediaFileList());

        wrapper.setVASTAdTagURI(null);  // as VastAdLoader does before merging the fetched document
        wrapper.merge(inline);

        assertNull(wrapper.getVASTAdTagURI());
        assertEquals(Arrays.asList("http://h/v.mp4"), wrapper.getMediaFileList());
        // Lists are appended, not replaced: the wrapper's URL comes first, then the inline's, so
        // both get pinged.
        assertEquals(Arrays.asList("http://h/w-imp", "http://h/i-imp"), wrapper.getImpression());
        assertEquals(Arrays.asList("http://h/w-start", "http://h/i-start"), wrapper.getTrackingEventList().get("start"));
        assertEquals(wrapper.getTrackingEventList().get("start"), wrapper.getVideoStartCallBack());
        assertEquals("http://h/land", wrapper.getClickThrough().get(0));
        assertEquals("00:00:05", wrapper.getSkipOffset());
    }

    @Test
    public void podIsSortedBySequenceAndViewabilityNeedsVast4() {
        String inline = "<InLine><ViewableImpression><Viewable>http://h/view</Viewable></ViewableImpression></InLine>";
        // The pod is given out of order, sequence 2 before 1, so the result shows that the parser
        // sorts it.
        List<VideoAdAsset> v4 = JSONUtils.parseVideoAds("<VAST version=\"4.1\">" + ad("2", inline) + ad("1", inline) + "</VAST>");
        List<VideoAdAsset> v3 = JSONUtils.parseVideoAds("<VAST version=\"3.0\">" + ad("1", inline) + "</VAST>");

        assertEquals(1, v4.get(0).getSequence());
        assertEquals(2, v4.get(1).getSequence());
        assertEquals("http://h/view", v4.get(0).getViewableImpressionUrl());
        // The same ad body under VAST 3.0 yields no viewable-impression URL.
        assertNull(v3.get(0).getViewableImpressionUrl());
    }
}
