// Stand-in for Google Analytics' tracker: logs each event it is given and sends nothing.
package com.google.android.gms.analytics;

import android.util.Log;

import java.util.Map;

public class Tracker {
    public void send(Map<String, String> event) {
        // Only logs; the library's tracker dispatches the hit.
        Log.i("GoogleAnalytics", "event " + event);
    }
}
