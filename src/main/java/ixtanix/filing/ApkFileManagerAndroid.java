/*
 * Copies an asset packaged with the app to a file path and reports the path of the app's external
 * files folder. Both take the application context from the ApplicationContext singleton.
 */
package ixtanix.filing;

import android.content.res.AssetManager;
import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;

import ixtanix.java_util.ApplicationContext;

public class ApkFileManagerAndroid {

	private static final String TAG = "[SI]";

	public static boolean extractFile(String uri, String path) {
		File file = new File(path);
		// A non-empty file counts as already extracted and is not copied again; an empty one is
		// overwritten.
		if (file.exists() && file.length() > 0)
			return true;

		AssetManager assets = ApplicationContext.getInstance().getApplicationContext().getAssets();
		try (InputStream in = assets.open(uri); OutputStream out = new FileOutputStream(path)) {
			byte[] buff = new byte[4096];
			int read = 0;
			// An exception mid-copy closes both streams and deletes the partial file, so the next
			// call copies it again.
			while ((read = in.read(buff)) > 0) {
				out.write(buff, 0, read);
			}
			return true;
		} catch (Exception e) {
			Log.e(TAG, "Could not open file " + uri, e);
			file.delete();
			return false;
		}
	}

	public static String getExternalDir() {
		return ApplicationContext.getInstance().getApplicationContext().getExternalFilesDir(null).getAbsolutePath();
	}

}
