package com.quavotro.lib.speech.remote.aidl;

import android.os.ResultReceiver;

/**
 * Speech interface of SpeechService: the speaker, permissions, the app's screen, the result
 * receivers and the recognizer.
 */
interface ISpeechService {
    void setResultReceiverSpeaker(in ResultReceiver resultReceiverSpeaker);
    void setResultReceiverRecognizer(in ResultReceiver resultReceiverRecognizer);
    boolean hasPermissions();
    void startActivity(boolean isCheckPermissionsOnly);

    void startSpeaker(boolean isAsync);
    boolean isSpeakerRunning();
    boolean isSpeakerTalking();
    void talk(String text, boolean isQueue);
    boolean cancelSpeaker();
    void stopSpeaker();
    String getPackageNameDefaultTts();

    void startRecognizer(String recognitionKeyword, int recognitionTimeout, String searchName);
    void stopRecognizer();
    void pauseRecognizer();
    void resumeRecognizer(String searchName);
    void switchSearch(String searchName);
    boolean isRecognizerRunning();
    boolean isRecognizerPaused();
    String getCurrentSearchName();
    void destroyRecognizer();
}
