/*
 * Checks which root screens the app shows and how they are reached: the tab bar, tab rules driven
 * by the stored language and its flags, the side menu variant, and the settings button. Tab and
 * menu titles are read as rendered texts and compared after icon glyphs are stripped. AppConfig
 * and SharedPreferences are changed before an activity starts so that its screens read the new
 * values.
 */
package com.bradabex.ttb;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.bradabex.ttb.codebase.AppConfig;
import com.bradabex.ttb.codebase.BookmarksFragmentController;
import com.bradabex.ttb.codebase.CodeBaseMainApplication;
import com.bradabex.ttb.codebase.FeedFragmentController;
import com.bradabex.ttb.codebase.SearchFragmentController;
import com.bradabex.ttb.codebase.SettingsActivity;
import com.bradabex.ttb.codebase.SideMenuActivity;
import com.bradabex.ttb.codebase.TabsMainActivity;
import com.bradabex.ttb.codebase.event.LanguageReloadedEvent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.Arrays;
import java.util.List;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class MainScreensTest extends TestSupport {

    /**
     * Reads every text in the tab bar, icon glyphs included, so callers strip them with
     * withoutIcons.
     */
    private static List<String> tabTitles(TabsMainActivity tabs) {
        return texts(tabs.findViewById(R.id.tabBar));
    }

    @Test
    public void tabsShowTheAllowedTabsAndChoosingOneShowsItsScreen() {
        TabsMainActivity tabs = openTabs();
        assertTrue(shown(tabs) instanceof FeedFragmentController);
        // Events is hidden once its requiresItems feed answers with no items
        idleUntil("Events to go", () -> !tabTitles(tabs).contains("Events"));
        assertEquals(Arrays.asList("Programs", "Series", "Search", "Bookmarks", "Downloads", "Q&A", "Resources", "About"),
                withoutIcons(tabTitles(tabs)));

        assertTrue(openTab(tabs, "Search") instanceof SearchFragmentController);
        assertTrue(openTab(tabs, "Bookmarks") instanceof BookmarksFragmentController);
    }

    /** The tab bar's texts are icon glyph, title, icon glyph, title, ... but for image icons. */
    private static List<String> withoutIcons(List<String> texts) {
        // Any one-character text at or above U+F000 counts as an icon glyph and is removed. The
        // list passed in is changed in place and returned.
        texts.removeIf(text -> text.length() == 1 && text.charAt(0) >= '\uf000');
        return texts;
    }

    @Test
    public void tabRulesFollowTheLanguageAndItsFlags() {
        storeLanguage("ar-EG", "Left", true);
        TabsMainActivity tabs = Robolectric.buildActivity(TabsMainActivity.class).setup().get();
        // the language refresh of the first start stores ar-EG's non-empty translations and flags
        idleUntil("the Arabic tab titles", () -> tabTitles(tabs).contains("البرامج"));
        // The stored translations have no About entry after the refresh.
        assertFalse(tabs.getSharedPreferences("translations", 0).getString("translations", "").contains("About"));
        List<String> titles = withoutIcons(tabTitles(tabs));
        // Q&A needs hasQA, Resources lists only en-US, About names en-us alone, Events has no items
        assertEquals(Arrays.asList("البرامج", "السلاسل", "بحث", "المفضلة", "التنزيلات"), titles);

        // Setting hasQA and posting LanguageReloadedEvent updates the tabs synchronously: the Q&A
        // title is checked with no idle in between.
        tabs.getSharedPreferences("translations", 0).edit().putBoolean("hasQA", true).commit();
        ((CodeBaseMainApplication) tabs.getApplication()).getEventBus().post(new LanguageReloadedEvent());
        assertTrue(tabTitles(tabs).contains("أسئلة"));
    }

    @Test
    @Config(qualifiers = "h240dp") // the menu scrolls
    public void sideMenuListsTheTabsAndLoadsTheChosenScreen() {
        storeLanguage("en-US", "Left", true);
        ((Map<String, Object>) AppConfig.getInstance(context()).getObject("app")).put("useSideMenu", true);
        // a requiresItems feed without its items field counts as empty too
        for (Map<String, Object> tab : (List<Map<String, Object>>) AppConfig.getInstance().getObject("tabs")) {
            if (tab.containsKey("requiresItems")) {
                ((Map<String, Object>) tab.get("requiresItems")).put("itemsField", "schedule");
            }
        }

        // MainActivity only forwards: it starts SideMenuActivity and finishes itself, so the menu
        // is built from that forwarded intent.
        MainActivity main = Robolectric.setupActivity(MainActivity.class);
        Intent next = shadowOf(main).getNextStartedActivity();
        assertEquals(SideMenuActivity.class.getName(), next.getComponent().getClassName());
        assertTrue(main.isFinishing());

        SideMenuActivity menu = Robolectric.buildActivity(SideMenuActivity.class, next).setup().get();
        ListView menuList = menu.findViewById(R.id.menuList);
        idleUntil("the first screen", () -> shown(menu) instanceof FeedFragmentController && shown(menu).getView() != null);
        // Eight rows once the Events entry is removed, because its feed now lacks the schedule
        // field it is told to read.
        idleUntil("Events to go", () -> menuList.getAdapter().getCount() == 8);

        // The short screen lets the menu scroll, so selecting 1 moves the first visible row to 1.
        // After that, child 0 is the Series row and item 2 is Search.
        menuList.setSelection(1);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, menuList.getFirstVisiblePosition());
        shadowOf(menuList).performItemClick(2);
        idleUntil("the search screen", () -> shown(menu) instanceof SearchFragmentController);
        // the rows keep their own icons: Series first
        assertEquals("\uf03a", ((TextView) menuList.getChildAt(0).findViewById(R.id.itemIcon)).getText().toString());

        // settings moves to the right button beside the menu button
        View settings = shown(menu).getView().findViewById(R.id.rightButton);
        assertEquals(View.VISIBLE, settings.getVisibility());
        settings.performClick();
        assertEquals(SettingsActivity.class.getName(), shadowOf(menu).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void rootScreensOpenTheLanguageScreenFromTheSettingsButton() {
        TabsMainActivity tabs = openTabs();
        // A root screen's left button is the settings button, and it opens SettingsActivity as a
        // separate activity.
        View settings = ((FeedFragmentController) shown(tabs)).getLeftButton();
        assertEquals(View.VISIBLE, settings.getVisibility());

        settings.performClick();

        assertEquals(SettingsActivity.class.getName(), shadowOf(tabs).getNextStartedActivity().getComponent().getClassName());
    }
}
