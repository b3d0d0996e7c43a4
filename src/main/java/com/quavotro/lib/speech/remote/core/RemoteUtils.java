/*
 * Gives each speaker event a fixed int id; a bundle carries that id under EXTRA_METHOD_ID and a
 * string payload under EXTRA_DATA, and a client needs both keys to decode it.
 */
package com.quavotro.lib.speech.remote.core;

import android.os.Bundle;

/**
 * The bundle that tells a remote client which speaker method fired, and with what data.
 */
public class RemoteUtils {

    public static final String EXTRA_METHOD_ID = "com.quavotro.intent.extra.method_id";
    public static final String EXTRA_DATA = "com.quavotro.intent.extra.data";

    /**
     * Ids run 1 to 6 in the listener's order; receivers compare EXTRA_METHOD_ID with getId(), so
     * renumbering breaks clients that expect the old values.
     */
    public enum RemoteMethod {
        onSpeakerInitiated(1),
        onSpeakerStarted(2),
        onSpeakerTalkStart(3),
        onSpeakerTalkDone(4),
        onSpeakerFinished(5),
        onSpeakerError(6);

        private final int id;

        RemoteMethod(int id) {
            this.id = id;
        }

        public int getId() {
            return id;
        }
    }

    public static Bundle createBundle(RemoteMethod method, String data) {
        return createBundle(method.getId(), data);
    }

    public static Bundle createBundle(int methodId, String data) {
        Bundle bundle = new Bundle();
        bundle.putInt(EXTRA_METHOD_ID, methodId);
        // data may be null, as it is for events that carry no payload.
        bundle.putString(EXTRA_DATA, data);
        return bundle;
    }
}
