/*
 * Robolectric tests drive WebViewAndroid, which shows a WebView in a dialog on the main activity.
 * They check both the calls it makes on the shadowed WebView and the callbacks it sends to the
 * engine. Most tests use the browser built in openBrowser, whose dialog and WebView are kept in
 * fields. The tests cover navigation, URL change reports, closing and cancelling, creation from a
 * thread other than the UI thread, and the answer given to SSL errors.
 */
package dalvinex.view;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.net.http.SslCertificate;
import android.net.http.SslError;
import android.os.Looper;
import android.webkit.SslErrorHandler;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.evsavo.fmm2019.AppTest;
import com.evsavo.fmm2019.main;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

/** WebViewAndroid: the engine's pop-up browser on main. */
public class WebViewAndroidTest extends AppTest {
    /**
     * Built afresh before each test on a newly started main activity.
     */
    private WebViewAndroid browser;
    private Dialog dialog;
    private WebView page;

    @Before
    public void openBrowser() {
        browser = new WebViewAndroid(start(main.class));
        browser.createBrowser();
        dialog = ShadowDialog.getLatestDialog();
        // The WebView is found in the latest dialog by its id in the dalvinex resources.
        page = dialog.findViewById(veldanor.dalvinex.R.id.webv);
    }

    @Test
    public void browserOpensLoadsNavigatesAndTellsTheEngine() {
        assertTrue(dialog.isShowing());
        assertTrue(engineCalls().contains("onWebCreated"));

        // Two history entries let goBack and goForward each be counted.
        shadowOf(page).pushEntryToHistory("https://login.example/start");
        shadowOf(page).pushEntryToHistory("https://login.example/welcome");
        browser.loadUrl("https://login.example/account");
        browser.reload();
        browser.stopLoad();
        browser.executeJavascript("submit()");
        browser.goBack();
        browser.goForward();
        // Each browser call reaches the WebView exactly once; stopLoad is not checked here.
        assertEquals("https://login.example/account", shadowOf(page).getLastLoadedUrl());
        assertEquals(1, shadowOf(page).getReloadInvocations());
        assertEquals("submit()", shadowOf(page).getLastEvaluatedJavascript());
        assertEquals(1, shadowOf(page).getGoBackInvocations());
        assertEquals(1, shadowOf(page).getGoForwardInvocations());

        WebViewClient client = shadowOf(page).getWebViewClient();
        // Starting a page reports its URL to the engine; finishing the page just loaded as a 404
        // path reports onUrlChange with an empty argument.
        client.onPageStarted(page, "https://login.example/next", null);
        assertTrue(engineCalls().contains("onUrlChange(https://login.example/next)"));
        browser.loadUrl("https://login.example/404");
        client.onPageFinished(page, "https://login.example/404");
        assertTrue(engineCalls().contains("onUrlChange()"));

        // closeBrowser hides the dialog. Cancelling a reopened dialog leads to onWebViewClosed,
        // which is recorded only once the main looper idles.
        browser.closeBrowser();
        assertFalse(dialog.isShowing());
        browser.createBrowser();
        dialog.cancel();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(engineCalls().contains("onWebViewClosed"));
    }

    @Test
    public void browserMadeOffTheUiThreadIsUsableAtOnce() throws Exception {
        main activity = start(main.class);
        org.robolectric.shadows.ShadowLog.clear();
        Throwable[] failure = new Throwable[1];
        // The browser is made on a separate thread with its own looper; any throwable is kept so
        // it can be asserted on after join.
        Thread engine = new Thread(() -> {
            try {
                Looper.prepare(); // an Activity, as WebViewAndroid is, is made on a looper thread
                new WebViewAndroid(activity).createBrowser();
            } catch (Throwable e) {
                failure[0] = e;
            }
        });
        engine.start();
        engine.join();
        assertEquals(null, failure[0]);
        // onWebCreated is recorded only once the main looper runs its posted work, after which the
        // latest dialog is showing.
        assertFalse(engineCalls().contains("onWebCreated"));

        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(engineCalls().contains("onWebCreated"));
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
    }

    /**
     * Records the last answer given to an SSL error instead of acting on it.
     */
    private static class RecordingHandler extends SslErrorHandler {
        String answer;

        @Override
        public void proceed() {
            answer = "proceed";
        }

        @Override
        public void cancel() {
            answer = "cancel";
        }
    }

    @Test
    public void sslErrorIsShownAndCancelledUnlessChecksAreSkipped() {
        WebViewClient client = shadowOf(page).getWebViewClient();
        RecordingHandler handler = new RecordingHandler();
        // By default an expired certificate is cancelled and its reason is shown in an alert; with
        // skipSecurityChecks(true), an untrusted one is let through.
        client.onReceivedSslError(page, handler, new SslError(SslError.SSL_EXPIRED, (SslCertificate) null, "https://login.example/"));
        assertEquals("cancel", handler.answer);
        assertEquals("The certificate has expired", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());

        browser.skipSecurityChecks(true);
        try {
            client.onReceivedSslError(page, handler, new SslError(SslError.SSL_UNTRUSTED, (SslCertificate) null, "https://login.example/"));
            assertEquals("proceed", handler.answer);
        } finally {
            browser.skipSecurityChecks(false);
        }
    }
}
