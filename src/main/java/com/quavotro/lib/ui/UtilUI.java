/*
 * Shows long toasts on the Context it was built with; call it on a thread with a Looper, normally
 * the main thread.
 */
package com.quavotro.lib.ui;

import android.content.Context;
import android.widget.Toast;

public class UtilUI {

    private final Context context;

    public UtilUI(Context context) {
        this.context = context;
    }

    public void showToastLong(String message) {
        Toast.makeText(context, message, Toast.LENGTH_LONG).show();
    }
}
