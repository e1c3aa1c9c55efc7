/*
 * Before each test, resetSingletons clears each listed class's static "instance" field and
 * FileProvider's path cache by reflection. The navigation helpers tap real views and then wait
 * with idleUntil, which advances the main looper in small steps. shown picks the current fragment
 * by its container, and texts collects visible strings, which the helpers use to find tabs and to
 * report failures.
 */
package com.bradabex.ttb;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import androidx.core.content.FileProvider;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import org.robolectric.RuntimeEnvironment;

import com.bradabex.ttb.codebase.AppConfig;
import com.bradabex.ttb.codebase.BookmarkManager;
import com.bradabex.ttb.codebase.DownloadManager;
import com.bradabex.ttb.codebase.TabsMainActivity;
import com.bradabex.ttb.codebase.util.CacheManager;
import com.bradabex.ttb.stubs.ContentServer;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.robolectric.Robolectric;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

/**
 * Base of the app's tests: the content stand-in runs for each test class, and the app's static
 * singletons (and FileProvider's cache) start empty for each test, as in a new process.
 */
public abstract class TestSupport {

    /**
     * One server serves all tests of a class. It is static because JUnit's class-level hooks are
     * static.
     */
    private static ContentServer server;

    @BeforeClass
    public static void startServer() throws Exception {
        // Binds the fixed port 18089. The server's creation fails if another instance already
        // holds that port.
        server = ContentServer.start();
    }

    @AfterClass
    public static void stopServer() {
        server.stop();
    }

    @Before
    public void resetSingletons() throws Exception {
        // Each listed class must declare a static field named "instance", or getDeclaredField
        // throws and every test fails. Setting it to null keeps the previous test's objects from
        // being reached through it.
        for (Class<?> singleton : new Class<?>[]{AppConfig.class, CacheManager.class, BookmarkManager.class, DownloadManager.class}) {
            Field field = singleton.getDeclaredField("instance");
            field.setAccessible(true);
            field.set(null, null);
        }
        // FileProvider keeps the download folder of the first test's app
        Field providerRoots = FileProvider.class.getDeclaredField("sCache");
        // Clearing the cache makes the next getUriForFile build its paths from the current test's
        // application.
        providerRoots.setAccessible(true);
        ((Map<?, ?>) providerRoots.get(null)).clear();
    }

    protected static Context context() {
        return RuntimeEnvironment.getApplication();
    }

    /** Stores a chosen language as the language screen does. */
    protected static void storeLanguage(String lang, String direction, boolean hasQA) {
        // commit writes synchronously, so an activity started right after this reads the values.
        // The translations are an empty JSON object.
        context().getSharedPreferences("translations", Context.MODE_PRIVATE).edit()
                .putString("lang", lang).putString("direction", direction).putBoolean("hasQA", hasQA)
                .putString("translations", "{}").commit();
    }

    /** The tabs screen as the app opens it for a stored English language. */
    protected static TabsMainActivity openTabs() {
        storeLanguage("en-US", "Left", true);
        // setup takes the activity through create, start, resume and visible.
        TabsMainActivity tabs = Robolectric.buildActivity(TabsMainActivity.class).setup().get();
        idleUntil("the first screen", () -> shown(tabs) != null && shown(tabs).getView() != null);
        return tabs;
    }

    /** Taps the tab with this title and waits for its screen. */
    protected static Fragment openTab(TabsMainActivity tabs, String title) {
        LinearLayout tabBar = tabs.findViewById(R.id.tabBar);
        for (int i = 0; i < tabBar.getChildCount(); i++) {
            // A tab matches when any visible text inside it equals the title.
            if (texts(tabBar.getChildAt(i)).contains(title)) {
                // The current fragment is recorded first, so the wait ends only when a different
                // fragment with a view is shown.
                Fragment before = shown(tabs);
                tabBar.getChildAt(i).performClick();
                idleUntil("the " + title + " screen", () -> shown(tabs) != before && shown(tabs).getView() != null);
                return shown(tabs);
            }
        }
        throw new AssertionError("no tab " + title + " in " + texts(tabBar));
    }

    /** Taps the program at this position of the Programs list and waits for its detail screen. */
    protected static ProgramDetailFragmentController openProgram(TabsMainActivity tabs, int position) {
        ListView list = shown(tabs).getView().findViewById(R.id.listView);
        // The adapter must have more than position + 1 rows. For example, position 0 needs at
        // least two rows, because row 0 is the filter bar.
        idleUntil("the programs", () -> list.getAdapter().getCount() > position + 1);
        shadowOf(list).performItemClick(position + 1); // row 0 is the filter bar
        idleUntil("the program", () -> shown(tabs) instanceof ProgramDetailFragmentController && shown(tabs).getView() != null);
        return (ProgramDetailFragmentController) shown(tabs);
    }

    /** The action button of a detail screen with this label. */
    protected static View actionButton(Fragment detail, String label) {
        ViewGroup actions = detail.getView().findViewById(R.id.actionView);
        for (int i = 0; i < actions.getChildCount(); i++) {
            // The label must match exactly, and every child of the action row must contain an
            // actionButtonLabel TextView.
            if (label.equals(((TextView) actions.getChildAt(i).findViewById(R.id.actionButtonLabel)).getText().toString())) {
                return actions.getChildAt(i);
            }
        }
        throw new AssertionError("no button " + label);
    }

    /** The screen shown in the main container of the tabs or the side menu. */
    protected static Fragment shown(FragmentActivity activity) {
        // The tabs activity shows its screens in realtabcontent; any other activity is looked up
        // in content_frame.
        int container = activity instanceof TabsMainActivity ? R.id.realtabcontent : R.id.content_frame;
        return activity.getSupportFragmentManager().findFragmentById(container);
    }

    /** Runs the main looper until the condition holds; fails after ten seconds. */
    public static void idleUntil(String what, BooleanSupplier condition) {
        // The deadline is measured in real time. Each pass advances looper time by only 10 ms and
        // then sleeps 10 ms, so that background threads such as HTTP requests can finish.
        long end = System.currentTimeMillis() + 10000;
        while (true) {
            // The looper is idled before the first check, so it advances at least once even when
            // the condition already holds.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
            if (condition.getAsBoolean()) {
                return;
            }
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out waiting for " + what);
            }
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        }
    }

    /** The texts of the visible TextViews below a view, in layout order. */
    public static List<String> texts(View view) {
        List<String> texts = new ArrayList<>();
        collectTexts(view, texts);
        return texts;
    }

    private static void collectTexts(View view, List<String> texts) {
        // Views that are INVISIBLE or GONE are skipped together with everything below them.
        // TextViews with empty text are left out.
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            texts.add(((TextView) view).getText().toString());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                collectTexts(((ViewGroup) view).getChildAt(i), texts);
            }
        }
    }
}
