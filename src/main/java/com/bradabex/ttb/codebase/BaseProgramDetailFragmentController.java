/*
 * Base fragment for a program detail screen. It inflates a direction-specific layout and sets the
 * header title and bookmarks from the screen and extra configuration. It then either shows data
 * that was passed in or fetches it from a feed URL. Subclasses implement loadData to render
 * extraConfig's data entry, and loadFeed fills that entry asynchronously before calling loadData.
 */
package com.bradabex.ttb.codebase;

import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.bradabex.ttb.codebase.room.Feed;
import com.bradabex.ttb.codebase.util.CacheManager;
import com.bradabex.ttb.codebase.util.FeedFieldUtils;
import com.bradabex.ttb.codebase.util.MapUtil;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

public abstract class BaseProgramDetailFragmentController extends BaseScreenFragment {

    protected View view;
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The layout name gets the direction suffix, for example programdetail_view_left when the
        // stored direction is Left.
        view = inflater.inflate(ResourceMap.getInstance().getLayoutId(
                getActivity().getBaseContext(), "programdetail_view" + AppConfig.getInstance().getTextDirection()), container, false);

        Map<String,Object> item = (Map<String,Object>)extraConfig.get("data");

        if (extraConfig.get("titleField") != null) {
            setHeaderTitle(FeedFieldUtils.getLabelForItem(item, extraConfig, "titleField"));
        }

        setupHeader(view);

        // Bookmarks are on by default; only an explicit false for showBookmark turns them off.
        if (!screenConfig.containsKey("showBookmark") || ((Boolean) screenConfig.get("showBookmark"))) {
            setupBookmarks();
        }

        if (extraConfig.get("data") != null) {
            loadData();
        } else {
            loadFeed();
        }
        return view;
    }

    public void loadFeed() {
        // we need to find the feed with program data and set the bookmarks data
        String url = (String) extraConfig.get("url");

        if (url != null && !url.isEmpty()) {
            // Relative urls are joined to app.baseUrl with exactly one slash between them: base a/
            // with url b gives a/b, and so does base a with url /b.
            if (!url.startsWith("http")) {
                String baseUrl = AppConfig.getInstance().getString("app.baseUrl");
                if (baseUrl.endsWith("/")) {
                    baseUrl = baseUrl.substring(0, baseUrl.length() - 1);
                }
                if (!url.startsWith("/")) {
                    url = "/" + url;
                }
                url = baseUrl + url;
            }

            // Passes 3600 as the cache time argument; a null feed is ignored.
            CacheManager.getInstance(getContext()).getApi(url, null, 60 * 60, new CacheManager.CacheManagerListener() {
                @Override
                public void onSuccess(final Feed feed, boolean fromCache) {
                    ObjectMapper mapper = new ObjectMapper();
                    if (feed == null) {
                        return;
                    }
                    try {
                        Map<String, Object> feedData = mapper.readValue(feed.getResponse(), Map.class);
                        // Without itemsField nothing is stored and loadData is not called.
                        if (extraConfig.containsKey("itemsField")) {
                            Object foundItem = MapUtil.getByPath(feedData, (String) extraConfig.get("itemsField"));
                            // A list gives its first element wrapped as item, plus ministry when
                            // configured, and that wrapper is also kept as bookmarkData. An empty
                            // list leaves data unset, but loadData still runs.
                            if (foundItem instanceof ArrayList) {
                                if (((ArrayList) foundItem).size() > 0) {
                                    Map<String, Object> data = new HashMap<>();
                                    data.put("item", ((ArrayList) foundItem).get(0));
                                    if (extraConfig.containsKey("ministryItem")) {
                                        data.put("ministry", MapUtil.getByPath(feedData, (String) extraConfig.get("ministryItem")));
                                    }
                                    extraConfig.put("data", data);
                                    bookmarkData = data;
                                }
                            } else if (foundItem instanceof Map) {
                                // A map result becomes data directly, without the item wrapper and
                                // without updating bookmarkData.
                                extraConfig.put("data", foundItem);
                            }
                            loadData();
                        }

                    } catch (final IOException ioe) {
                        // Parse failures are only logged, so loadData is not called.
                        Log.e("feed", "error loading program detail feed", ioe);
                    }
                }
            });
        }
    }

    public abstract void loadData();

}
