/*
 * Describes one expansion file by its isMain flag, fileVersion and containsSICompsData flag, and
 * builds that file's full path with the Play downloader library's Helpers.
 */
package com.evsavo.fmm2019.apkexpansion;

import android.content.Context;

import com.google.android.vending.expansion.downloader.Helpers;

import java.io.File;

/**
 * One APK expansion file that the Play Store delivers to the app's OBB folder.
 */
public class XAPKFile {
    public final boolean isMain;
    public final int fileVersion;
    public final boolean containsSICompsData;

    public XAPKFile(boolean isMain, int fileVersion, boolean containsSICompsData) {
        this.isMain = isMain;
        this.fileVersion = fileVersion;
        this.containsSICompsData = containsSICompsData;
    }

    public String getFilePath(Context context) {
        // Joins the downloader's save folder to the file name it derives from isMain and
        // fileVersion, using the platform's separator.
        return Helpers.getSaveFilePath(context) + File.separator + Helpers.getExpansionAPKFileName(context, isMain, fileVersion);
    }
}
