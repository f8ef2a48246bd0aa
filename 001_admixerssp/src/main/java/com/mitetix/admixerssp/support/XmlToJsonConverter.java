/*
 * Converts an XML string to a JSONObject inside its constructor and keeps the result in json, or
 * null on failure. parseElements walks pull-parser events recursively into a tree of TagNode
 * objects keyed by slash paths, with each attribute stored as a child node of its element.
 * buildJson then folds that tree into JSON. The rule collections, shared with the XmlParseContext,
 * decide which paths are skipped, renamed, forced into arrays or typed by putTypedValue.
 */
package com.mitetix.admixerssp.support;

import com.mitetix.admixerssp.common.AdMixerLog;

import java.io.IOException;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;

public final class XmlToJsonConverter {
    /**
     * Null when the walk failed, when buildJson returned null, or when the parser could not be set
     * up or the reader not closed.
     */
    public final JSONObject json;
    public final StringReader reader;

    public final HashSet<String> arrayTags;
    public HashSet<Pattern> arrayPatterns;
    public final HashMap<String, String> attributeRenames;
    public final HashMap<String, String> textKeys;
    public final HashMap<String, Class<?>> valueTypes;
    public HashSet<String> ignoredAttributes;
    public final HashSet<String> ignoredElements;
    /** Set when parseElements hits an error, so a partial tree is not returned as the result. */
    private boolean parseFailed;

    public XmlToJsonConverter(final XmlParseContext context) {
        this.arrayPatterns = new HashSet<Pattern>();
        this.ignoredAttributes = new HashSet<String>();
        JSONObject jsonResult = null;
        this.reader = context.reader;
        this.arrayTags = context.arrayTags;
        this.arrayPatterns = context.arrayPatterns;
        this.attributeRenames = context.attributeRenames;
        this.textKeys = context.textKeys;
        this.valueTypes = context.valueTypes;
        this.ignoredAttributes = context.ignoredAttributes;
        this.ignoredElements = context.ignoredElements;
        try {
            // The synthetic root has an empty key, so a top-level <a> gets key "/a" and its child
            // <b> gets "/a/b".
            final TagNode rootNode = new TagNode("", "xml");
            XmlPullParser pullParser;
            final XmlPullParserFactory parserFactory = XmlPullParserFactory.newInstance();
            parserFactory.setNamespaceAware(false);
            pullParser = parserFactory.newPullParser();
            if (this.reader != null) {
                try {
                    pullParser.setInput(this.reader);
                }
                catch (XmlPullParserException e2) {
                    AdMixerLog.w(e2);
                }
            }
            else {
                try {
                    pullParser.setInput(null, "utf-8");
                }
                catch (XmlPullParserException e3) {
                    AdMixerLog.w(e3);
                }
            }
            // Right after setInput the parser sits at START_DOCUMENT, so this loop stops at once
            // unless another event is reported first.
            for (int eventType = pullParser.getEventType(); eventType != XmlPullParser.START_DOCUMENT; eventType = pullParser.next()) {}
            this.parseElements(rootNode, pullParser);
            if (this.reader != null) {
                this.reader.close();
            }
            jsonResult = this.parseFailed ? null : this.buildJson(rootNode);
        }
        catch (XmlPullParserException e) {
            AdMixerLog.w(e);
        }
        catch (IOException e4) {
            AdMixerLog.w(e4);
        }
        this.json = jsonResult;
    }

    @Override
    public final String toString() {
        if (this.json != null) {
            return this.json.toString();
        }
        return null;
    }

    /**
     * Consumes events until the END_TAG of the element behind parent. Each recursive call
     * therefore returns with the parser just past its own closing tag, and the caller's loop goes
     * on with the next sibling.
     */
    public final void parseElements(final TagNode parent, final XmlPullParser pullParser) {
        while (true) {
            try {
                final int eventType = pullParser.next();
                if (eventType == XmlPullParser.START_TAG) {
                    final String tagName = pullParser.getName();
                    final String key = parent.key + "/" + tagName;
                    // An ignored element is still built and recursed into so the parser gets past
                    // its subtree, but it is never attached, so neither it nor its attributes or
                    // children reach the JSON.
                    final boolean isIgnored = this.ignoredElements.contains(key);
                    final TagNode child = new TagNode(key, tagName);
                    if (!isIgnored) {
                        parent.children.add(child);
                    }
                    for (int numAttributes = pullParser.getAttributeCount(), i = 0; i < numAttributes; ++i) {
                        final String attrName = pullParser.getAttributeName(i);
                        final String attrValue = pullParser.getAttributeValue(i);
                        // This equals child.key plus "/" and the attribute name; for example,
                        // attribute id on /a/b gives "/a/b/id". Ignore and rename rules match on
                        // this path.
                        final String attrKey = parent.key + "/" + child.tag + "/" + attrName;
                        if (!this.ignoredAttributes.contains(attrKey)) {
                            final String renamedAttr = this.attributeRenames.get(attrKey);
                            // A rename changes only the node's tag, used as the JSON key; its key
                            // path keeps the original name, so type and text-key lookups still use
                            // it.
                            final String finalName = (renamedAttr != null) ? renamedAttr : attrName;
                            final TagNode attrNode = new TagNode(attrKey, finalName);
                            if (attrValue != null) {
                                // The value is kept whole only if it has some character other than
                                // a space or newline. An all-blank value leaves content null,
                                // which putTypedValue later writes as "" or as the registered
                                // type's fallback.
                                for (int j = 0; j < attrValue.length(); ++j) {
                                    final char c = attrValue.charAt(j);
                                    if (c != ' ') {
                                        if (c != '\n') {
                                            attrNode.content = attrValue;
                                            break;
                                        }
                                    }
                                }
                            }
                            // Attribute nodes join the element's children, so attributes and child
                            // elements appear side by side as keys of the element's JSON object.
                            child.children.add(attrNode);
                        }
                    }
                    this.parseElements(child, pullParser);
                }
                else if (eventType == XmlPullParser.TEXT) {
                    final String text = pullParser.getText();
                    if (text != null) {
                        for (int k = 0; k < text.length(); ++k) {
                            final char ch = text.charAt(k);
                            if (ch != ' ') {
                                if (ch != '\n') {
                                    // Only spaces and newlines count as blank here, so tabs or
                                    // carriage returns keep a text. The raw text is stored
                                    // untrimmed, and a later non-blank text in the same element
                                    // overwrites it; for example, <a>x<b/>y</a> keeps "y".
                                    parent.content = text;
                                    break;
                                }
                            }
                        }
                    }
                }
                else if (eventType == XmlPullParser.END_TAG) {
                    return;
                }
                else if (eventType == XmlPullParser.END_DOCUMENT) {
                    // The document ending inside an element (any level below the root) is
                    // truncated.
                    if (!parent.key.isEmpty()) this.parseFailed = true;
                    break;
                }
                else {
                    AdMixerLog.i("unknown xml eventType " + eventType);
                }
            }
            catch (XmlPullParserException e) {
                // Any failure ends this level and marks the whole conversion as failed.
                AdMixerLog.w(e);
                this.parseFailed = true;
                return;
            }
            catch (IOException e2) {
                AdMixerLog.w(e2);
                this.parseFailed = true;
                return;
            }
            catch (NullPointerException e3) {
                AdMixerLog.w(e3);
                this.parseFailed = true;
                return;
            }
            catch (Exception e4) {
                AdMixerLog.w(e4);
                this.parseFailed = true;
                return;
            }
        }
    }

    /**
     * Turns one node into a JSON object: its own text first, then its children in the groups
     * returned by groupChildrenByTag, each group keyed by its first node's tag.
     */
    public final JSONObject buildJson(final TagNode parent) {
        final JSONObject jsonObj = new JSONObject();
        if (parent.content != null) {
            final String tagKey = parent.key;
            final String textKey = this.textKeys.get(tagKey);
            // Text goes under the key set in textKeys for this node's path, else under "content";
            // for example, <a x="1">5</a> gives {"x":"1","content":"5"} for a.
            this.putTypedValue(tagKey, jsonObj, (textKey != null) ? textKey : "content", parent.content);
        }
        try {
            final HashMap< String, ArrayList < TagNode >> groupedChildren = parent.groupChildrenByTag();
            for (final ArrayList<TagNode> children : groupedChildren.values()) {
                if (children != null) {
                    if (children.isEmpty()) {
                        continue;
                    }
                    if (children.size() == 1) {
                        final TagNode onlyChild = children.get(0);
                        final String childKey = onlyChild.key;
                        // Array rules match an exact path in arrayTags, or any pattern found
                        // anywhere in the path, since find() matches a substring.
                        boolean matchesPattern = this.arrayTags.contains(childKey);
                        if (!matchesPattern) {
                            for (final Pattern pattern : this.arrayPatterns) {
                                if (pattern.matcher(childKey).find()) {
                                    matchesPattern = true;
                                    break;
                                }
                            }
                        }
                        if (matchesPattern) {
                            final JSONArray jsonArray = new JSONArray();
                            // The one-element array holds the built object, so even a leaf becomes
                            // [{"content":"5"}].
                            jsonArray.put(this.buildJson(onlyChild));
                            jsonObj.put(onlyChild.tag, jsonArray);
                        }
                        else if (onlyChild.children.size() > 0) {
                            final JSONObject childJson = this.buildJson(onlyChild);
                            jsonObj.put(onlyChild.tag, childJson);
                        }
                        else {
                            // A bare leaf becomes a plain value under its tag, with its type
                            // looked up by the child's path; for example, <a><id>7</id></a> gives
                            // {"id":"7"} for a.
                            this.putTypedValue(onlyChild.key, jsonObj, onlyChild.tag, onlyChild.content);
                        }
                    }
                    else {
                        // Two or more nodes in a group always become an array of objects, whatever
                        // the array rules say; for example, two <b>1</b> siblings give
                        // [{"content":"1"},{"content":"1"}].
                        final JSONArray jsonArray2 = new JSONArray();
                        for (final TagNode child : children) {
                            jsonArray2.put(this.buildJson(child));
                        }
                        jsonObj.put(children.get(0).tag, jsonArray2);
                    }
                }
            }
        }
        catch (JSONException e) {
            AdMixerLog.w(e);
            return null;
        }
        return jsonObj;
    }

    /**
     * Writes value under defaultJsonKey, converted by the type registered in valueTypes for key.
     * Conversion failures fall back to 0, 0L, 0.0 or false.
     */
    public final void putTypedValue(final String key, final JSONObject json, final String defaultJsonKey, final String value) {
        try {
            // A type other than Integer, Long, Double or Boolean matches no branch below and
            // writes nothing, leaving the key absent.
            Class<?> valueType = this.valueTypes.get(key);
            if (valueType == null) {
                // With no registered type the string goes in as is, and null is written as an
                // empty string.
                if (value == null) {
                    json.put(defaultJsonKey, "");
                }
                else {
                    json.put(defaultJsonKey, value);
                }
            }
            else if (valueType == Integer.class) {
                // Text is not trimmed, so "12" yields 12 but " 12" or "12.0" yields 0, as does
                // null.
                try {
                    json.put(defaultJsonKey, (Object)Integer.parseInt(value));
                }
                catch (NumberFormatException ignored3) {
                    json.put(defaultJsonKey, 0);
                }
            }
            else if (valueType == Long.class) {
                try {
                    json.put(defaultJsonKey, (Object)Long.parseLong(value));
                }
                catch (NumberFormatException ignored2) {
                    json.put(defaultJsonKey, 0L);
                }
            }
            else if (valueType == Double.class) {
                // parseDouble throws NullPointerException on null rather than
                // NumberFormatException, which is why both are caught; either way the result is
                // 0.0.
                try {
                    json.put(defaultJsonKey, (Object)Double.parseDouble(value));
                }
                catch (NumberFormatException | NullPointerException ignored) {
                    json.put(defaultJsonKey, 0.0);
                }
            }
            else if (valueType == Boolean.class) {
                // Only "true" in any letter case yields true; null, "false", "1" or anything else
                // yields false.
                if (value == null) {
                    json.put(defaultJsonKey, false);
                }
                else if (value.equalsIgnoreCase("true")) {
                    json.put(defaultJsonKey, true);
                }
                else if (value.equalsIgnoreCase("false")) {
                    json.put(defaultJsonKey, false);
                }
                else {
                    json.put(defaultJsonKey, false);
                }
            }
        }
        catch (JSONException e) {
            // A JSONException is only logged and the key is left out; for example, a Double-typed
            // "NaN" is rejected by JSONObject.
            AdMixerLog.w(e);
        }
    }
}
