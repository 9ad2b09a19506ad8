/*
 * Drives the fmm2019 launcher activity through each branch of its startup: missing expansion
 * files, the player pictures offer with and without room, a pictures install that cannot sign its
 * URL, the data pack download and its part file, a screen that is too small, and an engine that is
 * already running. Dialogs are checked by their translated title and message ids. Free space is
 * set through ShadowStatFs, and the pictures marker file shows whether the offer was settled.
 */
package com.evsavo.fmm2019;

import static org.junit.Assert.assertArrayEquals;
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
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowStatFs;

import java.io.File;
import java.nio.file.Files;


/** The launcher's jobs: fmm2019 as the host launches it, on the engine stand-in. */
public class LaunchTest extends AppTest {
    /**
     * Looks up a translation id in the current language, as the dialogs do.
     */
    private static String text(int id) {
        return Language.get_instance().get_translation(id);
    }

    /**
     * The title is a translation id, but the message is passed whole, because several messages
     * join two translations with a blank line.
     */
    private static void assertAlert(AlertDialog dialog, int title, String message) {
        assertTrue(dialog.isShowing());
        assertEquals(text(title), shadowOf(dialog).getTitle().toString());
        assertEquals(message, shadowOf(dialog).getMessage().toString());
    }

    private static void freeMegabytes(int megabytes) {
        // 256 blocks of 4096 bytes make one megabyte.
        ShadowStatFs.registerStats(context().getExternalFilesDir(null), megabytes * 256, megabytes * 256, megabytes * 256);
    }

    private static File picturesMarker() {
        // The file whose presence tells later launches that the pictures question has been
        // answered.
        return new File(context().getExternalFilesDir(null), "player_pictures.txt");
    }

    @Test
    public void expansionFilesNotDeliveredShowsAlertThatCancelCloses() {
        fmm2019 launcher = start(fmm2019.class);

        AlertDialog alert = ShadowAlertDialog.getLatestAlertDialog();
        // Without the expansion files, alert 13/14 appears and Cancel ends the launcher.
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

        // Declining still writes the marker, so the question is not asked again, and the launch
        // moves on to splashSi.
        assertTrue(picturesMarker().exists());
        assertTrue(shadowOf(launcher).getNextStartedActivity().getComponent().getClassName().endsWith("splashSi"));
    }

    @Test
    public void withoutRoomForPicturesContinueWritesTheMarkerAndMovesOn() throws Exception {
        deliverExpansionFiles();
        // 180 MB is not enough room for the pictures on this screen, so the question becomes alert
        // 70, whose Continue skips the pictures.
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
        // check_license is not turned off here, so the install cannot get a signed URL.
        start(fmm2019.class);

        click(ShadowAlertDialog.getLatestAlertDialog(), DialogInterface.BUTTON_POSITIVE);
        // The progress dialog is shown first and is replaced by the error alert once the task
        // ends.
        waitUntil(() -> !(ShadowDialog.getLatestDialog() instanceof PlayerPictureInstallerProgressDialog));

        assertTrue(ShadowDialog.getShownDialogs().stream().anyMatch(shown -> shown instanceof PlayerPictureInstallerProgressDialog));
        assertAlert(ShadowAlertDialog.getLatestAlertDialog(), 61,
                text(62) + PlayerPictureInstallerTask.getPlayerPicturesInstallResultDescription(PlayerPicturesInstallResultState.DOWNLOAD_SERVER_ERROR));
        // A failed install leaves no marker, so the offer comes back on the next launch.
        assertFalse(picturesMarker().exists());
    }

    @Test
    public void dataDownloadRestartsOnAFullReplyAndDropsABrokenCompletePart() throws Exception {
        FMGlobals.check_license = false;
        // AsyncTasks run on the calling thread, so execute returns only after the download ends,
        // and the server can then close.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        fmm2019 launcher = start(fmm2019.class);
        byte[] pack = PlayerPicturesTest.picturesPack();
        launcher.base_directory = context().getExternalFilesDir(null).getPath();
        launcher.download_file_name = "hvga.zip";
        File part = new File(launcher.base_directory, "hvga.zip.part");

        try (LocalHttpServer server = new LocalHttpServer(exchange -> LocalHttpServer.reply(exchange, 200, pack))) {
            launcher.file_url = server.url("/hvga.zip");
            // A stale 3-byte part followed by a 200 reply. The finished file must equal the pack,
            // which shows the part was discarded rather than extended.
            Files.write(part.toPath(), new byte[] { 1, 2, 3 });
            launcher.new downloadFileAsync().execute();
        }
        assertArrayEquals(pack, Files.readAllBytes(new File(launcher.base_directory, "hvga.zip").toPath()));

        try (LocalHttpServer server = new LocalHttpServer(exchange -> LocalHttpServer.reply(exchange, 416, new byte[0]))) {
            launcher.file_url = server.url("/hvga.zip");
            // A part as long as the pack makes the server answer 416, and the launcher then
            // deletes the part.
            Files.write(part.toPath(), new byte[pack.length]);
            launcher.new downloadFileAsync().execute();
        }
        assertFalse(part.exists());
    }

    @Test
    @Config(qualifiers = "w240dp-h320dp-mdpi")
    public void screenUnder320PixelsIsNotSupported() {
        start(fmm2019.class);

        assertAlert(ShadowAlertDialog.getLatestAlertDialog(), 11, text(26));
    }

    @Test
    public void runningEngineIsResumedAndMainStarted() {
        // Initialising the engine first makes the launcher find it running, so it resumes the
        // engine and goes straight to main.
        PISDLIB.PISDInitialise(null, 800, 480, 160f, 160f);

        fmm2019 launcher = start(fmm2019.class);

        assertTrue(engineCalls().contains("PISDResume"));
        follow(launcher, main.class);
    }
}
