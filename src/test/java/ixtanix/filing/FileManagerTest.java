/*
 * Tests call FileManagerAndroid's static file functions on real files under the app's files
 * directory and check their return codes: 0 for success and -1 for failure. They also check how
 * the save folder depends on SDK_INT and on the storage permission. Finally, they check how
 * ApkFileManagerAndroid copies an asset out to the external files folder.
 */
package ixtanix.filing;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.Manifest;
import android.os.Build;
import android.os.Environment;

import com.evsavo.fmm2019.AppTest;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Shadows;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;

import ixtanix.java_util.ApplicationContext;

/** The engine's file access on plain file paths, and the APK's assets. */
public class FileManagerTest extends AppTest {
    private File saves;

    /**
     * The file manager takes its context from the ApplicationContext singleton, so that context is
     * set before each test; the saves folder is created there too.
     */
    @Before
    public void applicationContext() {
        ApplicationContext.getInstance().setApplicationContext(context());
        saves = new File(context().getFilesDir(), "saves");
        saves.mkdirs();
    }

    @Test
    public void filesAreOpenedRenamedListedAndChecked() throws Exception {
        String game = new File(saves, "career.dat").getPath();
        // Opening a file that does not exist gives -1.
        assertEquals(-1, FileManagerAndroid.openFile(new File(saves, "missing.dat").getPath(), "r"));
        Files.write(new File(game).toPath(), "season 1".getBytes(StandardCharsets.UTF_8));
        Files.write(new File(saves, "slot2.dat").toPath(), "old".getBytes(StandardCharsets.UTF_8));

        // The new name is given without an extension and the old extension is kept, so slot2.dat
        // is replaced. The second rename fails because career.dat is gone.
        assertEquals(0, FileManagerAndroid.renameFile(game, "slot2"));
        assertEquals("season 1", new String(Files.readAllBytes(new File(saves, "slot2.dat").toPath()), StandardCharsets.UTF_8));
        assertEquals(-1, FileManagerAndroid.renameFile(game, "slot3"));

        assertTrue(FileManagerAndroid.isDir(saves.getPath()));
        assertFalse(FileManagerAndroid.isDir(new File(saves, "slot2.dat").getPath()));
        // Only slot2.dat is left after the rename.
        assertArrayEquals(new String[] { "slot2.dat" }, FileManagerAndroid.listDirectory(saves.getPath()));
        assertTrue(FileManagerAndroid.exists(new File(saves, "slot2.dat").getPath()));
        assertFalse(FileManagerAndroid.exists(game));
        assertEquals(context().getFilesDir().getFreeSpace(), FileManagerAndroid.getFreeSpace());
    }

    @Test
    public void saveFolderFollowsTheSystemVersionAndPermission() {
        // At the test's default SDK level, the save folder is the root data folder.
        FileManagerAndroid.setRootDataFolder("/data/installed/");
        assertEquals("/data/installed/", FileManagerAndroid.getSaveDataFolder());

        // At SDK 28, saves go to the app's external Documents folder, or to the public Documents
        // folder once WRITE_EXTERNAL_STORAGE is granted; SDK_INT is set back to 35 in finally.
        ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", 28);
        try {
            assertEquals(context().getExternalFilesDir(Environment.DIRECTORY_DOCUMENTS).getPath(), FileManagerAndroid.getSaveDataFolder());
            Shadows.shadowOf(context()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
            assertEquals(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOCUMENTS).getPath(), FileManagerAndroid.getSaveDataFolder());
        } finally {
            ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", 35);
        }
    }

    @Test
    public void assetIsExtractedOnceAndAMissingOneFails() throws Exception {
        File settings = new File(ApkFileManagerAndroid.getExternalDir(), "settings.txt");
        assertEquals(context().getExternalFilesDir(null).getPath(), ApkFileManagerAndroid.getExternalDir());

        // The first extraction copies the asset. The second still returns true but leaves the
        // edited copy as it is, so an existing file is kept.
        assertTrue(ApkFileManagerAndroid.extractFile("settings.txt", settings.getPath()));
        assertEquals("skin settings\n", new String(Files.readAllBytes(settings.toPath()), StandardCharsets.UTF_8));
        Files.write(settings.toPath(), "edited".getBytes(StandardCharsets.UTF_8));
        assertTrue(ApkFileManagerAndroid.extractFile("settings.txt", settings.getPath()));
        assertEquals(Arrays.asList("edited"), Files.readAllLines(settings.toPath()));

        // A missing asset returns false.
        assertFalse(ApkFileManagerAndroid.extractFile("missing.txt", new File(settings.getParent(), "missing.txt").getPath()));
    }
}
