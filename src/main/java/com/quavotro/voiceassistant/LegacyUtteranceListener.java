/*
 * Passes a finished utterance id to the speaker's SpeakerListener, or sends it as an
 * onSpeakerTalkDone remote result when none is set, then calls setRingerMode(false) on the
 * speaker's audio helper if present, without the canRingerMuteOff check that Speaker's onDone
 * applies.
 */
package com.quavotro.voiceassistant;

import android.speech.tts.TextToSpeech;

import com.quavotro.lib.speech.base.BaseSpeaker;
import com.quavotro.lib.speech.remote.core.RemoteUtils;

class LegacyUtteranceListener implements TextToSpeech.OnUtteranceCompletedListener {
    
	final Speaker speaker;
	
	LegacyUtteranceListener(Speaker pSpeaker) {

		this.speaker = pSpeaker;
	}

	
	@Override
	public void onUtteranceCompleted(String utteranceId) {
		
		if(speaker.mListenerSpeaker == null) {
			
			BaseSpeaker.sendSpeakerResult(speaker.mContext
				, RemoteUtils.RemoteMethod.onSpeakerTalkDone.getId(), utteranceId);
			
		} else {

			speaker.mListenerSpeaker.onSpeakerTalkDone(utteranceId);
		}

		if (speaker.audio != null) {

			speaker.audio.setRingerMode(false);
		}
	}
}
