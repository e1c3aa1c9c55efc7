// Stand-in for Firebase Analytics (com.google.firebase:firebase-analytics), an analytics service
// that is not served here and not rebuilt: it only logs the screens that the app reports.
package com.google.firebase.analytics;

import android.app.Activity;
import android.content.Context;
import android.util.Log;

public class FirebaseAnalytics {

    public static FirebaseAnalytics getInstance(Context context) {
        // This makes a new object on each call and ignores the context, unlike Firebase, which
        // returns one shared instance.
        return new FirebaseAnalytics();
    }

    public void setCurrentScreen(Activity activity, String screenName, String screenClassOverride) {
        Log.i("FirebaseAnalytics", "screen: " + screenName);
    }
}
