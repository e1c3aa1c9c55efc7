/*
 * Hosts a feed list screen. It inflates the layout, can add a filters row as a list header, and
 * hands its extraConfig map to a FeedAdapter that loads and pages rows into the ListView. The
 * adapter calls back for the progress bar, the filters view and the bookmarks, so these must exist
 * before the adapter is built. A filter change resets the adapter, then either fetches a new url
 * or rereads the held response under another items field.
 */
package com.bradabex.ttb.codebase;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewStub;
import android.widget.AdapterView;
import android.widget.HeaderViewListAdapter;
import android.widget.ListView;
import android.widget.ProgressBar;

import com.bradabex.ttb.R;

import java.util.ArrayList;
import java.util.Map;

public class FeedFragmentController extends BaseScreenFragment implements TableFilterListener {
    protected FeedAdapter adapter;
    protected TableFiltersView filtersView;
    protected ProgressBar feedLoading;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        View view = inflater.inflate(R.layout.feed_view, container, false);

        // Assigned before the adapter is constructed, because the constructor can call loadFeed,
        // which shows this progress bar.
        this.feedLoading = (ProgressBar)view.findViewById(R.id.feedLoading);

        this.setupHeader(view);

        this.setupBookmarks();

        ListView listView = (ListView)view.findViewById(R.id.listView);
        ViewStub feedheaderView = (ViewStub)view.findViewById(R.id.feedHeader);

        // Created before the adapter, because loadData makes this row visible once data arrives;
        // until then it stays INVISIBLE. Index 0 is the default, replaced by the saved index after
        // recreation.
        if(this.extraConfig.containsKey("filters")){
            this.filtersView = new TableFiltersView(getActivity().getBaseContext(), (Map)this.extraConfig.get("filters"), this);
            this.filtersView.setActiveFilter(0);
            if(savedInstanceState != null && savedInstanceState.containsKey("activeFilter")){
                this.filtersView.setActiveFilter(savedInstanceState.getInt("activeFilter"));
            }
            this.filtersView.setVisibility(View.INVISIBLE);

            listView.setHeaderDividersEnabled(true);
            listView.addHeaderView(this.filtersView);
        }

        // The adapter gets extraConfig itself rather than a copy, so later puts into extraConfig,
        // such as a filter's new url, reach the adapter. prefetch is true, so loading starts
        // inside the constructor.
        this.adapter = new FeedAdapter(getActivity().getBaseContext(), this, this.extraConfig, new ArrayList<Map<String, Object>>(), feedheaderView, true, savedInstanceState);
        this.adapter.feedheaderView = feedheaderView;

        listView.setAdapter(this.adapter);
        listView.setOnScrollListener(new EndlessScrollListener(this.adapter));



        listView.setOnItemClickListener(new AdapterView.OnItemClickListener(){


            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

                FeedAdapter adapter = null;

                // With a header view added, the ListView wraps FeedAdapter in a
                // HeaderViewListAdapter and counts the filters row as position 0, so clicked
                // position 1 is item 0.
                if(filtersView != null){
                    HeaderViewListAdapter headerAdapter = (HeaderViewListAdapter)parent.getAdapter();
                    adapter = (FeedAdapter)headerAdapter.getWrappedAdapter();
                    position = position - 1; //substracts from the clicked row the embedded header for filters
                }
                else{
                    adapter = (FeedAdapter)parent.getAdapter();
                }



                Map<String, Object> item = adapter.getItem(position);

                navigateOnClick(item, adapter.getFeedResponse());
            }
        });

        return view;
    }

    public ProgressBar getFeedLoading() {
        return feedLoading;
    }

    @Override
    public void onTableFilterChanged(String itemsField, Map<String, Object> data) {
        this.adapter.clearData();
        this.adapter.setCurrentPage(0);
        this.adapter.setTotalPages(0);

        if(data.containsKey("config")){
            this.extraConfig.putAll((Map)data.get("config"));
        }

        // A filter with its own itemsUrl is fetched from that url. Otherwise, since currentPage
        // was just reset to 0, the held response is reread with no request whenever the current
        // items field is known and differs from the new one. Every other case fetches again.
        if(data.containsKey("itemsUrl") && data.get("itemsUrl") != null){
            this.extraConfig.put("url", data.get("itemsUrl"));
            this.adapter.loadFeed();
        }
        else{
            //set the new total fields and pageField
            if(data.get("totalResultsField") != null){
                this.adapter.setCurrentTotalResultsField((String)data.get("totalResultsField"));
            }
            if(data.get("pageField") != null){
                this.adapter.setCurrentPageField((String)data.get("pageField"));
            }


            if(this.adapter.getCurrentItemsField() != null && !itemsField.equalsIgnoreCase(this.adapter.getCurrentItemsField()) && this.adapter.getCurrentPage() <= 0){
                this.adapter.setCurrentItemsField(itemsField);
                this.adapter.loadData();
            }
            else{
                this.adapter.setCurrentItemsField(itemsField);
                this.adapter.loadFeed();
            }
        }

    }

    public TableFiltersView getFiltersView() {
        return filtersView;
    }


    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if(this.adapter != null)
           this.adapter.onSaveInstanceState(outState);

        if(this.filtersView != null){
            outState.putInt("activeFilter", this.filtersView.getActiveFilter());
        }
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onResume() {
       super.onResume();
    }
}
