package com.evsavo.fmm2019;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;

import com.evsavo.fmm2019.apkexpansion.XAPKFile;
import com.google.android.gms.auth.api.signin.internal.zbn;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import ixtanix.filing.FileManagerAndroid;
import ixtanix.java_util.ApplicationContext;
import libgame.EngineControl;

/**
 * Base of the tests: puts back the state that outlives a test (the engine stand-in and the
 * app's singletons), and does the host's part that several tests share.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {
    private final List<ActivityController<?>> controllers = new ArrayList<>();

    @Before
    public void resetState() {
        // The native game library is loaded before any engine call, and EngineControl.reset then
        // puts back the engine's state.
        System.loadLibrary("game");
        EngineControl.reset();
        // installState keeps its state in statics that outlive a test in the same process, so each
        // is set back to its starting value.
        ReflectionHelpers.setStaticField(installState.class, "instance", null);
        ReflectionHelpers.setStaticField(installState.class, "this_context", null);
        ReflectionHelpers.setStaticField(installState.class, "install_dir_location", null);
        ReflectionHelpers.setStaticField(installState.class, "install_base_dir_location", null);
        ReflectionHelpers.setStaticField(installState.class, "skin_check_file_string", "sd_installed.txt");
        ReflectionHelpers.setStaticField(installState.class, "needs_widescreen_skin", false);
        ReflectionHelpers.setStaticField(Language.class, "instance", null);
        // Each test starts as a non-Amazon device with licence checking on. Tests that need
        // otherwise change it themselves.
        FMGlobals.is_amazon_device = false;
        FMGlobals.check_license = true;
        ApplicationContext.getInstance().setApplicationContext(null);
        ApplicationContext.getInstance().setMainActivity(null);
        FileManagerAndroid.setRootDataFolder(null);
        zbn.zbc(context()).zbd(); // Play services keeps the signed-in account for the process
    }

    @After
    public void destroyActivities() {
        for (ActivityController<?> controller : controllers) {
            // Only activities still alive are taken down. One that a test already destroyed is
            // left alone.
            if (!controller.get().isDestroyed()) {
                // Pause, stop, then destroy, in lifecycle order, so onPause and onDestroy run and
                // main's timer is cancelled.
                controller.pause().stop().destroy();
            }
        }
    }

    protected static Application context() {
        return RuntimeEnvironment.getApplication();
    }

    /** Starts an activity as the host does, and destroys it after the test. */
    protected <T extends Activity> T start(Class<T> type, Intent intent) {
        // setup() runs create, start and resume, so the work in onResume has happened when this
        // returns.
        ActivityController<T> controller = Robolectric.buildActivity(type, intent).setup();
        // Kept so destroyActivities can end it even when the test fails.
        controllers.add(controller);
        return controller.get();
    }

    protected <T extends Activity> T start(Class<T> type) {
        return start(type, new Intent(context(), type));
    }

    /** Starts the activity that the given one started last, and checks its class. */
    protected <T extends Activity> T follow(Activity from, Class<T> expected) {
        Intent next = shadowOf(from).getNextStartedActivity();
        // Fails when nothing was started or a different class was. A null intent is reported as
        // null.
        if (next == null || !next.getComponent().getClassName().equals(expected.getName())) {
            fail("expected " + expected.getSimpleName() + " to be started, got " + next);
        }
        // The started intent itself is used, so its extras reach the new activity.
        return start(expected, next);
    }

    /** Clicks a button of a dialog and runs what the click posted. */
    protected static void click(AlertDialog dialog, int which) {
        dialog.getButton(which).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The Play Store's part: the expansion files of installState, in the OBB folder. */
    protected static void deliverExpansionFiles() throws IOException {
        for (XAPKFile file : installState.getInstance().get_expansion_files()) {
            // Same path the app computes with getFilePath. The files are created empty.
            File obb = new File(file.getFilePath(context()));
            // The OBB folder is made first. createNewFile leaves an existing file as it is.
            obb.getParentFile().mkdirs();
            obb.createNewFile();
        }
    }

    /** The calls that reached the engine stand-in, in order. */
    protected static List<String> engineCalls() {
        List<String> calls = new ArrayList<>();
        // One log line under the tag libgame for each engine call.
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("libgame")) {
            calls.add(item.msg);
        }
        return calls;
    }

    /** Runs the main looper until the condition holds, while background threads work. */
    protected static void waitUntil(BooleanSupplier condition) {
        // Up to 2000 tries with a 10 ms sleep each, about 20 s plus looper time, before failing.
        for (int tries = 0; tries < 2000; tries++) {
            // Idles first, so work that background threads posted runs on the main looper before
            // the check.
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) {
                return;
            }
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                // An interruption fails the test instead of being swallowed.
                throw new AssertionError(e);
            }
        }
        fail("timed out waiting");
    }
}
