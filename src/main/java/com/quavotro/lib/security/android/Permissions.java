/*
 * Holds the Context it is built with and has no other state or behaviour.
 */
package com.quavotro.lib.security.android;

import android.content.Context;

public class Permissions {

    private final Context context;

    public Permissions(Context context) {
        this.context = context;
    }
}
