/*
 * Turns a set of plain urls into signed ones, either from a 20-minute cache in SharedPreferences
 * or by posting them to a signing server. sign is the entry point: it asks loadValidUrls for a
 * cached answer that covers every url, and otherwise calls postLicenseRequest, which rewrites the
 * caller's array in place, then records the original-to-signed pairs through saveUrls. The cache
 * is keyed by the unsigned url, and each value holds the signed url, the save time and the app
 * version code, so entries lapse by age or after an app update. Results come back as int codes
 * rather than exceptions.
 */
package com.evsavo.fmm2019;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Build;
import android.util.Base64;

import com.evsavo.fmm2019.license.LicenseChecker;

import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.net.HttpURLConnection;
import java.net.URL;
import java.security.InvalidParameterException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Codes 0 to 5 mirror the server's status field, and SVR_ERR_EXCEPTION is also returned for an
 * unexpected local exception; codes 6 to 10 are produced locally around the request.
 */
public class PresignedUrl {

    /** Success */
    public static final int SVR_OK = 0;
    /** Invalid request signature error (0x1) */
    public static final int SVR_ERR_INVALID_SIGNATURE = 1;
    /** Invalid license error (0x2) */
    public static final int SVR_ERR_INVALID_LICENSE = 2;
    /** Quota exceeded error (0x3) */
    public static final int SVR_ERR_QUOTA_EXCEEDED = 3;
    /** Other application error (0x4) */
    public static final int SVR_ERR_INVALID_REQUEST = 4;
    /** Server error: exception occurred (0x5) */
    public static final int SVR_ERR_EXCEPTION = 5;
    /** Null license error (0x6) */
    public static final int ERROR_NULL_LICENSE = 6;
    /** Null or empty URL list */
    public static final int ERROR_EMPTY_URL_LIST = 7;
    /** Error parsing response JSON */
    public static final int ERROR_JSON_PARSE_EXCEPTION = 8;
    /** Error building JSON request */
    public static final int ERROR_JSON_PUT_EXCEPTION = 9;
    /** Error on IO during HTTP request */
    public static final int ERROR_HTTP_IO_EXCEPTION = 10;

    private Context mContext = null;
    private String mServerUrl = null;
    /**
     * Name of the SharedPreferences file that holds the cache; its keys are unsigned urls.
     */
    private static final String mPreferences = "FMM15-URL";
    /**
     * Cache lifetime in milliseconds, 1,200,000; an entry saved at time t is accepted until t +
     * 1,200,000.
     */
    private static int mMaxDTimeout = 20 * 60 * 1000; // 20 minutes

    /**
     * Creates a signer for the given registration server.
     *
     * @param context
     *            the Context from which the Activity originates.
     * @param server_url
     *            the url of the registration server.
     */
    PresignedUrl(Context context, String server_url) {
        // Both are required because every later call reaches the preferences and the server
        // through them.
        if (null == context || null == server_url) {
            throw new InvalidParameterException("Parameters cannot be null");
        }
        mContext = context;
        mServerUrl = server_url;
    }

    /**
     * Signs the given urls, using cached signed urls when all of them are still valid,
     * otherwise requesting them from the server.
     *
     * @param urls list of urls to sign
     * @return the overall result of the request (SVR_OK = 0 on success)
     *          + will modify the parameter for later download
     */
    public int sign(String[] urls) {
        // A null array gives ERROR_EMPTY_URL_LIST; an empty array yields an empty map whose size
        // matches its length of 0, so SVR_OK comes back with no request.
        if (urls != null) {
            HashMap<String, String> tmp = loadValidUrls(urls);
            // A cache hit needs a live entry for every url; each element is then replaced by its
            // signed form.
            if (tmp != null) {
                for (int i = 0; i < urls.length; i++) {
                    urls[i] = tmp.get(urls[i]);
                }
                return SVR_OK;
            }
            tmp = new HashMap<>();
            // Keeps the unsigned urls, because postLicenseRequest overwrites urls in place and the
            // cache must be keyed by the originals.
            String[] requestedUrls = new String[urls.length];
            for (int i = 0; i < urls.length; i++) {
                requestedUrls[i] = urls[i];
            }
            int result = postLicenseRequest(mContext, urls);
            // Only a successful reply is cached; on any other code nothing is saved and that code
            // is returned.
            if (result == SVR_OK) {
                for (int i = 0; i < urls.length; i++) {
                    tmp.put(requestedUrls[i], urls[i]);
                }
                saveUrls(tmp);
            }

            return result;
        } else {
            return ERROR_EMPTY_URL_LIST;
        }
    }

    private synchronized void saveUrls(HashMap<String, String> urls) {
        SharedPreferences settings = mContext.getSharedPreferences(mPreferences, 0);
        SharedPreferences.Editor editor = settings.edit();
        // If the package lookup fails the version stays empty, so the stored value ends in a tab
        // that split later drops, and loadValidUrls then skips the version check for that entry.
        String version = "";
        try {
            int v = 0;
            String pkg;
            pkg = mContext.getPackageName();
            v = mContext.getPackageManager().getPackageInfo(pkg, 0).versionCode;
            version = String.valueOf(v);
        } catch (PackageManager.NameNotFoundException e) {

        }

        // Stored as: signed url \t timestamp \t app version
        for (Map.Entry<String, String> entry : urls.entrySet()) {
            String oldUrl = entry.getKey();
            String value = entry.getValue();
            // Value layout is signed url, tab, save time in milliseconds, tab, version code.
            String key = new String() + value + "\t"+String.valueOf(System.currentTimeMillis()) + "\t" + version;
            editor.putString(oldUrl, key);
        }
        // commit writes synchronously, so the cache is stored before sign returns.
        editor.commit();
    }

    private synchronized HashMap<String, String> loadValidUrls(String[] urls) {
        SharedPreferences settings = mContext.getSharedPreferences(mPreferences, 0);
        HashMap<String, String> validUrls = new HashMap<>();
        String version = "";
        try {
            int v = 0;
            String pkg;
            pkg = mContext.getPackageName();
            v = mContext.getPackageManager().getPackageInfo(pkg, 0).versionCode;
            version = String.valueOf(v);
        } catch (PackageManager.NameNotFoundException e) {

        }
        // Each url is looked up on its own; expired or stale entries are deleted with apply, which
        // writes in the background.
        for (int i = 0; i<urls.length; i++) {
            String key = urls[i];

            String value = settings.getString(key, null);
            if (value != null && !value.isEmpty()) {
                // Values follow the layout written by saveUrls: v[0] is the signed url and v[1]
                // the save time.
                String[] v = value.split("\t");
                String url = v[0];
                long timestamp = Long.parseLong(v[1]);
                if (timestamp + mMaxDTimeout < System.currentTimeMillis()) {
                    // Remove the expired entry
                    settings.edit().remove(key).apply();
                } else if (v.length > 2 && !v[2].equals(version) ) {
                    // Remove the entry saved by a different app version
                    settings.edit().remove(key).apply();
                } else {
                    validUrls.put(key, url);
                }
            }
        }

        // Returns null unless every requested url produced an entry; duplicate urls collapse to
        // one map key, so an array such as {a, a} gives size 1 against length 2 and goes to the
        // server.
        return  (validUrls.size() == urls.length)? validUrls : null;
    }

    private int postLicenseRequest(Context context,
                                   String[] urls) {
        if (null == urls) {
            return ERROR_EMPTY_URL_LIST;
        }

        HttpURLConnection connection = null;
        int status = SVR_OK;
        int i;

        LicenseChecker.License license = null;
        // Non-Amazon builds must send a stored license; without one the method stops before any
        // network call.
        if (!FMGlobals.is_amazon_device) {
            LicenseChecker licenseChecker = new LicenseChecker();
            license = licenseChecker.loadLicense(context);
            if (null == license) {
                return ERROR_NULL_LICENSE;
            }
        }

        JSONObject request = new JSONObject();
        ArrayList<String> urlList = new ArrayList<>(Arrays.asList(urls));
        try {
            // Non-Amazon requests carry data, signature, package and urls; Amazon requests send
            // package, urls and, when available, the Base64 manufacturer name as brand.
            if (!FMGlobals.is_amazon_device) {
                // Build JSON
                request.put("data", license.data);
                request.put("signature", license.signature);
            } else {
            	// append the field brand
                String brand = Build.MANUFACTURER;
                if (brand != null) {
                	request.put("brand", Base64.encodeToString(brand.getBytes(), Base64.DEFAULT));
                }
            }
            request.put("package", context.getPackageName());
            request.put("urls", new JSONArray(urlList));

        } catch (JSONException e) {
            return ERROR_JSON_PUT_EXCEPTION;
        }

        try {
            // Open connection
            URL url = new URL(mServerUrl);
            connection = (HttpURLConnection)url.openConnection();
            // A POST with a body needs doOutput, and doInput lets the reply be read.
            connection.setRequestMethod("POST");
            connection.setDoInput(true);
            connection.setDoOutput(true);

            // Write JSON
            BufferedOutputStream bos = new BufferedOutputStream(
                    connection.getOutputStream());
            BufferedWriter bw = new BufferedWriter(
                    new OutputStreamWriter(bos, "utf-8"));
            // The body is the JSON request in UTF-8, and closing the writer ends it.
            bw.write(request.toString());
            bw.flush();
            bw.close();
            bos.close();

            // Establish HTTP connection
            connection.connect();

            int httpStatus = connection.getResponseCode();
            // The reply is read and parsed only for HTTP 200.
            if (httpStatus == HttpURLConnection.HTTP_OK) {
                // Read HTTP response
                String line;
                StringBuilder respBuilder = new StringBuilder();
                InputStream is = connection.getInputStream();
                BufferedReader br = new BufferedReader(new InputStreamReader(is));
                // readLine strips line breaks, so a multi-line JSON body is joined without them,
                // which JSON parsing tolerates.
                while ((line = br.readLine()) != null) {
                    respBuilder.append(line);
                }

                // Convert JSON-array to string-array
                JSONObject response = new JSONObject(respBuilder.toString());
                // The server's status becomes the return value; a missing field throws
                // JSONException and gives ERROR_JSON_PARSE_EXCEPTION.
                status = response.getInt("status");
                if (status == SVR_OK) {
	                JSONArray JSONArrayUrls = response.getJSONArray("urls");
	                for (i = 0; i < JSONArrayUrls.length(); i ++) {
	                    // Signed urls are written back by position, so the server's order must
	                    // match the request's; only the indices the reply covers are replaced.
	                    urls[i] = JSONArrayUrls.getString(i);
	                }
                }
            }

        } catch (IOException e) {
            // Exceptions map to codes: IO gives 10, JSON parsing gives 8, and anything else is
            // printed and gives 5.
            return ERROR_HTTP_IO_EXCEPTION;
        } catch (JSONException e) {
            return ERROR_JSON_PARSE_EXCEPTION;
        } catch (Exception ex) {
            ex.printStackTrace();
            return SVR_ERR_EXCEPTION;
        } finally {
            // Runs on every path, including the returns inside the catch blocks.
            if (connection != null) {
                connection.disconnect();
            }
        }

        return status;
    }
}
