/*
 * Callback reporting a POSITIVE or NEGATIVE outcome with optional data, fired by dialog buttons.
 */
package com.quavotro.lib.voiceassistant;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

public interface Result {

    enum Type {
        POSITIVE, NEGATIVE
    }

    void onResult(@NonNull Type type, @Nullable final Object data);
}
