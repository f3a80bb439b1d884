package com.velrarel.android.kodama.speech;

import android.app.Activity;
import android.content.Context;
import android.media.AudioManager;
import android.speech.tts.TextToSpeech;

import java.util.HashMap;
import java.util.Locale;

public class TTSUtil {
	/**
	 * TTSUtil用デバッグTAG
	 */
	private static final String TAG = "TTSUtil";

	/**
	 * Static領域の「TextToSpeech」オブジェクト.<br/>
	 */
	private static TextToSpeech ttsForStatic;

	private TextToSpeech tts;

	private Activity activity;
	private Locale locale;
	private float pitch = 1.0F;
	private float speed = 1.0F;
	private boolean forceSoundIfSilentFlag = false;
	private AfterSpeakHandler afterSpeakHandler;

	/**
	 * TTS処理対象語句
	 */
	private String words;

	private boolean supportTTS = false;

	public TTSUtil(Activity activity, Locale locale) {
		this.activity = activity;
		this.locale = locale;

		// TextToSpeechの初期化
		// The language is set in onInit, because the engine ignores it until initialization ends.
		tts = new TextToSpeech(this.activity, this.ttsListner);
	}

	/**
	 * TTSオブジェクトを開放する.<br/>
	 */
	public void shutdown() {
		if (tts != null) {
			tts.stop();
			tts.shutdown();
			tts = null;
		}
	}

	/**
	 * TTSの高ピッチ設定.<br/>
	 * @param pitch TTSの高ピッチ設定値
	 * @return TTSUtilオブジェクト
	 */
	public TTSUtil pitch(float pitch) {
		this.pitch = pitch;
		// Applied to the engine immediately. After shutdown() tts is null and this throws.
		tts.setPitch(pitch);
		return this;
	}

	/**
	 * TTSの話速設定.<br/>
	 * @para speed TTSの話速度
	 * @return TTSUtilオブジェクト
	 */
	public TTSUtil speed(float speed) {
		this.speed = speed;
		tts.setSpeechRate(speed);
		return this;
	}

	/**
	 * 消音状態（サイレントモード）で起動実行してもTTSを有効にする.<br/>
	 * @return TTSUtilオブジェクト
	 */
	public TTSUtil forceSoundIfSilent() {
		// Set it before initialization completes: onInit caches the ringer mode that each
		// utterance restores.
		this.forceSoundIfSilentFlag = true;
		return this;
	}

	/**
	 * TTS処理の発声対象語句を設定する.<br/>
	 * @param words 「TTS処理の発声対象語句
	 * @return「TTSUtilオブジェクト」
	 */
	public TTSUtil words(String words) {
		this.words = words;
		return this;
	}

	/**
	 * TTSの発声完了のイベントをハンドルするHandlerオブジェクトを設定する.<br/>
	 * @param afterSpeakHandler TTSの発声完了のイベントをハンドルするHandlerオブジェクト
	 * @return「TTSUtilオブジェクト」
	 */
	public TTSUtil onSpeakCompleted(AfterSpeakHandler afterSpeakHandler) {
		this.afterSpeakHandler = afterSpeakHandler;
		return this;
	}

	/**
	 * この端末のTTS機能の利用可否判定する.<br/>
	 * @return この端末のTTS機能の利用可否({@literal true：利用可、false：利用不可})
	 */
	public boolean isAvailable() {
		return this.supportTTS;
	}

	/**
	 * TTS処理を実行する.<br/>
	 */
	public void speak() {
		if (tts.isSpeaking()) {
			tts.stop();
		}
		// onUtteranceCompleted restores the cached ringer mode after each utterance, so sound is
		// forced again for each one.
		if (forceSoundIfSilentFlag) {
			((AudioManager) activity.getSystemService(Context.AUDIO_SERVICE)).setRingerMode(AudioManager.RINGER_MODE_NORMAL);
		}
		// 発話
		HashMap<String, String> params = new HashMap<String, String>();
		// Words plus the current time, e.g. "hello" at time 123 gives "hello123". Without an
		// utterance ID the completion listener is not called.
		String utteranceId = this.words + System.currentTimeMillis();
		params.put(TextToSpeech.Engine.KEY_PARAM_UTTERANCE_ID, utteranceId);
		// QUEUE_FLUSH drops anything still queued. Together with the stop() above, the new words
		// always replace the old ones.
		tts.speak(this.words, TextToSpeech.QUEUE_FLUSH, params);
	}

	private TextToSpeech.OnInitListener ttsListner = new TextToSpeech.OnInitListener() {
		private AudioManager audioManager;
		private int ringerModeCache;

		@Override
		public void onInit(int status) {
			// tts is null if shutdown() ran before initialization finished. Nothing is set up in
			// that case.
			if (tts != null) {
				if (status == TextToSpeech.SUCCESS &&
						tts.isLanguageAvailable(locale) >= 0) {
					supportTTS = true;
					tts.setLanguage(locale);
				}
				else {
					supportTTS = false;
				}
				tts.setOnUtteranceCompletedListener(new TextToSpeech.OnUtteranceCompletedListener() {
					@Override
					public void onUtteranceCompleted(String utteranceId) {
						if (forceSoundIfSilentFlag) {
							// Restores the ringer mode that was saved in onInit after each
							// utterance.
							audioManager.setRingerMode(ringerModeCache);
						}
						if (afterSpeakHandler != null) {
							// exec runs on the UI thread so handlers can update views.
							activity.runOnUiThread(new Runnable() {
								@Override
								public void run() {
									afterSpeakHandler.exec();
								}
							});
						}
					}
				});
				// 強制発声フラグがあり、サレントモード時の場合は消音を解除する
				if (forceSoundIfSilentFlag) {
					// AudioManagerの取得
					this.audioManager = (AudioManager) activity.getSystemService(Context.AUDIO_SERVICE);
					int ringerMode = audioManager.getRingerMode();
					if (ringerMode != AudioManager.RINGER_MODE_NORMAL) {
						audioManager.setRingerMode(AudioManager.RINGER_MODE_NORMAL);
					}
					// Cached even when it is already normal, so the restore on completion is
					// always correct.
					ringerModeCache = ringerMode;
				}
			}
		}
	};

	public abstract static class AfterSpeakHandler {
		public abstract void exec();
	}
}
