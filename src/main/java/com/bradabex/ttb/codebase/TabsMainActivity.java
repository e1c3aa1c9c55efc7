package com.bradabex.ttb.codebase;

import android.graphics.Color;
import android.os.Bundle;
import android.text.Html;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;

import com.bradabex.ttb.R;
import com.bradabex.ttb.codebase.event.LanguageReloadedEvent;
import com.bradabex.ttb.codebase.util.MapUtil;
import com.squareup.otto.Subscribe;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Tab-bar main screen, the twin of SideMenuActivity. The tabs come from the "tabs" config under
 * the same rules as the side menu, and the chosen tab's screen is shown in realtabcontent.
 */
public class TabsMainActivity extends FragmentActivity {

    protected String currentTab;

    /**
     * The screen now shown in the current tab: its root screen or a screen pushed on it.
     */
    protected ScreenInfo currentScreen;

    protected List<Map<String, Object>> tabItems = new ArrayList<>();

    /**
     * Screen names hidden because their required-items feed returned no items.
     */
    protected Set<String> hideTabs = new HashSet<>();

    protected LinearLayout tabBar;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_tabs);

        tabBar = (LinearLayout) findViewById(R.id.tabBar);

        String strColor = AppConfig.getInstance(this).getString("tabBarSettings.backgroundColor");
        if (strColor != null) {
            findViewById(R.id.tabscrollcontainer).setBackgroundColor(Color.parseColor(strColor));
        }

        // The restored fragment manager shows the screen of the saved tab again.
        if (savedInstanceState != null) {
            currentTab = savedInstanceState.getString("currentTab");
        }

        loadTabs(false);
    }

    @Override
    public void onStart() {
        super.onStart();

        ((CodeBaseMainApplication) getApplication()).getEventBus().register(this);

        if (currentTab == null && tabItems.size() > 0) {
            selectTab((String) tabItems.get(0).get("screen"));
        }
    }

    @Override
    public void onStop() {
        super.onStop();
        ((CodeBaseMainApplication) getApplication()).getEventBus().unregister(this);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        if (currentTab != null) {
            outState.putString("currentTab", currentTab);
        }
    }

    @Subscribe
    public void reloadTabs(LanguageReloadedEvent event) {
        loadTabs(true);
    }

    /**
     * Rebuilds the tab bar. A full load (keepHiddenTabs false) forgets hidden tabs and checks each
     * requiresItems feed again.
     */
    protected void loadTabs(boolean keepHiddenTabs) {
        tabItems.clear();
        if (!keepHiddenTabs) {
            hideTabs.clear();
        }

        List<Object> tabs = AppConfig.getInstance(this).getListObject("tabs");
        for (Object tabObject : tabs) {
            Map<String, Object> tab = (Map<String, Object>) tabObject;
            if (!SideMenuActivity.isTabAllowed(this, tab)) {
                continue;
            }

            final String screen = MapUtil.getStringByPath(tab, "screen");
            if (hideTabs.contains(screen)) {
                continue;
            }

            tabItems.add(tab);

            if (!keepHiddenTabs && tab.containsKey("requiresItems")) {
                new SideMenuActivity.RequiredItemAsyncTask(this,
                        MapUtil.getStringByPath(tab, "requiresItems.url"),
                        MapUtil.getStringByPath(tab, "requiresItems.itemsField"),
                        new Runnable() {
                            @Override
                            public void run() {
                                hideTabs.add(screen);
                                loadTabs(true);
                            }
                        }).execute();
            }
        }

        updateTabViews();
    }

    protected void updateTabViews() {
        tabBar.removeAllViews();

        String strColor = AppConfig.getInstance().getString("tabBarSettings.labelColor");
        String strColorActive = AppConfig.getInstance().getString("tabBarSettings.labelColorActive");

        for (final Map<String, Object> tab : tabItems) {
            final String screen = (String) tab.get("screen");
            boolean active = screen.equals(currentTab);
            String color = active && strColorActive != null ? strColorActive : strColor;

            ViewGroup tabView = (ViewGroup) getLayoutInflater().inflate(R.layout.sidemenu_item, tabBar, false);

            ImageView iconImage = (ImageView) tabView.findViewById(R.id.itemIconImage);
            TextView iconView = (TextView) tabView.findViewById(R.id.itemIcon);
            if (tab.containsKey("iconFile")) {
                iconView.setVisibility(View.GONE);
                String iconFile = (active && tab.containsKey("iconFileActive")) ? (String) tab.get("iconFileActive") : (String) tab.get("iconFile");
                iconImage.setImageDrawable(ResourceMap.getInstance().getDrawableByName(this, iconFile));
            } else {
                iconImage.setVisibility(View.GONE);
                iconView.setText(Html.fromHtml(tab.get("icon").toString()));
                iconView.setTypeface(FontMap.getInstance().getTypeface(getBaseContext(), "FontAwesome.otf"));
            }

            TextView titleView = (TextView) tabView.findViewById(R.id.itemTitle);
            titleView.setText(AppConfig.getInstance().getTranslatedText((String) tab.get("title")));
            titleView.setTypeface(AppConfig.getInstance().getCurrentFont(titleView.getTypeface()));

            if (color != null) {
                iconView.setTextColor(Color.parseColor(color));
                titleView.setTextColor(Color.parseColor(color));
            }

            tabView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    selectTab(screen);
                }
            });
            tabBar.addView(tabView);
        }
    }

    /**
     * Shows the root screen of a tab; screens pushed on the previous tab are dropped.
     */
    protected void selectTab(String screen) {
        currentTab = screen;

        FragmentManager fragmentManager = getSupportFragmentManager();
        fragmentManager.popBackStackImmediate(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);

        BaseScreenFragment fragment = BaseScreenFragment.instantiate(this, null, screen, null);
        fragmentManager.beginTransaction().replace(R.id.realtabcontent, fragment).commit();

        ScreenInfo screenInfo = fragment.getScreenInfo();
        screenInfo.fragment = fragment;
        setCurrentFragment(screenInfo);

        updateTabViews();
    }

    public void setCurrentFragment(ScreenInfo screenInfo) {
        currentScreen = screenInfo;
    }

    @Override
    public void onBackPressed() {
        if (currentScreen != null && currentScreen.fragment instanceof BaseScreenFragment) {
            // The shown screen can veto Back by returning false.
            if (!((BaseScreenFragment) currentScreen.fragment).shouldOnBackPressed()) {
                return;
            }
        }

        FragmentManager fragmentManager = getSupportFragmentManager();
        if (fragmentManager.getBackStackEntryCount() > 0) {
            FragmentManager.BackStackEntry entry = fragmentManager.getBackStackEntryAt(fragmentManager.getBackStackEntryCount() - 1);
            BaseScreenFragment fragmentDetails = (BaseScreenFragment) fragmentManager.findFragmentByTag(entry.getName());
            fragmentDetails.popFragmentFromStack();
        } else {
            super.onBackPressed();
        }
    }
}
