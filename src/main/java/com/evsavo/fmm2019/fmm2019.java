package com.evsavo.fmm2019;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Point;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Debug;
import android.os.StatFs;
import android.provider.Settings;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.WindowManager;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Locale;
import java.util.zip.ZipFile;

/**
 * Launcher activity that also receives progress and results from the player picture install task,
 * since it passes itself to PlayerPictureInstallerTask as the handler.
 */
public class fmm2019 extends Activity implements PlayerPictureInstallerResultHandler {
    private static final String APP_TAG = "EvsaVo";

    /**
     * Stays null until startPlayerPictureInstall creates it, which is why both handler methods
     * check for null before using it.
     */
    private PlayerPictureInstallerProgressDialog player_picture_installer_progress_dialog;
    /**
     * Created by showDialog each time a download starts and null before the first one; onDestroy
     * and onPostExecute dismiss it only when it exists and is showing.
     */
    private ProgressDialog progress_dialog;
    static public final int DIALOG_DOWNLOAD_PROGRESS = 0;
    static public final int FREE_SPACE_REQUIRED = 270;
    NativeLibLoader native_lib_loader;
    /**
     * Set only by showNDKInstallWarning; it is dismissed when the native library repair finishes
     * or when the activity is destroyed.
     */
    AlertDialog ndk_alert;
    fmm2019 instance;
    /**
     * Static application context set at the top of onCreate; the repair task and the ANDROID_ID
     * lookup in showFailureAlert read it.
     */
    static public Context local_context;
    /**
     * Real screen size in pixels, filled in onCreate and passed to set_download_file_strings every
     * time the download strings are rebuilt.
     */
    private int width;
    private int height;
    /**
     * Free megabytes on the store installState settled on, computed in onCreate and printed by
     * showFreeSpaceAlert mode 0.
     */
    long spaceToFree = 0;
    /**
     * Written by the download task's background thread and read in onPostExecute; AsyncTask runs
     * doInBackground before onPostExecute, so the final value is seen there. onPreExecute resets
     * it for every try.
     */
    boolean download_error = false;
    /**
     * Holds 0 after a URL was signed, the signer's own code after a failed signing, or 1000 plus
     * the HTTP status after a bad reply; showFailureAlert picks its message from it. It starts at
     * 2 and is not reset between tries, so a failure before signing shows whatever the last try
     * left.
     */
    int last_url_sign_result = 2;
    /**
     * Gates the verbose logging; HTTP return codes, rename failures and a few other lines are
     * logged whatever its value.
     */
    boolean display_debug = false;
    /**
     * Copies of installState answers taken in onCreate; the branch that decides between download,
     * update, unpack and hand-over reads these.
     */
    boolean needs_install = false;
    boolean unable_to_find_disk_space = false;
    boolean room_to_install_pics = false;
    boolean only_install_data_zip_for_update = false;
    /**
     * True only when the store front end string is "tencent"; then a missing skin is unpacked from
     * the APK rather than downloaded.
     */
    boolean extract_data_zip_from_apk = false;
    File rootDir; // Root dir
    /**
     * Read by downloadFileAsync, not by installState, so each must be refreshed right after
     * set_download_file_strings or the task fetches the previous file set.
     */
    public String base_directory;
    public String download_file_name;
    public String file_url;
    private Language language;

    /**
     * Runs the start-up checks in a fixed order and leaves by one of several early returns: native
     * library repair, an already running game, a resolution too low, a missing or partial install,
     * or the normal hand-over to splashSi. Every branch that shows a dialog first sets the splash
     * screen layout as its backdrop.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        if (display_debug)
            Log.i(APP_TAG, "fmm2019::onCreate() - Started");
        download_error = false;
        super.onCreate(savedInstanceState);

        local_context = getApplicationContext();

        // The same front end test as should_default_to_chinese; a "tencent" build both forces
        // Chinese and unpacks data from the APK.
        String inappstore_frontend = local_context.getString( R.string.inapp_store_frontend );
        if ( inappstore_frontend.equals( "tencent" ) )
            extract_data_zip_from_apk = true;

        // Native libraries are checked before any PISDLIB call; if the loader reports the process
        // incomplete, the activity shows a blocking warning, starts the repair task and returns,
        // so none of the later steps run in this launch.
        native_lib_loader = new NativeLibLoader();
        native_lib_loader.loadNativeLibs( local_context, this );

        if ( native_lib_loader.is_process_completed() == false ) {
            if (display_debug)
                Log.i(APP_TAG, "fmm2019::onCreate() - displaying NDK lib install warning dialog");

            setContentView( R.layout.splashscreen );
            showNDKInstallWarning();
            new installNDKLibrary().execute();
            return;
        }

        PISDLIB.PISDClearExitRequested();   // Clear shutdown flag if previous shutdown used
        // These metrics are reused below for the minimum resolution test and as the fallback when
        // the real size cannot be read.
        DisplayMetrics metrics = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(metrics);

        if (isTablet())
            PISDLIB.PISDSetAsTablet();

        // Both mobile (0) and Wi-Fi (1) count as network available; only -1 clears the flag.
        if ( testNetworkConnection() == -1 )    // No network connection
            PISDLIB.PISDClearNetworkAvailable();
        else
            PISDLIB.PISDSetNetworkAvailable();

        // 32 MB is the default passed on when the ActivityManager cannot be obtained; otherwise
        // getMemoryClass gives the per-app heap limit in megabytes, for example 256 on a larger
        // device.
        int heapSize = 32;
        ActivityManager am = ((ActivityManager) getSystemService(Context.ACTIVITY_SERVICE));
        if (am != null) {
            heapSize = am.getMemoryClass();

            if (display_debug) {
                Log.i(APP_TAG, "fmm2019::onCreate() - Heap Size: " + Integer.toString(heapSize) + "Mb");
                Log.i(APP_TAG, "fmm2019::onCreate() - NDK Memory Usage: " + Integer.toString((int) (Debug.getNativeHeapAllocatedSize() / 1024L)) + "Mb");
                Log.i(APP_TAG, "fmm2019::onCreate() - NDK Memory Size: " + Integer.toString((int) (Debug.getNativeHeapSize() / 1024L)) + "Mb");
            }
        }
        else if (display_debug)
            Log.i(APP_TAG, "fmm2019::onCreate() - Unable to retrieve true memorySize defaulting to: " + Integer.toString(heapSize) + "Mb");

        PISDLIB.PISDSetHeapSize( heapSize );

        // A "tencent" build forces Chinese; any other build passes the default locale string, such
        // as "en_GB" or "zh_CN", to set_language.
        if ( should_default_to_chinese() ) {
            language = Language.get_instance();
            language.set_language_as_chinese(); // don't bother calling to system, we know what language flavour this is.
        }
        else {
            String strLang = Locale.getDefault().toString();
            language = Language.get_instance();
            language.set_language( strLang, true );
        }

        // Keeps the display from switching off while this window is shown.
        getWindow().addFlags( WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON );

        // A display width other than -1 with no start-up error is taken as the game already
        // running in this process; it is resumed and the activity jumps straight to main, skipping
        // every install check below.
        if (PISDLIB.PISDGetDisplayWidth() != -1 && PISDLIB.PISDHasStartupErrorOccurred() == 0) {
            PISDLIB.PISDResume();

            if (display_debug)
                Log.i(APP_TAG, "fmm2019::OnCreate() - Program already running, jumping to main class instance");

            if ( !waitOnDiskWakeUp() ) {
                if (display_debug)
                    Log.i(APP_TAG, "fmm2019::OnCreate() - Disk didn't wake up, warn user and then exit");
                setContentView( R.layout.splashscreen );
                displayStartupDiskIOWarning();
                return;
            }

            PISDLIB.PISDForceBlit();
            startActivity(new Intent(fmm2019.this, main.class));
            PISDLIB.PISDForceBlit();

            // Finishing removes this launcher from the back stack, so Back from main does not
            // return to it.
            finish();
            return;
        }

        if (display_debug)
            Log.i(APP_TAG, "fmm2019::onCreate() - About to check installState");

        // The installState singleton inspects the device and the install here; every install
        // decision below reads its answers, so this call must come before them.
        instance = this;
        installState state = installState.getInstance();
        state.checkInstallSituation( getApplicationContext() );

        if (display_debug)
            Log.i(APP_TAG, "fmm2019::onCreate() - installState checked");

        // getRealSize includes the area taken by system bars, while the metrics size does not; a
        // NoSuchMethodError falls back to the metrics values.
        if (Build.VERSION.SDK_INT >= 19) {
            Point realSize = new Point();
            try {
                getWindowManager().getDefaultDisplay().getRealSize(realSize);
                width = realSize.x;
                height = realSize.y;
            }
            catch (NoSuchMethodError e) {
                width = metrics.widthPixels;
                height = metrics.heightPixels;
                Log.i(APP_TAG, "fmm2019::onCreate() - can't find getRealSize() method, use metric values");
            }
        }
        else {
            width = metrics.widthPixels;
            height = metrics.heightPixels;
        }

        if (display_debug)
            Log.i(APP_TAG, "fmm2019::onCreate() - Real Width: "+ width + "   Real Height " + height);

        // The first guess is the file set without player pictures (false); showDownloadAlert
        // rebuilds the strings with true if the user accepts pictures.
        installState.set_download_file_strings( width, height, false );

        needs_install = state.get_needs_install();
        unable_to_find_disk_space = state.get_unable_to_find_disk_space();
        room_to_install_pics = state.get_is_room_to_install_pics();
        base_directory = installState.get_install_base_dir_string();
        download_file_name = installState.get_download_file_string();
        file_url = installState.get_file_url();
        installState.get_skin_check_file_string();
        only_install_data_zip_for_update = state.get_only_install_data_zip_for_update();

        // Reject devices whose resolution is too low for the game
        if (metrics.widthPixels < 320 || metrics.heightPixels < 320) {
            if (display_debug)
                Log.i(APP_TAG, "fmm2019::onCreate() - Device resolution too small for game to operate");

            setContentView(R.layout.splashscreen);
            displayInvalidDeviceResolutionError();
            return;
        }

        // Entered when an install is needed, the skin is missing, or expansion files are used. The
        // else-if order matters: no disk space wins over everything, then expansion files, then a
        // data-only update, then APK extraction, and only otherwise a download.
        if (needs_install || !state.is_skin_already_installed() || state.is_using_expansion_files()) {

            setContentView(R.layout.splashscreen);

            if (unable_to_find_disk_space) {
                if ( display_debug )
                    Log.i(APP_TAG, "OnCreate() - no free space available");
                // The free space shown is that of the store the install state settled on.
                spaceToFree = new StatFs((state.get_install_local() ? getFilesDir() : getExternalFilesDir(null)).getPath()).getAvailableBytes() / (1024 * 1024);
                showFreeSpaceAlert(0);
            }
            else if (state.is_using_expansion_files()) {
                // Undelivered expansion files end the activity; otherwise the player picture
                // marker decides whether to ask about pictures, and the question offered depends
                // on whether there is room for them.
                if (!state.are_expansion_files_delivered())
                    showOBBFilesNotDeliveredAlert();
                else if ( !state.check_player_pictures_marker() ) {
                    if (room_to_install_pics)
                        showInstallPlayerPicturesDownloadAlert();
                    else
                        showNoSpaceToInstallPlayerPicturesAlert();
                }
                else
                    advanceToNextActivity();
            }
            else if ( only_install_data_zip_for_update && state.is_skin_already_installed() ) {
                if (display_debug)
                    Log.i(APP_TAG, "OnCreate() - skin is already installed, only need to install updated data zip");
                Intent intent = new Intent(fmm2019.this, splashSi.class);
                startActivity(intent);
                finish();
            }
            else if ( extract_data_zip_from_apk && !state.is_skin_already_installed() ) {
                if (display_debug)
                    Log.i(APP_TAG, "OnCreate() - skin is not installed, we need to extract data from the APK");

                // Sets the same unpack flag a finished download sets, so the APK data takes the
                // same unpack route as downloaded data.
                state.set_unpack_download_required();

                Intent intent = new Intent(fmm2019.this, splashSi.class);
                startActivity(intent);
                finish();
            }
            else {
                if (display_debug)
                    Log.i(APP_TAG, "OnCreate() - about to start download");
                showDownloadAlert();
            }

            return;
        }

        // Fully installed: no dialog, straight to splashSi.
        Intent intent = new Intent(fmm2019.this, splashSi.class);
        startActivity(intent);
        finish();

        if (display_debug) {
            if (PISDLIB.PISDGetDisplayWidth() != -1 && PISDLIB.PISDHasStartupErrorOccurred() == 0)
                Log.i(APP_TAG, "fmm2019::onCreate() - Moved to next Intent (splashSi)");
            else
                Log.i(APP_TAG, "fmm2019::onCreate() - Moving to new intent to reboot PISD (splashSi)");
        }
    }

    /**
     * Dismissing the dialogs here stops them outliving the destroyed activity's window. onDestroy
     * already runs on the UI thread, so the runnable runs at once, before super.onDestroy.
     */
    @Override public void onDestroy() {
        if (display_debug)
            Log.i(APP_TAG, "fmm2019::onDestroy() - Started");

        runOnUiThread(new Runnable() {
            public void run() {
                if (progress_dialog != null && progress_dialog.isShowing())
                    progress_dialog.dismiss();
                if (ndk_alert != null && ndk_alert.isShowing())
                    ndk_alert.dismiss();
            }
        });

        super.onDestroy();
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig){
        super.onConfigurationChanged(newConfig);
    }

    /**
     * Repairs the native library install off the UI thread. install_completed is written in
     * doInBackground and read in onPostExecute.
     */
    class installNDKLibrary extends AsyncTask<String, String, String> {
        boolean install_completed = false;

        @Override
        protected void onPreExecute() {
        }

        @Override
        protected String doInBackground(String... aurl) {
            try {
                // Any exception during the repair counts as a failed install; both catch blocks
                // only log when display_debug is on.
                install_completed = native_lib_loader.repairInstall( local_context );
            } catch (NullPointerException e) {
                if (display_debug) {
                    Log.i(APP_TAG, "NativeLibLoader::doInBackground() - NULL POINTER Exception occurred -");
                    if (e.getMessage() != null) {
                        Log.i(APP_TAG, e.getMessage());
                    }
                }
                install_completed = false;
            } catch (Exception e) {
                if (display_debug) {
                    Log.i(APP_TAG, "NativeLibLoader::doInBackground() - Exception occurred -");
                    if (e.getMessage() != null) {
                        Log.i(APP_TAG, e.getMessage());
                    }
                }
                install_completed = false;
            }

            return null;
        }

        @Override
        protected void onPostExecute(String unused) {
            if (install_completed) {
                if (display_debug)
                    Log.i(APP_TAG, "NativeLibLoader::Thread::run() - install completed");
            }
            else
                Log.i(APP_TAG, "NativeLibLoader::Thread::run() - Problem with install, aborting");

            // onPostExecute already runs on the UI thread, so this dismissal happens straight
            // away.
            runOnUiThread(new Runnable() {
                public void run() {
                    if (ndk_alert != null && ndk_alert.isShowing())
                        ndk_alert.dismiss();
                }
            });

            if ( install_completed ) { // Restart the app once the native libraries are installed
                Intent startSplashScreenIntent = new Intent( fmm2019.this, return_server.class );
                startActivity( startSplashScreenIntent );
            }
            // Finishes in both cases, so a failed repair simply closes the launcher; only success
            // starts return_server.
            finish();
        }
    }

    /**
     * Creates the install directory, then branches on the connection: Wi-Fi (1) downloads at once,
     * mobile (0) asks first through showWifiAlert, and none (-1) shows the network alert, whose
     * only button finishes the activity.
     */
    public void startDownload() {
        installState state = installState.getInstance();
        checkAndCreateDirectory( state.get_install_base_dir_string() );

        if (display_debug)
            Log.i(APP_TAG, "startDownload() - about to testNetworkConnection()");

        int networkConnection = testNetworkConnection();
        if (networkConnection != -1) {
            if ( networkConnection == 0 )
                showWifiAlert();
            else
                downloadFile();
        }
        else {
            showNetworkAlert();
        }
    }

    /**
     * Each call starts a new task that reads the current values of file_url, base_directory and
     * download_file_name.
     */
    public void downloadFile() {
        if (display_debug)
            Log.i(APP_TAG, "downloadFile() - about to execute Async download");

        new downloadFileAsync().execute( file_url );
    }

    // check network connection
    @SuppressWarnings("deprecation")
    protected int testNetworkConnection() {
        // Returns 1 for Wi-Fi, 0 for mobile data and -1 otherwise; any other connected type, such
        // as Ethernet, also falls through to -1. A null ConnectivityManager is treated as no
        // network.
        final ConnectivityManager conMgr = (ConnectivityManager) getSystemService( Context.CONNECTIVITY_SERVICE );

        if (conMgr == null)
            return -1;

        NetworkInfo activeNetwork = conMgr.getActiveNetworkInfo();
        if (activeNetwork != null) {
            if (!activeNetwork.isConnectedOrConnecting()) {
                if (display_debug)
                    Log.i(APP_TAG, "testNetworkConnection() - not connecting to network");
                return -1;
            }
            else if (activeNetwork.getType() == ConnectivityManager.TYPE_WIFI) {
                if (display_debug)
                    Log.i(APP_TAG, "testNetworkConnection() - WiFi");
                return 1;
            }
            else if (activeNetwork.getType() == ConnectivityManager.TYPE_MOBILE) {
                if (display_debug)
                    Log.i(APP_TAG, "testNetworkConnection() - 3g/4g mobile network");
                return 0;
            }
        }

        if (display_debug)
            Log.i(APP_TAG, "testNetworkConnection() - Connection not available");
        return -1;
    }

    /**
     * Mode 0 appends the free megabytes to message 0, for example "(150MB free)"; mode 1 shows
     * message 1 alone; any other mode leaves the message unset. OK ends the activity, Retry clears
     * the disk space flag and calls downloadFile, which goes on without startDownload's directory
     * and network steps.
     */
    public void showFreeSpaceAlert(int mode) {
        if (display_debug)
            Log.i(APP_TAG, "showFreeSpaceAlert() - Called");

        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle("");
        builder.setCancelable(false);

        switch (mode) {
            case 0:
                builder.setMessage(String.format("%s (%dMB free)", language.get_translation( 0 ), spaceToFree));
                break;
            case 1:
                builder.setMessage(language.get_translation( 1 ));
        }

        final String ok_button_string = language.get_translation( 16 ); // OK
        final String retry_button_string = language.get_translation( 27 );

        final AlertDialog.Builder finalBuilderFreeSpaceAlert = builder;
        runOnUiThread(new Runnable() { // Must run in UI thread
            public void run() {
                finalBuilderFreeSpaceAlert.setNeutralButton( ok_button_string, new DialogInterface.OnClickListener() {
                    public void onClick( DialogInterface dialog, int whichButton ) {
                        finish();
                    }
                });

                finalBuilderFreeSpaceAlert.setPositiveButton(retry_button_string, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        installState state = installState.getInstance();
                        state.clear_unable_to_find_disk_space();
                        downloadFile();
                    }
                });

                AlertDialog alert = finalBuilderFreeSpaceAlert.create();
                alert.show();
            }
        });
    }

    /**
     * Shows one of two dialogs. Without room for pictures, Confirm downloads the set without
     * pictures and Cancel ends the activity. With room, Confirm chooses the set with pictures and
     * Cancel still downloads, only without pictures, so in that dialog no button closes the
     * activity.
     */
    public void showDownloadAlert() {
        if (display_debug)
            Log.i(APP_TAG, "showDownloadAlert() - Called");

        installState state = installState.getInstance();
        if ( !room_to_install_pics ) { // No point in downloading player pictures, as there isn't enough room to install them

            AlertDialog.Builder builderDownloadAlert = new AlertDialog.Builder(this);
            builderDownloadAlert.setTitle(language.get_translation(2));
            builderDownloadAlert.setMessage(language.get_translation(3));
            builderDownloadAlert.setCancelable(false);

            final String confirm_button_string = language.get_translation( 15 ); // Confirm
            final String cancel_button_string = language.get_translation( 17 ); // Cancel

            final AlertDialog.Builder finalBuilderDownloadAlert = builderDownloadAlert;
            runOnUiThread(new Runnable() { // Must run in UI thread
                public void run() {
                    finalBuilderDownloadAlert.setPositiveButton(confirm_button_string, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int whichButton) {
                            installState state = installState.getInstance();
                            state.clear_should_install_pics();
                            // Rebuilds the download strings for the chosen set and then refreshes
                            // the three fields, because downloadFileAsync reads the fields rather
                            // than installState.
                            installState.set_download_file_strings( width, height, false );

                            base_directory = installState.get_install_base_dir_string();
                            download_file_name = installState.get_download_file_string();
                            file_url = installState.get_file_url();

                            startDownload();
                        }
                    });

                    finalBuilderDownloadAlert.setNegativeButton(cancel_button_string, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int whichButton) {
                            finish();
                        }
                    });

                    AlertDialog alert = finalBuilderDownloadAlert.create();
                    alert.show();
                }
            });
        }
        else {
            AlertDialog.Builder builderDownloadAlert = new AlertDialog.Builder(this);
            builderDownloadAlert.setTitle(language.get_translation(2));

            String install_download_text = language.get_translation( 33 );
            // Message 50 replaces message 33 only when this is an update and the skin is already
            // installed.
            if ( state.get_this_is_an_update() && state.is_skin_already_installed() )
                install_download_text = language.get_translation( 50 ); // Updates

            builderDownloadAlert.setMessage( install_download_text );
            builderDownloadAlert.setCancelable(false);

            final String confirm_button_string = language.get_translation( 34 ); // Confirm
            final String cancel_button_string = language.get_translation( 35 ); // Cancel

            final AlertDialog.Builder finalBuilderDownloadAlert = builderDownloadAlert;
            runOnUiThread(new Runnable() { // Must run in UI thread
                public void run() {
                    finalBuilderDownloadAlert.setPositiveButton( confirm_button_string, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int whichButton) {
                            installState state = installState.getInstance();
                            state.set_should_install_pics();
                            installState.set_download_file_strings( width, height, true );

                            base_directory = installState.get_install_base_dir_string();
                            download_file_name = installState.get_download_file_string();
                            file_url = installState.get_file_url();
                            if (display_debug) {
                                Log.i(APP_TAG, "downloadFile() - download file name");
                                Log.i(APP_TAG, download_file_name);
                            }
                            startDownload();
                        }
                    });

                    finalBuilderDownloadAlert.setNegativeButton(cancel_button_string, new DialogInterface.OnClickListener() {
                        public void onClick( DialogInterface dialog, int whichButton ) {
                            installState state = installState.getInstance();
                            state.clear_should_install_pics();
                            installState.set_download_file_strings( width, height, false );

                            base_directory = installState.get_install_base_dir_string();
                            download_file_name = installState.get_download_file_string();
                            file_url = installState.get_file_url();

                            startDownload();
                        }
                    });

                    AlertDialog alert = finalBuilderDownloadAlert.create();
                    alert.show();
                }
            });
        }
    }

    /**
     * Shown when startDownload finds no connection; its only button finishes the activity, so the
     * user must relaunch once online.
     */
    public void showNetworkAlert() {
        if (display_debug)
            Log.i(APP_TAG, "showNetworkAlert() - Called");

        AlertDialog.Builder builderNetworkAlert = new AlertDialog.Builder( this );
        builderNetworkAlert.setTitle( language.get_translation( 4 ) ); // Network Alert
        builderNetworkAlert.setMessage( language.get_translation( 5 ) );
        builderNetworkAlert.setCancelable( false );

        final String ok_button_string = language.get_translation( 16 ); // OK

        final AlertDialog.Builder finalBuilderNetworkAlert = builderNetworkAlert;
        runOnUiThread(new Runnable() { // Must run in UI thread
            public void run() {
                finalBuilderNetworkAlert.setNeutralButton( ok_button_string, new DialogInterface.OnClickListener() {
                    public void onClick( DialogInterface dialog, int whichButton ) {
                        finish();
                    }
                });

                AlertDialog alert = finalBuilderNetworkAlert.create();
                alert.show();
            }
        });
    }

    /**
     * Shown on mobile data before anything is fetched; Download starts the transfer directly,
     * Cancel ends the activity.
     */
    public void showWifiAlert() {
        if (display_debug)
            Log.i(APP_TAG, "showWifiAlert() - Called");

        AlertDialog.Builder builderWifiAlert = new AlertDialog.Builder(this);
        builderWifiAlert.setTitle(language.get_translation(18)); // Mobile Connection Alert
        builderWifiAlert.setMessage(language.get_translation(19)); // You are connected to 4g/3g
        builderWifiAlert.setCancelable(false);

        final String continue_download_string = language.get_translation( 20 ); // Download
        final String cancel_string = language.get_translation( 17 ); // Cancel

        final AlertDialog.Builder finalBuilderWifiAlert = builderWifiAlert;
        runOnUiThread(new Runnable() { // Must run in UI thread
            public void run() {
                finalBuilderWifiAlert.setPositiveButton(continue_download_string, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        downloadFile();
                    }
                });

                finalBuilderWifiAlert.setNegativeButton(cancel_string, new DialogInterface.OnClickListener() {
                    public void onClick( DialogInterface dialog, int whichButton ) {
                        finish();
                    }
                });

                AlertDialog alert = finalBuilderWifiAlert.create();
                alert.show();
            }
        });
    }

    /**
     * Picks the message from last_url_sign_result: 10 and 3 get their own texts, 0 keeps the
     * generic title 6 and message 7, and any other value gets message 38 with the code appended.
     * An HTTP 404 reply, stored as 1404, ends in " *1404". Codes 10, 3 and the default also show
     * the ANDROID_ID, or "0" when none is available.
     */
    public void showFailureAlert() {
        if (display_debug)
            Log.i(APP_TAG, "showFailureAlert() - Called");

        AlertDialog.Builder builderFailureAlert = new AlertDialog.Builder( this );
        String error_title = language.get_translation( 6 );  // Download failed
        String error_message = language.get_translation( 7 );  // Download error

        final String device_id = Settings.Secure.getString( local_context.getContentResolver(), Settings.Secure.ANDROID_ID );
        final String shown_device_id = (device_id==null)?"0":device_id;

        switch ( last_url_sign_result ) {
            case 10:
                error_title = language.get_translation( 6 );
                error_message = language.get_translation( 43 ) + " " + String.format(language.get_translation(39), shown_device_id);
                break;

            case 3:
                error_title = language.get_translation( 6 );
                error_message = language.get_translation( 37 ) + " " + String.format(language.get_translation(39), shown_device_id);
                break;

            // 0 means the URL was signed but the transfer failed later, for example with an
            // IOException or a failed rename.
            case 0:
                break;

            default:
                error_title = language.get_translation( 6 );
                error_message = language.get_translation( 38 ) + " " + String.format(language.get_translation(39), shown_device_id) + " *"+last_url_sign_result;
        }

        builderFailureAlert.setTitle( error_title ); // Download failed
        builderFailureAlert.setMessage( error_message ); // Download error

        builderFailureAlert.setCancelable(false);

        final String retry_string = language.get_translation( 21 ); // Retry
        final String cancel_string = language.get_translation( 17 ); // Cancel

        final AlertDialog.Builder finalBuilderFailureAlert = builderFailureAlert;
        runOnUiThread(new Runnable() { // Must run in UI thread
            public void run() {
                finalBuilderFailureAlert.setPositiveButton(retry_string, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        // Retry reuses the same ".part" file, so the next try resumes from the
                        // bytes already written.
                        downloadFile();
                    }
                });

                finalBuilderFailureAlert.setNegativeButton(cancel_string, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        finish();
                    }
                });

                AlertDialog alert = finalBuilderFailureAlert.create();
                alert.show();
            }
        });
    }

    /**
     * The text is fixed English because this runs before onCreate has set up the language field.
     * The dialog has no buttons and cannot be cancelled, so it stays until the repair task or
     * onDestroy dismisses it.
     */
    public void showNDKInstallWarning() {
        if (display_debug)
            Log.i(APP_TAG, "showFailureAlert() - Called");

        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle("Installing required NDK component");
        builder.setMessage("Please wait required NDK component installing");
        builder.setCancelable(false);
        ndk_alert = builder.create();
        ndk_alert.show();
    }

    /**
     * Has only a Cancel button, so missing expansion files always end the activity.
     */
    public void showOBBFilesNotDeliveredAlert() {
        if (display_debug)
            Log.i(APP_TAG, "showOBBFilesNotDeliveredAlert() - Called");

        AlertDialog.Builder builderOBBAlert = new AlertDialog.Builder(this);
        builderOBBAlert.setTitle(language.get_translation( 13 ));
        builderOBBAlert.setMessage(language.get_translation( 14 ));
        builderOBBAlert.setCancelable(false);

        final AlertDialog.Builder finalBuilderOBBAlert = builderOBBAlert;
        runOnUiThread(new Runnable() { // Must run in UI thread
            public void run() {
                finalBuilderOBBAlert.setNegativeButton( language.get_translation( 17 ), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        finish();
                    }
                });

                AlertDialog alert = finalBuilderOBBAlert.create();
                alert.show();
            }
        });
    }

    /**
     * Continue goes on without pictures, recording that choice in the player picture marker;
     * Cancel ends the activity.
     */
    public void showNoSpaceToInstallPlayerPicturesAlert() {
        AlertDialog.Builder builderAlert = new AlertDialog.Builder(this);
        builderAlert.setCancelable( false );
        builderAlert.setTitle( language.get_translation( 70 ) );
        builderAlert.setMessage(  language.get_translation( 69 ) +
                                  "\n\n" +
                                  language.get_translation( 65 ) );
        builderAlert.setPositiveButton( language.get_translation( 20 ), new DialogInterface.OnClickListener() { // Continue
            public void onClick( DialogInterface dialog, int which) {
                handleUserPlayerPictureInstallDecision( false );
            }
        });
        builderAlert.setNegativeButton( language.get_translation( 17 ), new DialogInterface.OnClickListener() { // Cancel
            public void onClick( DialogInterface dialog, int which ) {
                finish();
            }
        });
        builderAlert.create().show();
    }

    /**
     * Either button leads to handleUserPlayerPictureInstallDecision: Install starts the picture
     * install, the other skips it and moves on.
     */
    public void showInstallPlayerPicturesDownloadAlert() {
        AlertDialog.Builder builderAlert = new AlertDialog.Builder( this );
        builderAlert.setCancelable( false );
        builderAlert.setTitle( language.get_translation( 63 ) );
        builderAlert.setMessage( language.get_translation( 64 ) +
                                 "\n\n" +
                                 language.get_translation( 65 ) );
        builderAlert.setPositiveButton( language.get_translation( 66 ), new DialogInterface.OnClickListener() {
            public void onClick ( DialogInterface dialog, int which ) {
                handleUserPlayerPictureInstallDecision( true );
            }
        });
        builderAlert.setNegativeButton( language.get_translation( 67 ), new DialogInterface.OnClickListener() {
            public void onClick( DialogInterface dialog, int which ) {
                handleUserPlayerPictureInstallDecision( false );
            }
        });
        builderAlert.create().show();
    }

    /**
     * Appends the task's description of the failed state to message 62; the only button ends the
     * activity.
     */
    public void showInstallPlayerPicturesErrorAlert( PlayerPicturesInstallResultState playerPicturesInstallResultState ) {
        AlertDialog.Builder builderAlert = new AlertDialog.Builder(this);
        builderAlert.setTitle( language.get_translation( 61 ) );
        builderAlert.setMessage(  language.get_translation( 62 ) +
                                  PlayerPictureInstallerTask.getPlayerPicturesInstallResultDescription( playerPicturesInstallResultState ) );
        builderAlert.setCancelable(false);
        builderAlert.setNegativeButton( language.get_translation( 17 ), new DialogInterface.OnClickListener() { // Cancel
            public void onClick( DialogInterface dialog, int which ) {
                finish();
            }
        });

        builderAlert.create().show();
    }

    /**
     * The progress dialog is shown before the task starts, and the task reports back through the
     * two handler methods below, passing this activity as its handler.
     */
    private void startPlayerPictureInstall() {
        player_picture_installer_progress_dialog = new PlayerPictureInstallerProgressDialog( this );
        player_picture_installer_progress_dialog.show();

        installState state = installState.getInstance();
        PlayerPictureDownloadParams params = state.get_player_pictures_download_parameters();

        new PlayerPictureInstallerTask( this ).execute( params );
    }

    /**
     * Skipping writes the marker with false and moves on; a successful install writes it with true
     * in handlePlayerPictureInstallerResult.
     */
    private void handleUserPlayerPictureInstallDecision( boolean decided_to_download ) {
        if ( decided_to_download )
            startPlayerPictureInstall();
        else {
            installState state = installState.getInstance();
            state.create_player_pictures_file_marker( false );
            advanceToNextActivity();
        }
    }

    /**
     * Shows the dialog again if it has been hidden, then passes the progress on; updates before
     * startPlayerPictureInstall created the dialog are ignored.
     */
    @Override
    public void handlePlayerPictureInstallerProgressUpdate( PlayerPicturesInstallProgress installProgress ) {
        if ( player_picture_installer_progress_dialog != null ) {
            if ( player_picture_installer_progress_dialog.isShowing() == false )
                player_picture_installer_progress_dialog.show();
            player_picture_installer_progress_dialog.updateProgress( installProgress );
        }
    }

    /**
     * Results that arrive after the activity is destroyed are dropped. Any
     * IllegalArgumentException raised while dismissing the dialog or moving on is swallowed,
     * leaving the activity as it is.
     */
    @Override
    public void handlePlayerPictureInstallerResult( PlayerPicturesInstallResult result ) {
        if ( isDestroyed() )
            return;

        try {
            if (player_picture_installer_progress_dialog != null && player_picture_installer_progress_dialog.isShowing())
                player_picture_installer_progress_dialog.dismiss();

            if (result.isSuccess()) {
                installState state = installState.getInstance();
                state.create_player_pictures_file_marker( true );
                advanceToNextActivity();
            }
            else
                showInstallPlayerPicturesErrorAlert( result.state );
        } catch(IllegalArgumentException ex) {
        }
    }

    private void advanceToNextActivity() {
        Intent intent = new Intent(fmm2019.this, splashSi.class);
        startActivity(intent);
        finish();
    }

    /**
     * Used by startDownload; mkdirs creates any missing parents as well.
     */
    public void checkAndCreateDirectory(String dirName) {
        // rootDir is never assigned in this class; a null parent leaves dirName as it is.
        File new_dir = new File( rootDir, dirName );
        if( !new_dir.exists() )
            new_dir.mkdirs();
    }

    /**
     * A horizontal bar with a maximum of 100, matching the whole percentages published by the
     * download task.
     */
    public void showDialog() {
        if (display_debug)
            Log.i(APP_TAG, "showDialog() - Called");

        progress_dialog = new ProgressDialog( this );

        final String message = language.get_translation( 8 );  // Downloading
        progress_dialog.setMessage(message);
        progress_dialog.setIndeterminate(false);
        progress_dialog.setMax(100);
        progress_dialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
        progress_dialog.setCancelable(false);
        progress_dialog.show();
    }

    /**
     * Downloads the archive at file_url into base_directory/download_file_name. It writes to a
     * ".part" file, resumes it with a Range request, and renames it only when complete; the result
     * goes to onPostExecute through download_error and last_url_sign_result.
     */
    class downloadFileAsync extends AsyncTask<String, String, String> {

        @Override
        protected void onPreExecute() {
            download_error = false;
            super.onPreExecute();
            showDialog();
        }

        /**
         * Opening a ZipFile reads the archive's central directory, so a truncated or non-zip file
         * throws an IOException (ZipException) and the test returns false.
         */
        boolean testZipArchive( String filename ) {  // Checks the file opens as a zip archive
            boolean canServiceZipfile = true;
            ZipFile zf;

            try{
                zf = new ZipFile( filename );
                zf.close();
            } catch (IOException e) {
                canServiceZipfile = false;
            }

            return canServiceZipfile;
        }

        /**
         * Steps in order: make the parent directory, drop any finished copy, open the part file
         * for appending, sign the URL, send the Range request, handle 416 and other error codes,
         * then stream the body, close everything and rename. Every exit leaves download_error
         * telling onPostExecute what happened.
         */
        @Override
        protected String doInBackground(String... aurl) {
            FileOutputStream output = null;
            HttpURLConnection connection = null;
            try {
                byte data[];
                long total;
                int count;

                if (display_debug)
                    Log.i(APP_TAG, "doInBackground() - Connecting to: " + file_url );

                // The partial file is named after download_file_name, so the bytes of one file set
                // are never resumed into another. It becomes download_file_name only by being
                // renamed once the transfer is done.
                File partialFile = new File(base_directory, download_file_name + ".part");
                File downloadedFile = new File(base_directory, download_file_name);
                if (!downloadedFile.getParentFile().exists()) {
                    downloadedFile.getParentFile().mkdirs();
                    if (display_debug)
                        Log.i(APP_TAG, "doInBackground() - making parent directory");
                }

                // Deleting a finished copy first means an older complete archive is never kept
                // beside the new download; only the ".part" file carries data between tries.
                if (downloadedFile.exists()) {
                    downloadedFile.delete();
                    if (display_debug)
                        Log.i(APP_TAG, "doInBackground() - deleted existing instance of file");
                }

                // Opened in append mode so earlier bytes are kept and the Range request can
                // continue the download. The finally block below closes it on every path.
                output = new FileOutputStream(partialFile, true);
                if (display_debug)
                    Log.i(APP_TAG, "doInBackground() - output stream created");

                // The signer returns its status code and writes the URL into the one-element
                // array; a non-zero status fails the try before any network request, and the
                // finally block closes the output.
                String signed_url[] = new String[1];
                last_url_sign_result = installState.get_file_signed_url( file_url, signed_url );
                if ( last_url_sign_result != 0 ) {
                    download_error = true;
                    return null;
                }

                connection = (HttpURLConnection)new URL(signed_url[0]).openConnection();
                connection.setConnectTimeout(30000);
                connection.setRequestMethod("GET");
                // Resumes from the end of the partial file. The output stream was opened in append
                // mode, so a 206 reply is appended after the bytes already on disk. With an empty
                // partial file this asks for "bytes=0-", which is the whole file.
                connection.setRequestProperty("Range", "bytes=" + partialFile.length()+"-"); // continue download if we have a part download
                connection.connect();

                int httpReturnCode = connection.getResponseCode();

                // Range not satisfiable: the partial file may already be the complete archive
                if (httpReturnCode == 416 && testZipArchive(partialFile.getAbsolutePath())) {
                    connection.disconnect();
                    Log.i(APP_TAG, "doInBackground() - HTTP return code is " + httpReturnCode);
                    if( partialFile.renameTo( downloadedFile ) ) {
                        if (display_debug)
                            Log.i(APP_TAG, "doInBackground() - Download completed ok" );
                        download_error = false;
                    } else {
                        Log.i(APP_TAG, "download_file() - cannot rename file." );
                        download_error = true;
                    }
                    return null;
                }

                // Any status outside 200 to 299 fails the try and is stored as 1000 plus the
                // status, for example 503 becomes 1503.
                if ( httpReturnCode > 299 || httpReturnCode < 200 ) {
                    Log.i(APP_TAG, "doInBackground() - HTTP return code is " + httpReturnCode);
                    download_error = true;
                    last_url_sign_result = httpReturnCode + 1000; // Return error codes higher than 1000 for non-presigned url errors
                    // A partial file that the server calls complete but that is no zip is
                    // removed, so the next try downloads the file again.
                    if (httpReturnCode == 416) {
                        output.close();
                        partialFile.delete();
                    }
                    return null;
                }

                // A 200 reply carries the whole file instead of the requested range, so it
                // replaces the bytes already in the partial file rather than following them.
                if (httpReturnCode == HttpURLConnection.HTTP_OK)
                    output.getChannel().truncate(0);

                if (display_debug)
                    Log.i(APP_TAG, "doInBackground() - Download target file: (" + base_directory + ") " + download_file_name);

                // The body is opened only after the status checks, so no error page is ever
                // appended to the part file.
                InputStream input = connection.getInputStream();
                if (display_debug)
                    Log.i(APP_TAG, "doInBackground() - input stream created");

                data = new byte[1024];
                // Read after the truncate above, so after a 200 reply size is 0 and the count
                // starts from scratch.
                long size = partialFile.length();
                total = size;
                // Total expected size is the bytes already on disk plus what this reply carries: a
                // 40 MB part file and a 60 MB reply give 100 MB.
                long lenghtOfFile = connection.getContentLength() + size;

                // A zero-length reply skips the read loop but still falls through to the rename
                // below.
                if (connection.getContentLength() == 0)
                    Log.i(APP_TAG, "doInBackground() - nothing to download");
                else {
                    while ((count = input.read(data, 0, 1024)) > 0) {
                        total += count;
                        // Float arithmetic keeps the percentage from overflowing int; with 40 MB
                        // on disk and 10 MB read out of a 60 MB reply, total is 50 MB of 100 MB,
                        // giving 50.
                        int current_progress = (int) (total * 100.0F / lenghtOfFile);

                        if (display_debug)
                            Log.i(APP_TAG, "progress bar: " + current_progress + "(total - " + (total * 100) + ", length - " + lenghtOfFile);

                        publishProgress("" + current_progress);
                        output.write(data, 0, count);
                    }
                }

                // Streams are closed before the rename so every written byte is in the part file
                // when it takes the final name.
                input.close();
                output.close();
                connection.disconnect();

                // The rename is what marks the download complete; if it fails the part file stays
                // and the next try resumes it.
                if( partialFile.renameTo( downloadedFile ) ) {
                    if (display_debug)
                        Log.i(APP_TAG, "doInBackground() - Download completed ok");
                    download_error = false;
                } else {
                    Log.i(APP_TAG, "download_file() - cannot rename file.");
                    download_error = true;
                }
            } catch (NullPointerException e) {
                if (display_debug) {
                    Log.i(APP_TAG, "doInBackground() - NULL POINTER Exception occurred -");
                    if (e.getMessage() != null) {
                        Log.i(APP_TAG, e.getMessage());
                    }
                }
                download_error = true;
            } catch (FileNotFoundException e) {
                if (display_debug) {
                    Log.i(APP_TAG, "doInBackground() - FILE NOT FOUND Exception occurred -");
                    if (e.getMessage() != null) {
                        Log.i(APP_TAG, e.getMessage());
                    }
                }
                download_error = true;
            } catch (IOException e) {
                if (display_debug) {
                    Log.i(APP_TAG, "doInBackground() - IO Exception occurred -");
                    if (e.getMessage() != null) {
                        Log.i(APP_TAG, e.getMessage());
                    }
                }
                download_error = true;
            } catch (Exception e) {
                if (display_debug) {
                    Log.i(APP_TAG, "doInBackground() - Exception occurred -");
                    if (e.getMessage() != null) {
                        Log.i(APP_TAG, e.getMessage());
                    }
                }
                download_error = true;
            } finally {
                // Error paths return before the closes above; closing again is harmless.
                try {
                    if (output != null) output.close();
                } catch (IOException ignored) {
                }
                if (connection != null) connection.disconnect();
            }

            return null;
        }

        /**
         * Runs on the UI thread with the string published by doInBackground, parsing it back into
         * the bar's 0 to 100 value.
         */
        @Override
        protected void onProgressUpdate(String... progress) {
            if (display_debug)
                Log.d(APP_TAG, progress[0]);
            progress_dialog.setProgress( Integer.parseInt( progress[0] ) );
            final String message = language.get_translation( 8 );  // Downloading
            progress_dialog.setMessage( message );
        }

        /**
         * On failure the retry dialog appears; on success the unpack flag is set in installState
         * before splashSi starts, and this activity finishes.
         */
        @Override
        protected void onPostExecute( String unused ) {

            runOnUiThread(new Runnable() {
                public void run() {
                    if (progress_dialog != null && progress_dialog.isShowing())
                        progress_dialog.dismiss();
                }
            });

            if (download_error) {
                if (display_debug)
                    Log.i(APP_TAG, "onPostExecute() - download failed");
                showFailureAlert();
            }
            else {
                if (display_debug)
                    Log.i(APP_TAG, "onPostExecute() - download completed");

                installState state = installState.getInstance();
                state.set_unpack_download_required();

                if (display_debug)
                    Log.i(APP_TAG, "onPostExecute() - unpack required set");

                Intent intent = new Intent(fmm2019.this, splashSi.class);
                startActivity( intent );
                finish();
            }
        }
    }

    /**
     * OK both finishes the activity and ends the process with System.exit(0).
     */
    public void displayStartupDiskIOWarning() {
        final AlertDialog alertDialog = new AlertDialog.Builder(this).create();
        alertDialog.setTitle( language.get_translation( 24 ) );  // Startup error
        alertDialog.setMessage( language.get_translation( 25 ) ); // PISD Wont Start

        final String ok_button_string = language.get_translation( 16 ); // OK

        runOnUiThread(new Runnable() { // Must run in UI thread
            public void run() {
                alertDialog.setButton( AlertDialog.BUTTON_POSITIVE, ok_button_string, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        finish();
                        System.exit(0);
                    }
                });
                alertDialog.show();
            }});
    }

    /**
     * Same pattern as the disk warning: OK finishes and exits the process, so the game never runs
     * on a screen under 320 pixels on either side.
     */
    public void displayInvalidDeviceResolutionError() {
        final AlertDialog alertDialog = new AlertDialog.Builder(this).create();
        alertDialog.setTitle( language.get_translation(11) ); // Device Not Supported
        alertDialog.setMessage( language.get_translation(26) ); // The device resolution is too low to run this game

        final String ok_button_string = language.get_translation( 16 ); // OK

        runOnUiThread(new Runnable() { // Must run in UI thread
            public void run() {
               alertDialog.setButton( AlertDialog.BUTTON_POSITIVE, ok_button_string, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        finish();
                        System.exit(0);
                    }
                });

                alertDialog.show();
            }});
    }

    /**
     * Works out the diagonal in inches from pixels divided by dpi: 1600x2560 at 320 dpi gives 5 by
     * 8 inches, about 9.4, so a tablet; 1080x1920 at 440 dpi gives about 2.45 by 4.36, about 5.0,
     * so not. Any Throwable, such as a zero dpi, yields false.
     */
    public boolean isTablet() {
        try {
            DisplayMetrics displayMetrics = new DisplayMetrics();
            getWindowManager().getDefaultDisplay().getMetrics( displayMetrics );
            int w_pixels = displayMetrics.widthPixels;
            int h_pixels = displayMetrics.heightPixels;
            float x, y;
            x = w_pixels / displayMetrics.xdpi;
            y = h_pixels / displayMetrics.ydpi;

            // Compute screen size
            double screenInches = Math.sqrt( Math.pow(x, 2) + Math.pow(y, 2) );
            return screenInches > 6.0;
        } catch( Throwable t ) {
            Log.i( APP_TAG, "isTablet() - Failed to compute screen size", t );
            return false;
        }
    }

    /**
     * True only for a "tencent" front end; onCreate then skips reading the system locale.
     */
    public boolean should_default_to_chinese() {
        String inappstore_frontend = getString( R.string.inapp_store_frontend );
        if ( inappstore_frontend.equals( "tencent" ) )
            return true;

        return false;
    }

    /**
     * Returns true as soon as installState reports the install disk awake, checking up to 100
     * times.
     */
    public boolean waitOnDiskWakeUp() {
        installState state = installState.getInstance();
        final int max_tries = 100; // Max number of times to check whether the disk is awake

        for ( int i=0; i<max_tries; i++ ) {
            if ( state.is_install_disk_awake() )
                return true;

            new Thread() {
                @Override
                public void run() {
                    try {
                        sleep( 500 );
                    }
                    catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                }
            }.start();

        }

        return true;  // If we get here, the disk probably isn't ever coming back, so just let continue
    }

}
