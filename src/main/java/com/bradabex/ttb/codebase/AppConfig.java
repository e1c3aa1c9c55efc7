/*
 * Holds process-wide configuration as a singleton. It reads config.json from assets once into a
 * read-only map and answers dotted-path lookups on it. Translations, text direction and the
 * language id are loaded on top of that from the "translations" shared preferences. The first
 * getInstance(Context) call must come before any no-argument getInstance call, which otherwise
 * returns null. reloadTranslations refreshes the cached translations, direction and language id,
 * while isLanguageSet, getCurrentLanguageId and hasPref read the preferences again on every call.
 */
package com.bradabex.ttb.codebase;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.AssetManager;
import android.graphics.Typeface;

import com.bradabex.ttb.codebase.util.MapUtil;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.IOException;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class AppConfig {

    private Map<String, Object> data;
    private static AppConfig instance;

    private AppConfig(Context context) {
        this.context = context;
        ObjectMapper mapper = new ObjectMapper();
        try {
            AssetManager assetManager = context.getAssets();
            // If reading or parsing fails, the exception is printed, data stays null and
            // reloadTranslations is never reached.
            data = mapper.readValue(assetManager.open("config.json"), Map.class);
            // getScreenConfig returns a deep clone, so callers get a screen config they can edit
            // without touching this read-only map.
            data = Collections.unmodifiableMap(data);

            reloadTranslations();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    private Context context;
    public static AppConfig getInstance() {
        return AppConfig.instance;
    }

    public static AppConfig getInstance(Context context) {
        // Only the first context is kept; contexts passed on later calls are ignored.
        if (AppConfig.instance == null) {
            AppConfig.instance = new AppConfig(context);
        }
        return AppConfig.instance;
    }

    public List<Object> getListObject(String path) {
        return (List<Object>)MapUtil.getByPath(data, path);
    }
    public Object getObject(String path) {
        return MapUtil.getByPath(data, path);
    }

    public String getString(String path) {
        return (String)getObject(path);
    }

    public Map<String,Object> getScreenConfig(String name) {
        return MapUtil.makeDeepClone((Map<String,Object>)((Map<String,Object>)MapUtil.getByPath(data, "screens")).get(name));
    }


    /**
     * Suffix added to direction-specific layout names, for example programdetail_view_right; it
     * stays _right unless the stored direction is Left.
     */
    private String textDirection = "_right";

    public static final String TRANSLATIONS_PREFS = "translations";
    private Map<String,Object> translations;
    public void reloadTranslations() {
        SharedPreferences prefs = context.getSharedPreferences(TRANSLATIONS_PREFS, Context.MODE_PRIVATE);
        // Without the translations key, translations become an empty map and the direction keeps
        // its previous value. A parse failure is printed and leaves both the old translations and
        // the old direction in place.
        if (prefs.contains(TRANSLATIONS_PREFS)) {
            ObjectMapper mapper = new ObjectMapper();
            try {
                translations = mapper.readValue(prefs.getString(TRANSLATIONS_PREFS,"{}"), Map.class);
                String dir = prefs.getString("direction","Right");
                if (dir.equalsIgnoreCase("Left")) {
                    textDirection = "_left";
                } else {
                    textDirection = "_right";
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        } else {
            translations = new HashMap<>();
        }
        // The language id is read even when no translations are stored, and defaults to an empty
        // string.
        currentLanguageId = prefs.getString("lang","");
    }

    public String getTranslatedText(String text) {
        String str = null;
        // A stored translation is used first; otherwise the text.en map from config is used, and
        // null is returned if neither has the key.
        if (translations != null && MapUtil.getStringByPath(translations, text) != null) {
            str = MapUtil.getStringByPath(translations,text);
        } else {
            Map<String, String> tmp = (Map<String, String>) getObject("text.en");
            if (tmp != null) {
                str = tmp.get(text);
            }
        }
        return str;
    }


    public String getTextDirection() {
        return textDirection;
    }

    public boolean isTextDirectionLeft() {
        return textDirection.equalsIgnoreCase("_left");
    }

    private String currentLanguageId = "";
    public boolean isLanguageSet() {
        SharedPreferences prefs = context.getSharedPreferences(TRANSLATIONS_PREFS, Context.MODE_PRIVATE);
        // Counts as set only when the stored lang value is longer than three characters, so an
        // empty or short id sends launch to settings.
        return prefs.contains("lang") && prefs.getString("lang","1").length() > 3;
    }

    public boolean hasCustomFont() {
        // Uses the language id cached by reloadTranslations, not the live preference.
        return  currentLanguageId != null && currentLanguageId != ""  && getString("fonts." + currentLanguageId + ".androidFontName") != null;
    }

    public Typeface getCurrentFont(Typeface defaultTypeface) {
        Typeface currentTypeface = defaultTypeface;
        if(hasCustomFont()){
            String font = getString("fonts." + currentLanguageId + ".androidFontName");
            currentTypeface = FontMap.getInstance().getTypeface(context,font);
        }
        return currentTypeface;
    }


    public boolean hasCustomFontForLanguage(String languageId) {
        String font = getString("fonts." + languageId + ".androidFontName");
        return font != null;
    }

    public Typeface getCustomFontForLanguage(String languageId) {
        String font = getString("fonts." + languageId + ".androidFontName");
        return FontMap.getInstance().getTypeface(context,font);
    }

    public String getCurrentLanguageId() {
        String langId = null;
        SharedPreferences prefs = context.getSharedPreferences(TRANSLATIONS_PREFS, Context.MODE_PRIVATE);
        // Returns null rather than an empty string when no language is stored.
        if (prefs.contains("lang") && !prefs.getString("lang","").isEmpty() ) {
            langId = prefs.getString("lang","");
        }
        return langId;
    }

    public boolean hasPref(String key) {
        SharedPreferences prefs = context.getSharedPreferences(TRANSLATIONS_PREFS, Context.MODE_PRIVATE);
        if (prefs.contains(key)) {
            // A present key is read as a boolean; an absent key gives false.
            return prefs.getBoolean(key,false);
        }
        return false;
    }

    public boolean hasSideMenu(){
        if(AppConfig.getInstance().getObject("app.useSideMenu") != null){
            // A missing key means no side menu; a present value is cast to Boolean.
            return (Boolean) getInstance().getObject("app.useSideMenu");
        }
        return false;
    }
}
