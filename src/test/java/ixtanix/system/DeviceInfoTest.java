/*
 * Tests set device state through Robolectric shadows and read it back through the static getters
 * of SystemInformationAndroid, CountryCode, BreakpadExceptionHandlerAndroid and
 * SystemLanguageAndroid. The first test goes step by step through connection type, ANDROID_ID,
 * battery, memory, build names, country code and the dump folder, each step setting the state it
 * then checks. The second test maps a list of default locales to the engine's language codes.
 */
package ixtanix.system;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.BatteryManager;
import android.provider.Settings;

import com.evsavo.fmm2019.AppTest;

import org.junit.Test;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.util.Locale;

import ellazo.language.SystemLanguageAndroid;
import ixtanix.filing.FileManagerAndroid;
import ixtanix.java_util.ApplicationContext;
import midetia.debugging.BreakpadExceptionHandlerAndroid;
import welnetra.country_code.CountryCode;

/** What the engine asks about the device: connection, ids, battery, memory, names, language. */
public class DeviceInfoTest extends AppTest {
    /**
     * Sets the network info for one connection type as either connected or disconnected.
     */
    private static void network(int type, boolean connected) {
        ConnectivityManager connectivity = (ConnectivityManager) context().getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(connectivity).setNetworkInfo(type, ShadowNetworkInfo.newInstance(
                connected ? NetworkInfo.DetailedState.CONNECTED : NetworkInfo.DetailedState.DISCONNECTED, type, 0, true,
                connected ? NetworkInfo.State.CONNECTED : NetworkInfo.State.DISCONNECTED));
    }

    @Test
    public void deviceIsDescribedToTheEngine() {
        // Before the application context is set, the country code is empty.
        assertEquals("", CountryCode.get_user_country_code());
        ApplicationContext.getInstance().setApplicationContext(context());

        // Wi-Fi gives 1, mobile alone gives 2, and no connection gives 0; each step disconnects
        // the type set before it.
        network(ConnectivityManager.TYPE_WIFI, true);
        assertEquals(1, SystemInformationAndroid.checkInternetConnection());
        network(ConnectivityManager.TYPE_WIFI, false);
        network(ConnectivityManager.TYPE_MOBILE, true);
        assertEquals(2, SystemInformationAndroid.checkInternetConnection());
        network(ConnectivityManager.TYPE_MOBILE, false);
        assertEquals(0, SystemInformationAndroid.checkInternetConnection());

        Settings.Secure.putString(context().getContentResolver(), Settings.Secure.ANDROID_ID, "5e1d");
        assertEquals("5e1d", SystemInformationAndroid.getUniqueID());

        // A level of 30 on a scale of 120 gives a charge of 30 / 120 = 0.25.
        context().sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED)
                .putExtra(BatteryManager.EXTRA_STATUS, BatteryManager.BATTERY_STATUS_CHARGING)
                .putExtra(BatteryManager.EXTRA_LEVEL, 30).putExtra(BatteryManager.EXTRA_SCALE, 120));
        assertEquals(BatteryManager.BATTERY_STATUS_CHARGING, SystemInformationAndroid.getBatteryState());
        assertEquals(0.25f, SystemInformationAndroid.getBatteryCharge(), 0f);

        ActivityManager.MemoryInfo memory = new ActivityManager.MemoryInfo();
        // 4 GiB total and 1 GiB available, expected back unchanged.
        memory.totalMem = 4L << 30;
        memory.availMem = 1L << 30;
        shadowOf((ActivityManager) context().getSystemService(Context.ACTIVITY_SERVICE)).setMemoryInfo(memory);
        assertEquals(4L << 30, SystemInformationAndroid.getTotalMemory());
        assertEquals(1L << 30, SystemInformationAndroid.getTotalFreeMemory());

        ShadowBuild.setManufacturer("Evsavo");
        ShadowBuild.setModel("Tab 10");
        // The device name is manufacturer-model, and the build version appends the Android release
        // to it.
        assertEquals("Evsavo-Tab 10", SystemInformationAndroid.getDevice());
        assertEquals("Evsavo-Tab 10-" + android.os.Build.VERSION.RELEASE, SystemInformationAndroid.getBuildVersion());
        assertEquals("US", CountryCode.get_user_country_code());

        // The crash dump folder is the root data folder.
        FileManagerAndroid.setRootDataFolder("/data/installed/");
        assertEquals("/data/installed/", BreakpadExceptionHandlerAndroid.getBreakpadDumpFolder());
    }

    @Test
    public void localeGivesTheEnginesLanguageCode() {
        // Locale.setDefault is process-wide, so the original locale is restored in finally.
        Locale original = Locale.getDefault();
        String[] locales = { "en_US", "en_GB", "pt_BR", "pt_PT", "zh_HK", "zh_TW", "zh_CN", "da_DK", "nb_NO", "ko_KR", "ko", "el_GR", "xx_YY" };
        // Codes line up with locales by index: zh_HK and zh_TW share 20, en_GB and xx_YY both give
        // 0, and ko without a country gives 0 while ko_KR gives 11.
        int[] codes = { 1, 0, 18, 9, 20, 20, 12, 3, 8, 11, 0, 19, 0 };
        try {
            for (int i = 0; i < locales.length; i++) {
                String[] parts = locales[i].split("_");
                // A one-part tag makes a locale with a language only.
                Locale.setDefault(parts.length == 2 ? new Locale(parts[0], parts[1]) : new Locale(parts[0]));
                assertEquals(locales[i], codes[i], SystemLanguageAndroid.getUserDefaultLanguage());
            }
        } finally {
            Locale.setDefault(original);
        }
    }
}
