/*
 * Tests Speaker's recovery and ringer handling against Robolectric's TTS shadow. A failed init
 * must shut the engine and let the next start build a new one. The ringer silenced while talking
 * must come back when the talk ends or fails.
 */
package com.quavotro.voiceassistant;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.media.AudioManager;
import android.os.Handler;
import android.os.Looper;
import android.speech.tts.TextToSpeech;

import com.quavotro.lib.utils.android.UtilAudio;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowTextToSpeech;

import java.util.Locale;

@RunWith(RobolectricTestRunner.class)
public class SpeakerTest {

    private Application context;
    private Speaker speaker;

    @Before
    public void setUp() {
        context = RuntimeEnvironment.getApplication();
        speaker = new Speaker();
    }

    @Test
    public void aFailedEngineIsShutAndTheNextStartBuildsANewOne() {
        speaker.startSpeaker(context, false);
        TextToSpeech failed = ShadowTextToSpeech.getLastTextToSpeechInstance();
        // An ERROR init must shut the engine down, and a later startSpeaker then creates a fresh
        // TextToSpeech instead of reusing it.
        shadowOf(failed).getOnInitListener().onInit(TextToSpeech.ERROR);
        assertTrue(shadowOf(failed).isShutdown());

        speaker.startSpeaker(context, false);
        assertNotSame(failed, ShadowTextToSpeech.getLastTextToSpeechInstance());
    }

    @Test
    public void theRingerSilencedForTalkComesBackWhenTalkEndsOrFails() {
        // The speaker gets a UtilAudio on the main-looper Handler so the ringer state can be read
        // back through it.
        UtilAudio audio = new UtilAudio(context, new Handler(Looper.getMainLooper()), context.getSystemService(AudioManager.class));
        speaker.setAudio(audio);
        ShadowTextToSpeech.addLanguageAvailability(Locale.getDefault());
        speaker.startSpeaker(context, false);
        TextToSpeech tts = ShadowTextToSpeech.getLastTextToSpeechInstance();
        shadowOf(tts).getOnInitListener().onInit(TextToSpeech.SUCCESS);

        // a second talk while the first still plays
        speaker.talk("one");
        speaker.talk("two", true);
        assertTrue(audio.isRingerSilent());
        // Idling the main looper lets the talks end, and the ringer is back afterwards.
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(audio.isRingerSilent());

        speaker.talk("three");
        assertTrue(audio.isRingerSilent());
        // The utterance id is the text's hashCode as a string, so this fails exactly the "three"
        // utterance, which also restores the ringer.
        shadowOf(tts).getUtteranceProgressListener().onError(String.valueOf("three".hashCode()));
        assertFalse(audio.isRingerSilent());
    }
}
