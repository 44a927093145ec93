// Stand-in for Firebase In-App Messaging, a vendor service: it shows nothing and only logs
// whether messages are suppressed.
package com.google.firebase.inappmessaging;

import android.util.Log;

public class FirebaseInAppMessaging {
    private static final FirebaseInAppMessaging instance = new FirebaseInAppMessaging();

    public static FirebaseInAppMessaging getInstance() {
        return instance;
    }

    public void setMessagesSuppressed(Boolean suppressed) {
        // Only logs; the SDK uses the flag to hold back or show messages.
        Log.i("FirebaseInAppMessaging", "messages suppressed: " + suppressed);
    }
}
