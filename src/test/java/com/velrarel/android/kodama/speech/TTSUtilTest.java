/*
 * Checks TTSUtil's forceSoundIfSilent with the ringer set to silent: each speak() switches the
 * ringer to normal for the utterance, and the silent mode is back once the main looper has run its
 * pending work. The loop speaks twice to show that the switch and the restore happen for every
 * utterance, not only the first.
 */
package com.velrarel.android.kodama.speech;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.media.AudioManager;
import android.os.Looper;
import android.speech.tts.TextToSpeech;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowTextToSpeech;

import java.util.Locale;

@RunWith(RobolectricTestRunner.class)
public class TTSUtilTest {
    @Test
    public void forcedSoundIsOnForEachUtteranceAndTheSilentModeComesBackAfterIt() {
        Activity activity = Robolectric.setupActivity(Activity.class);
        AudioManager audio = (AudioManager) activity.getSystemService(Context.AUDIO_SERVICE);
        audio.setRingerMode(AudioManager.RINGER_MODE_SILENT);
        ShadowTextToSpeech.addLanguageAvailability(Locale.US);
        // The builder returns the same TTSUtil, so words() and speak() can be chained on it in the
        // loop.
        TTSUtil tts = new TTSUtil(activity, Locale.US).forceSoundIfSilent();
        shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance()).getOnInitListener().onInit(TextToSpeech.SUCCESS);

        for (String word : new String[] {"one", "two"}) {
            tts.words(word).speak();
            assertEquals(AudioManager.RINGER_MODE_NORMAL, audio.getRingerMode());
            // Running the pending main-looper tasks is what brings the silent mode back.
            shadowOf(Looper.getMainLooper()).idle();
            assertEquals(AudioManager.RINGER_MODE_SILENT, audio.getRingerMode());
        }
    }
}
