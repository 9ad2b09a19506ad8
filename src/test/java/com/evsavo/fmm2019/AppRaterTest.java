/*
 * Drives appRater through launches of main and through direct app_launched calls on a bare
 * Activity, moving the stored first-launch time back so the wait has passed. The dialog is found
 * through Robolectric's dialog shadow and answered by button label. The tests check that two
 * launches are not enough, that the third asks, that Rate opens an Amazon web page and stops
 * further asks, that Remind me later asks again, and that No, thanks stops for good.
 */
package com.evsavo.fmm2019;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.widget.Button;
import android.widget.LinearLayout;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;

import java.util.concurrent.TimeUnit;

/** appRater: counted launches, the rating dialog and its three answers. */
public class AppRaterTest extends AppTest {
    /**
     * Only a dialog that is still showing counts, so one dismissed at an earlier launch reads as
     * null.
     */
    private static Dialog ratingDialog() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        return dialog != null && dialog.isShowing() ? dialog : null;
    }

    private static void answer(Dialog dialog, String button) {
        // Looks at children 1 to 3 of the layout, skipping child 0, and clicks each one whose
        // label starts with the given text.
        for (Button each : new Button[] { button(dialog, 1), button(dialog, 2), button(dialog, 3) }) {
            if (each.getText().toString().startsWith(button)) {
                each.performClick();
            }
        }
        // Runs the work the click posted, such as dismissing the dialog and starting the review
        // activity.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static Button button(Dialog dialog, int index) {
        android.view.ViewGroup content = dialog.findViewById(android.R.id.content);
        return (Button) ((LinearLayout) content.getChildAt(0)).getChildAt(index);
    }

    /** As if the first launch was 15 days ago. */
    private static void fifteenDaysPass() {
        // A missing first-launch time reads as 0; commit writes it synchronously, so the next
        // launch sees the earlier time.
        long firstLaunch = context().getSharedPreferences("RatingSystem", 0).getLong("date_firstlaunch", 0);
        context().getSharedPreferences("RatingSystem", 0).edit()
                .putLong("date_firstlaunch", firstLaunch - TimeUnit.DAYS.toMillis(15)).commit();
    }

    private main launch() {
        // Clearing the recorded dialogs makes ratingDialog see only a dialog from this launch.
        ShadowDialog.reset();
        return start(main.class);
    }

    @Test
    public void thirdLaunchAfter14DaysAsksAndRateOpensTheAmazonReviews() {
        launch();
        fifteenDaysPass();
        launch();
        // Two counted launches are not enough, even with 15 days passed.
        assertNull(ratingDialog());

        // The third launch is the first to show the dialog.
        main game = launch();
        Dialog rating = ratingDialog();
        answer(rating, "Rate");

        Intent review = shadowOf(game.getApplication()).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, review.getAction());
        assertTrue(review.getDataString().startsWith("http://www.amazon.com/"));
        assertFalse(rating.isShowing());
        launch();
        // After Rate, later launches no longer ask.
        assertNull(ratingDialog());
    }

    @Test
    public void remindMeLaterAsksAgainAndNoThanksStopsForGood() {
        // A bare Activity shows that app_launched works without main.
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        appRater.app_launched(activity);
        appRater.app_launched(activity);
        assertNull(ratingDialog());
        fifteenDaysPass();

        appRater.app_launched(activity);
        answer(ratingDialog(), "Remind me later");
        appRater.app_launched(activity);
        answer(ratingDialog(), "No, thanks");
        // Reset so the dialog just answered is not found again.
        ShadowDialog.reset();
        appRater.app_launched(activity);
        assertNull(ratingDialog());
    }
}
