/*
 * Gives file operations that accept both plain file paths and storage-access tree URIs. Each
 * method parses its string as a Uri. Below API 29, or when the Uri is not a tree Uri, it uses
 * java.io.File; otherwise it walks a DocumentFile tree by path segments from the tree root.
 * openFile returns a detached raw file descriptor, and the other methods return 0/-1, booleans or
 * name arrays. The root data folder is a static path that stays null until setRootDataFolder sets
 * it.
 */
package ixtanix.filing;

import android.Manifest;
import android.content.ContentResolver;
import android.content.Context;
import android.content.UriPermission;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.os.ParcelFileDescriptor;
import android.provider.DocumentsContract;

import androidx.core.content.ContextCompat;
import androidx.documentfile.provider.DocumentFile;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import ixtanix.java_util.ApplicationContext;

public class FileManagerAndroid {

    /**
     * Set only through setRootDataFolder and null until then; getRootDataFolder returns it, and
     * getSaveDataFolder falls back to it.
     */
    private static String files_path;

    /**
     * Folder chain, outermost first, that makeSpecialFolder creates and getSaveDataFolder appends
     * under the granted tree.
     */
    private static final String[] ROOT_USER_FOLDER = { "Example Studio", "Football Manager 2020 Mobile", "normal" };

    private static String getDataFolder(String folder) {
        Context context = ApplicationContext.getInstance().getApplicationContext();
        if (ContextCompat.checkSelfPermission(context, Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED) {
            return Environment.getExternalStoragePublicDirectory(folder).getAbsolutePath();
        } else {
            // no external write permission: use the app-specific folder
            return context.getApplicationContext().getExternalFilesDir(folder).getAbsolutePath();
        }
    }

    public static int getSdkVersion() {
        return android.os.Build.VERSION.SDK_INT;
    }

    /**
     * Returns a raw file descriptor that the caller then owns, because detachFd releases it from
     * the ParcelFileDescriptor. On any failure it returns -1, and exceptions are swallowed. mode
     * is a ContentResolver mode string such as "r" or "rw".
     */
    public static int openFile(String absolute_path, String mode) {
        try {
            Context context = ApplicationContext.getInstance().getApplicationContext();
            ContentResolver content_resolver = context.getContentResolver();
            Uri full_uri = Uri.parse(absolute_path);

            ParcelFileDescriptor file_descriptor;

            // A tree Uri on API 29 and up goes through DocumentFile; anything else is treated as a
            // file system path and wrapped in a file Uri.
            if ((android.os.Build.VERSION.SDK_INT < 29) || (!DocumentsContract.isTreeUri(full_uri))) {
                Uri file_uri = Uri.fromFile(new File(absolute_path));
                file_descriptor = content_resolver.openFileDescriptor(file_uri, mode);
                if (file_descriptor == null)
                    return -1;

                return file_descriptor.detachFd();
            } else {
                DocumentFile root_uri = DocumentFile.fromTreeUri(context, full_uri);
                DocumentFile file_uri = root_uri;

                List<String> segments = full_uri.getPathSegments();
                // Walks every segment between the tree prefix (segments 0 and 1) and the last; a
                // folder that is not found fails the open.
                for (int i = 2; i < segments.size() - 1; i++) {
                    DocumentFile find_uri = file_uri.findFile(segments.get(i));
                    if (find_uri != null) {
                        file_uri = find_uri;
                    } else return -1;
                }

                // For segments [tree, id, Saves, game.dat], the loop enters Saves, and the last
                // segment, game.dat, names the file.
                String file_name = full_uri.getLastPathSegment();
                if (file_name == null) {
                    return -1;
                }

                // Keeps only the final name component, dropping anything before a slash in the
                // decoded segment.
                String absolute_file_name = new File(file_name).getName();

                DocumentFile new_file_uri = file_uri.findFile(absolute_file_name);
                // A missing file is created, with a generic binary type, only when the mode
                // contains w; a read-only open of a missing file returns -1.
                if (new_file_uri == null && mode.contains("w")) {
                    new_file_uri = file_uri.createFile("application/octet-stream", absolute_file_name);
                    if (new_file_uri == null) {
                        return -1;
                    }
                } else if (new_file_uri == null) {
                    return -1;
                }

                Uri new_file_uri_uri = new_file_uri.getUri();

                file_descriptor = context
                        .getContentResolver()
                        .openFileDescriptor(new_file_uri_uri, mode);

                if (file_descriptor == null) {
                    return -1;
                } else
                    return file_descriptor.detachFd();
            }
        } catch (Exception e) {
        }
        return -1;
    }

    /**
     * Renames a file within its own folder, taking the new name from new_path and keeping the old
     * name's extension. Returns 0 on success and -1 on any failure, with exceptions swallowed.
     */
    public static int renameFile(String old_path, String new_path) {
        try {
            Context context = ApplicationContext.getInstance().getApplicationContext();
            ContentResolver content_resolver = context.getContentResolver();
            Uri old_uri = Uri.parse(old_path);
            Uri new_uri = Uri.parse(new_path);

            if ((android.os.Build.VERSION.SDK_INT < 29) || (!DocumentsContract.isTreeUri(old_uri))) {
                File old_location = new File(old_path);
                // Example: with old path /data/save.dat and new_path slot2, position is 10 and the
                // target is slot2.dat in /data. An existing slot2.dat there is deleted first so
                // that renameTo can succeed.
                int position = old_location.getPath().lastIndexOf(".");
                if (position != -1) {
                    new_path = new_path + old_location.getPath().substring(position);
                }
                File parent_dir = old_location.getParentFile();
                File new_location = new File(parent_dir, new_path);
                if (new_location.exists()) {
                    if (!new_location.delete()) {
                        return -1;
                    }
                }
                if (old_location.renameTo(new_location)) { return 0; }
                return -1;
            } else {
                DocumentFile root_uri = DocumentFile.fromTreeUri(context, old_uri);

                String absolute_file_name_old = old_uri.getLastPathSegment();
                List<String> segments = old_uri.getPathSegments();
                // Descends through the folders between the tree prefix and the file name; a
                // missing folder makes the rename return -1.
                for (int i = 2; i < segments.size() - 1; i++) {
                    DocumentFile find_uri = root_uri.findFile(segments.get(i));
                    if (find_uri != null) {
                        root_uri = find_uri;
                    } else return -1;
                }

                String absolute_file_name_new = new_uri.getLastPathSegment();

                DocumentFile old_file_uri = root_uri.findFile(absolute_file_name_old);
                // Only the last segment of new_path is used, so the renamed file stays in the old
                // file's folder; a document already named exactly that is deleted.
                DocumentFile new_file_uri = root_uri.findFile(absolute_file_name_new);
                if (old_file_uri != null) {
                    if (new_file_uri != null) {
                        new_file_uri.delete();
                    }
                    // Same extension rule as the file system branch: save.dat renamed to slot2
                    // becomes slot2.dat.
                    int position = absolute_file_name_old.lastIndexOf(".");
                    if (position != -1) {
                        return old_file_uri.renameTo(absolute_file_name_new + absolute_file_name_old.substring(position)) ? 0 : -1;
                    } else
                        return old_file_uri.renameTo(absolute_file_name_new) ? 0 : -1;
                }

                return -1;
            }
        } catch (Exception e) {
        }
        return -1;
    }

    /**
     * Reports whether a path or tree Uri names an existing folder; a lookup that fails at any
     * level gives false.
     */
    public static boolean isDir(String filepathName) {
        Context context = ApplicationContext.getInstance().getApplicationContext();
        ContentResolver content_resolver = context.getContentResolver();
        Uri full_uri = Uri.parse(filepathName);
        if ((android.os.Build.VERSION.SDK_INT < 29) || (!DocumentsContract.isTreeUri(full_uri))) {
                File file_handle;
                file_handle = new File(filepathName);
                return file_handle.isDirectory();
        } else {
            // The segments after the tree prefix (segments 0 and 1) are walked down from the tree's
            // root to the document they name.
            DocumentFile root_uri = DocumentFile.fromTreeUri(context, full_uri);
            List<String> segments = full_uri.getPathSegments();
            // root_uri becomes null at the first name not found, which ends the loop.
            for (int i = 2; i < segments.size() && root_uri != null; i++) {
                root_uri = root_uri.findFile(segments.get(i));
            }
            if (root_uri != null && root_uri.exists()) { return root_uri.isDirectory(); }
            return false;
        }
    }

    /**
     * Lists a folder's entries. For file paths these are the plain names from File.list, which is
     * null when the path is not a folder. For tree URIs they are the encoded Uri paths of each
     * child document.
     */
    public static String[] listDirectory(String filepathName) {
        Context context = ApplicationContext.getInstance().getApplicationContext();
        ContentResolver content_resolver = context.getContentResolver();
        Uri full_uri = Uri.parse(filepathName);

        if ((android.os.Build.VERSION.SDK_INT < 29) || (!DocumentsContract.isTreeUri(full_uri))) {
            File file_handle;
            file_handle = new File(filepathName);
            return file_handle.list();
        } else {
            DocumentFile root_uri = DocumentFile.fromTreeUri(context, full_uri);

            // Only a tree Uri that is not also a document Uri is walked. Every segment, starting
            // with the first, is looked up, and segments that are not found are skipped, so the
            // last match becomes the folder that is listed.
            if (!DocumentFile.isDocumentUri(context, full_uri)) {
                List<String> segments = full_uri.getPathSegments();
                for (int i = 0; i < segments.size(); i++) {
                    DocumentFile find_uri = root_uri.findFile(segments.get(i));
                    if (find_uri != null) {
                        root_uri = find_uri;
                    }
                }
            }

            DocumentFile[] files = root_uri.listFiles();
            List<String> file_names = new ArrayList<String>();
            for (DocumentFile root_uri_file : files) {
                // full encoded path of the document URI
                file_names.add(root_uri_file.getUri().getEncodedPath());
            }
            return file_names.toArray(new String[]{});
        }
    }

    /**
     * Makes sure the ROOT_USER_FOLDER chain exists under a granted tree, creating each level that
     * is missing; below API 21 it does nothing.
     */
    public static void makeSpecialFolder(Uri full_uri) {
        if (Build.VERSION.SDK_INT < 21) return;

        Context context = ApplicationContext.getInstance().getApplicationContext();
        DocumentFile root_uri = DocumentFile.fromTreeUri(context, full_uri);
        DocumentFile file_uri = root_uri;
        DocumentFile new_file_uri = null;

        for (String folder : ROOT_USER_FOLDER) {
            new_file_uri = file_uri.findFile(folder);
            // Each level is searched for in the previous one and reused when found; otherwise it
            // is created. The result becomes the parent of the next level.
            if (file_uri.exists() && new_file_uri == null) {
                file_uri = file_uri.createDirectory(folder);
            } else file_uri = new_file_uri;
        }
    }

    /**
     * Reports whether a file path or tree Uri refers to something that exists.
     */
    public static boolean exists(String filepathName) {
        Context context = ApplicationContext.getInstance().getApplicationContext();
        ContentResolver content_resolver = context.getContentResolver();
        Uri full_uri = Uri.parse(filepathName);

        if ((android.os.Build.VERSION.SDK_INT < 29) || (!DocumentsContract.isTreeUri(full_uri))) {
            File file_handle;
            file_handle = new File(filepathName);
            return file_handle.exists();
        } else {
            DocumentFile root_uri = DocumentFile.fromTreeUri(context, full_uri);
            String tree_doc_id = DocumentsContract.getTreeDocumentId(full_uri);

            // Every segment, including the tree prefix, is tried as a child id of the current
            // document id. For tree id A and segments [tree, A, Saves], the candidates A/tree and
            // A/A are tried before A/Saves, and only ids whose document exists are kept.
            List<String> segments = full_uri.getPathSegments();
            for (String segment : segments) {
                // only descend into the candidate document when it exists
                String candidate_doc_id = tree_doc_id + "/" + segment;
                Uri tree_doc_uri = DocumentsContract.buildDocumentUriUsingTree(full_uri, candidate_doc_id);
                DocumentFile find_uri = DocumentFile.fromSingleUri(context, tree_doc_uri);
                if (find_uri.exists()) {
                    tree_doc_id = candidate_doc_id;
                    root_uri = find_uri;
                }
            }
            // The path counts as existing only when the deepest document reached has a Uri whose
            // last segment ends with the path's last segment, and that document exists.
            String last_segment = root_uri.getUri().getLastPathSegment();
            String last_path = segments.get(segments.size() - 1);
            if (last_segment.endsWith(last_path))
                return root_uri.exists();
            else return false;
        }
    }

    /**
     * Always treats filepathName as a tree Uri, with no file system branch. It creates each
     * missing folder named by the segments after the tree prefix, then makes sure subfolder exists
     * inside the last one. Returns 0 if subfolder exists or was created, and -1 otherwise.
     */
    public static int mkdir(String filepathName, String subfolder) {
        Context context = ApplicationContext.getInstance().getApplicationContext();
        Uri full_uri = Uri.parse(filepathName);
        DocumentFile root_uri = DocumentFile.fromTreeUri(context, full_uri);
        DocumentFile new_file_uri = root_uri;

        List<String> segments = full_uri.getPathSegments();
        for (int i = 2; i < segments.size(); i++) {
            DocumentFile find_uri = new_file_uri.findFile(segments.get(i));
            if (find_uri == null) {
                new_file_uri = new_file_uri.createDirectory(segments.get(i));
            } else new_file_uri = find_uri;
        }

        if (new_file_uri != null && new_file_uri.exists()) {
            if (new_file_uri.findFile(subfolder) != null)
                return 0;
            else if (new_file_uri.createDirectory(subfolder) != null)
                return 0;
        }
        return -1;
    }

    /**
     * Free bytes on the volume that holds the app's internal files folder, not the save folder.
     */
    public static long getFreeSpace() {
        Context context = ApplicationContext.getInstance().getApplicationContext();
        File fileDir = context.getFilesDir();
        return fileDir.getFreeSpace();
    }

    public static String getRootDataFolder() { return files_path; }

    /**
     * Below API 29 this is the public or app-specific documents folder chosen by getDataFolder.
     * From API 29 on it is the first persisted tree grant with the ROOT_USER_FOLDER names
     * appended, returned as a Uri string. With no persisted grant it falls back to the root data
     * folder.
     */
    public static String getSaveDataFolder() {
        if ((android.os.Build.VERSION.SDK_INT < 29)) return getDataFolder(Environment.DIRECTORY_DOCUMENTS);

        Context context = ApplicationContext.getInstance().getApplicationContext();
        ContentResolver content_resolver = context.getContentResolver();
        List<UriPermission> persistent_uris = content_resolver.getPersistedUriPermissions();

        if (persistent_uris.size() > 0) {

            // Uses the first grant in the list the resolver returns; any further grants are
            // ignored.
            Uri tree_uri = persistent_uris.get(0).getUri();

            for (String folder : ROOT_USER_FOLDER) {
                // Each folder name becomes one more path segment, so the result names the
                // three-level chain that makeSpecialFolder creates; the walking methods skip
                // segments 0 and 1 and descend through these.
                tree_uri = tree_uri.buildUpon().appendPath(folder).build();
            }

            return tree_uri.toString();
        } else return files_path;
    }

    public static void setRootDataFolder(String path) { files_path = path; }

}
