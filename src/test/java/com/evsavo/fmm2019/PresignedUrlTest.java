/*
 * Checks PresignedUrl.sign against a local signing server. sign posts the package name, the base64
 * brand and the URLs as JSON, then rewrites the caller's array in place with the signed URLs. Each
 * signed URL is cached in the "FMM15-URL" preferences, and server, parse, network and licence
 * problems come back as codes. The test server records each request body and signs by appending
 * "?signed", unless answer holds a fixed reply.
 */
package com.evsavo.fmm2019;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.SharedPreferences;
import android.os.Build;
import android.util.Base64;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

/** PresignedUrl against the test's own signing server on this machine. */
public class PresignedUrlTest extends AppTest {
    /**
     * Parsed request bodies in arrival order, so a test can count round trips.
     */
    private final List<JSONObject> requests = new ArrayList<>();
    /**
     * A fixed reply body; null means the server signs normally.
     */
    private String answer;

    @Before
    public void amazonDevice() {
        // With this flag set, sign needs no stored licence. The last test shows that without it,
        // sign returns ERROR_NULL_LICENSE.
        FMGlobals.is_amazon_device = true;
    }

    /** Signs each URL by appending "?signed", unless told to answer otherwise. */
    private LocalHttpServer signingServer() throws IOException {
        return new LocalHttpServer(exchange -> {
            try {
                JSONObject request = new JSONObject(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
                requests.add(request);
                JSONArray signed = new JSONArray();
                for (int i = 0; i < request.getJSONArray("urls").length(); i++) {
                    signed.put(request.getJSONArray("urls").getString(i) + "?signed");
                }
                String body = answer != null ? answer : new JSONObject().put("status", 0).put("urls", signed).toString();
                LocalHttpServer.reply(exchange, 200, body.getBytes(StandardCharsets.UTF_8));
            } catch (Exception e) {
                // HttpHandler may only throw IOException, so JSON errors are wrapped.
                throw new IOException(e);
            }
        });
    }

    private static String[] urls() {
        return new String[] { "https://assets.example/a.zip", "https://assets.example/b.zip" };
    }

    @Test
    public void urlsAreSignedWithTheBrandAndCachedForTwentyMinutes() throws Exception {
        try (LocalHttpServer server = signingServer()) {
            PresignedUrl signer = new PresignedUrl(context(), server.url("/sign.php"));
            String[] urls = urls();
            assertEquals(PresignedUrl.SVR_OK, signer.sign(urls));
            assertArrayEquals(new String[] { "https://assets.example/a.zip?signed", "https://assets.example/b.zip?signed" }, urls);
            JSONObject request = requests.get(0);
            assertEquals("com.evsavo.fmm2019", request.getString("package"));
            // The brand is Build.MANUFACTURER encoded with Base64.DEFAULT, which ends with a
            // newline.
            assertEquals(Base64.encodeToString(Build.MANUFACTURER.getBytes(), Base64.DEFAULT), request.getString("brand"));
            assertEquals(2, request.getJSONArray("urls").length());

            urls = urls();
            // The second call is served from the cache: the array is rewritten but no request is
            // sent.
            assertEquals(PresignedUrl.SVR_OK, signer.sign(urls));
            assertEquals("https://assets.example/a.zip?signed", urls[0]);
            assertEquals(1, requests.size());

            SharedPreferences cache = context().getSharedPreferences("FMM15-URL", 0);
            // Each cache entry is keyed by the unsigned URL and holds three tab-separated fields,
            // the second of which is a time in milliseconds.
            String[] entry = cache.getString("https://assets.example/a.zip", "").split("\t");
            long twentyOneMinutesAgo = System.currentTimeMillis() - 21 * 60 * 1000;
            // Back-dating a.zip's time by 21 minutes puts it past the twenty-minute limit, so the
            // next sign asks the server again.
            cache.edit().putString("https://assets.example/a.zip", entry[0] + "\t" + twentyOneMinutesAgo + "\t" + entry[2]).commit();
            signer.sign(urls());
            assertEquals(2, requests.size());

            // Raising the package's versionCode also makes the cached entries unusable, which
            // forces a third request.
            shadowOf(context().getPackageManager()).getInternalMutablePackageInfo(context().getPackageName()).versionCode++;
            signer.sign(urls());
            assertEquals(3, requests.size());
        }
    }

    @Test
    public void serverStatusIsReturnedAndNothingCached() throws Exception {
        try (LocalHttpServer server = signingServer()) {
            PresignedUrl signer = new PresignedUrl(context(), server.url("/sign.php"));
            answer = "{\"status\": 3}";
            String[] urls = urls();
            // Status 3 maps to SVR_ERR_QUOTA_EXCEEDED. The caller's array is left unsigned and
            // nothing is cached.
            assertEquals(PresignedUrl.SVR_ERR_QUOTA_EXCEEDED, signer.sign(urls));
            assertArrayEquals(urls(), urls);
            assertEquals(0, context().getSharedPreferences("FMM15-URL", 0).getAll().size());

            answer = "not json";
            assertEquals(PresignedUrl.ERROR_JSON_PARSE_EXCEPTION, signer.sign(urls()));
        }
    }

    @Test
    public void missingListLicenceAndServerGiveTheirCodes() throws Exception {
        String closed;
        try (LocalHttpServer server = signingServer()) {
            // The URL is kept after the server closes, so its port refuses connections.
            closed = server.url("/sign.php");
        }
        PresignedUrl signer = new PresignedUrl(context(), closed);
        // A null list is rejected before any network use.
        assertEquals(PresignedUrl.ERROR_EMPTY_URL_LIST, signer.sign(null));
        assertEquals(PresignedUrl.ERROR_HTTP_IO_EXCEPTION, signer.sign(urls()));

        FMGlobals.is_amazon_device = false;
        assertEquals(PresignedUrl.ERROR_NULL_LICENSE, signer.sign(urls()));
    }
}
