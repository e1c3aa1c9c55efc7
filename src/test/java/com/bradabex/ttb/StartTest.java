/*
 * Checks where the app goes at launch and what choosing a language stores. Without a stored
 * language, MainActivity starts the language screen. With one, it starts the tabs and finishes.
 * Picking a row on the language screen stores the language, its text direction, its Q&A flag and
 * its translations from the content server, and then starts the tabs.
 */
package com.bradabex.ttb;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.SharedPreferences;
import android.widget.ListView;
import android.widget.TextView;

import com.bradabex.ttb.codebase.AppConfig;

import com.bradabex.ttb.codebase.SettingsActivity;
import com.bradabex.ttb.codebase.TabsMainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class StartTest extends TestSupport {

    @Test
    public void firstLaunchOpensTheLanguageScreen() {
        // Preferences start empty in each Robolectric test, so no language is stored.
        MainActivity main = Robolectric.setupActivity(MainActivity.class);

        Intent next = shadowOf(main).getNextStartedActivity();
        assertEquals(SettingsActivity.class.getName(), next.getComponent().getClassName());
    }

    @Test
    public void launchWithAStoredLanguageOpensTheTabsAndFinishes() {
        storeLanguage("en-US", "Left", true);

        MainActivity main = Robolectric.setupActivity(MainActivity.class);

        Intent next = shadowOf(main).getNextStartedActivity();
        assertEquals(TabsMainActivity.class.getName(), next.getComponent().getClassName());
        // MainActivity finishes, so Back from the tabs does not return to it.
        assertTrue(main.isFinishing());
    }

    @Test
    public void choosingALanguageStoresItAndOpensTheMainScreen() {
        SettingsActivity settings = Robolectric.setupActivity(SettingsActivity.class);
        ListView list = settings.findViewById(R.id.listView);
        // The rows come from the content server's language feed, which arrives asynchronously. The
        // adapter is awaited first and the laid-out rows second.
        idleUntil("the language feed", () -> list.getAdapter().getCount() == 2);
        idleUntil("the rows", () -> list.getChildCount() == 2);
        assertEquals("English", texts(list.getChildAt(0)).get(0));
        // a language with a font in "fonts" is listed in it
        TextView arabic = list.getChildAt(1).findViewById(R.id.label);
        // The row uses the same Typeface instance that AppConfig holds for ar-EG.
        assertSame(AppConfig.getInstance().getCustomFontForLanguage("ar-EG"), arabic.getTypeface());

        shadowOf(list).performItemClick(1);

        SharedPreferences prefs = settings.getSharedPreferences("translations", 0);
        assertEquals("ar-EG", prefs.getString("lang", null));
        // The stored "Right" maps to the config's "_right" text direction.
        assertEquals("Right", prefs.getString("direction", null));
        assertEquals("_right", AppConfig.getInstance().getTextDirection());
        // The default is true, so false shows that the chosen language's flag was written.
        assertEquals(false, prefs.getBoolean("hasQA", true));
        String translations = prefs.getString("translations", "");
        // The first argument is the failure message. The stored translations must contain the word
        // checked here and must not contain the English "About".
        assertTrue(translations, translations.contains("رجوع") && !translations.contains("About"));
        Intent next = shadowOf(settings).getNextStartedActivity();
        assertEquals(TabsMainActivity.class.getName(), next.getComponent().getClassName());
    }
}
