/*
 * Looks up Android resource ids by file-style name and keeps them in a static two-level cache,
 * keyed first by resource type and then by normalized name, so repeat lookups skip the framework
 * call.
 */
package com.bradabex.ttb.codebase;

import android.content.Context;
import android.graphics.drawable.Drawable;

import java.util.HashMap;
import java.util.Map;

public class ResourceMap {
    public static final String DRAWABLE = "drawable";
    public static final String LAYOUT = "layout";
    /**
     * Shared by every instance. The outer key is the rClass string, such as DRAWABLE or LAYOUT,
     * and each inner map is created on first use in getResourceId.
     */
    protected static Map<String, Map<String, Integer>> resources = new HashMap<>();
    private static ResourceMap instance;

    private ResourceMap() {}

    public static ResourceMap getInstance() {
        if (instance == null) {
            instance = new ResourceMap();
        }
        return instance;
    }

    public Drawable getDrawableByName(Context context, String name) {
        Integer resourceId = this.getResourceId(context, name, DRAWABLE);
        // 0 (no such resource) and -1 (lookup failed) give no drawable.
        if (resourceId != null && resourceId > 0) {
            return context.getResources().getDrawable(resourceId);
        }
        return null;
    }

    public Integer getLayoutId(Context context, String name) {
        return getResourceId(context, name.toLowerCase(), LAYOUT);
    }

    /**
     * Strips the last extension, swaps "-" for "_" and lowercases, so "Main-Logo.png" and
     * "main_logo" share the key "main_logo".
     */
    public Integer getResourceId(Context context, String name, String rClass) {
        String key;
        if (name.contains(".")) {
            name = name.substring(0, name.lastIndexOf('.'));
        }

        key = name.replace("-", "_").toLowerCase();

        Map<String, Integer> resource = resources.get(rClass);
        if (resource == null) {
            resource = new HashMap<>();
            resources.put(rClass, resource);
        }
        if (resource.containsKey(key)) {
            return resource.get(key);
        }
        else {
            try {
                // getIdentifier returns 0 when no resource matches, and that 0 is cached too, so a
                // miss is not asked again.
                int resourceId = context.getResources().getIdentifier(key, rClass, context.getPackageName());
                resource.put(key, resourceId);
                return resourceId;
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        // Reached only when the lookup throws; -1 is not cached, so the next call retries.
        return -1;
    }
}
