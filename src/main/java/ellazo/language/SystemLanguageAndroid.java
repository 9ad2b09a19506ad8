/*
 * Maps the device's default locale, in its Locale.toString form such as "en_US", to one of the
 * integer language codes below by testing exact matches and prefixes in a fixed order. The first
 * test that matches wins, and an unmatched locale falls back to ENGLISH. Each more specific test,
 * such as "en_US", "pt_BR" or the traditional Chinese regions, must come before the broader prefix
 * that would also match it.
 */
package ellazo.language;

import android.util.Log;

import java.util.Locale;

public class SystemLanguageAndroid {
    /**
     * Each constant is a distinct code from 0 to 20, and getUserDefaultLanguage returns one of
     * these codes.
     */
    private static int ENGLISH = 0;
    private static int ENGLISH_AMERICAN = 1;
    private static int SPANISH = 2;
    private static int DANISH = 3;
    private static int DUTCH = 4;
    private static int FRENCH = 5;
    private static int GERMAN = 6;
    private static int ITALIAN = 7;
    private static int NORWEGIAN = 8;
    private static int PORTUGUESE = 9;
    private static int SWEDISH = 10;
    private static int KOREAN = 11;
    private static int CHINESE_SIMPLIFIED = 12;
    private static int JAPANESE = 13;
    private static int RUSSIAN = 14;
    private static int POLISH = 15;
    private static int CZECH = 16;
    private static int TURKISH = 17;
    private static int BRAZILIAN_PORTUGUESE = 18;
    private static int GREEK = 19;
    private static int CHINESE_TRADITIONAL = 20;

    public static int getUserDefaultLanguage() {

        // Get the user's default locale.
        String localeStr = Locale.getDefault().toString();

        // The full locale string is logged before matching, so the log shows the exact text the
        // tests below compare against.
        Log.i("SystemLanguageAndroid", "Default language code: " + localeStr);

        //----------------------------------------------------------------------
        // These are sorted roughly so that most common languages
        //   like english & spanish get done first.
        if(localeStr.equals("en_US"))                   return ENGLISH_AMERICAN;
        // "en_US" was caught just above, so this prefix takes every other English locale; for
        // example "en_GB" returns ENGLISH (0).
        if(localeStr.startsWith("en"))                  return ENGLISH;
        if(localeStr.startsWith("es"))                  return SPANISH;
        if(localeStr.equals("da_DK"))                   return DANISH;
        if(localeStr.startsWith("nl"))                  return DUTCH;
        if(localeStr.startsWith("fr"))                  return FRENCH;
        if(localeStr.startsWith("de"))                  return GERMAN;
        if(localeStr.startsWith("it"))                  return ITALIAN;
        if(localeStr.startsWith("no") ||
                localeStr.startsWith("nb") ||
                localeStr.startsWith("nn"))             return NORWEGIAN;
        // This must stay ahead of the "pt" prefix test, or "pt_BR" would return PORTUGUESE (9)
        // instead of 18.
        if(localeStr.equals("pt_BR"))                   return BRAZILIAN_PORTUGUESE;
        if(localeStr.startsWith("pt"))                  return PORTUGUESE;
        if(localeStr.startsWith("sv"))                  return SWEDISH;
        if(localeStr.equals("ko_KR"))                   return KOREAN;
        // The traditional Chinese regions are tested before the plain "zh" prefix; for example
        // "zh_TW" returns 20 while "zh_CN" falls through to 12.
        if(localeStr.startsWith("zh_HK") ||
                localeStr.startsWith("zh_MO") ||
                localeStr.startsWith("zh_TW"))          return CHINESE_TRADITIONAL;
        if(localeStr.startsWith("zh"))                  return CHINESE_SIMPLIFIED;
        if(localeStr.startsWith("ja"))                  return JAPANESE;
        if(localeStr.startsWith("ru"))                  return RUSSIAN;
        if(localeStr.startsWith("pl"))                  return POLISH;
        if(localeStr.startsWith("cs"))                  return CZECH;
        if(localeStr.startsWith("tr"))                  return TURKISH;
        if(localeStr.startsWith("el"))                  return GREEK;

        // Any locale that no test matches, including an empty string, gets ENGLISH.
        return ENGLISH;
    }
}
