/*
 * Receives the broadcast reply that reports the recognizer's language details. It keeps the
 * preferred language and the supported-language list, then notifies the activity it was built
 * with; callers should read the getters only after that notification.
 */
package com.velrarel.android.kodama.speech;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.speech.RecognizerIntent;
import android.util.Log;

import com.velrarel.android.kodama.MainActivity;

import java.util.ArrayList;
import java.util.List;

public class LanguageDetailsChecker extends BroadcastReceiver {

	/**
	 * LanguageDetailsChecker用デバッグTAG
	 */
	private static final String TAG = "LanguageDetailsChecker";

	private Context context;

	private List<String> supportedLanguages;
	private String languagePreference;

	public LanguageDetailsChecker(Context context) {
		this.context = context;
		this.supportedLanguages = new ArrayList<String>();
	}

	public List<String> getSupportedLanguages() {
		return this.supportedLanguages;
	}
	public String getLanguagePreference() {
		return this.languagePreference;
	}

	@Override
	public void onReceive(Context context, Intent intent) {
		// Passing true yields an empty Bundle when the reply carries none, so the reads below
		// return null instead of failing.
		Bundle results = getResultExtras(true);
		Log.d(TAG, "onReceive results=" + results);
		this.languagePreference = results.getString(RecognizerIntent.EXTRA_LANGUAGE_PREFERENCE);
		// This can store null over the constructor's empty list. The constructor's context must be
		// a MainActivity for the cast below to succeed.
		this.supportedLanguages = results.getStringArrayList(RecognizerIntent.EXTRA_SUPPORTED_LANGUAGES);
		((MainActivity) this.context).onLanguageCheckerReceive();
	}
}
