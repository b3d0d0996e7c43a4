package com.quavotro.lib.speech.base;

/**
 * Events of a speaker, from its start to its end.
 */
public interface SpeakerListener {

    void onSpeakerInitiated();

    void onSpeakerStarted();

    void onSpeakerTalkStart(String utteranceId);

    void onSpeakerTalkDone(String utteranceId);

    void onSpeakerFinished();

    void onSpeakerError(int error, Object param);
}
