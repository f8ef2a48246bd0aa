/*
 * Checks how XmlToJsonConverter maps a document: an element becomes an object under its name,
 * attributes become string fields, repeated children become an array in document order, and an
 * element's text is kept under content.
 */
package com.mitetix.admixerssp.support;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class XmlToJsonConverterTest {
    @Test
    public void attributesChildrenAndTextBecomeOneObject() throws Exception {
        XmlToJsonConverter c = new XmlToJsonConverter(new XmlParseContext("<a x=\"1\"><b>t</b><b>u</b></a>"));
        assertEquals("1", c.json.getJSONObject("a").getString("x"));
        assertEquals("u", c.json.getJSONObject("a").getJSONArray("b").getJSONObject(1).getString("content"));
    }

    @Test
    public void aTruncatedDocumentGivesNoJson() {
        // An element cut off before its end tag leaves json null, with no exception thrown from
        // the constructor.
        assertNull(new XmlToJsonConverter(new XmlParseContext("<a x=\"1\"><b>t</b><b>u")).json);
    }

}
