/*
 * Subclass of the library Preferences built from a Context, adding nothing beyond its constructor.
 */
package com.quavotro.lib.voiceassistant;

import android.content.Context;

import androidx.annotation.NonNull;

import com.quavotro.lib.pref.Preferences;

public class LocalPreferences extends Preferences {
    public LocalPreferences(@NonNull Context ctx) {
        super(ctx);
    }
}
