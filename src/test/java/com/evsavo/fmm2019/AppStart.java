/*
 * Plays the launch path under Robolectric and mostly prints what it sees instead of asserting.
 * After the expansion files exist and the external files folder has space, it starts fmm2019 and
 * declines its first dialog with the negative button. It then follows each started activity in
 * turn, waits for the engine's PISDInitialise call, and moves the main looper's clock past each
 * splash delay. At the end it prints the size and corner colour of main's first frame.
 */
package com.evsavo.fmm2019;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowStatFs;

import java.time.Duration;

/**
 * Starts the app under Robolectric, its host here: delivers the expansion files, launches
 * fmm2019, declines the player pictures, follows each screen to main and prints what it shows.
 * Run by the README's start command; surefire's default includes skip it.
 */
public class AppStart extends AppTest {
    private static void show(Activity screen) {
        System.out.println("screen: " + screen.getClass().getSimpleName());
    }

    private static void waitSplash(long milliseconds) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(milliseconds));
    }

    @Test
    public void start() throws Exception {
        deliverExpansionFiles();
        // Gives Robolectric's StatFs shadow block counts for the external files folder, so space
        // checks on it return these figures.
        ShadowStatFs.registerStats(context().getExternalFilesDir(null), 256000, 256000, 256000);

        fmm2019 launcher = start(fmm2019.class);
        show(launcher);
        AlertDialog question = ShadowAlertDialog.getLatestAlertDialog();
        System.out.println("dialog: " + shadowOf(question).getTitle() + " / " + shadowOf(question).getMessage());
        // The negative button declines the player pictures; click idles the looper so the answer's
        // follow-up runs.
        click(question, DialogInterface.BUTTON_NEGATIVE);
        System.out.println("answered: " + question.getButton(DialogInterface.BUTTON_NEGATIVE).getText());

        splashSi splash = follow(launcher, splashSi.class);
        show(splash);
        // The splash's timing only matters once the engine has initialised, so the test waits for
        // that logged call first.
        waitUntil(() -> engineCalls().stream().anyMatch(call -> call.startsWith("PISDInitialise")));
        // Advances the main looper's virtual clock by 3.5 s so the splash's delayed start of the
        // next screen runs.
        waitSplash(3500);
        splashLegal legal = follow(splash, splashLegal.class);
        show(legal);
        waitSplash(3500);
        logosLegal logos = follow(legal, logosLegal.class);
        show(logos);
        waitSplash(3500);
        main game = follow(logos, main.class);
        show(game);

        // The PISDVIEW is the content's only child; drawing it into a bitmap captures the frame.
        View view = ((ViewGroup) game.findViewById(android.R.id.content)).getChildAt(0);
        Bitmap frame = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(frame));
        System.out.printf("main's first frame: %dx%d, colour #%08X%n", frame.getWidth(), frame.getHeight(), frame.getPixel(0, 0));
    }
}
