/*
 * Binds to SpeechService through its AIDL interface and checks the events it sends back to a
 * client. Setup installs the Google TTS package in the package-manager shadow and passes a
 * ResultReceiver in the start intent. Each result bundle becomes an "id:data" string in events, so
 * tests compare the sequence with RemoteMethod ids. Engine start is simulated by calling the
 * TextToSpeech shadow's init listener by hand, so each test decides when and whether the engine
 * succeeds.
 */
package com.quavotro.lib.speech.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.os.Bundle;
import android.os.Looper;
import android.os.ResultReceiver;
import android.speech.tts.TextToSpeech;

import com.quavotro.lib.speech.remote.aidl.ISpeechService;
import com.quavotro.lib.speech.remote.core.RemoteUtils;
import com.quavotro.lib.speech.remote.core.RemoteUtils.RemoteMethod;
import com.quavotro.lib.speech.tts.Speaker;
import com.quavotro.lib.voiceassistant.VoiceAssistantActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowTextToSpeech;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

@RunWith(RobolectricTestRunner.class)
public class SpeechServiceTest {

    private final List<String> events = new ArrayList<>();
    private Application context;
    private ISpeechService speech;

    @Before
    public void bind() {
        context = RuntimeEnvironment.getApplication();
        PackageInfo googleTts = new PackageInfo();
        googleTts.packageName = Speaker.PACKAGE_NAME_GOOGLE_TTS;
        // Installs a package under the Google TTS engine's name, so package-installed checks for
        // that name find it.
        shadowOf(context.getPackageManager()).installPackage(googleTts);

        // With a null handler, onReceiveResult runs on the sending thread, so events fill in as
        // soon as the service reports.
        ResultReceiver receiver = new ResultReceiver(null) {
            @Override
            protected void onReceiveResult(int resultCode, Bundle data) {
                events.add(data.getInt(RemoteUtils.EXTRA_METHOD_ID) + ":" + data.getString(RemoteUtils.EXTRA_DATA));
            }
        };
        Intent intent = new Intent(context, SpeechService.class)
                .putExtra("com.quavotro.intent.extra.result_receiver_speaker", receiver);
        SpeechService service = Robolectric.buildService(SpeechService.class, intent).create().get();
        // asInterface on an in-process binder returns the local object, so calls go straight into
        // the service.
        speech = ISpeechService.Stub.asInterface(service.onBind(intent));
    }

    private static String event(RemoteMethod method, String data) {
        return method.getId() + ":" + data;
    }

    /** The device's TTS engine finishing its start. */
    private static void engineReady() {
        shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance()).getOnInitListener().onInit(TextToSpeech.SUCCESS);
    }

    @Test
    public void startTalkAndStopReportToTheClient() throws Exception {
        // Makes the default locale available. The test that skips this gets error 3 even after a
        // successful init.
        ShadowTextToSpeech.addLanguageAvailability(Locale.getDefault());

        speech.startSpeaker(false);
        // Running stays false until the engine's init callback arrives.
        assertFalse(speech.isSpeakerRunning());
        engineReady();
        assertTrue(speech.isSpeakerRunning());

        speech.talk("Good morning", false);
        TextToSpeech tts = ShadowTextToSpeech.getLastTextToSpeechInstance();
        assertEquals("Good morning", shadowOf(tts).getLastSpokenText());
        // Idling the main looper runs queued callbacks; the talk start and done events are
        // expected once it has run.
        shadowOf(Looper.getMainLooper()).idle();

        speech.stopSpeaker();
        assertFalse(speech.isSpeakerRunning());
        // stopSpeaker shuts the TextToSpeech engine down.
        assertTrue(shadowOf(tts).isShutdown());

        // The utterance id is the text's String.hashCode() in decimal, and both talk events carry
        // it.
        String id = String.valueOf("Good morning".hashCode());
        // Events arrive in this order, with null data except for the two talk events.
        assertEquals(Arrays.asList(
                event(RemoteMethod.onSpeakerInitiated, null),
                event(RemoteMethod.onSpeakerStarted, null),
                event(RemoteMethod.onSpeakerTalkStart, id),
                event(RemoteMethod.onSpeakerTalkDone, id),
                event(RemoteMethod.onSpeakerFinished, null)), events);
    }

    @Test
    public void engineFailuresReportErrorsAndTheNextStartBuildsANewEngine() throws Exception {
        speech.startSpeaker(false);
        TextToSpeech failed = ShadowTextToSpeech.getLastTextToSpeechInstance();
        // A failed init makes the service shut that engine down and report error 0.
        shadowOf(failed).getOnInitListener().onInit(TextToSpeech.ERROR);
        assertTrue(shadowOf(failed).isShutdown());

        speech.startSpeaker(false);
        // A new start builds a fresh TextToSpeech instead of reusing the failed one.
        assertNotSame(failed, ShadowTextToSpeech.getLastTextToSpeechInstance());
        engineReady();

        // Init succeeded, but with no language made available here the speaker still isn't running
        // and reports error 3.
        assertFalse(speech.isSpeakerRunning());
        assertEquals(Arrays.asList(
                event(RemoteMethod.onSpeakerInitiated, null),
                event(RemoteMethod.onSpeakerError, "0"),
                event(RemoteMethod.onSpeakerInitiated, null),
                event(RemoteMethod.onSpeakerError, "3")), events);
    }

    @Test
    public void startActivityOpensTheScreenToCheckPermissions() throws Exception {
        // true opens VoiceAssistantActivity in permissions-only mode.
        speech.startActivity(true);

        Intent started = shadowOf(context).getNextStartedActivity();
        assertEquals(VoiceAssistantActivity.class.getName(), started.getComponent().getClassName());
        assertEquals("CHECK_PERMISSIONS_ONLY", started.getStringExtra(VoiceAssistantActivity.EXTRA_MODE));
        // NEW_TASK is needed because the activity is started from a service context.
        assertTrue((started.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);
    }
}
