/*
 * Fetches the language list from the url in the settings screen config. For the entry matching the
 * current language id, it stores the id, direction, feature flags and translations in the
 * translations SharedPreferences. After committing, it asks AppConfig to reload translations and
 * posts LanguageReloadedEvent on the application's event bus. reloadLanguage runs from the
 * CacheManager callback.
 */
package com.bradabex.ttb.codebase;

import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import com.bradabex.ttb.codebase.event.LanguageReloadedEvent;
import com.bradabex.ttb.codebase.room.Feed;
import com.bradabex.ttb.codebase.util.CacheManager;
import com.bradabex.ttb.codebase.util.MapUtil;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class LanguageManager {

    public static void loadFeed(final Application application){

        final String currentLanguage = AppConfig.getInstance(application).getCurrentLanguageId();
        // Without a selected language there is nothing to match, so no request is made.
        if(currentLanguage == null) return;

        final Map<String, Object> languageConfig = (Map)AppConfig.getInstance(application).getObject("screens.settings.config");
        String url = (String)languageConfig.get("url");
        // A relative url is joined to app.baseUrl with one slash, the same way
        // FeedAdapter.loadFeed does it.
        if(!url.startsWith("http")){
            String baseUrl = AppConfig.getInstance().getString("app.baseUrl");
            if(baseUrl.endsWith("/")){
                baseUrl = baseUrl.substring(0, baseUrl.length() - 1);
            }
            if(!url.startsWith("/")){
                url = "/" + url;
            }
            url = baseUrl + url;
        }

        CacheManager.getInstance(application).getApi(url, null, 60 * 60, new CacheManager.CacheManagerListener() {
            @Override
            public void onSuccess(Feed feed, boolean inCache) {
                // The response is read as a JSON array of language objects. The first object whose
                // id equals the current id, ignoring case, is applied and the rest are skipped.
                // Parse or cast errors are logged and nothing is stored.
                if(feed != null && !feed.getResponse().isEmpty()){

                    ObjectMapper objectMapper = new ObjectMapper();

                    try{
                        List<Map> languages = (List)objectMapper.readValue(feed.getResponse(), Object.class);
                        for(Map<String, Object> language : languages){
                            if(language.containsKey("id") && ((String)language.get("id")).equalsIgnoreCase(currentLanguage)){
                                reloadLanguage(language, languageConfig, application);
                                break;
                            }
                        }


                    }
                    catch(Exception ex){
                        Log.e("feed", "error loading language feed", ex);
                    }
                }
            }
        });


    }

    /**
     * Each configured field is a MapUtil path into the language object. A flag is stored as true
     * only for the integer 1; a missing value or any other number stores false.
     */
    protected static void reloadLanguage(Map<String, Object> language, Map<String, Object> config, Application application){
        SharedPreferences settings = application.getSharedPreferences("translations", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = settings.edit();
        ObjectMapper objectMapper = new ObjectMapper();

        if(language != null){
            editor.putString("lang", language.get("id").toString());
            if(config.containsKey("directionField")){
                String direction = (String) MapUtil.getByPath(language, (String) config.get("directionField"));
                editor.putString("direction", direction);
            }
            if(config.containsKey("hasQAField")){
                Integer hasQA = (Integer) MapUtil.getByPath(language, (String) config.get("hasQAField"));
                editor.putBoolean("hasQA", hasQA != null && hasQA == 1);
            }
            if(config.containsKey("hasSermonsField")){
                Integer hasSermons = (Integer) MapUtil.getByPath(language, (String) config.get("hasSermonsField"));
                editor.putBoolean("hasSermons", hasSermons != null && hasSermons == 1);
            }
            if(config.containsKey("hasGuidelinesField")){
                Integer hasGuidelines = (Integer) MapUtil.getByPath(language, (String) config.get("hasGuidelinesField"));
                editor.putBoolean("hasGuidelines", hasGuidelines != null && hasGuidelines == 1);
            }

            // Translations come from translationsField when it is configured. Otherwise the whole
            // language object is deep-cloned, so removing keys below leaves the caller's map
            // unchanged.
            Map translations;
            if(config.containsKey("translationsField")){
                translations = (Map)MapUtil.getByPath(language, (String)config.get("translationsField"));
                try{
                    editor.putString("translations", objectMapper.writeValueAsString(translations));
                }
                catch(Exception ex){
                    ex.printStackTrace();
                }
            }
            else{
                translations = MapUtil.makeDeepClone(language);
            }


            //delete the keys with null or empty values
            Set keysToRemove = new HashSet();
            // Keys whose value is null or whose toString is empty are collected, then removed in a
            // second loop, because removing from the map while iterating its keySet would throw
            // ConcurrentModificationException. An empty string is removed, but an empty list stays
            // because it prints as [].
            for(String key : (Set<String>)translations.keySet()){
                if(translations.get(key) != null && !translations.get(key).toString().isEmpty()){
                    continue;
                }
                else{
                    keysToRemove.add(key);
                }
            }

            for(String key : (Set<String>)keysToRemove){
                translations.remove(key);
            }

            try{
                // Stores the filtered map under translations, replacing the value written above.
                editor.putString("translations", objectMapper.writeValueAsString(translations));
            }
            catch(Exception ex){
                ex.printStackTrace();
            }




            // commit finishes the write before reloadTranslations runs and the event is posted.
            // The application must be a CodeBaseMainApplication for the event post's cast.
            editor.commit();
            AppConfig.getInstance(application).reloadTranslations();

            ((CodeBaseMainApplication)application).getEventBus().post(new LanguageReloadedEvent());
        }

    }
}
