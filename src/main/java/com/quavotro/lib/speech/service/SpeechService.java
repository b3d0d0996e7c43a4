/*
 * Runs a bound Android service through which a client drives text-to-speech over an AIDL binder
 * and receives speaker events back through ResultReceivers. onBind reads two receivers from the
 * bind intent and builds a fresh binder. The binder's calls create or reuse one Speaker, which
 * reports back to this service as its SpeakerListener. Each such callback is forwarded to the
 * speaker receiver as a bundle with result code 1. A headset-plug broadcast receiver registered in
 * onCreate switches the audio source field, onUnbind stops the speaker and drops the binder and
 * receivers, and onDestroy unregisters the broadcast receiver.
 */
package com.quavotro.lib.speech.service;

import android.Manifest;
import android.app.Service;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothHeadset;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.media.AudioManager;
import android.media.MediaRecorder;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.RemoteException;
import android.os.ResultReceiver;
import android.text.TextUtils;
import android.util.Log;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.quavotro.lib.speech.base.SpeakerListener;
import com.quavotro.lib.speech.remote.aidl.ISpeechService;
import com.quavotro.lib.speech.remote.core.RemoteUtils;
import com.quavotro.lib.speech.tts.Speaker;
import com.quavotro.lib.ui.UtilUI;
import com.quavotro.lib.utils.android.UtilSystemAndroid;
import com.quavotro.lib.voiceassistant.R;
import com.quavotro.lib.voiceassistant.VoiceAssistantActivity;

public class SpeechService extends Service implements SpeakerListener {

    private static final String TAG = SpeechService.class.getSimpleName();

    /**
     * Handed to UtilSystemAndroid.initService on Android O and later.
     */
    private static final int SERVICE_ID = 8642;
    /**
     * Notification cancelled five seconds after creation by hideServiceNotification; it is a
     * different value from SERVICE_ID.
     */
    private static final int SERVICE_NOTIFICATION_ID = 634;
    private static final String CHANNEL_ID = "channel_speech_service";
    private static final String CHANNEL_NAME = "Acme Speech Service";

    /**
     * Null means not registered; registerReceiver and unregisterReceiver use this as their guard.
     */
    private BroadcastReceiver receiver;
    private AudioManager audioManager;

    private Handler handler;

    protected boolean isWiredHeadesetOn;
    /**
     * Set by setHeadsetMode to whether the Bluetooth headset profile reports a connected device.
     */
    protected boolean isWirelessHeadsetOn;

    /**
     * Replaced on every onBind and cleared in onUnbind.
     */
    private ISpeechService.Stub mBinder;

    /**
     * Either receiver may be null; every callback checks before sending. They come from the bind
     * intent extras or later from the binder setters.
     */
    private ResultReceiver resultReceiverSpeaker;
    private ResultReceiver resultReceiverRecognizer;

    private Speaker speaker;

    private String recognizerSearchName = null;

    /**
     * Starts as VOICE_RECOGNITION and is switched by headset-plug broadcasts in
     * onHeadsetPlugChanged.
     */
    private int audioSource = MediaRecorder.AudioSource.VOICE_RECOGNITION;

    @Override
    public void onCreate () {
        super.onCreate();
        // The handler must exist before hideServiceNotification posts to it further down.
        handler = new Handler(getMainLooper());
        registerReceiver();
        initAudioManager();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            UtilSystemAndroid.initService(
                    this,
                    SERVICE_ID,
                    CHANNEL_ID,
                    CHANNEL_NAME,
                    R.drawable.ic_launcher_foreground
            );
            // The foreground notification from initService is cancelled after a delay rather than
            // immediately.
            hideServiceNotification();
        }
    }

    private void hideServiceNotification () {
        // Runs on the main looper after 5000 ms.
        handler.postDelayed(new Runnable() {
            @Override
            public void run () {
                UtilSystemAndroid.cancelNotification(SpeechService.this, SERVICE_NOTIFICATION_ID, CHANNEL_ID);
            }
        }, 5000);
    }

    @Override
    public IBinder onBind (Intent intent) {
        // A throw while reading the extras is only printed and a binder is still returned, so the
        // client can still set receivers through setResultReceiverSpeaker and
        // setResultReceiverRecognizer.
        try {
            resultReceiverSpeaker = intent.getParcelableExtra("com.quavotro.intent.extra.result_receiver_speaker");
            resultReceiverRecognizer = intent.getParcelableExtra("com.quavotro.intent.extra.result_receiver_recognizer");
        } catch (Throwable e) {
            e.printStackTrace();
        }
        return createBinder();
    }

    @Override
    public boolean onUnbind (Intent intent) {
        // Speaker.stopSpeaker reports onSpeakerFinished through this listener, so it runs before
        // the receivers are nulled, letting the client still get that event.
        if (speaker != null) {
            speaker.stopSpeaker();
            speaker = null;
        }
        mBinder = null;
        resultReceiverSpeaker = null;
        resultReceiverRecognizer = null;
        return super.onUnbind(intent);
    }

    private void initAudioManager () {
        if (audioManager == null) {
            audioManager = (AudioManager) getSystemService(AUDIO_SERVICE);
        }
    }

    private void registerReceiver () {
        // The null check prevents registering the same receiver twice.
        if (receiver == null) {
            receiver = new BroadcastReceiver() {
                @Override
                public void onReceive (Context context, Intent intent) {
                    detectActionHeadsetPlug(intent);
                }
            };
            IntentFilter filter = new IntentFilter();
            filter.addAction(Intent.ACTION_HEADSET_PLUG);
            // ACTION_HEADSET_PLUG is a sticky broadcast, so registering delivers the current plug
            // state at once.
            registerReceiver(receiver, filter);
        }
    }

    /**
     * Handles only headset-plug intents on Lollipop and later and returns true for them. A missing
     * extra reads as -1 and so counts as not plugged. Example: state=1 gives CAMCORDER, and
     * state=0 gives VOICE_RECOGNITION.
     */
    private boolean detectActionHeadsetPlug (Intent intent) {
        if (intent != null) {
            String action = intent.getAction();
            if (!TextUtils.isEmpty(action) && Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                if (Intent.ACTION_HEADSET_PLUG.equals(action)) {
                    int state = intent.getIntExtra("state", -1);
                    int microphoneState = intent.getIntExtra("microphone", -1);
                    String name = intent.getStringExtra("name");
                    Log.d(TAG, "detectActionHeadsetPlug: state=" + state + ",microphoneState=" + microphoneState + ",name=" + name);
                    onHeadsetPlugChanged(state == 1, microphoneState == 1, name);
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * The null check keeps a second call from unregistering an unregistered receiver, which throws
     * IllegalArgumentException.
     */
    private void unregisterReceiver () {
        if (receiver != null) {
            unregisterReceiver(receiver);
            receiver = null;
        }
    }

    private void onHeadsetPlugChanged (boolean isPlugged, boolean isMicrophoneExists, String name) {
        // Only the plug state matters here; the microphone flag and the device name are not used.
        audioSource = isPlugged ? MediaRecorder.AudioSource.CAMCORDER : MediaRecorder.AudioSource.VOICE_RECOGNITION;
    }

    //region BINDER
    private ISpeechService.Stub createBinder () {
        // Each call delegates to the single speaker field or to a private method of the service.
        mBinder = new ISpeechService.Stub() {
            @Override
            public void setResultReceiverSpeaker (ResultReceiver resultReceiverSpeaker) throws RemoteException {
                SpeechService.this.resultReceiverSpeaker = resultReceiverSpeaker;
            }

            @Override
            public void setResultReceiverRecognizer (ResultReceiver resultReceiverRecognizer) throws RemoteException {
                SpeechService.this.resultReceiverRecognizer = resultReceiverRecognizer;
            }

            @Override
            public boolean hasPermissions () throws RemoteException {
                return SpeechService.hasPermissions(SpeechService.this);
            }

            @Override
            public void startActivity (boolean isCheckPermissionsOnly) throws RemoteException {
                SpeechService.this.runStartActivity(isCheckPermissionsOnly);
            }

            @Override
            public void startSpeaker (boolean isAsync) throws RemoteException {
                SpeechService.this.runStartSpeaker(isAsync);
            }

            @Override
            public boolean isSpeakerRunning () throws RemoteException {
                // Running means a Speaker exists and its engine finished initialising with a
                // supported language.
                return (SpeechService.this.speaker != null) && SpeechService.this.speaker.isRunning();
            }

            @Override
            public boolean isSpeakerTalking () throws RemoteException {
                return speaker != null && speaker.isTalking();
            }

            @Override
            public void talk (String text, boolean isQueue) throws RemoteException {
                // Text sent while no speaker is running is dropped without any event.
                if (isSpeakerRunning()) {
                    pauseRecognizer();
                    SpeechService.this.speaker.talk(text, isQueue);
                }
            }

            @Override
            public boolean cancelSpeaker () throws RemoteException {
                return speaker != null && speaker.cancelSpeaker();
            }

            @Override
            public void stopSpeaker () throws RemoteException {
                // When no speaker exists, onSpeakerFinished is still sent, so the client gets a
                // finished event either way.
                if (speaker != null) {
                    SpeechService.this.speaker.stopSpeaker();
                    SpeechService.this.speaker = null;
                } else {
                    onSpeakerFinished();
                }
            }

            @Override
            public String getPackageNameDefaultTts () throws RemoteException {
                return speaker != null ? speaker.getPackageNameDefaultTts() : null;
            }

            @Override
            public void startRecognizer (String recognitionKeyword, int recognitionTimeout, String searchName) throws RemoteException {

            }

            @Override
            public void stopRecognizer () throws RemoteException {

            }

            @Override
            public void pauseRecognizer () throws RemoteException {

            }

            @Override
            public void resumeRecognizer (String searchName) throws RemoteException {

            }

            @Override
            public void switchSearch (String searchName) throws RemoteException {

            }

            @Override
            public boolean isRecognizerRunning () throws RemoteException {
                return false;
            }

            @Override
            public boolean isRecognizerPaused () throws RemoteException {
                return false;
            }

            @Override
            public String getCurrentSearchName () throws RemoteException {
                return null;
            }

            @Override
            public void destroyRecognizer () throws RemoteException {

            }
        };
        return mBinder;
    }

    private static boolean isPermissionGranted (Context context, String permission) {
        return ContextCompat.checkSelfPermission(context, permission) == PackageManager.PERMISSION_GRANTED;
    }

    /**
     * Returns false at the first permission from getPermissions that is not granted, and true when
     * all are granted.
     */
    public static boolean hasPermissions (Context context) {
        for (String permission : getPermissions()) {
            if (!isPermissionGranted(context, permission)) {
                return false;
            }
        }
        return true;
    }

    /**
     * A new array on each call, currently holding one permission.
     */
    public static String[] getPermissions () {
        return new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE};
    }

    private void runStartActivity (boolean isCheckPermissionsOnly) {
        Intent intent = new Intent(this, VoiceAssistantActivity.class);
        // The mode travels as the enum constant's name string.
        intent.putExtra(VoiceAssistantActivity.EXTRA_MODE, (isCheckPermissionsOnly ? VoiceAssistantActivity.Mode.CHECK_PERMISSIONS_ONLY : VoiceAssistantActivity.Mode.NORMAL).name());
        // Needed because the activity is started from a service context, which has no task of its
        // own.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        startActivity(intent);
    }


    private void runStartSpeaker (boolean isAsync) {
        // Reuses an existing Speaker. If its engine is already built, startSpeaker only re-sends
        // the initiated and started events.
        if (speaker == null) {
            speaker = new Speaker();
            speaker.setListenerSpeaker(this);
        }
        speaker.startSpeaker(this, isAsync);
    }
    //endregion

    //region SPEAKER LISTENER
    @Override
    public void onSpeakerInitiated () {
        // Every listener callback below builds its bundle with RemoteUtils.createBundle, keyed by
        // the matching RemoteMethod, and sends it with result code 1.
        if (resultReceiverSpeaker != null) {
            Bundle resultData = RemoteUtils.createBundle(RemoteUtils.RemoteMethod.onSpeakerInitiated, null);
            resultReceiverSpeaker.send(1, resultData);
        }
    }

    @Override
    public void onSpeakerStarted () {
        if (resultReceiverSpeaker != null) {
            Bundle resultData = RemoteUtils.createBundle(RemoteUtils.RemoteMethod.onSpeakerStarted, null);
            resultReceiverSpeaker.send(1, resultData);
        }
    }

    @Override
    public void onSpeakerTalkStart (String utteranceId) {
        if (resultReceiverSpeaker != null) {
            Bundle resultData = RemoteUtils.createBundle(RemoteUtils.RemoteMethod.onSpeakerTalkStart, utteranceId);
            resultReceiverSpeaker.send(1, resultData);
        }
    }

    @Override
    public void onSpeakerTalkDone (String utteranceId) {
        if (resultReceiverSpeaker != null) {
            Bundle resultData = RemoteUtils.createBundle(RemoteUtils.RemoteMethod.onSpeakerTalkDone, utteranceId);
            resultReceiverSpeaker.send(1, resultData);
        }
    }

    @Override
    public void onSpeakerFinished () {
        if (resultReceiverSpeaker != null) {
            Bundle resultData = RemoteUtils.createBundle(RemoteUtils.RemoteMethod.onSpeakerFinished, null);
            resultReceiverSpeaker.send(1, resultData);
        }
    }

    @Override
    public void onSpeakerError (int error, Object param) {
        if (resultReceiverSpeaker != null) {
            // Only the error code is sent, as a string; the param object is dropped.
            Bundle resultData = RemoteUtils.createBundle(RemoteUtils.RemoteMethod.onSpeakerError, String.valueOf(error));
            resultReceiverSpeaker.send(1, resultData);
        }
    }
    //endregion

    public boolean isHeadsetOn () {
        // Registering a null receiver only returns the last sticky headset-plug intent, or null if
        // none has been sent. A missing state extra reads as 0, meaning not plugged.
        Intent intent = registerReceiver(null, new IntentFilter(Intent.ACTION_HEADSET_PLUG));
        return intent != null && intent.getIntExtra("state", 0) == 1;
    }

    protected void setHeadsetMode () {
        // Does nothing unless the headset-plug broadcast reports a plugged headset.
        if (isHeadsetOn()) {
            BluetoothAdapter bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
            // without BLUETOOTH_CONNECT, send the user to the app settings
            if (ActivityCompat.checkSelfPermission(this, Manifest.permission.BLUETOOTH_CONNECT) != PackageManager.PERMISSION_GRANTED) {
                // Opens this app's settings page and shows a toast, then returns without touching
                // audio routing.
                UtilSystemAndroid.showSettingsAppDetails(this, getPackageName());
                new UtilUI(this).showToastLong(getString(R.string.set_bluetooth_permissions));
                return;
            }

            // A connected Bluetooth headset routes audio over SCO. Otherwise, when the wired flag
            // is false, SCO is switched off and the microphone unmuted.
            if (bluetoothAdapter != null && bluetoothAdapter.getProfileConnectionState(BluetoothHeadset.HEADSET) == BluetoothHeadset.STATE_CONNECTED) {
                isWirelessHeadsetOn = true;
                audioManager.startBluetoothSco();
                audioManager.setBluetoothScoOn(true);
            } else if (isWiredHeadesetOn) {
                isWirelessHeadsetOn = false;
            } else {
                isWirelessHeadsetOn = false;
                audioManager.setBluetoothScoOn(false);
                audioManager.stopBluetoothSco();
                audioManager.setMicrophoneMute(false);
            }
        }
    }

    @Override
    public void onDestroy () {
        super.onDestroy();
        // Unregisters the headset-plug receiver registered in onCreate.
        unregisterReceiver();
        Log.d(TAG, "onDestroy");
    }

}
