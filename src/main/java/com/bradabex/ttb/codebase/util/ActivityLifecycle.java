/*
 * Counts started activities to tell when the whole app goes to the background and comes back, and
 * reloads the language feed after a long absence. Stopping the last activity records the time.
 * Starting the first one again compares that time with now and calls LanguageManager.loadFeed only
 * if more than 600 seconds passed.
 */
package com.bradabex.ttb.codebase.util;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;

import com.bradabex.ttb.codebase.LanguageManager;

public class ActivityLifecycle implements Application.ActivityLifecycleCallbacks {

    // Time in seconds between sessions issuing
    private static final int TIME_BETWEEN_SESSIONS_IN_SECONDS = 600;

    private int activeActivities = 0;
    /**
     * Zero until the first stop, so the very first start sees a gap of the whole epoch time and
     * always loads the feed.
     */
    private long backgroundTime;

    @Override
    public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
    }

    @Override
    public void onActivityStarted(Activity activity) {
        activeActivities++;
        if (activeActivities < 0) {
            activeActivities = 0;
        }

        if (activeActivities == 1) {
            long time = System.currentTimeMillis();
            // Example: the last stop at 1,000,000 ms and a start at 1,700,000 ms give 700 seconds,
            // over 600, so a session is created; exactly 600 seconds is not enough.
            long secondsAppWasBackground = (time - backgroundTime) / 1000;

            if (secondsAppWasBackground > TIME_BETWEEN_SESSIONS_IN_SECONDS) {
                createSession(activity);
            }
        }
    }

    @Override
    public void onActivityResumed(Activity activity) {
    }

    @Override
    public void onActivityPaused(Activity activity) {
    }

    @Override
    public void onActivityStopped(Activity activity) {
        activeActivities--;
        // The clamp keeps the count from going below zero if stops and starts arrive unbalanced.
        if (activeActivities < 0) {
            activeActivities = 0;
        }

        if (activeActivities == 0) {
            backgroundTime = System.currentTimeMillis();
        }
    }

    @Override
    public void onActivitySaveInstanceState(Activity activity, Bundle data) {
    }

    @Override
    public void onActivityDestroyed(Activity activity) {
    }

    private void createSession(Activity activity) {
        LanguageManager.loadFeed(activity.getApplication());
    }
}
