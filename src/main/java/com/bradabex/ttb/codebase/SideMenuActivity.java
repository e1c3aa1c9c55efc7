/*
 * Hosts the app's screens inside a navigation drawer. The drawer list is built from the configured
 * "tabs" list and filtered by language, required preference and hideTabs. hideTabs is filled by
 * background feed checks for tabs that declare "requiresItems". Tapping a row records currentTab,
 * recolors the visible rows, and swaps in the screen's fragment, resolved by reflection from its
 * "view" name. onStart registers on the event bus and rebuilds the list, a LanguageReloadedEvent
 * rebuilds it again, and onStop unregisters. currentTab and fragment are saved and restored when
 * the activity is recreated.
 */
package com.bradabex.ttb.codebase;

import android.app.Activity;
import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Html;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.app.ActionBarDrawerToggle;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import com.bradabex.ttb.R;
import com.bradabex.ttb.codebase.event.LanguageReloadedEvent;
import com.bradabex.ttb.codebase.room.Feed;
import com.bradabex.ttb.codebase.util.CacheManager;
import com.bradabex.ttb.codebase.util.MapUtil;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.squareup.otto.Subscribe;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class SideMenuActivity extends AppCompatActivity {

    private static final String TAG = "SideMenuActivity";

    /**
     * Screen name of the selected row. While it is null, onStart selects the first row and getView
     * applies no active colors.
     */
    private String currentTab;

    private DrawerLayout mDrawerLayout;
    private RelativeLayout mDrawerView;
    private ActionBarDrawerToggle mDrawerToggle;

    protected MenuListAdapter adapter;    
    private ListView menuList;

    /**
     * menuItems is the real backing list for MenuListAdapter's getItem and getCount, and the click
     * listener also reads it by position.
     */
    protected List<Map<String, Object>> menuItems = new ArrayList<>();
    /**
     * Screen names whose required-items feed came back empty. These screens are skipped whenever
     * the list is rebuilt with keepHiddenTabs true.
     */
    protected Set<String> hideTabs = new HashSet<>();

    /**
     * The fragment currently shown in content_frame. It is saved with the instance state and
     * consulted by onBackPressed.
     */
    protected Fragment fragment;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_sidemenu);

        mDrawerLayout = (DrawerLayout) findViewById(R.id.drawer_layout);

        mDrawerLayout.setDrawerShadow(R.drawable.drawer_shadow, GravityCompat.START);

        mDrawerView = (RelativeLayout) findViewById(R.id.left_drawer);

        menuList = (ListView) findViewById(R.id.menuList);
        menuList.setOnItemClickListener(new MenuItemClickListener());

        // The constructor runs loadData(false), which clears hideTabs and starts the feed checks.
        // The list passed in is not given to the ArrayAdapter, because the adapter reads menuItems
        // instead.
        adapter = new MenuListAdapter(this, new ArrayList<Map<String, Object>>());
        menuList.setAdapter(adapter);

        String strColor = AppConfig.getInstance().getString("tabBarSettings.backgroundColor");

        if(strColor != null) {
            menuList.setBackgroundColor(Color.parseColor(strColor));
        }

        menuList.setCacheColorHint(Color.TRANSPARENT);

        // Both drawer callbacks are empty, so opening or closing the drawer triggers nothing here
        // beyond the toggle's own behavior.
        mDrawerToggle = new ActionBarDrawerToggle(
                this,
                mDrawerLayout,
                R.string.drawer_open,
                R.string.drawer_close
        ) {

            @Override
            public void onDrawerClosed(View view) {
            }

            public void onDrawerOpened(View drawerView) {
            }
        };
        mDrawerLayout.setDrawerListener(mDrawerToggle);

        // The saved fragment is restored only when a currentTab was also saved, so the two stay in
        // step.
        if (savedInstanceState != null) {
            if (savedInstanceState.containsKey("currentTab")) {
                currentTab = savedInstanceState.getString("currentTab");
                fragment = getSupportFragmentManager().getFragment(savedInstanceState, "fragment");

            }
        }
    }

    @Override
    public void onStart() {
        super.onStart();

        ((CodeBaseMainApplication)getApplication()).getEventBus().register(this);

        // Rebuilds with keepHiddenTabs true. Tabs already found empty stay hidden and no new feed
        // checks start, since only loadData(false) starts them.
        adapter.loadData(true);

        if(currentTab == null){
            // With no selection yet, for example on a fresh launch, the first allowed row is
            // clicked. That runs MenuItemClickListener for position 0 and loads its screen.
            menuList.performItemClick(null,0,0);
        }
    }

    @Override
    public void onStop() {
        super.onStop();
        ((CodeBaseMainApplication)getApplication()).getEventBus().unregister(this);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        if (currentTab != null) {
            outState.putString("currentTab", currentTab);
        }
        if (fragment != null) {
            getSupportFragmentManager().putFragment(outState, "fragment", fragment);
        }

    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Activate the navigation drawer toggle
        if (mDrawerToggle.onOptionsItemSelected(item)) {
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Pass any configuration change to the drawer toggles
        if (mDrawerToggle != null) {
            mDrawerToggle.onConfigurationChanged(newConfig);
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        mDrawerLayout.isDrawerOpen(mDrawerView);
        return super.onPrepareOptionsMenu(menu);
    }

    public void openDrawer(){
        mDrawerLayout.openDrawer(Gravity.LEFT);
    }

    /**
     * Looks up the screen's config and turns its "view" name into a fragment class. For example,
     * "NewsViewController" becomes "NewsFragmentController". It tries the app's own package first,
     * then com.bradabex.ttb.codebase. If neither has the class, clazz stays null and the outer
     * catch logs the failure, so fragment keeps its old value. The drawer closes in every case.
     */
    protected void loadFragment(String screenName) {

        Map<String, Object> screenConfig = AppConfig.getInstance().getScreenConfig(screenName);
        Map<String, Object> config = (Map<String, Object>) screenConfig.get("config");

        String viewControllerClass = (String) screenConfig.get("view");
        viewControllerClass = viewControllerClass.replace("ViewController", "FragmentController");

        try {            
            Class<?> clazz = null;
            try {
                clazz = Class.forName(getPackageName() + "." + viewControllerClass);
            }catch(ClassNotFoundException ex) {
                try {
                    clazz = Class.forName("com.bradabex.ttb.codebase." + viewControllerClass);

                }catch(ClassNotFoundException ex2) {
                    Log.e(TAG, "could not find view class");
                }
            }

            fragment = BaseScreenFragment.instantiate(this, clazz.getName(), null, screenName, screenConfig, config);
            // replace() drops whatever fragment was in content_frame. This transaction does not
            // add to the back stack.
            getSupportFragmentManager().beginTransaction().replace(R.id.content_frame, fragment).commit();
        }catch(Exception ex){
            Log.e(TAG, "could not instantiate view controller : " + viewControllerClass, ex);
        }

        mDrawerLayout.closeDrawers();
    }

    @Override
    public void onBackPressed() {

        // A BaseScreenFragment can block the back press by returning false from
        // shouldOnBackPressed.
        if(fragment != null && fragment instanceof BaseScreenFragment){
            if(((BaseScreenFragment)fragment).shouldOnBackPressed() == false){
                return;
            }
        }

        // With back-stack entries, the fragment whose tag equals the top entry's name pops itself.
        // That tag must name a BaseScreenFragment. With an empty stack the default back behavior
        // runs.
        if(this.getSupportFragmentManager().getBackStackEntryCount() > 0){
            FragmentManager.BackStackEntry entry = this.getSupportFragmentManager().getBackStackEntryAt(this.getSupportFragmentManager().getBackStackEntryCount() - 1);

            BaseScreenFragment fragmentDetails = (BaseScreenFragment) this.getSupportFragmentManager().findFragmentByTag(entry.getName());
            fragmentDetails.popFragmentFromStack();
        }else {
            super.onBackPressed();
        }
    }

    /**
     * The language and requiredPref rules of a "tabs" entry, shared with the tab bar of
     * TabsMainActivity.
     */
    static boolean isTabAllowed(Context context, Map<String, Object> tab) {
        // "language" may be a list, matched exactly against the current id, or a single string,
        // compared ignoring case. A missing current id is compared as "". For example, ["en","fr"]
        // with current "de" fails, while "EN" with current "en" passes.
        if (MapUtil.getByPath(tab, "language") != null) {
            String preferedLangId = AppConfig.getInstance(context).getCurrentLanguageId();
            if (preferedLangId == null) {
                preferedLangId = "";
            }

            if (MapUtil.getByPath(tab, "language") instanceof List) {
                List<String> validLanguages = (List<String>) MapUtil.getByPath(tab, "language");
                if (!validLanguages.contains(preferedLangId)) {
                    return false;
                }
            } else if (!MapUtil.getStringByPath(tab, "language").equalsIgnoreCase(preferedLangId)) {
                return false;
            }
        }

        // A tab with "requiredPref" is allowed only when AppConfig reports that preference as
        // present.
        if (MapUtil.getByPath(tab, "requiredPref") != null) {
            String requiredPrefKey = MapUtil.getStringByPath(tab, "requiredPref");

            boolean hasPref = AppConfig.getInstance(context).hasPref(requiredPrefKey);
            if (hasPref == false) {
                return false;
            }
        }

        return true;
    }

    /**
     * Runs only between onStart and onStop, while the activity is registered. The language filter
     * can change which rows pass after a language reload, and hidden tabs stay hidden.
     */
    @Subscribe
    public void reloadMenuItems(LanguageReloadedEvent event){
        adapter.loadData(true);
    }

    /**
     * Reads rows from the activity's menuItems rather than the ArrayAdapter's own storage, which
     * is why getItem and getCount are overridden.
     */
    public class MenuListAdapter extends ArrayAdapter<Map<String, Object>> {

        protected Context context;

        public MenuListAdapter(SideMenuActivity context, List<Map<String, Object>> objects) {
            super(context, R.layout.sidemenu_item);

            this.context = context;

            loadData(false);
        }

        /**
         * keepHiddenTabs false clears hideTabs and starts one RequiredItemAsyncTask for each shown
         * tab with "requiresItems". true reuses hideTabs and starts no tasks. A tab is added first
         * and removed only when its check later reports no items.
         */
        void loadData(boolean keepHiddenTabs){
            menuItems.clear();
            if(keepHiddenTabs == false) {
                hideTabs.clear();
            }

            List<Object> tabs = AppConfig.getInstance(SideMenuActivity.this).getListObject("tabs");
            for (int i = 0; i < tabs.size(); i++) {
                Map<String, Object> tab = (Map<String, Object>) tabs.get(i);

                if (!isTabAllowed(context, tab)) {
                    continue;
                }

                final String screen = MapUtil.getStringByPath(tab, "screen");
                if (hideTabs.contains(screen)) {
                    continue;
                }

                menuItems.add(tab);

                if (keepHiddenTabs == false && tab.containsKey("requiresItems")) {
                    String url = MapUtil.getStringByPath(tab, "requiresItems.url");
                    String itemsField = MapUtil.getStringByPath(tab, "requiresItems.itemsField");

                    // On an empty feed the callback records the screen and rebuilds with true. The
                    // rebuild skips that screen and starts no further checks, so the callbacks
                    // cannot chain.
                    RequiredItemAsyncTask runner = new RequiredItemAsyncTask(SideMenuActivity.this, url, itemsField, new Runnable() {
                        @Override
                        public void run() {
                            hideTabs.add(screen);
                            adapter.loadData(true);
                        }
                    });
                    runner.execute();
                }
            }

            notifyDataSetChanged();
        }


        public Map<String, Object> getItem(int position) {
            return menuItems.get(position);
        }

        public View getView(int position, View convertView, ViewGroup parent) {
            ViewGroup viewGroup = null;

            // Positions at or beyond menuItems' size return null instead of a view.
            if(getCount() <= position){
                return null;
            }

            Map<String, Object> tabItem = getItem(position);

            // A new row is inflated on every call; convertView is not reused.
            LayoutInflater inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            if(inflater != null){
                viewGroup = (ViewGroup)inflater.inflate(R.layout.sidemenu_item, parent, false);

                String strColor = AppConfig.getInstance().getString("tabBarSettings.labelColor");

                // An "iconFile" entry shows a drawable and hides the glyph view. Otherwise "icon"
                // is rendered as HTML text in the FontAwesome typeface. Active coloring here
                // applies only to glyph icons and titles.
                if(tabItem.containsKey("iconFile")){
                    ImageView imageView = ((ImageView)viewGroup.findViewById(R.id.itemIconImage));
                    imageView.setVisibility(View.VISIBLE);

                    viewGroup.findViewById(R.id.itemIcon).setVisibility(View.GONE);

                    Drawable iconDrawable = ResourceMap.getInstance().getDrawableByName(context, tabItem.get("iconFile").toString());
                    imageView.setImageDrawable(iconDrawable);

                }else{
                    TextView iconView = ((TextView)viewGroup.findViewById(R.id.itemIcon));
                    iconView.setVisibility(View.VISIBLE);

                    viewGroup.findViewById(R.id.itemIconImage).setVisibility(View.GONE);

                    iconView.setText(Html.fromHtml(tabItem.get("icon").toString()));
                    iconView.setTypeface(FontMap.getInstance().getTypeface(SideMenuActivity.this.getBaseContext(), "FontAwesome.otf"));
                    if(strColor != null){
                        iconView.setTextColor(Color.parseColor(strColor));
                    }

                    if(currentTab != null && tabItem.get("screen").toString().equals(currentTab)){
                        String strColorActive = AppConfig.getInstance().getString("tabBarSettings.labelColorActive");
                        if(strColorActive != null){
                            iconView.setTextColor(Color.parseColor(strColorActive));
                        }
                    }
                }

                TextView itemTitleView = ((TextView)viewGroup.findViewById(R.id.itemTitle));

                // "title" is a translation key resolved through AppConfig, not the text shown.
                String title = AppConfig.getInstance().getTranslatedText((String)tabItem.get("title"));
                itemTitleView.setText(title);

                if(strColor != null){
                    itemTitleView.setTextColor(Color.parseColor(strColor));
                }

                if(currentTab != null && tabItem.get("screen").toString().equals(currentTab)){
                    String strColorActive = AppConfig.getInstance().getString("tabBarSettings.labelColorActive");
                    if(strColorActive != null){
                        itemTitleView.setTextColor(Color.parseColor(strColorActive));
                    }
                }
            }

            return viewGroup;
        }

        public int getCount() {
            return menuItems.size();
        }

    }

    /**
     * Fetches a tab's required-items feed and runs hideTab when the feed holds no items. Shared
     * with the tab bar of TabsMainActivity.
     */
    static class RequiredItemAsyncTask extends AsyncTask<Void, Void, Void>{

        private String  url, itemsField;
        private Activity activity;
        private Runnable hideTab;

        public RequiredItemAsyncTask(Activity activity, String url, String itemsField, Runnable hideTab){
            this.activity = activity;
            this.url = url;
            this.itemsField = itemsField;
            this.hideTab = hideTab;
        }

        @Override
        protected Void doInBackground(Void... params) {
            String url = this.url;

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

            CacheManager.getInstance(activity).getApi(url, null, 60 * 60, new CacheManager.CacheManagerListener() {
                @Override
                public void onSuccess(Feed feed, boolean fromCache) {
                    // A failed request (null feed) leaves the tab shown.
                    if (feed == null) {
                        return;
                    }
                    final String finalResponse = feed.getResponse();
                    // Parsing and hideTab run on the UI thread, because hideTab rebuilds the
                    // adapter and its views.
                    activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            try {
                                ObjectMapper mapper = new ObjectMapper();

                                Object json = mapper.readValue(finalResponse, Object.class);

                                // Hide the tab when its feed returns no items
                                if(json instanceof List){
                                    // A bare list response hides the tab only when it is empty.
                                    // For example, "[]" hides it and "[{}]" keeps it.
                                    if(((List)json).size() == 0){
                                        hideTab.run();
                                    }
                                }
                                else {
                                    // For an object response, itemsField must resolve to a list;
                                    // a missing or null field counts as no items.
                                    List<Map<String, Object>> subItems = (List<Map<String, Object>>) MapUtil.getByPath((Map<String, Object>) json, itemsField);
                                    if (subItems == null || subItems.size() == 0) {
                                        hideTab.run();
                                    }
                                }

                            } catch (IOException e) {
                                Log.e("sidemenu", "error loading side menu feed", e);
                            }
                        }
                    });
                }
            });

            // The task's result is not used. Any hiding happens later in the CacheManager
            // listener.
            return null;
        }

    }

    private class MenuItemClickListener implements ListView.OnItemClickListener {
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

            // Rows on screen are first reset to the plain colors and icons, and the tapped one is
            // then given the active style.
            Map<String, Object> menuItem = menuItems.get(position);
            // Recolors only rows that are on screen. Child i shows the adapter item that follows
            // the first visible row by i.
            for(int i = 0; i < menuList.getChildCount(); i++){
                ViewGroup viewGroup = (ViewGroup)menuList.getChildAt(i);
                // For example, when the first visible row is item 3, child 2 shows item 5.
                Map<String, Object> tabItem = adapter.getItem(menuList.getFirstVisiblePosition() + i);

                String strColor = AppConfig.getInstance().getString("tabBarSettings.labelColor");
                String strColorActive = AppConfig.getInstance().getString("tabBarSettings.labelColorActive");

                if(tabItem.containsKey("iconFile")){
                    ImageView imageView = ((ImageView)viewGroup.findViewById(R.id.itemIconImage));

                    Drawable iconDrawable = ResourceMap.getInstance().getDrawableByName(getBaseContext(), tabItem.get("iconFile").toString());
                    imageView.setImageDrawable(iconDrawable);

                    // Image icons switch to "iconFileActive" only on the tapped row, and only when
                    // that key exists. The other rows fall back to "iconFile".
                    if(menuList.getPositionForView(viewGroup) == position) {

                        if(tabItem.containsKey("iconFileActive")){
                            iconDrawable = ResourceMap.getInstance().getDrawableByName(getBaseContext(), tabItem.get("iconFileActive").toString());
                            imageView.setImageDrawable(iconDrawable);
                        }
                    }
                }
                else {
                    TextView iconView = ((TextView) viewGroup.findViewById(R.id.itemIcon));

                    iconView.setText(Html.fromHtml(tabItem.get("icon").toString()));
                    iconView.setTypeface(FontMap.getInstance().getTypeface(SideMenuActivity.this.getBaseContext(), "FontAwesome.otf"));
                    if (strColor != null) {
                        iconView.setTextColor(Color.parseColor(strColor));
                    }

                    if (menuList.getPositionForView(viewGroup) == position) {
                        if (strColorActive != null) {
                            iconView.setTextColor(Color.parseColor(strColorActive));
                        }
                    }
                }

                TextView itemTitleView = ((TextView)viewGroup.findViewById(R.id.itemTitle));
                if(strColor != null){
                    itemTitleView.setTextColor(Color.parseColor(strColor));
                }

                if(menuList.getPositionForView(viewGroup) == position) {
                    if (strColorActive != null) {
                        itemTitleView.setTextColor(Color.parseColor(strColorActive));
                    }
                }
            }

            // currentTab is updated after recoloring, so rows bound later by getView pick up the
            // active colors for this screen.
            final String selectedTab = (String)menuItem.get("screen");
            currentTab = selectedTab;

            loadFragment(selectedTab);
        }
    }
}
