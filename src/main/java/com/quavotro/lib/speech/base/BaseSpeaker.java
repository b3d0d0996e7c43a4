package com.quavotro.lib.speech.base;

import android.content.Context;
import android.content.Intent;

import com.quavotro.lib.speech.remote.core.RemoteUtils;

/**
 * A speaker reports its events to mListenerSpeaker; with no listener set, they go to a remote
 * client as broadcasts of ACTION_SPEAKER_RESULT.
 */
public abstract class BaseSpeaker {

    public static final String ACTION_SPEAKER_RESULT = "com.quavotro.intent.action.speaker_result";

    public SpeakerListener mListenerSpeaker;
    public Context mContext;
    protected boolean mAsync;

    public abstract void setListenerSpeaker(SpeakerListener listenerSpeaker);

    public abstract void startSpeaker(Context context, boolean async);

    public abstract void talk(String text);

    public abstract void talk(String text, boolean isQueue);

    public abstract boolean isRunning();

    public abstract boolean isTalking();

    public abstract boolean cancelSpeaker();

    public abstract void stopSpeaker();

    public abstract String getPackageNameDefaultTts();

    /**
     * Broadcasts RemoteUtils' bundle of the method id and its data.
     */
    public static void sendSpeakerResult(Context context, int methodId, String data) {
        Intent intent = new Intent(ACTION_SPEAKER_RESULT);
        intent.putExtras(RemoteUtils.createBundle(methodId, data));
        context.sendBroadcast(intent);
    }

    protected void runError(int code, Object[] params) {
        if (mListenerSpeaker != null) {
            mListenerSpeaker.onSpeakerError(code, params);
        } else {
            sendSpeakerResult(mContext, RemoteUtils.RemoteMethod.onSpeakerError.getId(), String.valueOf(code));
        }
    }
}
