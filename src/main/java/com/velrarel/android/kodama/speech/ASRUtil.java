/*
 * Wraps the platform SpeechRecognizer for one-shot recognition. lang() and events() store the
 * locale and listener, listen() builds a recognizer and a free-form recognition Intent from them
 * and starts listening, and stop() tears the recognizer down. The nested listener maps
 * RecognitionListener callbacks to a few abstract hooks, so callers handle only readiness, results
 * and the two common errors. Both setters must run before listen(), because listen() reads the
 * locale and the listener at that moment.
 */
package com.velrarel.android.kodama.speech;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.speech.RecognitionListener;
import android.speech.RecognizerIntent;
import android.speech.SpeechRecognizer;
import android.util.Log;

import java.util.List;
import java.util.Locale;

/**
 * ASR(音声認識)用のUtil.
 *
 */
public class ASRUtil {
	private static final String TAG = "ASRUtil";

	/**
	 * Holds a recognizer only between listen() and stop() and is null otherwise, which stop()
	 * relies on.
	 */
	private SpeechRecognizer sr;

	private Activity activity;
	private Locale locale;
	private ASREventsListener asrEventsListener;

	public ASRUtil(Activity activity) {
		this.activity = activity;
	}

	/**
	 * 使用言語を設定する.<br/>
	 * @param locale 使用言語
	 * @return ASRUtilオブジェクト
	 */
	public ASRUtil lang(Locale locale) {
		this.locale = locale;
		return this;
	}

	/**
	 * 音声認識を終了する.<br/>
	 */
	public void stop() {
		// The null check makes a second stop(), or a stop() before listen(), do nothing.
		if (this.sr != null) {
			this.sr.stopListening();
			this.sr.cancel();
			// Capture is stopped, recognition is cancelled, and then the recognizer is freed.
			// Clearing the field lets a later listen() build a fresh recognizer.
			this.sr.destroy();
			this.sr = null;
		}
	}

	/**
	 * ASR(音声認識)動作の各フェーズでのイベントをハンドルするListenerを設定する.<br/>
	 * @param asrEventsListener ASR(音声認識)動作の各フェーズでのイベントをハンドルするListener
	 * @return ASRUtilオブジェクト
	 */
	public ASRUtil events(ASREventsListener asrEventsListener) {
		this.asrEventsListener = asrEventsListener;
		return this;
	}

	/**
	 * 音声認識を開始する.<br/>
	 * @return ASRUtilオブジェクト
	 */
	public ASRUtil listen() {
		// SpeechRecognizer オブジェクト生成
		this.sr = SpeechRecognizer.createSpeechRecognizer(this.activity);
		this.sr.setRecognitionListener(this.asrEventsListener);

		// ASR(音声認識)用Intentの作成
		Intent intent = new Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH);
		intent.putExtra(RecognizerIntent.EXTRA_LANGUAGE_MODEL, RecognizerIntent.LANGUAGE_MODEL_FREE_FORM);
		intent.putExtra(RecognizerIntent.EXTRA_CALLING_PACKAGE, this.activity.getPackageName());
		// Sends the Locale's toString form, so Locale("ja","JP") is passed as ja_JP.
		intent.putExtra(RecognizerIntent.EXTRA_LANGUAGE, this.locale.toString());

		// 音声認識開始＆待受
		this.sr.startListening(intent);
		return this;
	}

	/**
	 * ASR(音声認識)動作の各フェーズでのイベントをハンドルするListener.<br/>
	 *
	 */
	public static abstract class ASREventsListener implements RecognitionListener {
		/**
		 * 音声認識の準備が完了となる直前に実行するイベントをハンドルする
		 */
		abstract public void beforeSpeech();
		/**
		 * 音声認識の結果に基づく処理を実行する
		 * @param candidates 音声認識結果
		 */
		abstract public void handleResults(List<String> candidates);
	    /**
	     * 入力異常（タイムアウト）となった場合の処理を実行する
	     */
		abstract public void onNoInputError();
	    /**
	     * マッチなし異常(音声認識結果なし)となった場合の処理を実行する
	     */
		abstract public void onNoResultsMatch();
		public void onRmsChanged(float rmsdB) {}
		public void onReadyForSpeech(Bundle params) {
			this.beforeSpeech();
		}
		public void onPartialResults(Bundle partialResults) {}
		public void onResults(Bundle results) {
			// 音声認識結果を取得する
			List<String> candidates = results
					.getStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION);
			this.handleResults(candidates);
		}
		/**
		 * A speech timeout goes to onNoInputError and no match goes to onNoResultsMatch. Every
		 * other code goes to onOtherErrors, which only logs the code unless a subclass overrides
		 * it.
		 */
		public void onError(int errorCode) {
			switch (errorCode) {
			case SpeechRecognizer.ERROR_SPEECH_TIMEOUT:
				this.onNoInputError();
				break;
			case SpeechRecognizer.ERROR_NO_MATCH:
				this.onNoResultsMatch();
				break;
			default:
				this.onOtherErrors(errorCode);
			}
		}
		public void onOtherErrors(int errorCode) {
			Log.e(TAG, "エラーコード：" + errorCode);
		}
		public void onEvent(int eventType, Bundle params) {}
		public void onEndOfSpeech() {}
		public void onBufferReceived(byte[] buffer) {
		}
		public void onBeginningOfSpeech() {
		}
	}
}
