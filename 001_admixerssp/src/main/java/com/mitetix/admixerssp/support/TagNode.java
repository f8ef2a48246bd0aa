/*
 * Holds one node of a tag tree: a key, a tag name, text content and an ordered list of children.
 * groupChildrenByTag builds a new map from each tag name to the children carrying that tag, in
 * their original order. Both branches build the same map; computeIfAbsent is used only where the
 * platform version provides it.
 */
package com.mitetix.admixerssp.support;

import android.os.Build;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * Tree node holding a tag, its child nodes and text content.
 */
public final class TagNode {
    
    public final String key;
    public final String tag;
    public final ArrayList<TagNode> children = new ArrayList<>();

    public String content;

    public TagNode(String key, String tag) {
        this.key = key;
        this.tag = tag;
    }

    public HashMap<String, ArrayList<TagNode>> groupChildrenByTag() {
        HashMap<String, ArrayList<TagNode>> map = new HashMap<>();
        for (TagNode child : children) {
            String t = child.tag;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                map.computeIfAbsent(t, k -> new ArrayList<>()).add(child);
            } else {
                ArrayList<TagNode> list = map.get(t);
                if (list == null) {
                    list = new ArrayList<>();
                    map.put(t, list);
                }
                list.add(child);
            }
        }
        return map;
    }

    @Override
    public String toString() {
        return "Tag: " + tag + ", " + children.size() + " children, Content: " + content;
    }
}
