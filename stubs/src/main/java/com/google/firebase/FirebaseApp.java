package com.google.firebase;

import android.content.Context;
import android.util.Log;

/**
 * Stand-in for the Firebase SDK's app object, which the host app's Firebase setup supplies: it
 * logs the initialization it is asked for.
 */
public class FirebaseApp {

    private static FirebaseApp sInstance;

    public static synchronized FirebaseApp initializeApp(Context context) {
        if (sInstance == null) {
            sInstance = new FirebaseApp();
            Log.i("FirebaseApp", "initializeApp " + context.getPackageName());
        }
        return sInstance;
    }
}
