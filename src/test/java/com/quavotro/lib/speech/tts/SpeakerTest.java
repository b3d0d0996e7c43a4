/*
 * Checks that a Speaker started without a listener reports its lifecycle as broadcasts. A receiver
 * registered for BaseSpeaker.ACTION_SPEAKER_RESULT records each intent as "method id:data", and
 * the test drives the shadow TTS engine through init, one talk and a stop. The expected order is
 * initiated, started, talk start, talk done, finished.
 */
package com.quavotro.lib.speech.tts;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.os.Looper;
import android.speech.tts.TextToSpeech;

import com.quavotro.lib.speech.base.BaseSpeaker;
import com.quavotro.lib.speech.remote.core.RemoteUtils;
import com.quavotro.lib.speech.remote.core.RemoteUtils.RemoteMethod;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowTextToSpeech;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

@RunWith(RobolectricTestRunner.class)
public class SpeakerTest {

    @Test
    public void withNoListenerEventsGoOutAsRemoteResults() {
        Application context = RuntimeEnvironment.getApplication();
        PackageInfo googleTts = new PackageInfo();
        googleTts.packageName = Speaker.PACKAGE_NAME_GOOGLE_TTS;
        // As in AppLauncher, the Google TTS package shows as installed, and the default locale
        // shows as available to the shadow engine.
        shadowOf(context.getPackageManager()).installPackage(googleTts);
        ShadowTextToSpeech.addLanguageAvailability(Locale.getDefault());

        List<String> results = new ArrayList<>();
        context.registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context c, Intent intent) {
                results.add(intent.getIntExtra(RemoteUtils.EXTRA_METHOD_ID, 0) + ":" + intent.getStringExtra(RemoteUtils.EXTRA_DATA));
            }
        }, new IntentFilter(BaseSpeaker.ACTION_SPEAKER_RESULT));

        Speaker speaker = new Speaker();
        speaker.startSpeaker(context, false);
        // The shadow engine does not call onInit by itself, so the test reports a successful init
        // by hand before talking.
        shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance()).getOnInitListener().onInit(TextToSpeech.SUCCESS);
        speaker.talk("hi");
        // Broadcasts are delivered through the main looper, which Robolectric keeps paused. Idling
        // it lets the receiver see the intents queued so far.
        shadowOf(Looper.getMainLooper()).idle();
        speaker.stopSpeaker();
        shadowOf(Looper.getMainLooper()).idle();

        // 3329 is "hi".hashCode() (104 × 31 + 105). The talk events carry that hash as their data,
        // the same id the other SpeakerTest uses to fail an utterance.
        assertEquals(Arrays.asList(
                RemoteMethod.onSpeakerInitiated.getId() + ":null",
                RemoteMethod.onSpeakerStarted.getId() + ":null",
                RemoteMethod.onSpeakerTalkStart.getId() + ":3329",
                RemoteMethod.onSpeakerTalkDone.getId() + ":3329",
                RemoteMethod.onSpeakerFinished.getId() + ":null"), results);
    }
}
