/*
 * Checks the installState singleton on three points: which skin, data pack and pictures pack a
 * screen size selects, how much free external storage each skin needs before pictures may be
 * installed, and whether the marker files it writes are read back by a later launch. Each test
 * starts from the shared instance after checkInstallSituation has examined the context. The static
 * download strings are set for each case before they are read.
 */
package com.evsavo.fmm2019;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowStatFs;
import org.robolectric.util.ReflectionHelpers;

import libgame.EngineControl;

/** installState's rules that the launch and install jobs rest on. */
public class InstallStateTest extends AppTest {
    /**
     * The shared instance, fetched again before each test.
     */
    private installState state;

    @Before
    public void checkedInstall() {
        state = installState.getInstance();
        // Runs the install check first, as a launch does, so later calls see a checked state.
        state.checkInstallSituation(context());
    }

    /**
     * set_download_file_strings is static and sets the check file, the pack name and the URL
     * together. The false call picks the data pack and the true call picks the pictures pack,
     * whose name the URL must end with. The size string is the assertion message.
     */
    private static void assertSkin(int width, int height, String skin, String pack, String picturesPack) {
        installState.set_download_file_strings(width, height, false);
        assertEquals(width + "x" + height, skin + "_installed.txt", installState.get_skin_check_file_string());
        assertEquals(pack, installState.get_download_file_string());
        installState.set_download_file_strings(width, height, true);
        assertEquals(picturesPack, installState.get_download_file_string());
        assertTrue(installState.get_file_url().endsWith("/" + picturesPack));
    }

    @Test
    public void skinIsChosenBySizeAndDiagonal() {
        // Orientation does not matter, since 1536x2048 gets the same skin as 2048x1536. 480x320
        // and 400x240 share the sd skin but download the hvga packs.
        assertSkin(2048, 1536, "ipad", "ipad.zip", "ipad_pics.zip");
        assertSkin(1536, 2048, "ipad", "ipad.zip", "ipad_pics.zip");
        assertSkin(1920, 1080, "retina", "retina.zip", "retina_pics.zip");
        assertSkin(960, 640, "retina", "retina.zip", "retina_pics.zip");
        assertSkin(800, 480, "wvga", "wvga.zip", "wvga_pics.zip");
        assertSkin(480, 320, "sd", "hvga.zip", "hvga_pics.zip");
        assertSkin(400, 240, "sd", "hvga.zip", "hvga_pics.zip");

        // On a 1280x800 dp mdpi screen, 1920x1080 moves to the 1080p skin while 2160x1080 stays
        // retina, so pixel size alone does not decide the skin.
        RuntimeEnvironment.setQualifiers("w1280dp-h800dp-mdpi");
        assertSkin(1920, 1080, "1080p", "1080p.zip", "1080p_pics.zip");
        assertSkin(2160, 1080, "retina", "retina.zip", "retina_pics.zip");
    }

    @Test
    public void picturesNeedStrictlyMoreThanTheSkinsSpace() {
        // Each row holds width, height and the megabytes the test treats as that skin's limit.
        int[][] cases = { { 480, 320, 180 }, { 800, 480, 260 }, { 960, 640, 540 }, { 2048, 1536, 540 } };
        for (int[] skin : cases) {
            installState.set_download_file_strings(skin[0], skin[1], false);
            // ShadowStatFs counts 4096-byte blocks, so 256 blocks make one megabyte. With exactly
            // the limit free, such as 180 MB for 480x320, there is not enough room, while one
            // megabyte more is enough.
            ShadowStatFs.registerStats(context().getExternalFilesDir(null), skin[2] * 256, skin[2] * 256, skin[2] * 256);
            assertFalse(state.is_truck_loads_free_space(false));
            ShadowStatFs.registerStats(context().getExternalFilesDir(null), (skin[2] + 1) * 256, (skin[2] + 1) * 256, (skin[2] + 1) * 256);
            assertTrue(state.is_truck_loads_free_space(false));
        }
    }

    @Test
    public void markersAreReadOnTheNextLaunch() throws Exception {
        // With false, the marker records that pictures were seen but not installed; with true, it
        // marks them as installed.
        state.create_player_pictures_file_marker(false);
        assertTrue(state.check_player_pictures_marker());
        assertFalse(state.check_player_pictures_installed());
        state.create_player_pictures_file_marker(true);
        assertTrue(state.check_player_pictures_installed());

        deliverExpansionFiles();
        start(splashSi.class);
        waitUntil(() -> engineCalls().contains("PISDSetFreshInstall"));

        // Clearing the singleton makes getInstance build a new one that reads its state from disk,
        // as a restarted app would. The engine and the log are reset so the checks below see only
        // the second launch.
        ReflectionHelpers.setStaticField(installState.class, "instance", null);
        EngineControl.reset();
        ShadowLog.clear();
        start(splashSi.class);
        assertTrue(installState.getInstance().are_expansion_files_installed());
        waitUntil(() -> engineCalls().stream().anyMatch(call -> call.startsWith("PISDInitialise")));
        // The first launch reported a fresh install; the second must not.
        assertFalse(engineCalls().contains("PISDSetFreshInstall"));
        assertTrue(installState.getInstance().check_player_pictures_installed());
    }
}
