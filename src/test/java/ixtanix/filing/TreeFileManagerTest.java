/*
 * Tests run FileManagerAndroid against a content tree URI served by FolderProvider, a small
 * documents provider over a folder in the app's files directory. Before each test, the provider is
 * registered under AUTHORITY and a persisted read and write grant is taken on the tree.
 * makeSpecialFolder then uses that grant to build a nested save folder. The test checks that
 * exists, isDir, mkdir, renameFile and listDirectory act on the real folder through the provider's
 * query and call methods, when given paths appended to that tree URI.
 */
package ixtanix.filing;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Bundle;
import android.provider.DocumentsContract;
import android.provider.DocumentsContract.Document;

import com.evsavo.fmm2019.AppTest;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;

import java.io.File;
import java.nio.file.Files;

import ixtanix.java_util.ApplicationContext;

/** The engine's file access on tree URIs, with a short documents provider over a folder. */
public class TreeFileManagerTest extends AppTest {
    private static final String AUTHORITY = "com.evsavo.test.documents";

    /**
     * Plays a documents provider over a folder, answering DocumentsContract's queries and calls:
     * document ids are paths below the folder's parent, the tree's root is "root".
     */
    public static class FolderProvider extends ContentProvider {
        /**
         * Static, as the provider is built from its class; grantedFolder sets it before
         * registration.
         */
        static File folder;

        /**
         * Resolves an id against the folder's parent, so the id root maps to the folder itself.
         */
        private static File file(String id) {
            return new File(folder.getParentFile(), id);
        }

        /**
         * The inverse of file: the folder's name followed by the rest of the path, so a file at
         * the folder's path plus /normal gives root/normal.
         */
        private static String id(File file) {
            return folder.getName() + file.getPath().substring(folder.getPath().length());
        }

        /**
         * Writes one document row, and every document advertises create, delete and rename
         * support.
         */
        private static void row(MatrixCursor cursor, File file) {
            cursor.newRow().add(Document.COLUMN_DOCUMENT_ID, id(file)).add(Document.COLUMN_DISPLAY_NAME, file.getName())
                    .add(Document.COLUMN_MIME_TYPE, file.isDirectory() ? Document.MIME_TYPE_DIR : "application/octet-stream")
                    .add(Document.COLUMN_FLAGS, Document.FLAG_DIR_SUPPORTS_CREATE | Document.FLAG_SUPPORTS_DELETE | Document.FLAG_SUPPORTS_RENAME);
        }

        /**
         * A URI whose last segment is children lists the document's children; any other URI gives
         * one row if the file exists and an empty cursor if it does not.
         */
        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
            MatrixCursor cursor = new MatrixCursor(projection);
            File document = file(DocumentsContract.getDocumentId(uri));
            if (uri.getLastPathSegment().equals("children")) {
                for (File child : document.listFiles()) {
                    row(cursor, child);
                }
            } else if (document.exists()) {
                row(cursor, document);
            }
            return cursor;
        }

        /**
         * Handles the DocumentsContract calls, which carry the document URI under the uri extra.
         * Create makes a subfolder, rename moves the file within the same parent, and any other
         * method deletes. The URI returned is the result document within the same tree.
         */
        @Override
        public Bundle call(String method, String arg, Bundle extras) {
            Uri uri = extras.getParcelable("uri");
            File document = file(DocumentsContract.getDocumentId(uri));
            File result = document;
            if (method.equals("android:createDocument")) {
                result = new File(document, extras.getString(Document.COLUMN_DISPLAY_NAME));
                result.mkdir();
            } else if (method.equals("android:renameDocument")) {
                result = new File(document.getParentFile(), extras.getString(Document.COLUMN_DISPLAY_NAME));
                document.renameTo(result);
            } else {
                document.delete();
            }
            Bundle out = new Bundle();
            out.putParcelable("uri", DocumentsContract.buildDocumentUriUsingTree(uri, id(result)));
            return out;
        }

        @Override public boolean onCreate() { return true; }
        @Override public String getType(Uri uri) { return null; }
        @Override public Uri insert(Uri uri, ContentValues values) { return null; }
        @Override public int delete(Uri uri, String selection, String[] selectionArgs) { return 0; }
        @Override public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) { return 0; }
    }

    private Uri tree;

    @Before
    public void grantedFolder() {
        ApplicationContext.getInstance().setApplicationContext(context());
        FolderProvider.folder = new File(context().getFilesDir(), "root");
        FolderProvider.folder.mkdirs();
        Robolectric.setupContentProvider(FolderProvider.class, AUTHORITY);
        // The tree's document id, root, matches the folder's name, so file resolves it to the
        // folder.
        tree = DocumentsContract.buildTreeDocumentUri(AUTHORITY, "root");
        context().getContentResolver().takePersistableUriPermission(tree, Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
    }

    @Test
    public void saveFolderIsMadeInTheGrantedTreeAndUsed() throws Exception {
        // Creates a three-level folder path inside the granted tree; the save folder then becomes
        // that path appended to the tree URI.
        FileManagerAndroid.makeSpecialFolder(tree);
        File normal = new File(FolderProvider.folder, "Example Studio/Football Manager 2020 Mobile/normal");
        assertTrue(normal.isDirectory());

        String saves = FileManagerAndroid.getSaveDataFolder();
        assertEquals(tree.buildUpon().appendPath("Example Studio").appendPath("Football Manager 2020 Mobile").appendPath("normal").build().toString(), saves);
        assertTrue(FileManagerAndroid.exists(saves));
        assertTrue(FileManagerAndroid.isDir(saves));
        // A path that does not exist under the tree reports false.
        assertFalse(FileManagerAndroid.exists(saves + "/missing"));
        // mkdir returns 0 and creates the folder through the provider's create call.
        assertEquals(0, FileManagerAndroid.mkdir(saves, "careers"));
        assertTrue(new File(normal, "careers").isDirectory());

        Files.write(new File(normal, "career.dat").toPath(), new byte[] { 1 });
        Files.write(new File(normal, "slot2.dat").toPath(), new byte[] { 2 });
        // As with plain paths, the extension is kept from the old name, so slot2.dat is replaced
        // with career.dat's byte. Renaming the now-missing file then returns -1.
        assertEquals(0, FileManagerAndroid.renameFile(saves + "/career.dat", saves + "/slot2"));
        assertEquals(1, Files.readAllBytes(new File(normal, "slot2.dat").toPath())[0]);
        assertFalse(new File(normal, "career.dat").exists());
        assertFalse(FileManagerAndroid.isDir(saves + "/slot2.dat"));
        assertEquals(-1, FileManagerAndroid.renameFile(saves + "/career.dat", saves + "/slot3"));
        // The folder now holds careers and slot2.dat.
        assertEquals(2, FileManagerAndroid.listDirectory(saves).length);
    }
}
