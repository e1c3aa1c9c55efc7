/*
 * Fills a ListView with rows taken from a JSON feed that a config map describes. The constructor
 * reads field paths from the config and lets values saved in a Bundle override them. It then calls
 * initData, which either reuses a held response or fetches one through CacheManager in loadFeed.
 * Each parsed response goes to loadData, which appends its rows to the shared data list and
 * updates the paging counters from the response. On the first load only, loadData also fills the
 * header ViewStub and shows the fragment's filters; the loading flag is true while loadFeed waits
 * for its callback.
 */
package com.bradabex.ttb.codebase;

import android.content.Context;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewStub;
import android.widget.ArrayAdapter;

import com.bradabex.ttb.R;
import com.bradabex.ttb.codebase.room.Feed;
import com.bradabex.ttb.codebase.util.CacheManager;
import com.bradabex.ttb.codebase.util.MapUtil;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class FeedAdapter extends ArrayAdapter<Map<String, Object>> {
    protected Context context;
    protected Map<String, Object> config;
    protected FeedFragmentController fragment;
    protected boolean prefetch;
    /**
     * The same list passed to ArrayAdapter's super constructor, so adding to it or clearing it
     * changes what the ListView shows once notifyDataSetChanged runs.
     */
    protected List<Map<String, Object>> data;
    /**
     * The last parsed response: either a List whose elements are the rows, or a Map holding the
     * rows at currentItemsField. Only the Map form is written to a Bundle.
     */
    protected Object feedResponse;

    /**
     * Paths into a Map response, read with MapUtil.getByPath, for the rows, the current page
     * number and the total row count. They start from the config and can be replaced by filter
     * changes or by values restored from a Bundle.
     */
    protected String currentItemsField;
    protected String currentPageField;
    protected String currentTotalResultsField;

    protected ViewStub feedheaderView;

    /**
     * currentPage is the page number the last response reported, and 0 before any paged load.
     * totalPages is computed only from the first page's response.
     */
    protected int currentPage = 0;
    protected int totalPages = 0;

    /**
     * viewLoaded guards the one-time header and filter setup in loadData. loading is exposed
     * through isLoading and is set at the start of loadFeed's request and cleared in its callback.
     */
    protected boolean viewLoaded = false;
    protected boolean loading = false;


    public FeedAdapter(Context context, FeedFragmentController fragment, Map<String, Object> config, List<Map<String, Object>> data, ViewStub feedheaderView, boolean prefetch, Bundle bundle) {
        super(context, R.layout.list_withouticon_right, data);
        this.context = context;
        this.config = config;
        this.data = data;
        this.fragment = fragment;
        this.feedheaderView = feedheaderView;
        this.prefetch = prefetch;

        this.currentItemsField = MapUtil.getStringByPath(config, "itemsField");

        // pageField and totalResultsField stay null unless the config has them.
        if(config.containsKey("pageField")){
            this.currentPageField = MapUtil.getStringByPath(config, "pageField");
        }

        if(config.containsKey("totalResultsField")){
            this.currentTotalResultsField = MapUtil.getStringByPath(config, "totalResultsField");
        }

        // Saved values take precedence over the config, so a recreated adapter resumes with the
        // same response, page and fields without a request. A failure stops reading at that point
        // and keeps whatever was read before it.
        if(bundle != null){
            try{
                ObjectMapper objectMapper = new ObjectMapper();
                if(bundle.containsKey("feedResponse")){
                    // Parsed back as a Map, matching onSaveInstanceState, which writes only Map
                    // responses.
                    this.feedResponse = objectMapper.readValue(bundle.getString("feedResponse"), Map.class);
                }
                if(bundle.containsKey("currentPage")){
                    this.currentPage = bundle.getInt("currentPage");
                }
                if(bundle.containsKey("totalPages")){
                    this.totalPages = bundle.getInt("totalPages");
                }
                if(bundle.containsKey("currentItemsField")){
                    this.currentItemsField = bundle.getString("currentItemsField");
                }
                if(bundle.containsKey("currentPageField")){
                    this.currentPageField = bundle.getString("currentPageField");
                }
                if(bundle.containsKey("currentTotalResultsField")){
                    this.currentTotalResultsField = bundle.getString("currentTotalResultsField");
                }
            }
            catch(Exception ex){
                ex.printStackTrace();
            }
        }
        initData();

    }


    /**
     * Resets viewLoaded so that the next loadData builds the header. Inline data under the
     * config's data key skips the network. With no held response and prefetch false, nothing loads
     * until loadFeed is called.
     */
    public void initData(){
        this.viewLoaded = false;
        if(this.feedResponse != null){
            this.loadData();
        }
        else if(prefetch){
            if(this.config.get("data") != null){
                this.feedResponse = this.config.get("data");
                this.loadData();
            }
            else{
                loadFeed();
            }
        }
    }

    /**
     * Writes the response as JSON, along with the paging counters and field paths, under the keys
     * the constructor reads. A List response is not written, so a recreated adapter loads it again
     * through initData.
     */
    public void onSaveInstanceState(Bundle bundle){
        try{
            ObjectMapper objectMapper = new ObjectMapper();
            if(this.feedResponse instanceof Map){
                bundle.putString("feedResponse", objectMapper.writeValueAsString(this.feedResponse));
            }

            bundle.putInt("currentPage", this.currentPage);
            bundle.putInt("totalPages", this.totalPages);

            bundle.putString("currentItemsField", this.currentItemsField);
            bundle.putString("currentPageField", this.currentPageField);
            bundle.putString("currentTotalResultsField", this.currentTotalResultsField);

        }
        catch(Exception ex){
            Log.e("feed", "error saving feed state", ex);
        }
    }

    /**
     * Builds a new row through ListViewRowFactory on every call; convertView is not reused.
     */
    public View getView(int position, View convertView, ViewGroup parent) {
        Map<String, Object> item = data.get(position);
        ListViewRow listViewRow = ListViewRowFactory.createRowView(getContext(), config, item, parent);
        return listViewRow;
    }

    public void loadFeed(){
        String url = (String)this.config.get("url");
        // Does nothing when the config has no url.
        if(url != null && !url.isEmpty()){
            // The progress bar covers only the first load; later page loads run without it.
            if(!this.viewLoaded){
                this.fragment.getFeedLoading().setVisibility(View.VISIBLE);
            }

            // A relative url is joined to app.baseUrl with exactly one slash between them. Base B/
            // with url feeds, and base B with url /feeds, both give B/feeds.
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

            Map<String, String> queryParams = new HashMap<String, String>();
            // The requested page is one past currentPage: after a response that reported page 2,
            // the next request asks for page 3. The first request sends no page parameter.
            if(this.currentPage > 0){
                queryParams.put("page", "" + (this.currentPage + 1));
            }

            this.loading = true;
            CacheManager.getInstance(this.context).getApi(url, queryParams, 60 * 60, new CacheManager.CacheManagerListener() {
                @Override
                public void onSuccess(Feed feed, boolean inCache) {
                    ObjectMapper objectMapper = new ObjectMapper();
                    if(feed != null){
                        try{
                            feedResponse = objectMapper.readValue(feed.getResponse(), Object.class);

                            // With removeEmpty true and an emptyRowField set, rows whose value at
                            // that path is an empty list are dropped. Rows where the value is
                            // missing or is not a list stay. Rows are collected first and removed
                            // after the loop, because removing them inside the for-each would
                            // throw ConcurrentModificationException.
                            if(config.containsKey("removeEmpty") && (Boolean)config.get("removeEmpty") && config.containsKey("emptyRowField")){
                                List items = (List)MapUtil.getByPath((Map)feedResponse, currentItemsField);
                                Set toBeRemoved = new HashSet();
                                String key = config.get("emptyRowField").toString();

                                for(Map newsRow : (List<Map>)items){
                                    Object rowValue = MapUtil.getByPath(newsRow, key);
                                    if(rowValue instanceof List){
                                        if(((List)rowValue).size() == 0){
                                            toBeRemoved.add(newsRow);
                                        }
                                    }

                                }

                                items.removeAll(toBeRemoved);
                            }

                            fragment.getFeedLoading().setVisibility(View.GONE);
                            loadData();
                        }
                        catch(IOException ex){
                            fragment.getFeedLoading().setVisibility(View.GONE);
                            Log.e("feed", "error loading feed", ex);
                        }
                    }
                    else{
                        // A null feed ends the load without changing the rows.
                        loading = false;
                        fragment.getFeedLoading().setVisibility(View.GONE);
                        return;
                    }
                    loading = false;
                }
            });
        }
    }

    public boolean isLoading(){
        return this.loading;
    }

    /**
     * Appends rather than replaces, so successive pages accumulate. For a fresh list, call
     * clearData first, as onTableFilterChanged does.
     */
    public void loadData(){
        if(this.feedResponse instanceof ArrayList){
            data.addAll((ArrayList)this.feedResponse);
        }
        else if(this.feedResponse instanceof Map){
            List items = (List)MapUtil.getByPath(((Map)this.feedResponse), this.currentItemsField);

            data.addAll(items);
        }

        notifyDataSetChanged();

        // Paging is tracked only when an items field is known. For a Map response with a total at
        // currentTotalResultsField, the first page sets totalPages to ceil(total / count), where
        // count is the response's count field: 45 results at 10 per page give 5. currentPage then
        // takes the response's page field. With no total, or with a List response, both counters
        // reset to 0.
        if(this.currentItemsField != null){
            if(this.feedResponse instanceof  Map && MapUtil.getByPath((Map)this.feedResponse, this.currentTotalResultsField) != null){
                try{
                    int totalCount = Integer.parseInt(MapUtil.getByPath((Map)this.feedResponse, this.currentTotalResultsField).toString());
                    int rowsToLoad = Integer.parseInt(MapUtil.getByPath((Map)this.feedResponse, "count").toString());
                    if(this.currentPage == 0 && totalCount > 0 && rowsToLoad > 0){
                        this.totalPages = (int)Math.ceil(totalCount / (double)rowsToLoad);
                    }

                    this.currentPage = Integer.parseInt(MapUtil.getByPath((Map)this.feedResponse, this.currentPageField).toString());
                }
                catch(Exception ex){
                    // A missing or non-numeric count or page value stops the update here and
                    // leaves the counters as they were.
                    ex.printStackTrace();
                }


            }
            else{
                this.currentPage = 0;
                this.totalPages = 0;
            }
        }



        // Runs once per initData. ViewStub.inflate replaces the stub in its parent and cannot run
        // a second time, so later pages must not rebuild the header.
        if(!this.viewLoaded){
            if(this.config.get("screenHeader") != null){
                //build the header view based on the header config
                Map<String, Object> headerConfig = (Map<String, Object>)this.config.get("screenHeader");
                // CarouselView takes its images from the response at imagesField: either a
                // non-empty list, or a single string wrapped into a list. Without imagesField it
                // uses the static images list in the header config. If there are no images, no
                // carousel is built.
                if(((String) headerConfig.get("view")).equalsIgnoreCase("CarouselView")){
                    if(headerConfig.containsKey("imagesField")){
                        Object imagesData = MapUtil.getByPath((Map)this.feedResponse, (String) headerConfig.get("imagesField"));
                        ArrayList<String> images = null;
                        if(imagesData != null && imagesData instanceof ArrayList && ((ArrayList)imagesData).size() > 0){
                            images = (ArrayList<String>)imagesData;
                            this.setCarousel(images);
                        }
                        else if(imagesData != null && imagesData instanceof String){ //if there is a single image
                            images = new ArrayList<>();
                            images.add((String)imagesData);
                            this.setCarousel(images);
                        }
                    }
                    else{
                        ArrayList<String> images = (ArrayList<String>)headerConfig.get("images");
                        if(images != null && images.size() > 0){
                            this.setCarousel(images);
                        }
                    }

                }
                else if(((String) headerConfig.get("view")).equalsIgnoreCase("HeaderDetailView")){
                    this.createHeaderDetailView(headerConfig);
                }
            }

            // The filters row was added INVISIBLE in onCreateView and appears only once the first
            // data is in.
            if(this.fragment.getBookmarkGroup() != null){
                this.fragment.updateBookmarkButton();
            }

            if(this.fragment.getFiltersView() != null){
                this.fragment.getFiltersView().setVisibility(View.VISIBLE);
            }
        }

        this.viewLoaded = true;
    }

    /**
     * Inflates the carousel layout into the header stub and fixes its height to carousel_height
     * before passing it the images.
     */
    protected void setCarousel(ArrayList<?> images){
        feedheaderView.setLayoutResource(R.layout.carousel);
        CarouselView carouselView = (CarouselView)feedheaderView.inflate();
        ViewGroup.LayoutParams layoutParams = carouselView.getLayoutParams();
        layoutParams.height = (int) getContext().getResources().getDimension(R.dimen.carousel_height);
        carouselView.setLayoutParams(layoutParams);
        carouselView.setImages(images, this.fragment);
    }

    /**
     * The layout name is feedheader_detail plus AppConfig's text direction, looked up by name
     * through ResourceMap, so each direction can have its own layout. The header is filled from
     * this adapter's config.
     */
    protected void createHeaderDetailView(Map<String, Object> headerConfig){
        String layout = "feedheader_detail";
        String direction = AppConfig.getInstance().getTextDirection();
        layout += direction;
        Integer viewId = ResourceMap.getInstance().getLayoutId(this.context, layout);

        feedheaderView.setLayoutResource(viewId);
        FeedDetailHeaderView headerView = (FeedDetailHeaderView)feedheaderView.inflate();
        ViewGroup.LayoutParams layoutParams = headerView.getLayoutParams();
        layoutParams.height = (int) getContext().getResources().getDimension(R.dimen.feed_header_detail_height);
        headerView.setLayoutParams(layoutParams);
        headerView.setContent(headerConfig, this.config);
    }

    public Object getFeedResponse() {
        return this.feedResponse;
    }

    public void setFeedResponse(Object feedResponse) {
        this.feedResponse = feedResponse;
    }


    @Override
    public Map<String, Object> getItem(int position) {
        // Returns null instead of throwing when the position is at or past the end of the list.
        Map<String, Object> item = null;
        if(this.data.size() > position){
            item = this.data.get(position);
        }

        return item;
    }

    /**
     * Empties the shared list without notifying the ListView; the view updates when the next
     * loadData calls notifyDataSetChanged.
     */
    public void clearData(){
        this.data.clear();
    }

    public String getCurrentItemsField() {
        return currentItemsField;
    }

    public void setCurrentItemsField(String currentItemsField) {
        this.currentItemsField = currentItemsField;
    }

    public int getCurrentPage() {
        return currentPage;
    }

    /**
     * Setting 0 makes the next loadFeed omit the page parameter and lets loadData recompute
     * totalPages.
     */
    public void setCurrentPage(int currentPage) {
        this.currentPage = currentPage;
    }

    public int getTotalPages() {
        return totalPages;
    }

    public void setTotalPages(int totalPages) {
        this.totalPages = totalPages;
    }

    public String getCurrentPageField() {
        return currentPageField;
    }

    public void setCurrentPageField(String currentPageField) {
        this.currentPageField = currentPageField;
    }

    public String getCurrentTotalResultsField() {
        return currentTotalResultsField;
    }

    public void setCurrentTotalResultsField(String currentTotalResultsField) {
        this.currentTotalResultsField = currentTotalResultsField;
    }
}
