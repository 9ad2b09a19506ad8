/*
 * Checks the launcher's repair path when the native library cannot be loaded. The launcher shows a
 * warning, looks in the app's APK for libgame.so in the folder that matches the device's CPU,
 * extracts and loads it, then restarts the app through return_server. Each test points the
 * package's sourceDir at a zip it builds, may set the CPU fields of Build, and waits for the
 * launcher to finish.
 */
package com.evsavo.fmm2019;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.Build;
import android.os.Looper;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/**
 * Runs in its own JVM, where libgame is not on java.library.path, so System.loadLibrary fails as
 * on a device whose install lost the library.
 */
@RunWith(RobolectricTestRunner.class)
public class NativeLibRepairTest {
    private File apk;

    @Before
    public void armDeviceWithAnApk() {
        // The device reports a single ABI, so only that folder of the APK matches.
        ReflectionHelpers.setStaticField(Build.class, "SUPPORTED_ABIS", new String[] { "armeabi-v7a" });
        apk = new File(RuntimeEnvironment.getApplication().getCacheDir(), "app.apk");
        String packageName = RuntimeEnvironment.getApplication().getPackageName();
        // The launcher reads the APK path from the package's applicationInfo.sourceDir.
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager())
                .getInternalMutablePackageInfo(packageName).applicationInfo.sourceDir = apk.getPath();
    }

    private void apkHolding(String libraryPath) throws Exception {
        // The APK holds one entry at libraryPath containing the real library's bytes. The build
        // supplies that library's path in the libgame.path property.
        try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(apk))) {
            zip.putNextEntry(new ZipEntry(libraryPath));
            zip.write(Files.readAllBytes(Paths.get(System.getProperty("libgame.path"))));
        }
    }

    private fmm2019 launchAndWaitForTheRepair() throws InterruptedException {
        fmm2019 launcher = Robolectric.buildActivity(fmm2019.class).setup().get();
        AlertDialog warning = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Installing required NDK component", shadowOf(warning).getTitle().toString());
        // Polls up to 1000 times, 10 ms apart, for about ten seconds. It runs the main looper each
        // time so the repair's posted work reaches the UI.
        for (int tries = 0; tries < 1000 && !launcher.isFinishing(); tries++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertFalse(warning.isShowing());
        assertTrue(launcher.isFinishing());
        return launcher;
    }

    @Test
    public void missingLibraryIsExtractedFromTheApkLoadedAndTheAppRestarted() throws Exception {
        apkHolding("lib/armeabi-v7a/libgame.so");

        fmm2019 launcher = launchAndWaitForTheRepair();

        // PISDGetDisplayWidth now answers -1 instead of failing, which shows the extracted library
        // was loaded.
        assertEquals(-1, PISDLIB.PISDGetDisplayWidth());
        Intent restart = shadowOf(launcher).getNextStartedActivity();
        assertEquals(return_server.class.getName(), restart.getComponent().getClassName());
        // return_server in turn starts fmm2019 again, which completes the restart.
        return_server server = Robolectric.buildActivity(return_server.class, restart).setup().get();
        assertEquals(fmm2019.class.getName(), shadowOf(server).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void unknownCpuBeforeApi21TakesTheArmeabiLibraryFromTheApk() throws Exception {
        apkHolding("lib/armeabi/libgame.so");
        // Before API 21 the device is described by CPU_ABI and CPU_ABI2. An unknown "mips" with no
        // second ABI takes the armeabi folder.
        ReflectionHelpers.setStaticField(Build.class, "CPU_ABI", "mips");
        ReflectionHelpers.setStaticField(Build.class, "CPU_ABI2", "");
        ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", 20);
        try {
            fmm2019 launcher = launchAndWaitForTheRepair();
            assertEquals(return_server.class.getName(), shadowOf(launcher).getNextStartedActivity().getComponent().getClassName());
        } finally {
            // Build.VERSION.SDK_INT is static and shared across the JVM, so it is restored for the
            // other tests.
            ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", 35);
        }
    }

    @Test
    public void apkWithoutTheDevicesLibraryFinishesWithoutStartingAnything() throws Exception {
        // The device wants armeabi-v7a but the APK only holds armeabi, so nothing is loaded and
        // nothing is restarted.
        apkHolding("lib/armeabi/libgame.so");

        fmm2019 launcher = launchAndWaitForTheRepair();

        assertNull(shadowOf(launcher).getNextStartedActivity());
    }

    @Test
    public void failedRepairFinishesWithoutADialog() throws Exception {
        // No APK is written, so the repair fails. The warning is still dismissed and no other
        // dialog follows.
        fmm2019 launcher = launchAndWaitForTheRepair();

        assertNull(shadowOf(launcher).getNextStartedActivity());
        assertFalse(ShadowAlertDialog.getLatestAlertDialog().isShowing());
    }
}
