package com.bradabex.ttb.codebase;

import android.app.Application;

import com.bradabex.ttb.codebase.room.RoomDb;
import com.bradabex.ttb.codebase.util.ActivityLifecycle;
import com.squareup.otto.Bus;

/**
 * Application base: opens the Room cache, watches the activity lifecycle for language refreshes
 * and owns the event bus that screens register on.
 */
public class CodeBaseMainApplication extends Application {

    protected Bus eventBus;

    @Override
    public void onCreate() {
        super.onCreate();

        eventBus = new Bus();

        RoomDb.Companion.init(this);

        registerActivityLifecycleCallbacks(new ActivityLifecycle());
    }

    public Bus getEventBus() {
        return eventBus;
    }
}
