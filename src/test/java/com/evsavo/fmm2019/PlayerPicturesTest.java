/*
 * Runs the player pictures install end to end against a local HTTP server. It covers downloading
 * into a part file, resuming with a Range header, unpacking into the install location, and the
 * result states for HTTP and write failures. Most tests call doInBackground directly on the test
 * thread, while the first runs the task through the launcher's accept button and progress dialog.
 * The zip from picturesPack holds a directory, a picture, a .DS_Store file and an entry that
 * climbs out of its folder, and assertUnpacked checks how each one is handled.
 */
package com.evsavo.fmm2019;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.DialogInterface;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowStatFs;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/**
 * The player pictures install behind the URL signing (check_license off), against the test's own
 * HTTP server standing in for the pictures host.
 */
public class PlayerPicturesTest extends AppTest {
    private File base;
    private PlayerPictureDownloadParams params;
    /**
     * Each Range header the pictures host received, in order.
     */
    private final List<String> ranges = new ArrayList<>();

    @Before
    public void picturesParameters() {
        // With check_license off, the task uses fileURL as given instead of signing it.
        FMGlobals.check_license = false;
        base = context().getExternalFilesDir(null);
        params = new PlayerPictureDownloadParams();
        params.baseDirectory = base.getPath();
        params.downloadFilename = "pictures.zip";
        params.installLocation = base + "/installed/graphics/pictures/players/normal";
    }

    static byte[] picturesPack() throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (ZipOutputStream zip = new ZipOutputStream(bytes)) {
            // Directory entries get no data. "../outside.png" would land beside the install
            // location if it were written as named.
            for (String name : new String[] { "club/", "club/1.png", "club/.DS_Store", "../outside.png" }) {
                zip.putNextEntry(new ZipEntry(name));
                if (!name.endsWith("/")) {
                    zip.write(("picture " + name).getBytes(StandardCharsets.UTF_8));
                }
                zip.closeEntry();
            }
        }
        return bytes.toByteArray();
    }

    private LocalHttpServer picturesHost(byte[] pack) throws IOException {
        LocalHttpServer server = new LocalHttpServer(exchange -> {
            // The task is expected to send "bytes=N-". N is cut out between the prefix and the
            // trailing dash, so "bytes=100-" gives 100.
            String range = exchange.getRequestHeaders().getFirst("Range");
            ranges.add(range);
            int from = Integer.parseInt(range.substring("bytes=".length(), range.length() - 1));
            // A request starting at the end or beyond gets 416 with no body. Otherwise the reply
            // is 200 from the start or 206 with the rest.
            if (from >= pack.length) {
                LocalHttpServer.reply(exchange, 416, new byte[0]);
            } else {
                LocalHttpServer.reply(exchange, from == 0 ? 200 : 206, Arrays.copyOfRange(pack, from, pack.length));
            }
        });
        params.fileURL = server.url("/pics.zip");
        return server;
    }

    private void assertUnpacked() {
        File install = new File(params.installLocation);
        assertTrue(new File(install, "club/1.png").isFile());
        // Unpacking adds .nomedia to the picture folder, skips .DS_Store, keeps "../outside.png"
        // from escaping, and deletes the downloaded zip.
        assertTrue(new File(install, "club/.nomedia").isFile());
        assertFalse(new File(install, "club/.DS_Store").exists());
        assertFalse(new File(install.getParentFile(), "outside.png").exists());
        assertFalse(new File(base, "pictures.zip").exists());
    }

    private PlayerPicturesInstallResult install() {
        // There is no activity, so no progress dialog or follow-up step runs, and the result comes
        // back to the test.
        return new PlayerPictureInstallerTask(null).doInBackground(params);
    }

    @Test
    public void acceptedPicturesAreDownloadedAndUnpackedThenTheLaunchMovesOn() throws Exception {
        deliverExpansionFiles();
        // 256000 blocks of 4096 bytes make 1000 MB, which leaves room for the pictures, so the
        // accept question is shown.
        ShadowStatFs.registerStats(base, 256000, 256000, 256000);
        fmm2019 launcher = start(fmm2019.class);
        List<Runnable> installStateTask = new ArrayList<>();
        // Captures the task the launcher starts on accept so that it never runs. One queued task
        // shows that accepting started exactly one install.
        ShadowPausedAsyncTask.overrideExecutor(installStateTask::add);
        click(ShadowAlertDialog.getLatestAlertDialog(), DialogInterface.BUTTON_POSITIVE);
        PlayerPictureInstallerProgressDialog progress = (PlayerPictureInstallerProgressDialog) ShadowDialog.getLatestDialog();
        assertEquals(1, installStateTask.size());
        // Restores the normal executor for the task run below.
        ShadowPausedAsyncTask.overrideExecutor(null);

        try (LocalHttpServer server = picturesHost(picturesPack())) {
            // The same task class, tied to the launcher, runs against the local host and closes
            // the progress dialog when done.
            new PlayerPictureInstallerTask(launcher).execute(params);
            waitUntil(() -> !progress.isShowing());
        }

        assertEquals(100, progress.getProgress());
        assertUnpacked();
        // No part file existed, so the only request starts at byte 0.
        assertEquals(Arrays.asList("bytes=0-"), ranges);
        assertTrue(installState.getInstance().check_player_pictures_installed());
        follow(launcher, splashSi.class);
    }

    @Test
    public void partialDownloadIsResumedWithARangeAndACompleteOneAccepted() throws Exception {
        byte[] pack = picturesPack();
        try (LocalHttpServer server = picturesHost(pack);
             FileOutputStream part = new FileOutputStream(new File(base, "installed.part"))) {
            // The first 100 bytes stand for a download that was cut short. The task asks for the
            // rest with "bytes=100-" and gets a 206.
            part.write(pack, 0, 100);
            part.close();
            assertTrue(install().isSuccess());
            assertUnpacked();

            // A part file holding the whole pack makes the next request start at its length, which
            // gets 416. The install still succeeds using the part as it is.
            Files.write(new File(base, "installed.part").toPath(), pack);
            assertTrue(install().isSuccess());
        }
        assertEquals(Arrays.asList("bytes=100-", "bytes=" + pack.length + "-"), ranges);
        assertUnpacked();
    }

    @Test
    public void fullReplyReplacesThePartFileAndABrokenCompleteOneIsDropped() throws Exception {
        byte[] pack = picturesPack();
        File part = new File(base, "installed.part");
        try (LocalHttpServer server = new LocalHttpServer(exchange -> LocalHttpServer.reply(exchange, 200, pack))) {
            params.fileURL = server.url("/pics.zip");
            // A stale 3-byte part meets a server that ignores Range and sends a full 200. The
            // install succeeds, so the part was replaced, not extended.
            Files.write(part.toPath(), new byte[] { 1, 2, 3 });
            assertTrue(install().isSuccess());
        }
        assertUnpacked();

        try (LocalHttpServer server = picturesHost(pack)) {
            // A part of zeros as long as the pack also gets 416. This time the install fails with
            // DOWNLOAD_HTTP_STATUS_CODE_ERROR and deletes the part, so a retry downloads the pack
            // afresh.
            Files.write(part.toPath(), new byte[pack.length]);
            assertEquals(PlayerPicturesInstallResultState.DOWNLOAD_HTTP_STATUS_CODE_ERROR, install().state);
            assertFalse(part.exists());
            assertTrue(install().isSuccess());
        }
    }

    @Test
    public void pictureThatCannotBeWrittenFailsTheInstall() throws Exception {
        // A directory in the place where club/1.png must go makes writing that picture fail.
        new File(params.installLocation, "club/1.png/taken").mkdirs();
        try (LocalHttpServer server = picturesHost(picturesPack())) {
            assertEquals(PlayerPicturesInstallResultState.INSTALL_EXCEPTION_ERROR, install().state);
        }
    }

    @Test
    public void httpErrorIsReportedWithItsStatusPlus1000() throws Exception {
        try (LocalHttpServer server = new LocalHttpServer(exchange -> LocalHttpServer.reply(exchange, 404, new byte[0]))) {
            params.fileURL = server.url("/pics.zip");
            PlayerPicturesInstallResult result = install();

            assertEquals(PlayerPicturesInstallResultState.DOWNLOAD_HTTP_STATUS_CODE_ERROR, result.state);
            // The status is stored with 1000 added, so 404 becomes 1404.
            assertEquals(1404, result.last_url_sign_result);
        }
    }
}
