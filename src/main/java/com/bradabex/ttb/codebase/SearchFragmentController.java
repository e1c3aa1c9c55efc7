/*
 * Shows a search screen on top of the feed list behavior it inherits. It has a header with a text
 * field and an icon-font button, and a list backed by a FeedAdapter that starts empty. Pressing
 * the button hides the keyboard, resets the adapter and calls doSearch. doSearch builds an
 * absolute URL from extraConfig's "url" and fetches it through CacheManager with the query and
 * page. It then parses the JSON into the adapter and calls loadData. feedLoading is shown for the
 * duration of the request, while adapter, feedLoading and extraConfig are inherited fields.
 */
package com.bradabex.ttb.codebase;

import android.app.Activity;
import android.graphics.Color;
import android.os.Bundle;
import android.text.Html;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewStub;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;

import com.bradabex.ttb.R;
import com.bradabex.ttb.codebase.room.Feed;
import com.bradabex.ttb.codebase.util.CacheManager;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

public class SearchFragmentController extends FeedFragmentController {
    /**
     * Sent as the "page" parameter; this class never changes it, so each search asks for page 1.
     */
    protected int currentPage = 1;
    protected EditText editText;

    @Override
    public View onCreateView (LayoutInflater inflater,
                              ViewGroup container,
                              Bundle savedInstanceState) {

        View rootView = inflater.inflate(R.layout.search_view, container, false);
        feedLoading = ((ProgressBar) rootView.findViewById(R.id.feedLoading));
        setupHeader(rootView);
        addSettingsButton();

        RelativeLayout searchHeader = (RelativeLayout) rootView.findViewById(R.id.searchHeader);
        // The header color is optional, and Color.parseColor throws on a string it cannot parse.
        if(extraConfig.containsKey("searchBackgroundColor")){
            searchHeader.setBackgroundColor(Color.parseColor((String) extraConfig.get("searchBackgroundColor")));
        }

        final Button searchButton = (Button) rootView.findViewById(R.id.searchButton);
        // The button text is a single glyph that only renders with this icon font.
        searchButton.setTypeface(FontMap.getInstance().getTypeface(
                this.getActivity().getBaseContext(), "FontAwesome.otf"));
        searchButton.setText(Html.fromHtml("&#xf002;"));

        editText = (EditText) rootView.findViewById(R.id.editText);

        ListView listView = ((ListView) rootView.findViewById(R.id.listView));
        ViewStub feedHeader = ((ViewStub) rootView.findViewById(R.id.feedHeader));

        // Starts with an empty item list, so rows appear only after a search returns.
        adapter = new FeedAdapter(this.getActivity().getBaseContext(),
                this, extraConfig, new ArrayList<Map<String, Object>>(), feedHeader, false, savedInstanceState);
        listView.setAdapter(adapter);
        listView.setOnScrollListener(new EndlessScrollListener(adapter));

        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Reads the adapter back from the list, and the whole parsed response goes along
                // with the clicked item for navigation.
                FeedAdapter feedAdapter = (FeedAdapter) parent.getAdapter();
                Map<String, Object> item = feedAdapter.getItem(position);
                navigateOnClick(item, feedAdapter.getFeedResponse());
            }
        });

        searchButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                editText.clearFocus();
                InputMethodManager inputMethodManager =
                        (InputMethodManager) getActivity().getSystemService(
                                Activity.INPUT_METHOD_SERVICE);
                inputMethodManager.hideSoftInputFromWindow(
                        searchButton.getWindowToken(), 0);

                // Clears the old results and resets the page counters to 0, then redraws the
                // now-empty list before the new response arrives.
                adapter.clearData();
                adapter.setTotalPages(0);
                adapter.setCurrentPage(0);
                adapter.notifyDataSetChanged();
                doSearch();
            }
        });

        return rootView;
    }

    protected void doSearch() {
        feedLoading.setVisibility(View.VISIBLE);
        // String concatenation turns a missing key into "null", which then takes the relative
        // branch and becomes base URL + "/null".
        String feedUrl = "" + extraConfig.get("url");

        // if the URL is a relative URL, make it into an absolute URL by prepending the base URL
        if (!feedUrl.startsWith("http")) {
            // no scheme, relative URL
            String baseUrl = AppConfig.getInstance().getString("app.baseUrl");
            // Both slashes are normalized so exactly one separates the parts: a base ending in "/"
            // plus "feed/search" gives the base without its slash, followed by "/feed/search".
            if (baseUrl.endsWith("/")) {
                baseUrl = baseUrl.substring(0, baseUrl.length() -1);
            }
            if (!feedUrl.startsWith("/")) {
                feedUrl = "/" + feedUrl;
            }
            feedUrl = baseUrl + feedUrl;
        }

        Map<String,String> params = new HashMap<>();
        params.put("query", editText.getText().toString());
        params.put("page", "" + currentPage);
        // The local flag, which tells whether the result came from cache, is not used here.
        CacheManager.getInstance(getContext()).getApi(feedUrl, params, CacheManager.DEFAULT_LIFETIME, new CacheManager.CacheManagerListener() {
            @Override
            public void onSuccess(Feed feed, boolean local) {
                ObjectMapper objectMapper = new ObjectMapper();
                // A null feed only hides the indicator, and the list keeps whatever it showed.
                if (feed == null) {
                    feedLoading.setVisibility(View.GONE);
                    return;
                }
                try {
                    // Parses into a generic Object tree of maps and lists rather than a typed
                    // class.
                    adapter.setFeedResponse(objectMapper.readValue(feed.getResponse(), Object.class));
                    // If parsing throws, the loading indicator is hidden and the list is left
                    // unchanged.
                    feedLoading.setVisibility(View.GONE);
                    // Runs after the response is set, since it fills the list from that response.
                    adapter.loadData();
                } catch (IOException e) {
                    feedLoading.setVisibility(View.GONE);
                    Log.e("search", "error loading search feed", e);
                }
            }
        });
    }
}
