/*
 * Wraps Android TextToSpeech as a BaseSpeaker. startSpeaker builds the engine for the device
 * default locale, on a background thread when async is requested, and the engine's init callback
 * checks the language before attaching the utterance listener and marking the speaker started.
 * Every lifecycle and utterance event goes to the SpeakerListener when one is set, and otherwise
 * out through sendSpeakerResult with a RemoteMethod id. After a successful speak call the optional
 * audio helper may switch the ringer, and onDone or onError switches it back. destroyTTS drops the
 * engine and the started flag, so the next start builds a new engine; failures are reported
 * through runError with numeric codes.
 */
package com.quavotro.voiceassistant;

import android.content.Context;
import android.speech.tts.TextToSpeech;
import android.speech.tts.UtteranceProgressListener;
import android.text.TextUtils;
import android.util.Log;

import com.quavotro.lib.speech.base.BaseSpeaker;
import com.quavotro.lib.speech.base.SpeakerListener;
import com.quavotro.lib.speech.remote.core.RemoteUtils;
import com.quavotro.lib.utils.android.UtilAudio;
import com.quavotro.lib.utils.android.UtilSystemAndroid;

import java.util.HashMap;
import java.util.Locale;

public class Speaker extends BaseSpeaker {

	public static final String PACKAGE_NAME_GOOGLE_TTS = "com.google.android.tts";

	/* members data */
	private TextToSpeech tts;
	/**
	 * Filled from getDefaultEngine in onInit and kept after destroyTTS.
	 */
	private String packageNameDefaultTts;
	/**
	 * Captured when the engine is built and applied in onInit.
	 */
	private Locale locale;
	/**
	 * True only after onInit has set the language and the listener; destroyTTS resets it.
	 */
	private boolean isStarted;
	/**
	 * Non-null while a background start runs, so a second async start is ignored until the thread
	 * clears it.
	 */
	private Thread task;
	private boolean forceGoogleTTS;
	/**
	 * Package-private so LegacyUtteranceListener can reach it; it may stay null, and every ringer
	 * step checks for that.
	 */
	UtilAudio audio;
	
	private UtteranceProgressListener mListenerUtteranceProgress;
	
	private boolean canRingerMuteOff;


	@Override
	public void setListenerSpeaker(SpeakerListener pListenerSpeaker) {

		this.mListenerSpeaker = pListenerSpeaker;
	}
	
	
	public void setAudio(UtilAudio pAudio) {
		
		this.audio = pAudio;
	}
	
	
	@Override
	public void startSpeaker(final Context pContext, boolean pAsync) {

		// The utterance callbacks later report through this stored context.
		this.mContext = pContext;
		this.mAsync = pAsync;

		if (forceGoogleTTS) {

			if (!UtilSystemAndroid.isInstalledGoogleTTS(pContext)) {

				runError(6, null);
				return;
			}
		}

		// The locale is the device default at the moment of the call.
		final Locale pLocale = getLocaleForSpeaker();

		if (mAsync) {

			startAsync(pContext, pLocale);

		} else {

			start(pContext, pLocale);
		}
	}


	private void startAsync(final Context pContext, final Locale pLocale) {
		
		// A start that is already running makes this call a no-op, and no event is sent.
		if (task == null) {

			task = new Thread() {

				@Override
				public void run() {

					Throwable error = null;
					try {
						
						// Exceptions thrown while building the engine are caught and reported with
						// code 1; onInit runs later, so its failures are handled inside the init
						// listener.
						Speaker.this.start(pContext, pLocale);
						
					} catch (Throwable throwable) {
						
						error = throwable;
					}
					
					// The field is cleared before runError runs, so another async start is already
					// possible from within the error handling.
					task = null;
					if(error != null) {
						
						runError(1, new Object[]{error});
					}
				}
			};

			task.start();
		}
	}


	private void start(final Context pContext, final Locale pLocale) {

		// The first call builds the engine; once an engine exists, the initiated and started
		// events are sent again at once without checking the language again.
		if (tts == null) {

			// Initiated is reported before the engine exists, and started follows only after
			// onInit succeeds.
			runSpeakerInitiated(pContext);
			this.locale = pLocale;
			
			TextToSpeech.OnInitListener initListener = new TextToSpeech.OnInitListener() {

				@Override
				public void onInit(int status) {
					
					// Statuses other than SUCCESS and ERROR are ignored.
					if (status == TextToSpeech.SUCCESS) {

						try {

							packageNameDefaultTts = tts.getDefaultEngine();
							
							if (forceGoogleTTS && !PACKAGE_NAME_GOOGLE_TTS.equals(packageNameDefaultTts)) {
								
								runError(8, new Object[]{packageNameDefaultTts});
								destroyTTS();
								return;
							}
							
							// An unavailable language tears the engine down; isLangAvailable has
							// already reported code 2 or 3, and any other result ends with no
							// error.
							if (isLangAvailable()) {
								
								tts.setLanguage(locale);

								// The listener is attached before started is reported, so the
								// first talk after that event raises utterance callbacks.
								setUtteranceListener();

								runSpeakerStarted(pContext);

								isStarted = true;


							} else {

								destroyTTS();
							}

						} catch (Throwable throwable) {

							// Any exception during setup destroys the engine and reports code 0
							// with no arguments.
							destroyTTS();

							runError(0, null);
						}

					} else if (status == TextToSpeech.ERROR) {

						destroyTTS();
						runError(0, new Object[]{status});
					}
				}
			};
			
			tts = new TextToSpeech(pContext, initListener);

		} else {

			runSpeakerInitiated(pContext);

			runSpeakerStarted(pContext);
		}
	}


	private void runSpeakerInitiated(Context pContext) {

		if(mListenerSpeaker == null) {
			
			sendSpeakerResult(pContext
			, RemoteUtils.RemoteMethod.onSpeakerInitiated.getId(), null);
			
		} else {
			
			mListenerSpeaker.onSpeakerInitiated();
		}
	}


	private void runSpeakerStarted(Context pContext) {

		if(mListenerSpeaker == null) {

			sendSpeakerResult(pContext
			, RemoteUtils.RemoteMethod.onSpeakerStarted.getId(), null);
			
		} else {
			
			mListenerSpeaker.onSpeakerStarted();
		}
	}


	private void setUtteranceListener() {

		// The listener is created once and reused, and it is attached again to each new engine.
		if (mListenerUtteranceProgress == null) {

			mListenerUtteranceProgress = new UtteranceProgressListener() {

				@Override
				public void onStart(String utteranceId) {
					
					if(mListenerSpeaker == null) {
						
						sendSpeakerResult(mContext
							, RemoteUtils.RemoteMethod.onSpeakerTalkStart.getId(), utteranceId);
						
					} else {
						
						mListenerSpeaker.onSpeakerTalkStart(utteranceId);
					}
				}


				@Override
				public void onDone(String utteranceId) {
					
					if(mListenerSpeaker == null) {
						
						sendSpeakerResult(mContext
							, RemoteUtils.RemoteMethod.onSpeakerTalkDone.getId(), utteranceId);
						
					} else {

						mListenerSpeaker.onSpeakerTalkDone(utteranceId);
					}

					// The ringer is switched back only when this speaker switched it.
					if(audio != null && canRingerMuteOff) {
						
						canRingerMuteOff = false;
						audio.setRingerMode(false);
					}
				}


				@Override
				public void onError(String utteranceId) {
					
					if(mListenerSpeaker == null) {

						sendSpeakerResult(mContext
							, RemoteUtils.RemoteMethod.onSpeakerError.getId(), utteranceId);
						
					} else {
						
						mListenerSpeaker.onSpeakerError(5, utteranceId);
					}

					// A failed utterance reverts the ringer change as onDone does.
					if(audio != null && canRingerMuteOff) {
						
						canRingerMuteOff = false;
						audio.setRingerMode(false);
					}
				}
			};
		}

		// Code 4 means the engine refused the listener.
		if (tts != null && tts.setOnUtteranceProgressListener(mListenerUtteranceProgress) == TextToSpeech.ERROR) {

			runError(4, null);
		}
	}


	@SuppressWarnings("deprecation")
	private boolean isLangAvailable() {

		boolean isAvailable = false;
		int check = tts.isLanguageAvailable(locale);
		// All three LANG_*_AVAILABLE levels count as available; unsupported reports code 3 with
		// the locale, missing data reports code 2 with the engine package, and any other result
		// gives false without an error.
		switch (check) {

			case TextToSpeech.LANG_AVAILABLE:
			case TextToSpeech.LANG_COUNTRY_AVAILABLE:
			case TextToSpeech.LANG_COUNTRY_VAR_AVAILABLE:
				isAvailable = true;
				break;

			case TextToSpeech.LANG_NOT_SUPPORTED:
				runError(3, new Object[]{locale});
				break;

			case TextToSpeech.LANG_MISSING_DATA:
				runError(2, new Object[]{packageNameDefaultTts});
				break;

			default:
				break;
		}

		return isAvailable;
	}


	/**
	 * Speaker. Text-To-Speech
	 *
	 * @param pText
	 *          Text to Speech
	 */
	@Override
	public void talk(final String pText) {

		talk(pText, false);
	}


	@Override
	public void talk(final String pText, final boolean pIsQueue) {

		Log.d(getClass().getSimpleName(), "talk: " + pText);

		// Nothing is spoken, and no event is sent, when there is no engine or the text is null or
		// empty; isStarted is not checked.
		if (tts != null) {

			if (!TextUtils.isEmpty(pText)) {

				ttsGreater21(pText, pIsQueue);
			}
		}
	}


	@Override
	public boolean isRunning() {

		// Requires both an engine and a completed onInit.
		return tts != null && isStarted;
	}


	@Override
	public boolean isTalking() {

		return tts != null && tts.isSpeaking();
	}


	@Override
	public boolean cancelSpeaker() {

		// False when there is no engine or stop does not return SUCCESS.
		return tts != null && tts.stop() == TextToSpeech.SUCCESS;
	}


	/**
	 * Destroy TTS.
	 */
	public void destroyTTS() {

		if (tts != null) {

			// Failures in stop or shutdown are only printed, and the field is still cleared.
			try {

				tts.stop();
				tts.shutdown();

			} catch (Throwable throwable) {
				
				throwable.printStackTrace();
			}

			tts = null;
		}
		isStarted = false;
	}


	@Override
	public void stopSpeaker() {

		// onSpeakerFinished is sent only when an engine existed, so a second stop is silent.
		if (tts != null) {

			destroyTTS();
			
			if(mListenerSpeaker == null) {

				sendSpeakerResult(mContext
					, RemoteUtils.RemoteMethod.onSpeakerFinished.getId(), null);
				
			} else {

				mListenerSpeaker.onSpeakerFinished();
			}
		}
	}


	@Override
	public String getPackageNameDefaultTts() {

		return packageNameDefaultTts;
	}
	
	
	private Locale getLocaleForSpeaker() {
		
		return Locale.getDefault();
	}
	
	
	@SuppressWarnings("deprecation")
	private void ttsUnder20(String pText, final boolean pIsQueue) {
		
		HashMap<String, String> map = new HashMap<>();
		map.put(TextToSpeech.Engine.KEY_PARAM_UTTERANCE_ID, TextUtils.isEmpty(pText) ? "null" : String.valueOf(pText.hashCode()));
		final int result = tts.speak(pText, pIsQueue ? TextToSpeech.QUEUE_ADD : TextToSpeech.QUEUE_FLUSH, map);
		runTalkResult(result,pText,pIsQueue);
	}


	//RUN TALK METHOD RESULT
	private void runTalkResult(int result,String pText, final boolean pIsQueue){
		
		// Code 7 carries the text and the queue flag; any other result neither reports an error
		// nor touches the ringer.
		if (result == TextToSpeech.ERROR) {

			runError(7, new Object[]{pText, pIsQueue});
		
		} else if(result == TextToSpeech.SUCCESS) {
			
			// canRingerMuteOff is true from the call that switched a ringer that was not silent
			// until onDone or onError restores it, so only what was changed here is restored, and a
			// call made meanwhile keeps it.
			if(audio != null) {
				
				if(!audio.isRingerSilent() || canRingerMuteOff) {
					
					canRingerMuteOff = true;
					audio.setRingerMode(true);
				}
			}
		}
	}


	private void ttsGreater21(final String pText, final boolean pIsQueue) {
		
		// Empty text would get the literal id "null", but talk filters out empty text before this
		// call.
		String utteranceId = TextUtils.isEmpty(pText) ? "null" : String.valueOf(pText.hashCode());
		// Queued speech goes behind what is queued; other speech flushes the queue. The
		// utterance id is the text's hash, so identical texts share an id.
		final int result = tts.speak(pText, pIsQueue ? TextToSpeech.QUEUE_ADD : TextToSpeech.QUEUE_FLUSH, null, utteranceId);
		runTalkResult(result,pText,pIsQueue);
	}
	//------------------------------------------------------------------------------------------------

	/**
	 * Cek apakah versi (major.minor) tidak lebih rendah dari minimal Version
	 * @param pVersion
	 * @param pMinVersion
	 * @return boolean (true or false)
	 */
	@SuppressWarnings("unused")
	public static boolean isExistsMinVersion(String pVersion, int[] pMinVersion) {

		// Only the first two dot-separated parts are compared and the rest are ignored; for
		// "3.4.1", {3,4} gives true and {3,5} gives false, while fewer than two parts or any
		// caught exception, such as a non-numeric part, gives false.
		if (!TextUtils.isEmpty(pVersion)) {

			try {

				String[] splitVersion = pVersion.split("\\.");
				if (splitVersion.length >= 2) {

					int major = Integer.parseInt(splitVersion[0]);
					int minor = Integer.parseInt(splitVersion[1]);

					if (major > pMinVersion[0]) {

						return true;

					} else if (major == pMinVersion[0] && minor >= pMinVersion[1]) {

						return true;
					}

				}

			} catch (Throwable throwable) {

				throwable.printStackTrace();
			}
		}

		return false;
	}
}
