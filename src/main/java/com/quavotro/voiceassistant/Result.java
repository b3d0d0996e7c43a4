/*
 * Callback receiving a positive or negative outcome with an untyped value.
 */
package com.quavotro.voiceassistant;

public interface Result {

    enum Type {

        POSITIVE,
        NEGATIVE,
    }


    void onResult(Type type, Object value);
}
