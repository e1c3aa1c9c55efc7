/*
 * Caches typefaces loaded from app assets, keyed by asset path, so each font file is created once
 * and shared through a lazily created single instance.
 */
package com.bradabex.ttb.codebase;

import android.content.Context;
import android.graphics.Typeface;

import java.util.HashMap;
import java.util.Map;

public class FontMap {
    private static FontMap instance = null;

    protected static Map<String, Typeface> fonts = new HashMap<String, Typeface>();

   private FontMap() {}

    public static FontMap getInstance() {
        if(instance == null) {
            instance = new FontMap();
        }
        return instance;
    }

    /**
     * The first call for a path loads the font from the given context's assets. Later calls return
     * the cached object whatever context is passed.
     */
    public Typeface getTypeface(Context context, String path){
        if(!fonts.containsKey(path)){
            Typeface fontFamily = Typeface.createFromAsset(context.getAssets(), path);
            fonts.put(path, fontFamily);
        }

        return fonts.get(path);
    }
}
