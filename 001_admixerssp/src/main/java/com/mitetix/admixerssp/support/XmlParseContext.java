/*
 * Gathers the conversion rules and a StringReader over the XML text for XmlToJsonConverter, which
 * uses these same collections rather than copies. Fill the sets and maps before building the
 * converter, since it parses in its constructor. Keys are slash paths such as "/a/b" for elements
 * and "/a/b/x" for attributes.
 */
package com.mitetix.admixerssp.support;

import java.io.StringReader;
import java.util.HashMap;
import java.util.HashSet;
import java.util.regex.Pattern;

public final class XmlParseContext {
    public final HashSet<String> arrayTags;
    public final HashSet<Pattern> arrayPatterns;
    public final HashMap<String, String> attributeRenames;
    public final HashMap<String, String> textKeys;
    public final HashMap<String, Class<?>> valueTypes;
    public final HashSet<String> ignoredAttributes;
    public final HashSet<String> ignoredElements;
    public final StringReader reader;

    public XmlParseContext(final String xmlString) {
        this.arrayTags = new HashSet<String>();
        this.arrayPatterns = new HashSet<Pattern>();
        this.attributeRenames = new HashMap<String, String>();
        this.textKeys = new HashMap<String, String>();
        this.valueTypes = new HashMap<String, Class<?>>();
        this.ignoredAttributes = new HashSet<String>();
        this.ignoredElements = new HashSet<String>();

        // A null xmlString makes StringReader throw NullPointerException here.
        reader = new StringReader(xmlString);
    }
}
