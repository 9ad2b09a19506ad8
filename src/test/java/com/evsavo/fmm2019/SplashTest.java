/*
 * Robolectric tests drive the splash activities on the paused main looper. Each test starts an
 * activity, moves the clock with advance, and then checks either the engine calls recorded by the
 * base test class or the activity opened next. The splashSi test holds AsyncTask work in a list,
 * so it can assert that nothing is installed before that work runs. The legal, tencent and safety
 * splashes are checked by their background colour and by the chain of activities they open. Back
 * presses and failed downloads are checked to leave no follow-up activity and no written file.
 */
package com.evsavo.fmm2019;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.drawable.ColorDrawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.os.Looper;
import android.provider.Settings;
import android.view.LayoutInflater;
import android.view.ViewGroup;

import com.evsavo.fmm2019.apkexpansion.XAPKFile;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import ixtanix.filing.FileManagerAndroid;
import libgame.EngineControl;

/** splashSi, splashLegal, logosLegal and the tencent splashes, each after its delay. */
public class SplashTest extends AppTest {
    /**
     * Idles the paused main looper for the given span, running each task whose delay falls due
     * within it; the splash timers fire only through this.
     */
    private static void advance(long milliseconds) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(milliseconds));
    }

    /**
     * Reads the background colour of the first view set as the activity's content; the cast throws
     * ClassCastException if that background is not a plain colour.
     */
    private static int colour(Activity activity) {
        ViewGroup content = activity.findViewById(android.R.id.content);
        return ((ColorDrawable) content.getChildAt(0).getBackground()).getColor();
    }

    /**
     * Inflates the layout with no parent and reads its root's colour, giving the value an activity
     * built from that layout is expected to show.
     */
    private static int colour(int layout) {
        return ((ColorDrawable) LayoutInflater.from(context()).inflate(layout, null).getBackground()).getColor();
    }

    @Test
    public void splashSiInstallsInitialisesTheEngineAndMovesOnToSplashLegal() throws Exception {
        deliverExpansionFiles();
        // Queues every AsyncTask instead of running it, so the state before the background install
        // can be checked and the work then run on demand.
        List<Runnable> background = new ArrayList<>();
        ShadowPausedAsyncTask.overrideExecutor(background::add);
        splashSi splash = start(splashSi.class);
        assertFalse(engineCalls().contains("PISDSetFreshInstall")); // the install is left to the background
        // Runs the held tasks on the test thread; initialisation is then awaited, as it may still
        // be completing.
        background.forEach(Runnable::run);
        waitUntil(() -> engineCalls().stream().anyMatch(call -> call.startsWith("PISDInitialise")));

        String base = installState.get_install_base_dir_string();
        XAPKFile[] files = installState.getInstance().get_expansion_files();
        List<String> calls = engineCalls();
        assertTrue(calls.contains("PISDAddFMFDataFile(" + files[0].getFilePath(splash) + ")"));
        assertTrue(calls.contains("PISDAddFMFDataFile(" + files[1].getFilePath(splash) + ")"));
        // The SI comps file is the first expansion file's path without its .obb extension.
        assertTrue(calls.contains("PISDSetSICompsFMFDataFile(" + files[0].getFilePath(splash).replace(".obb", "") + ")"));
        assertTrue(calls.contains("PISDSetupDir(" + installState.get_install_dir_string() + ", " + base + ")"));
        assertEquals(base + "/installed/", FileManagerAndroid.getRootDataFolder());
        assertTrue(new File(base, "sd_installed.txt").exists());
        assertTrue(new File(base, ".nomedia").exists());
        assertTrue(calls.contains("PISDSetFreshInstall"));
        assertTrue(calls.contains("PISDSetDeviceName(" + splash.getDeviceName() + ")"));
        assertTrue(calls.contains("PISDInitialise(320, 470, 160.0, 160.0)"));

        // 3500 ms passes the splash delay, after which splashLegal must be the next activity.
        advance(3500);
        follow(splash, splashLegal.class);
    }

    @Test
    public void startupErrorShowsTheStartupWarning() throws Exception {
        deliverExpansionFiles();
        // Makes the engine stub report a startup error, so the warning dialog is shown in place of
        // the move to splashLegal.
        EngineControl.raiseStartupError();
        splashSi splash = start(splashSi.class);
        waitUntil(() -> engineCalls().stream().anyMatch(call -> call.startsWith("PISDInitialise")));
        advance(3500);

        Language language = Language.get_instance();
        // Title and message are translation strings 11 and 12 in the current language, and no next
        // activity is started.
        assertEquals(language.get_translation(11), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());
        assertEquals(language.get_translation(12), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        assertEquals(null, shadowOf(splash).getNextStartedActivity());
    }

    @Test
    public void secureIdIsAndroidIdOrBuiltFromBuildFields() {
        // A real ANDROID_ID is passed to the engine unchanged as the secure id.
        Settings.Secure.putString(context().getContentResolver(), Settings.Secure.ANDROID_ID, "1234567");
        start(splashSi.class);
        assertTrue(engineCalls().contains("PISDSetSecureId(1234567)"));

        // An ANDROID_ID of 0 is not used. The id is then 41 followed by the last digit of the
        // length of each of twelve Build fields, in this order; a BOARD of length 13, for example,
        // adds the digit 3.
        Settings.Secure.putString(context().getContentResolver(), Settings.Secure.ANDROID_ID, "0");
        start(splashSi.class);
        String fallback = "41" + Build.BOARD.length() % 10 + Build.BRAND.length() % 10 + Build.CPU_ABI.length() % 10
                + Build.DEVICE.length() % 10 + Build.DISPLAY.length() % 10 + Build.ID.length() % 10
                + Build.MANUFACTURER.length() % 10 + Build.MODEL.length() % 10 + Build.PRODUCT.length() % 10
                + Build.TYPE.length() % 10 + Build.SERIAL.length() % 10 + Build.USER.length() % 10;
        assertTrue(engineCalls().contains("PISDSetSecureId(" + fallback + ")"));
    }

    @Test
    public void splashLegalThenLogosLegalThenMain() {
        // The legal splash shows its own layout's colour, then hands over to logosLegal, and from
        // there to main, after 3500 ms each.
        splashLegal legal = start(splashLegal.class);
        assertEquals(colour(R.layout.splashlegal), colour(legal));
        advance(3500);
        logosLegal logos = follow(legal, logosLegal.class);
        assertEquals(colour(R.layout.logoslegal), colour(logos));
        advance(3500);
        follow(logos, main.class);
    }

    @Test
    public void frenchShowsTheFrenchLegalSplash() {
        // With the language set to fr_FR, splashLegal is built from the French layout.
        Language.get_instance().set_language("fr_FR", false);
        assertEquals(colour(R.layout.fra_splashlegal), colour(start(splashLegal.class)));
    }

    @Test
    public void backDuringASplashOpensNothingAfterIt() {
        // After back is pressed and it is torn down, each splash must open nothing, even after
        // 8000 ms, which is past every delay used in these tests; the class name labels a failing
        // assertion.
        for (Class<? extends Activity> type : List.of(splashLegal.class, logosLegal.class, splashTencent.class, splashSafety.class)) {
            ActivityController<? extends Activity> splash = Robolectric.buildActivity(type).setup();
            splash.get().onBackPressed();
            splash.pause().stop().destroy();
            advance(8000);
            assertNull(type.getSimpleName(), shadowOf(splash.get()).getNextStartedActivity());
        }
    }

    @Test
    public void failedDownloadsKeepTheOldConfigAndLeaveNoImages() throws Exception {
        // Runs every AsyncTask at once on the calling thread, so each download ends inside the try
        // block while the server is still up.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        splashLegal legal = start(splashLegal.class);
        // Reports a connected Wi-Fi network, so the downloads see an active connection.
        shadowOf(legal.getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(
                NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
        File updates = new File(legal.base_directory, "installed/update_data");
        updates.mkdirs();
        // An existing update file and the 1080p marker file are laid down first, so the checks
        // below can tell a kept file from one overwritten by a failed download.
        Files.write(new File(updates, "new_update.txt").toPath(), "old".getBytes(StandardCharsets.UTF_8));
        new File(legal.base_directory, "1080p_installed.txt").createNewFile();

        // Every request is answered with status 500 and the body down; the server closes when the
        // try block ends.
        try (LocalHttpServer server = new LocalHttpServer(exchange -> LocalHttpServer.reply(exchange, 500, "down".getBytes(StandardCharsets.UTF_8)))) {
            legal.file_url = server.url("/update_all.txt");
            legal.new downloadFileAsync().execute();
            legal.update_config_icon = "icon.png";
            legal.update_config_url = server.url("/icon.png");
            legal.new downloadImageFileAsync().execute();
            legal.new downloadExtraImageFilesAsync().execute(server.url("/bg.png"), server.url("/content.png"));
        }
        // Runs any main-looper work the tasks posted back before checking that the old config is
        // unchanged and that no image was written.
        advance(0);
        assertEquals("old", new String(Files.readAllBytes(new File(updates, "new_update.txt").toPath()), StandardCharsets.UTF_8));
        assertFalse(new File(updates, "icon.png").exists());
        assertFalse(new File(updates, "survey/fmhi_1080p_skin/item_link_bg.png").exists());
    }

    @Test
    public void tencentChainLeadsToLogosLegal() {
        // splashTencent moves on within 3000 ms to splashSafety, which moves on within 8000 ms to
        // logosLegal.
        splashTencent tencent = start(splashTencent.class);
        advance(3000);
        splashSafety safety = follow(tencent, splashSafety.class);
        advance(8000);
        follow(safety, logosLegal.class);
    }
}
