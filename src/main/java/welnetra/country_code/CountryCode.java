/*
 * Reads the country of the app's configured locale, such as "US", and returns an empty string if
 * the lookup throws, after logging the exception message.
 */
package welnetra.country_code;

import android.util.Log;

import ixtanix.java_util.ApplicationContext;

public class CountryCode {
    private static final String TAG = "SI_IAP";

    public static String get_user_country_code(){
        try {
            return ApplicationContext.getInstance().getApplicationContext().getResources().getConfiguration().locale.getCountry();
        } catch (Exception ee){
            Log.i(TAG, "get_user_country_code() failed: "+ee.getMessage());
        }
        return "";
    }
}
