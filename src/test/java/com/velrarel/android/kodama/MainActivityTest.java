/*
 * Drives MainActivity under Robolectric through each of its user-facing jobs: the language button
 * and dialog, echoing recognized speech through text-to-speech, error messages with a delayed
 * restart, settings menu items, ads, word sizing and the pause/resume lifecycle. A receiver
 * registered before every test answers the language-details broadcast from the tags field, so a
 * test that reassigns tags before start() changes the languages the next activity sees. The
 * helpers read the newest SpeechRecognizer and TextToSpeech from Robolectric's shadows, so
 * comparing identities shows whether listening was restarted. Timed steps advance the paused main
 * looper by hand through idle().
 */
package com.velrarel.android.kodama;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.speech.RecognizerIntent;
import android.speech.SpeechRecognizer;
import android.speech.tts.TextToSpeech;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toolbar;

import com.google.android.gms.ads.AdView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowSpeechRecognizer;
import org.robolectric.shadows.ShadowTextToSpeech;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Locale;

/** Each job of shared/JOBS.md, started from MainActivity as Robolectric launches it. */
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    /** The tags that the voice-search app answers the language-details broadcast with. */
    private ArrayList<String> tags = new ArrayList<String>(Arrays.asList("en-US", "ja", "cmn-Hans-CN"));

    /**
     * Kept so tests can pause, resume, destroy and send window focus to the activity that start()
     * built.
     */
    private ActivityController<MainActivity> controller;
    private MainActivity activity;

    @Before
    public void answerLanguageDetails() {
        // Registered on the application before any activity exists; the receiver reads the tags
        // field when the broadcast arrives, not when it is registered, so a later reassignment
        // takes effect on the next start().
        RuntimeEnvironment.getApplication().registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // getResultExtras(true) creates the result bundle if there is none, so the list
                // always has somewhere to go.
                getResultExtras(true).putStringArrayList(RecognizerIntent.EXTRA_SUPPORTED_LANGUAGES, tags);
            }
        }, new IntentFilter(RecognizerIntent.ACTION_GET_LANGUAGE_DETAILS));
    }

    private void start() {
        // setup() runs create, start, postCreate, resume and visible, so both engines exist and
        // listening has begun when this returns.
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
    }

    private static void idle(Duration duration) {
        // Runs only the tasks due within the duration, which lets a test stop just short of a
        // delayed restart.
        shadowOf(Looper.getMainLooper()).idleFor(duration);
    }

    private static SpeechRecognizer recognizer() {
        // The activity makes a new recognizer for each listen, so a changed identity means
        // listening restarted.
        return ShadowSpeechRecognizer.getLatestSpeechRecognizer();
    }

    private static String listeningIn() {
        // The language extra is in Locale.toString() form, such as "en_US", not the hyphenated tag
        // the broadcast returned.
        return shadowOf(recognizer()).getLastRecognizerIntent().getStringExtra(RecognizerIntent.EXTRA_LANGUAGE);
    }

    private static TextToSpeech tts() {
        return ShadowTextToSpeech.getLastTextToSpeechInstance();
    }

    private void results(String... candidates) {
        Bundle bundle = new Bundle();
        bundle.putStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION, new ArrayList<String>(Arrays.asList(candidates)));
        // Candidates arrive in the given order; the tests expect the activity to use only the
        // first.
        shadowOf(recognizer()).triggerOnResults(bundle);
    }

    private TextView text(int id) {
        return (TextView) activity.findViewById(id);
    }

    private Button languageButton() {
        return first(activity.findViewById(R.id.mainView), Button.class);
    }

    /**
     * Depth-first and pre-order: the view itself wins if it matches, else the first match among
     * its children in child order, else null.
     */
    private static <T> T first(View view, Class<T> type) {
        if (type.isInstance(view)) {
            return type.cast(view);
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                T found = first(group.getChildAt(i), type);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    @Test
    public void startShowsTheDefaultLanguageAndListensInIt() {
        // Making US available lets the engine take that language at init; the test below without
        // this call shows that nothing is then spoken.
        ShadowTextToSpeech.addLanguageAvailability(Locale.US);
        start();

        // A label is the language's display name, two spaces, then the country in parentheses.
        assertEquals("English  (United States)", languageButton().getText().toString());
        assertEquals("en_US", listeningIn());
        // The engine takes the language once it is ready, not before.
        assertNull(shadowOf(tts()).getCurrentLanguage());
        // onInit is fired by hand here, so the tests decide when the engine counts as ready.
        shadowOf(tts()).getOnInitListener().onInit(TextToSpeech.SUCCESS);
        assertEquals(Locale.US, shadowOf(tts()).getCurrentLanguage());
    }

    @Test
    public void echoShowsAndSpeaksTheFirstCandidateThenListensAgain() {
        ShadowTextToSpeech.addLanguageAvailability(Locale.US);
        start();
        shadowOf(tts()).getOnInitListener().onInit(TextToSpeech.SUCCESS);

        shadowOf(recognizer()).triggerOnReadyForSpeech(new Bundle());
        assertEquals("Say something", text(R.id.message).getText().toString());
        assertEquals(Color.GRAY, text(R.id.message).getCurrentTextColor());

        SpeechRecognizer heard = recognizer();
        results("hello", "yellow");
        assertEquals("hello", text(R.id.word).getText().toString());
        assertEquals("hello", shadowOf(tts()).getLastSpokenText());
        // While the echo is being spoken the same recognizer stays; listening does not restart
        // yet.
        assertSame(heard, recognizer());

        // Only the end of the utterance restarts listening, and it stays in the same language.
        shadowOf(tts()).getUtteranceProgressListener().onDone("hello1");
        assertNotSame(heard, recognizer());
        assertEquals("en_US", listeningIn());
    }

    @Test
    public void withoutTtsSupportListeningRestartsAtOnce() {
        // No language is made available, so the engine cannot speak.
        start();
        shadowOf(tts()).getOnInitListener().onInit(TextToSpeech.SUCCESS);
        SpeechRecognizer heard = recognizer();

        results("hello");

        assertEquals("hello", text(R.id.word).getText().toString());
        assertNull(shadowOf(tts()).getLastSpokenText());
        // With nothing to speak there is no onDone to wait for, so a new recognizer appears at
        // once.
        assertNotSame(heard, recognizer());
    }

    @Test
    public void recognitionErrorsShowAMessageAndListenAgainAfter800ms() {
        start();
        // A result is shown first so the next step can prove that an error clears the word.
        results("hello");

        SpeechRecognizer failed = recognizer();
        shadowOf(failed).triggerOnError(SpeechRecognizer.ERROR_NO_MATCH);
        assertEquals("", text(R.id.word).getText().toString());
        assertEquals(activity.getText(R.string.recognition_error), text(R.id.message).getText());
        // At 799 ms the restart is still pending; one more millisecond reaches 800 and it runs.
        idle(Duration.ofMillis(799));
        assertSame(failed, recognizer());
        idle(Duration.ofMillis(1));
        assertNotSame(failed, recognizer());

        failed = recognizer();
        shadowOf(failed).triggerOnError(SpeechRecognizer.ERROR_SPEECH_TIMEOUT);
        // A speech timeout shows no_input, a different message from the no-match case.
        assertEquals(activity.getText(R.string.no_input), text(R.id.message).getText());
        idle(Duration.ofMillis(800));
        assertNotSame(failed, recognizer());

        failed = recognizer();
        shadowOf(failed).triggerOnError(SpeechRecognizer.ERROR_NETWORK);
        // Unlike the two errors above, ERROR_NETWORK brings no new recognizer even after 2 s.
        idle(Duration.ofSeconds(2));
        assertEquals(activity.getText(R.string.no_input), text(R.id.message).getText());
        assertSame(failed, recognizer());

        // Leaving the screen before the restart cancels it; coming back listens again.
        shadowOf(failed).triggerOnError(SpeechRecognizer.ERROR_NO_MATCH);
        // Paused before the 800 ms are up; the idle second then shows the pending restart never
        // runs.
        controller.pause();
        idle(Duration.ofSeconds(1));
        assertSame(failed, recognizer());
        controller.resume();
        // Resuming starts listening immediately, without waiting for any delay.
        assertNotSame(failed, recognizer());
    }

    @Test
    public void tappingTheMessageRestartsListening() {
        start();
        SpeechRecognizer old = recognizer();

        text(R.id.message).performClick();

        // The old recognizer is destroyed, not just left behind, before the new one starts.
        assertTrue(shadowOf(old).isDestroyed());
        assertNotSame(old, recognizer());
        assertEquals("en_US", listeningIn());
    }

    @Test
    public void choosingALanguageSavesItAndTheNextStartUsesIt() {
        start();
        languageButton().performClick();
        // Tapping the language button opens a single-choice dialog built from the broadcast's
        // tags.
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
        ListView list = dialog.getListView();

        // The tags became sorted labels: three parts with cmn as zh, two parts, one part.
        assertEquals(3, list.getCount());
        // In cmn-Hans-CN the script lands after the colon, so the label reads "China:Hans".
        assertEquals("Chinese  (China:Hans)", list.getItemAtPosition(0));
        assertEquals("English  (United States)", list.getItemAtPosition(1));
        assertEquals("Japanese", list.getItemAtPosition(2));
        // The checked row is the current language: en_US sits at index 1 after sorting.
        assertEquals(1, list.getCheckedItemPosition());

        // Picking row 0 saves its label, relabels the button, restarts listening and dismisses the
        // dialog, as the asserts below check.
        shadowOf(list).performItemClick(0);

        assertEquals("Chinese  (China:Hans)", languageButton().getText().toString());
        // The saved value is the label text itself, not a tag or locale code.
        assertEquals("Chinese  (China:Hans)", PreferenceManager.getDefaultSharedPreferences(activity)
                .getString("selected_locale", null));
        // "zh_CN_Hans" is Locale("zh", "CN", "Hans").toString(), rebuilt from the label's three
        // parts.
        assertEquals("zh_CN_Hans", listeningIn());
        // The language must be available before onInit for the engine to take it.
        ShadowTextToSpeech.addLanguageAvailability(new Locale("zh", "CN", "Hans"));
        shadowOf(tts()).getOnInitListener().onInit(TextToSpeech.SUCCESS);
        assertEquals(new Locale("zh", "CN", "Hans"), shadowOf(tts()).getCurrentLanguage());
        assertFalse(dialog.isShowing());

        controller.pause().stop().destroy();
        // A fresh activity restores the label and listening language from the saved preference.
        start();
        assertEquals("Chinese  (China:Hans)", languageButton().getText().toString());
        assertEquals("zh_CN_Hans", listeningIn());
    }

    @Test
    public void theDefaultLanguageFollowsTheDeviceLocale() {
        // Locale.setDefault changes the whole JVM, so the device default is put back in finally to
        // keep later tests unaffected.
        Locale device = Locale.getDefault();
        try {
            // An exact language and country match wins.
            Locale.setDefault(Locale.JAPAN);
            // Reassigned before start() so the receiver answers with these tags.
            tags = new ArrayList<String>(Arrays.asList("en-US", "ja-JP"));
            start();
            assertEquals("ja_JP", listeningIn());

            // A language-only match does not beat an en_US already chosen.
            Locale.setDefault(Locale.CANADA_FRENCH);
            // CANADA_FRENCH is fr_CA, so fr-FR matches only by language.
            tags = new ArrayList<String>(Arrays.asList("en-US", "fr-FR"));
            start();
            assertEquals("en_US", listeningIn());

            // Without en_US the language-only match is taken.
            tags = new ArrayList<String>(Arrays.asList("fr-FR", "de-DE"));
            // The tags change but the device locale stays fr_CA.
            start();
            assertEquals("fr_FR", listeningIn());
        } finally {
            Locale.setDefault(device);
        }
    }

    @Test
    public void recognizerSettingsFallBackToTheSearchApp() {
        start();
        // Robolectric records the start without resolving it, so the first target, in the
        // voice-search package, counts as started.
        assertTrue(shadowOf(activity).clickMenuItem(R.id.action_open_asr_setting));
        assertEquals("com.google.android.voicesearch",
                shadowOf(activity).getNextStartedActivity().getComponent().getPackageName());

        // From here an intent with no resolving activity makes startActivity fail.
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
        // Neither package is there: the second failure is only printed.
        assertTrue(shadowOf(activity).clickMenuItem(R.id.action_open_asr_setting));
        // Both targets fail, yet the item still reports handled and nothing is started.
        assertNull(shadowOf(activity).getNextStartedActivity());

        ComponentName searchApp = new ComponentName("com.google.android.googlequicksearchbox",
                "com.google.android.voicesearch.VoiceSearchPreferences");
        ResolveInfo found = new ResolveInfo();
        found.activityInfo = new ActivityInfo();
        found.activityInfo.packageName = searchApp.getPackageName();
        found.activityInfo.name = searchApp.getClassName();
        // Registering a resolve entry for the search-app component lets the fallback intent
        // resolve while the first target still fails.
        shadowOf(activity.getPackageManager())
                .addResolveInfoForIntent(new Intent(Intent.ACTION_MAIN).setComponent(searchApp), found);
        assertTrue(shadowOf(activity).clickMenuItem(R.id.action_open_asr_setting));
        assertEquals(searchApp, shadowOf(activity).getNextStartedActivity().getComponent());
    }

    @Test
    public void ttsSettingsStartOrReturnFalse() {
        start();
        assertTrue(shadowOf(activity).clickMenuItem(R.id.action_open_tts_setting));
        Intent started = shadowOf(activity).getNextStartedActivity();
        assertEquals("com.android.settings.TTS_SETTINGS", started.getAction());
        // Masked so that other flags the intent may carry do not affect the check.
        assertEquals(Intent.FLAG_ACTIVITY_NEW_TASK, started.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK);

        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
        // When the settings screen cannot be started the item reports unhandled instead of
        // throwing.
        assertFalse(shadowOf(activity).clickMenuItem(R.id.action_open_tts_setting));
    }

    @Test
    public void wallAdTurnsOnWhenReadyAndShows() {
        start();
        // The action bar is a Toolbar found by searching the decor view.
        Toolbar actionBar = first(activity.getWindow().getDecorView(), Toolbar.class);
        // The wall-ad item stays disabled until the ad spot reports ready.
        assertFalse(actionBar.getMenu().findItem(R.id.action_wall_ads).isEnabled());

        // ImobileSdkAd.start posts the ready callback 1000 ms later, so one idle second enables
        // the item.
        idle(Duration.ofSeconds(1));
        assertTrue(actionBar.getMenu().findItem(R.id.action_wall_ads).isEnabled());

        assertTrue(shadowOf(activity).clickMenuItem(R.id.action_wall_ads));
        // The show call is checked through its log line under the ImobileSdkAd tag.
        assertTrue(logged("showAd"));
    }

    @Test
    public void footerShowsABanner() {
        start();
        ViewGroup footer = (ViewGroup) activity.findViewById(R.id.layoutAdsFooter);
        // The banner must be the footer's first child.
        assertTrue(footer.getChildAt(0) instanceof AdView);
    }

    @Test
    public void wordSizeIsATwelfthOfTheWidthInDip() {
        start();
        // Sizing happens on window focus, once the main view has a measured width.
        controller.windowFocusChanged(true);

        int width = activity.findViewById(R.id.mainView).getWidth();
        assertTrue(width > 0);
        float expected = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, width / 12f,
                activity.getResources().getDisplayMetrics());
        // Example: at density 1.5 a 480 px width gives 40 dip and so 60 px; the 0.01 tolerance
        // absorbs float rounding.
        assertEquals(expected, text(R.id.word).getTextSize(), 0.01f);
    }

    @Test
    public void pauseReleasesTheEnginesAndResumeRebuildsThem() {
        start();
        SpeechRecognizer recognizer = recognizer();
        TextToSpeech tts = tts();
        // The screen is kept on only while the activity runs.
        assertTrue(keepsScreenOn());

        // Clearing the log makes logged() see only calls made by the next lifecycle step.
        ShadowLog.clear();
        controller.pause();
        assertTrue(shadowOf(recognizer).isDestroyed());
        assertTrue(shadowOf(tts).isShutdown());
        assertFalse(keepsScreenOn());
        assertTrue(logged("stopAll"));

        ShadowLog.clear();
        controller.resume();
        assertNotSame(recognizer, recognizer());
        assertEquals("en_US", listeningIn());
        assertNotSame(tts, tts());
        assertTrue(keepsScreenOn());
        assertTrue(logged("startAll"));

        controller.pause().stop().destroy();
        // Destroying the activity logs the ad library's activityDestory call, spelled as the
        // library names it.
        assertTrue(logged("activityDestory"));
    }

    private boolean keepsScreenOn() {
        // A bit test, because the window carries other flags alongside this one.
        return (activity.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON) != 0;
    }

    private static boolean logged(String call) {
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("ImobileSdkAd")) {
            // Prefix match, because each message carries more text after the call name.
            if (item.msg.startsWith(call)) {
                return true;
            }
        }
        return false;
    }
}
