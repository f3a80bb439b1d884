/*
 * Converts locales to display labels of the form language  (country:variant) and back, and stores
 * the user's choice as such a label in default shared preferences under selected_locale. Labels
 * use display names in the current default locale, so a stored label maps back to a Locale only
 * while that default is unchanged. getLocale searches a caller-supplied list rather than building
 * a new Locale.
 */
package com.velrarel.android.kodama.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.text.TextUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class LocaleUtils {
	/**
	 * ロケールがテキスト表示用語句「言語名  (国名:パリエーション名)」を取得する.<br/>
	 * @param locale ロケール
	 * @return ロケールをテキスト表示用語句「言語名  (国名:パリエーション名)」
	 */
	public static String getLocaleLabel(Locale locale) {
		String label = locale.getDisplayLanguage();
		// For Locale("en","US") under an English default this yields English  (United States);
		// with no country, only English is returned.
		if (!TextUtils.isEmpty(locale.getCountry())) {
			label += "  (" + locale.getDisplayCountry();
			if (!TextUtils.isEmpty(locale.getVariant())) {
				label += ":" + locale.getDisplayVariant();
			}
			label += ")";
		}
		return label;
	}

	/**
	 * ロケールのテキスト表示用語句「言語名  (国名:パリエーション名)」をパースし、各値を配列に設定して返す.<br/>
	 * @param userLabel ロケールのテキスト表示用語句「言語名  (国名:パリエーション名)」
	 * @return ロケールのテキスト表示用語句「言語名  (国名:パリエーション名)」をパースした各値の配列
	 */
	public static String[] parseLocaleLabel(String userLabel) {
		List<String> ret = new ArrayList<String>();
		// The two-space separator splits off the language. The rest, minus the trailing
		// parenthesis, is the country, split again at the first colon, so the result has one, two
		// or three elements.
		if (userLabel.indexOf("  (") >= 0) {
			ret.add(userLabel.substring(0, userLabel.indexOf("  (")));
			String country = userLabel.substring(
					userLabel.indexOf("  (") + 3, userLabel.length() - 1);
			if (country.indexOf(":") >= 0) {
				ret.add(country.substring(0, country.indexOf(":")));
				ret.add(country.substring(country.indexOf(":") + 1));
			}
			else {
				ret.add(country);
			}
		}
		else {
			ret.add(userLabel);
		}
		return ret.toArray(new String[0]);
	}

	/**
	 * ロケールのテキスト表示用語句「言語名  (国名:パリエーション名)」をロケールインスタンスにして返す.<br/>
	 * パラメータ.serLabelの値がない場合はデフォルトロケールが返る.<br/>
	 * @param availableLocales このアプリケーションが利用可能なロケール一覧
	 * @param userLabel ロケールのテキスト表示用語句「言語名  (国名:パリエーション名)」
	 * @return ロケールインスタンス
	 */
	public static Locale getLocale(List<Locale> availableLocales, String userLabel) {
		String[] localeInfo = parseLocaleLabel(userLabel);
		for (Locale ll : availableLocales) {
			// The array length decides how many display names must match, and the first matching
			// locale in list order wins. A language-only label therefore matches a locale of any
			// country.
			if ((localeInfo.length == 1 && ll.getDisplayLanguage().equals(localeInfo[0]))
					|| (localeInfo.length == 2 && ll.getDisplayLanguage().equals(localeInfo[0]) &&
							ll.getDisplayCountry().equals(localeInfo[1]))
					|| (localeInfo.length == 3 && ll.getDisplayLanguage().equals(localeInfo[0]) &&
							ll.getDisplayCountry().equals(localeInfo[1]) &&
							ll.getDisplayVariant().equals(localeInfo[2]))) {
				return ll;
			}
		}
		// With no match, the device default locale is returned.
		return Locale.getDefault();
	}

	/**
	 * ユーザ指定のロケールを取得する.<br/>
	 * ユーザ指定のロケールが設定されていない場合はデフォルトロケールが返る.<br/>
	 * @param context コンテキスト
	 * @param availableLocales このアプリケーションでサポートされたロケール一覧
	 * @return ロケール
	 */
	public static Locale getUserLocale(Context context, List<Locale> availableLocales) {
		// ユーザ選択のロケール情報を取得(設定文字列は言語名  (国名:パリエーション名)」)
		SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(context);
		String prefLocale = pref.getString("selected_locale", "");
		// A missing or empty preference returns the default locale without searching the list.
		return TextUtils.isEmpty(prefLocale) ? Locale.getDefault() : getLocale(availableLocales, prefLocale);
	}

	/**
	 * ユーザ指定のロケールを更新する.<br/>
	 * @param context コンテキスト
	 * @param userLabel ロケールのテキスト表示用文字列「言語名  (国名:パリエーション名)」
	 */
	public static void updateUserLocale(Context context, String userLabel) {
		// ユーザ選択のロケール情報を保存(設定文字列は言語名  (国名:パリエーション名)」)
		SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(context);
		SharedPreferences.Editor editor = pref.edit();
		editor.putString("selected_locale", userLabel);
		editor.commit();
	}
}
