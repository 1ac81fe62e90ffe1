package com.google.firebase.crashlytics;

import android.util.Log;

/**
 * Stand-in for the Firebase Crashlytics service, which the host app's Firebase setup supplies: it
 * logs the user id it receives.
 */
public class FirebaseCrashlytics {

    private static final FirebaseCrashlytics INSTANCE = new FirebaseCrashlytics();

    public static FirebaseCrashlytics getInstance() {
        return INSTANCE;
    }

    public void setUserId(String id) {
        Log.i("FirebaseCrashlytics", "setUserId " + id);
    }
}
