package com.bradabex.ttb;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.net.ConnectivityManager;
import android.os.Looper;

import com.bradabex.ttb.codebase.AppConfig;
import com.bradabex.ttb.codebase.CodeBaseMainApplication;
import com.bradabex.ttb.codebase.event.LanguageReloadedEvent;
import com.bradabex.ttb.codebase.room.Feed;
import com.bradabex.ttb.codebase.room.RoomDb;
import com.bradabex.ttb.codebase.util.ActivityLifecycle;
import com.bradabex.ttb.codebase.util.CacheManager;
import com.squareup.otto.Subscribe;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class CacheAndLanguageTest extends TestSupport {

    private static final String PROGRAMS = "http://127.0.0.1:18089/programs.json";

    /** One answer of the cache: the feed and whether it came from the store. */
    private static final class Answer {
        Feed feed;
        Boolean inCache;
    }

    private static Answer get(String url, Map<String, String> params, int lifetime) {
        Answer answer = new Answer();
        CacheManager.getInstance(context()).getApi(url, params, lifetime, (feed, inCache) -> {
            answer.feed = feed;
            answer.inCache = inCache;
        });
        return answer;
    }

    private static Feed stored(String slug) {
        Feed[] found = new Feed[1];
        boolean[] done = new boolean[1];
        RoomDb.Companion.getInstance().findBySlug(slug, new RoomDb.FindResponse() {
            @Override
            public void feedFound(Feed feed) {
                found[0] = feed;
                done[0] = true;
            }

            @Override
            public void feedNotFound() {
                done[0] = true;
            }
        });
        idleUntil("the store", () -> done[0]);
        return found[0];
    }

    @Test
    public void responsesAreStoredAndServedWhileFreshOrOffline() {
        storeLanguage("en-US", "Left", true);
        AppConfig.getInstance(context());

        Answer first = get(PROGRAMS, null, 3600);
        idleUntil("the first answer", () -> first.inCache != null);
        assertFalse(first.inCache);
        idleUntil("the stored copy", () -> stored(PROGRAMS + ":languageId=en-US") != null);

        Answer fresh = get(PROGRAMS, null, 3600);
        idleUntil("the fresh copy", () -> fresh.inCache != null);
        assertTrue(fresh.inCache);
        assertEquals(first.feed.getResponse(), fresh.feed.getResponse());

        Answer stale = get(PROGRAMS, null, -1);
        idleUntil("the stale copy fetched again", () -> stale.inCache != null);
        assertFalse(stale.inCache);

        shadowOf((ConnectivityManager) context().getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        Answer offline = get(PROGRAMS, null, -1);
        idleUntil("the offline copy", () -> offline.inCache != null);
        assertTrue(offline.inCache);
    }

    @Test
    public void theKeySortsTheParametersAndAFailedRequestFallsBackToTheStoredCopy() {
        storeLanguage("ar-EG", "Right", false);
        AppConfig.getInstance(context());
        Map<String, String> params = new HashMap<>();
        params.put("query", "grace");
        params.put("page", "1");
        Answer search = get(PROGRAMS, params, 3600);
        idleUntil("the search", () -> search.inCache != null);
        idleUntil("the stored search", () -> stored(PROGRAMS + ":languageId=ar-EG:page=1:query=grace") != null);

        String missing = "http://127.0.0.1:18089/missing.json";
        Answer nothing = get("http://127.0.0.1:18089/missing-too.json", null, 3600);
        RoomDb.Companion.getInstance().insert(new Feed(missing + ":languageId=ar-EG", "{\"kept\":true}", 0));
        idleUntil("the stored copy", () -> stored(missing + ":languageId=ar-EG") != null);
        Answer fallback = get(missing, null, 3600);
        idleUntil("the fallback", () -> fallback.inCache != null);
        assertFalse(fallback.inCache);
        assertEquals("{\"kept\":true}", fallback.feed.getResponse());
        long end = System.currentTimeMillis() + 300;
        idleUntil("a while", () -> System.currentTimeMillis() > end);
        assertNull(nothing.inCache);
    }

    @Test
    public void feedsAreStaleOnlyPastTheirLifetime() {
        long now = System.currentTimeMillis();
        assertTrue(new Feed("a", "", now - 61000).needsRefresh(60));
        assertFalse(new Feed("a", "", now - 60900).needsRefresh(60));
        assertTrue(new Feed("a", "", 0).needsRefresh(60));
    }

    /** Counts the language reloads posted on the app's bus. */
    public static class ReloadCounter {
        public final List<LanguageReloadedEvent> events = new ArrayList<>();

        @Subscribe
        public void reloaded(LanguageReloadedEvent event) {
            events.add(event);
        }
    }

    /** Moves the time the app went to the background that many seconds back. */
    private static void awaySince(ActivityLifecycle lifecycle, int seconds) throws Exception {
        Field backgroundTime = ActivityLifecycle.class.getDeclaredField("backgroundTime");
        backgroundTime.setAccessible(true);
        backgroundTime.setLong(lifecycle, System.currentTimeMillis() - seconds * 1000L);
    }

    @Test
    public void aSessionStartsOnlyAfterMoreThan600SecondsAway() throws Exception {
        storeLanguage("en-US", "Left", true);
        ReloadCounter counter = new ReloadCounter();
        ((CodeBaseMainApplication) context()).getEventBus().register(counter);
        Activity activity = Robolectric.buildActivity(Activity.class).get();
        ActivityLifecycle lifecycle = new ActivityLifecycle();

        lifecycle.onActivityStarted(activity);
        idleUntil("the first session", () -> counter.events.size() == 1);

        lifecycle.onActivityStopped(activity);
        awaySince(lifecycle, 599);
        lifecycle.onActivityStarted(activity);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals(1, counter.events.size());

        lifecycle.onActivityStopped(activity);
        awaySince(lifecycle, 602);
        lifecycle.onActivityStarted(activity);
        idleUntil("the second session", () -> counter.events.size() == 2);
    }
}
