/*
 * Wraps the SharedPreferences file named after the package plus "_preferences" in private mode,
 * read and written as strings; setString saves with apply, so the write reaches disk in the
 * background while later reads already see it.
 */
package com.quavotro.lib.pref;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * The app's default SharedPreferences.
 */
public class Preferences {

    private final Context context;
    private final SharedPreferences pref;

    public Preferences(Context context) {
        this.context = context;
        // This is the file name Android uses for an app's default preferences, so values here are
        // shared with code that uses that default.
        this.pref = context.getSharedPreferences(context.getPackageName() + "_preferences", Context.MODE_PRIVATE);
    }

    public Context getContext() {
        return context;
    }

    public String getString(String key, String defValue) {
        return pref.getString(key, defValue);
    }

    public void setString(String key, String value) {
        pref.edit().putString(key, value).apply();
    }
}
