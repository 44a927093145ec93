// Stand-in for Firebase In-App Messaging's instance accessor under the name its caller uses.
package com.google.firebase.inappmessaging;

public class q {
    public static FirebaseInAppMessaging d() {
        return FirebaseInAppMessaging.getInstance();
    }
}
