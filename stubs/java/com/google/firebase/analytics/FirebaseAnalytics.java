// Stand-in for Firebase Analytics, a vendor service that uploads to servers no machine here
// reaches: it logs what it is given and sends nothing. The instance id is a per-install value
// kept in the app's preferences.
package com.google.firebase.analytics;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.util.Log;

import java.util.UUID;

public class FirebaseAnalytics {
    private static FirebaseAnalytics instance;
    private final SharedPreferences preferences;

    private FirebaseAnalytics(Context context) {
        preferences = context.getApplicationContext().getSharedPreferences("firebase_analytics", Context.MODE_PRIVATE);
    }

    public static synchronized FirebaseAnalytics getInstance(Context context) {
        if (instance == null) instance = new FirebaseAnalytics(context);
        return instance;
    }

    public void logEvent(String name, Bundle params) {
        // Only logs; the SDK records the event for upload.
        Log.i("FirebaseAnalytics", "event " + name + " " + params);
    }

    public void setUserProperty(String name, String value) {
        Log.i("FirebaseAnalytics", "user property " + name + "=" + value);
    }

    public void setCurrentScreen(Activity activity, String screenName, String screenClass) {
        // Only logs; the SDK records the screen as the current one.
        Log.i("FirebaseAnalytics", "screen " + screenName + " (" + screenClass + ")");
    }

    public synchronized String getFirebaseInstanceId() {
        String id = preferences.getString("instance_id", null);
        if (id == null) {
            id = UUID.randomUUID().toString();
            preferences.edit().putString("instance_id", id).apply();
        }
        return id;
    }
}
