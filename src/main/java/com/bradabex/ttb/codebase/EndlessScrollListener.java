/*
 * Asks a FeedAdapter for its next page whenever the list scrolls near its end, provided more pages
 * remain and no load is already running.
 */
package com.bradabex.ttb.codebase;

import android.widget.AbsListView;

public class EndlessScrollListener implements AbsListView.OnScrollListener {

    protected FeedAdapter adapter;
    protected int visibleThreshold = 5;

    public EndlessScrollListener(FeedAdapter adapter){
        this.adapter = adapter;
    }

    @Override
    public void onScrollStateChanged(AbsListView view, int scrollState) {

    }

    @Override
    public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
        // Loads when the rows not on screen number no more than the first visible index plus 5.
        // For example, with 20 rows, 10 visible and the first at 6, the check 10 <= 11 passes.
        if (adapter.getTotalPages() > 1 && adapter.getCurrentPage() < adapter.getTotalPages() && !adapter.isLoading() && totalItemCount - visibleItemCount <= (firstVisibleItem + this.visibleThreshold)) {
            adapter.loadFeed();
        }
    }

}
