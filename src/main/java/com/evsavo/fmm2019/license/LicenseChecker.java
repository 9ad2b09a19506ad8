package com.evsavo.fmm2019.license;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * Reads the licence response that the app has stored.
 */
public class LicenseChecker {
    /**
     * Name of the app-private preferences file that holds the stored data and signature.
     */
    private static final String PREFERENCES = "license";

    public static class License {
        public String data;
        public String signature;
    }

    /**
     * Returns null when no licence response is stored.
     */
    public License loadLicense(Context context) {
        SharedPreferences preferences = context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE);
        // Both keys must be present. A preferences file holding only one of them reads as no
        // stored licence.
        if (!preferences.contains("data") || !preferences.contains("signature")) {
            return null;
        }
        License license = new License();
        license.data = preferences.getString("data", null);
        license.signature = preferences.getString("signature", null);
        return license;
    }
}
