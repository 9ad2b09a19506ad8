package com.evsavo.fmm2019;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;

import org.junit.Test;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowStatFs;

import java.io.File;


/** The launcher's jobs: fmm2019 as the host launches it, on the engine stand-in. */
public class LaunchTest extends AppTest {
    private static String text(int id) {
        return Language.get_instance().get_translation(id);
    }

    private static void assertAlert(AlertDialog dialog, int title, String message) {
        assertTrue(dialog.isShowing());
        assertEquals(text(title), shadowOf(dialog).getTitle().toString());
        assertEquals(message, shadowOf(dialog).getMessage().toString());
    }

    private static void freeMegabytes(int megabytes) {
        ShadowStatFs.registerStats(context().getExternalFilesDir(null), megabytes * 256, megabytes * 256, megabytes * 256);
    }

    private static File picturesMarker() {
        return new File(context().getExternalFilesDir(null), "player_pictures.txt");
    }

    @Test
    public void expansionFilesNotDeliveredShowsAlertThatCancelCloses() {
        fmm2019 launcher = start(fmm2019.class);

        AlertDialog alert = ShadowAlertDialog.getLatestAlertDialog();
        assertAlert(alert, 13, text(14));
        click(alert, DialogInterface.BUTTON_NEGATIVE);
        assertTrue(launcher.isFinishing());
    }

    @Test
    public void declinedPicturesWriteTheMarkerAndMoveOn() throws Exception {
        deliverExpansionFiles();
        freeMegabytes(1000);
        fmm2019 launcher = start(fmm2019.class);

        AlertDialog question = ShadowAlertDialog.getLatestAlertDialog();
        assertAlert(question, 63, text(64) + "\n\n" + text(65));
        click(question, DialogInterface.BUTTON_NEGATIVE);

        assertTrue(picturesMarker().exists());
        assertTrue(shadowOf(launcher).getNextStartedActivity().getComponent().getClassName().endsWith("splashSi"));
    }

    @Test
    public void withoutRoomForPicturesContinueWritesTheMarkerAndMovesOn() throws Exception {
        deliverExpansionFiles();
        freeMegabytes(180);
        fmm2019 launcher = start(fmm2019.class);

        AlertDialog question = ShadowAlertDialog.getLatestAlertDialog();
        assertAlert(question, 70, text(69) + "\n\n" + text(65));
        click(question, DialogInterface.BUTTON_POSITIVE);

        assertTrue(picturesMarker().exists());
        follow(launcher, splashSi.class);
    }

    @Test
    public void acceptedPicturesWithoutStoredLicenceEndInTheErrorDialog() throws Exception {
        deliverExpansionFiles();
        freeMegabytes(1000);
        start(fmm2019.class);

        click(ShadowAlertDialog.getLatestAlertDialog(), DialogInterface.BUTTON_POSITIVE);
        waitUntil(() -> !(ShadowDialog.getLatestDialog() instanceof PlayerPictureInstallerProgressDialog));

        assertTrue(ShadowDialog.getShownDialogs().stream().anyMatch(shown -> shown instanceof PlayerPictureInstallerProgressDialog));
        assertAlert(ShadowAlertDialog.getLatestAlertDialog(), 61,
                text(62) + PlayerPictureInstallerTask.getPlayerPicturesInstallResultDescription(PlayerPicturesInstallResultState.DOWNLOAD_SERVER_ERROR));
        assertFalse(picturesMarker().exists());
    }

    @Test
    @Config(qualifiers = "w240dp-h320dp-mdpi")
    public void screenUnder320PixelsIsNotSupported() {
        start(fmm2019.class);

        assertAlert(ShadowAlertDialog.getLatestAlertDialog(), 11, text(26));
    }

    @Test
    public void runningEngineIsResumedAndMainStarted() {
        PISDLIB.PISDInitialise(null, 800, 480, 160f, 160f);

        fmm2019 launcher = start(fmm2019.class);

        assertTrue(engineCalls().contains("PISDResume"));
        follow(launcher, main.class);
    }
}
