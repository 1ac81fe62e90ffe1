/*
 * Android creates this manifest-declared content provider when the app process starts, and it
 * passes its context to Toolkit.init. Its static getters read the current activity and the
 * application context back from the toolkit. Every data operation returns null or zero.
 */
package com.unity3d.ads.plugins.core;

import android.app.Activity;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;

import com.lanbelor.plugins.toolkit.core.Toolkit;

/**
 * Declared in the manifest, so Android creates it at app start, before Application.onCreate; it
 * starts the toolkit. It holds no data.
 */
public class AutoInitializer extends ContentProvider {

    @Override
    public boolean onCreate() {
        Toolkit.init(getContext());
        // Returning true reports the provider as loaded.
        return true;
    }

    public static Activity getActivity() {
        return Toolkit.getActivity();
    }

    public static Context getAppContext() {
        return Toolkit.getApplicationContext();
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        return null;
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        return null;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        // Delete and update always report zero rows changed.
        return 0;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        return 0;
    }
}
