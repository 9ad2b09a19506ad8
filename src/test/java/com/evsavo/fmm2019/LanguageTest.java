/*
 * Checks that Language picks its language from the language part of the locale, falls back to
 * English, tells the engine only when asked, and reads translations from a flat table of ten
 * columns per row.
 */
package com.evsavo.fmm2019;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** Language: the locale picks the language and the engine is told; translations by row. */
public class LanguageTest extends AppTest {
    @Test
    public void localePrefixPicksTheLanguageAndTellsTheEngine() {
        Language language = Language.get_instance();
        // Taiwanese Chinese maps to simplified Chinese and a bare "ko" still matches. Japanese has
        // no entry, so it falls back to English.
        String[][] cases = {
            { "en_GB", "ENGLISH" }, { "fr_CA", "FRENCH" }, { "it_IT", "ITALIAN" }, { "es_MX", "SPANISH" },
            { "ko_KR", "KOREAN" }, { "tr_TR", "TURKISH" }, { "zh_TW", "CHINESE_SIMPLIFIED" }, { "de_AT", "GERMAN" },
            { "pt_BR", "PORTUGUESE" }, { "nl_BE", "DUTCH" }, { "ko", "KOREAN" }, { "ja_JP", "ENGLISH" },
        };
        for (String[] locale : cases) {
            // Switching to French first makes each case a real change. The true flag below is what
            // sends PISDSetAndroidLanguage.
            language.set_language("fr_FR", false);
            language.set_language(locale[0], true);
            assertEquals(locale[0], Language.LANGUAGE.valueOf(locale[1]), language.get_language());
            assertTrue(engineCalls().contains("PISDSetAndroidLanguage(" + locale[0] + ")"));
        }

        // A null locale also gives English.
        language.set_language(null, true);
        assertEquals(Language.LANGUAGE.ENGLISH, language.get_language());
    }

    @Test
    public void translationIsTheRowInTheCurrentLanguageAndRowZeroPastTheTable() {
        Language language = Language.get_instance();
        language.set_language("de_DE", false);

        // German is column 7, so row 16 is index 16*10+7 = 167. length/10 is the first row past
        // the table, and it falls back to row zero, which is index 7.
        assertEquals(Language.translation_strings[16 * 10 + 7], language.get_translation(16));
        assertEquals(Language.translation_strings[7], language.get_translation(Language.translation_strings.length / 10));
    }
}
