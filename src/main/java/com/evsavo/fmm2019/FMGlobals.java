/*
 * Holds static flags that initialise sets from the inapp_store_frontend string resource, so
 * initialise must run before is_amazon_device or check_license are read.
 */
package com.evsavo.fmm2019;

import android.content.Context;

public class FMGlobals {
    public static final boolean do_presigned_urls = true;

    public static boolean is_amazon_device = false;
    public static boolean check_license = true;

    public static String game_version_string = "1100";

    public static void initialise(Context ctx) {
        if (ctx.getString(R.string.inapp_store_frontend).equals("amazon")) {
            is_amazon_device = true;
            check_license = false;
        } else {
            check_license = true;
        }

        // This check runs after the if/else, so a "tencent" frontend overrides the check_license =
        // true set in the else branch, while is_amazon_device stays as it was.
        if (ctx.getString(R.string.inapp_store_frontend).equals("tencent")) {
            check_license = false;
        }
    }
}
