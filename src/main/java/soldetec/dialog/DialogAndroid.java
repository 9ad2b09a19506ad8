/*
 * Builds an alert on the main activity and forwards button presses to native code. Callers
 * construct it, set the title, message and buttons, then call showAlertDialog, which shows the
 * dialog on the UI thread. If there is no main activity at construction, no builder is made and
 * nothing is shown, but the title and message are still logged.
 */
package soldetec.dialog;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;

import ixtanix.activity.ActivityBaseAndroid;
import ixtanix.java_util.ApplicationContext;
import ixtanix.logging.Log;

public class DialogAndroid {
    /**
     * Null when no main activity was available at construction; every method checks it before use.
     */
    private AlertDialog.Builder builder;

    public DialogAndroid() {
        ActivityBaseAndroid activity = ApplicationContext.getInstance().getMainActivity();
        if (activity != null) {
            this.builder = new AlertDialog.Builder(activity);
        }
    }

    public void setMessage(String message) {
        Log log = new Log(DialogAndroid.class);
        log.e("\n\t " + message + "\n");
        log.e("\n\n\n\n");
        if (this.builder != null) {
            this.builder.setMessage(message);
        }
    }

    /**
     * Implemented in native code; it receives the button id the caller passed to the setter, not
     * the platform's which value.
     */
    private native void sendButtonEvent(int button);

    public void setNegativeButton(final String name, final int button) {
        if (this.builder != null) {
            this.builder.setNegativeButton(name, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    sendButtonEvent(button);
                }
            });
        }
    }

    public void setNeutralButton(final String name, final int button) {
        if (this.builder != null) {
            this.builder.setNeutralButton(name, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    sendButtonEvent(button);
                }
            });
        }
    }

    public void setPositiveButton(final String name, final int button) {
        if (this.builder != null) {
            this.builder.setPositiveButton(name, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    sendButtonEvent(button);
                }
            });
        }
    }

    public void setTitle(String title) {
        Log log = new Log(DialogAndroid.class);
        log.e("\n\n\n\n !!!!! << ALERT >> !!!!! \n\n");
        log.e("\n\t " + title + "\n");
        if (this.builder != null) {
            this.builder.setTitle(title);
        }
    }

    public void showAlertDialog() {
        Activity activity = ApplicationContext.getInstance().getMainActivity();
        if (activity != null && this.builder != null) {
            // Cancelable is cleared so that back presses and taps outside the dialog do not
            // dismiss it; it closes only through its buttons.
            this.builder.setCancelable(false);
            // The dialog must be shown on the UI thread, so the call is posted there; the builder
            // field is read when the task runs, not when it is posted.
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    builder.show();
                }
            });
        }
    }
}
