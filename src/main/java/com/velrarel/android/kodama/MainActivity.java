/*
 * Runs a speech echo loop. It listens in one chosen locale, shows the first recognized word,
 * speaks it back through text-to-speech, and listens again once speaking ends, or after a short
 * pause on errors. The locale list arrives asynchronously: onCreate sends an ordered broadcast
 * asking the recognizer for its language details, and onLanguageCheckerReceive turns the checker's
 * tags into Locale objects and calls initSetup, which picks a default, fills the picker and starts
 * both engines. Until then localeInput is null and refreshIO does nothing. A button opens a dialog
 * to change the locale, onPause tears both engines down and onResume rebuilds them, and AppAds
 * supplies a footer banner and a wall ad opened from the menu.
 */
package com.velrarel.android.kodama;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.speech.RecognizerIntent;
import android.util.Log;
import android.util.TypedValue;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.velrarel.android.kodama.ads.AppAds;
import com.velrarel.android.kodama.speech.ASRUtil;
import com.velrarel.android.kodama.speech.LanguageDetailsChecker;
import com.velrarel.android.kodama.speech.TTSUtil;
import com.velrarel.android.kodama.util.AppUtils;
import com.velrarel.android.kodama.util.LocaleUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;

public class MainActivity extends Activity implements View.OnClickListener {
    private static final String TAG = "MainActivity";

    /**
     * Both engines are replaced on every refresh and set to null in onPause, so code that reaches
     * them must tolerate a missing instance.
     */
    private ASRUtil asr = null;
    private TTSUtil tts = null;

    private LanguageDetailsChecker langChecker;
    /**
     * Null until onLanguageCheckerReceive runs; the dialog and initSetup both read it.
     */
    private List<Locale> availableLocales;

    private ArrayAdapter<String> adapter;
    private AlertDialog dialogSetup;

    private List<String> localeList = new ArrayList<String>();
    /**
     * Position in the sorted localeList, which is also the adapter's order because the adapter is
     * filled after sorting.
     */
    private int selectedIndex = 0;

    /**
     * Kept as a field, so a value chosen in an earlier initSetup call still counts as already set
     * in a later one.
     */
    private Locale defaultLocale = null;

    /**
     * The single locale shared by recognition and speech output; refreshInput and refreshOutput
     * skip all work while it is null.
     */
    private Locale localeInput;

    private TextView textWord, textMessage;

    private Menu menu;

    private AppAds ads;

    /**
     * Carries the delayed restarts posted after recognition errors; onPause clears it.
     */
    private Handler handler = new Handler();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        // Views
        textWord = (TextView) findViewById(R.id.word);
        textMessage = (TextView) findViewById(R.id.message);
        // The button gets its click listener only in initSetup, so it does nothing until the
        // language list has arrived.
        buttonSetup = (Button) findViewById(R.id.buttonSetup);

        // Intents
        Intent detailsIntent = new Intent(RecognizerIntent.ACTION_GET_LANGUAGE_DETAILS);

        langChecker = new LanguageDetailsChecker(this);
        // langChecker is the final receiver of this ordered broadcast, so the supported-language
        // list is only readable after the result comes back; onLanguageCheckerReceive depends on
        // that.
        sendOrderedBroadcast(
            detailsIntent, null, langChecker, null, Activity.RESULT_OK, null, null
        );

        ads = new AppAds();

        layoutAdsFooter = findViewById(R.id.layoutAdsFooter);
        ads.showFooterAds(this, (ViewGroup) layoutAdsFooter);
        ads.initWallAds(this);

        // Tapping the message restarts listening at once, for example after an error message is
        // shown.
        this.textMessage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                refreshInput();
            }
        });
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.main, menu);

        // Kept so updateAdsStatus can reach the wall-ad item; it stays null until the menu has
        // been created.
        this.menu = menu;


        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        super.onOptionsItemSelected(item);
        try {
            if (item.getItemId() == R.id.action_open_asr_setting) {
                // First tries the preferences screen in the standalone voice search package. If
                // starting it throws, for example because that package is absent, the same
                // preferences class is tried inside the search box package. If both fail, the
                // trace is printed and the item still counts as handled.
                try {
                    Intent vsInt = new Intent("android.intent.action.MAIN");
                    vsInt.setComponent(
                        new ComponentName(
                            "com.google.android.voicesearch",
                            "com.google.android.voicesearch.VoiceSearchPreferences"
                        )
                    );
                    vsInt.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    startActivity(vsInt);
                } catch (Exception ex1) {
                    try {
                        Intent vsjInt = new Intent("android.intent.action.MAIN");
                        vsjInt.setComponent(
                            new ComponentName(
                                "com.google.android.googlequicksearchbox",
                                "com.google.android.voicesearch.VoiceSearchPreferences"
                            )
                        );
                        vsjInt.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        startActivity(vsjInt);
                    } catch (Exception ex2) {
                        ex2.printStackTrace();
                    }
                }
            } else if (item.getItemId() == R.id.action_open_tts_setting) {
                Intent intent=new Intent();
                intent.setAction("com.android.settings.TTS_SETTINGS");
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                startActivity(intent);
            } else if (item.getItemId() == R.id.action_wall_ads) {
                ads.showWallAds(MainActivity.this);
            } else{
                // Returning false leaves unknown items to other handlers.
                return false;
            }
        } catch (Exception e) {
            AppUtils.log(TAG, e);
            return false;
        }

        return true;
    }

    /**
     * Splits each tag on "-": "en-US" becomes Locale("en","US"), and "fr" becomes Locale("fr").
     * For three parts the third becomes the country and the second the variant, so "cmn-Hans-CN"
     * becomes Locale("zh","CN","Hans"). A tag with four or more parts keeps only its language.
     */
    public void onLanguageCheckerReceive() {
        List<String> supportedLanguages = langChecker.getSupportedLanguages();

        this.availableLocales = new ArrayList<Locale>();
        String[] p;
        for (String localeStr : supportedLanguages) {
            p = localeStr.split("-");
            if (p[0].equals("cmn")) {
                p[0] = "zh"; // 中国語をzhに変換
            }
            if (p.length == 3) {
                this.availableLocales.add(new Locale(p[0], p[2], p[1]));
            } else if (p.length == 2) {
                this.availableLocales.add(new Locale(p[0], p[1]));
            } else {
                this.availableLocales.add(new Locale(p[0]));
            }
        }

        initSetup();
    }

    /**
     * Called from the wall-ad listener; the item is enabled only while a wall ad is ready.
     */
    public void updateAdsStatus() {
        for(int i=0; i < this.menu.size(); i++) {
            MenuItem item = this.menu.getItem(i);

            if (item.getItemId() == R.id.action_wall_ads) {
                if (ads != null && ads.isReadyWall()){
                    item.setEnabled(true);
                } else {
                    item.setEnabled(false);
                }
            }
        }
    }

    /**
     * Picks the default locale in list order. en-US is taken if nothing is chosen yet. An exact
     * language and country match with the user locale always overrides. A language-only match
     * counts only when nothing is chosen. So the outcome depends on order: for user de-AT, [de-DE,
     * en-US] gives de-DE but [en-US, de-DE] gives en-US.
     */
    private void initSetup() {

        Locale userLocale = LocaleUtils.getUserLocale(this, availableLocales); // デバイスのデフォルトロケール

        localeList.clear();
        adapter = new ArrayAdapter<String>(this, android.R.layout.simple_list_item_single_choice);
        for (Locale locale : this.availableLocales){
            localeList.add(LocaleUtils.getLocaleLabel(locale));
            if (defaultLocale == null && locale.getLanguage().equals("en") && locale.getCountry().equals("US")) {
                defaultLocale = locale;
            }

            if (locale.getLanguage().equals(userLocale.getLanguage()) && locale.getCountry().equals(userLocale.getCountry())) {
                defaultLocale = locale;
            } else if (defaultLocale == null && locale.getLanguage().equals(userLocale.getLanguage())) {
                defaultLocale = locale;
            }

        }

        // Plain String ordering, which sorts labels case-sensitively.
        Collections.sort(localeList, new Comparator<String>() {
            @Override
            public int compare(String o1, String o2) {
                return o1.compareTo(o2);
            }
        });

        for (String localeLabel : localeList){
            adapter.add(localeLabel);
        }

        // If the label is absent the index is -1, and the dialog then shows no checked item.
        selectedIndex = localeList.indexOf(LocaleUtils.getLocaleLabel(defaultLocale));
        this.localeInput = defaultLocale;

        buttonSetup.setText(LocaleUtils.getLocaleLabel(defaultLocale));
        // Replaces the view's layout id with BUTTON_SETUP so onClick can recognize it.
        buttonSetup.setId(BUTTON_SETUP);
        buttonSetup.setOnClickListener(this);

        refreshIO();
    }

    private void refreshIO() {
        // Output is built before input so that a fresh TTS instance exists when the new recognizer
        // delivers results.
        refreshOutput();
        refreshInput();
    }

    /**
     * Stops any previous recognizer before creating one, so only one listens at a time. Every
     * callback path ends by calling this method again, which forms the loop. Results restart it
     * after speech completes, or at once if TTS is unavailable; errors restart it after 800 ms.
     */
    private void refreshInput() {
        if (this.localeInput != null) {
            if (this.asr != null) {
                asr.stop();
            }
            this.asr = new ASRUtil(this)
            .lang(this.localeInput)
            .events(
                new ASRUtil.ASREventsListener() {
                    @Override
                    public void beforeSpeech() {
                        MainActivity.this.textMessage.setTextColor(Color.GRAY);
                        MainActivity.this.textMessage.setText(getText(R.string.say_something));
                    }

                    @Override
                    public void handleResults(List<String> results) {
                        Log.d(TAG, results.toString());
                        // Only the first candidate is displayed and spoken.
                        String recognizedWord= results.get(0);

                        MainActivity.this.textWord.setText(recognizedWord);

                        if (MainActivity.this.tts.isAvailable()) {
                            MainActivity.this.textMessage.setTextColor(Color.LTGRAY);
                            Log.d(TAG, "speak: ON");
                            MainActivity.this.tts.pitch(1.2f);
                            MainActivity.this.tts.speed(1.0f);
                            MainActivity.this.tts.words(results.get(0));
                            // Relistening waits for speech to finish, so the recognizer does not
                            // restart while the echo is still playing; speak() runs last, after
                            // pitch, speed, words and handler are set.
                            MainActivity.this.tts.onSpeakCompleted(new TTSUtil.AfterSpeakHandler(){
                                @Override
                                public void exec() {
                                    MainActivity.this.refreshInput();
                                }
                            });
                            MainActivity.this.tts.speak();
                        } else {
                            Log.d(TAG, "speak: OFF");
                            MainActivity.this.refreshInput();
                        }
                    }

                    @Override
                    public void onNoResultsMatch() {
                        MainActivity.this.textWord.setText("");
                        MainActivity.this.textMessage.setText(getText(R.string.recognition_error));
                        // The 800 ms delay keeps the error text visible before listening resumes.
                        handler.postDelayed(
                            new Runnable() {
                                @Override
                                public void run() {
                                    MainActivity.this.refreshInput();
                                }
                            }
                        , 800L);
                    }

                    @Override
                    public void onNoInputError() {
                        MainActivity.this.textWord.setText("");
                        MainActivity.this.textMessage.setText(getText(R.string.no_input));
                        handler.postDelayed(
                            new Runnable() {
                                @Override
                                public void run() {
                                    MainActivity.this.refreshInput();
                                }
                            }
                        , 800L);
                    }
                }
            )
            .listen();
        }
    }

    /**
     * Shuts the old engine down before replacing it, so only one TTS instance is kept.
     */
    private void refreshOutput() {
        if (this.localeInput != null) {
            if (this.tts != null) {
                this.tts.shutdown();
            }
            this.tts = new TTSUtil(this, this.localeInput);
        }
    }

    /**
     * The layout width is in pixels but applied as dip, so a 720 px width gives 60 dip text.
     */
    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        if (hasFocus) {
            RelativeLayout layout = (RelativeLayout) findViewById(R.id.mainView);
            int w = layout.getWidth();
            float wordFontSize = w / 12f;

            this.textWord.setTextSize(TypedValue.COMPLEX_UNIT_DIP, wordFontSize);
        }
    }

    /**
     * Both engines are nulled after stopping so a later refresh does not stop them again.
     */
    @Override
    protected void onPause() {
        if (this.tts != null) {
            this.tts.shutdown();
            this.tts = null;
        }
        if (this.asr != null) {
            this.asr.stop();
            this.asr = null;
        }
        // A restart still pending after an error would listen again while paused.
        handler.removeCallbacksAndMessages(null);

        // 画面が消灯しないフラグを消す
        getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        ads.pauseAds();
        super.onPause();
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Right after onCreate, localeInput is usually still null, so this does nothing until
        // initSetup runs.
        refreshIO();
        ads.resumeAds();

        // 画面が消灯しないようにするフラグを追加
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    }

    @Override
    protected void onDestroy() {
        ads.destroyAds();
        super.onDestroy();
    }

    // 言語選択ダイアログ
    private static final int BUTTON_SETUP = 1;
    private View layoutAdsFooter;
    private Button buttonSetup;

    @Override
    public void onClick(View view) {
        // Matches the id that initSetup assigns to the setup button.
        if (view.getId() == BUTTON_SETUP) {
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setTitle(getText(R.string.select_locale));
            builder.setSingleChoiceItems(
                this.adapter,
                this.selectedIndex,
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        MainActivity.this.selectedIndex = which;
                        MainActivity.this.buttonSetup.setText(MainActivity.this.adapter.getItem(which));

                        // The label is saved through LocaleUtils and then mapped back to a Locale
                        // from availableLocales; refreshIO restarts both engines with it before
                        // the dialog closes.
                        String selectedLocale = MainActivity.this.adapter.getItem(which);
                        LocaleUtils.updateUserLocale(MainActivity.this, selectedLocale);
                        MainActivity.this.localeInput = LocaleUtils.getLocale(MainActivity.this.availableLocales, selectedLocale);
                        MainActivity.this.refreshIO();
                        MainActivity.this.dialogSetup.dismiss();
                    }
                }
            );
            // Stored in a field so the item listener can dismiss it.
            this.dialogSetup = builder.create();
            this.dialogSetup.show();
        }
    }
}
