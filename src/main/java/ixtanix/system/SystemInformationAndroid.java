/*
 * Static helpers that read device, OS, network, battery and memory facts from Android. The queries
 * that need a Context all take it from the ApplicationContext singleton, so setApplicationContext
 * must have run before them. The methods that only read Build fields work without any setup. Some
 * methods return the same data: getTotalMemory delegates to getPhysicalMemory, getTotalFreeMemory
 * delegates to getPhysicalFreeMemory, and getDevice and getSystemModelName build the same string.
 */
package ixtanix.system;

import android.app.ActivityManager;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.BatteryManager;
import android.os.Build;
import android.provider.Settings;

import ixtanix.java_util.ApplicationContext;

public class SystemInformationAndroid
{
    // returns 0 for no connection, 1 for wifi, 2 for cellular
    public static int checkInternetConnection()
    {
        ConnectivityManager connectivityManager = (ConnectivityManager) ApplicationContext.getInstance().getApplicationContext().getSystemService(Context.CONNECTIVITY_SERVICE);
        if (connectivityManager == null)
        {
            // With no connectivity service available, the method reports no connection rather than
            // failing.
            return 0;
        }

        NetworkInfo info;

        // check wifi
        info = connectivityManager.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
        // Wi-Fi is checked before cellular, so a device with both active reports 1. A link that is
        // still connecting already counts.
        if (info != null && info.isConnectedOrConnecting())
        {
            return 1;
        }

        // check cellular
        info = connectivityManager.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
        if (info != null && info.isConnectedOrConnecting())
        {
            return 2;
        }

        return 0;
    }

    public static String getUniqueID()
    {
        // Reads the Settings.Secure ANDROID_ID value through the shared Context's content
        // resolver.
        return Settings.Secure.getString(ApplicationContext.getInstance().getApplicationContext().getContentResolver(), Settings.Secure.ANDROID_ID);
    }

    public static String getVersionName()
    {
        return android.os.Build.VERSION.RELEASE;
    }

    public static String getBuildVersion()
    {
        return android.os.Build.MANUFACTURER + "-" + android.os.Build.MODEL + "-" + android.os.Build.VERSION.RELEASE;
    }

    public static int getOSVersion()
    {
        return android.os.Build.VERSION.SDK_INT;
    }

    public static String getSystemName()
    {
        String system_name = "";

        // BASE_OS exists only from API 23 onward, so older releases get no prefix. For example,
        // release "5.1" with codename "REL" on API 22 gives "5.1(REL)".
        if (Build.VERSION.SDK_INT >= 23)
        {
            system_name += Build.VERSION.BASE_OS + "-";
        }

        system_name += android.os.Build.VERSION.RELEASE + "(" + android.os.Build.VERSION.CODENAME + ")";

        return system_name;
    }

    public static String getDevice()
    {
        return android.os.Build.MANUFACTURER + "-" + android.os.Build.MODEL;
    }

    public static String getSystemModelName()
    {
        return android.os.Build.MANUFACTURER + "-" + android.os.Build.MODEL;
    }

    public static String getSystemChipset()
    {
        return android.os.Build.BOARD;
    }

    public static int getBatteryState()
    {
        IntentFilter ifilter = new IntentFilter(Intent.ACTION_BATTERY_CHANGED);
        // Registering a null receiver for ACTION_BATTERY_CHANGED returns the last sticky battery
        // intent without subscribing. EXTRA_STATUS is one of BatteryManager's status constants, or
        // -1 when the extra is missing.
        Intent batteryStatus = ApplicationContext.getInstance().getApplicationContext().registerReceiver(null, ifilter);

        return batteryStatus.getIntExtra(BatteryManager.EXTRA_STATUS, -1);
    }

    public static boolean is64Bit()
    {
        // SUPPORTED_64_BIT_ABIS exists only from Lollipop onward. The short-circuit keeps older
        // releases from reading it and reports false for them.
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP && Build.SUPPORTED_64_BIT_ABIS.length > 0;
    }

    public static float getBatteryCharge()
    {
        Intent intent = ApplicationContext.getInstance().getApplicationContext().registerReceiver(null, new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
        // Level divided by scale gives a fraction; for example, level 45 of scale 100 gives 0.45.
        // The float cast happens before the division, because integer division would give 0.
        return (float) intent.getIntExtra(BatteryManager.EXTRA_LEVEL, -1) / intent.getIntExtra(BatteryManager.EXTRA_SCALE, -1);
    }

    public static long getPhysicalMemory()
    {
        long usable_memory = 0;

        // MemoryInfo.totalMem is only available from API 16, so older releases fall through and
        // return 0.
        if (Build.VERSION.SDK_INT >= 16)
        {
            ActivityManager activity_manager = (ActivityManager) ApplicationContext.getInstance().getApplicationContext().getSystemService(Context.ACTIVITY_SERVICE);
            ActivityManager.MemoryInfo memory_info = new ActivityManager.MemoryInfo();
            activity_manager.getMemoryInfo(memory_info);
            usable_memory = memory_info.totalMem;
        }

        return usable_memory;
    }

    public static long getTotalMemory()
    {
        return SystemInformationAndroid.getPhysicalMemory();
    }

    public static long getPhysicalFreeMemory()
    {
        // availMem is the memory the system reports as available right now, in bytes, unlike the
        // total reported by getPhysicalMemory.
        ActivityManager activity_manager = (ActivityManager) ApplicationContext.getInstance().getApplicationContext().getSystemService(Context.ACTIVITY_SERVICE);
        ActivityManager.MemoryInfo memory_info = new ActivityManager.MemoryInfo();
        activity_manager.getMemoryInfo(memory_info);

        return memory_info.availMem;
    }

    public static long getTotalFreeMemory()
    {
        return SystemInformationAndroid.getPhysicalFreeMemory();
    }

}
