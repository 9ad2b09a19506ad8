/*
 * Tests build a DialogAndroid with three buttons, once main has been started. They check that the
 * alert shows the title and message, cannot be cancelled, closes on a click, and sends the clicked
 * button's id to the engine. Without a started main activity, no alert appears.
 */
package soldetec.dialog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;

import com.evsavo.fmm2019.AppTest;
import com.evsavo.fmm2019.main;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;

/** DialogAndroid: the engine's alert on the main activity. */
public class DialogAndroidTest extends AppTest {
    /**
     * Gives the buttons ids 11 to 13 in positive, negative, neutral order, and returns the latest
     * alert, which is null if none was shown.
     */
    private static AlertDialog show() {
        DialogAndroid dialog = new DialogAndroid();
        dialog.setTitle("Save game");
        dialog.setMessage("Overwrite the saved game?");
        dialog.setPositiveButton("Yes", 11);
        dialog.setNegativeButton("No", 12);
        dialog.setNeutralButton("Later", 13);
        dialog.showAlertDialog();
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    @Test
    public void eachButtonSendsItsIdToTheEngine() {
        start(main.class);
        int[] buttons = { DialogInterface.BUTTON_POSITIVE, DialogInterface.BUTTON_NEGATIVE, DialogInterface.BUTTON_NEUTRAL };
        for (int i = 0; i < buttons.length; i++) {
            AlertDialog alert = show();
            assertEquals("Save game", shadowOf(alert).getTitle().toString());
            assertEquals("Overwrite the saved game?", shadowOf(alert).getMessage().toString());
            assertFalse(shadowOf(alert).isCancelable());
            click(alert, buttons[i]);
            assertFalse(alert.isShowing());
            // The clicked button's id, 11 + i for the i-th button, must be the last engine call.
            assertEquals("sendButtonEvent(" + (11 + i) + ")", engineCalls().get(engineCalls().size() - 1));
        }
    }

    @Test
    public void withoutMainActivityNothingIsShown() {
        show();
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
    }
}
