/*
 * Runs a bound foreground service that lets clients control text-to-speech through an
 * ISpeechService binder and reports speaker events back through ResultReceivers. onBind reads the
 * two receivers from intent extras and builds the binder. Binder calls create and drive a Speaker
 * kept in a field, and the service, registered as that Speaker's listener, forwards each of its
 * callbacks to the speaker receiver. A headset-plug receiver registered in onCreate picks the
 * audio source. onUnbind stops the speaker and drops the binder and both receivers.
 */
package com.quavotro.voiceassistant;

import android.Manifest;
import android.app.Service;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothProfile;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.content.pm.ServiceInfo;
import android.media.AudioManager;
import android.media.MediaRecorder;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.ResultReceiver;
import android.text.TextUtils;
import android.util.Log;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.quavotro.lib.speech.base.SpeakerListener;
import com.quavotro.lib.speech.remote.aidl.ISpeechService;
import com.quavotro.lib.speech.remote.core.RemoteUtils;
import com.quavotro.lib.ui.UtilUI;
import com.quavotro.lib.utils.android.UtilAudio;
import com.quavotro.lib.utils.android.UtilSystemAndroid;
import com.quavotro.lib.voiceassistant.R;

import java.util.ArrayList;
import java.util.List;

public class SpeechService extends Service implements SpeakerListener {

    private static final String TAG = SpeechService.class.getSimpleName();
    private static final String CHANNEL_ID = "channel_speech_service";
    private static final String CHANNEL_NAME = "ACMESOFT Speech Service";
    private static final int SERVICE_ID = 8642;
    private static final int SERVICE_NOTIFICATION_ID = 634;

    /**
     * Holds the binder last built by createBinder; cleared in onUnbind.
     */
    private ISpeechService.Stub mBinder;
    private Handler handler;
    private BroadcastReceiver receiver;
    /**
     * Gets every speaker event forwarded by the SpeakerListener methods below; while null, those
     * events are not sent anywhere.
     */
    private ResultReceiver resultReceiverSpeaker;
    private ResultReceiver resultReceiverRecognizer;
    /**
     * Created lazily by runStartSpeaker and set back to null whenever it is stopped, so the
     * binder's null checks also mean no speaker exists.
     */
    private Speaker speaker;
    private String recognizerSearchName;
    /**
     * MediaRecorder audio source: VOICE_RECOGNITION by default, switched by headset plug events.
     */
    private int audioSource;
    private AudioManager audioManager;
    private UtilAudio audio;

    /**
     * Headset flags used by setHeadsetMode; the names are kept as they stand.
     */
    protected boolean isWiredHeadesetOn;
    protected boolean isWirelessHeadsetOn;

    public SpeechService() {
        super();
        recognizerSearchName = null;
        audioSource = MediaRecorder.AudioSource.VOICE_RECOGNITION;
    }

    @Override
    public void onCreate() {
        super.onCreate();

        // Main-looper handler, used to post the delayed notification cancel.
        handler = new Handler(getMainLooper());

        // register receiver
        registerReceiver();

        initAudio();

        // start service
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // Below Q no service type is passed (0); from Q on, the service declares media
            // playback.
            int foregroundServiceType = 0;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                foregroundServiceType = ServiceInfo.FOREGROUND_SERVICE_TYPE_MEDIA_PLAYBACK;
            }

            UtilSystemAndroid.initService(this, SERVICE_ID, CHANNEL_ID, CHANNEL_NAME, R.drawable.ic_launcher_foreground, foregroundServiceType);
            hideServiceNotification();
        }
    }

    /**
     * Posts a cancel of the notification with SERVICE_NOTIFICATION_ID on CHANNEL_ID, run on the
     * main thread 5000 ms later.
     */
    private void hideServiceNotification() {
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                UtilSystemAndroid.cancelNotification(SpeechService.this, SERVICE_NOTIFICATION_ID, CHANNEL_ID);
            }
        }, 5000);
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Extras are read inside a catch-all, so a missing intent or a bad parcel still gives the
        // client a binder; the receivers can then be set later through the binder's setters.
        try {
            resultReceiverSpeaker = intent.getParcelableExtra("com.quavotro.intent.extra.result_receiver_speaker");
            resultReceiverRecognizer = intent.getParcelableExtra("com.quavotro.intent.extra.result_receiver_recognizer");
        }
        catch (Throwable e) {
            e.printStackTrace();
        }

        return createBinder();
    }

    @Override
    public boolean onUnbind(Intent intent) {
        // Stops speech when the binding ends, so no speaker outlives its client; the next bind
        // starts with a fresh binder and receivers.
        if (speaker != null) {
            speaker.stopSpeaker();
            speaker = null;
        }

        mBinder = null;
        resultReceiverSpeaker = null;
        resultReceiverRecognizer = null;
        return super.onUnbind(intent);
    }

    private void initAudio() {
        // Fetched once; later calls keep the first AudioManager.
        if (audioManager == null) {
            audioManager = (AudioManager) this.getSystemService(AUDIO_SERVICE);
        }
    }

    private void registerReceiver() {
        // The null check keeps a second call from registering a second receiver.
        if (receiver == null) {
            receiver = new BroadcastReceiver() {
                @Override
                public void onReceive(Context context, Intent intent) {
                    detectActionHeadsetPlug(intent);
                }
            };

            IntentFilter filter = new IntentFilter(Intent.ACTION_HEADSET_PLUG);
            registerReceiver(receiver, filter);
        }
    }

    /**
     * Returns true only for a non-null ACTION_HEADSET_PLUG intent, after passing its state on to
     * onHeadsetPlugChanged.
     */
    private boolean detectActionHeadsetPlug(Intent intent) {
        if (intent != null) {
            String action = intent.getAction();
            if (!TextUtils.isEmpty(action) && Intent.ACTION_HEADSET_PLUG.equals(action)) {
                // Only the value 1 counts as plugged in or as having a microphone; missing extras
                // default to -1 and read as false.
                int state = intent.getIntExtra("state", -1);
                int microphoneState = intent.getIntExtra("microphone", -1);
                String name = intent.getStringExtra("name");
                Log.d(TAG, "detectActionHeadsetPlug: state=" + state + ",microphoneState=" + microphoneState + ",name=" + name);
                onHeadsetPlugChanged(state == 1, microphoneState == 1, name);
                return true;
            }
        }
        return false;
    }

    private void unregisterReceiver() {
        // Nulling the field lets registerReceiver run again and makes a repeated call do nothing.
        if (receiver != null) {
            unregisterReceiver(receiver);
            receiver = null;
        }
    }

    /**
     * called when a wired headset is plugged in or unplugged.
     *
     * @param headOn       true if a headset is plugged in. false otherwise.
     * @param useMicrophon true if the headset has a microphone. false otherwise.
     * @param name         name of headset
     */
    private void onHeadsetPlugChanged(boolean headOn, boolean useMicrophon, String name) {
        // For example, state=1 gives CAMCORDER, while state=0 or a missing state gives
        // VOICE_RECOGNITION; the microphone flag and name do not affect the choice.
        this.audioSource = headOn ? MediaRecorder.AudioSource.CAMCORDER : MediaRecorder.AudioSource.VOICE_RECOGNITION;
    }

    /**
     * Builds a new stub on every bind and keeps it in mBinder. The speaker methods work on the
     * shared speaker field, and the two setters replace the receivers read in onBind.
     */
    private ISpeechService.Stub createBinder() {
        return mBinder = new ISpeechService.Stub() {
            @Override
            public boolean isRecognizerRunning() {
                return false;
            }

            @Override
            public boolean isRecognizerPaused() {
                return false;
            }

            @Override
            public void startRecognizer(String recognitionKeyword, int recognitionTimeout, String searchName) {
            }

            @Override
            public void stopRecognizer() {
            }

            @Override
            public void resumeRecognizer(String searchName) {
            }

            @Override
            public void pauseRecognizer() {
            }

            @Override
            public void switchSearch(String searchName) {
            }

            @Override
            public String getCurrentSearchName() {
                return null;
            }

            @Override
            public void destroyRecognizer() {
            }

            @Override
            public void setResultReceiverSpeaker(ResultReceiver resultReceiver) {
                resultReceiverSpeaker = resultReceiver;
            }

            @Override
            public void setResultReceiverRecognizer(ResultReceiver resultReceiver) {
                resultReceiverRecognizer = resultReceiver;
            }

            @Override
            public boolean hasPermissions() {
                return SpeechService.hasPermissions(SpeechService.this);
            }

            @Override
            public void startActivity(boolean checkPermissionsOnly) {
                runStartActivity(checkPermissionsOnly);
            }

            @Override
            public void startSpeaker(boolean isAsync) {
                runStartSpeaker(isAsync);
            }

            @Override
            public boolean isSpeakerRunning() {
                return speaker != null && speaker.isRunning();
            }

            @Override
            public boolean isSpeakerTalking() {
                return speaker != null && speaker.isTalking();
            }

            @Override
            public void talk(String sentence, boolean isQueue) {
                // Ignored unless a speaker exists and reports running; the recognizer is paused
                // through this binder before the sentence is handed on with its isQueue flag.
                if (isSpeakerRunning()) {
                    pauseRecognizer();
                    speaker.talk(sentence, isQueue);
                }
            }

            @Override
            public boolean cancelSpeaker() {
                return speaker != null && speaker.cancelSpeaker();
            }

            @Override
            public void stopSpeaker() {
                // With no speaker, onSpeakerFinished is sent anyway, so a client waiting for the
                // finish event still gets it.
                if (speaker != null) {
                    speaker.stopSpeaker();
                    speaker = null;
                }
                else {
                    onSpeakerFinished();
                }
            }

            @Override
            public String getPackageNameDefaultTts() {
                return speaker != null ? speaker.getPackageNameDefaultTts() : null;
            }
        };
    }

    private static boolean isPermissionGranted(Context context, String permission) {
        return ContextCompat.checkSelfPermission(context, permission) == PackageManager.PERMISSION_GRANTED;
    }

    /**
     * Returns false at the first permission that is not granted. getPermissions builds an empty
     * list, so the loop checks nothing and this returns true.
     */
    public static boolean hasPermissions(Context context) {
        for (String permission : getPermissions()) {
            if (!isPermissionGranted(context, permission)) {
                return false;
            }
        }
        return true;
    }

    /**
     * Copies the list into an array of the same size; with the empty list the result is a
     * zero-length array.
     */
    public static String[] getPermissions() {
        List<String> list = new ArrayList<String>();
        // keep empty

        String[] permissions = new String[list.size()];
        list.toArray(permissions);
        return permissions;
    }

    /**
     * The mode is sent by its enum name and read back with Mode.valueOf in the activity.
     * FLAG_ACTIVITY_NEW_TASK is needed because a Service context has no task to start the activity
     * into.
     */
    private void runStartActivity(boolean checkPermissionsOnly) {
        Intent intent = new Intent(this, VoiceAssistantActivity.class);
        VoiceAssistantActivity.Mode mode = checkPermissionsOnly ? VoiceAssistantActivity.Mode.CHECK_PERMISSIONS_ONLY : VoiceAssistantActivity.Mode.NORMAL;
        intent.putExtra(VoiceAssistantActivity.EXTRA_MODE, mode.name());
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        startActivity(intent);
    }

    /**
     * Creates the speaker only once per binding and registers this service as its listener, then
     * starts it on every call, whether the speaker is new or reused.
     */
    private void runStartSpeaker(boolean isAsync) {
        if (speaker == null) {
            speaker = new Speaker();
            speaker.setListenerSpeaker(this);
        }
        speaker.startSpeaker(this, isAsync);
    }

    /**
     * Each listener callback sends result code 1 with a bundle built by RemoteUtils naming the
     * method plus one string argument; nothing is sent while no speaker receiver is set.
     */
    @Override
    public void onSpeakerInitiated() {
        if (resultReceiverSpeaker != null) {
            resultReceiverSpeaker.send(1, RemoteUtils.createBundle(RemoteUtils.RemoteMethod.onSpeakerInitiated, null));
        }
    }

    @Override
    public void onSpeakerStarted() {
        if (resultReceiverSpeaker != null) {
            resultReceiverSpeaker.send(1, RemoteUtils.createBundle(RemoteUtils.RemoteMethod.onSpeakerStarted, null));
        }
    }

    @Override
    public void onSpeakerTalkStart(String utteranceId) {
        if (resultReceiverSpeaker != null) {
            resultReceiverSpeaker.send(1, RemoteUtils.createBundle(RemoteUtils.RemoteMethod.onSpeakerTalkStart, utteranceId));
        }
    }

    @Override
    public void onSpeakerTalkDone(String utteranceId) {
        if (resultReceiverSpeaker != null) {
            resultReceiverSpeaker.send(1, RemoteUtils.createBundle(RemoteUtils.RemoteMethod.onSpeakerTalkDone, utteranceId));
        }
    }

    @Override
    public void onSpeakerFinished() {
        if (resultReceiverSpeaker != null) {
            resultReceiverSpeaker.send(1, RemoteUtils.createBundle(RemoteUtils.RemoteMethod.onSpeakerFinished, null));
        }
    }

    @Override
    public void onSpeakerError(int errorCode, Object data) {
        if (resultReceiverSpeaker != null) {
            // Only the error code is sent, as a decimal string; data is not forwarded.
            resultReceiverSpeaker.send(1, RemoteUtils.createBundle(RemoteUtils.RemoteMethod.onSpeakerError, String.valueOf(errorCode)));
        }
    }

    public boolean isHeadsetOn() {
        // Registering a null receiver returns the last sticky headset-plug broadcast without
        // subscribing; if there is none, or its state is missing (default 0), the result is false.
        Intent intent = registerReceiver(null, new IntentFilter(Intent.ACTION_HEADSET_PLUG));
        return intent != null && intent.getIntExtra("state", 0) == 1;
    }

    protected void setHeadsetMode() {
        if (isHeadsetOn()) {
            BluetoothAdapter defaultAdapter = BluetoothAdapter.getDefaultAdapter();
            // Without BLUETOOTH_CONNECT it opens the app's settings page, shows a long toast and
            // returns before touching Bluetooth.
            if (ActivityCompat.checkSelfPermission(this, Manifest.permission.BLUETOOTH_CONNECT) != PackageManager.PERMISSION_GRANTED) {
                UtilSystemAndroid.showSettingsAppDetails(this, getPackageName());
                new UtilUI(this).showToastLong(getString(R.string.set_bluetooth_permissions));
                return;
            }
            // A connected Bluetooth headset profile sets the wireless flag and turns on Bluetooth
            // SCO.
            if (defaultAdapter != null && defaultAdapter.getProfileConnectionState(BluetoothProfile.HEADSET) == BluetoothProfile.STATE_CONNECTED) {
                isWirelessHeadsetOn = true;
                audioManager.startBluetoothSco();
                audioManager.setBluetoothScoOn(true);
            }
            else {
                // When isWiredHeadesetOn is set, SCO is left as it is; otherwise SCO is switched
                // off and stopped, and the microphone is unmuted.
                if (isWiredHeadesetOn) {
                    isWirelessHeadsetOn = false;
                    return;
                }
                else {
                    isWirelessHeadsetOn = false;
                    audioManager.setBluetoothScoOn(false);
                }
                audioManager.stopBluetoothSco();
                audioManager.setMicrophoneMute(false);
            }
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        // Drops the headset receiver registered in onCreate.
        unregisterReceiver();

        Log.d(TAG, "onDestroy");
    }
}
