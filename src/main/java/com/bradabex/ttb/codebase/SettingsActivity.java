/*
 * Shows a list of languages loaded from a configured feed and lets the user pick one. Tapping a
 * row stores that row's id, direction, Q&A and sermon flags and its translations in the
 * "translations" SharedPreferences, then asks AppConfig to reload translations. It then opens
 * either the side-menu or the tabs main screen. The adapter starts its feed request from its
 * constructor, so extraConfig and progressBar are set before the adapter is built. The settings
 * screen's "config" map supplies the feed url and the field paths used to read each row.
 */
package com.bradabex.ttb.codebase;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;

import com.bradabex.ttb.R;
import com.bradabex.ttb.codebase.room.Feed;
import com.bradabex.ttb.codebase.util.CacheManager;
import com.bradabex.ttb.codebase.util.MapUtil;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class SettingsActivity extends FragmentActivity {

    /**
     * screenConfig is the "settings" screen entry from AppConfig. extraConfig is its "config"
     * sub-map, which supplies url, itemsField, directionField, hasQAField, hasSermonsField and
     * translationsField.
     */
    protected Map<String, Object> screenConfig, extraConfig;

    protected ProgressBar progressBar;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.settings_view);

        screenConfig = AppConfig.getInstance(getBaseContext()).getScreenConfig("settings");
        Map<String, Object> config = (Map<String, Object>)MapUtil.getByPath(screenConfig, "config");
        extraConfig = config;

        progressBar = (ProgressBar)findViewById(R.id.progressBar);

        ListView listView = (ListView)findViewById(R.id.listView);

        // The adapter's constructor calls loadFeed at once, and loadFeed reads extraConfig and
        // progressBar, so both must be assigned before this line.
        SettingsAdapter adapter = new SettingsAdapter(new ArrayList<Map<String, Object>>());
        listView.setAdapter(adapter);

        final Activity activity = this;
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Each row is one map from the feed, and every row is expected to carry an "id"
                // entry.
                Map<String, Object> item = (Map<String, Object>)parent.getItemAtPosition(position);

                SharedPreferences settings = SettingsActivity.this.getSharedPreferences("translations", MODE_PRIVATE);
                SharedPreferences.Editor editor = settings.edit();

                ObjectMapper mapper = new ObjectMapper();

                if (item != null) {
                    // The row's "id" becomes the stored language id, and getView uses the same id
                    // to pick a custom font.
                    editor.putString("lang", item.get("id").toString());

                    // Each optional field is written only when its path key is configured.
                    // Otherwise the previous stored value stays.
                    if (extraConfig.containsKey("directionField")) {
                        editor.putString("direction", (String)MapUtil.getByPath(item, (String)extraConfig.get("directionField")));
                    }
                    if (extraConfig.containsKey("hasQAField")) {
                        Integer value = (Integer)MapUtil.getByPath(item, (String)extraConfig.get("hasQAField"));
                        // Only an Integer equal to 1 counts as true. For example, 1 gives true,
                        // while 0 or a missing value gives false.
                        editor.putBoolean("hasQA", value != null && value == 1);
                    }
                    if (extraConfig.containsKey("hasSermonsField")) {
                        Integer value = (Integer)MapUtil.getByPath(item, (String)extraConfig.get("hasSermonsField"));
                        editor.putBoolean("hasSermons", value != null && value == 1);
                    }

                    Map<String, Object> translations = null;
                    if (extraConfig.containsKey("translationsField")) {
                        // The configured path picks a nested map out of the row. The map is cloned
                        // before the pruning below removes entries.
                        translations = MapUtil.makeDeepClone((Map<String, Object>)MapUtil.getByPath(item, (String)extraConfig.get("translationsField")));
                        try {
                            editor.putString("translations", mapper.writeValueAsString(translations));
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }else{
                        // Without translationsField the whole row is used. Either way it is
                        // deep-cloned so the removals below do not alter the row held by the
                        // adapter.
                        translations = MapUtil.makeDeepClone(item);
                    }

                    // Keys are collected first and removed in a second loop, because removing from
                    // keySet() while iterating it throws ConcurrentModificationException.
                    Set<String> removeKeys = new HashSet<>();

                    for(String key : translations.keySet()){
                        // Null values and values whose string form is empty are dropped. For
                        // example, {"a":"x","b":"","c":null} becomes {"a":"x"}.
                        if(translations.get(key) == null || translations.get(key).toString().isEmpty()){
                            removeKeys.add(key);
                        }
                    }

                    for(String removeKey : removeKeys){
                        translations.remove(removeKey);
                    }

                    try {
                        // This write replaces any "translations" value written above with the
                        // pruned map.
                        editor.putString("translations", mapper.writeValueAsString(translations));
                    } catch (Exception e) {
                        e.printStackTrace();
                    }

                    // commit() returns only after the write, so the values are stored before
                    // reloadTranslations is called.
                    editor.commit();
                    AppConfig.getInstance(SettingsActivity.this.getBaseContext()).reloadTranslations();
                }

                // Navigation runs even when the tapped item is null. The target depends only on
                // whether the app is configured with a side menu.
                if(AppConfig.getInstance().hasSideMenu()){
                    final Intent intent = new Intent(activity, SideMenuActivity.class);

                    startActivity(intent);
                }
                else {
                    final Intent intent = new Intent(activity, TabsMainActivity.class);

                    startActivity(intent);
                }
            }
        });
    }

    /**
     * Backed by the list it is given. loadFeed fills that same list in place, so the ArrayAdapter
     * sees the new rows once notified.
     */
    private class SettingsAdapter extends ArrayAdapter<Map<String, Object>> {

        protected List<Map<String, Object>> data;
        public SettingsAdapter(List<Map<String, Object>> data) {
            super(SettingsActivity.this.getBaseContext(),
                    R.layout.list_withouticon_right,
                    data);
            this.data = data;

            loadFeed();
        }

        public void loadFeed() {
            progressBar.setVisibility(View.VISIBLE);

            String url = (String)extraConfig.get("url");

            if(!url.startsWith("http")) {
                String baseUrl = AppConfig.getInstance().getString("app.baseUrl");
                if( baseUrl.endsWith("/") ) {
                    baseUrl = baseUrl.substring(0, baseUrl.length() - 1);
                }
                if( ! url.startsWith("/") ) {
                    url = "/" + url;
                }
                url = baseUrl + url;
            }

            CacheManager.getInstance(SettingsActivity.this).getApi(
                    url,
                    null,
                    60 * 60,
                    new CacheManager.CacheManagerListener() {
                        @Override
                        public void onSuccess(Feed feed, boolean fromCache) {
                            ObjectMapper mapper = new ObjectMapper();
                            // A null feed only hides the progress bar, so the list keeps whatever
                            // rows it already had.
                            if(feed == null) {
                                progressBar.setVisibility(View.GONE);
                                return;
                            }

                            try {
                                Object json = mapper.readValue(feed.getResponse(), Object.class);

                                // data is the list handed to the ArrayAdapter constructor, so it
                                // is cleared and refilled here, and notifyDataSetChanged then
                                // redraws the list.
                                data.clear();

                                // With itemsField the response is treated as an object and the
                                // rows are read from that path. Without it, the whole response
                                // must itself be a list of rows.
                                if(extraConfig.containsKey("itemsField")) {
                                    List<Map<String, Object>> rows = (List<Map<String, Object>>) MapUtil.getByPath((Map<String, Object>) json, (String) extraConfig.get("itemsField"));
                                    data.addAll(rows);
                                }
                                else {
                                    data.addAll((List<Map<String, Object>>)json);
                                }

                                progressBar.setVisibility(View.GONE);

                                notifyDataSetChanged();
                            } catch (IOException e) {
                                // On a parse error the list keeps its previous rows and the
                                // progress bar is hidden.
                                progressBar.setVisibility(View.GONE);
                                Log.e("settings", "error loading settings feed", e);
                            }
                        }
                    }
            );
        }

        /**
         * convertView is not reused. Each call builds a fresh row through ListViewRowFactory from
         * the screen config and the item.
         */
        public View getView(int position, View convertView, ViewGroup parent) {
            Map<String, Object> item =  data.get(position);

            String languageId = item.get("id").toString();

            ListViewRow row = ListViewRowFactory.createRowView(getContext(), extraConfig, item, parent);
            // The indicator text is cleared so the row shows only its label.
            row.setIndicatorText("");

            TextView labelView = (TextView)row.findViewById(R.id.label);

            // The label gets a per-language typeface only when the row has a label view and
            // AppConfig defines a font for this row's id.
            if(labelView != null && AppConfig.getInstance().hasCustomFontForLanguage(languageId)){
                labelView.setTypeface(AppConfig.getInstance().getCustomFontForLanguage(languageId));
            }

            return row;
        }
    }
}
