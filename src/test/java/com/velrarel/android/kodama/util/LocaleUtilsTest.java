/*
 * Checks LocaleUtils' two label helpers: parseLocaleLabel splits a label into language, country
 * and whatever follows the first colon, and getLocale maps a label back to the first matching
 * locale in a list, falling back to the JVM default.
 */
package com.velrarel.android.kodama.util;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;
import java.util.List;
import java.util.Locale;

@RunWith(RobolectricTestRunner.class)
public class LocaleUtilsTest {
    @Test
    public void labelsSplitIntoLanguageCountryAndVariantAtTheFirstColon() {
        assertArrayEquals(new String[] {"English"}, LocaleUtils.parseLocaleLabel("English"));
        assertArrayEquals(new String[] {"English", "United States"},
                LocaleUtils.parseLocaleLabel("English  (United States)"));
        // Only the first colon splits, so "Hans:x" stays whole as the third part.
        assertArrayEquals(new String[] {"Chinese", "China", "Hans:x"},
                LocaleUtils.parseLocaleLabel("Chinese  (China:Hans:x)"));
    }

    @Test
    public void labelsMapToTheFirstMatchingLocaleElseTheDefault() {
        List<Locale> locales = Arrays.asList(Locale.JAPAN, Locale.JAPANESE, Locale.FRANCE);

        assertEquals(Locale.FRANCE, LocaleUtils.getLocale(locales, "French  (France)"));
        // A label without a country takes the first locale whose language matches, so ja_JP wins
        // because it comes before ja.
        assertEquals(Locale.JAPAN, LocaleUtils.getLocale(locales, "Japanese"));
        // fr_FR matches the language but not the country, so the default is returned.
        assertEquals(Locale.getDefault(), LocaleUtils.getLocale(locales, "French  (Canada)"));
    }
}
