package com.google.android.vending.expansion.downloader;

import android.content.Context;
import android.os.Environment;

/**
 * Stand-in for the APK expansion downloader library (not served): names an expansion file and
 * the OBB folder as the Play Store delivers them.
 */
public class Helpers {
    public static String getExpansionAPKFileName(Context context, boolean mainFile, int versionCode) {
        return (mainFile ? "main." : "patch.") + versionCode + "." + context.getPackageName() + ".obb";
    }

    public static String getSaveFilePath(Context context) {
        return Environment.getExternalStorageDirectory() + "/Android/obb/" + context.getPackageName();
    }
}
