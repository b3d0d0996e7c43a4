/*
 * Wraps Android TextToSpeech as a BaseSpeaker that starts an engine for the default locale, speaks
 * text and reports lifecycle and utterance events. startSpeaker requires the Google TTS package to
 * be installed. It then builds the engine either on the caller's thread or on one background
 * thread. The engine's init callback checks the language and installs the utterance listener
 * before marking the speaker started. Events go to the SpeakerListener when one is set; otherwise
 * they are sent through sendSpeakerResult with the RemoteMethod id. destroyTTS clears both the
 * engine and the started flag, so afterwards isRunning is false and talk does nothing.
 */
package com.quavotro.lib.speech.tts;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;
import android.speech.tts.TextToSpeech;
import android.speech.tts.UtteranceProgressListener;
import android.text.TextUtils;
import android.util.Log;

import com.quavotro.lib.speech.base.BaseSpeaker;
import com.quavotro.lib.speech.base.SpeakerListener;
import com.quavotro.lib.speech.remote.core.RemoteUtils.RemoteMethod;

import java.util.HashMap;
import java.util.Locale;

public class Speaker extends BaseSpeaker {

    public static final String PACKAGE_NAME_GOOGLE_TTS = "com.google.android.tts";

    /**
     * Captured in start so the asynchronous onInit callback can read it.
     */
    private Locale locale;
    /**
     * Non-null while the background start thread is running.
     */
    private Thread task;
    /**
     * Set to true only after onInit succeeds with a usable language.
     */
    private boolean isStarted;
    private TextToSpeech tts;
    private String packageNameDefaultTts;

    /**
     * Built once and reused whenever the engine is restarted.
     */
    private UtteranceProgressListener mListenerUtteranceProgress;

    @Override
    public void setListenerSpeaker (SpeakerListener listenerSpeaker) {
        mListenerSpeaker = listenerSpeaker;
    }

    @Override
    public void startSpeaker (final Context context, final boolean async) {
        // The context is kept for the utterance callbacks, which need it for sendSpeakerResult.
        mContext = context;
        mAsync = async;

        if (isAppInstalled(context, PACKAGE_NAME_GOOGLE_TTS)) {
            if (async) {
                startAsync(context, getLocaleForSpeaker());
            } else {
                start(context, getLocaleForSpeaker());
            }
        } else {
            // Without the Google TTS package, nothing starts and only error 6 is reported.
            runError(6, null);
        }
    }

    private void startAsync (final Context context, final Locale locale) {
        // A second async start while the thread is alive is ignored. The engine's onInit fires
        // later, not inside this thread.
        if (task == null) {
            task = new Thread() {
                @Override
                public void run () {
                    Throwable error = null;
                    try {
                        Speaker.this.start(context, locale);
                    } catch (Throwable e) {
                        error = e;
                    }
                    // task is cleared before the error is reported, so a later startAsync can run
                    // again.
                    task = null;
                    if (error != null) {
                        runError(1, new Object[]{error});
                    }
                }
            };
            task.start();
        }
    }

    private void start (final Context context, final Locale locale) {
        if (tts == null) {
            // Initiated is reported before the engine is built; started comes only from a
            // successful onInit.
            runSpeakerInitiated(context);
            this.locale = locale;
            tts = new TextToSpeech(context, new TextToSpeech.OnInitListener() {
                @Override
                public void onInit (int status) {
                    if (status == TextToSpeech.SUCCESS) {
                        try {
                            // Read before the language check because error 2 reports this engine
                            // package.
                            packageNameDefaultTts = tts.getDefaultEngine();
                            if (isLangAvailable()) {
                                tts.setLanguage(Speaker.this.locale);
                                setUtteranceListener();
                                runSpeakerStarted(context);
                                isStarted = true;
                            } else {
                                // isLangAvailable has already reported its own error, so none is
                                // added here.
                                destroyTTS();
                            }
                        } catch (Throwable e) {
                            destroyTTS();
                            runError(0, null);
                        }
                    } else if (status == TextToSpeech.ERROR) {
                        // tts on error
                        destroyTTS();
                        runError(0, new Object[]{status});
                    }
                }
            });
        } else {
            // With an existing engine, nothing is rebuilt and both events are sent again.
            runSpeakerInitiated(context);
            runSpeakerStarted(context);
        }
    }

    private void runSpeakerInitiated (Context context) {
        // Both runSpeaker helpers, like the utterance callbacks, go to the listener when set and
        // otherwise send a remote result.
        if (mListenerSpeaker == null) {
            sendSpeakerResult(context, RemoteMethod.onSpeakerInitiated.getId(), null);
        } else {
            mListenerSpeaker.onSpeakerInitiated();
        }
    }

    private void runSpeakerStarted (Context context) {
        if (mListenerSpeaker == null) {
            sendSpeakerResult(context, RemoteMethod.onSpeakerStarted.getId(), null);
        } else {
            mListenerSpeaker.onSpeakerStarted();
        }
    }

    private void setUtteranceListener () {
        if (mListenerUtteranceProgress == null) {
            mListenerUtteranceProgress = new UtteranceProgressListener() {

                @Override
                public void onStart (String utteranceId) {
                    if (mListenerSpeaker == null) {
                        sendSpeakerResult(mContext, RemoteMethod.onSpeakerTalkStart.getId(), utteranceId);
                    } else {
                        mListenerSpeaker.onSpeakerTalkStart(utteranceId);
                    }
                }

                @Override
                public void onDone (String utteranceId) {
                    if (mListenerSpeaker == null) {
                        sendSpeakerResult(mContext, RemoteMethod.onSpeakerTalkDone.getId(), utteranceId);
                    } else {
                        mListenerSpeaker.onSpeakerTalkDone(utteranceId);
                    }
                }

                @Override
                public void onError (String utteranceId) {
                    if (mListenerSpeaker == null) {
                        sendSpeakerResult(mContext, RemoteMethod.onSpeakerError.getId(), utteranceId);
                    } else {
                        // The listener receives error code 5 with the utterance id; the remote
                        // path sends onSpeakerError with the utterance id as its data.
                        mListenerSpeaker.onSpeakerError(5, utteranceId);
                    }
                }
            };
        }

        if (tts != null) {
            // Before API 15 only the completion callback is available, so only talk-done events
            // arrive there. An ERROR result from either setter reports error 4.
            int result = Build.VERSION.SDK_INT < Build.VERSION_CODES.ICE_CREAM_SANDWICH_MR1
                    ? tts.setOnUtteranceCompletedListener(new TextToSpeech.OnUtteranceCompletedListener() {
                @Override
                public void onUtteranceCompleted (String utteranceId) {
                    if (mListenerSpeaker == null) {
                        sendSpeakerResult(mContext, RemoteMethod.onSpeakerTalkDone.getId(), utteranceId);
                    } else {
                        mListenerSpeaker.onSpeakerTalkDone(utteranceId);
                    }
                }
            })
                    : tts.setOnUtteranceProgressListener(mListenerUtteranceProgress);
            if (result == TextToSpeech.ERROR) {
                runError(4, null);
            }
        }
    }

    private boolean isLangAvailable () {
        // All three AVAILABLE results return true. NOT_SUPPORTED reports error 3 with the locale,
        // MISSING_DATA reports error 2 with the engine package, and any other result returns false
        // with no error.
        int result = tts.isLanguageAvailable(locale);
        switch (result) {
            case TextToSpeech.LANG_NOT_SUPPORTED:
                runError(3, new Object[]{locale});
                break;
            case TextToSpeech.LANG_AVAILABLE:
            case TextToSpeech.LANG_COUNTRY_AVAILABLE:
            case TextToSpeech.LANG_COUNTRY_VAR_AVAILABLE:
                return true;
            case TextToSpeech.LANG_MISSING_DATA:
                runError(2, new Object[]{packageNameDefaultTts});
                break;
        }
        return false;
    }

    @Override
    public void talk (String text) {
        talk(text, false);
    }

    @Override
    public void talk (String text, boolean isQueue) {
        Log.d(getClass().getSimpleName(), "talk: " + text);
        // Ignored when the engine is missing or the text is empty. Lollipop and later use the
        // Bundle speak API, and older versions use the HashMap one.
        if (tts != null) {
            if (!TextUtils.isEmpty(text)) {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                    ttsGreater21(text, isQueue);
                } else {
                    ttsUnder20(text, isQueue);
                }
            }
        }
    }

    @Override
    public boolean isRunning () {
        return tts != null && isStarted;
    }

    @Override
    public boolean isTalking () {
        return tts != null && tts.isSpeaking();
    }

    @Override
    public boolean cancelSpeaker () {
        // Stopping flushes queued and current speech; this returns true only when stop reports
        // SUCCESS.
        return tts != null && (tts.stop() == TextToSpeech.SUCCESS);
    }

    public void destroyTTS () {
        if (tts != null) {
            // A throw from stop or shutdown is only printed; the reference is still cleared, so a
            // repeat call just clears isStarted.
            try {
                tts.stop();
                tts.shutdown();
            } catch (Throwable e) {
                e.printStackTrace();
            }
            tts = null;
        }
        isStarted = false;
    }

    @Override
    public void stopSpeaker () {
        // The finished event fires only when an engine existed, so a second stopSpeaker is silent.
        if (tts != null) {
            destroyTTS();
            if (mListenerSpeaker == null) {
                sendSpeakerResult(mContext, RemoteMethod.onSpeakerFinished.getId(), null);
            } else {
                mListenerSpeaker.onSpeakerFinished();
            }
        }
    }

    @Override
    public String getPackageNameDefaultTts () {
        return packageNameDefaultTts;
    }

    private Locale getLocaleForSpeaker () {
        return Locale.getDefault();
    }

    private void ttsUnder20 (String text, boolean isQueue) {
        HashMap<String, String> map = new HashMap<>();
        // The utterance id is the decimal hashCode of the text, so equal texts share an id.
        // Example: "hi" gives 104*31+105 = 3329, so the id is "3329".
        map.put(TextToSpeech.Engine.KEY_PARAM_UTTERANCE_ID, TextUtils.isEmpty(text) ? "null" : String.valueOf(text.hashCode()));
        runErrorTalk(tts.speak(text, isQueue ? TextToSpeech.QUEUE_ADD : TextToSpeech.QUEUE_FLUSH, map), text, isQueue);
    }

    private void runErrorTalk (int result, String text, boolean isQueue) {
        if (result == TextToSpeech.ERROR) {
            // Error 7 carries the text and the queue flag.
            runError(7, new Object[]{text, isQueue});
        }
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    private void ttsGreater21 (String text, boolean isQueue) {
        String utteranceId = TextUtils.isEmpty(text) ? "null" : String.valueOf(text.hashCode());
        runErrorTalk(tts.speak(text, isQueue ? TextToSpeech.QUEUE_ADD : TextToSpeech.QUEUE_FLUSH, null, utteranceId), text, isQueue);
    }

    static public boolean isAppInstalled (Context context, String packageName) {
        boolean app_installed = true;
        try {
            PackageManager pm = context.getPackageManager();
            // True when getPackageInfo returns info. NameNotFoundException, like any throw, yields
            // false.
            app_installed = pm.getPackageInfo(packageName, PackageManager.GET_ACTIVITIES) != null;
        } catch (Throwable e) {
            app_installed = false;
        }
        return app_installed;
    }

    public static boolean isExistsMinVersion (String version, int[] minVersion) {
        if (!TextUtils.isEmpty(version)) {
            try {
                // Compares only the first two dot-separated numbers with minVersion[0] and
                // minVersion[1]. Example: "3.2" against {3,1} gives 3 == 3 and 2 >= 1, so true;
                // "2.9" against {3,0} gives false. Non-numeric parts throw, and the catch returns
                // false.
                String[] split = version.split("\\.");
                if (split.length >= minVersion.length) {
                    int majorVersion = Integer.parseInt(split[0]);
                    int minorVersion = Integer.parseInt(split[1]);
                    return majorVersion > minVersion[0]
                            || (majorVersion == minVersion[0] && minorVersion >= minVersion[1]);
                }
            } catch (Throwable e) {
                e.printStackTrace();
            }
        }
        return false;
    }
}
