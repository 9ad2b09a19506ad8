package dalvinex.view;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.net.http.SslError;
import android.webkit.SslErrorHandler;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import veldanor.dalvinex.R;

/***
 This class represents the pop-up webview component.
 It shows a webview inside a dialog that uses the auth_dialog layout.
 */
public class WebViewAndroid extends Activity {

    private Dialog dialog;
    private Activity context;
    private SharedPreferences pref;
    private WebView web_view;
    static boolean DISABLE_SSL_CHECK_FOR_TESTING = false;

    // Method called to notify the caller that a page started loading, or with
    // an empty string when the loaded page title contains "404".
    public native void onUrlChange(String url);

    // Method called to notify to the caller the web component was created.
    public native void onWebCreated();

    // Method called to notify to the caller the web component is requested
    // to be closed.
    public native void onWebViewClosed();

    /***
     Constructor of the class, hosting also the creation of the dialog window and
     the webview component.

     @param activity The activity of the current instance.
     */
    public WebViewAndroid( final Activity activity) {
        context = activity;
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {

                dialog = new Dialog(context);
                dialog.setContentView(R.layout.auth_dialog);

                dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {

                    @Override
                    public void onCancel(DialogInterface dialog) {
                        // Cancelling (back press or outside touch) reports the close to the
                        // caller, whereas closeBrowser only hides the dialog and sends no
                        // callback.
                        onWebViewClosed();
                    }
                });

                pref = context.getSharedPreferences("AppPref", MODE_PRIVATE);
                web_view = dialog.findViewById(R.id.webv);
                // JavaScript and DOM storage are turned on so that pages relying on scripts and
                // localStorage work, and so that executeJavascript has an effect.
                web_view.getSettings().setJavaScriptEnabled(true);
                web_view.getSettings().setDomStorageEnabled(true);
                web_view.setWebViewClient(new WebViewClient() {

                    @Override
                    public void onPageStarted(WebView view, String url,
                                              Bitmap favicon) {
                        super.onPageStarted(view, url, favicon);
                        // The caller is told about every page start, redirects included, before
                        // any content arrives.
                        onUrlChange(url);

                    }

                    @Override
                    public void onPageFinished(WebView view, String url) {
                        super.onPageFinished(view, url);
                        // The title is checked only for the substring "404", so any page whose
                        // title contains that text also triggers the empty-url callback.
                        if (view.getTitle().contains("404")) {
                            onUrlChange("");
                        }

                    }

                    @Override
                    public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
                        // The flag is static, so enabling it through any instance affects every
                        // WebViewAndroid, including dialogs already created.
                        if(DISABLE_SSL_CHECK_FOR_TESTING){
                            handler.proceed();
                        }else {
                            final AlertDialog.Builder builder = new AlertDialog.Builder(context);
                            AlertDialog alertDialog = builder.create();
                            String title = "SSL Certificate Error";
                            String message = "SSL Certificate Error";
                            // Only the four listed primary errors get a specific text; any other
                            // code keeps the generic message set above.
                            switch (error.getPrimaryError()) {
                                case SslError.SSL_UNTRUSTED:
                                    message = "The certificate authority is not trusted";
                                    break;
                                case SslError.SSL_EXPIRED:
                                    message = "The certificate has expired";
                                    break;
                                case SslError.SSL_IDMISMATCH:
                                    message = "The certificate has a Hostname mismatch";
                                    break;
                                case SslError.SSL_NOTYETVALID:
                                    message = "The certificate is not yet valid";
                                    break;
                            }
                            alertDialog.setTitle(title);
                            alertDialog.setMessage(message);
                            alertDialog.setButton(AlertDialog.BUTTON_POSITIVE, "OK", new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int which) {
                                    dialog.dismiss();
                                }
                            });
                            // Cancelling the handler blocks the page for this SSL error; the alert
                            // only tells the user why and its OK button does nothing more than
                            // dismiss it.
                            handler.cancel();
                            alertDialog.show();
                        }
                    }

                });
                // Told once the dialog and web view exist: at once on the UI thread, else when the
                // queued block runs, ahead of the work that later methods queue.
                onWebCreated();
            }
        });
    }

    /***
     Method to open the web view layout. To be called after all the browser
     options are set.
     */
    public void createBrowser() {
        // Each public method posts to the UI thread because WebView and Dialog must only be
        // touched there; these calls therefore return before the work is done.
        this.context.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                dialog.show();
                // Cancelability is set on each show, so the back key can always dismiss the dialog
                // and trigger onCancel.
                dialog.setCancelable(true);

            }
        });
    }

    /** Disable security checks during testing (for HTTPS pages).
     * Let override SSL error if this method is called with a value of true.
     * @param disable set to true to disable SSL certificate checking.
     */
    public void skipSecurityChecks(boolean disable){
        // This writes the static flag shared by all instances, and it is read on each SSL error,
        // so it applies to later errors without reopening the dialog.
        DISABLE_SSL_CHECK_FOR_TESTING = disable;
    }

    /***
     Method to load an url in the webview.

     @param url The url to load.
     */
    public void loadUrl(final String url) {
        this.context.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                web_view.loadUrl(url);
            }
        });
    }


    /***
     Method to reload the current browser page.
     */
    public void reload() {
        this.context.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                web_view.reload();
            }
        });
    }

    /***
     Method to stop the loading of the page in the current webview.
     */
    public void stopLoad() {
        this.context.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                web_view.stopLoading();
            }
        });
    }

    /***
     Method to Execute a Javascript String inside the current page.

     @param script The Javascript string to Execute.
     */
    public void executeJavascript(final String script) {
        this.context.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // The null callback discards any result the script returns.
                web_view.evaluateJavascript(script,null);
            }
        });
    }

    /***
     Method to close the webview.
     */
    public void closeBrowser() {
        this.context.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // hide keeps the dialog and its WebView alive, so a later createBrowser shows the
                // same page and history again.
                dialog.hide();
            }
        });
    }

    /***
     Method to go back one step in the history of pages visualized in the current webview.
     */
    public void goBack() {
        this.context.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                web_view.goBack();
            }
        });
    }

    /***
     Method to go forward one step in the history of pages visualized in the current webview.
     */
    public void goForward() {
        this.context.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                web_view.goForward();
            }
        });
    }


}
