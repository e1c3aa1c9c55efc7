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
import com.sun.net.httpserver.HttpServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.lang.reflect.Field;
import java.net.InetSocketAddress;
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

    private static Answer post(String url) {
        Answer answer = new Answer();
        CacheManager.getInstance(context()).postApi(url, null, 3600, (feed, inCache) -> {
            answer.feed = feed;
            answer.inCache = inCache;
        });
        return answer;
    }

    /** Stores a copy for url as an earlier answer would have, long stale. */
    private static void storeStale(String url, String response) {
        RoomDb.Companion.getInstance().insert(new Feed(url + ":languageId=ar-EG", response, 0));
        idleUntil("the stored copy", () -> stored(url + ":languageId=ar-EG") != null);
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
    public void theKeySortsTheParametersAndAFailedRequestFallsBackToTheStoredCopy() throws Exception {
        storeLanguage("ar-EG", "Right", false);
        AppConfig.getInstance(context());
        Map<String, String> params = new HashMap<>();
        params.put("query", "grace");
        params.put("page", "1");
        Answer search = get(PROGRAMS, params, 3600);
        idleUntil("the search", () -> search.inCache != null);
        idleUntil("the stored search", () -> stored(PROGRAMS + ":languageId=ar-EG:page=1:query=grace") != null);

        // a failed request with nothing stored answers null
        Answer nothing = get("http://127.0.0.1:18089/missing-too.json", null, 3600);
        idleUntil("the failure", () -> nothing.inCache != null);
        assertNull(nothing.feed);
        assertFalse(nothing.inCache);

        // with a stored copy, a failed GET or POST answers it, whatever the error body
        HttpServer htmlErrors = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        htmlErrors.createContext("/", exchange -> {
            byte[] page = "<html><body>Server error</body></html>".getBytes();
            exchange.getResponseHeaders().set("Content-Type", "text/html");
            exchange.sendResponseHeaders(500, page.length);
            exchange.getResponseBody().write(page);
            exchange.close();
        });
        htmlErrors.start();
        try {
            String missing = "http://127.0.0.1:18089/missing.json";
            String broken = "http://127.0.0.1:" + htmlErrors.getAddress().getPort() + "/feed.json";
            storeStale(missing, "{\"kept\":true}");
            storeStale(broken, "{\"kept\":\"html\"}");
            for (Answer fallback : new Answer[]{get(missing, null, 3600), get(broken, null, 3600), post(missing)}) {
                idleUntil("the fallback", () -> fallback.inCache != null);
                assertTrue(fallback.inCache);
                assertTrue(fallback.feed.getResponse().startsWith("{\"kept\":"));
            }
        } finally {
            htmlErrors.stop(0);
        }

        // a POST answered with a list
        Answer languages = post("http://127.0.0.1:18089/languages.json");
        idleUntil("the languages", () -> languages.inCache != null);
        assertTrue(languages.feed.getResponse().startsWith("[{"));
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
