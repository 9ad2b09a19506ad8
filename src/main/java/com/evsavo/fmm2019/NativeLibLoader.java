package com.evsavo.fmm2019;

import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;
import android.util.Log;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

/**
 * Loads libgame from the normal library path first. Failing that, it loads a copy in the app data
 * directory under "natives", which repairInstall extracts from the APK.
 */
public class NativeLibLoader {


	private static final String APP_TAG = "EvsaVo";  // Application tag for all logging activities
	private final static int BUFFER_SIZE = 65536;
	// The lib path to look for within the APK
	private final static String armeabi_apk_path = "lib/armeabi/libgame.so";
	private final static String armeabiv7_apk_path = "lib/armeabi-v7a/libgame.so";

	private static boolean display_debug = false;  // Enables verbose debug logging
	public static Context local_context;
	public NativeLibLoader me = null;  // Set to the loader that ran the fallback load
	public boolean process_completed = false;
	public Activity current_activity;


	boolean is_process_completed() {
		return process_completed;
	}

	/**
	 * This is synchronized so concurrent callers cannot load twice. Once process_completed is
	 * true, it returns true without retrying. It returns false when both locations fail.
	 */
	synchronized boolean loadNativeLibs(Context passed_context, Activity passed_activity) {
		if(process_completed) {
			return true;  // job's already been done
		} else {
			try {
				System.loadLibrary("game");
				process_completed = true;
				return true;
			} catch (UnsatisfiedLinkError e) {
				if(display_debug) {
					Log.i(APP_TAG, "nativeLibLoader::loadNativeLibs() - Unable to load NDK lib from normal location");
				}
				// local_context is static and is set only on this fallback path. repairInstall
				// reads it, so calling repairInstall before this branch has run ends in its
				// catch-all and returns false.
				local_context = passed_context;
				current_activity = passed_activity;

				me = this;  // Set the object reference to pick up on the current object
				try {
					if (display_debug) {
						Log.i(APP_TAG, "nativeLibLoader::loadNativeLibs() - about to check out package manager path");
					}
					// Check if the lib is already installed.
					String packagePath = local_context.getPackageManager().getApplicationInfo(passed_context.getPackageName(), 0).dataDir;
					// This is the same dataDir/natives/libgame.so path that repairInstall writes.
					File nativeLibrary = new File(packagePath + "/natives/libgame.so");
					System.load(nativeLibrary.getAbsolutePath());
					if(display_debug) {
						Log.i(APP_TAG, "nativeLibLoader::loadNativeLibs() - lib already installed on package manager path");
						Log.i(APP_TAG, "nativeLibLoader::loadNativeLibs() - lib has been loaded");
					}
					process_completed = true;

					return true; // even though we're forced to load from here, that's good enough. dont fuss
				} catch (UnsatisfiedLinkError e2) {
					if (display_debug) {
						Log.i(APP_TAG, "nativeLibLoader::loadNativeLibs() - NDK lib is missing, indicating this to activity");
					}
					process_completed = false;
					return false;
				} catch (PackageManager.NameNotFoundException e2) {
					e2.printStackTrace();
					process_completed = false;
					if (display_debug) {
						Log.i(APP_TAG, "nativeLibLoader::loadNativeLibs() - Unable to install or load NDK library, aborting");
					}
					return false;
				} catch (Exception e3) {
					Log.i(APP_TAG, "nativeLibLoader::loadNativeLibs() - Unable to install or load NDK library, unknown exception aborting");
					return false;
				}
			}
		}
	}

	// Grab the Path of the cpu specific lib inside the APK, extract the lib to the natives folder
	// and then return true for completion if the install worked correctly.

	boolean repairInstall(Context context) throws IOException {
		try {
			// Check for existing APK path in the manifest
			String packagePath = local_context.getPackageManager().getApplicationInfo(context.getPackageName(), 0).sourceDir;
			String libPath = local_context.getPackageManager().getApplicationInfo(context.getPackageName(), 0).dataDir + "/natives";
			// Grab the Path of the cpu specific lib inside the APK and extract the lib to the natives folder
			File nativeLibrary = new File(libPath + "/libgame.so");
			if (display_debug) {
				Log.i(APP_TAG, "nativeLibLoader::repairInstall() - lib NOT installed on package manager path");
			}
			if (android.os.Build.VERSION.SDK_INT >= 21) {
				String[] supportedABIs = android.os.Build.SUPPORTED_ABIS;
				// From API 21, only the first supported ABI is checked. If it is neither arm
				// variant, nothing is extracted, and the load below succeeds only if an earlier
				// copy exists.
				if (supportedABIs.length > 0 && supportedABIs[0].equals("armeabi-v7a")) {
					decompressFile(packagePath, armeabiv7_apk_path, libPath);
				} else if (supportedABIs.length > 0 && supportedABIs[0].equals("armeabi")) {
					decompressFile(packagePath, armeabi_apk_path, libPath);
				}
			} else if (android.os.Build.CPU_ABI.equals("armeabi-v7a")) {
				decompressFile(packagePath, armeabiv7_apk_path, libPath);
			} else if (android.os.Build.CPU_ABI.equals("armeabi")) {
				decompressFile(packagePath, armeabi_apk_path, libPath);
			} else if (android.os.Build.CPU_ABI2.equals("armeabi-v7a")) {
				decompressFile(packagePath, armeabiv7_apk_path, libPath);
			} else if (android.os.Build.CPU_ABI2.equals("armeabi")) {
				decompressFile(packagePath, armeabi_apk_path, libPath);
			} else {
				// No recognised CPU abi, fall back to the armeabi lib
				decompressFile(packagePath, armeabi_apk_path, libPath);
			}
			if (display_debug) {
				Log.i(APP_TAG, "nativeLibLoader::repairInstall() - lib unpacked to package manager path");
			}

			// This is basically loadNativeLibs() all over again.
			System.load(nativeLibrary.getAbsolutePath());
			process_completed = true;
			if (display_debug) {
				Log.i(APP_TAG, "nativeLibLoader::repairInstall() - NDK lib loaded from new installation");
			}
			return true;
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
			process_completed = false;
			if (display_debug) {
				Log.i(APP_TAG, "nativeLibLoader::repairInstall() - Unable to install or load NDK library, aborting");
			}
			return false;
		} catch (UnsatisfiedLinkError e) {
			Log.i(APP_TAG, "nativeLibLoader::repairInstall() - Unable to load the extracted NDK library, aborting");
			return false;
		} catch (Exception e) {
			Log.i(APP_TAG, "nativeLibLoader::repairInstall() - Unable to install or load NDK library, unknown exception aborting");
			return false;
		}
	}

	/**
	 * Copies bytes until the current zip entry ends, where read returns -1, not at the end of the
	 * whole APK. The second argument is the output file path, and an existing file there is
	 * overwritten.
	 */
	void extractFile(ZipInputStream in, String outdir) throws IOException {
		try (BufferedOutputStream out = new BufferedOutputStream(new FileOutputStream(outdir))) {
			byte[] buffer = new byte[BUFFER_SIZE];
			for (; ; ) {
				int count = in.read(buffer);
				if (count == -1) break;
				out.write(buffer, 0, count);
			}
		}
	}

	/**
	 * Entries are scanned in order, stopping at the first exact name match. With no match, nothing
	 * is written and no error is raised. A failed mkdirs is only logged, and the later
	 * FileOutputStream then throws.
	 */
	public void decompressFile(String packageDirectory, String packageLibraryPath, String destDirectory) throws IOException {
		// Create the destination directory if it does not exist yet
		File destinationParent = new File(destDirectory);

		if (!destinationParent.exists()) {
			if (!destinationParent.mkdirs()) {
				Log.i(APP_TAG, "nativeLibLoader::decompressFile() - mkdir( ) failed: " + destinationParent.getAbsolutePath());
			}
		}
		// Read the APK as a zip stream
		try (ZipInputStream zipInputStream = new ZipInputStream(new FileInputStream(packageDirectory))) {
		ZipEntry entry = zipInputStream.getNextEntry(); // Grab first one
		if (display_debug) {
			Log.i(APP_TAG, "nativeLibLoader::decompressFile() - ZipInputStream opened: " + packageDirectory + ", destDirectory " + destDirectory);
		}
		// flag if we have found the file
		boolean isFound = false;
		while (entry != null) {
			String entryName = entry.getName();
			if (entryName.equals(packageLibraryPath)) {
				// Okay we found the special filename
				File nativeLibrary = new File(entry.getName());
				final File dest = new File(destDirectory + "/" + nativeLibrary.getName());
				if (display_debug) {
					Log.i(APP_TAG, "nativeLibLoader::decompressFile() - About to call extractFile() with " + dest.getAbsolutePath());
				}
				extractFile(zipInputStream, dest.getAbsolutePath());
				// Clearing entry ends the loop without reading further entries.
				entry = null; // Bypass reading anymore
				isFound = true;
			} else {
				entry = zipInputStream.getNextEntry(); // or else we can continue
			}
		}
		if (display_debug) {
			Log.i(APP_TAG, "nativeLibLoader::decompressFile() - isFound: " + isFound);
		}
		}
	}
}
