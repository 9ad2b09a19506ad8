/*
 * Works out where the game's data should live on the device and installs it there, keeping the
 * result in one lazily created shared instance plus several static fields. checkInstallSituation
 * must run first: it stores the Context that nearly every other method uses, picks internal or
 * external app storage from storage state, marker files and free space, and fills in the install
 * directory paths. set_download_file_strings then chooses a skin archive name, a completion marker
 * name and a URL from the screen size. attemptInstall creates the install folders, unpacks a
 * downloaded or asset-bundled zip when asked, and writes the marker files that later launches read
 * back. When expansion files are in use, install state is tracked instead by one empty marker file
 * per expansion file name, and empty or one-character marker files are the only state kept between
 * launches.
 */
package com.evsavo.fmm2019;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.res.AssetManager;
import android.os.Build;
import android.os.Environment;
import android.os.StatFs;
import android.provider.Settings;
import android.util.DisplayMetrics;
import android.util.Log;

import com.google.android.vending.expansion.downloader.Helpers;
import com.evsavo.fmm2019.apkexpansion.XAPKFile;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

public class installState {
	private static final String APP_TAG = "FMApp";
	/**
	 * Lists the two expansion files, a patch file and a main file, each with the version code it
	 * was uploaded against. Their isMain and fileVersion values go to
	 * Helpers.getExpansionAPKFileName, which names both the delivered files and the per-file
	 * install markers this class creates and checks.
	 */
	private static final XAPKFile[] expansion_files = {
		new XAPKFile(
				false,	// false signifies a patch file
				1103270433,		// the version of the APK that the file was uploaded
								// against
				true
				),
				new XAPKFile(
						true,	// true signifies a main file
						1103270278,		// the version of the APK that the file was uploaded
										// against
						false
						)
	};
	
	// Private objects
	private static installState instance;
	/**
	 * Set on every call to checkInstallSituation and read by nearly all other methods, so those
	 * methods need that call to have happened first. display_critical_error casts it to Activity,
	 * so it must be an Activity whenever a dialog is shown.
	 */
	private static Context this_context;
	/**
	 * Becomes true at the end of a full checkInstallSituation pass. Later passes then return early
	 * unless an install is still needed or the last attempt failed.
	 */
	private boolean setup;
	
	// If set to true it is an update, false indicates first installation
	private boolean this_is_an_update;
	/**
	 * Reported by get_only_install_data_zip_for_update. The storage branches of
	 * checkInstallSituation set it together with needs_install, and the constructor starts it
	 * false.
	 */
	private boolean needs_data_zip_install_only;
	// Set when downloaded data needs unpacking
	private boolean unpack_download_required;
	
	// If set to true the install goes to internal storage instead of external SD Card
	boolean install_local = false;
	
	/**
	 * Static so that get_needs_install can be static. checkInstallSituation sets it, and a
	 * successful attemptInstall clears it.
	 */
	static boolean needs_install;
	private boolean install_completed;
	/**
	 * Set when the unpack in attemptInstall or the extraction in unpack_player_pictures throws
	 * outside the per-entry handlers, and cleared at the start of each attemptInstall.
	 */
	private boolean unable_to_install;
	/**
	 * Records failures on single zip entries that let extraction go on with the next entry.
	 * Nothing in this class resets it.
	 */
	private boolean installer_errors_found;
	
	// Used to see if we have failed to find any disk space
	boolean unable_to_find_disk_space = false;
	
	// These define where on the SD card we install our application
	static String install_dir_location;	// full path to data directory
	/**
	 * Both location strings stay null until checkInstallSituation finishes, and they always name
	 * the same directory: internal files dir or external files dir, depending on install_local.
	 */
	static String install_base_dir_location; // full path to base directory
		
	/**
	 * set_download_file_strings rewrites both strings for the chosen skin. download_file_string is
	 * the archive that attemptInstall unpacks from the install location, and
	 * skin_check_file_string is the empty file that marks that skin as installed.
	 */
	static String download_file_string, skin_check_file_string = "sd_installed.txt";
	
	/**
	 * The download URL that set_download_file_strings builds from get_http_root and the chosen
	 * skin. It stays null for the asset-bundled front-end.
	 */
	static String file_url;
	
	/**
	 * Holds the same text as UPDATE_TWO_MARKER_FILE_NAME, so the marker written by
	 * create_update_marker_file also satisfies check_for_update_two_marker_file.
	 */
	static String UPDATE_MARKER_FILE_NAME = "fmm2019_update2.txt";
	static String UPDATE_ONE_MARKER_FILE_NAME = "fmm2019_update1.txt";
	static String UPDATE_TWO_MARKER_FILE_NAME = "fmm2019_update2.txt";
	
	/**
	 * Toggled by the set/clear methods. Callers can pass it to set_download_file_strings to select
	 * a picture archive instead of the skin archive.
	 */
	private boolean should_install_pics;
	/**
	 * Set to true in checkInstallSituation only when is_truck_loads_free_space finds enough room
	 * on the chosen drive.
	 */
	private boolean is_room_to_install_pics;
	/**
	 * Set by a successful attemptInstall so that callers can tell an install just happened.
	 * clear_is_fresh_install resets it.
	 */
	private boolean is_fresh_install;
	
	private static boolean display_debug;
	
	// These define the characteristics of the app that we are installing
	private static String INSTALL_DIR = "";
	
	private static boolean needs_1080p_skin = false;
	private static boolean needs_widescreen_skin = false;
	
	/**
	 * Free space needed for the base install, in whole megabytes. is_ample_free_space requires
	 * strictly more than this.
	 */
	private final int INSTALL_SPACE_REQUIRED_MB = 110;
	/**
	 * Base free-space figure in megabytes for the picture data. is_truck_loads_free_space triples
	 * it for the larger skins.
	 */
	private final int LOADSA_MB = 180;
	private boolean display_install_debug = false;
	
	/**
	 * The constructor sets it to true. It chooses between expansion-file tracking and the storage
	 * and zip-unpack path in checkInstallSituation, attemptInstall and is_skin_already_installed.
	 */
	private boolean using_expansion_files = true;
	private boolean expansion_files_installed = false;
	private boolean expansion_files_delivered = false;
	
	public boolean get_unpack_download_required() {
		return unpack_download_required;
	}
	public void set_unpack_download_required() {
		unpack_download_required = true;
	}
	public void clear_unpack_download_required() { unpack_download_required = false; }
	public boolean get_install_local() {
		return install_local;
	}
	public static boolean get_needs_install() {
		return needs_install;
	}
	public void clear_unable_to_find_disk_space() {
		unable_to_find_disk_space = false;
	}
	public boolean get_unable_to_find_disk_space() {
		return unable_to_find_disk_space;
	}
	public static String get_install_dir_string() {
		return install_dir_location;
	}
	public static String get_install_base_dir_string() { return install_base_dir_location; }
	public boolean isSetup() {
		return setup;
	}
	public boolean was_install_completed() {
		return install_completed;
	}
	public boolean was_unable_to_install() {
		return unable_to_install;
	}
	public boolean was_installer_error_found() {
		return installer_errors_found;
	}
	public static String get_download_file_string() {
		return download_file_string;
	}
	public static String get_skin_check_file_string() {
		return skin_check_file_string;
	}
	public static String get_file_url() {
		return file_url;
	}
	public boolean get_should_install_pics() {
		return should_install_pics;
	}
	public void set_should_install_pics() {
		should_install_pics = true;
	}
	public void clear_should_install_pics() {
		should_install_pics = false;
	}
	public boolean get_is_room_to_install_pics() {
		return is_room_to_install_pics;
	}

	public boolean get_only_install_data_zip_for_update() {
		return needs_data_zip_install_only;
	}
	public boolean get_is_fresh_install(){
		return is_fresh_install;
	}
	public void clear_is_fresh_install() {
		is_fresh_install = false;
	}
	public boolean get_this_is_an_update(){
		return this_is_an_update;
	}
	
	public boolean is_using_expansion_files() {
		return using_expansion_files;
	}
	public boolean are_expansion_files_installed() {
		return expansion_files_installed;
	}
	public boolean are_expansion_files_delivered() {
		return expansion_files_delivered;
	}
	
	public XAPKFile[] get_expansion_files() {
		return expansion_files;
	}
	
	/**
	 * Builds the dialog inside runOnUiThread because Android dialogs must be created on the UI
	 * thread, and this may be called from a worker. The dialog cannot be cancelled and has no
	 * buttons, so the user cannot dismiss it.
	 */
	public static void display_critical_error(final String title, final String message) {
		((Activity) this_context).runOnUiThread(new Runnable() {
		    public void run() {	
		  	    AlertDialog.Builder error_dialog = new AlertDialog.Builder(this_context);
				error_dialog.setTitle(title);
				error_dialog.setMessage(message);
				error_dialog.setCancelable(false);
				AlertDialog alert = error_dialog.create();
				alert.show();
		    }
		});
	}
	
	
	/**
	 * Returns the signer's status code and passes the URL back through signed_url_string[0], so
	 * callers must pass an array with at least one slot. When neither FMGlobals flag is set, no
	 * signing happens: the method returns 0 and copies the input URL unchanged.
	 */
	public static int get_file_signed_url(String url_to_sign, String[] signed_url_string){
		int sign_code = 0;
		
		String[] url_to_sign_array = new String[1];
		url_to_sign_array[0] = url_to_sign;

		if (FMGlobals.check_license || FMGlobals.is_amazon_device)
		{
			PresignedUrl presigner = new PresignedUrl(this_context, "https://sign.cdn-host.example/sign.php");
			// The URL goes in a one-element array so that sign can replace it in place. Whatever
			// is in slot 0 afterwards, signed or not, is what the caller gets.
			sign_code = presigner.sign(url_to_sign_array);
			
			// The device ID is read but not used
			Settings.Secure.getString(this_context.getContentResolver(), Settings.Secure.ANDROID_ID);
			
			if (display_debug)
			{
				Log.i("FMApp", "URL sign server returned code " + sign_code);
				Log.i("FMApp", "URLs: " + url_to_sign_array.toString());
			}
			
		}	
		
		// Return the url from our array where it should have been placed
		// Will use the base string otherwise
		signed_url_string[0] = url_to_sign_array[0];
		
		return sign_code;
		
	}
	
	/**
	 * Synchronized so that two threads asking at the same time cannot each build a separate
	 * instance and split the install state between them.
	 */
	public static synchronized installState getInstance() {
		if (instance == null) {
			instance = new installState();
		}
		return instance;
	}
	
	/**
	 * Private so that all state goes through getInstance. this_is_an_update starts true, but
	 * checkInstallSituation clears it on the expansion-file path before any marker checks run.
	 */
	private installState() {
		setup = false;
		install_completed = false;
		unable_to_install = false;
		installer_errors_found = false;
		unpack_download_required = false;
		should_install_pics = false;
		is_room_to_install_pics = false;
		
		is_fresh_install = false;
		
		using_expansion_files = true;
		expansion_files_installed = false;
		expansion_files_delivered = false;

		this_is_an_update = true;
		needs_data_zip_install_only = false;
	}
	
	/**
	 * Decides whether an install is needed and where it goes, then fills in the install paths. A
	 * repeat call after a successful setup returns at once unless the last attempt failed or an
	 * install is still pending. In those two cases the failure flag is cleared and the whole
	 * decision runs again.
	 */
	public void checkInstallSituation(Context in_context) {
		
		this_context = in_context;
		
		INSTALL_DIR = "/" + in_context.getPackageName();
		
		if (isSetup())
		{
			if (!unable_to_install && !needs_install)
			{
				// Already set up, and we don't need to install, early exit
				if (display_debug)
				{ Log.i(APP_TAG, "installState::checkInstallSituation() - already initialised, early exit"); }
				
				return;
			}
			else
			{
				// Clear unable to install flag as we will try it again
				unable_to_install = false;
			}
		}
				
		if (display_debug)
		{ Log.i(APP_TAG, "installState::checkInstallSituation() called"); }
		
		// Install markers are only looked for once both expansion files exist. install_local is
		// not changed on this path, so the markers are looked for in whichever directory it
		// already selects.
		if (is_using_expansion_files()){
			this_is_an_update = false;
			expansion_files_delivered = check_expansion_files_delivered();
			if (expansion_files_delivered){
				expansion_files_installed = check_expansion_files_installed();
			}
			needs_install = !expansion_files_installed;
		}
		else{
			// When storage is mounted, the order of preference is: an existing external install,
			// then an existing internal install, then a fresh external install if there is more
			// than 110 MB free, then a fresh internal install. If none of these apply, the
			// disk-space failure flag is set.
			if (is_external_storage())
			{
				if (display_debug)
				{ Log.i(APP_TAG, "installState::checkInstallSituation() - Not installed on internal card - external storage present"); }
				
				if (is_app_installed_externally(false))
				{
					if (display_debug)
					{ Log.i(APP_TAG, "installState::checkInstallSituation() - External Storage Found (already present)"); }
					// Calling again with force_update_check true also demands the update marker.
					// For example, when this_is_an_update is true and the external root has
					// .nomedia but no fmm2019_update2.txt, the outer check passes and this inner
					// one fails, so needs_install becomes true.
					if (this_is_an_update && !is_app_installed_externally(true))
					{
						// Update is required those files have not been installed
						if (is_app_installed_externally(false) && needs_data_zip_install_only){
							if (display_debug)
							{ Log.i(APP_TAG, "installState::checkInstallSituation() - app is installed externally, only need data zip install"); }
							install_local = false;
							needs_install = true; // at least some downloading / installing is going to be required after an old style upgrade
							needs_data_zip_install_only = true;
							unable_to_find_disk_space = false;
						}
						else{
							if (display_debug)
							{ Log.i(APP_TAG, "installState::checkInstallSituation() - app is installed externally, needs install"); }
							install_local = false;
							needs_install = true; // at least some downloading / installing is going to be required after an old style upgrade
							unable_to_find_disk_space = false;
							needs_data_zip_install_only = false;
						}
											
					}
					else
					{
						if (display_debug)
						{ Log.i(APP_TAG, "installState::checkInstallSituation() - not an update and app is installed externally"); }
						// Installed, no update required
						install_local = false;
						needs_install = false;
						unable_to_find_disk_space = false;
						needs_data_zip_install_only = false;
					}
					
				}
				// Not installed as yet on external storage
				else if (is_app_installed_internally(false))
				{
					if (display_debug)
					{ Log.i(APP_TAG, "installState::checkInstallSituation() - Using Internal Storage (already present)"); }
					// This mirrors the external branch, but the forced check here looks for
					// UPDATE_MARKER_FILE_NAME in the internal files dir.
					if (this_is_an_update && !is_app_installed_internally(true))
					{
						// Update is required since those files have not been installed
						if (is_app_installed_internally(false) && needs_data_zip_install_only) {
							install_local = false;
							needs_install = true; // at least some downloading / installing is going to be required after an old style upgrade
							needs_data_zip_install_only = true;
							unable_to_find_disk_space = false;
						}
						else {
							needs_install = true; // at least some downloading / installing is going to be required after an old style upgrade
							install_local = true;
							unable_to_find_disk_space = false;
							needs_data_zip_install_only = false;
						}
					}
					// Installed, on internal storage, no update required
					else
					{
						needs_install = false; // already installed correctly
						install_local = true;
						unable_to_find_disk_space = false;
						needs_data_zip_install_only = false;
					}
					
				}
				// Not installed as yet
				else
				{
					// Determine if external storage has enough room first
					if (is_ample_free_space(false))
					{
						if (display_debug)
						{ Log.i(APP_TAG, "installState::checkInstallSituation() - Using External Storage (ample space)"); }
						needs_install = true;
						install_local = false;
						needs_data_zip_install_only = false;
						unable_to_find_disk_space = false;
					}
					// External doesn't have enough room, check internal
					else if (is_ample_free_space(true))
					{
						if (display_debug)
						{ Log.i(APP_TAG, "installState::checkInstallSituation() - Using Internal Storage (ample space)"); }
						needs_install = true;
						install_local = true;
						needs_data_zip_install_only = false;
						unable_to_find_disk_space = false;
					}
					else
					{
						if (display_debug)
						{ Log.i(APP_TAG, "installState::checkInstallSituation() - Big Problems, no free space anywhere?"); }
						unable_to_find_disk_space = true;
						needs_install = true;
						needs_data_zip_install_only = false;
						install_local = false;
					}	
				}
			}
			// No external storage available
			else if (is_app_installed_internally(false))
			{
				if (display_debug)
				{ Log.i(APP_TAG, "installState::checkInstallSituation() - Using Internal Storage (already present)"); }
				if (this_is_an_update && !is_app_installed_internally(true))
				{
					// Update is required since those files have not been installed
					needs_install = true; // at least some downloading / installing is going to be required after an old style upgrade
					install_local = true;
					unable_to_find_disk_space = false;
				}
				// Installed, no update required
				else
				{
					needs_install = false; // already installed correctly
					install_local = true;
					unable_to_find_disk_space = false;
				}		
			}
			// Not installed locally, check we have free space
			else if (is_ample_free_space(true))
			{
				if (display_debug)
				{ Log.i(APP_TAG, "installState::checkInstallSituation() - Using Internal Storage"); }
				needs_install = true;
				install_local = true;
				unable_to_find_disk_space = false;
			}
			else
			{
				if (display_debug)
				{ Log.i(APP_TAG, "installState::checkInstallSituation() - Big Problems, no disk at all ... how did the app boot?"); }
				unable_to_find_disk_space = true;
				needs_install = true;
				install_local = true;
			}
		}
		
		// Check if we have room to install the extra picture data
		if (is_truck_loads_free_space(install_local))
		{ is_room_to_install_pics = true; }
			
		// Assign the appropriate paths based on the install location
		File root;
		File root_files;
		// File normalises away the trailing slash, so root and root_files end up naming the same
		// directory, and the base and data path strings come out equal.
		if (get_install_local()){
			root = new File(this_context.getFilesDir()+ "/");
			root_files = this_context.getFilesDir();
		}
		else{
			root = new File(this_context.getExternalFilesDir(null)+ "/");
			root_files = this_context.getExternalFilesDir(null);
		}		
		install_dir_location = root_files.getAbsolutePath();
		install_base_dir_location = root.getAbsolutePath();
		
		// Marked set up only after the paths are assigned, so an early return on a later call
		// never leaves install_dir_location unset.
		setup = true;
		Log.i("FMApp", "installState::checkInstallSituation() - install dir location: " + install_dir_location);
		Log.i("FMApp", "installState::checkInstallSituation() - install base dir location: " + install_base_dir_location);
	}
	
	/**
	 * Only MEDIA_MOUNTED counts as usable. A read-only mount or unmounted media is treated as no
	 * external storage.
	 */
	public boolean is_external_storage(){
		String state = Environment.getExternalStorageState();

		if (Environment.MEDIA_MOUNTED.equals(state)) {
		    // We can read and write the media
		    return true;
		}
		return false;
	}
	
	/**
	 * Here "installed" means the external files dir exists and contains .nomedia. With
	 * force_update_check, fmm2019_update2.txt must also be present. On a first install, a forced
	 * check returns true without touching the disk, so callers never ask for an update that does
	 * not apply.
	 */
	public boolean is_app_installed_externally(boolean force_update_check){
		
		File root_directory = new File(this_context.getExternalFilesDir(null) + "/");
		
		if (!this_is_an_update && force_update_check)
		{
			Log.i("FMApp", "installState::is_app_installed_externally() - Checking for update marker when not an update");
			return true;
		}
		
		if ( (root_directory.exists()) &&
				(root_directory.isDirectory())
		){
            if (display_debug)
            { Log.i(APP_TAG, "installState::is_app_installed_externally() - Root directory present on External SD Card, " + root_directory.toString()); }

			if (force_update_check && !check_for_update_two_marker_file(root_directory)) {
				if (display_debug) {
					Log.i(APP_TAG, "installState::is_app_installed_externally() - Update not installed on External SD Card, " + root_directory.toString());
				}
				return false;
			}

            if (check_for_no_media_marker_file(root_directory))
    		{
				if (display_debug) 
				{ Log.i(APP_TAG, "installState::is_app_installed_externally() - Files already installed on External SD Card, " + root_directory.toString()); }	
				return true;
    		}

		}
		return false;
	}

	/**
	 * Works like is_app_installed_externally but on the internal files dir. The forced check uses
	 * check_for_update_marker_file, which looks for the same file name.
	 */
	public boolean is_app_installed_internally(boolean force_update_check){
		
		File root_directory = new File(this_context.getFilesDir() + "/");
		
		if (!this_is_an_update && force_update_check)
		{
			Log.i("FMApp", "installState::is_app_installed_internally() - Checking for update marker when not an update");
			return true;
		}

		if ( (root_directory.exists()) &&
				(root_directory.isDirectory())
		){
            if (display_debug)
            { Log.i(APP_TAG, "installState::is_app_installed_internally() - Root directory found on Internal SD Card, " + root_directory.toString()); }
			
			if (force_update_check && !check_for_update_marker_file(root_directory))
			{
				if (display_debug)
				{ Log.i(APP_TAG, "installState::is_app_installed_internally() - Update not installed on Internal SD Card, " + root_directory.toString()); }
				return false;
			}

			if (check_for_no_media_marker_file(root_directory))
			{
				if (display_debug) 
				{ Log.i(APP_TAG, "installState::is_app_installed_internally() - Files already installed on Internal SD Card, " + root_directory.toString()); }	
				return true;
			}	
		}
		
		return false;
	}

	/**
	 * Converts the free space on the chosen drive to whole megabytes and compares it with a
	 * threshold that depends on the current skin marker. The threshold is 540 MB for retina, 1080p
	 * or ipad, 260 MB for wvga, and 180 MB otherwise. For example, with 500 MB free and the 1080p
	 * marker, 500 > 540 fails. Any exception, including StatFs failing on a missing directory,
	 * returns false.
	 */
	public boolean is_truck_loads_free_space(boolean use_local)
	{
		long bytes_free_on_drive_mb;

		try {
			if (use_local)
			{
				StatFs stat = new StatFs(this_context.getFilesDir().getPath());
				stat.restat(this_context.getFilesDir().getPath());
				long bytes_free;
				// API 18 added the long getters. The older int getters are cast to long before
				// multiplying so that large volumes do not overflow the product.
				if (Build.VERSION.SDK_INT >= 18) {
					bytes_free = stat.getBlockSizeLong() * stat.getAvailableBlocksLong();
				} else {
					bytes_free = (long) stat.getBlockSize() * (long) stat.getAvailableBlocks();
				}
				// Integer division truncates. For example, 115,343,360 bytes gives exactly 110 MB.
				bytes_free_on_drive_mb = bytes_free / (1024 * 1024);

				Log.i(APP_TAG, "installState::is_truck_loads_free_space() - Internal Space: "
						+ bytes_free_on_drive_mb + "Mb");
			}
			else
			{
				StatFs stat = new StatFs(this_context.getExternalFilesDir(null).getPath());
				stat.restat(this_context.getExternalFilesDir(null).getAbsolutePath());
				long bytes_free;
				if (Build.VERSION.SDK_INT >= 18) {
					bytes_free = stat.getBlockSizeLong() * stat.getAvailableBlocksLong();
				} else {
					bytes_free = (long) stat.getBlockSize() * (long) stat.getAvailableBlocks();
				}
				bytes_free_on_drive_mb = bytes_free / (1024 * 1024);

				Log.i(APP_TAG, "installState::is_truck_loads_free_space() - External Space: "
						+ bytes_free_on_drive_mb + "Mb");
			}

			// Larger skins need more room for the picture data
			int space_required_mb = LOADSA_MB;
			if ((skin_check_file_string!=null) && (skin_check_file_string.length() != 0 ))
			{
				if (skin_check_file_string.equals("retina_installed.txt")
						||
					skin_check_file_string.equals("1080p_installed.txt")
						||
					skin_check_file_string.equals("ipad_installed.txt")
				){ space_required_mb = LOADSA_MB * 3;	}
				else if (skin_check_file_string.equals("wvga_installed.txt")){
					space_required_mb = 260;
				}
			}

			if (bytes_free_on_drive_mb > space_required_mb ) return true;

		} catch (Exception e) {
			Log.e(APP_TAG, "installState::is_truck_loads_free_space() - " + e.toString());
			e.printStackTrace();
		}
		return false;
	}

	/**
	 * Uses the same StatFs calculation as is_truck_loads_free_space, against the fixed 110 MB base
	 * requirement. Any exception while measuring returns false, which pushes checkInstallSituation
	 * on to the next storage option.
	 */
	public boolean is_ample_free_space(boolean use_local)
	{
		
		long bytes_free_on_drive_mb;
		
	    try {
	    	if (use_local)
	    	{
	    		StatFs stat = new StatFs(this_context.getFilesDir().getPath());
	    		stat.restat(this_context.getFilesDir().getPath());
				long bytes_free;
				if (Build.VERSION.SDK_INT >= 18){
					bytes_free = stat.getBlockSizeLong() * stat.getAvailableBlocksLong();
				}
				else{
					bytes_free = (long) stat.getBlockSize() * (long) stat.getAvailableBlocks();
				}
	    		bytes_free_on_drive_mb = bytes_free /(1024 * 1024);
	    	
	    		Log.i(APP_TAG, "installState::is_ample_free_space() - Internal Space: " 
					+ bytes_free_on_drive_mb + "Mb");
	    	}
	    	else
	    	{  		
	    		StatFs stat = new StatFs(this_context.getExternalFilesDir(null).getPath());
	    		stat.restat(this_context.getExternalFilesDir(null).getAbsolutePath());
				long bytes_free;
				if (Build.VERSION.SDK_INT >= 18){
					bytes_free = stat.getBlockSizeLong() * stat.getAvailableBlocksLong();
				}
				else{
					bytes_free = (long) stat.getBlockSize() * (long) stat.getAvailableBlocks();
				}
	    		bytes_free_on_drive_mb = bytes_free /(1024 * 1024);
	    
	    		Log.i(APP_TAG, "installState::is_ample_free_space() - External Space: " 
					+ bytes_free_on_drive_mb + "Mb");
	    	}
	    	
	    	// Strictly greater, so exactly 110 MB free fails.
	    	if (bytes_free_on_drive_mb > INSTALL_SPACE_REQUIRED_MB ) return true;
	    	
	        } catch (Exception e) {
	        	Log.e(APP_TAG, "checkFreeSpace :" + e.toString());
	        	e.printStackTrace();
	        	
	        }
	    return false;
	}

	/**
	 * On a first install this returns true without looking, so marker checks never block a fresh
	 * install. Otherwise it only tests whether fmm2019_update1.txt exists directly under
	 * root_directory.
	 */
	public boolean check_for_update_one_marker_file(File root_directory) {
		if (!this_is_an_update)
		{
			Log.i("FMApp", "installState::check_for_update_one_marker_file() - Checking for update marker when not an update");
			return true;
		}

		String path = root_directory + "/" + UPDATE_ONE_MARKER_FILE_NAME;

		File file_to_check = new File(path);
		if (display_debug)
		{ Log.i(APP_TAG, "installState::check_for_update_one_marker_file() - Location: " + path); }	

		if (file_to_check.exists()) {
			if (display_debug) 
			{ Log.i(APP_TAG, "installState::check_for_update_one_marker_file() - File already exists, " + path); }	
			return true;
		}
		Log.i(APP_TAG, "installState::check_for_update_one_marker_file() - File not present, " + path);
		return false;
	}

	/**
	 * Returns true without checking on a first install. Otherwise it only tests whether the
	 * update-two marker exists under root_directory.
	 */
	public boolean check_for_update_two_marker_file(File root_directory) {
		if (!this_is_an_update)
		{
			Log.i("FMApp", "installState::check_for_update_two_marker_file() - Checking for update marker when not an update");
			return true;
		}

		String path = root_directory + "/" + UPDATE_TWO_MARKER_FILE_NAME;

		File file_to_check = new File(path);
		if (display_debug)
		{ Log.i(APP_TAG, "installState::check_for_update_two_marker_file() - Location: " + path); }

		if (file_to_check.exists()) {
			if (display_debug)
			{ Log.i(APP_TAG, "installState::check_for_update_two_marker_file() - File already exists, " + path); }
			return true;
		}
		Log.i(APP_TAG, "installState::check_for_update_two_marker_file() - File not present, " + path);
		return false;
	}

	/**
	 * Creates the update marker as an empty file in the directory install_local selects. An
	 * existing file is left as it is, and a creation IOException is swallowed, so a failed write
	 * only shows up as the marker missing on the next check.
	 */
	private void create_update_marker_file() {
		String path;
		File file_to_create;

		if (get_install_local()) {
		path = this_context.getFilesDir()+ "/" + UPDATE_MARKER_FILE_NAME;
		file_to_create = new File(path);
		if (display_debug)
		{ Log.i(APP_TAG, "installState::create_update_marker_file() - Internal SD: " + path); }
		} else {
		path = this_context.getExternalFilesDir(null) + "/" + UPDATE_MARKER_FILE_NAME;
		file_to_create = new File(path);
		if (display_debug)
		{ Log.i(APP_TAG, "installState::create_update_marker_file() - External SD: " + path); }
		}

		if (file_to_create.exists()) {
		if (display_debug)
		{ Log.i(APP_TAG, "installState::create_update_marker_file() - File already exists" + path);}
		} else {
		try {
		file_to_create.createNewFile();
		if (display_debug) 
		{ Log.i(APP_TAG, "installState::create_update_marker_file() - File Created" + path); }	
		} catch (IOException e) {
		if (display_debug)
		{ Log.i(APP_TAG, "installState::create_update_marker_file() - File Creation Error" + path); }	
		}
		}	
	}

	/**
	 * Same pattern as create_update_marker_file, but writes fmm2019_update1.txt, the name
	 * check_for_update_one_marker_file looks for.
	 */
	private void create_update_one_marker_file() {
		String path;
		File file_to_create;

		if (get_install_local()) {
			path = this_context.getFilesDir()+ "/" + UPDATE_ONE_MARKER_FILE_NAME;
			file_to_create = new File(path);
			if (display_debug)
			{ Log.i(APP_TAG, "installState::create_update_one_marker_file() - Internal SD: " + path); }
		} else {
			path = this_context.getExternalFilesDir(null) + "/" + UPDATE_ONE_MARKER_FILE_NAME;
			file_to_create = new File(path);
			if (display_debug)
			{ Log.i(APP_TAG, "installState::create_update_one_marker_file() - External SD: " + path); }
		}

		if (file_to_create.exists()) {
			if (display_debug)
			{ Log.i(APP_TAG, "installState::create_update_one_marker_file() - File already exists" + path);}
		} else {
			try {
				file_to_create.createNewFile();
				if (display_debug)
				{ Log.i(APP_TAG, "installState::create_update_one_marker_file() - File Created" + path); }
			} catch (IOException e) {
				if (display_debug)
				{ Log.i(APP_TAG, "installState::create_update_one_marker_file() - File Creation Error" + path); }
			}
		}

	}

	/**
	 * Returns true without checking on a first install. Otherwise it tests whether
	 * UPDATE_MARKER_FILE_NAME exists under the given root. is_app_installed_internally relies on
	 * this for its forced update check.
	 */
	public boolean check_for_update_marker_file(File root_directory) {
		if (!this_is_an_update)
		{
			Log.i("FMApp", "installState::check_for_update_marker_file() - Checking for update marker when not an update");
			return true;
		}

		String path = root_directory + "/" + UPDATE_MARKER_FILE_NAME;

		File file_to_check = new File(path);
		if (display_debug)
		{ Log.i(APP_TAG, "installState::check_for_update_marker_file() - Location: " + path); }	

		if (file_to_check.exists()) {
			if (display_debug) 
			{ Log.i(APP_TAG, "installState::check_for_update_marker_file() - File already exists, " + path); }	
			return true;
		}
		Log.i(APP_TAG, "installState::check_for_update_marker_file() - File not present, " + path);
		return false;
	}
	
	/**
	 * The presence of .nomedia is the test both is_app_installed methods use for "files already
	 * installed", because attemptInstall writes it only after a successful unpack.
	 */
	public boolean check_for_no_media_marker_file(File root_directory) {
		
		String path = root_directory + "/.nomedia";
		File file_to_check = new File(path);
		if (display_debug)
		{ Log.i(APP_TAG, "installState::check_for_no_media_marker_file() - Location: " + path); }	

		if (file_to_check.exists()) {
			if (display_debug) 
			{ Log.i(APP_TAG, "installState::check_for_no_media_marker_file() - File already exists, " + path); }	
			return true;
		}
		Log.i(APP_TAG, "installState::check_for_no_media_marker_file() - File not present, " + path);
		return false;
	}
	
	/**
	 * This overload picks the directory from install_local instead of taking it as an argument, so
	 * it reflects the location chosen by checkInstallSituation.
	 */
	public boolean check_for_no_media_marker_file() {
		String path;
		File file_to_check;

		if (get_install_local())
		{
			path = this_context.getFilesDir() + "/.nomedia";
			file_to_check = new File(path);
			if (display_debug)
			{ Log.i(APP_TAG, "installState::check_for_no_media_marker_file() - Internal SD: " + path); }
		}
		else
		{
			path = this_context.getExternalFilesDir(null) + "/.nomedia";
			file_to_check = new File(path);
			if (display_debug)
			{ Log.i(APP_TAG, "installState::check_for_no_media_marker_file() - External SD: " + path); }
		}


		if (file_to_check.exists()) {
			if (display_debug) 
			{ Log.i(APP_TAG, "installState::check_for_no_media_marker_file() - File already exists, " + path); }	
			return true;
		}
		Log.i(APP_TAG, "installState::check_for_no_media_marker_file() - File not present, " + path);
		return false;
	}

	/**
	 * Creates .nomedia at the root of the chosen install directory. Failures are logged only when
	 * debug output is on and are otherwise ignored.
	 */
	private void create_no_media_marker_file() {
		String path;
		File file_to_create;

		if (get_install_local()) {
			path = this_context.getFilesDir()+ "/.nomedia";
			file_to_create = new File(path);
			if (display_debug)
			{ Log.i(APP_TAG, "installState::create_no_media_marker_file() - Internal SD: " + path); }
		} else {
			path = this_context.getExternalFilesDir(null) + "/.nomedia";
			file_to_create = new File(path);
			if (display_debug) { Log.i(APP_TAG, "installState::create_no_media_marker_file() - External SD: " + path); }
		}

		if (file_to_create.exists()) {
			if (display_debug)
			{Log.i(APP_TAG, "create_no_media_marker_file() - File already exists" + path);}
		} 
		else {
			try {
				file_to_create.createNewFile();
				if (display_debug) 
				{ Log.i(APP_TAG, "create_no_media_marker_file() - File Created" + path); }	
			} catch (IOException e) {
				if (display_debug) 
				{ Log.i(APP_TAG, "create_no_media_marker_file() - File Creation Error" + path); }	
			}
		}
	}

	/**
	 * Both streams are closed whether or not the copy succeeds.
	 */
	public void copyFile(String inputPath, String outputPath) throws IOException {
		
		// Copies in 1024-byte chunks and replaces any existing output file. The output's parent
		// directory must already exist, or FileOutputStream throws, and that exception reaches the
		// caller.
		File in_file = new File(inputPath);
		File out_file = new File(outputPath);
		try (InputStream in = new FileInputStream(in_file); OutputStream out = new FileOutputStream(out_file))
		{
		byte[] buffer = new byte[1024];
		int read;
		while ((read = in.read(buffer)) > 0)
		{
		  out.write(buffer, 0, read);
		}
		}
	}
	
	/**
	 * Deletes the contents depth-first, so each subdirectory is emptied before its own delete
	 * call. The directory named by path is kept. path must name an existing directory, because the
	 * result of listFiles is used directly.
	 */
	public void trashDirectory(String path) {
		File thisDir = new File(path);
		File[] filesInside = thisDir.listFiles();
		for (int counter = 0; counter < filesInside.length; counter++) {
			if (filesInside[counter].isDirectory())
			{ trashDirectory(filesInside[counter].toString()); }
			filesInside[counter].delete();
		}
	}
	
	/**
	 * Returns false only when the unpack step set unable_to_install. Otherwise it writes the skin,
	 * .nomedia and, for updates, the update markers, then marks the install complete. The unpack
	 * runs only when both using_expansion_files is false and set_unpack_download_required was
	 * called. That call is why a caller must run set_download_file_strings first: it supplies
	 * download_file_string.
	 */
	public boolean attemptInstall() {	
		unable_to_install = false;
			
		if (display_debug)
		{ Log.i(APP_TAG, "installState::attemptInstall() - Started"); }
					
		String to_location;
		
		if (get_install_local()){
			to_location = this_context.getFilesDir()+ "/";	
		}
		else{
			to_location = this_context.getExternalFilesDir(null) + "/";
		}
		
		// Make sure the installation directory exists
		File defined_link = new File(to_location);
		// The root is created up front because both the marker writes below and the unzip need it,
		// and the unzip only creates the parent folders of individual entries.
		if (!defined_link.exists())
		{
			defined_link.mkdirs();
		}
		if (display_debug)
		{ Log.i(APP_TAG, "installState::attemptInstall() - Install Location: " + to_location); }
		
		// If we aren't downloading files direct make sure folder is in place
		if (is_using_expansion_files()){
			
			// No data is unpacked on the expansion path. An "installed" folder is created, along
			// with one empty marker per expansion file name, which is exactly what
			// check_expansion_files_installed looks for on the next launch.
			File finishInstall = new File(to_location + File.separator + "installed" + File.separator);
			if (!finishInstall.exists()) {
				finishInstall.mkdirs();
			}
			for (XAPKFile expansion_file : expansion_files) {
				create_expansion_file_marker(Helpers.getExpansionAPKFileName(this_context, expansion_file.isMain, expansion_file.fileVersion));
			}
			
		}
		else{

		
		
		// Only run this if the downloaded data needs unpacking
		if (get_unpack_download_required())
		{
			
			try {
				
				if (display_debug)
				{ Log.i(APP_TAG, "installState::attemptInstall() - Unpacking downloaded data"); }
				
				// For this store front-end the archive ships inside the APK. It is copied from
				// assets to the install location so that the common unzip code below can read it
				// from disk like a downloaded file.
				if (this.this_context.getString(R.string.inapp_store_frontend).equals("tencent"))
				{
					// Copy data.zip from the apk assets to the install location, where for all other platforms it would already be
					
					download_file_string = "data.zip";
					
					// This also picks up the file name needed for later, kind of a kludge
					if (display_debug)
					{ Log.i(APP_TAG, "installState::attemptInstall() - file string to download is: " + download_file_string); }
					
					AssetManager am = this.this_context.getAssets();
					
					String out_filename = to_location + File.separator + download_file_string;
					
					// Make sure local folder exists
					File dir = new File (to_location);
					if (!dir.exists())
					{	dir.mkdirs(); }
									
					try (InputStream in = am.open(download_file_string); OutputStream out = new FileOutputStream(out_filename))
					{
					byte[] buffer = new byte[1024];
					int read;
					while ((read = in.read(buffer)) > 0)
					{
					  out.write(buffer, 0, read);
					}
					}
					
				}

				// The archive is read from the install location under download_file_string, where
				// the downloader or the asset copy above placed it.
				String loc = to_location + "/" + download_file_string;
				
				
				File f = new File (loc);

				try (FileInputStream fileIn = new FileInputStream(f);
					 ZipInputStream zipIn = new ZipInputStream(fileIn))
				{
				ZipEntry entry = null;
				
				File root_file;

				// The "installed" folder is created before any entries are extracted, so that it
				// exists even when the archive has no entry for it.
				root_file = new File(to_location + File.separator + "installed" + File.separator);

				if (!root_file.exists())
				{
					root_file.mkdirs();
				}
				
				// Each entry has its own try block, so one unreadable entry sets
				// installer_errors_found and the loop moves on. Only failures opening the archive
				// or reading the next entry reach the outer handler.
				while((entry = zipIn.getNextEntry()) != null) {
					
					try {

						// Skip the .DS_Store files that end up in the zip files
						if (entry.getName().contains(".DS_Store"))
						{ zipIn.closeEntry(); if (display_install_debug) {Log.i(APP_TAG, "installState::attemptInstall() - Skipping problematic .DS_Store files ..."); }continue; }

						if (display_install_debug)
						{ Log.i(APP_TAG, "installState::attemptInstall() - Extracting: " + entry.getName() + "..."); }
												
						// By default, entry names resolve directly under to_location. For the
						// asset-bundled front-end they are placed under an extra "installed"
						// folder instead.
						String out_filename = to_location + File.separator + entry.getName();

                        File dir = new File(out_filename);

                        // Set the correct out_filename for tencent
                        if (this.this_context.getString(R.string.inapp_store_frontend).equals("tencent")) {

                            out_filename = to_location + File.separator + "installed" + File.separator + entry.getName();

                            dir = new File(out_filename);

                        }

						// Skip entries that would end up outside the install location
						if (!dir.getCanonicalPath().startsWith(new File(to_location).getCanonicalPath() + File.separator))
						{ zipIn.closeEntry(); continue; }

						// Create any missing directories before extracting this file
						if (!dir.getParentFile().exists()){
							if (display_install_debug)
							{ Log.i(APP_TAG, "installState::attemptInstall() - Making parent directories"); }
							dir.getParentFile().mkdirs();
						}
						
						// If the directory/file already exists we do NOT want to crash out during the install
						// so this must be dealt with
						if( (dir.exists()) )
						{
							// If a file already exists with the same name do not worry we will just overwrite it
							if (entry.isDirectory())
							{ if (display_install_debug)
							  {Log.i(APP_TAG, "installState::attemptInstall() - Directory already exists, not a crime in itself, skipping"); }
							  continue; }
							if (display_install_debug)
							{ Log.i(APP_TAG, "installState::attemptInstall() - Deleting existing instance of file"); }
							dir.delete();
						}

						if (!entry.isDirectory()) {

							try (FileOutputStream fos = new FileOutputStream(out_filename);
								 BufferedOutputStream bos = new BufferedOutputStream(fos, 2048))
							{
							int count;
							byte data[] = new byte[2048];

							// ZipInputStream.read returns -1 at the end of the current entry, not
							// the end of the archive, so this loop copies exactly one entry.
							while ((count = zipIn.read(data, 0, 2048)) != -1) {
								bos.write(data, 0, count);
							}

							bos.flush();
							}
							
						}					
						else {						
							// Every directory taken from the archive also gets its own .nomedia
							// file, so that media scanners skip the extracted images folder by
							// folder.
							dir.mkdirs();
							String mkdir_string = out_filename + "/.nomedia";
							File file_to_create = new File(mkdir_string);
							if (!file_to_create.exists())
							{   file_to_create.createNewFile();
							}
						}

						if (display_install_debug)
						{ Log.i(APP_TAG, "installState::attemptInstall() - Completed"); }

						zipIn.closeEntry();
						
					}
					catch (IOException e) {
						// Don't treat this as fatal, just record the fact that an error was detected
						Log.i(APP_TAG, "installState::attemptInstall() - Exception occurred as part of unzipping process: " + e.getMessage());
						installer_errors_found = true;
					}
				}

				}

                if (display_debug)
				{ Log.i(APP_TAG, "installState::attemptInstall() - Skin data downloaded and installed successfully"); }
				
			} 
			catch (IOException e) 
			{
				Log.i(APP_TAG, "installState::attemptInstall() - Exception occured: " + e.getMessage());
				unable_to_install = true;
			}
		}
		}
		// The failure check comes before any marker is written, so a failed unpack leaves .nomedia
		// and the skin marker missing and the next checkInstallSituation still sees no install.
		if (unable_to_install == true)
		{
			Log.i(APP_TAG, "installState::attemptInstall() - Unable to install, skin download failed returning false");
			return false;
		}

		if (this.this_context.getString(R.string.inapp_store_frontend).equals("tencent"))
		{
			unpack_player_pictures();
		}

		// We know first install has been done at this point
		create_skin_check_file();
		// Don't want to show up in Gallery or similar apps an looks nasty with out of date folder names
		create_no_media_marker_file();

		// Set the update indicator only if this is an update
		// Prevents first time install from flagging the "install completed" status in the fall back
		if (this_is_an_update)
		{ create_update_marker_file(); }
				
		// Clearing needs_install while setup stays true makes the next checkInstallSituation
		// return early instead of re-checking storage.
		install_completed = true;
		needs_install = false;
		unpack_download_required = false;
		is_fresh_install = true;
		PISDLIB.PISDSetFreshInstall();
		
		// If we made it this far all is well
		Log.i(APP_TAG, "installState::attemptInstall() - All is well, returning true");
		return true;
	}

	/**
	 * Extracts the pics.zip asset into installed/graphics/pictures/players under the chosen
	 * install root, using the same entry rules as attemptInstall. A failure on a single entry sets
	 * installer_errors_found. A failure opening the asset or reading the next entry sets
	 * unable_to_install.
	 */
	public void unpack_player_pictures(){
		InputStream in;

		//This is where we want to install the pictures

		String to_location;

		if (get_install_local()){
			to_location = this_context.getFilesDir()+ "/";
		}
		else{
			to_location = this_context.getExternalFilesDir(null) + "/";
		}

		// Make sure the installation directory exists
		File defined_link = new File(to_location);
		if (!defined_link.exists())
		{
			defined_link.mkdirs();
		}
		if (display_debug)
		{ Log.i(APP_TAG, "installState::unpack_player_pictures() - Install Location: " + to_location); }

		try {
			if (display_debug)
			{ Log.i(APP_TAG, "installState::unpack_player_pictures() - going to extract the player pictures"); }

			AssetManager am = this.this_context.getAssets();

			in = am.open("pics.zip");

			ZipInputStream zipIn = new ZipInputStream(in);

			ZipEntry entry = null;

			File root_file;

			// This folder is both where entries are written and the canonical root used by the
			// containment check below.
			String root_path = to_location + File.separator + "installed" + File.separator +  "graphics" + File.separator + "pictures" + File.separator +  "players";
			root_file = new File(root_path);

			if (!root_file.exists())
			{
				root_file.mkdirs();
			}

            if (display_debug) {
                Log.i(APP_TAG, "installState::unpack_player_pictures() - root directory filename: " + root_path);
            }



			while((entry = zipIn.getNextEntry()) != null) {

				try {

					// Skip the .DS_Store files that end up in the zip files
					if (entry.getName().contains(".DS_Store"))
					{ zipIn.closeEntry(); if (display_install_debug) {Log.i(APP_TAG, "installState::unpack_player_pictures() - Skipping problematic .DS_Store files ..."); }continue; }

					if (display_install_debug)
					{ Log.i(APP_TAG, "installState::unpack_player_pictures() - Extracting: " + entry.getName() + "..."); }

					String out_filename = root_path + File.separator + entry.getName();

					File dir = new File(out_filename);

					// Skip entries that would end up outside the pictures directory
					if (!dir.getCanonicalPath().startsWith(root_file.getCanonicalPath() + File.separator))
					{ zipIn.closeEntry(); continue; }

					// Create any missing directories before extracting this file
					if (!dir.getParentFile().exists()){
						if (display_install_debug)
						{ Log.i(APP_TAG, "installState::unpack_player_pictures() - Making parent directories"); }
						dir.getParentFile().mkdirs();
					}

					// If the directory/file already exists we do NOT want to crash out during the install
					// so this must be dealt with
					if( (dir.exists()) )
					{
						// If a file already exists with the same name do not worry we will just overwrite it
						if (entry.isDirectory())
						{ if (display_install_debug)
						{Log.i(APP_TAG, "installState::unpack_player_pictures() - Directory already exists, not a crime in itself, skipping"); }
							continue; }
						if (display_install_debug)
						{ Log.i(APP_TAG, "installState::unpack_player_pictures() - Deleting existing instance of file"); }
						dir.delete();
					}

					if (!entry.isDirectory()) {

						FileOutputStream fos = new FileOutputStream(out_filename);
						BufferedOutputStream bos = new BufferedOutputStream(fos, 2048);

						int count;
						byte data[] = new byte[2048];

						while ((count = zipIn.read(data, 0, 2048)) != -1) {
							bos.write(data, 0, count);
						}

						bos.flush();
						bos.close();


					}
					else {
						dir.mkdirs();
						String mkdir_string = out_filename + "/.nomedia";
						File file_to_create = new File(mkdir_string);
						if (!file_to_create.exists())
						{   file_to_create.createNewFile();
						}
					}

					if (display_install_debug)
					{ Log.i(APP_TAG, "installState::unpack_player_pictures() - Completed"); }

					zipIn.closeEntry();

				}
				catch (IOException e) {
					// Don't treat this as fatal, just record the fact that an error was detected
					Log.i(APP_TAG, "installState::unpack_player_pictures() - Exception occurred as part of unzipping process: " + e.getMessage());
					installer_errors_found = true;
				}
			}

			// Both streams are closed here, once every entry has been processed.
			in.close();

			zipIn.close();

			if (display_debug)
			{ Log.i(APP_TAG, "installState::unpack_player_pictures() - player picture data extracted successfully"); }

		}
		catch (IOException e) {
			Log.i(APP_TAG, "installState::unpack_player_pictures() - Exception occured: " + e.getMessage());
			unable_to_install = true;
		}

	}
	
	/**
	 * With expansion files in use, this defers to the per-file markers. Otherwise it looks for the
	 * current skin marker under install_dir_location, so checkInstallSituation and
	 * set_download_file_strings must both have run for the answer to match the selected skin.
	 */
	public boolean is_skin_already_installed() {
		
		if (using_expansion_files){
			return check_expansion_files_installed();
		}
		else{
			String path = install_dir_location + "/" + skin_check_file_string;

			File file_to_check = new File(path);

			if (file_to_check.exists()) {
				Log.i(APP_TAG, "installState::is_skin_already_installed() - Skin already installed: " + path);
				return true;
			}
			Log.i(APP_TAG, "installState::is_skin_already_installed() - Skin not installed: " + path);
			return false;
		}
	}
	
	/**
	 * Creates an empty marker named after the selected skin. is_skin_already_installed and the
	 * thresholds in is_truck_loads_free_space both read that name. A creation failure is ignored
	 * apart from a debug log.
	 */
	public void create_skin_check_file() {
		
		File file_to_create = new File(install_dir_location + "/" +skin_check_file_string);
		if (file_to_create.exists()) {
			if (display_debug)
			{ Log.i(APP_TAG, "installState::create_skin_check_file() - File already exists" + " (" + skin_check_file_string + ")"); }	
		}
		else {
			try {
				file_to_create.createNewFile();
				if (display_debug) 
				{ Log.i(APP_TAG, "installState::create_skin_check_file() - File Created" + " (" + skin_check_file_string + ")"); }	
			} catch (IOException e) {
				if (display_debug) 
				{ Log.i(APP_TAG, "installState::create_skin_check_file() - File Creation Error unable to create " + skin_check_file_string); }	
			}
		}
	}
	
	/**
	 * Every download URL in this class is built on this base. It changes with
	 * FMGlobals.game_version_string.
	 */
	public static String get_http_root(){
		return "https://assets.cdn-host.example/fm20_mobile/" + FMGlobals.game_version_string;
	}
	
	
	// Returns true if we need to download some files FALSE if not, we don't care why
	public static boolean set_download_file_strings(int width_to_check, int height_to_check, boolean should_install_pics){
		
		// If a file exists at the path built from install_dir_location and the current skin marker
		// name, the method returns false and leaves every string unchanged.
		File install_complete_marker = new File(install_dir_location + skin_check_file_string);
		if (install_complete_marker.exists())
		{	return false; }
		
		String http_root = get_http_root();

		// The asset-bundled front-end skips screen detection altogether. It always uses the
		// data.zip archive and its own marker, and file_url is not set.
		if (this_context.getString(R.string.inapp_store_frontend).equals("tencent")){
			download_file_string = "data.zip";
			skin_check_file_string = "data_installed.txt";
			return true;
		}

		// The diagonal defaults to 4 inches if the display metrics cannot be read. Otherwise it is
		// the square root of the summed squared width and height in inches, rounded to one
		// decimal. For example, 1080 by 1920 pixels at 400 dpi on both axes gives sqrt(2.7² +
		// 4.8²) ≈ 5.507, which rounds to 5.5.
		double inches = 4.0;
		
		try
	  	{
	  		DisplayMetrics metrics = this_context.getResources().getDisplayMetrics();
	  	    double x = Math.pow(metrics.widthPixels/metrics.xdpi,2);
	  	    double y = Math.pow(metrics.heightPixels/metrics.ydpi,2);
	  	    inches = Math.sqrt(x+y);
	  	    Log.i("FMApp", "installState::set_download_file_strings() - Screen inches : " + inches);
	  	    long temp = Math.round(inches * 10);
	  	    inches = temp / 10.0;
	  	}
	  	catch (Exception e)
	  	{
	  	}
		        
		// Will be used to calculate the correct aspect ratio
		float aspect = width_to_check/height_to_check;
		
		if (display_debug)
		{ Log.i("FMApp", "installState::checkInstallSituatiom() - aspect ratio " + aspect); }
		
		if ( (aspect >= 2.0f) && (width_to_check >= 1440) && (height_to_check >= 720) )
		{	
			if (display_debug)
			{ Log.i("FMApp", "installState::checkInstallSituatiom() - screen of width " + width_to_check + " and height "+ height_to_check + "requires widescreen skin"); }
			needs_widescreen_skin = true;
		}
		
		// The tablet skin needs a diagonal of at least 6.5 inches and no widescreen flag. A tablet
		// resolution needs one dimension to be a multiple of 1024 and the other a multiple of 768,
		// in either orientation. For example, 2048x1536 passes because 2048 % 1024 = 0 and 1536 %
		// 768 = 0, while 1920x1080 fails both orientations.
		boolean is_tablet_skin_required = (!needs_widescreen_skin && !(inches < 6.5));
		boolean is_tablet_resolution = (((width_to_check%1024) == 0) && ((height_to_check%768) == 0)) || (((height_to_check%1024) == 0) && ((width_to_check%768) == 0));
		
		// Tiers are tried from largest to smallest: ipad for a forced device or a tablet
		// resolution of at least 1024x768, then 1080p for a tablet-sized screen of at least
		// 1920x1080, then retina, wvga and hvga by minimum pixel size. For example, a 5.5-inch
		// 1920x1080 phone fails the ipad and 1080p tests and gets retina. Each tier sets its
		// marker name and picks the picture archive or the skin archive based on
		// should_install_pics.
		if (should_force_ipad_skin() || (is_tablet_resolution && (width_to_check >= 1024) && (height_to_check >= 768) ))
		{
			// iPad using should get the largest version of the app
			skin_check_file_string = "ipad_installed.txt";
			if (should_install_pics){
				// These allow code in the activity to display a message indicating pics are downloading
				download_file_string = "ipad_pics.zip";
				file_url = http_root + "/ipad_data/ipad_pics/ipad_pics.zip";
			}
			else{
				download_file_string = "ipad.zip";
				file_url = http_root + "/ipad_data/ipad/ipad.zip";
			}
		}
		else
		{
			// needs_1080p_skin is set only in this tier. The size-based tiers below assign the
			// marker name and archive but set no skin flag.
			if (is_tablet_skin_required && (width_to_check >= 1920) && (height_to_check >= 1080) )
			{
				skin_check_file_string = "1080p_installed.txt";
				needs_1080p_skin = true;
				if (should_install_pics){
					download_file_string = "1080p_pics.zip";
					file_url = http_root + "/1080p_data/1080p_pics/1080p_pics.zip";
				}
				else{
					download_file_string = "1080p.zip";
					file_url = http_root + "/1080p_data/1080p/1080p.zip";
				}
			}
			
			// Below 1080p handle them all the same way
			else if( (width_to_check >= 960) && (height_to_check >= 640) )
			{
				// RETINA
				skin_check_file_string = "retina_installed.txt";
				if (should_install_pics){
					download_file_string = "retina_pics.zip";
					file_url = http_root + "/retina_data/retina_pics/retina_pics.zip";
				}
				else{
					download_file_string = "retina.zip";
					file_url = http_root + "/retina_data/retina/retina.zip";
				}
				
			}
			else if( (width_to_check >= 800) && (height_to_check >= 480) )
			{
				skin_check_file_string = "wvga_installed.txt";
				if (should_install_pics){
					download_file_string = "wvga_pics.zip";
					file_url = http_root + "/wvga_data/wvga_pics/wvga_pics.zip";
				}
				else{
					download_file_string = "wvga.zip";
					file_url = http_root + "/wvga_data/wvga/wvga.zip";
				}
				
			}
			else if( (width_to_check >= 480) && (height_to_check >= 320) )
			{
				skin_check_file_string = "sd_installed.txt";
				if (should_install_pics){
					download_file_string = "hvga_pics.zip";
					file_url = http_root + "/hvga_data/hvga_pics/hvga_pics.zip";
				}
				else{
					download_file_string = "hvga.zip";
					file_url = http_root + "/hvga_data/hvga/hvga.zip";
				}
		
			}
			else // Finally just give HVGA
			{
				// Unknown resolution is not supported so use hvga
				Log.i("FMApp", "set_download_file_string() - Unsupported resolution, giving HVGA anyway");
				skin_check_file_string = "sd_installed.txt";
				if (should_install_pics){
					download_file_string = "hvga_pics.zip";
					file_url = http_root + "/hvga_data/hvga_pics/hvga_pics.zip";
				}
				else{
					download_file_string = "hvga.zip";
					file_url = http_root + "/hvga_data/hvga/hvga.zip";
				}
				
			}
		}

		if (should_install_pics)
		{
			Log.i("FMApp", "installState::set_download_file_strings() - Picture install requested");
			Log.i("FMApp", download_file_string);
			Log.i("FMApp", file_url);
		}
		else{
			Log.i("FMApp", "installState::set_download_file_strings() - No pics");
		}
		
		return true;
	}
	
	/**
	 * An internal install is always reachable while the app runs. An external install counts as
	 * reachable only while storage reports MEDIA_MOUNTED.
	 */
	public boolean is_install_disk_awake()
	{
		// If we are installing local and are still running we are ok
		if (get_install_local())
		{	return true;	}
		
		if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
			return true;
		}
		return false;
	}
	
	/**
	 * Compares Build.DEVICE exactly, with case, against a fixed list of thirteen device codes. Any
	 * match forces the ipad skin in set_download_file_strings, whatever the screen size.
	 */
	static boolean should_force_ipad_skin()
	{
		// Add in any non-tablet devices that we want
		// the ipad version on here
		
		if (android.os.Build.DEVICE.equals("gts28wifi"))
		{   return true;	}
		if (android.os.Build.DEVICE.equals("gts28lte"))
		{   return true;	}
		if (android.os.Build.DEVICE.equals("gts28velte"))
		{   return true;	}
		if (android.os.Build.DEVICE.equals("gts28vewifi"))
		{   return true;	}
		if (android.os.Build.DEVICE.equals("gts210vewifi"))
		{   return true;	}
		if (android.os.Build.DEVICE.equals("gts210velte"))
		{   return true;	}
		if (android.os.Build.DEVICE.equals("gts3llte"))
		{   return true;	}
		if (android.os.Build.DEVICE.equals("gts3lltechn"))
		{   return true;	}
		if (android.os.Build.DEVICE.equals("gts3lltekx"))
		{   return true;	}
		if (android.os.Build.DEVICE.equals("gts3lltevzw"))
		{   return true;	}
		if (android.os.Build.DEVICE.equals("gts3llteusc"))
		{   return true;	}
		if (android.os.Build.DEVICE.equals("gts3lwifi"))
		{   return true;	}
		if (android.os.Build.DEVICE.equals("gts3lwifichn"))
		{   return true;	}
		
		return false;
	}


	/**
	 * Returns false at the first expansion file whose marker is missing, so true means every entry
	 * in expansion_files has a marker in the directory install_local selects.
	 */
	private boolean check_expansion_files_installed(){
		int file_count = expansion_files.length;
		boolean expansion_files_ok = true;

		for (int i=0; i<file_count; i++){
			String filename = Helpers.getExpansionAPKFileName(this_context,expansion_files[i].isMain,expansion_files[i].fileVersion);
			if (!check_for_expansion_update_marker_file(filename)){
				return false;
			}
		}
		return expansion_files_ok;
	}

	/**
	 * Creates an empty marker named after the expansion file. createNewFile leaves an existing
	 * file untouched, and any IOException is ignored, so a failed write only shows up as the
	 * marker missing later.
	 */
	public void create_expansion_file_marker(String filename) {
		String path;
		if (!install_local) {
			path = this_context.getExternalFilesDir(null) + "/" + filename;
		}
		else{
			path = this_context.getFilesDir()+ "/" + filename;
		}
		File file_to_create = new File(path);
		try {
			file_to_create.createNewFile();
		}
		catch (IOException e) {}
	}

	/**
	 * The directory is chosen from install_local exactly as in create_expansion_file_marker, so a
	 * marker is only found where it was written if install_local has not changed in between.
	 */
	private boolean check_for_expansion_update_marker_file(String filename)
	{
		String path;
		if (!install_local){
			path = this_context.getExternalFilesDir(null) + "/" + filename;
		}
		else{
			path = this_context.getFilesDir()+ "/" + filename;
		}
		File file_to_check = new File(path);

		if (file_to_check.exists()) {
			return true;
		}
		return false;
	}

	/**
	 * Builds the paths from install_base_dir_location, so checkInstallSituation must have run
	 * first. The target folder sits one level below the players folder that unpack_player_pictures
	 * fills.
	 */
	public PlayerPictureDownloadParams get_player_pictures_download_parameters(){

		PlayerPictureDownloadParams ppdp = new PlayerPictureDownloadParams();

		ppdp.baseDirectory = install_base_dir_location;
		ppdp.downloadFilename = "pictures.zip";
		ppdp.fileURL = get_http_root() + "/pics.zip";
		ppdp.installLocation = install_base_dir_location + "/installed/graphics/pictures/players/normal";

		return ppdp;
	}

	/**
	 * FileWriter.write(int) writes a single character with code 1 or 0, not the digit characters,
	 * and check_player_pictures_installed compares what it reads against the same code. Any
	 * IOException is swallowed, and the writer is closed in the finally block.
	 */
	public void create_player_pictures_file_marker( boolean needs_pictures) {
		String path;
		if (!install_local) {
			path = this_context.getExternalFilesDir(null) + "/player_pictures.txt";
		}
		else{
			path = this_context.getFilesDir()+ "/player_pictures.txt";
		}

		File file_to_create = new File(path);
		FileWriter fw = null;

		try {
			file_to_create.createNewFile();

			fw = new FileWriter(file_to_create);
			if (needs_pictures)
			{
				fw.write(1);
			}
			else{
				fw.write(0);
			}
		}
		catch (IOException e) {}
		finally {
			try {
				if (fw != null)
				fw.close();
			} catch (IOException e) {

			}
		}

	}

	/**
	 * Only checks that the marker exists, so a marker written with false still counts here. Use
	 * check_player_pictures_installed to read the stored choice.
	 */
	public boolean check_player_pictures_marker(){
		String path;
		if (!install_local) {
			path = this_context.getExternalFilesDir(null) + "/player_pictures.txt";
		}
		else{
			path = this_context.getFilesDir()+ "/player_pictures.txt";
		}

		File file_to_check = new File(path);

		return file_to_check.exists();
	}

	/**
	 * Returns true only when the first character's code is 1. A missing file leaves int_char at 0,
	 * and an empty file makes read return -1, so both give false.
	 */
	public boolean check_player_pictures_installed()
	{
		String path;
		if (!install_local) {
			path = this_context.getExternalFilesDir(null) + "/player_pictures.txt";
		}
		else{
			path = this_context.getFilesDir()+ "/player_pictures.txt";
		}

		File file_to_check = new File(path);
		FileReader fr = null;

		int int_char = 0;
		try {
			fr = new FileReader(file_to_check);
			int_char = fr.read();
		}
		catch (FileNotFoundException fileNotFoundException)
		{

		}
		catch(IOException e)
		{

		}
		finally {
			try {
				if (fr != null) fr.close();
			}
			catch (IOException e)
			{
				e.printStackTrace();
			}
		}

		return (int_char == 1);
	}
	
	/**
	 * Each expansion file must exist at the path its XAPKFile entry reports. A
	 * NullPointerException while getting that path is treated as not delivered, and the first
	 * missing file returns false.
	 */
	public boolean check_expansion_files_delivered(){
		int file_count = expansion_files.length;
		boolean expansion_files_ok = true;
		
		for (int i=0; i<file_count; i++){
			File xf = null;
			try {
				xf = new File(expansion_files[i].getFilePath(this_context));
			}
			catch (NullPointerException e)
			{
				e.printStackTrace();
				return false;
			}

			if (!xf.exists())
			{	
				return false;
			}
		}
		
		return expansion_files_ok;
	}
}
